package io.github.talrolix.hyperalive.start;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import io.github.talrolix.hyperalive.Device;
import io.github.talrolix.hyperalive.QihangWallpaper;
import io.github.talrolix.hyperalive.SystemStandIn;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Start of the wallpaper preview provider. On a device the AOD app (a system app) opens
 * content://io.github.talrolix.hyperalive.wallpaperpreview/lock while this app's live wallpaper
 * holds the screens; here Robolectric is Android, the wallpaper service's stand-in holds
 * QihangWallpaper in the home and lock slots, and this example does the AOD app's part: it opens
 * the slot named by -Dslot (lock by default, or home) and writes the image served to
 * target/start-preview-&lt;slot&gt;.png.
 *
 * mvn -q test -Dtest=PreviewProviderStart -Dslot=home
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PreviewProviderStart {
    @Test
    public void run() throws Exception {
        Device.reset();
        Context app = RuntimeEnvironment.getApplication();
        SystemStandIn.installWallpaperService(app);
        WallpaperManager.getInstance(app).setWallpaperComponentWithFlags(
                new ComponentName(app, QihangWallpaper.class),
                WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
        SystemStandIn.systemEditorCalls(app, "com.miui.aod");

        // The provider renders into a pipe, which Robolectric makes of a file: its writer runs at
        // once, so the file is whole before it is read.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        String slot = System.getProperty("slot", "lock");
        Uri uri = Uri.parse("content://io.github.talrolix.hyperalive.wallpaperpreview/" + slot);
        Bitmap image;
        try (InputStream in = app.getContentResolver().openInputStream(uri)) {
            image = BitmapFactory.decodeStream(in);
        }
        File png = new File("target/start-preview-" + slot + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            image.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QihangAod")) {
            System.out.println(item.msg);
        }
        System.out.println("com.miui.aod got " + uri + ": " + image.getWidth() + "x" + image.getHeight() + " -> " + png);
        SystemStandIn.removeWallpaperService();
    }
}
