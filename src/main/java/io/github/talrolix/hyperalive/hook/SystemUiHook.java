/*
 * Installs Xposed hooks inside SystemUI that track the scrim state, attach the Flyme clock and
 * start a sweep when the notification shade window view attaches, and broadcast fingerprint icon
 * visibility to the wallpaper. `install` hooks each target by class name through
 * `HookUtils.hookAll` and logs how many hooks each target got. `installClockDrawGate` is called
 * separately and is guarded, so `View.draw` is hooked at most once per process. The hooks share
 * state through `StateCoordinator` (`sStateName`, `sScrimMode`, `sContext`, `sAodRoot`). Every
 * callback catches `Throwable` and logs it, so a failure never reaches the host method, which has
 * already run in the after-hooks.
 */
package io.github.talrolix.hyperalive.hook;

import android.content.Context;
import android.content.Intent;
import android.graphics.Canvas;
import android.view.View;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import io.github.talrolix.hyperalive.XposedInit;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * SystemUI 端 hook：遮罩状态、锁屏根 View 与时钟挂载、指纹图标显隐，以及原生时钟数字的绘制闸门。
 * 类名与方法名取自 AOSP SystemUI；找不到的只记日志，不向宿主抛出。
 */
public final class SystemUiHook {

    private static final String SCRIM_CONTROLLER = "com.android.systemui.statusbar.phone.ScrimController";
    /**
     * Two candidate class names for the same view. The one hook is applied to both, and their hook
     * counts are summed for the summary log.
     */
    private static final String[] SHADE_WINDOW_VIEWS = {
            "com.android.systemui.shade.NotificationShadeWindowView",
            "com.android.systemui.statusbar.phone.NotificationShadeWindowView"
    };
    private static final String UDFPS_CONTROLLER = "com.android.systemui.biometrics.UdfpsController";

    /**
     * Read outside the lock and then again inside it in `installClockDrawGate`. It is volatile so
     * a set made on one thread is seen on the fast path of another.
     */
    private static volatile boolean sDrawGateInstalled;
    /** Per view class: whether its simple name is TimeView, the native clock digits. */
    private static final Map<Class<?>, Boolean> TIME_VIEW_CLASSES = new ConcurrentHashMap<>();
    /**
     * Holds the last visibility actually broadcast. It is null until the first send, so the first
     * call goes through with either value.
     */
    private static volatile Boolean sFodVisible;

    private SystemUiHook() {
    }

    /** For SystemUI and its plugin loader; each part that is missing is logged. */
    public static void install(ClassLoader cl) {
        HookUtils.log("开始安装 SystemUI hooks...");

        // ScrimController.transitionTo(ScrimState[, Callback])：记录遮罩状态
        int scrim = HookUtils.hookAll(cl, SCRIM_CONTROLLER, "transitionTo", new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam p) {
                try {
                    // Only the first argument, the target state, is used. A call with no arguments
                    // or a null first argument is ignored.
                    if (p.args != null && p.args.length > 0 && p.args[0] != null) onScrimState(p.args[0]);
                } catch (Throwable t) {
                    HookUtils.log("ScrimController.transitionTo hook 异常: " + t);
                }
            }
        });

        // NotificationShadeWindowView.onAttachedToWindow：锁屏根 View 就绪，挂载时钟并清扫
        XC_MethodHook shadeAttach = new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam p) {
                try {
                    View root = (View) p.thisObject;
                    // The first attached root's context becomes the shared fallback. `fodHook`
                    // uses it when a controller's `mContext` is not a `Context`.
                    if (StateCoordinator.sContext == null) StateCoordinator.sContext = root.getContext();
                    StateCoordinator.ensureClockReceiver(root.getContext());
                    ViewTreeSweeper.ensureFlymeClock(root);
                    ViewTreeSweeper.startSweep(root, false);
                } catch (Throwable t) {
                    HookUtils.log("NotificationShadeWindowView hook 异常: " + t);
                }
            }
        };
        int shade = 0;
        // A sum of 0 in the log means neither class name produced a hook.
        for (String cls : SHADE_WINDOW_VIEWS) shade += HookUtils.hookAll(cl, cls, "onAttachedToWindow", shadeAttach);

        // UdfpsController.showUdfpsOverlay / hideUdfpsOverlay：指纹图标显隐
        int fodShow = HookUtils.hookAll(cl, UDFPS_CONTROLLER, "showUdfpsOverlay", fodHook(true));
        int fodHide = HookUtils.hookAll(cl, UDFPS_CONTROLLER, "hideUdfpsOverlay", fodHook(false));

        HookUtils.log("SystemUI hooks 安装完成 (scrim=" + scrim + ", shadeWindow=" + shade
                + ", fod=" + fodShow + "/" + fodHide + ")");
    }

    private static void onScrimState(Object state) {
        // For enum states the constant name is compared, for example `ScrimState.AOD` gives "AOD".
        // Any other object falls back to `String.valueOf`.
        String name = state instanceof Enum ? ((Enum<?>) state).name() : String.valueOf(state);
        // A transition to the state already recorded returns here, with no mode change, log line
        // or sweep.
        if (name.equals(StateCoordinator.sStateName)) return;
        StateCoordinator.sStateName = name;
        // "UNINITIALIZED", "OFF", "AOD" and "PULSING" give mode 0. Every other name, such as
        // "KEYGUARD" or "UNLOCKED", gives mode 1.
        boolean doze = "UNINITIALIZED".equals(name) || "OFF".equals(name)
                || "AOD".equals(name) || "PULSING".equals(name);
        StateCoordinator.sScrimMode = doze ? 0 : 1;
        HookUtils.log("Scrim 状态: " + name);
        // The root is read once into a local, so the null check and the sweep see the same view.
        View root = StateCoordinator.sAodRoot;
        if (root != null) ViewTreeSweeper.startSweep(root, false);
    }

    private static XC_MethodHook fodHook(final boolean visible) {
        return new XC_MethodHook() {
            @Override protected void afterHookedMethod(MethodHookParam p) {
                try {
                    // `mContext` is read reflectively. If it is missing or not a `Context`, the
                    // shared context is used. That may be null, in which case `sendFodVisible`
                    // does nothing.
                    Object ctx = HookUtils.getField(p.thisObject, "mContext");
                    sendFodVisible(ctx instanceof Context ? (Context) ctx : StateCoordinator.sContext, visible);
                } catch (Throwable t) {
                    HookUtils.log("Udfps hook 异常: " + t);
                }
            }
        };
    }

    /** Tells the wallpaper when the fingerprint icon shows or hides; repeats are not sent. */
    private static void sendFodVisible(Context context, boolean visible) {
        if (context == null || Boolean.valueOf(visible).equals(sFodVisible)) return;
        // This returns before `sFodVisible` is recorded. A value skipped while the lock wallpaper
        // is inactive is therefore still sent on a later call.
        if (!StateCoordinator.isLockWallpaperActiveFast()) return;
        sFodVisible = visible;
        // `setPackage` restricts delivery to the module's own package.
        context.sendBroadcast(new Intent(XposedInit.ACTION_MODE)
                .setPackage(HookUtils.PKG_SELF)
                .putExtra("fod_visible", visible)
                .putExtra("fod_changed", true));
        HookUtils.log("指纹图标显隐: fod_visible=" + visible);
    }

    /**
     * The gate on the native clock digits (views named TimeView, whatever the host's package):
     * one hook on View.draw(Canvas), which every host loader shares, installed once per process.
     * Before: a draw the sweeper suppresses is skipped. After: the drawn frame is reported.
     */
    public static void installClockDrawGate(ClassLoader cl) {
        if (sDrawGateInstalled) return;
        synchronized (SystemUiHook.class) {
            if (sDrawGateInstalled) return;
            // The flag is set before the hook attempt. A failed install is logged once and never
            // retried in this process.
            sDrawGateInstalled = true;
            try {
                // The hook is on `View` itself, so every view's draw in the process passes through
                // here. `isTimeView` is checked first to keep other views cheap.
                XposedBridge.hookMethod(View.class.getDeclaredMethod("draw", Canvas.class), new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam p) {
                        if (!isTimeView(p.thisObject)) return;
                        try {
                            // `setResult(null)` skips the original draw for this call only. The
                            // next draw is gated afresh.
                            if (ViewTreeSweeper.shouldSuppressNative((View) p.thisObject)) p.setResult(null);
                        } catch (Throwable t) {
                            HookUtils.log("时钟绘制闸门异常: " + t);
                        }
                    }

                    @Override protected void afterHookedMethod(MethodHookParam p) {
                        if (!isTimeView(p.thisObject)) return;
                        try {
                            ViewTreeSweeper.onNativeClockDrawn((View) p.thisObject);
                        } catch (Throwable t) {
                            HookUtils.log("时钟绘制回调异常: " + t);
                        }
                    }
                });
                HookUtils.log("时钟绘制闸门已安装");
            } catch (Throwable t) {
                HookUtils.log("时钟绘制闸门安装失败: " + t);
            }
        }
    }

    /**
     * Results are cached per runtime class in a concurrent map. Two threads racing on a new class
     * both compute the same value, so the second `put` is harmless.
     */
    private static boolean isTimeView(Object view) {
        if (view == null) return false;
        Class<?> cls = view.getClass();
        Boolean hit = TIME_VIEW_CLASSES.get(cls);
        if (hit == null) {
            // Only an exact simple-name match counts. A subclass with another simple name is not
            // gated.
            hit = "TimeView".equals(cls.getSimpleName());
            TIME_VIEW_CLASSES.put(cls, hit);
        }
        return hit;
    }
}
