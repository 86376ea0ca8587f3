/*
 * Runs a live wallpaper engine that drives a LensRenderer through three modes (0 AOD, 1 LOCK, 2
 * HOME), chosen from power, keyguard and the full_screen_aod_on setting. Mode requests come from
 * broadcasts, from onCommand, from a settings observer, from visibility changes and from a 500 ms
 * screen-on watchdog, and each of them goes through applyCommand. Static fields guarded by
 * ENGINE_STATE_LOCK hold the global mode and the lock-expand start, so the lock engine and a
 * home-slot engine in the same process read one snapshot when handing over the expand animation. A
 * partial wake lock is taken when a non-home engine enters AOD, and dropped on LOCK, on HOME, when
 * the fingerprint icon hides in AOD, and on destroy.
 */
package io.github.talrolix.hyperalive;

import android.app.KeyguardManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.ContentObserver;
import android.hardware.display.DisplayManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.PowerManager;
import android.provider.Settings;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.view.SurfaceHolder;

/**
 * Qihang 实况壁纸服务 · 单槽位一体化引擎
 */
public class QihangWallpaper extends WallpaperService {
    private static final String TAG = "QihangAod";

    /** 模式切换广播 Action（mode: 0=AOD, 1=LOCK, 2=HOME） */
    public static final String ACTION_MODE = "io.github.talrolix.hyperalive.CMD";
    public static final String EXTRA_MODE  = "mode";
    /**
     * Both the receiver and onCommand treat a missing animate extra as true; the state extra is
     * only logged.
     */
    public static final String EXTRA_ANIMATE = "animate";
    public static final String EXTRA_STATE   = "state";

    @Override
    public Engine onCreateEngine() {
        return new QihangEngine();
    }

    /**
     * These statics are per process, so every engine of this class and of QihangHomeWallpaper
     * shares them; applyCommand reads or writes them as a group under this lock.
     */
    private static final Object ENGINE_STATE_LOCK = new Object();
    /**
     * A sLockExpandShownAt of 0 means no expand start has been recorded; sLockExpandTo 1 means the
     * expand began toward LOCK, and 2 means it went straight from AOD to HOME.
     */
    private static volatile boolean sLockExpandShown = false;
    private static volatile long sLockExpandShownAt = 0L;
    private static volatile int sLockExpandTo = 1;
    private static final long LOCK_EXPAND_TOTAL_MS = 1150;
    /**
     * Starts at LOCK; each engine's onCreate overwrites it with its own initial mode.
     */
    private static volatile int sCurrentGlobalMode = 1;

    final class QihangEngine extends Engine {
        private LensRenderer renderer;
        private BroadcastReceiver receiver;
        // 心跳 Handler 显式绑定到主线程 Looper
        private Handler heartbeat;
        private ContentObserver fsAodObserver;
        private PowerManager powerManager;
        private PowerManager.WakeLock aodWakeLock;
        /**
         * This engine's last applied mode; applyCommand compares it with
         * renderer.currentMotionMode(), which reports what the renderer is actually showing.
         * Home-slot engines start at HOME.
         */
        private volatile int mode = (QihangWallpaper.this instanceof QihangHomeWallpaper) ? 2 : 1;
        final boolean homeSlot = (QihangWallpaper.this instanceof QihangHomeWallpaper);
        /**
         * Holds the interactive state seen by the previous watchdog tick, so an off-to-on edge can
         * be detected between ticks.
         */
        private volatile boolean lastInteractive = true;

        /**
         * Creates the lock once and makes it non-reference-counted, so a single release frees it
         * however often acquire ran. The isHeld check means a held lock is not extended; one that
         * lapsed after its 15 × 60 × 1000 = 900000 ms timeout gets a fresh 15 minutes.
         */
        private void acquireAodWakeLock() {
            try {
                if (aodWakeLock == null && powerManager != null) {
                    aodWakeLock = powerManager.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "QihangAod:AodSpinWakeLock");
                    aodWakeLock.setReferenceCounted(false);
                }
                if (aodWakeLock != null && !aodWakeLock.isHeld()) {
                    aodWakeLock.acquire(15 * 60 * 1000L);
                    Log.i(TAG, "已获取 AOD 自转 WakeLock (PARTIAL_WAKE_LOCK)");
                }
            } catch (Throwable t) {
                Log.w(TAG, "获取 AOD WakeLock 异常", t);
            }
        }
        /**
         * Does nothing when the lock was never created or has already lapsed, so LOCK, HOME and
         * onDestroy can call it unconditionally.
         */
        private void releaseAodWakeLock() {
            try {
                if (aodWakeLock != null && aodWakeLock.isHeld()) {
                    aodWakeLock.release();
                    Log.i(TAG, "已释放 AOD 自转 WakeLock");
                }
            } catch (Throwable t) {
                Log.w(TAG, "释放 AOD WakeLock 异常", t);
            }
        }

        @Override
        public void onCreate(SurfaceHolder holder) {
            super.onCreate(holder);

            // 引擎创建时触发一次异步的待恢复校验
            PhotoDraftStore.triggerStartupRecoveryAsync(QihangWallpaper.this);

            try { powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE); }
            catch (Throwable t) { Log.w(TAG, "获取 PowerManager 失败", t); }

            // A missing PowerManager is treated as interactive, which steers the initial choice
            // toward LOCK or HOME instead of AOD.
            boolean initialInteractive = (powerManager == null || powerManager.isInteractive());

            boolean isLocked = false;
            try {
                KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                isLocked = (km != null && km.isKeyguardLocked());
            } catch (Throwable t) {}

            // A home slot always starts at HOME. A lock slot with the screen off starts at LOCK if
            // full-screen AOD is on and at AOD otherwise; with the screen on it starts at LOCK
            // while keyguard is locked and at HOME once unlocked.
            synchronized (ENGINE_STATE_LOCK) {
                if (!homeSlot && (!initialInteractive || isLocked)) {
                    if (!initialInteractive) {
                        mode = isFullScreenAod() ? 1 : 0;
                        sCurrentGlobalMode = mode;
                    } else {
                        mode = 1;
                        sCurrentGlobalMode = mode;
                    }
                } else {
                    mode = 2;
                    sCurrentGlobalMode = mode;
                }
            }
            // 禁用系统页面滑动偏移通知
            setOffsetNotificationsEnabled(false);

            renderer = new LensRenderer(QihangWallpaper.this, holder, homeSlot);
            renderer.setAodStyle(AodStyleSettings.getStyle(QihangWallpaper.this));
            // The initial mode is applied without animation before start, so the first frame
            // already shows the chosen state.
            renderer.setMode(mode, false);
            renderer.start();

            // Checks run in a fixed order: style change, forced photo reload, user unlock,
            // fingerprint visibility, then mode command. The first three return early, so a mode
            // extra on the same intent is ignored.
            receiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context ctx, Intent it) {
                    if (it == null) return;
                    String action = it.getAction();
                    
                    if ("io.github.talrolix.hyperalive.AOD_STYLE_CHANGED".equals(action)) {
                        int newStyle = it.getIntExtra("aod_style", AodStyleSettings.getStyle(ctx));
                        Log.i(TAG, "收到息屏风格切换: " + newStyle);
                        AodStyleSettings.updateCachedStyle(newStyle);
                        if (renderer != null) {
                            renderer.setAodStyle(newStyle);
                            renderer.requestPhotoReloadForce();
                        }
                        return;
                    }
                    // This extra is checked for every action the filter admits, not only for
                    // ACTION_MODE.
                    if (it.getBooleanExtra("reload_photo", false)) {
                        Log.i(TAG, "强制重新加载照片");
                        if (renderer != null) renderer.requestPhotoReloadForce();
                        return;
                    }
                    
                    // 用户解锁后重新执行待恢复校验并重载
                    if (Intent.ACTION_USER_UNLOCKED.equals(action)) {
                        Log.i(TAG, "设备解锁完毕 (USER_UNLOCKED)，执行待恢复事务校验并重载壁纸与息屏风格");
                        PhotoDraftStore.triggerStartupRecoveryAsync(QihangWallpaper.this);
                        if (renderer != null) renderer.postReloadAfterRecovery();
                        return;
                    }

                    // 指纹图标显隐变化
                    if (it.hasExtra("fod_visible")) {
                        boolean vis = it.getBooleanExtra("fod_visible", true);
                        Log.i(TAG, "收到指纹图标显隐变化: fod_visible=" + vis);
                        if (renderer != null) renderer.setFodVisible(vis);
                        if (!homeSlot) {
                            if (!vis && mode == 0) {
                                releaseAodWakeLock();
                            } else if (vis && mode == 0) {
                                acquireAodWakeLock();
                            }
                        }
                        if (it.getBooleanExtra("fod_changed", false)) {
                            // 仅指纹变化时不进入模式状态机
                            return;
                        }
                    }
                    if (ACTION_MODE.equals(action)) {
                        // A missing mode extra defaults to the current mode, which applyCommand
                        // then usually treats as a repeat.
                        int m = it.getIntExtra(EXTRA_MODE, mode);

                        // 全屏 AOD 开启时把 AOD(0) 重定向为 LOCK(1)
                        if (m == 0 && isFullScreenAod()) {
                            Log.i(TAG, "收到 AOD(mode=0) 但当前系统处于全屏AOD(和锁屏样式一致)，重定向为 LOCK(mode=1)");
                            m = 1;
                        }

                        boolean animate = it.getBooleanExtra(EXTRA_ANIMATE, true);
                        String state = it.getStringExtra(EXTRA_STATE);
                        Log.i(TAG, "收到三态指令: mode=" + m + " animate=" + animate + " state=" + state);
                        applyCommand(m, animate);
                    }
                }
            };
            IntentFilter f = new IntentFilter(ACTION_MODE);
            f.addAction("io.github.talrolix.hyperalive.AOD_STYLE_CHANGED");
            f.addAction(Intent.ACTION_USER_UNLOCKED); // 开机解锁后重新加载恢复
            // From API 33 a dynamically registered receiver must state whether it is exported;
            // RECEIVER_EXPORTED lets broadcasts from other apps reach it.
            if (Build.VERSION.SDK_INT >= 33) registerReceiver(receiver, f, Context.RECEIVER_EXPORTED);
            else registerReceiver(receiver, f);

            // 显式绑定到主线程 Looper
            android.os.Looper mainLooper = android.os.Looper.getMainLooper();

            // 监听 full_screen_aod_on 设置变化
            try {
                // Acts only while the screen is non-interactive, swapping AOD and LOCK when the
                // setting flips. For example, with the screen off and mode 0, turning the setting
                // on calls applyCommand(1, false).
                fsAodObserver = new ContentObserver(new Handler(mainLooper)) {
                    @Override
                    public void onChange(boolean selfChange) {
                        boolean fs = isFullScreenAod();
                        Log.i(TAG, "full_screen_aod_on 动态变更: " + fs);
                        boolean isInteractive = (powerManager == null || powerManager.isInteractive());
                        if (!isInteractive) {
                            if (fs && mode == 0) {
                                applyCommand(1, false);
                            } else if (!fs && mode == 1) {
                                applyCommand(0, true);
                            }
                        }
                    }
                };
                getContentResolver().registerContentObserver(
                    Settings.Secure.getUriFor("full_screen_aod_on"), false, fsAodObserver);
            } catch (Throwable t) {
                Log.w(TAG, "注册 full_screen_aod_on ContentObserver 异常", t);
            }

            // 心跳 Handler 显式绑定到主线程
            heartbeat = new Handler(mainLooper);
            // Every 30 s it asks the renderer for a photo reload and then reposts itself;
            // onDestroy removes the pending post.
            heartbeat.postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (renderer != null) renderer.requestPhotoReload();
                    heartbeat.postDelayed(this, 30_000L);
                }
            }, 30_000L);

            try { powerManager = (PowerManager) getSystemService(Context.POWER_SERVICE); }
            catch (Throwable t) { Log.w(TAG, "获取 PowerManager 失败", t); }

            // Seeding from the current state keeps the first watchdog tick from seeing a false
            // off-to-on edge.
            lastInteractive = (powerManager == null || powerManager.isInteractive());

            // 亮屏看门狗 Handler 同样绑定到主线程 Looper
            wakeWatchdog = new Handler(mainLooper);
            wakeWatchdog.postDelayed(new Runnable() {
                @Override public void run() {
                    try {
                        boolean interactive = (powerManager != null && powerManager.isInteractive());
                        // Fires on an off-to-on edge, or whenever the screen is on while the
                        // renderer still shows AOD, so a missed wake command is retried every 500
                        // ms.
                        if (interactive && (!lastInteractive || (renderer != null && renderer.currentMotionMode() == 0))) {
                            
                            // 设备未真正唤醒时不补发
                            if (!isAwakeForFallback()) {
                                // lastInteractive is updated before the retry, so the edge is
                                // consumed. Later ticks re-enter only through the
                                // renderer-still-in-AOD condition.
                                lastInteractive = interactive;
                                wakeWatchdog.postDelayed(this, 500L);
                                return;
                            }

                            onScreenOnDetected();
                        }
                        lastInteractive = interactive;
                    } catch (Throwable t) {
                        Log.w(TAG, "亮屏看门狗异常", t);
                    }
                    wakeWatchdog.postDelayed(this, 500L);
                }
            }, 500L);

            Log.i(TAG, "QihangWallpaper 单槽位一体化引擎已创建");
        }

        private boolean isFullScreenAod() {
            try {
                // A missing setting reads as 0, and any lookup error reads as false, so both mean
                // full-screen AOD is off.
                return Settings.Secure.getInt(getContentResolver(), "full_screen_aod_on", 0) == 1;
            } catch (Throwable ignore) {}
            return false;
        }

        /**
         * Takes one target mode, updates the shared state under the lock, records this engine's
         * mode, and then picks the renderer call. For HOME that call is a direct AOD-to-home
         * animation, a continued lock expand, a crossfade, or a plain switch.
         */
        private void applyCommand(int targetMode, boolean animate) {
            if (renderer == null) return;

            // 全屏 AOD 设置开启时不执行 AOD(0)，重定向为 LOCK(1)
            if (targetMode == 0 && isFullScreenAod()) {
                Log.i(TAG, "applyCommand 拦截 AOD(0)，由于 full_screen_aod_on=1 重定向为 LOCK(1)");
                targetMode = 1;
            }
            
            long now = android.os.SystemClock.uptimeMillis();

            // globalMode / lockExpand* 由 ENGINE_STATE_LOCK 保护,跨引擎一致快照
            int curMode = renderer.currentMotionMode();
            // A repeat of the shown mode does nothing except fill in a missing LOCK start time, so
            // a later HOME can still measure how long the lock expand has run.
            if (targetMode == this.mode && curMode == targetMode) {
                synchronized (ENGINE_STATE_LOCK) {
                    // 重复模式时，若展开起始时间戳为 0，则补记为当前时间
                    if (targetMode == 1 && sLockExpandShownAt == 0L) {
                        sLockExpandShownAt = now;
                    }
                    return;
                }
            }

            // ===== 更新全局状态机 =====
            int globalMode;
            synchronized (ENGINE_STATE_LOCK) {
                globalMode = sCurrentGlobalMode;
            }
            if (targetMode == 0) { // AOD（真息屏时）
                if (!homeSlot) acquireAodWakeLock(); // 仅锁屏/单一槽位申请
                
                // 切 AOD 前先对齐到 HOME 状态
                if (mode == 2 || globalMode == 2) {
                    renderer.ensureHomeStateBeforeAod();
                }
                renderer.requestPhotoReload();
                
                // Entering AOD clears the expand record, so the next LOCK stores a fresh start
                // time.
                synchronized (ENGINE_STATE_LOCK) {
                    sCurrentGlobalMode = 0;
                    sLockExpandShown = false;
                    sLockExpandShownAt = 0L;
                    sLockExpandTo = 1;
                }
                if (!homeSlot) renderer.setVisible(true);
            } else if (targetMode == 1) { // LOCK（真锁屏时）
                releaseAodWakeLock(); // LOCK 下不持有 WakeLock
                // The home slot ignores LOCK and returns before mode is updated, but its wake lock
                // has already been released above.
                if (homeSlot) {
                    Log.i(TAG, "桌面独立槽位忽略 mode=1 锁屏指令，保持当前状态");
                    return;
                }
                
                boolean isInteractive = (powerManager == null || powerManager.isInteractive());
                boolean isLocked = false;
                try {
                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    isLocked = (km != null && km.isKeyguardLocked());
                } catch (Throwable t) {}
                
                boolean fsAod = isFullScreenAod();
                
                synchronized (ENGINE_STATE_LOCK) {
                    // 亮屏已解锁时（非全屏 AOD，或当前已是 HOME 态），忽略残留的 mode=1 指令
                    if (isInteractive && !isLocked && (!fsAod || sCurrentGlobalMode == 2)) {
                        Log.i(TAG, "屏幕处于已解锁桌面态(HOME)，忽略残留 mode=1 锁屏指令");
                        return;
                    }
                    
                    if (fsAod) {
                        animate = false; // 全屏 AOD 下不播放动画
                    }
                    sCurrentGlobalMode = 1;
                    // Only the first LOCK after an AOD stores a start time, so repeated LOCK
                    // commands do not reset the elapsed time.
                    if (!sLockExpandShown) { 
                        sLockExpandShown = true; 
                        sLockExpandShownAt = now; 
                        sLockExpandTo = 1;
                    }
                }
            } else if (targetMode == 2) { // HOME（桌面态）
                releaseAodWakeLock(); // 桌面不需要 WakeLock
                synchronized (ENGINE_STATE_LOCK) {
                    sCurrentGlobalMode = 2;
                    // HOME counts as continuing a lock expand if one was recorded toward LOCK with
                    // a start time, or if the renderer already shows LOCK. Otherwise the record is
                    // rewritten as AOD-to-HOME (sLockExpandTo 2).
                    boolean lockExpanded = (sLockExpandShown && sLockExpandTo == 1 && sLockExpandShownAt > 0L)
                            || (curMode == 1);
                    if (!lockExpanded) { 
                        sLockExpandShown = true; 
                        sLockExpandShownAt = now; 
                        sLockExpandTo = 2; 
                    }
                }
            }

            // Reached only by commands that were not dropped, so early returns above leave mode
            // unchanged.
            mode = targetMode;

            // ===== 三态协同接棒 =====
            if (targetMode == 2) {
                int expandTo; long expandAt; boolean shown;
                // Copies the three fields under the lock so another engine cannot change them
                // halfway through this decision.
                synchronized (ENGINE_STATE_LOCK) { expandTo = sLockExpandTo; expandAt = sLockExpandShownAt; shown = sLockExpandShown; }

                // 从 AOD 直达桌面：播放 tr2 爆发扩散动画
                if (expandTo == 2) {
                    Log.i(TAG, "指纹从 AOD 直达桌面 → 播放 tr2 爆发扩散动画 (curMotion=" + curMode + ")");
                    renderer.setMode(2, animate);
                    return;
                }

                // If the expand started at 5000 and now is 5400, elapsed is 400 ms. A clock going
                // backwards is clamped to 0, and with no start time elapsed is 0.
                long elapsed = (expandAt > 0L) ? Math.max(0L, now - expandAt) : 0L;
                boolean expanding = renderer.isTransitionRunning();
                // 锁屏扩散已开始（expandTo=1 且有起始时间戳）时才可能接续；
                // elapsed 为锁屏扩散已播放的时长
                boolean lockStarted = shown && expandTo == 1 && expandAt > 0L;
                // If resuming is allowed, the home slot hands the elapsed time to seekThenContinue
                // so it picks up partway through. The single-slot engine lets its running expand
                // carry on into HOME.
                boolean canResume = TransitionPolicy.canResumeLock(homeSlot, curMode, lockStarted, elapsed, expanding);
                if (canResume) {
                    if (homeSlot) {
                        Log.i(TAG, "桌面独立槽位接手锁屏扩散（已 " + elapsed + "ms）→ seek 后续跑");
                        renderer.seekThenContinue(0, 1, elapsed, 2);
                    } else {
                        Log.i(TAG, "单槽一体化壁纸：锁屏扩散仍在播（已 " + elapsed + "ms）→ 保持原有扩散轨迹自然播完进入桌面");
                        renderer.continueTo(2);
                    }
                } else {
                    // Otherwise it crossfades only when a distinct home wallpaper is set and
                    // animation was requested, and switches instantly in every other case.
                    if (LastSet.isHomeDistinct(QihangWallpaper.this) && animate) {
                        Log.i(TAG, "锁屏扩散已在锁屏播完（" + elapsed + "ms），独立桌面壁纸 → 播 500ms 交叉渐变(tr4)");
                        renderer.transitionLockToHome();
                    } else {
                        Log.i(TAG, "锁屏扩散已在锁屏播完（" + elapsed + "ms）→ 直接进桌面（不重播）");
                        renderer.setMode(2, false);
                    }
                }
                return;
            }

            // Only AOD and LOCK commands reach this call; HOME always returns inside the block
            // above.
            renderer.setMode(targetMode, animate);
        }

        private android.os.Handler wakeWatchdog;
        
        // 亮屏兜底前确认设备确实已唤醒
        private boolean isAwakeForFallback() {
            if (powerManager != null && !powerManager.isInteractive()) return false;
            try {
                DisplayManager dm = (DisplayManager) getSystemService(Context.DISPLAY_SERVICE);
                android.view.Display d = (dm == null) ? null : dm.getDisplay(android.view.Display.DEFAULT_DISPLAY);
                if (d != null && d.getState() == android.view.Display.STATE_ON) {
                    // 屏幕为 ON 时，再比对 sys.qihang.sleep_at / sys.qihang.wake_at 判断是否已唤醒
                    Class<?> spClz = Class.forName("android.os.SystemProperties");
                    java.lang.reflect.Method get = spClz.getMethod("get", String.class, String.class);
                    // A property value that is not a number throws inside the try and yields
                    // false.
                    long sleepAt = Long.parseLong((String) get.invoke(null, "sys.qihang.sleep_at", "0"));
                    long wakeAt  = Long.parseLong((String) get.invoke(null, "sys.qihang.wake_at", "0"));
                    return (sleepAt <= 0L || sleepAt < wakeAt);
                }
            } catch (Throwable t) { return false; }
            return false;
        }
        
        // 亮屏兜底检测机制
        private void onScreenOnDetected() {
            if (renderer == null) return;
            
            // 设备未真正唤醒时不补发
            if (!isAwakeForFallback()) return;
            
            int curMotion = renderer.currentMotionMode();
            if (curMotion == 0) { // 当前停留在 AOD
                // 判定是否还在锁屏页面，或者属于直接解锁切桌面
                boolean isKeyguardLocked = false;
                try {
                    KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                    isKeyguardLocked = (km != null && km.isKeyguardLocked());
                } catch (Throwable t) {}

                if (!isKeyguardLocked) {
                    // 设备已解锁进入桌面，补发 HOME 扩散
                    Log.i(TAG, "亮屏看门狗兜底：设备已解锁且壁纸仍停留在 AOD，补发 HOME 扩散");
                    applyCommand(2, true);
                } else if (!homeSlot) {
                    // 锁屏状态下补发锁屏扩散 (mode=1)
                    Log.i(TAG, "亮屏看门狗兜底：设备处于锁屏且锁屏槽停留在 AOD，补发锁屏扩散");
                    applyCommand(1, true);
                }
            }
        }

        @Override
        public void onVisibilityChanged(boolean visible) {
            super.onVisibilityChanged(visible);
            if (renderer != null) {
                renderer.setVisible(visible);

                boolean isInteractive = (powerManager == null || powerManager.isInteractive());
                if (visible && isInteractive && isAwakeForFallback() && renderer.currentMotionMode() == 0) {
                        
                    boolean isKeyguardLocked = false;
                    try {
                        KeyguardManager km = (KeyguardManager) getSystemService(Context.KEYGUARD_SERVICE);
                        isKeyguardLocked = (km != null && km.isKeyguardLocked());
                    } catch (Throwable t) {}

                    if (!isKeyguardLocked) {
                        Log.i(TAG, "壁纸唤醒亮屏且设备已解锁，立即补发 HOME 扩散");
                        applyCommand(2, true);
                    } else if (!homeSlot) {
                        Log.i(TAG, "锁屏槽唤醒亮屏且停留在 AOD 态，补发锁屏扩散");
                        applyCommand(1, true);
                    }
                } else if (visible && !isInteractive && renderer.currentMotionMode() == 0) {
                    Log.i(TAG, "壁纸可见但屏幕非交互（熄屏抖动），忽略补发扩散");
                }
            }
            Log.i(TAG, "壁纸可见性变化: " + visible);
        }

        @Override
        public void onSurfaceChanged(SurfaceHolder holder, int format, int width, int height) {
            super.onSurfaceChanged(holder, format, width, height);
            Log.i(TAG, "Surface 尺寸变化: " + width + "x" + height);
        }

        @Override
        public void onSurfaceCreated(SurfaceHolder holder) {
            super.onSurfaceCreated(holder);
            Log.i(TAG, "Surface created（GL 初始化就绪）");
        }

        @Override
        public void onSurfaceDestroyed(SurfaceHolder holder) {
            // Surface 销毁时立即停渲染
            if (renderer != null) renderer.setVisible(false);
            super.onSurfaceDestroyed(holder);
            Log.i(TAG, "Surface destroyed");
        }

        // 与广播接收器共用同一 applyCommand 路径
        @Override
        public Bundle onCommand(String action, int x, int y, int z, Bundle extras, boolean result) {
            if (extras != null && extras.containsKey(EXTRA_MODE) && renderer != null) {
                int m = extras.getInt(EXTRA_MODE, mode);
                boolean animate = extras.getBoolean(EXTRA_ANIMATE, true);
                Log.i(TAG, "onCommand mode=" + m + " action=" + action);
                applyCommand(m, animate);
            }
            return super.onCommand(action, x, y, z, extras, result);
        }

        @Override
        public void onDestroy() {
            super.onDestroy();
            releaseAodWakeLock();
            if (receiver != null) {
                try { unregisterReceiver(receiver); } catch (Throwable t) {}
                receiver = null;
            }
            if (fsAodObserver != null) {
                try { getContentResolver().unregisterContentObserver(fsAodObserver); } catch (Throwable t) {}
                fsAodObserver = null;
            }
            if (heartbeat != null) {
                heartbeat.removeCallbacksAndMessages(null);
                heartbeat = null;
            }
            if (wakeWatchdog != null) {
                wakeWatchdog.removeCallbacksAndMessages(null);
                wakeWatchdog = null;
            }
            if (renderer != null) {
                renderer.stop();
                renderer = null;
            }
            Log.i(TAG, "QihangWallpaper 引擎已销毁");
        }
    }
}
