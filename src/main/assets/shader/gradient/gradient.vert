// 渐变条带：x 为屏幕横向 -1..1，纹理 v 自上而下 0..1
attribute vec2 a_position;
attribute vec2 a_texCoord0;
uniform mat4 u_projection_view_matrix;
varying vec2 v_texCoord;

void main() {
    v_texCoord = a_texCoord0;
    gl_Position = u_projection_view_matrix * vec4(a_position, 0.0, 1.0);
}
