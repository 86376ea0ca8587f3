// 替身：LSPosed 提供的 Xposed API 的最小替身（仅本项目调用的成员），编译时使用，不打入应用。
package de.robv.android.xposed;

import de.robv.android.xposed.callbacks.XC_LoadPackage;

/** Stand-in of the Xposed entry interface: the host calls it for each package it loads. */
public interface IXposedHookLoadPackage {
    void handleLoadPackage(XC_LoadPackage.LoadPackageParam lpparam) throws Throwable;
}
