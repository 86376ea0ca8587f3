/*
 * Remembers the last home-screen source, a kind constant plus a component string, in one
 * preferences file. It writes that file both in the context returned by DirectBootContext.get and
 * in the given context. Reads prefer the first copy when it holds the key and otherwise fall back
 * to the second. KIND_FOLLOW and the empty string are the defaults when nothing is stored or a
 * step throws. preview turns the stored choice into a bitmap for one display target.
 */
package io.github.talrolix.hyperalive;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.util.Log;

final class LastSet {
    private static final String PREFS = "qihang_last";
    private static final String KEY_KIND = "home_kind";
    private static final String KEY_COMPONENT = "home_component";

    static final int KIND_DYNAMIC = 0, KIND_FOLLOW = 1, KIND_PHOTO = 2;

    private LastSet() {}

    static Context getSafeContext(Context context) {
        return DirectBootContext.get(context);
    }

    /**
     * Same as saveStrict, but the result showing whether both writes committed is dropped.
     */
    static void save(Context context, int kind, String component) {
        saveStrict(context, kind, component);
    }

    static boolean saveStrict(Context context, int kind, String component) {
        if (context == null) return false;
        // A null component is stored as the empty string, but the log line below prints the
        // original value.
        String safeComponent = component == null ? "" : component;
        boolean deCommitted = false, ceCommitted = false;
        try {
            Context deviceContext = getSafeContext(context);
            // When there is no separate context, or it is the same object as context, the second
            // write alone covers storage, so this side counts as committed.
            deCommitted = deviceContext == null || deviceContext == context || deviceContext
                    .getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt(KEY_KIND, kind).putString(KEY_COMPONENT, safeComponent).commit();
        } catch (Throwable ignored) {
        }
        try {
            ceCommitted = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
                    .putInt(KEY_KIND, kind).putString(KEY_COMPONENT, safeComponent).commit();
        } catch (Throwable ignored) {
        }
        // True only if both writes commit; any exception leaves its flag false.
        if (deCommitted && ceCommitted) {
            Log.i("QihangAod", "记住最后一次设置：桌面来源=" + kind + " 组件=" + component);
            return true;
        }
        return false;
    }

    static int kind(Context context) {
        if (context == null) return KIND_FOLLOW;
        try {
            Context deviceContext = getSafeContext(context);
            if (deviceContext != null) {
                SharedPreferences prefs = deviceContext
                        .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                // contains is checked so that a missing key falls through to the ordinary
                // preferences instead of returning the default early.
                if (prefs.contains(KEY_KIND)) return prefs.getInt(KEY_KIND, KIND_FOLLOW);
            }
        } catch (Throwable ignored) {
        }
        try {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getInt(KEY_KIND, KIND_FOLLOW);
        } catch (Throwable ignored) {
            return KIND_FOLLOW;
        }
    }

    static boolean isHomeDistinct(Context context) {
        // The photo kind alone is not enough; home_photo.png must also exist in PhotoStore.
        return kind(context) == KIND_PHOTO && PhotoStore.has(context, "home_photo.png");
    }

    static String component(Context context) {
        if (context == null) return "";
        try {
            Context deviceContext = getSafeContext(context);
            if (deviceContext != null) {
                SharedPreferences prefs = deviceContext
                        .getSharedPreferences(PREFS, Context.MODE_PRIVATE);
                if (prefs.contains(KEY_COMPONENT)) return prefs.getString(KEY_COMPONENT, "");
            }
        } catch (Throwable ignored) {
        }
        try {
            return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
                    .getString(KEY_COMPONENT, "");
        } catch (Throwable ignored) {
            return "";
        }
    }

    static Bitmap preview(Context context, int target) {
        // A dynamic choice first tries the thumbnail of the saved component; if that gives null,
        // the target rules below still apply.
        if (kind(context) == KIND_DYNAMIC) {
            String component = component(context);
            Bitmap live = LivePreview.toBitmap(
                    LibraryActivity.thumbnailFor(context, component));
            if (live != null) return live;
        }
        // target 0: always-on display, 1: lock screen, otherwise home screen
        if (target == 0) return LivePreview.aod(context);
        if (target == 1) return PhotoStore.load(context, "lock_photo.png");
        // For the home screen, the photo kind shows home_photo.png; any other stored kind,
        // including an unknown int, falls back to the lock photo.
        switch (kind(context)) {
            case KIND_PHOTO:
                return PhotoStore.load(context, "home_photo.png");
            default:
                return PhotoStore.load(context, "lock_photo.png");
        }
    }
}
