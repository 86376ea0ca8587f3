/*
 * Robolectric tests that drive `EditorActivity` by finding views by their text and clicking them.
 * They cover picked and example photos staged as draft slots through `PhotoDraftStore`, crop round
 * trips, clock style edits kept in saved state, and the follow-lock toggle. They also check an
 * apply transaction that rolls back or commits. Each test starts from an emptied device folder and
 * a cleared style cache. The helpers at the end open the editor for a scene, read its saved state,
 * poll the main looper until a condition holds, run the crop screen, and search the module log.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Switch;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.function.BooleanSupplier;

/**
 * Native graphics gives bitmaps real pixels. The size and colour checks on decoded drafts depend
 * on it.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EditorActivityTest {

    /**
     * These are the lock photo and frame slot names shared by the draft store and the committed
     * photo store.
     */
    private static final String LOCK = "lock_photo.png";
    private static final String FRAME = "frame_photo.png";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Both resets are needed: files from an earlier test would leave draft slots or backups,
        // and a cached style would hide what is stored.
        Device.reset();
        AodStyleSettings.resetCache();
    }

    @Test
    public void aPickedPhotoIsStagedCroppedAndComesBackAsTheDraftSlot() throws Exception {
        EditorActivity editor = open(1).get();
        // The 壁纸 button starts a picker for a result. The test takes that started intent and
        // answers it with its own photo.
        tap(editor.getWindow().getDecorView(), "壁纸");
        ShadowActivity.IntentForResult pick = shadowOf(editor).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_PICK, pick.intent.getAction());

        // A 1200x900 red photo is saved as JPEG in the cache and returned as the picker's data
        // URI.
        Bitmap photo = Bitmap.createBitmap(1200, 900, Bitmap.Config.ARGB_8888);
        photo.eraseColor(Color.RED);
        File jpg = new File(ctx.getCacheDir(), "picked.jpg");
        try (FileOutputStream out = new FileOutputStream(jpg)) {
            photo.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        shadowOf(editor).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(jpg)));
        // `started` polls, because the crop screen is started from a background step after the
        // photo is staged.
        ShadowActivity.IntentForResult crop = started(editor);
        assertEquals(LOCK, crop.intent.getStringExtra("slot"));
        assertTrue(crop.intent.getBooleanExtra("fresh", false));
        // A cancelled crop, or a result for another draft session, leaves the draft alone.
        shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_CANCELED, null);
        // A result with a freshly generated session id cannot match the editor's session, so the
        // editor must ignore it.
        shadowOf(editor).receiveResult(crop.intent, Activity.RESULT_OK,
                new Intent().putExtra("draft_session", PhotoDraftStore.newSessionId()));
        assertTrue(logged("裁切已取消（保持不动）"));
        assertTrue(logged("忽略失效的裁切草稿结果"));
        PhotoCropActivity cropper = cropThrough(editor, crop);

        // The slot file is found under the session named in the crop intent.
        File slot = PhotoDraftStore.slotFile(ctx, crop.intent.getStringExtra("session"), LOCK);
        Bitmap saved = BitmapFactory.decodeFile(slot.getPath());
        Rect screen = cropper.getWindowManager().getMaximumWindowMetrics().getBounds();
        // The saved draft takes the size of the screen's maximum window bounds, not the photo's
        // 1200x900.
        assertEquals(screen.width(), saved.getWidth());
        assertEquals(screen.height(), saved.getHeight());
        // The picked photo, not the example: red, give or take the JPEG.
        int px = saved.getPixel(saved.getWidth() / 2, saved.getHeight() / 2);
        // The loose thresholds allow for JPEG rounding, while still ruling out the example photo.
        assertTrue(Color.red(px) > 240 && Color.green(px) < 16);
        assertTrue(logged("裁切完成(草稿)：lock_photo.png " + saved.getWidth() + "x" + saved.getHeight()));
    }

    @Test
    public void liuGuangTakesTheExamplePhotoAndItsFrameIsReCropped() throws Exception {
        ActivityController<EditorActivity> c = open(0);
        String session = session(c);
        tap(c.get().getWindow().getDecorView(), "息屏样式");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // Choosing 留光 with no frame draft starts a background build of one, so the test waits for
        // the file to appear.
        tap(sheet, "留光");
        // Without a frame draft, 留光 builds one in the background: the example's square centre.
        File frame = PhotoDraftStore.slotFile(ctx, session, FRAME);
        until(frame::isFile);
        Bitmap synced = BitmapFactory.decodeFile(frame.getPath());
        assertEquals(synced.getWidth(), synced.getHeight());
        // 示例相片 replaces the square frame with the example itself, which is taller than wide. It
        // also fills the lock slot.
        tap(sheet, "示例相片");
        assertEquals("已载入示例相片（草稿）", ShadowToast.getTextOfLatestToast());
        Bitmap example = BitmapFactory.decodeFile(frame.getPath());
        assertTrue(example.getHeight() > example.getWidth());
        assertTrue(PhotoDraftStore.hasDraftSlot(ctx, session, LOCK));
        // The pending style is 1, the value that 留光 maps to in the saved state.
        assertEquals(1, state(c).getInt("state_pending_style"));

        // 调整取景 re-crops the frame draft from its saved framing, into a square.
        tap(sheet, "调整取景");
        // The re-crop intent is marked as a frame and not fresh, so the crop starts from the saved
        // framing.
        ShadowActivity.IntentForResult crop = started(c.get());
        assertTrue(crop.intent.getBooleanExtra("is_frame", false));
        assertFalse(crop.intent.getBooleanExtra("fresh", true));
        PhotoCropActivity cropper = cropThrough(c.get(), crop);
        Bitmap square = BitmapFactory.decodeFile(frame.getPath());
        Rect screen = cropper.getWindowManager().getMaximumWindowMetrics().getBounds();
        // The frame is cut square with its side equal to the shorter screen side. For example,
        // bounds of 1080x2400 give 1080x1080.
        assertEquals(Math.min(screen.width(), screen.height()), square.getWidth());
        assertEquals(square.getWidth(), square.getHeight());
    }

    @Test
    public void clockStyleEditsStayInTheDraftUntilRestoredToDefaults() {
        ActivityController<EditorActivity> c = open(1);
        tap(c.get().getWindow().getDecorView(), "时间样式");
        View sheet = ShadowDialog.getLatestDialog().getWindow().getDecorView();
        // The enable switch is the second child of the row two levels above its label. This lookup
        // depends on that layout.
        ViewGroup enableRow = (ViewGroup) PhotoCropActivityTest.find(sheet, "启用魅族时间样式").getParent().getParent();
        ((Switch) enableRow.getChildAt(1)).performClick();
        // 典雅衬线 is the choice that later appears as lock style 4.
        tap(sheet, "典雅衬线");
        // The colour swatches sit in the view right after the 色彩风格 label in the same panel. The
        // fourth swatch is `PRESET_COLORS[3]`.
        View colours = PhotoCropActivityTest.find(sheet, "色彩风格");
        ViewGroup panel = (ViewGroup) colours.getParent();
        ((ViewGroup) panel.getChildAt(panel.indexOfChild(colours) + 1)).getChildAt(3).performClick();
        // 完成 closes the sheet and writes the edits into the editor's draft state only.
        tap(sheet, "完成");
        Bundle edited = state(c);
        assertTrue(edited.getBoolean("clk_lock_on"));
        assertEquals(4, edited.getInt("clk_lock_st"));
        assertEquals(ClockSettings.PRESET_COLORS[3], edited.getInt("clk_lock_cl"));
        // The AOD clock is configured apart, and nothing is saved before 应用.
        assertFalse(edited.getBoolean("clk_aod_on"));
        // Storage still holds a disabled lock clock, which shows nothing is saved before 应用.
        assertFalse(ClockSettings.getLockDirect(ctx).enabled);

        tap(c.get().getWindow().getDecorView(), "时间样式");
        // 恢复默认 is expected to put every lock clock field back to a fresh `Config`'s values.
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "恢复默认");
        assertEquals("已恢复为 Flyme 官方默认时钟样式", ShadowToast.getTextOfLatestToast());
        Bundle reset = state(c);
        ClockSettings.Config def = new ClockSettings.Config();
        assertEquals(def.enabled, reset.getBoolean("clk_lock_on"));
        assertEquals(def.style, reset.getInt("clk_lock_st"));
        assertEquals(def.color, reset.getInt("clk_lock_cl"));
    }

    @Test
    public void homeFollowsLockUnlessItHasItsOwnPhoto() throws Exception {
        ActivityController<EditorActivity> c = open(2);
        View screen = c.get().getWindow().getDecorView();
        // Scene 2 opens with follow-lock on.
        assertTrue(state(c).getBoolean("state_follow_lock"));
        // Without a home photo, turning follow off leaves the home on the lock photo.
        tap(screen, "跟随锁屏");
        assertFalse(state(c).getBoolean("state_follow_lock"));
        assertEquals(LastSet.KIND_FOLLOW, state(c).getInt("state_desktop_source"));

        // Once a home photo draft exists, the toggle alternates between the follow kind and the
        // photo kind.
        assertTrue(PhotoDraftStore.loadDefaultExampleToDraft(ctx, session(c), "home_photo.png"));
        tap(screen, "跟随锁屏");
        assertTrue(state(c).getBoolean("state_follow_lock"));
        assertEquals(LastSet.KIND_FOLLOW, state(c).getInt("state_desktop_source"));
        tap(screen, "跟随锁屏");
        assertEquals(LastSet.KIND_PHOTO, state(c).getInt("state_desktop_source"));
    }

    @Test
    public void applyStoppedByTheDeviceRollsBackAndKeepsTheDraft() throws Exception {
        // The device's slots hold a still photo, so the apply has a pre-module wallpaper to back
        // up.
        staticWallpaperOnTheDevice();
        ActivityController<EditorActivity> c = open(0);
        String session = session(c);
        assertTrue(PhotoDraftStore.loadDefaultExampleToDraft(ctx, session, LOCK));
        View screen = c.get().getWindow().getDecorView();
        tap(screen, "息屏样式");
        tap(ShadowDialog.getLatestDialog().getWindow().getDecorView(), "星月");
        tap(screen, "应用");

        // A second tap while the transaction runs is turned away.
        tap(screen, "处理中");
        assertEquals("正在应用中，请勿重复点击", ShadowToast.getTextOfLatestToast());

        // No dex reaches the device's app_process, and SDK 35 cannot set the wallpaper in process:
        // the wallpaper step fails, and the transaction rolls back and says so.
        until(() -> logged("应用 => 应用失败："));
        AlertDialog failure = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("应用自定义壁纸失败", shadowOf(failure).getTitle().toString());
        String message = shadowOf(failure).getMessage().toString();
        assertTrue(message, message.startsWith("设置系统壁纸未成功，已完整回滚模块配置与照片提交，并已确认零改动后清理本次新建备份"));
        AodStyleSettings.resetCache();
        // After the rollback, the style is back to 0, no lock photo is committed, and no backup
        // remains. The draft slot survives so the user can retry.
        assertEquals(0, AodStyleSettings.getStyle(ctx));
        assertFalse(PhotoStore.file(ctx, LOCK).exists());
        assertFalse(PreModuleWallpaperBackup.hasValidBackup(ctx));
        assertTrue(PhotoDraftStore.hasDraftSlot(ctx, session, LOCK));
    }

    @Test
    public void anApplyWhoseWallpaperStepSucceedsCommitsTheDraft() throws Exception {
        staticWallpaperOnTheDevice();
        ActivityController<EditorActivity> c = open(1);
        String session = session(c);
        assertTrue(PhotoDraftStore.loadDefaultExampleToDraft(ctx, session, LOCK));
        // This environment replaces the device-facing set and verify steps with canned successes,
        // so the transaction can commit under Robolectric.
        EditorActivity.ApplyTxEnv env = new EditorApplyTxEnv(c.get()) {
            @Override
            public String setDualWallpaper(Context ctx, String pkg, String homeCls, String lockCls) {
                // The returned text imitates an output line reporting OK for each wallpaper set
                // call.
                return "SETWALL OK which=3 cn=" + pkg + "/" + lockCls + " ; OK which=1 cn=" + pkg + "/"
                        + homeCls + " ; OK which=2 cn=" + pkg + "/" + lockCls;
            }

            @Override
            public PreModuleWallpaperBackup.SlotVerifyResult verifyAppliedSlots(Context ctx, boolean both,
                    String homePkg, String homeCls, String lockPkg, String lockCls) {
                return new PreModuleWallpaperBackup.SlotVerifyResult(true, "");
            }
        };
        // The transaction core is called directly, without the UI. The 2 in the request comes back
        // as the stored AOD style below.
        EditorActivity.ApplyTxResult tx = EditorActivity.executeApplyTransactionCore(ctx,
                new EditorActivity.ApplyTxRequest(session, 2, null, null, LastSet.KIND_FOLLOW, null, true), env);
        // On failure, the transaction's full failure message becomes the assertion message.
        assertTrue(tx.fullFailureMessage, tx.ok);
        // The committed lock photo must be byte-for-byte the draft slot.
        assertArrayEquals(Files.readAllBytes(PhotoDraftStore.slotFile(ctx, session, LOCK).toPath()),
                Files.readAllBytes(PhotoStore.file(ctx, LOCK).toPath()));
        AodStyleSettings.resetCache();
        assertEquals(2, AodStyleSettings.getStyle(ctx));
        assertEquals(LastSet.KIND_FOLLOW, LastSet.kind(ctx));
        // On success the backup made before applying is kept, unlike in the rollback test.
        assertTrue(PreModuleWallpaperBackup.hasValidBackup(ctx));
    }

    @Test
    public void cancelDiscardsTheDraft() throws Exception {
        ActivityController<EditorActivity> c = open(1);
        String session = session(c);
        assertTrue(PhotoDraftStore.loadDefaultExampleToDraft(ctx, session, LOCK));
        // Cancelling finishes the activity and removes the whole session folder, not just its
        // slots.
        tap(c.get().getWindow().getDecorView(), "取消");
        assertTrue(c.get().isFinishing());
        assertFalse(PhotoDraftStore.hasDraftSlot(ctx, session, LOCK));
        assertFalse(new File(PhotoDraftStore.draftRootDir(ctx), session).exists());
    }

    private ActivityController<EditorActivity> open(int scene) {
        // `setup` runs the activity through create, start and resume before the test touches its
        // views.
        return Robolectric.buildActivity(EditorActivity.class, EditorActivity.intent(ctx, scene)).setup();
    }

    /** The editor's draft state as it saves it (the draft session, scene, sources, clocks). */
    private static Bundle state(ActivityController<EditorActivity> c) {
        Bundle out = new Bundle();
        // `saveInstanceState` exposes the draft keys, such as "draft_session_id" and
        // "state_follow_lock", that the tests assert on.
        c.saveInstanceState(out);
        return out;
    }

    private static String session(ActivityController<EditorActivity> c) {
        return state(c).getString("draft_session_id");
    }

    /** Waits, running the main looper, until the condition holds. */
    private static void until(BooleanSupplier condition) throws InterruptedException {
        // This allows up to 3000 polls 10 ms apart, roughly 30 seconds. Idling the main looper on
        // each turn lets results posted by background work run.
        for (int i = 0; i < 3000; i++) {
            if (condition.getAsBoolean()) return;
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        throw new AssertionError("timed out");
    }

    /** The activity the editor's background step starts next. */
    private static ShadowActivity.IntentForResult started(Activity a) throws InterruptedException {
        ShadowActivity.IntentForResult[] next = new ShadowActivity.IntentForResult[1];
        // A one-element array holds the intent, because the lambda cannot assign a local variable.
        until(() -> (next[0] = shadowOf(a).getNextStartedActivityForResult()) != null);
        return next[0];
    }

    /** Runs the crop screen the editor started, taps 完成 and hands its result back. */
    private static PhotoCropActivity cropThrough(EditorActivity editor, ShadowActivity.IntentForResult crop)
            throws InterruptedException {
        PhotoCropActivity cropper = Robolectric.buildActivity(PhotoCropActivity.class, crop.intent).setup().get();
        PhotoCropActivityTest.done(cropper);
        shadowOf(editor).receiveResult(crop.intent, shadowOf(cropper).getResultCode(),
                shadowOf(cropper).getResultIntent());
        return cropper;
    }

    /** Taps the control that shows the text (the text itself, or its clickable box). */
    private static void tap(View root, String text) {
        View v = PhotoCropActivityTest.find(root, text);
        assertNotNull(text, v);
        while (!v.hasOnClickListeners()) v = (View) v.getParent();
        v.performClick();
    }

    private boolean logged(String line) {
        // Log lines carry " | " before the message, so matching after the separator skips the
        // prefix.
        for (String l : ModuleDiagLog.readAppLogs(ctx)) if (l.contains(" | " + line)) return true;
        return false;
    }

    /** The device's home and lock slots hold a still photo, and wallpaper_info.xml agrees. */
    private void staticWallpaperOnTheDevice() throws Exception {
        // Android uids are assigned in blocks of 100000 per user, so the division gives the
        // current user id.
        int user = android.os.Process.myUid() / 100000;
        WallpaperManager wm = WallpaperManager.getInstance(ctx);
        // The ids written into wallpaper_info.xml come from `WallpaperManager`, so the file agrees
        // with what the wallpaper manager reports.
        Device.write("/data/system/users/" + user + "/wallpaper_info.xml", "<wp id=\""
                + wm.getWallpaperId(WallpaperManager.FLAG_SYSTEM) + "\" />\n<kwp id=\""
                + wm.getWallpaperId(WallpaperManager.FLAG_LOCK) + "\" />\n");
        Bitmap still = Bitmap.createBitmap(64, 64, Bitmap.Config.ARGB_8888);
        still.eraseColor(Color.BLUE);
        // The same 64x64 blue PNG goes into both the home and the lock slot files.
        for (String slot : new String[]{"wallpaper", "wallpaper_lock"}) {
            try (FileOutputStream out = new FileOutputStream(Device.file("/data/system/users/" + user + "/" + slot))) {
                still.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
