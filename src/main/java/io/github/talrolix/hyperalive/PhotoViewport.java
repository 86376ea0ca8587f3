package io.github.talrolix.hyperalive;

import android.graphics.RectF;

/**
 * 裁切取景：照片上的一个取景框，用中心 (cx, cy)（照片宽高的比例）和缩放 zoom 表示，
 * 即裁切偏好 x_、y_、zoom_ 存的三个值。
 *
 * <p>The window has the screen's aspect, or is square for the frame photo. At zoom 1 it is the
 * largest such window inside the photo, and a larger zoom shrinks it. Without free move the
 * window stays inside the photo; with free move only its centre stays on the photo, and zoom may
 * go down to {@link #MIN_FREE_ZOOM}, so the export shows black around the photo.
 */
final class PhotoViewport {

    static final float MAX_ZOOM = 5f;
    static final float MIN_FREE_ZOOM = 0.5f;

    float cx = 0.5f, cy = 0.5f, zoom = 1f;
    private boolean freeMove;
    private boolean square;
    private int photoW = 1, photoH = 1, screenW = 1, screenH = 1;

    void setFreeMove(boolean freeMove) {
        this.freeMove = freeMove;
        clamp();
    }

    void dimensions(int photoW, int photoH, int screenW, int screenH) {
        this.photoW = Math.max(1, photoW);
        this.photoH = Math.max(1, photoH);
        this.screenW = Math.max(1, screenW);
        this.screenH = Math.max(1, screenH);
        clamp();
    }

    /** 回到默认取景（居中、zoom 1）；square 为 true 时取景框为正方形（相框照片）。 */
    void resetDefault(boolean square) {
        this.square = square;
        cx = 0.5f;
        cy = 0.5f;
        zoom = 1f;
        clamp();
    }

    /** 平移，单位是照片宽高的比例。 */
    void moveBy(float dx, float dy) {
        cx += dx;
        cy += dy;
        clamp();
    }

    void zoomBy(float factor) {
        zoom *= factor;
        clamp();
    }

    /** The window as fractions of the photo's width and height (may reach outside 0..1 with free move). */
    RectF window() {
        float aspect = square ? 1f : (float) screenW / screenH;
        // zoom 1：照片里能放下的最大取景框，例如 4000x3000 的照片配 1080x2400 的屏幕得 1350x3000
        float baseW = Math.min(photoW, photoH * aspect);
        float baseH = baseW / aspect;
        float w = baseW / zoom / photoW;
        float h = baseH / zoom / photoH;
        return new RectF(cx - w / 2, cy - h / 2, cx + w / 2, cy + h / 2);
    }

    private void clamp() {
        if (!(zoom > 0)) zoom = 1f;
        zoom = Math.max(freeMove ? MIN_FREE_ZOOM : 1f, Math.min(MAX_ZOOM, zoom));
        if (freeMove) {
            cx = Math.max(0f, Math.min(1f, cx));
            cy = Math.max(0f, Math.min(1f, cy));
            return;
        }
        RectF w = window();
        float hw = w.width() / 2, hh = w.height() / 2;
        cx = Math.max(hw, Math.min(1f - hw, cx));
        cy = Math.max(hh, Math.min(1f - hh, cy));
    }
}
