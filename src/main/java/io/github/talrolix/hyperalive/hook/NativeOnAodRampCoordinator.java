/*
 * Runs a timed brightness fade on display 0 when it goes from ON to OFF or DOZE, using Xposed
 * hooks on the display power controller, brightness controller, ramp-rate controller and
 * controller impl. While a session runs, the hooks rewrite the requested screen state to DOZE,
 * swap in the doze brightness strategy and a rebuilt DOZE brightness result, and supply a ramp
 * rate toward the native AOD endpoint. All shared state is static and guarded by LOCK, with at
 * most one Session whose phase moves from HOLD_AND_SEED through RAMPING to COMPLETING and then
 * DONE or CANCELLED. Any invalid environment, policy change, thread mismatch or exception clears
 * sSession, bumps sGeneration and restores the strategy and rate fields the session changed, on
 * the controller's handler. Handoff happens either when animateScreenStateChange runs after the
 * animator settles, or when a delayed runnable fires MAX_SESSION_MS after the start.
 */
package io.github.talrolix.hyperalive.hook;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import de.robv.android.xposed.XC_MethodHook;

import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Collections;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 熄屏进入 AOD 时的原生亮度淡出协调器。
 *
 * 在主屏由 ON 切到 OFF/DOZE 时保持 DOZE 状态，借原生亮度动画把亮度平滑降到原生 AOD 亮度，
 * 会话最长 800ms；到达端点或超时即交回原生，任何异常都取消会话并恢复原生状态。
 */
public final class NativeOnAodRampCoordinator {

    /**
     * Read through readPropEnabledSafe with an empty default, so an unset property enables the
     * ramp; "1", "true" and "on" also enable it, while "0", "false", "off" and any other text
     * disable it.
     */
    public static final String PROP_ENABLED = "debug.hyperalive.on_ramp_aod";

    // ---- 参数 ----
    public static final int NOMINAL_RAMP_MS = 450;
    /**
     * NOMINAL_RAMP_MS is the default and upper bound of a session's ramp duration; MIN_RETARGET_MS
     * is the floor for any recomputed duration and the least time before the deadline that still
     * allows a coherent retarget.
     */
    public static final int MIN_RETARGET_MS = 60;
    /**
     * Added to the start time to form Session.deadlineMs, and used as the delay of the timeout
     * runnable posted in tryStartNewSession.
     */
    public static final long MAX_SESSION_MS = 800L;
    /**
     * A session may only start if now minus the sleep token is in [0, 1500): with a token of
     * 10000, now 11499 passes and now 11500 is rejected.
     */
    public static final long SLEEP_WINDOW_MS = 1500L;
    /**
     * Caps Session.retargetCount; once reached, target changes are still stored but the duration
     * and the rate-controller doze modifier are no longer re-armed.
     */
    public static final int MAX_RETARGETS = 8;
    /**
     * Two brightness values closer than this are treated as the same target, so tiny float noise
     * from native endpoint resolution does not count as a retarget.
     */
    public static final float TARGET_EPSILON = 0.0001f;

    // ---- AOSP 常量（本地定义，不直接引用 android.view.Display）----
    private static final int DISPLAY_STATE_OFF = 1;
    /**
     * Compared against animateScreenStateChange's first argument, setScreenState's state and
     * PowerState.getScreenState(); only OFF, DOZE and DOZE_SUSPEND are held back, and ON cancels
     * the session.
     */
    private static final int DISPLAY_STATE_ON = 2;
    private static final int DISPLAY_STATE_DOZE = 3;
    private static final int DISPLAY_STATE_DOZE_SUSPEND = 4;

    /**
     * Matched against the power request's policy field; OFF and DOZE are the only policies under
     * which a session may start or continue, while DIM and BRIGHT cancel it, and -1 is used when
     * the policy cannot be read.
     */
    private static final int POLICY_OFF = 0;
    private static final int POLICY_DOZE = 1;
    private static final int POLICY_DIM = 2;
    private static final int POLICY_BRIGHT = 3;

    /**
     * The reason written into rebuilt DisplayBrightnessState objects by
     * applyDozeBrightnessReasonPreservingModifier.
     */
    private static final int REASON_DOZE = 2;
    /**
     * Flag passed to addRateModifier when arming the rate record and to clearRateModifier on
     * restore, only if the record did not already carry it.
     */
    private static final int RATE_MODIFIER_DOZE = 4;

    /**
     * Compared with getDisplayBrightnessStrategyName() of the native result: Boost, Override,
     * Temporary and Follower cancel the session as non-sleep overrides, and the Doze name is
     * written into rebuilt states.
     */
    private static final String BOOST_STRATEGY_NAME = "BoostBrightnessStrategy";
    private static final String DOZE_STRATEGY_NAME = "DozeBrightnessStrategy";
    private static final String OVERRIDE_STRATEGY_NAME = "OverrideBrightnessStrategy";
    private static final String TEMPORARY_STRATEGY_NAME = "TemporaryBrightnessStrategy";
    private static final String FOLLOWER_STRATEGY_NAME = "FollowerBrightnessStrategy";

    // ---- 可测试钩子：在 finalWrite 之前、锁外执行（测试在此注入状态变更）----
    static volatile Runnable sTestBeforeFinalWriteHook = null;

    // ---- system properties 反射缓存 ----
    private static volatile Method sSystemPropertiesGetMethod = null;
    /**
     * Set only after the lookup succeeds, so a lookup that throws is retried on the next read;
     * once set, the cached Method is reused.
     */
    private static volatile boolean sSystemPropertiesResolved = false;

    /**
     * Guards sSession and its mutable fields, the id and generation counters, the consumed sleep
     * token and the primary and secondary component references; framework objects are mostly read
     * via reflection before taking it, and the results are applied inside.
     */
    private static final Object LOCK = new Object();
    /**
     * True only after install resolved every required hook and the brightness-state Builder;
     * starting a session and suppressing ColorFade with no session both require it.
     */
    private static volatile boolean sCapabilitiesReady = false;

    // ---- 逻辑 token / generation ----
    private static long sNextSessionId = 1L;
    /**
     * Incremented on each cancel, reinstall and session start; isFenceBroken compares it with the
     * generation captured when a session entered COMPLETING, so any bump in between aborts the
     * final write.
     */
    private static long sGeneration = 1L;
    /**
     * Sleep token of the last session that finished or was cancelled with marking;
     * tryStartNewSession refuses a token equal to it, so a screen-off that already ran or failed
     * is not ramped again.
     */
    private static long sConsumedSleepAtMs = -1L;

    // ---- 当前会话 ----
    private static Session sSession = null;

    // ---- handoff 后抑制 ColorFade 的截止时间 ----
    private static volatile long sHandoffSuppressColorFadeUntilMs = -1L;

    // ---- 主屏 component 引用集合 ----
    private static WeakReference<Object> sPrimaryDpcRef = new WeakReference<>(null);
    /**
     * Weak references to the display-0 controller and its parts, replaced by
     * registerPrimaryRefsOutsideLock and isPrimaryRampRateController; resolveDisplayIdStrict and
     * isKnownPrimaryComponent compare objects against them by identity when the object has no
     * mDisplayId field of its own.
     */
    private static WeakReference<Object> sPrimaryDbcRef = new WeakReference<>(null);
    private static WeakReference<Object> sPrimaryPowerStateRef = new WeakReference<>(null);
    private static WeakReference<Object> sPrimaryDpcImplRef = new WeakReference<>(null);
    private static WeakReference<Object> sPrimaryRampRateRef = new WeakReference<>(null);

    // ---- 已知次屏 component（弱引用，锁内维护）----
    private static final Set<Object> sSecondaryComponents = Collections
            .newSetFromMap(new WeakHashMap<Object, Boolean>());

    // ---- sparse logging: 同 sleep token 只记一次 ----
    private static volatile long sLastSparseLogTokenMs = -1L;
    /**
     * Paired with sLastSparseLogTokenMs; logSparse only skips a message identical in token and
     * reason to the one just logged, so alternating reasons are all logged.
     */
    private static volatile String sLastSparseLogReason = null;

    private NativeOnAodRampCoordinator() {
    }

    /** 读取系统属性开关。 */
    public static boolean isEnabled() {
        // Re-reads the property on each call; only the reflective SystemProperties.get lookup is
        // cached.
        return readPropEnabledSafe();
    }

    public static boolean isCapabilitiesReady() {
        return sCapabilitiesReady;
    }

    /**
     * Counts only a live, non-cancelled session in HOLD_AND_SEED or RAMPING; a session already in
     * COMPLETING reports false here even though sSession is still set.
     */
    public static boolean isSessionActive() {
        synchronized (LOCK) {
            return sSession != null && !sSession.cancelled
                    && (sSession.phase == Phase.HOLD_AND_SEED || sSession.phase == Phase.RAMPING);
        }
    }

    /**
     * Cheap pre-check used by hooks before building an EnvSnapshot; it is true for any tracked
     * session, including one in COMPLETING or marked cancelled.
     */
    private static boolean hasTrackedSession() {
        synchronized (LOCK) {
            return sSession != null;
        }
    }

    // ====================================================================
    // 安装
    // ====================================================================

    public static void install(ClassLoader classLoader) {
        // The reset runs before hooking so a reinstall cancels any in-flight session, drops
        // references into the old controllers and marks capabilities not ready until the checks
        // below pass again.
        CleanupSnapshot immediateCleanup = resetForInstallMemoryOnly();
        if (immediateCleanup != null) {
            // Native state restore and the power-state update are posted to the old session's
            // handler rather than run on the installing thread.
            postCleanupAndReevaluate(immediateCleanup);
        }

        // The reset above already cleared sCapabilitiesReady, so returning here leaves the whole
        // feature off.
        if (classLoader == null) {
            safeLog("OnAodRamp capability check failed: null ClassLoader (fallback)");
            return;
        }

        try {
            // A before-hook lets the state (argument 0) and the boolean at argument 2 be rewritten
            // before the native screen state animation logic reads them.
            int dpcStateHooks = HookUtils.hookAll(classLoader,
                    "com.android.server.display.DisplayPowerController",
                    "animateScreenStateChange", new XC_MethodHook() {
                        @Override
                        protected void beforeHookedMethod(MethodHookParam param) {
                            onBeforeAnimateScreenStateChange(param);
                        }
                    });

            // Prefers the exact four-argument overload and falls back to hooking every overload by
            // name; a count of 0 makes the install not ready.
            int dpcBrightnessHooks = hookDpcAnimateScreenBrightness(classLoader);

            // An after-hook, so the native DisplayBrightnessState result is available to inspect
            // and replace.
            int dbcUpdateHooks = HookUtils.hookAll(classLoader,
                    "com.android.server.display.brightness.DisplayBrightnessController",
                    "updateBrightness", new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            onAfterDbcUpdateBrightness(param);
                        }
                    });

            // Counted for the log only; readiness below does not depend on this hook.
            int rrcStateHooks = HookUtils.hookAll(classLoader,
                    "com.android.server.display.RampRateController",
                    "updateBrightnessState", new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            onAfterRampRateUpdateState(param);
                        }
                    });

            // Either this hook or the impl's updateRampRate hook is enough for readiness, since
            // both lead to applyExpRateFloorOrCancelIfActive.
            int rrcRateHooks = HookUtils.hookAll(classLoader,
                    "com.android.server.display.RampRateController",
                    "updateBrightnessRate", new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            onAfterRampRateUpdateRate(param);
                        }
                    });

            int implRateHooks = HookUtils.hookAll(classLoader,
                    "com.android.server.display.DisplayPowerControllerImpl",
                    "updateRampRate", new XC_MethodHook() {
                        @Override
                        protected void afterHookedMethod(MethodHookParam param) {
                            onAfterImplUpdateRampRate(param);
                        }
                    });

            boolean hasBuilder = hasDisplayBrightnessStateBuilder(classLoader);

            // Example: with the state, brightness and DBC hooks installed, rrcRate 0, implRate 1
            // and the Builder present, ready is true; if the Builder is missing it is false
            // regardless of hook counts.
            boolean ready = dpcStateHooks > 0
                    && dpcBrightnessHooks > 0
                    && dbcUpdateHooks > 0
                    && (rrcRateHooks > 0 || implRateHooks > 0)
                    && hasBuilder;
            sCapabilitiesReady = ready;

            safeLog("OnAodRamp capabilities: ready=" + ready
                    + " dpcState=" + dpcStateHooks
                    + " dpcBright=" + dpcBrightnessHooks
                    + " dbcUpdate=" + dbcUpdateHooks
                    + " rrcState=" + rrcStateHooks
                    + " rrcRate=" + rrcRateHooks
                    + " implRate=" + implRateHooks
                    + " builder=" + hasBuilder);
        } catch (Throwable t) {
            // Any throw during hooking leaves the feature disabled; hooks already installed stay
            // in place but their callbacks do nothing without a session, and no session can start.
            sCapabilitiesReady = false;
            safeLog("OnAodRamp install failed (fail-closed): " + t);
        }
    }

    /**
     * Returns 1 when the (float, float, float, boolean) overload hooks, otherwise the number of
     * overloads hooked by name, which may be 0 when the class exists but nothing matched.
     */
    private static int hookDpcAnimateScreenBrightness(ClassLoader classLoader) {
        Class<?> dpcClass = HookUtils.findClass(
                "com.android.server.display.DisplayPowerController", classLoader);
        if (dpcClass == null) {
            return 0;
        }
        int hooked;
        XC_MethodHook callback = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                onBeforeAnimateScreenBrightness(param);
            }
        };
        if (HookUtils.hookMethod(dpcClass, "animateScreenBrightness", callback,
                float.class, float.class, float.class, boolean.class)) {
            hooked = 1;
        } else {
            hooked = HookUtils.hookAllMethods(dpcClass, "animateScreenBrightness", callback);
        }
        return hooked;
    }

    /**
     * Clears only the coordinator's own memory: a live session is cancelled and detached under the
     * lock, and its snapshot is returned so the caller can restore native fields on the right
     * handler.
     */
    private static CleanupSnapshot resetForInstallMemoryOnly() {
        CleanupSnapshot immediateCleanup = null;
        synchronized (LOCK) {
            if (sSession != null) {
                sSession.cancelled = true;
                sSession.cancelReason = "reinstall";
                sSession.phase = Phase.CANCELLED;
                immediateCleanup = new CleanupSnapshot(sSession);
                sSession = null;
            }
            // Bumping the generation makes any completion path that captured the old value see a
            // broken fence and abort.
            sGeneration++;
            sConsumedSleepAtMs = -1L;
            sCapabilitiesReady = false;
            sHandoffSuppressColorFadeUntilMs = -1L;
            sPrimaryDpcRef = new WeakReference<>(null);
            sPrimaryDbcRef = new WeakReference<>(null);
            sPrimaryPowerStateRef = new WeakReference<>(null);
            sPrimaryDpcImplRef = new WeakReference<>(null);
            sPrimaryRampRateRef = new WeakReference<>(null);
            sSecondaryComponents.clear();
        }
        // These are volatile and only drive log throttling, so they are reset after the lock is
        // released.
        sLastSparseLogTokenMs = -1L;
        sLastSparseLogReason = null;
        return immediateCleanup;
    }

    // ====================================================================
    // 外部信号钩子
    // ====================================================================

    /**
     * 电源睡眠信号：发现新 sleepTokenMs 时取消旧会话。
     */
    public static void onPowerSleepSignal(String reason) {
        // A session is cancelled only when StateCoordinator reports a positive token different
        // from the one the session started with; a repeat signal for the same sleep leaves it
        // running. The old token is not marked consumed because the new token already differs from
        // it.
        try {
            if (!hasTrackedSession()) return;

            // Read once before the lock so the comparison below uses one consistent value.
            long token = StateCoordinator.sSleepAtMs;
            long sessionId = -1L;
            CleanupSnapshot immediateCleanup = null;
            synchronized (LOCK) {
                if (sSession == null) return;
                if (token > 0L && sSession.sleepTokenMs != token) {
                    sSession.cancelled = true;
                    sSession.cancelReason = "new_sleep_" + reason;
                    sSession.phase = Phase.CANCELLED;
                    sessionId = sSession.id;
                    immediateCleanup = new CleanupSnapshot(sSession);
                    sSession = null;
                    sGeneration++;
                }
            }

            if (immediateCleanup != null) {
                safeLog("OnAodRamp CANCEL reason=new_sleep_" + reason + " id=" + sessionId);
                postCleanupAndReevaluate(immediateCleanup);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * 电源唤醒信号：取消当前会话。
     */
    public static void onPowerWakeSignal(String reason) {
        // A wake cancels any tracked session unconditionally, marks its sleep token consumed so
        // the same sleep cannot restart a ramp, and ends the post-handoff ColorFade suppression
        // window.
        try {
            if (!hasTrackedSession()) return;

            CleanupSnapshot immediateCleanup = null;
            long sessionId = -1L;
            synchronized (LOCK) {
                if (sSession == null) return;
                sSession.cancelled = true;
                sSession.cancelReason = "power_" + reason;
                sSession.phase = Phase.CANCELLED;
                sessionId = sSession.id;
                if (sSession.sleepTokenMs > 0L) {
                    sConsumedSleepAtMs = sSession.sleepTokenMs;
                }
                immediateCleanup = new CleanupSnapshot(sSession);
                sSession = null;
                sGeneration++;
                sHandoffSuppressColorFadeUntilMs = -1L;
            }

            safeLog("OnAodRamp CANCEL reason=power_" + reason + " id=" + sessionId);
            // The restore and power-state update are always posted, even when already on the
            // controller's handler.
            postCleanupAndReevaluate(immediateCleanup);
        } catch (Throwable ignored) {
        }
    }

    /**
     * 拦截主屏 setScreenState：会话进行中吞掉 OFF/DOZE/DOZE_SUSPEND 写入。
     *
     * @return true = 消费调用（已 setResult），false = 放行原生
     */
    public static boolean handleSetScreenState(XC_MethodHook.MethodHookParam dpcParam,
            int displayState) {
        // Only calls whose controller resolves strictly to display 0 are considered; an unresolved
        // id returns false and leaves the native call untouched.
        try {
            if (dpcParam == null || dpcParam.thisObject == null) return false;

            Integer displayIdHint = resolveDisplayIdStrict(dpcParam.thisObject);
            if (displayIdHint == null || displayIdHint != 0) {
                return false;
            }

            // Cheap exit before the environment snapshot; the session is checked again under the
            // lock below.
            if (!hasTrackedSession()) return false;

            EnvSnapshot env = readEnvSnapshotSafe();
            String cancelReason;
            boolean block;
            long sessionId = -1L;
            CleanupSnapshot immediateCleanup = null;
            synchronized (LOCK) {
                if (sSession == null) return false;

                // Checks run in this order: ON cancels, then a lost environment, a cancelled flag
                // and a passed deadline cancel; COMPLETING or DONE pass through untouched;
                // otherwise OFF, DOZE and DOZE_SUSPEND writes are swallowed. Example: a RAMPING
                // session before its deadline with state DOZE gives block true.
                if (displayState == DISPLAY_STATE_ON) {
                    cancelReason = "set_screen_state_on";
                    block = false;
                } else if (!env.isValidForRamp()) {
                    cancelReason = env.propEnabled
                            ? "guard_lost_set_state"
                            : "prop_disabled_set_state";
                    block = false;
                } else if (sSession.cancelled) {
                    cancelReason = "already_cancelled_set_state";
                    block = false;
                } else if (env.nowUptimeMs >= sSession.deadlineMs) {
                    cancelReason = "deadline_reached_set_state";
                    block = false;
                } else if (sSession.phase == Phase.COMPLETING || sSession.phase == Phase.DONE) {
                    // The completion path owns the handoff from here, so the native write goes
                    // ahead without touching the session.
                    return false;
                } else {
                    cancelReason = null;
                    block = displayState == DISPLAY_STATE_OFF
                            || displayState == DISPLAY_STATE_DOZE
                            || displayState == DISPLAY_STATE_DOZE_SUSPEND;
                }

                // Every cancel here marks the sleep token consumed and closes the ColorFade
                // suppression window.
                if (cancelReason != null) {
                    sSession.cancelled = true;
                    sSession.cancelReason = cancelReason;
                    sSession.phase = Phase.CANCELLED;
                    sessionId = sSession.id;
                    if (sSession.sleepTokenMs > 0L) {
                        sConsumedSleepAtMs = sSession.sleepTokenMs;
                    }
                    immediateCleanup = new CleanupSnapshot(sSession);
                    sSession = null;
                    sGeneration++;
                    sHandoffSuppressColorFadeUntilMs = -1L;
                }
            }

            if (immediateCleanup != null) {
                safeLog("OnAodRamp CANCEL reason=" + cancelReason + " id=" + sessionId);
                // Restores immediately when already on the controller's handler; false is returned
                // so the native state write (for example ON) still runs.
                cleanupIfOnHandlerElsePost(immediateCleanup, true);
                return false;
            }

            if (block) {
                // Sets FALSE for a boolean return type and null otherwise, which skips the
                // original setScreenState.
                setBooleanMethodBlockedResult(dpcParam);
                return true;
            }
            return false;
        } catch (Throwable t) {
            // The native call is never blocked after an exception; the session is cancelled
            // instead.
            abortActiveSessionSafely("err_set_screen_state", t);
            return false;
        }
    }

    /**
     * 会话进行中或 handoff 抑制窗口内，阻止主屏 prepareColorFade。
     *
     * @return true = 消费调用（已 setResult）
     */
    public static boolean handlePrepareColorFade(XC_MethodHook.MethodHookParam dpcParam) {
        // Suppression applies only to display 0; any other or unresolved controller returns false.
        try {
            if (dpcParam == null || dpcParam.thisObject == null) return false;

            Integer displayId = resolveDisplayIdStrict(dpcParam.thisObject);
            if (displayId == null || displayId != 0) return false;

            // With no session, suppression is only possible inside the handoff window, so once
            // uptime passes sHandoffSuppressColorFadeUntilMs the call returns without reading the
            // environment.
            if (!hasTrackedSession()) {
                if (SystemClock.uptimeMillis() > sHandoffSuppressColorFadeUntilMs) {
                    return false;
                }
            }

            EnvSnapshot env = readEnvSnapshotSafe();
            boolean suppress;
            CleanupSnapshot immediateCleanup = null;
            synchronized (LOCK) {
                // A live session suppresses ColorFade only while the environment is valid, the
                // deadline has not passed and it is not cancelled; otherwise it is cancelled here
                // and the fade is allowed.
                if (sSession != null) {
                    if (!env.isValidForRamp()
                            || env.nowUptimeMs >= sSession.deadlineMs
                            || sSession.cancelled) {
                        sSession.cancelled = true;
                        sSession.phase = Phase.CANCELLED;
                        if (sSession.sleepTokenMs > 0L) {
                            sConsumedSleepAtMs = sSession.sleepTokenMs;
                        }
                        immediateCleanup = new CleanupSnapshot(sSession);
                        sSession = null;
                        sGeneration++;
                        sHandoffSuppressColorFadeUntilMs = -1L;
                        suppress = false;
                    } else {
                        suppress = true;
                    }
                } else {
                    // Without a session, suppression needs readiness, a valid environment and
                    // uptime at or before the window end: a handoff at 20000 sets the window to
                    // 20500, so a call at 20400 is suppressed and one at 20600 is not.
                    suppress = sCapabilitiesReady
                            && env.isValidForRamp()
                            && env.nowUptimeMs <= sHandoffSuppressColorFadeUntilMs;
                }
            }

            if (immediateCleanup != null) {
                cleanupIfOnHandlerElsePost(immediateCleanup, true);
                return false;
            }

            if (suppress) {
                // FALSE is returned in place of running prepareColorFade.
                dpcParam.setResult(Boolean.FALSE);
                return true;
            }
            return false;
        } catch (Throwable t) {
            abortActiveSessionSafely("err_prepare_color_fade", t);
            return false;
        }
    }

    // ====================================================================
    // Hook 回调
    // ====================================================================

    /**
     * DisplayPowerController.animateScreenStateChange
     * beforeHooked：改写 args + 创建会话
     */
    private static void onBeforeAnimateScreenStateChange(XC_MethodHook.MethodHookParam param) {
        // Needs at least three arguments, because arguments 0 and 2 may be rewritten below.
        try {
            if (param == null || param.thisObject == null) return;
            if (param.args == null || param.args.length < 3) return;

            Object dpc = param.thisObject;
            // Controllers for other displays are recorded as secondary, so their power state, DBC,
            // impl and rate controller later resolve as non-primary in the strict id checks.
            Integer displayId = getIntField(dpc, "mDisplayId");
            if (displayId == null || displayId != 0) {
                recordSecondaryComponentsOutsideLock(dpc);
                return;
            }

            // Primary references are refreshed on every display-0 call, so components created
            // after install are still recognised.
            registerPrimaryRefsOutsideLock(dpc);

            // A non-Integer first argument becomes 0, which matches none of the known states and
            // falls through to the pass-through return below.
            int targetDisplayState = param.args[0] instanceof Integer ? (Integer) param.args[0] : 0;
            Object powerRequest = HookUtils.getField(dpc, "mPowerRequest");
            // -1 when the request or its policy field cannot be read, which blocks starting a
            // session and invalidates an active one.
            int targetPolicy = getPolicyFromRequest(powerRequest, -1);
            EnvSnapshot env = readEnvSnapshotSafe();

            // ON 或 DIM/BRIGHT => 取消并交回原生
            if (targetDisplayState == DISPLAY_STATE_ON || targetPolicy == POLICY_BRIGHT
                    || targetPolicy == POLICY_DIM) {
                // Cancelling here marks the sleep token consumed, so waking and sleeping again
                // needs a new token before another ramp can start.
                cancelExistingSessionOutsideLock("wake_state_" + targetDisplayState + "_policy_"
                        + targetPolicy, true, true);
                return;
            }

            // 原生目标不是 DOZE/DOZE_SUSPEND/OFF 时放行
            if (targetDisplayState != DISPLAY_STATE_DOZE
                    && targetDisplayState != DISPLAY_STATE_DOZE_SUSPEND
                    && targetDisplayState != DISPLAY_STATE_OFF) {
                return;
            }

            // Only the reference is copied under the lock; the active-session logic then runs
            // outside it and re-validates by id wherever it mutates.
            Session activeSnapshot = null;
            synchronized (LOCK) {
                activeSnapshot = sSession;
            }
            if (activeSnapshot != null) {
                handleActiveSessionInAnimateStateChange(param, dpc, targetDisplayState,
                        targetPolicy, env, activeSnapshot);
                return;
            }

            // Readiness and a valid environment are required only to start; an active session was
            // already handled above, with its own checks.
            if (!sCapabilitiesReady) return;
            if (!env.isValidForRamp()) return;

            tryStartNewSession(param, dpc, powerRequest, targetDisplayState, targetPolicy, env);
        } catch (Throwable t) {
            abortActiveSessionSafely("err_animate_state", t);
        }
    }

    /**
     * Runs for every screen-state change while a session exists: it either cancels, completes,
     * retargets or keeps forcing DOZE so the ramp can continue.
     */
    private static void handleActiveSessionInAnimateStateChange(
            XC_MethodHook.MethodHookParam param, Object dpc, int targetDisplayState,
            int targetPolicy, EnvSnapshot env, Session activeSnapshot) {
        // Every brightness write and cleanup must happen on the controller's handler thread, so a
        // call from any other thread ends the session.
        if (!isOnDpcHandlerThread(dpc)) {
            cancelExistingSessionOutsideLock("off_handler_state_change", true, true);
            return;
        }

        // Requires the session not cancelled, a valid environment, and an OFF or DOZE policy.
        boolean validEnv = !activeSnapshot.cancelled
                && env.isValidForRamp()
                && (targetPolicy == POLICY_OFF || targetPolicy == POLICY_DOZE);
        if (!validEnv) {
            cancelExistingSessionOutsideLock(env.propEnabled
                    ? "invalid_env_state_change" : "prop_off_state_change", true, true);
            return;
        }

        // Past the deadline the animator is snapped to the endpoint (snap flag true) before the
        // handoff.
        if (env.nowUptimeMs >= activeSnapshot.deadlineMs) {
            completeSessionAtHandoffOrDeadline(param, dpc, targetDisplayState, activeSnapshot,
                    env, true);
            return;
        }

        // Read before the branch: a seeded session whose animator has stopped has reached or lost
        // its ramp, while a running animator or an unseeded session keeps holding DOZE.
        boolean animating = isAnimatorAnimating(dpc);

        // After the ramp settles, a moved native endpoint first gets a retarget; only if that is
        // refused or fails does the session hand off.
        if (activeSnapshot.seeded && !animating) {
            if (maybeRetargetCoherentlyBeforeHandoff(param, dpc, activeSnapshot, env)) {
                param.args[0] = DISPLAY_STATE_DOZE;
                param.args[2] = Boolean.FALSE;
                return;
            }

            // Serves as the snap flag: true when fewer than MIN_RETARGET_MS remain or the native
            // endpoint moved but was not retargeted. Example: deadline 1800, now 1750, 1750 + 60 =
            // 1810 >= 1800, so the animator is snapped.
            boolean latestDiffers = env.nowUptimeMs + MIN_RETARGET_MS >= activeSnapshot.deadlineMs
                    || doesLatestNativeDifferFromSession(dpc, activeSnapshot);
            completeSessionAtHandoffOrDeadline(param, dpc, targetDisplayState, activeSnapshot,
                    env, latestDiffers);
            return;
        }

        // 尚未 seed 或动画仍在进行：保持为 DOZE
        param.args[0] = DISPLAY_STATE_DOZE;
        param.args[2] = Boolean.FALSE;
    }

    /**
     * Re-resolves the native AOD endpoint and reports whether it moved past TARGET_EPSILON from
     * the session's SDR target, or from the animated target when the two are not distinct; any
     * unknown value gives false.
     */
    private static boolean doesLatestNativeDifferFromSession(Object dpc, Session session) {
        if (dpc == null || session == null) return false;
        Object dbc = HookUtils.getField(dpc, "mDisplayBrightnessController");
        Object pr = HookUtils.getField(dpc, "mPowerRequest");
        EndpointResolution resolution = resolveNativeAodEndpoint(dbc, pr);
        Bounds bounds = resolution != null ? readIntersectionBounds(dpc, dbc, resolution.fullMode)
                : null;
        if (resolution == null || bounds == null) return false;

        float latestEndpoint = clampStrict(resolution.brightness, bounds);
        if (!isFinitePositive(latestEndpoint)) return false;

        synchronized (LOCK) {
            // Compares against the live session with the same id; a session replaced or cleared
            // meanwhile gives false.
            if (sSession == null || sSession.id != session.id) return false;
            if (Math.abs(latestEndpoint - sSession.sdrTargetBrightness) > TARGET_EPSILON) {
                return true;
            }
            // Without a distinct SDR target the animated target mirrors the SDR endpoint, so it is
            // compared as well.
            if (!sSession.hasDistinctSdrTarget
                    && Math.abs(latestEndpoint - sSession.targetBrightness) > TARGET_EPSILON) {
                return true;
            }
        }
        return false;
    }

    /**
     * Restarts the animator toward a moved native endpoint before handoff; returns true only when
     * the animator is animating again after the call, in which case the caller keeps DOZE and
     * waits.
     */
    private static boolean maybeRetargetCoherentlyBeforeHandoff(XC_MethodHook.MethodHookParam param,
            Object dpc, Session session, EnvSnapshot env) {
        Object dbc = HookUtils.getField(dpc, "mDisplayBrightnessController");
        Object pr = HookUtils.getField(dpc, "mPowerRequest");
        // Boost, a finite positive override brightness or an applied override strategy make the
        // handoff go native instead of retargeting.
        if (dbc == null || hasActiveNonSleepRequestOverride(dbc, pr)) {
            return false;
        }

        EndpointResolution resolution = resolveNativeAodEndpoint(dbc, pr);
        Bounds bounds = resolution != null ? readIntersectionBounds(dpc, dbc, resolution.fullMode)
                : null;
        if (resolution == null || bounds == null) {
            return false;
        }

        float endpoint = clampStrict(resolution.brightness, bounds);
        if (!isFinitePositive(endpoint)) {
            return false;
        }

        boolean retargetCountIncremented = false;
        int remainingMs;
        int retargetCount;
        float retargetStart;
        float retargetTarget;
        synchronized (LOCK) {
            // The session must still be this one, not cancelled and not completing; otherwise the
            // caller proceeds without a retarget.
            if (sSession == null || sSession.id != session.id || sSession.cancelled
                    || sSession.phase == Phase.COMPLETING || sSession.phase == Phase.DONE) {
                return false;
            }

            boolean targetChanged = Math.abs(endpoint - sSession.sdrTargetBrightness) > TARGET_EPSILON;
            boolean seedTargetChanged = !sSession.hasDistinctSdrTarget
                    && Math.abs(endpoint - sSession.targetBrightness) > TARGET_EPSILON;
            // With no change only the reported source is refreshed, and false lets the caller hand
            // off.
            if (!targetChanged && !seedTargetChanged) {
                sSession.targetSource = resolution.source;
                return false;
            }

            long msToDeadline = sSession.deadlineMs - env.nowUptimeMs;
            // Less than MIN_RETARGET_MS before the deadline is too short for another ramp, so the
            // caller hands off instead.
            if (msToDeadline < MIN_RETARGET_MS) return false;

            sSession.sdrTargetBrightness = endpoint;
            if (!sSession.hasDistinctSdrTarget) {
                sSession.targetBrightness = endpoint;
            }
            sSession.targetSource = resolution.source;
            retargetTarget = sSession.targetBrightness;
            // Clamped between MIN_RETARGET_MS and NOMINAL_RAMP_MS: 300 ms to the deadline gives
            // 300, 900 gives 450; values below 60 never reach this line because of the check
            // above.
            remainingMs = (int) Math.max(MIN_RETARGET_MS, Math.min(NOMINAL_RAMP_MS, msToDeadline));
            sSession.durationMs = remainingMs;
            // Past MAX_RETARGETS the animator is still retargeted, but the rate controller fields
            // and doze modifier are not re-armed.
            if (sSession.retargetCount < MAX_RETARGETS) {
                sSession.retargetCount++;
                retargetCountIncremented = true;
            }
            retargetCount = sSession.retargetCount;
            retargetStart = sSession.startBrightness;
            // Returning to RAMPING lets later brightness and rate hooks keep managing the new
            // ramp.
            sSession.phase = Phase.RAMPING;
        }

        Object ps = HookUtils.getField(dpc, "mPowerState");
        float currentBrightness = resolveCurrentBrightness(dpc, ps);
        float currentSdr = resolveCurrentSdrBrightness(ps);
        // Falls back to the session's start brightness when the rendered brightness cannot be
        // read.
        float current = isFinitePositive(currentBrightness)
                ? currentBrightness : retargetStart;
        float retargetRate = computeSmoothExpOrLinearRate(retargetStart, current, retargetTarget,
                remainingMs);
        if (!isFinitePositive(retargetRate)) {
            return false;
        }

        // Syncing the rate controller's brightness fields to the rendered values and re-arming the
        // doze modifier keeps the native rate logic aligned with the restarted ramp.
        if (retargetCountIncremented) {
            Object impl = HookUtils.getField(dpc, "mDisplayPowerControllerImpl");
            Object rrc = impl != null ? HookUtils.getField(impl, "mRampRateController") : null;
            if (rrc != null) {
                if (isFinitePositive(currentBrightness)) {
                    HookUtils.setField(rrc, "mBrightness", currentBrightness);
                }
                if (isFinitePositive(currentSdr)) {
                    HookUtils.setField(rrc, "mSdrBrightness", currentSdr);
                }
                captureAndArmNativeDozeModifier(session, rrc, remainingMs);
            }
        }

        // animateTo is called with the target, the new SDR endpoint, the computed rate and the
        // same trailing true and -1f that snapAnimatorWithFence passes.
        Object animator = HookUtils.getField(dpc, "mScreenBrightnessRampAnimator");
        if (animator == null) {
            return false;
        }
        try {
            Method animateTo = findMethod(animator.getClass(), "animateTo",
                    float.class, float.class, float.class, boolean.class, float.class);
            if (animateTo != null) {
                animateTo.invoke(animator, retargetTarget, endpoint, retargetRate, true, -1f);
            }
        } catch (Throwable t) {
            safeLog("OnAodRamp coherent retarget error: " + t);
            return false;
        }
        // If the call did not start an animation, the caller is told to hand off instead of
        // waiting.
        if (!isAnimatorAnimating(dpc)) {
            return false;
        }

        safeLog("OnAodRamp RETARGET id=" + session.id + " target=" + retargetTarget
                + " sdr=" + endpoint + " source=" + resolution.source
                + " remainingMs=" + remainingMs + " count=" + retargetCount);
        return true;
    }

    /**
     * Moves the session to COMPLETING under the lock so other hooks leave it alone, checks the
     * generation fence before and after any animator write, and only then marks it DONE and
     * restores native fields before rewriting the state to DOZE.
     */
    private static void completeSessionAtHandoffOrDeadline(
            XC_MethodHook.MethodHookParam param, Object dpc, int targetDisplayState,
            Session session, EnvSnapshot env, boolean snapAnimatorForSameState) {
        long generation;
        float endpointTarget;
        float endpointSdr;
        String source;
        boolean hasDistinctSdrTarget;
        synchronized (LOCK) {
            // Only a live, non-cancelled session in HOLD_AND_SEED or RAMPING with this id can
            // complete; anything else returns without changing arguments.
            if (sSession == null || sSession.id != session.id || sSession.cancelled) {
                return;
            }
            if (sSession.phase != Phase.HOLD_AND_SEED
                    && sSession.phase != Phase.RAMPING) {
                return;
            }
            sSession.phase = Phase.COMPLETING;
            generation = sSession.generation;
            endpointTarget = sSession.targetBrightness;
            endpointSdr = sSession.sdrTargetBrightness;
            source = sSession.targetSource;
            hasDistinctSdrTarget = sSession.hasDistinctSdrTarget;
        }

        // Test hook that runs between entering COMPLETING and the first fence check, outside the
        // lock.
        Runnable hook = sTestBeforeFinalWriteHook;
        if (hook != null) {
            try {
                hook.run();
            } catch (Throwable ignored) {
            }
        }

        // A cancel, reinstall, wake, new session or policy change since COMPLETING aborts the
        // handoff and restores native state.
        if (isFenceBroken(session, generation, dpc)) {
            CleanupSnapshot immediateCleanup = abortCompletingIfPresent(session.id,
                    "fenced_state_handoff");
            if (immediateCleanup != null) {
                cleanupIfOnHandlerElsePost(immediateCleanup, false);
            }
            return;
        }

        // The snap flag also decides which handoff label is logged.
        boolean timedOut = snapAnimatorForSameState;
        if (timedOut) {
            // Rate controller fields are restored before the snap so the native doze dimming
            // values are back in place while the animator is written.
            CleanupSnapshot ownedRateCleanup = null;
            synchronized (LOCK) {
                if (sSession != null && sSession.id == session.id) {
                    ownedRateCleanup = new CleanupSnapshot(sSession);
                }
            }
            restoreOwnedRateState(ownedRateCleanup);

            Object dbc = HookUtils.getField(dpc, "mDisplayBrightnessController");
            Object pr = HookUtils.getField(dpc, "mPowerRequest");
            EndpointResolution resolution = resolveNativeAodEndpoint(dbc, pr);
            Bounds bounds = resolution != null ? readIntersectionBounds(dpc, dbc, resolution.fullMode)
                    : null;
            if (resolution == null || bounds == null) {
                CleanupSnapshot immediateCleanup = abortCompletingIfPresent(session.id,
                        "fenced_unknown_endpoint_before_snap");
                if (immediateCleanup != null) {
                    cleanupIfOnHandlerElsePost(immediateCleanup, false);
                }
                return;
            }

            // Both endpoints are re-resolved instead of trusting the session: a distinct animated
            // target is kept but re-clamped to the current bounds, otherwise it equals the
            // refreshed SDR endpoint.
            float refreshedSdrEndpoint = clampStrict(resolution.brightness, bounds);
            float refreshedEndpointTarget = hasDistinctSdrTarget
                    ? clampStrict(endpointTarget, bounds)
                    : refreshedSdrEndpoint;
            if (!isFinitePositive(refreshedEndpointTarget)
                    || !isFinitePositive(refreshedSdrEndpoint)) {
                CleanupSnapshot immediateCleanup = abortCompletingIfPresent(session.id,
                        "fenced_invalid_endpoint_before_snap");
                if (immediateCleanup != null) {
                    cleanupIfOnHandlerElsePost(immediateCleanup, false);
                }
                return;
            }
            endpointTarget = refreshedEndpointTarget;
            endpointSdr = refreshedSdrEndpoint;
            source = resolution.source;
            // Writes only on the controller's handler while the animator is still running and the
            // fence holds.
            snapAnimatorWithFence(dpc, endpointTarget, endpointSdr, session, generation);
        } else {
            // Without a snap the animator already stopped at its target, so the native endpoint is
            // only checked for being resolvable and positive.
            Object dbc = HookUtils.getField(dpc, "mDisplayBrightnessController");
            Object pr = HookUtils.getField(dpc, "mPowerRequest");
            EndpointResolution resolution = resolveNativeAodEndpoint(dbc, pr);
            Bounds bounds = resolution != null ? readIntersectionBounds(dpc, dbc, resolution.fullMode)
                    : null;
            if (resolution == null || bounds == null
                    || !isFinitePositive(clampStrict(resolution.brightness, bounds))) {
                CleanupSnapshot immediateCleanup = abortCompletingIfPresent(session.id,
                        "fenced_unknown_endpoint_handoff");
                if (immediateCleanup != null) {
                    cleanupIfOnHandlerElsePost(immediateCleanup, false);
                }
                return;
            }
            source = resolution.source;
        }

        // Re-checked because the snap and the reflective reads above may have raced with a cancel
        // or policy change.
        if (isFenceBroken(session, generation, dpc)) {
            CleanupSnapshot immediateCleanup = abortCompletingIfPresent(session.id,
                    "fenced_after_snap");
            if (immediateCleanup != null) {
                cleanupIfOnHandlerElsePost(immediateCleanup, false);
            }
            return;
        }

        CleanupSnapshot cleanupToRun;
        synchronized (LOCK) {
            if (sSession == null || sSession.id != session.id) {
                return;
            }

            // Marks the sleep token consumed and opens the ColorFade suppression window 500 ms
            // past the current uptime.
            sSession.phase = Phase.DONE;
            if (sSession.sleepTokenMs > 0L) {
                sConsumedSleepAtMs = sSession.sleepTokenMs;
            }
            sHandoffSuppressColorFadeUntilMs = SystemClock.uptimeMillis() + 500L;
            cleanupToRun = new CleanupSnapshot(sSession);
            sSession = null;
        }

        // The strategy and rate fields are restored and the pending timeout removed, so the
        // deadline runnable does not run for this finished session.
        restoreOwnedNativeState(cleanupToRun);
        removeTimeoutCallback(cleanupToRun);
        safeLog("OnAodRamp " + (timedOut ? "TIMEOUT_HANDOFF" : "HANDOFF")
                + " id=" + session.id
                + " elapsed=" + (env.nowUptimeMs - session.startUptimeMs) + "ms"
                + " target=" + endpointTarget
                + " sdr=" + endpointSdr
                + " source=" + source
                + " retargets=" + session.retargetCount);

        // 改写为 DOZE，交回原生收尾
        param.args[0] = DISPLAY_STATE_DOZE;
        param.args[2] = Boolean.FALSE;
    }

    /**
     * Runs the start-up preflight in order: policy, sleep window, consumed token, handler thread,
     * power state ON, native waits, overrides, strategy and builder, rate and animator capability,
     * start brightness and endpoint. Each failure logs one sparse reason and leaves the native
     * call unchanged.
     */
    private static void tryStartNewSession(XC_MethodHook.MethodHookParam param, Object dpc,
            Object powerRequest, int targetDisplayState, int targetPolicy,
            EnvSnapshot env) {
        if (targetPolicy != POLICY_OFF && targetPolicy != POLICY_DOZE) return;

        // Example: token 5000 and now 5800 give 800, inside the window; a token later than now
        // gives a negative value and is rejected.
        long sinceSleep = env.nowUptimeMs - env.sleepTokenMs;
        if (sinceSleep < 0L || sinceSleep >= SLEEP_WINDOW_MS) return;

        synchronized (LOCK) {
            // An early check before the reflective preflight; both conditions are checked again
            // under the lock before the id is allocated.
            if (env.sleepTokenMs == sConsumedSleepAtMs) return;
            if (sSession != null) return;
        }

        // 必须在 dpc handler 线程
        Handler handler = getHandler(dpc);
        // The timeout and all cleanup for this session are posted to this same handler, and the
        // animator may only be touched on its thread.
        if (handler == null || handler.getLooper() == null
                || Looper.myLooper() != handler.getLooper()) {
            logSparse(env.sleepTokenMs, "preflight_no_handler_affinity");
            return;
        }

        // 预检：当前状态确实处于 ON
        Object powerState = HookUtils.getField(dpc, "mPowerState");
        // getPowerStateScreenState returns 0 when the state cannot be read, so an unknown state
        // fails this check as well.
        if (powerState == null || getPowerStateScreenState(powerState) != DISPLAY_STATE_ON) {
            logSparse(env.sleepTokenMs, "preflight_not_state_on");
            return;
        }

        // 原生 wait/pending 检查
        if (hasNativeArmedWaitsOrBlockers(dpc)) {
            // A pending screen-off, a started ColorFade-off animator, a waiting screen-off
            // animator or any pending unblocker means native logic already owns the transition.
            logSparse(env.sleepTokenMs, "preflight_native_wait_armed");
            return;
        }

        // DBC 持久覆盖检查
        Object dbc = HookUtils.getField(dpc, "mDisplayBrightnessController");
        // Missing DBC and an active override share one fallback reason.
        if (dbc == null) {
            logSparse(env.sleepTokenMs, "preflight_override_or_no_dbc");
            return;
        }
        if (hasActiveNonSleepRequestOverride(dbc, powerRequest)) {
            logSparse(env.sleepTokenMs, "preflight_override_or_no_dbc");
            return;
        }

        // Doze 策略 + 策略生成器
        if (invokeNoArg(dbc, "getDozeBrightnessStrategy") == null
                || !hasDisplayBrightnessStateBuilder(dpc.getClass().getClassLoader())) {
            // The Builder is checked with the controller's own class loader.
            logSparse(env.sleepTokenMs, "preflight_missing_strategy_or_builder");
            return;
        }

        // RampRateController 字段存在性
        Object impl = HookUtils.getField(dpc, "mDisplayPowerControllerImpl");
        Object rrc = impl != null ? HookUtils.getField(impl, "mRampRateController") : null;
        // Requires the rate record methods and doze dimming field, plus the animator's isAnimating
        // and five-argument animateTo.
        if (!hasRampRateCapabilities(rrc) || !hasAnimatorCapabilities(dpc)) {
            logSparse(env.sleepTokenMs, "preflight_missing_ramp_caps");
            return;
        }

        // 初始亮度
        float startBrightness = resolveCurrentBrightness(dpc, powerState);
        float startSdr = resolveCurrentSdrBrightness(powerState);
        // Both values must be finite and positive, since they seed the rate computations and
        // refill the rate controller.
        if (!isFinitePositive(startBrightness) || !isFinitePositive(startSdr)) {
            logSparse(env.sleepTokenMs, "preflight_invalid_start_brightness");
            return;
        }

        // 目标端点
        EndpointResolution endpoint = resolveNativeAodEndpoint(dbc, powerRequest);
        // No session starts when the native endpoint is unknown or not positive.
        if (endpoint == null || !isFinitePositive(endpoint.brightness)) {
            logSparse(env.sleepTokenMs, "preflight_unknown_or_no_native_endpoint");
            return;
        }

        // 范围边界
        Bounds bounds = readIntersectionBounds(dpc, dbc, endpoint.fullMode);
        if (bounds == null) {
            logSparse(env.sleepTokenMs, "preflight_missing_bounds");
            return;
        }
        // Example: endpoint 0.5 within bounds [0.05, 0.3] clamps to 0.3, while a non-positive
        // endpoint gives NaN and is rejected just below.
        float clampedSdrEndpoint = clampStrict(endpoint.brightness, bounds);
        if (!isFinitePositive(clampedSdrEndpoint)) {
            logSparse(env.sleepTokenMs, "preflight_already_below_or_out_of_bounds");
            return;
        }

        // 当前亮度已不高于目标：无需淡出
        if (startBrightness <= clampedSdrEndpoint + TARGET_EPSILON) {
            // Example: start 0.25 with clamped endpoint 0.3 gives no fade, because the screen is
            // already at or below the AOD level.
            logSparse(env.sleepTokenMs, "preflight_already_below_or_out_of_bounds");
            return;
        }

        long sessionId;
        long gen;
        synchronized (LOCK) {
            // Re-checked under the lock because another hook may have started or consumed a
            // session while the preflight ran.
            if (sSession != null) return;
            if (env.sleepTokenMs == sConsumedSleepAtMs) return;
            sessionId = sNextSessionId++;
            gen = ++sGeneration;
        }

        // The session starts with the animated and SDR targets both equal to the clamped endpoint,
        // so hasDistinctSdrTarget is false until the first brightness call seeds it.
        Session session = new Session(sessionId, gen, env.sleepTokenMs, env.nowUptimeMs,
                dpc, handler, startBrightness, startSdr, clampedSdrEndpoint,
                clampedSdrEndpoint, endpoint.source);

        // The runnable keeps the Session itself; onDeadlineRunnable matches it to sSession by id
        // and generation.
        Runnable timeout = new Runnable() {
            @Override
            public void run() {
                onDeadlineRunnable(session);
            }
        };
        session.timeoutTask = timeout;

        boolean posted;
        try {
            // The timeout is posted before the session is installed, so if installation loses a
            // race below it is removed again.
            posted = handler.postDelayed(timeout, MAX_SESSION_MS);
        } catch (Throwable t) {
            logSparse(env.sleepTokenMs, "preflight_post_delayed_throw");
            return;
        }
        if (!posted) {
            logSparse(env.sleepTokenMs, "preflight_post_delayed_false");
            return;
        }

        boolean installed;
        synchronized (LOCK) {
            // Installed only if no session appeared, the generation is still the one allocated
            // above and the token was not consumed meanwhile.
            if (sSession == null && sGeneration == gen && env.sleepTokenMs != sConsumedSleepAtMs) {
                sSession = session;
                installed = true;
            } else {
                installed = false;
            }
        }
        if (!installed) {
            safeRemoveCallbacks(handler, timeout);
            return;
        }

        safeLog("OnAodRamp START id=" + session.id + " token=" + session.sleepTokenMs
                + " policy=" + targetPolicy + " targetState=" + targetDisplayState
                + " start=" + session.startBrightness + " startSdr=" + session.startSdrBrightness
                + " seedTarget=" + session.targetBrightness + " mode=" + (endpoint.fullMode ? "full" : "legacy")
                + " source=" + session.targetSource);

        // 主动解冻
        try {
            // Errors from StateCoordinator.ensureQihangThawed are ignored so they cannot stop the
            // session from starting.
            StateCoordinator.ensureQihangThawed();
        } catch (Throwable ignored) {
        }

        // 改写 args：目标状态改为 DOZE
        param.args[0] = DISPLAY_STATE_DOZE;
        param.args[2] = Boolean.FALSE;
    }

    /**
     * Runs on the session's handler when MAX_SESSION_MS elapses; it mirrors the timed-out handoff
     * path but ends with a power-state update request instead of rewriting any hook arguments.
     */
    private static void onDeadlineRunnable(Session snapshot) {
        try {
            Object dpc = snapshot.dpcRef.get();
            EnvSnapshot env = readEnvSnapshotSafe();

            // Stays -1 when the controller was collected, which counts as an invalid policy below.
            int policy = -1;
            if (dpc != null) {
                Object pr = HookUtils.getField(dpc, "mPowerRequest");
                policy = getPolicyFromRequest(pr, -1);
            }

            float endpointTarget;
            boolean hasDistinctSdrTarget;
            long generation;
            CleanupSnapshot ownerCleanup = null;
            synchronized (LOCK) {
                if (sSession == null || sSession.id != snapshot.id) {
                    return;
                }
                // The session is dropped without a snap when it is cancelled, its generation
                // changed, the environment is invalid or the policy is no longer OFF or DOZE.
                boolean invalidOwner = sSession.cancelled
                        || sSession.generation != snapshot.generation
                        || !env.isValidForRamp()
                        || (policy != POLICY_OFF && policy != POLICY_DOZE);
                if (invalidOwner) {
                    sSession.cancelled = true;
                    sSession.phase = Phase.CANCELLED;
                    if (sSession.sleepTokenMs > 0L) {
                        sConsumedSleepAtMs = sSession.sleepTokenMs;
                    }
                    ownerCleanup = new CleanupSnapshot(sSession);
                    sSession = null;
                    sGeneration++;
                    sHandoffSuppressColorFadeUntilMs = -1L;
                    endpointTarget = Float.NaN;
                    hasDistinctSdrTarget = false;
                    generation = 0L;
                } else {
                    // COMPLETING keeps the other hooks from changing targets while the endpoint is
                    // resolved and the animator snapped.
                    sSession.phase = Phase.COMPLETING;
                    generation = sSession.generation;
                    endpointTarget = sSession.targetBrightness;
                    hasDistinctSdrTarget = sSession.hasDistinctSdrTarget;
                }
            }

            // This runnable already runs on the session handler, so native state is restored
            // directly before asking the controller to re-evaluate.
            if (ownerCleanup != null) {
                safeLog("OnAodRamp DEADLINE_CANCELLED id=" + snapshot.id + " envOrPolicyInvalid");
                restoreOwnedNativeState(ownerCleanup);
                requestDpcUpdate(dpc);
                return;
            }

            Runnable hook = sTestBeforeFinalWriteHook;
            if (hook != null) {
                try {
                    hook.run();
                } catch (Throwable ignored) {
                }
            }

            // Same fence as the handoff path: any cancel, generation bump, environment loss or
            // policy change aborts before the snap.
            if (isFenceBroken(snapshot, generation, dpc)) {
                CleanupSnapshot immediateCleanup = abortCompletingIfPresent(snapshot.id,
                        "deadline_fenced_before_snap");
                if (immediateCleanup != null) {
                    restoreOwnedNativeState(immediateCleanup);
                    safeLog("OnAodRamp DEADLINE_FENCED_ABORT id=" + snapshot.id);
                    requestDpcUpdate(dpc);
                }
                return;
            }

            // Rate fields are restored before the snap so the native doze dimming values are in
            // place when the animator moves.
            CleanupSnapshot restoredRateCleanup = null;
            synchronized (LOCK) {
                if (sSession != null && sSession.id == snapshot.id) {
                    restoredRateCleanup = new CleanupSnapshot(sSession);
                }
            }
            restoreOwnedRateState(restoredRateCleanup);

            // 不复用快照端点，总是重新解析
            Object dbc = dpc != null ? HookUtils.getField(dpc, "mDisplayBrightnessController") : null;
            // A null controller gives a null DBC and request, so resolution fails and the session
            // is aborted.
            EndpointResolution postEndpoint = resolveNativeAodEndpoint(dbc,
                    dpc != null ? HookUtils.getField(dpc, "mPowerRequest") : null);
            Bounds bounds = postEndpoint != null
                    ? readIntersectionBounds(dpc, dbc, postEndpoint.fullMode) : null;
            if (postEndpoint == null || bounds == null
                    || !isFinitePositive(postEndpoint.brightness)) {
                CleanupSnapshot immediateCleanup = abortCompletingIfPresent(snapshot.id,
                        "deadline_unknown_or_invalid_endpoint");
                if (immediateCleanup != null) {
                    restoreOwnedNativeState(immediateCleanup);
                    safeLog("OnAodRamp DEADLINE_FENCED_ABORT id=" + snapshot.id
                            + " unknownEndpoint");
                    requestDpcUpdate(dpc);
                }
                return;
            }

            // A distinct animated target is re-clamped to the current bounds, otherwise both
            // values follow the refreshed SDR endpoint.
            float refreshedSdrEndpoint = clampStrict(postEndpoint.brightness, bounds);
            float refreshedEndpointTarget = hasDistinctSdrTarget
                    ? clampStrict(endpointTarget, bounds)
                    : refreshedSdrEndpoint;
            if (!isFinitePositive(refreshedEndpointTarget) || !isFinitePositive(refreshedSdrEndpoint)) {
                CleanupSnapshot immediateCleanup = abortCompletingIfPresent(snapshot.id,
                        "deadline_clamped_invalid");
                if (immediateCleanup != null) {
                    restoreOwnedNativeState(immediateCleanup);
                    requestDpcUpdate(dpc);
                }
                return;
            }
            endpointTarget = refreshedEndpointTarget;
            float endpointSdr = refreshedSdrEndpoint;
            String finalSource = postEndpoint.source;

            snapAnimatorWithFence(dpc, endpointTarget, endpointSdr, snapshot, generation);

            // Checked again after the snap, which may itself have raced with a state change.
            if (isFenceBroken(snapshot, generation, dpc)) {
                CleanupSnapshot immediateCleanup = abortCompletingIfPresent(snapshot.id,
                        "deadline_fenced_after_snap");
                if (immediateCleanup != null) {
                    restoreOwnedNativeState(immediateCleanup);
                    requestDpcUpdate(dpc);
                }
                return;
            }

            CleanupSnapshot cleanupToRun;
            synchronized (LOCK) {
                if (sSession == null || sSession.id != snapshot.id) {
                    return;
                }
                // DONE marks the token consumed and opens a 500 ms ColorFade suppression window
                // from the current uptime.
                sSession.phase = Phase.DONE;
                if (sSession.sleepTokenMs > 0L) {
                    sConsumedSleepAtMs = sSession.sleepTokenMs;
                }
                sHandoffSuppressColorFadeUntilMs = SystemClock.uptimeMillis() + 500L;
                cleanupToRun = new CleanupSnapshot(sSession);
                sSession = null;
            }

            restoreOwnedNativeState(cleanupToRun);

            safeLog("OnAodRamp DEADLINE id=" + snapshot.id
                    + " elapsed=" + (SystemClock.uptimeMillis() - snapshot.startUptimeMs) + "ms"
                    + " -> handoff tgt=" + endpointTarget
                    + " sdr=" + endpointSdr
                    + " source=" + finalSource);

            // Nothing rewrites the state arguments here, so the controller is asked to recompute
            // and hand off through its own path.
            requestDpcUpdate(dpc);
        } catch (Throwable t) {
            abortActiveSessionSafely("err_deadline", t);
        }
    }

    /**
     * DisplayBrightnessController.updateBrightness()
     * afterHooked：覆写返回值为 DOZE 亮度状态 + 安装 DozeBrightnessStrategy。
     */
    private static void onAfterDbcUpdateBrightness(XC_MethodHook.MethodHookParam param) {
        // After each updateBrightness on display 0 during a session, validates the environment and
        // policy, then replaces the native result with a slow-change DOZE state at the clamped
        // endpoint and installs the doze strategy on the controller.
        try {
            if (param == null || param.thisObject == null) return;
            Object dbc = param.thisObject;

            // The DBC usually resolves through the primary reference set, because it may not have
            // an mDisplayId field of its own.
            Integer displayId = resolveDisplayIdStrict(dbc);
            if (displayId == null || displayId != 0) return;

            if (!hasTrackedSession()) return;

            EnvSnapshot env = readEnvSnapshotSafe();
            // The power request is taken from the first argument of updateBrightness, not from the
            // controller field.
            Object powerRequest = param.args != null && param.args.length >= 1 ? param.args[0] : null;
            int policy = getPolicyFromRequest(powerRequest, -1);

            String invalidReason = null;
            Session sessionCopy;
            Object dpc;
            CleanupSnapshot immediateCleanup = null;
            synchronized (LOCK) {
                sessionCopy = sSession;
                // Completion paths own the session from COMPLETING onward, so nothing here
                // interferes with them.
                if (sessionCopy == null || sessionCopy.phase == Phase.COMPLETING
                        || sessionCopy.phase == Phase.DONE) return;
                dpc = sessionCopy.dpcRef.get();
                // Checks run in this order: cancelled, wake policy (BRIGHT or DIM), environment,
                // then deadline; the first hit becomes the logged reason.
                if (sessionCopy.cancelled) {
                    invalidReason = "dbc_already_cancelled";
                } else if (policy == POLICY_BRIGHT || policy == POLICY_DIM) {
                    invalidReason = "dbc_wake_policy_" + policy;
                } else if (!env.isValidForRamp()) {
                    invalidReason = env.propEnabled ? "dbc_env_invalid" : "dbc_prop_disabled";
                } else if (env.nowUptimeMs >= sessionCopy.deadlineMs) {
                    invalidReason = "dbc_deadline_expired";
                }

                if (invalidReason != null) {
                    sessionCopy.cancelled = true;
                    sessionCopy.cancelReason = invalidReason;
                    sessionCopy.phase = Phase.CANCELLED;
                    if (sessionCopy.sleepTokenMs > 0L) {
                        sConsumedSleepAtMs = sessionCopy.sleepTokenMs;
                    }
                    immediateCleanup = new CleanupSnapshot(sessionCopy);
                    sSession = null;
                    sGeneration++;
                }
            }

            if (immediateCleanup != null) {
                safeLog("OnAodRamp CANCEL reason=" + invalidReason + " id=" + sessionCopy.id);
                cleanupIfOnHandlerElsePost(immediateCleanup, true);
                return;
            }

            // 仅在 OFF/DOZE 策略下覆写
            if (policy != POLICY_OFF && policy != POLICY_DOZE) return;

            // 必须在 dpc handler 线程
            if (dpc == null || !isOnDpcHandlerThread(dpc)) {
                // Strategy swaps and result rewrites are only done on the controller's handler
                // thread.
                cancelExistingSessionOutsideLock("dbc_off_handler", true, true);
                return;
            }

            // A null native result leaves nothing to base a DOZE state on, so the session ends.
            Object dbcResult = param.getResult();
            if (dbcResult == null) {
                cancelExistingSessionOutsideLock("dbc_null_orig_result", true, true);
                return;
            }

            String strategyName = readStrategyName(dbcResult);
            // A native result coming from Boost, Override, Temporary or Follower, or any active
            // request override, ends the session so that override is shown unchanged.
            if (isLegitimateNonSleepOverride(strategyName, dbc, powerRequest)) {
                cancelExistingSessionOutsideLock("dbc_non_sleep_override_" + strategyName, true, true);
                return;
            }

            // NaN when the result has no readable brightness, which makes the alreadyDoze test
            // below false.
            float currentRenderBrightness = readStateBrightness(dbcResult);

            // 目标端点解析
            EndpointResolution endpoint = resolveNativeAodEndpoint(dbc, powerRequest);
            Bounds bounds = endpoint != null ? readIntersectionBounds(dpc, dbc, endpoint.fullMode) : null;
            // The raw endpoint must be positive before clamping and stay positive after it.
            if (endpoint == null || bounds == null || !isFinitePositive(endpoint.brightness)) {
                cancelExistingSessionOutsideLock("dbc_unknown_or_invalid_endpoint", true, true);
                return;
            }

            float endpointBrightness = clampStrict(endpoint.brightness, bounds);
            if (!isFinitePositive(endpointBrightness)) {
                cancelExistingSessionOutsideLock("dbc_clamped_invalid", true, true);
                return;
            }

            // 获取 Doze 策略实例（锁外）
            Object dozeStrategy = invokeNoArg(dbc, "getDozeBrightnessStrategy");
            // The strategy is fetched outside the lock because it is reflective.
            if (dozeStrategy == null) {
                cancelExistingSessionOutsideLock("dbc_missing_doze_strategy", true, true);
                return;
            }

            boolean retargeted;
            int remainingMs;
            int retargetCount;
            synchronized (LOCK) {
                // Re-validated under the lock because the session could have been cancelled or
                // moved to COMPLETING during the reflective work above.
                if (sSession == null || sSession.id != sessionCopy.id
                        || sSession.cancelled || sSession.phase == Phase.COMPLETING
                        || sSession.phase == Phase.DONE) {
                    return;
                }

                float previousTarget = sSession.targetBrightness;
                float previousSdrTarget = sSession.sdrTargetBrightness;
                // A distinct animated target set by the brightness hook is kept; otherwise the
                // animated target follows the refreshed SDR endpoint.
                float retargetBrightness = sSession.hasDistinctSdrTarget
                        ? previousTarget : endpointBrightness;
                boolean changedTarget = Math.abs(retargetBrightness - previousTarget) > TARGET_EPSILON;
                boolean changedSdr = Math.abs(endpointBrightness - previousSdrTarget) > TARGET_EPSILON;

                if (!changedTarget && !changedSdr) {
                    sSession.targetSource = endpoint.source;
                    retargeted = false;
                } else {
                    sSession.targetBrightness = retargetBrightness;
                    sSession.sdrTargetBrightness = endpointBrightness;
                    sSession.targetSource = endpoint.source;
                    // Only a seeded session below the cap gets a shorter duration: elapsed 200 ms
                    // gives 450 - 200 = 250 ms, elapsed 420 ms gives 30, raised to the 60 ms
                    // floor.
                    if (sSession.seeded && sSession.retargetCount < MAX_RETARGETS) {
                        long elapsed = env.nowUptimeMs - sSession.startUptimeMs;
                        sSession.durationMs = (int) Math.max(MIN_RETARGET_MS,
                                Math.min(NOMINAL_RAMP_MS, NOMINAL_RAMP_MS - Math.max(0L, elapsed)));
                        sSession.retargetCount++;
                        retargeted = true;
                    } else {
                        retargeted = false;
                    }
                }
                // Read under the lock for the log line only.
                remainingMs = sSession.durationMs;
                retargetCount = sSession.retargetCount;
            }

            if (retargeted) {
                safeLog("OnAodRamp RETARGET id=" + sessionCopy.id
                        + " target=" + endpointBrightness
                        + " source=" + endpoint.source
                        + " remainingMs=" + remainingMs
                        + " count=" + retargetCount);
            }

            // 原生结果已是同亮度的慢变 DOZE 状态时保持不动
            boolean alreadyDoze = DOZE_STRATEGY_NAME.equals(strategyName)
                    && !(Math.abs(currentRenderBrightness - endpointBrightness) > 1.0e-6f)
                    && readIsSlowChange(dbcResult);

            // When the native result already is a slow-change Doze state at the endpoint (within
            // 1e-6), it is kept as is and the strategy is not swapped.
            if (!alreadyDoze) {
                // HDR brightness is set to -1f only when the native strategy was not Doze; the
                // rest of the native state is copied through Builder.from.
                Object dozeState = buildDozeDisplayBrightnessStateFrom(dbcResult, endpointBrightness,
                        !DOZE_STRATEGY_NAME.equals(strategyName));
                if (dozeState == null) {
                    cancelExistingSessionOutsideLock("dbc_builder_failed", true, true);
                    return;
                }
                // The controller's strategy field is swapped to the doze strategy first, so the
                // original is captured once before being overwritten.
                captureAndApplyDbcStrategy(sessionCopy, dbc, dozeStrategy);
                param.setResult(dozeState);
            }
        } catch (Throwable t) {
            abortActiveSessionSafely("err_dbc_update", t);
        }
    }

    /**
     * DisplayPowerController.animateScreenBrightness(target, sdr, rate, ...)
     * beforeHooked：改写 target/sdr/rate + 同步 RRC 亮度 + 安装 DOZE 调制器。
     */
    private static void onBeforeAnimateScreenBrightness(XC_MethodHook.MethodHookParam param) {
        // Before each animateScreenBrightness on display 0 during a session, it seeds or retargets
        // the session, replaces the target and SDR arguments with clamped endpoints, fills a
        // missing rate and arms the rate controller's doze modifier.
        try {
            if (param == null || param.thisObject == null) return;
            if (param.args == null || param.args.length < 3) return;

            Object dpc = param.thisObject;
            Integer displayId = getIntField(dpc, "mDisplayId");
            if (displayId == null || displayId != 0) {
                recordSecondaryComponentsOutsideLock(dpc);
                return;
            }

            if (!hasTrackedSession()) return;

            EnvSnapshot env = readEnvSnapshotSafe();
            Object powerRequest = HookUtils.getField(dpc, "mPowerRequest");
            int policy = getPolicyFromRequest(powerRequest, -1);

            // Checked before the lock; calls from any other thread cancel the session.
            if (!isOnDpcHandlerThread(dpc)) {
                cancelExistingSessionOutsideLock("bright_off_handler", true, true);
                return;
            }

            Object powerState = HookUtils.getField(dpc, "mPowerState");
            Object dbc = HookUtils.getField(dpc, "mDisplayBrightnessController");
            float currentBrightness = resolveCurrentBrightness(dpc, powerState);
            float currentSdr = resolveCurrentSdrBrightness(powerState);
            // Non-Float arguments become NaN, which cancels the session below; a missing rate
            // becomes 0 and is replaced by a computed one.
            float requestedTarget = param.args[0] instanceof Float ? (Float) param.args[0] : Float.NaN;
            float requestedSdrTarget = param.args[1] instanceof Float ? (Float) param.args[1] : Float.NaN;
            float rate = param.args[2] instanceof Float ? (Float) param.args[2] : 0f;

            String invalidReason = null;
            Session sessionCopy;
            CleanupSnapshot immediateCleanup = null;
            // Same ordering of checks as the DBC hook: cancelled, wake policy, environment, then
            // deadline.
            synchronized (LOCK) {
                sessionCopy = sSession;
                if (sessionCopy == null || sessionCopy.phase == Phase.COMPLETING
                        || sessionCopy.phase == Phase.DONE) return;

                if (sessionCopy.cancelled) {
                    invalidReason = "bright_already_cancelled";
                } else if (policy == POLICY_BRIGHT || policy == POLICY_DIM) {
                    invalidReason = "bright_wake_policy_" + policy;
                } else if (!env.isValidForRamp()) {
                    invalidReason = env.propEnabled ? "bright_env_invalid" : "bright_prop_disabled";
                } else if (env.nowUptimeMs >= sessionCopy.deadlineMs) {
                    invalidReason = "bright_deadline_expired";
                }
                if (invalidReason != null) {
                    sessionCopy.cancelled = true;
                    sessionCopy.cancelReason = invalidReason;
                    sessionCopy.phase = Phase.CANCELLED;
                    if (sessionCopy.sleepTokenMs > 0L) {
                        sConsumedSleepAtMs = sessionCopy.sleepTokenMs;
                    }
                    immediateCleanup = new CleanupSnapshot(sessionCopy);
                    sSession = null;
                    sGeneration++;
                }
            }

            if (immediateCleanup != null) {
                safeLog("OnAodRamp CANCEL reason=" + invalidReason + " id=" + sessionCopy.id);
                cleanupIfOnHandlerElsePost(immediateCleanup, true);
                return;
            }

            EndpointResolution endpoint = resolveNativeAodEndpoint(dbc, powerRequest);
            Bounds bounds = endpoint != null ? readIntersectionBounds(dpc, dbc, endpoint.fullMode) : null;
            // Both requested values must be finite and positive, besides a resolvable positive
            // endpoint.
            if (endpoint == null || bounds == null || !isFinitePositive(endpoint.brightness)
                    || !isFinitePositive(requestedTarget)
                    || !isFinitePositive(requestedSdrTarget)) {
                cancelExistingSessionOutsideLock("bright_unknown_or_invalid_args", true, true);
                return;
            }

            float endpointBrightness = clampStrict(endpoint.brightness, bounds);
            // A requested target that differs from the requested SDR target is clamped and kept;
            // otherwise both arguments use the endpoint. Example: 0.5/0.5 gives the endpoint for
            // both, while 0.6/0.4 keeps a clamped 0.6 as the target.
            float clampedTarget = Math.abs(requestedTarget - requestedSdrTarget) > TARGET_EPSILON
                    ? clampStrict(requestedTarget, bounds)
                    : endpointBrightness;
            if (!isFinitePositive(clampedTarget) || !isFinitePositive(endpointBrightness)) {
                cancelExistingSessionOutsideLock("bright_clamped_invalid", true, true);
                return;
            }

            boolean seededNow;
            boolean retargeted;
            boolean armModifier;
            int remainingMs;
            float start;
            int retargetCount;
            synchronized (LOCK) {
                if (sSession == null || sSession.id != sessionCopy.id
                        || sSession.cancelled || sSession.phase == Phase.COMPLETING
                        || sSession.phase == Phase.DONE) return;

                boolean changedTarget = Math.abs(clampedTarget - sSession.targetBrightness)
                        > TARGET_EPSILON;
                boolean changedSdr = Math.abs(endpointBrightness - sSession.sdrTargetBrightness)
                        > TARGET_EPSILON;
                // The first call seeds the session's targets without counting a retarget, and
                // always arms the doze modifier.
                if (!sSession.seeded) {
                    sSession.targetBrightness = clampedTarget;
                    sSession.sdrTargetBrightness = endpointBrightness;
                    sSession.targetSource = endpoint.source;
                    sSession.hasDistinctSdrTarget = Math.abs(endpointBrightness - clampedTarget)
                            > TARGET_EPSILON;
                    retargeted = false;
                    seededNow = true;
                    armModifier = true;
                } else {
                    if (!changedTarget && !changedSdr) {
                        sSession.targetSource = endpoint.source;
                        retargeted = false;
                        armModifier = false;
                    } else {
                        sSession.targetBrightness = clampedTarget;
                        sSession.sdrTargetBrightness = endpointBrightness;
                        sSession.targetSource = endpoint.source;
                        sSession.hasDistinctSdrTarget = Math.abs(endpointBrightness - clampedTarget)
                                > TARGET_EPSILON;
                        // Below the cap the duration shrinks by the elapsed time since start, e.g.
                        // elapsed 100 ms gives 350 ms, never below 60.
                        if (sSession.retargetCount < MAX_RETARGETS) {
                            long elapsed = env.nowUptimeMs - sSession.startUptimeMs;
                            sSession.durationMs = (int) Math.max(MIN_RETARGET_MS,
                                    Math.min(NOMINAL_RAMP_MS, NOMINAL_RAMP_MS - Math.max(0L, elapsed)));
                            sSession.retargetCount++;
                            retargeted = true;
                            armModifier = true;
                        } else {
                            // Past the cap the duration follows the time left before the deadline,
                            // clamped to [60, 450], and the modifier is not re-armed.
                            sSession.durationMs = (int) Math.min(NOMINAL_RAMP_MS,
                                    Math.max(MIN_RETARGET_MS, sSession.deadlineMs - env.nowUptimeMs));
                            retargeted = false;
                            armModifier = false;
                        }
                    }
                    seededNow = false;
                }
                remainingMs = sSession.durationMs;
                start = sSession.startBrightness;
                retargetCount = sSession.retargetCount;
                // After any valid call the session counts as seeded and RAMPING, which lets
                // animateScreenStateChange detect a settled ramp.
                sSession.seeded = true;
                sSession.phase = Phase.RAMPING;
            }

            if (seededNow) {
                safeLog("OnAodRamp SEED id=" + sessionCopy.id + " target=" + clampedTarget
                        + " sdr=" + endpointBrightness + " source=" + endpoint.source);
            } else if (retargeted) {
                safeLog("OnAodRamp RETARGET id=" + sessionCopy.id + " target=" + clampedTarget
                        + " sdr=" + endpointBrightness + " source=" + endpoint.source
                        + " remainingMs=" + remainingMs + " count=" + retargetCount);
            }

            // The native call then animates toward the session's clamped target and SDR endpoint
            // instead of its own values.
            param.args[0] = clampedTarget;
            param.args[1] = endpointBrightness;

            // A finite positive native rate is kept; only a missing, zero, negative or non-finite
            // rate is replaced.
            if (!Float.isFinite(rate) || rate <= 0f) {
                // The rendered brightness is preferred as the current value, and the session start
                // is used when it cannot be read.
                float renderedStart = isFinitePositive(currentBrightness) ? currentBrightness : start;
                float computedRate = computeSmoothExpOrLinearRate(start, renderedStart, clampedTarget,
                        remainingMs);
                if (!isFinitePositive(computedRate)) {
                    cancelExistingSessionOutsideLock("bright_invalid_rate", true, true);
                    return;
                }
                param.args[2] = computedRate;
            }

            // 同步 RRC 亮度并挂上 DOZE 调制器
            Object impl = HookUtils.getField(dpc, "mDisplayPowerControllerImpl");
            Object rrc = impl != null ? HookUtils.getField(impl, "mRampRateController") : null;
            // Rate controller fields are touched only on seeding or a counted retarget, not on
            // every brightness call.
            if (rrc != null && (armModifier || seededNow)) {
                // Recording it here lets the rate hooks recognise this controller as primary
                // without another display id lookup.
                sPrimaryRampRateRef = new WeakReference<>(rrc);
                if (isFinitePositive(currentBrightness)) {
                    HookUtils.setField(rrc, "mBrightness", currentBrightness);
                }
                if (isFinitePositive(currentSdr)) {
                    HookUtils.setField(rrc, "mSdrBrightness", currentSdr);
                }
                captureAndArmNativeDozeModifier(sessionCopy, rrc, remainingMs);
            }
        } catch (Throwable t) {
            abortActiveSessionSafely("err_animate_brightness", t);
        }
    }

    /**
     * RampRateController.updateBrightnessState()：重新应用 DOZE 调制器并回填无效亮度字段。
     */
    private static void onAfterRampRateUpdateState(XC_MethodHook.MethodHookParam param) {
        // After native updateBrightnessState on the primary rate controller, re-arms the doze
        // modifier with the session's duration and refills non-positive brightness fields with the
        // session's start values.
        try {
            if (param == null || param.thisObject == null) return;

            if (!hasTrackedSession()) return;

            Object rrc = param.thisObject;
            // Rate controllers of other displays, or any that cannot be tied to display 0, are
            // ignored.
            if (!isPrimaryRampRateController(rrc)) return;

            EnvSnapshot env = readEnvSnapshotSafe();
            String invalidReason = null;
            Session sessionCopy;
            CleanupSnapshot immediateCleanup = null;
            int duration;
            float expectedBrightness;
            float expectedSdr;
            synchronized (LOCK) {
                sessionCopy = sSession;
                if (sessionCopy == null || sessionCopy.phase == Phase.COMPLETING
                        || sessionCopy.phase == Phase.DONE) return;

                if (sessionCopy.cancelled) {
                    invalidReason = "rrc_state_cancelled";
                } else if (!env.isValidForRamp()) {
                    invalidReason = env.propEnabled ? "rrc_state_env_invalid"
                            : "rrc_state_prop_off";
                } else if (env.nowUptimeMs >= sessionCopy.deadlineMs) {
                    invalidReason = "rrc_state_deadline";
                }

                if (invalidReason != null) {
                    sessionCopy.cancelled = true;
                    sessionCopy.phase = Phase.CANCELLED;
                    if (sessionCopy.sleepTokenMs > 0L) {
                        sConsumedSleepAtMs = sessionCopy.sleepTokenMs;
                    }
                    immediateCleanup = new CleanupSnapshot(sessionCopy);
                    sSession = null;
                    sGeneration++;
                    duration = 0;
                    expectedSdr = Float.NaN;
                    expectedBrightness = Float.NaN;
                } else {
                    // The session start values, not the current brightness, are used as refill
                    // values for invalid fields.
                    duration = sessionCopy.durationMs;
                    expectedBrightness = sessionCopy.startBrightness;
                    expectedSdr = sessionCopy.startSdrBrightness;
                }
            }

            if (immediateCleanup != null) {
                safeLog("OnAodRamp CANCEL reason=" + invalidReason + " id=" + sessionCopy.id);
                cleanupIfOnHandlerElsePost(immediateCleanup, true);
                return;
            }

            Object dpc = sessionCopy.dpcRef.get();
            // A collected controller also fails this check, since getHandler returns null for it.
            if (!isOnDpcHandlerThread(dpc)) {
                cancelExistingSessionOutsideLock("rrc_state_off_handler", true, true);
                return;
            }

            // 首次捕获原始 Doze dimming 字段，并挂上 DOZE 调制器
            captureAndArmNativeDozeModifier(sessionCopy, rrc, duration);

            // 亮度字段无效时回填会话起始亮度
            Object brightnessValue = HookUtils.getField(rrc, "mBrightness");
            // Only missing, non-finite or non-positive values are replaced; a valid native
            // brightness stays.
            if (!(brightnessValue instanceof Float) || !isFinitePositive((Float) brightnessValue)) {
                HookUtils.setField(rrc, "mBrightness", expectedBrightness);
            }
            Object sdrValue = HookUtils.getField(rrc, "mSdrBrightness");
            if (!(sdrValue instanceof Float) || !isFinitePositive((Float) sdrValue)) {
                HookUtils.setField(rrc, "mSdrBrightness", expectedSdr);
            }
        } catch (Throwable t) {
            abortActiveSessionSafely("err_rrc_state", t);
        }
    }

    /**
     * RampRateController.updateBrightnessRate / DisplayPowerControllerImpl.updateRampRate：
     * 原生速率无效时补上平滑速率。
     */
    private static void onAfterRampRateUpdateRate(XC_MethodHook.MethodHookParam param) {
        // The hooked object here is the RampRateController itself, which is checked against the
        // primary reference.
        applyExpRateFloorOrCancelIfActive(param, param != null ? param.thisObject : null);
    }

    /**
     * The impl is filtered by its own mDisplayId; its mRampRateController is then passed on for
     * the primary check.
     */
    private static void onAfterImplUpdateRampRate(XC_MethodHook.MethodHookParam param) {
        try {
            if (param == null || param.thisObject == null) return;

            if (!hasTrackedSession()) return;
            Object dpci = param.thisObject;
            Integer displayId = getIntField(dpci, "mDisplayId");
            if (displayId == null || displayId != 0) return;

            Object rrc = HookUtils.getField(dpci, "mRampRateController");
            applyExpRateFloorOrCancelIfActive(param, rrc);
        } catch (Throwable t) {
            abortActiveSessionSafely("err_impl_rate", t);
        }
    }

    /**
     * Shared by both rate hooks: during a live session it replaces an unusable native rate result
     * with computeSmoothExpOrLinearRate; invalid state cancels instead.
     */
    private static void applyExpRateFloorOrCancelIfActive(XC_MethodHook.MethodHookParam param,
            Object rrc) {
        try {
            // Arguments 0 to 2 are read below (mode string, current brightness, target), and four
            // arguments are required before anything is done.
            if (param == null || param.args == null || param.args.length < 4) return;
            if (!hasTrackedSession()) return;
            if (rrc != null && !isPrimaryRampRateController(rrc)) return;
            // Without a rate controller, the hooked object itself must be a known display-0
            // component.
            if (rrc == null && !isKnownPrimaryComponent(param.thisObject)) return;

            EnvSnapshot env = readEnvSnapshotSafe();
            String invalidReason = null;
            Session sessionCopy;
            CleanupSnapshot immediateCleanup = null;
            int duration;
            float expectedBrightness;
            float expectedSdr;
            synchronized (LOCK) {
                sessionCopy = sSession;
                if (sessionCopy == null || sessionCopy.phase == Phase.COMPLETING
                        || sessionCopy.phase == Phase.DONE) return;

                if (sessionCopy.cancelled) {
                    invalidReason = "vsync_rate_cancelled";
                } else if (!env.isValidForRamp()) {
                    invalidReason = env.propEnabled ? "vsync_env_invalid"
                            : "vsync_prop_disabled";
                } else if (env.nowUptimeMs >= sessionCopy.deadlineMs) {
                    invalidReason = "vsync_deadline_expired";
                }

                if (invalidReason != null) {
                    sessionCopy.cancelled = true;
                    sessionCopy.cancelReason = invalidReason;
                    sessionCopy.phase = Phase.CANCELLED;
                    if (sessionCopy.sleepTokenMs > 0L) {
                        sConsumedSleepAtMs = sessionCopy.sleepTokenMs;
                    }
                    immediateCleanup = new CleanupSnapshot(sessionCopy);
                    sSession = null;
                    sGeneration++;
                    duration = 0;
                    expectedSdr = Float.NaN;
                    expectedBrightness = Float.NaN;
                } else {
                    expectedBrightness = sessionCopy.startBrightness;
                    expectedSdr = sessionCopy.startSdrBrightness;
                    duration = sessionCopy.durationMs;
                }
            }

            if (immediateCleanup != null) {
                safeLog("OnAodRamp CANCEL reason=" + invalidReason + " id=" + sessionCopy.id);
                cleanupIfOnHandlerElsePost(immediateCleanup, true);
                return;
            }

            Object dpc = sessionCopy.dpcRef.get();
            if (!isOnDpcHandlerThread(dpc)) {
                cancelExistingSessionOutsideLock("vsync_off_handler", true, true);
                return;
            }

            // A mode string containing "sdr" in any case picks the session's SDR start brightness
            // as the exponential reference.
            String mode = param.args[0] instanceof String ? (String) param.args[0] : "";
            boolean isSdrMode = mode.toLowerCase().contains("sdr");
            float rateStart = isSdrMode ? expectedSdr : expectedBrightness;
            float currentBrightness = param.args[1] instanceof Float ? (Float) param.args[1] : Float.NaN;
            float target = param.args[2] instanceof Float ? (Float) param.args[2] : Float.NaN;
            Object result = param.getResult();
            float original = result instanceof Float ? (Float) result : Float.NaN;
            // Only a missing, non-finite or non-positive native rate is replaced; a usable native
            // rate is left as returned.
            if (!Float.isFinite(original) || original <= 0f) {
                if (!isFinitePositive(target) || !isFinitePositive(currentBrightness)) {
                    cancelExistingSessionOutsideLock("vsync_invalid_target_or_current", true, true);
                    return;
                }

                // Example: reference 0.5, current 0.4, target 0.1 and duration 450 give |ln(0.2) ×
                // 1000 / 450 × 0.4| ≈ 1.43 per second.
                float computedRate = computeSmoothExpOrLinearRate(rateStart, currentBrightness,
                        target, duration);
                if (!isFinitePositive(computedRate)) {
                    cancelExistingSessionOutsideLock("vsync_invalid_computed_rate", true, true);
                    return;
                }
                param.setResult(computedRate);
            }
        } catch (Throwable t) {
            abortActiveSessionSafely("err_vsync_rate", t);
        }
    }

    // ====================================================================
    // DOZE 调制器 / 策略管理
    // ====================================================================

    private static void captureAndApplyDbcStrategy(Session session, Object dbc,
            Object dozeStrategy) {
        // Replaces the controller's mDisplayBrightnessStrategy with the doze strategy on every
        // call, while recording the original strategy only the first time for this session.
        if (session == null || dbc == null || dozeStrategy == null) return;
        boolean needsCapture;
        synchronized (LOCK) {
            needsCapture = !session.strategyCaptured;
        }
        // The field is read outside the lock and only committed if no other call captured first,
        // so the saved original is the strategy seen before the first swap.
        if (needsCapture) {
            Object orig = HookUtils.getField(dbc, "mDisplayBrightnessStrategy");
            synchronized (LOCK) {
                if (!session.strategyCaptured) {
                    session.strategyCaptured = true;
                    session.dbcRef = new WeakReference<>(dbc);
                    session.savedOrigStrategyRef = new WeakReference<>(orig);
                    session.appliedDozeStrategyRef = new WeakReference<>(dozeStrategy);
                }
            }
        }
        // Set on every call, even after capture, so a native change of the field during the
        // session is overwritten again.
        HookUtils.setField(dbc, "mDisplayBrightnessStrategy", dozeStrategy);
    }

    /**
     * Writes the session duration and the current elapsed-realtime timestamp into the rate
     * controller and its rate record and adds the doze modifier; the native values are snapshotted
     * only on the first call.
     */
    private static void captureAndArmNativeDozeModifier(Session session, Object rrc,
            int duration) {
        if (session == null || rrc == null) return;
        boolean needsSnapshot;
        synchronized (LOCK) {
            needsSnapshot = !session.rateCaptured;
        }

        // A missing rate record still lets the duration field be set, but then no timestamp or
        // modifier is applied.
        Object rr = HookUtils.getField(rrc, "mRateRecord");

        // Defaults used when the native fields cannot be read; they become the restore values.
        int origDozeMs = 450;
        long origDozeTimeMillis = 0L;
        boolean origHadDozeMod = false;

        if (needsSnapshot && rr != null) {
            Integer savedDozeDurationMs = getIntField(rrc, "mAnimationDurationDozeDimming");
            if (savedDozeDurationMs != null) {
                origDozeMs = savedDozeDurationMs;
            }
            origDozeTimeMillis = readRateRecordDozeTime(rr);
            origHadDozeMod = readRateRecordHasDozeMod(rr);
        }

        // 在锁外应用修改
        long appliedDozeTimeMillis = SystemClock.elapsedRealtime();
        HookUtils.setField(rrc, "mAnimationDurationDozeDimming", duration);
        if (rr != null) {
            invokeLongArg(rr, "setDozeDimmingTimeMills", appliedDozeTimeMillis);
            invokeIntArg(rr, "addRateModifier", RATE_MODIFIER_DOZE);
        }

        // The original values are kept from the first capture, while the applied values follow the
        // latest write so a restore compares with what was written last.
        synchronized (LOCK) {
            if (!session.rateCaptured) {
                session.rateCaptured = true;
                session.rrcRef = new WeakReference<>(rrc);
                session.origDurationDozeDimming = origDozeMs;
                session.origDozeTimeMillis = origDozeTimeMillis;
                session.origHadDozeMod = origHadDozeMod;
            }
            session.appliedDurationDozeDimming = duration;
            session.appliedDozeTimeMillis = appliedDozeTimeMillis;
        }
    }

    /**
     * Strategy first, then rate fields; each part restores only fields still holding what the
     * session wrote.
     */
    private static void restoreOwnedNativeState(CleanupSnapshot session) {
        if (session == null) return;
        restoreOwnedStrategyState(session);
        restoreOwnedRateState(session);
    }

    private static void restoreOwnedStrategyState(CleanupSnapshot session) {
        if (session == null) return;
        Object dpc = session.dpcRef != null ? session.dpcRef.get() : null;
        // 若当前不在 dpc handler 线程，跳过恢复(由 post 路径处理)
        if (dpc != null && !isOnDpcHandlerThread(dpc)) return;
        // Nothing was swapped if the DBC hook never captured a strategy.
        if (!session.strategyCaptured) {
            return;
        }
        Object currentDbc = session.dbcRef != null ? session.dbcRef.get() : null;
        Object appliedStrategy = session.appliedDozeStrategyRef != null
                ? session.appliedDozeStrategyRef.get() : null;
        Object origStrategy = session.savedOrigStrategyRef != null
                ? session.savedOrigStrategyRef.get() : null;
        try {
            // Restores only when the field still holds the session's doze strategy, so a strategy
            // set by native code since the swap is left in place.
            if (currentDbc != null && appliedStrategy != null
                    && HookUtils.getField(currentDbc, "mDisplayBrightnessStrategy") == appliedStrategy
                    && origStrategy != null) {
                HookUtils.setField(currentDbc, "mDisplayBrightnessStrategy", origStrategy);
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Restores the duration only if it still equals the applied value, and the timestamp plus
     * modifier only if the record still holds the applied timestamp; newer native writes are kept.
     */
    private static void restoreOwnedRateState(CleanupSnapshot session) {
        if (session == null) return;
        Object dpc = session.dpcRef != null ? session.dpcRef.get() : null;
        // Skipped off the controller's handler; the posting cleanup path runs it again on the
        // handler.
        if (dpc != null && !isOnDpcHandlerThread(dpc)) return;
        if (!session.rateCaptured) {
            return;
        }
        Object rrc = session.rrcRef != null ? session.rrcRef.get() : null;
        if (rrc == null) return;
        try {
            Integer currentDozeDurationMs = getIntField(rrc, "mAnimationDurationDozeDimming");
            if (currentDozeDurationMs != null && currentDozeDurationMs == session.appliedDurationDozeDimming) {
                HookUtils.setField(rrc, "mAnimationDurationDozeDimming", session.origDurationDozeDimming);
            }
            Object rr = HookUtils.getField(rrc, "mRateRecord");
            if (rr != null) {
                long currentDozeTimeMillis = readRateRecordDozeTime(rr);
                if (currentDozeTimeMillis == session.appliedDozeTimeMillis) {
                    invokeLongArg(rr, "setDozeDimmingTimeMills", session.origDozeTimeMillis);
                    // The doze modifier is cleared only when the record did not already carry it
                    // before the first arm.
                    if (!session.origHadDozeMod) {
                        invokeIntArg(rr, "clearRateModifier", RATE_MODIFIER_DOZE);
                    }
                }
            }
        } catch (Throwable ignored) {
        }
    }

    /**
     * Immutable copy of a session's cleanup data, taken under the lock just before sSession is
     * cleared, so restores can run later on the handler without touching the lock.
     */
    private static final class CleanupSnapshot {
        final WeakReference<Object> dpcRef;
        final WeakReference<Handler> handlerRef;
        final Runnable timeoutTask;
        final boolean strategyCaptured;
        final WeakReference<Object> dbcRef;
        final WeakReference<Object> savedOrigStrategyRef;
        final WeakReference<Object> appliedDozeStrategyRef;
        final boolean rateCaptured;
        final WeakReference<Object> rrcRef;
        final int origDurationDozeDimming;
        final int appliedDurationDozeDimming;
        final long origDozeTimeMillis;
        final long appliedDozeTimeMillis;
        final boolean origHadDozeMod;

        CleanupSnapshot(Session session) {
            dpcRef = session.dpcRef;
            handlerRef = session.handlerRef;
            timeoutTask = session.timeoutTask;
            strategyCaptured = session.strategyCaptured;
            dbcRef = session.dbcRef;
            savedOrigStrategyRef = session.savedOrigStrategyRef;
            appliedDozeStrategyRef = session.appliedDozeStrategyRef;
            rateCaptured = session.rateCaptured;
            rrcRef = session.rrcRef;
            origDurationDozeDimming = session.origDurationDozeDimming;
            appliedDurationDozeDimming = session.appliedDurationDozeDimming;
            origDozeTimeMillis = session.origDozeTimeMillis;
            appliedDozeTimeMillis = session.appliedDozeTimeMillis;
            origHadDozeMod = session.origHadDozeMod;
        }
    }

    /**
     * Removes the pending timeout at once, then posts the native restore and a power-state update
     * to the session handler, falling back to the controller's mHandler; with no handler, nothing
     * is restored.
     */
    private static void postCleanupAndReevaluate(CleanupSnapshot session) {
        if (session == null) return;
        Handler handler = session.handlerRef != null ? session.handlerRef.get() : null;
        if (handler == null) {
            Object dpc = session.dpcRef != null ? session.dpcRef.get() : null;
            handler = getHandler(dpc);
        }
        if (handler == null) return;
        safeRemoveCallbacks(handler, session.timeoutTask);
        try {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    try {
                        restoreOwnedNativeState(session);
                        Object dpc = session.dpcRef != null ? session.dpcRef.get() : null;
                        requestDpcUpdate(dpc);
                    } catch (Throwable ignored) {
                    }
                }
            });
        } catch (Throwable ignored) {
        }
    }

    /**
     * On the controller's handler, it removes the timeout and restores at once, and the optional
     * power-state update is posted so it runs after the current hooked call returns; from any
     * other thread everything is posted.
     */
    private static void cleanupIfOnHandlerElsePost(CleanupSnapshot session,
            boolean reevaluatePower) {
        if (session == null) return;
        Object dpc = session.dpcRef != null ? session.dpcRef.get() : null;
        Handler captureHandler = session.handlerRef != null ? session.handlerRef.get() : null;
        if (captureHandler == null) {
            captureHandler = getHandler(dpc);
        }
        if (captureHandler != null && captureHandler.getLooper() != null
                && Looper.myLooper() == captureHandler.getLooper()) {
            // 当前线程是 dpc handler 线程：恢复 + 请求更新
            safeRemoveCallbacks(captureHandler, session.timeoutTask);
            restoreOwnedNativeState(session);
            if (reevaluatePower) {
                try {
                    captureHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                requestDpcUpdate(dpc);
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                } catch (Throwable ignored) {
                }
            }
        } else {
            // 不在 dpc 线程：post 到 handler 恢复状态并重新评估
            postCleanupAndReevaluate(session);
        }
    }

    /**
     * Cancels whatever session is live, optionally marking its sleep token consumed, closes the
     * ColorFade window and runs cleanup; with no live session it does nothing.
     */
    private static void cancelExistingSessionOutsideLock(String reason, boolean markConsumed,
            boolean reevaluatePower) {
        long sessionId = -1L;
        CleanupSnapshot immediateCleanup = null;
        synchronized (LOCK) {
            if (sSession != null) {
                sSession.cancelled = true;
                sSession.cancelReason = reason;
                sSession.phase = Phase.CANCELLED;
                sessionId = sSession.id;
                if (markConsumed && sSession.sleepTokenMs > 0L) {
                    sConsumedSleepAtMs = sSession.sleepTokenMs;
                }
                immediateCleanup = new CleanupSnapshot(sSession);
                sSession = null;
                sGeneration++;
                sHandoffSuppressColorFadeUntilMs = -1L;
            }
        }
        if (immediateCleanup != null) {
            safeLog("OnAodRamp CANCEL reason=" + reason + " id=" + sessionId);
            cleanupIfOnHandlerElsePost(immediateCleanup, reevaluatePower);
        }
    }

    /**
     * Cancels the session only if its id still matches, in any phase, and returns its snapshot for
     * the caller to restore; a null return means someone else already removed it.
     */
    private static CleanupSnapshot abortCompletingIfPresent(long sessionId,
            String reason) {
        synchronized (LOCK) {
            if (sSession == null || sSession.id != sessionId) return null;
            sSession.cancelled = true;
            sSession.cancelReason = reason;
            sSession.phase = Phase.CANCELLED;
            if (sSession.sleepTokenMs > 0L) {
                sConsumedSleepAtMs = sSession.sleepTokenMs;
            }
            CleanupSnapshot snap = new CleanupSnapshot(sSession);
            sSession = null;
            sGeneration++;
            sHandoffSuppressColorFadeUntilMs = -1L;
            return snap;
        }
    }

    /**
     * Used by every hook's catch block; it logs the error and cancels with the token marked
     * consumed, so no further ramp starts for that sleep.
     */
    private static void abortActiveSessionSafely(String reason, Throwable t) {
        try {
            safeLog("OnAodRamp ERROR " + reason + ": " + t);
            cancelExistingSessionOutsideLock(reason, true, true);
        } catch (Throwable ignored) {
        }
    }

    /**
     * The fence holds only if the same non-cancelled session still owns the generation captured at
     * COMPLETING, the environment is valid and the power request policy is OFF or DOZE.
     */
    private static boolean isFenceBroken(Session session, long generation, Object dpc) {
        synchronized (LOCK) {
            if (sSession == null || sSession.id != session.id
                    || sSession.cancelled
                    || sSession.generation != generation
                    || sGeneration != generation) {
                return true;
            }
        }
        // Environment and policy are read outside the lock, after the session check.
        if (!readEnvSnapshotSafe().isValidForRamp()) return true;
        if (dpc != null) {
            Object pr = HookUtils.getField(dpc, "mPowerRequest");
            int policy = getPolicyFromRequest(pr, -1);
            // With no controller the policy is not checked.
            if (policy != POLICY_OFF && policy != POLICY_DOZE) return true;
        }
        return false;
    }

    /**
     * The final animator write: it is skipped off the handler, when the animator already stopped
     * or when the fence broke since the caller last checked.
     */
    private static void snapAnimatorWithFence(Object dpc, float endpointTarget,
            float endpointSdr, Session session, long generation) {
        if (dpc == null || !isFinitePositive(endpointTarget) || !isFinitePositive(endpointSdr)) {
            return;
        }
        // finalWrite 必须在 dpc handler 线程执行；不要 post -- 直接验证或中止
        if (!isOnDpcHandlerThread(dpc)) {
            return;
        }
        Object animator = HookUtils.getField(dpc, "mScreenBrightnessRampAnimator");
        if (animator == null) return;
        // 仅当 animator 仍在动画时写穿；若 animator 已自然到达目标则不重写
        Object running = invokeNoArg(animator, "isAnimating");
        // A stopped animator already reached its target, so nothing is rewritten.
        if (!Boolean.TRUE.equals(running)) {
            return;
        }
        // 写入前验证栅栏状态（重新检查期间可能已变更）
        if (isFenceBroken(session, generation, dpc)) {
            return;
        }
        try {
            Method m = findMethod(animator.getClass(), "animateTo",
                    float.class, float.class, float.class, boolean.class, float.class);
            if (m != null) {
                // Rate 0f is passed here, where the retarget path passes a computed rate.
                m.invoke(animator, endpointTarget, endpointSdr, 0f, true, -1f);
            }
        } catch (Throwable t) {
            safeLog("OnAodRamp snapAnimatorWithFence error: " + t);
        }
    }

    // ====================================================================
    // 预检辅助函数
    // ====================================================================

    private static boolean hasNativeArmedWaitsOrBlockers(Object dpc) {
        // True when any native screen-off or screen-on wait, pending unblocker or started
        // ColorFade-off animation exists; a session then does not start.
        if (Boolean.TRUE.equals(HookUtils.getField(dpc, "mPendingScreenOff"))) return true;
        Object colorFadeOff = HookUtils.getField(dpc, "mColorFadeOffAnimator");
        if (colorFadeOff != null
                && Boolean.TRUE.equals(invokeNoArg(colorFadeOff, "isStarted"))) return true;
        Object impl = HookUtils.getField(dpc, "mDisplayPowerControllerImpl");
        if (impl != null) {
            if (Boolean.TRUE.equals(HookUtils.getField(impl, "mWaitingScreenOffAnimator"))
                    || Boolean.TRUE.equals(invokeNoArg(impl, "isWaitingScreenOffAnimator"))) {
                return true;
            }
        }
        if (HookUtils.getField(dpc, "mPendingScreenOffUnblocker") != null
                || HookUtils.getField(dpc, "mPendingScreenOnUnblocker") != null
                || HookUtils.getField(dpc, "mPendingScreenOnUnblockerByDisplayOffload") != null) {
            return true;
        }
        if (Boolean.TRUE.equals(HookUtils.getField(dpc, "mWaitingForScreenOnFromDozeReady"))) return true;
        return false;
    }

    /**
     * True for a boost request, a finite positive screenBrightnessOverride, or a DBC reporting an
     * applied override strategy; a null request checks only the DBC.
     */
    private static boolean hasActiveNonSleepRequestOverride(Object dbc, Object powerRequest) {
        if (powerRequest != null) {
            if (Boolean.TRUE.equals(HookUtils.getField(powerRequest, "boostScreenBrightness"))) return true;
            float overrideBrightness = getFloatField(powerRequest, "screenBrightnessOverride", Float.NaN);
            if (isFinitePositive(overrideBrightness)) return true;
        }
        if (dbc != null && Boolean.TRUE.equals(invokeNoArg(dbc, "isAppliedOverrideStrategy"))) return true;
        return false;
    }

    /**
     * The strategy names cover overrides that are visible only in the result, and the request
     * check covers the rest.
     */
    private static boolean isLegitimateNonSleepOverride(String strategyName, Object dbc,
            Object powerRequest) {
        if (BOOST_STRATEGY_NAME.equals(strategyName)
                || OVERRIDE_STRATEGY_NAME.equals(strategyName)
                || TEMPORARY_STRATEGY_NAME.equals(strategyName)) return true;
        if (FOLLOWER_STRATEGY_NAME.equals(strategyName)) return true;
        return hasActiveNonSleepRequestOverride(dbc, powerRequest);
    }

    /**
     * Intersects the controller's current brightness range with the doze min/max in legacy mode;
     * returns null when no positive range can be read or the intersection is empty.
     */
    private static Bounds readIntersectionBounds(Object dpc, Object dbc,
            boolean fullMode) {
        if (dpc == null) return null;
        float minB = Float.NaN;
        float maxB = Float.NaN;
        Object rbc = HookUtils.getField(dpc, "mBrightnessRangeController");
        if (rbc != null) {
            Object minValue = invokeNoArg(rbc, "getCurrentBrightnessMin");
            Object maxValue = invokeNoArg(rbc, "getCurrentBrightnessMax");
            if (minValue instanceof Float) minB = (Float) minValue;
            if (maxValue instanceof Float) maxB = (Float) maxValue;
        }
        // Controller fields are the fallback for each bound that the range controller did not give
        // as positive.
        if (!isFinitePositive(minB)) minB = getFloatField(dpc, "mScreenBrightnessRangeMinimum", Float.NaN);
        if (!isFinitePositive(maxB)) maxB = getFloatField(dpc, "mScreenBrightnessRangeMaximum", Float.NaN);

        // Example: min 0.01 and max 0.0 give null, and so does a missing max.
        if (!isFinitePositive(minB) || !isFinitePositive(maxB) || maxB < minB) return null;

        // Full AOD mode uses the plain range; legacy mode narrows it, e.g. range [0.01, 1.0] with
        // doze [0.05, 0.3] becomes [0.05, 0.3].
        if (!fullMode && dbc != null) {
            Object dozeStrategy = invokeNoArg(dbc, "getDozeBrightnessStrategy");
            Object stub = dozeStrategy != null ? invokeNoArg(dozeStrategy, "getStrategyStub") : null;
            if (stub != null) {
                float dozeMin = getFloatField(stub, "mMinDozeBrightnessFloat", Float.NaN);
                float dozeMax = getFloatField(stub, "mMaxDozeBrightnessFloat", Float.NaN);
                // Only positive doze values narrow the range; when both are unreadable (NaN), the
                // plain range is returned below.
                if (Float.isFinite(dozeMin) || Float.isFinite(dozeMax)) {
                    if (isFinitePositive(dozeMin)) {
                        minB = Math.max(minB, dozeMin);
                    }
                    if (isFinitePositive(dozeMax)) {
                        maxB = Math.min(maxB, dozeMax);
                    }
                    if (minB > maxB) return null;
                    return new Bounds(minB, maxB);
                }
            }
        }
        return new Bounds(minB, maxB);
    }

    /**
     * Inclusive bounds, both positive and min <= max as built by readIntersectionBounds.
     */
    private static final class Bounds {
        final float min;
        final float max;

        Bounds(float min, float max) {
            this.min = min;
            this.max = max;
        }
    }

    /**
     * Non-positive or non-finite input gives NaN rather than the minimum, so callers treat it as
     * unknown: 0.5 in [0.05, 0.3] gives 0.3, 0.01 gives 0.05, 0 gives NaN.
     */
    private static float clampStrict(float value, Bounds bounds) {
        if (!isFinitePositive(value) || bounds == null) return Float.NaN;
        return Math.max(bounds.min, Math.min(bounds.max, value));
    }

    /**
     * Prefers the power state's rendered brightness and falls back to the DBC's current
     * brightness; NaN when neither is positive.
     */
    private static float resolveCurrentBrightness(Object dpc, Object powerState) {
        Object currentValue = invokeNoArg(powerState, "getScreenBrightness");
        if (currentValue instanceof Float && isFinitePositive((Float) currentValue)) {
            return (Float) currentValue;
        }
        Object dbcValue = invokeNoArg(HookUtils.getField(dpc, "mDisplayBrightnessController"),
                "getCurrentBrightness");
        if (dbcValue instanceof Float && isFinitePositive((Float) dbcValue)) {
            return (Float) dbcValue;
        }
        return Float.NaN;
    }

    /**
     * NaN when the power state or its method is missing, the call throws, or the value is not
     * positive.
     */
    private static float resolveCurrentSdrBrightness(Object powerState) {
        if (powerState == null) return Float.NaN;
        Method m = findMethod(powerState.getClass(), "getSdrScreenBrightness");
        if (m != null) {
            try {
                Object v = m.invoke(powerState);
                if (v instanceof Float && isFinitePositive((Float) v)) {
                    return (Float) v;
                }
            } catch (Throwable ignored) {
            }
        }
        return Float.NaN;
    }

    /**
     * Tries the getter, then the field; a throw or a non-Boolean value gives null, which
     * resolveNativeAodEndpoint treats as an unknown mode.
     */
    private static Boolean readFullAodMode(Object stub) {
        if (stub == null) return null;
        Method m = findMethod(stub.getClass(), "getFullAodState");
        if (m != null) {
            try {
                Object value = m.invoke(stub);
                if (value instanceof Boolean) return (Boolean) value;
            } catch (Throwable t) {
                return null;
            }
        }
        Field f = findField(stub.getClass(), "mIsFullAod");
        if (f != null) {
            try {
                Object value = f.get(stub);
                if (value instanceof Boolean) return (Boolean) value;
            } catch (Throwable t) {
                return null;
            }
        }
        return null;
    }

    /**
     * Tries the stub's getter, then the doze auto-brightness controller's getDozeBrightness; null
     * means unknown, while a returned NaN is passed on as no auto value.
     */
    private static Float readNativeAutoDozeBrightness(Object stub) {
        if (stub == null) return null;
        Method m = findMethod(stub.getClass(), "getAodScreenBrightness");
        if (m != null) {
            try {
                Object value = m.invoke(stub);
                if (value instanceof Float) return (Float) value;
            } catch (Throwable t) {
                return null;
            }
        }
        Object autoDozeBrightnessController = HookUtils.getField(stub, "mDozeAutoBrightnessController");
        if (autoDozeBrightnessController != null) {
            Method m2 = findMethod(autoDozeBrightnessController.getClass(), "getDozeBrightness");
            if (m2 != null) {
                try {
                    Object value = m2.invoke(autoDozeBrightnessController);
                    if (value instanceof Float) return (Float) value;
                } catch (Throwable t) {
                    return null;
                }
            }
        }
        return null;
    }

    /**
     * Resolves the brightness native AOD would use and tags its source; null means unknown, and
     * every caller cancels, refuses or falls back on null.
     */
    private static EndpointResolution resolveNativeAodEndpoint(Object dbc, Object powerRequest) {
        if (dbc == null || powerRequest == null) return null;
        Object strategy = invokeNoArg(dbc, "getDozeBrightnessStrategy");
        if (strategy == null) return null;
        Object stub = invokeNoArg(strategy, "getStrategyStub");
        if (stub == null) return null;

        Boolean fullAodValue = readFullAodMode(stub);
        if (fullAodValue == null) return null;
        boolean fullMode = fullAodValue;
        // Full mode: a non-NaN auto value must be positive or the result is null; a NaN auto value
        // falls back to the last doze brightness and then the doze minimum.
        if (fullMode) {
            Float autoValue = readNativeAutoDozeBrightness(stub);
            if (autoValue == null) return null;
            float autoB = autoValue;
            if (!Float.isNaN(autoB)) {
                return isFinitePositive(autoB)
                        ? new EndpointResolution(true, autoB, "nativeAuto") : null;
            }
            float lastB = getFloatField(stub, "mLastDozeBrightness", Float.NaN);
            if (isFinitePositive(lastB)) return new EndpointResolution(true, lastB, "nativeLast");
            float minB = getFloatField(stub, "mMinDozeBrightnessFloat", Float.NaN);
            return isFinitePositive(minB) ? new EndpointResolution(true, minB, "nativeMin") : null;
        }

        // Legacy mode: the stub's own clampDozeBrightness is applied to the request's
        // dozeScreenBrightness, which is NaN when missing.
        Method m = findMethod(stub.getClass(), "clampDozeBrightness", float.class);
        if (m == null) return null;
        float reqB = getFloatField(powerRequest, "dozeScreenBrightness", Float.NaN);
        try {
            Object r = m.invoke(stub, reqB);
            if (!(r instanceof Float)) return null;
            float clamped = (Float) r;
            if (!isFinitePositive(clamped)) return null;
            // The source only labels logs: a NaN request is reported as last or min depending on
            // whether a positive last doze brightness exists.
            String src = !Float.isNaN(reqB) ? "nativeClampedRequest"
                    : isFinitePositive(getFloatField(stub, "mLastDozeBrightness", Float.NaN))
                            ? "nativeLast" : "nativeMin";
            return new EndpointResolution(false, clamped, src);
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Computes a ramp rate per second for a duration in milliseconds; NaN means invalid input or
     * an unusable result, and callers then cancel or skip.
     */
    private static float computeSmoothExpOrLinearRate(float start, float current, float target,
            int durationMs) {
        if (!isFinitePositive(start) || !isFinitePositive(current)
                || !isFinitePositive(target) || durationMs <= 0) {
            return Float.NaN;
        }
        // Already at the target it still returns a positive rate: current 0.3 gives 0.03, current
        // 0.05 gives the 0.01 floor.
        if (Math.abs(current - target) <= 1.0e-6f) {
            return Math.max(0.01f, current / 10.0f);
        }

        // The 0.06 s floor only affects the linear fallback.
        double durationS = Math.max(0.06, durationMs / 1000.0);
        // While falling toward a lower target, the rate scales with current brightness by the log
        // ratio of target to start over the duration: start 0.5, target 0.1, current 0.4, 450 ms
        // gives about 1.43.
        if (target < start && current > target) {
            double expRate = Math.abs(
                    (Math.log((double) target / start) * 1000.0 / durationMs) * current);
            if (Double.isFinite(expRate) && expRate > 0d) {
                return (float) expRate;
            }
        }

        // Otherwise the rate is the distance over the duration: current 0.2, target 0.4, 300 ms
        // gives 0.2 / 0.3 ≈ 0.67.
        double linearRate = Math.abs((double) current - target) / durationS;
        return Double.isFinite(linearRate) && linearRate > 0d ? (float) linearRate : Float.NaN;
    }

    // ====================================================================
    // DisplayBrightnessState 构建（基于 Builder.from）
    // ====================================================================

    private static Object buildDozeDisplayBrightnessStateFrom(Object baseResult,
            float brightness, boolean resetHdrBrightness) {
        // Copies the native result through its nested Builder's static from(state) and changes
        // only brightness, optional HDR brightness, reason, strategy name and slow-change flag;
        // any failure returns null and the caller cancels.
        if (baseResult == null) return null;
        try {
            Class<?> stateClass = baseResult.getClass();
            // The Builder is loaded as a nested class of the result's own runtime class, with that
            // class's loader.
            String builderName = stateClass.getName() + "$Builder";
            Class<?> builderClass = Class.forName(builderName, false,
                    stateClass.getClassLoader());
            Method fromMethod = builderClass.getMethod("from", stateClass);
            Object builder = fromMethod.invoke(null, baseResult);
            if (builder == null) return null;

            // Each setter is skipped silently when missing, so the built state keeps the copied
            // value for that field.
            invokeFloatArg(builder, "setBrightness", brightness);
            if (resetHdrBrightness) {
                invokeFloatArg(builder, "setHdrBrightness", -1f);
            }
            applyDozeBrightnessReasonPreservingModifier(builder, baseResult);
            invokeStringArg(builder, "setDisplayBrightnessStrategyName",
                    DOZE_STRATEGY_NAME);
            invokeBooleanArg(builder, "setIsSlowChange", true);
            return invokeNoArg(builder, "build");
        } catch (Throwable t) {
            safeLog("OnAodRamp buildDisplayBrightnessState(from) failed: " + t);
            return null;
        }
    }

    private static void applyDozeBrightnessReasonPreservingModifier(Object builder,
            Object baseResult) {
        // Builds a new reason object with REASON_DOZE through its int constructor and re-adds the
        // original modifier when it is non-zero; if that path fails, the int setter is tried
        // instead.
        try {
            Object reason = invokeNoArg(baseResult, "getBrightnessReason");
            if (reason != null) {
                Method getModMethod = findMethod(reason.getClass(), "getModifier");
                int modifier = 0;
                if (getModMethod != null) {
                    Object modValue = getModMethod.invoke(reason);
                    if (modValue instanceof Integer) modifier = (Integer) modValue;
                }
                Method setM = findMethod(builder.getClass(), "setBrightnessReason",
                        reason.getClass());
                if (setM != null) {
                    // Requires a declared int constructor on the reason class; a missing one
                    // throws into the fallback below.
                    Constructor<?> ctor = reason.getClass().getDeclaredConstructor(int.class);
                    ctor.setAccessible(true);
                    Object newReason = ctor.newInstance(REASON_DOZE);
                    if (modifier != 0) {
                        invokeIntArg(newReason, "addModifier", modifier);
                    }
                    setM.invoke(builder, newReason);
                    return;
                }
            }
        } catch (Throwable ignored) {
        }
        // If the builder has no int overload either, the reason copied by from() is kept.
        invokeIntArg(builder, "setBrightnessReason", REASON_DOZE);
    }

    /**
     * Only the Builder class and its static from(DisplayBrightnessState) decide the result; the
     * other lookups return null rather than throw, so they do not change it.
     */
    private static boolean hasDisplayBrightnessStateBuilder(ClassLoader cl) {
        try {
            Class<?> stateClass = Class.forName(
                    "com.android.server.display.DisplayBrightnessState", false, cl);
            Class<?> builderClass = Class.forName(
                    "com.android.server.display.DisplayBrightnessState$Builder",
                    false, cl);
            builderClass.getMethod("from", stateClass);
            findMethod(builderClass, "setBrightness", float.class);
            findMethod(builderClass, "setDisplayBrightnessStrategyName", String.class);
            findMethod(builderClass, "setIsSlowChange", boolean.class);
            findMethod(builderClass, "build");
            return true;
        } catch (Throwable t) {
            return false;
        }
    }

    /**
     * Requires the rate record plus every member the arm and restore paths call on it, so a
     * session never starts without the means to undo its rate changes.
     */
    private static boolean hasRampRateCapabilities(Object rrc) {
        if (rrc == null) return false;
        Object rr = HookUtils.getField(rrc, "mRateRecord");
        if (rr == null) return false;
        if (findField(rrc.getClass(), "mAnimationDurationDozeDimming") == null) return false;
        if (findMethod(rr.getClass(), "setDozeDimmingTimeMills", long.class) == null) return false;
        if (findMethod(rr.getClass(), "addRateModifier", int.class) == null) return false;
        if (findMethod(rr.getClass(), "clearRateModifier", int.class) == null) return false;
        return true;
    }

    /**
     * The retarget and snap paths call both methods, so both must exist before a session starts.
     */
    private static boolean hasAnimatorCapabilities(Object dpc) {
        Object animator = HookUtils.getField(dpc, "mScreenBrightnessRampAnimator");
        if (animator == null) return false;
        if (findMethod(animator.getClass(), "isAnimating") == null) return false;
        if (findMethod(animator.getClass(), "animateTo",
                float.class, float.class, float.class, boolean.class, float.class) == null) return false;
        return true;
    }

    // ====================================================================
    // 主屏/次屏组件引用注册
    // ====================================================================

    private static void registerPrimaryRefsOutsideLock(Object dpc) {
        // Fields are read before taking the lock; the controller reference is always replaced,
        // while each component reference is replaced only when read as non-null, so an older one
        // survives a failed read.
        if (dpc == null) return;

        Object dbc = HookUtils.getField(dpc, "mDisplayBrightnessController");
        Object powerState = HookUtils.getField(dpc, "mPowerState");
        Object impl = HookUtils.getField(dpc, "mDisplayPowerControllerImpl");
        Object rrc = impl != null ? HookUtils.getField(impl, "mRampRateController") : null;

        synchronized (LOCK) {
            sPrimaryDpcRef = new WeakReference<>(dpc);
            if (dbc != null) sPrimaryDbcRef = new WeakReference<>(dbc);
            if (powerState != null) sPrimaryPowerStateRef = new WeakReference<>(powerState);
            if (impl != null) sPrimaryDpcImplRef = new WeakReference<>(impl);
            if (rrc != null) sPrimaryRampRateRef = new WeakReference<>(rrc);
        }
    }

    /**
     * Records all components of a non-primary controller so later strict checks can tell them from
     * display 0.
     */
    private static void recordSecondaryComponentsOutsideLock(Object dpc) {
        if (dpc == null) return;
        Object ps = HookUtils.getField(dpc, "mPowerState");
        Object dbc = HookUtils.getField(dpc, "mDisplayBrightnessController");
        Object impl = HookUtils.getField(dpc, "mDisplayPowerControllerImpl");
        Object rrc = impl != null ? HookUtils.getField(impl, "mRampRateController") : null;
        synchronized (LOCK) {
            // The set is backed by a WeakHashMap, so entries drop out once their objects are
            // collected.
            sSecondaryComponents.add(dpc);
            if (ps != null) sSecondaryComponents.add(ps);
            if (dbc != null) sSecondaryComponents.add(dbc);
            if (impl != null) sSecondaryComponents.add(impl);
            if (rrc != null) sSecondaryComponents.add(rrc);
        }
    }

    /**
     * Order: the object's own mDisplayId, then membership of the secondary set (reported as 1 for
     * any non-primary display), then identity with a primary reference (0); anything else gives
     * null.
     */
    private static Integer resolveDisplayIdStrict(Object component) {
        if (component == null) return null;
        Integer direct = getIntField(component, "mDisplayId");
        if (direct != null) return direct;
        synchronized (LOCK) {
            if (sSecondaryComponents.contains(component)) return 1;
            if (component == sPrimaryDpcRef.get() || component == sPrimaryDbcRef.get()
                    || component == sPrimaryPowerStateRef.get()
                    || component == sPrimaryDpcImplRef.get()
                    || component == sPrimaryRampRateRef.get()) {
                return 0;
            }
            return null;
        }
    }

    /**
     * Pure identity check against the current primary references; an unregistered object gives
     * false.
     */
    private static boolean isKnownPrimaryComponent(Object component) {
        if (component == null) return false;
        synchronized (LOCK) {
            return component == sPrimaryDpcRef.get()
                    || component == sPrimaryDbcRef.get()
                    || component == sPrimaryPowerStateRef.get()
                    || component == sPrimaryDpcImplRef.get()
                    || component == sPrimaryRampRateRef.get();
        }
    }

    /**
     * Known references answer first; otherwise the controller's impl decides by its mDisplayId,
     * and a display-0 result is cached as the new primary impl and rate controller.
     */
    private static boolean isPrimaryRampRateController(Object rrc) {
        if (rrc == null) return false;
        synchronized (LOCK) {
            if (rrc == sPrimaryRampRateRef.get()) return true;
            if (sSecondaryComponents.contains(rrc)) return false;
        }
        Object impl = HookUtils.getField(rrc, "mDisplayPowerControllerImpl");
        if (impl != null) {
            Integer displayId = getIntField(impl, "mDisplayId");
            if (displayId != null) {
                if (displayId == 0) {
                    synchronized (LOCK) {
                        sPrimaryDpcImplRef = new WeakReference<>(impl);
                        sPrimaryRampRateRef = new WeakReference<>(rrc);
                        return true;
                    }
                }
                return false;
            }
        }
        return false;
    }

    // ====================================================================
    // 环境快照（从 StateCoordinator 读取）
    // ====================================================================

    private static final class EnvSnapshot {
        /**
         * Point-in-time copy of the state StateCoordinator reports, plus the uptime of the read,
         * so each decision uses one consistent set of values.
         */
        final boolean propEnabled;
        final boolean aodPolicyActive;
        final boolean fullScreenAod;
        final boolean asleep;
        final long sleepTokenMs;
        final long nowUptimeMs;

        EnvSnapshot(boolean propEnabled, boolean aodPolicyActive, boolean fullScreenAod,
                boolean asleep, long sleepTokenMs, long nowUptimeMs) {
            this.propEnabled = propEnabled;
            this.aodPolicyActive = aodPolicyActive;
            this.fullScreenAod = fullScreenAod;
            this.asleep = asleep;
            this.sleepTokenMs = sleepTokenMs;
            this.nowUptimeMs = nowUptimeMs;
        }

        /**
         * All five conditions must hold: enabled, AOD policy active, not full-screen AOD, asleep
         * and a positive sleep token.
         */
        boolean isValidForRamp() {
            return propEnabled && aodPolicyActive && !fullScreenAod && asleep
                    && sleepTokenMs > 0L;
        }
    }

    /**
     * Uptime is read before the StateCoordinator fields; any throw while reading them turns
     * propEnabled off so isValidForRamp returns false.
     */
    private static EnvSnapshot readEnvSnapshotSafe() {
        boolean propEnabled = readPropEnabledSafe();
        boolean aodPolicyActive = false;
        boolean fullScreenAod = false;
        boolean asleep = false;
        long sleepTokenMs = 0L;
        long nowUptimeMs = SystemClock.uptimeMillis();
        try {
            aodPolicyActive = StateCoordinator.isAodPolicyActiveFast();
            fullScreenAod = StateCoordinator.isFullScreenAodFast();
            asleep = StateCoordinator.sAsleep;
            sleepTokenMs = StateCoordinator.sSleepAtMs;
        } catch (Throwable ignored) {
            propEnabled = false;
        }
        return new EnvSnapshot(propEnabled, aodPolicyActive, fullScreenAod, asleep,
                sleepTokenMs, nowUptimeMs);
    }

    // ====================================================================
    // 系统属性读取
    // ====================================================================

    private static boolean readPropEnabledSafe() {
        // Parses the property with an empty default; any reflection failure gives false.
        try {
            Method get = sSystemPropertiesGetMethod;
            if (!sSystemPropertiesResolved) {
                Class<?> cls = Class.forName("android.os.SystemProperties");
                get = cls.getMethod("get", String.class, String.class);
                sSystemPropertiesGetMethod = get;
                sSystemPropertiesResolved = true;
            }
            if (get == null) return false;
            Object v = get.invoke(null, PROP_ENABLED, "");
            if (!(v instanceof String)) return false;
            String value = ((String) v).trim();
            // Disabling values are checked first; an empty value, including an unset property,
            // enables the ramp.
            if ("0".equals(value) || "false".equalsIgnoreCase(value)
                    || "off".equalsIgnoreCase(value)) return false;
            if (value.isEmpty() || "1".equals(value)
                    || "true".equalsIgnoreCase(value) || "on".equalsIgnoreCase(value)) return true;
            // Unrecognised values, for example "yes", disable the ramp.
            return false;
        } catch (Throwable t) {
            return false;
        }
    }

    // ====================================================================
    // DPC 引用 / handler
    // ====================================================================

    private static Handler getHandler(Object dpc) {
        // Null for a null controller or an mHandler that is not a Handler.
        if (dpc == null) return null;
        Object hdl = HookUtils.getField(dpc, "mHandler");
        return hdl instanceof Handler ? (Handler) hdl : null;
    }

    /**
     * Runs the update directly on the controller's handler thread and posts it from any other
     * thread; with no handler nothing happens.
     */
    private static void requestDpcUpdate(Object dpc) {
        if (dpc == null) return;
        if (!isOnDpcHandlerThread(dpc)) {
            Handler handler = getHandler(dpc);
            if (handler != null) {
                try {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            try {
                                requestDpcUpdateOnHandler(dpc);
                            } catch (Throwable ignored) {
                            }
                        }
                    });
                } catch (Throwable ignored) {
                }
            }
            return;
        }
        requestDpcUpdateOnHandler(dpc);
    }

    /**
     * Prefers sendUpdatePowerState; if that is missing or throws, the impl's updateBrightness is
     * tried.
     */
    private static void requestDpcUpdateOnHandler(Object dpc) {
        if (dpc == null) return;
        Method m = findMethod(dpc.getClass(), "sendUpdatePowerState");
        if (m != null) {
            try {
                m.invoke(dpc);
                return;
            } catch (Throwable ignored) {
            }
        }
        Object impl = HookUtils.getField(dpc, "mDisplayPowerControllerImpl");
        if (impl != null) {
            invokeNoArg(impl, "updateBrightness");
        }
    }

    // ====================================================================
    // DBC 策略检查
    // ====================================================================

    private static String readStrategyName(Object dbcResult) {
        // Null when the state has no readable strategy name; a null name matches none of the
        // override names.
        Object sn = invokeNoArg(dbcResult, "getDisplayBrightnessStrategyName");
        return sn instanceof String ? (String) sn : null;
    }

    /**
     * NaN when the brightness cannot be read as a Float.
     */
    private static float readStateBrightness(Object dbcResult) {
        Object v = invokeNoArg(dbcResult, "getBrightness");
        return v instanceof Float ? (Float) v : Float.NaN;
    }

    /**
     * Anything other than Boolean.TRUE counts as not slow.
     */
    private static boolean readIsSlowChange(Object dbcResult) {
        Object v = invokeNoArg(dbcResult, "isSlowChange");
        return Boolean.TRUE.equals(v);
    }

    // ====================================================================
    // 线程 / 结果辅助
    // ====================================================================
    private static boolean isOnDpcHandlerThread(Object dpc) {
        // False for a null controller or a missing handler, so callers treat an unknown thread as
        // off-handler.
        Handler h = getHandler(dpc);
        return h != null && h.getLooper() != null
                && Looper.myLooper() == h.getLooper();
    }

    /**
     * Boolean return types get FALSE and all others null; either way the original method is
     * skipped.
     */
    private static void setBooleanMethodBlockedResult(XC_MethodHook.MethodHookParam param) {
        if (param.method instanceof Method) {
            Class<?> rt = ((Method) param.method).getReturnType();
            if (rt == boolean.class || rt == Boolean.class) {
                param.setResult(Boolean.FALSE);
                return;
            }
        }
        param.setResult(null);
    }

    /**
     * 0 when unreadable, which matches none of the display state constants.
     */
    private static int getPowerStateScreenState(Object powerState) {
        Object v = invokeNoArg(powerState, "getScreenState");
        return v instanceof Integer ? (Integer) v : 0;
    }

    /**
     * The fallback is returned for a null request or a missing or non-Integer field.
     */
    private static int getPolicyFromRequest(Object powerRequest, int fallback) {
        Integer v = getIntField(powerRequest, "policy");
        return v != null ? v : fallback;
    }

    /**
     * NaN, infinities, zero and negative values all fail.
     */
    private static boolean isFinitePositive(float b) {
        return Float.isFinite(b) && b > 0f;
    }

    // ====================================================================
    // 通用小工具
    // ====================================================================

    private static Integer getIntField(Object obj, String name) {
        // Anything other than an Integer, including a null result, gives null.
        Object v = HookUtils.getField(obj, name);
        return v instanceof Integer ? (Integer) v : null;
    }

    /**
     * The fallback is returned for anything other than a Float.
     */
    private static float getFloatField(Object obj, String name, float fallback) {
        Object v = HookUtils.getField(obj, name);
        return v instanceof Float ? (Float) v : fallback;
    }

    /**
     * Null covers a null target, a missing method, a throw and a void method alike.
     */
    private static Object invokeNoArg(Object obj, String method) {
        if (obj == null) return null;
        try {
            Method m = findMethod(obj.getClass(), method);
            if (m != null) return m.invoke(obj);
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static Object invokeIntArg(Object obj, String method, int arg) {
        if (obj == null) return null;
        try {
            Method m = findMethod(obj.getClass(), method, int.class);
            if (m != null) return m.invoke(obj, arg);
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static Object invokeLongArg(Object obj, String method, long arg) {
        if (obj == null) return null;
        try {
            Method m = findMethod(obj.getClass(), method, long.class);
            if (m != null) return m.invoke(obj, arg);
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static Object invokeFloatArg(Object obj, String method, float arg) {
        if (obj == null) return null;
        try {
            Method m = findMethod(obj.getClass(), method, float.class);
            if (m != null) return m.invoke(obj, arg);
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static Object invokeBooleanArg(Object obj, String method, boolean arg) {
        if (obj == null) return null;
        try {
            Method m = findMethod(obj.getClass(), method, boolean.class);
            if (m != null) return m.invoke(obj, arg);
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static Object invokeStringArg(Object obj, String method, String arg) {
        if (obj == null) return null;
        try {
            Method m = findMethod(obj.getClass(), method, String.class);
            if (m != null) return m.invoke(obj, arg);
        } catch (Throwable ignored) {
        }
        return null;
    }

    /**
     * Walks up from the given class and returns the first declaration found, stopping before
     * Object.
     */
    private static Field findField(Class<?> startClass, String name) {
        Class<?> cur = startClass;
        while (cur != null && cur != Object.class) {
            try {
                return cur.getDeclaredField(name);
            } catch (NoSuchFieldException ignored) {
            }
            cur = cur.getSuperclass();
        }
        return null;
    }

    /**
     * Matches exact parameter types, walking up the hierarchy, and makes the found method
     * accessible before returning it.
     */
    private static Method findMethod(Class<?> startClass, String name, Class<?>... params) {
        Class<?> cur = startClass;
        while (cur != null && cur != Object.class) {
            try {
                Method m = cur.getDeclaredMethod(name, params);
                m.setAccessible(true);
                return m;
            } catch (NoSuchMethodException ignored) {
            }
            cur = cur.getSuperclass();
        }
        return null;
    }

    /**
     * Null arguments and any exception from removeCallbacks are ignored.
     */
    private static void safeRemoveCallbacks(Handler handler, Runnable runnable) {
        if (handler == null || runnable == null) return;
        try {
            handler.removeCallbacks(runnable);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Prefers the session handler and falls back to the controller's handler; with neither, the
     * timeout stays posted and its runnable returns early because the session id no longer
     * matches.
     */
    private static void removeTimeoutCallback(CleanupSnapshot session) {
        if (session == null || session.timeoutTask == null) return;
        Handler handler = session.handlerRef != null ? session.handlerRef.get() : null;
        if (handler == null && session.dpcRef != null) {
            handler = getHandler(session.dpcRef.get());
        }
        safeRemoveCallbacks(handler, session.timeoutTask);
    }

    /**
     * Logging failures are swallowed so they cannot break a hook.
     */
    private static void safeLog(String message) {
        try {
            HookUtils.log(message);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Example: token 900 with reason A, A, B, A logs three lines, since only the immediately
     * repeated A is dropped.
     */
    private static void logSparse(long sleepTokenMs, String reason) {
        if (sleepTokenMs == sLastSparseLogTokenMs && reason.equals(sLastSparseLogReason)) return;
        sLastSparseLogTokenMs = sleepTokenMs;
        sLastSparseLogReason = reason;
        safeLog("OnAodRamp fallback: " + reason + " token=" + sleepTokenMs);
    }

    /**
     * fullMode selects the plain or doze-narrowed bounds in readIntersectionBounds; source only
     * labels logs.
     */
    private static final class EndpointResolution {
        final boolean fullMode;
        final float brightness;
        final String source;

        EndpointResolution(boolean fullMode, float brightness, String source) {
            this.fullMode = fullMode;
            this.brightness = brightness;
            this.source = source;
        }
    }

    /**
     * Tries two known field names in order; 0 when neither holds a Long.
     */
    private static long readRateRecordDozeTime(Object rr) {
        String[] candidates = new String[]{"mStartDozeDimmingTimeMills", "mDozeDimmingTimeMillis"};
        for (String name : candidates) {
            Object v = HookUtils.getField(rr, name);
            if (v instanceof Long) return (Long) v;
        }
        return 0L;
    }

    /**
     * Anything other than Boolean.TRUE, including a missing method, counts as no modifier.
     */
    private static boolean readRateRecordHasDozeMod(Object rr) {
        return Boolean.TRUE.equals(invokeNoArg(rr, "appliedDozeDimming"));
    }

    /**
     * False when the animator or its isAnimating method is missing.
     */
    private static boolean isAnimatorAnimating(Object dpc) {
        Object anim = HookUtils.getField(dpc, "mScreenBrightnessRampAnimator");
        return anim != null && Boolean.TRUE.equals(invokeNoArg(anim, "isAnimating"));
    }

    // ====================================================================
    // 会话状态机
    // ====================================================================

    private enum Phase {
        /**
         * A session starts in HOLD_AND_SEED, becomes RAMPING once seeded, COMPLETING during
         * handoff, and ends DONE or CANCELLED, at which point it is no longer sSession.
         */
        HOLD_AND_SEED, RAMPING, COMPLETING, CANCELLED, DONE
    }

    private static final class Session {
        /**
         * Identity and timing fields are fixed at creation; the mutable fields below are read and
         * written under LOCK while the session is sSession.
         */
        final long id;
        final long generation;
        final long sleepTokenMs;
        final long startUptimeMs;
        /**
         * Start uptime plus MAX_SESSION_MS; each hook compares the current uptime with it.
         */
        final long deadlineMs;
        final WeakReference<Object> dpcRef;
        final WeakReference<Handler> handlerRef;
        final float startBrightness;
        final float startSdrBrightness;

        /**
         * The cancelled flag is checked alongside phase, because some paths set it before the
         * phase change is seen.
         */
        Phase phase;
        boolean cancelled;
        String cancelReason;
        float targetBrightness;
        float sdrTargetBrightness;
        String targetSource;
        /**
         * True when the animated target differs from the SDR endpoint by more than TARGET_EPSILON;
         * it decides whether the animated target follows the SDR endpoint on refresh.
         */
        boolean hasDistinctSdrTarget;
        /**
         * Set by the first valid animateScreenBrightness call; until then a settled animator does
         * not trigger handoff.
         */
        boolean seeded;
        int durationMs;
        int retargetCount;

        /**
         * The delayed deadline runnable, removed again on cleanup.
         */
        Runnable timeoutTask;
        /**
         * Strategy capture fields: set once, on the first strategy swap for this session.
         */
        boolean strategyCaptured;
        WeakReference<Object> dbcRef;
        WeakReference<Object> savedOrigStrategyRef;
        WeakReference<Object> appliedDozeStrategyRef;

        /**
         * Rate capture fields: the original values are set once, while the applied values follow
         * each arm.
         */
        boolean rateCaptured;
        WeakReference<Object> rrcRef;
        int origDurationDozeDimming;
        int appliedDurationDozeDimming;
        long origDozeTimeMillis;
        long appliedDozeTimeMillis;
        boolean origHadDozeMod;

        Session(long id, long generation, long sleepTokenMs, long startUptimeMs,
                Object dpc, Handler handler, float startBrightness, float startSdrBrightness,
                float targetBrightness, float sdrTargetBrightness, String targetSource) {
            this.id = id;
            this.generation = generation;
            this.sleepTokenMs = sleepTokenMs;
            this.startUptimeMs = startUptimeMs;
            // Example: a start at 10000 gives a deadline of 10800.
            this.deadlineMs = startUptimeMs + MAX_SESSION_MS;
            this.dpcRef = new WeakReference<>(dpc);
            this.handlerRef = new WeakReference<>(handler);
            this.startBrightness = startBrightness;
            this.startSdrBrightness = startSdrBrightness;
            this.phase = Phase.HOLD_AND_SEED;
            this.cancelled = false;
            this.targetBrightness = targetBrightness;
            this.sdrTargetBrightness = sdrTargetBrightness;
            this.targetSource = targetSource != null ? targetSource : "unknown";
            // False at creation, because tryStartNewSession passes the same clamped endpoint for
            // both targets.
            this.hasDistinctSdrTarget = Math.abs(sdrTargetBrightness - targetBrightness)
                    > TARGET_EPSILON;
            this.seeded = false;
            this.durationMs = NOMINAL_RAMP_MS;
            this.retargetCount = 0;
        }
    }
}
