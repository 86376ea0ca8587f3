package io.github.talrolix.hyperalive;

import android.content.ContentResolver;
import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public final class PreModuleWallpaperBackup {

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

    enum ProbeStatus {
        EXISTS,
        ABSENT,
        ERROR
    }

    /**
     * 根据备份目录中的 OEM 文件生成桥接还原规格。
     */
    static JSONObject prepareOemRestoreSpec(BackupMetadata metadata, File backupDir) {
        return prepareOemRestoreSpec(metadata, backupDir, null);
    }

    /**
     * Returns null whenever the backup cannot be restored as a whole: missing metadata or oem
     * directory, unparsable home or lock XML, no file list, a bad template entry, a missing image
     * hash, or a refused split restore. Any Throwable also becomes null. Notes are only written
     * for the sameLayer refusal.
     */
    private static JSONObject prepareOemRestoreSpec(
            BackupMetadata metadata, File backupDir, StringBuilder notes) {
        try {
            if (metadata == null || metadata.oemJson == null || backupDir == null) {
                return null;
            }
            File oemDir = new File(backupDir, "oem");
            if (!oemDir.isDirectory()) {
                return null;
            }
            String homeXml = readFileToString(new File(oemDir, "data_home.xml"));
            String lockXml = readFileToString(new File(oemDir, "data_lock.xml"));
            HyperOsWallpaperHelper.WallpaperDataXml home =
                    HyperOsWallpaperHelper.parseWallpaperDataXml(homeXml);
            HyperOsWallpaperHelper.WallpaperDataXml lock =
                    HyperOsWallpaperHelper.parseWallpaperDataXml(lockXml);
            if (home == null || lock == null) {
                return null;
            }

            JSONArray files = metadata.oemJson.optJSONArray("files");
            if (files == null) {
                return null;
            }
            String homePath = "";
            String homeSha = "";
            String lockPath = "";
            String lockSha = "";
            // A single non-object entry rejects the whole list. Entries other than tpl_, home and
            // lock are ignored. If home or lock appears twice, the last entry wins.
            for (int i = 0; i < files.length(); i++) {
                JSONObject file = files.optJSONObject(i);
                if (file == null) {
                    return null;
                }
                String relName = file.optString("rel_name", "");
                String sourcePath = file.optString("source_path", "");
                String sha256 = file.optString("sha256", "");
                if (relName.startsWith("tpl_")) {
                    if (!HyperOsWallpaperHelper.isWhitelistTemplatePath(sourcePath, metadata.userId)) {
                        return null;
                    }
                } else if ("home_wallpaper.jpg".equals(relName)) {
                    homePath = new File(oemDir, relName).getAbsolutePath();
                    homeSha = sha256;
                } else if ("lock_wallpaper.jpg".equals(relName)) {
                    lockPath = new File(oemDir, relName).getAbsolutePath();
                    lockSha = sha256;
                }
            }
            // Only an image type needs a staged file and its hash. Other types may leave the path
            // and hash empty.
            if ("image".equals(home.type) && (homePath.isEmpty() || homeSha.isEmpty())) {
                return null;
            }
            if ("image".equals(lock.type) && (lockPath.isEmpty() || lockSha.isEmpty())) {
                return null;
            }
            JSONObject settings = metadata.oemJson.optJSONObject("settings");
            JSONObject secure = settings != null ? settings.optJSONObject("secure") : null;
            String changed1 = readBackedSettingVal(secure, "wallpaper_changed_1");
            String changed2 = readBackedSettingVal(secure, "wallpaper_changed_2");
            boolean allowSplit = metadata.oemJson.optBoolean("allow_split_restore", false);
            String wmsComp = metadata.oemJson.optString("wms_lock_comp", "");
            // A split restore is only allowed when the recorded WMS lock component passes the
            // check. An empty component fails it whenever the split flag is set.
            if (allowSplit && !HyperOsWallpaperHelper.isCleanActiveSplitLockComp(wmsComp)) {
                return null;
            }
            JSONObject bridgeSpec = HyperOsWallpaperHelper.buildBridgeRestoreSpecJson(
                    metadata.userId, home, lock, homePath, homeSha,
                    lockPath, lockSha, metadata.oemClockTemplateId, changed1, changed2, allowSplit, wmsComp);
            // Here the spec is fully built, but it is still discarded. Nothing has been written to
            // the device yet, so refusing at this point leaves the existing state untouched.
            if (HyperOsWallpaperHelper.isSplitRestoreUnsafeSameLayer(bridgeSpec)) {
                if (notes != null) {
                    notes.append("检测到分槽 OEM 快照桌面与锁屏同图且特效/模糊及受信任来源包将触发系统 sameLayer 锁屏黑屏/合并风险，已中止恢复并完整保留现有快照，未作任何更改。");
                }
                return null;
            }
            return bridgeSpec;
        } catch (Throwable t) {
            Log.w("PreModuleBackup", "prepareOemRestoreSpec failed", t);
            return null;
        }
    }

    private static String readBackedSettingVal(JSONObject table, String name) {
        if (table == null || name == null) {
            return "";
        }
        JSONObject entry = table.optJSONObject(name);
        // Only entries marked existed yield their value. An absent setting and one stored as an
        // empty string both come back as "".
        return entry != null && entry.optBoolean("existed", false) ? entry.optString("val", "") : "";
    }

    /**
     * Returns three flags. The first two become 1 only after the bridge reports ok and converged.
     * The third is 1 only when the settings readback and the final template check both pass. If
     * the bridge fails, it returns {0, 0, templateOk}.
     */
    private static int[] restoreOemHyperOsAndVerify(Context context, BackupMetadata metadata,
                                                    File backupDir, JSONObject bridgeSpec, StringBuilder notes) {
        File oemDir = new File(backupDir, "oem");
        File specFile = null;
        try {
            boolean templateOk = restoreAndVerifyOemTemplates(oemDir, metadata.userId, metadata.oemJson);
            if (!templateOk) {
                notes.append("AOD 模板文件预还原校验未完全通过; ");
            }
            JSONObject settings = metadata.oemJson.optJSONObject("settings");
            // Settings are written once before the bridge without verification, then written again
            // after it with readback. Only the second pass decides the result.
            restoreOemSettingsTable(context.getContentResolver(), metadata.userId, "secure",
                    settings != null ? settings.optJSONObject("secure") : null, false);
            restoreOemSettingsTable(context.getContentResolver(), metadata.userId, "system",
                    settings != null ? settings.optJSONObject("system") : null, false);

            // The nanoTime suffix keeps repeated calls for the same user from sharing a spec file.
            // The finally block deletes the file on every path.
            specFile = new File(context.getFilesDir(),
                    ".oem_restore_spec_" + metadata.userId + "_" + System.nanoTime() + ".json");
            try (FileOutputStream out = new FileOutputStream(specFile)) {
                out.write(bridgeSpec.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                // The sync makes sure the spec is on disk before the root process opens it by
                // path.
                out.getFD().sync();
            }

            HyperOsWallpaperHelper.BridgeRestoreResult bridgeResult =
                    HyperOsWallpaperHelper.parseBridgeRestoreOutput(Root.restoreHyperOsWallpaper(
                            context, metadata.userId, specFile.getAbsolutePath()));
            if (!bridgeResult.ok || !bridgeResult.converged) {
                notes.append("HyperOS AIDL 恢复失败(").append(bridgeResult.error);
                if (!bridgeResult.detail.isEmpty()) {
                    notes.append(": ").append(bridgeResult.detail);
                }
                notes.append("); ");
                return new int[]{0, 0, templateOk ? 1 : 0};
            }

            boolean secureOk = restoreOemSettingsTable(context.getContentResolver(), metadata.userId, "secure",
                    settings != null ? settings.optJSONObject("secure") : null, true);
            boolean systemOk = restoreOemSettingsTable(context.getContentResolver(), metadata.userId, "system",
                    settings != null ? settings.optJSONObject("system") : null, true);
            boolean finalTemplateOk = restoreAndVerifyOemTemplates(oemDir, metadata.userId, metadata.oemJson);
            if (!secureOk || !systemOk) {
                notes.append("HyperOS 锁屏/息屏设置回读校验未全通过; ");
            }
            if (!finalTemplateOk) {
                notes.append("HyperOS 锁屏/息屏模板文件终验未通过; ");
            }
            return new int[]{1, 1, secureOk && systemOk && finalTemplateOk ? 1 : 0};
        } catch (Throwable t) {
            Log.w("PreModuleBackup", "restoreOemHyperOsAndVerify failed", t);
            notes.append("HyperOS OEM 恢复异常: ").append(t.getMessage()).append("; ");
            return new int[]{0, 0, 0};
        } finally {
            deleteQuietly(specFile);
        }
    }

    /**
     * With verify false, the result is false only for a missing table or a non-object entry. A
     * missing table returns false even when verify is true.
     */
    private static boolean restoreOemSettingsTable(ContentResolver resolver, int userId,
                                                    String table, JSONObject tableJson, boolean verify) {
        if (tableJson == null) {
            return false;
        }
        boolean ok = true;
        Iterator<String> keys = tableJson.keys();
        while (keys.hasNext()) {
            String name = keys.next();
            JSONObject entry = tableJson.optJSONObject(name);
            if (entry == null) {
                ok = false;
                continue;
            }
            boolean existed = entry.optBoolean("existed", false);
            String val = entry.optString("val", "");
            boolean restored = restoreAndVerifySetting(resolver, userId, table, name, existed, val);
            if (verify && !restored) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * A template that fails the whitelist, has no hash, or whose staged copy does not match its
     * hash stops the loop with false. Templates already written stay written. A failed write only
     * clears ok and the loop continues.
     */
    private static boolean restoreAndVerifyOemTemplates(File oemDir, int userId, JSONObject oemJson) {
        if (oemDir == null || oemJson == null) {
            return false;
        }
        JSONArray files = oemJson.optJSONArray("files");
        if (files == null) {
            return false;
        }
        boolean ok = true;
        for (int i = 0; i < files.length(); i++) {
            JSONObject file = files.optJSONObject(i);
            if (file == null) {
                ok = false;
                continue;
            }
            String relName = file.optString("rel_name", "");
            if (!relName.startsWith("tpl_")) {
                continue;
            }
            String sourcePath = file.optString("source_path", "");
            String expectedSha = file.optString("sha256", "");
            if (!HyperOsWallpaperHelper.isWhitelistTemplatePath(sourcePath, userId)
                    || expectedSha.isEmpty()) {
                return false;
            }
            File source = new File(oemDir, relName);
            if (!source.isFile() || !expectedSha.equalsIgnoreCase(HyperOsWallpaperHelper.sha256Hex(source))) {
                return false;
            }
            String parentQuoted = Root.shellQuote(new File(sourcePath).getParent());
            String sourceQuoted = Root.shellQuote(sourcePath);
            // Writing through cat and a redirect truncates any existing target in place. The chown
            // subshell always succeeds, so an unreadable parent owner does not fail the chain.
            // __EXIT reports the status of the first failing step, or of sha256sum.
            String script = "/system/bin/mkdir -p " + parentQuoted
                    + " && /system/bin/cat " + Root.shellQuote(source.getAbsolutePath())
                    + " > " + sourceQuoted
                    + " && /system/bin/chmod 0644 " + sourceQuoted
                    + " && (P_UG=$(/system/bin/stat -c '%u:%g' " + parentQuoted
                    + " 2>/dev/null); [ -n \"$P_UG\" ] && /system/bin/chown \"$P_UG\" "
                    + sourceQuoted + " 2>/dev/null || true)"
                    + " && /system/bin/sha256sum " + sourceQuoted
                    + "; echo __EXIT=$?";
            String out = Root.suMountMaster(script, 5000L);
            if (!verifySha256SumOutput(out, expectedSha)) {
                ok = false;
            }
        }
        return ok;
    }

    /**
     * True only if __EXIT=0 appears and some line's first whitespace-separated field equals the
     * expected hash, ignoring case. For example, the line "AB12…  /data/x" matches the hash
     * "ab12…".
     */
    static boolean verifySha256SumOutput(String raw, String expectedSha256) {
        if (raw == null || !raw.contains("__EXIT=0")
                || expectedSha256 == null || expectedSha256.isEmpty()) {
            return false;
        }
        for (String line : raw.split("\\r?\\n")) {
            String token = line.trim();
            if (token.isEmpty() || token.startsWith("__EXIT=")) {
                continue;
            }
            String[] fields = token.split("\\s+");
            if (fields.length >= 1 && expectedSha256.equalsIgnoreCase(fields[0])) {
                return true;
            }
        }
        return false;
    }

    private static HyperOsWallpaperHelper.Gateway createRootGateway(
            ContentResolver resolver, int userId) {
        return new HyperOsWallpaperHelper.Gateway() {
            // 1 = 非空文件存在, 0 = 不存在, -1 = 其他情况或探测失败
            @Override
            public int probeFile(String path) {
                if (path == null || path.isEmpty()) {
                    return -1;
                }
                String quoted = Root.shellQuote(path);
                String raw = Root.suMountMaster("if [ -f " + quoted + " ] && [ -s " + quoted
                        + " ]; then echo __P=1; elif [ ! -e " + quoted
                        + " ]; then echo __P=0; else echo __P=-1; fi; echo __EXIT=$?", 3000L);
                // Without __EXIT=0 the shell result is unknown, so any __P marker is ignored.
                if (raw == null || !raw.contains("__EXIT=0")) {
                    return -1;
                }
                // A zero-byte regular file passes neither test and reports -1, not 0.
                if (raw.contains("__P=1")) return 1;
                if (raw.contains("__P=0")) return 0;
                return -1;
            }

            @Override
            public HyperOsWallpaperHelper.TextReadResult readTextFile(String path) {
                // The probe runs first so an absent file (0) can be told apart from a read failure
                // (-1).
                ProbeStatus probe = PreModuleWallpaperBackup.probeFileReadOnly(path);
                if (probe == ProbeStatus.ERROR) {
                    return new HyperOsWallpaperHelper.TextReadResult(-1, null);
                }
                if (probe == ProbeStatus.ABSENT) {
                    return new HyperOsWallpaperHelper.TextReadResult(0, null);
                }
                String raw = Root.suRawMountMaster(5000L, "-c", "/system/bin/cat " + Root.shellQuote(path));
                if (raw == null || raw.startsWith("suRaw 失败:")) {
                    return new HyperOsWallpaperHelper.TextReadResult(-1, null);
                }
                // Empty or whitespace-only content counts as a failure, not as an existing file.
                if (raw.trim().isEmpty()) {
                    return new HyperOsWallpaperHelper.TextReadResult(-1, null);
                }
                return new HyperOsWallpaperHelper.TextReadResult(1, raw);
            }

            @Override
            public HyperOsWallpaperHelper.SettingEntry readSetting(String table, String name) {
                SettingRecord r = PreModuleWallpaperBackup.readSetting(resolver, userId, table, name);
                return new HyperOsWallpaperHelper.SettingEntry(r.ok, r.existed, r.value);
            }
        };
    }

    /**
     * All or nothing: any copy, image, hash or size failure returns null. Files already copied
     * into backupDir are left there.
     */
    private static JSONObject stageOemCustomPayload(
            File backupDir, HyperOsWallpaperHelper.OemProbeResult probe) {
        if (backupDir == null || probe == null || probe.filesToBackup.isEmpty()) {
            return null;
        }
        if (!backupDir.exists() && !backupDir.mkdirs()) {
            return null;
        }
        try {
            JSONObject oem = new JSONObject();
            oem.put("home_type", probe.homeType);
            oem.put("lock_type", probe.lockType);
            oem.put("clock_template_id",
                    probe.clockTemplateId != null ? probe.clockTemplateId : "");
            // wms_lock_comp is written only together with allow_split_restore, and only when it is
            // non-empty.
            if (probe.wmsSplitLock) {
                oem.put("allow_split_restore", true);
                if (!probe.wmsLockComp.isEmpty()) {
                    oem.put("wms_lock_comp", probe.wmsLockComp);
                }
            }
            JSONArray filesArr = new JSONArray();
            for (HyperOsWallpaperHelper.OemFileSpec spec : probe.filesToBackup) {
                File out = new File(backupDir, spec.relName);
                if (!copyRootFileToAppFile(spec.sourcePath, out)) {
                    return null;
                }
                if (spec.imageFile && !isValidImageFile(out)) {
                    return null;
                }
                String sha = HyperOsWallpaperHelper.sha256Hex(out);
                if (sha.isEmpty() || out.length() <= 0L) {
                    return null;
                }
                // The staged copy must match the hash reported during probing. An empty expected
                // hash skips this check.
                if ("home_wallpaper.jpg".equals(spec.relName)
                        && !probe.expectedHomeSha256.isEmpty()
                        && !probe.expectedHomeSha256.equalsIgnoreCase(sha)) {
                    Log.w("PreModuleBackup", "stage=oem_stage source=home_sha committed=false code=bridge_sha_mismatch");
                    return null;
                }
                if ("lock_wallpaper.jpg".equals(spec.relName)
                        && !probe.expectedLockSha256.isEmpty()
                        && !probe.expectedLockSha256.equalsIgnoreCase(sha)) {
                    Log.w("PreModuleBackup", "stage=oem_stage source=lock_sha committed=false code=bridge_sha_mismatch");
                    return null;
                }
                JSONObject fileJson = new JSONObject();
                fileJson.put("rel_name", spec.relName);
                fileJson.put("source_path", spec.sourcePath);
                fileJson.put("size", out.length());
                fileJson.put("sha256", sha);
                fileJson.put("is_image", spec.imageFile);
                filesArr.put(fileJson);
            }
            oem.put("files", filesArr);
            JSONObject settingsJson = new JSONObject();
            settingsJson.put("secure", settingMapToJson(probe.secureSettings));
            settingsJson.put("system", settingMapToJson(probe.systemSettings));
            oem.put("settings", settingsJson);
            return oem;
        } catch (Throwable t) {
            Log.w("PreModuleBackup", "stageOemCustomPayload failed", t);
            return null;
        }
    }

    /**
     * A null map gives an empty object. A null entry is stored as existed=false with val "", which
     * is the shape readBackedSettingVal reads back.
     */
    private static JSONObject settingMapToJson(Map<String, HyperOsWallpaperHelper.SettingEntry> map)
            throws Exception {
        JSONObject json = new JSONObject();
        if (map == null) return json;
        for (Map.Entry<String, HyperOsWallpaperHelper.SettingEntry> e : map.entrySet()) {
            JSONObject entry = new JSONObject();
            HyperOsWallpaperHelper.SettingEntry r = e.getValue();
            entry.put("existed", r != null && r.existed);
            entry.put("val", r != null && r.value != null ? r.value : "");
            json.put(e.getKey(), entry);
        }
        return json;
    }
}
