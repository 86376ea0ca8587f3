/*
 * Loads the module into its own package as LSPosed would and checks two self-hooks. After
 * handleLoadPackage, LspState.isLsposedHooked answers true when called through
 * XposedBridge.invoke. ModuleDiagLog.forwardToLsposedBridge writes its message to standard output
 * behind the bridge and module prefixes, while the observer that the method's own body would feed
 * stays empty.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

/** The module loaded into this app itself, as LSPosed does. */
@RunWith(RobolectricTestRunner.class)
public class XposedInitTest {

    @Test
    public void selfHooksAnswerLsposedAndForwardTheAppLogToXposed() throws Throwable {
        XC_LoadPackage.LoadPackageParam p = new XC_LoadPackage.LoadPackageParam();
        p.packageName = "io.github.talrolix.hyperalive";
        p.processName = p.packageName;
        p.classLoader = getClass().getClassLoader();
        new XposedInit().handleLoadPackage(p);

        assertEquals(true, XposedBridge.invoke(LspState.class.getDeclaredMethod("isLsposedHooked"), null));

        List<String> bodyRan = new ArrayList<>();
        // The observer records a call whenever the method's own body runs; the list must still be
        // empty at the end.
        ModuleDiagLog.sBridgeObserverForTest = bodyRan::add;
        PrintStream out = System.out;
        ByteArrayOutputStream log = new ByteArrayOutputStream();
        // Output is captured in UTF-8 so the Chinese message can be matched; both output and
        // observer are restored in finally even if the call throws.
        System.setOut(new PrintStream(log, true, "UTF-8"));
        try {
            XposedBridge.invoke(ModuleDiagLog.class.getDeclaredMethod("forwardToLsposedBridge", String.class),
                    null, "应用壁纸完成");
        } finally {
            System.setOut(out);
            ModuleDiagLog.sBridgeObserverForTest = null;
        }
        assertTrue(log.toString("UTF-8"), log.toString("UTF-8")
                .contains("LSPosed-Bridge: QihangLSP: [App] 应用壁纸完成"));
        assertTrue(bodyRan.isEmpty());
    }
}
