/*
 * Keeps the app's photos (lock, home and frame, plus raw_ copies of their originals) as PNG files
 * in a directory chosen by file(), with copies in device-protected storage so they can be read
 * before the first unlock. Reads go through has, stamp and load: they check the primary location
 * first, then the device-protected copy, and count a file as present only when it is larger than
 * 1024 bytes. Writes go to a ".tmp" sibling and are swapped in by atomicReplace; save and syncToDe
 * then copy the result to device-protected storage. Importing starts with pickerIntent. Then
 * stageFromUri or stageExistingOrFallback creates a temp file in getFilesDir for cropping and
 * backs up the original as raw_. Crop settings live in the "photo_crop_prefs" preferences under
 * "x_", "y_" and "zoom_" plus the file name.
 */
package io.github.talrolix.hyperalive;

import android.app.WallpaperManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.provider.MediaStore;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * App 自带图片库。
 *
 * 来源：
 *   - 默认示例：assets/photo/default.jpg
 *   - 用户导入：调用系统相册，把图片裁剪后写入 App 私有目录
 *
 * 存放位置（自动 fallback）：
 *   1) {@code getExternalFilesDir(null)} —— /storage/emulated/0/Android/data/<pkg>/files
 *   2) {@code getFilesDir()} —— /data/user/0/<pkg>/files
 *   3) Device Protected 存储（/data/user_de），供开机解锁前读取
 */
final class PhotoStore {

    /** 锁屏照片存储路径常量 */
    static final String LOCK = "lock_photo.png";
    /** 黑屏照片存储路径常量（与锁屏解耦） */
    static final String HOME = "home_photo.png";
    /** “边框相框”专属照片存储路径常量 */
    static final String FRAME = "frame_photo.png";

    /**
     * Not instantiable; every member is static and works only on the files and preferences named
     * by its arguments.
     */
    private PhotoStore() {}

    // ===== 存放位置：内部存储 & 用户自定义目录 & De 设备存储 =====

    /** 获取 Direct Boot 解锁期安全的 Context */
    static Context getSafeContext(Context ctx) {
        // Returns whatever DirectBootContext hands back; deFile treats a null result, or any
        // throwable from this chain, as a reason to use its fixed path.
        return DirectBootContext.get(ctx);
    }

    /**
     * 获取 DE（Direct Boot / 设备加密）存储路径下的指定文件。开机、重启后、开机瞬间的锁屏解锁期，
     * Credential Encrypted（用户存储）目录是不可读写的。此时必须从 Device Protected（/data/user_de）
     * 存储读取。
     */
    static File deFile(Context ctx, String name) {
        // Any failure here, including a null context or null files dir, falls through to the
        // hard-coded device-protected path below, so the method always returns a File.
        try {
            Context safe = getSafeContext(ctx);
            if (safe != null) {
                File dir = safe.getFilesDir();
                if (dir != null) {
                    if (!dir.exists()) {
                        // The mkdirs result is ignored; if the directory still cannot be created,
                        // later reads simply find no file and writes fail in the caller.
                        dir.mkdirs();
                    }
                    return new File(dir, name);
                }
            }
        } catch (Throwable t) {
            // 忽略
        }
        return new File("/data/user_de/0/io.github.talrolix.hyperalive/files", name);
    }

    /**
     * Resolves the primary location in three steps: the external app-specific files dir, then the
     * internal files dir, then the device-protected path. A throwable at any step counts as "not
     * available" and moves on to the next.
     */
    static File file(Context ctx, String name) {
        File base = null;
        // 优先：外部应用专属文件目录——HyperAlive 自己能读写，不受存储权限限制
        try { base = ctx.getExternalFilesDir(null); } catch (Throwable ignored) {}
        // 兜底：内部 files 目录
        if (base == null) {
            try { base = ctx.getFilesDir(); } catch (Throwable ignored) {}
        }
        if (base == null) {
            File de = deFile(ctx, name);
            if (de != null) return de;
            return new File("/data/user_de/0/io.github.talrolix.hyperalive/files", name);
        }
        return new File(base, name);
    }

    /** 原始高清照片（自定义目录下的 raw_ 前缀文件） */
    static File rawFile(Context ctx, String name) {
        // A raw_ name goes through the same directory choice as the cropped file, so
        // "lock_photo.png" maps to "raw_lock_photo.png" beside it.
        return file(ctx, "raw_" + name);
    }

    /** 返回自定义原始照片（原始照片，用于重新裁切）是否存在且大于 1 KB */
    static boolean hasRaw(Context ctx, String name) {
        File f = rawFile(ctx, name);
        // The 1024-byte threshold treats empty or truncated files as missing; a file of exactly
        // 1024 bytes counts as absent.
        if (f.exists() && f.length() > 1024) return true;
        File def = deFile(ctx, "raw_" + name);
        return def != null && def.exists() && def.length() > 1024;
    }

    /** 返回该文件是否存在且大于 1 KB */
    static boolean has(Context ctx, String name) {
        // Returns true if either copy passes the size test. This does not mean the primary file
        // exists, which is why load checks the primary again before decoding it.
        File f = file(ctx, name);
        if (f.exists() && f.length() > 1024) return true;
        File def = deFile(ctx, name);
        return def != null && def.exists() && def.length() > 1024;
    }

    /** 该文件最后修改时间，没有返回 -1 */
    static long stamp(Context ctx, String name) {
        // Unlike has, this applies no size threshold: any existing primary file wins, even an
        // empty one. -1 is returned only when neither copy exists.
        File f = file(ctx, name);
        if (f.exists()) return f.lastModified();
        File def = deFile(ctx, name);
        return def != null && def.exists() ? def.lastModified() : -1;
    }

    /** 读出位图。失败返回 null */
    static Bitmap load(Context ctx, String name) {
        // 优先从普通存放位置（外部目录或内部目录）读取
        if (has(ctx, name)) {
            try {
                File f = file(ctx, name);
                // has may have been satisfied only by the device-protected copy, so the primary
                // file is checked again. A null decode result falls through to the
                // device-protected attempt instead of returning null.
                if (f.exists() && f.length() > 1024) {
                    Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath());
                    if (bmp != null) return bmp;
                }
            } catch (Throwable t) {
                Log.w("QihangAod", "读照片失败 " + name, t);
            }
        }
        // 兜底从 De 设备存储读取（开机/重启后解锁期）
        try {
            File def = deFile(ctx, name);
            if (def != null && def.exists() && def.length() > 1024) {
                // The decode result may be null here; that null is returned as is.
                return BitmapFactory.decodeFile(def.getAbsolutePath());
            }
        } catch (Throwable t) {
            Log.w("QihangAod", "读 DE 照片失败 " + name, t);
        }
        return null;
    }

    /** 同步所有自定义照片（含裁切图和原始图）到 De 设备存储，防止重启后解锁期读不到 */
    static void syncToDe(Context ctx) {
        try {
            // Covers the three photos and their raw_ originals, six files in total.
            String[] files = {
                LOCK, HOME, FRAME,
                "raw_" + LOCK, "raw_" + HOME, "raw_" + FRAME
            };
            for (String name : files) {
                File primary = file(ctx, name);
                File de = deFile(ctx, name);
                // Primary files of 1024 bytes or less are skipped, so a missing or truncated
                // source never overwrites a good device-protected copy.
                if (primary.exists() && primary.length() > 1024 && de != null) {
                    // 仅当 De 文件不存在、大小不同或系统主存储更新时进行覆盖拷贝
                    if (!de.exists() || de.length() != primary.length()
                            || de.lastModified() < primary.lastModified()) {
                        // If deFile resolves to the same file as the primary, length and timestamp
                        // match, so no copy is attempted. For different files, a copy is made when
                        // the device-protected one is missing, a different size, or older.
                        copyFile(primary, de);
                        Log.i("QihangAod", "同步到 Device Protected: " + name);
                    }
                }
            }
        } catch (Throwable t) {
            // A failure on one file aborts the rest of the loop, but is only logged; callers never
            // see an exception.
            Log.w("QihangAod", "syncToDe 失败", t);
        }
    }

    /** 安全替换目标照片文件 */
    private static void atomicReplace(File tempFile, File dst) throws java.io.IOException {
        // Renaming over an existing file replaces it in one step. Only when that fails is the old
        // file deleted and the rename retried; after that the bytes are copied instead and the
        // temp file is removed afterwards.
        if (tempFile.renameTo(dst)) return;
        // A failed delete is only logged; the second rename or the copy below then decides the
        // outcome.
        if (dst.exists() && !dst.delete()) {
            Log.w("QihangAod", "旧文件删不掉：" + dst);
        }
        if (!tempFile.renameTo(dst)) {
            try (InputStream in = new java.io.FileInputStream(tempFile);
                 OutputStream out = new java.io.FileOutputStream(dst)) {
                byte[] buf = new byte[64 * 1024];
                int n;
                while ((n = in.read(buf)) > 0) out.write(buf, 0, n);
            }
            // Reached only on the copy path. The temp file is removed after dst has been written,
            // and the delete result is not checked.
            tempFile.delete();
        }
    }

    /** 保存位图。PNG 无损。 */
    static void save(Context ctx, Bitmap bmp, String targetFilename) throws IOException {
        // dst.tmp is created in the same directory as dst, so the rename in atomicReplace stays
        // within one directory.
        if (bmp == null) throw new IOException("位图为空");
        File dst = file(ctx, targetFilename);
        File tmp = new File(dst.getAbsolutePath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            // For PNG the quality argument has no effect. A false return from compress aborts
            // before atomicReplace, so the old file stays in place, though the partial .tmp
            // remains.
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("无法保存裁切结果");
            }
        }
        atomicReplace(tmp, dst);
        Log.i("QihangAod", "照片已保存 " + dst + " " + bmp.getWidth() + "x" + bmp.getHeight());

        // 同步刷新到 DE（Device Protected）存储，消除重启解锁期间不可见的问题
        try {
            File de = deFile(ctx, targetFilename);
            // The copy is skipped when the primary location already is the device-protected file.
            // A copy failure is logged and does not undo the successful primary save.
            if (de != null && !de.equals(dst)) {
                copyFile(dst, de);
                Log.i("QihangAod", "照片已同步至 Device Protected 存储: " + de);
            }
        } catch (Throwable t) {
            Log.w("QihangAod", "同步照片至 Device Protected 存储失败", t);
        }
    }

    /**
     * Writes to dst.tmp first, so dst is replaced only after the whole source has been read; an
     * exception during reading leaves dst untouched.
     */
    static void copyFile(File src, File dst) throws IOException {
        File tmp = new File(dst.getAbsolutePath() + ".tmp");
        try (InputStream in = new java.io.FileInputStream(src);
             OutputStream out = new java.io.FileOutputStream(tmp)) {
            byte[] b = new byte[64 * 1024];
            int n;
            while ((n = in.read(b)) != -1) out.write(b, 0, n);
        }
        atomicReplace(tmp, dst);
    }

    /** 把内容 URI（图库 picker 返回的）落到 filesDir 下的临时文件，前端可用于裁切预览。 */
    static File stageFromUri(Context ctx, Uri src) throws IOException {
        // The single-argument form treats the picked image as a lock photo. Its raw backup lands
        // in raw_lock_photo.png, and the lock crop settings are cleared.
        return stageFromUri(ctx, src, LOCK);
    }

    /** 把内容 URI（图库 picker 返回的）落到 filesDir 下的临时文件，前端可用于裁切预览。
     * 支持 targetFilename 参数：用于在此时即时备份原图到 raw_ 下 */
    static File stageFromUri(Context ctx, Uri src, String targetFilename) throws IOException {
        // The returned temp file belongs to the caller, who must delete it after cropping; it is
        // removed here only when staging fails.
        File staged = File.createTempFile("photo-", ".image", ctx.getFilesDir());
        try {
            try (InputStream in = ctx.getContentResolver().openInputStream(src);
                 OutputStream out = new FileOutputStream(staged)) {
                if (in == null) throw new IOException("无法读取照片");
                byte[] buf = new byte[64 * 1024];
                long total = 0L;
                int n;
                while ((n = in.read(buf)) != -1) {
                    total += n;
                    // The running total is checked before each write, so an input over 104,857,600
                    // bytes fails as soon as a chunk crosses the limit.
                    if (total > 100L * 1024L * 1024L) throw new IOException("照片不能超过 100 MB");
                    out.write(buf, 0, n);
                }
            }
            // 以小尺寸试解码，验证文件确实是可解析的图片
            android.graphics.ImageDecoder.Source decoderSrc = android.graphics.ImageDecoder.createSource(staged);
            android.graphics.Bitmap bmp = android.graphics.ImageDecoder.decodeBitmap(decoderSrc,
                    (decoder, info, source) -> {
                        int w = info.getSize().getWidth();
                        int h = info.getSize().getHeight();
                        // Shrinks the trial decode so its longer side is at most 64 px, for
                        // example 4000x3000 becomes 64x48 (scale 0.016). Images already that small
                        // keep their size because the scale is capped at 1.
                        float scale = Math.min(1f, 64f / Math.max(w, h));
                        decoder.setTargetSize(Math.max(1, (int) (w * scale)), Math.max(1, (int) (h * scale)));
                        // A software allocator is used for this trial bitmap, which is recycled
                        // straight away; only the success or failure of decoding matters.
                        decoder.setAllocator(android.graphics.ImageDecoder.ALLOCATOR_SOFTWARE);
                    });
            bmp.recycle();

            // 验证通过后，立刻把它无损备份到 raw_ 文件，
            // 后续重新裁切时可以从 raw_ 找回原图。
            if (targetFilename != null) {
                try {
                    // Failing to write the raw_ backup is logged but does not fail the import, so
                    // the staged file is still returned.
                    copyFile(staged, rawFile(ctx, targetFilename));
                } catch (Throwable ignored) {
                    Log.w("QihangAod", "保存原始相片失败", ignored);
                }
                // 顺便抹除该照片对应的手动裁切参数，使其恢复默认取景
                ctx.getSharedPreferences("photo_crop_prefs", android.content.Context.MODE_PRIVATE).edit()
                   .remove("x_" + targetFilename)
                   .remove("y_" + targetFilename)
                   .remove("zoom_" + targetFilename)
                   .apply();
            }
            return staged;
        } catch (Throwable t) {
            // Any throwable, including a decoder error or a null stream, deletes the staged file.
            // Non-IO errors are wrapped so callers only have to handle IOException.
            staged.delete();
            if (t instanceof IOException) throw (IOException) t;
            throw new IOException("无法解析图片：" + t.getMessage(), t);
        }
    }

    /**
     * 把图库选中的图片 URI 解码下采样，存为 PNG。
     * 屏幕本身分辨率有限，下采样能大幅减内存/存储。
     */
    static Bitmap importFrom(Context ctx, Uri src, String targetFilename) throws IOException {
        // 先看原图尺寸，再决定缩放比例
        BitmapFactory.Options probe = new BitmapFactory.Options();
        // Reads only the dimensions, filling probe.outWidth and probe.outHeight without allocating
        // pixels; the stream is then opened again for the real decode.
        probe.inJustDecodeBounds = true;
        try (InputStream in = ctx.getContentResolver().openInputStream(src)) {
            BitmapFactory.decodeStream(in, null, probe);
        }
        int screenW = ctx.getResources().getDisplayMetrics().widthPixels;
        int screenH = ctx.getResources().getDisplayMetrics().heightPixels;
        int max = Math.max(screenW, screenH);
        int sample = 1;
        // Doubles the sample size only while the halved result would still be at least the longer
        // screen side. Example: screen 1080x2400, image 8000x6000. 8000/2 = 4000 is at least 2400,
        // so sample becomes 2. 8000/4 = 2000 is below 2400, so it stops. The decode is 4000x3000.
        while (max > 0 && Math.max(probe.outWidth, probe.outHeight) / (sample * 2) >= max) {
            sample *= 2;
        }

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp;
        try (InputStream in = ctx.getContentResolver().openInputStream(src)) {
            bmp = BitmapFactory.decodeStream(in, null, opts);
        }
        // The bitmap is written only to the primary location; unlike save, no device-protected
        // copy is made here. The returned bitmap belongs to the caller.
        if (bmp == null) throw new IOException("解码失败：" + src);

        File dst = file(ctx, targetFilename);
        File tmp = new File(dst.getAbsolutePath() + ".tmp");
        try (OutputStream out = new FileOutputStream(tmp)) {
            if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                throw new IOException("无法保存照片");
            }
        }
        atomicReplace(tmp, dst);
        Log.i("QihangAod", "照片已保存 " + dst + " " + bmp.getWidth() + "x" + bmp.getHeight()
                + "（原图 " + probe.outWidth + "x" + probe.outHeight + " sample=" + sample + "）");
        return bmp;
    }

    /** 调起系统图库选图的 Intent。 */
    static Intent pickerIntent() {
        // Asks the system gallery to pick from external image content and grants read access to
        // the returned URI.
        Intent pick = new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        pick.setType("image/*");
        pick.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        return pick;
    }

    /**
     * 把现有可用照片复制到 staging 区，以启动裁切。依次尝试：
     * 自定义原始底片 → 功能专属照片 → 内置示例 → 系统壁纸；都拿不到时返回 null。
     */
    static File stageExistingOrFallback(Context ctx, String filename) {
        File staged = null;
        try {
            // Created before any source is tried, so every path out of the method either returns
            // this file or deletes it.
            staged = File.createTempFile("photo-", ".image", ctx.getFilesDir());
            // 1) 自定义原始底片：raw_ 下的原图
            File raw = rawFile(ctx, filename);
            if (raw.exists() && raw.length() > 1024) {
                copyFile(raw, staged);
                return staged;
            }
            // 2) 功能专属照片（用户手动裁切的成品）：同名文件本身就是底片
            File feature = file(ctx, filename);
            if (feature.exists() && feature.length() > 1024) {
                copyFile(feature, staged);
                // 同时备份为 raw，与 stageFromUri 行为对齐
                try { copyFile(feature, raw); } catch (Throwable ignored) {}
                return staged;
            }
            // 3) 内置示例图（assets，与 loadDefaultExample 同一资源），取不到时不抛
            Bitmap bmp = null;
            try (java.io.InputStream in = ctx.getAssets().open("photo/default.jpg")) {
                bmp = BitmapFactory.decodeStream(in);
            } catch (Throwable ignored) {}
            // 4) 系统壁纸
            if (bmp == null) {
                Drawable drawable = WallpaperManager.getInstance(ctx).getDrawable();
                // Only a bitmap-backed wallpaper can be used; any other drawable type leaves bmp
                // null and the method returns null.
                if (drawable instanceof BitmapDrawable) {
                    bmp = ((BitmapDrawable) drawable).getBitmap();
                }
            }
            if (bmp == null) {
                staged.delete();
                return null;
            }
            try (OutputStream out = new FileOutputStream(staged)) {
                if (!bmp.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("无法保存照片");
                }
            }
            // Whatever source produced the staged image is also stored as raw_, failing silently.
            try { copyFile(staged, raw); } catch (Throwable ignored) {}
            return staged;
        } catch (Throwable t) {
            // An error from any step, including WallpaperManager or PNG encoding, is logged and
            // reported as null after the temp file is removed.
            Log.e("QihangAod", "stageExistingOrFallback 失败", t);
            if (staged != null) {
                staged.delete();
            }
            return null;
        }
    }

    /**
     * 把 assets/photo/default.jpg 保存为指定功能照片及其 raw_ 原图，并清除该照片的裁切参数。
     */
    static boolean loadDefaultExample(Context ctx, String filename) {
        try (InputStream in = ctx.getAssets().open("photo/default.jpg")) {
            Bitmap bmp = BitmapFactory.decodeStream(in);
            // Returns false when the asset cannot be decoded; no files or preferences are touched
            // in that case.
            if (bmp == null) return false;
            // 保存为功能专属照片
            save(ctx, bmp, filename);
            // 同时备份为 raw 原图（重新裁切 / 同步功能照片都从它起算），失败不影响结果
            try (OutputStream out = new FileOutputStream(rawFile(ctx, filename))) {
                // The raw_ copy is written directly, without a .tmp step or a device-protected
                // copy. A failure is ignored because save has already succeeded.
                bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
            } catch (Throwable ignored) {}
            bmp.recycle();
            // 清除裁切预设，让 PhotoViewport 落回 OpenAlive 默认取景
            ctx.getSharedPreferences("photo_crop_prefs", android.content.Context.MODE_PRIVATE).edit()
               .remove("x_" + filename)
               .remove("y_" + filename)
               .remove("zoom_" + filename)
               .apply();
            // The crop settings are removed with apply(), which writes asynchronously, so this
            // true may be returned before they are on disk.
            return true;
        } catch (Throwable t) {
            Log.w("QihangAod", "loadDefaultExample 失败", t);
            return false;
        }
    }

    /**
     * 自动把当前锁屏照片同步为相框照片，并应用 OpenAlive 默认裁切（0.5, 0.5, zoom=1.0）。
     */
    static boolean syncFrameToLockWithDefaultCrop(Context ctx) {
        // Set only when the source comes from stageExistingOrFallback. That temp file is deleted
        // in the finally block; the lock photo files themselves are never deleted here.
        java.io.File staged = null;
        try {
            // 1. 优先选取高清原图（raw_ 备份）；其次功能专属照片；最后兜底
            java.io.File lockSrc = rawFile(ctx, LOCK);
            if (!lockSrc.exists() || lockSrc.length() <= 1024) {
                // The raw_ lock original is preferred. A missing one, or one of 1024 bytes or
                // less, falls back to the cropped lock photo, then to stageExistingOrFallback.
                lockSrc = file(ctx, LOCK);
            }
            if (lockSrc == null || !lockSrc.exists() || lockSrc.length() <= 1024) {
                lockSrc = stageExistingOrFallback(ctx, LOCK);
                staged = lockSrc;
            }
            if (lockSrc == null || !lockSrc.exists()) {
                android.util.Log.w("QihangAod", "syncFrameToLockWithDefaultCrop: 找不到锁屏壁纸源文件");
                return false;
            }

            java.io.File rawFrame = rawFile(ctx, FRAME);
            // The chosen source is copied as the frame's raw_ original, so a later manual re-crop
            // of the frame starts from the same image.
            copyFile(lockSrc, rawFrame);

            // 获取屏幕真实宽高
            android.graphics.Point screenSize = new android.graphics.Point();
            android.view.WindowManager wm = (android.view.WindowManager) ctx.getSystemService(android.content.Context.WINDOW_SERVICE);
            if (wm != null) {
                wm.getDefaultDisplay().getRealSize(screenSize);
            }
            // getRealSize includes system bars; DisplayMetrics is used for any axis that reports
            // 0, such as when no WindowManager is available.
            int sw = (screenSize.x > 0) ? screenSize.x : ctx.getResources().getDisplayMetrics().widthPixels;
            int sh = (screenSize.y > 0) ? screenSize.y : ctx.getResources().getDisplayMetrics().heightPixels;

            // 获取原始尺寸（考虑 EXIF 旋转矫正）
            android.graphics.BitmapFactory.Options opt = new android.graphics.BitmapFactory.Options();
            opt.inJustDecodeBounds = true;
            android.graphics.BitmapFactory.decodeFile(rawFrame.getAbsolutePath(), opt);
            // Bounds that cannot be read fall back to the screen size so the viewport still gets
            // positive dimensions.
            int pw = (opt.outWidth > 0) ? opt.outWidth : sw;
            int ph = (opt.outHeight > 0) ? opt.outHeight : sh;

            try {
                android.media.ExifInterface exif = new android.media.ExifInterface(rawFrame.getAbsolutePath());
                int orientation = exif.getAttributeInt(android.media.ExifInterface.TAG_ORIENTATION, android.media.ExifInterface.ORIENTATION_NORMAL);
                // These four orientations store the image on its side, so width and height are
                // swapped. A 4000x3000 file tagged ROTATE_90 is treated as 3000x4000.
                if (orientation == android.media.ExifInterface.ORIENTATION_ROTATE_90
                        || orientation == android.media.ExifInterface.ORIENTATION_ROTATE_270
                        || orientation == android.media.ExifInterface.ORIENTATION_TRANSPOSE
                        || orientation == android.media.ExifInterface.ORIENTATION_TRANSVERSE) {
                    int temp = pw; pw = ph; ph = temp;
                }
            } catch (Throwable ignored) {}

            // 2. 构建 PhotoViewport 默认校准与自由移动解锁
            PhotoViewport viewport = new PhotoViewport();
            // The viewport gets its dimensions before resetDefault, which is told to reset using
            // the image and screen sizes.
            viewport.setFreeMove(true);
            viewport.dimensions(pw, ph, sw, sh);

            // 按图片和屏幕尺寸重置为默认取景
            viewport.resetDefault(true);

            // 3. 裁切并导出到 frame_photo.png
            Bitmap cropped = PhotoCropActivity.export(rawFrame, viewport, sw, sh, true);
            try {
                save(ctx, cropped, FRAME);
            } finally {
                // The cropped bitmap is recycled even if save throws, and that exception then goes
                // to the outer catch, which returns false.
                cropped.recycle();
            }

            // 清除 prefs 手动配置，相框照片使用默认取景
            ctx.getSharedPreferences("photo_crop_prefs", android.content.Context.MODE_PRIVATE).edit()
               .remove("x_" + FRAME)
               .remove("y_" + FRAME)
               .remove("zoom_" + FRAME)
               .apply();

            // Success is reported only after the frame was saved and its manual crop settings were
            // cleared.
            android.util.Log.i("QihangAod", "留光相框相片已自动跟随壁纸，并应用 OpenAlive 默认取景范围 (0.5, 0.5, 1.0)");
            return true;
        } catch (Throwable t) {
            android.util.Log.e("QihangAod", "syncFrameToLockWithDefaultCrop 失败", t);
            return false;
        } finally {
            if (staged != null) {
                // Runs on success and failure alike, removing the temporary staging file; it is
                // not the frame's raw_ copy, which was made by copyFile.
                staged.delete();
            }
        }
    }
}
