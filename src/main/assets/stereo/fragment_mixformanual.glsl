// 按深度做视差：深度等于 focus 处不动，越近（越亮）随 shift 移得越多；深度存入 alpha 供第二遍
precision mediump float;
uniform sampler2D texture;
uniform sampler2D depthtexture;
uniform float focus;
uniform vec2 shift;
varying vec2 vTextureCoordinate;

void main() {
    float depth = texture2D(depthtexture, vTextureCoordinate).r;
    vec2 offset = shift * (depth - focus);
    gl_FragColor = vec4(texture2D(texture, vTextureCoordinate + offset).rgb, depth);
}
