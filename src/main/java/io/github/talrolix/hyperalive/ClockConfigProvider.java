package io.github.talrolix.hyperalive;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;

/**
 * Serves the saved clock configs to the host processes (SystemUI, the AOD app), which read them
 * through {@link ClockSettings#get} with {@code call("getConfig")}.
 */
public final class ClockConfigProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
        return true;
    }

    /**
     * "getConfig" gives the shared keys (copied from the AOD config, as storage does), the aod_
     * and lock_ keys, and the AOD visual style; any other method gives null.
     */
    @Override
    public Bundle call(String method, String arg, Bundle extras) {
        if (!"getConfig".equals(method)) return null;
        Context context = getContext();
        ClockSettings.Config aod = ClockSettings.getAodDirect(context);
        ClockSettings.Config lock = ClockSettings.getLockDirect(context);
        Bundle out = new Bundle();
        put(out, "", aod);
        put(out, "aod_", aod);
        put(out, "lock_", lock);
        out.putInt("aod_style", AodStyleSettings.getStyle(context));
        return out;
    }

    private static void put(Bundle out, String prefix, ClockSettings.Config config) {
        out.putBoolean(prefix + ClockSettings.KEY_CLOCK_ENABLED, config.enabled);
        out.putInt(prefix + ClockSettings.KEY_STYLE, config.style);
        out.putInt(prefix + ClockSettings.KEY_COLOR, config.color);
        out.putFloat(prefix + ClockSettings.KEY_SCALE, config.scale);
        out.putInt(prefix + ClockSettings.KEY_WEIGHT, config.weight);
        out.putInt(prefix + ClockSettings.KEY_OFFSET_Y, config.offsetY);
        out.putBoolean(prefix + ClockSettings.KEY_SHOW_LUNAR, config.showLunar);
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs,
                        String sortOrder) {
        // This provider answers call() only; there are no rows to query.
        return null;
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
