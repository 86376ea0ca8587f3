package com.android.systemui.statusbar.phone;

/** Stand-in of SystemUI's scrim controller (SystemUI is not here): only the state change hooked. */
public class ScrimController {
    public ScrimState state = ScrimState.UNINITIALIZED;

    public void transitionTo(ScrimState next) {
        state = next;
    }
}
