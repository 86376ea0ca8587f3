package io.github.talrolix.hyperalive;

import android.content.res.AssetManager;

/**
 * Palette, band edges and clock of {@link GradientRenderer}. Four colours fill the screen from top
 * to bottom; each of the three changes between them is softened between a pair of edges, six
 * edges in all, each a {@link GradientSpline} across the screen's width (5 knots at u = 0, 0.25,
 * 0.5, 0.75, 1; heights as texture v, 0 at the top). The edges sway with {@link #time()} and are
 * solved again on every {@link #advance}. The gradient flows in LOCK and HOME and holds still in
 * AOD, where {@link #active()} is false.
 */
final class GradientMotion implements WallpaperMotion {
    /** Uniform suffixes of the colours, top to bottom: u_color_top and so on. */
    static final String[] COLORS = {"top", "upper", "lower", "bottom"};
    private static final float[] KNOTS = {0f, .25f, .5f, .75f, 1f};
    // 三套配色（RGBA，自上而下）依次对应变体 301、302、303：暮蓝、海青、晚霞
    private static final float[][] PALETTES = {
        {.10f, .16f, .42f, 1f, .45f, .30f, .70f, 1f, .93f, .55f, .62f, 1f, .99f, .80f, .58f, 1f},
        {.02f, .20f, .35f, 1f, .05f, .45f, .55f, 1f, .30f, .75f, .70f, 1f, .85f, .95f, .80f, 1f},
        {.20f, .05f, .15f, 1f, .60f, .15f, .25f, 1f, .95f, .45f, .20f, 1f, 1f, .85f, .35f, 1f},
    };
    // 边缘 2k、2k+1 夹住第 k 处换色（v = 0.25/0.5/0.75），上下各留 0.08
    private static final float[] EDGES = {.17f, .33f, .42f, .58f, .67f, .83f};

    final GradientSpline[] splines = new GradientSpline[EDGES.length];
    private final float[] colors;
    private final float[] heights = new float[KNOTS.length];
    private final float phase;
    private final WallpaperTransitionTime clock = new WallpaperTransitionTime();
    private float time;
    private int mode = TransitionPolicy.LOCK;

    /** variant is 301-303; others wrap onto the three palettes. assets is not read. */
    GradientMotion(AssetManager assets, int variant) {
        int index = Math.floorMod(variant - 301, PALETTES.length);
        colors = PALETTES[index];
        phase = index * 2.1f;
        for (int i = 0; i < splines.length; i++) splines[i] = new GradientSpline(KNOTS);
        shape();
    }

    /** Four floats (r, g, b, a) per colour, in the order of COLORS. */
    float[] colors() {
        return colors;
    }

    /** Seconds the gradient has flowed, gaps while paused or in AOD left out. */
    float time() {
        return time;
    }

    private void shape() {
        for (int i = 0; i < splines.length; i++) {
            // 振幅 0.05、相邻边缘相位差 0.9：同一对边缘始终相距 0.1 以上，不会交叉
            for (int k = 0; k < KNOTS.length; k++)
                heights[k] = EDGES[i] + .05f * (float) Math.sin(time * .6f + phase + i * .9f + k * 1.3f);
            splines[i].interpolate(heights);
        }
    }

    @Override
    public void change(int mode, boolean animate) {
        this.mode = mode;
    }

    @Override
    public void follow(float x, float y) {}

    @Override
    public void advance(long frameNanos, float dtSec) {
        if (mode == TransitionPolicy.AOD) {
            clock.pause();
            return;
        }
        time = clock.advance(frameNanos) / 1000f;
        shape();
    }

    @Override
    public void pause() {
        clock.pause();
    }

    @Override
    public boolean active() {
        return mode != TransitionPolicy.AOD;
    }
}
