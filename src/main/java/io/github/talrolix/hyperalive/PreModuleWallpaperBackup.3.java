package io.github.talrolix.hyperalive;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.Arrays;

/**
 * 模块首次生效前的系统壁纸备份：优先通过 WallpaperManager.getWallpaperFile(which) 读取槽位图像，
 * 失败时借助 Root.suMountMaster 只读探测并复制 /data/system/users/&lt;userId&gt;/ 下的槽位文件，
 * 并解析 wallpaper_info.xml 以核实槽位状态。
 */
public final class PreModuleWallpaperBackup {

    /**
     * 只读探测状态三态：EXISTS 明确存在 / ABSENT 明确不存在 / ERROR 符号链接、输出异常等非确定结果。
     */
    enum ProbeStatus { EXISTS, ABSENT, ERROR }

    /**
     * 单路径只读探测，复用批量探测实现。
     */
    private static ProbeStatus probeFileReadOnly(String path) {
        if (path == null || path.isEmpty()) return ProbeStatus.ERROR;
        return probeFilesReadOnlyBatch(path)[0];
    }

    private static boolean confirmAllFilesAbsent(String... paths) {
        if (paths == null || paths.length == 0) return false;
        ProbeStatus[] probeStatuses = probeFilesReadOnlyBatch(paths);
        // An ERROR probe counts as not absent, so uncertainty never confirms absence. Empty input
        // returns false.
        if (probeStatuses.length != paths.length) return false;
        for (ProbeStatus status : probeStatuses) {
            if (status != ProbeStatus.ABSENT) return false;
        }
        return true;
    }

    private static boolean confirmAnyFileExists(String... paths) {
        // Empty input returns false. Only EXISTS counts here; ERROR and ABSENT do not.
        if (paths == null || paths.length == 0) return false;
        ProbeStatus[] probeStatuses = probeFilesReadOnlyBatch(paths);
        for (ProbeStatus status : probeStatuses) {
            if (status == ProbeStatus.EXISTS) return true;
        }
        return false;
    }

    /**
     * True when either the live component or the XML names a MIUI image wallpaper in
     * com.miui.miwallpaper.
     */
    static boolean shouldRequireOemCrossValidation(WallpaperInfo wallpaperInfo, WallpaperXmlState xmlState) {
        return (wallpaperInfo != null
                && "com.miui.miwallpaper".equals(wallpaperInfo.getPackageName())
                && isMiuiImageWallpaper(wallpaperInfo))
                || (xmlState != null
                && "com.miui.miwallpaper".equals(xmlState.wpPkg)
                && isMiuiImageWallpaperName(xmlState.wpPkg, xmlState.wpCls));
    }

    static boolean isSplitStandardDivergedFromOem(
            HyperOsWallpaperHelper.OemProbeResult oemResult,
            boolean splitStandard,
            String homeSha256,
            boolean splitLock,
            String lockSha256
    ) {
        if (oemResult == null || oemResult.mode != HyperOsWallpaperHelper.Mode.OEM_CUSTOM_IMAGE) return false;
        // Without split standard slots, divergence depends on splitLock alone.
        if (!splitStandard) return splitLock;
        // A null hash is compared as "", so it never matches a non-empty expected hash. An empty
        // expected home hash always counts as diverged.
        boolean homeMatches = "image".equals(oemResult.homeType)
                && !oemResult.expectedHomeSha256.isEmpty()
                && oemResult.expectedHomeSha256.equalsIgnoreCase(homeSha256 == null ? "" : homeSha256);
        if (!homeMatches) return true;
        // The lock slot is checked only when split. It matches only as an image with a non-empty
        // expected hash equal ignoring case.
        if (!splitLock) return false;
        if (!"image".equals(oemResult.lockType)) return true;
        return oemResult.expectedLockSha256.isEmpty()
                || !oemResult.expectedLockSha256.equalsIgnoreCase(lockSha256 == null ? "" : lockSha256);
    }

    enum MiuiStaticSysChoice { OEM_HYPEROS, CONFIRMED_DEFAULT, PLAIN_STATIC, ABORT }

    static final class MiuiStaticSysDecision {
        final MiuiStaticSysChoice choice;
        final String errorMessage;
        MiuiStaticSysDecision(MiuiStaticSysChoice choice, String errorMessage) {
            this.choice = choice;
            // A null message is stored as "", so callers need no null check.
            this.errorMessage = errorMessage == null ? "" : errorMessage;
        }
    }

    static MiuiStaticSysDecision classifyMiuiStaticSystemSlot(
            HyperOsWallpaperHelper.OemProbeResult oemResult,
            WallpaperXmlState xmlState,
            int originalLiveId,
            int systemWallpaperId,
            WallpaperInfo liveInfo,
            boolean oemCrossValidationRequired,
            boolean staticMetadataOk,
            boolean staticFileLowerOk,
            boolean staticFileUpperOk
    ) {
        // This overload runs with the dual-slot strict check off.
        return classifyMiuiStaticSystemSlot(
                oemResult, xmlState, originalLiveId, systemWallpaperId, liveInfo,
                oemCrossValidationRequired, staticMetadataOk, staticFileLowerOk, staticFileUpperOk, false);
    }

    static MiuiStaticSysDecision classifyMiuiStaticSystemSlot(
            HyperOsWallpaperHelper.OemProbeResult oemResult,
            WallpaperXmlState xmlState,
            int originalLiveId,
            int systemWallpaperId,
            WallpaperInfo liveInfo,
            boolean oemCrossValidationRequired,
            boolean staticMetadataOk,
            boolean staticFileLowerOk,
            boolean staticFileUpperOk,
            boolean standardStaticDualSlotStrict
    ) {
        // Checks run in a fixed order: the OEM verdict first, then confirmed default, then plain
        // static. Anything left over aborts.
        if (oemResult == null || oemResult.mode == HyperOsWallpaperHelper.Mode.AMBIGUOUS_OR_UNVERIFIED) {
            String detail = oemResult == null || oemResult.userMessage == null || oemResult.userMessage.isEmpty()
                    ? "HyperOS OEM 权威核验失败，已中止应用"
                    : oemResult.userMessage;
            return new MiuiStaticSysDecision(MiuiStaticSysChoice.ABORT, detail);
        }
        if (oemResult.mode == HyperOsWallpaperHelper.Mode.OEM_CUSTOM_IMAGE) {
            if (oemCrossValidationRequired && standardStaticDualSlotStrict) {
                return new MiuiStaticSysDecision(
                        MiuiStaticSysChoice.ABORT,
                        "检测到双槽独立壁纸标准槽文件与 HyperOS OEM 图档或模板不一致，禁止降级静默丢弃 "
                                + "OEM 模板/设置，已中止本次应用（零写入）"
                );
            }
            if (oemCrossValidationRequired && !oemResult.wmsSplitLock) {
                return new MiuiStaticSysDecision(
                        MiuiStaticSysChoice.ABORT,
                        "HyperOS OEM 自定义壁纸检测到意外的独立锁屏槽位 ID，为安全已中止应用"
                );
            }
            return new MiuiStaticSysDecision(MiuiStaticSysChoice.OEM_HYPEROS, "");
        }
        // lockConfirmedUnset is passed as true, so this branch also needs systemWallpaperId to be
        // -1 and no keyguard entry in the XML.
        if (isConfirmedDefaultState(
                originalLiveId,
                systemWallpaperId,
                liveInfo,
                xmlState,
                true
        ) && staticMetadataOk && staticFileLowerOk) {
            return new MiuiStaticSysDecision(MiuiStaticSysChoice.CONFIRMED_DEFAULT, "");
        }
        // PLAIN_STATIC needs parsed XML whose bind source is not SET_LIVE_TO_CLEAR, plus a
        // matching upper static file.
        if (xmlState != null
                && !"SET_LIVE_TO_CLEAR".equals(xmlState.wpBindSource)
                && staticFileUpperOk) {
            return new MiuiStaticSysDecision(MiuiStaticSysChoice.PLAIN_STATIC, "");
        }
        return new MiuiStaticSysDecision(
                MiuiStaticSysChoice.ABORT,
                "无法最终核实系统默认壁纸槽位拓扑或静态源文件一致，已中止应用"
        );
    }

    static final class WallpaperXmlState {
        /**
         * Integer.MIN_VALUE never equals a positive expected ID, so a wp entry that was never
         * parsed cannot pass isConfirmedDefaultState.
         */
        int wpId = Integer.MIN_VALUE;
        String wpBindSource = "";
        String wpPkg = "";
        String wpCls = "";
        int kwpId = -1;
        String kwpBindSource = "";
        String kwpPkg = "";
        String kwpCls = "";
        boolean hasWp;
        boolean hasKwp;
    }

    private enum SlotCaptureResult {
        FILE_OK,
        CONFIRMED_DEFAULT,
        CHECK_HYPEROS_OEM,
        FAILED
    }

    static ProbeStatus[] probeFilesReadOnlyBatch(String... paths) {
        if (paths == null || paths.length == 0) {
            return new ProbeStatus[0];
        }
        ProbeStatus[] stats = new ProbeStatus[paths.length];
        Arrays.fill(stats, ProbeStatus.ERROR);
        StringBuilder script = new StringBuilder();
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
            // One null or empty path stops the batch before any shell runs, so all entries stay
            // ERROR.
            if (path == null || path.isEmpty()) return stats;
            String quoted = Root.shellQuote(path);
            // 符号链接一律视为非确定结果
            script.append("if [ -L ").append(quoted).append(" ]; then echo ")
                    .append("__P:").append(i).append(":ERR; ")
                    .append("elif [ -e ").append(quoted).append(" ]; then echo ")
                    .append("__P:").append(i).append(":EXISTS; ")
                    .append("elif [ ! -e ").append(quoted).append(" ]; then echo ")
                    .append("__P:").append(i).append(":ABSENT; ")
                    .append("else echo ").append("__P:").append(i).append(":ERR; fi; ");
        }
        // $? here is the status of the last if/fi, which is 0 when its echo ran. The parser
        // accepts only that value.
        script.append("echo ").append("__EXIT:").append("$?");
        String output = Root.suMountMaster(script.toString(), 4000L);
        return parseBatchProbeOutput(output, paths.length);
    }

    static ProbeStatus[] parseBatchProbeOutput(String raw, int pathCount) {
        // Every rejection returns this ERROR-filled array, never a partly parsed one.
        ProbeStatus[] stats = new ProbeStatus[Math.max(0, pathCount)];
        Arrays.fill(stats, ProbeStatus.ERROR);
        if (pathCount <= 0) return new ProbeStatus[0];
        // Output starting with "suRaw" is treated like no output, so every entry stays ERROR.
        if (raw == null || raw.isEmpty() || raw.startsWith("suRaw")) return stats;
        ProbeStatus[] parsed = new ProbeStatus[pathCount];
        String[] lines = raw.split("\\r?\\n");
        boolean sawExit = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;
            if (trimmed.startsWith("__EXIT:")) {
                // The exit marker must read exactly __EXIT:0 and appear only once. A second
                // marker, a nonzero code or any probe line after it turns every result into ERROR.
                if (!"__EXIT:0".equals(trimmed) || sawExit) return stats;
                sawExit = true;
                continue;
            }
            if (!trimmed.startsWith("__P:")) return stats;
            if (sawExit) return stats;
            String[] parts = trimmed.split(":", -1);
            if (parts.length != 3) return stats;
            int index;
            try {
                index = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                return stats;
            }
            // An index outside 0..pathCount-1, or one reported twice, rejects the whole output, so
            // one bad line can never overwrite another path's status.
            if (index < 0 || index >= pathCount || parsed[index] != null) return stats;
            String status = parts[2];
            if ("EXISTS".equals(status)) {
                parsed[index] = ProbeStatus.EXISTS;
            } else if ("ABSENT".equals(status)) {
                parsed[index] = ProbeStatus.ABSENT;
            } else if ("ERR".equals(status)) {
                parsed[index] = ProbeStatus.ERROR;
            } else {
                return stats;
            }
        }
        if (!sawExit) return stats;
        // Every path needs its own line. For 3 paths, output holding only __P:0 and __P:2 yields
        // ERROR for all three.
        for (ProbeStatus status : parsed) {
            if (status == null) return stats;
        }
        return parsed;
    }

    private static SlotCaptureResult captureStaticSlot(
            WallpaperManager wm,
            int userId,
            int which,
            File destFile,
            WallpaperXmlState xmlState,
            int expectedLiveId,
            WallpaperInfo liveInfo
    ) {
        // A system slot bound with SET_LIVE_TO_CLEAR skips getWallpaperFile and goes straight to
        // the file fallback.
        boolean unsupportedImageSlot =
                which == WallpaperManager.FLAG_SYSTEM
                        && xmlState != null
                        && xmlState.hasWp
                        && "SET_LIVE_TO_CLEAR".equals(xmlState.wpBindSource);

        if (!unsupportedImageSlot) {
            try {
                ParcelFileDescriptor pfd = wm.getWallpaperFile(which);
                if (pfd != null) {
                    try (InputStream in = new ParcelFileDescriptor.AutoCloseInputStream(pfd);
                         FileOutputStream out = new FileOutputStream(destFile)) {
                        byte[] buf = new byte[16384];
                        int n;
                        while ((n = in.read(buf)) != -1) {
                            out.write(buf, 0, n);
                        }
                        out.flush();
                        // Data is synced to disk before validation. An invalid image or any throw
                        // deletes the partial file.
                        out.getFD().sync();
                    }
                    if (isValidImageFile(destFile)) {
                        return SlotCaptureResult.FILE_OK;
                    }
                    deleteQuietly(destFile);
                }
            } catch (Throwable e) {
                Log.w("PreModuleBackup", "getWallpaperFile(which=" + which + ") 不可用: " + e.getMessage());
                deleteQuietly(destFile);
            }
        }

        String[] candidates;
        if (which == WallpaperManager.FLAG_LOCK) {
            candidates = new String[] {
                    "/data/system/users/" + userId + "/wallpaper_lock",
                    "/data/system/users/" + userId + "/wallpaper_lock_orig"
            };
        } else {
            candidates = new String[] {
                    "/data/system/users/" + userId + "/wallpaper",
                    "/data/system/users/" + userId + "/wallpaper_orig"
            };
        }
        boolean suCopyCandidateStarted = false;
        boolean suProbeHadUnknown = false;
        for (String candidate : candidates) {
            ProbeStatus probeStatus = probeFileReadOnly(candidate);
            // An uncertain probe blocks the default-state inference below, but later candidates
            // are still tried.
            if (probeStatus == ProbeStatus.ERROR) {
                suProbeHadUnknown = true;
                continue;
            }
            if (probeStatus == ProbeStatus.ABSENT) {
                continue;
            }
            try {
                // The app creates and truncates the target first, so the root redirect writes into
                // this existing file rather than creating it as root.
                try (FileOutputStream ignored = new FileOutputStream(destFile)) {
                    // 先以应用身份创建并截断目标文件
                }
                // When the source is empty, -s fails and the if still exits 0. __EXIT=0 is then
                // printed without __COPY_OK, so both markers are required below.
                String script =
                        "if [ -s " + Root.shellQuote(candidate) + " ]; then "
                                + "/system/bin/cat " + Root.shellQuote(candidate) + " > "
                                + Root.shellQuote(destFile.getAbsolutePath()) + " && echo __COPY_OK; fi; "
                                + "echo __EXIT=$?";
                String raw = Root.suMountMaster(script, 5000L);
                if (raw != null && raw.contains("__EXIT=0") && raw.contains("__COPY_OK")
                        && isValidImageFile(destFile)) {
                    return SlotCaptureResult.FILE_OK;
                }
            } catch (Throwable e) {
                Log.w("PreModuleBackup", "Root copy slot " + candidate + " failed", e);
            }
            deleteQuietly(destFile);
            // A candidate that existed but failed to copy also blocks the default-state inference,
            // since the slot had a file.
            suCopyCandidateStarted = true;
        }

        // Default inference applies only to the system slot, and only when every candidate was
        // confirmed ABSENT.
        if (which == WallpaperManager.FLAG_SYSTEM && !suCopyCandidateStarted && !suProbeHadUnknown) {
            // && binds tighter than ||, so either the live component or the XML naming
            // com.miui.miwallpaper routes to the OEM check.
            boolean maybeHyperOsImage = liveInfo != null
                    && "com.miui.miwallpaper".equals(liveInfo.getPackageName())
                    || xmlState != null
                    && "com.miui.miwallpaper".equals(xmlState.wpPkg);
            if (maybeHyperOsImage) {
                return SlotCaptureResult.CHECK_HYPEROS_OEM;
            }
            // With no keyguard entry in the XML, the lock ID must be -1 and both lock files must
            // be confirmed absent. An ERROR probe counts as not absent.
            boolean lockConfirmedUnset = xmlState != null && !xmlState.hasKwp;
            int lockLiveId = wm.getWallpaperId(WallpaperManager.FLAG_LOCK);
            if (lockConfirmedUnset && lockLiveId != -1) {
                return SlotCaptureResult.FAILED;
            }
            if (lockConfirmedUnset && !confirmAllFilesAbsent(
                    "/data/system/users/" + userId + "/wallpaper_lock",
                    "/data/system/users/" + userId + "/wallpaper_lock_orig")) {
                return SlotCaptureResult.FAILED;
            }
            if (isConfirmedDefaultState(expectedLiveId, lockLiveId, liveInfo, xmlState, lockConfirmedUnset)) {
                return SlotCaptureResult.CONFIRMED_DEFAULT;
            }
        }
        return SlotCaptureResult.FAILED;
    }

    private static boolean isConfirmedDefaultState(
            int expectedLiveId,
            int lockLiveId,
            WallpaperInfo liveInfo,
            WallpaperXmlState xmlState,
            boolean lockConfirmedUnset
    ) {
        // expectedLiveId must be positive and equal the XML wp id. A null liveInfo skips the
        // component check, leaving the XML as the only source.
        if (xmlState == null || !xmlState.hasWp || expectedLiveId <= 0 || xmlState.wpId != expectedLiveId) {
            return false;
        }
        if (lockConfirmedUnset && (lockLiveId != -1 || xmlState.hasKwp)) return false;
        if (!isMiuiImageWallpaperName(xmlState.wpPkg, xmlState.wpCls)) return false;
        if (liveInfo != null
                && (!isMiuiImageWallpaper(liveInfo) || !sameComponentName(liveInfo, xmlState.wpPkg, xmlState.wpCls))) {
            return false;
        }
        // Default is confirmed only when the system slot was bound via SET_LIVE_TO_CLEAR.
        return "SET_LIVE_TO_CLEAR".equals(xmlState.wpBindSource);
    }

    private static WallpaperXmlState readWallpaperInfoXml(int userId) {
        String path = "/data/system/users/" + userId + "/wallpaper_info.xml";
        // Any result but EXISTS, including a symlink, yields null.
        if (probeFileReadOnly(path) != ProbeStatus.EXISTS) return null;
        // echo '' puts the exit marker on its own line even when the payload has no trailing
        // newline.
        String abxScript = "if [ -x /system/bin/abx2xml ]; then "
                + "/system/bin/abx2xml " + Root.shellQuote(path) + " -"
                + " 2>/dev/null; rc=$?; echo ''; echo __ABX_EXIT=$rc; "
                + "else echo __NO_ABX2XML; fi";
        String raw = Root.suMountMaster(abxScript, 4000L);
        if (raw == null || raw.isEmpty()) return null;
        String abxPayload = extractPayloadWithExitZero(raw, "__ABX_EXIT=");
        if (abxPayload != null) {
            return parseWallpaperInfoXml(abxPayload);
        }
        String catScript = "/system/bin/cat " + Root.shellQuote(path) + " 2>/dev/null; "
                + "echo ''; echo __CAT_EXIT=$?";
        String catRaw = Root.suMountMaster(catScript, 4000L);
        if (catRaw == null || catRaw.isEmpty()) return null;
        String payload = extractPayloadWithExitZero(catRaw, "__CAT_EXIT=");
        // A payload starting with "ABX" is Android binary XML, which cat cannot turn into text, so
        // it is rejected.
        if (payload == null || payload.startsWith("ABX")) return null;
        // 纯文本 XML 中不应出现控制字符
        for (int i = 0; i < payload.length(); i++) {
            char c = payload.charAt(i);
            if (c == '\0' || (c < 32 && c != '\t' && c != '\n' && c != '\r')) return null;
        }
        return parseWallpaperInfoXml(payload);
    }

}
