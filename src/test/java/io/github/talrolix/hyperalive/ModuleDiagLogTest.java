/*
 * Records two app log lines and puts a logcat capture in Device, then collects both through
 * ModuleDiagLog.collectDiagnostics into one report with all four flags set. The test expects a pin
 * value masked as ***, a password argument left out, only the module's tagged logcat lines kept,
 * and no internal return-code marker in the text.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ModuleDiagLogTest {

    @Test
    public void recordThenCollectAppLogAndHookLogcat() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        Device.reset();
        // The second line has a different tag, so the report must drop it.
        Device.write("/.device/logcat",
                "12-16 10:00:00.000 I/QihangLSP( 1000): 息屏 Hook 已安装\n"
                        + "12-16 10:00:01.000 I/ActivityManager( 1000): unrelated\n");
        ModuleDiagLog.clearForTesting(ctx);
        ModuleDiagLog.record(ctx, "应用壁纸 pin=1234");
        ModuleDiagLog.record(ctx, "验证锁屏 --password hunter2");

        ModuleDiagLog.DiagSnapshot snap = ModuleDiagLog.collectDiagnostics(ctx);
        assertTrue(snap.rootAvailable && snap.hookCollectionOk && snap.hasAppLogs && snap.hasHookLogs);
        assertTrue(snap.formattedText, snap.formattedText.contains("| 应用壁纸 pin=***"));
        assertFalse(snap.formattedText.contains("hunter2"));
        assertTrue(snap.formattedText.contains("I/QihangLSP( 1000): 息屏 Hook 已安装"));
        assertFalse(snap.formattedText.contains("unrelated"));
        assertFalse(snap.formattedText.contains("__DIAG_LC_RC"));
    }
}
