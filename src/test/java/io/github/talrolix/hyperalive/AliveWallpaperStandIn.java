package io.github.talrolix.hyperalive;

import static org.robolectric.Shadows.shadowOf;

import android.content.ComponentName;
import android.content.Context;
import android.content.IntentFilter;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ServiceInfo;
import android.content.res.AssetManager;
import android.content.res.Resources;
import android.service.wallpaper.WallpaperService;

import org.robolectric.shadows.ShadowPackageManager;

/**
 * Installs the stand-in of the dynamic-wallpaper app com.flyme.alivewallpaper (stubs/alivewallpaper,
 * which the build packs with aapt) into Robolectric's package manager: its package, its wallpaper
 * services with their intent filter, and its resources (labels, wallpaper meta-data, thumbnails).
 */
public final class AliveWallpaperStandIn {
    private AliveWallpaperStandIn() {
    }

    public static void install(Context ctx) {
        String apk = System.getProperty("hyperalive.alivewallpaper", "target/alivewallpaper.ap_");
        PackageManager pm = ctx.getPackageManager();
        PackageInfo pi = pm.getPackageArchiveInfo(apk,
                PackageManager.GET_SERVICES | PackageManager.GET_META_DATA);
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk);
        ShadowPackageManager.resources.put(pi.packageName, new Resources(assets,
                ctx.getResources().getDisplayMetrics(), ctx.getResources().getConfiguration()));
        // The services go in one by one: only those get an intent filter to resolve by.
        ServiceInfo[] services = pi.services;
        pi.services = null;
        shadowOf(pm).installPackage(pi);
        for (ServiceInfo service : services) {
            shadowOf(pm).addOrUpdateService(service);
            shadowOf(pm).addIntentFilterForService(new ComponentName(service.packageName, service.name),
                    new IntentFilter(WallpaperService.SERVICE_INTERFACE));
        }
    }
}
