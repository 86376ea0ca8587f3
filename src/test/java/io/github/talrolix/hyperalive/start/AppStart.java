package io.github.talrolix.hyperalive.start;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import io.github.talrolix.hyperalive.AliveWallpaperStandIn;
import io.github.talrolix.hyperalive.Device;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

/**
 * Start of the app. On a device the launcher starts MainActivity (ACTION_MAIN, CATEGORY_LAUNCHER);
 * here Robolectric is Android (native graphics) with the device behind the su stand-in and the
 * dynamic-wallpaper app's stand-in installed. This example does the launcher's part for the
 * activity named by -Dactivity (MainActivity by default; EditorActivity takes -Dscene 0 息屏,
 * 1 锁屏, 2 桌面), lets the screen run for 1500 ms, prints the texts on it and writes it to
 * target/start-&lt;activity&gt;.png.
 *
 * mvn -q test -Dtest=AppStart -Dactivity=EditorActivity -Dscene=0
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h800dp-xhdpi")
public class AppStart {
    @Test
    public void run() throws Exception {
        Device.reset();
        AliveWallpaperStandIn.install(RuntimeEnvironment.getApplication());
        String name = System.getProperty("activity", "MainActivity");
        Class<? extends Activity> cls = Class.forName("io.github.talrolix.hyperalive." + name)
                .asSubclass(Activity.class);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), cls);
        if (name.equals("MainActivity")) {
            intent.setAction(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        } else if (name.equals("EditorActivity")) {
            intent.putExtra("scene", Integer.getInteger("scene", 1));
        }
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        // The probe and loaders run on their own threads: the main looper takes their results.
        for (int i = 0; i < 15; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        }

        View decor = activity.getWindow().getDecorView();
        printTexts(decor);
        Bitmap shot = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        // A TextureView without a frame shows what lies under it, as on a device before its first
        // frame; the software canvas here would erase that, so textures are left out of the shot.
        List<View> textures = new ArrayList<>();
        collectTextures(decor, textures);
        for (View t : textures) t.setVisibility(View.INVISIBLE);
        decor.draw(new Canvas(shot));
        for (View t : textures) t.setVisibility(View.VISIBLE);
        File png = new File("target/start-" + name + ".png");
        try (OutputStream out = new FileOutputStream(png)) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println(name + " screen " + shot.getWidth() + "x" + shot.getHeight() + " -> " + png);
    }

    private static void collectTextures(View v, List<View> out) {
        if (v instanceof TextureView && v.getVisibility() == View.VISIBLE) out.add(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) collectTextures(((ViewGroup) v).getChildAt(i), out);
        }
    }

    private static void printTexts(View v) {
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println(v.getClass().getSimpleName() + ": " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) printTexts(((ViewGroup) v).getChildAt(i));
        }
    }
}
