package io.github.talrolix.hyperalive;

import android.content.res.AssetManager;

import java.io.IOException;

/**
 * 壳的渲染面。策略靠 {@link #motion()} 下钻。
 */
interface WallpaperRenderer extends AutoCloseable {
    /** 画下一帧。 */
    void render();
    /**
     * Mode, input and frame stepping are reached through this object.
     */
    WallpaperMotion motion();
    default void visible(boolean visible) {}
    default void continuous(boolean on) {}
    default void interaction() {}

    @Override
    void close();

    /**
     * Creates, renders and closes on the GL thread with a context current. A caller sets the mode
     * with motion().change(mode, false), then calls motion().advance(frameNanos, dtSec) before
     * each render() while motion().active() (or while its own frames run) and motion().pause()
     * when it stops drawing. The sixth argument reaches StereoRenderer as its starting scene
     * (StereoMotion: AOD 0, LOCK 1, HOME 2); the other renderers ignore it.
     */
    static WallpaperRenderer create(
            AssetManager assets,
            int mode,
            boolean dark,
            int surfaceWidth,
            int surfaceHeight,
            int frameMaxTier,
            boolean flat) throws IOException {
        // Passes a no-op nudge for callers that do not need one.
        return create(assets, mode, dark, surfaceWidth, surfaceHeight, frameMaxTier,
                flat, () -> {});
    }

    static WallpaperRenderer create(
            AssetManager assets,
            int mode,
            boolean dark,
            int surfaceWidth,
            int surfaceHeight,
            int frameMaxTier,
            boolean flat,
            Runnable motionNudge) throws IOException {
        // mode 的区间决定渲染器族；其余一律走 Cosmic。
        if (mode >= 401 && mode <= 403) {
            // Only the video renderer receives motionNudge; it does not take flat.
            return new FlymeVideoRenderer(
                    assets,
                    mode,
                    dark,
                    surfaceWidth,
                    surfaceHeight,
                    frameMaxTier,
                    motionNudge);
        }
        if (mode >= 501 && mode <= 503) {
            return new StereoRenderer(
                    assets,
                    mode,
                    dark,
                    surfaceWidth,
                    surfaceHeight,
                    frameMaxTier,
                    flat);
        }
        if (mode >= 201 && mode <= 205) {
            return new BubbleRenderer(
                    assets,
                    mode,
                    dark,
                    surfaceWidth,
                    surfaceHeight,
                    frameMaxTier,
                    flat);
        }
        if (mode >= 301 && mode <= 303) {
            // The gradient renderer takes no flat flag.
            return new GradientRenderer(
                    assets,
                    mode,
                    dark,
                    surfaceWidth,
                    surfaceHeight,
                    frameMaxTier);
        }
        return new CosmicRenderer(
                assets,
                mode,
                dark,
                surfaceWidth,
                surfaceHeight,
                frameMaxTier,
                flat);
    }
}
