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
            int variant,
            boolean dark,
            int surfaceWidth,
            int surfaceHeight,
            int mode,
            boolean flat) throws IOException {
        // Passes a no-op nudge for callers that do not need one.
        return create(assets, variant, dark, surfaceWidth, surfaceHeight, mode,
                flat, () -> {});
    }

    static WallpaperRenderer create(
            AssetManager assets,
            int variant,
            boolean dark,
            int surfaceWidth,
            int surfaceHeight,
            int mode,
            boolean flat,
            Runnable motionNudge) throws IOException {
        // variant 的区间决定渲染器族；其余一律走 Cosmic。
        if (variant >= 401 && variant <= 403) {
            // Only the video renderer receives motionNudge; it does not take flat.
            return new FlymeVideoRenderer(
                    assets,
                    variant,
                    dark,
                    surfaceWidth,
                    surfaceHeight,
                    mode,
                    motionNudge);
        }
        if (variant >= 501 && variant <= 503) {
            return new StereoRenderer(
                    assets,
                    variant,
                    dark,
                    surfaceWidth,
                    surfaceHeight,
                    mode,
                    flat);
        }
        if (variant >= 201 && variant <= 205) {
            return new BubbleRenderer(
                    assets,
                    variant,
                    dark,
                    surfaceWidth,
                    surfaceHeight,
                    mode,
                    flat);
        }
        if (variant >= 301 && variant <= 303) {
            // The gradient renderer takes no flat flag.
            return new GradientRenderer(
                    assets,
                    variant,
                    dark,
                    surfaceWidth,
                    surfaceHeight,
                    mode);
        }
        return new CosmicRenderer(
                assets,
                variant,
                dark,
                surfaceWidth,
                surfaceHeight,
                mode,
                flat);
    }
}
