package io.github.talrolix.hyperalive;

import android.app.WallpaperManager;

import org.robolectric.annotation.Implements;

/**
 * Robolectric 4.18.1's own WallpaperManager shadow names a class of SDK 36
 * (android.app.wallpaper.WallpaperDescription) that SDK 35 lacks, so WallpaperManager cannot even
 * load under it. This empty shadow takes its place (robolectric.properties): the framework's own
 * WallpaperManager runs, against the wallpaper service Robolectric hands out.
 */
@Implements(WallpaperManager.class)
public class WallpaperManagerShadow {
}
