/*
 * Stores and reads an always-on-display style as one of three int codes, with an in-memory cache
 * in front of SharedPreferences. Reads try the context returned by DirectBootContext first, then
 * fall back to the given context. Writes commit the style to two preference files in both contexts
 * before the cache is updated. After a successful strict write, a broadcast carrying the style is
 * sent and each registered listener is run, with failures from either ignored.
 */
package io.github.talrolix.hyperalive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.concurrent.CopyOnWriteArrayList;

public final class AodStyleSettings {
    public static final String PREF_NAME = "qihang_aod_style";
    public static final String KEY_STYLE = "aod_style";
    public static final String ACTION_STYLE_CHANGED = "io.github.talrolix.hyperalive.AOD_STYLE_CHANGED";

    public static final int STYLE_SET_SAIL = 0;
    public static final int STYLE_LEAVE_LIGHT = 1;
    public static final int STYLE_MOON = 2;

    /**
     * The value -1 marks the cache as empty. Any value other than the three codes makes getStyle
     * read preferences again.
     */
    private static volatile int sCachedStyle = -1;

    /**
     * A copy-on-write list lets setStyleStrict iterate while other threads add or remove
     * listeners.
     */
    private static final CopyOnWriteArrayList<Runnable> sListeners = new CopyOnWriteArrayList<>();

    private AodStyleSettings() {}

    static void addListener(Runnable listener) {
        // Duplicates are skipped, so a registered listener runs once per change.
        if (listener != null && !sListeners.contains(listener)) {
            sListeners.add(listener);
        }
    }

    static void removeListener(Runnable listener) {
        if (listener != null) {
            sListeners.remove(listener);
        }
    }

    static Context getSafeContext(Context context) {
        return DirectBootContext.get(context);
    }

    /**
     * Any unknown code, including the empty-cache -1, maps to STYLE_SET_SAIL; for example, 5
     * becomes 0.
     */
    private static int normalizeStyle(int style) {
        if (style == STYLE_LEAVE_LIGHT) {
            return STYLE_LEAVE_LIGHT;
        }
        if (style == STYLE_MOON) {
            return STYLE_MOON;
        }
        return STYLE_SET_SAIL;
    }

    public static void updateCachedStyle(int style) {
        sCachedStyle = normalizeStyle(style);
    }

    static void resetCache() {
        sCachedStyle = -1;
    }

    public static int getStyle(Context context) {
        // The volatile field is read once, so the check and the return see the same value.
        int cached = sCachedStyle;
        if (cached == STYLE_SET_SAIL || cached == STYLE_LEAVE_LIGHT || cached == STYLE_MOON) {
            return cached;
        }
        if (context == null) {
            return STYLE_SET_SAIL;
        }
        try {
            Context safeCtx = getSafeContext(context);
            if (safeCtx != null) {
                SharedPreferences directPrefs = safeCtx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                // Only a stored key counts here. Without it, the code falls through to the given
                // context's preferences instead of caching the default.
                if (directPrefs.contains(KEY_STYLE)) {
                    return sCachedStyle = normalizeStyle(directPrefs.getInt(KEY_STYLE, STYLE_SET_SAIL));
                }
            }
        } catch (Throwable ignored) {
        }
        try {
            // Here a missing key yields STYLE_SET_SAIL, and that value is cached.
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            return sCachedStyle = normalizeStyle(prefs.getInt(KEY_STYLE, STYLE_SET_SAIL));
        } catch (Throwable ignored) {
        }
        // This line is reached only when reading through the given context throws. Nothing is
        // cached, so the next call tries again.
        return STYLE_SET_SAIL;
    }

    public static void setStyle(Context context, int style) {
        setStyleStrict(context, style);
    }

    static boolean setStyleLocalStrict(Context context, int style) {
        int normalizedStyle = normalizeStyle(style);
        if (context == null) {
            return false;
        }
        boolean safeCtxAccessible = false;
        try {
            Context safeCtx = getSafeContext(context);
            // When the safe context is the same object as context, its writes would repeat the
            // local writes below, so it is treated as accessible.
            if (safeCtx != null && safeCtx != context) {
                safeCtxAccessible = safeCtx.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                        .edit()
                        .putInt(KEY_STYLE, normalizedStyle)
                        .commit();
                // The style is also mirrored under the same key into the qihang_clock preference
                // file.
                boolean clockCommitted = safeCtx.getSharedPreferences("qihang_clock", Context.MODE_PRIVATE)
                        .edit()
                        .putInt(KEY_STYLE, normalizedStyle)
                        .commit();
                safeCtxAccessible = safeCtxAccessible && clockCommitted;
            } else {
                safeCtxAccessible = true;
            }
        } catch (Throwable ignored) {
            safeCtxAccessible = false;
        }
        boolean localCommitted = false;
        try {
            boolean styleCommitted = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_STYLE, normalizedStyle)
                    .commit();
            boolean clockCommitted = context.getSharedPreferences("qihang_clock", Context.MODE_PRIVATE)
                    .edit()
                    .putInt(KEY_STYLE, normalizedStyle)
                    .commit();
            localCommitted = styleCommitted && clockCommitted;
        } catch (Throwable ignored) {
            localCommitted = false;
        }
        // The cache changes only when every commit succeeded. A partial failure can leave some
        // files written while still returning false.
        if (!localCommitted || !safeCtxAccessible) {
            return false;
        }
        sCachedStyle = normalizedStyle;
        return true;
    }

    static boolean setStyleStrict(Context context, int style) {
        if (!setStyleLocalStrict(context, style)) {
            return false;
        }
        // The style is normalized again because setStyleLocalStrict returns only a success flag.
        int normalizedStyle = normalizeStyle(style);
        try {
            Intent intent = new Intent(ACTION_STYLE_CHANGED);
            intent.putExtra(KEY_STYLE, normalizedStyle);
            intent.addFlags(android.content.Intent.FLAG_ACTIVITY_NEW_TASK);
            context.sendBroadcast(intent);
        } catch (Throwable ignored) {
        }
        // Listeners run on the caller's thread after the broadcast, and one that throws does not
        // stop the rest.
        for (Runnable listener : sListeners) {
            try {
                listener.run();
            } catch (Throwable ignored) {
            }
        }
        return true;
    }
}
