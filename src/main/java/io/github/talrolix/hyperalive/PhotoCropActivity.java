/*
 * Lets the user frame a staged photo for one slot of an editor draft. onCreate checks the extras,
 * decodes a downsampled upright preview, sizes the shared PhotoViewport to the screen (a square
 * for the frame photo), optionally restores the slot's saved framing, and builds CropView with
 * cancel and done buttons. CropView turns drags and pinches into viewport moves and zooms and
 * draws the viewport's window inside a centred frame. Done runs save on a background thread:
 * export decodes the source again at a sample chosen for the output size and renders the crop,
 * PhotoDraftStore stores it with the framing, the staged file is deleted, and the activity returns
 * RESULT_OK. The saving flag blocks touches and repeat saves while that runs.
 */
package io.github.talrolix.hyperalive;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.RectF;
import android.media.ExifInterface;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * 裁切页：拖动平移、双指缩放取景，保存进编辑草稿的槽位文件，
 * 以 RESULT_OK 和 extra {@code draft_session} 返回编辑页。
 */
public class PhotoCropActivity extends Activity {

    /**
     * Extra keys shared by intent() and onCreate.
     */
    private static final String EXTRA_STAGED = "staged";
    private static final String EXTRA_SLOT = "slot";
    private static final String EXTRA_FRAME = "is_frame";
    private static final String EXTRA_SESSION = "session";
    private static final String EXTRA_FRESH = "fresh";

    /**
     * Read by CropView's drawing and by export on the save thread; input stops changing it once
     * saving is set.
     */
    private final PhotoViewport viewport = new PhotoViewport();
    private File source;
    private String slot;
    private String sessionId;
    private boolean isFrame;
    private int screenW, screenH;
    /**
     * Set on the UI thread when saving starts and cleared only when the save fails, so a
     * successful save never re-enables input before finish().
     */
    private boolean saving;

    /**
     * @param fresh true after a new pick (default framing), false to re-crop from the draft's
     *              saved framing
     */
    static Intent intent(Context c, String stagedName, String slot, boolean isFrame,
                         String sessionId, boolean fresh) {
        // Callers pass fresh=true after a new pick; onCreate also treats a missing fresh extra as
        // true.
        return new Intent(c, PhotoCropActivity.class)
                .putExtra(EXTRA_STAGED, stagedName)
                .putExtra(EXTRA_SLOT, slot)
                .putExtra(EXTRA_FRAME, isFrame)
                .putExtra(EXTRA_SESSION, sessionId)
                .putExtra(EXTRA_FRESH, fresh);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Intent in = getIntent();
        slot = in.getStringExtra(EXTRA_SLOT);
        sessionId = in.getStringExtra(EXTRA_SESSION);
        isFrame = in.getBooleanExtra(EXTRA_FRAME, false);
        // A null source, a session id rejected by PhotoDraftStore or an unsupported slot all end
        // in the failure branch below with no decode attempted.
        source = PhotoDraftStore.resolveCropSourceFile(this, sessionId, in.getStringExtra(EXTRA_STAGED));
        Bitmap photo = null;
        if (source != null && PhotoDraftStore.isValidSessionId(sessionId)
                && PhotoDraftStore.isSupportedSlot(slot)) {
            // The on-screen preview is capped near 2048 px on its long side; the full-size decode
            // happens later in export.
            photo = decodeOriented(source, sampleBelow(source, 2048));
        }
        // Also covers an undecodable file, since decodeOriented returns null then; the editor
        // receives RESULT_CANCELED.
        if (photo == null) {
            Toast.makeText(this, "照片读取失败", Toast.LENGTH_SHORT).show();
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        // Maximum window metrics give the display's full bounds rather than the current window, so
        // the output matches the screen size.
        Rect bounds = getWindowManager().getMaximumWindowMetrics().getBounds();
        screenW = bounds.width();
        screenH = bounds.height();

        viewport.setFreeMove(isFrame);
        viewport.dimensions(photo.getWidth(), photo.getHeight(), screenW, screenH);
        viewport.resetDefault(isFrame);
        SharedPreferences prefs = PhotoDraftStore.cropPrefs(this, sessionId);
        // Keys are suffixed with the slot, so each slot keeps its own framing; restoring happens
        // only for a re-crop and only when a zoom was saved for this slot.
        if (!in.getBooleanExtra(EXTRA_FRESH, true) && prefs.contains("zoom_" + slot)) {
            // 重新取景：从草稿里保存的取景继续
            viewport.zoom = prefs.getFloat("zoom_" + slot, 1f);
            viewport.cx = prefs.getFloat("x_" + slot, 0.5f);
            viewport.cy = prefs.getFloat("y_" + slot, 0.5f);
            // A zero move runs the restored centre through the viewport's move handling before the
            // first draw.
            viewport.moveBy(0f, 0f);
        }
        buildUi(photo);
    }

    private void buildUi(Bitmap photo) {
        float density = getResources().getDisplayMetrics().density;
        FrameLayout root = new FrameLayout(this);
        root.setBackgroundColor(Color.BLACK);
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the crop view fills the screen under the
        // title and button bar.
        root.addView(new CropView(this, photo), new FrameLayout.LayoutParams(-1, -1));

        TextView title = new TextView(this);
        title.setText(isFrame ? "调整相框取景" : "调整取景");
        title.setTextColor(Color.WHITE);
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17);
        title.setGravity(Gravity.CENTER);
        title.setPadding(0, (int) (40 * density), 0, 0);
        root.addView(title, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER);
        bar.setPadding(0, 0, 0, (int) (36 * density));
        MiSettingsUi ui = MiSettingsUi.create(this);
        // Cancel only sets RESULT_CANCELED; the staged file is left in place.
        TextView cancel = button(ui, "取消", 0xCC3A3A3C);
        cancel.setOnClickListener(v -> {
            setResult(RESULT_CANCELED);
            finish();
        });
        TextView done = button(ui, "完成", ui.accentBlue());
        done.setOnClickListener(v -> save());
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ui.dp(120), ui.dp(44));
        lp.setMargins(ui.dp(10), 0, ui.dp(10), 0);
        bar.addView(cancel, lp);
        // The copy constructor gives the second button its own params object with the same size
        // and margins.
        bar.addView(done, new LinearLayout.LayoutParams(lp));
        root.addView(bar, new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM));
        setContentView(root);
    }

    private TextView button(MiSettingsUi ui, String text, int bg) {
        TextView tv = new TextView(this);
        tv.setText(text);
        tv.setTextColor(Color.WHITE);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15);
        tv.setGravity(Gravity.CENTER);
        // A 22 dp radius on a 44 dp high button makes both ends fully round.
        tv.setBackground(ui.pillButtonDrawable(bg, ui.rippleColor(), 22f));
        tv.setClickable(true);
        return tv;
    }

    /** 后台导出并写入草稿槽位，成功后带 draft_session 返回。 */
    private void save() {
        // Ignores repeated taps on Done while a save is running.
        if (saving) return;
        saving = true;
        // The framing is captured on the UI thread for the draft store; export reads the viewport
        // itself, which stays unchanged because onTouchEvent ignores input while saving is true.
        final float cx = viewport.cx, cy = viewport.cy, zoom = viewport.zoom;
        new Thread(() -> {
            String err = null;
            try {
                Bitmap out = export(source, viewport, screenW, screenH, isFrame);
                try {
                    PhotoDraftStore.saveCroppedToDraft(this, sessionId, slot, source, out, cx, cy, zoom);
                } finally {
                    // Recycling in finally frees the output bitmap even when writing the draft
                    // throws.
                    out.recycle();
                }
                // 暂存图已复制为草稿原图，不再需要
                source.delete();
            } catch (Throwable t) {
                Log.e("QihangAod", "保存裁切失败", t);
                // String.valueOf turns a null message into the text "null" rather than leaving err
                // null, so the failure is still reported.
                err = String.valueOf(t.getMessage());
            }
            final String error = err;
            // Result and toast go back to the UI thread; on failure saving is cleared so the user
            // can adjust and tap Done again.
            runOnUiThread(() -> {
                if (error != null) {
                    saving = false;
                    Toast.makeText(this, "保存裁切失败：" + error, Toast.LENGTH_SHORT).show();
                    return;
                }
                setResult(RESULT_OK, new Intent().putExtra("draft_session", sessionId));
                finish();
            });
        }, "qihang-crop-save").start();
    }

    /**
     * Crops the raw photo (EXIF orientation applied) to the viewport's window and scales it to the
     * screen size, or to a square of the screen's short side for the frame photo.
     */
    static Bitmap export(File raw, PhotoViewport viewport, int screenW, int screenH, boolean frame)
            throws IOException {
        // The frame photo is a square of the screen's short side, e.g. a 1080×2400 screen gives
        // 1080×1080; otherwise the output is the full screen size.
        int outW = frame ? Math.min(screenW, screenH) : screenW;
        int outH = frame ? outW : screenH;
        RectF win = viewport.window();
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(raw.getAbsolutePath(), bounds);
        // 按取景框在原图上的宽度选采样率，保证解码后仍不少于输出宽度
        float winPx = win.width() * Math.max(bounds.outWidth, bounds.outHeight);
        // Doubles only while the next sample still leaves at least outW pixels: winPx 5000 with
        // outW 1080 goes to 2, then 4, and stops because 5000/8 = 625.
        int sample = 1;
        while (winPx / (sample * 2) >= outW) sample *= 2;
        Bitmap photo = decodeOriented(raw, sample);
        // A failed decode becomes an IOException, which save reports to the user.
        if (photo == null) throw new IOException("无法解码照片：" + raw.getName());
        Bitmap out = Bitmap.createBitmap(outW, outH, Bitmap.Config.ARGB_8888);
        Canvas c = new Canvas(out);
        // The black fill shows wherever the photo does not cover the output.
        c.drawColor(Color.BLACK);
        Matrix m = new Matrix();
        // Shifts the window's top-left to the origin, then stretches the window to the output
        // size. Example: left 0.25 and width 0.5 on a 2000 px wide photo with outW 1080 translate
        // by -500 and scale by 1080/1000 = 1.08. Because the window is fractional, any decode
        // sample gives the same crop.
        m.setTranslate(-win.left * photo.getWidth(), -win.top * photo.getHeight());
        m.postScale(outW / (win.width() * photo.getWidth()), outH / (win.height() * photo.getHeight()));
        c.drawBitmap(photo, m, new Paint(Paint.FILTER_BITMAP_FLAG));
        // Only the decoded source is recycled here; the returned bitmap belongs to the caller.
        photo.recycle();
        return out;
    }

    /** 采样率：解码后长边不超过 maxSide。 */
    private static int sampleBelow(File f, int maxSide) {
        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(f.getAbsolutePath(), bounds);
        // An unreadable file leaves outWidth and outHeight at -1, so the loop never runs and the
        // sample is 1.
        int longSide = Math.max(bounds.outWidth, bounds.outHeight);
        int sample = 1;
        while (longSide / sample > maxSide) sample *= 2;
        return sample;
    }

    /** Decodes a photo at the given sample, turned upright per its EXIF orientation. */
    private static Bitmap decodeOriented(File f, int sample) {
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        Bitmap bmp = BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
        if (bmp == null) return null;
        // Any failure reading EXIF leaves the orientation at normal, so the photo is used as
        // decoded.
        int orientation = ExifInterface.ORIENTATION_NORMAL;
        try {
            orientation = new ExifInterface(f.getAbsolutePath()).getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
        } catch (Throwable ignored) {
        }
        Matrix m = new Matrix();
        // The transposed cases rotate and then mirror horizontally; normal and unknown values fall
        // to default and return the bitmap as decoded.
        switch (orientation) {
            case ExifInterface.ORIENTATION_FLIP_HORIZONTAL: m.setScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_180: m.setRotate(180); break;
            case ExifInterface.ORIENTATION_FLIP_VERTICAL: m.setScale(1, -1); break;
            case ExifInterface.ORIENTATION_TRANSPOSE: m.setRotate(90); m.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_90: m.setRotate(90); break;
            case ExifInterface.ORIENTATION_TRANSVERSE: m.setRotate(-90); m.postScale(-1, 1); break;
            case ExifInterface.ORIENTATION_ROTATE_270: m.setRotate(-90); break;
            default: return bmp;
        }
        // createBitmap can return the same object, so the original is recycled only when a new one
        // was made.
        Bitmap turned = Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
        if (turned != bmp) bmp.recycle();
        return turned;
    }

    /** 取景视图：取景框外压暗，拖动平移，双指缩放。 */
    private final class CropView extends View {
        private final Bitmap photo;
        private final Paint paint = new Paint(Paint.FILTER_BITMAP_FLAG);
        private final Paint shade = new Paint();
        private final Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF frameRect = new RectF();
        private final ScaleGestureDetector scaler;
        private float lastX, lastY;

        CropView(Context c, Bitmap photo) {
            super(c);
            this.photo = photo;
            // Translucent black darkens the photo outside the frame while keeping it visible.
            shade.setColor(0x99000000);
            border.setStyle(Paint.Style.STROKE);
            border.setColor(Color.WHITE);
            border.setStrokeWidth(2 * getResources().getDisplayMetrics().density);
            scaler = new ScaleGestureDetector(c, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
                @Override
                public boolean onScale(ScaleGestureDetector d) {
                    // The scale factor is relative to the previous scale event, so zoomBy applies
                    // it step by step.
                    viewport.zoomBy(d.getScaleFactor());
                    invalidate();
                    return true;
                }
            });
        }

        /** 取景框在视图里的位置：按输出比例居中，四周留白。 */
        private RectF frameRect() {
            // Uses the same aspect as export's output (square for the frame, else the screen's),
            // so the framed area matches the saved image.
            float aspect = isFrame ? 1f : (float) screenW / screenH;
            float maxW = getWidth() * 0.8f, maxH = getHeight() * 0.7f;
            // Fits the largest rectangle of that aspect into 80% of the width and 70% of the
            // height. Example: a 1080×2200 view with aspect 0.45 gives maxW 864 and maxH×aspect
            // 693, so the frame is 693×1540.
            float w = Math.min(maxW, maxH * aspect), h = w / aspect;
            frameRect.set((getWidth() - w) / 2, (getHeight() - h) / 2,
                    (getWidth() + w) / 2, (getHeight() + h) / 2);
            return frameRect;
        }

        @Override
        protected void onDraw(Canvas canvas) {
            RectF f = frameRect();
            RectF win = viewport.window();
            Matrix m = new Matrix();
            // Same mapping as export, but onto the frame rectangle and then offset to its top-left
            // corner.
            m.setTranslate(-win.left * photo.getWidth(), -win.top * photo.getHeight());
            m.postScale(f.width() / (win.width() * photo.getWidth()),
                    f.height() / (win.height() * photo.getHeight()));
            m.postTranslate(f.left, f.top);
            canvas.drawBitmap(photo, m, paint);
            // Four strips around the frame: top and bottom span the full width, left and right
            // only the frame's height, so no area is darkened twice.
            canvas.drawRect(0, 0, getWidth(), f.top, shade);
            canvas.drawRect(0, f.bottom, getWidth(), getHeight(), shade);
            canvas.drawRect(0, f.top, f.left, f.bottom, shade);
            canvas.drawRect(f.right, f.top, getWidth(), f.bottom, shade);
            canvas.drawRect(f, border);
        }

        @Override
        public boolean onTouchEvent(MotionEvent e) {
            // While saving, touches are consumed and ignored so the viewport stays still.
            if (saving) return true;
            // The detector sees every event first so a pinch is recognised from all pointers.
            scaler.onTouchEvent(e);
            int action = e.getActionMasked();
            if (action == MotionEvent.ACTION_DOWN || action == MotionEvent.ACTION_POINTER_UP) {
                // When a pointer lifts, the drag anchor moves to one that stays down: index 1 if
                // index 0 lifted, otherwise index 0, so the photo does not jump when a pinch ends
                // with one finger still down.
                int i = action == MotionEvent.ACTION_POINTER_UP && e.getActionIndex() == 0 ? 1 : 0;
                lastX = e.getX(i);
                lastY = e.getY(i);
            } else if (action == MotionEvent.ACTION_MOVE && e.getPointerCount() == 1
                    && !scaler.isInProgress()) {
                // 手指向右拖，照片跟着向右，取景框中心在照片上左移
                RectF f = frameRect();
                // Pixel drag divided by frame size gives a fraction of the frame, times window
                // size gives a fraction of the photo. Example: 100 px right on a 693 px frame with
                // window width 0.5 moves the centre by about -0.072.
                RectF win = viewport.window();
                viewport.moveBy(-(e.getX() - lastX) / f.width() * win.width(),
                        -(e.getY() - lastY) / f.height() * win.height());
                lastX = e.getX();
                lastY = e.getY();
                invalidate();
            }
            return true;
        }
    }
}
