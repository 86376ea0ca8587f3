package io.github.talrolix.hyperalive.start;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.talrolix.hyperalive.LspState;
import io.github.talrolix.hyperalive.XposedInit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.net.URL;
import java.util.Set;
import java.util.TreeSet;

/**
 * Start of the LSPosed module. On a device LSPosed loads XposedInit into each scope package and
 * calls handleLoadPackage with the host's class loader; here Robolectric is Android and this
 * example does LSPosed's part. The host loader sees the framework (android-all, which holds
 * system_server's classes too) and this app; SystemUI, the AOD app and the theme manager are not
 * here, so their installers report what they could not find.
 *
 * mvn -q test -Dtest=ModuleStart
 */
@RunWith(RobolectricTestRunner.class)
public class ModuleStart {
    private static final String[][] SCOPE = {
            {"android", "system_server"},
            {"com.android.systemui", "com.android.systemui"},
            {"miui.systemui.plugin", "com.android.systemui"},
            {"com.miui.aod", "com.miui.aod"},
            {"com.android.thememanager", "com.android.thememanager"},
            {"io.github.talrolix.hyperalive", "io.github.talrolix.hyperalive"},
    };

    @Test
    public void run() throws Throwable {
        for (String[] scope : SCOPE) {
            HostLoader loader = new HostLoader(XposedInit.class.getClassLoader());
            XC_LoadPackage.LoadPackageParam param = new XC_LoadPackage.LoadPackageParam();
            param.packageName = scope[0];
            param.processName = scope[1];
            param.classLoader = loader;
            System.out.println("== " + scope[0]);
            new XposedInit().handleLoadPackage(param);
            System.out.println("== " + scope[0] + " not found: " + loader.missing);
        }
        System.out.println("isLsposedHooked=" + XposedBridge.invoke(
                LspState.class.getDeclaredMethod("isLsposedHooked"), null));
    }

    /** The host's class loader: records what it could not load; the tests' classes are left out. */
    private static final class HostLoader extends ClassLoader {
        final Set<String> missing = new TreeSet<>();

        HostLoader(ClassLoader parent) {
            super(parent);
        }

        @Override
        protected Class<?> loadClass(String name, boolean resolve) throws ClassNotFoundException {
            URL where = getParent().getResource(name.replace('.', '/') + ".class");
            try {
                if (where != null && where.toString().contains("/test-classes/")) {
                    throw new ClassNotFoundException(name);
                }
                return super.loadClass(name, resolve);
            } catch (ClassNotFoundException e) {
                missing.add(name);
                throw e;
            }
        }
    }
}
