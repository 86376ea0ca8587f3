/*
 * A Robolectric test that saves an AOD clock config, a lock clock config and an AOD style locally.
 * It then calls the provider's "getConfig" method through the content resolver and checks each
 * value in the returned bundle. AOD fields come back under "aod_clock_*" keys (except
 * "clock_enabled"), lock fields under "lock_clock_*", and the style under "aod_style".
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.net.Uri;
import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ClockConfigProviderTest {

    @Test
    public void getConfigReturnsTheSavedConfigs() {
        Context app = RuntimeEnvironment.getApplication();
        ClockSettings.Config aod = new ClockSettings.Config();
        aod.enabled = true;
        aod.style = 3;
        aod.color = 0xFF60A5FA;
        aod.scale = 1.25f;
        ClockSettings.Config lock = new ClockSettings.Config();
        lock.weight = 700;
        lock.offsetY = -12;
        lock.showLunar = true;
        // Both configs and the style are saved before the call, so the provider must read them
        // back from storage rather than from the objects here.
        ClockSettings.saveLocal(app, aod, lock);
        AodStyleSettings.setStyle(app, AodStyleSettings.STYLE_LEAVE_LIGHT);

        Bundle b = app.getContentResolver().call(Uri.parse(ClockSettings.PROVIDER_URI), "getConfig", null, null);
        // The AOD config's `enabled` flag comes back under the unprefixed key "clock_enabled".
        assertTrue(b.getBoolean("clock_enabled"));
        assertEquals(3, b.getInt("aod_clock_style"));
        assertEquals(0xFF60A5FA, b.getInt("aod_clock_color"));
        assertEquals(1.25f, b.getFloat("aod_clock_scale"), 0f);
        // `lock.enabled` was never set, so this expects the `Config` default to be off.
        assertFalse(b.getBoolean("lock_clock_enabled"));
        assertEquals(700, b.getInt("lock_clock_weight"));
        assertEquals(-12, b.getInt("lock_clock_offset_y"));
        assertTrue(b.getBoolean("lock_clock_show_lunar"));
        assertEquals(AodStyleSettings.STYLE_LEAVE_LIGHT, b.getInt("aod_style"));
    }
}
