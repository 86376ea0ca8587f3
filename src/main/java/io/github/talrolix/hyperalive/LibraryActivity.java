/*
 * Builds a list page of the live-wallpaper services exported by the ALIVE_PKG package, one
 * tappable card per service with its thumbnail, each opening EditorActivity with that service's
 * flattened component string. The static helpers let other screens reuse the same lookups:
 * thumbnailFor resolves a "pkg/cls" string back to the service and loads its wallpaper thumbnail,
 * variantFor maps a component of ALIVE_PKG to a preview variant by keyword, and
 * currentDesktopComponent reports the live wallpaper now set. Unknown or unreadable components
 * give null or 0.
 */
package io.github.talrolix.hyperalive;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.service.wallpaper.WallpaperService;
import android.util.Log;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.List;
import java.util.Locale;

/**
 * 动态壁纸库：列出动态壁纸应用（{@link #ALIVE_PKG}）的壁纸服务及其效果图，点一项进入编辑页的桌面场景。
 */
public class LibraryActivity extends UiActivity {

    /**
     * Keywords of the service class name and the {@link WallpaperRenderer#create} variant each
     * maps to: the first variant of each renderer family (101 reaches the Cosmic default).
     */
    private static final String[] VARIANT_KEYS = {"cosmic", "bubble", "gradient", "video", "stereo"};
    /**
     * Parallel to VARIANT_KEYS: variantFor loops over the keys and reads VARIANTS at the same
     * index, so both arrays must keep the same length and order. The first key found wins, so a
     * class name containing both "video" and "stereo" gets 401.
     */
    private static final int[] VARIANTS = {101, 201, 301, 401, 501};

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        page("动态壁纸", "选择一款动态壁纸，在编辑页预览后应用");
        PackageManager pm = getPackageManager();
        // Only services answering the wallpaper-service action inside ALIVE_PKG are returned; an
        // empty list means the package is absent or exports none.
        List<ResolveInfo> list = pm.queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE).setPackage(ALIVE_PKG),
                PackageManager.GET_META_DATA);
        if (list.isEmpty()) {
            hint("未找到动态壁纸应用（" + ALIVE_PKG + "）");
            return;
        }
        for (ResolveInfo ri : list) {
            // The flattened "pkg/cls" form is what thumbnailFor and variantFor parse back with
            // unflattenFromString.
            String component = new ComponentName(ri.serviceInfo.packageName, ri.serviceInfo.name)
                    .flattenToString();
            // Built once per service outside the click lambda, so each card's listener keeps its
            // own component.
            Intent editor = EditorActivity.intent(this, 2, component);
            MiSettingsUi.Card card = ui.preferenceCard(String.valueOf(ri.loadLabel(pm)), null, null,
                    true, v -> startActivity(editor));
            // 效果图缺失时显示本应用的占位图
            ImageView thumb = preview("preview/wp_alive_light.png", 54, 96);
            Drawable d = thumbnailFor(this, component);
            if (d != null) thumb.setImageDrawable(d);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ui.dp(54), ui.dp(96));
            lp.setMarginEnd(ui.dp(14));
            // Index 0 puts the 54×96 dp thumbnail before the text column that preferenceCard
            // already added.
            card.outer.addView(thumb, 0, lp);
            // Must run before the bottom margin is set on the next line, which casts the layout
            // params the card has once addCard has placed it.
            addCard(card);
            ((LinearLayout.LayoutParams) card.outer.getLayoutParams()).bottomMargin = ui.dp(12);
        }
        hint("应用后动态壁纸统管桌面、锁屏与息屏");
    }

    /** The wallpaper's thumbnail from its wallpaper meta-data, or null when unknown. */
    static Drawable thumbnailFor(Context ctx, String component) {
        // Null or malformed strings give a null ComponentName and end the lookup without touching
        // the package manager.
        ComponentName cn = component == null ? null : ComponentName.unflattenFromString(component);
        if (ctx == null || cn == null) return null;
        try {
            PackageManager pm = ctx.getPackageManager();
            // Targeting the exact component both checks that the service still exists and yields
            // the ResolveInfo that WallpaperInfo needs.
            List<ResolveInfo> l = pm.queryIntentServices(
                    new Intent(WallpaperService.SERVICE_INTERFACE).setComponent(cn),
                    PackageManager.GET_META_DATA);
            if (l.isEmpty()) return null;
            // The WallpaperInfo constructor parses the service's wallpaper meta-data and throws
            // when it is missing or bad; that and any other failure is logged and turned into null
            // below.
            return new WallpaperInfo(ctx, l.get(0)).loadThumbnail(pm);
        } catch (Throwable t) {
            Log.w(TAG, "取动态壁纸效果图失败 " + component, t);
            return null;
        }
    }

    /**
     * The preview variant for a component of the dynamic-wallpaper app, from its class name
     * (see {@link #VARIANT_KEYS}), or 0 to show its thumbnail.
     */
    static int variantFor(Context ctx, String component) {
        ComponentName cn = component == null ? null : ComponentName.unflattenFromString(component);
        // Components from any other package never get a variant, so their thumbnail is shown
        // instead.
        if (cn == null || !ALIVE_PKG.equals(cn.getPackageName())) return 0;
        // ROOT locale keeps lowercasing independent of the device language. Example: a class
        // ending in "CosmicService" becomes "...cosmicservice", contains "cosmic", and yields 101.
        String cls = cn.getClassName().toLowerCase(Locale.ROOT);
        for (int i = 0; i < VARIANT_KEYS.length; i++) {
            if (cls.contains(VARIANT_KEYS[i])) return VARIANTS[i];
        }
        return 0;
    }

    /** The live wallpaper component now on the home screen ("pkg/cls"), or null. */
    static String currentDesktopComponent(Context ctx) {
        try {
            // getWallpaperInfo returns null when a static image rather than a live wallpaper is
            // set, giving null here; any thrown error also gives null.
            WallpaperInfo info = WallpaperManager.getInstance(ctx).getWallpaperInfo();
            return info == null ? null : info.getComponent().flattenToString();
        } catch (Throwable t) {
            return null;
        }
    }
}
