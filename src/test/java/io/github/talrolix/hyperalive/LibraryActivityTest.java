/*
 * Drives LibraryActivity under Robolectric and finds its text views by walking the decor view tree
 * with collect. With AliveWallpaperStandIn installed, it expects five labelled cards, and tapping
 * one starts EditorActivity with a scene number and the wallpaper's component. Without it, the
 * screen is expected to show a not-found notice. The remaining tests check the static
 * component-to-variant mapping, thumbnailFor, and that LastSet.preview returns the same thumbnail
 * a card shows.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class LibraryActivityTest {

    /**
     * Written as package/class; this form is both the "wp" extra the editor receives and the key
     * for variant and thumbnail lookups.
     */
    private static final String STEREO =
            "com.flyme.alivewallpaper/com.flyme.alivewallpaper.StereoWallpaperService";

    @Test
    public void listsTheAliveWallpapersAndOpensTheEditorOnOne() {
        // Installed before setupActivity. The second test skips this step and expects the
        // not-found notice instead.
        AliveWallpaperStandIn.install(RuntimeEnvironment.getApplication());
        LibraryActivity activity = Robolectric.setupActivity(LibraryActivity.class);
        List<TextView> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        List<String> shown = new ArrayList<>();
        for (TextView t : texts) shown.add(t.getText().toString());
        for (String label : new String[]{"星云", "气泡", "流光渐变", "动态视频", "立体景深"}) {
            assertTrue(shown.toString(), shown.contains(label));
        }

        // The label sits two levels below its card. The card's first child is the thumbnail image.
        ViewGroup card = (ViewGroup) texts.get(shown.indexOf("立体景深")).getParent().getParent();
        // The card shows the wallpaper's own thumbnail (270x480), not the 360x800 placeholder.
        ImageView thumb = (ImageView) card.getChildAt(0);
        assertEquals(270, thumb.getDrawable().getIntrinsicWidth());
        // The tap goes to the card itself, not the label.
        card.performClick();
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("io.github.talrolix.hyperalive.EditorActivity", started.getComponent().getClassName());
        // Scene 2 is the same value the main screen's home tile sends in MainActivityTest.
        assertEquals(2, started.getIntExtra("scene", -1));
        assertEquals(STEREO, started.getStringExtra("wp"));
    }

    @Test
    public void withoutTheAliveAppTheLibrarySaysSo() {
        // Nothing is installed here. Robolectric gives each test a fresh application, so the
        // install in the first test does not carry over.
        LibraryActivity activity = Robolectric.setupActivity(LibraryActivity.class);
        List<TextView> texts = new ArrayList<>();
        collect(activity.getWindow().getDecorView(), texts);
        boolean notice = false;
        // The flag becomes true as soon as any text view starts with the notice prefix.
        for (TextView t : texts) notice |= t.getText().toString().startsWith("未找到动态壁纸应用");
        assertTrue(notice);
    }

    @Test
    public void componentsMapToOneVariantPerRendererFamily() {
        Context ctx = RuntimeEnvironment.getApplication();
        String p = "com.flyme.alivewallpaper/com.flyme.alivewallpaper.";
        // Each renderer family has its own hundred, ending in 01: 101, 201, 301, 401 and 501.
        assertEquals(101, LibraryActivity.variantFor(ctx, p + "CosmicWallpaperService"));
        assertEquals(201, LibraryActivity.variantFor(ctx, p + "BubbleWallpaperService"));
        assertEquals(301, LibraryActivity.variantFor(ctx, p + "GradientWallpaperService"));
        assertEquals(401, LibraryActivity.variantFor(ctx, p + "VideoWallpaperService"));
        assertEquals(501, LibraryActivity.variantFor(ctx, STEREO));
        // Unknown classes, other packages and malformed components show the thumbnail instead.
        assertEquals(0, LibraryActivity.variantFor(ctx, p + "PlainService"));
        // The class name alone does not count: the same StereoWallpaperService class in another
        // package maps to 0.
        assertEquals(0, LibraryActivity.variantFor(ctx, "other.pkg/other.pkg.StereoWallpaperService"));
        // A string without a "/" gives 0 rather than an exception.
        assertEquals(0, LibraryActivity.variantFor(ctx, "no-slash"));
        // Without an install, thumbnailFor finds nothing and returns null.
        assertNull(LibraryActivity.thumbnailFor(ctx, STEREO));
    }

    @Test
    public void dynamicHomeScreenPreviewIsTheWallpapersThumbnail() {
        Context ctx = RuntimeEnvironment.getApplication();
        AliveWallpaperStandIn.install(ctx);
        LastSet.save(ctx, LastSet.KIND_DYNAMIC, STEREO);
        // Screen index 2 with a saved dynamic wallpaper gives a bitmap 270 wide, the same
        // thumbnail the library card shows.
        Bitmap home = LastSet.preview(ctx, 2);
        assertNotNull(home);
        assertEquals(270, home.getWidth());
    }

    /**
     * Pre-order, depth-first walk, so texts are listed in view-tree order and indexOf finds the
     * first matching label.
     */
    private static void collect(View v, List<TextView> out) {
        if (v instanceof TextView) out.add((TextView) v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collect(((ViewGroup) v).getChildAt(i), out);
        }
    }
}
