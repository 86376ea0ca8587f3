package io.github.talrolix.hyperalive;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.util.concurrent.locks.ReentrantLock;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 模块前壁纸快照备份/恢复。
 */
public final class PreModuleWallpaperBackup {
    private static final String TAG = "PreModuleBackup";

    private static final String META_FILE = "meta.json";
    private static final String META_TMP = "meta.json.tmp";
    private static final String SYS_IMG_FILE = "wallpaper_system.png";
    private static final String LOCK_IMG_FILE = "wallpaper_lock.png";
    private static final String OEM_DIR_NAME = "oem";
    private static final String TYPE_OEM_HYPEROS = "OEM_HYPEROS";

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
        public final BackupState state;
        public final BackupMetadata metadata;
        BackupInspection(BackupState s, BackupMetadata m) {
            this.state = s;
            this.metadata = m;
        }
    }

    /**
     * One process-wide lock serializes backup reads and writes. It is reentrant, so a thread
     * already inside lockTransaction can still call the locked getters.
     */
    private static final ReentrantLock TX_LOCK = new ReentrantLock();

    private PreModuleWallpaperBackup() {}

    public static void lockTransaction() { TX_LOCK.lock(); }

    /**
     * This unlocks only when the current thread holds the lock, so an unmatched call does not
     * throw IllegalMonitorStateException.
     */
    public static void unlockTransaction() {
        if (TX_LOCK.isHeldByCurrentThread()) TX_LOCK.unlock();
    }

    /**
     * Android gives each user a block of 100000 uids, so this division yields the user id. For
     * example, uid 1010123 gives user 10, and uid 10123 gives user 0.
     */
    private static int currentUserId() { return android.os.Process.myUid() / 100000; }

    public static File getBackupDirReadOnly(Context context) {
        File baseDir = new File(context.getFilesDir(), "pre_module_backup");
        return new File(baseDir, "user_" + currentUserId());
    }

    private static File getBackupBaseDirReadOnly(Context context) {
        return new File(context.getFilesDir(), "pre_module_backup");
    }

    /**
     * State and metadata are read under one lock hold, so the backup cannot change between the
     * VALID decision and the parse. Metadata is non-null only when the state is VALID.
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

    public static BackupState getBackupState(Context context) {
        if (context == null) return BackupState.NONE;
        lockTransaction();
        try {
            return getBackupStateUnlocked(context);
        } finally {
            unlockTransaction();
        }
    }

    private static BackupState getBackupStateUnlocked(Context context) {
        if (context == null) return BackupState.NONE;
        File backupDir = getBackupDirReadOnly(context);
        if (!backupDir.exists() || !backupDir.isDirectory()) return BackupState.NONE;
        File meta = new File(backupDir, META_FILE);
        // With meta.json missing, .tmp leftovers and directories holding only .tmp files are
        // ignored. Any other real file marks the backup CORRUPTED instead of NONE.
        if (!meta.exists()) {
            // Meta 缺失：若有非 .tmp 的实质内容文件，说明备份损坏；否则视为无备份
            File[] contents = backupDir.listFiles();
            if (contents != null) {
                for (File f : contents) {
                    if (f.getName().endsWith(".tmp")) continue;
                    if (f.isFile() || (f.isDirectory() && hasNonTmpChildren(f))) return BackupState.CORRUPTED;
                }
            }
            return BackupState.NONE;
        }
        // If meta.json exists but fails any check, the result is CORRUPTED, never NONE.
        return parseAndValidateMetadata(backupDir, meta) != null ? BackupState.VALID : BackupState.CORRUPTED;
    }

    /**
     * This recurses into subdirectories. A directory that cannot be listed counts as having no
     * real content.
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

    public static boolean hasValidBackup(Context context) {
        return getBackupState(context) == BackupState.VALID;
    }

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
        // A null result means the backup is rejected. This includes a missing or zero-length file
        // and any exception thrown below.
        if (!metaFile.exists() || !metaFile.isFile() || metaFile.length() <= 0) return null;
        try {
            String json = readFileToString(metaFile);
            if (json == null || json.trim().isEmpty()) return null;
            JSONObject root = new JSONObject(json);

            // 验证 version
            int version = root.optInt("version", -1);
            // Only versions 1 and 2 are accepted. A missing key reads as -1.
            if (version != 1 && version != 2) return null;

            // 验证 userId
            int metaUserId = root.optInt("userId", -1);
            // A meta written for another user is rejected even when it sits in this user's
            // directory.
            if (metaUserId != currentUserId()) return null;

            // 验证 valid flag
            if (!root.optBoolean("valid", false)) return null;

            // 验证 backupTime
            long backupTime = root.optLong("backupTime", 0);
            // A missing backupTime reads as 0 and is rejected.
            if (backupTime <= 0) return null;

            // 验证必要字段存在
            if (!root.has("enter_ambient_mode_existed")) return null;
            if (!root.has("alive_wallpaper_position_existed")) return null;
            String systemType = root.optString("system_type", "");
            String lockType = root.optString("lock_type", "");
            if (!"STATIC".equals(systemType) && !"LIVE".equals(systemType) && !"DEFAULT".equals(systemType)
                    && !"OEM_HYPEROS".equals(systemType)) return null;
            if (!"SAME_AS_SYSTEM".equals(lockType) && !"STATIC".equals(lockType) && !"LIVE".equals(lockType)
                    && !"OEM_HYPEROS".equals(lockType)) return null;

            // OEM 类型必须整体匹配
            boolean oemSys = "OEM_HYPEROS".equals(systemType);
            boolean oemLock = "OEM_HYPEROS".equals(lockType);
            // OEM_HYPEROS must appear on both slots or on neither. SAME_AS_SYSTEM is accepted only
            // for the lock slot.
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
                // The image name must equal the fixed file name, so meta cannot point at another
                // file in the directory.
                if (!SYS_IMG_FILE.equals(m.systemFile)) return null;
                if (!isValidImageFile(new File(backupDir, m.systemFile))) return null;
            } else if ("LIVE".equals(systemType)) {
                if (m.systemPkg.isEmpty() || m.systemCls.isEmpty()) return null;
                // A LIVE entry that names this module's own wallpaper, or a MIUI image service, is
                // rejected.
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
                    // rel_name must be a single plain name with no separators or "..", so it stays
                    // inside oem/.
                    if (relName.isEmpty() || relName.contains("..") || relName.contains("/")
                            || relName.contains("\\")) return null;
                    if (fileSize <= 0) return null;
                    if (hash.isEmpty()) return null;
                    File f = new File(oemDir, relName);
                    // The size is compared first, so the file is hashed only after its length
                    // already matches.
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
                    // optJSONObject(i) is non-null here because the first loop already rejected
                    // null entries.
                    String r = files.optJSONObject(i).optString("rel_name", "");
                    if ("data_home.xml".equals(r)) hasDataHome = true;
                    else if ("data_lock.xml".equals(r)) hasDataLock = true;
                    else if ("home_wallpaper.jpg".equals(r)) hasHomeWp = true;
                    else if ("lock_wallpaper.jpg".equals(r)) hasLockWp = true;
                }
                // data_home.xml and data_lock.xml are always required. Each wallpaper jpg is
                // required only when that side's type is "image".
                if (!hasDataHome || !hasDataLock) return null;
                if ("image".equals(m.oemHomeType) && !hasHomeWp) return null;
                if ("image".equals(m.oemLockType) && !hasLockWp) return null;
                m.oemFileCount = files.length();
                m.oemJson = oem;
            }

            // 解析模块状态镜像（可选）
            JSONObject moduleState = root.optJSONObject("module_state");
            if (moduleState != null) {
                m.hasModuleState = true;
                // When absent, aod_style defaults to -1 and last_kind defaults to 1.
                m.moduleAodStyle = moduleState.optInt("aod_style", -1);
                m.moduleLastKind = moduleState.optInt("last_kind", 1);
                m.moduleLastComponent = moduleState.optString("last_component", "");
                m.moduleClockAodJson = moduleState.optString("clock_aod", "");
                m.moduleClockLockJson = moduleState.optString("clock_lock", "");
            }

            m.valid = true;
            return m;
        } catch (Throwable t) {
            // 损坏 meta → 非有效状态
            Log.w(TAG, "parseAndValidateMetadata failed", t);
            // Malformed JSON, I/O errors and hash failures all end here, so the caller reports
            // CORRUPTED.
            return null;
        }
    }

    private static WallpaperInfo querySlotWallpaperInfo(WallpaperManager wm, int slot) throws Exception {
        if (slot == WallpaperManager.FLAG_SYSTEM) {
            // getWallpaperInfo(int) is looked up reflectively and is used only on API 34+.
            if (Build.VERSION.SDK_INT >= 34) {
                return (WallpaperInfo) WallpaperManager.class
                        .getMethod("getWallpaperInfo", int.class).invoke(wm, slot);
            }
            // API 33 及以下：getWallpaperInfo() 返回 slot 1 的 info
            return wm.getWallpaperInfo();
        }
        // 其他 slot（锁屏）：仅 API 34+ 可按 slot 查询
        if (Build.VERSION.SDK_INT >= 34) {
            return (WallpaperInfo) WallpaperManager.class
                    .getMethod("getWallpaperInfo", int.class).invoke(wm, slot);
        }
        // Below API 34 the lock slot cannot be queried, and null is treated as "not HyperAlive" by
        // isHyperAlive.
        return null;
    }

    private static boolean isHyperAliveName(Context context, String pkg, String cls) {
        // A null context falls back to the literal package name. The metadata checks pass null
        // here.
        String ownPkg = context != null ? context.getPackageName() : "io.github.talrolix.hyperalive";
        if (pkg != null) {
            if (pkg.equals(ownPkg) || "io.github.talrolix.hyperalive".equals(pkg)
                    || "com.qihang.aod".equals(pkg)) return true;
        }
        // Fallback: check class name for QihangWallpaper patterns
        if (cls != null && (cls.contains("QihangWallpaper") || cls.contains("QihangHomeWallpaper"))) return true;
        return false;
    }

    private static boolean isHyperAlive(Context context, WallpaperInfo info) {
        if (info == null) return false;
        return isHyperAliveName(context, info.getPackageName(), info.getServiceName());
    }

    public static boolean isMiuiImageWallpaperName(String pkg, String cls) {
        if (pkg == null || pkg.isEmpty() || cls == null || cls.isEmpty()) return false;
        // Both the short and the fully qualified service names are accepted after normalization.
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
     * The pictorial wallpaper counts here but not in isMiuiImageWallpaperName, so a LIVE meta
     * entry naming it passes validation.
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
            String pkg = sysInfo.getPackageName();
            return pkg + "/" + normalizeClassName(pkg, sysInfo.getServiceName());
        }
        // 2. keyguard_wallpaper 是 MIUI 壁纸
        if (xmlState != null && isMiuiStaticOrPictorialName(xmlState.kwpPkg, xmlState.kwpCls)) {
            return xmlState.kwpPkg + "/" + normalizeClassName(xmlState.kwpPkg, xmlState.kwpCls);
        }
        // 3. WMS.lock 是合法拆分锁壁纸组件名
        if (oemBridge != null && HyperOsWallpaperHelper.isCleanActiveSplitLockComp(oemBridge.wmsLockComp)) {
            return oemBridge.wmsLockComp;
        }
        // 4. 无法确认干净拆分锁来源
        return "";
    }

    /** 检查系统壁纸或独立锁屏壁纸是否已被 HyperAlive 占用 */
    public static boolean isOccupiedByHyperAliveStrict(Context context, WallpaperManager wm) throws Exception {
        WallpaperInfo sysInfo = querySlotWallpaperInfo(wm, WallpaperManager.FLAG_SYSTEM);
        if (isHyperAlive(context, sysInfo)) return true;
        // 检查独立锁屏壁纸
        int lockId = wm.getWallpaperId(WallpaperManager.FLAG_LOCK);
        // A lock id of -1 means no separate lock wallpaper is set. The lock slot can only be
        // queried on API 34+.
        if (lockId != -1 && android.os.Build.VERSION.SDK_INT >= 34) {
            WallpaperInfo lockInfo = querySlotWallpaperInfo(wm, WallpaperManager.FLAG_LOCK);
            if (isHyperAlive(context, lockInfo)) return true;
        }
        return false;
    }

    static final class WallpaperXmlState {
        int wpId = Integer.MIN_VALUE;
        boolean hasWp;
        String wpBindSource = "";
        String wpPkg = "";
        String wpCls = "";
        int kwpId = -1;
        boolean hasKwp;
        String kwpBindSource = "";
        String kwpPkg = "";
        String kwpCls = "";
    }

}
