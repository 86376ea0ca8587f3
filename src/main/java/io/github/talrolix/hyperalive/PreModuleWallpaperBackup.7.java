package io.github.talrolix.hyperalive;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;

/**
 * Restores the home and lock wallpaper slots and the settings saved before the module took over,
 * and counts each restore as done only once the system reports the expected state.
 */
public final class PreModuleWallpaperBackup {

    /**
     * Result of one settings read. ok is false when the read could not be trusted. existed is
     * false when the key is absent, and then value is "".
     */
    static final class SettingRecord {
        final boolean ok;
        final boolean existed;
        final String value;

        SettingRecord(boolean ok, boolean existed, String value) {
            this.ok = ok;
            this.existed = existed;
            this.value = value;
        }
    }

    /**
     * Parsed view of the per-user wallpaper info XML. wpId starts at Integer.MIN_VALUE, so it
     * cannot match a positive id from setStream or getWallpaperId unless the XML supplies one.
     */
    static final class WallpaperXmlState {
        boolean hasWp;
        boolean hasKwp;
        int wpId = Integer.MIN_VALUE;
        String wpBindSource = "";
        String wpPkg = "";
        String wpCls = "";
        int kwpId = -1;
        String kwpBindSource = "";
        String kwpPkg = "";
        String kwpCls = "";
    }

    /**
     * Slot flags follow WallpaperManager: 1 is home, 2 is lock. With lockFollows the lock screen
     * must share the home wallpaper, so the lock id must read -1 and the XML must hold no lock
     * entry.
     */
    private static boolean restoreStaticSlotAndVerify(Context context, WallpaperManager wm,
                                                      int userId, File source, int which, boolean lockFollows) {
        int id;
        try (FileInputStream input = new FileInputStream(source)) {
            id = wm.setStream(input, null, false, which);
        } catch (Throwable t) {
            Log.e("PreModuleBackup", "setStream failed for which=" + which, t);
            return false;
        }
        // setStream returns a positive id on success. Every check below compares against this id.
        if (id <= 0) return false;
        // Up to 15 attempts with a 200 ms sleep before each retry, so polling waits at most about
        // 2.8 s. Any check that fails just moves on to the next attempt.
        for (int i = 0; i < 15; i++) {
            try {
                if (i > 0) {
                    Thread.sleep(200L);
                }
                if (lockFollows) {
                    // The lock slot's info is only queried on API 34 and above.
                    if (isHyperAlive(context, querySlotWallpaperInfo(wm, 1))
                            || (Build.VERSION.SDK_INT >= 34
                                && isHyperAlive(context, querySlotWallpaperInfo(wm, 2)))) continue;
                    int homeReported = wm.getWallpaperId(1);
                    int lockReported = wm.getWallpaperId(2);
                    // A lock id of -1 means no separate lock wallpaper, which is what lockFollows
                    // requires.
                    if (homeReported != id || lockReported != -1) continue;
                    WallpaperXmlState xml = readWallpaperInfoXml(userId);
                    if (xml == null || !xml.hasWp || xml.hasKwp || xml.wpId != id
                            || isHyperAliveName(context, xml.wpPkg, xml.wpCls)) continue;
                    // Either the cropped file or the original image is enough to show the home
                    // image was written.
                    boolean homeFile = confirmAnyFileExists("/data/system/users/" + userId + "/wallpaper",
                            "/data/system/users/" + userId + "/wallpaper_orig");
                    if (homeFile) return true;
                } else {
                    int current = wm.getWallpaperId(which);
                    if (current != id) continue;
                    if (which == 1) {
                        WallpaperInfo home = querySlotWallpaperInfo(wm, 1);
                        if (isHyperAlive(context, home)) continue;
                        WallpaperXmlState xml = readWallpaperInfoXml(userId);
                        if (xml == null || !xml.hasWp || xml.wpId != id
                                || isHyperAliveName(context, xml.wpPkg, xml.wpCls)) continue;
                        boolean homeFile = confirmAnyFileExists("/data/system/users/" + userId + "/wallpaper",
                                "/data/system/users/" + userId + "/wallpaper_orig");
                        if (homeFile) return true;
                        continue;
                    }
                    if (which == 2) {
                        if (Build.VERSION.SDK_INT >= 34
                                && isHyperAlive(context, querySlotWallpaperInfo(wm, 2))) continue;
                        WallpaperXmlState xml = readWallpaperInfoXml(userId);
                        if (xml == null || !xml.hasKwp || xml.kwpId != id
                                || isHyperAliveName(context, xml.kwpPkg, xml.kwpCls)) continue;
                        boolean lockFile = confirmAnyFileExists("/data/system/users/" + userId + "/wallpaper_lock",
                                "/data/system/users/" + userId + "/wallpaper_lock_orig");
                        if (lockFile) return true;
                        continue;
                    }
                    continue;
                }
            } catch (Throwable ignored) {
                // Keep polling.
            }
        }
        return false;
    }

    /**
     * which 3 sets home and lock together. The component is set through the root SetWall helper
     * rather than WallpaperManager.
     */
    private static boolean restoreLiveSlotAndVerify(Context context, WallpaperManager wm,
                                                    int userId, String packageName, String className,
                                                    int which) {
        String raw = Root.setWallpaperComponentRaw(context, packageName, className, which);
        if (!Root.isSetWallSuccess(raw)) {
            Log.w("PreModuleBackup", "SetWall raw return invalid: " + raw);
            return false;
        }
        for (int i = 0; i < 15; i++) {
            try {
                if (i > 0) {
                    Thread.sleep(200L);
                }
                if (which == 3) {
                    int home = wm.getWallpaperId(1);
                    int lock = wm.getWallpaperId(2);
                    // For a shared live wallpaper, the lock slot must report -1 and the home slot
                    // must hold the component.
                    if (home <= 0 || lock != -1) continue;
                    if (!matchesComponent(querySlotWallpaperInfo(wm, 1), packageName, className)) continue;
                    if (Build.VERSION.SDK_INT >= 34) {
                        WallpaperInfo lockInfo = querySlotWallpaperInfo(wm, 2);
                        // A null lock info is accepted because the lock slot follows home.
                        if (lockInfo != null && !matchesComponent(lockInfo, packageName, className)) continue;
                    }
                    WallpaperXmlState xml = readWallpaperInfoXml(userId);
                    if (xml == null || !xml.hasWp || xml.hasKwp
                            || xml.wpId != home
                            || !sameComponentName(packageName, className, xml.wpPkg, xml.wpCls)) continue;
                    return true;
                }
                if (which == 1) {
                    int home = wm.getWallpaperId(1);
                    if (home <= 0) continue;
                    if (!matchesComponent(querySlotWallpaperInfo(wm, 1), packageName, className)) continue;
                    WallpaperXmlState xml = readWallpaperInfoXml(userId);
                    if (xml == null || !xml.hasWp || xml.wpId != home
                            || !sameComponentName(packageName, className, xml.wpPkg, xml.wpCls)) continue;
                    return true;
                }
                if (which == 2) {
                    // This returns at once instead of polling, because the lock slot cannot be
                    // checked on these versions.
                    if (Build.VERSION.SDK_INT < 34) {
                        // The lock slot cannot be verified below API 34.
                        return false;
                    }
                    int lock = wm.getWallpaperId(2);
                    if (lock <= 0) continue;
                    if (!matchesComponent(querySlotWallpaperInfo(wm, 2), packageName, className)) continue;
                    WallpaperXmlState xml = readWallpaperInfoXml(userId);
                    if (xml == null || !xml.hasKwp || xml.kwpId != lock
                            || !sameComponentName(packageName, className, xml.kwpPkg, xml.kwpCls)) continue;
                    return true;
                }
            } catch (Throwable ignored) {
                // Keep polling.
            }
        }
        return false;
    }

    private static HyperOsWallpaperHelper.LegacyDefaultSafetyResult checkLegacyDefaultSafety(
            Context context, BackupMetadata metadata) {
        HyperOsWallpaperHelper.Gateway externalGateway =
                createRootGateway(context.getContentResolver(), metadata.userId);
        String probeRaw = Root.probeHyperOsWallpaper(context, metadata.userId);
        return checkLegacyDefaultWithSources(metadata, externalGateway, probeRaw);
    }

    static HyperOsWallpaperHelper.LegacyDefaultSafetyResult checkLegacyDefaultWithSources(
            BackupMetadata metadata,
            HyperOsWallpaperHelper.Gateway externalGateway, String probeRaw) {
        // Metadata that is not a legacy unverified default never needs the OEM conflict check, so
        // it passes with reason "not_legacy_default".
        if (metadata == null || !metadata.isLegacyUnverifiedDefault()) {
            return new HyperOsWallpaperHelper.LegacyDefaultSafetyResult(
                    true, "not_legacy_default", "");
        }
        return HyperOsWallpaperHelper.evaluateLegacyDefaultConflict(
                HyperOsWallpaperHelper.probeAndValidateOemState(
                        metadata.userId, externalGateway),
                HyperOsWallpaperHelper.parseBridgeProbeOutput(probeRaw));
    }

    /**
     * If WallpaperManager.clear throws, the root SetWall "clear" command is tried. Only a failure
     * of both aborts the restore.
     */
    private static boolean restoreDefaultSlotAndVerify(Context context, WallpaperManager wm,
                                                       int userId, int which, boolean lockFollows) {
        boolean cleared;
        try {
            wm.clear(which);
            cleared = true;
        } catch (Throwable t) {
            cleared = false;
            Log.w("PreModuleBackup", "wm.clear(" + which + ") failed, fallback SetWall clear", t);
        }
        if (!cleared) {
            String raw = Root.appProcess(context, "io.github.talrolix.hyperalive.root."
                    + "SetWall", "clear", context.getPackageName(), String.valueOf(which));
            if (!Root.isSetWallSuccess(raw)) {
                return false;
            }
        }

        // 25 attempts, up to about 4.8 s, leave the system more time to settle after a clear than
        // after a set.
        for (int i = 0; i < 25; i++) {
            try {
                if (i > 0) {
                    Thread.sleep(200L);
                }
                int home = wm.getWallpaperId(1);
                WallpaperInfo homeInfo = querySlotWallpaperInfo(wm, 1);
                // After a clear, home must have a positive id and either no live component or the
                // MIUI image wallpaper component.
                if (home <= 0 || isHyperAlive(context, homeInfo)
                        || (homeInfo != null && !isMiuiImageWallpaper(homeInfo))) continue;

                int lockReported = wm.getWallpaperId(2);
                WallpaperInfo lockInfo = null;
                if (lockFollows) {
                    if (lockReported != -1) continue;
                    if (Build.VERSION.SDK_INT >= 34) {
                        lockInfo = querySlotWallpaperInfo(wm, 2);
                        if (isHyperAlive(context, lockInfo)) continue;
                        if (lockInfo != null && !isMiuiImageWallpaper(lockInfo)) continue;
                        // When both slots report a component, they must be the same one, or the
                        // lock is not truly following home.
                        if (lockInfo != null && homeInfo != null && !sameComponent(lockInfo, homeInfo)) continue;
                    }
                    // A default wallpaper leaves no image files, so any remaining home or lock
                    // file means the clear has not taken effect.
                    boolean allAbsent = confirmAllFilesAbsent(
                            "/data/system/users/" + userId + "/wallpaper",
                            "/data/system/users/" + userId + "/wallpaper_orig",
                            "/data/system/users/" + userId + "/wallpaper_lock",
                            "/data/system/users/" + userId + "/wallpaper_lock_orig");
                    if (!allAbsent) continue;
                } else {
                    boolean allAbsent = confirmAllFilesAbsent(
                            "/data/system/users/" + userId + "/wallpaper",
                            "/data/system/users/" + userId + "/wallpaper_orig");
                    if (!allAbsent) continue;
                }

                // xml is only dereferenced once isConfirmedDefaultState passes. Any exception in
                // this block is swallowed and the loop tries again.
                WallpaperXmlState xml = readWallpaperInfoXml(userId);
                if (isConfirmedDefaultState(home, lockReported, homeInfo, xml, lockFollows)
                        && !isHyperAliveName(context, xml.wpPkg, xml.wpCls)
                        && (lockInfo == null || sameComponentName(lockInfo, xml.wpPkg, xml.wpCls))) {
                    // A default from the MIUI wallpaper package is only accepted once the OEM
                    // state probe reports CONFIRMED_DEFAULT.
                    if (!"com.miui.miwallpaper".equals(xml.wpPkg)) {
                        return true;
                    }
                    if (HyperOsWallpaperHelper.probeAndValidateOemState(
                                    userId, createRootGateway(
                                            context.getContentResolver(), userId)).mode
                            == HyperOsWallpaperHelper.Mode.CONFIRMED_DEFAULT) {
                        return true;
                    }
                }
            } catch (Throwable ignored) {
                // Keep polling.
            }
        }
        return false;
    }

    /**
     * This is a single check with no polling. Any exception, or an unknown systemType, counts as
     * not intact.
     */
    private static boolean verifySystemSlotStillIntact(Context context, WallpaperManager wm,
                                                       BackupMetadata metadata) {
        try {
            int home = wm.getWallpaperId(1);
            int lock = wm.getWallpaperId(2);
            WallpaperInfo homeInfo = querySlotWallpaperInfo(wm, 1);
            if (isHyperAlive(context, homeInfo)) return false;
            WallpaperXmlState xml = readWallpaperInfoXml(metadata.userId);
            if (xml == null || !xml.hasWp || xml.wpId != home
                    || isHyperAliveName(context, xml.wpPkg, xml.wpCls)) {
                return false;
            }
            if ("LIVE".equals(metadata.systemType)) {
                return matchesComponent(homeInfo, metadata.systemPkg, metadata.systemCls)
                        && sameComponentName(metadata.systemPkg, metadata.systemCls,
                        xml.wpPkg, xml.wpCls);
            } else if ("DEFAULT".equals(metadata.systemType)) {
                // The lock id is only used for a DEFAULT slot, which is checked with lockFollows
                // set to false.
                return isConfirmedDefaultState(home, lock, homeInfo, xml,
                        false)
                        && confirmAllFilesAbsent("/data/system/users/" + metadata.userId + "/wallpaper",
                        "/data/system/users/" + metadata.userId + "/wallpaper_orig");
            } else if ("STATIC".equals(metadata.systemType)) {
                return confirmAnyFileExists("/data/system/users/" + metadata.userId + "/wallpaper",
                        "/data/system/users/" + metadata.userId + "/wallpaper_orig");
            }
        } catch (Throwable t) {
            return false;
        }
        return false;
    }

    /**
     * The provider is used only for the calling user. A null result from it falls through to the
     * shell, which can tell an absent key from one whose value is the string "null".
     */
    private static SettingRecord readSetting(ContentResolver resolver, int userId,
                                             String namespace, String key) {
        if ((!"system".equals(namespace)
                && !"secure".equals(namespace))
                || key == null || !key.matches("[A-Za-z0-9_.-]+")) {
            return new SettingRecord(false, false, "");
        }
        String value = null;
        boolean usedProvider = false;
        if (resolver != null && userId == currentUserId()) {
            try {
                if ("system".equals(namespace)) {
                    usedProvider = true;
                    value = Settings.System.getString(resolver, key);
                } else if ("secure".equals(namespace)) {
                    usedProvider = true;
                    value = Settings.Secure.getString(resolver, key);
                }
            } catch (Throwable ignored) {
                // Fall back to the settings shell command below.
            }
        }
        if (usedProvider && value != null) {
            return new SettingRecord(true, true, value);
        }
        String q = Root.shellQuote(key);
        // The output is framed by markers: the `get` value, the `get` exit code, the `list` exit
        // code, and, only when `list` succeeded, whether an exact "key=null" line exists.
        String raw = Root.suRaw(4000L, "-c",
            "printf '__QH_BEGIN__\\n'; "
                + "/system/bin/settings get --user " + userId + " " + namespace + " " + q + "; "
                + "printf '__QH_END__:%d\\n' $?; "
                + "LIST_OUT=$(/system/bin/settings list --user " + userId + " " + namespace + "); "
                + "LIST_RC=$?; "
                + "printf '__QH_LIST_RC__:%d\\n' $LIST_RC; "
                + "if [ $LIST_RC -eq 0 ]; then "
                + "printf '%s\\n' \"$LIST_OUT\" | /system/bin/grep -F -x "
                + Root.shellQuote(key + "=null") + " >/dev/null 2>&1 "
                + "&& printf '__QH_LITERAL_NULL__:1\\n' "
                + "|| printf '__QH_LITERAL_NULL__:0\\n'; "
                + "fi"
        );
        return parseRawSettingOutput(raw);
    }

    /**
     * Any deviation from the marker framing gives ok=false. For example,
     * "__QH_BEGIN__\nfoo\n__QH_END__:0\n__QH_LIST_RC__:0\n__QH_LITERAL_NULL__:0\n" reads as (true,
     * true, "foo").
     */
    static SettingRecord parseRawSettingOutput(String raw) {
        if (raw == null || raw.isEmpty()
                || raw.startsWith("suRaw") || raw.startsWith("ERR ")) {
            return new SettingRecord(false, false, "");
        }
        final String begin = "__QH_BEGIN__\n";
        if (!raw.startsWith(begin)) return new SettingRecord(false, false, "");
        // A second begin marker means the output is mixed or repeated, so the value boundaries
        // cannot be trusted.
        if (raw.indexOf("__QH_BEGIN__", begin.length()) >= 0) {
            return new SettingRecord(false, false, "");
        }
        int endMarker = raw.indexOf("\n__QH_END__:", begin.length());
        int endOk = raw.indexOf("\n__QH_END__:0\n", begin.length());
        // The first end marker must be the zero-exit one. A nonzero `get` exit fails here.
        if (endMarker < begin.length() || endMarker != endOk) {
            return new SettingRecord(false, false, "");
        }
        if (raw.indexOf("\n__QH_END__:", endOk + 1) >= 0) {
            return new SettingRecord(false, false, "");
        }
        // The value excludes the newline before the end marker, so it can still hold inner
        // newlines. An empty value gives "".
        String value = raw.substring(begin.length(), endOk);
        String rest = raw.substring(endOk + "\n__QH_END__:0\n".length());
        if (rest.isEmpty() || !rest.endsWith("\n")) {
            return new SettingRecord(false, false, "");
        }
        // The -1 limit keeps the trailing empty string after the final newline, and the loop skips
        // it.
        String[] lines = rest.split("\n", -1);
        Boolean literalNull = null;
        boolean sawListRc = false;
        boolean sawLiteralNull = false;
        // LIST_RC:0 must come first and LITERAL_NULL second, each only once. A nonzero LIST_RC
        // line or any other line fails.
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i];
            if (i == lines.length - 1 && line.isEmpty()) continue;
            if ("__QH_LIST_RC__:0".equals(line)) {
                if (sawListRc || sawLiteralNull) {
                    return new SettingRecord(false, false, "");
                }
                sawListRc = true;
            } else if ("__QH_LITERAL_NULL__:1".equals(line)) {
                if (!sawListRc || sawLiteralNull) {
                    return new SettingRecord(false, false, "");
                }
                sawLiteralNull = true;
                literalNull = Boolean.TRUE;
            } else if ("__QH_LITERAL_NULL__:0".equals(line)) {
                if (!sawListRc || sawLiteralNull) {
                    return new SettingRecord(false, false, "");
                }
                sawLiteralNull = true;
                literalNull = Boolean.FALSE;
            } else {
                return new SettingRecord(false, false, "");
            }
        }
        if (!sawListRc || !sawLiteralNull || literalNull == null) {
            return new SettingRecord(false, false, "");
        }
        // `settings get` prints "null" both for a missing key and for a stored "null", so the list
        // check decides which one it is.
        if ("null".equals(value)) {
            if (literalNull) {
                return new SettingRecord(true, true, "null");
            }
            return new SettingRecord(true, false, "");
        }
        // The value is not "null", yet the list holds "key=null", so the two reads disagree.
        if (literalNull) {
            return new SettingRecord(false, false, "");
        }
        return new SettingRecord(true, true, value);
    }

    private static boolean restoreAndVerifySystemSetting(ContentResolver resolver,
                                                         int userId, String key,
                                                         boolean existed, String value) {
        return restoreAndVerifySetting(resolver, userId,
                "system",
                key, existed, value);
    }

    /**
     * The key is put in the command unquoted, which is why only [A-Za-z0-9_] is accepted. A null
     * value is written as "".
     */
    static boolean restoreAndVerifySetting(ContentResolver resolver,
                                           int userId, String namespace, String key,
                                           boolean existed, String value) {
        if ((!"system".equals(namespace)
                && !"secure".equals(namespace))
                || key == null || !key.matches("[A-Za-z0-9_]+")) {
            return false;
        }
        String cmd = existed
                ? "/system/bin/settings put --user " + userId + " " + namespace + " "
                    + key + " " + Root.shellQuote(value != null ? value : "") + "; echo __EXIT=$?"
                : "/system/bin/settings delete --user " + userId + " " + namespace
                    + " " + key + "; echo __EXIT=$?";
        String out = Root.su(cmd, 5000L);
        // The echoed marker confirms the settings command exited 0 before the read-back.
        if (out == null || !out.contains("__EXIT=0")) return false;
        SettingRecord after = readSetting(resolver, userId, namespace, key);
        if (!after.ok) return false;
        // A key that was absent before must read as absent after the delete.
        if (!existed) return !after.existed;
        String expected = value != null ? value : "";
        return after.existed && expected.equals(after.value);
    }

}
