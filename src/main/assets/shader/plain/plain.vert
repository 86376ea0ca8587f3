// 占位渲染器（Cosmic、Bubble、FlymeVideo）共用：单位圆经模型矩阵放到屏幕上
attribute vec2 a_position;
uniform mat4 u_matrix;

void main() {
    gl_Position = u_matrix * vec4(a_position, 0.0, 1.0);
}
