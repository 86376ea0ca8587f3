/*
 * Maps a context to its device-protected storage context, returning the input unchanged if it
 * already is one, if creation fails or gives null, or if the override disables it.
 */
package io.github.talrolix.hyperalive;

import android.content.Context;

final class DirectBootContext {
    private DirectBootContext() {
    }

    static Context get(Context context) {
        if (context == null) return null;
        Boolean forceDe = sForceDeForTest;
        // A null override defaults to using device-protected storage.
        boolean useDe = forceDe != null ? forceDe : true;
        if (!useDe) return context;
        try {
            if (context.isDeviceProtectedStorage()) return context;
            Context deContext = context.createDeviceProtectedStorageContext();
            return deContext != null ? deContext : context;
        } catch (Throwable ignored) {
            return context;
        }
    }

    static volatile Boolean sForceDeForTest = null;
}
