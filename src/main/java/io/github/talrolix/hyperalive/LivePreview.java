/*
 * Produces the still bitmaps shown when a scene has no live frame. fallback sends scene 0 to aod,
 * which draws a local off-screen image from the custom lock photo or the system lock wallpaper.
 * Other scenes try the system wallpaper slot first. After that, scene 1 falls back to the saved
 * lock photo and the desktop falls back to the current live wallpaper's thumbnail. systemWallpaper
 * and the thumbnail path both turn Drawables into bitmaps through toBitmap, and every path returns
 * null instead of throwing when nothing can be produced.
 */
package io.github.talrolix.hyperalive;

import android.app.WallpaperManager;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.DisplayMetrics;
import android.util.Log;

/**
 * 预览位图的解析层：按场景决定该显示哪张静态图。
 *
 * <p>场景取值：0 = 息屏（AOD），1 = 锁屏，其它 = 桌面。
 */
final class LivePreview {

    private LivePreview() {
    }

    /**
     * 取某个场景的静态预览图：AOD 走本地合成；锁屏/桌面先取系统壁纸槽位，
     * 锁屏再回退到自选锁屏照片，桌面再回退到当前动态壁纸的效果图。都取不到返回 null。
     * @param scene 0 = 息屏，1 = 锁屏，其它 = 桌面
     */
    static Bitmap fallback(Context ctx, int scene) {
        if (scene == 0) return aod(ctx);
        // Scene 1 reads the lock slot here and any other non-zero scene reads the home slot, so
        // the saved lock photo is used only when the system lock image is missing.
        Bitmap real = systemWallpaper(ctx, scene);
        if (real != null) return real;
        // 锁屏槽位没系统图时，回退到用户自选的锁屏照片
        if (scene == 1) {
            return PhotoStore.load(ctx, "lock_photo.png");
        }
        // 桌面：取当前动态壁纸的效果图
        try {
            String component = LibraryActivity.currentDesktopComponent(ctx);
            Bitmap thumb = toBitmap(LibraryActivity.thumbnailFor(ctx, component));
            if (thumb != null) {
                Log.i("QihangAod", "桌面预览=动态壁纸效果图 " + component);
                return thumb;
            }
        } catch (Throwable t) {
            Log.w("QihangAod", "取动态壁纸效果图失败", t);
        }
        return null;
    }

    /**
     * 本地合成的息屏静图：黑底上叠一个半透明的圆形照片蒙版。
     * 取照片优先级：自定义 lock_photo → 系统锁屏 → null。
     * 画布宽 600，高按本机屏幕比例计算。
     */
    static Bitmap aod(Context ctx) {
        Bitmap photo = PhotoStore.load(ctx, "lock_photo.png");
        if (photo == null) photo = systemWallpaper(ctx, 1);
        if (photo == null) return null;                 // 无照片时返回 null

        final int W = 600;
        float radius = 132f;                                             // 蒙版圆半径

        try {
            // 按本机真实比例定目标画布尺寸
            android.util.DisplayMetrics dm = ctx.getResources().getDisplayMetrics();
            // Height follows the screen's aspect ratio; for example, a 1080×2400 display gives H =
            // 600 × 2400 / 1080 = 1333.
            int H = (int) ((double) W * dm.heightPixels / dm.widthPixels);

            // 1. 目标画布先铺黑底（蒙版外露出的就是它）
            Bitmap target = Bitmap.createBitmap(W, H, Bitmap.Config.ARGB_8888);
            Canvas c = new Canvas(target);
            c.drawColor(0xFF000000);

            // 2. 取照片中心正方形
            Bitmap sq = centerSquare(photo);

            // 3. 缩到很小再放大绘制，得到模糊效果，裁成圆形半透明叠在黑底上
            int P = Math.max(4, W / 23);
            Bitmap small = Bitmap.createScaledBitmap(sq, P, P, true);
            Paint bp = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
            bp.setAlpha(68);                                   // 蒙版透明度
            Path circle = new Path();
            // The circle is centred horizontally and placed one third of the way down the canvas;
            // the same centre is used for the destination rectangle so the photo fills exactly the
            // clipped disc.
            circle.addCircle(W / 2f, H * 0.33f, radius, Path.Direction.CW);   // 蒙版圆
            // save/restore limits the clip to the photo draw, so the black fill outside the circle
            // is left as it is.
            c.save(); c.clipPath(circle);
            c.drawBitmap(small, null, new RectF(W / 2f - radius, H * 0.33f - radius, W / 2f + radius, H * 0.33f + radius), bp);
            c.restore();

            Log.i("QihangAod", "熄屏预览=本地合成 " + W + "x" + H + " 圆心(" + (W / 2f) + "," + (H * 0.33f) + ") r=" + radius);
            return target;
        } catch (Throwable t) {                            // 合成失败返回 null
            Log.w("QihangAod", "合成熄屏预览失败", t);
            return null;
        }
    }

    /** 取位图的中心正方形区域。 */
    static Bitmap centerSquare(Bitmap b) {
        int s = Math.min(b.getWidth(), b.getHeight());
        // The offsets centre the crop on the longer side; for example, a 1080×2400 photo gives s =
        // 1080 and a y offset of (2400 − 1080) / 2 = 660.
        return Bitmap.createBitmap(b, (b.getWidth() - s) / 2, (b.getHeight() - s) / 2, s, s);
    }

    /** 取对应场景的系统壁纸（场景 1 取锁屏槽位，其它取主屏槽位），转 Bitmap；取不到返回 null。 */
    static Bitmap systemWallpaper(Context ctx, int scene) {
        try {
            WallpaperManager wm = WallpaperManager.getInstance(ctx);
            // Any exception from the wallpaper service is swallowed below and turned into null, so
            // callers only need to handle a missing bitmap.
            int flag = scene == 1 ? WallpaperManager.FLAG_LOCK : WallpaperManager.FLAG_SYSTEM;
            Bitmap bmp = toBitmap(wm.getDrawable(flag));
            if (bmp != null)
                Log.i("QihangAod", "预览=系统壁纸槽位 flag=" + flag + " " + bmp.getWidth() + "x" + bmp.getHeight());
            return bmp;
        } catch (Throwable ignored) {
            return null;
        }
    }

    /** Drawable → Bitmap。BitmapDrawable 直接取；否则按 intrinsic size 画到新 bmp。 */
    static Bitmap toBitmap(Drawable d) {
        if (d == null) return null;
        if (d instanceof BitmapDrawable) {
            // A BitmapDrawable's own bitmap is returned directly; if that bitmap is null, the
            // drawable is rendered into a new bitmap instead.
            Bitmap b = ((BitmapDrawable) d).getBitmap();
            if (b != null) return b;
        }
        int w = Math.max(1, d.getIntrinsicWidth());
        int h = Math.max(1, d.getIntrinsicHeight());
        // A drawable with no intrinsic size (reported as −1) is clamped to 1 and then rejected, as
        // is a real 1-pixel side, so size-less drawables give null instead of a 1×1 image.
        if (w <= 1 || h <= 1) return null;
        Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        Canvas cv = new Canvas(bmp);
        d.setBounds(0, 0, w, h);
        d.draw(cv);
        return bmp;
    }
}
