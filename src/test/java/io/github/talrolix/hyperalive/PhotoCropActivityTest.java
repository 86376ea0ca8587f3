/*
 * Checks the photo crop screen under Robolectric with native graphics. It covers four things:
 * reopening a crop on a session's saved framing versus a fresh pick, cancelling when the staged
 * file is missing, how PhotoViewport clamps its window and zoom, and how export cuts that window
 * out of a photo file. The activity tests stage a photo through PhotoDraftStore and open
 * PhotoCropActivity on it with crop. They then press the 完成 button with done, which polls the main
 * looper until the activity finishes. Framing lives in per-session preferences, so both crops in
 * the first test share one session.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PhotoCropActivityTest {

    /**
     * Target photo name; the framing keys in the crop preferences are zoom_, x_ and y_ followed by
     * this name.
     */
    private static final String LOCK = "lock_photo.png";
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Test
    public void reCropStartsFromTheSavedFramingAndANewPickFromTheDefault() throws Exception {
        String session = PhotoDraftStore.newSessionId();
        SharedPreferences prefs = PhotoDraftStore.cropPrefs(ctx, session);
        // Seeds a saved framing before any crop opens; commit writes synchronously, so the
        // activity can read it when it is created.
        prefs.edit().putFloat("zoom_" + LOCK, 2f).putFloat("x_" + LOCK, 0.3f)
                .putFloat("y_" + LOCK, 0.6f).commit();
        // fresh=false reopens the existing crop, so saving without touching anything must write
        // the seeded values back unchanged.
        done(crop(session, false));
        assertEquals(2f, prefs.getFloat("zoom_" + LOCK, 0f), 1e-4f);
        assertEquals(0.3f, prefs.getFloat("x_" + LOCK, 0f), 1e-4f);
        assertEquals(0.6f, prefs.getFloat("y_" + LOCK, 0f), 1e-4f);
        // fresh=true ignores the saved framing, so the save stores the default: zoom 1 centred at
        // x 0.5.
        done(crop(session, true));
        assertEquals(1f, prefs.getFloat("zoom_" + LOCK, 0f), 1e-4f);
        assertEquals(0.5f, prefs.getFloat("x_" + LOCK, 0f), 1e-4f);
    }

    @Test
    public void aMissingStagedPhotoCancels() {
        // The named staged file was never written, so setup alone must end the activity with a
        // cancel.
        PhotoCropActivity activity = Robolectric.buildActivity(PhotoCropActivity.class,
                PhotoCropActivity.intent(ctx, "photo-gone.jpg", LOCK, false,
                        PhotoDraftStore.newSessionId(), true)).setup().get();
        assertTrue(activity.isFinishing());
        assertEquals(Activity.RESULT_CANCELED, shadowOf(activity).getResultCode());
    }

    @Test
    public void viewportKeepsItsWindowOnThePhotoUnlessMovingFreely() {
        PhotoViewport v = new PhotoViewport();
        // A 2000x1000 photo seen through a square 1000x1000 area: the default window covers the
        // middle half of the width (0.25 to 0.75) and the full height, in fractions of the photo.
        v.dimensions(2000, 1000, 1000, 1000);
        v.resetDefault(false);
        RectF w = v.window();
        assertEquals(0.25f, w.left, 1e-4f);
        assertEquals(0f, w.top, 1e-4f);
        assertEquals(1f, w.bottom, 1e-4f);
        // Without free movement the move and the zoom-out are clamped. The centre stops where the
        // window's right edge meets the photo (0.75), stays at 0.5 vertically because the window
        // already spans the height, and zoom cannot drop below 1.
        v.moveBy(1f, 1f);
        v.zoomBy(0.1f);
        assertEquals(0.75f, v.cx, 1e-4f);
        assertEquals(0.5f, v.cy, 1e-4f);
        assertEquals(1f, v.zoom, 1e-4f);
        // Free movement lets zoom fall to MIN_FREE_ZOOM and lets the centre reach the photo's
        // corner at 1, 1.
        v.setFreeMove(true);
        v.zoomBy(0.1f);
        v.moveBy(1f, 1f);
        assertEquals(PhotoViewport.MIN_FREE_ZOOM, v.zoom, 1e-4f);
        assertEquals(1f, v.cx, 1e-4f);
        assertEquals(1f, v.cy, 1e-4f);
        // The frame photo's window is square whatever the screen.
        v.dimensions(1000, 1000, 1000, 2000);
        v.resetDefault(true);
        assertEquals(v.window().width(), v.window().height(), 1e-4f);
    }

    @Test
    public void exportCropsTheWindowAndSizesTheOutput() throws Exception {
        // 200x100: left half red, right half blue.
        Bitmap photo = Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(photo);
        c.drawColor(Color.BLUE);
        // Clipping to the left 100 pixels before the second fill leaves the right half blue.
        c.clipRect(0, 0, 100, 100);
        c.drawColor(Color.RED);
        File raw = new File(ctx.getFilesDir(), "photo-test.png");
        try (FileOutputStream out = new FileOutputStream(raw)) {
            photo.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        PhotoViewport v = new PhotoViewport();
        // Same geometry at a tenth of the size: the default window spans photo pixels 50 to 150.
        // Output x 10 therefore maps to about 55 (red) and x 90 to about 145 (blue).
        v.dimensions(200, 100, 100, 100);
        v.resetDefault(false);
        Bitmap mid = PhotoCropActivity.export(raw, v, 100, 100, false);
        assertEquals(Color.RED, mid.getPixel(10, 50));
        assertEquals(Color.BLUE, mid.getPixel(90, 50));
        // A move far to the left is clamped so the window sits on the photo's left edge, pixels 0
        // to 100, which makes even x 90 red.
        v.moveBy(-1f, 0f);
        assertEquals(Color.RED, PhotoCropActivity.export(raw, v, 100, 100, false).getPixel(90, 50));
        // With the frame flag the output comes back square at 60x60, although 100 by 60 was asked
        // for.
        Bitmap frame = PhotoCropActivity.export(raw, v, 100, 60, true);
        assertEquals(60, frame.getWidth());
        assertEquals(60, frame.getHeight());
    }

    /**
     * Stages the current lock photo, or a fallback, into the session and opens the crop screen on
     * that staged file.
     */
    private PhotoCropActivity crop(String session, boolean fresh) {
        File staged = PhotoDraftStore.stageExistingOrFallback(ctx, session, LOCK);
        return Robolectric.buildActivity(PhotoCropActivity.class,
                PhotoCropActivity.intent(ctx, staged.getName(), LOCK, false, session, fresh))
                .setup().get();
    }

    /** Taps 完成 and waits for the save to finish the activity. */
    static void done(PhotoCropActivity activity) throws InterruptedException {
        find(activity.getWindow().getDecorView(), "完成").performClick();
        // Polls up to 1000 times at 10 ms, about 10 seconds. Each round idles the main looper so
        // the result the save posts back can finish the activity.
        for (int i = 0; i < 1000 && !activity.isFinishing(); i++) {
            Thread.sleep(10);
            ShadowLooper.idleMainLooper();
        }
        assertTrue(activity.isFinishing());
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals text, or null
     * when nothing matches. contentEquals compares against any CharSequence, such as a spanned
     * label.
     */
    static View find(View v, String text) {
        if (v instanceof TextView && text.contentEquals(((TextView) v).getText())) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View found = find(((ViewGroup) v).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }
}
