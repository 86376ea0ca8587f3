package com.android.systemui.statusbar.phone;

/** Stand-in of SystemUI's scrim states (SystemUI is not here): the ones the tests step through. */
public enum ScrimState {
    UNINITIALIZED, KEYGUARD, AOD, PULSING, UNLOCKED
}
