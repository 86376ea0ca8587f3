/*
 * Exercises WallpaperRenderer.create's choice of renderer by variant number, the stereo renderer's
 * range check and the gradient motion clock. Each renderer is built from the app's assets at
 * 1080x2400, driven through a state change, an advance and a render, then closed, so the tests
 * check choice, control flow and timing rather than pixels.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.res.AssetManager;

import java.io.IOException;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

/**
 * Robolectric's GLES calls are shadowed or no-ops, so the renderers run their control flow and
 * draw nothing. Native graphics decode the stereo art for real (legacy graphics cannot read webp).
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WallpaperRendererTest {
    private final AssetManager assets = RuntimeEnvironment.getApplication().getAssets();

    @Test
    public void createPicksTheRendererOfEachVariantRange() throws IOException {
        // Each variant pairs with the renderer at the same index: 401 and 403 give the Flyme video
        // renderer, 501 to 503 stereo, 201 and 205 bubbles, 301 and 303 gradients; 400, 504, 206
        // and 0 sit outside those ranges and get the cosmic renderer.
        int[] variants = {401, 403, 501, 502, 503, 201, 205, 301, 303, 400, 504, 206, 0};
        Class<?>[] expected = {FlymeVideoRenderer.class, FlymeVideoRenderer.class,
                StereoRenderer.class, StereoRenderer.class, StereoRenderer.class, BubbleRenderer.class, BubbleRenderer.class,
                GradientRenderer.class, GradientRenderer.class, CosmicRenderer.class,
                CosmicRenderer.class, CosmicRenderer.class, CosmicRenderer.class};
        for (int i = 0; i < variants.length; i++) {
            WallpaperRenderer renderer = WallpaperRenderer.create(assets, variants[i], true, 1080, 2400,
                    TransitionPolicy.LOCK, false);
            assertEquals("variant " + variants[i], expected[i], renderer.getClass());
            // Changing to HOME, advancing one second and rendering runs each renderer's frame path
            // once before close, not just its constructor.
            renderer.motion().change(TransitionPolicy.HOME, true);
            renderer.motion().advance(1_000_000_000L, 0f);
            renderer.render();
            renderer.close();
        }
    }

    @Test
    public void stereoRefusesAVariantOutsideItsRange() {
        // 500 and 504 lie one step either side of the stereo range 501 to 503; close runs only if
        // construction succeeds, and fail then ends the test.
        for (int variant : new int[]{500, 504}) {
            try {
                new StereoRenderer(assets, variant, false, 1080, 2400, TransitionPolicy.LOCK).close();
                fail("variant " + variant);
            } catch (IOException expected) {
                assertEquals("Unknown Stereo variant: " + variant, expected.getMessage());
            }
        }
    }

    @Test
    public void gradientFlowsOutsideAodAndHoldsStillInAod() throws IOException {
        GradientRenderer renderer = new GradientRenderer(assets, 302, false, 1080, 2400, TransitionPolicy.LOCK);
        GradientMotion motion = renderer.motion;
        // Copied so the later check can see whether advancing rewrote the first spline's
        // coefficients.
        float[] before = motion.splines[0].coefficients.clone();
        motion.advance(1_000_000_000L, 0f);
        // After these two calls, at 1.0 s and then 1.5 s with a delta of .5, time() reads .5.
        motion.advance(1_500_000_000L, .5f);
        assertEquals(.5f, motion.time(), 1e-4f);
        assertNotEquals(before[0], motion.splines[0].coefficients[0], 1e-6f);
        assertTrue(motion.active());

        // In AOD the motion goes inactive, even though it is then advanced by 1.5 s.
        motion.change(TransitionPolicy.AOD, true);
        motion.advance(3_000_000_000L, 1.5f);
        assertFalse(motion.active());
        // Back out of AOD, the clock goes on from where it stopped instead of jumping over the gap.
        motion.change(TransitionPolicy.HOME, true);
        // Time stood at .5 when AOD began; this 6 s step after leaving AOD adds nothing and the
        // next quarter second does, so time() reads .5 + .25 = .75.
        motion.advance(9_000_000_000L, 6f);
        motion.advance(9_250_000_000L, .25f);
        assertEquals(.75f, motion.time(), 1e-4f);
        renderer.close();
    }
}
