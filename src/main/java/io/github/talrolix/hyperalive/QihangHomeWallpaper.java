package io.github.talrolix.hyperalive;

/**
 * 桌面槽位的实况壁纸服务：引擎与 QihangWallpaper 相同，靠 instanceof 切到桌面独立槽位。
 */
public class QihangHomeWallpaper extends QihangWallpaper {
}
