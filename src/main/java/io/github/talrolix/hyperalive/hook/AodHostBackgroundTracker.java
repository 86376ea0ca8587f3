/*
 * Swaps the near-black ColorDrawable background of large AOD host views for a transparent
 * ColorDrawable, and later puts the saved drawable back. reconcileHost and reconcileCachedHosts
 * decide for each host whether to clear it, clear it again or stop tracking it. The restore
 * methods undo the swap for one view, for one root, for every other root or for everything. All
 * state lives in TRACKED, which maps each host view weakly to a BgRecord. The record holds the
 * original drawable, the installed sentinel, a weak root and a listener that restores the host
 * when it detaches. The methods that change state return early off the main thread, and the
 * PROP_TRACE system property turns on trace lines for the transitions, written through HookUtils.
 */
package io.github.talrolix.hyperalive.hook;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.View;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.WeakHashMap;

/**
 * Replaces the opaque black background of confirmed AOD host views with a sentinel and restores it later.
 * sentinel 实际为 transparent（0x00000000）。
 */
public final class AodHostBackgroundTracker {

    /** {@code 1} enables AOD background transition traces (runtime diagnostics). */
    public static final String PROP_TRACE = "debug.qihang.aod_bg_trace";

    /**
     * Weak keys let a discarded host view drop out of the map without an explicit restore. Every
     * path that changes this map first checks isMainThread. The map itself has no synchronization
     * of its own.
     */
    private static final WeakHashMap<View, BgRecord> TRACKED = new WeakHashMap<>();

    private AodHostBackgroundTracker() {
    }

    /**
     * The property is read on every call, so the tracing can be switched at runtime without a
     * restart. Any value other than exactly "1" counts as off, and so does a failed read, because
     * propGet then returns the default "0".
     */
    public static boolean isTraceEnabled() {
        return "1".equals(HookUtils.propGet(PROP_TRACE, "0"));
    }

    /**
     * A ColorDrawable is shown by its ARGB value in hex. Any other drawable is shown by its class
     * name plus its identity hash, so the log can tell whether two entries refer to the same
     * instance.
     */
    private static String describeDrawable(Drawable d) {
        if (d == null) {
            return "null";
        }
        if (d instanceof ColorDrawable) {
            return "Color(0x" + Integer.toHexString(((ColorDrawable) d).getColor()) + ")";
        }
        return d.getClass().getSimpleName() + "@" + Integer.toHexString(System.identityHashCode(d));
    }

    /**
     * The view is written as class@identityHash:idName. When it has no resolvable entry name, the
     * raw id is shown in hex after '#' instead.
     */
    private static String describeView(View v) {
        if (v == null) {
            return "null";
        }
        String id = idNameOf(v);
        return v.getClass().getSimpleName() + "@"
                + Integer.toHexString(System.identityHashCode(v))
                + ":" + (id.isEmpty() ? "#" + Integer.toHexString(v.getId()) : id);
    }

    /**
     * Multiplies alpha by transition alpha for the view and every View ancestor, stopping at the
     * first parent that is not a View. For example, a host at 0.5 under a parent at 0.8 gives
     * 0.40.
     */
    private static float effectiveAlpha(View v) {
        float a = 1f;
        View cur = v;
        while (cur != null) {
            a *= cur.getAlpha() * cur.getTransitionAlpha();
            Object parent = cur.getParent();
            cur = parent instanceof View ? (View) parent : null;
        }
        return a;
    }

    /**
     * Builds the whole line only when tracing is on, so the cost of formatting is paid only when
     * traces are wanted. A missing host is logged as 0x0 dimensions, vis=-1 and eff=na. When no
     * root is given, the host's own root view stands in for it.
     */
    static void traceEvent(String event, String reason, View host, View root,
                           Drawable beforeBg, Drawable afterBg, boolean wallpaperActive,
                           boolean allInOneAodEnabled, boolean fullScreenAod, boolean clockSleeping) {
        if (!isTraceEnabled()) {
            return;
        }
        if (root == null && host != null) {
            root = host.getRootView();
        }
        int hw = host != null ? host.getWidth() : 0;
        int hh = host != null ? host.getHeight() : 0;
        int rw = root != null ? root.getWidth() : 0;
        int rh = root != null ? root.getHeight() : 0;
        int vis = host != null ? host.getVisibility() : -1;
        String eff = host != null
                ? String.format(Locale.US, "%.2f", effectiveAlpha(host)) : "na";
        HookUtils.log("[AOD_BG_TRACE] " + event
                + " up=" + SystemClock.uptimeMillis()
                + " nano=" + System.nanoTime()
                + " reason=" + reason
                + " root=" + describeView(root)
                + " host=" + describeView(host)
                + " dim=" + hw + "x" + hh + "/" + rw + "x" + rh
                + " vis=" + vis
                + " eff=" + eff
                + " beforeBg=" + describeDrawable(beforeBg)
                + " afterBg=" + describeDrawable(afterBg)
                + " gates=" + wallpaperActive + "/" + allInOneAodEnabled + "/" + fullScreenAod + "/" + clockSleeping);
    }

    public static void traceRootReplaced(View prevRoot, View nextRoot) {
        if (!isTraceEnabled()) {
            return;
        }
        HookUtils.log("[AOD_BG_TRACE] ROOT_REPLACE up=" + SystemClock.uptimeMillis()
                + " nano=" + System.nanoTime()
                + " prevRoot=" + describeView(prevRoot)
                + " nextRoot=" + describeView(nextRoot));
    }

    /**
     * True only when every positive gate holds and fullScreenAod is false. The reconcile
     * methods in this class do not call it.
     */
    public static boolean shouldSuppressAodHostBg(boolean wallpaperActive,
                                                  boolean allInOneAodEnabled,
                                                  boolean fullScreenAod,
                                                  boolean clockSleeping) {
        return wallpaperActive && allInOneAodEnabled && !fullScreenAod && clockSleeping;
    }

    /**
     * Treats a color as opaque black when alpha is at least 250 and red, green and blue are each
     * at most 8. For example, 0xFF000000 and 0xFA080808 pass, while 0xF9000000 fails on alpha and
     * 0xFF090000 fails on red.
     */
    public static boolean isOpaqueBlackColor(int color) {
        return ((color >>> 24) & 0xFF) >= 250
                && ((color >>> 16) & 0xFF) <= 8
                && ((color >>> 8) & 0xFF) <= 8
                && (color & 0xFF) <= 8;
    }

    public static boolean isOpaqueBlackDrawable(Drawable drawable) {
        return drawable instanceof ColorDrawable && isOpaqueBlackColor(((ColorDrawable) drawable).getColor());
    }

    /**
     * Exclusions are checked before inclusions, so a view that matches both is rejected. For
     * example, simple name "AODView" with id "clock_container" returns false. Null arguments count
     * as empty strings. Past both lists, a view is accepted only if its full class name has the
     * fixed package prefix and its simple name contains "AOD" or "Aod".
     */
    public static boolean isHostDescriptorCandidate(String className, String simpleClassName, String idName) {
        String simple = simpleClassName == null ? "" : simpleClassName;
        String fullName = className == null ? "" : className;
        String id = idName == null ? "" : idName;
        if ("FlymeClockView".equals(simple)
                || "NotificationShadeWindowView".equals(simple)
                || "ScrimView".equals(simple)
                || "TimeView".equals(simple)
                || "keyguard_root_view".equals(id)
                || "legacy_window_root".equals(id)
                || simple.contains("LinkageStyleClock")
                || simple.contains("ClassicClockView")
                || simple.contains("HorizontalClockView")
                || simple.contains("OnelineClockView")
                || simple.contains("VerticalClockView")
                || "AllInOneSingleClock".equals(simple)
                || "AllInOneHourClock".equals(simple)
                || "AllInOneMinuteClock".equals(simple)
                || "AODBatteryMeterView".equals(simple)
                || "KeyguardClockContainer".equals(simple)
                || "KeyguardClockView".equals(simple)
                || "miui_keyguard_clock_container".equals(id)
                || "miui_keyguard_foreground_clock_container".equals(id)
                || "clock_container".equals(id)
                || "single_clock_container".equals(id)
                || "clock_horizontal_container".equals(id)
                || "clock2_container".equals(id)
                || "color_ribbons_container".equals(id)
                || id.startsWith("aod_battery_")
                || id.startsWith("clock_time")) {
            return false;
        }
        if ("AODView".equals(simple)
                || "AodView".equals(simple)
                || "AodContainerView".equals(simple)
                || "aod_root_view".equals(id)
                || id.startsWith("aod_mode_layout")
                || id.startsWith("aod_container")) {
            return true;
        }
        return fullName.startsWith("com.miui.aod.") && (simple.contains("AOD") || simple.contains("Aod"));
    }

    public static boolean isConfirmedAodHostCandidate(String className,
                                                      String simpleClassName,
                                                      String idName,
                                                      int hostW,
                                                      int hostH,
                                                      int rootW,
                                                      int rootH) {
        if (!isHostDescriptorCandidate(className, simpleClassName, idName)) {
            return false;
        }
        // Hosts narrower or shorter than 400 px are rejected outright.
        if (hostW < 400 || hostH < 400) {
            return false;
        }
        // The host must cover at least 95% of each root dimension that is known; a root size of 0
        // skips that check. For example, with a 1080x2400 root the thresholds are 1026 and 2280,
        // so a 1080x2300 host passes and a 1000-wide host fails.
        if (rootW > 0 && hostW < (int) (rootW * 0.95f)) {
            return false;
        }
        if (rootH > 0 && hostH < (int) (rootH * 0.95f)) {
            return false;
        }
        return true;
    }

    public static boolean isHostViewDescriptor(View v) {
        if (v == null) {
            return false;
        }
        return isHostDescriptorCandidate(
                v.getClass().getName(),
                v.getClass().getSimpleName(),
                idNameOf(v)
        );
    }

    public static boolean isConfirmedHostView(View host, View root) {
        if (host == null) {
            return false;
        }
        // When no root is passed, the host's own root view is used. Its size then decides the 95%
        // coverage check.
        View effectiveRoot = root != null ? root : host.getRootView();
        int rootW = effectiveRoot != null ? effectiveRoot.getWidth() : 0;
        int rootH = effectiveRoot != null ? effectiveRoot.getHeight() : 0;
        return isConfirmedAodHostCandidate(
                host.getClass().getName(),
                host.getClass().getSimpleName(),
                idNameOf(host),
                host.getWidth(),
                host.getHeight(),
                rootW,
                rootH
        );
    }

    /**
     * Returns an empty string when the view has no id or no Resources, and also when the lookup
     * throws, for example for an id that was generated at runtime and has no resource entry.
     */
    public static String idNameOf(View v) {
        if (v == null) {
            return "";
        }
        try {
            int id = v.getId();
            if (id != View.NO_ID && v.getResources() != null) {
                return v.getResources().getResourceEntryName(id);
            }
        } catch (Throwable ignored) {
        }
        return "";
    }

    /**
     * A null main looper, or a failure while reading it, counts as being on the main thread, so
     * calls go ahead rather than being dropped.
     */
    static boolean isMainThread() {
        try {
            Looper main = Looper.getMainLooper();
            return main == null || Looper.myLooper() == main;
        } catch (Throwable ignored) {
            return true;
        }
    }

    /**
     * Feeds suppress into every gate, with fullScreenAod false. These gates only reach trace
     * output here.
     */
    public static void reconcileHost(View host, View root, boolean suppress) {
        reconcileHost(host, root, suppress, "reconcile", suppress, suppress, false, suppress);
    }

    /**
     * Off-thread or null calls do nothing, and suppress false restores. A tracked host is judged
     * only against its own record. Descriptor and size checks apply only before its first
     * suppression.
     */
    public static void reconcileHost(View host, View root, boolean suppress,
                                     String reason, boolean wallpaperActive,
                                     boolean allInOneAodEnabled, boolean fullScreenAod,
                                     boolean clockSleeping) {
        if (!isMainThread() || host == null) {
            return;
        }
        if (!suppress) {
            restoreView(host, reason != null ? reason : "suppress_off");
            return;
        }
        // The fallback root is kept so the record can later be matched by root in restoreForRoot
        // and in hasTrackedHostForRoot.
        View effectiveRoot = root != null ? root : host.getRootView();
        BgRecord record = TRACKED.get(host);
        Drawable currentBg = host.getBackground();
        if (record != null) {
            // Refreshes the stored root each time, so a record follows its host into a new root.
            if (effectiveRoot != null
                    && (record.rootRef == null || record.rootRef.get() != effectiveRoot)) {
                record.rootRef = new WeakReference<>(effectiveRoot);
            }
            // The identity comparison proves the background is still the drawable this class
            // installed. When it is a transparent sentinel, the host is already suppressed and
            // nothing changes.
            if (record.sentinelBg != null && currentBg == record.sentinelBg) {
                int sentinelColor = record.sentinelBg.getColor();
                if (sentinelColor == Color.TRANSPARENT) {
                    return;
                }
                if (isOpaqueBlackColor(sentinelColor)) {
                    if (!(record.originalBg instanceof ColorDrawable)
                            || ((ColorDrawable) record.originalBg).getColor() != sentinelColor) {
                        record.originalBg = new ColorDrawable(sentinelColor);
                    }
                    applySentinelSuppression(
                            host, record, reason, effectiveRoot, currentBg,
                            wallpaperActive, allInOneAodEnabled, fullScreenAod, clockSleeping
                    );
                    return;
                }
                untrackNativeBg(host, record, reason, effectiveRoot, currentBg,
                        wallpaperActive, allInOneAodEnabled, fullScreenAod, clockSleeping);
                return;
            }
            // The host's own code put an opaque black background back. It becomes the new original
            // to restore, and the sentinel is installed again.
            if (isOpaqueBlackDrawable(currentBg)) {
                record.originalBg = currentBg;
                applySentinelSuppression(
                        host, record, reason, effectiveRoot, currentBg,
                        wallpaperActive, allInOneAodEnabled, fullScreenAod, clockSleeping
                );
                return;
            }
            // Any other background was set by the host itself. Tracking is dropped and that
            // background is left alone, so a later restore cannot overwrite it.
            untrackNativeBg(host, record, reason, effectiveRoot, currentBg,
                    wallpaperActive, allInOneAodEnabled, fullScreenAod, clockSleeping);
            return;
        }

        if (!isConfirmedHostView(host, effectiveRoot)) {
            // Skips with a reason that starts with "predraw" are not traced. Untracked hosts that
            // fail these checks are refused again on every such call.
            if (reason != null && !reason.startsWith("predraw")) {
                traceEvent("SKIP_NOT_CONFIRMED", reason, host, effectiveRoot, currentBg, currentBg,
                        wallpaperActive, allInOneAodEnabled, fullScreenAod, clockSleeping);
            }
            return;
        }

        if (!isOpaqueBlackDrawable(currentBg)) {
            if (reason != null && !reason.startsWith("predraw")) {
                traceEvent("SKIP_NON_BLACK", reason, host, effectiveRoot, currentBg, currentBg,
                        wallpaperActive, allInOneAodEnabled, fullScreenAod, clockSleeping);
            }
            return;
        }

        // A fresh sentinel is made for each host. Later checks compare the current background to
        // it by identity, which only works if no other view shares the instance.
        ColorDrawable sentinel = new ColorDrawable(Color.TRANSPARENT);
        BgRecord newRecord = new BgRecord(currentBg, sentinel, effectiveRoot);
        // The listener restores the background when the host leaves its window. restoreView
        // removes the record first, so a restore that has already run makes this callback do
        // nothing.
        View.OnAttachStateChangeListener listener = new View.OnAttachStateChangeListener() {
            @Override
            public void onViewAttachedToWindow(View view) {
            }

            @Override
            public void onViewDetachedFromWindow(View view) {
                restoreView(view, "host_detach");
            }
        };
        newRecord.detachListener = listener;
        // The record is stored before the background is swapped. Any restore that runs from here
        // on can therefore find the original drawable.
        TRACKED.put(host, newRecord);
        host.addOnAttachStateChangeListener(listener);
        host.setBackground(sentinel);
        // Invalidation is requested only for an attached host, since a detached one has nothing on
        // screen to redraw.
        if (host.isAttachedToWindow()) {
            host.invalidate();
        }
        traceEvent("CLEAR", reason, host, effectiveRoot, currentBg, sentinel,
                wallpaperActive, allInOneAodEnabled, fullScreenAod, clockSleeping);
    }

    /**
     * Like the single-host overload, this feeds suppress into every trace gate and passes
     * fullScreenAod as false.
     */
    public static void reconcileCachedHosts(View root, List<WeakReference<View>> hosts, boolean suppress) {
        reconcileCachedHosts(root, hosts, suppress, "reconcile_cached", suppress, suppress, false, suppress);
    }

    public static void reconcileCachedHosts(View root, List<WeakReference<View>> hosts,
                                            boolean suppress, String reason, boolean wallpaperActive,
                                            boolean allInOneAodEnabled, boolean fullScreenAod,
                                            boolean clockSleeping) {
        if (!isMainThread()) {
            return;
        }
        // With suppress false, every tracked host is restored, not just the ones under root or in
        // the list.
        if (!suppress) {
            restoreAll(reason != null ? reason : "suppress_off");
            return;
        }
        // Entries whose weak reference has already been cleared are skipped.
        if (hosts != null) {
            for (int i = 0; i < hosts.size(); i++) {
                View host = hosts.get(i).get();
                if (host != null) {
                    reconcileHost(host, root, true, reason, wallpaperActive, allInOneAodEnabled,
                            fullScreenAod, clockSleeping);
                }
            }
        }
        // A second pass reconciles hosts that are already tracked but are missing from the cached
        // list. It iterates over a copy, because reconcileHost can remove entries from TRACKED
        // while the loop runs. With a null root, every tracked host is included.
        if (!TRACKED.isEmpty()) {
            View rootView = root != null ? root.getRootView() : null;
            List<java.util.Map.Entry<View, BgRecord>> entries =
                    new ArrayList<>(TRACKED.entrySet());
            for (java.util.Map.Entry<View, BgRecord> entry : entries) {
                View host = entry.getKey();
                BgRecord record = entry.getValue();
                if (host == null || record == null) {
                    continue;
                }
                if (rootView != null && !record.matchesRoot(host, rootView)) {
                    continue;
                }
                reconcileHost(host, rootView, true, reason, wallpaperActive, allInOneAodEnabled,
                        fullScreenAod, clockSleeping);
            }
        }
    }

    public static void restoreView(View host) {
        restoreView(host, "restore_view");
    }

    public static void restoreView(View host, String reason) {
        if (!isMainThread() || host == null) {
            return;
        }
        // The record is removed before anything else, so a second restore, including one fired by
        // the detach listener, finds nothing to do.
        BgRecord record = TRACKED.remove(host);
        if (record == null) {
            return;
        }
        removeListenerQuietly(host, record);
        Drawable currentBg = host.getBackground();
        View root = record.rootRef != null ? record.rootRef.get() : null;
        // The original is put back only while the sentinel this class installed is still the
        // background. If the host has set a drawable of its own since then, that drawable is kept
        // and the skip is traced.
        if (record.sentinelBg != null && currentBg == record.sentinelBg) {
            int sentinelColor = record.sentinelBg.getColor();
            if (sentinelColor == Color.TRANSPARENT || isOpaqueBlackColor(sentinelColor)) {
                Drawable restoreTo = record.originalBg;
                // For a non-transparent black sentinel, the restored drawable must carry that
                // exact color. A fresh ColorDrawable replaces any original that does not match it.
                if (isOpaqueBlackColor(sentinelColor)
                        && (!(restoreTo instanceof ColorDrawable)
                        || ((ColorDrawable) restoreTo).getColor() != sentinelColor)) {
                    restoreTo = new ColorDrawable(sentinelColor);
                }
                host.setBackground(restoreTo);
                if (host.isAttachedToWindow()) {
                    host.invalidate();
                }
                traceEvent("RESTORE", reason, host, root, currentBg, restoreTo,
                        false, false, false, false);
                return;
            }
        }
        traceEvent("RESTORE_SKIP_CHANGED", reason, host, root, currentBg, currentBg,
                false, false, false, false);
    }

    public static void restoreForRoot(View root) {
        restoreForRoot(root, "restore_root");
    }

    /**
     * Loops over a snapshot of the entries, because restoreView removes entries from TRACKED as it
     * goes.
     */
    public static void restoreForRoot(View root, String reason) {
        if (!isMainThread() || root == null || TRACKED.isEmpty()) {
            return;
        }
        List<java.util.Map.Entry<View, BgRecord>> entries =
                new ArrayList<>(TRACKED.entrySet());
        for (java.util.Map.Entry<View, BgRecord> entry : entries) {
            View host = entry.getKey();
            BgRecord record = entry.getValue();
            if (host != null && record != null && record.matchesRoot(host, root)) {
                restoreView(host, reason);
            }
        }
    }

    public static void restoreForOtherRoots(View root) {
        restoreForOtherRoots(root, "other_root");
    }

    /**
     * Restores each tracked host that does not belong to root, leaving only the hosts under root
     * suppressed.
     */
    public static void restoreForOtherRoots(View root, String reason) {
        if (!isMainThread() || root == null || TRACKED.isEmpty()) {
            return;
        }
        List<java.util.Map.Entry<View, BgRecord>> entries =
                new ArrayList<>(TRACKED.entrySet());
        for (java.util.Map.Entry<View, BgRecord> entry : entries) {
            View host = entry.getKey();
            BgRecord record = entry.getValue();
            if (host == null || record == null) {
                continue;
            }
            if (record.matchesRoot(host, root)) {
                continue;
            }
            restoreView(host, reason);
        }
    }

    public static void restoreAll() {
        restoreAll("restore_all");
    }

    public static void restoreAll(String reason) {
        if (!isMainThread() || TRACKED.isEmpty()) {
            return;
        }
        List<View> hosts = new ArrayList<>(TRACKED.keySet());
        for (View host : hosts) {
            if (host != null) {
                restoreView(host, reason);
            }
        }
    }

    /**
     * Unlike the restore methods, this check does not test for the main thread. It compares
     * entries against the top-level root of the given view.
     */
    public static boolean hasTrackedHostForRoot(View root) {
        if (root == null || TRACKED.isEmpty()) {
            return false;
        }
        View rootActual = root.getRootView();
        for (java.util.Map.Entry<View, BgRecord> entry : TRACKED.entrySet()) {
            View host = entry.getKey();
            BgRecord record = entry.getValue();
            if (host != null && record != null && record.matchesRoot(host, rootActual)) {
                return true;
            }
        }
        return false;
    }

    public static boolean hasTrackedHosts() {
        return !TRACKED.isEmpty();
    }

    public static int trackedCount() {
        return TRACKED.size();
    }

    /**
     * Detaches every listener before clearing the map, so no detach callback can restore a host
     * afterwards.
     */
    public static void resetForTests() {
        if (!isMainThread()) {
            return;
        }
        List<java.util.Map.Entry<View, BgRecord>> entries =
                new ArrayList<>(TRACKED.entrySet());
        for (java.util.Map.Entry<View, BgRecord> entry : entries) {
            removeListenerQuietly(entry.getKey(), entry.getValue());
        }
        TRACKED.clear();
    }

    private static void applySentinelSuppression(View host, BgRecord record, String reason, View root,
                                                 Drawable currentBg, boolean wallpaperActive,
                                                 boolean allInOneAodEnabled, boolean fullScreenAod,
                                                 boolean clockSleeping) {
        // An existing transparent sentinel is reused, so later identity comparisons keep matching.
        // Otherwise a new transparent one is made.
        if (record.sentinelBg == null || record.sentinelBg.getColor() != Color.TRANSPARENT) {
            record.sentinelBg = new ColorDrawable(Color.TRANSPARENT);
        }
        host.setBackground(record.sentinelBg);
        if (host.isAttachedToWindow()) {
            host.invalidate();
        }
        traceEvent("RESUPPRESS", reason, host, root, currentBg, record.sentinelBg,
                wallpaperActive, allInOneAodEnabled, fullScreenAod, clockSleeping);
    }

    /**
     * Drops the record and its listener but leaves the host's current background in place. The
     * trace shows the same drawable as both before and after.
     */
    private static void untrackNativeBg(View host, BgRecord record, String reason, View root,
                                        Drawable currentBg, boolean wallpaperActive,
                                        boolean allInOneAodEnabled, boolean fullScreenAod,
                                        boolean clockSleeping) {
        untrackOnly(host, record);
        traceEvent("UNTRACK_NATIVE_BG", reason, host, root, currentBg, currentBg,
                wallpaperActive, allInOneAodEnabled, fullScreenAod, clockSleeping);
    }

    private static void untrackOnly(View host, BgRecord record) {
        TRACKED.remove(host);
        removeListenerQuietly(host, record);
    }

    /**
     * Also clears detachListener, so a second call for the same record returns at the null check.
     */
    private static void removeListenerQuietly(View host, BgRecord record) {
        if (host == null || record == null || record.detachListener == null) {
            return;
        }
        try {
            host.removeOnAttachStateChangeListener(record.detachListener);
        } catch (Throwable ignored) {
        }
        record.detachListener = null;
    }

    private static final class BgRecord {
        /**
         * The drawable that restoreView puts back. It is replaced when the host sets opaque black
         * again while tracked.
         */
        Drawable originalBg;
        ColorDrawable sentinelBg;
        /**
         * Held weakly, so a record never keeps a discarded root hierarchy alive.
         */
        WeakReference<View> rootRef;
        View.OnAttachStateChangeListener detachListener;

        BgRecord(Drawable originalBg, ColorDrawable sentinel, View rootView) {
            this.originalBg = originalBg;
            this.sentinelBg = sentinel;
            this.rootRef = rootView != null ? new WeakReference<>(rootView) : null;
        }

        /**
         * Returns true when root is the host itself, the stored root, the host's current top-level
         * root or any View ancestor of the host. A null root never matches.
         */
        boolean matchesRoot(View host, View root) {
            if (root == null) {
                return false;
            }
            if (host == root) {
                return true;
            }
            View storedRoot = rootRef != null ? rootRef.get() : null;
            if (storedRoot == root) {
                return true;
            }
            if (host != null && host.getRootView() == root) {
                return true;
            }
            View cur = host;
            while (cur != null) {
                if (cur == root) {
                    return true;
                }
                Object parent = cur.getParent();
                cur = parent instanceof View ? (View) parent : null;
            }
            return false;
        }
    }
}
