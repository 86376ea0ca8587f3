package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.Uri;

import com.miui.keyguard.editor.data.bean.WallpaperInfo;
import com.miui.keyguard.editor.edit.EditFragment;
import com.miui.keyguard.editor.edit.base.BaseTemplateView;

import de.robv.android.xposed.XposedBridge;
import de.robv.android.xposed.callbacks.XC_LoadPackage;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;

/** The preview provider as the system editors call it, and the theme manager's preview hook. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperPreviewProviderTest {
    /**
     * Every provider read in this class opens this URI.
     */
    private static final Uri LOCK = Uri.parse("content://" + WallpaperPreviewProvider.AUTHORITY + "/lock");
    /**
     * Static so it outlives the per-test instances JUnit creates: the theme manager hooks are
     * installed at most once per JVM run, not once per test.
     */
    private static boolean sThemeManagerHooked;
    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        // Reset comes before the service is installed so every test starts from the same device
        // state.
        Device.reset();
        SystemStandIn.installWallpaperService(ctx);
        // A 400x800 photo of one colour, 0xFFCC5500, lets the preview test check both its halved
        // width (200) and the colour of any pixel.
        Bitmap photo = Bitmap.createBitmap(400, 800, Bitmap.Config.ARGB_8888);
        photo.eraseColor(0xFFCC5500);
        PhotoStore.save(ctx, photo, "lock_photo.png");
    }

    @After
    public void tearDown() {
        SystemStandIn.removeWallpaperService();
    }

    /**
     * which is a bitmask of WallpaperManager.FLAG_SYSTEM and FLAG_LOCK; the component is the given
     * service class of this app.
     */
    private void setWallpaper(Class<?> service, int which) throws Exception {
        WallpaperManager.getInstance(ctx).setWallpaperComponentWithFlags(new ComponentName(ctx, service), which);
    }

    @Test
    public void theAodAppGetsTheLockPhoto() throws Exception {
        // Both slots hold this app's wallpaper and the caller is the AOD app, so the stream must
        // equal the saved PNG file byte for byte, not a re-encoded bitmap.
        setWallpaper(QihangWallpaper.class, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
        SystemStandIn.systemEditorCalls(ctx, "com.miui.aod");
        try (InputStream in = ctx.getContentResolver().openInputStream(LOCK)) {
            assertArrayEquals(Files.readAllBytes(PhotoStore.file(ctx, "lock_photo.png").toPath()), in.readAllBytes());
        }
    }

    @Test
    public void otherCallersAndSlotsHeldByAnotherWallpaperAreRefused() throws Exception {
        setWallpaper(QihangWallpaper.class, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
        // An unknown package is refused with SecurityException even though this app's wallpaper
        // holds the lock slot.
        SystemStandIn.systemEditorCalls(ctx, "com.example.viewer");
        assertRefused(SecurityException.class);
        // An app that only takes the AOD app's name is not a system app.
        SystemStandIn.systemEditorCalls(ctx, "com.miui.aod");
        // Clearing every application flag, FLAG_SYSTEM among them, keeps the package name but
        // takes away its system status.
        shadowOf(ctx.getPackageManager()).getInternalMutablePackageInfo("com.miui.aod").applicationInfo.flags = 0;
        assertRefused(SecurityException.class);

        // The home wallpaper service only: the lock slot is not this app's.
        SystemStandIn.systemEditorCalls(ctx, "com.miui.aod");
        setWallpaper(QihangHomeWallpaper.class, WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK);
        // Here the refusal is FileNotFoundException, not SecurityException, which tells a slot
        // refusal apart from a caller refusal.
        assertRefused(FileNotFoundException.class);
    }

    /**
     * fail throws an AssertionError, which the catch of Exception does not swallow; a caught
     * exception must be exactly the expected class, so a subclass also fails.
     */
    private void assertRefused(Class<? extends Exception> expected) throws Exception {
        try (InputStream in = ctx.getContentResolver().openInputStream(LOCK)) {
            fail("served " + in);
        } catch (Exception e) {
            assertEquals(expected, e.getClass());
        }
    }

    @Test
    public void themeManagerPreviewShowsTheProvidersPhotoInTheSlotItOwns() throws Throwable {
        // handleLoadPackage with the theme manager's package and process name installs its hooks,
        // using the test class loader so they land on the classes this test calls.
        if (!sThemeManagerHooked) {
            XC_LoadPackage.LoadPackageParam p = new XC_LoadPackage.LoadPackageParam();
            p.packageName = "com.android.thememanager";
            p.processName = "com.android.thememanager";
            p.classLoader = getClass().getClassLoader();
            new XposedInit().handleLoadPackage(p);
            sThemeManagerHooked = true;
        }
        // Only the lock slot holds this app's wallpaper, so one call per slot shows both outcomes.
        setWallpaper(QihangWallpaper.class, WallpaperManager.FLAG_LOCK);
        SystemStandIn.systemEditorCalls(ctx, "com.android.thememanager");
        // createWallpaperLayer is called through XposedBridge.invoke so the installed hooks run
        // around it, as when the editor calls it.
        Method create = BaseTemplateView.class.getDeclaredMethod("createWallpaperLayer", Context.class,
                WallpaperInfo.class, boolean.class, EditFragment.class, String.class);

        WallpaperInfo lock = new WallpaperInfo("LOCK");
        XposedBridge.invoke(create, new BaseTemplateView(), ctx, lock, false, new EditFragment(), "card");
        // A card gets the photo at half size.
        assertEquals(200, lock.currentWallpaper.getWidth());
        // Pixel (100, 100) lies inside the 200-pixel-wide result and keeps the photo's orange.
        assertEquals(0xFFCC5500, lock.currentWallpaper.getPixel(100, 100));

        // The home slot keeps the system's wallpaper: the host's own layer is left alone.
        WallpaperInfo home = new WallpaperInfo("HOME");
        XposedBridge.invoke(create, new BaseTemplateView(), ctx, home, false, new EditFragment(), "card");
        // Null means no bitmap was set for the slot this app does not own.
        assertNull(home.currentWallpaper);
    }
}
