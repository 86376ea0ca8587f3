/*
 * A read-only content provider that gives the system theme manager and the AOD editor an image of
 * the wallpaper this app has applied to the home or lock slot. openFile accepts only mode "r" and
 * the paths /home or /lock. It then requires the caller to be one of those two packages installed
 * as a system app, and this app's wallpaper service to own the requested slot. It serves a stored
 * photo file directly, or, when no file is larger than 1024 bytes, streams a JPEG taken from
 * WallpaperSource through a pipe. query returns null and the write operations throw.
 */
package io.github.talrolix.hyperalive;

import android.app.WallpaperInfo;
import android.app.WallpaperManager;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.ParcelFileDescriptor;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Serves the currently applied wallpaper photo to the system personalization editors.
 */
public final class WallpaperPreviewProvider extends ContentProvider {
    public static final String AUTHORITY = "io.github.talrolix.hyperalive.wallpaperpreview";
    /** 系统个性化编辑器。 */
    public static final String THEME_MANAGER = "com.android.thememanager";

    /** 息屏显示编辑器。 */
    public static final String AOD_EDITOR = "com.miui.aod";

    @Override
    public boolean onCreate() {
        Context context = getContext();
        if (context != null) {
            // Starts recovery asynchronously so that creating the provider is not held up;
            // openFile calls the matching await before it reads any photo file.
            PhotoDraftStore.triggerStartupRecoveryAsync(context);
        }
        return true;
    }

    @Override
    public ParcelFileDescriptor openFile(Uri uri, String mode)
            throws FileNotFoundException {
        // Any mode other than exactly "r" is refused, including "rw" and "rt".
        if (!"r".equals(mode)) throw new FileNotFoundException("Read-only preview");
        Context context = getContext();
        if (context == null) throw new FileNotFoundException("Context unavailable");
        PhotoDraftStore.awaitStartupRecoveryIfNonMainThread(context);
        // A null calling package fails both name checks in isSystemEditor, so it gets the
        // SecurityException.
        String caller = getCallingPackage();
        if (!isSystemEditor(context, caller)) {
            throw new SecurityException("Wallpaper previews are restricted to system personalization (" + caller + ")");
        }
        // Only the exact paths are accepted; for example, a path of /home/x is refused as an
        // unknown slot.
        boolean home = "/home".equals(uri.getPath());
        if (!home && !"/lock".equals(uri.getPath()))
            throw new FileNotFoundException("Unknown preview slot: " + uri.getPath());
        if (!ownsWallpaper(context, home)) {
            throw new FileNotFoundException(
                    "HyperAlive is inactive in this slot: " + (home ? "home" : "lock"));
        }

        // The home slot uses its own photo only when LastSet reports a distinct home image;
        // otherwise both slots read lock_photo.png.
        String fileName = home && LastSet.isHomeDistinct(context)
                ? "home_photo.png" : "lock_photo.png";
        File file = PhotoStore.file(context, fileName);
        // A file counts only if it exists and is over 1024 bytes. For home with a distinct photo,
        // the order is file and then deFile for home_photo.png, followed by file and then deFile
        // for lock_photo.png. Lock stops after the two lock_photo.png lookups.
        if (!file.isFile() || file.length() <= 1024L) file = PhotoStore.deFile(context, fileName);
        if (home && (!file.isFile() || file.length() <= 1024L)) {
            file = PhotoStore.file(context, "lock_photo.png");
            if (!file.isFile() || file.length() <= 1024L)
                file = PhotoStore.deFile(context, "lock_photo.png");
        }
        if (file.isFile() && file.length() > 1024L)
            return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);

        // No usable stored photo: render the current wallpaper into a pipe as JPEG.
        return openPipeHelper(
                uri,
                "image/jpeg",
                null,
                context,
                (output, sourceUri, type, opts, ctx) -> {
                    // Runs on openPipeHelper's worker thread. Closing the stream closes the write
                    // end, so the reader reaches end of file even when nothing was written.
                    try (ParcelFileDescriptor.AutoCloseOutputStream stream =
                            new ParcelFileDescriptor.AutoCloseOutputStream(output)) {
                        Bitmap bitmap = home && LastSet.isHomeDistinct(ctx)
                                ? new WallpaperSource().getHome(ctx, false) : null;
                        if (bitmap == null) bitmap = new WallpaperSource().get(ctx, false);
                        // A null bitmap writes nothing, so the reader gets an empty stream rather
                        // than an error.
                        if (bitmap != null) bitmap.compress(Bitmap.CompressFormat.JPEG, 92, stream);
                    } catch (IOException e) {
                        Log.w("QihangAod", "系统个性化预览读取中断", e);
                    }
                });
    }

    /** 只放行预装的系统编辑器（系统应用或其更新版）。 */
    private static boolean isSystemEditor(Context context, String caller) {
        // The exact package name is checked first and then the flags, so a user-installed app
        // using one of these names fails because neither system flag is set.
        if (!THEME_MANAGER.equals(caller) && !AOD_EDITOR.equals(caller)) return false;
        try {
            android.content.pm.ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(caller, 0);
            return (info.flags & (android.content.pm.ApplicationInfo.FLAG_SYSTEM
                    | android.content.pm.ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
        } catch (PackageManager.NameNotFoundException e) {
            return false;
        }
    }

    /** Whether this app's wallpaper service is active in the given slot. */
    private static boolean ownsWallpaper(Context context, boolean home) {
        try {
            WallpaperManager wm = WallpaperManager.getInstance(context);
            int which = home ? WallpaperManager.FLAG_SYSTEM : WallpaperManager.FLAG_LOCK;
            WallpaperInfo info = wm.getWallpaperInfo(which);
            // When the lock slot has no info and a negative id, it has no wallpaper of its own, so
            // the system slot's wallpaper is checked instead.
            if (!home && info == null && wm.getWallpaperId(which) < 0)
                info = wm.getWallpaperInfo(WallpaperManager.FLAG_SYSTEM);
            if (info == null || !context.getPackageName().equals(info.getPackageName()))
                return false;
            String service = info.getServiceName();
            // Home accepts either service class, while lock accepts only QihangWallpaper.
            return home
                    ? QihangHomeWallpaper.class.getName().equals(service)
                    || QihangWallpaper.class.getName().equals(service)
                    : QihangWallpaper.class.getName().equals(service);
        } catch (Throwable ignored) {
            // Any failure counts as not owning the slot, which makes openFile throw
            // FileNotFoundException.
            return false;
        }
    }

    @Override
    public String getType(Uri uri) {
        // Reports the same generic image type for every uri, whether the file is served as stored
        // or the pipe writes JPEG.
        return "image/*";
    }

    @Override
    public Cursor query(
            Uri uri,
            String[] projection,
            String selection,
            String[] selectionArgs,
            String sortOrder) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int update(
            Uri uri,
            ContentValues values,
            String selection,
            String[] selectionArgs) {
        throw new UnsupportedOperationException();
    }
}
