/*
 * Xposed entry point that chooses which hooks to install from the name of the package being
 * loaded: the system server, the system UI and its plugin, two further listed packages, and this
 * app itself. Each branch hands the package's class loader to the install methods of the hook
 * classes. An exception is logged rather than rethrown, and it skips any later installs in the
 * same branch. Packages that match no branch get no hooks. For this app, the LSPosed status check
 * is forced to report true and diagnostic lines are sent to the Xposed log.
 */
package io.github.talrolix.hyperalive;

import de.robv.android.xposed.IXposedHookLoadPackage;
import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.talrolix.hyperalive.hook.AodHook;
import io.github.talrolix.hyperalive.hook.HookUtils;
import io.github.talrolix.hyperalive.hook.SystemServerHook;
import io.github.talrolix.hyperalive.hook.SystemUiHook;
import io.github.talrolix.hyperalive.hook.WallpaperPreviewHook;

/**
 * Hyper Alive —— LSPosed 入口
 *
 * 按包名分发：
 * - system_server: SystemServerHook
 * - SystemUI / miui.systemui.plugin: SystemUiHook + AodHook
 * - com.miui.aod: AodHook + WallpaperPreviewHook
 * - com.android.thememanager: WallpaperPreviewHook
 * - 模块自身: hookSelf
 */
public class XposedInit implements IXposedHookLoadPackage {

    // 跨进程广播的 action 与 extra 键
    public static final String ACTION_MODE = "io.github.talrolix.hyperalive.CMD";
    public static final String EXTRA_MODE = "mode";
    public static final String EXTRA_ANIMATE = "animate";
    public static final String EXTRA_STATE = "state";

    @Override
    public void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) {
        // Without a package name there is nothing to match.
        if (lpparam == null || lpparam.packageName == null) return;
        HookUtils.log("handleLoadPackage: pkg=" + lpparam.packageName + " proc=" + lpparam.processName);
        try {
            // The system server is matched under either the name "android" or the name "system".
            if ("android".equals(lpparam.packageName) || "system".equals(lpparam.packageName)) {
                // system_server 内部状态 Hook
                SystemServerHook.install(lpparam.classLoader);
            } else if ("com.android.systemui".equals(lpparam.packageName)
                    || "miui.systemui.plugin".equals(lpparam.packageName)) {
                // Both installs share one try block, so an exception from the first skips the
                // second.
                SystemUiHook.install(lpparam.classLoader);
                AodHook.install(lpparam.classLoader);
            } else if ("com.miui.aod".equals(lpparam.packageName)) {
                AodHook.install(lpparam.classLoader);
                WallpaperPreviewHook.installAod(lpparam.classLoader);
            } else if ("com.android.thememanager".equals(lpparam.packageName)) {
                WallpaperPreviewHook.installThemeManager(lpparam.classLoader);
            } else if ("io.github.talrolix.hyperalive".equals(lpparam.packageName)) {
                // 模块自身：标记 LSPosed 已生效，并转发诊断日志
                hookSelf(lpparam.classLoader);
            }
        } catch (Throwable t) {
            HookUtils.log("handleLoadPackage 异常 " + lpparam.packageName, t);
        }
    }

    private void hookSelf(ClassLoader cl) {
        Class<?> lspStateCls = HookUtils.findClass("io.github.talrolix.hyperalive.LspState", cl);
        // Makes isLsposedHooked return true before its own body runs. This hook only exists while
        // the module is active, so the app can read the result as proof that hooks are live.
        boolean lsposedHookInstalled = HookUtils.hookMethod(lspStateCls, "isLsposedHooked", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam p) {
                p.setResult(Boolean.TRUE);
            }
        });
        Class<?> diagLogCls = HookUtils.findClass("io.github.talrolix.hyperalive.ModuleDiagLog", cl);
        boolean diagBridgeHookInstalled = HookUtils.hookMethod(diagLogCls, "forwardToLsposedBridge", new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam p) {
                // Only a non-empty String first argument is forwarded, with an [App] prefix;
                // anything else is dropped.
                if (p.args != null && p.args.length >= 1 && p.args[0] instanceof String) {
                    String line = (String) p.args[0];
                    if (!line.isEmpty()) HookUtils.logXposedOnly("[App] " + line);
                }
                // Setting a result in a before-hook skips the original method, so diagnostic lines
                // take only the Xposed log path here.
                p.setResult(null);
            }
        }, String.class);
        // Reports whether each hook was installed, as returned by HookUtils.hookMethod.
        HookUtils.log("模块自身 Hook 已安装 (isLsposedHooked=" + lsposedHookInstalled + ", diagBridge=" + diagBridgeHookInstalled + ")");
    }
}
