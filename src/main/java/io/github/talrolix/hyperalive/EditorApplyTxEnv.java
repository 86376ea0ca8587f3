/*
 * Implements the editor's apply-transaction environment by passing backup, rollback and
 * slot-verification calls to PreModuleWallpaperBackup and wallpaper setting to Root, while sending
 * progress and log lines back to the editor activity. Before an alive-wallpaper component is
 * applied, syncAliveScope reads the module's LSPosed state through a root helper process. It adds
 * the alive-wallpaper package to the scope only when the module is enabled and that package is
 * missing. Stage messages are posted to the UI thread, while log lines go straight to the
 * activity's append.
 */
package io.github.talrolix.hyperalive;

import android.content.Context;

class EditorApplyTxEnv implements EditorActivity.ApplyTxEnv {
    final EditorActivity activity;

    EditorApplyTxEnv(final EditorActivity activity) { this.activity = activity; }

    @Override
    public boolean hasValidBackup(Context ctx) {
        return PreModuleWallpaperBackup.hasValidBackup(ctx);
    }

    @Override
    public PreModuleWallpaperBackup.BackupPrepResult ensureBackupBeforeApply(Context ctx) {
        return PreModuleWallpaperBackup.ensureBackupBeforeApply(ctx);
    }

    @Override
    public PreModuleWallpaperBackup.RollbackResult rollbackCreatedBackupIfUnapplied(Context ctx,
                                                                                     PreModuleWallpaperBackup.PreApplyBaseline baseline) {
        return PreModuleWallpaperBackup.rollbackCreatedBackupIfUnapplied(ctx, baseline);
    }

    @Override
    public void syncAliveScope(Context ctx, String component) {
        String scope = "com.flyme.alivewallpaper/";
        // Only targets whose component starts with the alive-wallpaper package prefix need the
        // scope; null or other targets leave LSPosed untouched.
        if (component == null || !component.startsWith(scope)) return;
        String pkg = ctx.getPackageName();
        // Android user id derived from the app uid
        String currentUser = String.valueOf(android.os.Process.myUid() / 100000);
        String flagOut = Root.appProcess(ctx, "io.github.talrolix.hyperalive.root.LspDb",
                new String[]{"-get", pkg, currentUser});
        // The parsed flag picks the branch below: 0 is treated as disabled, 1 as enabled, and a
        // negative value as not ready.
        int enabled = LspState.parseEnabledFlag(flagOut);
        boolean hasAlive = LspState.hasScopeToken(flagOut, "com.flyme.alivewallpaper");

        if (enabled == 0) {
            activity.append("⓪ 检测到 LSPosed 模块已停用，跳过作用域同步（保持停用状态）");
            return;
        }

        // An enabled module that already lists the package needs no sync and returns silently. Any
        // other flag value without the package is logged as not ready.
        if (enabled == 1 && !hasAlive) {
            // Removing the trailing slash turns the component prefix into the bare package name,
            // which is both logged and added to the scope list.
            activity.append("⓪ 同步 LSPosed 作用域加入 " + scope.substring(0, scope.length() - 1));
            Root.lsposedSync(ctx,
                    new String[]{
                            "system",
                            "com.android.systemui",
                            "miui.systemui.plugin",
                            "com.miui.aod",
                            "com.android.thememanager",
                            "io.github.talrolix.hyperalive",
                            scope.substring(0, scope.length() - 1),
                    }
            );
        } else if (enabled < 0 || !hasAlive) {
            activity.append("⓪ LSPosed 未就绪，跳过作用域同步");
        }
    }

    @Override
    public String setDynamicWallpaper(Context ctx, String pkg, String cls) {
        // Passing both flags sets one component for the home and lock screens together.
        return Root.setWallpaper(ctx, pkg, cls,
                android.app.WallpaperManager.FLAG_SYSTEM | android.app.WallpaperManager.FLAG_LOCK);
    }

    @Override
    public String setDualWallpaper(Context ctx, String pkg, String homeCls, String lockCls) {
        return Root.setDualWallpaper(ctx, pkg, homeCls, lockCls);
    }

    @Override
    public PreModuleWallpaperBackup.SlotVerifyResult verifyAppliedSlots(Context ctx, boolean isDual,
            String sysPkg, String sysCls,
            String lockPkg, String lockCls) {
        return PreModuleWallpaperBackup.verifyAppliedSlots(ctx, isDual,
                sysPkg, sysCls,
                lockPkg, lockCls);
    }

    @Override
    public PhotoDraftStore.CommitTargetWriter commitWriter() {
        // No commit writer is supplied, so callers get null here.
        return null;
    }

    @Override
    public void onStageMessage(String phase) {
        // Posted with runOnUiThread so the progress message is always updated on the UI thread,
        // whatever thread reports the stage.
        activity.runOnUiThread(() -> activity.updateApplyProgressMessage(phase));
    }

    @Override
    public void onLog(String line) {
        activity.append(line);
    }
}
