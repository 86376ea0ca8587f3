package io.github.talrolix.hyperalive;

import android.content.res.AssetManager;

import java.io.IOException;

/**
 * Plain stand-in (see {@link PlainShapeRenderer}) for the video dynamic wallpapers, variants
 * 401-403: an orange disc. It decodes no video; motionNudge runs whenever its motion asks for a
 * new frame (an animated mode change, a new page offset).
 */
final class FlymeVideoRenderer extends PlainShapeRenderer {
    FlymeVideoRenderer(AssetManager assets, int variant, boolean dark, int width, int height,
            int mode, Runnable motionNudge) throws IOException {
        super(assets, dark, width, height, false, new float[]{.95f, .55f, .20f}, motionNudge);
    }
}
