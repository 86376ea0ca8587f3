package io.github.talrolix.hyperalive.start;

import android.service.wallpaper.WallpaperService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Start of the live wallpaper. On a device the system binds the wallpaper service, creates its
 * engine with a surface holder and calls onCreate and onVisibilityChanged(true); here Robolectric
 * is its Android (GL calls are no-ops, so frames are swapped but show nothing) and this example
 * does the system's part, then prints what the engine logged and its renderer's mode.
 * -Dservice names the service: QihangWallpaper (lock / single slot, the default) or
 * QihangHomeWallpaper (home slot).
 *
 * mvn -q test -Dtest=LiveWallpaperStart -Dservice=QihangHomeWallpaper
 */
@RunWith(RobolectricTestRunner.class)
public class LiveWallpaperStart {
    @Test
    public void run() throws Exception {
        String name = System.getProperty("service", "QihangWallpaper");
        Class<? extends WallpaperService> service = Class.forName("io.github.talrolix.hyperalive." + name)
                .asSubclass(WallpaperService.class);
        WallpaperService.Engine engine = Robolectric.setupService(service).onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        engine.onVisibilityChanged(true);

        Field field = engine.getClass().getDeclaredField("renderer");
        field.setAccessible(true);
        Object renderer = field.get(engine);
        Method hasDrawn = renderer.getClass().getDeclaredMethod("hasDrawn");
        Method mode = renderer.getClass().getDeclaredMethod("currentMotionMode");
        hasDrawn.setAccessible(true);
        mode.setAccessible(true);
        long until = System.currentTimeMillis() + 5000;
        while (!(boolean) hasDrawn.invoke(renderer) && System.currentTimeMillis() < until) Thread.sleep(20);

        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("QihangAod")) {
            System.out.println(item.msg);
        }
        System.out.println(name + " renderer mode=" + mode.invoke(renderer) + " drawn=" + hasDrawn.invoke(renderer));
        engine.onDestroy();
    }
}
