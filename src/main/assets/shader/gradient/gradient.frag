// 四色自上而下；每处换色夹在一对样条边缘之间（GradientMotion），边缘为 u 的分段三次函数
precision highp float;

struct Func {
    float from;
    float to;
    vec4 coefficients; // a + b*dx + c*dx^2 + d*dx^3，dx 自 from 起算
};
struct Spline {
    Func func1;
    Func func2;
    Func func3;
    Func func4;
};

uniform Spline u_spline1;
uniform Spline u_spline2;
uniform Spline u_spline3;
uniform Spline u_spline4;
uniform Spline u_spline5;
uniform Spline u_spline6;
uniform vec4 u_color_top;
uniform vec4 u_color_upper;
uniform vec4 u_color_lower;
uniform vec4 u_color_bottom;
uniform float u_dark_strength;
uniform float u_time;
varying vec2 v_texCoord;

float evaluate(Func f, float x) {
    float dx = x - f.from;
    vec4 c = f.coefficients;
    return c.x + dx * (c.y + dx * (c.z + dx * c.w));
}

float edge(Spline s, float x) {
    if (x < s.func1.to) return evaluate(s.func1, x);
    if (x < s.func2.to) return evaluate(s.func2, x);
    if (x < s.func3.to) return evaluate(s.func3, x);
    return evaluate(s.func4, x);
}

void main() {
    float u = v_texCoord.x;
    // 随时间轻微起伏的光泽
    float v = v_texCoord.y + 0.01 * sin(u_time * 0.5 + u * 6.2831);
    vec4 color = u_color_top;
    color = mix(color, u_color_upper, smoothstep(edge(u_spline1, u), edge(u_spline2, u), v));
    color = mix(color, u_color_lower, smoothstep(edge(u_spline3, u), edge(u_spline4, u), v));
    color = mix(color, u_color_bottom, smoothstep(edge(u_spline5, u), edge(u_spline6, u), v));
    gl_FragColor = vec4(color.rgb * (1.0 - 0.45 * u_dark_strength), 1.0);
}
