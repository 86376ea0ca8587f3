package io.github.talrolix.hyperalive;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.charset.StandardCharsets;
import org.json.JSONObject;

/**
 * 模块接管前的全系统原始状态备份器。
 */
public final class PreModuleWallpaperBackup {

    /**
     * Empty strings, not null, mean no component is recorded. Callers test these fields with
     * isEmpty().
     */
    static final class WallpaperXmlState {
        // 系统壁纸 Slot 快照
        boolean hasWp;
        int wpId = Integer.MIN_VALUE;
        String wpBindSource = "";
        String wpPkg = "";
        String wpCls = "";

        // 系统锁屏 Slot（Keyguard Wallpaper）快照
        boolean hasKwp;
        /**
         * -1 matches the lock ID that getWallpaperId reports when there is no separate lock slot.
         */
        int kwpId = -1;
        String kwpBindSource = "";
        String kwpPkg = "";
        String kwpCls = "";
    }

    /**
     * ok=false means the read itself failed. existed=false means the setting was absent. value may
     * be null.
     */
    static final class SettingRecord {
        final boolean ok;
        final boolean existed;
        final String value;

        SettingRecord(final boolean ok, final boolean existed, final String value) {
            this.ok = ok;
            this.existed = existed;
            this.value = value;
        }
    }

    public enum BackupState {
        NONE,
        VALID,
        CORRUPTED
    }

    /**
     * baseline is set only when a new backup was committed, and is null for every other result.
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

    private enum SlotCaptureResult {
        FILE_OK,
        CONFIRMED_DEFAULT,
        CHECK_HYPEROS_OEM,
        FAILED
    }

    /**
     * errorMessage is never null. A null argument is stored as "".
     */
    static final class MiuiStaticSysDecision {
        final MiuiStaticSysChoice choice;
        final String errorMessage;

        MiuiStaticSysDecision(final MiuiStaticSysChoice choice, final String errorMessage) {
            this.choice = choice;
            this.errorMessage = errorMessage == null ? "" : errorMessage;
        }
    }

    enum MiuiStaticSysChoice {
        OEM_HYPEROS,
        CONFIRMED_DEFAULT,
        PLAIN_STATIC,
        ABORT
    }

    /**
     * Takes the pre-apply snapshot at most once per backup directory. An existing VALID backup is
     * kept as is, and a CORRUPTED one is never overwritten. Every other path first checks
     * WallpaperManager against wallpaper_info.xml, stages captures in a private staging directory,
     * checks the slots again, and only then commits the files and meta.json. It never throws:
     * failures come back as ok=false with a message, and createdNew is true only when this call
     * wrote meta.json.
     */
    public static BackupPrepResult ensureBackupBeforeApply(final Context context) {
        if (context == null) {
            return new BackupPrepResult(false, false, "Context 为空，无法安全备份");
        }

        // The lock is taken before the try, so the finally that releases it runs only after it is
        // held. Every early return below still goes through that finally.
        lockTransaction();
        File stagingDir = null;
        // 元数据临时文件，未成功提交时由 finally 删除
        File metaTmpFile = null;
        try {
            BackupState current = getBackupStateUnlocked(context);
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
                homeWpId = wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
                lockWpId = wm.getWallpaperId(WallpaperManager.FLAG_LOCK);
                homeInfo = querySlotWallpaperInfo(wm, WallpaperManager.FLAG_SYSTEM);
                xmlState = readWallpaperInfoXml(userId);
            } catch (Throwable throwable) {
                return new BackupPrepResult(false, false, "查询系统壁纸槽位失败，已中止：" + throwable.getMessage());
            }

            if (xmlState == null || !xmlState.hasWp) {
                return new BackupPrepResult(
                        false,
                        false,
                        "无法通过只读 ABX/XML 解析核验系统壁纸元数据（wallpaper_info.xml），为防误判已中止应用"
                );
            }
            if (xmlState.wpId != homeWpId) {
                return new BackupPrepResult(
                        false,
                        false,
                        "系统壁纸 ID 与元数据不一致（wm=" + homeWpId + ", xml=" + xmlState.wpId + "），已中止应用"
                );
            }
            // A lock ID of -1 means there is no separate lock slot. It must agree with whether the
            // XML has a keyguard wallpaper entry, or the two sources describe different states.
            if ((lockWpId != -1) != xmlState.hasKwp) {
                return new BackupPrepResult(
                        false,
                        false,
                        "锁屏槽位状态与元数据不一致（lockId=" + lockWpId + ", hasKwp=" + xmlState.hasKwp + "），已中止应用"
                );
            }
            // Both sources report a separate lock slot, so the IDs must also match.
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
                    // An empty XML package means no live component is recorded, so there is
                    // nothing to compare.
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

            // HyperAlive found in any source means the current state is already the module's own
            // wallpaper, not the original state. lockInfo is null here unless a separate lock slot
            // was queried.
            if (isHyperAlive(context, homeInfo)
                    || isHyperAliveName(context, xmlState.wpPkg, xmlState.wpCls)
                    || isHyperAlive(context, lockInfo)
                    || (xmlState.hasKwp && isHyperAliveName(context, xmlState.kwpPkg, xmlState.kwpCls))) {
                return new BackupPrepResult(false, false, "当前壁纸已被 HyperAlive 占用，不能作为应用前原状态备份");
            }
            if (homeInfo != null
                    && !xmlState.wpPkg.isEmpty()
                    && !sameComponentName(homeInfo, xmlState.wpPkg, xmlState.wpCls)) {
                return new BackupPrepResult(false, false, "桌面壁纸组件与元数据不一致，已中止备份");
            }
            // The system reports no live wallpaper, but the XML names a component other than the
            // MIUI image wallpaper. The two sources disagree.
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

            final File baseDir = getBackupBaseDirReadOnly(context);
            // If mkdirs fails but another creator made the directory first, isDirectory still lets
            // the backup continue.
            if (!baseDir.exists() && !baseDir.mkdirs() && !baseDir.isDirectory()) {
                Log.w("PreModuleBackup", "stage=backup_prep source=storage committed=false code=base_dir_create_failed");
                return new BackupPrepResult(false, false, "无法创建备份存储目录，已中止本次应用");
            }
            // The nanoTime suffix gives each attempt its own staging directory. The finally always
            // deletes it.
            stagingDir = new File(baseDir, ".staging_user_" + userId + "_" + System.nanoTime());

            if (!stagingDir.mkdirs()) {
                Log.w("PreModuleBackup", "stage=backup_prep source=storage committed=false code=stage_dir_create_failed");
                return new BackupPrepResult(false, false, "无法创建备份临时工作区，已中止本次应用");
            }

            final ContentResolver resolver = context.getContentResolver();
            final SettingRecord ambientRecord = readSetting(resolver, userId, "system", "enter_ambient_mode");
            final SettingRecord positionRecord = readSetting(resolver, userId, "system", "alive_wallpaper_position");
            // A setting that does not exist is not a failure: existed=false is recorded and
            // restored as absent. Only a failed read aborts.
            if (!ambientRecord.ok || !positionRecord.ok) {
                Log.w("PreModuleBackup", "stage=backup_prep source=settings_system committed=false code=setting_read_failed");
                return new BackupPrepResult(false, false, "读取系统息屏设置失败，已中止本次应用");
            }
            // This may be null. module_state is then simply left out of meta.json.
            final JSONObject moduleState = captureModuleStateJson(context);

            // Home counts as live if either source names a non-image component. The branch below
            // then requires both sources to agree.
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
                final HyperOsWallpaperHelper.BridgeProbeSummary summary = HyperOsWallpaperHelper.parseBridgeProbeOutput(
                        Root.probeHyperOsWallpaper(context, userId));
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
                // A claimed OEM default is trusted only if the XML/ID state looks default and no
                // standard wallpaper files exist for either slot. Otherwise a static copy is
                // attempted, and its result goes to the classifier.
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
                    // The home capture here only serves as a probe. It is hashed and then deleted,
                    // so it is not kept as the staged system file.
                    final SlotCaptureResult homeCapture = captureStaticSlot(wm, userId, WallpaperManager.FLAG_SYSTEM,
                            homeProbe, xmlState, homeWpId, homeInfo);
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
                            // The lock is unreadable only when its standard file exists but no
                            // hash could be taken. A missing file leaves lockHash empty without
                            // aborting.
                            lockUnreadable = lockHash.isEmpty();
                            deleteQuietly(lockProbe);
                        }
                        if (lockUnreadable) {
                            Log.w("PreModuleBackup", "stage=backup_prep source=split_oem_check committed=false code=split_lock_std_unreadable");
                            return new BackupPrepResult(false, false,
                                    "检测到双槽独立锁屏标准文件存在但读取校验失败，为防状态不一致已中止本次应用");
                        }
                        splitDiverged = isSplitStandardDivergedFromOem(validated, true, homeHash, lockStdExists, lockHash);
                    } else {
                        deleteQuietly(homeProbe);
                        // The capture failed while standard files exist. Proceeding could treat a
                        // real custom wallpaper as absent.
                        if (homeStdExists || lockStdExists) {
                            Log.w("PreModuleBackup", "stage=backup_prep source=split_oem_check committed=false code=split_std_unreadable");
                            return new BackupPrepResult(false, false,
                                    "检测到双槽独立壁纸标准文件存在但读取校验失败，为防误覆盖桌面已中止本次应用");
                        }
                    }
                }

                final MiuiStaticSysDecision decision = classifyMiuiStaticSystemSlot(validated, xmlState,
                        homeWpId, lockWpId, homeInfo, hasLockSlotState, homeStdAbsent, lockStdAbsent,
                        capturedStatic, splitDiverged);
                if (decision.choice == MiuiStaticSysChoice.ABORT) {
                    Log.w("PreModuleBackup", "stage=backup_prep source=oem_probe committed=false code="
                            + (validated != null ? validated.diagnosticCode : "oem_null"));
                    return new BackupPrepResult(false, false, decision.errorMessage);
                }
                if (decision.choice == MiuiStaticSysChoice.CONFIRMED_DEFAULT) {
                    defaultSource = "oem_bridge_confirmed";
                    // OEM types are stored only when present. Null becomes "" and is then left out
                    // of meta.json.
                    defaultOemHomeType = validated.homeType != null ? validated.homeType : "";
                    defaultOemLockType = validated.lockType != null ? validated.lockType : "";
                    systemType = "DEFAULT";
                    defaultVerified = true;
                } else if (decision.choice == MiuiStaticSysChoice.PLAIN_STATIC) {
                    systemFile = "wallpaper_system.png";
                    systemType = "STATIC";
                } else {
                    // OEM_HYPEROS covers both slots, so lockType is set here and the separate
                    // lock-slot handling below is skipped.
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
            if (!"OEM_HYPEROS".equals(lockType)) {
                if (!hasLockSlotState) {
                    lockType = "SAME_AS_SYSTEM";
                } else {
                    // The lock is static only when both the system query and the XML point to a
                    // static or pictorial wallpaper, or have nothing recorded. Anything else is
                    // treated as live.
                    final boolean lockIsLive = !((lockInfo == null || isMiuiStaticOrPictorial(lockInfo))
                            && (xmlState.kwpPkg.isEmpty()
                            || isMiuiStaticOrPictorialName(xmlState.kwpPkg, xmlState.kwpCls)));
                    if (lockIsLive) {
                        // A live lock wallpaper cannot be checked per slot below API 34, so it
                        // cannot be restored faithfully.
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
                        stagedLockFile = new File(stagingDir, "wallpaper_lock.png");
                        // A separate static lock must be backed up as a real file. Unlike the
                        // system slot, no default fallback is accepted.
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
                // This mirrors how lockInfo was obtained. With no separate lock slot, or below API
                // 34, both values are null, so sameComponent compares like with like.
                if (lockWpIdAfter != -1 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.UPSIDE_DOWN_CAKE) {
                    lockInfoAfter = querySlotWallpaperInfo(wm, WallpaperManager.FLAG_LOCK);
                } else {
                    lockInfoAfter = null;
                }
                final WallpaperXmlState xmlStateAfter = readWallpaperInfoXml(userId);
                // Every value read before capture is read again here: slot IDs, slot components,
                // the XML bind source and the XML component names. If any of them changed while
                // files were being copied, the staged copies could belong to a different
                // wallpaper, so nothing is committed.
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

            final File backupDir = getBackupDirReadOnly(context);
            if (!backupDir.exists() && !backupDir.mkdirs() && !backupDir.isDirectory()) {
                return new BackupPrepResult(false, false, "创建用户备份目录失败");
            }
            final File systemTarget = new File(backupDir, "wallpaper_system.png");
            final File lockTarget = new File(backupDir, "wallpaper_lock.png");
            final File oemTarget = new File(backupDir, "oem");

            // 提交阶段：meta.json 落盘前的任何失败都回滚备份目录
            boolean committed = false;
            try {
                // The image files are committed before meta.json. A failed move or a failed image
                // check deletes the whole backup directory, so no image is left without metadata.
                if ("STATIC".equals(systemType)) {
                    if (systemTarget.exists()) {
                        // Clears leftovers from an earlier uncommitted attempt so the rename
                        // target is free.
                        systemTarget.delete();
                    }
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
                // The OEM payload was staged under staging/oem and is moved as a whole directory.
                // It is committed only when the system slot was classified OEM_HYPEROS.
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

                // Null setting values are written as "". The *_existed flags tell an absent
                // setting from an empty one. valid=true is written last into the same object.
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
                // The default_* keys are written only for DEFAULT, so other types never carry
                // them.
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
                try (FileOutputStream stream = new FileOutputStream(metaTmpFile)) {
                    stream.write(meta.toString(2).getBytes(StandardCharsets.UTF_8));
                    stream.flush();
                    // The bytes are synced before the rename, so meta.json is either absent or
                    // complete. A crash between write and rename leaves only the .tmp file.
                    stream.getFD().sync();
                }
                if (metaFile.exists()) {
                    metaFile.delete();
                }
                if (!metaTmpFile.renameTo(metaFile)) {
                    deleteRecursively(backupDir);
                    Log.w("PreModuleBackup", "stage=backup_commit source=" + systemType + "/" + lockType
                            + " committed=false code=rollback_uncommitted");
                    return new BackupPrepResult(false, false, "写入备份元数据失败");
                }
                // The temp file is now meta.json. Clearing the reference keeps the finally from
                // deleting anything under the old temp name.
                metaTmpFile = null;

                // The baseline keeps raw service names from WallpaperInfo. meta.json stores class
                // names normalized with normalizeClassName.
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
                // This is set only after meta.json is in place and the baseline is built. An
                // exception before this point, even after the rename, still removes the whole
                // backup directory.
                committed = true;

                Log.i("PreModuleBackup", "stage=backup_commit source=" + systemType + "/" + lockType + " committed=true");
                return new BackupPrepResult(true, true, "已原子备份当前用户应用前壁纸与原生息屏配置", baseline);
            } catch (Throwable throwable) {
                // On failure the backup directory is rolled back here, then the exception is
                // rethrown. The outer catch turns it into an ok=false result.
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
            deleteQuietly(metaTmpFile);
            deleteRecursively(stagingDir);
            unlockTransaction();
        }
    }

}
