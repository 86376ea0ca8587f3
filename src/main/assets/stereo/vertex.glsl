// 第二遍：铺满屏幕，uTexMatrix 取居中的裁剪窗口
attribute vec2 aPosition;
attribute vec2 aTextureCoordinate;
uniform mat4 uTexMatrix;
varying vec2 vTextureCoordinate;

void main() {
    vTextureCoordinate = (uTexMatrix * vec4(aTextureCoordinate, 0.0, 1.0)).xy;
    gl_Position = vec4(aPosition, 0.0, 1.0);
}
