// 替身：LSPosed 提供的 Xposed API 的最小替身（仅本项目调用的成员），编译时使用，不打入应用。
package de.robv.android.xposed.callbacks;

/** Stand-in: holds only the parameter the host hands to handleLoadPackage. */
public final class XC_LoadPackage {
    private XC_LoadPackage() {
    }

    /** What the host knows of the package being loaded. */
    public static final class LoadPackageParam {
        public String packageName;
        public String processName;
        public ClassLoader classLoader;
    }
}
