/*
 * Checks how HyperOsWallpaperHelper turns the bridge's text output into probe and restore results,
 * and how it classifies the wallpaper state it finds on disk. The two parser tests use both
 * hand-built marker lines and real output from HyperOsWallpaperBridge.main, which runBridge
 * captures in-process. The third test gives probeAndValidateOemState a Gateway backed by an
 * in-memory map of paths. It then changes that map between two calls so the same user id yields a
 * different mode.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.github.talrolix.hyperalive.root.HyperOsWallpaperBridge;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HyperOsWallpaperHelperTest {

    @Test
    public void probeOutputOfTheBridgeAndOfAnOkProbe() {
        // Here the bridge has no system context, and says so on its PROBE_ERR line.
        HyperOsWallpaperHelper.BridgeProbeSummary err =
                HyperOsWallpaperHelper.parseBridgeProbeOutput(runBridge("-probe", "0"));
        assertFalse(err.ok);
        assertEquals("NO_SYSTEM_CONTEXT", err.error);

        // One slot object serves for both home and lock. For the lock copy, replacing the leading
        // "{\"type\"" inserts a "which":2 field, so only the lock summary has it.
        String slot = "{\"type\":{\"ok\":true,\"value\":\"image\"},\"isDefault\":{\"ok\":true,\"value\":\"false\"},"
                + "\"pathCall\":{\"ok\":true,\"value\":\"/data/system/theme/lock\"},"
                + "\"resolvedFile\":{\"isFile\":true,\"bytes\":2048,\"sha256\":\"ab\"}}";
        // The leading "noise" line shows the parser finds the PROBE_OK marker after unrelated
        // output. The wms object's sysId 7 and lockId 8 become the summary's wms ids.
        HyperOsWallpaperHelper.BridgeProbeSummary ok = HyperOsWallpaperHelper.parseBridgeProbeOutput(
                "noise\nPROBE_OK {\"ok\":true,\"userId\":0,\"uid\":0,\"slots\":{\"home\":" + slot
                        + ",\"lock\":" + slot.replace("{\"type\"", "{\"which\":2,\"type\"")
                        + "},\"wms\":{\"sysId\":7,\"lockId\":8}}");
        assertTrue(ok.ok);
        assertEquals(2, ok.lock.which);
        // The 2048 comes from the home slot's resolvedFile.bytes.
        assertEquals(2048, ok.home.resolvedBytes);
        assertEquals(8, ok.wmsLockId);
        // A PROBE_OK line with "ok":true but an empty slots object is still expected to give a
        // result that is not ok.
        assertFalse(HyperOsWallpaperHelper.parseBridgeProbeOutput("PROBE_OK {\"ok\":true,\"slots\":{}}").ok);
    }

    @Test
    public void restoreOutputNeedsOkMarkerAndConvergence() {
        HyperOsWallpaperHelper.BridgeRestoreResult ok = HyperOsWallpaperHelper.parseBridgeRestoreOutput(
                "RESTORE_OK {\"ok\":true,\"targetWhich\":3,\"verification\":{\"converged\":true}}");
        assertTrue(ok.ok);
        assertEquals(3, ok.targetWhich);
        // The RESTORE_OK marker alone is not enough: verification.converged false makes the result
        // not ok.
        assertFalse(HyperOsWallpaperHelper.parseBridgeRestoreOutput(
                "RESTORE_OK {\"ok\":true,\"verification\":{\"converged\":false}}").ok);
        // A JVM uncaught-exception header anywhere before the marker turns the result into
        // RESTORE_PROCESS_ERROR, even though a RESTORE_OK line follows.
        assertEquals("RESTORE_PROCESS_ERROR", HyperOsWallpaperHelper.parseBridgeRestoreOutput(
                "Exception in thread \"main\"\nRESTORE_OK {\"ok\":true}").error);
        // The bridge itself rejects "x" as a user id, and the parser carries that error code
        // through.
        assertEquals("INVALID_USER_ID", HyperOsWallpaperHelper.parseBridgeRestoreOutput(
                runBridge("-restore", "x", "{}")).error);
    }

    @Test
    public void defaultDeclarationsWithALeftoverImageAreNotConfirmedDefault() {
        Map<String, String> files = new HashMap<>();
        files.put(HyperOsWallpaperHelper.themeMagicHomeXmlPath(0), "<wallpaper_data which=\"1\" type=\"default\"/>");
        files.put(HyperOsWallpaperHelper.themeMagicLockXmlPath(0), "<wallpaper_data which=\"2\" type=\"default\"/>");
        // Known paths read with status 1 and their text, unknown ones with 0 and null. probeFile
        // uses the same 1/0 split, and every setting read returns the same entry.
        HyperOsWallpaperHelper.Gateway gw = new HyperOsWallpaperHelper.Gateway() {
            @Override public HyperOsWallpaperHelper.TextReadResult readTextFile(String path) {
                return new HyperOsWallpaperHelper.TextReadResult(files.containsKey(path) ? 1 : 0, files.get(path));
            }
            @Override public int probeFile(String path) {
                return files.containsKey(path) ? 1 : 0;
            }
            @Override public HyperOsWallpaperHelper.SettingEntry readSetting(String namespace, String key) {
                return new HyperOsWallpaperHelper.SettingEntry(true, false, "");
            }
        };
        // With only the home (which 1) and lock (which 2) declarations, both of type default, the
        // state counts as confirmed default.
        assertEquals(HyperOsWallpaperHelper.Mode.CONFIRMED_DEFAULT,
                HyperOsWallpaperHelper.probeAndValidateOemState(0, gw).mode);
        // Adding a lock image file next to a default declaration downgrades the mode to
        // AMBIGUOUS_OR_UNVERIFIED with code oem_unbacked_artifacts.
        files.put(HyperOsWallpaperHelper.themeMagicLockImagePath(0), "jpeg");
        HyperOsWallpaperHelper.OemProbeResult leftover = HyperOsWallpaperHelper.probeAndValidateOemState(0, gw);
        assertEquals(HyperOsWallpaperHelper.Mode.AMBIGUOUS_OR_UNVERIFIED, leftover.mode);
        assertEquals("oem_unbacked_artifacts", leftover.diagnosticCode);
    }

    /**
     * Swaps System.out for a byte buffer while the bridge's main runs. The finally block restores
     * the original stream even if main throws, so later tests still print normally. The captured
     * bytes are decoded as UTF-8.
     */
    private static String runBridge(String... args) {
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            HyperOsWallpaperBridge.main(args);
        } finally {
            System.setOut(old);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8);
    }
}
