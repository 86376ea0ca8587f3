package com.android.systemui.biometrics;

import android.content.Context;

/** Stand-in of SystemUI's under-display fingerprint controller: shows and hides its icon. */
public class UdfpsController {
    private final Context mContext;
    public boolean showing;

    public UdfpsController(Context context) {
        mContext = context;
    }

    private void showUdfpsOverlay(Object overlay) {
        showing = true;
    }

    private void hideUdfpsOverlay() {
        showing = false;
    }
}
