/*
 * Takes a one-time snapshot of the current user's home and lock wallpaper slots, and of two
 * ambient-display settings, before the module first writes to them, and later puts that snapshot
 * back. ensureBackupBeforeApply cross-checks WallpaperManager answers against a root read of
 * wallpaper_info.xml. It captures each slot as an image file, a live component, a verified default
 * or a set of OEM files, stages everything in a temporary directory, and publishes it by renaming
 * meta.json into place last. parseAndValidateMetadata decides whether a stored snapshot is VALID,
 * CORRUPTED or absent. restoreBackupSync writes each slot and setting back and polls until the
 * system reports the expected state before deleting the snapshot. Inspection, backup, restore and
 * rollback all hold the shared reentrant TX_LOCK, and root file probes report a third ERROR state
 * so that an unclear answer is never read as present or absent.
 */
package io.github.talrolix.hyperalive;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.Settings;
import android.util.Log;
import android.util.Xml;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Arrays;
import java.util.Date;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * 模块前壁纸快照备份/恢复。
 * <p>
 * 模块接管前的全系统原始状态备份器。
 * <p>
 * 模块首次生效前的系统壁纸备份：优先通过 WallpaperManager.getWallpaperFile(which) 读取槽位图像，
 * 失败时借助 Root.suMountMaster 只读探测并复制 /data/system/users/&lt;userId&gt;/ 下的槽位文件，
 * 并解析 wallpaper_info.xml 以核实槽位状态。
 * <p>
 * Restores the home and lock wallpaper slots and the settings saved before the module took over,
 * and counts each restore as done only once the system reports the expected state.
 */
public final class PreModuleWallpaperBackup {
    /**
     * Log tag used by the metadata parser; most log calls below spell the same string inline, so
     * changing this constant alone does not rename them.
     */
    private static final String TAG = "PreModuleBackup";

    /**
     * Names inside the per-user snapshot directory. meta.json is the commit marker whose presence
     * makes a snapshot count. The .tmp name is the staging name, which getBackupStateUnlocked
     * skips when it scans for leftovers.
     */
    private static final String META_FILE = "meta.json";
    private static final String META_TMP = "meta.json.tmp";
    /**
     * Fixed file names that parseAndValidateMetadata requires in system_file and lock_file for
     * STATIC slots; any other recorded name invalidates the snapshot.
     */
    private static final String SYS_IMG_FILE = "wallpaper_system.png";
    private static final String LOCK_IMG_FILE = "wallpaper_lock.png";
    /**
     * Subdirectory holding copied OEM files, and the type string recorded for both slots when they
     * come from the OEM state; the code below mostly spells these values inline.
     */
    private static final String OEM_DIR_NAME = "oem";
    private static final String TYPE_OEM_HYPEROS = "OEM_HYPEROS";

    /**
     * Result of getBackupStateUnlocked. Only VALID lets restoreBackupSync proceed. CORRUPTED also
     * makes ensureBackupBeforeApply refuse to write a new snapshot, so the damaged one stays in
     * place for inspection.
     */
    public enum BackupState {
        /** 无备份目录或无 meta */
        NONE,
        /** 有可恢复的有效备份 */
        VALID,
        /** 备份目录存在但元数据损坏，不可恢复 */
        CORRUPTED
    }

    /** 备份检查结果：状态 + 元数据（原子读取，避免 TOCTOU） */
    public static final class BackupInspection {
        /**
         * metadata is filled only when state is VALID; inspectBackupLocked reads both under one
         * lock hold.
         */
        public final BackupState state;
        public final BackupMetadata metadata;
        BackupInspection(BackupState s, BackupMetadata m) {
            this.state = s;
            this.metadata = m;
        }
    }

    /**
     * In-memory form of meta.json as accepted by parseAndValidateMetadata. The type fields hold
     * STATIC, LIVE, DEFAULT or OEM_HYPEROS, plus SAME_AS_SYSTEM for the lock. Only the pkg, cls or
     * file fields that fit the type carry meaning.
     */
    public static class BackupMetadata {
        public int version;
        public int userId;
        public long backupTime;
        public boolean valid;

        /**
         * Filled only for OEM_HYPEROS snapshots from the oem object. oemJson keeps the whole
         * object, so restore can read the file list, settings tables and split-restore flags from
         * it.
         */
        public String oemHomeType = "";
        public String oemLockType = "";
        public String oemClockTemplateId = "";
        public int oemFileCount = 0;
        public JSONObject oemJson = null;

        /**
         * system* fields describe the home slot and lock* fields the lock slot: pkg and cls for
         * LIVE, file for STATIC. All are empty strings for DEFAULT, SAME_AS_SYSTEM and OEM_HYPEROS
         * as written by ensureBackupBeforeApply.
         */
        public String systemType;
        public String systemPkg;
        public String systemCls;
        public String systemFile;

        public String lockType;
        public String lockPkg;
        public String lockCls;
        public String lockFile;

        /**
         * Whether enter_ambient_mode and alive_wallpaper_position existed before the module ran. A
         * false flag makes restore delete the setting instead of writing the stored value.
         */
        public boolean enterAmbientExisted;
        public String enterAmbientValue;
        public boolean alivePosExisted;
        public String alivePosValue;

        /**
         * Proof fields for DEFAULT snapshots. ensureBackupBeforeApply writes them only when
         * systemType is DEFAULT, and hasVerifiedDefaultProof reads them.
         */
        public boolean defaultVerified = false;
        public String defaultSource = "";
        public String defaultOemHomeType = "";
        public String defaultOemLockType = "";

        /**
         * Mirror of the module's own preferences at backup time. hasModuleState stays false when
         * meta.json has no module_state object, and restoreModuleStateIfPresent then does nothing.
         * The defaults here apply when the object lacks a field.
         */
        public boolean hasModuleState = false;
        public int moduleAodStyle = -1;
        public int moduleLastKind = 1;
        public String moduleLastComponent = "";
        public String moduleClockAodJson = "";
        public String moduleClockLockJson = "";

        /**
         * True only for DEFAULT records written with version 2, the verified flag set, and one of
         * the two sources ensureBackupBeforeApply can record: aosp_confirmed from
         * captureStaticSlot or oem_bridge_confirmed from the OEM classification. A version 1
         * DEFAULT record, or one with an empty source, fails here.
         */
        public boolean hasVerifiedDefaultProof() {
            return "DEFAULT".equals(systemType)
                && version >= 2
                && defaultVerified
                && ("oem_bridge_confirmed".equals(defaultSource) || "aosp_confirmed".equals(defaultSource));
        }

        /**
         * Marks DEFAULT records that lack that proof; restoreBackupSync then runs
         * checkLegacyDefaultSafety before it clears the slot to default.
         */
        public boolean isLegacyUnverifiedDefault() {
            return "DEFAULT".equals(systemType) && !hasVerifiedDefaultProof();
        }

        /**
         * Formats backupTime in the device's default locale and time zone. Zero or negative times,
         * which parseAndValidateMetadata already rejects, show a fixed placeholder instead of the
         * epoch.
         */
        public String getFormattedTime() {
            if (backupTime <= 0) return "未知时间";
            SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault());
            return sdf.format(new Date(backupTime));
        }

        /**
         * User-facing label for the home slot. An empty OEM home type is shown as image, and types
         * outside the four known ones fall through to a generic label.
         */
        public String getSystemDescription() {
            if ("OEM_HYPEROS".equals(systemType)) {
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

        /**
         * Same for the lock slot. The OEM label appends the clock template id only when one was
         * recorded.
         */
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

    /**
     * Outcome of ensureBackupBeforeApply. ok with createdNew false means an existing VALID
     * snapshot was kept and there is no baseline. ok with createdNew true means a new snapshot was
     * committed, and baseline holds the state it was taken from.
     */
    public static final class BackupPrepResult {
        public final boolean ok;
        public final boolean createdNew;
        public final String message;
        public final PreApplyBaseline baseline;

        BackupPrepResult(final boolean ok, final boolean createdNew, final String message) {
            this(ok, createdNew, message, null);
        }

        BackupPrepResult(final boolean ok, final boolean createdNew, final String message,
                         final PreApplyBaseline baseline) {
            this.ok = ok;
            this.createdNew = createdNew;
            this.message = message;
            this.baseline = baseline;
        }
    }

    /**
     * Slot ids, components and settings observed when a new snapshot was committed.
     * rollbackCreatedBackupIfUnapplied compares the live state against it to decide whether the
     * apply step changed anything. Every string is stored non-null, so the comparisons never see
     * null.
     */
    public static final class PreApplyBaseline {
        public final boolean valid;
        public final int userId;
        public final int sysId;
        public final int lockId;
        public final boolean hasKwp;
        public final String wpBindSource;
        /**
         * Xml fields come from wallpaper_info.xml and Info fields from WallpaperManager. The Info
         * class names are stored exactly as getServiceName returned them, and sameComponentName
         * normalises both sides when they are compared.
         */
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
            // This is the only constructor, so every constructed baseline is valid. The invalid
            // case in rollback is a caller passing null.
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

    /**
     * partial marks runs where at least one slot restored but not everything did. The factories
     * never set success and partial together.
     */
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
        public static RestoreResult partial(String msg) {
            return new RestoreResult(false, true, msg);
        }
        public static RestoreResult failure(String msg) {
            return new RestoreResult(false, false, msg);
        }
    }

    /**
     * deleted is true only when the new snapshot was removed after the live state matched the
     * baseline. reason is never null.
     */
    public static final class RollbackResult {
        public final boolean deleted;
        public final String reason;

        RollbackResult(boolean deleted, String reason) {
            this.deleted = deleted;
            this.reason = reason == null ? "" : reason;
        }
    }

    /**
     * Outcome of a slot check after the module applied its wallpaper; detail names the first
     * mismatch found.
     */
    public static final class SlotVerifyResult {
        public final boolean ok;
        public final String detail;

        SlotVerifyResult(boolean ok, String detail) {
            this.ok = ok;
            this.detail = detail == null ? "" : detail;
        }
    }

    /**
     * Parsed wallpaper_info.xml: one wp section for the home slot and an optional kwp section for
     * a separate lock slot. Component fields stay empty strings when the XML names none, so
     * equality checks need no null handling.
     */
    static final class WallpaperXmlState {
        // 系统壁纸 Slot 快照
        boolean hasWp;
        /**
         * Starts at Integer.MIN_VALUE, which no positive wallpaper id can equal, so an unfilled id
         * fails every id comparison.
         */
        int wpId = Integer.MIN_VALUE;
        String wpBindSource = "";
        String wpPkg = "";
        String wpCls = "";

        // 系统锁屏 Slot（Keyguard Wallpaper）快照
        boolean hasKwp;
        /**
         * Defaults to -1, the value the code treats as "no separate lock wallpaper".
         * parseWallpaperInfoXml rejects a kwp element without an id, so this default survives only
         * when hasKwp is false.
         */
        int kwpId = -1;
        String kwpBindSource = "";
        String kwpPkg = "";
        String kwpCls = "";
    }

    /**
     * ok false means the read itself failed, and existed and value carry nothing. With ok true,
     * existed false means the key is absent, which differs from a stored empty string or a stored
     * literal null.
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
     * How classifyMiuiStaticSystemSlot files a home slot backed by the OEM still-image service:
     * copy the OEM files, record a verified default, keep a plain image copy, or refuse the
     * backup.
     */
    enum MiuiStaticSysChoice {
        OEM_HYPEROS,
        CONFIRMED_DEFAULT,
        PLAIN_STATIC,
        ABORT
    }

    /**
     * errorMessage is filled for ABORT and empty for the other choices.
     */
    static final class MiuiStaticSysDecision {
        final MiuiStaticSysChoice choice;
        final String errorMessage;

        MiuiStaticSysDecision(final MiuiStaticSysChoice choice, final String errorMessage) {
            this.choice = choice;
            this.errorMessage = errorMessage == null ? "" : errorMessage;
        }
    }

    /**
     * 只读探测状态三态：EXISTS 明确存在 / ABSENT 明确不存在 / ERROR 符号链接、输出异常等非确定结果。
     */
    enum ProbeStatus { EXISTS, ABSENT, ERROR }

    /**
     * Result of captureStaticSlot. It means one of four things: an image was copied into the
     * target file, a default slot was proven by metadata and absent files, the slot must go
     * through the OEM path instead, or nothing usable was found.
     */
    private enum SlotCaptureResult {
        FILE_OK,
        CONFIRMED_DEFAULT,
        CHECK_HYPEROS_OEM,
        FAILED
    }

    /**
     * One process-wide lock serialises backup, restore, inspection and rollback. It is reentrant,
     * so a thread that already holds it through lockTransaction can still call getBackupState or
     * getBackupMetadata, which take and release their own hold.
     */
    private static final ReentrantLock TX_LOCK = new ReentrantLock();

    private PreModuleWallpaperBackup() {}

    /**
     * Callers that need several calls to see one consistent snapshot state wrap them between this
     * and unlockTransaction on the same thread.
     */
    public static void lockTransaction() { TX_LOCK.lock(); }

    /**
     * Releases one hold only when this thread owns the lock, so an unmatched call is ignored
     * instead of throwing IllegalMonitorStateException.
     */
    public static void unlockTransaction() {
        if (TX_LOCK.isHeldByCurrentThread()) TX_LOCK.unlock();
    }

    /**
     * Derives the Android user id from the process uid, since each user spans 100000 uids. uid
     * 1010123 gives user 10, and an app uid in user 0 such as 10123 gives 0.
     */
    private static int currentUserId() { return android.os.Process.myUid() / 100000; }

    /**
     * Per-user snapshot directory under the app's private files, for example
     * files/pre_module_backup/user_0. Nothing is created here; callers check for existence or
     * create it themselves.
     */
    public static File getBackupDirReadOnly(Context context) {
        File baseDir = new File(context.getFilesDir(), "pre_module_backup");
        return new File(baseDir, "user_" + currentUserId());
    }

    /**
     * Parent of every per-user directory and of the staging directories made during backup, so
     * both ends of each commit rename sit under one tree.
     */
    private static File getBackupBaseDirReadOnly(Context context) {
        return new File(context.getFilesDir(), "pre_module_backup");
    }

    /**
     * Reads state and, when VALID, metadata under a single lock hold, so a concurrent restore or
     * clear cannot remove the snapshot between the two reads.
     */
    public static BackupInspection inspectBackupLocked(Context context) {
        if (context == null) return new BackupInspection(BackupState.NONE, null);
        lockTransaction();
        try {
            BackupState s = getBackupStateUnlocked(context);
            BackupMetadata m = (s == BackupState.VALID)
                    ? getBackupMetadataUnlocked(context) : null;
            return new BackupInspection(s, m);
        } finally {
            unlockTransaction();
        }
    }

    /**
     * Locked wrapper; a null context reports NONE rather than an error.
     */
    public static BackupState getBackupState(Context context) {
        if (context == null) return BackupState.NONE;
        lockTransaction();
        try {
            return getBackupStateUnlocked(context);
        } finally {
            unlockTransaction();
        }
    }

    /**
     * Decides the state from disk alone. No directory means NONE. A present meta.json means VALID
     * only if full validation passes. Without meta.json, any leftover non-.tmp file, even inside a
     * subdirectory, means CORRUPTED. Example: a directory holding only meta.json.tmp is NONE,
     * while one holding wallpaper_system.png is CORRUPTED.
     */
    private static BackupState getBackupStateUnlocked(Context context) {
        if (context == null) return BackupState.NONE;
        File backupDir = getBackupDirReadOnly(context);
        if (!backupDir.exists() || !backupDir.isDirectory()) return BackupState.NONE;
        File meta = new File(backupDir, META_FILE);
        if (!meta.exists()) {
            // Meta 缺失：若有非 .tmp 的实质内容文件，说明备份损坏；否则视为无备份
            File[] contents = backupDir.listFiles();
            if (contents != null) {
                for (File f : contents) {
                    if (f.getName().endsWith(".tmp")) continue;
                    // An empty subdirectory, or one holding only .tmp files, does not count as
                    // content.
                    if (f.isFile() || (f.isDirectory() && hasNonTmpChildren(f))) return BackupState.CORRUPTED;
                }
            }
            return BackupState.NONE;
        }
        return parseAndValidateMetadata(backupDir, meta) != null ? BackupState.VALID : BackupState.CORRUPTED;
    }

    /**
     * Depth-first search for any regular file whose name does not end in .tmp. A directory that
     * cannot be listed, where listFiles returns null, counts as empty.
     */
    private static boolean hasNonTmpChildren(File dir) {
        File[] children = dir.listFiles();
        if (children == null) return false;
        for (File f : children) {
            if (f.getName().endsWith(".tmp")) continue;
            if (f.isFile()) return true;
            if (f.isDirectory() && hasNonTmpChildren(f)) return true;
        }
        return false;
    }

    /**
     * Convenience check; it takes the lock through getBackupState.
     */
    public static boolean hasValidBackup(Context context) {
        return getBackupState(context) == BackupState.VALID;
    }

    /**
     * Returns the validated metadata, or null for a missing, mismatched or damaged snapshot; no
     * CORRUPTED signal is given here, which inspectBackupLocked provides.
     */
    public static BackupMetadata getBackupMetadata(Context context) {
        if (context == null) return null;
        lockTransaction();
        try {
            return getBackupMetadataUnlocked(context);
        } finally {
            unlockTransaction();
        }
    }

    private static BackupMetadata getBackupMetadataUnlocked(Context context) {
        if (context == null) return null;
        File backupDir = getBackupDirReadOnly(context);
        if (!backupDir.exists()) return null;
        return parseAndValidateMetadata(backupDir, new File(backupDir, META_FILE));
    }

    /** 解析并验证 meta.json，返回 BackupMetadata 或 null（不备份/不恢复时均安全拒绝）。 */
    private static BackupMetadata parseAndValidateMetadata(File backupDir, File metaFile) {
        // Missing or zero-length files are rejected before reading, so an empty meta.json leads to
        // CORRUPTED rather than to a parse error later.
        if (!metaFile.exists() || !metaFile.isFile() || metaFile.length() <= 0) return null;
        try {
            String json = readFileToString(metaFile);
            if (json == null || json.trim().isEmpty()) return null;
            JSONObject root = new JSONObject(json);

            // 验证 version
            int version = root.optInt("version", -1);
            // Only versions 1 and 2 load. Version 1 records load but can never pass
            // hasVerifiedDefaultProof, which needs version 2.
            if (version != 1 && version != 2) return null;

            // 验证 userId
            int metaUserId = root.optInt("userId", -1);
            // A snapshot belongs to one Android user; meta naming any other user is invalid for
            // this process.
            if (metaUserId != currentUserId()) return null;

            // 验证 valid flag
            if (!root.optBoolean("valid", false)) return null;

            // 验证 backupTime
            long backupTime = root.optLong("backupTime", 0);
            if (backupTime <= 0) return null;

            // 验证必要字段存在
            if (!root.has("enter_ambient_mode_existed")) return null;
            // This and the previous has() check require both existed flags to be present, even
            // though their values default to false, because a missing flag cannot be told apart
            // from a setting that was recorded as absent.
            if (!root.has("alive_wallpaper_position_existed")) return null;
            String systemType = root.optString("system_type", "");
            String lockType = root.optString("lock_type", "");
            // Both type fields must hold a known value. Anything else, including an empty string,
            // invalidates the whole snapshot.
            if (!"STATIC".equals(systemType) && !"LIVE".equals(systemType) && !"DEFAULT".equals(systemType)
                    && !"OEM_HYPEROS".equals(systemType)) return null;
            if (!"SAME_AS_SYSTEM".equals(lockType) && !"STATIC".equals(lockType) && !"LIVE".equals(lockType)
                    && !"OEM_HYPEROS".equals(lockType)) return null;

            // OEM 类型必须整体匹配
            boolean oemSys = "OEM_HYPEROS".equals(systemType);
            boolean oemLock = "OEM_HYPEROS".equals(lockType);
            // OEM snapshots replace both slots together, so OEM on one side only is refused.
            // Example: OEM_HYPEROS home with a STATIC lock fails here.
            if (oemSys != oemLock) return null;

            // 解析字段
            BackupMetadata m = new BackupMetadata();
            m.version = version;
            m.userId = metaUserId;
            m.backupTime = backupTime;
            m.enterAmbientExisted = root.optBoolean("enter_ambient_mode_existed", false);
            m.enterAmbientValue = root.optString("enter_ambient_mode_val", "");
            m.alivePosExisted = root.optBoolean("alive_wallpaper_position_existed", false);
            m.alivePosValue = root.optString("alive_wallpaper_position_val", "");
            m.systemType = systemType;
            m.systemPkg = root.optString("system_pkg", "");
            m.systemCls = root.optString("system_cls", "");
            m.systemFile = root.optString("system_file", "");
            m.lockType = lockType;
            m.lockPkg = root.optString("lock_pkg", "");
            m.lockCls = root.optString("lock_cls", "");
            m.lockFile = root.optString("lock_file", "");

            // DEFAULT 来源证明
            m.defaultVerified = root.optBoolean("default_verified", false);
            m.defaultSource = root.optString("default_source", "");
            m.defaultOemHomeType = root.optString("default_oem_home_type", "");
            m.defaultOemLockType = root.optString("default_oem_lock_type", "");

            // 校验引用文件
            if ("STATIC".equals(systemType)) {
                // A STATIC slot must point at the fixed file name, and that file must decode as an
                // image. This also stops a recorded name from leading outside backupDir.
                if (!SYS_IMG_FILE.equals(m.systemFile)) return null;
                if (!isValidImageFile(new File(backupDir, m.systemFile))) return null;
            } else if ("LIVE".equals(systemType)) {
                if (m.systemPkg.isEmpty() || m.systemCls.isEmpty()) return null;
                // A LIVE record must name a component that is neither this app's wallpaper nor a
                // known still-image service; either one invalidates the snapshot. With a null
                // context, isHyperAliveName compares against the fixed package id.
                if (isHyperAliveName(null, m.systemPkg, m.systemCls)) return null;
                if (isMiuiImageWallpaperName(m.systemPkg, m.systemCls)) return null; // MIUI static/pictorial → fallback
            }

            if ("STATIC".equals(lockType)) {
                if (!LOCK_IMG_FILE.equals(m.lockFile)) return null;
                if (!isValidImageFile(new File(backupDir, m.lockFile))) return null;
            } else if ("LIVE".equals(lockType)) {
                if (m.lockPkg.isEmpty() || m.lockCls.isEmpty()) return null;
                if (isHyperAliveName(null, m.lockPkg, m.lockCls)) return null;
                if (isMiuiImageWallpaperName(m.lockPkg, m.lockCls)) return null;
            }

            // 解析 OEM 元数据
            if ("OEM_HYPEROS".equals(systemType)) {
                // The oem object is mandatory for OEM records. Each file entry needs a bare file
                // name, a positive size matching the file on disk, and a SHA-256 equal to the hash
                // of the stored copy.
                JSONObject oem = root.optJSONObject("oem");
                if (oem == null) return null;
                m.oemHomeType = oem.optString("home_type", "");
                m.oemLockType = oem.optString("lock_type", "");
                m.oemClockTemplateId = oem.optString("clock_template_id", "");
                JSONArray files = oem.optJSONArray("files");
                if (files == null || files.length() <= 0) return null;
                File oemDir = new File(backupDir, "oem");
                if (!oemDir.isDirectory()) return null;
                // 验证每个文件存在、大小、sha256、图片有效性
                for (int i = 0; i < files.length(); i++) {
                    JSONObject entry = files.optJSONObject(i);
                    if (entry == null) return null;
                    String relName = entry.optString("rel_name", "");
                    long fileSize = entry.optLong("size", -1);
                    String hash = entry.optString("sha256", "");
                    boolean isImage = entry.optBoolean("is_image", false);
                    // Rejecting "..", "/" and "\" keeps every entry inside the oem directory.
                    if (relName.isEmpty() || relName.contains("..") || relName.contains("/")
                            || relName.contains("\\")) return null;
                    if (fileSize <= 0) return null;
                    if (hash.isEmpty()) return null;
                    File f = new File(oemDir, relName);
                    if (!f.isFile() || f.length() != fileSize) return null;
                    // SHA-256 校验
                    String computedHash = HyperOsWallpaperHelper.sha256Hex(f);
                    if (!hash.equals(computedHash)) return null;
                    // 图片有效性校验
                    if (isImage && !isValidImageFile(f)) return null;
                }
                // 验证 settings
                if (oem.optJSONObject("settings") == null) return null;
                // 验证关键 OEM 文件存在
                boolean hasDataHome = false, hasDataLock = false;
                boolean hasHomeWp = false, hasLockWp = false;
                for (int i = 0; i < files.length(); i++) {
                    // This second pass can call optJSONObject(i) without a null check because the
                    // first loop already returned null for any missing entry.
                    String r = files.optJSONObject(i).optString("rel_name", "");
                    if ("data_home.xml".equals(r)) hasDataHome = true;
                    else if ("data_lock.xml".equals(r)) hasDataLock = true;
                    else if ("home_wallpaper.jpg".equals(r)) hasHomeWp = true;
                    else if ("lock_wallpaper.jpg".equals(r)) hasLockWp = true;
                }
                // Both data XML files are always required. The jpg copies are required only when
                // the recorded type for that side is image. Example: home_type image without
                // home_wallpaper.jpg invalidates the snapshot, while a non-image home type does
                // not need it.
                if (!hasDataHome || !hasDataLock) return null;
                if ("image".equals(m.oemHomeType) && !hasHomeWp) return null;
                if ("image".equals(m.oemLockType) && !hasLockWp) return null;
                m.oemFileCount = files.length();
                m.oemJson = oem;
            }

            // 解析模块状态镜像（可选）
            JSONObject moduleState = root.optJSONObject("module_state");
            // An absent module_state leaves hasModuleState false, and restore then leaves the
            // module's own preferences untouched.
            if (moduleState != null) {
                m.hasModuleState = true;
                m.moduleAodStyle = moduleState.optInt("aod_style", -1);
                m.moduleLastKind = moduleState.optInt("last_kind", 1);
                m.moduleLastComponent = moduleState.optString("last_component", "");
                m.moduleClockAodJson = moduleState.optString("clock_aod", "");
                m.moduleClockLockJson = moduleState.optString("clock_lock", "");
            }

            // valid is set only after every check passed; JSON errors and I/O failures reach the
            // catch and give null.
            m.valid = true;
            return m;
        } catch (Throwable t) {
            // 损坏 meta → 非有效状态
            Log.w(TAG, "parseAndValidateMetadata failed", t);
            return null;
        }
    }

    /**
     * Returns the WallpaperInfo of a live wallpaper in a slot, or null for a still image. On API
     * 34+ it calls the per-slot getWallpaperInfo(int) through reflection. Below that, only the
     * home slot can be asked, through the no-argument call, and the lock slot always gives null.
     * Reflection failures propagate to the caller.
     */
    private static WallpaperInfo querySlotWallpaperInfo(WallpaperManager wm, int slot) throws Exception {
        if (slot == WallpaperManager.FLAG_SYSTEM) {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                return (WallpaperInfo) WallpaperManager.class
                        .getMethod("getWallpaperInfo", int.class).invoke(wm, slot);
            }
            // API 33 及以下：getWallpaperInfo() 返回 slot 1 的 info
            return wm.getWallpaperInfo();
        }
        // 其他 slot（锁屏）：仅 API 34+ 可按 slot 查询
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            return (WallpaperInfo) WallpaperManager.class
                    .getMethod("getWallpaperInfo", int.class).invoke(wm, slot);
        }
        return null;
    }

    /**
     * Treats a component as this app's when its package is the running package, the app's fixed
     * package id or a second fixed package id. It also matches when the class name contains either
     * of the two wallpaper-class substrings, whatever the package. Null pkg and cls give false.
     */
    private static boolean isHyperAliveName(Context context, String pkg, String cls) {
        // Without a context the fixed package id stands in for the running package, as
        // parseAndValidateMetadata relies on.
        String ownPkg = context != null ? context.getPackageName() : "io.github.talrolix.hyperalive";
        if (pkg != null) {
            if (pkg.equals(ownPkg) || "io.github.talrolix.hyperalive".equals(pkg)
                    || "com.qihang.aod".equals(pkg)) return true;
        }
        // Fallback: check class name for QihangWallpaper patterns
        if (cls != null && (cls.contains("QihangWallpaper") || cls.contains("QihangHomeWallpaper"))) return true;
        return false;
    }

    /**
     * Null info means a still image and never counts as this app.
     */
    private static boolean isHyperAlive(Context context, WallpaperInfo info) {
        if (info == null) return false;
        return isHyperAliveName(context, info.getPackageName(), info.getServiceName());
    }

    /**
     * Matches four still-image wallpaper services: two class paths in each of two packages. The
     * class goes through normalizeClassName first, so both the stored and the live form are
     * compared in the same shape.
     */
    public static boolean isMiuiImageWallpaperName(String pkg, String cls) {
        if (pkg == null || pkg.isEmpty() || cls == null || cls.isEmpty()) return false;
        String full = normalizeClassName(pkg, cls);
        if ("com.miui.miwallpaper".equals(pkg)) {
            return "com.miui.miwallpaper.wallpaperservice.ImageWallpaper".equals(full)
                    || "com.miui.miwallpaper.ImageWallpaper".equals(full);
        }
        if ("com.android.systemui".equals(pkg)) {
            return "com.android.systemui.ImageWallpaper".equals(full)
                    || "com.android.systemui.wallpapers.ImageWallpaper".equals(full);
        }
        return false;
    }

    public static boolean isMiuiImageWallpaper(WallpaperInfo info) {
        return info != null && isMiuiImageWallpaperName(info.getPackageName(), info.getServiceName());
    }

    /**
     * Widens the still-image check with the keyguard pictorial service of com.miui.miwallpaper;
     * used wherever a lock slot may show either kind.
     */
    public static boolean isMiuiStaticOrPictorialName(String pkg, String cls) {
        if (isMiuiImageWallpaperName(pkg, cls)) return true;
        if (pkg == null || pkg.isEmpty() || cls == null || cls.isEmpty()) return false;
        String full = normalizeClassName(pkg, cls);
        return "com.miui.miwallpaper".equals(pkg)
                && ("com.miui.miwallpaper.wallpaperservice.MiuiKeyguardPictorialWallpaper".equals(full)
                    || "com.miui.miwallpaper.MiuiKeyguardPictorialWallpaper".equals(full));
    }

    public static boolean isMiuiStaticOrPictorial(WallpaperInfo info) {
        return info != null && isMiuiStaticOrPictorialName(info.getPackageName(), info.getServiceName());
    }

    /**
     * 从 FLAG_SYSTEM 壁纸、keyguard_wallpaper 记录或 WMS 锁屏组件解析"原始拆分锁壁纸 component key"。
     * 若无法确定返回空串。
     */
    private static String resolveCleanSplitLockComp(WallpaperInfo sysInfo,
            WallpaperXmlState xmlState, HyperOsWallpaperHelper.BridgeProbeSummary oemBridge) {
        // 1. FLAG_SYSTEM 是 MIUI static/pictorial
        if (sysInfo != null && isMiuiStaticOrPictorial(sysInfo)) {
            // Builds a package/full-class key, such as
            // com.miui.miwallpaper/com.miui.miwallpaper.ImageWallpaper. ensureBackupBeforeApply
            // passes the lock slot's info as the first argument.
            String pkg = sysInfo.getPackageName();
            return pkg + "/" + normalizeClassName(pkg, sysInfo.getServiceName());
        }
        // 2. keyguard_wallpaper 是 MIUI 壁纸
        if (xmlState != null && isMiuiStaticOrPictorialName(xmlState.kwpPkg, xmlState.kwpCls)) {
            return xmlState.kwpPkg + "/" + normalizeClassName(xmlState.kwpPkg, xmlState.kwpCls);
        }
        // 3. WMS.lock 是合法拆分锁壁纸组件名
        if (oemBridge != null && HyperOsWallpaperHelper.isCleanActiveSplitLockComp(oemBridge.wmsLockComp)) {
            // Used only when isCleanActiveSplitLockComp accepts the lock component the WMS
            // reported; otherwise the empty string goes on to crossValidateWithBridge.
            return oemBridge.wmsLockComp;
        }
        // 4. 无法确认干净拆分锁来源
        return "";
    }

    /** 检查系统壁纸或独立锁屏壁纸是否已被 HyperAlive 占用 */
    public static boolean isOccupiedByHyperAliveStrict(Context context, WallpaperManager wm) throws Exception {
        // Checks the home slot first. It checks the lock slot only when a separate lock id exists
        // and API 34+ allows a per-slot query, so on older versions a separate lock slot is not
        // inspected. Query exceptions reach the caller.
        WallpaperInfo sysInfo = querySlotWallpaperInfo(wm, WallpaperManager.FLAG_SYSTEM);
        if (isHyperAlive(context, sysInfo)) return true;
        // 检查独立锁屏壁纸
        int lockId = wm.getWallpaperId(WallpaperManager.FLAG_LOCK);
        if (lockId != -1 && android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
            WallpaperInfo lockInfo = querySlotWallpaperInfo(wm, WallpaperManager.FLAG_LOCK);
            if (isHyperAlive(context, lockInfo)) return true;
        }
        return false;
    }

    /**
     * Makes sure a pre-module snapshot exists before the module writes anything. It keeps an
     * existing VALID snapshot, refuses on CORRUPTED and requires root. It then cross-checks slot
     * ids and components against wallpaper_info.xml, captures each slot into a fresh staging
     * directory, re-reads everything to catch concurrent changes, moves files into the user
     * directory and writes meta.json last. A failure before meta.json lands leaves no valid
     * snapshot, and the finally block removes staging and any temporary meta.
     */
    public static BackupPrepResult ensureBackupBeforeApply(final Context context) {
        if (context == null) {
            return new BackupPrepResult(false, false, "Context 为空，无法安全备份");
        }

        // The lock is held for the whole capture and commit, so a restore or clear on another
        // thread cannot interleave; the outer finally releases it on every path.
        lockTransaction();
        File stagingDir = null;
        // 元数据临时文件，未成功提交时由 finally 删除
        File metaTmpFile = null;
        try {
            BackupState current = getBackupStateUnlocked(context);
            // An existing VALID snapshot is never replaced, so repeated applies keep the state
            // from before the first one. createdNew false also means no baseline is returned for
            // rollback.
            if (current == BackupState.VALID) {
                return new BackupPrepResult(true, false, "已存在应用前有效快照，保留初始备份");
            }
            if (current == BackupState.CORRUPTED) {
                return new BackupPrepResult(
                        false,
                        false,
                        "检测到已有损坏的应用前备份快照，为防止覆盖原记录已中止应用"
                );
            }

            // Root is needed for the wallpaper_info.xml read, the file probes and the fallback
            // copies; without it nothing is staged.
            if (!Root.hasRoot()) {
                return new BackupPrepResult(false, false, "缺少 ROOT 权限，无法完整备份系统设置与壁纸槽位");
            }

            WallpaperManager wm = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
            if (wm == null) {
                return new BackupPrepResult(false, false, "无法访问 WallpaperManager，中止应用");
            }

            int userId = currentUserId();

            final int homeWpId;
            final int lockWpId;
            final WallpaperInfo homeInfo;
            final WallpaperXmlState xmlState;
            try {
                // All four reads happen together, and any throw aborts, because the checks below
                // compare these values against each other.
                homeWpId = wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
                lockWpId = wm.getWallpaperId(WallpaperManager.FLAG_LOCK);
                homeInfo = querySlotWallpaperInfo(wm, WallpaperManager.FLAG_SYSTEM);
                xmlState = readWallpaperInfoXml(userId);
            } catch (Throwable throwable) {
                return new BackupPrepResult(false, false, "查询系统壁纸槽位失败，已中止：" + throwable.getMessage());
            }

            // The XML must parse and contain a wp section; without it the home id cannot be
            // cross-checked.
            if (xmlState == null || !xmlState.hasWp) {
                return new BackupPrepResult(
                        false,
                        false,
                        "无法通过只读 ABX/XML 解析核验系统壁纸元数据（wallpaper_info.xml），为防误判已中止应用"
                );
            }
            // WallpaperManager and the XML must agree on the home id. Example: wm reporting 12
            // while the XML says 11 stops the backup with both numbers in the message.
            if (xmlState.wpId != homeWpId) {
                return new BackupPrepResult(
                        false,
                        false,
                        "系统壁纸 ID 与元数据不一致（wm=" + homeWpId + ", xml=" + xmlState.wpId + "），已中止应用"
                );
            }
            // A separate lock slot must exist in both sources or in neither: lockWpId -1 with no
            // kwp, or a real id with a kwp section. After this check, hasLockSlotState below is
            // simply lockWpId != -1.
            if ((lockWpId != -1) != xmlState.hasKwp) {
                return new BackupPrepResult(
                        false,
                        false,
                        "锁屏槽位状态与元数据不一致（lockId=" + lockWpId + ", hasKwp=" + xmlState.hasKwp + "），已中止应用"
                );
            }
            if (xmlState.hasKwp && xmlState.kwpId != lockWpId) {
                return new BackupPrepResult(
                        false,
                        false,
                        "独立锁屏 ID 与元数据不一致（lockId=" + lockWpId + ", kwpId=" + xmlState.kwpId + "），已中止应用"
                );
            }

            // 按槽位查询锁屏壁纸组件需要 API 34
            final boolean canBackupLockSlot = Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE;
            boolean hasLockSlotState = (lockWpId != -1) && xmlState.hasKwp;
            WallpaperInfo lockInfo = null;
            // With a separate lock slot on API 34+, its live component is read now. Below API 34,
            // lockInfo stays null and the lock is judged from the XML alone.
            if (hasLockSlotState && canBackupLockSlot) {
                try {
                    lockInfo = querySlotWallpaperInfo(wm, WallpaperManager.FLAG_LOCK);
                } catch (Throwable throwable) {
                    return new BackupPrepResult(
                            false,
                            false,
                            "查询锁屏壁纸组件失败，已中止：" + throwable.getMessage()
                    );
                }
            } else if (canBackupLockSlot) {
                // With no separate lock slot, the per-slot lock answer on API 34+ must be null or
                // the same component as home, both by WallpaperManager and by the XML, and must
                // not be this app.
                try {
                    final WallpaperInfo lockInfoOnTarget = querySlotWallpaperInfo(
                            wm,
                            WallpaperManager.FLAG_LOCK
                    );
                    if (isHyperAlive(context, lockInfoOnTarget)) {
                        return new BackupPrepResult(
                                false,
                                false,
                                "当前壁纸已被 HyperAlive 占用，不能作为应用前原状态备份"
                        );
                    }
                    if (lockInfoOnTarget != null
                            && homeInfo != null
                            && !sameComponent(lockInfoOnTarget, homeInfo)) {
                        return new BackupPrepResult(
                                false,
                                false,
                                "无独立锁屏记录但锁屏回退组件与桌面不一致，状态异常已中止"
                        );
                    }
                    if (lockInfoOnTarget != null
                            && !xmlState.wpPkg.isEmpty()
                            && !sameComponentName(
                            lockInfoOnTarget,
                            xmlState.wpPkg,
                            xmlState.wpCls
                    )) {
                        return new BackupPrepResult(
                                false,
                                false,
                                "无独立锁屏记录但锁屏回退组件与桌面元数据不一致，状态异常已中止"
                        );
                    }
                } catch (Throwable throwable) {
                    return new BackupPrepResult(
                            false,
                            false,
                            "查询锁屏壁纸组件失败，已中止：" + throwable.getMessage()
                    );
                }
            }

            // No snapshot may record this app as the original wallpaper. This is checked wherever
            // it could appear: home by WallpaperManager and XML, and lock by WallpaperManager and,
            // when present, the kwp section.
            if (isHyperAlive(context, homeInfo)
                    || isHyperAliveName(context, xmlState.wpPkg, xmlState.wpCls)
                    || isHyperAlive(context, lockInfo)
                    || (xmlState.hasKwp && isHyperAliveName(context, xmlState.kwpPkg, xmlState.kwpCls))) {
                return new BackupPrepResult(false, false, "当前壁纸已被 HyperAlive 占用，不能作为应用前原状态备份");
            }
            // A live home component must match the XML. A null homeInfo is accepted only when the
            // XML names no component or names a still-image service.
            if (homeInfo != null
                    && !xmlState.wpPkg.isEmpty()
                    && !sameComponentName(homeInfo, xmlState.wpPkg, xmlState.wpCls)) {
                return new BackupPrepResult(false, false, "桌面壁纸组件与元数据不一致，已中止备份");
            }
            if (homeInfo == null
                    && !xmlState.wpPkg.isEmpty()
                    && !isMiuiImageWallpaperName(xmlState.wpPkg, xmlState.wpCls)) {
                return new BackupPrepResult(false, false, "桌面壁纸元数据指向动态组件但系统查询为空，已中止备份");
            }
            if (hasLockSlotState
                    && lockInfo != null
                    && !xmlState.kwpPkg.isEmpty()
                    && !sameComponentName(lockInfo, xmlState.kwpPkg, xmlState.kwpCls)) {
                return new BackupPrepResult(false, false, "独立锁屏组件与元数据不一致，已中止备份");
            }

            // The base directory is created if needed. The isDirectory re-check covers a directory
            // that appeared between the exists and mkdirs calls.
            final File baseDir = getBackupBaseDirReadOnly(context);
            if (!baseDir.exists() && !baseDir.mkdirs() && !baseDir.isDirectory()) {
                Log.w("PreModuleBackup", "stage=backup_prep source=storage committed=false code=base_dir_create_failed");
                return new BackupPrepResult(false, false, "无法创建备份存储目录，已中止本次应用");
            }
            // A per-attempt name from System.nanoTime keeps a leftover staging area from an
            // earlier run apart from this one.
            stagingDir = new File(baseDir, ".staging_user_" + userId + "_" + System.nanoTime());

            if (!stagingDir.mkdirs()) {
                Log.w("PreModuleBackup", "stage=backup_prep source=storage committed=false code=stage_dir_create_failed");
                return new BackupPrepResult(false, false, "无法创建备份临时工作区，已中止本次应用");
            }

            final ContentResolver resolver = context.getContentResolver();
            // Each setting is read through the provider or the root settings command. Either read
            // failing aborts, since a failed read could otherwise be recorded as an absent
            // setting.
            final SettingRecord ambientRecord = readSetting(resolver, userId, "system", "enter_ambient_mode");
            final SettingRecord positionRecord = readSetting(resolver, userId, "system", "alive_wallpaper_position");
            if (!ambientRecord.ok || !positionRecord.ok) {
                Log.w("PreModuleBackup", "stage=backup_prep source=settings_system committed=false code=setting_read_failed");
                return new BackupPrepResult(false, false, "读取系统息屏设置失败，已中止本次应用");
            }
            // Mirror of the module's own preferences; null on any error, in which case the
            // snapshot simply carries no module_state.
            final JSONObject moduleState = captureModuleStateJson(context);

            // Home counts as live when WallpaperManager reports a component other than a
            // still-image service, or when the XML names such a component even though
            // WallpaperManager reported none.
            final boolean homeIsLive = (homeInfo != null && !isMiuiImageWallpaper(homeInfo))
                    || (!xmlState.wpPkg.isEmpty()
                    && !isMiuiImageWallpaperName(xmlState.wpPkg, xmlState.wpCls));

            String systemType;
            String systemPkg = "";
            String systemCls = "";
            String systemFile = "";
            String lockType = "";
            String defaultSource = "";
            String defaultOemHomeType = "";
            String defaultOemLockType = "";
            boolean defaultVerified = false;
            File stagedSystemFile = null;
            JSONObject oemJson = null;

            // For a live home, both sources must name the same component. It is recorded with the
            // class expanded, so restore can bind it directly.
            if (homeIsLive) {
                if (homeInfo == null
                        || xmlState.wpPkg.isEmpty()
                        || !sameComponentName(homeInfo, xmlState.wpPkg, xmlState.wpCls)) {
                    return new BackupPrepResult(false, false, "无法一致确认当前桌面动态壁纸组件，已中止备份");
                }
                systemPkg = homeInfo.getPackageName();
                systemCls = normalizeClassName(systemPkg, homeInfo.getServiceName());
                systemType = "LIVE";
            } else if (!shouldRequireOemCrossValidation(homeInfo, xmlState)) {
                // Non-OEM still image: captureStaticSlot either copies the current image, giving
                // STATIC, or proves a default slot with no image, giving DEFAULT with source
                // aosp_confirmed. CHECK_HYPEROS_OEM and FAILED both abort here.
                stagedSystemFile = new File(stagingDir, "wallpaper_system.png");
                final SlotCaptureResult capture = captureStaticSlot(wm, userId, WallpaperManager.FLAG_SYSTEM,
                        stagedSystemFile, xmlState, homeWpId, homeInfo);
                if (capture == SlotCaptureResult.FILE_OK) {
                    systemFile = "wallpaper_system.png";
                    systemType = "STATIC";
                } else if (capture == SlotCaptureResult.CONFIRMED_DEFAULT) {
                    systemType = "DEFAULT";
                    defaultSource = "aosp_confirmed";
                    defaultVerified = true;
                } else {
                    Log.w("PreModuleBackup", "stage=backup_prep source=static_capture committed=false code=sys_slot_unavailable");
                    return new BackupPrepResult(false, false,
                            "无法获取当前桌面壁纸真实源文件或核实默认来源，请先在系统设置中选取一张可备份的壁纸");
                }
            } else {
                // HyperOS 静态壁纸：以 OEM 探测结果与 Bridge 探测交叉核验后裁决
                final HyperOsWallpaperHelper.OemProbeResult oemProbe = HyperOsWallpaperHelper.probeAndValidateOemState(
                        userId, createRootGateway(resolver, userId));
                // The bridge probe is a second, independent read of the OEM state.
                // crossValidateWithBridge merges it with the gateway-based probe above into one
                // result whose mode the rest of this branch acts on.
                final HyperOsWallpaperHelper.BridgeProbeSummary summary = HyperOsWallpaperHelper.parseBridgeProbeOutput(
                        Root.probeHyperOsWallpaper(context, userId));
                // Only a snapshot with a separate lock slot looks up a split lock component; the
                // lock slot's info goes in as the first argument.
                final String splitLockComp = hasLockSlotState
                        ? resolveCleanSplitLockComp(lockInfo, xmlState, summary)
                        : "";
                final HyperOsWallpaperHelper.OemProbeResult validated = HyperOsWallpaperHelper.crossValidateWithBridge(
                        oemProbe, summary, userId, splitLockComp);

                final String userDir = "/data/system/users/" + userId;
                boolean homeStdAbsent = false;
                boolean lockStdAbsent = false;
                boolean capturedStatic = false;
                boolean splitDiverged = false;
                // For a CONFIRMED_DEFAULT mode, both standard file pairs are probed. If the slot
                // does not also pass isConfirmedDefaultState with both pairs absent, an image copy
                // is attempted, so the classifier can still choose PLAIN_STATIC.
                if (validated != null && validated.mode == HyperOsWallpaperHelper.Mode.CONFIRMED_DEFAULT) {
                    homeStdAbsent = confirmAllFilesAbsent(userDir + "/wallpaper", userDir + "/wallpaper_orig");
                    lockStdAbsent = confirmAllFilesAbsent(userDir + "/wallpaper_lock", userDir + "/wallpaper_lock_orig");
                    if (!(isConfirmedDefaultState(homeWpId, lockWpId, homeInfo, xmlState, true)
                            && homeStdAbsent
                            && lockStdAbsent)) {
                        stagedSystemFile = new File(stagingDir, "wallpaper_system.png");
                        capturedStatic = captureStaticSlot(wm, userId, WallpaperManager.FLAG_SYSTEM,
                                stagedSystemFile, xmlState, homeWpId, homeInfo) == SlotCaptureResult.FILE_OK;
                    }
                } else if (validated != null
                        && validated.mode == HyperOsWallpaperHelper.Mode.OEM_CUSTOM_IMAGE
                        && hasLockSlotState) {
                    // 双槽独立壁纸：比对标准槽位文件与 OEM 文件是否分叉
                    final File homeProbe = new File(stagingDir, "wallpaper_system.png");
                    // OEM custom image with a separate lock slot: the standard slot files are
                    // copied only to hash and compare against the OEM's expected hashes. Each
                    // probe copy is deleted straight after hashing and is never committed.
                    final SlotCaptureResult homeCapture = captureStaticSlot(wm, userId, WallpaperManager.FLAG_SYSTEM,
                            homeProbe, xmlState, homeWpId, homeInfo);
                    // Existence is probed separately, so a present but unreadable file can be told
                    // apart from a slot with no standard file at all.
                    final boolean homeStdExists = confirmAnyFileExists(userDir + "/wallpaper", userDir + "/wallpaper_orig");
                    final boolean lockStdExists = confirmAnyFileExists(userDir + "/wallpaper_lock", userDir + "/wallpaper_lock_orig");
                    if (homeCapture == SlotCaptureResult.FILE_OK) {
                        final String homeHash = HyperOsWallpaperHelper.sha256Hex(homeProbe);
                        deleteQuietly(homeProbe);
                        String lockHash = "";
                        boolean lockUnreadable = false;
                        if (lockStdExists) {
                            final File lockProbe = new File(stagingDir, "split_probe_lock.png");
                            if (captureStaticSlot(wm, userId, WallpaperManager.FLAG_LOCK, lockProbe, xmlState,
                                    lockWpId, lockInfo) == SlotCaptureResult.FILE_OK) {
                                lockHash = HyperOsWallpaperHelper.sha256Hex(lockProbe);
                            }
                            lockUnreadable = lockHash.isEmpty();
                            deleteQuietly(lockProbe);
                        }
                        // A lock file that exists but cannot be copied or hashed blocks the backup
                        // instead of being treated as absent.
                        if (lockUnreadable) {
                            Log.w("PreModuleBackup", "stage=backup_prep source=split_oem_check committed=false code=split_lock_std_unreadable");
                            return new BackupPrepResult(false, false,
                                    "检测到双槽独立锁屏标准文件存在但读取校验失败，为防状态不一致已中止本次应用");
                        }
                        // splitStandard is true because the home capture succeeded;
                        // isSplitStandardDivergedFromOem holds the comparisons.
                        splitDiverged = isSplitStandardDivergedFromOem(validated, true, homeHash, lockStdExists, lockHash);
                    } else {
                        deleteQuietly(homeProbe);
                        // If home could not be captured, the backup goes on only when neither
                        // standard file pair exists at all.
                        if (homeStdExists || lockStdExists) {
                            Log.w("PreModuleBackup", "stage=backup_prep source=split_oem_check committed=false code=split_std_unreadable");
                            return new BackupPrepResult(false, false,
                                    "检测到双槽独立壁纸标准文件存在但读取校验失败，为防误覆盖桌面已中止本次应用");
                        }
                    }
                }

                // The absent and captured flags are set only in the CONFIRMED_DEFAULT branch, and
                // splitDiverged only in the split branch above, so for any other mode the
                // classifier sees them as false.
                final MiuiStaticSysDecision decision = classifyMiuiStaticSystemSlot(validated, xmlState,
                        homeWpId, lockWpId, homeInfo, hasLockSlotState, homeStdAbsent, lockStdAbsent,
                        capturedStatic, splitDiverged);
                if (decision.choice == MiuiStaticSysChoice.ABORT) {
                    Log.w("PreModuleBackup", "stage=backup_prep source=oem_probe committed=false code="
                            + (validated != null ? validated.diagnosticCode : "oem_null"));
                    return new BackupPrepResult(false, false, decision.errorMessage);
                }
                // validated is non-null here, because the classifier returns ABORT for a null
                // result.
                if (decision.choice == MiuiStaticSysChoice.CONFIRMED_DEFAULT) {
                    defaultSource = "oem_bridge_confirmed";
                    defaultOemHomeType = validated.homeType != null ? validated.homeType : "";
                    defaultOemLockType = validated.lockType != null ? validated.lockType : "";
                    systemType = "DEFAULT";
                    defaultVerified = true;
                } else if (decision.choice == MiuiStaticSysChoice.PLAIN_STATIC) {
                    systemFile = "wallpaper_system.png";
                    systemType = "STATIC";
                } else {
                    // Copies the OEM files into staging/oem and builds the oem JSON. Both slots
                    // then take the OEM_HYPEROS type, which also skips the lock handling below.
                    oemJson = stageOemCustomPayload(new File(stagingDir, "oem"), validated);
                    if (oemJson == null) {
                        Log.w("PreModuleBackup", "stage=backup_prep source=oem_stage committed=false code=oem_copy_or_verify_failed");
                        return new BackupPrepResult(false, false,
                                "备份并校验 HyperOS 自定义壁纸或锁屏模板文件失败，已中止本次应用");
                    }
                    systemType = "OEM_HYPEROS";
                    lockType = "OEM_HYPEROS";
                }
            }

            String lockPkg = "";
            String lockCls = "";
            String lockFile = "";
            File stagedLockFile = null;
            // Lock handling for non-OEM snapshots. No separate slot gives SAME_AS_SYSTEM.
            // Otherwise the lock is either a live component or a still image copied like the home
            // slot.
            if (!"OEM_HYPEROS".equals(lockType)) {
                if (!hasLockSlotState) {
                    lockType = "SAME_AS_SYSTEM";
                } else {
                    // The lock counts as still only when WallpaperManager gives null or a still or
                    // pictorial service, and the XML component is empty or one of those services;
                    // every other combination counts as live.
                    final boolean lockIsLive = !((lockInfo == null || isMiuiStaticOrPictorial(lockInfo))
                            && (xmlState.kwpPkg.isEmpty()
                            || isMiuiStaticOrPictorialName(xmlState.kwpPkg, xmlState.kwpCls)));
                    if (lockIsLive) {
                        // Live lock slots need the API 34 per-slot query, both here and at
                        // restore, so older versions refuse.
                        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                            return new BackupPrepResult(false, false,
                                    "当前系统版本（API < 34）不支持按槽位校验独立锁屏动态壁纸组件，无法安全备份与恢复");
                        }
                        if (lockInfo == null
                                || xmlState.kwpPkg.isEmpty()
                                || !sameComponentName(lockInfo, xmlState.kwpPkg, xmlState.kwpCls)) {
                            return new BackupPrepResult(false, false, "无法一致确认当前独立锁屏动态壁纸组件，已中止备份");
                        }
                        lockPkg = lockInfo.getPackageName();
                        lockCls = normalizeClassName(lockPkg, lockInfo.getServiceName());
                        lockType = "LIVE";
                    } else {
                        // A still lock slot must yield a real image. Unlike home, the lock slot
                        // has no default-proof path.
                        stagedLockFile = new File(stagingDir, "wallpaper_lock.png");
                        if (captureStaticSlot(wm, userId, WallpaperManager.FLAG_LOCK, stagedLockFile, xmlState,
                                lockWpId, lockInfo) != SlotCaptureResult.FILE_OK) {
                            return new BackupPrepResult(false, false,
                                    "独立锁屏壁纸无法从系统槽位读取真实源文件，请先在系统设置中为锁屏挑选一张可备份的壁纸");
                        }
                        lockFile = "wallpaper_lock.png";
                        lockType = "STATIC";
                    }
                }
            }

            // 捕获完成后复核槽位与元数据，防止备份期间状态被改动
            try {
                final int homeWpIdAfter = wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
                final int lockWpIdAfter = wm.getWallpaperId(WallpaperManager.FLAG_LOCK);
                final WallpaperInfo homeInfoAfter = querySlotWallpaperInfo(wm, WallpaperManager.FLAG_SYSTEM);
                final WallpaperInfo lockInfoAfter;
                if (lockWpIdAfter != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    lockInfoAfter = querySlotWallpaperInfo(wm, WallpaperManager.FLAG_LOCK);
                } else {
                    lockInfoAfter = null;
                }
                final WallpaperXmlState xmlStateAfter = readWallpaperInfoXml(userId);
                // Every value used in the decisions above is compared against a fresh read. A
                // change in any id, component, bindSource or kwp presence while files were copied
                // discards the attempt, because the staged files might then not match the recorded
                // metadata.
                if (xmlStateAfter == null
                        || !xmlStateAfter.hasWp
                        || homeWpId != homeWpIdAfter
                        || lockWpId != lockWpIdAfter
                        || !sameComponent(homeInfo, homeInfoAfter)
                        || !sameComponent(lockInfo, lockInfoAfter)
                        || xmlState.wpId != xmlStateAfter.wpId
                        || xmlState.hasKwp != xmlStateAfter.hasKwp
                        || xmlState.kwpId != xmlStateAfter.kwpId
                        || !xmlState.wpBindSource.equals(xmlStateAfter.wpBindSource)
                        || !sameComponentName(xmlState.wpPkg, xmlState.wpCls, xmlStateAfter.wpPkg, xmlStateAfter.wpCls)
                        || !sameComponentName(xmlState.kwpPkg, xmlState.kwpCls, xmlStateAfter.kwpPkg, xmlStateAfter.kwpCls)) {
                    Log.w("PreModuleBackup", "stage=backup_verify source=post_capture committed=false code=race_state_changed");
                    return new BackupPrepResult(false, false,
                            "备份过程中检测到系统壁纸或元数据发生变化，已中止以保证数据一致");
                }
            } catch (Throwable throwable) {
                return new BackupPrepResult(false, false, "备份后复核槽位状态失败：" + throwable.getMessage());
            }

            // Only now is the real per-user directory created; everything before this worked in
            // staging.
            final File backupDir = getBackupDirReadOnly(context);
            if (!backupDir.exists() && !backupDir.mkdirs() && !backupDir.isDirectory()) {
                return new BackupPrepResult(false, false, "创建用户备份目录失败");
            }
            final File systemTarget = new File(backupDir, "wallpaper_system.png");
            final File lockTarget = new File(backupDir, "wallpaper_lock.png");
            final File oemTarget = new File(backupDir, "oem");

            // 提交阶段：meta.json 落盘前的任何失败都回滚备份目录
            boolean committed = false;
            // Files move in by rename from staging in the same base tree. Any failure before
            // meta.json exists deletes the whole user directory, which returns the state to NONE
            // instead of leaving files that getBackupStateUnlocked would report as CORRUPTED.
            try {
                if ("STATIC".equals(systemType)) {
                    if (systemTarget.exists()) {
                        systemTarget.delete();
                    }
                    // stagedSystemFile is non-null whenever systemType is STATIC. The non-OEM
                    // capture sets it, and PLAIN_STATIC requires capturedStatic, which is only set
                    // after the same file was assigned.
                    if (!stagedSystemFile.renameTo(systemTarget) || !isValidImageFile(systemTarget)) {
                        deleteRecursively(backupDir);
                        Log.w("PreModuleBackup", "stage=backup_commit source=" + systemType + "/" + lockType
                                + " committed=false code=rollback_uncommitted");
                        return new BackupPrepResult(false, false, "保存桌面壁纸备份文件失败");
                    }
                }
                if ("STATIC".equals(lockType)) {
                    if (lockTarget.exists()) {
                        lockTarget.delete();
                    }
                    if (!stagedLockFile.renameTo(lockTarget) || !isValidImageFile(lockTarget)) {
                        deleteRecursively(backupDir);
                        Log.w("PreModuleBackup", "stage=backup_commit source=" + systemType + "/" + lockType
                                + " committed=false code=rollback_uncommitted");
                        return new BackupPrepResult(false, false, "保存锁屏壁纸备份文件失败");
                    }
                }
                // The OEM directory moves as a unit. Any existing one is removed first so the
                // rename has a free target.
                if ("OEM_HYPEROS".equals(systemType)) {
                    if (oemTarget.exists()) {
                        deleteRecursively(oemTarget);
                    }
                    if (!new File(stagingDir, "oem").renameTo(oemTarget) || !oemTarget.isDirectory()) {
                        deleteRecursively(backupDir);
                        Log.w("PreModuleBackup", "stage=backup_commit source=" + systemType + "/" + lockType
                                + " committed=false code=rollback_uncommitted");
                        return new BackupPrepResult(false, false, "提交 HyperOS OEM 快照目录失败");
                    }
                }

                // meta.json always gets version 2. The DEFAULT proof fields are written only for
                // DEFAULT snapshots, and empty OEM type strings are left out.
                final JSONObject meta = new JSONObject();
                meta.put("version", 2);
                meta.put("userId", userId);
                meta.put("backupTime", System.currentTimeMillis());
                meta.put("enter_ambient_mode_existed", ambientRecord.existed);
                meta.put("enter_ambient_mode_val", ambientRecord.value != null ? ambientRecord.value : "");
                meta.put("alive_wallpaper_position_existed", positionRecord.existed);
                meta.put("alive_wallpaper_position_val", positionRecord.value != null ? positionRecord.value : "");
                meta.put("system_type", systemType);
                meta.put("system_pkg", systemPkg);
                meta.put("system_cls", systemCls);
                meta.put("system_file", systemFile);
                meta.put("lock_type", lockType);
                meta.put("lock_pkg", lockPkg);
                meta.put("lock_cls", lockCls);
                meta.put("lock_file", lockFile);
                if ("DEFAULT".equals(systemType)) {
                    meta.put("default_verified", defaultVerified);
                    meta.put("default_source", defaultSource);
                    if (!defaultOemHomeType.isEmpty()) {
                        meta.put("default_oem_home_type", defaultOemHomeType);
                    }
                    if (!defaultOemLockType.isEmpty()) {
                        meta.put("default_oem_lock_type", defaultOemLockType);
                    }
                }
                if (oemJson != null) {
                    meta.put("oem", oemJson);
                }
                if (moduleState != null) {
                    meta.put("module_state", moduleState);
                }
                meta.put("valid", true);

                // 先写临时文件并同步，再重命名为 meta.json
                metaTmpFile = new File(backupDir, "meta.json.tmp");
                final File metaFile = new File(backupDir, "meta.json");
                // The temp file is synced before the rename, so a completed rename names fully
                // written bytes. Until the rename, getBackupStateUnlocked still sees no meta.json
                // and skips the .tmp file.
                try (FileOutputStream stream = new FileOutputStream(metaTmpFile)) {
                    stream.write(meta.toString(2).getBytes(StandardCharsets.UTF_8));
                    stream.flush();
                    stream.getFD().sync();
                }
                // Any earlier meta.json is removed so the rename has a free target.
                if (metaFile.exists()) {
                    metaFile.delete();
                }
                if (!metaTmpFile.renameTo(metaFile)) {
                    deleteRecursively(backupDir);
                    Log.w("PreModuleBackup", "stage=backup_commit source=" + systemType + "/" + lockType
                            + " committed=false code=rollback_uncommitted");
                    return new BackupPrepResult(false, false, "写入备份元数据失败");
                }
                // After the rename, the temp path no longer exists; clearing it tells the finally
                // block that nothing is left to remove.
                metaTmpFile = null;

                // The baseline uses the first reads, which the post-capture check proved
                // unchanged. Raw getServiceName values are kept and are compared later through
                // sameComponentName.
                final PreApplyBaseline baseline = new PreApplyBaseline(
                        userId,
                        homeWpId,
                        lockWpId,
                        xmlState.hasKwp,
                        xmlState.wpBindSource,
                        xmlState.wpPkg,
                        xmlState.wpCls,
                        xmlState.kwpPkg,
                        xmlState.kwpCls,
                        homeInfo != null ? homeInfo.getPackageName() : "",
                        homeInfo != null ? homeInfo.getServiceName() : "",
                        lockInfo != null ? lockInfo.getPackageName() : "",
                        lockInfo != null ? lockInfo.getServiceName() : "",
                        ambientRecord.existed,
                        ambientRecord.value,
                        positionRecord.existed,
                        positionRecord.value
                );
                // Set once meta.json is in place, so the catch below never deletes a committed
                // snapshot.
                committed = true;

                Log.i("PreModuleBackup", "stage=backup_commit source=" + systemType + "/" + lockType + " committed=true");
                return new BackupPrepResult(true, true, "已原子备份当前用户应用前壁纸与原生息屏配置", baseline);
            } catch (Throwable throwable) {
                // For an unexpected throw before commit, the user directory is rolled back, and
                // the throwable is rethrown so the outer catch reports its message.
                if (!committed) {
                    deleteRecursively(backupDir);
                    Log.w("PreModuleBackup", "stage=backup_commit source=" + systemType + "/" + lockType
                            + " committed=false code=rollback_uncommitted");
                }
                throw throwable;
            }
        } catch (Throwable throwable) {
            Log.e("PreModuleBackup", "stage=backup_prep source=exception committed=false", throwable);
            return new BackupPrepResult(false, false, "备份异常：" + throwable.getMessage());
        } finally {
            // Runs on every exit, early returns included: the temp meta and the staging directory
            // are removed and the lock is released.
            deleteQuietly(metaTmpFile);
            deleteRecursively(stagingDir);
            unlockTransaction();
        }
    }

    /**
     * 单路径只读探测，复用批量探测实现。
     */
    private static ProbeStatus probeFileReadOnly(String path) {
        // A single path becomes a batch of one. A null or empty path is ERROR without running a
        // shell.
        if (path == null || path.isEmpty()) return ProbeStatus.ERROR;
        return probeFilesReadOnlyBatch(path)[0];
    }

    /**
     * True only when every path is reported ABSENT. Any EXISTS or ERROR, including a failed shell
     * run, gives false. Empty input is false, so nothing is proven absent by default.
     */
    private static boolean confirmAllFilesAbsent(String... paths) {
        if (paths == null || paths.length == 0) return false;
        ProbeStatus[] probeStatuses = probeFilesReadOnlyBatch(paths);
        if (probeStatuses.length != paths.length) return false;
        for (ProbeStatus status : probeStatuses) {
            if (status != ProbeStatus.ABSENT) return false;
        }
        return true;
    }

    /**
     * True as soon as one path is EXISTS. ERROR counts as not existing here, so this alone cannot
     * tell an unreadable path from an absent one.
     */
    private static boolean confirmAnyFileExists(String... paths) {
        if (paths == null || paths.length == 0) return false;
        ProbeStatus[] probeStatuses = probeFilesReadOnlyBatch(paths);
        for (ProbeStatus status : probeStatuses) {
            if (status == ProbeStatus.EXISTS) return true;
        }
        return false;
    }

    /**
     * True when either source names a still-image service under com.miui.miwallpaper. A still
     * image served from another package takes the plain capture path instead.
     */
    static boolean shouldRequireOemCrossValidation(WallpaperInfo wallpaperInfo, WallpaperXmlState xmlState) {
        return (wallpaperInfo != null
                && "com.miui.miwallpaper".equals(wallpaperInfo.getPackageName())
                && isMiuiImageWallpaper(wallpaperInfo))
                || (xmlState != null
                && "com.miui.miwallpaper".equals(xmlState.wpPkg)
                && isMiuiImageWallpaperName(xmlState.wpPkg, xmlState.wpCls));
    }

    /**
     * Decides whether the standard slot files disagree with the OEM record; only OEM_CUSTOM_IMAGE
     * can diverge. Without a readable standard home file, any standard lock file counts as
     * divergence. Otherwise home must be an OEM image whose expected hash equals homeSha256,
     * ignoring case. A standard lock file, if present, must then match an OEM image lock hash.
     * Example: the home hashes match, a lock file exists, and the OEM lock type is not image, so
     * the result is true.
     */
    static boolean isSplitStandardDivergedFromOem(
            HyperOsWallpaperHelper.OemProbeResult oemResult,
            boolean splitStandard,
            String homeSha256,
            boolean splitLock,
            String lockSha256
    ) {
        if (oemResult == null || oemResult.mode != HyperOsWallpaperHelper.Mode.OEM_CUSTOM_IMAGE) return false;
        if (!splitStandard) return splitLock;
        boolean homeMatches = "image".equals(oemResult.homeType)
                && !oemResult.expectedHomeSha256.isEmpty()
                && oemResult.expectedHomeSha256.equalsIgnoreCase(homeSha256 == null ? "" : homeSha256);
        if (!homeMatches) return true;
        if (!splitLock) return false;
        if (!"image".equals(oemResult.lockType)) return true;
        return oemResult.expectedLockSha256.isEmpty()
                || !oemResult.expectedLockSha256.equalsIgnoreCase(lockSha256 == null ? "" : lockSha256);
    }

    /**
     * Overload for callers without a split comparison; splitDiverged is taken as false.
     */
    static MiuiStaticSysDecision classifyMiuiStaticSystemSlot(
            HyperOsWallpaperHelper.OemProbeResult oemResult,
            WallpaperXmlState xmlState,
            int homeWallpaperId,
            int lockWallpaperId,
            WallpaperInfo homeInfo,
            boolean hasLockSlotState,
            boolean homeStdAbsent,
            boolean lockStdAbsent,
            boolean capturedStatic
    ) {
        return classifyMiuiStaticSystemSlot(
                oemResult, xmlState, homeWallpaperId, lockWallpaperId, homeInfo,
                hasLockSlotState, homeStdAbsent, lockStdAbsent, capturedStatic, false);
    }

    /**
     * Decision order. An unusable OEM result aborts. An OEM custom image becomes OEM_HYPEROS
     * unless a separate lock slot diverges or the WMS reports no split lock. A proven default with
     * both standard file pairs absent becomes CONFIRMED_DEFAULT. A captured image becomes
     * PLAIN_STATIC. Anything else aborts. CONFIRMED_DEFAULT needs bindSource SET_LIVE_TO_CLEAR and
     * PLAIN_STATIC needs any other bindSource, so the two never both apply.
     */
    static MiuiStaticSysDecision classifyMiuiStaticSystemSlot(
            HyperOsWallpaperHelper.OemProbeResult oemResult,
            WallpaperXmlState xmlState,
            int homeWallpaperId,
            int lockWallpaperId,
            WallpaperInfo homeInfo,
            boolean hasLockSlotState,
            boolean homeStdAbsent,
            boolean lockStdAbsent,
            boolean capturedStatic,
            boolean splitDiverged
    ) {
        if (oemResult == null || oemResult.mode == HyperOsWallpaperHelper.Mode.AMBIGUOUS_OR_UNVERIFIED) {
            String detail = oemResult == null || oemResult.userMessage == null || oemResult.userMessage.isEmpty()
                    ? "HyperOS OEM 权威核验失败，已中止应用"
                    : oemResult.userMessage;
            return new MiuiStaticSysDecision(MiuiStaticSysChoice.ABORT, detail);
        }
        if (oemResult.mode == HyperOsWallpaperHelper.Mode.OEM_CUSTOM_IMAGE) {
            // A split snapshot whose standard files disagree with the OEM record is refused rather
            // than being saved as plain images without the OEM template and settings.
            if (hasLockSlotState && splitDiverged) {
                return new MiuiStaticSysDecision(
                        MiuiStaticSysChoice.ABORT,
                        "检测到双槽独立壁纸标准槽文件与 HyperOS OEM 图档或模板不一致，禁止降级静默丢弃 "
                                + "OEM 模板/设置，已中止本次应用（零写入）"
                );
            }
            // A separate lock slot is accepted only when the OEM result says the WMS holds a split
            // lock.
            if (hasLockSlotState && !oemResult.wmsSplitLock) {
                return new MiuiStaticSysDecision(
                        MiuiStaticSysChoice.ABORT,
                        "HyperOS OEM 自定义壁纸检测到意外的独立锁屏槽位 ID，为安全已中止应用"
                );
            }
            return new MiuiStaticSysDecision(MiuiStaticSysChoice.OEM_HYPEROS, "");
        }
        // lockConfirmedUnset is passed as true, so this branch also needs lockWallpaperId to be
        // -1 and no keyguard entry in the XML.
        if (isConfirmedDefaultState(
                homeWallpaperId,
                lockWallpaperId,
                homeInfo,
                xmlState,
                true
        ) && homeStdAbsent && lockStdAbsent) {
            return new MiuiStaticSysDecision(MiuiStaticSysChoice.CONFIRMED_DEFAULT, "");
        }
        // A null xmlState falls through to ABORT.
        if (xmlState != null
                && !"SET_LIVE_TO_CLEAR".equals(xmlState.wpBindSource)
                && capturedStatic) {
            return new MiuiStaticSysDecision(MiuiStaticSysChoice.PLAIN_STATIC, "");
        }
        return new MiuiStaticSysDecision(
                MiuiStaticSysChoice.ABORT,
                "无法最终核实系统默认壁纸槽位拓扑或静态源文件一致，已中止应用"
        );
    }

    /**
     * Probes many paths in one root shell call. Each path i prints one tagged line, __P:i:
     * followed by EXISTS, ABSENT or ERR, and a symbolic link is always ERR. The script ends with
     * an __EXIT line. A null or empty path anywhere returns all ERROR before any shell runs.
     */
    static ProbeStatus[] probeFilesReadOnlyBatch(String... paths) {
        if (paths == null || paths.length == 0) {
            return new ProbeStatus[0];
        }
        ProbeStatus[] stats = new ProbeStatus[paths.length];
        // Prefilled with ERROR, so an early return reports every path as unknown.
        Arrays.fill(stats, ProbeStatus.ERROR);
        StringBuilder script = new StringBuilder();
        for (int i = 0; i < paths.length; i++) {
            String path = paths[i];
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
        // $? here is the status of the last if-chain, so an __EXIT:0 line shows the script ran to
        // the end; parseBatchProbeOutput insists on it.
        script.append("echo ").append("__EXIT:").append("$?");
        String output = Root.suMountMaster(script.toString(), 4000L);
        return parseBatchProbeOutput(output, paths.length);
    }

    /**
     * Strict parser. Blank lines are skipped. Every other line must be a well-formed __P entry
     * with an in-range index not seen before, followed by exactly one __EXIT:0 line and no entries
     * after it. Any deviation, output starting with suRaw, or a missing index returns all ERROR.
     * Example: for two paths, __P:0:EXISTS, __P:1:ABSENT, __EXIT:0 gives [EXISTS, ABSENT], while a
     * repeated __P:0 line gives [ERROR, ERROR].
     */
    static ProbeStatus[] parseBatchProbeOutput(String raw, int pathCount) {
        ProbeStatus[] stats = new ProbeStatus[Math.max(0, pathCount)];
        Arrays.fill(stats, ProbeStatus.ERROR);
        // A count of zero or less returns an empty array.
        if (pathCount <= 0) return new ProbeStatus[0];
        if (raw == null || raw.isEmpty() || raw.startsWith("suRaw")) return stats;
        ProbeStatus[] parsed = new ProbeStatus[pathCount];
        String[] lines = raw.split("\\r?\\n");
        boolean sawExit = false;
        for (String line : lines) {
            String trimmed = line.trim();
            if (trimmed.isEmpty()) continue;
            if (trimmed.startsWith("__EXIT:")) {
                if (!"__EXIT:0".equals(trimmed) || sawExit) return stats;
                sawExit = true;
                continue;
            }
            if (!trimmed.startsWith("__P:")) return stats;
            if (sawExit) return stats;
            // The -1 limit keeps trailing empty fields, so a line such as __P:0: has three parts
            // and then fails on its empty status.
            String[] parts = trimmed.split(":", -1);
            if (parts.length != 3) return stats;
            int index;
            try {
                index = Integer.parseInt(parts[1]);
            } catch (NumberFormatException e) {
                return stats;
            }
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
        for (ProbeStatus status : parsed) {
            if (status == null) return stats;
        }
        return parsed;
    }

    /**
     * Copies the image behind a slot into destFile by up to three routes in order. First
     * WallpaperManager.getWallpaperFile, then a root copy of the slot file or its _orig twin, and
     * last, for the home slot only, a proof that the slot is a default with no file at all. On
     * FILE_OK, destFile holds a file that decodes as an image; failure paths delete it.
     */
    private static SlotCaptureResult captureStaticSlot(
            WallpaperManager wm,
            int userId,
            int which,
            File destFile,
            WallpaperXmlState xmlState,
            int expectedLiveId,
            WallpaperInfo liveInfo
    ) {
        // A home slot whose XML bindSource is SET_LIVE_TO_CLEAR skips getWallpaperFile and goes
        // straight to the root probes.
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
                        // The copy is synced and then decoded for bounds. A non-image result is
                        // deleted, and the root route is tried next.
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
        // These flags record whether any candidate existed, so that a copy was attempted, and
        // whether any probe was unclear. Either one blocks the default conclusion below, which
        // needs every file cleanly absent.
        boolean suCopyCandidateStarted = false;
        boolean suProbeHadUnknown = false;
        for (String candidate : candidates) {
            // Probes run one by one, so a missing wallpaper file leads on to wallpaper_orig. A
            // symlink or probe failure is recorded and skipped.
            ProbeStatus probeStatus = probeFileReadOnly(candidate);
            if (probeStatus == ProbeStatus.ERROR) {
                suProbeHadUnknown = true;
                continue;
            }
            if (probeStatus == ProbeStatus.ABSENT) {
                continue;
            }
            try {
                // Creating the file as the app first means the root cat writes into an existing
                // app-owned file, since shell redirection truncates an existing file rather than
                // recreating it.
                try (FileOutputStream ignored = new FileOutputStream(destFile)) {
                    // 先以应用身份创建并截断目标文件
                }
                // The -s test refuses an empty slot file, so __COPY_OK is printed only after
                // copying a non-empty file. Success also needs __EXIT=0 and an image that decodes.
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
            suCopyCandidateStarted = true;
        }

        // Default detection runs only for the home slot, and only when every candidate was cleanly
        // ABSENT.
        if (which == WallpaperManager.FLAG_SYSTEM && !suCopyCandidateStarted && !suProbeHadUnknown) {
            // && binds tighter than ||, so this reads as (liveInfo names com.miui.miwallpaper) or
            // (the XML names it); such slots are sent to the OEM path.
            boolean maybeHyperOsImage = liveInfo != null
                    && "com.miui.miwallpaper".equals(liveInfo.getPackageName())
                    || xmlState != null
                    && "com.miui.miwallpaper".equals(xmlState.wpPkg);
            if (maybeHyperOsImage) {
                return SlotCaptureResult.CHECK_HYPEROS_OEM;
            }
            // When the XML has no kwp, the lock must also have no separate id and neither lock
            // file before a default can be claimed. With a kwp present, lockConfirmedUnset is
            // false and those lock checks are skipped.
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
            // expectedLiveId is the home id the caller read before capture.
            if (isConfirmedDefaultState(expectedLiveId, lockLiveId, liveInfo, xmlState, lockConfirmedUnset)) {
                return SlotCaptureResult.CONFIRMED_DEFAULT;
            }
        }
        return SlotCaptureResult.FAILED;
    }

    /**
     * Recognises a default home slot from metadata. The XML wp id must equal a positive expected
     * id, the XML component must be a still-image service, any live info must agree with it, and
     * bindSource must be SET_LIVE_TO_CLEAR. Example: XML id 7, expected 7, the systemui
     * ImageWallpaper component, bindSource SET_LIVE_TO_CLEAR and null live info pass; the same
     * with an empty bindSource fails. With lockConfirmedUnset, a lock id other than -1 or a kwp
     * section also fails.
     */
    private static boolean isConfirmedDefaultState(
            int expectedLiveId,
            int lockLiveId,
            WallpaperInfo liveInfo,
            WallpaperXmlState xmlState,
            boolean lockConfirmedUnset
    ) {
        if (xmlState == null || !xmlState.hasWp || expectedLiveId <= 0 || xmlState.wpId != expectedLiveId) {
            return false;
        }
        if (lockConfirmedUnset && (lockLiveId != -1 || xmlState.hasKwp)) return false;
        if (!isMiuiImageWallpaperName(xmlState.wpPkg, xmlState.wpCls)) return false;
        if (liveInfo != null
                && (!isMiuiImageWallpaper(liveInfo) || !sameComponentName(liveInfo, xmlState.wpPkg, xmlState.wpCls))) {
            return false;
        }
        return "SET_LIVE_TO_CLEAR".equals(xmlState.wpBindSource);
    }

    /**
     * Reads the user's wallpaper_info.xml through root. It prefers abx2xml, so a file in the
     * binary form is converted to text, and falls back to a plain cat. Returns null when the file
     * is not cleanly present, when both reads fail, or when the text does not parse.
     */
    private static WallpaperXmlState readWallpaperInfoXml(int userId) {
        String path = "/data/system/users/" + userId + "/wallpaper_info.xml";
        if (probeFileReadOnly(path) != ProbeStatus.EXISTS) return null;
        // echo '' puts the exit marker on its own line even when the output lacks a final newline.
        // A missing abx2xml prints __NO_ABX2XML, which extractPayloadWithExitZero rejects, leading
        // to the cat route.
        String abxScript = "if [ -x /system/bin/abx2xml ]; then "
                + "/system/bin/abx2xml " + Root.shellQuote(path) + " -"
                + " 2>/dev/null; rc=$?; echo ''; echo __ABX_EXIT=$rc; "
                + "else echo __NO_ABX2XML; fi";
        String raw = Root.suMountMaster(abxScript, 4000L);
        if (raw == null || raw.isEmpty()) return null;
        String abxPayload = extractPayloadWithExitZero(raw, "__ABX_EXIT=");
        // If abx2xml ran but failed or printed nothing, the marker check fails and the cat route
        // is tried instead.
        if (abxPayload != null) {
            return parseWallpaperInfoXml(abxPayload);
        }
        String catScript = "/system/bin/cat " + Root.shellQuote(path) + " 2>/dev/null; "
                + "echo ''; echo __CAT_EXIT=$?";
        String catRaw = Root.suMountMaster(catScript, 4000L);
        if (catRaw == null || catRaw.isEmpty()) return null;
        String payload = extractPayloadWithExitZero(catRaw, "__CAT_EXIT=");
        // Text starting with ABX is still in the binary form that only abx2xml reads, so the cat
        // fallback refuses it.
        if (payload == null || payload.startsWith("ABX")) return null;
        // 纯文本 XML 中不应出现控制字符
        for (int i = 0; i < payload.length(); i++) {
            char c = payload.charAt(i);
            if (c == '\0' || (c < 32 && c != '\t' && c != '\n' && c != '\r')) return null;
        }
        return parseWallpaperInfoXml(payload);
    }

    /**
     * Returns the text before the last non-blank line when that line equals {@code title + "0"},
     * or null when it does not or nothing precedes it.
     */
    private static String extractPayloadWithExitZero(String content, String title) {
        if (content == null) {
            return null;
        }
        // Example: output made of a wp line, an empty line and __ABX_EXIT=0 gives just the wp
        // line. __ABX_EXIT=1, or any text after the marker, gives null.
        String[] lines = content.split("\r?\n", -1);
        int last = lines.length - 1;
        while (last >= 0 && lines[last].trim().isEmpty()) {
            last--;
        }
        if (last < 0) {
            return null;
        }
        String tailMarker = title + "0";
        String tailLine = lines[last].trim();
        if (!tailMarker.equals(tailLine)) {
            return null;
        }
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < last; i++) {
            if (i > 0) {
                sb.append('\n');
            }
            sb.append(lines[i]);
        }
        String out = sb.toString().trim();
        return out.isEmpty() ? null : out;
    }

    /**
     * Parses wallpaper info XML made of one {@code <wp>} element and an optional {@code <kwp>} element.
     * Returns null when the input is malformed or inconsistent.
     */
    private static WallpaperXmlState parseWallpaperInfoXml(String xml) {
        if (xml == null) {
            return null;
        }
        String t = xml.trim();
        // A leading byte-order mark and any XML declaration are removed because the content is
        // wrapped in a new root below, where a declaration would no longer come first.
        if (t.startsWith("\uFEFF")) {
            t = t.substring(1).trim();
        }
        if (t.startsWith("<?xml")) {
            int head = t.indexOf("?>");
            if (head < 0) {
                return null;
            }
            t = t.substring(head + 2).trim();
        }
        if (!(t.startsWith("<wp") || t.startsWith("<kwp"))) {
            return null;
        }
        // wp and kwp are sibling top-level elements, which is not one well-formed document. The
        // synthetic root makes it parse, putting wp and kwp at depth 2 and their description
        // children at depth 3.
        String wrapped = "<_root_>" + t + "</_root_>";
        try {
            XmlPullParser parser = Xml.newPullParser();
            parser.setFeature(XmlPullParser.FEATURE_PROCESS_NAMESPACES, false);
            parser.setInput(new StringReader(wrapped));

            WallpaperXmlState st = new WallpaperXmlState();
            int event = parser.getEventType();
            String inSectionTag = null; /* "wp" or "kwp" */
            boolean kwpIdSeen = false;
            boolean sawWp = false;
            boolean sawKwp = false;

            while (event != XmlPullParser.END_DOCUMENT) {
                if (event == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    int depth = parser.getDepth();
                    // A second wp element rejects the whole file instead of letting one section
                    // win.
                    if (depth == 2 && "wp".equals(name)) {
                        if (sawWp) {
                            return null;
                        }
                        sawWp = true;
                        st.hasWp = true;
                        String v = parser.getAttributeValue(null, "id");
                        if (v == null || v.isEmpty()) {
                            return null;
                        }
                        // parseInt throws on a non-numeric id, and the catch at the end turns that
                        // into null.
                        st.wpId = Integer.parseInt(v.trim());
                        String bs = parser.getAttributeValue(null, "bindSource");
                        st.wpBindSource = bs == null ? "" : bs.trim();
                        /* The wp component is optional; <description> may provide it. */
                        String wpComp = parser.getAttributeValue(null, "component");
                        if (wpComp != null && !wpComp.trim().isEmpty()) {
                            // A component attribute that ComponentName cannot unflatten rejects
                            // the file. A missing attribute just leaves the component empty for a
                            // description element to fill.
                            ComponentName cn = ComponentName.unflattenFromString(wpComp.trim());
                            if (cn == null) {
                                return null;
                            }
                            String pkg = cn.getPackageName();
                            String cls = normalizeClassName(pkg, cn.getClassName());
                            st.wpPkg = pkg;
                            st.wpCls = cls;
                        }
                        inSectionTag = "wp";
                    } else if (depth == 2 && "kwp".equals(name)) {
                        if (sawKwp) {
                            return null;
                        }
                        sawKwp = true;
                        st.hasKwp = true;
                        String v = parser.getAttributeValue(null, "id");
                        if (v != null && !v.isEmpty()) {
                            // kwpIdSeen lets the end check require an id on every kwp element.
                            st.kwpId = Integer.parseInt(v.trim());
                            kwpIdSeen = true;
                        }
                        String bs = parser.getAttributeValue(null, "bindSource");
                        st.kwpBindSource = bs == null ? "" : bs.trim();
                        String kwpComp = parser.getAttributeValue(null, "component");
                        if (kwpComp != null && !kwpComp.trim().isEmpty()) {
                            ComponentName cn = ComponentName.unflattenFromString(kwpComp.trim());
                            if (cn == null) {
                                return null;
                            }
                            String pkg = cn.getPackageName();
                            String cls = normalizeClassName(pkg, cn.getClassName());
                            st.kwpPkg = pkg;
                            st.kwpCls = cls;
                        }
                        inSectionTag = "kwp";
                    } else if (depth == 3 && "description".equals(name) && inSectionTag != null) {
                        // A description component must agree with any component already set on its
                        // section, and it fills the component when the section had none. Example:
                        // a wp component in one package followed by a description naming another
                        // package rejects the file.
                        String comp = parser.getAttributeValue(null, "component");
                        if (comp != null && !comp.trim().isEmpty()) {
                            ComponentName descCn = ComponentName.unflattenFromString(comp.trim());
                            if (descCn == null) {
                                return null;
                            }
                            String dp = descCn.getPackageName();
                            String dc = normalizeClassName(dp, descCn.getClassName());
                            if ("wp".equals(inSectionTag)) {
                                if (!st.wpPkg.isEmpty()
                                        && !sameComponentName(st.wpPkg, st.wpCls, dp, dc)) {
                                    return null;
                                }
                                st.wpPkg = dp;
                                st.wpCls = dc;
                            } else if ("kwp".equals(inSectionTag)) {
                                if (!st.kwpPkg.isEmpty()
                                        && !sameComponentName(st.kwpPkg, st.kwpCls, dp, dc)) {
                                    return null;
                                }
                                st.kwpPkg = dp;
                                st.kwpCls = dc;
                            }
                        }
                    }
                } else if (event == XmlPullParser.END_TAG) {
                    // inSectionTag is cleared on leaving wp or kwp, so a description element
                    // outside a section is ignored.
                    if (parser.getDepth() == 2) {
                        String end = parser.getName();
                        if ("wp".equals(end) || "kwp".equals(end)) {
                            inSectionTag = null;
                        }
                    }
                }
                event = parser.next();
            }

            if (!st.hasWp) {
                return null;
            }
            if (!sawWp) {
                return null;
            }
            /* A <kwp> element must carry an id. */
            if (st.hasKwp && !kwpIdSeen) {
                return null;
            }
            return st;
        } catch (Throwable t0) {
            Log.w("PreModuleBackup", "parseWallpaperInfoXml failed", t0);
            return null;
        }
    }

    /**
     * Puts the snapshot back. Every check that can fail without writing runs first, and each
     * failure message says nothing was changed. These cover state, metadata, root,
     * WallpaperManager, and per-type readiness: image files decode, live components are installed,
     * the OEM restore spec is prepared, and the XML can be read. Writes happen while the
     * allow_reset property is set: slots first, then the two settings. Only a full success
     * restores module preferences and deletes the snapshot; partial and failed runs keep it.
     */
    public static RestoreResult restoreBackupSync(Context context) {
        if (context == null) return RestoreResult.failure("Context 为空，未执行任何操作。");
        lockTransaction();
        try {
            BackupState backupState = getBackupStateUnlocked(context);
            if (backupState == BackupState.NONE) {
                Log.i("PreModuleBackup", "stage=restore source=none committed=false code=no_backup");
                return RestoreResult.failure("未检测到应用前壁纸备份快照，未作任何更改。");
            }
            if (backupState == BackupState.CORRUPTED) {
                Log.w("PreModuleBackup", "stage=restore source=corrupted committed=false code=corrupted_backup");
                return RestoreResult.failure("检测到备份快照文件损坏或不完整，为防误操作未执行任何更改。");
            }

            BackupMetadata metadata = getBackupMetadataUnlocked(context);
            if (metadata == null) return RestoreResult.failure("备份元数据校验失败，未作任何更改。");
            if (!Root.hasRoot()) return RestoreResult.failure("缺少 ROOT 权限，无法恢复壁纸与原生系统参数，未作任何更改。");
            File backupDir = getBackupDirReadOnly(context);
            WallpaperManager manager = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
            if (manager == null) return RestoreResult.failure("无法获取 WallpaperManager，未作任何更改。");

            boolean hyperOsOEMModuleBackup = "OEM_HYPEROS".equals(metadata.systemType) || "OEM_HYPEROS".equals(metadata.lockType);
            JSONObject preparedHyperOsOem = null;
            if (hyperOsOEMModuleBackup) {
                // parseAndValidateMetadata already required this user; OEM snapshots check it
                // again before their spec is built.
                if (metadata.userId != currentUserId()) {
                    return RestoreResult.failure("备份所属用户（user " + metadata.userId + "）与当前用户不一致，未作任何更改。");
                }
                if (metadata.oemJson == null) return RestoreResult.failure("HyperOS OEM 备份元数据缺失，未作任何更改。");
                StringBuilder prepareFailure = new StringBuilder();
                // The OEM spec is built and checked before any write, and its failure text goes
                // straight to the user.
                preparedHyperOsOem = prepareOemRestoreSpec(metadata, backupDir, prepareFailure);
                if (preparedHyperOsOem == null) {
                    return RestoreResult.failure(prepareFailure.length() > 0 ? prepareFailure.toString() : "HyperOS OEM 快照声明、图片校验和或模板路径预检失败，未作任何更改。");
                }
            } else {
                if ("STATIC".equals(metadata.systemType) && !isValidImageFile(new File(backupDir, metadata.systemFile))) return RestoreResult.failure("桌面静态壁纸快照文件损坏，未作任何更改。");
                if ("LIVE".equals(metadata.systemType) && !isComponentAvailable(context, metadata.systemPkg, metadata.systemCls)) {
                    return RestoreResult.failure("原桌面动态壁纸组件未安装 (" + metadata.systemPkg + ")，未作任何更改。");
                }
                if ("STATIC".equals(metadata.lockType) && !isValidImageFile(new File(backupDir, metadata.lockFile))) return RestoreResult.failure("锁屏静态壁纸快照文件损坏，未作任何更改。");
                if ("LIVE".equals(metadata.lockType)) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) return RestoreResult.failure("当前系统版本（API < 34）缺少独立锁屏动态壁纸槽位校验接口，为防止不可验证的恢复已中止，未作任何更改。");
                    if (!isComponentAvailable(context, metadata.lockPkg, metadata.lockCls)) return RestoreResult.failure("原锁屏动态壁纸组件未安装 (" + metadata.lockPkg + ")，未作任何更改。");
                }
                // A DEFAULT record without proof can still restore, but only when the OEM and
                // bridge probes show no conflict with clearing to default.
                if (metadata.isLegacyUnverifiedDefault()) {
                    HyperOsWallpaperHelper.LegacyDefaultSafetyResult legacySafety = checkLegacyDefaultSafety(context, metadata);
                    if (!legacySafety.safeToProceedDefaultClear) {
                        Log.w("PreModuleBackup", "stage=restore source=legacy_default committed=false code=" + legacySafety.code);
                        return RestoreResult.failure(legacySafety.userMessage);
                    }
                }
                if ("DEFAULT".equals(metadata.systemType) && Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    return RestoreResult.failure("当前系统版本（API < 34）缺少默认来源元数据校验能力，为防止不可验证的默认恢复已中止，未作任何更改。");
                }
                // A readable wallpaper_info.xml is required up front because every verification
                // loop below depends on it.
                if (readWallpaperInfoXml(metadata.userId) == null) {
                    return RestoreResult.failure("无法通过只读 ABX/XML 解析核验系统壁纸元数据（wallpaper_info.xml），为防止不可验证的恢复已中止，未作任何更改。");
                }
            }

            // Temporarily allow resets; the previous value is put back afterwards.
            String oldAllowReset = Root.su("/system/bin/getprop sys.qihang.allow_reset", 2000L).trim();
            // The value read just before is written back in the finally block: "1" stays 1, and
            // anything else, empty or error text included, becomes 0.
            Root.su("/system/bin/setprop sys.qihang.allow_reset 1", 2000L);
            try {
                StringBuilder failureReason = new StringBuilder();
                boolean desktopRestored = false;
                boolean lockRestored = false;
                boolean oemSettingsRestored = true;

                // OEM snapshots restore both slots and the OEM settings through one bridge call.
                // The array is read as desktop, lock and OEM-settings flags, each 1 for success.
                if (hyperOsOEMModuleBackup) {
                    int[] oemVerdict = restoreOemHyperOsAndVerify(context, metadata, backupDir, preparedHyperOsOem, failureReason);
                    desktopRestored = oemVerdict[0] == 1;
                    lockRestored = oemVerdict[1] == 1;
                    oemSettingsRestored = oemVerdict[2] == 1;
                } else {
                    // SAME_AS_SYSTEM writes home and lock together with FLAG_SYSTEM | FLAG_LOCK,
                    // and the lock counts as restored exactly when that combined write verified.
                    if ("SAME_AS_SYSTEM".equals(metadata.lockType)) {
                        if ("STATIC".equals(metadata.systemType)) {
                            desktopRestored = restoreStaticSlotAndVerify(context, manager, metadata.userId, new File(backupDir, metadata.systemFile), WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK, true);
                            if (!desktopRestored) failureReason.append("合并静态壁纸写入或槽位校验失败");
                        } else if ("LIVE".equals(metadata.systemType)) {
                            desktopRestored = restoreLiveSlotAndVerify(context, manager, metadata.userId, metadata.systemPkg, metadata.systemCls, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
                            if (!desktopRestored) failureReason.append("合并动态壁纸绑定或无独立锁屏校验失败");
                        } else if ("DEFAULT".equals(metadata.systemType)) {
                            desktopRestored = restoreDefaultSlotAndVerify(context, manager, metadata.userId, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK, true);
                            if (!desktopRestored) failureReason.append("系统默认壁纸重置或真实默认元数据校验失败");
                        }
                        lockRestored = desktopRestored;
                    } else {
                        // Split snapshots restore home first and then the lock. A failed home does
                        // not stop the lock attempt, so a partial result can still report one
                        // side.
                        if ("STATIC".equals(metadata.systemType)) {
                            desktopRestored = restoreStaticSlotAndVerify(context, manager, metadata.userId, new File(backupDir, metadata.systemFile), WallpaperManager.FLAG_SYSTEM, false);
                        } else if ("LIVE".equals(metadata.systemType)) {
                            desktopRestored = restoreLiveSlotAndVerify(context, manager, metadata.userId, metadata.systemPkg, metadata.systemCls, WallpaperManager.FLAG_SYSTEM);
                        } else if ("DEFAULT".equals(metadata.systemType)) {
                            desktopRestored = restoreDefaultSlotAndVerify(context, manager, metadata.userId, WallpaperManager.FLAG_SYSTEM, false);
                        }
                        if (!desktopRestored) failureReason.append("桌面槽恢复失败; ");
                        if ("STATIC".equals(metadata.lockType)) {
                            lockRestored = restoreStaticSlotAndVerify(context, manager, metadata.userId, new File(backupDir, metadata.lockFile), WallpaperManager.FLAG_LOCK, false);
                        } else if ("LIVE".equals(metadata.lockType)) {
                            lockRestored = restoreLiveSlotAndVerify(context, manager, metadata.userId, metadata.lockPkg, metadata.lockCls, WallpaperManager.FLAG_LOCK);
                        }
                        if (!lockRestored) failureReason.append("锁屏槽恢复失败; ");
                        // Writing the lock slot must not have disturbed the desktop slot.
                        if (desktopRestored && lockRestored && !verifySystemSlotStillIntact(context, manager, metadata)) {
                            failureReason.append("恢复锁屏后桌面槽状态校验异常; ");
                            desktopRestored = false;
                        }
                    }
                }
                // Settings run whatever the slot outcome. A false existed flag deletes the key
                // instead of writing a value.
                boolean ambientShowRestored = restoreAndVerifySystemSetting(context.getContentResolver(), metadata.userId, "enter_ambient_mode", metadata.enterAmbientExisted, metadata.enterAmbientValue);
                boolean alivePositionRestored = restoreAndVerifySystemSetting(context.getContentResolver(), metadata.userId, "alive_wallpaper_position", metadata.alivePosExisted, metadata.alivePosValue);
                boolean systemSettingsRestored = ambientShowRestored && alivePositionRestored && oemSettingsRestored;
                if (!ambientShowRestored || !alivePositionRestored) failureReason.append("原生息屏系统参数恢复或回读校验失败");

                // This is the only path that deletes the snapshot. Restoring module preferences is
                // best-effort and never changes the result.
                if (desktopRestored && lockRestored && systemSettingsRestored) {
                    restoreModuleStateIfPresent(context, metadata); clearBackup(context);
                    Log.i("PreModuleBackup", "stage=restore source=" + metadata.systemType + "/" + metadata.lockType + " committed=true");
                    return RestoreResult.success("已完整恢复应用前的桌面、锁屏壁纸，并还原/清除了模块写入的息屏系统参数（HyperOS 系统自有息屏主题未作改动）。");
                }
                // Both slots failing reports failure even when the settings succeeded; any other
                // mix is partial.
                if (!desktopRestored && !lockRestored) {
                    Log.w("PreModuleBackup", "stage=restore source=" + metadata.systemType + "/" + metadata.lockType + " committed=false code=failed");
                    return RestoreResult.failure("壁纸恢复未成功（" + failureReason.toString().trim() + "）。备份已保留，请核对当前壁纸状态后重试。");
                }
                Log.w("PreModuleBackup", "stage=restore source=" + metadata.systemType + "/" + metadata.lockType + " committed=false code=partial");
                return RestoreResult.partial("部分恢复：桌面=" + (desktopRestored ? "成功" : "失败") + "，锁屏=" + (lockRestored ? "成功" : "失败") + "，息屏参数=" + (systemSettingsRestored ? "已还原" : "未完整还原") + "（" + failureReason.toString().trim() + "）。备份已保留，可重试。");
            } finally {
                Root.su("/system/bin/setprop sys.qihang.allow_reset " + ("1".equals(oldAllowReset) ? "1" : "0"), 2000L);
            }
        } catch (Throwable throwable) {
            Log.e("PreModuleBackup", "restoreBackupSync failed", throwable);
            return RestoreResult.failure("恢复过程发生异常：" + throwable.getMessage() + "。备份已保留，请核对当前状态后重试。");
        } finally {
            unlockTransaction();
        }
    }

    /**
     * 不带基线调用：无法确认零写入，始终保留备份快照。
     */
    public static RollbackResult rollbackCreatedBackupIfUnapplied(Context context) {
        return rollbackCreatedBackupIfUnapplied(context, null);
    }

    /**
     * 校验 live 状态与应用前基线完全一致时清理本次新建的备份，
     * 校验失败或核查异常则保留备份快照。
     */
    public static RollbackResult rollbackCreatedBackupIfUnapplied(Context context, PreApplyBaseline baseline) {
        if (context == null) {
            return new RollbackResult(false, "Context 为空，已保留备份快照");
        }
        // Without a baseline there is nothing to compare against, so the snapshot stays. That is
        // also the case for every ensureBackupBeforeApply result that kept an existing snapshot.
        if (baseline == null || !baseline.valid) {
            Log.w("PreModuleBackup", "stage=rollback_backup source=apply_failed committed=true code=no_baseline_keep_backup");
            return new RollbackResult(false, "缺少应用前状态基线，无法确认零写入，已保留备份快照");
        }

        lockTransaction();
        try {
            WallpaperManager manager = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
            if (manager == null) {
                Log.w("PreModuleBackup", "stage=rollback_backup source=apply_failed committed=true code=no_wm_keep_backup");
                return new RollbackResult(false, "无法访问 WallpaperManager，已保留备份快照");
            }

            try {
                // If this app already occupies either slot, the apply step got at least partway,
                // so the snapshot stays.
                if (isOccupiedByHyperAliveStrict(context, manager)) {
                    Log.w("PreModuleBackup", "stage=rollback_backup source=apply_failed committed=true code=occupied_keep_backup");
                    return new RollbackResult(false, "检测到墙纸已被 HyperAlive 部分绑定或占用，已保留备份快照");
                }

                int userId = currentUserId();
                int sysId = manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
                int lockId = manager.getWallpaperId(WallpaperManager.FLAG_LOCK);
                WallpaperInfo liveSysInfo = querySlotWallpaperInfo(manager, WallpaperManager.FLAG_SYSTEM);
                WallpaperInfo liveLockInfo = (lockId != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        ? querySlotWallpaperInfo(manager, WallpaperManager.FLAG_LOCK)
                        : null;
                WallpaperXmlState liveXmlState = readWallpaperInfoXml(userId);
                ContentResolver resolver = context.getContentResolver();
                SettingRecord liveAmbientMode = readSetting(resolver, userId, "system", "enter_ambient_mode");
                SettingRecord liveAlivePosition = readSetting(resolver, userId, "system", "alive_wallpaper_position");

                // currentOccupied is false because the strict occupancy check above already
                // returned when it was true.
                RollbackResult evaluateResult = evaluateBaselineUnchanged(
                        baseline,
                        userId,
                        false,
                        sysId,
                        lockId,
                        liveSysInfo != null ? liveSysInfo.getPackageName() : "",
                        liveSysInfo != null ? liveSysInfo.getServiceName() : "",
                        liveLockInfo != null ? liveLockInfo.getPackageName() : "",
                        liveLockInfo != null ? liveLockInfo.getServiceName() : "",
                        liveXmlState,
                        liveAmbientMode,
                        liveAlivePosition
                );

                if (!evaluateResult.deleted) {
                    Log.w("PreModuleBackup", "stage=rollback_backup source=apply_failed committed=true code=state_changed_keep_backup");
                    return evaluateResult;
                }
            } catch (Throwable throwable) {
                // Any throw while reading the live state keeps the snapshot.
                Log.w("PreModuleBackup", "stage=rollback_backup source=apply_failed committed=true code=query_err_keep_backup");
                return new RollbackResult(false, "核查应用后状态异常（" + throwable.getMessage() + "），已保留备份快照");
            }

            // Reached only after every comparison matched.
            clearBackup(context);
            Log.i("PreModuleBackup", "stage=rollback_backup source=apply_failed committed=false code=cleaned_verified_unchanged");
            return new RollbackResult(true, "已核实壁纸槽位与系统参数均未改动，已清理本次新建备份");
        } finally {
            unlockTransaction();
        }
    }

    /**
     * Compares a baseline with live readings and returns the first difference as the reason. The
     * WallpaperManager lock component and the kwp fields are compared only when the baseline had a
     * kwp section. Settings must match in both presence and value. Example: baseline sysId 12
     * against a live sysId of 13 returns deleted false with the slot-id reason before any
     * component is looked at.
     */
    static RollbackResult evaluateBaselineUnchanged(
            PreApplyBaseline baseline,
            int currentUserId,
            boolean currentOccupied,
            int currentSysId,
            int currentLockId,
            String currentSysPkg,
            String currentSysCls,
            String currentLockPkg,
            String currentLockCls,
            WallpaperXmlState currentXmlState,
            SettingRecord currentAmbientMode,
            SettingRecord currentAlivePosition) {
        if (baseline == null || !baseline.valid || baseline.userId != currentUserId) {
            return new RollbackResult(false, "无有效基线或用户切换");
        }
        if (currentOccupied) {
            return new RollbackResult(false, "当前壁纸已被 HyperAlive 占用");
        }
        if (currentSysId != baseline.sysId || currentLockId != baseline.lockId) {
            return new RollbackResult(false, "壁纸槽位 ID 已发生变化");
        }
        if (!sameComponentName(baseline.sysInfoPkg, baseline.sysInfoCls, currentSysPkg, currentSysCls)) {
            return new RollbackResult(false, "桌面壁纸组件已发生变化");
        }
        if (baseline.hasKwp && !sameComponentName(baseline.lockInfoPkg, baseline.lockInfoCls, currentLockPkg, currentLockCls)) {
            return new RollbackResult(false, "独立锁屏组件已发生变化");
        }

        // 校验 wallpaper_info.xml 元数据
        if (currentXmlState == null || !currentXmlState.hasWp ||
            currentXmlState.wpId != baseline.sysId ||
            currentXmlState.hasKwp != baseline.hasKwp ||
            (baseline.hasKwp && currentXmlState.kwpId != baseline.lockId) ||
            !baseline.wpBindSource.equals(currentXmlState.wpBindSource) ||
            !sameComponentName(baseline.sysXmlPkg, baseline.sysXmlCls, currentXmlState.wpPkg, currentXmlState.wpCls) ||
            (baseline.hasKwp && !sameComponentName(baseline.lockXmlPkg, baseline.lockXmlCls, currentXmlState.kwpPkg, currentXmlState.kwpCls))) {
            return new RollbackResult(false, "wallpaper_info.xml 元数据或组件已发生变化");
        }

        // 校验 enter_ambient_mode 系统设置
        if (currentAmbientMode == null || !currentAmbientMode.ok ||
            currentAmbientMode.existed != baseline.enterAmbientExisted ||
            !safeEq(currentAmbientMode.value, baseline.enterAmbientValue)) {
            return new RollbackResult(false, "enter_ambient_mode 系统设置已发生变化");
        }

        // 校验 alive_wallpaper_position 系统设置
        if (currentAlivePosition == null || !currentAlivePosition.ok ||
            currentAlivePosition.existed != baseline.alivePosExisted ||
            !safeEq(currentAlivePosition.value, baseline.alivePosValue)) {
            return new RollbackResult(false, "alive_wallpaper_position 系统设置已发生变化");
        }

        return new RollbackResult(true, "已核实所有真实壁纸与系统设置均未改变");
    }

    /**
     * 验证当前壁纸槽位组件及 wallpaper_info.xml 是否与目标动态壁纸一致，
     * 未通过时间隔 150ms 重试，最多 6 次。
     */
    public static SlotVerifyResult verifyAppliedSlots(
            Context context,
            boolean dualSlots,
            String targetSysPkg,
            String targetSysCls,
            String targetLockPkg,
            String targetLockCls) {

        // Needs no transaction lock: it only reads live slot state and the XML.
        if (context == null) {
            return new SlotVerifyResult(false, "Context 为空");
        }
        WallpaperManager manager = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
        if (manager == null) {
            return new SlotVerifyResult(false, "无法访问 WallpaperManager");
        }
        int userId = currentUserId();

        // The result of the last attempt is returned, whether it is a mismatch or an exception
        // message.
        SlotVerifyResult lastResult = new SlotVerifyResult(false, "未完成校验");
        // Six attempts with 150 ms between them give the system about 750 ms to settle. Each
        // attempt rereads ids, components and the XML from scratch.
        for (int attempt = 0; attempt < 6; attempt++) {
            try {
                if (attempt > 0) Thread.sleep(150L);
                int sysId = manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
                int lockId = manager.getWallpaperId(WallpaperManager.FLAG_LOCK);
                WallpaperInfo sysInfo = querySlotWallpaperInfo(manager, WallpaperManager.FLAG_SYSTEM);
                // On API 34+ the lock component is queried even when lockId is -1, because merged
                // mode checks that the fallback lock component equals the home target.
                WallpaperInfo lockInfo = (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE)
                        ? querySlotWallpaperInfo(manager, WallpaperManager.FLAG_LOCK)
                        : null;
                WallpaperXmlState xmlState = readWallpaperInfoXml(userId);

                lastResult = evaluateAppliedSlots(
                        dualSlots,
                        targetSysPkg, targetSysCls,
                        targetLockPkg, targetLockCls,
                        Build.VERSION.SDK_INT,
                        sysId, lockId,
                        sysInfo != null ? sysInfo.getPackageName() : "",
                        sysInfo != null ? sysInfo.getServiceName() : "",
                        lockInfo != null ? lockInfo.getPackageName() : "",
                        lockInfo != null ? lockInfo.getServiceName() : "",
                        xmlState
                );
                if (lastResult.ok) return lastResult;
            } catch (Throwable throwable) {
                lastResult = new SlotVerifyResult(false, "槽位校验异常：" + throwable.getMessage());
            }
        }
        return lastResult;
    }

    /**
     * Checks the state after the module applied its own wallpaper. Home needs a positive id, the
     * target component both in WallpaperManager and in the XML, and a matching XML id. Merged mode
     * then needs no separate lock slot anywhere, and an empty lock package skips the fallback
     * comparison. Dual mode needs a lock id matching the kwp section and the lock target in the
     * XML, and on API 34+ in WallpaperManager too. Example: dual mode with a live lockId of 0
     * fails as not in effect.
     */
    static SlotVerifyResult evaluateAppliedSlots(
            boolean dualSlots,
            String targetSysPkg,
            String targetSysCls,
            String targetLockPkg,
            String targetLockCls,
            int sdkInt,
            int live_sysId,
            int live_lockId,
            String actualSysPkg,
            String actualSysCls,
            String actualLockPkg,
            String actualLockCls,
            WallpaperXmlState xmlState) {

        // 1. 校验桌面壁纸 ID、实际组件及 wallpaper_info.xml 元数据
        if (live_sysId <= 0) {
            return new SlotVerifyResult(false, "桌面壁纸 ID 无效 (" + live_sysId + ")");
        }
        if (!sameComponentName(targetSysPkg, targetSysCls, actualSysPkg, actualSysCls)) {
            return new SlotVerifyResult(false, "桌面实际组件与目标不符 (" + actualSysPkg + "/" + actualSysCls + ")");
        }
        if (xmlState == null || !xmlState.hasWp || xmlState.wpId != live_sysId) {
            return new SlotVerifyResult(false, "wallpaper_info.xml 桌面记录缺失或 ID 不匹配");
        }
        if (!sameComponentName(targetSysPkg, targetSysCls, xmlState.wpPkg, xmlState.wpCls)) {
            return new SlotVerifyResult(false, "wallpaper_info.xml 桌面组件与目标不符");
        }

        // 2. 三态 / 二态判定逻辑
        if (!dualSlots) {
            // 合并模式：live 锁屏必须处于回退模式，
            // 即 live_lockId 返回 -1，且 wallpaper_info.xml 中不存在独立的 Kwp 节点
            if (live_lockId != -1 || xmlState.hasKwp) {
                return new SlotVerifyResult(false, "三态合并应用后仍残留独立锁屏槽位 (lockId=" + live_lockId + ")");
            }
            // SDK 34+ 可查询到的 live 锁屏组件也应当与目标动态壁纸一致
            if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && actualLockPkg != null && !actualLockPkg.isEmpty() &&
                !sameComponentName(targetSysPkg, targetSysCls, actualLockPkg, actualLockCls)) {
                return new SlotVerifyResult(false, "三态锁屏回退组件与目标不符 (" + actualLockPkg + "/" + actualLockCls + ")");
            }
            return new SlotVerifyResult(true, "已核实合并槽位及元数据与目标动态壁纸完全一致");
        } else {
            // 双槽模式：独立锁屏槽位必须生效且与目标锁屏组件一致
            if (live_lockId <= 0 || !xmlState.hasKwp || xmlState.kwpId != live_lockId) {
                return new SlotVerifyResult(false, "双槽应用后独立锁屏槽位未生效或 ID 不匹配 (lockId=" + live_lockId + ")");
            }
            if (sdkInt >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE && !sameComponentName(targetLockPkg, targetLockCls, actualLockPkg, actualLockCls)) {
                return new SlotVerifyResult(false, "锁屏实际组件与目标不符 (" + actualLockPkg + "/" + actualLockCls + ")");
            }
            if (!sameComponentName(targetLockPkg, targetLockCls, xmlState.kwpPkg, xmlState.kwpCls)) {
                return new SlotVerifyResult(false, "wallpaper_info.xml 锁屏组件与目标不符");
            }
            return new SlotVerifyResult(true, "已核实桌面与锁屏双槽组件及元数据均与目标动态壁纸完全一致");
        }
    }

    /**
     * Null and empty strings compare equal, so a null live value matches a baseline stored as
     * empty.
     */
    private static boolean safeEq(String a, String b) {
        String safeA = a == null ? "" : a;
        String safeB = b == null ? "" : b;
        return safeA.equals(safeB);
    }

    /**
     * Writes an image with setStream, then polls until the system shows it. setStream returns the
     * new wallpaper id, and zero or less counts as failure. Success needs the reported id to equal
     * that id, the XML to agree, neither slot to show this app, and a standard slot file to exist
     * on disk.
     */
    private static boolean restoreStaticSlotAndVerify(Context context, WallpaperManager wm,
                                                      int userId, File source, int which, boolean lockFollows) {
        int id;
        try (FileInputStream input = new FileInputStream(source)) {
            // No crop hint is given and allowBackup is false; which selects the slot or slots to
            // write.
            id = wm.setStream(input, null, false, which);
        } catch (Throwable t) {
            Log.e("PreModuleBackup", "setStream failed for which=" + which, t);
            return false;
        }
        if (id <= 0) return false;
        // 15 attempts with 14 pauses of 200 ms allow about 2.8 s of waiting. Any exception,
        // including one from the sleep, ends only the current attempt.
        for (int i = 0; i < 15; i++) {
            try {
                if (i > 0) {
                    Thread.sleep(200L);
                }
                // Merged write: the lock must report no separate id and the XML no kwp section,
                // since the lock is expected to follow home.
                if (lockFollows) {
                    if (isHyperAlive(context, querySlotWallpaperInfo(wm, WallpaperManager.FLAG_SYSTEM))
                            || (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                                && isHyperAlive(context, querySlotWallpaperInfo(wm, WallpaperManager.FLAG_LOCK)))) continue;
                    int homeReported = wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
                    int lockReported = wm.getWallpaperId(WallpaperManager.FLAG_LOCK);
                    if (homeReported != id || lockReported != -1) continue;
                    WallpaperXmlState xml = readWallpaperInfoXml(userId);
                    if (xml == null || !xml.hasWp || xml.hasKwp || xml.wpId != id
                            || isHyperAliveName(context, xml.wpPkg, xml.wpCls)) continue;
                    boolean homeFile = confirmAnyFileExists("/data/system/users/" + userId + "/wallpaper",
                            "/data/system/users/" + userId + "/wallpaper_orig");
                    if (homeFile) return true;
                } else {
                    // Split write: only the written slot's id is compared. The home and lock
                    // branches then check their own XML section and standard file pair.
                    int current = wm.getWallpaperId(which);
                    if (current != id) continue;
                    if (which == WallpaperManager.FLAG_SYSTEM) {
                        WallpaperInfo home = querySlotWallpaperInfo(wm, WallpaperManager.FLAG_SYSTEM);
                        if (isHyperAlive(context, home)) continue;
                        WallpaperXmlState xml = readWallpaperInfoXml(userId);
                        if (xml == null || !xml.hasWp || xml.wpId != id
                                || isHyperAliveName(context, xml.wpPkg, xml.wpCls)) continue;
                        boolean homeFile = confirmAnyFileExists("/data/system/users/" + userId + "/wallpaper",
                                "/data/system/users/" + userId + "/wallpaper_orig");
                        if (homeFile) return true;
                        continue;
                    }
                    if (which == WallpaperManager.FLAG_LOCK) {
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE
                                && isHyperAlive(context, querySlotWallpaperInfo(wm, WallpaperManager.FLAG_LOCK))) continue;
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
     * Binds the component through the root SetWall helper, whose raw output must count as success,
     * then polls like the static restore. Merged writes need a positive home id, lock -1, the
     * matching home component, an equal fallback lock component on API 34+, and an XML wp without
     * kwp. Single-slot writes check only that slot's id, component and XML section. A lock-only
     * write below API 34 returns false on the first poll.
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
                if (which == (WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK)) {
                    int home = wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
                    int lock = wm.getWallpaperId(WallpaperManager.FLAG_LOCK);
                    if (home <= 0 || lock != -1) continue;
                    if (!matchesComponent(querySlotWallpaperInfo(wm, WallpaperManager.FLAG_SYSTEM), packageName, className)) continue;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        WallpaperInfo lockInfo = querySlotWallpaperInfo(wm, WallpaperManager.FLAG_LOCK);
                        if (lockInfo != null && !matchesComponent(lockInfo, packageName, className)) continue;
                    }
                    WallpaperXmlState xml = readWallpaperInfoXml(userId);
                    if (xml == null || !xml.hasWp || xml.hasKwp
                            || xml.wpId != home
                            || !sameComponentName(packageName, className, xml.wpPkg, xml.wpCls)) continue;
                    return true;
                }
                if (which == WallpaperManager.FLAG_SYSTEM) {
                    int home = wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
                    if (home <= 0) continue;
                    if (!matchesComponent(querySlotWallpaperInfo(wm, WallpaperManager.FLAG_SYSTEM), packageName, className)) continue;
                    WallpaperXmlState xml = readWallpaperInfoXml(userId);
                    if (xml == null || !xml.hasWp || xml.wpId != home
                            || !sameComponentName(packageName, className, xml.wpPkg, xml.wpCls)) continue;
                    return true;
                }
                if (which == WallpaperManager.FLAG_LOCK) {
                    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        // The lock slot cannot be verified below API 34.
                        return false;
                    }
                    int lock = wm.getWallpaperId(WallpaperManager.FLAG_LOCK);
                    if (lock <= 0) continue;
                    if (!matchesComponent(querySlotWallpaperInfo(wm, WallpaperManager.FLAG_LOCK), packageName, className)) continue;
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

    /**
     * Gathers both OEM inputs live, the root gateway and the bridge probe output; the decision
     * itself is in checkLegacyDefaultWithSources so it can also run on supplied inputs.
     */
    private static HyperOsWallpaperHelper.LegacyDefaultSafetyResult checkLegacyDefaultSafety(
            Context context, BackupMetadata metadata) {
        HyperOsWallpaperHelper.Gateway externalGateway =
                createRootGateway(context.getContentResolver(), metadata.userId);
        String probeRaw = Root.probeHyperOsWallpaper(context, metadata.userId);
        return checkLegacyDefaultWithSources(metadata, externalGateway, probeRaw);
    }

    /**
     * Records that are not legacy DEFAULT pass straight through with code not_legacy_default.
     * Legacy DEFAULT records are judged by evaluateLegacyDefaultConflict on the OEM probe and the
     * parsed bridge output.
     */
    static HyperOsWallpaperHelper.LegacyDefaultSafetyResult checkLegacyDefaultWithSources(
            BackupMetadata metadata,
            HyperOsWallpaperHelper.Gateway externalGateway, String probeRaw) {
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
     * Clears the slot to the system default with WallpaperManager.clear. If that throws, it falls
     * back to the root SetWall clear command. Up to 25 polls 200 ms apart, about 4.8 s in all,
     * then wait for a state that isConfirmedDefaultState accepts with the standard files gone.
     * When the XML names com.miui.miwallpaper, the OEM probe must also report CONFIRMED_DEFAULT
     * before success.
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

        for (int i = 0; i < 25; i++) {
            try {
                if (i > 0) {
                    Thread.sleep(200L);
                }
                int home = wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
                WallpaperInfo homeInfo = querySlotWallpaperInfo(wm, WallpaperManager.FLAG_SYSTEM);
                // A home slot reporting a live component other than a still-image service is not a
                // default yet.
                if (home <= 0 || isHyperAlive(context, homeInfo)
                        || (homeInfo != null && !isMiuiImageWallpaper(homeInfo))) continue;

                int lockReported = wm.getWallpaperId(WallpaperManager.FLAG_LOCK);
                WallpaperInfo lockInfo = null;
                // A merged clear expects no separate lock id, any reported lock component to be
                // the same still-image service as home, and all four standard files gone. A
                // home-only clear checks just the two home files.
                if (lockFollows) {
                    if (lockReported != -1) continue;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                        lockInfo = querySlotWallpaperInfo(wm, WallpaperManager.FLAG_LOCK);
                        if (isHyperAlive(context, lockInfo)) continue;
                        if (lockInfo != null && !isMiuiImageWallpaper(lockInfo)) continue;
                        if (lockInfo != null && homeInfo != null && !sameComponent(lockInfo, homeInfo)) continue;
                    }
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

                WallpaperXmlState xml = readWallpaperInfoXml(userId);
                // xml.wpPkg is read only after isConfirmedDefaultState, which returns false for a
                // null xml, so a failed read just costs one attempt.
                if (isConfirmedDefaultState(home, lockReported, homeInfo, xml, lockFollows)
                        && !isHyperAliveName(context, xml.wpPkg, xml.wpCls)
                        && (lockInfo == null || sameComponentName(lockInfo, xml.wpPkg, xml.wpCls))) {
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
     * After a split restore wrote the lock slot, re-reads home once without polling. Every type
     * needs the XML wp id to equal the live home id and no sign of this app. LIVE then needs a
     * matching component. DEFAULT needs the default checks without requiring the lock unset, plus
     * both home files absent. STATIC only needs a home file to exist. Other types and exceptions
     * give false.
     */
    private static boolean verifySystemSlotStillIntact(Context context, WallpaperManager wm,
                                                       BackupMetadata metadata) {
        try {
            int home = wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
            int lock = wm.getWallpaperId(WallpaperManager.FLAG_LOCK);
            WallpaperInfo homeInfo = querySlotWallpaperInfo(wm, WallpaperManager.FLAG_SYSTEM);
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
     * Reads one setting for a user. For the current user, the settings provider answers first, and
     * a non-null value is final. A null, another user or a provider throw falls back to a root
     * script: settings get between markers, then a scan of settings list for a literal key=null
     * line, so an absent key can be told from one holding the text null. Unknown namespaces and
     * keys outside [A-Za-z0-9_.-] fail without running anything.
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
     * Expects exactly __QH_BEGIN__, the value, __QH_END__:0, __QH_LIST_RC__:0 and one
     * __QH_LITERAL_NULL__ line, each ending in a newline. Example: value 1 with LITERAL_NULL:0
     * gives ok, existed, "1". Value null with LITERAL_NULL:0 gives ok and absent. Null with
     * LITERAL_NULL:1 gives ok, existed, "null". A non-null value with LITERAL_NULL:1 contradicts
     * itself and is not ok.
     */
    static SettingRecord parseRawSettingOutput(String raw) {
        if (raw == null || raw.isEmpty()
                || raw.startsWith("suRaw") || raw.startsWith("ERR ")) {
            return new SettingRecord(false, false, "");
        }
        final String begin = "__QH_BEGIN__\n";
        if (!raw.startsWith(begin)) return new SettingRecord(false, false, "");
        // A second begin marker, for example inside the value, makes the output ambiguous, so it
        // is rejected.
        if (raw.indexOf("__QH_BEGIN__", begin.length()) >= 0) {
            return new SettingRecord(false, false, "");
        }
        int endMarker = raw.indexOf("\n__QH_END__:", begin.length());
        int endOk = raw.indexOf("\n__QH_END__:0\n", begin.length());
        // The first end marker must carry status 0. A nonzero settings get status such as
        // __QH_END__:1, or no end marker at all, fails here.
        if (endMarker < begin.length() || endMarker != endOk) {
            return new SettingRecord(false, false, "");
        }
        if (raw.indexOf("\n__QH_END__:", endOk + 1) >= 0) {
            return new SettingRecord(false, false, "");
        }
        // The value runs from after the begin marker to the newline before the end marker, so the
        // newline that settings get prints is dropped. Example: __QH_BEGIN__, then 1, then
        // __QH_END__:0 gives "1".
        String value = raw.substring(begin.length(), endOk);
        String rest = raw.substring(endOk + "\n__QH_END__:0\n".length());
        if (rest.isEmpty() || !rest.endsWith("\n")) {
            return new SettingRecord(false, false, "");
        }
        // A nonzero list status prints __QH_LIST_RC__ with another number and no literal line, and
        // the loop rejects it as an unknown line.
        String[] lines = rest.split("\n", -1);
        Boolean literalNull = null;
        boolean sawListRc = false;
        boolean sawLiteralNull = false;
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
        if ("null".equals(value)) {
            if (literalNull) {
                return new SettingRecord(true, true, "null");
            }
            return new SettingRecord(true, false, "");
        }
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
     * Writes or deletes a setting with the settings command, then reads it back through
     * readSetting. existed true requires the exact value, with null written and expected as empty.
     * existed false requires the key to read as absent. Keys must match [A-Za-z0-9_]+, which is
     * narrower than readSetting's pattern, so a key with a dot or dash always returns false here.
     */
    static boolean restoreAndVerifySetting(ContentResolver resolver,
                                           int userId, String namespace, String key,
                                           boolean existed, String value) {
        if ((!"system".equals(namespace)
                && !"secure".equals(namespace))
                || key == null || !key.matches("[A-Za-z0-9_]+")) {
            return false;
        }
        // The key goes into the command unquoted, as the pattern check allows, while the value is
        // shell-quoted; __EXIT=$? reports the settings command's own status.
        String cmd = existed
                ? "/system/bin/settings put --user " + userId + " " + namespace + " "
                    + key + " " + Root.shellQuote(value != null ? value : "") + "; echo __EXIT=$?"
                : "/system/bin/settings delete --user " + userId + " " + namespace
                    + " " + key + "; echo __EXIT=$?";
        String out = Root.su(cmd, 5000L);
        if (out == null || !out.contains("__EXIT=0")) return false;
        SettingRecord after = readSetting(resolver, userId, namespace, key);
        if (!after.ok) return false;
        if (!existed) return !after.existed;
        String expected = value != null ? value : "";
        return after.existed && expected.equals(after.value);
    }

    /**
     * 根据备份目录中的 OEM 文件生成桥接还原规格。
     */
    static JSONObject prepareOemRestoreSpec(BackupMetadata metadata, File backupDir) {
        return prepareOemRestoreSpec(metadata, backupDir, null);
    }

    /**
     * Builds the bridge restore spec without writing anything. Both data XML copies must parse,
     * every tpl_ entry must name a whitelisted target path, image types need their jpg path and
     * hash, and a split restore needs a lock component that isCleanActiveSplitLockComp accepts. A
     * spec flagged by isSplitRestoreUnsafeSameLayer is refused, with a user note when a buffer is
     * given. Any throw gives null.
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

            // Entries other than templates and jpgs, such as the data XMLs, are only required to
            // be objects here, since their content was parsed above.
            JSONArray files = metadata.oemJson.optJSONArray("files");
            if (files == null) {
                return null;
            }
            String homePath = "";
            String homeSha = "";
            String lockPath = "";
            String lockSha = "";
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
            if ("image".equals(home.type) && (homePath.isEmpty() || homeSha.isEmpty())) {
                return null;
            }
            if ("image".equals(lock.type) && (lockPath.isEmpty() || lockSha.isEmpty())) {
                return null;
            }
            JSONObject settings = metadata.oemJson.optJSONObject("settings");
            JSONObject secure = settings != null ? settings.optJSONObject("secure") : null;
            // wallpaper_changed_1 and _2 come from the secure table only when recorded as
            // existing; otherwise the spec gets empty strings.
            String changed1 = readBackedSettingVal(secure, "wallpaper_changed_1");
            String changed2 = readBackedSettingVal(secure, "wallpaper_changed_2");
            boolean allowSplit = metadata.oemJson.optBoolean("allow_split_restore", false);
            String wmsComp = metadata.oemJson.optString("wms_lock_comp", "");
            if (allowSplit && !HyperOsWallpaperHelper.isCleanActiveSplitLockComp(wmsComp)) {
                return null;
            }
            JSONObject bridgeSpec = HyperOsWallpaperHelper.buildBridgeRestoreSpecJson(
                    metadata.userId, home, lock, homePath, homeSha,
                    lockPath, lockSha, metadata.oemClockTemplateId, changed1, changed2, allowSplit, wmsComp);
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

    /**
     * A missing table or entry, or an existed flag that is false, all give the empty string.
     */
    private static String readBackedSettingVal(JSONObject table, String name) {
        if (table == null || name == null) {
            return "";
        }
        JSONObject entry = table.optJSONObject(name);
        return entry != null && entry.optBoolean("existed", false) ? entry.optString("val", "") : "";
    }

    /**
     * Restores an OEM snapshot and returns desktop, lock and settings flags as 1 or 0. Templates
     * and both settings tables are written once before the bridge call, and those results are not
     * counted. The spec goes to a temp file for the root bridge, and only a bridge result that is
     * both ok and converged counts the slots as restored. Settings and templates are then written
     * again with read-back, and that pass decides the settings flag. The temp spec is removed on
     * every exit.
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
            restoreOemSettingsTable(context.getContentResolver(), metadata.userId, "secure",
                    settings != null ? settings.optJSONObject("secure") : null, false);
            restoreOemSettingsTable(context.getContentResolver(), metadata.userId, "system",
                    settings != null ? settings.optJSONObject("system") : null, false);

            specFile = new File(context.getFilesDir(),
                    ".oem_restore_spec_" + metadata.userId + "_" + System.nanoTime() + ".json");
            try (FileOutputStream out = new FileOutputStream(specFile)) {
                out.write(bridgeSpec.toString().getBytes(StandardCharsets.UTF_8));
                out.flush();
                out.getFD().sync();
            }

            HyperOsWallpaperHelper.BridgeRestoreResult bridgeResult =
                    HyperOsWallpaperHelper.parseBridgeRestoreOutput(Root.restoreHyperOsWallpaper(
                            context, metadata.userId, specFile.getAbsolutePath()));
            // When the bridge fails, both slot flags are 0 and the third flag reflects only the
            // first template pass.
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
     * Writes every entry of one table. With verify false, only a missing table or a non-object
     * entry makes it return false, and write results are ignored. With verify true, any failed
     * write or read-back also makes it false.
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
     * Copies each tpl_ file back to its recorded path through root. The parent is created, the
     * contents replaced and the mode set to 0644. The owner is copied from the parent directory
     * when stat works, and sha256sum of the written file must match. A non-whitelisted path, a
     * missing hash or a backup copy with the wrong hash returns false at once; a failed write only
     * marks the result false and moves on.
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
     * Accepts when __EXIT=0 appears and some other line starts with the expected hash, ignoring
     * case. Example: the hash, two spaces and the path, followed by __EXIT=0, passes; an error
     * from sha256sum leaves no matching line and fails.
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

    /**
     * Adapts the root probes and setting reads to the helper's Gateway interface for one user, so
     * the OEM probe sees files and settings through the same checks as the backup code.
     */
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
                // A directory or an empty file falls to the -1 arm; only a non-empty regular file
                // gives 1.
                String raw = Root.suMountMaster("if [ -f " + quoted + " ] && [ -s " + quoted
                        + " ]; then echo __P=1; elif [ ! -e " + quoted
                        + " ]; then echo __P=0; else echo __P=-1; fi; echo __EXIT=$?", 3000L);
                if (raw == null || !raw.contains("__EXIT=0")) {
                    return -1;
                }
                if (raw.contains("__P=1")) return 1;
                if (raw.contains("__P=0")) return 0;
                return -1;
            }

            @Override
            public HyperOsWallpaperHelper.TextReadResult readTextFile(String path) {
                // The three-state probe runs first, so symlinks and probe failures give -1 and
                // absence gives 0 before cat runs. Empty cat output is also -1.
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
     * into oemDir are left there.
     */
    private static JSONObject stageOemCustomPayload(
            File oemDir, HyperOsWallpaperHelper.OemProbeResult probe) {
        // Each file is copied through root, checked as an image when flagged, and hashed. The two
        // wallpaper jpgs are also compared with the hashes the probe expected. The entries
        // written, rel_name, source_path, size, sha256 and is_image, are what
        // parseAndValidateMetadata later checks.
        if (oemDir == null || probe == null || probe.filesToBackup.isEmpty()) {
            return null;
        }
        if (!oemDir.exists() && !oemDir.mkdirs()) {
            return null;
        }
        try {
            JSONObject oem = new JSONObject();
            oem.put("home_type", probe.homeType);
            oem.put("lock_type", probe.lockType);
            oem.put("clock_template_id",
                    probe.clockTemplateId != null ? probe.clockTemplateId : "");
            // The split-restore keys are written only when the probe found a split lock. At
            // restore, a split spec fails unless isCleanActiveSplitLockComp accepts the stored
            // component.
            if (probe.wmsSplitLock) {
                oem.put("allow_split_restore", true);
                if (!probe.wmsLockComp.isEmpty()) {
                    oem.put("wms_lock_comp", probe.wmsLockComp);
                }
            }
            JSONArray filesArr = new JSONArray();
            for (HyperOsWallpaperHelper.OemFileSpec spec : probe.filesToBackup) {
                File out = new File(oemDir, spec.relName);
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
     * Each setting becomes an object with existed and val. A null entry is stored as not existing
     * with an empty value, and a null map gives an empty object.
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

    /**
     * Creates or truncates the target as the app, then has root cat the source into it only when
     * the source is non-empty. Success needs both markers and a non-empty target. A false result
     * without an exception leaves the target file in place for the caller.
     */
    private static boolean copyRootFileToAppFile(String absPath, File out) {
        if (absPath == null || absPath.isEmpty() || out == null) return false;
        try {
            new FileOutputStream(out).close();
            StringBuilder cmd = new StringBuilder();
            cmd.append("if [ -s ").append(Root.shellQuote(absPath)).append(" ]; then ")
               .append("/system/bin/cat ").append(Root.shellQuote(absPath))
               .append(" > ").append(Root.shellQuote(out.getAbsolutePath()))
               .append(" && echo __COPY_OK; fi; echo __EXIT=$?");
            String result = Root.suMountMaster(cmd.toString(), 8000L);
            return result != null
                && result.contains("__EXIT=0")
                && result.contains("__COPY_OK")
                && out.length() > 0L;
        } catch (Throwable t) {
            Log.w("PreModuleBackup", "copyRootFileToAppFile failed", t);
            deleteQuietly(out);
            return false;
        }
    }

    /**
     * Snapshot of the module's own preferences, with each clock config stored as a nested JSON
     * string; any throw makes the whole capture null.
     */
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
     * Uses the global strict write path and discards the boolean result.
     */
    static void restoreModuleStateJson(Context ctx, JSONObject o) {
        restoreModuleStateJsonStrict(ctx, o, true);
    }

    /** 仅当所有关键字段（aod_style, clock, last_*）写入成功才返回 true。
     *  globalAtomic 决定使用全局还是本地的严格写入。 */
    static boolean restoreModuleStateJsonStrict(Context ctx, JSONObject o, boolean globalAtomic) {
        // ok starts true and is only ever cleared, so skipped steps count as success. An aod_style
        // below 0 is not written, and clocks are saved only when at least one config string
        // parses.
        if (ctx == null || o == null) return false;
        try {
            boolean ok = true;

            int aodStyle = o.optInt("aod_style", -1);
            if (aodStyle >= 0) {
                ok = globalAtomic
                    ? AodStyleSettings.setStyleStrict(ctx, aodStyle)
                    : AodStyleSettings.setStyleLocalStrict(ctx, aodStyle);
            }

            ClockSettings.Config aod = deserializeClockConfig(o.optString("clock_aod", ""));
            ClockSettings.Config lock = deserializeClockConfig(o.optString("clock_lock", ""));
            if (aod != null || lock != null) {
                boolean clockOk = globalAtomic ? ClockSettings.saveStrict(ctx, aod, lock) : ClockSettings.saveLocalStrict(ctx, aod, lock);
                ok = ok && clockOk;
            }

            int kind = o.optInt("last_kind", 1);
            String component = o.optString("last_component", "");
            // 最近选择总是写入，即使前面的步骤已失败
            boolean lastOk = LastSet.saveStrict(ctx, kind, component);
            ok = ok && lastOk;

            return ok;
        } catch (Throwable t) {
            Log.w("PreModuleBackup", "restoreModuleStateJsonStrict failed", t);
            return false;
        }
    }

    /**
     * Best-effort counterpart used after a successful restore. It writes the same fields as the
     * strict version, through the non-strict setters, and only logs errors.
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

    /**
     * A null config is serialised as a freshly constructed Config.
     */
    private static JSONObject serializeClockConfig(ClockSettings.Config cfg) throws Exception {
        JSONObject o = new JSONObject();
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
     * Empty or unparsable JSON gives null, which makes callers skip that clock. Keys missing from
     * valid JSON take the defaults below.
     */
    private static ClockSettings.Config deserializeClockConfig(String json) {
        if (json == null || json.trim().isEmpty()) return null;
        try {
            JSONObject o = new JSONObject(json);
            ClockSettings.Config c = new ClockSettings.Config();
            c.enabled = o.optBoolean("enabled", false);
            c.style = o.optInt("style", 0);
            c.color = o.optInt("color", 0xFFFFFFFF);
            c.scale = (float) o.optDouble("scale", 1.0);
            c.weight = o.optInt("weight", 500);
            c.offsetY = o.optInt("offsetY", 0);
            c.showLunar = o.optBoolean("showLunar", false);
            return c;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Applied to both sides of every component comparison, so stored and live class names are
     * compared in one form.
     */
    private static String normalizeClassName(String pkg, String cls) {
        return HyperOsWallpaperHelper.expandShortClassName(pkg, cls);
    }

    /**
     * Packages must be exactly equal, with null taken as empty; classes are compared after
     * normalisation. Two empty components compare equal.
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

    /**
     * Decodes only the header with inJustDecodeBounds, so no pixel memory is allocated. A positive
     * width and height mean BitmapFactory recognised the format.
     */
    private static boolean isValidImageFile(File f) {
        if (f == null) return false;
        if (!f.exists() || !f.isFile() || !f.canRead() || f.length() <= 0L) return false;
        try {
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), o);
            return o.outWidth > 0 && o.outHeight > 0;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * NameNotFoundException, or any other failure during the lookup, gives false.
     */
    private static boolean isComponentAvailable(Context ctx, String pkg, String cls) {
        if (pkg == null || pkg.isEmpty() || cls == null || cls.isEmpty()) return false;
        try {
            return ctx.getPackageManager().getServiceInfo(new ComponentName(pkg, cls), 0) != null;
        } catch (Throwable ignored) {
            return false;
        }
    }

    /**
     * Deletes only the current user's snapshot directory. A partial delete is logged and may leave
     * files that getBackupStateUnlocked then reports as CORRUPTED.
     */
    public static void clearBackup(Context ctx) {
        if (ctx == null) return;
        try {
            File dir = getBackupDirReadOnly(ctx);
            if (!dir.exists()) return;
            boolean deleted = deleteRecursively(dir);
            if (!deleted) {
                Log.w("PreModuleBackup", "stage=clear_backup source=storage committed=false code=partial_delete_leftover");
            }
        } catch (Throwable t) {
            Log.w("PreModuleBackup", "clearBackup failed", t);
        }
    }

    /**
     * Children are deleted first, since File.delete fails on a non-empty directory. Returns true
     * only when everything, the root included, is gone; a missing file counts as done.
     */
    private static boolean deleteRecursively(File file) {
        if (file == null || !file.exists()) return true;
        boolean ok = true;
        if (file.isDirectory()) {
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

    /**
     * Single file only; absence and failure are both ignored.
     */
    private static void deleteQuietly(File file) {
        if (file == null || !file.exists()) return;
        try {
            file.delete();
        } catch (Throwable ignored) {
        }
    }

    /**
     * Reads up to the length known at open time and decodes it as UTF-8. A shorter read stops at
     * end of file, and any I/O error gives null. The long length is cast to int, which suits small
     * files such as meta.json and the data XMLs.
     */
    private static String readFileToString(File file) {
        try (FileInputStream in = new FileInputStream(file)) {
            int len = (int) file.length();
            byte[] buf = new byte[len];
            int offset = 0;
            while (offset < len) {
                int read = in.read(buf, offset, len - offset);
                if (read < 0) break;
                offset += read;
            }
            return new String(buf, 0, offset, StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

}
