package io.github.talrolix.hyperalive;

import static org.robolectric.Shadows.shadowOf;

import android.app.IWallpaperManager;
import android.app.IWallpaperManagerCallback;
import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.ServiceManager;
import android.service.wallpaper.WallpaperService;

import org.robolectric.shadows.ShadowContentResolver;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.File;
import java.util.List;

/**
 * Stand-ins of the device's system side that the preview provider's callers meet.
 * - The wallpaper service of system_server, as far as the app reads it: which wallpaper service
 *   holds each slot (set through WallpaperManager.setWallpaperComponentWithFlags as on a device;
 *   a lock slot set with the home slot follows it: no info of its own and id -1), each slot's
 *   id, and still images (WallpaperManager.setStream) written into the slot files and
 *   wallpaper_info.xml of the device folder, and read back (getDrawable). Robolectric's own
 *   service answers null and 0 to everything.
 * - The system editors (the AOD app, the theme manager): installed as system apps, and the one
 *   that calls is the provider's calling package.
 */
public final class SystemStandIn {
    /** Robolectric's own wallpaper service, given back when a test is done with this one. */
    private static IWallpaperManager sRobolectricService;
    private final Context ctx;
    private ComponentName home;
    private ComponentName lock;
    private int nextId = 2;
    private int homeId = 1;
    private int lockId = -1;

    private SystemStandIn(Context ctx) {
        this.ctx = ctx;
    }

    /** Puts the wallpaper service in place of Robolectric's; WallpaperManager keeps the one it met first. */
    public static void installWallpaperService(Context ctx) {
        if (sRobolectricService == null) {
            sRobolectricService = IWallpaperManager.Stub.asInterface(
                    ServiceManager.getService(Context.WALLPAPER_SERVICE));
        }
        IWallpaperManager service = ReflectionHelpers.createDelegatingProxy(IWallpaperManager.class,
                new SystemStandIn(ctx));
        ShadowServiceManager.addBinderService(Context.WALLPAPER_SERVICE, IWallpaperManager.class, service);
        ReflectionHelpers.setStaticField(WallpaperManager.class, "sGlobals", null);
        ReflectionHelpers.callStaticMethod(WallpaperManager.class, "initGlobals",
                ClassParameter.from(IWallpaperManager.class, service),
                ClassParameter.from(Looper.class, Looper.getMainLooper()));
    }

    /** Gives the next test Robolectric's own wallpaper service again. */
    public static void removeWallpaperService() {
        if (sRobolectricService != null) {
            ShadowServiceManager.addBinderService(Context.WALLPAPER_SERVICE, IWallpaperManager.class,
                    sRobolectricService);
        }
        ReflectionHelpers.setStaticField(WallpaperManager.class, "sGlobals", null);
    }

    /** Installs pkg as a system app and makes it the preview provider's calling package. */
    public static void systemEditorCalls(Context ctx, String pkg) {
        PackageInfo pi = new PackageInfo();
        pi.packageName = pkg;
        pi.applicationInfo = new ApplicationInfo();
        pi.applicationInfo.packageName = pkg;
        pi.applicationInfo.flags = ApplicationInfo.FLAG_SYSTEM;
        shadowOf(ctx.getPackageManager()).installPackage(pi);
        shadowOf(ShadowContentResolver.getProvider(Uri.parse("content://" + WallpaperPreviewProvider.AUTHORITY)))
                .setCallingPackage(pkg);
    }

    public void setWallpaperComponentChecked(ComponentName name, String callingPackage, int which, int userId) {
        if ((which & WallpaperManager.FLAG_SYSTEM) != 0) {
            home = name;
            homeId = nextId++;
        }
        if (which == WallpaperManager.FLAG_LOCK) {
            lock = name;
            lockId = nextId++;
        } else {
            lock = null;
            lockId = -1;
        }
    }

    /**
     * A still image: the slot's file in the device folder for the app to write, a new id (also in
     * the extras), wallpaper_info.xml rewritten (kwp while the lock has its own wallpaper), then
     * the completion callback. A write to both slots drops the lock's own wallpaper.
     */
    public ParcelFileDescriptor setWallpaper(String name, String callingPackage, int[] screenOrientations,
            List<Rect> crops, boolean allowBackup, Bundle extras, int which,
            IWallpaperManagerCallback completion, int userId) throws Exception {
        int id = nextId++;
        if ((which & WallpaperManager.FLAG_SYSTEM) != 0) {
            home = null;
            homeId = id;
        }
        if (which == WallpaperManager.FLAG_LOCK) {
            lock = null;
            lockId = id;
        } else if ((which & WallpaperManager.FLAG_LOCK) != 0) {
            lock = null;
            lockId = -1;
        }
        String userDir = "/data/system/users/" + userId + "/";
        File file = slotFile(userId, which == WallpaperManager.FLAG_LOCK);
        file.getParentFile().mkdirs();
        ParcelFileDescriptor fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_WRITE_ONLY
                | ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE);
        Device.write(userDir + "wallpaper_info.xml", "<?xml version='1.0' encoding='utf-8'?>\n"
                + "<wp id=\"" + homeId + "\" />\n" + (lockId != -1 ? "<kwp id=\"" + lockId + "\" />\n" : ""));
        if (extras != null) extras.putInt("android.service.wallpaper.extra.ID", id);
        if (completion != null) completion.onWallpaperChanged();
        return fd;
    }

    public WallpaperInfo getWallpaperInfoWithFlags(int which, int userId) throws Exception {
        ComponentName name = which == WallpaperManager.FLAG_LOCK ? lock : home;
        if (name == null) return null;
        List<ResolveInfo> services = ctx.getPackageManager().queryIntentServices(
                new Intent(WallpaperService.SERVICE_INTERFACE).setComponent(name),
                PackageManager.GET_META_DATA);
        return new WallpaperInfo(ctx, services.get(0));
    }

    public boolean isWallpaperSupported(String callingPackage) {
        return true;
    }

    /** The slot's still image as the app reads it; a lock slot without its own image gives the home one. */
    public ParcelFileDescriptor getWallpaperWithFeature(String callingPkg, String callingFeatureId,
            IWallpaperManagerCallback cb, int which, Bundle outParams, int userId, boolean getCropped) throws Exception {
        File file = slotFile(userId, which == WallpaperManager.FLAG_LOCK && lockId != -1);
        return file.length() > 0 ? ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY) : null;
    }

    public int getWallpaperIdForUser(int which, int userId) {
        return which == WallpaperManager.FLAG_LOCK ? lockId : homeId;
    }

    private static File slotFile(int userId, boolean lock) {
        return Device.file("/data/system/users/" + userId + "/" + (lock ? "wallpaper_lock" : "wallpaper"));
    }
}
