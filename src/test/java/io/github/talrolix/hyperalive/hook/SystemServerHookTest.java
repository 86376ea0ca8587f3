package io.github.talrolix.hyperalive.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemProperties;
import android.os.UserHandle;

import com.miui.server.greeze.GreezeManagerService;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.talrolix.hyperalive.XposedInit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Constructor;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * system_server as LSPosed loads the module into it: the framework's own power and wallpaper
 * services (android-all holds them) and the Greezer service stand-in of the tests.
 */
@RunWith(RobolectricTestRunner.class)
public class SystemServerHookTest {
    /**
     * Static so the hooks, which outlive each test instance, are installed only on the first
     * setUp.
     */
    private static boolean sInstalled;
    /**
     * The action of the command broadcasts sent to the app, and the only action the Greezer gate
     * lets through.
     */
    private static final String CMD = XposedInit.ACTION_MODE;

    @Before
    public void setUp() {
        if (!sInstalled) {
            XC_LoadPackage.LoadPackageParam p = new XC_LoadPackage.LoadPackageParam();
            p.packageName = "android";
            p.processName = "system_server";
            p.classLoader = getClass().getClassLoader();
            new XposedInit().handleLoadPackage(p);
            sInstalled = true;
        }
        SystemProperties.set("sys.qihang.wp_active", "3"); // this app's wallpaper owns the lock slot
    }

    @Test
    public void sleepAndWakeSetStateWritePropertiesAndCommandTheApp() throws Throwable {
        Object group = awakePowerGroup();
        // Methods are looked up by their exact parameter lists, so a change in the framework's
        // signatures fails here with NoSuchMethodException.
        Method setWakefulness = group.getClass().getDeclaredMethod("setWakefulnessLocked",
                int.class, long.class, int.class, int.class, int.class, String.class, String.class);
        Method wakePowerGroup = Class.forName("com.android.server.power.PowerManagerService")
                .getDeclaredMethod("wakePowerGroupLocked", group.getClass(), long.class, int.class,
                        String.class, int.class, String.class, int.class);

        // Wakefulness 0 is the framework's asleep value: the hook sets sAsleep and writes the
        // sleep time to sys.qihang.sleep_at.
        XposedBridge.invoke(setWakefulness, group, 0, 5L, 1000, 4, 1000, "android", "power_button");
        assertTrue(StateCoordinator.sAsleep);
        long sleepAt = StateCoordinator.sSleepAtMs;
        assertEquals(String.valueOf(sleepAt), SystemProperties.get("sys.qihang.sleep_at"));

        // Waking clears sAsleep and writes a wake time no earlier than the sleep time; hostCall is
        // used because the framework body throws after the hooks have run.
        hostCall(wakePowerGroup, null, group, 6L, 1, "power", 1000, "android", 1000);
        assertFalse(StateCoordinator.sAsleep);
        assertTrue(Long.parseLong(SystemProperties.get("sys.qihang.wake_at")) >= sleepAt);

        // A second cycle: awake, asleep, then a biometric wake, whose command differs from the
        // power-button wake's.
        XposedBridge.invoke(setWakefulness, group, 1, 7L, 1000, 1, 1000, "android", "awake");
        XposedBridge.invoke(setWakefulness, group, 0, 8L, 1000, 4, 1000, "android", "power_button");
        hostCall(wakePowerGroup, null, group, 9L, 17, "fingerprint", 1000, "android", 1000); // WAKE_REASON_BIOMETRIC

        // Someone else's lock wallpaper: the power signals leave the app alone.
        SystemProperties.set("sys.qihang.wp_active", "1");
        XposedBridge.invoke(setWakefulness, group, 1, 10L, 1000, 1, 1000, "android", "awake");
        XposedBridge.invoke(setWakefulness, group, 0, 11L, 1000, 4, 1000, "android", "power_button");
        // sAsleep is still false after the power-button sleep, so that sleep was not recorded.
        assertFalse(StateCoordinator.sAsleep);

        List<Integer> modes = new ArrayList<>();
        // -1 stands for an intent without the mode extra, which would make the list comparison
        // fail.
        for (Intent i : sentToApp()) modes.add(i.getIntExtra(XposedInit.EXTRA_MODE, -1));
        // The four modes come from the first five power calls; the two made after wp_active became
        // 1 add none. The sleeps give 0, the power-button wake 1 and the biometric wake 2.
        assertEquals(List.of(0, 1, 0, 2), modes);
    }

    @Test
    public void broadcastGateLetsOnlyTheAppsCommandThrough() throws Throwable {
        Method allow = GreezeManagerService.class.getDeclaredMethod("isAllowBroadcast",
                int.class, String.class, int.class, String.class, String.class);
        // The gate allows only the command action sent from uid 1000 and package android to this
        // app; another action, or the same action from another sender, is refused.
        GreezeManagerService greezer = new GreezeManagerService();
        String self = HookUtils.PKG_SELF;
        assertEquals(true, XposedBridge.invoke(allow, greezer, 1000, "android", 10234, self, CMD));
        assertEquals(false, XposedBridge.invoke(allow, greezer, 1000, "android", 10234, self, "other.ACTION"));
        assertEquals(false, XposedBridge.invoke(allow, greezer, 10999, "com.other", 10234, self, CMD));
    }

    @Test
    public void miwallpaperResetIsBlockedUnlessAllowed() throws Throwable {
        // Without sys.qihang.allow_reset set to 1, a reset from com.miui.miwallpaper returns null
        // without reaching the body.
        Method clear = Class.forName("com.android.server.wallpaper.WallpaperManagerService")
                .getDeclaredMethod("clearWallpaper", String.class, int.class, int.class);
        // Blocked: the service's own body never runs (it would fail: no service behind it here).
        assertNull(XposedBridge.invoke(clear, null, "com.miui.miwallpaper", 1, 0));

        // With allow_reset at 1 the miwallpaper reset goes through; with it back at 0 a Settings
        // reset still goes through, so the block depends on the miwallpaper caller.
        SystemProperties.set("sys.qihang.allow_reset", "1");
        assertTrue(reachesHost(clear, "com.miui.miwallpaper", 1, 0));
        SystemProperties.set("sys.qihang.allow_reset", "0");
        assertTrue(reachesHost(clear, "com.android.settings", 1, 0));
    }

    /** The framework's primary power group, awake, as PowerManagerService creates it. */
    private static Object awakePowerGroup() throws Exception {
        Class<?> groupClass = Class.forName("com.android.server.power.PowerGroup");
        Class<?> listener = Class.forName("com.android.server.power.PowerGroup$PowerGroupListener");
        // The listener proxy answers every call with null, so the group can report changes without
        // a real listener.
        Object noOp = Proxy.newProxyInstance(listener.getClassLoader(), new Class<?>[] {listener},
                (proxy, m, args) -> null);
        Constructor<?> c = groupClass.getDeclaredConstructor(int.class, listener,
                Class.forName("com.android.server.power.Notifier"),
                Class.forName("android.hardware.display.DisplayManagerInternal"), long.class);
        // setAccessible lets the constructor be called whatever its access level.
        c.setAccessible(true);
        return c.newInstance(1, noOp, null, null, 0L);
    }

    /** Hooks run as on a device; the host's own body then fails here, as no service stands behind it. */
    private static void hostCall(Member m, Object self, Object... args) throws Throwable {
        // Only NullPointerException is swallowed; any other exception from a hook or the body
        // still fails the test.
        try {
            XposedBridge.invoke(m, self, args);
        } catch (NullPointerException hostBody) {
            // the hooks have run
        }
    }

    /** Whether the call went on into the host's own body (which fails here). */
    private static boolean reachesHost(Member m, Object... args) throws Throwable {
        // Returning normally means the body never ran to its failure; a NullPointerException means
        // it did.
        try {
            XposedBridge.invoke(m, null, args);
            return false;
        } catch (NullPointerException hostBody) {
            return true;
        }
    }

    /** The CMD broadcasts system_server sent to the app (from its background thread). */
    private static List<Intent> sentToApp() throws InterruptedException {
        // A latch countdown posted to StateCoordinator's background thread is awaited for up to 5
        // s, on the rule that broadcasts posted earlier have been sent once it runs.
        CountDownLatch done = new CountDownLatch(1);
        StateCoordinator.postAsync(done::countDown);
        assertTrue(done.await(5, TimeUnit.SECONDS));
        List<Intent> out = new ArrayList<>();
        // Broadcasts are read for UserHandle.ALL; only those with the command action and this app
        // as target package are kept.
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntentsForUser(UserHandle.ALL)) {
            if (CMD.equals(i.getAction()) && HookUtils.PKG_SELF.equals(i.getPackage())) out.add(i);
        }
        return out;
    }
}
