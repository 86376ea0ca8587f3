package io.github.talrolix.hyperalive;

import java.util.Arrays;

/**
 * Model matrices of the photo circle and its decor ring in a w×h surface, in the units of
 * {@link Motion}'s state tables. Each matrix maps the unit quad (-1..1 on both axes, the circle's
 * bounding square) straight to clip space, so a vertex shader needs no other matrix. x is the
 * centre's offset from the surface centre in surface widths, y in surface heights (up is
 * positive), and scale is the radius in surface widths: AOD's scale 0.22 and y 0.165 give a radius
 * of 132 on a 600-wide surface and a centre at about 0.33 of the height from the top, as in
 * {@code LivePreview.aod}. Angles are degrees, counter-clockwise; the ring shares the circle's
 * centre and size and turns by its own angle.
 */
final class LensMatrices {
    private final float aspect;

    LensMatrices(int w, int h) {
        // 尺寸未知时按常见 1080x2340 比例
        aspect = w > 0 && h > 0 ? w / (float) h : 1f / 2.17f;
    }

    void write(float x, float y, float photoAngleDeg, float scale, float decorAngleDeg,
            float[] photoMatrix16, float[] decorMatrix16) {
        write(x, y, photoAngleDeg, scale, photoMatrix16);
        write(x, y, decorAngleDeg, scale, decorMatrix16);
    }

    private void write(float x, float y, float angleDeg, float scale, float[] m) {
        // 平移 · 像素到裁剪空间 · 旋转 · 半径；一个宽度在裁剪空间里是 2，一个高度也是 2
        double radians = Math.toRadians(angleDeg);
        float cos = (float) Math.cos(radians) * 2f * scale, sin = (float) Math.sin(radians) * 2f * scale;
        Arrays.fill(m, 0f);
        m[0] = cos;
        m[1] = sin * aspect;
        m[4] = -sin;
        m[5] = cos * aspect;
        m[10] = 1f;
        m[12] = 2f * x;
        m[13] = 2f * y;
        m[15] = 1f;
    }
}
