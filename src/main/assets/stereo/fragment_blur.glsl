// 离焦处沿晃动方向做三点模糊；静止时即原图（oritexture），晃动越大越取视差结果
precision mediump float;
uniform sampler2D texture;
uniform sampler2D oritexture;
uniform float focus;
uniform vec2 shift;
uniform int needrepeat;
uniform float u_dark_strength;
varying vec2 vTextureCoordinate;

void main() {
    vec2 uv = needrepeat == 1 ? fract(vTextureCoordinate) : vTextureCoordinate;
    vec4 center = texture2D(texture, uv);
    vec2 step = shift * abs(center.a - focus);
    vec3 moved = (center.rgb + texture2D(texture, uv + step).rgb + texture2D(texture, uv - step).rgb) / 3.0;
    vec3 color = mix(texture2D(oritexture, uv).rgb, moved, min(1.0, length(shift) * 25.0));
    gl_FragColor = vec4(color * (1.0 - 0.45 * u_dark_strength), 1.0);
}
