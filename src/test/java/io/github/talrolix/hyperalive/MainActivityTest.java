/*
 * Drives MainActivity through its views and dialogs under Robolectric with native graphics, with
 * device state read from and written to Device files. Each test starts from Device.reset and a
 * newly set up activity. tearDown removes the wallpaper service that the backup tests install.
 * Background work posts its results to the main looper, so waitUntil keeps idling that looper
 * until a condition holds. The helpers find views by exact text or content description, tap the
 * nearest clickable ancestor, and open numbered entries of the 更多 menu.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/** The main screen driven as a user would, with the device behind the su stand-in. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MainActivityTest {

    private final Context ctx = RuntimeEnvironment.getApplication();
    private MainActivity activity;

    @Before
    public void setUp() throws Exception {
        Device.reset();
        // The activity is built after the reset, so its startup probes see the reset device.
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // Runs after every test, including those that never installed the service.
        SystemStandIn.removeWallpaperService();
    }

    @Test
    public void chipsShowTheProbesResult() {
        // The root chip fills in from a worker, so the test waits for it before checking the LSP
        // chip.
        waitUntil(() -> find(root(), "ROOT 已授权") != null);
        // The device has su but no LSPosed (no app_process to read its database).
        assertNotNull(find(root(), "LSP 状态未知"));
    }

    @Test
    public void tilesOpenTheEditorOnTheirSceneAndTheCardOpensTheLibrary() {
        // click climbs to the clickable tile, because the label text view itself may not be
        // clickable.
        click(find(root(), "熄屏"));
        Intent editor = shadowOf(activity).getNextStartedActivity();
        assertEquals(EditorActivity.class.getName(), editor.getComponent().getClassName());
        // The first tile sends scene 0; the home tile below sends 2.
        assertEquals(0, editor.getIntExtra("scene", -1));
        click(find(root(), "桌面"));
        assertEquals(2, shadowOf(activity).getNextStartedActivity().getIntExtra("scene", -1));
        click(find(root(), "动态壁纸"));
        assertEquals(LibraryActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void restartScopesSendsTheCheckedScopesToTheDevice() throws Exception {
        // 系统界面 is checked by default; 熄屏与锁屏编辑 is added.
        AlertDialog scopes = moreMenu(0);
        // Item 2 adds the third scope to the default checked one.
        shadowOf(scopes).clickOnItem(2);
        scopes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> "已重启 系统界面、熄屏与锁屏编辑".equals(ShadowToast.getTextOfLatestToast()));
        // The events must match exactly and in this order: the two commands for the AOD package,
        // then the pkill for the system UI.
        assertEquals("force-stop com.miui.aod\npkill -9 -f com.miui.aod\npkill -9 -f com.android.systemui\n",
                Device.read("/.device/events"));

        // None checked: nothing reaches the device.
        scopes = moreMenu(0);
        // Item 0 unchecks the default scope. The dialog is expected to start again with only that
        // default checked, so this leaves nothing selected.
        shadowOf(scopes).clickOnItem(0);
        scopes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // One idle is enough here: the test expects the empty-selection toast without waiting for
        // any device work.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("请至少选择一个作用域", ShadowToast.getTextOfLatestToast());

        // The framework restarts zygote alone: the other scopes are skipped.
        Device.reset();
        scopes = moreMenu(0);
        // Item 1 is checked alongside the default item 0.
        shadowOf(scopes).clickOnItem(1);
        scopes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitUntil(() -> Device.file("/.device/events").length() > 0);
        // The pause gives any other scope's command time to reach the events file. The exact
        // equality below then shows that only the zygote restart was sent.
        Thread.sleep(300);
        assertEquals("restart zygote\n", Device.read("/.device/events"));
    }

    @Test
    public void logDialogShowsTheAppLogAndTheHookLogAndRefreshReloads() throws Exception {
        // The app log is cleared first so the check below sees only this record.
        ModuleDiagLog.clearForTesting(ctx);
        ModuleDiagLog.record(ctx, "应用壁纸");
        Device.write("/.device/logcat", "12-16 10:00:00.000 I/QihangLSP( 1000): 息屏 Hook 已安装\n");
        AlertDialog log = moreMenu(2);
        View pane = log.findViewById(android.R.id.custom);
        // This header text is what the test waits on before reading the log pane.
        waitUntil(() -> find(pane, "已接入应用操作日志 + 系统 Hook 实时日志") != null);
        TextView text = findScrollText(pane);
        assertTrue(text.getText().toString(), text.getText().toString().contains("| 应用壁纸"));
        assertTrue(text.getText().toString().contains("=== 系统作用域 / Hook 日志 (logcat) ===\n"
                + "12-16 10:00:00.000 I/QihangLSP( 1000): 息屏 Hook 已安装"));

        // New logcat content is written before the refresh, so the updated text can only come from
        // reloading.
        Device.write("/.device/logcat", "12-16 10:00:05.000 I/QihangLSP( 1000): 时钟已挂载\n");
        // The neutral button reloads in place: the dialog stays open and the same text view picks
        // up the new lines.
        log.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        assertTrue(log.isShowing());
        waitUntil(() -> text.getText().toString().contains("时钟已挂载"));
    }

    @Test
    public void restoreWithoutABackupOnlyExplains() {
        AlertDialog notice = restoreDialog();
        assertTrue(shadowOf(notice).getMessage().toString().startsWith("未检测到模块应用前的有效壁纸备份快照"));
        assertEquals("我知道了", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    @Test
    public void restoreOfAValidBackupAsksThenReportsTheResult() throws Exception {
        backUpAStaticWallpaper();
        // The backed-up bytes are kept so the restored wallpaper can be compared with them byte
        // for byte.
        byte[] backedUp = Files.readAllBytes(new File(PreModuleWallpaperBackup.getBackupDirReadOnly(ctx),
                "wallpaper_system.png").toPath());
        // Emptying the live wallpaper file makes the restore's effect visible.
        Device.write("/data/system/users/0/wallpaper", "");
        AlertDialog confirm = restoreDialog();
        assertTrue(shadowOf(confirm).getMessage().toString().contains("• 桌面槽位："));
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The result dialog replaces the confirmation, so the test waits for a different latest
        // dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != confirm);
        AlertDialog result = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("恢复完成", shadowOf(result).getTitle().toString());
        assertArrayEquals(backedUp, Files.readAllBytes(Device.file("/data/system/users/0/wallpaper").toPath()));
        // After a successful restore, the backup no longer counts as valid.
        assertFalse(PreModuleWallpaperBackup.hasValidBackup(ctx));
    }

    @Test
    public void aDamagedBackupIsNotRestored() throws Exception {
        backUpAStaticWallpaper();
        File image = new File(PreModuleWallpaperBackup.getBackupDirReadOnly(ctx), "wallpaper_system.png");
        // Deleting the backed-up image leaves the snapshot incomplete. The restore entry then
        // shows the damaged-backup notice instead of asking to confirm.
        assertTrue(image.delete());
        AlertDialog notice = restoreDialog();
        assertTrue(shadowOf(notice).getMessage().toString().startsWith("检测到应用前备份快照文件损坏或不完整"));
        assertEquals("我知道了", notice.getButton(AlertDialog.BUTTON_POSITIVE).getText().toString());
    }

    /** The device before the module: a static image wallpaper on both screens, backed up as an apply would. */
    private void backUpAStaticWallpaper() throws Exception {
        SystemStandIn.installWallpaperService(ctx);
        // A 300x600 solid-colour PNG becomes the current wallpaper file, next to a minimal
        // wallpaper_info.xml.
        Bitmap photo = Bitmap.createBitmap(300, 600, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFF336699);
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        photo.compress(Bitmap.CompressFormat.PNG, 100, png);
        File wallpaper = Device.file("/data/system/users/0/wallpaper");
        wallpaper.getParentFile().mkdirs();
        Files.write(wallpaper.toPath(), png.toByteArray());
        Device.write("/data/system/users/0/wallpaper_info.xml",
                "<?xml version='1.0' encoding='utf-8'?>\n<wp id=\"1\" />\n");
        // The restore tests rely on this backup succeeding, so a failure stops them here.
        assertTrue(PreModuleWallpaperBackup.ensureBackupBeforeApply(ctx).ok);
    }

    private AlertDialog restoreDialog() {
        // The notice and the confirmation share one title, so the helper checks the title and
        // returns whichever dialog appeared.
        click(find(root(), "恢复应用前壁纸"));
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("恢复应用前壁纸", shadowOf(dialog).getTitle().toString());
        return dialog;
    }

    /** 更多 → the item at index; returns the dialog it opens. */
    private AlertDialog moreMenu(int item) {
        View more = null;
        // The overflow button is found by its content description among the touchable views; if
        // several match, the last one wins.
        for (View v : root().getTouchables()) {
            if ("更多".contentEquals(String.valueOf(v.getContentDescription()))) more = v;
        }
        more.performClick();
        AlertDialog menu = ShadowAlertDialog.getLatestAlertDialog();
        shadowOf(menu).clickOnItem(item);
        // Idling lets the chosen item open its dialog. The assertion below makes sure a new dialog
        // was shown, not the menu itself.
        shadowOf(Looper.getMainLooper()).idle();
        AlertDialog opened = ShadowAlertDialog.getLatestAlertDialog();
        assertFalse(opened == menu);
        return opened;
    }

    private static TextView findScrollText(View v) {
        // Takes the first ScrollView in depth-first order and expects its first child to be the
        // log text view.
        if (v instanceof android.widget.ScrollView) return (TextView) ((ViewGroup) v).getChildAt(0);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = findScrollText(((ViewGroup) v).getChildAt(i));
                if (t != null) return t;
            }
        }
        return null;
    }

    private View root() {
        return activity.getWindow().getDecorView();
    }

    private static TextView find(View v, String text) {
        // Matches the whole text exactly, depth first, and returns the first hit.
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return (TextView) v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                TextView t = find(((ViewGroup) v).getChildAt(i), text);
                if (t != null) return t;
            }
        }
        return null;
    }

    /** Clicks the view or its nearest clickable parent, as a tap on it would. */
    private static void click(View v) {
        while (!v.isClickable()) v = (View) v.getParent();
        v.performClick();
    }

    /** Runs the main looper until the condition holds; workers post their results to it. */
    private static void waitUntil(BooleanSupplier condition) {
        // Up to 200 rounds of idle plus 50 ms sleep, about ten seconds, before the final assertion
        // fails.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(50);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }
}
