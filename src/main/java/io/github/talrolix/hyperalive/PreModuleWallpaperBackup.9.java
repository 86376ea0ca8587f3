package io.github.talrolix.hyperalive;

import android.app.WallpaperInfo;
import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ServiceInfo;
import android.graphics.BitmapFactory;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import org.json.JSONObject;

public final class PreModuleWallpaperBackup {

    private static boolean copyRootFileToAppFile(String absPath, File out) {
        if (absPath == null || absPath.isEmpty() || out == null) return false;
        try {
            // Creates or truncates the target as the app user before root writes into it, so a
            // file that is left over can never pass the length check below.
            new FileOutputStream(out).close();
            StringBuilder cmd = new StringBuilder();
            // The -s test needs the source to exist and be non-empty. When it fails, the if has no
            // else branch, so the status is still 0 and only __EXIT=0 is printed. That is why
            // __COPY_OK is required as well.
            cmd.append("if [ -s ").append(Root.shellQuote(absPath)).append(" ]; then ")
               .append("/system/bin/cat ").append(Root.shellQuote(absPath))
               .append(" > ").append(Root.shellQuote(out.getAbsolutePath()))
               .append(" && echo __COPY_OK; fi; echo __EXIT=$?");
            String result = Root.suMountMaster(cmd.toString(), 8000L);
            // All three checks must hold: the shell status, the copy marker and a non-empty
            // output. A missing source therefore returns false and leaves the empty file from the
            // truncation above.
            boolean ok = result != null
                && result.contains("__EXIT=0")
                && result.contains("__COPY_OK")
                && out.length() > 0L;
            return ok;
        } catch (Throwable t) {
            Log.w("PreModuleBackup", "copyRootFileToAppFile failed", t);
            // Only a thrown error deletes the output here. A false result from the checks above
            // keeps the file.
            deleteQuietly(out);
            return false;
        }
    }

    static JSONObject captureModuleStateJson(Context ctx) {
        if (ctx == null) return null;
        try {
            JSONObject o = new JSONObject();
            o.put("aod_style", AodStyleSettings.getStyle(ctx));
            o.put("last_kind", LastSet.kind(ctx));
            o.put("last_component", LastSet.component(ctx));
            o.put("clock_aod", serializeClockConfig(ClockSettings.getAodDirect(ctx)).toString());
            o.put("clock_lock", serializeClockConfig(ClockSettings.getLockDirect(ctx)).toString());
            return o;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * Uses the global strict writers and discards the result.
     */
    static void restoreModuleStateJson(Context ctx, JSONObject o) {
        restoreModuleStateJsonStrict(ctx, o, true);
    }

    /** 仅当所有关键字段（aod_style, clock, last_*）写入成功才返回 true。
     *  globalAtomic 决定使用全局还是本地的严格写入。 */
    static boolean restoreModuleStateJsonStrict(Context ctx, JSONObject o, boolean globalAtomic) {
        if (ctx == null || o == null) return false;
        try {
            boolean ok = true;

            // A missing or negative style skips the write and leaves ok unchanged, so it does not
            // count as a failure.
            int aodStyle = o.optInt("aod_style", -1);
            if (aodStyle >= 0) {
                ok = globalAtomic
                    ? AodStyleSettings.setStyleStrict(ctx, aodStyle)
                    : AodStyleSettings.setStyleLocalStrict(ctx, aodStyle);
            }

            // Empty or malformed clock strings give null. If both sides are null the clock step is
            // skipped and is not counted.
            ClockSettings.Config aod = deserializeClockConfig(o.optString("clock_aod", ""));
            ClockSettings.Config lock = deserializeClockConfig(o.optString("clock_lock", ""));
            if (aod != null || lock != null) {
                // The result is taken before it is combined with ok, so the clock save still runs
                // after a failed style write.
                boolean r = globalAtomic ? ClockSettings.saveStrict(ctx, aod, lock) : ClockSettings.saveLocalStrict(ctx, aod, lock);
                ok = ok && r;
            }

            // The last selection has no "absent" case. A missing kind becomes 1 and a missing
            // component becomes "", and both are always written.
            int kind = o.optInt("last_kind", 1);
            String component = o.optString("last_component", "");
            // 最近选择总是写入，即使前面的步骤已失败
            boolean lastOk = LastSet.saveStrict(ctx, kind, component);
            // The save has already run, so a failed style or clock step never skips it. It only
            // folds into the overall result.
            ok = ok && lastOk;

            return ok;
        } catch (Throwable t) {
            Log.w("PreModuleBackup", "restoreModuleStateJsonStrict failed", t);
            return false;
        }
    }

    /**
     * Best effort with the non-strict setters. A throw in any step stops the later steps, and
     * there is no result to report.
     */
    private static void restoreModuleStateIfPresent(Context ctx, BackupMetadata meta) {
        if (ctx == null || meta == null || !meta.hasModuleState) return;
        try {
            if (meta.moduleAodStyle >= 0) {
                AodStyleSettings.setStyle(ctx, meta.moduleAodStyle);
            }
            ClockSettings.Config aod = deserializeClockConfig(meta.moduleClockAodJson);
            ClockSettings.Config lock = deserializeClockConfig(meta.moduleClockLockJson);
            if (aod != null || lock != null) {
                ClockSettings.save(ctx, aod, lock);
            }
            LastSet.save(ctx, meta.moduleLastKind, meta.moduleLastComponent);
        } catch (Throwable t) {
            Log.w("PreModuleBackup", "restoreModuleStateIfPresent failed", t);
        }
    }

    private static JSONObject serializeClockConfig(ClockSettings.Config cfg) throws Exception {
        JSONObject o = new JSONObject();
        // A null config is written out as a new Config's field values. A captured record therefore
        // always has a parseable clock object, and restore always writes the clock.
        ClockSettings.Config c = cfg != null ? cfg : new ClockSettings.Config();
        o.put("enabled", c.enabled);
        o.put("style", c.style);
        o.put("color", c.color);
        o.put("scale", c.scale);
        o.put("weight", c.weight);
        o.put("offsetY", c.offsetY);
        o.put("showLunar", c.showLunar);
        return o;
    }

    /**
     * Blank or unparsable input returns null rather than a default config, so the caller skips
     * that side. Keys that are absent in valid JSON fall back to the defaults below.
     */
    private static ClockSettings.Config deserializeClockConfig(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(json);
            ClockSettings.Config c = new ClockSettings.Config();
            c.enabled = o.optBoolean("enabled", false);
            c.style = o.optInt("style", 0);
            c.color = o.optInt("color", 0xFFFFFFFF);
            // Read as a double and narrowed to float to match the field.
            c.scale = (float) o.optDouble("scale", 1.0);
            c.weight = o.optInt("weight", 500);
            c.offsetY = o.optInt("offsetY", 0);
            c.showLunar = o.optBoolean("showLunar", false);
            return c;
        } catch (Throwable t) {
            return null;
        }
    }

    private static String normalizeClassName(String pkg, String cls) {
        return HyperOsWallpaperHelper.expandShortClassName(pkg, cls);
    }

    /**
     * A null package compares as "". Class names go through the same expansion on both sides, so a
     * short name and its full form compare equal.
     */
    private static boolean sameComponentName(String pkg1, String cls1, String pkg2, String cls2) {
        String p1 = pkg1 == null ? "" : pkg1;
        String p2 = pkg2 == null ? "" : pkg2;
        if (!p1.equals(p2)) return false;
        return normalizeClassName(p1, cls1).equals(normalizeClassName(p2, cls2));
    }

    /** getServiceName() 可能是短类名（".WallpaperService"），比较前两侧都展开为全路径。 */
    private static boolean sameComponentName(WallpaperInfo info, String bindPkg, String bindCls) {
        if (info == null) return false;
        return sameComponentName(info.getPackageName(), info.getServiceName(), bindPkg, bindCls);
    }

    private static boolean matchesComponent(WallpaperInfo info, String pkg, String cls) {
        return sameComponentName(info, pkg, cls);
    }

    /** 两个都为 null 视为相同；只有一个为 null 视为不同。*/
    private static boolean sameComponent(WallpaperInfo a, WallpaperInfo b) {
        if (a == null && b == null) return true;
        if (a == null || b == null) return false;
        return sameComponentName(a.getPackageName(), a.getServiceName(),
            b.getPackageName(), b.getServiceName());
    }

    private static boolean isValidImageFile(File f) {
        if (f == null) return false;
        if (!f.exists() || !f.isFile() || !f.canRead() || f.length() <= 0L) return false;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            // Reads only the header, so no pixel memory is allocated. Undecodable content leaves
            // the size non-positive and fails the check below.
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            return o.outWidth > 0 && o.outHeight > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static boolean isComponentAvailable(Context ctx, String pkg, String cls) {
        if (pkg == null || pkg.isEmpty() || cls == null || cls.isEmpty()) return false;
        try {
            // No flags are needed, since only existence is checked. An unknown component throws
            // and is reported as false.
            ServiceInfo info = ctx.getPackageManager().getServiceInfo(new ComponentName(pkg, cls), 0);
            return info != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    public static void clearBackup(Context ctx) {
        if (ctx == null) return;
        try {
            // If there is no backup directory there is nothing to clear, and that is not an error.
            File dir = getBackupDirReadOnly(ctx);
            if (!dir.exists()) return;
            boolean deleted = deleteRecursively(dir);
            // A partial delete is only logged. The caller gets no signal.
            if (!deleted) {
                Log.w("PreModuleBackup", "stage=clear_backup source=storage committed=false code=partial_delete_leftover");
            }
        } catch (Throwable t) {
            Log.w("PreModuleBackup", "clearBackup failed", t);
        }
    }

    /**
     * A missing file counts as deleted. A failing child does not stop its siblings, so as much as
     * possible is removed before false is returned.
     */
    private static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) return true;
        boolean ok = true;
        if (file.isDirectory()) {
            // listFiles can return null on an I/O error. The children are then skipped and the
            // directory delete decides the result.
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    if (!deleteRecursively(child)) {
                        ok = false;
                    }
                }
            }
        }
        if (!file.delete()) {
            ok = false;
        }
        return ok;
    }

    private static void deleteQuietly(File file) {
        if (file == null || !file.exists()) return;
        try {
            file.delete();
        } catch (Throwable ignored) {
        }
    }

    private static String readFileToString(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            // Sized from the length at open time. The loop handles short reads, and an early EOF
            // ends it.
            int len = (int) file.length();
            byte[] buf = new byte[len];
            int offset = 0;
            while (offset < len) {
                int read = in.read(buf, offset, len - offset);
                if (read < 0) break;
                offset += read;
            }
            // Decodes only the bytes actually read, so a file that shrank during the read gives a
            // shorter string instead of trailing zeros.
            return new String(buf, 0, offset, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    public enum BackupState {
        NONE,
        VALID,
        CORRUPTED
    }

    public static final class BackupInspection {
        public final BackupState state;
        public final BackupMetadata metadata;
        BackupInspection(BackupState state, BackupMetadata metadata) {
            this.state = state;
            this.metadata = metadata;
        }
    }

    public static class RestoreResult {
        public final boolean success;
        public final boolean partial;
        public final String message;
        public RestoreResult(boolean success, boolean partial, String message) {
            this.success = success;
            this.partial = partial;
            this.message = message;
        }
        public static RestoreResult success(String msg) {
            return new RestoreResult(true, false, msg);
        }
        /**
         * Partial results report success as false, so checking success alone treats them as
         * failures.
         */
        public static RestoreResult partial(String msg) {
            return new RestoreResult(false, true, msg);
        }
        public static RestoreResult failure(String msg) {
            return new RestoreResult(false, false, msg);
        }
    }

    public static final class RollbackResult {
        public final boolean deleted;
        public final String reason;
        RollbackResult(boolean deleted, String reason) {
            this.deleted = deleted;
            // Null becomes "", so the reason is never null.
            this.reason = reason == null ? "" : reason;
        }
    }

    public static final class SlotVerifyResult {
        public final boolean ok;
        public final String detail;
        SlotVerifyResult(boolean ok, String detail) {
            this.ok = ok;
            this.detail = detail == null ? "" : detail;
        }
    }

    public static class BackupMetadata {
        public int version;
        public int userId;
        public long backupTime;
        public boolean valid;

        public String oemHomeType = "";
        public String oemLockType = "";
        public String oemClockTemplateId = "";
        public int oemFileCount = 0;
        public JSONObject oemJson = null;

        public String systemType;
        public String systemPkg;
        public String systemCls;
        public String systemFile;

        public String lockType;
        public String lockPkg;
        public String lockCls;
        public String lockFile;

        public boolean enterAmbientExisted;
        public String enterAmbientValue;
        public boolean alivePosExisted;
        public String alivePosValue;

        public boolean defaultVerified = false;
        public String defaultSource = "";
        public String defaultOemHomeType = "";
        public String defaultOemLockType = "";

        public boolean hasModuleState = false;
        public int moduleAodStyle = -1;
        public int moduleLastKind = 1;
        public String moduleLastComponent = "";
        public String moduleClockAodJson = "";
        public String moduleClockLockJson = "";

        /**
         * Proof needs all of these: a DEFAULT type, record version 2 or higher, the verified flag,
         * and one of the two confirmed sources.
         */
        public boolean hasVerifiedDefaultProof() {
            return "DEFAULT".equals(systemType)
                && version >= 2
                && defaultVerified
                && ("oem_bridge_confirmed".equals(defaultSource) || "aosp_confirmed".equals(defaultSource));
        }

        /**
         * Any DEFAULT without full proof falls here, including a version 2 record whose flag is
         * false.
         */
        public boolean isLegacyUnverifiedDefault() {
            return "DEFAULT".equals(systemType) && !hasVerifiedDefaultProof();
        }

        public String getFormattedTime() {
            // Zero or negative means the time was never recorded.
            if (backupTime <= 0) return "未知时间";
            // A new formatter is created on each call, because SimpleDateFormat is not thread-safe
            // to share.
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return sdf.format(new Date(backupTime));
        }

        public String getSystemDescription() {
            if ("OEM_HYPEROS".equals(systemType)) {
                // An empty OEM type is shown as "image".
                String home = oemHomeType.isEmpty() ? "image" : oemHomeType;
                return "HyperOS 自定义壁纸 (" + home + ")";
            }
            if ("LIVE".equals(systemType)) return "动态壁纸 (" + systemPkg + ")";
            if ("STATIC".equals(systemType)) return "静态图片";
            if ("DEFAULT".equals(systemType)) {
                if (isLegacyUnverifiedDefault()) {
                    return "旧版未核验 DEFAULT 记录（缺少 OEM 证据/无原图）";
                }
                return "系统内置默认壁纸";
            }
            return "未知";
        }

        public String getLockDescription() {
            if ("OEM_HYPEROS".equals(lockType)) {
                String lock = oemLockType.isEmpty() ? "image" : oemLockType;
                String tpl = oemClockTemplateId.isEmpty() ? "" : "，模板=" + oemClockTemplateId;
                return "HyperOS 自定义锁屏壁纸 (" + lock + tpl + ")";
            }
            if ("SAME_AS_SYSTEM".equals(lockType)) return "跟随桌面（合并槽）";
            if ("LIVE".equals(lockType)) return "独立动态壁纸 (" + lockPkg + ")";
            if ("STATIC".equals(lockType)) return "独立静态图片";
            return "未知";
        }
    }

    public static final class BackupPrepResult {
        public final boolean ok;
        public final boolean createdNew;
        public final String message;
        public final PreApplyBaseline baseline;
        BackupPrepResult(boolean ok, boolean createdNew, String message) {
            this(ok, createdNew, message, null);
        }
        BackupPrepResult(boolean ok, boolean createdNew, String message, PreApplyBaseline baseline) {
            this.ok = ok;
            this.createdNew = createdNew;
            this.message = message;
            this.baseline = baseline;
        }
    }

    public static final class PreApplyBaseline {
        public final boolean valid;
        public final int userId;
        public final int sysId;
        public final int lockId;
        public final boolean hasKwp;
        public final String wpBindSource;
        public final String sysXmlPkg;
        public final String sysXmlCls;
        public final String lockXmlPkg;
        public final String lockXmlCls;
        public final String sysInfoPkg;
        public final String sysInfoCls;
        public final String lockInfoPkg;
        public final String lockInfoCls;
        public final boolean enterAmbientExisted;
        public final String enterAmbientValue;
        public final boolean alivePosExisted;
        public final String alivePosValue;

        PreApplyBaseline(int userId, int sysId, int lockId, boolean hasKwp, String wpBindSource,
                         String sysXmlPkg, String sysXmlCls,
                         String lockXmlPkg, String lockXmlCls,
                         String sysInfoPkg, String sysInfoCls,
                         String lockInfoPkg, String lockInfoCls,
                         boolean enterAmbientExisted, String enterAmbientValue,
                         boolean alivePosExisted, String alivePosValue) {
            // Every instance made by this constructor is valid, and all of its string fields are
            // non-null, with "" standing in for null.
            this.valid = true;
            this.userId = userId;
            this.sysId = sysId;
            this.lockId = lockId;
            this.hasKwp = hasKwp;
            this.wpBindSource = wpBindSource == null ? "" : wpBindSource;
            this.sysXmlPkg = sysXmlPkg == null ? "" : sysXmlPkg;
            this.sysXmlCls = sysXmlCls == null ? "" : sysXmlCls;
            this.lockXmlPkg = lockXmlPkg == null ? "" : lockXmlPkg;
            this.lockXmlCls = lockXmlCls == null ? "" : lockXmlCls;
            this.sysInfoPkg = sysInfoPkg == null ? "" : sysInfoPkg;
            this.sysInfoCls = sysInfoCls == null ? "" : sysInfoCls;
            this.lockInfoPkg = lockInfoPkg == null ? "" : lockInfoPkg;
            this.lockInfoCls = lockInfoCls == null ? "" : lockInfoCls;
            this.enterAmbientExisted = enterAmbientExisted;
            this.enterAmbientValue = enterAmbientValue == null ? "" : enterAmbientValue;
            this.alivePosExisted = alivePosExisted;
            this.alivePosValue = alivePosValue == null ? "" : alivePosValue;
        }
    }

    static final class WallpaperXmlState {
        boolean hasWp;
        boolean hasKwp;
        int wpId;
        String wpPkg;
        String wpCls;
        String wpBindSource;
        int kwpId;
        String kwpPkg;
        String kwpCls;
        String kwpBindSource;
        WallpaperXmlState() {
            // The unset sentinels differ: Integer.MIN_VALUE for wpId and -1 for kwpId. An "unset"
            // check must use the sentinel that matches the field.
            this.wpId = Integer.MIN_VALUE;
            this.wpBindSource = "";
            this.wpPkg = "";
            this.wpCls = "";
            this.kwpId = -1;
            this.kwpBindSource = "";
            this.kwpPkg = "";
            this.kwpCls = "";
        }
    }

    static final class MiuiStaticSysDecision {
        final MiuiStaticSysChoice choice;
        final String errorMessage;
        MiuiStaticSysDecision(MiuiStaticSysChoice choice, String errorMessage) {
            this.choice = choice;
            // Null becomes "", so callers can read the message without a null check.
            this.errorMessage = errorMessage != null ? errorMessage : "";
        }
    }

    enum MiuiStaticSysChoice {
        OEM_HYPEROS,
        CONFIRMED_DEFAULT,
        PLAIN_STATIC,
        ABORT
    }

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

    enum ProbeStatus { EXISTS, ABSENT, ERROR }

    private enum SlotCaptureResult {
        FILE_OK,
        CONFIRMED_DEFAULT,
        CHECK_HYPEROS_OEM,
        FAILED
    }
}
