#version 300 es
// 单位四边形 (-1..1) 经模型矩阵（LensMatrices）落到屏幕；v_q 为四边形内坐标，随照片旋转。
layout(location = 0) in vec2 a_position;
uniform mat4 u_model;
out vec2 v_q;

void main() {
    v_q = a_position;
    gl_Position = u_model * vec4(a_position, 0.0, 1.0);
}
