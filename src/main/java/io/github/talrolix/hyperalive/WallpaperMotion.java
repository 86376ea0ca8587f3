package io.github.talrolix.hyperalive;

/**
 * 渲染器的运动策略面：设定模式、喂输入、推进、暂停、询问是否活动。
 */
interface WallpaperMotion {
    void change(int mode, boolean animate);
    void follow(float x, float y);
    /**
     * Takes both a frame time in milliseconds and a step in seconds.
     */
    void advance(long frameMs, float dtSec);
    void pause();
    boolean active();
}
