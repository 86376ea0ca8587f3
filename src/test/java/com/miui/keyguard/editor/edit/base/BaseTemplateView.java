package com.miui.keyguard.editor.edit.base;

import android.content.Context;

import com.miui.keyguard.editor.data.bean.WallpaperInfo;
import com.miui.keyguard.editor.edit.EditFragment;

/**
 * Stand-in of the keyguard editor's template view (the theme manager's and the AOD app's; not
 * served here): the wallpaper layer factory that the preview hook wraps. The host builds the layer
 * from the info's current wallpaper; here nothing is drawn.
 */
public class BaseTemplateView {
    public void createWallpaperLayer(Context context, WallpaperInfo info, boolean editable,
                                     EditFragment fragment, String tag) {
    }
}
