/*
 * Drives Motion between the AOD, LOCK and HOME modes using nanosecond timestamps passed to
 * setMode, advance, continueTo and seekTransition. The tests cover continuing a running transition
 * on the same timeline, seeking to a point that matches playing it, taking the short way round a
 * wrapped rotation angle, and reversing from the current values rather than the targets.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MotionTest {
    /**
     * MS is one millisecond in nanoseconds, so T0 and T1 are 1 s and 2 s.
     */
    private static final long MS = 1_000_000L, T0 = 1_000 * MS, T1 = 2_000 * MS;

    /**
     * Settles in AOD without animation at T0, then starts an animated switch to LOCK at T1.
     */
    private static Motion fromAodToLock() {
        Motion motion = new Motion(1080, 2400);
        motion.setMode(Motion.AOD, false, T0);
        motion.advance(T0);
        motion.setMode(Motion.LOCK, true, T1);
        return motion;
    }

    @Test
    public void aodThenLockThenHomeTakesOverTheRunningSpread() {
        Motion motion = new Motion(1080, 2400);
        motion.setMode(Motion.AOD, false, T0);
        motion.advance(T0);
        assertFalse(motion.animating());
        // The AOD circle of LivePreview.aod: radius 132 of 600 and centre at about 0.33 of the height.
        assertEquals(132f, motion.photoMatrix[0] * 600 / 2, .5f);
        assertEquals(.335f, (1 - motion.photoMatrix[13]) / 2, 1e-4f);

        motion.setMode(Motion.LOCK, true, T1);
        assertEquals(Motion.LOCK, motion.mode);
        assertTrue(motion.animating());
        motion.advance(T1 + 400 * MS);
        // 400 ms after T1, the transition reports 400 ms elapsed.
        assertEquals(400, motion.transitionElapsedMs(T1 + 400 * MS));

        motion.continueTo(Motion.HOME, T1 + 500 * MS);
        assertEquals(Motion.HOME, motion.mode);
        // Same timeline: the spread keeps playing from the AOD start rather than starting over.
        assertEquals(600, motion.transitionElapsedMs(T1 + 600 * MS));
        assertEquals(0, motion.lastTransition());
        motion.advance(T1 + 1200 * MS);
        assertFalse(motion.animating());
        // Once finished, elapsed is −1 and HOME rests at homeRatio 1 and scale 1.24.
        assertEquals(-1, motion.transitionElapsedMs(T1 + 1200 * MS));
        assertEquals(1f, motion.homeRatio(), 0f);
        assertEquals(1.24f, motion.scale(), 0f);
    }

    @Test
    public void seekTransitionLandsWherePlayingItForThatLongDoes() {
        Motion played = fromAodToLock();
        played.advance(T1 + 400 * MS);
        Motion sought = new Motion(1080, 2400);
        // 400 ms into AOD→LOCK, sought at an unrelated 5 s timestamp, must match the played motion
        // on every checked value.
        sought.seekTransition(Motion.AOD, Motion.LOCK, 400, 5_000 * MS);
        assertEquals(Motion.LOCK, sought.mode);
        assertTrue(sought.animating());
        assertEquals(400, sought.transitionElapsedMs(5_000 * MS));
        assertEquals(played.scale(), sought.scale(), 0f);
        assertEquals(played.blur(), sought.blur(), 0f);
        assertEquals(played.translateY(), sought.translateY(), 0f);
        assertEquals(played.frameMicros(), sought.frameMicros());
    }

    @Test
    public void lockToAodTurnedBackToLockTakesTheShortWayRound() {
        Motion motion = new Motion(1080, 2400);
        motion.setMode(Motion.AOD, true, T0);
        // Steps every 16 ms for 600 ms, as frames would.
        for (long t = T0; t <= T0 + 600 * MS; t += 16 * MS) motion.advance(t);
        // The AOD rotation has turned the photo a few degrees past -360, which wraps to just below 0.
        assertTrue(String.valueOf(motion.photoAngle()), motion.photoAngle() < 0f && motion.photoAngle() > -30f);
        motion.continueTo(Motion.LOCK, T0 + 600 * MS);
        motion.advance(T0 + 800 * MS);
        // From just below 0, the angle continues downward past −350 instead of turning back up
        // through 0.
        assertTrue(String.valueOf(motion.photoAngle()), motion.photoAngle() < -350f);
    }

    @Test
    public void continueToBackToAodStartsFromTheLiveValues() {
        Motion motion = fromAodToLock();
        motion.advance(T1 + 400 * MS);
        float scale = motion.scale();
        // Reversing at the same instant keeps the current scale and restarts elapsed at 0.
        motion.continueTo(Motion.AOD, T1 + 400 * MS);
        assertEquals(scale, motion.scale(), 0f);
        assertEquals(1, motion.lastTransition());
        assertEquals(0, motion.transitionElapsedMs(T1 + 400 * MS));
        motion.advance(T1 + 1400 * MS);
        assertFalse(motion.animating());
        // A second later the motion has stopped at AOD_SCALE.
        assertEquals(Motion.AOD_SCALE, motion.scale(), 0f);
    }
}
