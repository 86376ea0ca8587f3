/*
 * Supplies the bitmap shown inside the ring and caches it. The sources are tried in order: a photo
 * the user picked, the lock (then system) wallpaper from WallpaperManager, a snapshot file on
 * shared storage, the root-only system wallpaper file, and finally a bundled asset. The cache is
 * keyed by the wallpaper id and the stamps of the lock and frame photos, so get reloads only when
 * one of these moves or a reload is forced. A second cache holds a separate home photo, kept only
 * while LastSet.kind is 2. hasChanged, get and getHome lock the instance, while origin reads its
 * fields without the lock.
 */
package io.github.talrolix.hyperalive;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * 圈内容（壁纸底图）来源。依次尝试：相册选的锁屏照片 → WallpaperManager → SystemUI 快照
 * → 系统壁纸文件（root） → 内置兜底图。
 */
final class WallpaperSource {

    private static final String TAG = "QihangAod";

    /** SystemUI 快照文件的候选路径。 */
    static final String[] CANDIDATES = {"/sdcard/Android/data/io.github.talrolix.hyperalive/files/wp_snapshot.bin",
            "/storage/emulated/0/Android/data/io.github.talrolix.hyperalive/files/wp_snapshot.bin"};

    /**
     * Label of the source that produced the current cached bitmap; origin() appends the width and
     * height recorded with it.
     */
    private String origin = "未加载";
    private int width;
    private int height;
    // 缓存 + 该缓存对应的壁纸版本（id/照片戳），不一致就重载。
    private Bitmap cached;
    /**
     * True when the bitmap was decoded or drawn here and may be recycled, and false for a bitmap
     * taken straight from a BitmapDrawable that WallpaperManager returned.
     */
    private boolean cachedOwnedBySelf;
    /**
     * Starts at -1, the same value wallpaperId returns on failure; get never serves the cache
     * while the id reads -1, and hasChanged ignores a -1 id.
     */
    private int cachedWallpaperId = -1;
    private long cachedPickedStamp = -2;
    private long cachedFrameStamp = -2;
    // 独立桌面壁纸（mode=2）缓存：与 cached（锁屏固定圈）分开。
    private Bitmap cachedHome;
    /**
     * Kind and home-photo stamp seen at the last getHome call. hasChanged also compares them, so
     * switching kind or replacing the home photo reports a change even though cached is not keyed
     * by them.
     */
    private int cachedHomeKind = -1;
    private long cachedHomeStamp = -2;

    String origin() {
        return origin + " (" + width + "x" + height + ")";
    }

    /** 壁纸版本是否相对缓存变了（壁纸 id、各照片戳、LastSet 类型）。 */
    synchronized boolean hasChanged(Context ctx) {
        // With nothing cached yet, any caller has to load, so this counts as a change.
        if (cached == null) return true;
        final int id = wallpaperId(ctx);
        final long ps = PhotoStore.stamp(ctx, "lock_photo.png");
        final long hs = PhotoStore.stamp(ctx, "home_photo.png");
        final long fs = PhotoStore.stamp(ctx, "frame_photo.png");
        final int lk = io.github.talrolix.hyperalive.LastSet.kind(ctx);
        // A -1 id means it could not be read, so it alone is not a change. For example, id 7
        // cached and 7 read with all stamps equal gives false, while a new lock-photo stamp gives
        // true.
        return (id != -1 && id != cachedWallpaperId) || ps != cachedPickedStamp
                || hs != cachedHomeStamp || fs != cachedFrameStamp || lk != cachedHomeKind;
    }

    /** 独立桌面壁纸 Bitmap（LastSet.kind==2 且文件存在时）；否则释放缓存并返回 null。 */
    synchronized Bitmap getHome(Context ctx, boolean forceReload) {
        int lk = io.github.talrolix.hyperalive.LastSet.kind(ctx);
        long hs = PhotoStore.stamp(ctx, "home_photo.png");
        // Only kind 2 with an existing home photo keeps the separate bitmap; every other case
        // frees it and returns null.
        if (lk == 2 && PhotoStore.has(ctx, "home_photo.png")) {
            if (!forceReload && cachedHome != null && !cachedHome.isRecycled()
                    && lk == cachedHomeKind && hs == cachedHomeStamp) {
                return cachedHome;
            }
            Bitmap bmp = PhotoStore.load(ctx, "home_photo.png");
            // A failed load keeps serving the previous home bitmap, if any, and leaves the
            // recorded kind and stamp as they were, so the next call tries again.
            if (bmp == null) return cachedHome;
            if (cachedHome != null && cachedHome != bmp) cachedHome.recycle();
            cachedHome = bmp;
            cachedHomeKind = lk;
            cachedHomeStamp = hs;
            Log.i(TAG, "独立桌面壁纸已加载 " + bmp.getWidth() + "x" + bmp.getHeight());
            return cachedHome;
        }
        if (cachedHome != null) { cachedHome.recycle(); cachedHome = null; }
        // Kind and stamp are recorded even when no bitmap is kept, so hasChanged stops treating
        // this state as new.
        cachedHomeKind = lk;
        cachedHomeStamp = hs;
        return null;
    }

    /**
     * Calls getWallpaperId(int) by reflection with FLAG_LOCK, the same which value
     * readFromWallpaperManager passes first; with no separate lock wallpaper it asks for
     * FLAG_SYSTEM. Any failure or non-Integer result gives -1.
     */
    private int wallpaperId(Context ctx) {
        try {
            WallpaperManager wm = WallpaperManager.getInstance(ctx);
            java.lang.reflect.Method getWallpaperId = WallpaperManager.class.getMethod("getWallpaperId", int.class);
            Object id = getWallpaperId.invoke(wm, WallpaperManager.FLAG_LOCK);
            // A lock id that is not an Integer, or is negative, falls back to the system wallpaper
            // id.
            if (!(id instanceof Integer) || (Integer) id < 0)
                id = getWallpaperId.invoke(wm, WallpaperManager.FLAG_SYSTEM);
            return id instanceof Integer ? (Integer) id : -1;
        } catch (Throwable ignored) {
            return -1;
        }
    }

    Bitmap get(Context ctx, boolean forceReload) {
        synchronized (this) {
            int wid = wallpaperId(ctx);
            long ps = PhotoStore.stamp(ctx, "lock_photo.png");
            long fs = PhotoStore.stamp(ctx, "frame_photo.png");
            // The home stamp and kind are left out here; they only feed hasChanged.
            boolean versionChanged = wid != cachedWallpaperId || ps != cachedPickedStamp
                    || fs != cachedFrameStamp;
            // An unreadable id (-1) bypasses the cache, so every call then reruns the whole source
            // chain.
            if (!forceReload && cached != null && !versionChanged && wid != -1) return cached;
            // 1) 用户在相册选的锁屏照片（Hyper Alive 自管，不依赖系统）。
            Bitmap bmp = PhotoStore.load(ctx, "lock_photo.png");
            String src;
            boolean owned = true; // 新读的都自有，可回收
            if (bmp != null) {
                src = "锁屏照片（相册选择）";
            } else {
                // 2) 未选图 → 依次尝试 WallpaperManager、SystemUI 快照、系统壁纸文件、内置兜底图。
                bmp = readFromWallpaperManager(ctx);
                src = "桌面自定义壁纸";
                // Ownership is read from the flag that readFromWallpaperManager sets on each call,
                // so it must be read right after that call.
                owned = lastWmBitmapOwned;
                if (bmp == null) {
                    Log.i(TAG, "WallpaperManager 拿不到（多半桌面是动态壁纸，如魅族 Alive）→ 圆圈内容不跟随");
                    bmp = readFromSnapshot(ctx); src = "SystemUI 快照";
                    owned = true; // snapshot 自读：自有
                }
                if (bmp == null) { bmp = readFromSystemFile(); src = "系统壁纸文件"; owned = true; } // root decode：自有
                if (bmp == null) { bmp = readAsset(ctx); src = "内置兜底图"; owned = true; } // asset 解码的新图：自有
            }
            // If every source fails, the previous bitmap is returned and the version fields stay
            // unchanged, so the next call retries.
            if (bmp == null) return cached;
            // 换了新图才回收旧缓存；且旧缓存必须是自有的（非 WallpaperManager 共享图）才回收。
            if (cached != null && cached != bmp && cachedOwnedBySelf && !cached.isRecycled())
                cached.recycle();
            cached = bmp;
            cachedOwnedBySelf = owned;
            // Records the version that the new bitmap belongs to, so later version checks compare
            // against it.
            cachedWallpaperId = wid;
            cachedPickedStamp = ps;
            cachedFrameStamp = fs;
            origin = src;
            width = bmp.getWidth();
            height = bmp.getHeight();
            Log.i(TAG, "圆圈内容来源=" + src + " " + width + "x" + height
                    + " wpId=" + wid);
            return cached;
        }
    }

    /** 读 SystemUI 写下的壁纸快照文件（至少 1KB 才解码）。 */
    private Bitmap readFromSnapshot(Context ctx) {
        // Returns the first candidate that decodes. A missing file, one under 1024 bytes, an
        // undecodable file or a read error moves on to the next path.
        for (String path : CANDIDATES) {
            try {
                File f = new File(path);
                if (!f.exists() || f.length() < 1024L) continue;
                int len = (int) f.length();
                byte[] data = new byte[len];
                try (FileInputStream in = new FileInputStream(f)) {
                    // read may return fewer bytes than asked, so it loops until the array is full
                    // or the stream ends. If the stream ends early, the unread tail stays zero and
                    // decoding still covers the full length.
                    int off = 0;
                    int n;
                    while (off < len && (n = in.read(data, off, len - off)) > 0) off += n;
                }
                Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, len);
                if (bmp != null) {
                    Log.i(TAG, "圆圈内容来源=SystemUI 快照 " + path + " "
                            + bmp.getWidth() + "x" + bmp.getHeight());
                    return bmp;
                }
            } catch (Throwable ignored) {}
        }
        return null;
    }

    /** WallpaperManager 拿到的 Bitmap 是否自有（可安全回收）。 */
    private boolean lastWmBitmapOwned;

    // 先取锁屏壁纸（which=FLAG_LOCK），取不到再取默认壁纸；BitmapDrawable 直接用其位图（共享），
    // 其他 Drawable 画到自建位图上。
    private Bitmap readFromWallpaperManager(Context ctx) {
        // Reset first, so an early return or an exception leaves the result marked as not owned.
        lastWmBitmapOwned = false;
        try {
            WallpaperManager wm = WallpaperManager.getInstance(ctx);
            Drawable d = null;
            // getDrawable(int) is looked up by reflection; if it is missing, throws or returns
            // null, the no-argument getDrawable is used.
            try { d = (Drawable) WallpaperManager.class.getMethod("getDrawable", int.class)
                    .invoke(wm, WallpaperManager.FLAG_LOCK); }
            catch (Throwable ignored) {}
            if (d == null) d = wm.getDrawable();
            if (d instanceof BitmapDrawable) {
                Bitmap bmp = ((BitmapDrawable) d).getBitmap();
                if (bmp != null && !bmp.isRecycled()) { lastWmBitmapOwned = false; return bmp; } // 共享 → 禁回收
            }
            // Non-bitmap drawables, and BitmapDrawables whose bitmap is null or recycled, arrive
            // here and need a positive intrinsic size to be rendered.
            if (d == null || d.getIntrinsicWidth() <= 0 || d.getIntrinsicHeight() <= 0) return null;
            // The drawable is drawn into a new ARGB_8888 bitmap of its intrinsic size, for example
            // 1080x2400 in gives a 1080x2400 copy that this class owns.
            Bitmap bmp = Bitmap.createBitmap(d.getIntrinsicWidth(), d.getIntrinsicHeight(),
                    Bitmap.Config.ARGB_8888);
            d.setBounds(0, 0, bmp.getWidth(), bmp.getHeight());
            d.draw(new Canvas(bmp));
            lastWmBitmapOwned = true; // 自建副本 → 可回收
            return bmp;
        } catch (Throwable t) {
            Log.w(TAG, "WallpaperManager 取图失败: " + t);
            return null;
        }
    }

    /** 系统壁纸文件路径（需 root 读取）。 */
    static final String SYSTEM_WALLPAPER = "/data/system/users/0/wallpaper";

    private Bitmap readFromSystemFile() {
        Bitmap bmp = readViaRoot(true); // 先用 su -M（mount master）读
        if (bmp == null) bmp = readViaRoot(false); // 仍 null 再不带 -M 试一次
        return bmp;
    }

    /**
     * Runs su with a cat of the wallpaper file and collects stdout in memory. Short output, a
     * decode failure or any exception gives null, and the finally block destroys the process on
     * each path.
     */
    private Bitmap readViaRoot(boolean mountMaster) {
        Process p = null;
        try {
            List<String> args = new ArrayList<>();
            args.add("su");
            if (mountMaster) args.add("-M");
            args.add("-c");
            args.add("cat " + SYSTEM_WALLPAPER);
            // stderr stays a separate stream so it cannot mix into the image bytes on stdout.
            p = new ProcessBuilder(args).redirectErrorStream(false).start();
            // 并发排空 stderr（否则占满管道缓冲会阻塞 su→阻死 cat），同时捕获以便失败时诊断
            final String[] errBuf = new String[1];
            final Process fp = p;
            Thread errT = new Thread(() -> {
                try (InputStream es = fp.getErrorStream()) {
                    ByteArrayOutputStream e = new ByteArrayOutputStream();
                    byte[] eb = new byte[4096]; int er;
                    while ((er = es.read(eb)) > 0) e.write(eb, 0, er);
                    errBuf[0] = e.toString("UTF-8").trim();
                } catch (Throwable ignored) {}
            }, "wp-stderr");
            // A daemon thread cannot hold up process exit if the stderr read never finishes.
            errT.setDaemon(true);
            errT.start();
            ByteArrayOutputStream out = new ByteArrayOutputStream(2 * 1024 * 1024);
            try (InputStream in = p.getInputStream()) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            // Reached once stdout hits end of stream; the exit code is only used in the short-read
            // log.
            p.waitFor();
            byte[] data = out.toByteArray();
            // Fewer than 1024 bytes counts as a failure. This also guarantees that the four bytes
            // logged below exist when decoding fails.
            if (data.length < 1024) {
                errT.join(800); // 最多等 800ms 让 stderr 收完再打
                Log.w(TAG, "系统壁纸读取过短（mountMaster=" + mountMaster + "）：exit="
                        + p.exitValue() + " bytes=" + data.length + " stderr=" + errBuf[0]);
                return null;
            }
            // data[] 手里就有字节 → 直接 decode，不落盘/不另开进程
            BitmapFactory.Options o = new BitmapFactory.Options();
            o.inPreferredConfig = Bitmap.Config.ARGB_8888;
            Bitmap bmp = BitmapFactory.decodeByteArray(data, 0, data.length, o);
            if (bmp == null) {
                // 读到但解不出：打印前 4 字节 magic 以便诊断
                Log.w(TAG, "系统壁纸文件解不出来（" + data.length + "B，magic="
                        + (char) data[0] + (char) data[1] + (char) data[2] + (char) data[3] + "）");
            }
            return bmp;
        } catch (Throwable t) {
            Log.w(TAG, "读系统壁纸文件失败（mountMaster=" + mountMaster + "）: " + t);
            return null;
        } finally {
            // This runs on success and failure alike, and the stderr thread may still be running
            // at that point.
            if (p != null) p.destroy();
        }
    }

    private Bitmap readAsset(Context ctx) {
        // Last resort: a missing asset or a decode error yields null.
        try (InputStream in = ctx.getAssets().open("photo/default.jpg")) {
            return BitmapFactory.decodeStream(in);
        } catch (Throwable ignored) { return null; }
    }
}
