/*
 * Plain JUnit checks of StereoMotion, the gyroscope-driven view shift. turn feeds one gyroscope
 * sample and one advance per 16 ms frame, with timestamps in nanoseconds. The tests check that the
 * shift grows in x only and eases back to exactly zero once samples stop. They also check that the
 * AOD policy blocks it until configure allows it, and how sensitivity maps to gain.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StereoMotionTest {
    /**
     * Nanoseconds per millisecond, the unit of the sample and frame timestamps.
     */
    private static final long MS = 1_000_000L;

    /** Feeds a turn about the y axis at 1 rad/s, one gyroscope sample and one frame every 16 ms. */
    private static void turn(StereoMotion motion, long from, long until) {
        // Inclusive end: 0 to 300 ms gives 19 frames at 0, 16, ..., 288 ms.
        for (long t = from; t <= until; t += 16 * MS) {
            motion.gyroscope(0f, 1f, 0f, t);
            motion.advance(t, .016f);
        }
    }

    @Test
    public void gyroscopeShiftsTheViewThenItEasesBack() {
        StereoMotion motion = new StereoMotion(TransitionPolicy.LOCK);
        turn(motion, 0, 300 * MS);
        assertTrue(motion.active());
        float shift = motion.shiftX();
        assertTrue("shift " + shift, shift > .01f && shift <= .04f);
        assertEquals(0f, motion.shiftY(), 1e-6f);
        // No more samples: rates go stale after 0.25 s, and 0.75 s of rest later the view returns.
        for (long t = 316 * MS; t < 6_000 * MS; t += 16 * MS) motion.advance(t, .016f);
        // A delta of 0 requires the view to be exactly back, and motion must report itself
        // inactive.
        assertEquals(0f, motion.shiftX(), 0f);
        assertFalse(motion.active());
    }

    @Test
    public void gyroscopeIsIgnoredInAodUnlessAllowed() {
        StereoMotion motion = new StereoMotion(TransitionPolicy.AOD);
        // The second argument disallows the gyroscope in AOD, so a full turn leaves a shift of 0;
        // allowing it lets the next turn move the view.
        motion.configure(0, false);
        turn(motion, 0, 300 * MS);
        assertEquals(0f, motion.shiftX(), 0f);
        motion.configure(0, true);
        turn(motion, 400 * MS, 700 * MS);
        assertTrue(motion.shiftX() > 0f);
    }

    @Test
    public void sensitivityMapsToItsGain() {
        // Sample points: -50 gives 0.1, 0 gives 1, 25 gives about 1.4142 (the square root of 2)
        // and 90 gives 2.
        assertEquals(.1f, StereoMotion.multiplier(-50), 1e-6f);
        assertEquals(1f, StereoMotion.multiplier(0), 0f);
        assertEquals(2f, StereoMotion.multiplier(90), 0f);
        assertEquals(1.4142f, StereoMotion.multiplier(25), 1e-4f);
    }
}
