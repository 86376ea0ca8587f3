// 第一遍：全幅主图画进离屏纹理，uMVPMatrix 翻转 Y 使离屏纹理与位图行序一致
attribute vec2 aPosition;
attribute vec2 aTextureCoordinate;
uniform mat4 uMVPMatrix;
varying vec2 vTextureCoordinate;

void main() {
    vTextureCoordinate = aTextureCoordinate;
    gl_Position = uMVPMatrix * vec4(aPosition, 0.0, 1.0);
}
