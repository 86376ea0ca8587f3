/*
 * Drives three tagged FlymeClockView overlays (AOD, lock and bridge) for each window root, and
 * hides or re-shows the native clock views beneath them by setting their transitionAlpha. sweep
 * walks a root's tree and stores what it finds in a RootState held in a weak map: native lock
 * nodes, AOD nodes, digit views, clock TextViews and background host candidates. It then attaches
 * the overlays and runs applyPolicy, and a pre-draw listener added per root reruns applyPolicy
 * before every frame. applyPolicy turns the sleeping and lock-scene state plus the settings into
 * overlay visibility, carries bridge flags across transitions, and saves each hidden view's prior
 * alpha so it can be put back. The static sApplying flag blocks re-entry, and several public entry
 * points re-post themselves to the main handler when called from another thread.
 */
package io.github.talrolix.hyperalive.hook;

import android.app.KeyguardManager;
import android.content.Context;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.ViewTreeObserver;
import android.widget.TextView;

import io.github.talrolix.hyperalive.ClockSettings;
import io.github.talrolix.hyperalive.FlymeClockView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.WeakHashMap;

/**
 * Holds only static members; the private constructor blocks instances, and all shared state lives
 * in ROOTS, sApplying and sSweep.
 */
public final class ViewTreeSweeper {
    /**
     * These tags mark the three overlay clocks. ensure, ensureBridge and findClock look them up
     * with findViewWithTag, and collect hides any FlymeClockView that is not the exact instance
     * registered under its tag.
     */
    private static final String TAG_LOCK = "qihang_flyme_clock_lock";
    private static final String TAG_AOD = "qihang_flyme_clock_aod";
    private static final String TAG_BRIDGE = "qihang_flyme_clock_bridge";

    /**
     * Per-window-root state, keyed weakly by the root view. Lookups always go through
     * getRootView(), so any view inside a window reaches the same entry. The pre-draw listener
     * holds the root only through a WeakReference and re-reads this map on each frame, so a
     * dropped entry makes it do nothing.
     */
    private static final WeakHashMap<View, RootState> ROOTS = new WeakHashMap<>();
    /**
     * Re-entry guard: while it is set, applyPolicy and clearWhenNotOwned return at once and
     * shouldSuppressNative answers false. Both setters clear it in a finally block, so a throw
     * cannot leave it stuck.
     */
    private static boolean sApplying;
    /**
     * The one repeat-sweep task started by startSweep, or null when none is running; startSweep
     * will not start a second while it is set, and stopSweep cancels it.
     */
    private static Runnable sSweep;

    private ViewTreeSweeper() {}

    /**
     * Order matters. An active sleep state wins outright; next, within 1200 ms of the wake_at prop
     * the clock counts as awake even if the device still looks doze-like; only then does
     * isDozeLike decide. Example: wake_at 10000 and uptime 10800 gives 800 < 1200, so the answer
     * is false; at 11300 the window has passed and isDozeLike answers. A wake_at of 0 skips the
     * window.
     */
    public static boolean isClockSleeping(Context context) {
        if (StateCoordinator.isSleepingActive()) return true;
        // 唤醒后的短窗口期内按"已唤醒"处理
        long wakeAt = StateCoordinator.propGetLong("sys.qihang.wake_at", 0L);
        // The prop is compared against uptimeMillis, so it is only meaningful if it was written in
        // that same time base.
        if (wakeAt > 0L && SystemClock.uptimeMillis() - wakeAt < 1200L)
            return false;
        return StateCoordinator.isDozeLike(context);
    }

    /**
     * Sleeping never counts as a lock scene. A KEYGUARD state name counts, and any other non-null
     * name except AOD and PULSING does not. For a null name, AOD or PULSING the answer comes from
     * KeyguardManager.isKeyguardLocked, and any throw there gives false.
     */
    private static boolean isLockScene(Context context) {
        if (isClockSleeping(context)) return false;
        if ("KEYGUARD".equals(StateCoordinator.sStateName)) return true;
        if (StateCoordinator.sStateName != null &&
                !"AOD".equals(StateCoordinator.sStateName) &&
                !"PULSING".equals(StateCoordinator.sStateName)) {
            return false;
        }
        try {
            KeyguardManager km = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
            return km != null && km.isKeyguardLocked();
        } catch (Throwable th) { return false; }
    }

    /**
     * Stopping the repeat sweep and restoring host backgrounds happen first, even for a null root,
     * an unknown root or a re-entrant call, because those checks come after. Then all three
     * overlays are hidden, every recorded hidden view is restored, and the per-root flags are
     * reset so the next applyPolicy starts from scratch.
     */
    public static void clearWhenNotOwned(View root) {
        stopSweep();
        // 还原 AOD 宿主 View 的背景
        AodHostBackgroundTracker.restoreAll("not_owned");
        if (root == null) return;
        RootState state = ROOTS.get(root.getRootView());
        if (state == null) return;
        if (sApplying) return;
        sApplying = true;
        try {
            updateClock(state.aodClock, false, 0);
            updateClock(state.lockClock, false, 1);
            updateBridgeClock(state, state.bridgeClock, false, 0);
            if (!state.hidden.isEmpty()) {
                // Iterates over a copy of the keys because setHidden and restoreResidualLockAlpha
                // remove entries from state.hidden; removing while walking the live WeakHashMap
                // key set would throw ConcurrentModificationException.
                for (View v : new ArrayList<>(state.hidden.keySet())) {
                    // Native lock containers still near zero are forced back to transitionAlpha 1.
                    // setHidden is not used for them because, when their saved alpha is 0, it
                    // keeps the record and leaves the container hidden.
                    if (isNativeLockContainer(v)) {
                        restoreResidualLockAlpha(state, v);
                    } else {
                        setHidden(state, v, false);
                    }
                    if (v != null) invalidateClockDigits(v);
                }
            }
            state.aodClockHidden = false;
            state.lockClockHidden = false;
            state.bridgeSleepPending = false;
            state.bridgeLockPending = false;
            state.nativeRevealActive = false;
            // An empty lastPolicy never matches a built policy string, so the next applyPolicy
            // logs its policy again.
            state.lastPolicy = "";
        } finally {
            sApplying = false;
        }
    }

    /**
     * Main-thread only: calls from other threads re-post themselves. The steps run in order:
     * restore host backgrounds for other roots, bail out to cleanup when the lock wallpaper is not
     * active, refresh settings, open the native reveal window, rebuild the node lists, attach
     * overlays, reload changed configs, and finally apply the policy for the window root.
     */
    public static void sweep(final View root) {
        if (root == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            StateCoordinator.mainHandler().post(new Runnable() {
                public void run() { sweep(root); }
            });
            return;
        }
        View windowRoot = root.getRootView();
        AodHostBackgroundTracker.restoreForOtherRoots(windowRoot);
        Context context = windowRoot.getContext();
        StateCoordinator.ensureClockReceiver(context);
        // Without an active lock wallpaper no RootState is created. Cleanup runs unless
        // StateCoordinator asks for it to be deferred, and the sweep stops here.
        if (!StateCoordinator.isLockWallpaperActiveFast()) {
            if (!StateCoordinator.shouldDeferNotOwnedCleanupNow(context)) {
                clearWhenNotOwned(windowRoot);
            }
            return;
        }

        final RootState state = ensureRootState(windowRoot);
        ClockSettings.Config aodConfig = ClockSettings.get(context, 0);
        ClockSettings.Config lockConfig = ClockSettings.get(context, 1);
        // A null stored config, as on the first sweep, counts as a change. Copies are stored so
        // the next sweep compares against the values seen now. A change also clears
        // transitionInitialized, so applyPolicy treats its next run as a fresh sleep or scene
        // transition.
        boolean changed = state.aodConfig == null || !state.aodConfig.isSameStyle(aodConfig) ||
                state.lockConfig == null || !state.lockConfig.isSameStyle(lockConfig);

        state.aodConfig = aodConfig.copy();
        state.lockConfig = lockConfig.copy();
        state.customAod = aodConfig.enabled;
        state.customLock = lockConfig.enabled;
        if (changed) state.transitionInitialized = false;

        // 息屏、原生 AOD 可用且未启用自定义 AOD 时，才揭示原生数字
        boolean wantReveal = isClockSleeping(context)
                && StateCoordinator.isAodEnabled(context)
                && !StateCoordinator.isFullScreenAod(context)
                && !state.customAod;
        // 周期重铺：只在刚进入可用状态时起算（边沿触发）
        if (wantReveal && !state.nativeRevealActive) {
            // The reveal window opens only on the edge from inactive to active. Example: entering
            // at uptime 50000 gives nativeRevealUntil 52500. Later sweeps leave it alone while
            // wantReveal stays true, and a new window starts only after wantReveal has been false
            // once. Clearing nativeDiagnosticLogged allows one chain log per window.
            state.nativeRevealCycle = SystemClock.uptimeMillis();
            state.nativeRevealUntil = state.nativeRevealCycle + 2500L;
            state.nativeDiagnosticLogged = false;
        }
        state.nativeRevealActive = wantReveal;

        // The node lists are rebuilt from scratch on each sweep, but state.hidden is kept, so
        // views hidden earlier stay recorded and can still be restored even if they are no longer
        // found. hostScanBudget goes back to 8 rescans for applyPolicy.
        state.lockNodes.clear();
        state.aodNodes.clear();
        state.aodHosts.clear();
        state.hostScanBudget = 8;
        state.nativeDigits.clear();
        state.nativeClockTexts.clear();
        boolean allInOne = StateCoordinator.isAodEnabled(context);
        // The walk starts outside any AOD scope and with no lock container seen.
        collect(windowRoot, state, false, false, allInOne);

        // The AOD host is the first view of simple class AODView, or else the view named
        // aod_root_view. The lock host is the first ViewGroup among four keyguard ids, tried in
        // order, and null when none is found.
        View aodParent = findHost(windowRoot, true);
        View lockParent = findHost(windowRoot, false);

        boolean aodHostChanged = false;
        // This runs only with custom AOD on and a ViewGroup host; otherwise the previous aodClock
        // is left as it is. ensure returns null when attaching fails, which also counts as a host
        // change and leaves aodClock null.
        if (state.customAod && aodParent instanceof ViewGroup) {
            FlymeClockView newAodClock = ensure((ViewGroup) aodParent, context, TAG_AOD, 0);
            aodHostChanged = state.aodClock != newAodClock;
            // The overlay in the old host is set GONE but not removed; collect keeps hiding it
            // later because it no longer matches the registered instance.
            if (aodHostChanged && state.aodClock != null) state.aodClock.setVisibility(View.GONE);
            state.aodClock = newAodClock;
        }

        if (state.customLock && lockParent instanceof ViewGroup) {
            FlymeClockView newLockClock = ensure((ViewGroup) lockParent, lockParent.getContext(), TAG_LOCK, 1);
            if (state.lockClock != null && state.lockClock != newLockClock) {
                state.lockClock.setVisibility(View.GONE);
            }
            state.lockClock = newLockClock;
        }

        // Root 级桥接时钟：仅在开启自定义 AOD/锁屏时附加
        if ((state.customAod || state.customLock) && windowRoot instanceof ViewGroup) {
            // The bridge sits on the window root itself; ensureBridge reuses an existing tagged
            // bridge before creating one.
            state.bridgeClock = ensureBridge((ViewGroup) windowRoot, context);
        }

        // The AOD overlay reloads on a style change or when a different instance was attached; the
        // lock and bridge overlays reload only on a style change.
        if (changed || aodHostChanged) {
            if (state.aodClock != null) state.aodClock.reloadConfig();
        }
        if (changed && state.lockClock != null) state.lockClock.reloadConfig();
        if (changed && state.bridgeClock != null) state.bridgeClock.reloadConfig();

        applyPolicy(windowRoot, state);
    }

    /**
     * Depth-first walk that fills the RootState lists. Two flags flow down to children: aodScope
     * turns on at AODView, AodView or aod_root_view, and lockContainerSeen turns on at a lock
     * clock container found outside AOD scope. Inside a lock container no AOD clock nodes or clock
     * TextViews are recorded, so hiding AOD nodes never touches the lock clock. Overlay subtrees
     * are never entered.
     */
    private static void collect(View view, RootState state, boolean aodScope,
                                boolean lockContainerSeen, boolean allInOneAodActive) {
        if (view instanceof FlymeClockView) {
            Object token = view.getTag();
            boolean ownClock = TAG_LOCK.equals(token) || TAG_AOD.equals(token) || TAG_BRIDGE.equals(token);
            boolean isRegisteredClock = TAG_AOD.equals(token) && view == state.aodClock
                    || TAG_LOCK.equals(token) && view == state.lockClock
                    || TAG_BRIDGE.equals(token) && view == state.bridgeClock;
            // Any view that is not exactly one of the three registered overlays is hidden,
            // including tagged clocks left in an earlier host; since ownClock is implied by
            // isRegisteredClock, the test comes down to that one check.
            if (!ownClock || !isRegisteredClock) view.setVisibility(View.GONE); // 残留克隆隐藏
            return;
        }
        String id = StateCoordinator.idNameOf(view);
        String cls = view.getClass().getSimpleName();
        if ("TimeView".equals(cls)) {
            // The draw gate is installed with the TimeView's own class loader, each time a
            // TimeView is met.
            SystemUiHook.installClockDrawGate(view.getClass().getClassLoader());
        }
        boolean aodRoot = "AODView".equals(cls)
                || "AodView".equals(cls)
                || "aod_root_view".equals(id);
        boolean inAodScope = aodScope || aodRoot;
        // AOD 容器与联动时钟节点交给 AodHook 处理原生 AOD 可见性
        if ("AODView".equals(cls)
                || "AodContainerView".equals(cls)
                || cls.contains("LinkageStyleClockView")) {
            // Runs on every sweep for these views, passing the current reveal flag and window
            // start.
            AodHook.ensureNativeAodVisible(view, state.nativeRevealActive, state.nativeRevealCycle);
        }
        if (inAodScope && "TimeView".equals(cls)) state.nativeDigits.add(new WeakReference<>(view));
        // 采集原生 AOD TextView 时钟，作为生效判据
        if (inAodScope && !lockContainerSeen && isNativeClockTextView(view, id)) {
            // The cast holds because isNativeClockTextView accepts only TextView instances.
            state.nativeClockTexts.add(new WeakReference<>((TextView) view));
        }
        if (AodHostBackgroundTracker.isHostViewDescriptor(view)) {
            addWeakUniqueHost(state.aodHosts, view);
        }
        boolean clockContainer =
                "miui_keyguard_clock_container".equals(id) ||
                "miui_keyguard_foreground_clock_container".equals(id) ||
                "KeyguardClockContainer".equals(cls) ||
                "KeyguardClockView".equals(cls);
        // A lock container inside AOD scope is not treated as a lock node, so hiding lock nodes
        // cannot hide part of the AOD tree.
        if (clockContainer && !inAodScope) {
            state.lockNodes.add(new WeakReference<>(view));
            lockContainerSeen = true;
        }
        // The AOD root itself is excluded, so hiding AOD nodes hides only clock-like parts beneath
        // it and never the whole AOD view. Matching descendants of a matched node are recorded
        // too.
        if (inAodScope && !lockContainerSeen && !aodRoot && isAodClock(cls, id)) {
            state.aodNodes.add(new WeakReference<>(view));
        }
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                collect(group.getChildAt(i), state, inAodScope, lockContainerSeen, allInOneAodActive);
            }
        }
    }

    /**
     * Called from sweep, from the per-root pre-draw listener before each frame, and from
     * onNativeClockDrawn; in each of these calls triggerView is the window root. It decides
     * overlay and native visibility for the current frame and records transition state in
     * RootState for the next one.
     */
    private static void applyPolicy(View triggerView, RootState state) {
        if (sApplying) return;
        Context safeContext = triggerView != null ? triggerView.getContext() : null;
        if (!StateCoordinator.isLockWallpaperActiveFast()) {
            if (!StateCoordinator.shouldDeferNotOwnedCleanupNow(safeContext)) {
                clearWhenNotOwned(triggerView);
            }
            return;
        }
        sApplying = true;
        try {
            Context context = triggerView.getContext();
            boolean sleeping = isClockSleeping(context);
            boolean allInOneAodEnabled = StateCoordinator.isAodEnabled(context);
            boolean fullScreenAod = StateCoordinator.isFullScreenAod(context);
            boolean lockScene = isLockScene(context);
            // Custom AOD is used only when the all-in-one AOD is on, it is not full-screen, and
            // the custom AOD setting is on.
            boolean useCustomAod = allInOneAodEnabled && !fullScreenAod && state.customAod;
            // AOD 宿主背景：在 predraw 里按预算补扫候选宿主，再统一对账
            boolean suppressHostBg = AodHostBackgroundTracker.shouldSuppressAodHostBg(
                    true, allInOneAodEnabled, fullScreenAod, sleeping);
            // Host rescans are rationed: each frame that needs suppression and has no tracked host
            // for this root uses up one unit of the budget. Example: after 8 such frames without
            // finding a host, scans stop until the next sweep or syncAodHostBackgrounds resets the
            // budget to 8. Reconciling still runs every frame.
            if (suppressHostBg && !AodHostBackgroundTracker.hasTrackedHostForRoot(triggerView)
                    && state.hostScanBudget > 0) {
                state.hostScanBudget--;
                pruneDeadHostRefs(state.aodHosts);
                collectAodHostCandidates(triggerView, state.aodHosts);
            }
            AodHostBackgroundTracker.reconcileCachedHosts(triggerView, state.aodHosts,
                    suppressHostBg, "predraw",
                    true, allInOneAodEnabled, fullScreenAod, sleeping);

            // A changed sleep_at while still sleeping counts as a new sleep, so the bridge can be
            // armed again for it.
            long sleepEpoch = StateCoordinator.propGetLong("sys.qihang.sleep_at", 0L);
            // sleepTransition holds when sleeping now and this is the first run after a reset, the
            // previous frame was awake, or the sleep epoch changed. sceneTransition holds when
            // awake in the lock scene and this is the first run, the previous frame was outside
            // the lock scene, or the previous frame was sleeping.
            boolean sleepTransition = sleeping && (!state.transitionInitialized ||
                    !state.lastSleeping || state.bridgeSleepEpoch != sleepEpoch);
            boolean sceneTransition = !sleeping && lockScene &&
                    (!state.transitionInitialized || !state.lastLockScene || state.lastSleeping);
            int bridgeMode = 0;
            boolean showBridge;

            if (sleeping) {
                if (sleepTransition) {
                    state.bridgeSleepEpoch = sleepEpoch;
                    // Armed on a sleep transition when a custom overlay will draw during sleep:
                    // custom AOD, or custom lock with a non-full-screen all-in-one AOD.
                    state.bridgeSleepPending = useCustomAod ||
                            state.customLock && allInOneAodEnabled && !fullScreenAod;
                    state.bridgeLockPending = false;
                }
                // Checked on every sleeping frame, so changing settings mid-sleep drops a pending
                // bridge.
                if (!useCustomAod && (!state.customLock || !allInOneAodEnabled || fullScreenAod)) {
                    state.bridgeSleepPending = false;
                }
            } else {
                state.bridgeSleepPending = false;
                if (sceneTransition) {
                    // The pending flag is armed on entering the lock scene, held while the scene
                    // lasts, dropped on leaving it, and never set with custom lock off.
                    state.bridgeLockPending = state.customLock;
                } else if (!lockScene) {
                    state.bridgeLockPending = false;
                }
                if (!state.customLock) state.bridgeLockPending = false;
            }
            // These are written only after the transition tests above, which need the previous
            // frame's values.
            state.lastSleeping = sleeping;
            state.lastLockScene = lockScene;
            state.transitionInitialized = true;

            boolean showAod = sleeping && useCustomAod;
            boolean showLock = !sleeping && lockScene && state.customLock;
            updateClock(state.aodClock, showAod, 0);
            updateClock(state.lockClock, showLock, 1);
            // visibleContent needs the overlay attached, laid out with non-zero size, shown, and
            // not transparent anywhere up its parent chain. Example: on the first frame after
            // updateClock makes it VISIBLE its width may still be 0, so it is not ready and the
            // bridge keeps covering.
            boolean aodReady = visibleContent(state.aodClock);
            boolean lockReady = visibleContent(state.lockClock);
            if (sleeping) {
                if (useCustomAod && aodReady) state.bridgeSleepPending = false;
            } else if (lockReady) {
                state.bridgeLockPending = false;
            }

            // While sleeping the bridge uses mode 0 if custom AOD is on and mode 1 otherwise,
            // which is custom lock over AOD; when awake it uses mode 1 in the lock scene.
            if (sleeping) {
                showBridge = state.bridgeSleepPending;
                if (showBridge) bridgeMode = useCustomAod ? 0 : 1;
            } else if (lockScene && state.bridgeLockPending) {
                showBridge = true;
                bridgeMode = 1;
            } else {
                showBridge = false;
            }
            if (showBridge) {
                // The bridge can be null if custom clocks were off at sweep time or attaching
                // failed, so it is created on demand on the trigger root.
                if (state.bridgeClock == null && triggerView instanceof ViewGroup) {
                    state.bridgeClock = ensureBridge((ViewGroup) triggerView, context);
                }
            }
            updateBridgeClock(state, state.bridgeClock, showBridge, bridgeMode);
            // customReady is used only in the policy log below.
            boolean customReady = showAod ? aodReady : showLock && lockReady;

            // 亮屏时若仍处于联动动画中，直接结束它
            if (!sleeping && StateCoordinator.isLinkageAnimating()) {
                StateCoordinator.onLinkageAnimFinished("awake_policy");
            }
            // 联动动画期间不信任已记录的原生 AOD 帧
            if (StateCoordinator.isLinkageAnimating()) {
                state.drawnAod = null;
                state.drawnSleepAt = 0L;
            }

            // Native AOD clock nodes are hidden whenever custom AOD is in use, and also while
            // sleeping without custom AOD during a linkage animation.
            boolean hideNativeAod = useCustomAod ||
                    sleeping && !state.customAod && StateCoordinator.isLinkageAnimating();
            // redrawAod is true only on the frame where native AOD nodes go from hidden to shown.
            boolean redrawAod = !hideNativeAod && state.aodClockHidden;
            state.aodClockHidden = hideNativeAod;
            for (WeakReference<View> ref : state.aodNodes) setHidden(state, ref.get(), hideNativeAod);
            // 原生 AOD 时钟从隐藏恢复时，补一次数字重绘
            if (redrawAod) {
                for (WeakReference<View> ref : state.nativeDigits) {
                    View v = ref.get();
                    if (v != null) v.invalidate();
                }
                HookUtils.log("Redraw AOD clock digits triggered on linkage exit");
            }
            // 周期重铺：窗口期内每轮都把原生数字重新揭示出来
            if (state.nativeRevealActive && sleeping && !state.customAod && !StateCoordinator.isLinkageAnimating()) {
                // The reveal repeats on every frame until nativeRevealUntil, raising any lowered
                // fontAlpha or view alpha again; the first digit view's parent chain is logged
                // once per window.
                if (SystemClock.uptimeMillis() < state.nativeRevealUntil) {
                    if (!state.nativeDiagnosticLogged && !state.nativeDigits.isEmpty()) {
                        state.nativeDiagnosticLogged = true;
                        logNativeChain(state.nativeDigits.get(0).get());
                    }
                    for (WeakReference<View> ref : state.nativeDigits) {
                        revealNativeDigits(ref.get());
                    }
                }
            }

            // Computed once per frame and reused both for the bridge hand-off and for hiding the
            // native lock clock while sleeping.
            boolean nativeAodReady = nativeAodReady(state);
            // 原生 AOD 已就绪时撤下桥接时钟：有数字节点看首帧，有文本时钟看文本，否则看宿主是否可见
            if (sleeping && !useCustomAod && state.bridgeSleepPending) {
                // This applies only to a bridge shown over native AOD. Readiness uses the first
                // available signal from this sweep: a recorded native draw if digit views exist,
                // else a visible non-empty clock TextView, else a visible AOD host outside a
                // linkage animation.
                boolean nativeReady;
                if (!state.nativeDigits.isEmpty()) {
                    nativeReady = nativeAodReady;
                } else if (!state.nativeClockTexts.isEmpty()) {
                    nativeReady = nativeClockTextReady(state);
                } else {
                    nativeReady = aodHostActive(triggerView) && !StateCoordinator.isLinkageAnimating();
                }
                if (nativeReady) {
                    state.bridgeSleepPending = false;
                    if (showBridge) {
                        updateBridgeClock(state, state.bridgeClock, false, bridgeMode);
                        showBridge = false;
                    }
                }
            }

            // flymeAod needs sScrimMode equal to 0 plus custom AOD on a non-full-screen all-in-one
            // AOD; it is only used in the awake case.
            boolean flymeAod = StateCoordinator.sScrimMode == 0
                    && state.customAod && allInOneAodEnabled && !fullScreenAod;
            boolean hideNativeLock;
            // By precedence, the native lock clock is hidden if all-in-one AOD is off. It is also
            // hidden if AOD is not full-screen and any of these holds: custom AOD, custom lock, or
            // a ready native AOD outside a linkage animation. Example: all-in-one on and
            // full-screen on gives false, so the native lock clock stays.
            if (sleeping) hideNativeLock = !allInOneAodEnabled || !fullScreenAod && (useCustomAod
                    || state.customLock || nativeAodReady && !StateCoordinator.isLinkageAnimating());
            else hideNativeLock = hideNativeLockWhileAwake(state, lockScene, flymeAod);
            // keyguardIntro holds while awake in KEYGUARD without the lock overlay; nativeKeyguard
            // keeps the previous value, so the redraw below fires only on its first frame.
            boolean keyguardIntro =
                    !sleeping && "KEYGUARD".equals(StateCoordinator.sStateName) && !showLock;
            // 原生锁屏时钟从隐藏恢复，或刚进入 KEYGUARD 时，需要补一次数字重绘
            boolean redrawLock = !hideNativeLock && (state.lockClockHidden ||
                    keyguardIntro && !state.nativeKeyguard);
            // lockClockHidden and nativeKeyguard must be saved after redrawLock has read their old
            // values.
            state.lockClockHidden = hideNativeLock;
            state.nativeKeyguard = keyguardIntro;
            for (WeakReference<View> ref : state.lockNodes) {
                View node = ref.get();
                setHidden(state, node, hideNativeLock);
                // 进入 KEYGUARD 时还原锁屏容器残留的透明度
                if (keyguardIntro && !hideNativeLock && isNativeLockContainer(node)) {
                    // Acts only on a container still recorded as hidden whose alpha is near zero.
                    restoreResidualLockAlpha(state, node);
                }
                if (redrawLock && node != null) invalidateClockDigits(node);
            }

            // The policy string is logged only when it differs from the last one, so the per-frame
            // listener does not flood the log.
            String policy = "sleep=" + sleeping + " lockScene=" + lockScene +
                    " customAod=" + state.customAod + " customLock=" + state.customLock +
                    " nativeAodReady=" + nativeAodReady + " customReady=" + customReady +
                    " aodOverlay=" + showAod + " lockOverlay=" + showLock +
                    " bridge=" + showBridge + "(m" + bridgeMode + ",p=" +
                    (sleeping ? state.bridgeSleepPending : state.bridgeLockPending) + ")" +
                    " hideNativeLock=" + hideNativeLock;
            if (!policy.equals(state.lastPolicy)) {
                state.lastPolicy = policy;
                HookUtils.log("Clock policy: " + policy);
            }
            // Awake frames drop the recorded native draw, so a later sleep needs a fresh
            // onNativeClockDrawn before native AOD counts as ready.
            if (!sleeping) {
                state.drawnAod = null;
                state.drawnSleepAt = 0L;
            }
        } finally {
            sApplying = false;
        }
    }

    /**
     * Only the two lock clock container ids count, and a null view is not a container.
     */
    private static boolean isNativeLockContainer(View view) {
        if (view == null) return false;
        String id = StateCoordinator.idNameOf(view);
        return "miui_keyguard_clock_container".equals(id) ||
                "miui_keyguard_foreground_clock_container".equals(id);
    }

    /**
     * Used when entering KEYGUARD and during cleanup. If the container already shows alpha above
     * 0.01, the record is just dropped; otherwise the alpha is set to 1, not to the saved value.
     * Example: saved 0.6 and current 0 gives 1. Views without a record are left alone.
     */
    private static void restoreResidualLockAlpha(RootState state, View view) {
        if (view == null) return;
        Saved saved = state.hidden.get(view);
        if (saved == null) return;
        float current = view.getTransitionAlpha();
        if (current > 0.01F) {
            state.hidden.remove(view);
            return;
        }

        view.setTransitionAlpha(1F);
        // transitionAlpha 还原后手动 invalidate，促使容器与数字重绘
        view.invalidate();
        invalidateClockDigits(view);
        state.hidden.remove(view);
        HookUtils.log("Restored native lock container transitionAlpha: container=" +
                StateCoordinator.idNameOf(view) + " old=" + current +
                " saved=" + saved.transitionAlpha + " state=" + StateCoordinator.sStateName);
    }

    /**
     * The hide path records the alpha on the first hide only and then forces it to 0. The show
     * path restores from the record and removes it, with a special rule for native lock
     * containers.
     */
    private static void setHidden(RootState state, View view, boolean hidden) {
        if (view == null) return;
        if (hidden) {
            float currentAlpha = view.getTransitionAlpha();
            Saved saved = state.hidden.get(view);
            if (saved == null) {
                // The first hide records the pre-hide alpha, and later hides of ordinary views
                // keep that record, so showing returns the original value. Example: a view at 0.8
                // is hidden to 0 and later restored to 0.8.
                state.hidden.put(view, new Saved(view));
            } else if (currentAlpha > 0.01F && isNativeLockContainer(view)) {
                // 锁屏容器：记录当前非零 transitionAlpha，供恢复时使用
                saved.transitionAlpha = currentAlpha;
            }
            // Skipped when the alpha is already 0, since this runs on every frame.
            if (currentAlpha != 0F) view.setTransitionAlpha(0F);
        } else {
            Saved saved = state.hidden.get(view);
            if (saved == null) return;
            // 锁屏容器的透明度恢复
            if (isNativeLockContainer(view)) {
                // If something else has already raised the container above 0.01, the record is
                // dropped without touching the view.
                if (view.getTransitionAlpha() > 0.01F) {
                    state.hidden.remove(view);
                    return;
                }
                if (saved.transitionAlpha > 0.01F) {
                    view.setTransitionAlpha(saved.transitionAlpha);
                    view.invalidate();
                    state.hidden.remove(view);
                    return;
                }
                // saved 为 0 时本轮保留隐藏记录
                return;
            }
            // Ordinary views get their saved alpha back even when it was 0.
            state.hidden.remove(view);
            view.setTransitionAlpha(saved.transitionAlpha);
            // 恢复 transitionAlpha 后补一次重绘
            view.invalidate();
        }
    }

    // 递归 invalidate 子树中的 TimeView 数字，让被隐藏过的时钟重新绘制
    private static void invalidateClockDigits(View view) {
        // A TimeView is invalidated but its children are not visited; any other ViewGroup is
        // searched fully. The view must not be null, and every caller checks that first.
        if ("TimeView".equals(view.getClass().getSimpleName())) {
            view.invalidate();
        } else if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                invalidateClockDigits(group.getChildAt(i));
            }
        }
    }

    /**
     * Mode 0 is used for AOD and 1 for lock. Hiding only changes visibility. Showing also resets
     * mode and alpha and calls bringToFront on every call, so the overlay stays the last child
     * even if the host adds views later.
     */
    private static void updateClock(FlymeClockView clock, boolean visible, int mode) {
        if (clock == null) return;
        int target = visible ? View.VISIBLE : View.GONE;
        if (clock.getVisibility() != target) clock.setVisibility(target);
        if (visible) {
            clock.setClockMode(mode, false);
            clock.setAlpha(1F);
            clock.bringToFront();
        }
    }

    /**
     * Mode and time are refreshed only when the bridge becomes visible or its mode changes, not
     * every frame. Example: shown in mode 0, then mode 1 on the next frame: visibility is
     * unchanged, but modeChanged triggers setClockMode(1) and updateTime.
     */
    private static void updateBridgeClock(RootState state, FlymeClockView clock,
                                          boolean visible, int mode) {
        if (clock == null) return;
        int target = visible ? View.VISIBLE : View.GONE;
        boolean visibilityChanged = clock.getVisibility() != target;
        boolean modeChanged = state != null && state.lastBridgeMode != mode;
        if (visibilityChanged) {
            clock.setVisibility(target);
            if (visible) clock.bringToFront();
        }
        if (visible) {
            if (visibilityChanged || modeChanged) {
                clock.setClockMode(mode, false);
                clock.updateTime();
                if (state != null) state.lastBridgeMode = mode;
            }
            if (clock.getAlpha() != 1F) clock.setAlpha(1F);
        } else if (state != null) {
            state.lastBridgeMode = -1;
        }
    }

    /**
     * Ready means a native AOD frame was drawn in this same sleep epoch and that view is still
     * visibly drawn. Example: drawnSleepAt 100 with sleep_at now 200 gives false until a new draw
     * is recorded.
     */
    private static boolean nativeAodReady(RootState state) {
        // 联动动画中不视为原生 AOD 已就绪
        if (StateCoordinator.isLinkageAnimating()) return false;
        View drawn = state.drawnAod == null ? null : state.drawnAod.get();
        long sleepAt = StateCoordinator.propGetLong("sys.qihang.sleep_at", 0L);
        return state.drawnSleepAt == sleepAt && visibleContent(drawn);
    }

    private static boolean isNativeClockTextView(View view, String id) {
        if (!(view instanceof TextView) || id == null) return false;
        // Exclusions run first by substring, then ids are accepted by prefix or by exact name.
        // Example: clock_horizontal_date fails on date, while clock_horizontal_hour passes on its
        // prefix.
        if (id.contains("date") || id.contains("battery") || id.contains("lunar")
                || id.contains("calendar") || id.contains("title") || id.contains("signature")
                || id.contains("owner") || id.contains("sub") || id.contains("unit")
                || id.contains("percent") || id.contains("colon")) return false;
        return id.startsWith("clock_horizontal") || id.startsWith("clock_vertical")
                || id.startsWith("clock_oneline") || id.startsWith("clock_classic")
                || "clock_time".equals(id) || "single_clock_time".equals(id)
                || "horizontal_clock_time".equals(id) || "vertical_clock_time".equals(id)
                || "clock_hour".equals(id) || "clock_minute".equals(id);
    }

    // 已记录的原生时钟 TextView 中有一个当前可见且内容非空
    private static boolean nativeClockTextReady(RootState state) {
        // Needs one TextView that is both visibly drawn and has non-empty text; cleared references
        // are skipped.
        if (state == null || state.nativeClockTexts.isEmpty()) return false;
        for (int i = 0; i < state.nativeClockTexts.size(); i++) {
            TextView tv = state.nativeClockTexts.get(i).get();
            if (tv == null || !visibleContent(tv)) continue;
            CharSequence text = tv.getText();
            if (text != null && text.length() > 0) return true;
        }
        return false;
    }

    /**
     * Searches the whole tree for the AOD host on each call.
     */
    private static boolean aodHostActive(View root) {
        View host = findHost(root, true);
        return host != null && visibleContent(host);
    }

    // ── 回调 ──────────────────────────────────────────────────

    public static void onNativeClockDrawn(View view) {
        // 记录原生 AOD 时钟已绘制的帧并应用策略
        if (view == null || !StateCoordinator.isLockWallpaperActiveFast()) return;
        // Records a drawn native AOD frame, but only for role 0 views that are not suppressed and
        // visibly drawn, and only while sleeping. If the root has no state, sweep builds it inline
        // on the main thread; from another thread sweep re-posts, so the state stays null and this
        // frame is not recorded.
        if (nativeClockRole(view) != 0 || shouldSuppressNative(view)) return;
        if (!visibleContent(view)) return;
        if (!isClockSleeping(view.getContext())) return;

        RootState state = ROOTS.get(view.getRootView());
        if (state == null) {
            sweep(view.getRootView());
            state = ROOTS.get(view.getRootView());
        }
        if (state != null) {
            state.drawnAod = new WeakReference<>(view);
            // The recorded frame is tagged with the current sleep epoch, which nativeAodReady
            // compares against.
            state.drawnSleepAt = StateCoordinator.propGetLong("sys.qihang.sleep_at", 0L);
            applyPolicy(view.getRootView(), state);
        }
    }

    public static boolean shouldSuppressNative(View nativeView) {
        // Never suppresses non-clock views, or anything during applyPolicy, without an active lock
        // wallpaper, or without RootState. While sleeping: AOD off suppresses everything,
        // full-screen AOD suppresses nothing, custom AOD suppresses both roles, custom lock the
        // lock role, a linkage animation the AOD role, and otherwise the lock role once native AOD
        // is ready. While awake: always the AOD role, and the lock role as
        // hideNativeLockWhileAwake decides.
        if (nativeView == null || sApplying) return false;
        if (!StateCoordinator.isLockWallpaperActiveFast()) return false;
        int role = nativeClockRole(nativeView);
        if (role < 0) return false;

        RootState state = ROOTS.get(nativeView.getRootView());
        if (state == null) return false;
        Context context = nativeView.getRootView().getContext();
        boolean sleeping = isClockSleeping(context);

        if (sleeping) {
            if (!StateCoordinator.isAodEnabled(context)) return true;
            if (StateCoordinator.isFullScreenAod(context)) return false;
            if (state.customAod) return true;
            if (state.customLock && role == 1) return true;
            if (StateCoordinator.isLinkageAnimating()) return role == 0;
            return role == 1 && nativeAodReady(state);
        }
        if (role == 0) return true;

        // This is the same flymeAod test as in applyPolicy, so both agree on the awake native lock
        // clock.
        boolean flymeAod = StateCoordinator.sScrimMode == 0 && state.customAod
                && StateCoordinator.isAodEnabled(context) && !StateCoordinator.isFullScreenAod(context);
        return hideNativeLockWhileAwake(state, isLockScene(context), flymeAod);
    }

    /**
     * The native lock clock is hidden outside the lock scene and also in the lock scene when
     * flymeAod holds. It shows only in the lock scene with flymeAod false and custom lock off.
     */
    private static boolean hideNativeLockWhileAwake(RootState state, boolean lockScene, boolean flymeAod) {
        if (lockScene && !flymeAod) return state.customLock;
        return true;
    }

    // 0 = AOD 时钟，1 = 锁屏时钟，-1 = 非原生时钟
    private static int nativeClockRole(View view) {
        // Walks from the view up through its parents, and the first one that matches decides; on a
        // single view the AOD checks win over the lock checks. Example: a TimeView inside
        // miui_keyguard_clock_container inside AODView returns 1, because the container is reached
        // first.
        while (view != null) {
            String cls = view.getClass().getSimpleName();
            String id = StateCoordinator.idNameOf(view);
            if ("AllInOneSingleClock".equals(cls)
                    || "AODView".equals(cls)
                    || "AodView".equals(cls)
                    || "aod_root_view".equals(id)
                    || cls.contains("LinkageStyleClock")) return 0;
            if ("AllInOneHourClock".equals(cls)
                    || "AllInOneMinuteClock".equals(cls)
                    || "miui_keyguard_clock_container".equals(id)
                    || "miui_keyguard_foreground_clock_container".equals(id)) {
                return 1;
            }
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return -1;
    }

    /**
     * Logs at most 16 levels from the view upward; fontAlpha is read only for the starting view.
     */
    private static void logNativeChain(View view) {
        StringBuilder sb = new StringBuilder("Native AOD first frame:");
        View current = view;
        for (int n = 0; current != null && n < 16; n++) {
            sb.append(" > ").append(current.getClass().getSimpleName())
                    .append(':').append(StateCoordinator.idNameOf(current))
                    .append(" vis=").append(current.getVisibility())
                    .append(" a=").append(current.getAlpha())
                    .append(" ta=").append(current.getTransitionAlpha());
            if (current == view) {
                sb.append(" fontAlpha=").append(HookUtils.getField(current, "fontAlpha"));
            }
            ViewParent parent = current.getParent();
            current = parent instanceof View ? (View) parent : null;
        }
        HookUtils.log(sb.toString());
    }

    /**
     * Sets fontAlpha to 1 when it is below 0.99, then raises alpha to 1 on the view and on each
     * ancestor up to, but not including, the AOD root. With no AOD root above, the walk runs to
     * the top.
     */
    private static void revealNativeDigits(View view) {
        if (view == null) return;
        Object fontAlpha = HookUtils.getField(view, "fontAlpha");
        // 字体透明度被压低时钉回不透明
        if (fontAlpha instanceof Float && (Float) fontAlpha < 0.99F) {
            HookUtils.setField(view, "fontAlpha", 1F);
            view.invalidate();
        }
        while (view != null) {
            String cls = view.getClass().getSimpleName();
            if ("AODView".equals(cls) || "AodView".equals(cls)
                    || "aod_root_view".equals(StateCoordinator.idNameOf(view))) break;
            if (view.getAlpha() < 0.99F) view.setAlpha(1F);
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
    }

    /**
     * Visibly drawn means attached, non-zero size, shown, fontAlpha above 0.01 when that field is
     * a Float, and both alpha and transitionAlpha above 0.01 on the view and every ancestor.
     * Example: a parent set to transitionAlpha 0 by setHidden makes every child inside it count as
     * not visible.
     */
    private static boolean visibleContent(View view) {
        if (view == null || !view.isAttachedToWindow() || view.getWidth() <= 0
                || view.getHeight() <= 0) return false;
        if (!view.isShown()) return false;
        Object fontAlpha = HookUtils.getField(view, "fontAlpha");
        if (fontAlpha instanceof Float && (Float) fontAlpha <= 0.01F) return false;
        while (view != null) {
            if (view.getAlpha() <= 0.01F || view.getTransitionAlpha() <= 0.01F) return false;
            ViewParent parent = view.getParent();
            view = parent instanceof View ? (View) parent : null;
        }
        return true;
    }

    /**
     * Matches by class-name substring, or by exact or prefixed id.
     */
    private static boolean isAodClock(String cls, String id) {
        return cls.contains("LinkageStyleClockView")
                || cls.contains("AodContainerView")
                || cls.contains("ClassicClockView")
                || cls.contains("HorizontalClockView")
                || cls.contains("OnelineClockView")
                || cls.contains("VerticalClockView")
                || cls.contains("AllInOneSingleClock")
                || cls.contains("AODBatteryMeterView")
                || "clock_container".equals(id)
                || "single_clock_container".equals(id)
                || "clock_horizontal_container".equals(id)
                || "clock2_container".equals(id)
                || "color_ribbons_container".equals(id)
                || id.startsWith("aod_battery_");
    }

    private static View findHost(View root, boolean aod) {
        if (aod) {
            View named = findClassHost(root, "AODView");
            return named != null ? named : StateCoordinator.findByIdName(root, "aod_root_view");
        }
        String[] ids = {"keyguard_translation_info",
                "keyguard_info_layer",
                "keyguard_foreground_layer",
                "keyguard_root_view"};
        for (String id : ids) {
            View hit = StateCoordinator.findByIdName(root, id);
            if (hit instanceof ViewGroup) return hit;
        }
        return null;
    }

    /**
     * Depth-first search that returns the first view whose simple class name equals className and
     * never enters overlay subtrees.
     */
    private static View findClassHost(View root, String className) {
        if (root instanceof FlymeClockView) return null;
        if (root.getClass().getSimpleName().equals(className)) return root;
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                View hit = findClassHost(group.getChildAt(i), className);
                if (hit != null) return hit;
            }
        }
        return null;
    }

    // ── Flyme 电钟创建 ────────────────────────────────────────

    private static FlymeClockView ensure(ViewGroup parent, Context context, String tag, int mode) {
        // findViewWithTag also matches the parent itself and its whole subtree, so an overlay left
        // deeper in the host is reused rather than duplicated. A new overlay fills the parent (-1
        // is MATCH_PARENT), starts GONE and is registered. Any throw is logged and gives null.
        View existing = parent.findViewWithTag(tag);
        if (existing instanceof FlymeClockView) return (FlymeClockView) existing;
        try {
            FlymeClockView clock = new FlymeClockView(context);
            clock.setId(View.generateViewId());
            clock.setTag(tag);
            clock.setVisibility(View.GONE);
            parent.addView(clock, new ViewGroup.LayoutParams(-1, -1));
            clock.setClockMode(mode, false);
            clock.setVisibility(View.GONE);
            StateCoordinator.registerClock(clock);
            HookUtils.log("Flyme clock host=" + parent.getClass().getName() + " role=" + mode);
            return clock;
        } catch (Throwable th) {
            HookUtils.log("Cannot attach Flyme clock", th);
            return null;
        }
    }

    /**
     * The first mode follows whether custom lock is enabled. The clock is measured and laid out at
     * once, using the display size when the root has no size yet, so it has bounds before the next
     * layout pass. Example: a root of width 0 makes it use widthPixels.
     */
    private static FlymeClockView ensureBridge(ViewGroup root, Context context) {
        View existing = root.findViewWithTag(TAG_BRIDGE);
        if (existing instanceof FlymeClockView) return (FlymeClockView) existing;
        try {
            FlymeClockView clock = new FlymeClockView(context);
            clock.setId(View.generateViewId());
            clock.setTag(TAG_BRIDGE);
            clock.setClickable(false);
            clock.setFocusable(false);
            root.addView(clock, new ViewGroup.LayoutParams(-1, -1));
            clock.setClockMode(ClockSettings.get(context, 1).enabled ? 1 : 0, false);
            clock.reloadConfig();

            int width = root.getWidth() > 0 ? root.getWidth() :
                    context.getResources().getDisplayMetrics().widthPixels;
            int height = root.getHeight() > 0 ? root.getHeight() :
                    context.getResources().getDisplayMetrics().heightPixels;
            if (width > 0 && height > 0) {
                clock.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                        View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
                clock.layout(0, 0, width, height);
            }
            clock.setVisibility(View.GONE);
            StateCoordinator.registerClock(clock);
            HookUtils.log("Flyme bridge clock attached to root: " + root.getClass().getName());
            return clock;
        } catch (Throwable th) {
            HookUtils.log("Cannot attach Flyme bridge clock", th);
            return null;
        }
    }

    // ── 公开封装 ──────────────────────────────────────────────

    public static void ensureFlymeClock(View keyguardRoot) {
        // Both wrappers sweep the whole window of the given view; which host was passed does not
        // matter.
        if (keyguardRoot != null) sweep(keyguardRoot.getRootView());
    }

    public static void ensureFlymeClockInAod(ViewGroup aodRoot) {
        if (aodRoot != null) sweep(aodRoot.getRootView());
    }

    /**
     * Repeats sweep of StateCoordinator.sAodRoot, with the first run at once. In AOD mode it runs
     * 30 times at 100 ms, about 2.9 seconds; otherwise 15 times at 200 ms, about 2.8 seconds. A
     * call while a task is running returns and keeps the first call's mode. Without an active lock
     * wallpaper it cleans up instead of starting.
     */
    public static void startSweep(final View aodRoot, final boolean aod) {
        if (aodRoot != null) StateCoordinator.updateAodRoot(aodRoot);
        Context context = aodRoot != null ? aodRoot.getContext() : StateCoordinator.sContext;
        if (!StateCoordinator.isLockWallpaperActiveFast()) {
            if (!StateCoordinator.shouldDeferNotOwnedCleanupNow(context)) {
                clearWhenNotOwned(StateCoordinator.sAodRoot);
            }
            return;
        }
        if (sSweep != null) return;
        sSweep = new Runnable() {
            int count;
            public void run() {
                // Each run reads sAodRoot afresh, so a replaced root is swept by later runs.
                sweep(StateCoordinator.sAodRoot);
                if (++count < (aod ? 30 : 15)) {
                    StateCoordinator.mainHandler().postDelayed(this, aod ? 100L : 200L);
                } else {
                    sSweep = null;
                }
            }
        };
        StateCoordinator.mainHandler().post(sSweep);
    }

    /**
     * Removes the queued run and clears sSweep, so startSweep can begin a new one.
     */
    public static void stopSweep() {
        if (sSweep != null) {
            StateCoordinator.mainHandler().removeCallbacks(sSweep);
            sSweep = null;
        }
    }

    /**
     * 当前是否仍有 AOD 宿主 View 的背景在跟踪（尚未被还原）。
     */
    public static boolean hasTrackedAodHostBgs() {
        return AodHostBackgroundTracker.hasTrackedHosts();
    }

    /**
     * AOD 根 View 被替换时，还原旧根下宿主 View 的背景；非主线程调用会转到主线程执行。
     */
    public static void onAodRootReplaced(final View prevRoot, final View nextRoot) {
        // A null or unchanged root does nothing.
        if (prevRoot == null || prevRoot == nextRoot) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            StateCoordinator.mainHandler().post(new Runnable() {
                public void run() { onAodRootReplaced(prevRoot, nextRoot); }
            });
            return;
        }
        AodHostBackgroundTracker.restoreForRoot(prevRoot, "root_replaced");
    }

    /**
     * AOD 宿主 View 附着时调用：登记宿主并立即对账其背景。
     */
    public static void onAodHostAttached(final View host) {
        onAodHostAttached(host, "attach");
    }

    /**
     * Lifecycle hooks are installed before the ownership check, so they are in place even when
     * this call only cleans up. Otherwise the host is registered in its root's state and its
     * background is reconciled at once, without waiting for the next frame.
     */
    public static void onAodHostAttached(final View host, final String trigger) {
        if (host == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            StateCoordinator.mainHandler().post(new Runnable() {
                public void run() { onAodHostAttached(host, trigger); }
            });
            return;
        }
        AodHook.installHostLifecycleHooks(host);
        View root = host.getRootView();
        StateCoordinator.updateAodRoot(root);
        Context context = host.getContext();
        if (!StateCoordinator.isLockWallpaperActiveFast()) {
            if (!StateCoordinator.shouldDeferNotOwnedCleanupNow(context)) {
                clearWhenNotOwned(root);
            }
            return;
        }
        // ensureRootState may create the state and its pre-draw listener here, before any sweep.
        addWeakUniqueHost(ensureRootState(root).aodHosts, host);
        boolean allInOneEnabled = StateCoordinator.isAodEnabled(context);
        boolean fullScreenAod = StateCoordinator.isFullScreenAod(context);
        boolean clockSleep = isClockSleeping(context);
        boolean shouldSuppressHostBg = AodHostBackgroundTracker.shouldSuppressAodHostBg(
                true, allInOneEnabled, fullScreenAod, clockSleep);
        AodHostBackgroundTracker.reconcileHost(host, root, shouldSuppressHostBg, trigger,
                true, allInOneEnabled, fullScreenAod, clockSleep);
    }

    public static void onAodHostReused(final View host) {
        onAodHostReused(host, "reuse");
    }

    /**
     * Works like onAodHostAttached, with two differences: it does not update the AOD root, and
     * without an active lock wallpaper it restores only this host instead of cleaning up the whole
     * window.
     */
    public static void onAodHostReused(final View host, final String trigger) {
        if (host == null) return;
        if (Looper.myLooper() != Looper.getMainLooper()) {
            StateCoordinator.mainHandler().post(new Runnable() {
                public void run() { onAodHostReused(host, trigger); }
            });
            return;
        }
        AodHook.installHostLifecycleHooks(host);
        View root = host.getRootView();
        Context context = host.getContext();
        if (!StateCoordinator.isLockWallpaperActiveFast()) {
            if (!StateCoordinator.shouldDeferNotOwnedCleanupNow(context)) {
                AodHostBackgroundTracker.restoreView(host, "not_owned/" + trigger);
            }
            return;
        }
        addWeakUniqueHost(ensureRootState(root).aodHosts, host);
        boolean allInOneEnabled = StateCoordinator.isAodEnabled(context);
        boolean fullScreenAod = StateCoordinator.isFullScreenAod(context);
        boolean clockSleep = isClockSleeping(context);
        boolean shouldSuppressHostBg = AodHostBackgroundTracker.shouldSuppressAodHostBg(
                true, allInOneEnabled, fullScreenAod, clockSleep);
        AodHostBackgroundTracker.reconcileHost(host, root, shouldSuppressHostBg, trigger,
                true, allInOneEnabled, fullScreenAod, clockSleep);
    }

    /**
     * 状态切换时强制同步 AOD 宿主背景：不需要压制时全部还原，否则全量重扫当前根并对账。
     */
    public static void syncAodHostBackgrounds(final View root, final boolean wallpaperActive,
                                              final boolean allInOneEnabled, final boolean fullScreenAod,
                                              final boolean clockSleep) {
        syncAodHostBackgrounds(root, wallpaperActive, allInOneEnabled,
                fullScreenAod, clockSleep, "sync");
    }

    /**
     * Off the main thread it re-posts. With no suppression needed, all backgrounds are restored
     * even if anyView is null.
     */
    public static void syncAodHostBackgrounds(final View anyView,
                                              final boolean wallpaperActive,
                                              final boolean allInOneEnabled,
                                              final boolean fullScreenAod,
                                              final boolean clockSleep,
                                              final String trigger) {
        // Suppression is decided from the passed flags, not from live state. When suppression is
        // needed, only the current root keeps tracked hosts, its budget is reset, and the whole
        // tree is rescanned before reconciling.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            StateCoordinator.mainHandler().post(new Runnable() {
                public void run() {
                    syncAodHostBackgrounds(anyView, wallpaperActive, allInOneEnabled,
                            fullScreenAod, clockSleep, trigger);
                }
            });
            return;
        }
        boolean shouldSuppressHostBg = AodHostBackgroundTracker.shouldSuppressAodHostBg(
                wallpaperActive, allInOneEnabled, fullScreenAod, clockSleep);
        if (!shouldSuppressHostBg) {
            // 不再需要压制背景：全部还原
            AodHostBackgroundTracker.restoreAll(trigger);
            return;
        }
        if (anyView == null) return;
        View root = anyView.getRootView();
        // 只保留当前 root，其他 root 的宿主先还原
        AodHostBackgroundTracker.restoreForOtherRoots(root, "other_root/" + trigger);
        RootState state = ensureRootState(root);
        // 强制全扫：重置预算，清掉失效引用后重新收集候选宿主
        state.hostScanBudget = 8;
        pruneDeadHostRefs(state.aodHosts);
        collectAodHostCandidates(root, state.aodHosts);
        AodHostBackgroundTracker.reconcileCachedHosts(root, state.aodHosts,
                true, trigger, wallpaperActive, allInOneEnabled,
                fullScreenAod, clockSleep);
    }

    // ── 内部状态 ──────────────────────────────────────────────

    private static RootState ensureRootState(final View root) {
        // Creates the state once per root, along with two listeners. The pre-draw listener holds
        // the root weakly, re-reads ROOTS each frame and returns true so drawing goes on; it is
        // added now only if the root is attached. The attach listener adds it later and finds the
        // three overlays again by tag, while the detach listener removes it and drops the
        // overlays. An existing state whose listener is not registered gets it registered once the
        // root is attached.
        RootState state = ROOTS.get(root);
        if (state == null) {
            state = new RootState();
            ROOTS.put(root, state);
            final WeakReference<View> rootRef = new WeakReference<>(root);
            ViewTreeObserver.OnPreDrawListener listener = state.preDrawListener = new ViewTreeObserver.OnPreDrawListener() {
                public boolean onPreDraw() {
                    View current = rootRef.get();
                    RootState currentState = current == null ? null : ROOTS.get(current);
                    if (currentState != null) applyPolicy(current, currentState);
                    return true;
                }
            };
            if (root.isAttachedToWindow()) {
                root.getViewTreeObserver().addOnPreDrawListener(listener);
                state.preDrawRegistered = true;
            }
            root.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                public void onViewAttachedToWindow(View attachedView) {
                    RootState attachedState = ROOTS.get(attachedView);
                    if (attachedState == null) return;
                    // Overlays dropped on detach are found again by tag, so the state survives the
                    // same root being detached and attached again.
                    attachedState.aodClock = findClock(attachedView, TAG_AOD);
                    attachedState.lockClock = findClock(attachedView, TAG_LOCK);
                    attachedState.bridgeClock = findClock(attachedView, TAG_BRIDGE);
                    if (attachedState.preDrawListener == null) return;
                    if (!attachedState.preDrawRegistered) {
                        try {
                            attachedView.getViewTreeObserver().addOnPreDrawListener(attachedState.preDrawListener);
                            attachedState.preDrawRegistered = true;
                        } catch (Throwable ignored) {}
                    }
                }

                public void onViewDetachedFromWindow(View detachedView) {
                    // 先还原该根下宿主 View 的背景
                    AodHostBackgroundTracker.restoreForRoot(detachedView, "root_detach");
                    RootState detachedState = ROOTS.get(detachedView);
                    if (detachedState == null) return;
                    // Clock views keep their parent chain up to this root, so they are dropped
                    // while detached and found again by tag on re-attach.
                    detachedState.aodClock = null;
                    detachedState.lockClock = null;
                    detachedState.bridgeClock = null;
                    if (detachedState.preDrawListener == null) return;
                    if (detachedState.preDrawRegistered) {
                        try {
                            detachedView.getViewTreeObserver().removeOnPreDrawListener(detachedState.preDrawListener);
                        } catch (Throwable ignored) {}
                        detachedState.preDrawRegistered = false;
                    }
                }
            });
        } else if (state.preDrawListener != null && !state.preDrawRegistered &&
                root.isAttachedToWindow()) {
            try {
                root.getViewTreeObserver().addOnPreDrawListener(state.preDrawListener);
                state.preDrawRegistered = true;
            } catch (Throwable ignored) {}
        }
        return state;
    }

    /**
     * 清理 aodHosts 里已失效的弱引用。
     */
    private static void pruneDeadHostRefs(ArrayList<WeakReference<View>> hosts) {
        // Walks backward so removing an entry does not shift the ones still to visit.
        if (hosts == null || hosts.isEmpty()) return;
        for (int i = hosts.size() - 1; i >= 0; i--) {
            if (hosts.get(i).get() == null) hosts.remove(i);
        }
    }

    /**
     * 是否还有存活且已附着窗口的候选宿主，顺带清理失效引用。
     */
    private static boolean hasAttachedHostCandidate(ArrayList<WeakReference<View>> hosts) {
        // Scans from the end and returns at the first live attached host, so dead references
        // before it stay in the list.
        if (hosts == null || hosts.isEmpty()) return false;
        for (int i = hosts.size() - 1; i >= 0; i--) {
            View v = hosts.get(i).get();
            if (v == null) {
                hosts.remove(i);
                continue;
            }
            if (v.isAttachedToWindow()) return true;
        }
        return false;
    }

    /**
     * Compares referents by identity in a linear scan; cleared entries are neither removed nor
     * matched.
     */
    private static void addWeakUniqueHost(ArrayList<WeakReference<View>> list, View host) {
        if (list == null || host == null) return;
        for (int i = 0; i < list.size(); i++) {
            if (list.get(i).get() == host) return;
        }
        list.add(new WeakReference<>(host));
    }

    /**
     * Finds every host that matches the descriptor, installs lifecycle hooks on each, and skips
     * overlay subtrees.
     */
    private static void collectAodHostCandidates(View root, ArrayList<WeakReference<View>> out) {
        if (root == null || root instanceof FlymeClockView) return;
        if (AodHostBackgroundTracker.isHostViewDescriptor(root)) {
            AodHook.installHostLifecycleHooks(root);
            addWeakUniqueHost(out, root);
        }
        if (root instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) root;
            for (int i = 0; i < group.getChildCount(); i++) {
                collectAodHostCandidates(group.getChildAt(i), out);
            }
        }
    }

    private static FlymeClockView findClock(View root, String tag) {
        View v = root.findViewWithTag(tag);
        return v instanceof FlymeClockView ? (FlymeClockView) v : null;
    }

    private static final class RootState {
        final ArrayList<WeakReference<View>> lockNodes = new ArrayList<>();
        final ArrayList<WeakReference<View>> aodNodes = new ArrayList<>();
        final ArrayList<WeakReference<View>> aodHosts = new ArrayList<>();
        /**
         * Maps each view hidden by setHidden to its transitionAlpha before hiding; weak keys let
         * dead views fall out.
         */
        final WeakHashMap<View, Saved> hidden = new WeakHashMap<>();
        final ArrayList<WeakReference<View>> nativeDigits = new ArrayList<>();
        final ArrayList<WeakReference<TextView>> nativeClockTexts = new ArrayList<>();

        /**
         * Whether the native reveal conditions held on the last sweep; the new value is compared
         * against it to detect the start of a window.
         */
        boolean nativeRevealActive;
        /**
         * Start and end of the current reveal window in uptimeMillis, where the end is the start
         * plus 2500.
         */
        long nativeRevealCycle;
        long nativeRevealUntil;
        ViewTreeObserver.OnPreDrawListener preDrawListener;
        /**
         * Whether preDrawListener is currently added to the root's ViewTreeObserver; it keeps adds
         * and removes paired.
         */
        boolean preDrawRegistered;
        ClockSettings.Config aodConfig;
        ClockSettings.Config lockConfig;
        FlymeClockView aodClock;
        FlymeClockView lockClock;
        FlymeClockView bridgeClock;
        /**
         * The last native AOD view seen drawing; it is only trusted while drawnSleepAt matches the
         * current sleep_at.
         */
        WeakReference<View> drawnAod;
        // 记录 drawnAod 时的 sys.qihang.sleep_at 值
        long drawnSleepAt;
        boolean customAod, customLock;
        boolean aodClockHidden, lockClockHidden;
        boolean nativeKeyguard;
        /**
         * Whether the bridge should keep covering until the custom overlay or native AOD is
         * visibly ready, kept separately for the awake and sleeping phases.
         */
        boolean bridgeLockPending, bridgeSleepPending;
        boolean lastSleeping, lastLockScene, transitionInitialized;
        String lastPolicy;
        /**
         * How many rescans of AOD host candidates applyPolicy may still run before the next reset.
         */
        int hostScanBudget = 8;
        boolean nativeDiagnosticLogged;
        long bridgeSleepEpoch;
        /**
         * The mode the bridge last showed in, or -1 while hidden, so the next show always applies
         * mode and time again.
         */
        int lastBridgeMode = -1;
    }

    private static final class Saved {
        float transitionAlpha;
        /**
         * Captures the view's transitionAlpha when the record is made, which is at its first hide.
         */
        Saved(View view) { transitionAlpha = view.getTransitionAlpha(); }
    }
}
