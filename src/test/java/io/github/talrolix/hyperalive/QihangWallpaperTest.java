/*
 * Each test builds the engine through engine(), toggles the shadowed power and keyguard state, and
 * sends broadcasts through send() so receivers run on the idled main looper. It then reads the
 * renderer's private fields by reflection. Mode 0 is AOD, 1 is lock and 2 is home, as the test
 * names and log lines show. The checks cover which commands the engine accepts in each device
 * state, style and photo reloads, the fingerprint wake lock, the wake watchdog and the standalone
 * preview. Log checks read the QihangAod tag.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.SurfaceTexture;
import android.os.Looper;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPowerManager;
import org.robolectric.shadows.ShadowSystemProperties;

import java.lang.reflect.Field;
import java.time.Duration;

/**
 * The live wallpaper's engine as the system creates it (service, engine, its surface holder),
 * driven by the broadcasts the hooks send; GL is Robolectric's no-op, so the renderer runs its
 * control flow and draws nothing.
 */
@RunWith(RobolectricTestRunner.class)
public class QihangWallpaperTest {
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        // Each test starts awake and unlocked with an empty log.
        ShadowLog.clear();
        interactive(true);
        keyguardLocked(false);
    }

    @Test
    public void modeCommandsMoveTheRenderer() {
        // Created with the screen off, the engine starts in mode 0.
        interactive(false);
        WallpaperService.Engine engine = engine(QihangWallpaper.class);
        LensRenderer renderer = field(engine, "renderer");
        assertEquals(0, renderer.currentMotionMode());
        interactive(true);
        keyguardLocked(true);
        // A lock command is taken while the keyguard is locked.
        send(new Intent(QihangWallpaper.ACTION_MODE).putExtra("mode", 1));
        assertEquals(1, renderer.currentMotionMode());
        keyguardLocked(false);
        send(new Intent(QihangWallpaper.ACTION_MODE).putExtra("mode", 2));
        assertEquals(2, renderer.currentMotionMode());
        interactive(false);
        // With the screen off the AOD command is accepted.
        send(new Intent(QihangWallpaper.ACTION_MODE).putExtra("mode", 0));
        assertEquals(0, renderer.currentMotionMode());
        // 全屏 AOD：AOD 指令改走锁屏
        Settings.Secure.putInt(ctx.getContentResolver(), "full_screen_aod_on", 1);
        // With full_screen_aod_on set, the same AOD command lands in mode 1 instead.
        send(new Intent(QihangWallpaper.ACTION_MODE).putExtra("mode", 0));
        assertEquals(1, renderer.currentMotionMode());
        engine.onDestroy();
    }

    @Test
    public void fullScreenAodFromHomeGoesToLockButStaleLockKeepsHome() {
        WallpaperService.Engine engine = engine(QihangWallpaper.class);
        LensRenderer renderer = field(engine, "renderer");
        send(new Intent(QihangWallpaper.ACTION_MODE).putExtra("mode", 2));
        assertEquals(2, renderer.currentMotionMode());
        Settings.Secure.putInt(ctx.getContentResolver(), "full_screen_aod_on", 1);
        interactive(false);
        keyguardLocked(true);
        // Screen off and locked with full-screen AOD: the AOD command issued from home becomes
        // lock.
        send(new Intent(QihangWallpaper.ACTION_MODE).putExtra("mode", 0));
        assertEquals(1, renderer.currentMotionMode());
        interactive(true);
        keyguardLocked(false);
        send(new Intent(QihangWallpaper.ACTION_MODE).putExtra("mode", 2));
        // A lock command arriving after home while the device is awake and unlocked is treated as
        // stale. The mode stays 2 and the skip is logged.
        send(new Intent(QihangWallpaper.ACTION_MODE).putExtra("mode", 1));
        assertEquals(2, renderer.currentMotionMode());
        assertTrue(logged("忽略残留 mode=1"));
        engine.onDestroy();
    }

    @Test
    public void homeSlotIgnoresLock() {
        WallpaperService.Engine engine = engine(QihangHomeWallpaper.class);
        LensRenderer renderer = field(engine, "renderer");
        interactive(false);
        send(new Intent(QihangWallpaper.ACTION_MODE).putExtra("mode", 0));
        assertEquals(0, renderer.currentMotionMode());
        interactive(true);
        keyguardLocked(true);
        // The home-only service stays in mode 0 even when locked, and logs that it ignores the
        // lock command.
        send(new Intent(QihangWallpaper.ACTION_MODE).putExtra("mode", 1));
        assertEquals(0, renderer.currentMotionMode());
        assertTrue(logged("桌面独立槽位忽略 mode=1"));
        engine.onDestroy();
    }

    @Test
    public void styleChangeAndReloadReachTheRenderer() throws Exception {
        WallpaperService.Engine engine = engine(QihangWallpaper.class);
        LensRenderer renderer = field(engine, "renderer");
        engine.onVisibilityChanged(true);
        // Becoming visible forces a photo reload on the render thread. awaitLog then clears the
        // log, so the next wait needs a new message.
        awaitLog("镜头照片已重载 force=true");
        // A style broadcast updates both the renderer's motion settings and the stored style, and
        // forces another reload.
        send(new Intent(AodStyleSettings.ACTION_STYLE_CHANGED).putExtra("aod_style", 2));
        Motion motion = field(renderer, "motion");
        assertEquals(2, motion.aodStyle);
        assertEquals(2, AodStyleSettings.getStyle(ctx));
        awaitLog("镜头照片已重载 force=true");
        send(new Intent(QihangWallpaper.ACTION_MODE).putExtra("reload_photo", true));
        awaitLog("镜头照片已重载 force=true");
        // 解锁后（启动恢复可能改写了设置）重新读取息屏风格
        ctx.getSharedPreferences(AodStyleSettings.PREF_NAME, Context.MODE_PRIVATE).edit()
                .putInt(AodStyleSettings.KEY_STYLE, 1).commit();
        // The value 1 was written straight into preferences, bypassing setStyle; the unlock
        // broadcast alone must make the engine reread it and reload.
        send(new Intent(Intent.ACTION_USER_UNLOCKED));
        awaitLog("镜头照片已重载 force=true");
        assertEquals(1, ((Motion) field(renderer, "motion")).aodStyle);
        engine.onDestroy();
        // Resets the static cached style to 0 so it does not carry into other tests.
        AodStyleSettings.updateCachedStyle(0);
    }

    @Test
    public void fingerprintIconHoldsTheAodWakeLock() {
        interactive(false);
        WallpaperService.Engine engine = engine(QihangWallpaper.class);
        LensRenderer renderer = field(engine, "renderer");
        send(new Intent(QihangWallpaper.ACTION_MODE).putExtra("mode", 2));
        // Going home and then back to AOD with the screen off acquires the AOD wake lock; the
        // shadow returns the most recently created one.
        send(new Intent(QihangWallpaper.ACTION_MODE).putExtra("mode", 0));
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        assertTrue(wakeLock.isHeld());
        // Hiding the fingerprint icon releases the wake lock and turns continuous AOD off; showing
        // it again reacquires the lock without leaving mode 0.
        send(new Intent(QihangWallpaper.ACTION_MODE).putExtra("fod_visible", false).putExtra("fod_changed", true));
        assertFalse(wakeLock.isHeld());
        assertFalse(((Motion) field(renderer, "motion")).continuousAod);
        send(new Intent(QihangWallpaper.ACTION_MODE).putExtra("fod_visible", true).putExtra("fod_changed", true));
        assertTrue(wakeLock.isHeld());
        assertEquals(0, renderer.currentMotionMode());
        engine.onDestroy();
    }

    @Test
    public void watchdogSendsHomeOnceTheDeviceWokeUnlocked() {
        interactive(false);
        WallpaperService.Engine engine = engine(QihangWallpaper.class);
        LensRenderer renderer = field(engine, "renderer");
        interactive(true);
        // 亮屏但 sleep_at 晚于 wake_at：设备未真正唤醒，不补发
        ShadowSystemProperties.override("sys.qihang.sleep_at", "300");
        ShadowSystemProperties.override("sys.qihang.wake_at", "200");
        // Advances the main looper's clock so the watchdog's delayed checks run. Because sleep_at
        // 300 is later than wake_at 200, the device counts as not really woken, so the mode stays
        // 0.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1000));
        assertEquals(0, renderer.currentMotionMode());
        // Once wake_at 400 is after sleep_at and the keyguard is unlocked, the watchdog sends home
        // within the next 500 ms.
        ShadowSystemProperties.override("sys.qihang.wake_at", "400");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(2, renderer.currentMotionMode());
        assertTrue(logged("亮屏看门狗兜底：设备已解锁且壁纸仍停留在 AOD，补发 HOME 扩散"));
        engine.onDestroy();
    }

    @Test
    public void previewRendererDrawsAndStops() throws Exception {
        LivePreviewView preview = new LivePreviewView(ctx, 2);
        // The scene is started before the surface arrives; the renderer then draws on its own
        // thread, which is polled for up to 5 seconds.
        preview.startScene();
        // TextureView 在 Robolectric 下拿不到 SurfaceTexture：按 TextureView 的回调交给预览
        preview.onSurfaceTextureAvailable(new SurfaceTexture(0), 300, 650);
        LensRenderer renderer = field(preview, "renderer");
        long until = System.currentTimeMillis() + 5000;
        while (!renderer.hasDrawn() && System.currentTimeMillis() < until) Thread.sleep(10);
        assertTrue(renderer.hasDrawn());
        // Stopping must end the render thread, which the renderer logs.
        preview.stopScene();
        assertTrue(logged("镜头渲染线程已退出"));
    }

    /**
     * Follows the system's order: start the service, ask it for an engine, then call onCreate with
     * the engine's own surface holder.
     */
    private WallpaperService.Engine engine(Class<? extends QihangWallpaper> service) {
        QihangWallpaper wallpaper = Robolectric.setupService(service);
        WallpaperService.Engine engine = wallpaper.onCreateEngine();
        engine.onCreate(engine.getSurfaceHolder());
        return engine;
    }

    /**
     * Broadcasts are queued on the main looper; idling it delivers them before the caller asserts.
     */
    private void send(Intent intent) {
        ctx.sendBroadcast(intent);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void interactive(boolean on) {
        shadowOf((PowerManager) ctx.getSystemService(Context.POWER_SERVICE)).setIsInteractive(on);
    }

    private void keyguardLocked(boolean locked) {
        shadowOf((KeyguardManager) ctx.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(locked);
    }

    /**
     * Substring match against any message logged under QihangAod since the last clear.
     */
    private static boolean logged(String text) {
        return ShadowLog.getLogsForTag("QihangAod").stream().anyMatch(l -> l.msg.contains(text));
    }

    /** Waits for a message from the render thread, then clears the log for the next one. */
    private static void awaitLog(String text) throws InterruptedException {
        long until = System.currentTimeMillis() + 5000;
        while (!logged(text) && System.currentTimeMillis() < until) Thread.sleep(10);
        assertTrue(text, logged(text));
        // Clearing means a later wait for the same text matches only a new message.
        ShadowLog.clear();
    }

    @SuppressWarnings("unchecked")
    private static <T> T field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the object's own runtime class, not its superclasses;
            // a missing name fails the test with an AssertionError.
            Field f = owner.getClass().getDeclaredField(name);
            f.setAccessible(true);
            return (T) f.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
