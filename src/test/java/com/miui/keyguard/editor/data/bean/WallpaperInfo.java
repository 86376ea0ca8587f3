package com.miui.keyguard.editor.data.bean;

import android.graphics.Bitmap;

/**
 * Stand-in of the keyguard editor's wallpaper bean (not served here): its slot type ("LOCK" or
 * "HOME") and the current wallpaper that the preview hook sets.
 */
public class WallpaperInfo {
    private final String infoType;
    public Bitmap currentWallpaper;

    public WallpaperInfo(String infoType) {
        this.infoType = infoType;
    }

    public String getInfoType() {
        return infoType;
    }

    public void setCurrentWallpaper(Bitmap bitmap) {
        currentWallpaper = bitmap;
    }
}
