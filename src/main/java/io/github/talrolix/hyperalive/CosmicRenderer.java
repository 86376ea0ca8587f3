package io.github.talrolix.hyperalive;

import android.content.res.AssetManager;

import java.io.IOException;

/**
 * Plain stand-in (see {@link PlainShapeRenderer}) for the cosmic dynamic wallpapers, the variants
 * that {@link WallpaperRenderer#create} gives no other renderer: a violet disc.
 */
final class CosmicRenderer extends PlainShapeRenderer {
    CosmicRenderer(AssetManager assets, int variant, boolean dark, int width, int height,
            int mode, boolean flat) throws IOException {
        super(assets, dark, width, height, flat, new float[]{.42f, .35f, .95f}, () -> {});
    }
}
