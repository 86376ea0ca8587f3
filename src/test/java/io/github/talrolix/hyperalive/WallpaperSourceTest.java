package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertEquals;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

/** What the AOD circle shows when no lock photo was picked. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperSourceTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @After
    public void tearDown() {
        SystemStandIn.removeWallpaperService();
    }

    @Test
    public void theCircleShowsTheLockScreensOwnWallpaper() throws Exception {
        Device.reset();
        SystemStandIn.installWallpaperService(ctx);
        WallpaperManager wm = WallpaperManager.getInstance(ctx);
        // A different colour per slot lets the check tell them apart: blue at (5, 5) can only come
        // from the lock image.
        wm.setStream(png(0xFFFF0000), null, true, WallpaperManager.FLAG_SYSTEM);
        wm.setStream(png(0xFF0000FF), null, true, WallpaperManager.FLAG_LOCK);
        assertEquals(0xFF0000FF, new WallpaperSource().get(ctx, false).getPixel(5, 5));
    }

    /**
     * Encodes a 40x80 bitmap of one colour as a PNG stream for setStream; PNG is lossless, so the
     * quality of 100 has no effect.
     */
    private static ByteArrayInputStream png(int color) {
        Bitmap bitmap = Bitmap.createBitmap(40, 80, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(color);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        return new ByteArrayInputStream(out.toByteArray());
    }
}
