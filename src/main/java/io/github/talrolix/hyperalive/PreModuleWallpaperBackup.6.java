package io.github.talrolix.hyperalive;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ContentResolver;
import android.content.Context;
import android.os.Build;
import android.util.Log;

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

    static final class WallpaperXmlState {
        boolean hasWp;
        /**
         * The system id defaults to Integer.MIN_VALUE, which can never equal a valid positive
         * wallpaper id. The lock id defaults to -1, the same value used for a missing lock slot.
         */
        int wpId = Integer.MIN_VALUE;
        String wpBindSource = "";
        String wpPkg = "";
        String wpCls = "";

        boolean hasKwp;
        int kwpId = -1;
        String kwpBindSource = "";
        String kwpPkg = "";
        String kwpCls = "";
    }

    public static final class RollbackResult {
        public final boolean deleted;
        public final String reason;

        RollbackResult(boolean deleted, String reason) {
            this.deleted = deleted;
            // A null reason is stored as "", so callers can show it without a null check.
            this.reason = reason == null ? "" : reason;
        }
    }

    public static final class SlotVerifyResult {
        public final boolean ok;
        public final String detail;

        SlotVerifyResult(boolean ok, String detail) {
            this.ok = ok;
            // A null detail is stored as "", matching RollbackResult.
            this.detail = detail == null ? "" : detail;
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
        if (baseline == null || !baseline.valid) {
            Log.w("PreModuleBackup", "stage=rollback_backup source=apply_failed committed=true code=no_baseline_keep_backup");
            return new RollbackResult(false, "缺少应用前状态基线，无法确认零写入，已保留备份快照");
        }

        // The same transaction lock covers the live-state checks and clearBackup, and the finally
        // block releases it on every return path, including the early ones.
        lockTransaction();
        try {
            WallpaperManager manager = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
            if (manager == null) {
                Log.w("PreModuleBackup", "stage=rollback_backup source=apply_failed committed=true code=no_wm_keep_backup");
                return new RollbackResult(false, "无法访问 WallpaperManager，已保留备份快照");
            }

            try {
                if (isOccupiedByHyperAliveStrict(context, manager)) {
                    Log.w("PreModuleBackup", "stage=rollback_backup source=apply_failed committed=true code=occupied_keep_backup");
                    return new RollbackResult(false, "检测到墙纸已被 HyperAlive 部分绑定或占用，已保留备份快照");
                }

                int userId = currentUserId();
                int sysId = manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
                int lockId = manager.getWallpaperId(WallpaperManager.FLAG_LOCK);
                WallpaperInfo liveSysInfo = querySlotWallpaperInfo(manager, WallpaperManager.FLAG_SYSTEM);
                // The lock slot is queried only when a separate lock id exists and on SDK 34 or
                // later. Otherwise empty strings are passed, and the lock component is compared
                // only when the baseline recorded a separate lock entry.
                WallpaperInfo liveLockInfo = (lockId != -1 && Build.VERSION.SDK_INT >= 34)
                        ? querySlotWallpaperInfo(manager, WallpaperManager.FLAG_LOCK)
                        : null;
                WallpaperXmlState liveXmlState = readWallpaperInfoXml(userId);
                ContentResolver resolver = context.getContentResolver();
                SettingRecord liveWallpaperToggle = readSetting(resolver, userId, "system", "enter_ambient_mode");
                SettingRecord liveAlivePosition = readSetting(resolver, userId, "system", "alive_wallpaper_position");

                // Occupancy is passed as false because the strict occupancy check above has
                // already returned when the wallpaper is occupied.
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
                        liveWallpaperToggle,
                        liveAlivePosition
                );

                if (!evaluateResult.deleted) {
                    Log.w("PreModuleBackup", "stage=rollback_backup source=apply_failed committed=true code=state_changed_keep_backup");
                    return evaluateResult;
                }
            } catch (Throwable throwable) {
                Log.w("PreModuleBackup", "stage=rollback_backup source=apply_failed committed=true code=query_err_keep_backup");
                return new RollbackResult(false, "核查应用后状态异常（" + throwable.getMessage() + "），已保留备份快照");
            }

            // Reached only after the evaluation reported every slot, the XML and both settings
            // unchanged.
            clearBackup(context);
            Log.i("PreModuleBackup", "stage=rollback_backup source=apply_failed committed=false code=cleaned_verified_unchanged");
            return new RollbackResult(true, "已核实壁纸槽位与系统参数均未改动，已清理本次新建备份");
        } finally {
            unlockTransaction();
        }
    }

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
            SettingRecord currentWallpaperToggle,
            SettingRecord currentAlivePosition) {
        // A user switch since the baseline counts as changed, so the backup is kept.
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
            // The live XML must still have a system entry with the baseline system id. The
            // presence of a separate lock entry must match the baseline, and its id and component
            // are compared only when the baseline had one.
            return new RollbackResult(false, "wallpaper_info.xml 元数据或组件已发生变化");
        }

        // 校验 enter_ambient_mode 系统设置
        if (currentWallpaperToggle == null || !currentWallpaperToggle.ok ||
            currentWallpaperToggle.existed != baseline.enterAmbientExisted ||
            !safeEq(currentWallpaperToggle.value, baseline.enterAmbientValue)) {
            // The existed flag is compared separately because safeEq treats null and "" as equal.
            // A setting deleted since the baseline is still detected even if its old value was
            // empty.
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
            boolean hasSeparateAod,
            String targetSysPkg,
            String targetSysCls,
            String targetLockPkg,
            String targetLockCls) {

        if (context == null) {
            return new SlotVerifyResult(false, "Context 为空");
        }
        WallpaperManager manager = (WallpaperManager) context.getSystemService(Context.WALLPAPER_SERVICE);
        if (manager == null) {
            return new SlotVerifyResult(false, "无法访问 WallpaperManager");
        }
        int userId = currentUserId();

        SlotVerifyResult lastResult = new SlotVerifyResult(false, "未完成校验");
        // Up to 6 reads, with a 150 ms sleep before each retry but not the first, so at most 750
        // ms is spent sleeping. An exception on one attempt becomes the current result, and the
        // loop keeps retrying.
        for (int attempt = 0; attempt < 6; attempt++) {
            try {
                if (attempt > 0) Thread.sleep(150L);
                int sysId = manager.getWallpaperId(WallpaperManager.FLAG_SYSTEM);
                int lockId = manager.getWallpaperId(WallpaperManager.FLAG_LOCK);
                WallpaperInfo sysInfo = querySlotWallpaperInfo(manager, WallpaperManager.FLAG_SYSTEM);
                // Below SDK 34 the lock component is not read, and the lock check relies on the id
                // and wallpaper_info.xml only.
                WallpaperInfo lockInfo = (Build.VERSION.SDK_INT >= 34)
                        ? querySlotWallpaperInfo(manager, WallpaperManager.FLAG_LOCK)
                        : null;
                WallpaperXmlState xmlState = readWallpaperInfoXml(userId);

                lastResult = evaluateAppliedSlots(
                        hasSeparateAod,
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
        // When every attempt fails, the reason from the last attempt is returned.
        return lastResult;
    }

    static SlotVerifyResult evaluateAppliedSlots(
            boolean hasSeparateAod,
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
            // A system wallpaper id of zero or below is treated as not applied.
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
        if (!hasSeparateAod) {
            // 合并模式：live 锁屏必须处于回退模式，
            // 即 live_lockId 返回 -1，且 wallpaper_info.xml 中不存在独立的 Kwp 节点
            if (live_lockId != -1 || xmlState.hasKwp) {
                // In merged mode the lock slot must have fallen back to the system wallpaper: lock
                // id -1 and no separate lock entry in the XML.
                return new SlotVerifyResult(false, "三态合并应用后仍残留独立锁屏槽位 (lockId=" + live_lockId + ")");
            }
            // SDK 34+ 可查询到的 live 锁屏组件也应当与目标动态壁纸一致
            if (sdkInt >= 34 && actualLockPkg != null && !actualLockPkg.isEmpty() &&
                !sameComponentName(targetSysPkg, targetSysCls, actualLockPkg, actualLockCls)) {
                // This check is skipped when no lock component is reported, so an empty package
                // passes.
                return new SlotVerifyResult(false, "三态锁屏回退组件与目标不符 (" + actualLockPkg + "/" + actualLockCls + ")");
            }
            return new SlotVerifyResult(true, "已核实合并槽位及元数据与目标动态壁纸完全一致");
        } else {
            // 双槽模式：独立锁屏槽位必须生效且与目标锁屏组件一致
            if (live_lockId <= 0 || !xmlState.hasKwp || xmlState.kwpId != live_lockId) {
                // In dual-slot mode the lock id must be positive and must equal the id recorded in
                // the XML lock entry.
                return new SlotVerifyResult(false, "双槽应用后独立锁屏槽位未生效或 ID 不匹配 (lockId=" + live_lockId + ")");
            }
            // Below SDK 34 the live lock component is not compared, so only the XML lock entry
            // confirms the target.
            if (sdkInt >= 34 && !sameComponentName(targetLockPkg, targetLockCls, actualLockPkg, actualLockCls)) {
                return new SlotVerifyResult(false, "锁屏实际组件与目标不符 (" + actualLockPkg + "/" + actualLockCls + ")");
            }
            if (!sameComponentName(targetLockPkg, targetLockCls, xmlState.kwpPkg, xmlState.kwpCls)) {
                return new SlotVerifyResult(false, "wallpaper_info.xml 锁屏组件与目标不符");
            }
            return new SlotVerifyResult(true, "已核实桌面与锁屏双槽组件及元数据均与目标动态壁纸完全一致");
        }
    }

    /**
     * Null and the empty string compare as equal. For example, safeEq(null, "") is true and
     * safeEq("a", null) is false.
     */
    private static boolean safeEq(String a, String b) {
        String safeA = a == null ? "" : a;
        String safeB = b == null ? "" : b;
        return safeA.equals(safeB);
    }
}
