/*
 * Sums only the time between back-to-back advance calls; pause or restart makes the next call add
 * nothing, and the total is returned divided by one million.
 */
package io.github.talrolix.hyperalive;

final class WallpaperTransitionTime {
    private long last = -1L;
    private long elapsed;

    void restart() {
        elapsed = 0;
        last = -1L;
    }

    void pause() {
        last = -1L;
    }

    float advance(long now) {
        if (last >= 0L) elapsed += Math.max(0L, now - last);
        last = now;
        return elapsed / 1_000_000f;
    }
}
