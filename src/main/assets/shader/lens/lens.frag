#version 300 es
precision mediump float;
// u_layer: 0 照片圆（启航：模糊、畸变、涟漪），1 装饰环，2 相框/月亮（留光/星月，遮罩取 R 通道）
uniform int u_layer;
uniform sampler2D u_lock, u_home, u_frame, u_mask;
uniform float u_homeRatio, u_texAspect, u_blur, u_distortion, u_ripple, u_content, u_alpha;
in vec2 v_q;
out vec4 fragColor;

// 照片按 u_content（半高，四边形单位）铺放；锁屏与桌面照片按 homeRatio 交叉渐变，模糊取 mipmap
vec3 photo(vec2 q) {
    vec2 uv = 0.5 + vec2(q.x / (u_content * u_texAspect), -q.y / u_content) * 0.5;
    float bias = log2(1.0 + u_blur);
    vec3 wall = mix(texture(u_lock, uv, bias).rgb, texture(u_home, uv, bias).rgb, u_homeRatio);
    return u_layer == 2 ? mix(wall, texture(u_frame, uv, bias).rgb, u_alpha) : wall;
}

void main() {
    float r = length(v_q);
    if (u_layer == 1) {
        float ring = step(0.92, r) * step(r, 1.0);
        float tick = 0.6 + 0.4 * step(0.5, fract(atan(v_q.y, v_q.x) * 3.8197));
        fragColor = vec4(vec3(1.0), ring * tick * u_alpha);
        return;
    }
    if (u_layer == 2) {
        float mask = texture(u_mask, 0.5 + vec2(v_q.x, -v_q.y) * 0.5).r;
        fragColor = vec4(photo(v_q), mask);
        return;
    }
    if (r > 1.0) discard;
    vec2 q = v_q * (1.0 + u_distortion * 0.02 * r * r);
    float d = r - u_ripple;
    q += v_q * 0.03 * sin(3.14159 * clamp(u_ripple / 1.24, 0.0, 1.0)) * exp(-d * d * 40.0) * sin(d * 40.0);
    fragColor = vec4(photo(q), 1.0);
}
