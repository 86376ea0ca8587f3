package io.github.talrolix.hyperalive.hook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemProperties;
import android.provider.Settings;
import android.view.View;
import android.widget.FrameLayout;

import com.android.systemui.biometrics.UdfpsController;
import com.android.systemui.statusbar.phone.ScrimController;
import com.android.systemui.statusbar.phone.ScrimState;
import com.miui.aod.DozeHost;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import io.github.talrolix.hyperalive.AodStyleSettings;
import io.github.talrolix.hyperalive.ClockSettings;
import io.github.talrolix.hyperalive.FlymeClockView;
import io.github.talrolix.hyperalive.XposedInit;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.List;

/** SystemUI (and the AOD hooks it carries) as LSPosed loads the module into it. */
@RunWith(RobolectricTestRunner.class)
public class SystemUiHookTest {
    /**
     * Static so the hooks, which outlive each test instance, are installed only on the first
     * setUp.
     */
    private static boolean sInstalled;
    private Application app;

    @Before
    public void setUp() {
        if (!sInstalled) {
            XC_LoadPackage.LoadPackageParam p = new XC_LoadPackage.LoadPackageParam();
            p.packageName = "com.android.systemui";
            p.processName = "com.android.systemui";
            p.classLoader = getClass().getClassLoader();
            new XposedInit().handleLoadPackage(p);
            sInstalled = true;
        }
        app = RuntimeEnvironment.getApplication();
        // Cleared before each test because StateCoordinator keeps them in static fields that an
        // earlier test may have changed.
        StateCoordinator.sStateName = null;
        StateCoordinator.sAsleep = false;
        SystemProperties.set("sys.qihang.wp_active", "3"); // this app's wallpaper owns the lock slot
        // The screen sleeps (system_server's last sleep is newer than its last wake), AOD is on.
        SystemProperties.set("sys.qihang.sleep_at", "100");
        SystemProperties.set("sys.qihang.wake_at", "0");
        Settings.Secure.putInt(app.getContentResolver(), "doze_always_on", 1);
    }

    @Test
    public void scrimStateAndFingerprintIconReachTheCoordinatorAndTheApp() throws Throwable {
        Method transition = ScrimController.class.getDeclaredMethod("transitionTo", ScrimState.class);
        ScrimController scrim = new ScrimController();
        // The hook on transitionTo records each new state's name and maps it to a scrim mode: AOD
        // to 0, KEYGUARD to 1.
        XposedBridge.invoke(transition, scrim, ScrimState.AOD);
        assertEquals("AOD", StateCoordinator.sStateName);
        assertEquals(0, StateCoordinator.sScrimMode);
        XposedBridge.invoke(transition, scrim, ScrimState.KEYGUARD);
        assertEquals("KEYGUARD", StateCoordinator.sStateName);
        assertEquals(1, StateCoordinator.sScrimMode);

        UdfpsController udfps = new UdfpsController(app);
        XposedBridge.invoke(UdfpsController.class.getDeclaredMethod("showUdfpsOverlay", Object.class), udfps, "overlay");
        XposedBridge.invoke(UdfpsController.class.getDeclaredMethod("hideUdfpsOverlay"), udfps);
        // Only command broadcasts that carry fod_visible are counted; each must target this app
        // and carry fod_changed, and showing then hiding must give true then false, in that order.
        List<Boolean> fod = new ArrayList<>();
        for (Intent i : shadowOf(app).getBroadcastIntents()) {
            if (XposedInit.ACTION_MODE.equals(i.getAction()) && i.hasExtra("fod_visible")) {
                assertEquals(HookUtils.PKG_SELF, i.getPackage());
                assertTrue(i.getBooleanExtra("fod_changed", false));
                fod.add(i.getBooleanExtra("fod_visible", false));
            }
        }
        assertEquals(List.of(true, false), fod);
    }

    @Test
    public void clockDrawGateSkipsASuppressedDrawAndRecordsADrawnOne() throws Throwable {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        FrameLayout root = new FrameLayout(activity);
        AODView aod = new AODView(activity);
        TimeView digits = new TimeView(activity);
        View lockDigits = new AllInOneHourClock(activity);
        aod.addView(digits, new FrameLayout.LayoutParams(100, 100));
        root.addView(aod);
        root.addView(lockDigits, new FrameLayout.LayoutParams(100, 100));
        activity.setContentView(root);
        // Running the main looper's pending work lays the views out before the sweeps and draws.
        shadowOf(Looper.getMainLooper()).idle();
        // View.draw is called through XposedBridge.invoke so the draw gate hook runs;
        // TimeView.onDraw counts only the draws that get through.
        Method draw = View.class.getDeclaredMethod("draw", Canvas.class);
        Canvas canvas = new Canvas(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));

        saveAodClock(activity, true); // the module's AOD clock replaces the native digits
        // The sweep runs after each settings save and before the draw the gate decides on.
        ViewTreeSweeper.sweep(root);
        XposedBridge.invoke(draw, digits, canvas);
        // drawn stays 0: the gate skipped the native digits' whole draw, onDraw included.
        assertEquals(0, digits.drawn);

        saveAodClock(activity, false); // the native AOD clock shows
        ViewTreeSweeper.sweep(root);
        // Right after the sweep the lock digits are not yet suppressed, so the suppression
        // asserted below comes from the draw itself.
        assertFalse(ViewTreeSweeper.shouldSuppressNative(lockDigits));
        XposedBridge.invoke(draw, digits, canvas);
        assertEquals(1, digits.drawn);
        // Its frame is recorded: the native lock digits now give way to the drawn AOD clock.
        assertTrue(ViewTreeSweeper.shouldSuppressNative(lockDigits));
    }

    @Test
    public void sweeperMountsTheModuleClockInAnAodHostWithTheServedConfig() {
        ClockSettings.Config aod = new ClockSettings.Config();
        aod.enabled = true;
        aod.style = ClockSettings.STYLE_SERIF;
        // The AOD config, serif style, and the moon AOD style are saved in this app's own storage
        // before any host exists.
        ClockSettings.saveLocal(app, aod, new ClockSettings.Config());
        AodStyleSettings.setStyle(app, AodStyleSettings.STYLE_MOON);

        Context host = new HostContext(app); // the AOD app: its own, empty storage
        FrameLayout root = new FrameLayout(host);
        AODView aodHost = new AODView(host);
        root.addView(aodHost);
        // Sweeping a tree that holds an AODView mounts the module clock under the tag
        // qihang_flyme_clock_aod.
        ViewTreeSweeper.sweep(root);

        View clock = aodHost.findViewWithTag("qihang_flyme_clock_aod");
        assertTrue(clock instanceof FlymeClockView);
        assertEquals(View.VISIBLE, clock.getVisibility());
        assertEquals(AodStyleSettings.STYLE_MOON, ((FlymeClockView) clock).getAodVisualStyle());
        // The host context reads serif although its own prefixed preferences are empty, so the
        // config comes from what this app served.
        assertEquals(ClockSettings.STYLE_SERIF, ClockSettings.get(host, 0).style);
    }

    @Test
    public void linkageAnimationFlagFollowsTheDozeHostsClockCommand() throws Throwable {
        Method onCommand = DozeHost.class.getDeclaredMethod("onCommand", String.class, int.class);
        DozeHost dozeHost = new DozeHost();
        // clock_show with 0 starts the linkage animation and with 1 ends it; lastCommand being set
        // shows the host's own onCommand ran too.
        XposedBridge.invoke(onCommand, dozeHost, "clock_show", 0);
        assertTrue(StateCoordinator.isLinkageAnimating());
        XposedBridge.invoke(onCommand, dozeHost, "clock_show", 1);
        assertFalse(StateCoordinator.isLinkageAnimating());
        assertNotNull(dozeHost.lastCommand);
    }

    /**
     * Saves an AOD config that differs only in enabled, with a fresh default Config as the second
     * argument.
     */
    private static void saveAodClock(Context context, boolean enabled) {
        ClockSettings.Config aod = new ClockSettings.Config();
        aod.enabled = enabled;
        ClockSettings.saveLocal(context, aod, new ClockSettings.Config());
    }

    /** A host process's context: another package with its own storage. */
    private static final class HostContext extends ContextWrapper {
        HostContext(Context base) {
            super(base);
        }

        /**
         * Reporting the AOD package name makes code that checks the caller's package see the host
         * app.
         */
        @Override public String getPackageName() {
            return "com.miui.aod";
        }

        /**
         * Every preferences file name gets the host_ prefix, so the host's preferences stay apart
         * from the app's.
         */
        @Override public SharedPreferences getSharedPreferences(String name, int mode) {
            return super.getSharedPreferences("host_" + name, mode);
        }

        /**
         * Returning this wrapper keeps the package name and the prefix in device-protected storage
         * too.
         */
        @Override public Context createDeviceProtectedStorageContext() {
            return this;
        }
    }

    /** The AOD host view, as the AOD app names it. */
    static final class AODView extends FrameLayout {
        AODView(Context context) {
            super(context);
        }
    }

    /** The native clock digits. */
    static final class TimeView extends View {
        /**
         * Counts onDraw calls, which happen only when View.draw is allowed to go on.
         */
        int drawn;

        TimeView(Context context) {
            super(context);
        }

        @Override protected void onDraw(Canvas canvas) {
            drawn++;
        }
    }

    /** A native lock clock node. */
    static final class AllInOneHourClock extends View {
        AllInOneHourClock(Context context) {
            super(context);
        }
    }
}
