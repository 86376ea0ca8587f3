package io.github.talrolix.hyperalive;

import android.content.res.AssetManager;

import java.io.IOException;

/**
 * Plain stand-in (see {@link PlainShapeRenderer}) for the bubble dynamic wallpapers, variants
 * 201-205: a teal disc.
 */
final class BubbleRenderer extends PlainShapeRenderer {
    BubbleRenderer(AssetManager assets, int variant, boolean dark, int width, int height,
            int mode, boolean flat) throws IOException {
        super(assets, dark, width, height, flat, new float[]{.20f, .75f, .80f}, () -> {});
    }
}
