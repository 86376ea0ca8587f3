package io.github.talrolix.hyperalive;
import android.app.WallpaperManager;
import android.content.Context;
import android.os.Build;
import android.util.Log;

import java.io.File;
import org.json.JSONObject;

public final class PreModuleWallpaperBackup {

    public enum BackupState { NONE, VALID, CORRUPTED }

    /**
     * partial and success are never both true. A partial result reports success as false.
     */
    public static class RestoreResult {
        public final boolean success;
        public final boolean partial;
        public final String message;
        public RestoreResult(boolean success, boolean partial, String message) {
            this.success = success; this.partial = partial; this.message = message;
        }
        public static RestoreResult success(String message) { return new RestoreResult(true, false, message); }
        public static RestoreResult partial(String message) { return new RestoreResult(false, true, message); }
        public static RestoreResult failure(String message) { return new RestoreResult(false, false, message); }
    }

    public static RestoreResult restoreBackupSync(Context context) {
        if (context == null) return RestoreResult.failure("Context 为空，未执行任何操作。");
        // The transaction lock is held for the whole restore, including the early returns below,
        // and the outer finally releases it on every path.
        lockTransaction();
        try {
            // Every check before the allow_reset change only returns. Nothing is written until
            // both slot sources and the environment have been validated.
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

            // Either slot being OEM_HYPEROS routes the whole restore through the OEM path. The
            // per-type checks in the else branch are then skipped.
            boolean hyperOsOEMModuleBackup = "OEM_HYPEROS".equals(metadata.systemType) || "OEM_HYPEROS".equals(metadata.lockType);
            JSONObject preparedHyperOsOem = null;
            if (hyperOsOEMModuleBackup) {
                // An OEM snapshot is only restored for the user it was taken from.
                if (metadata.userId != currentUserId()) {
                    return RestoreResult.failure("备份所属用户（user " + metadata.userId + "）与当前用户不一致，未作任何更改。");
                }
                if (metadata.oemJson == null) return RestoreResult.failure("HyperOS OEM 备份元数据缺失，未作任何更改。");
                StringBuilder prepareFailure = new StringBuilder();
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
                    if (Build.VERSION.SDK_INT < 34) return RestoreResult.failure("当前系统版本（API < 34）缺少独立锁屏动态壁纸槽位校验接口，为防止不可验证的恢复已中止，未作任何更改。");
                    if (!isComponentAvailable(context, metadata.lockPkg, metadata.lockCls)) return RestoreResult.failure("原锁屏动态壁纸组件未安装 (" + metadata.lockPkg + ")，未作任何更改。");
                }
                if (metadata.isLegacyUnverifiedDefault()) {
                    HyperOsWallpaperHelper.LegacyDefaultSafetyResult legacySafety = checkLegacyDefaultSafety(context, metadata);
                    if (!legacySafety.safeToProceedDefaultClear) {
                        Log.w("PreModuleBackup", "stage=restore source=legacy_default committed=false code=" + legacySafety.code);
                        return RestoreResult.failure(legacySafety.userMessage);
                    }
                }
                if ("DEFAULT".equals(metadata.systemType) && Build.VERSION.SDK_INT < 34) {
                    return RestoreResult.failure("当前系统版本（API < 34）缺少默认来源元数据校验能力，为防止不可验证的默认恢复已中止，未作任何更改。");
                }
                if (readWallpaperInfoXml(metadata.userId) == null) {
                    return RestoreResult.failure("无法通过只读 ABX/XML 解析核验系统壁纸元数据（wallpaper_info.xml），为防止不可验证的恢复已中止，未作任何更改。");
                }
            }

            // Temporarily allow resets; the previous value is put back afterwards.
            String oldAllowReset = Root.su("/system/bin/getprop sys.qihang.allow_reset", 2000L).trim();
            // The old value was read first so the finally block can put it back. Resets stay
            // allowed only while the slots are being written.
            Root.su("/system/bin/setprop sys.qihang.allow_reset 1", 2000L);
            try {
                StringBuilder failureReason = new StringBuilder();
                boolean desktopRestored = false;
                boolean lockRestored = false;
                boolean oemSettingsRestored = true;

                if (hyperOsOEMModuleBackup) {
                    int[] oemVerdict = restoreOemHyperOsAndVerify(context, metadata, backupDir, preparedHyperOsOem, failureReason);
                    // Verdict layout: index 0 is the desktop, 1 is the lock screen and 2 is the
                    // OEM settings. Only the value 1 counts as restored.
                    desktopRestored = oemVerdict[0] == 1;
                    lockRestored = oemVerdict[1] == 1;
                    oemSettingsRestored = oemVerdict[2] == 1;
                } else {
                    if ("SAME_AS_SYSTEM".equals(metadata.lockType)) {
                        if ("STATIC".equals(metadata.systemType)) {
                            // Slot flags follow WallpaperManager: 1 is the desktop, 2 is the lock
                            // screen and 3 is both.
                            desktopRestored = restoreStaticSlotAndVerify(context, manager, metadata.userId, new File(backupDir, metadata.systemFile), 3, true);
                            if (!desktopRestored) failureReason.append("合并静态壁纸写入或槽位校验失败");
                        } else if ("LIVE".equals(metadata.systemType)) {
                            desktopRestored = restoreLiveSlotAndVerify(context, manager, metadata.userId, metadata.systemPkg, metadata.systemCls, 3);
                            if (!desktopRestored) failureReason.append("合并动态壁纸绑定或无独立锁屏校验失败");
                        } else if ("DEFAULT".equals(metadata.systemType)) {
                            desktopRestored = restoreDefaultSlotAndVerify(context, manager, metadata.userId, 3, true);
                            if (!desktopRestored) failureReason.append("系统默认壁纸重置或真实默认元数据校验失败");
                        }
                        // In the combined case one write with both flags covers both screens, so
                        // the lock result mirrors the desktop result. A systemType outside the
                        // three known ones leaves both false.
                        lockRestored = desktopRestored;
                    } else {
                        if ("STATIC".equals(metadata.systemType)) {
                            desktopRestored = restoreStaticSlotAndVerify(context, manager, metadata.userId, new File(backupDir, metadata.systemFile), 1, false);
                        } else if ("LIVE".equals(metadata.systemType)) {
                            desktopRestored = restoreLiveSlotAndVerify(context, manager, metadata.userId, metadata.systemPkg, metadata.systemCls, 1);
                        } else if ("DEFAULT".equals(metadata.systemType)) {
                            desktopRestored = restoreDefaultSlotAndVerify(context, manager, metadata.userId, 1, false);
                        }
                        if (!desktopRestored) failureReason.append("桌面槽恢复失败; ");
                        if ("STATIC".equals(metadata.lockType)) {
                            lockRestored = restoreStaticSlotAndVerify(context, manager, metadata.userId, new File(backupDir, metadata.lockFile), 2, false);
                        } else if ("LIVE".equals(metadata.lockType)) {
                            lockRestored = restoreLiveSlotAndVerify(context, manager, metadata.userId, metadata.lockPkg, metadata.lockCls, 2);
                        }
                        if (!lockRestored) failureReason.append("锁屏槽恢复失败; ");
                        // Writing the lock slot must not have disturbed the desktop slot.
                        if (desktopRestored && lockRestored && !verifySystemSlotStillIntact(context, manager, metadata)) {
                            failureReason.append("恢复锁屏后桌面槽状态校验异常; ");
                            desktopRestored = false;
                        }
                    }
                }
                // The settings are restored whatever the wallpaper outcome was, so a partial
                // result may still include them.
                boolean ambientShowRestored = restoreAndVerifySystemSetting(context.getContentResolver(), metadata.userId, "enter_ambient_mode", metadata.enterAmbientExisted, metadata.enterAmbientValue);
                boolean alivePositionRestored = restoreAndVerifySystemSetting(context.getContentResolver(), metadata.userId, "alive_wallpaper_position", metadata.alivePosExisted, metadata.alivePosValue);
                boolean systemSettingsRestored = ambientShowRestored && alivePositionRestored && oemSettingsRestored;
                // Only the two native settings add a reason here. The OEM settings flag only
                // affects systemSettingsRestored.
                if (!ambientShowRestored || !alivePositionRestored) failureReason.append("原生息屏系统参数恢复或回读校验失败");

                // The backup is cleared only when both slots and all settings have been verified.
                // Every other outcome keeps it so the restore can be retried.
                if (desktopRestored && lockRestored && systemSettingsRestored) {
                    restoreModuleStateIfPresent(context, metadata); clearBackup(context);
                    Log.i("PreModuleBackup", "stage=restore source=" + metadata.systemType + "/" + metadata.lockType + " committed=true");
                    return RestoreResult.success("已完整恢复应用前的桌面、锁屏壁纸，并还原/清除了模块写入的息屏系统参数（HyperOS 系统自有息屏主题未作改动）。");
                }
                // Wallpaper failure on both slots is reported as a plain failure even if the
                // settings were restored. Any mixed outcome is partial, including both slots
                // succeeding while settings fail.
                if (!desktopRestored && !lockRestored) {
                    Log.w("PreModuleBackup", "stage=restore source=" + metadata.systemType + "/" + metadata.lockType + " committed=false code=failed");
                    return RestoreResult.failure("壁纸恢复未成功（" + failureReason.toString().trim() + "）。备份已保留，请核对当前壁纸状态后重试。");
                }
                Log.w("PreModuleBackup", "stage=restore source=" + metadata.systemType + "/" + metadata.lockType + " committed=false code=partial");
                return RestoreResult.partial("部分恢复：桌面=" + (desktopRestored ? "成功" : "失败") + "，锁屏=" + (lockRestored ? "成功" : "失败") + "，息屏参数=" + (systemSettingsRestored ? "已还原" : "未完整还原") + "（" + failureReason.toString().trim() + "）。备份已保留，可重试。");
            } finally {
                // Puts back only the value "1" as it was. Any other earlier value, including an
                // empty or missing one, ends as "0".
                Root.su("/system/bin/setprop sys.qihang.allow_reset " + ("1".equals(oldAllowReset) ? "1" : "0"), 2000L);
            }
        } catch (Throwable throwable) {
            Log.e("PreModuleBackup", "restoreBackupSync failed", throwable);
            return RestoreResult.failure("恢复过程发生异常：" + throwable.getMessage() + "。备份已保留，请核对当前状态后重试。");
        } finally {
            unlockTransaction();
        }
    }

}
