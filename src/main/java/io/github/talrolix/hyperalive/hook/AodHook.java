/*
 * Installs Xposed hooks into the AOD code so that, while StateCoordinator's policy flags report
 * active, the wallpaper surface stays shown, the native black mask is skipped, and the clock is
 * forced hidden during the linkage animation. install() hooks fixed class names through a
 * ClassLoader, while installHostLifecycleHooks and installVisibilityGate hook the runtime class of
 * a live host view, at most once per class, using static sets guarded by the AodHook class lock.
 * Attach and reuse of a host pass the view on to StateCoordinator and ViewTreeSweeper.
 * ensureNativeAodVisible depends on the setClockViewVisible Method cached by the gate and records,
 * per holder, the sleep generation it last revealed in.
 */
package io.github.talrolix.hyperalive.hook;

import android.content.Context;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * AOD（息屏时钟）模块 Hook 安装器。
 *
 * <p>主要承担三类职责：
 * <ol>
 *   <li>拦截原生在息屏侧关闭 wallpaper surface 与套黑色遮罩的入口。</li>
 *   <li>在原生联动时钟动画期间，抑制时钟自身的 show。</li>
 *   <li>在 AOD 宿主挂载时触发可逆的视图树背景抑制与时钟挂载。</li>
 * </ol>
 */

public final class AodHook {


    /** 每个 AOD View 类的 setClockViewVisible 反射 Method 缓存。 */
    private static final HashMap<Class<?>, Method> sVisibilityMethods = new HashMap<>();

    /** 已经安装过 setClockViewVisible hook 的 Method 集合，避免重复包装。 */
    private static final Set<Method> sVisibilityHooks = new HashSet<>();

    /** 已经安装过 lock wallpaper runtime 生命周期 hook 的宿主类集合。 */
    private static final Set<Class<?>> sHostLifecycleHooked = new HashSet<>();

    /** 最近一轮 sleep reveal 已经补显过的 AOD View，value 为对应的 sleep 轮次。 */
    private static final WeakHashMap<View, Long> sRevealedAtSleep = new WeakHashMap<>();

    private AodHook() {
    }

    /**
     * 安装 AOD 模块的全部 Xposed hook。
     *
     * @param cl 系统语境下的 {@link ClassLoader}
     */
    public static void install(ClassLoader cl) {
        HookUtils.log("开始安装 AOD 模块 hooks...");
        SystemUiHook.installClockDrawGate(cl);

        // ---- AOD wallpaper / mask 属于常驻公共 hooks ----

        // 拦截 DozeHost.disableShowWallpaper（由公共策略层统一决定是否生效）------
        HookUtils.hookAll(cl, "com.miui.aod.DozeHost", "disableShowWallpaper", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // The policy flag is read on every call rather than at install time, so hooks
                // installed once still follow policy changes at runtime; when inactive the native
                // method runs untouched.
                if (!StateCoordinator.isAodPolicyActiveFast()) {
                    return;
                }
                HookUtils.log("DozeHost.disableShowWallpaper -> 已拦截（保持壁纸 Surface 显示）");
                // Setting a result in a before-hook skips the original body entirely, so the
                // wallpaper surface is never turned off.
                param.setResult(null);
            }
        });

        // 强制 isWallpaperSupportsAmbientMode() == true，与上面的拦截配套------
        HookUtils.hookAll(cl, "com.miui.aod.util.WallPaperUtils", "isWallpaperSupportsAmbientMode", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                if (!StateCoordinator.isAodPolicyActiveFast()) {
                    return;
                }
                // Answering true before the original runs makes callers take the ambient-wallpaper
                // path that matches keeping the surface shown.
                param.setResult(true);
            }
        });

        // 非全屏 AOD 时报告正在使用超级壁纸样式 ------
        HookUtils.hookAll(cl, "com.miui.aod.Utils", "isUsingSuperWallpaperStyle", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // Full-screen AOD keeps the native answer; only the non-full-screen case is
                // reported as the super wallpaper style.
                if (!StateCoordinator.isAodPolicyActiveFast() || StateCoordinator.isFullScreenAodFast()) {
                    return;
                }
                param.setResult(true);
            }
        });

        // ---- 跟随原生联动动画的开始与结束 ----

        // dealWithDoAnimationToAodMsg：联动动画开始
        HookUtils.hookAll(cl, "com.miui.aod.doze.DozeServicePluginImpl",
                "dealWithDoAnimationToAodMsg", new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        // Linkage tracking only runs while the lock wallpaper is active, so the
                        // linkage state is not changed by these hooks otherwise.
                        if (!StateCoordinator.isLockWallpaperActiveFast()) {
                            return;
                        }
                        try {
                            StateCoordinator.onLinkageAnimStarted("dealWithDoAnimationToAodMsg");
                        } catch (Throwable e) {
                            HookUtils.log("dealWithDoAnimationToAodMsg hook 异常: " + e);
                        }
                    }
                });

        HookUtils.hookAll(cl, "com.miui.aod.doze.DozeServicePluginImpl",
                "dealWithDoAnimationToAodFinishMsg", new XC_MethodHook() {
                    // The start hook fires before the native handler and this finish hook fires
                    // after it, so the linkage flag covers the whole native handling of the
                    // animation.
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        if (!StateCoordinator.isLockWallpaperActiveFast()) {
                            return;
                        }
                        try {
                            StateCoordinator.onLinkageAnimFinished("dealWithDoAnimationToAodFinishMsg");
                        } catch (Throwable e) {
                            HookUtils.log("dealWithDoAnimationToAodFinishMsg hook 异常: " + e);
                        }
                    }
                });

        // DozeHost.onCommand("clock_show", 0/1)：0 标记联动动画开始，1 标记结束。
        HookUtils.hookAll(cl, "com.miui.aod.DozeHost", "onCommand", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                if (!StateCoordinator.isLockWallpaperActiveFast()) {
                    return;
                }
                try {
                    // Example: onCommand("clock_show", 0) marks the start and ("clock_show", 1)
                    // marks the end; other commands, other values or a non-Integer second argument
                    // change nothing.
                    if (param.args == null || param.args.length < 2) return;
                    if (!"clock_show".equals(param.args[0])) return;
                    if (param.args[1] instanceof Integer) {
                        int value = (Integer) param.args[1];
                        if (value == 0) {
                            StateCoordinator.onLinkageAnimStarted("DozeHost.onCommand clock_show=0");
                        } else if (value == 1) {
                            StateCoordinator.onLinkageAnimFinished("DozeHost.onCommand clock_show=1");
                        }
                    }
                } catch (Throwable e) {
                    HookUtils.log("DozeHost.onCommand hook 异常: " + e);
                }
            }
        });

        // 联动动画期间强制隐藏时钟
        HookUtils.hookAll(cl, "com.miui.aod.AODView", "setClockViewVisible", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                View aodView = (View) param.thisObject;
                if (!StateCoordinator.isLockWallpaperActiveFast()) {
                    return;
                }
                if (StateCoordinator.isLinkageAnimating()) {
                    // The argument is rewritten rather than the call skipped, so the native method
                    // still runs its own bookkeeping with false.
                    param.args[0] = false;
                    return;
                }
                // 只补偿原生灭屏时钟隐藏：非 DOZE、全面屏 AOD、自定义时钟不被影响。
                if (ViewTreeSweeper.isClockSleeping(aodView.getContext())
                        && StateCoordinator.isAodEnabled(aodView.getContext())
                        && !StateCoordinator.isFullScreenAod(aodView.getContext())
                        && !StateCoordinator.isCustomClockEnabled(aodView.getContext(), 0)
                        && param.args.length > 0 && param.args[0] instanceof Boolean) {
                    // Same conditions as nativeAodActive plus an argument type check; the argument
                    // is forced true only while the clock is sleeping under plain native AOD.
                    param.args[0] = true;
                }
            }
        });

        // When the class cannot be found, lifecycle hooks are installed later from a live view
        // through the public overload.
        Class<?> aodViewClass = HookUtils.findClass("com.miui.aod.AODView", cl);
        if (aodViewClass != null) {
            installHostLifecycleHooks(aodViewClass);
        }

        // 禁掉 AODView 对 wallpaper surface 套的默认黑色 mask（避免叠加一层黑底）------
        XC_MethodHook maskBlockHook = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                if (!StateCoordinator.isAodPolicyActiveFast()) {
                    return;
                }
                HookUtils.log("AODView mask hook -> 已拦截黑色遮罩");
                param.setResult(null);
            }
        };
        HookUtils.hookAll(cl, "com.miui.aod.AODView", "initMaskView", maskBlockHook);
        HookUtils.hookAll(cl, "com.miui.aod.AODView", "startMaskAnimation", maskBlockHook);
        HookUtils.hookAll(cl, "com.miui.aod.DozeHost", "initMaskViewIfNeeded", maskBlockHook);
        HookUtils.hookAll(cl, "com.miui.aod.DozeHost", "startMaskAnimationIfNeeded", maskBlockHook);

        HookUtils.log("AOD 模块 hooks 安装完成");
    }

    /**
     * Installs the reuse/attach lifecycle hooks on the class of the given AOD host view.
     */
    public static void installHostLifecycleHooks(View aodView) {
        if (aodView == null) return;
        // Hooks the view's concrete runtime class, which may differ from the name looked up in
        // install().
        installHostLifecycleHooks(aodView.getClass());
    }

    private static void installHostLifecycleHooks(Class<?> hostClass) {
        if (hostClass == null) {
            return;
        }
        String className = hostClass.getSimpleName();
        // Only simple names are compared, so a class with one of these names is accepted whatever
        // its package; any other host class gets no lifecycle hooks.
        if (!"AODView".equals(className) && !"AodView".equals(className)
                && !"AodContainerView".equals(className)) {
            return;
        }
        synchronized (AodHook.class) {
            // Set.add returns false when the class is already present, so concurrent callers
            // install the hooks once; the hooking itself runs outside the lock.
            if (!sHostLifecycleHooked.add(hostClass)) {
                return;
            }
        }

        // The returned count is used only in the trace log below.
        int reuseHookCount = HookUtils.hookAllMethods(hostClass,
                "onReuseAodView", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        View aodView = (View) param.thisObject;
                        try {
                            // Errors are swallowed so a failure in the sweeper never propagates
                            // into the host's own onReuseAodView.
                            ViewTreeSweeper.onAodHostReused(aodView, "hook_onReuseAodView");
                        } catch (Throwable ignored) {
                        }
                    }
                });

        int attachHookCount = HookUtils.hookAllMethods(hostClass,
                "onAttachedToWindow", new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        try {
                            View aodView = (View) param.thisObject;
                            // The root update and clock receiver setup run before the lock
                            // wallpaper check, so the root is tracked even while the feature is
                            // inactive.
                            StateCoordinator.updateAodRoot(aodView);
                            StateCoordinator.ensureClockReceiver(aodView.getContext());
                            ViewTreeSweeper.onAodHostAttached(aodView, "hook_onAttachedToWindow");
                            if (!StateCoordinator.isLockWallpaperActiveFast()) {
                                return;
                            }
                            if (aodView instanceof ViewGroup
                                    && StateCoordinator.isAodEnabled(aodView.getContext())) {
                                // The clock is mounted only when the host is a ViewGroup and AOD
                                // is enabled; the sweep below still runs either way.
                                ViewTreeSweeper.ensureFlymeClockInAod((ViewGroup) aodView);
                            }
                            // 宿主重新挂载后对 AOD 根节点做一轮轻量清理。
                            ViewTreeSweeper.startSweep(StateCoordinator.sAodRoot, true);
                            HookUtils.log("AODView.onAttachedToWindow 已触发可逆背景抑制与时钟挂载");
                        } catch (Throwable e) {
                            HookUtils.log("AODView.onAttachedToWindow hook 异常: " + e);
                        }
                    }
                });
        // Trace output records timing and hook counts per hooked class, only when tracing is
        // enabled.
        if (AodHostBackgroundTracker.isTraceEnabled()) {
            HookUtils.log("[AOD_BG_TRACE] HOOK_AOD_CLASS up=" + SystemClock.uptimeMillis()
                    + " nano=" + System.nanoTime()
                    + " cls=" + hostClass.getName()
                    + " reuse=" + reuseHookCount
                    + " attach=" + attachHookCount);
        }
    }

    /** Installs the setClockViewVisible gate on the runtime AOD view class, once per class. */
    public static synchronized void installVisibilityGate(View aodView) {
        if (aodView == null) return;
        // Re-entering the AodHook lock from this synchronized method is allowed because Java
        // monitors are reentrant.
        installHostLifecycleHooks(aodView);
        Class<?> aodClass = aodView.getClass();
        // A cached entry, even a null one, means this class was already handled.
        if (sVisibilityMethods.containsKey(aodClass)) return;

        String className = aodClass.getSimpleName();
        // The accepted names differ from the lifecycle hooks: AodView is not accepted here, while
        // any name containing LinkageStyleClockView is; rejected classes are not cached, so the
        // check repeats on each call.
        if (!"AODView".equals(className) && !"AodContainerView".equals(className)
                && !className.contains("LinkageStyleClockView")) {
            return;
        }

        java.lang.reflect.Method method = null;
        try {
            // getDeclaredMethod sees only methods declared on the class itself, not inherited
            // ones; a missing method throws, is logged below, and leaves method null.
            method = aodClass.getDeclaredMethod("setClockViewVisible", boolean.class);
            method.setAccessible(true);
            if (sVisibilityHooks.add(method)) {
                de.robv.android.xposed.XposedBridge.hookMethod(method, new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        View view = (View) param.thisObject;
                        if (!StateCoordinator.isLockWallpaperActiveFast()) {
                            return;
                        }
                        if (StateCoordinator.isLinkageAnimating()) {
                            // Same rule as the class-name hook in install(): hide during the
                            // linkage animation, otherwise force the clock on under native
                            // sleeping AOD.
                            param.args[0] = false;
                            return;
                        }
                        // 原生灭屏时钟场景下强制显示。
                        if (nativeAodActive(view)) {
                            param.args[0] = true;
                        }
                    }
                });
                HookUtils.log("Runtime AOD visibility gate installed: " + aodClass.getName());
            }
        } catch (Throwable throwable) {
            HookUtils.log("Runtime AOD visibility gate unavailable: " + aodClass.getName(), throwable);
        }
        // Also runs after a failure, storing null so the class is not retried and
        // ensureNativeAodVisible returns early for it.
        sVisibilityMethods.put(aodClass, method);
    }

    /**
     * True only when all four conditions hold: clock sleeping, AOD enabled, not full-screen AOD,
     * and no custom clock for the 0 argument.
     */
    private static boolean nativeAodActive(View aodView) {
        Context ctx = aodView.getContext();
        return ViewTreeSweeper.isClockSleeping(ctx)
                && StateCoordinator.isAodEnabled(ctx)
                && !StateCoordinator.isFullScreenAod(ctx)
                && !StateCoordinator.isCustomClockEnabled(ctx, 0);
    }

    /**
     * Reveals the native clock at most once per sleep generation. Example: a reveal in generation
     * 5 records 5; another call with 5 returns early; a call with 6 reveals again; a call with
     * revealActive false clears the record, so generation 5 can reveal again.
     */
    public static void ensureNativeAodVisible(View holder, boolean revealActive, long generation) {
        if (holder == null
                || !StateCoordinator.isLockWallpaperActiveFast()) {
            return;
        }

        // Installing the gate first fills the Method cache that is read below.
        installVisibilityGate(holder);
        java.lang.reflect.Method method;
        // The lock covers only the map reads; the reflective calls run outside it, and the record
        // is written only after they succeed.
        synchronized (AodHook.class) {
            // revealActive false, or a running linkage animation, clears the record so the next
            // sleep round reveals the clock again.
            if (!revealActive || StateCoordinator.isLinkageAnimating()) {
                sRevealedAtSleep.remove(holder);
                return;
            }
            method = sVisibilityMethods.get(holder.getClass());
            Long previous = sRevealedAtSleep.get(holder);
            // Reveal at most once per sleep generation.
            if (method == null || previous != null && previous == generation) {
                return;
            }
        }
        try {
            // This call passes through the gate hook, which rechecks the linkage flag and may
            // still rewrite the argument.
            method.invoke(holder, true);
            // AODView additionally needs updateClockViewVisible to apply the visibility.
            if ("AODView".equals(holder.getClass().getSimpleName())) {
                // The update method is looked up on every call rather than cached; if it is
                // missing, the exception is logged as not ready, no record is written, and a later
                // call retries.
                java.lang.reflect.Method update = holder.getClass().getDeclaredMethod("updateClockViewVisible");
                update.setAccessible(true);
                update.invoke(holder);
            }
            synchronized (AodHook.class) {
                // WeakHashMap keys let a collected holder drop its record without explicit
                // removal.
                sRevealedAtSleep.put(holder, generation);
            }
            HookUtils.log("Native AOD clock revealed: " + holder.getClass().getSimpleName());
        } catch (Throwable throwable) {
            HookUtils.log("Native AOD reveal not ready: " + holder.getClass().getSimpleName(), throwable);
        }
    }
}
