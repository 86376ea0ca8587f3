/*
 * Rounded preview tile for a scene (mode 0 off-screen, 1 lock, anything else home). It shows
 * either a LensRenderer drawing into a TextureView surface or a still ImageView stacked above it,
 * and for modes 0 and 1 it adds a clock view laid out at real screen size and scaled down.
 * startScene picks the path: a live wallpaper without a variant shows its thumbnail as the still.
 * Otherwise the renderer attaches once the SurfaceTexture exists, and a check 1200 ms later
 * reveals the still if no frame has been drawn. The draft session, home kind and dynamic component
 * setters only change how sources are resolved; they take effect on the next reloadPhoto, setScene
 * or startScene. attach creates the renderer and Surface together, and releaseSurface frees them
 * together.
 */
package io.github.talrolix.hyperalive;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Outline;
import android.graphics.SurfaceTexture;
import android.util.Log;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewOutlineProvider;
import android.widget.FrameLayout;
import android.widget.ImageView;

import java.io.InputStream;

/** 首页的实时 LensRenderer 预览，取不到真帧时显示静态占位图。 */
final class LivePreviewView extends FrameLayout implements TextureView.SurfaceTextureListener {

    private final TextureView texture;
    private final ImageView still;
    /**
     * Kept as one instance so removeCallbacks can cancel an earlier timeout before a new one is
     * posted, which stops checks from piling up.
     */
    private final Runnable showStillRunnable = this::showStillIfNoFrame;

    private LensRenderer renderer;
    private Surface surface;
    /**
     * Set by startScene and cleared by stopScene; attach and the timeout check both return early
     * when it is false, so a surface arriving after stopScene starts no renderer.
     */
    private boolean active;
    private int mode;
    private int aodStyle = 0;
    /**
     * While true, startScene keeps the style given to setAodStyle instead of re-reading the saved
     * setting; setCommittedAodStyle clears it.
     */
    private boolean aodStyleOverridden;
    private FlymeClockView aodClock;
    private String photoName;
    private String draftSessionId;
    private String dynamicComponent;   // 编辑草稿当前选中的动态壁纸；null 表示按 LastSet 判断
    private int homeKind = -1;         // 编辑草稿主屏类型；-1 表示直接按运行态 LastSet 判断

    LivePreviewView(Context context, int mode) {
        super(context);
        this.mode = mode;
        setBackgroundColor(0xFF000000);
        setClipToOutline(true);
        setOutlineProvider(new ViewOutlineProvider() {
            @Override public void getOutline(View view, Outline outline) {
                // The corner radius is 12 dp converted to pixels, e.g. 36 px at density 3.
                float radius = 12f * view.getResources().getDisplayMetrics().density;
                outline.setRoundRect(0, 0, view.getWidth(), view.getHeight(), radius);
            }
        });
        setClickable(false);
        setFocusable(false);

        texture = new TextureView(context);
        texture.setSurfaceTextureListener(this);
        texture.setClickable(false);
        addView(texture, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));

        still = new ImageView(context);
        still.setScaleType(ImageView.ScaleType.CENTER_CROP);
        still.setVisibility(GONE);
        // still is added after texture, so when it is visible it draws on top and covers the
        // renderer output.
        addView(still, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
        aodStyle = AodStyleSettings.getStyle(context);
        ensureAodClock();
    }

    /** 设置已提交的 AOD 样式；之后 startScene 会重新从设置读取样式。 */
    void setCommittedAodStyle(int style) {
        aodStyle = style;
        aodStyleOverridden = false;
        if (renderer != null) renderer.setAodStyle(style);
        if (aodClock != null) aodClock.setAodVisualStyle(style);
    }

    /** 设置预览用的 AOD 样式；startScene 不会用已保存的设置覆盖它。 */
    void setAodStyle(int style) {
        aodStyle = style;
        aodStyleOverridden = true;
        if (renderer != null) renderer.setAodStyle(style);
        if (aodClock != null) aodClock.setAodVisualStyle(style);
    }

    /** 息屏/锁屏模式下重新读取时钟配置。 */
    void refreshAodClock() {
        if (aodClock != null && (mode == 0 || mode == 1))
            aodClock.reloadConfig();
    }

    /**
     * A null config still shows the clock and is passed on to applyConfig; only a config that is
     * present and disabled hides it.
     */
    void applyAodClockConfig(ClockSettings.Config cfg) {
        if (aodClock == null) return;
        if (cfg != null && !cfg.enabled) {
            aodClock.setVisibility(GONE);
            return;
        }
        aodClock.setVisibility(VISIBLE);
        aodClock.applyConfig(cfg);
    }

    private void ensureAodClock() {
        // In home mode no clock is created; a clock built earlier stays a child and is switched to
        // the home mode with animation.
        if (mode != 0 && mode != 1) {
            if (aodClock != null) aodClock.setClockMode(mode, true);
            return;
        }
        if (aodClock == null) {
            aodClock = new FlymeClockView(getContext());
            aodClock.setAodVisualStyle(aodStyle);
            aodClock.setClickable(false);
            aodClock.setFocusable(false);
            int[] real = FlymeClockView.realScreenSize(getContext());
            // The clock is laid out at the real screen size in pixels so its internal positions
            // match a full screen; scaleAodClock then shrinks it to this view.
            addView(aodClock, new LayoutParams(real[0], real[1]));
        }
        aodClock.setClockMode(mode, false);
        ClockSettings.Config cfg = ClockSettings.getDirect(getContext(), mode);
        if (cfg != null && !cfg.enabled) {
            aodClock.setVisibility(GONE);
        } else {
            aodClock.setVisibility(VISIBLE);
        }
        // Posted because the view may not be measured yet; scaleAodClock does nothing while width
        // or height is zero.
        post(this::scaleAodClock);
    }

    /** 设置编辑首页草稿时使用的草稿会话 id。 */
    void setDraftSessionId(String sessionId) {
        draftSessionId = sessionId;
    }

    void setHomeKind(int kind) {
        homeKind = kind;
    }

    void setDynamicComponent(String component) {
        dynamicComponent = component;
    }

    private String activeDynamicComponent() {
        // A live wallpaper counts only when the home kind is 0. The draft's component then wins
        // over the last applied one, and empty strings count as absent.
        int kind = homeKind >= 0 ? homeKind : LastSet.kind(getContext());
        if (kind != 0) return null;
        if (dynamicComponent != null && !dynamicComponent.isEmpty()) return dynamicComponent;
        String last = LastSet.component(getContext());
        return (last != null && !last.isEmpty()) ? last : null;
    }

    /**
     * 当前场景使用的照片：息屏/锁屏用锁屏照片；主屏按类型取 home_photo.png 或锁屏照片。
     */
    private String photoForScene() {
        // 主屏为动态壁纸时不使用静态照片。
        if (activeDynamicComponent() != null) return null;
        if (mode == 1 || mode == 0)
            return PhotoDraftStore.effectiveSource(getContext(), draftSessionId, "lock_photo.png");
        // 主屏随类型：编辑草稿以主屏目标为准，否则读当前已提交状态。
        int kind = homeKind >= 0 ? homeKind : LastSet.kind(getContext());
        // Kind 2 uses the home photo, kind 1 reuses the lock photo on the home screen, and any
        // other kind gives no photo.
        if (kind == 2) return PhotoDraftStore.effectiveSource(getContext(), draftSessionId, "home_photo.png");
        if (kind == 1) return PhotoDraftStore.effectiveSource(getContext(), draftSessionId, "lock_photo.png");
        return null;
    }

    /** 重新解析当前场景的照片，并强制渲染器重新载入。 */
    void reloadPhoto() {
        photoName = photoForScene();
        if (renderer != null) {
            syncPreviewPhotos();
            // Photos are synced before the forced reload so the renderer reloads the newly
            // resolved sources.
            renderer.requestPhotoReloadForce();
        }
    }

    private int activeDynamicVariant() {
        String component = activeDynamicComponent();
        return component != null
                ? LibraryActivity.variantFor(getContext(), component)
                : 0;
    }

    /** 把动态壁纸变体交给渲染器；没有变体时再交入锁屏/主屏/相框照片。 */
    private void syncPreviewPhotos() {
        if (renderer == null) return;
        int dynamicVariant = activeDynamicVariant();
        // A positive variant means the renderer draws the live wallpaper itself, so no photos are
        // passed in that case.
        boolean drawingBackgroundActive = dynamicVariant > 0;
        renderer.setPreviewVariant(dynamicVariant);
        if (drawingBackgroundActive) return;
        Context ctx = getContext();
        int kind = homeKind >= 0 ? homeKind : LastSet.kind(ctx);
        String lock = PhotoDraftStore.effectiveSource(ctx, draftSessionId, "lock_photo.png");
        // The home photo is passed only for kind 2 when an effective home photo exists; otherwise
        // null is passed.
        String home = kind == 2
                && PhotoDraftStore.hasEffective(ctx, draftSessionId, "home_photo.png")
                ? PhotoDraftStore.effectiveSource(ctx, draftSessionId, "home_photo.png") : null;
        String frame = PhotoDraftStore.effectiveSource(ctx, draftSessionId,
                "frame_photo.png");
        renderer.setPreviewPhotos(lock, home, frame);
    }

    /** 从 assets 载入取不到真实帧时显示的占位效果图。 */
    void setFallbackAsset(String asset) {
        // A missing asset is logged and leaves the current image unchanged; the stream is closed
        // by try-with-resources.
        try (InputStream in = getContext().getAssets().open(asset)) {
            still.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Throwable t) {
            Log.w("QihangAod", "效果图缺失 " + asset, t);
        }
    }

    /** 设模式；若预览正在播，带动画流转到新模式。 */
    void setScene(int newMode) {
        setScene(newMode, true);
    }

    void setScene(int newMode, boolean animate) {
        // mode is stored first so ensureAodClock and photoForScene resolve against the new scene.
        mode = newMode;
        ensureAodClock();
        // For modes 0 and 1, ensureAodClock has just set the mode without animation; this call
        // re-applies it with the caller's animate flag.
        if (aodClock != null) aodClock.setClockMode(newMode, animate);
        photoName = photoForScene();
        if (renderer != null) {
            syncPreviewPhotos();
            renderer.setMode(newMode, animate);
        }
        // Restarting while active re-runs the static-versus-renderer choice, because the new scene
        // may resolve to a different live wallpaper or photo.
        if (active) startScene();
    }

    /** 开始该场景：有静态效果图时直接显示，否则挂到 TextureView 启动渲染。 */
    void startScene() {
        active = true;
        if (!aodStyleOverridden) aodStyle = AodStyleSettings.getStyle(getContext());
        ensureAodClock();
        if (aodClock != null) aodClock.setAodVisualStyle(aodStyle);
        photoName = photoForScene();
        if (renderer != null) {
            renderer.setAodStyle(aodStyle);
            syncPreviewPhotos();
        }

        // A static thumbnail fully replaces live rendering, so any running renderer and surface
        // are released before the still is shown.
        Bitmap fallback = staticFallback();
        if (fallback != null) {
            releaseSurface();
            texture.setVisibility(GONE);
            still.setImageBitmap(fallback);
            still.setVisibility(VISIBLE);
            return;
        }

        texture.setVisibility(VISIBLE);
        still.setVisibility(GONE);
        // If the texture is not ready yet, onSurfaceTextureAvailable performs the attach later.
        if (texture.isAvailable()) attach(texture.getSurfaceTexture());
        removeCallbacks(showStillRunnable);
        // After 1200 ms, showStillIfNoFrame shows the placeholder if the renderer has produced no
        // frame.
        postDelayed(showStillRunnable, 1200);
    }

    void stopScene() {
        active = false;
        removeCallbacks(showStillRunnable);
        releaseSurface();
    }

    /** 动态壁纸取其效果图作占位；没有变体时直接返回效果图作为静态预览。 */
    private Bitmap staticFallback() {
        String component = activeDynamicComponent();
        if (component != null) {
            // Even when this method returns null, the thumbnail is put into the still view as the
            // placeholder the timeout can reveal.
            Bitmap thumb = LivePreview.toBitmap(LibraryActivity.thumbnailFor(getContext(), component));
            if (thumb != null) still.setImageBitmap(thumb);
            int dynamicVariant = activeDynamicVariant();
            if (dynamicVariant > 0) {
                // 有变体时交给渲染器绘制，效果图只作占位。
                return null;
            }
            return thumb;
        }
        return null;
    }

    private void attach(SurfaceTexture st) {
        // The renderer != null check prevents a second renderer when both startScene and the
        // texture callback try to attach.
        if (!active || renderer != null || st == null) return;
        surface = new Surface(st);
        renderer = new LensRenderer(getContext(), surface);
        renderer.setAodStyle(aodStyle);
        photoName = photoForScene();
        syncPreviewPhotos();
        renderer.setMode(mode, false);   // 从当前模式起步，不做流转动画
        renderer.setVisible(true);
        renderer.start();
        Log.i("QihangAod", "预览已启动 mode=" + mode + " " + texture.getWidth() + "x" + texture.getHeight());
    }

    private void showStillIfNoFrame() {
        // Without a placeholder image there is nothing to reveal, so the texture stays as the only
        // content.
        if (!active || still.getDrawable() == null) return;
        if (renderer == null || !renderer.hasDrawn()) {
            still.setVisibility(VISIBLE);
            Log.w("QihangAod", "预览没出帧，退回占位图 mode=" + mode);
        }
    }

    private void releaseSurface() {
        // The renderer is stopped before the Surface it was built on is released.
        if (renderer != null) {
            renderer.stop();
            renderer = null;
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public void onSurfaceTextureAvailable(SurfaceTexture st, int w, int h) {
        attach(st);
    }

    @Override
    public void onSurfaceTextureSizeChanged(SurfaceTexture st, int w, int h) {
        // A size change rebuilds the renderer on the same texture so it starts with the new
        // dimensions; attach still requires active.
        releaseSurface();
        attach(st);
    }

    @Override
    public boolean onSurfaceTextureDestroyed(SurfaceTexture st) {
        releaseSurface();
        // Returning true lets the TextureView release the SurfaceTexture itself once the renderer
        // and Surface are gone.
        return true;
    }

    @Override
    public void onSurfaceTextureUpdated(SurfaceTexture st) {
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        scaleAodClock();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Posted so the scale uses the final size after the current layout pass.
        post(this::scaleAodClock);
    }

    private void scaleAodClock() {
        if (aodClock == null || getWidth() <= 0 || getHeight() <= 0) return;
        int[] real = FlymeClockView.realScreenSize(getContext());
        int realW = real[0];
        int realH = real[1];
        // For example, a 360×800 view and a 1080×2400 screen give sx = sy = 1/3; when the aspect
        // ratios differ, the clock is stretched unevenly.
        final float sx = (float) getWidth() / realW;
        final float sy = (float) getHeight() / realH;
        // 用非均匀缩放把 realW×realH 坐标系拉伸到本 View 尺寸。
        aodClock.setPivotX(0f);
        aodClock.setPivotY(0f);
        aodClock.setScaleX(sx);
        aodClock.setScaleY(sy);
        aodClock.setTranslationX(0f);
        aodClock.setTranslationY(0f);
    }
}
