/*
 * Installs Xposed hooks in system_server so that a live wallpaper package keeps its wallpaper
 * binding, is not frozen, and receives early power signals. install first writes two system
 * properties. It then wires the power, display-group, freezer and command-broadcast hooks, then
 * the wallpaper-service and display-state hooks, and finally calls
 * NativeOnAodRampCoordinator.install. Almost every hook is a before-callback that either returns
 * at once, letting the original run, or calls setResult to skip it with a forced answer; the
 * choice depends on flags, uids and pids supplied by StateCoordinator. The only state kept here is
 * a per-thread flag marking a bind of a target component and a lazily resolved UID used to check
 * command senders.
 */
package io.github.talrolix.hyperalive.hook;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Binder;
import android.os.Process;
import android.os.SystemClock;
import android.view.Display;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * system_server 端 hook。
 *
 * <ul>
 *   <li>电源/指纹前馈、Greezer 防冻结、壁纸命令广播放行。</li>
 *   <li>{@code PackageManagerService.checkPermission} 向目标包授予 AMBIENT_WALLPAPER；
 *       {@code WallpaperManagerService} 的 {@code enforcePackageBelongsToUid / isSetWallpaperAllowed}
 *       放行目标包；{@code onSwitchWallpaperFailLocked} 阻止降级为 ImageWallpaper；
 *       拦截 miwallpaper 的 {@code setWallpaper / clearWallpaper / setWallpaperComponentChecked}
 *       重置（除非允许重置）。</li>
 * </ul>
 */
public final class SystemServerHook {

    /**
     * Per-thread flag, set when bindWallpaperComponentLocked starts with a component whose package
     * HookUtils.isTarget accepts, and reset to false after a bind, clear, switch or unlock
     * finishes. Because it is thread-local, the onSwitchWallpaperFailLocked hook only sees true
     * when it runs on the same thread inside that bind window; every other thread reads the
     * initial false.
     */
    private static final ThreadLocal<Boolean> sBindingSelf = new ThreadLocal<Boolean>() {
        @Override protected Boolean initialValue() { return false; }
    };

    /**
     * UID of com.android.systemui, resolved on first need by isWallpaperCommandSender. The value
     * -1 means not yet resolved, and a failed or context-less lookup leaves it at -1 so the next
     * call tries again.
     */
    private static volatile int sSystemUiUid = -1;

    private SystemServerHook() {}

    /**
     * Must be given a class loader that can see the framework service classes, since every hooked
     * class is looked up by name through it.
     */
    public static void install(ClassLoader cl) {
        HookUtils.log("开始安装 system_server hooks...");

        // Written first, before any hook is installed; wp_active starts at 0 here, and this method
        // never sets it to 1.
        HookUtils.propSet("sys.qihang.lsp_active", "1");
        HookUtils.propSet("sys.qihang.wp_active", "0");

        // Power and primary-display hooks go in before the display-state hooks below. They call
        // StateCoordinator's sleep and wake handlers, and setScreenState later reads that class's
        // sAsleep and sSleepAtMs.
        hookPowerAodSignal(cl);
        hookPrimaryDisplaySleep(cl);
        hookGreeze(cl);
        hookWallpaperCommands(cl);

        // ──────────────────────────────────────────────────────────────
        // 目标包：授予 AMBIENT_WALLPAPER + 设壁纸白名单
        // ──────────────────────────────────────────────────────────────
        HookUtils.hookAll(cl, "com.android.server.pm.PackageManagerService",
                "checkPermission", new XC_MethodHook() {
            // args[0] is the permission name and args[1] the package name. Only the pair
            // AMBIENT_WALLPAPER plus a target package is answered with PERMISSION_GRANTED; every
            // other query runs the original check.
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (p.args == null || p.args.length < 2) return;
                if (!"android.permission.AMBIENT_WALLPAPER".equals(p.args[0])) return;
                if (!HookUtils.isTarget((String) p.args[1])) return;
                p.setResult(PackageManager.PERMISSION_GRANTED);
            }
        });
        HookUtils.hookAll(cl, "com.android.server.wallpaper.WallpaperManagerService",
                "enforcePackageBelongsToUid", new XC_MethodHook() {
            // setResult(null) skips the original body for target packages, so the ownership check
            // never runs for them; a non-target package or missing arguments fall through to it.
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (p.args == null || p.args.length < 1) return;
                if (!HookUtils.isTarget((String) p.args[0])) return;
                p.setResult(null);
            }
        });
        HookUtils.hookAll(cl, "com.android.server.wallpaper.WallpaperManagerService",
                "isSetWallpaperAllowed", new XC_MethodHook() {
            // Gated the same way on args[0]; forcing true skips the original decision for target
            // packages only.
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (p.args == null || p.args.length < 1) return;
                if (!HookUtils.isTarget((String) p.args[0])) return;
                p.setResult(true);
            }
        });

        // One callback is shared by eight WallpaperManagerService methods. Before each call it
        // logs the method name, every argument and the Binder caller uid and pid. For
        // bindWallpaperComponentLocked it also records in sBindingSelf whether the component
        // belongs to a target package. Any failure in this block is swallowed, so tracing cannot
        // change the traced call.
        XC_MethodHook wallpaperTrace = new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                try {
                    StringBuilder sb = new StringBuilder();
                    sb.append("WMS.").append(p.method.getName()).append("(");
                    if (p.args != null) {
                        for (int i = 0; i < p.args.length; i++) {
                            if (i > 0) sb.append(", ");
                            sb.append(p.args[i]);
                        }
                    }
                    sb.append(") callerUid=").append(Binder.getCallingUid())
                            .append(" callerPid=").append(Binder.getCallingPid());
                    HookUtils.log(sb.toString());
                    // Only a ComponentName first argument is inspected; any other argument shape
                    // leaves sBindingSelf as it was.
                    if ("bindWallpaperComponentLocked".equals(p.method.getName())
                            && p.args != null && p.args.length > 0
                            && p.args[0] instanceof ComponentName) {
                        ComponentName cn = (ComponentName) p.args[0];
                        sBindingSelf.set(HookUtils.isTarget(cn.getPackageName()));
                    }
                } catch (Throwable ignored) {}
            }
            // Runs after the original for all eight hooked methods, but acts only for the four
            // that can change the bound wallpaper. setWallpaper, setWallpaperComponent,
            // setWallpaperComponentChecked and onSwitchWallpaperFailLocked leave the flag and the
            // cache untouched.
            @Override protected void afterHookedMethod(MethodHookParam p) {
                String mn = p.method.getName();
                if ("bindWallpaperComponentLocked".equals(mn)
                        || "clearWallpaperLocked".equals(mn)
                        || "switchWallpaper".equals(mn)
                        || "onUnlockUser".equals(mn)) {
                    // Cleared here rather than in the before-hook, so the flag stays true for the
                    // whole bind, including any onSwitchWallpaperFailLocked reached from it on
                    // this thread.
                    sBindingSelf.set(false);
                    // 壁纸绑定可能已变化：清缓存并异步刷新壁纸归属。
                    StateCoordinator.invalidateWallpaperOwnedCache();
                    // The cache is invalidated at once, but the ownership refresh is posted, so it
                    // does not run synchronously on the thread that made the wallpaper call.
                    StateCoordinator.postAsync(new Runnable() {
                        @Override public void run() {
                            StateCoordinator.refreshWallpaperOwnershipSync(
                                    StateCoordinator.systemContext());
                        }
                    });
                }
            }
        };

        HookUtils.hookAll(cl, "com.android.server.wallpaper.WallpaperManagerService",
                "bindWallpaperComponentLocked", wallpaperTrace);
        HookUtils.hookAll(cl, "com.android.server.wallpaper.WallpaperManagerService",
                "clearWallpaperLocked", wallpaperTrace);
        HookUtils.hookAll(cl, "com.android.server.wallpaper.WallpaperManagerService",
                "switchWallpaper", wallpaperTrace);
        HookUtils.hookAll(cl, "com.android.server.wallpaper.WallpaperManagerService",
                "setWallpaperComponentChecked", wallpaperTrace);
        HookUtils.hookAll(cl, "com.android.server.wallpaper.WallpaperManagerService",
                "setWallpaperComponent", wallpaperTrace);
        HookUtils.hookAll(cl, "com.android.server.wallpaper.WallpaperManagerService",
                "setWallpaper", wallpaperTrace);
        HookUtils.hookAll(cl, "com.android.server.wallpaper.WallpaperManagerService",
                "onUnlockUser", wallpaperTrace);
        HookUtils.hookAll(cl, "com.android.server.wallpaper.WallpaperManagerService",
                "onSwitchWallpaperFailLocked", wallpaperTrace);

        // Blocks only the reset form of setWallpaper: args[1] must be the hard-coded caller
        // package and args[0], the name, must be null. String.valueOf turns a null package into
        // the text "null", which never matches, so such calls pass. Example: with reset not
        // allowed and the wallpaper active, args ("x", that package) still reach the original
        // because the name is non-null.
        HookUtils.hookAll(cl, "com.android.server.wallpaper.WallpaperManagerService",
                "setWallpaper", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                // Shared gate for the three blocking hooks: when StateCoordinator allows a reset,
                // or the wallpaper is not reported active, every call goes through untouched.
                if (StateCoordinator.isResetAllowed()
                        || !StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                if (p.args == null || p.args.length < 2) return;
                String callingPkg = String.valueOf(p.args[1]);
                Object name = p.args[0];
                if ("com.miui.miwallpaper".equals(callingPkg) && name == null) {
                    HookUtils.log("★ 成功拦截 com.miui.miwallpaper setWallpaper(name=null) 重置壁纸！保护启航一体化壁纸！");
                    // setResult(null) skips the original and gives the caller a null return value.
                    p.setResult(null);
                }
            }
        });

        HookUtils.hookAll(cl, "com.android.server.wallpaper.WallpaperManagerService",
                "clearWallpaper", new XC_MethodHook() {
            // Here the calling package is args[0]; any clearWallpaper from that package is
            // skipped, whatever its other arguments.
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (StateCoordinator.isResetAllowed()
                        || !StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                if (p.args == null || p.args.length < 1) return;
                String callingPkg = String.valueOf(p.args[0]);
                if ("com.miui.miwallpaper".equals(callingPkg)) {
                    HookUtils.log("★ 成功拦截 com.miui.miwallpaper clearWallpaper！保护启航一体化壁纸！");
                    p.setResult(null);
                }
            }
        });

        HookUtils.hookAll(cl, "com.android.server.wallpaper.WallpaperManagerService",
                "setWallpaperComponentChecked", new XC_MethodHook() {
            // The calling package is args[1]. Unlike setWallpaper, every component change from
            // that package is skipped, not only one with a null argument.
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (StateCoordinator.isResetAllowed()
                        || !StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                if (p.args == null || p.args.length < 2) return;
                String callingPkg = String.valueOf(p.args[1]);
                if ("com.miui.miwallpaper".equals(callingPkg)) {
                    HookUtils.log("★ 成功拦截 com.miui.miwallpaper setWallpaperComponentChecked！保护启航一体化壁纸！");
                    p.setResult(null);
                }
            }
        });

        HookUtils.hookAll(cl, "com.android.server.wallpaper.WallpaperManagerService",
                "onSwitchWallpaperFailLocked", new XC_MethodHook() {
            // Unlike the other blocking hooks, this one can block even when the wallpaper is not
            // reported active, because a true sBindingSelf on this thread is enough. The cases
            // are: reset allowed, so the original runs; a target bind in progress, so it is
            // skipped; otherwise it is skipped only if the wallpaper is active.
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (StateCoordinator.isResetAllowed()) return;
                // 目标包正在自绑定，或壁纸已生效时，阻止降级。
                boolean selfBinding = Boolean.TRUE.equals(sBindingSelf.get());
                if (!selfBinding && !StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                HookUtils.log("★ onSwitchWallpaperFailLocked 触发: 阻止降级为 ImageWallpaper！");
                p.setResult(null);
            }
        });

        // 熄屏后短时间内把 STATE_OFF 重定向为 STATE_DOZE。
        XC_MethodHook displayStateHook = new XC_MethodHook() {
            // Shared by three display classes, and only an Integer first argument is treated as
            // the requested display state. NativeOnAodRampCoordinator is asked first; when it
            // returns true, this hook does nothing more.
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (p.args == null || p.args.length < 1 || !(p.args[0] instanceof Integer)) return;
                int state = (Integer) p.args[0];

                if (NativeOnAodRampCoordinator.handleSetScreenState(p, state)) return;
                if (!StateCoordinator.isAodPolicyActiveFast()) return;
                // sSleepAtMs must hold an uptimeMillis value for this difference to mean anything.
                // Example: sleep recorded at 10000 ms and STATE_OFF at 10800 gives elapsed 800,
                // inside the 1500 ms window, so the state is rewritten; at 11600 it is 1600 and
                // OFF passes. A negative elapsed is never rewritten.
                long elapsed = SystemClock.uptimeMillis() - StateCoordinator.sSleepAtMs;

                if (state == Display.STATE_OFF) {
                    if (StateCoordinator.sAsleep
                            && elapsed >= 0 && elapsed < 1500L) {
                        HookUtils.log(p.thisObject.getClass().getSimpleName()
                                + ".setScreenState: 拦截熄屏初态 STATE_OFF(1) -> 强制重定向为 STATE_DOZE(3) (elapsed=" + elapsed + "ms)");
                        // Replaces the argument the original method receives, so it proceeds with
                        // DOZE instead of OFF; ensureQihangThawed is then called only in this
                        // rewritten case.
                        p.args[0] = Display.STATE_DOZE;
                        StateCoordinator.ensureQihangThawed();
                    }
                }
            }
        };
        // The same instance is registered on three classes; the log line prints the runtime class
        // name, so hits from each class can be told apart.
        HookUtils.hookAll(cl, "com.android.server.display.DisplayPowerController",
                "setScreenState", displayStateHook);
        HookUtils.hookAll(cl, "com.android.server.display.DisplayPowerControllerImpl",
                "setScreenState", displayStateHook);
        HookUtils.hookAll(cl, "com.android.server.display.DisplayPowerState",
                "setScreenState", displayStateHook);

        HookUtils.hookAll(cl, "com.android.server.display.DisplayPowerState",
                "prepareColorFade", new XC_MethodHook() {
            // Within the same 1500 ms window after sleep, prepareColorFade is skipped with the
            // result false, and the native ramp coordinator again takes precedence.
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (NativeOnAodRampCoordinator.handlePrepareColorFade(p)) return;
                if (!StateCoordinator.isAodPolicyActiveFast()) return;
                long elapsed = SystemClock.uptimeMillis() - StateCoordinator.sSleepAtMs;
                if (StateCoordinator.sAsleep
                        && elapsed >= 0 && elapsed < 1500L) {
                    p.setResult(false);
                }
            }
        });

        // Installed last, after the display hooks that already call its handleSetScreenState and
        // handlePrepareColorFade.
        NativeOnAodRampCoordinator.install(cl);

        HookUtils.log("system_server hooks 安装完成");
    }

    /**
     * Lets the command broadcast past the freezer's broadcast gate. It prefers
     * GreezeManagerService.isAllowBroadcast and falls back to
     * BroadcastQueueModernStubImpl.checkReceiverIfRestricted only when hookAll reports zero hooks
     * there, so at most one of the two paths gets hooks.
     */
    private static void hookWallpaperCommands(final ClassLoader cl) {
        int allowHooks = HookUtils.hookAll(cl,
                "com.miui.server.greeze.GreezeManagerService",
                "isAllowBroadcast",
                new XC_MethodHook() {
                    @Override protected void beforeHookedMethod(MethodHookParam p) {
                        // Only the five-argument form with an Integer first argument is handled.
                        // args[0] is the caller uid, args[1] the caller package, args[3] the
                        // receiving package and args[4] the action. All three checks must pass
                        // before true is forced; anything else keeps the original rule.
                        if (p.args == null || p.args.length != 5 || !(p.args[0] instanceof Integer)) {
                            return;
                        }
                        int callerUid = (Integer) p.args[0];
                        if ("io.github.talrolix.hyperalive".equals(p.args[3])
                                && "io.github.talrolix.hyperalive.CMD".equals(p.args[4])
                                && isWallpaperCommandSender(callerUid, p.args[1])) {
                            p.setResult(true);
                        }
                    }
                });
        HookUtils.log("Wallpaper command Greezer allow hooks=" + allowHooks);
        if (allowHooks > 0) return;

        int broadcastHooks = HookUtils.hookAll(cl,
                "com.android.server.am.BroadcastQueueModernStubImpl",
                "checkReceiverIfRestricted",
                new XC_MethodHook() {
                    // Reads the broadcast record in args[1] and the receiver in args[2] by field
                    // name. Every lookup that fails or yields the wrong type returns early,
                    // leaving the original restriction check in place.
                    @Override protected void beforeHookedMethod(MethodHookParam p) {
                        if (p.args == null || p.args.length < 3) return;
                        Object record = p.args[1];
                        Object intentObj = HookUtils.getField(record, "intent");
                        if (!(intentObj instanceof Intent)) return;

                        Intent intent = (Intent) intentObj;
                        if (!"io.github.talrolix.hyperalive.CMD".equals(intent.getAction())
                                || !"io.github.talrolix.hyperalive".equals(intent.getPackage())) {
                            return;
                        }
                        Object receiverInfo = HookUtils.getField(p.args[2], "info");
                        Object receiverPackage = HookUtils.getField(receiverInfo, "packageName");
                        // The receiver's own package must match as well as the intent's explicit
                        // package, so the same action delivered to any other receiver still faces
                        // the original check.
                        if (!"io.github.talrolix.hyperalive".equals(receiverPackage)) return;

                        Object callerUid = HookUtils.getField(record, "callingUid");
                        if (!(callerUid instanceof Integer)) return;
                        if (!isWallpaperCommandSender((Integer) callerUid,
                                HookUtils.getField(record, "callerPackage"))) {
                            return;
                        }
                        // Forces false and skips the original check only for this fully matched
                        // command from an accepted sender.
                        p.setResult(false);
                    }
                });
        HookUtils.log("Wallpaper command Greezer gate hooks=" + broadcastHooks);
    }

    /**
     * Decides whether a uid may send the command action. It accepts uid 0, SYSTEM_UID, the uid
     * StateCoordinator reports for the target app, or a positive uid that both claims
     * com.android.systemui and equals that package's real uid. Example: uid 10123 claiming that
     * package while the resolved uid is 10050 is rejected.
     */
    private static boolean isWallpaperCommandSender(int callerUid, Object callerPackage) {
        if (callerUid == 0 || callerUid == Process.SYSTEM_UID) return true;

        if (callerUid > 0 && callerUid == StateCoordinator.getQihangUid()) return true;

        if (callerUid > 0 && "com.android.systemui".equals(callerPackage)) {
            // Resolved on first need, and only for callers claiming com.android.systemui; until
            // then sSystemUiUid is -1.
            if (sSystemUiUid < 0) {
                try {
                    Context context = StateCoordinator.systemContext();
                    if (context != null) {
                        sSystemUiUid = context.getPackageManager()
                                .getPackageUid("com.android.systemui", 0);
                    }
                } catch (Throwable ignored) {
                    // A lookup error rejects this caller and leaves the cache at -1 for the next
                    // attempt. With a null context the cache also stays -1, and the comparison
                    // below fails because callerUid is positive.
                    return false;
                }
            }
            return callerUid == sSystemUiUid;
        }
        return false;
    }

    // 主屏电源组（mGroupId == 0）的睡/醒信号。
    private static void hookPrimaryDisplaySleep(ClassLoader cl) {
        // Bound to the exact seven-parameter signature (int, long, int, int, int, String, String);
        // args[0] is the new wakefulness and args[3] is logged as the reason.
        Class<?> pgCls = HookUtils.findClass("com.android.server.power.PowerGroup", cl);
        HookUtils.hookMethod(pgCls, "setWakefulnessLocked", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                // Unboxed without a type check, relying on the fixed int parameter in the
                // signature above.
                int newWakefulness = (Integer) p.args[0];
                Object groupId = HookUtils.getField(p.thisObject, "mGroupId");

                // 主屏组转为亮屏时发出唤醒信号。
                if (Integer.valueOf(0).equals(groupId) && newWakefulness == 1) {
                    NativeOnAodRampCoordinator.onPowerWakeSignal("PowerGroup_awake");
                    return;
                }

                if (!StateCoordinator.isLockWallpaperActiveFast()) return;

                // Past this point only the targets 0 and 3 matter; both are handled as sleep.
                if (newWakefulness != 0 && newWakefulness != 3) return;

                Object cur = HookUtils.getField(p.thisObject, "mWakefulness");

                // mWakefulness is read before the original updates it, so only a move out of 1 or
                // 2 counts; a change from 3 to 0 on the same group sends no sleep signal. Example:
                // group 0, current 1, new 3 sends the sleep intent.
                if (Integer.valueOf(0).equals(groupId)
                        && (Integer.valueOf(1).equals(cur) || Integer.valueOf(2).equals(cur))) {
                    // 主屏从亮/梦境转入睡眠：视为熄屏。
                    StateCoordinator.onSleepIntent("PowerGroup reason=" + p.args[3]);
                    NativeOnAodRampCoordinator.onPowerSleepSignal("PowerGroup");
                }
            }
        }, int.class, long.class, int.class, int.class, int.class, String.class, String.class);
    }

    /**
     * Hooks every declared method whose name starts with goToSleep, wakeUp or wakePowerGroup in
     * both classes, so all overloads get the same callback. Class.forName with initialize=false
     * loads a class without running its static initializers. A failure on one class is logged, and
     * the other class is still tried.
     */
    private static void hookPowerAodSignal(ClassLoader cl) {
        XC_MethodHook powerHook = new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                String mn = p.method.getName();

                // Sent before the lock-wallpaper gate, using the raw method name. When the gate is
                // open, a wake also sends a second signal below, labelled "biometric" or "wakeUp".
                if (mn.startsWith("wakeUp") || mn.startsWith("wakePowerGroup")) {
                    NativeOnAodRampCoordinator.onPowerWakeSignal(mn);
                }

                // 只向状态机发送睡/醒意图信号。
                if (!StateCoordinator.isLockWallpaperActiveFast()) return;
                if (mn.startsWith("goToSleep")) {
                    StateCoordinator.onSleepIntent("goToSleep");
                    NativeOnAodRampCoordinator.onPowerSleepSignal("goToSleep");
                } else if (mn.startsWith("wakeUp") || mn.startsWith("wakePowerGroup")) {
                    // Scans every argument: a String containing "biometric" or "fingerprint" in
                    // any case, or an Integer equal to 17, marks a biometric wake, and the first
                    // hit ends the scan. Example: wakeUp(1234L, 17, "x") is biometric, while
                    // wakeUp(1234L, 2, "power") is a normal wake.
                    boolean biometricWake = false;
                    if (p.args != null) {
                        for (Object arg : p.args) {
                            if (arg instanceof String) {
                                String s = ((String) arg).toLowerCase();
                                if (s.contains("biometric") || s.contains("fingerprint")) {
                                    biometricWake = true;
                                    break;
                                }
                            }
                            if (arg instanceof Integer && ((Integer) arg).intValue() == 17) {
                                biometricWake = true;
                                break;
                            }
                        }
                    }
                    if (biometricWake) {
                        HookUtils.log("电源前馈：指纹唤醒 (BIOMETRIC) → 广播 mode=2 (HOME)");
                        StateCoordinator.onBiometricWakeIntent();
                        NativeOnAodRampCoordinator.onPowerWakeSignal("biometric");
                    } else {
                        HookUtils.log("电源前馈：正常唤醒 (wakeUp) → 广播 mode=1 (LOCK)");
                        StateCoordinator.onWakeIntent();
                        NativeOnAodRampCoordinator.onPowerWakeSignal("wakeUp");
                    }
                }
            }
        };

        String[] classes = new String[] {
            "com.android.server.power.PowerManagerService",
            "com.android.server.power.PowerManagerService$BinderService"
        };
        for (String className : classes) {
            try {
                Class<?> cls = Class.forName(className, false, cl);
                for (Method method : cls.getDeclaredMethods()) {
                    String mn = method.getName();
                    if (mn.startsWith("goToSleep") || mn.startsWith("wakeUp") || mn.startsWith("wakePowerGroup")) {
                        method.setAccessible(true);
                        XposedBridge.hookMethod(method, powerHook);
                    }
                }
            } catch (Throwable t) {
                HookUtils.log("hookPowerAodSignal 挂载 " + className + " 失败: " + t);
            }
        }
    }


    /**
     * Installs the anti-freeze hooks on the freezer classes. Most are gated on
     * isHyperAliveWallpaperActiveFast and recognise the protected app by package name
     * (com.example.hyperalive or HookUtils.isTarget), by the uid from StateCoordinator, or by pid
     * or path via isQihangPid and isQihangPath. Each hook overrides its method only on a match and
     * otherwise lets it run.
     */
    private static void hookGreeze(ClassLoader cl) {
        HookUtils.log("开始安装 Greezer 防冻结 hooks...");

        HookUtils.hookAll(cl, "com.miui.server.greeze.AurogonImmobulusMode",
                "isWallPaperApp", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (!StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                if (p.args == null || p.args.length < 1) return;
                Object arg = p.args[0];
                // Accepts either argument shape: a String is matched by package name, an Integer
                // by the target uid. A uid of 0 or below from getQihangUid never matches.
                if (arg instanceof String) {
                    String pkg = (String) arg;
                    if ("com.example.hyperalive".equals(pkg) || HookUtils.isTarget(pkg)) {
                        p.setResult(true);
                    }
                } else if (arg instanceof Integer) {
                    int uid = (Integer) arg;
                    int qihangUid = StateCoordinator.getQihangUid();
                    if (qihangUid > 0 && uid == qihangUid) {
                        p.setResult(true);
                    }
                }
            }
        });

        HookUtils.hookAll(cl, "com.miui.server.greeze.AurogonImmobulusMode",
                "isNoRestrictApp", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (!StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                if (p.args == null || p.args.length < 1) return;
                Object arg = p.args[0];
                if (arg instanceof String) {
                    String pkg = (String) arg;
                    if ("com.example.hyperalive".equals(pkg) || HookUtils.isTarget(pkg)) {
                        p.setResult(true);
                    }
                }
            }
        });

        HookUtils.hookAll(cl, "com.miui.server.greeze.AurogonImmobulusMode",
                "isNoRestrictFreezeable", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (!StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                if (p.args == null || p.args.length < 1) return;
                Object arg0 = p.args[0];
                if (arg0 instanceof String) {
                    String pkg = (String) arg0;
                    if ("com.example.hyperalive".equals(pkg) || HookUtils.isTarget(pkg)) {
                        p.setResult(true);
                        return;
                    }
                }
                // If the package did not match, an Integer second argument is compared with the
                // target uid, so a one-argument call cannot match by uid.
                if (p.args.length >= 2 && p.args[1] instanceof Integer) {
                    int uid = (Integer) p.args[1];
                    if (uid > 0 && uid == StateCoordinator.getQihangUid()) {
                        p.setResult(true);
                    }
                }
            }
        });

        HookUtils.hookAll(cl, "com.miui.server.greeze.AurogonImmobulusMode",
                "freezeActionForImmobulus", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (!StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                if (p.args == null || p.args.length < 1 || p.args[0] == null) return;
                try {
                    Object record = p.args[0];
                    // getField sees only public fields, including inherited ones. A missing field
                    // or a non-String value throws, which is swallowed, so the original freeze
                    // action runs.
                    Field f = record.getClass().getField("mPackageName");
                    String pkgName = (String) f.get(record);
                    if ("com.example.hyperalive".equals(pkgName) || HookUtils.isTarget(pkgName)) {
                        HookUtils.log("★ Greezer 防冻结拦截: 阻止 AurogonImmobulusMode.freezeActionForImmobulus(pkg=" + pkgName + ")！");
                        p.setResult(false);
                    }
                } catch (Throwable ignored) {}
            }
        });

        HookUtils.hookAll(cl, "com.miui.server.greeze.AurogonImmobulusMode",
                "checkAppForImmobulusMode", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (!StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                if (p.args == null || p.args.length < 1 || p.args[0] == null) return;
                try {
                    Object record = p.args[0];
                    Field f = record.getClass().getField("mPackageName");
                    String pkgName = (String) f.get(record);
                    if ("com.example.hyperalive".equals(pkgName) || HookUtils.isTarget(pkgName)) {
                        // Returning null skips the whole check for the protected package.
                        p.setResult(null);
                    }
                } catch (Throwable ignored) {}
            }
        });

        HookUtils.hookAll(cl, "com.miui.server.greeze.AurogonImmobulusMode",
                "getWallpaperPackageName", new XC_MethodHook() {
            // Runs after the original, so its own writes to these two fields are overwritten,
            // while the method's return value is left unchanged. It is gated on the lock-wallpaper
            // flag rather than the wallpaper-active flag used by the other hooks here.
            @Override protected void afterHookedMethod(MethodHookParam p) {
                if (!StateCoordinator.isLockWallpaperActiveFast()) return;
                try {
                    int qihangUid = StateCoordinator.getQihangUid();
                    // getDeclaredField looks only at the runtime class, not its superclasses. If
                    // either field is declared elsewhere, the lookup throws before anything is
                    // set, and the error is logged.
                    Field pnF = p.thisObject.getClass().getDeclaredField("mLockWallPaperPackageName");
                    pnF.setAccessible(true);
                    Field uidF = p.thisObject.getClass().getDeclaredField("mLockWallPaperUid");
                    uidF.setAccessible(true);
                    pnF.set(p.thisObject, "io.github.talrolix.hyperalive");
                    // The uid field keeps its old value when no positive target uid is known,
                    // while the package name is written regardless.
                    if (qihangUid > 0) uidF.set(p.thisObject, qihangUid);
                    HookUtils.log("★ AurogonImmobulusMode.getWallpaperPackageName: 覆写 mLockWallPaperPackageName=io.github.talrolix.hyperalive uid=" + qihangUid);
                } catch (Throwable t) {
                    HookUtils.log("覆写 AurogonImmobulusMode 壁纸字段异常: " + t);
                }
            }
        });

        HookUtils.hookAll(cl, "com.miui.server.greeze.FreezeUtils",
                "writeNodeByCgroupV2", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (!StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                if (p.args == null || p.args.length < 2) return;
                // Only a write of 1 for a protected pid is skipped, and true is returned so the
                // caller sees success. Example: (pid, 1) for a protected pid is blocked, while
                // (pid, 0) is written normally.
                int pid = (Integer) p.args[0];
                int value = (Integer) p.args[1];
                if (value == 1 && StateCoordinator.isQihangPid(pid)) {
                    HookUtils.log("★ Greezer 防冻结熔断: 阻止向 cgroup.freeze 写入 1 (pid=" + pid + ")！伪装写入成功");
                    p.setResult(true);
                }
            }
        });

        HookUtils.hookAll(cl, "com.miui.server.greeze.FreezeUtils",
                "writeNode", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (!StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                if (p.args == null || p.args.length < 2) return;
                // Same rule keyed on the node path instead of a pid; isQihangPath decides whether
                // the path belongs to the protected app.
                String path = String.valueOf(p.args[0]);
                int value = (Integer) p.args[1];
                if (value == 1 && StateCoordinator.isQihangPath(path)) {
                    HookUtils.log("★ Greezer 防冻结熔断: 阻止向 cgroup 写入 1 (path=" + path + ")！");
                    p.setResult(true);
                }
            }
        });

        HookUtils.hookAll(cl, "com.miui.server.greeze.FreezeUtils",
                "freezePid", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (!StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                if (p.args == null || p.args.length < 1) return;
                // The pid match is checked first; only when it fails is an optional Integer second
                // argument compared with the target uid.
                int pid = (Integer) p.args[0];
                if (StateCoordinator.isQihangPid(pid)) {
                    HookUtils.log("★ Greezer 防冻结拦截: 阻止 FreezeUtils.freezePid(" + pid + ")");
                    p.setResult(false);
                } else if (p.args.length >= 2 && p.args[1] instanceof Integer) {
                    int uid = (Integer) p.args[1];
                    if (uid > 0 && uid == StateCoordinator.getQihangUid()) {
                        HookUtils.log("★ Greezer 防冻结拦截: 阻止 FreezeUtils.freezePid(" + pid + ", uid=" + uid + ")");
                        p.setResult(false);
                    }
                }
            }
        });

        HookUtils.hookAll(cl, "com.miui.server.greeze.FreezeUtils",
                "freezeUid", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (!StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                if (p.args == null || p.args.length < 1) return;
                int uid = (Integer) p.args[0];
                if (uid > 0 && uid == StateCoordinator.getQihangUid()) {
                    HookUtils.log("★ Greezer 防冻结拦截: 阻止 FreezeUtils.freezeUid(" + uid + ")");
                    p.setResult(false);
                }
            }
        });

        HookUtils.hookAll(cl, "com.miui.server.greeze.FreezeUtils",
                "freezeByCgroupV2", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (!StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                if (p.args == null || p.args.length < 1 || p.args[0] == null) return;
                try {
                    Object record = p.args[0];
                    Field f = record.getClass().getField("mPackageName");
                    String pkgName = (String) f.get(record);
                    if ("com.example.hyperalive".equals(pkgName) || HookUtils.isTarget(pkgName)) {
                        HookUtils.log("★ Greezer 防冻结拦截: 阻止 FreezeUtils.freezeByCgroupV2(pkg=" + pkgName + ")");
                        p.setResult(false);
                    }
                } catch (Throwable ignored) {}
            }
        });

        HookUtils.hookAll(cl, "com.miui.server.greeze.GreezeManagerService",
                "freezeAction", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (!StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                if (p.args == null || p.args.length < 2) return;
                // Unboxes the first two arguments as uid and pid; a match on either one blocks the
                // freeze.
                int uid = (Integer) p.args[0];
                int pid = (Integer) p.args[1];
                int qihangUid = StateCoordinator.getQihangUid();
                if ((qihangUid > 0 && uid == qihangUid) || StateCoordinator.isQihangPid(pid)) {
                    HookUtils.log("★ Greezer 防冻结拦截: 阻止 GreezeManagerService.freezeAction(uid=" + uid + " pid=" + pid + ")");
                    p.setResult(false);
                }
            }
        });

        HookUtils.hookAll(cl, "com.miui.server.greeze.GreezeManagerService",
                "freezeUid", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (!StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                if (p.args == null || p.args.length < 1) return;
                int uid = (Integer) p.args[0];
                int qihangUid = StateCoordinator.getQihangUid();
                if (qihangUid > 0 && uid == qihangUid) {
                    HookUtils.log("★ Greezer 防冻结拦截: 阻止 GreezeManagerService.freezeUid(uid=" + uid + ")");
                    // Answers null here, where the other freeze hooks answer false.
                    p.setResult(null);
                }
            }
        });

        HookUtils.hookAll(cl, "com.miui.server.greeze.GreezeManagerService",
                "freezeProcess", new XC_MethodHook() {
            @Override protected void beforeHookedMethod(MethodHookParam p) {
                if (!StateCoordinator.isHyperAliveWallpaperActiveFast()) return;
                if (p.args == null || p.args.length < 1 || p.args[0] == null) return;
                try {
                    Object record = p.args[0];
                    Field f = record.getClass().getField("processName");
                    String procName = (String) f.get(record);
                    // startsWith also covers process names that extend the package name, such as a
                    // sub-process with a suffix. If the name does not match, the record's public
                    // uid field is checked against the target uid, and any reflection failure lets
                    // the original freeze run.
                    if ("io.github.talrolix.hyperalive".equals(procName)
                            || (procName != null && procName.startsWith("io.github.talrolix.hyperalive"))) {
                        HookUtils.log("★ Greezer 防冻结拦截: 阻止 GreezeManagerService.freezeProcess(" + procName + ")");
                        p.setResult(false);
                        return;
                    }
                    Field uidF = record.getClass().getField("uid");
                    int uid = (Integer) uidF.get(record);
                    int qihangUid = StateCoordinator.getQihangUid();
                    if (qihangUid > 0 && uid == qihangUid) {
                        HookUtils.log("★ Greezer 防冻结拦截: 阻止 GreezeManagerService.freezeProcess(uid=" + uid + ")");
                        p.setResult(false);
                    }
                } catch (Throwable ignored) {}
            }
        });

        HookUtils.log("Greezer 防冻结 hooks 安装完成");
    }

}
