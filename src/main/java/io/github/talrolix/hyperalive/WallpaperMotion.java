package io.github.talrolix.hyperalive;

/**
 * 渲染器的运动策略面：设定模式、喂输入、推进、暂停、询问是否活动。
 */
interface WallpaperMotion {
    void change(int mode, boolean animate);
    /** Takes the wallpaper's page offsets, 0..1 as the engine's onOffsetsChanged gives them. */
    void follow(float x, float y);
    /**
     * Takes both a frame time in nanoseconds (as System.nanoTime) and a step in seconds.
     */
    void advance(long frameNanos, float dtSec);
    void pause();
    boolean active();
}
