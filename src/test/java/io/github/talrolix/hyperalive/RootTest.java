/*
 * Checks how Root reads the output of the SetWall root helper and what SetWall.main prints.
 * isSetWallSuccess must accept SETWALL output only when every reported part is OK. It must reject
 * usage text, an ERR part, or output without the SETWALL prefix. runMain captures System.out
 * around SetWall.main so the printed line can be inspected.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.github.talrolix.hyperalive.root.SetWall;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootTest {

    @Test
    public void setWallOutputIsJudgedLineByLine() {
        assertTrue(Root.isSetWallSuccess("SETWALL OK which=3 cn=com.flyme.alivewallpaper/a.B\n"));
        // Several results joined with semicolons pass while each one is OK; a single ERR part, as
        // in the next case, fails the whole output.
        assertTrue(Root.isSetWallSuccess("SETWALL OK which=3 cn=p/A ; OK which=1 cn=p/B ; OK which=2 cn=p/A"));
        assertFalse(Root.isSetWallSuccess("SETWALL OK which=3 cn=p/A ; ERR java.lang.SecurityException"));
        // Usage text, or an error line without the SETWALL prefix, also counts as failure.
        assertFalse(Root.isSetWallSuccess("SETWALL usage: <pkg> <serviceClass> <which>"));
        assertFalse(Root.isSetWallSuccess("ERR stage dex failed"));
    }

    @Test
    public void setWallMainPrintsUsageThenErrOnSdk35() {
        // Two arguments are too few, so main prints usage.
        String usage = runMain("a", "b");
        assertTrue(usage, usage.startsWith("SETWALL usage:"));
        // SDK 35 has no WallpaperDescription, so setting a component fails with an ERR line.
        String set = runMain("io.github.talrolix.hyperalive", "io.github.talrolix.hyperalive.QihangWallpaper", "3");
        assertTrue(set, set.startsWith("SETWALL ERR java.lang.ClassNotFoundException"));
        assertFalse(Root.isSetWallSuccess(set));
    }

    private static String runMain(String... args) {
        // Standard output is swapped for a buffer and restored in finally, even if main throws;
        // trim drops the trailing newline.
        PrintStream old = System.out;
        ByteArrayOutputStream buf = new ByteArrayOutputStream();
        System.setOut(new PrintStream(buf, true));
        try {
            SetWall.main(args);
        } finally {
            System.setOut(old);
        }
        return new String(buf.toByteArray(), StandardCharsets.UTF_8).trim();
    }
}
