package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import io.github.talrolix.hyperalive.root.SetWall;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.TimeUnit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class RootTest {

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    @Test
    public void suRunsAsRootInsideTheDeviceFolder() throws Exception {
        assertTrue(Root.hasRoot());
        assertEquals("5", Root.su("/system/bin/setprop sys.qihang.x 5; getprop sys.qihang.x").trim());
        assertTrue(Device.read("/.device/props").contains("sys.qihang.x=5"));
    }

    @Test
    public void restartCommandIsRecordedAndSignalsNothingHere() throws Exception {
        // A process of this machine whose command line names SystemUI must survive the pkill.
        Process bystander = new ProcessBuilder("bash", "-c", "sleep 30; : com.android.systemui").start();
        try {
            Root.su("pkill -9 -f com.android.systemui", 5_000L);
            assertTrue(Device.read("/.device/events").contains("pkill -9 -f com.android.systemui"));
            assertFalse(bystander.waitFor(300, TimeUnit.MILLISECONDS));
        } finally {
            bystander.destroyForcibly();
        }
    }

    @Test
    public void setWallOutputIsJudgedLineByLine() {
        assertTrue(Root.isSetWallSuccess("SETWALL OK which=3 cn=com.flyme.alivewallpaper/a.B\n"));
        assertTrue(Root.isSetWallSuccess("SETWALL OK which=3 cn=p/A ; OK which=1 cn=p/B ; OK which=2 cn=p/A"));
        assertFalse(Root.isSetWallSuccess("SETWALL OK which=3 cn=p/A ; ERR java.lang.SecurityException"));
        assertFalse(Root.isSetWallSuccess("SETWALL usage: <pkg> <serviceClass> <which>"));
        assertFalse(Root.isSetWallSuccess("ERR stage dex failed"));
    }

    @Test
    public void setWallMainPrintsUsageThenErrOnSdk35() {
        String usage = runMain("a", "b");
        assertTrue(usage, usage.startsWith("SETWALL usage:"));
        // SDK 35 has no WallpaperDescription, so setting a component fails with an ERR line.
        String set = runMain("io.github.talrolix.hyperalive", "io.github.talrolix.hyperalive.QihangWallpaper", "3");
        assertTrue(set, set.startsWith("SETWALL ERR java.lang.ClassNotFoundException"));
        assertFalse(Root.isSetWallSuccess(set));
    }

    private static String runMain(String... args) {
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
