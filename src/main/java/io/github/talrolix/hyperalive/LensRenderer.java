/*
 * Runs a lens wallpaper or preview on a dedicated render thread. Main-thread setters change the
 * shared Motion and flags under lock, then call requestFrame to wake awaitWork. frame then
 * re-creates the EGL surface when needed and consumes the dirty flags in a fixed order: style
 * rebuilds the masks and forces a reload, variant rebuilds the background, and the reload level
 * reloads the photos. After that it draws and swaps. surfaceDestroyed blocks until frame has
 * dropped the EGL surface, and loop's finally also clears surfaceLost so that wait ends if the
 * thread dies. EGL objects, textures and the shader program are touched only on the render thread.
 */
package io.github.talrolix.hyperalive;

import android.content.Context;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.opengl.EGL14;
import android.opengl.EGLConfig;
import android.opengl.EGLContext;
import android.opengl.EGLDisplay;
import android.opengl.EGLSurface;
import android.opengl.GLES30;
import android.opengl.GLUtils;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.Surface;
import android.view.SurfaceHolder;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/**
 * 镜头渲染器：实况壁纸引擎（SurfaceHolder）与首页预览（TextureView 的 Surface）共用。
 *
 * Runs its own render thread with an ES3 EGL context. The setters are called from the main thread
 * and act on the Motion at once under a lock, so currentMotionMode() reflects them immediately;
 * the render thread advances the Motion per frame and draws from its values: the photo circle with
 * its decor ring (style 0), or the tilted frame / moon through the RGBZ masks (styles 1 and 2).
 * In a preview with a dynamic-wallpaper variant, a WallpaperRenderer draws instead. The wallpaper
 * follows the holder's surface and size itself, since the engine starts it before the surface
 * exists.
 */
final class LensRenderer {
    private static final String TAG = "QihangAod";
    /**
     * About one sixtieth of a second. frame sets nextFrameNanos this far past its start, so
     * awaitWork paces a running animation at roughly 60 frames per second.
     */
    private static final long FRAME_NANOS = 16_666_667L;
    /**
     * These are both texture units and indices into textures: 0-2 hold the lock, home and frame
     * photos, and 3 holds the current RGBZ mask frame. setupGl points the sampler uniforms at
     * these units once.
     */
    private static final int UNIT_LOCK = 0, UNIT_HOME = 1, UNIT_FRAME = 2, UNIT_MASK = 3;

    private final Context context;
    private final SurfaceHolder holder;
    private final Surface previewSurface;
    private final boolean homeSlot;
    /**
     * Read only on the wallpaper path; a preview decodes its own sources in reloadPhotos.
     */
    private final WallpaperSource source = new WallpaperSource();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    // ===== 主线程与渲染线程共享，受 lock 保护 =====
    private final Object lock = new Object();
    /**
     * updateSize replaces this object when the surface size differs from motionW×motionH, so
     * callers read the field under lock each time instead of keeping a reference.
     */
    private Motion motion;
    private int motionW, motionH;
    /**
     * Starts at -1 so the first setAodStyle always counts as a change. frame copies it into the
     * render-thread field style.
     */
    private int aodStyle = -1;
    /**
     * running keeps the loop alive and visible gates drawing. frameRequested is a one-shot wake.
     * continuing is set by draw while frames must keep coming. surfaceLost is the handshake with
     * surfaceDestroyed, and sizeDirty asks ensureSurface to re-read the size.
     */
    private boolean running, visible, frameRequested, continuing, surfaceLost, sizeDirty;
    /**
     * True at first, so the first frame builds the masks and forces a photo reload.
     */
    private boolean styleDirty = true, variantDirty;
    /**
     * Starts forced so the first frame loads the photos. Requests merge with Math.max, so a
     * pending force is never lowered to a version-checked reload.
     */
    private int reloadRequest = 2; // 0 无，1 有变化才重载，2 强制
    private int previewVariant;
    private String previewLock, previewHome, previewFrame;
    /**
     * While non-null, draw renders this instead of the lens layers. Only updateBackground and
     * releaseGl swap it.
     */
    private WallpaperRenderer background;
    private StereoSensor sensor;
    private long nextFrameNanos;
    /**
     * Read by hasDrawn without the lock. It is set after the first successful swap and never
     * cleared.
     */
    private volatile boolean drawn;
    /**
     * start returns early once this is set, and it is never reset, so each instance runs at most
     * one render thread.
     */
    private Thread thread;

    // ===== 仅渲染线程 =====
    private EGLDisplay display = EGL14.EGL_NO_DISPLAY;
    private EGLConfig config;
    private EGLContext eglContext = EGL14.EGL_NO_CONTEXT;
    private EGLSurface eglSurface = EGL14.EGL_NO_SURFACE;
    /**
     * Last size found by updateSize. It sets the viewport and the content scale of the photo
     * layer.
     */
    private int width, height;
    /**
     * Null until setupGl succeeds and again after releaseGl. While it is null, draw only clears
     * the screen or renders the background.
     */
    private AssetGl program;
    private final int[] textures = new int[4], vao = new int[1], vbo = new int[1];
    /**
     * When false, draw binds the lock texture in place of the home or frame photo.
     */
    private boolean hasHome, hasFrame;
    private float photoAspect = 1f;
    private MaskFrames masks;
    private int style;
    /**
     * Zero means no earlier background frame, so the next dt is 0.
     */
    private long lastBackgroundNanos;
    private final float[] photoMatrix = new float[16], decorMatrix = new float[16];
    /**
     * Receives the ring output of LensMatrices.write for the frame layer and is never read.
     */
    private final float[] frameMatrix = new float[16], unusedMatrix = new float[16];

    /**
     * Added to the holder in start and removed in stop, so it only sees surface events while the
     * render thread can run.
     */
    private final SurfaceHolder.Callback holderCallback = new SurfaceHolder.Callback() {
        // Only wakes the thread; ensureSurface then finds the valid surface and builds the EGL
        // surface on it.
        @Override public void surfaceCreated(SurfaceHolder h) { requestFrame(); }

        @Override public void surfaceChanged(SurfaceHolder h, int format, int w, int hgt) {
            // The holder frame has changed, so updateSize must run before the next draw.
            synchronized (lock) { sizeDirty = true; }
            requestFrame();
        }

        /** Blocks until the render thread let go of the surface, as the holder requires. */
        @Override public void surfaceDestroyed(SurfaceHolder h) {
            synchronized (lock) {
                // With no live render thread, nothing holds the surface and there is nothing to
                // wait for.
                if (thread == null || !thread.isAlive()) return;
                surfaceLost = true;
                lock.notifyAll();
                // Waits at most one second. Polling every 50 ms also notices if the thread dies
                // without clearing surfaceLost.
                long until = System.nanoTime() + 1_000_000_000L;
                while (surfaceLost && thread.isAlive() && System.nanoTime() < until) {
                    // Restores the interrupt flag and gives up waiting.
                    try { lock.wait(50); } catch (InterruptedException e) { Thread.currentThread().interrupt(); return; }
                }
            }
        }
    };

    /** 实况壁纸：跟随引擎的 SurfaceHolder。 */
    LensRenderer(Context context, SurfaceHolder holder, boolean homeSlot) {
        this(context, holder, null, homeSlot);
    }

    /** 首页预览：画到 TextureView 的 Surface，尺寸由 EGL 查询。 */
    LensRenderer(Context context, Surface surface) {
        this(context, null, surface, false);
    }

    private LensRenderer(Context context, SurfaceHolder holder, Surface surface, boolean homeSlot) {
        this.context = context;
        this.holder = holder;
        this.previewSurface = surface;
        this.homeSlot = homeSlot;
        // 真实尺寸要等 Surface 就绪才知道，先按屏幕尺寸建 Motion
        int[] real = FlymeClockView.realScreenSize(context);
        motionW = real[0];
        motionH = real[1];
        // A provisional Motion sized to the screen; updateSize rebuilds it if the real surface
        // differs.
        motion = new Motion(motionW, motionH);
    }

    // ===== 主线程调用 =====

    void setAodStyle(int style) {
        synchronized (lock) {
            // Re-setting the same style neither touches Motion nor wakes the thread.
            if (style == aodStyle) return;
            aodStyle = style;
            // Applied now so Motion's state is current at once. The masks for the style are
            // rebuilt later on the render thread, when frame sees styleDirty.
            motion.setAodStyle(style);
            styleDirty = true;
        }
        requestFrame();
    }

    void setMode(int mode, boolean animate) {
        synchronized (lock) {
            // System.nanoTime is the same clock draw hands to motion.advance, so the transition
            // starts at this instant.
            motion.setMode(mode, animate, System.nanoTime());
            // Keeps the dynamic-wallpaper motion on the same mode as the lens.
            if (background != null) background.motion().change(mode, animate);
        }
        requestFrame();
    }

    void continueTo(int mode) {
        synchronized (lock) { motion.continueTo(mode, System.nanoTime()); }
        requestFrame();
    }

    /** 从 before→target 的过渡已播 elapsedMs 处接手，再续跑到 next。 */
    void seekThenContinue(int before, int target, long elapsedMs, int next) {
        synchronized (lock) {
            // One timestamp for both calls, so the continuation starts exactly where the seek
            // leaves the transition.
            long now = System.nanoTime();
            motion.seekTransition(before, target, elapsedMs, now);
            motion.continueTo(next, now);
        }
        requestFrame();
    }

    /** 锁屏已展开后进入独立桌面壁纸：500ms 锁屏→桌面交叉渐变（tr4）。 */
    void transitionLockToHome() {
        synchronized (lock) {
            long now = System.nanoTime();
            // Snaps to the lock state first, so the crossfade always starts from LOCK whatever
            // state Motion was in.
            motion.applyState(Motion.LOCK, now);
            motion.setMode(Motion.HOME, true, now);
        }
        requestFrame();
    }

    void ensureHomeStateBeforeAod() {
        // Nothing new needs drawing, so no frame is requested.
        synchronized (lock) { motion.applyState(Motion.HOME, System.nanoTime()); }
    }

    int currentMotionMode() {
        synchronized (lock) { return motion.mode; }
    }

    boolean isTransitionRunning() {
        synchronized (lock) { return motion.animating(); }
    }

    /** 指纹图标显示期间 AOD 照片持续自转，隐藏后自转渐停。 */
    void setFodVisible(boolean visible) {
        synchronized (lock) { motion.continuousAod = visible; }
        requestFrame();
    }

    void setVisible(boolean visible) {
        synchronized (lock) {
            this.visible = visible;
            if (background != null) {
                background.visible(visible);
                // Pausing the background motion on hide lets a clock-based motion, GradientMotion
                // for example, leave the hidden time out.
                if (!visible) background.motion().pause();
            }
            // The gyroscope only runs while the renderer is visible.
            if (sensor != null) sensor.setActive(visible);
        }
        requestFrame();
    }

    /** 照片版本有变化才重载（心跳、进入 AOD）。 */
    void requestPhotoReload() {
        // Keeps a pending forced reload (2) instead of lowering it to 1.
        synchronized (lock) { reloadRequest = Math.max(reloadRequest, 1); }
        requestFrame();
    }

    void requestPhotoReloadForce() {
        synchronized (lock) { reloadRequest = 2; }
        requestFrame();
    }

    /** 等 PhotoDraftStore 的启动恢复结束后，重新读取息屏风格并强制重载照片。 */
    void postReloadAfterRecovery() {
        // The recovery wait runs on its own daemon thread, so the caller is not blocked. The calls
        // that follow go through the lock and requestFrame like any main-thread setter.
        Thread t = new Thread(() -> {
            PhotoDraftStore.awaitStartupRecoveryIfNonMainThread(context);
            AodStyleSettings.resetCache();
            setAodStyle(AodStyleSettings.getStyle(context));
            requestPhotoReloadForce();
        }, "QihangLensRecovery");
        t.setDaemon(true);
        t.start();
    }

    /** 预览：动态壁纸变体（>0 时由 WallpaperRenderer 画背景，0 表示画照片）。 */
    void setPreviewVariant(int variant) {
        synchronized (lock) {
            if (variant == previewVariant) return;
            previewVariant = variant;
            variantDirty = true;
        }
        requestFrame();
    }

    /** 预览：锁屏/桌面/相框照片来源（槽位名或草稿路径，见 PhotoDraftStore.loadSource）。 */
    void setPreviewPhotos(String lockSource, String homeSource, String frameSource) {
        synchronized (lock) {
            previewLock = lockSource;
            previewHome = homeSource;
            previewFrame = frameSource;
            // New sources must be decoded whatever the stored version says, so the reload is
            // forced.
            reloadRequest = 2;
        }
        requestFrame();
    }

    boolean hasDrawn() {
        return drawn;
    }

    void start() {
        synchronized (lock) {
            if (thread != null) return;
            running = true;
            thread = new Thread(this::loop, homeSlot ? "QihangLensHome" : "QihangLens");
            thread.setDaemon(true);
        }
        // The callback is registered before the thread starts, so a surfaceDestroyed that comes
        // during startup still waits for the thread.
        if (holder != null) holder.addCallback(holderCallback);
        thread.start();
    }

    void stop() {
        Thread t;
        synchronized (lock) {
            running = false;
            // Wakes awaitWork, which sees running false and returns false, so loop ends and
            // releases everything on the render thread.
            lock.notifyAll();
            t = thread;
        }
        if (holder != null) holder.removeCallback(holderCallback);
        if (t == null) return;
        // Waits up to two seconds for that release; after the timeout, stop returns with the
        // thread still running.
        try { t.join(2000); } catch (InterruptedException e) { Thread.currentThread().interrupt(); }
    }

    private void requestFrame() {
        synchronized (lock) {
            frameRequested = true;
            lock.notifyAll();
        }
    }

    // ===== 渲染线程 =====

    private void loop() {
        try {
            display = EGL14.eglGetDisplay(EGL14.EGL_DEFAULT_DISPLAY);
            int[] version = new int[2];
            // The display is initialised once per thread. The context and window surface are made
            // lazily in ensureSurface.
            if (!EGL14.eglInitialize(display, version, 0, version, 1)) throw new IllegalStateException("eglInitialize 失败");
            config = CosmicEgl.choose(display, EGL14.EGL_WINDOW_BIT);
            while (awaitWork()) frame();
        } catch (Throwable t) {
            // Any Throwable ends the loop, and finally still frees EGL and unblocks
            // surfaceDestroyed.
            Log.e(TAG, "镜头渲染线程异常", t);
        } finally {
            release();
            synchronized (lock) {
                // Clears the flag even when the thread dies early, so surfaceDestroyed stops
                // waiting.
                surfaceLost = false;
                lock.notifyAll();
            }
        }
    }

    /** Waits for a request, a surface loss, or the next frame of a running animation. */
    private boolean awaitWork() throws InterruptedException {
        synchronized (lock) {
            while (running) {
                // A surface loss wakes the thread even while hidden. Frame requests made while
                // hidden stay pending until visible becomes true again.
                if (surfaceLost || (visible && frameRequested)) return true;
                if (visible && continuing) {
                    // Whole milliseconds are left. When less than 1 ms remains, wait is 0 and the
                    // method returns at once, instead of calling lock.wait(0), which would block
                    // until notified.
                    long wait = (nextFrameNanos - System.nanoTime()) / 1_000_000L;
                    if (wait <= 0) return true;
                    lock.wait(wait);
                } else {
                    // No animation is running, so the thread sleeps until a notify.
                    lock.wait();
                }
            }
            return false;
        }
    }

    private void frame() {
        long now = System.nanoTime();
        boolean styleChanged, variantChanged;
        int reload;
        synchronized (lock) {
            // Surface loss is handled before anything else and only drops the EGL surface. The
            // notify releases surfaceDestroyed, and continuing is cleared so the thread sleeps
            // until asked again.
            if (surfaceLost) {
                destroySurface();
                surfaceLost = false;
                continuing = false;
                lock.notifyAll();
                return;
            }
            frameRequested = false;
            nextFrameNanos = now + FRAME_NANOS;
        }
        // Without a drawable surface the frame is skipped. continuing is cleared so awaitWork
        // waits for a new request instead of spinning.
        if (!ensureSurface()) {
            synchronized (lock) { continuing = false; }
            return;
        }
        synchronized (lock) {
            // All flags are taken and cleared in one locked step, so a request made during this
            // frame lands in the next one.
            styleChanged = styleDirty;
            variantChanged = variantDirty;
            reload = reloadRequest;
            styleDirty = variantDirty = false;
            reloadRequest = 0;
            style = aodStyle;
        }
        // The frame photo depends on the style, so a style change also forces a photo reload.
        if (styleChanged) {
            updateMasks();
            reload = 2;
        }
        if (variantChanged) updateBackground();
        // The background and photos are updated before draw, so this frame already shows them.
        if (reload > 0) reloadPhotos(reload == 2);
        draw(now);
        if (EGL14.eglSwapBuffers(display, eglSurface)) {
            drawn = true;
        } else if (EGL14.eglGetError() == EGL14.EGL_CONTEXT_LOST) {
            Log.w(TAG, "EGL 上下文丢失，重建");
            releaseGl();
        } else {
            // Any other swap failure drops only the surface; the context and textures stay and the
            // next frame makes a new surface.
            destroySurface();
        }
    }

    /** Creates the context and window surface once the target surface is valid. */
    private boolean ensureSurface() {
        Surface target = holder != null ? holder.getSurface() : previewSurface;
        if (eglSurface == EGL14.EGL_NO_SURFACE) {
            if (target == null || !target.isValid()) return false;
            if (eglContext == EGL14.EGL_NO_CONTEXT) {
                // The context is made once and kept across surface losses, so textures survive a
                // surface rebuild. It asks for an OpenGL ES 3 client.
                eglContext = EGL14.eglCreateContext(display, config, EGL14.EGL_NO_CONTEXT,
                        new int[]{EGL14.EGL_CONTEXT_CLIENT_VERSION, 3, EGL14.EGL_NONE}, 0);
                if (eglContext == null || eglContext == EGL14.EGL_NO_CONTEXT) {
                    eglContext = EGL14.EGL_NO_CONTEXT;
                    Log.e(TAG, "eglCreateContext 失败: " + EGL14.eglGetError());
                    return false;
                }
            }
            eglSurface = EGL14.eglCreateWindowSurface(display, config, target, new int[]{EGL14.EGL_NONE}, 0);
            if (eglSurface == null || eglSurface == EGL14.EGL_NO_SURFACE) {
                eglSurface = EGL14.EGL_NO_SURFACE;
                Log.e(TAG, "eglCreateWindowSurface 失败: " + EGL14.eglGetError());
                return false;
            }
            if (!EGL14.eglMakeCurrent(display, eglSurface, eglSurface, eglContext)) {
                Log.e(TAG, "eglMakeCurrent 失败: " + EGL14.eglGetError());
                destroySurface();
                return false;
            }
            // Runs on the first surface, after releaseGl, and again after a failed shader build,
            // since program is still null then.
            if (program == null) setupGl();
            // A new surface may have a new size, so updateSize must run.
            synchronized (lock) { sizeDirty = true; }
        }
        boolean resize;
        synchronized (lock) { resize = sizeDirty; sizeDirty = false; }
        if (resize) updateSize();
        return true;
    }

    /** The holder's frame, or what EGL reports for the preview surface; the screen size until known. */
    private void updateSize() {
        int w = 0, h = 0;
        if (holder != null) {
            Rect frame = holder.getSurfaceFrame();
            if (frame != null) { w = frame.width(); h = frame.height(); }
        } else {
            int[] v = new int[2];
            if (EGL14.eglQuerySurface(display, eglSurface, EGL14.EGL_WIDTH, v, 0)
                    && EGL14.eglQuerySurface(display, eglSurface, EGL14.EGL_HEIGHT, v, 1)) {
                w = v[0]; h = v[1];
            }
        }
        synchronized (lock) {
            // When neither the holder nor EGL gives a positive size, the Motion size is kept.
            // Example: a 0×0 frame keeps the screen size from the constructor.
            if (w <= 0 || h <= 0) { w = motionW; h = motionH; }
            width = w;
            height = h;
            Log.i(TAG, "镜头 Surface 尺寸 " + w + "x" + h);
            // An unchanged size keeps the current Motion object.
            if (w == motionW && h == motionH) return;
            // 尺寸变化：按新尺寸重建 Motion，沿用当前动画状态
            Motion next = new Motion(w, h);
            next.copyFrom(motion);
            // continuousAod is carried over separately from copyFrom.
            next.continuousAod = motion.continuousAod;
            motion = next;
            motionW = w;
            motionH = h;
            // A background built for the old size is rebuilt on the next frame.
            variantDirty |= background != null;
        }
    }

    private void setupGl() {
        try {
            program = new AssetGl(context.getAssets(), "shader/lens/lens.vert", "shader/lens/lens.frag");
        } catch (IOException e) {
            Log.e(TAG, "镜头着色器编译失败", e);
            // program stays null, so draw only clears the screen, or renders a dynamic-wallpaper
            // background, until a later setupGl succeeds.
            return;
        }
        // 单位四边形 (-1..1)，位置 0 由 layout(location = 0) 指定
        ByteBuffer quad = ByteBuffer.allocateDirect(32).order(ByteOrder.nativeOrder());
        quad.asFloatBuffer().put(new float[]{-1, -1, 1, -1, -1, 1, 1, 1});
        GLES30.glGenVertexArrays(1, vao, 0);
        GLES30.glBindVertexArray(vao[0]);
        GLES30.glGenBuffers(1, vbo, 0);
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo[0]);
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, 32, quad, GLES30.GL_STATIC_DRAW);
        GLES30.glEnableVertexAttribArray(0);
        GLES30.glVertexAttribPointer(0, 2, GLES30.GL_FLOAT, false, 8, 0);
        // Unbinding keeps later buffer and attribute calls from changing this VAO.
        GLES30.glBindVertexArray(0);
        GLES30.glGenTextures(4, textures, 0);
        for (int unit = 0; unit < 4; unit++) {
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[unit]);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER,
                    unit == UNIT_MASK ? GLES30.GL_LINEAR : GLES30.GL_LINEAR_MIPMAP_LINEAR);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_S, GLES30.GL_CLAMP_TO_EDGE);
            GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_WRAP_T, GLES30.GL_CLAMP_TO_EDGE);
        }
        program.use();
        // Sampler units are program state, so they are set once per program, not per frame.
        GLES30.glUniform1i(program.at("u_lock"), UNIT_LOCK);
        GLES30.glUniform1i(program.at("u_home"), UNIT_HOME);
        GLES30.glUniform1i(program.at("u_frame"), UNIT_FRAME);
        GLES30.glUniform1i(program.at("u_mask"), UNIT_MASK);
        // 新上下文里纹理为空：照片重载，遮罩重新分配纹理存储
        if (masks != null) masks.resetTextureState();
        // Textures in the new context are empty, so the next reload must decode regardless of
        // version.
        synchronized (lock) { reloadRequest = 2; }
    }

    /** Styles 1 and 2 draw through their RGBZ mask set; style 0 needs none. */
    private void updateMasks() {
        // The old mask set is always freed first. Style 0 ends with masks null.
        if (masks != null) { masks.close(); masks = null; }
        if (style == AodStyleSettings.STYLE_LEAVE_LIGHT || style == AodStyleSettings.STYLE_MOON) masks = MaskFrames.forStyle(context, style);
    }

    private void updateBackground() {
        WallpaperRenderer old;
        StereoSensor oldSensor;
        int variant, mode;
        synchronized (lock) {
            old = background;
            oldSensor = sensor;
            // Cleared under lock so draw and the main-thread setters stop using the old renderer
            // and sensor before they are closed.
            background = null;
            sensor = null;
            variant = previewVariant;
            mode = motion.mode;
        }
        // Closing happens outside the lock, so the gyroscope callback, which takes the lock,
        // cannot deadlock against it.
        if (oldSensor != null) oldSensor.close();
        if (old != null) old.close();
        // A variant of 0 or less means the lens photo is drawn, so no background is made.
        if (variant <= 0) return;
        boolean dark = (context.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        try {
            // 第 6 个参数按现有渲染器的读法传当前模式（StereoRenderer 以它作起始场景）
            WallpaperRenderer created = WallpaperRenderer.create(context.getAssets(), variant, dark,
                    width, height, mode, false, this::requestFrame);
            StereoSensor gyro = null;
            if (created instanceof StereoRenderer) {
                StereoMotion stereo = ((StereoRenderer) created).motion;
                gyro = new StereoSensor(context, mainHandler, (x, y, z, time) -> {
                    // Under lock, because draw advances this motion under the same lock.
                    synchronized (lock) { stereo.gyroscope(x, y, z, time); }
                    requestFrame();
                });
            }
            synchronized (lock) {
                background = created;
                sensor = gyro;
                // The new renderer and sensor take on the current visibility, which may have
                // changed while they were being built.
                created.visible(visible);
                if (gyro != null) gyro.setActive(visible);
            }
            // The first background frame after a rebuild advances with dt 0.
            lastBackgroundNanos = 0L;
            Log.i(TAG, "预览动态壁纸变体 " + variant + " → " + created.getClass().getSimpleName());
        } catch (IOException | RuntimeException e) {
            // On failure background stays null, and draw falls back to the lens photo.
            Log.w(TAG, "动态壁纸变体 " + variant + " 创建失败", e);
        }
    }

    /**
     * The wallpaper reads WallpaperSource (both get and getHome on each reload, so hasChanged
     * settles) and the frame photo from PhotoStore; a preview decodes the sources it was given.
     */
    private void reloadPhotos(boolean force) {
        Bitmap lockPhoto, homePhoto, framePhoto = null;
        // Preview bitmaps are owned here and recycled after upload. Wallpaper lock and home
        // bitmaps come from WallpaperSource and are not recycled, while the frame photo is
        // recycled on both paths.
        boolean owned = previewSurface != null;
        if (owned) {
            String lockSrc, homeSrc, frameSrc;
            synchronized (lock) { lockSrc = previewLock; homeSrc = previewHome; frameSrc = previewFrame; }
            lockPhoto = PhotoDraftStore.loadSource(context, lockSrc);
            homePhoto = PhotoDraftStore.loadSource(context, homeSrc);
            // Only the leave-light style reads a frame photo. Otherwise framePhoto stays null and
            // hasFrame becomes false.
            if (style == AodStyleSettings.STYLE_LEAVE_LIGHT) framePhoto = PhotoDraftStore.loadSource(context, frameSrc);
        } else {
            // Unless forced, the wallpaper reloads only when the source reports a change.
            if (!force && !source.hasChanged(context)) return;
            lockPhoto = source.get(context, force);
            homePhoto = source.getHome(context, force);
            if (style == AodStyleSettings.STYLE_LEAVE_LIGHT) framePhoto = PhotoStore.load(context, PhotoStore.FRAME);
        }
        // Example: a 1080×1920 lock photo gives 0.5625; a missing photo gives 1.
        photoAspect = lockPhoto != null && lockPhoto.getHeight() > 0
                ? lockPhoto.getWidth() / (float) lockPhoto.getHeight() : 1f;
        upload(UNIT_LOCK, lockPhoto, owned);
        hasHome = upload(UNIT_HOME, homePhoto, owned);
        hasFrame = upload(UNIT_FRAME, framePhoto, true);
        Log.i(TAG, "镜头照片已重载 force=" + force + " home=" + hasHome + " frame=" + hasFrame);
    }

    /** Uploads with mipmaps (the blur samples them); a missing photo leaves one black texel. */
    private boolean upload(int unit, Bitmap bmp, boolean recycle) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + unit);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[unit]);
        boolean ok = bmp != null && !bmp.isRecycled();
        if (ok) {
            GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bmp, 0);
            if (recycle) bmp.recycle();
        } else {
            // One opaque black RGBA texel; position is reset because put moved it to the end.
            ByteBuffer black = ByteBuffer.allocateDirect(4).put(new byte[]{0, 0, 0, (byte) 255});
            black.position(0);
            GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGBA, 1, 1, 0, GLES30.GL_RGBA,
                    GLES30.GL_UNSIGNED_BYTE, black);
        }
        // Mipmaps are generated even for the 1×1 fallback, so every unit is complete for the
        // mipmapped filter.
        GLES30.glGenerateMipmap(GLES30.GL_TEXTURE_2D);
        return ok;
    }

    private void draw(long now) {
        WallpaperRenderer bg;
        float scale, blur, distortion, ripple, decorAlpha, homeRatio;
        float frameBlur, frameContent, framePhotoAlpha;
        long frameMicros;
        synchronized (lock) {
            // Motion is advanced and read in one locked step, so a main-thread setter cannot
            // change it halfway through a frame.
            motion.advance(now);
            scale = motion.scale(); blur = motion.blur(); distortion = motion.distortion();
            ripple = motion.ripple(); decorAlpha = motion.decorAlpha(); homeRatio = motion.homeRatio();
            frameBlur = motion.frameBlur(); frameContent = motion.frameContent();
            framePhotoAlpha = motion.framePhotoAlpha(); frameMicros = motion.frameMicros();
            System.arraycopy(motion.photoMatrix, 0, photoMatrix, 0, 16);
            System.arraycopy(motion.decorMatrix, 0, decorMatrix, 0, 16);
            // 相框层（留光/月光）：方框半边长 = frameScale/2 个镜头半径单位
            motion.matrices.write(motion.frameX(), motion.frameY(), motion.frameRotation(),
                    motion.frameScale() * 0.5f, 0f, frameMatrix, unusedMatrix);
            // awaitWork keeps scheduling frames while this is true; otherwise it sleeps until a
            // request.
            continuing = motion.animating() || motion.needsContinuousFrames();
            bg = background;
            if (bg != null) {
                // Example: frames 16,666,667 ns apart give dt ≈ 0.0167 s.
                float dt = lastBackgroundNanos == 0L ? 0f : (now - lastBackgroundNanos) / 1e9f;
                lastBackgroundNanos = now;
                bg.motion().advance(now, dt);
                continuing |= bg.motion().active();
            }
        }
        // The viewport is set each frame because updateSize may have changed width and height.
        GLES30.glViewport(0, 0, width, height);
        GLES30.glClearColor(0f, 0f, 0f, 1f);
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT);
        if (bg != null) {
            // A dynamic-wallpaper background replaces the lens layers completely.
            bg.render();
            return;
        }
        if (program == null) return;
        program.use();
        GLES30.glBindVertexArray(vao[0]);
        bind(UNIT_LOCK, textures[UNIT_LOCK]);
        // Without a home photo, the home sampler reads the lock photo.
        bind(UNIT_HOME, textures[hasHome ? UNIT_HOME : UNIT_LOCK]);
        // 留光用相框照片；月光（及缺相框照片时）用锁屏照片
        bind(UNIT_FRAME, textures[style == AodStyleSettings.STYLE_LEAVE_LIGHT && hasFrame ? UNIT_FRAME : UNIT_LOCK]);
        program.f("u_homeRatio", homeRatio);
        program.f("u_texAspect", photoAspect);
        GLES30.glEnable(GLES30.GL_BLEND);
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA);
        if (style == AodStyleSettings.STYLE_LEAVE_LIGHT || style == AodStyleSettings.STYLE_MOON) {
            GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + UNIT_MASK);
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, textures[UNIT_MASK]);
            // The mask frame is picked from Motion's frame time and uploaded into the already
            // bound mask unit before the frame layer is drawn.
            if (masks != null) masks.upload(masks.getFrameIndex(frameMicros), textures[UNIT_MASK]);
            layer(2, frameMatrix, frameBlur, 0f, 0f, frameContent, framePhotoAlpha);
        } else {
            // 照片内容按屏幕尺寸铺放，镜头圆只是窗口：半高 = aspect / (2·scale) 个半径单位
            float content = height / (float) Math.max(1, width) / (2f * Math.max(0.01f, scale));
            layer(0, photoMatrix, blur, distortion, ripple, content, 1f);
            // The ring is skipped entirely when fully transparent.
            if (decorAlpha > 0f) layer(1, decorMatrix, 0f, 0f, 0f, 1f, decorAlpha);
        }
        GLES30.glDisable(GLES30.GL_BLEND);
        GLES30.glBindVertexArray(0);
    }

    private void layer(int layer, float[] model, float blur, float distortion, float ripple,
            float content, float alpha) {
        // u_layer picks the shader path: 0 photo, 1 ring, 2 frame or moon.
        GLES30.glUniform1i(program.at("u_layer"), layer);
        program.matrix("u_model", model);
        program.f("u_blur", blur);
        program.f("u_distortion", distortion);
        program.f("u_ripple", ripple);
        program.f("u_content", content);
        program.f("u_alpha", alpha);
        // Four strip vertices draw the quad from setupGl, which u_model maps straight to clip
        // space.
        GLES30.glDrawArrays(GLES30.GL_TRIANGLE_STRIP, 0, 4);
    }

    private static void bind(int unit, int texture) {
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0 + unit);
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, texture);
    }

    private void destroySurface() {
        if (eglSurface == EGL14.EGL_NO_SURFACE) return;
        // Unbinds the surface from the context before destroying it; the context itself is kept.
        EGL14.eglMakeCurrent(display, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_SURFACE, EGL14.EGL_NO_CONTEXT);
        EGL14.eglDestroySurface(display, eglSurface);
        eglSurface = EGL14.EGL_NO_SURFACE;
    }

    /** Drops the context and everything in it; the next frame builds them again. */
    private void releaseGl() {
        WallpaperRenderer bg;
        synchronized (lock) {
            bg = background;
            background = null;
            // Marks the background for rebuild on the next context whenever a variant is still
            // set.
            variantDirty = previewVariant > 0;
        }
        // The background and GL objects are deleted before destroySurface, because that call
        // leaves no context current.
        if (bg != null) bg.close();
        if (program != null) {
            program.close();
            GLES30.glDeleteTextures(4, textures, 0);
            GLES30.glDeleteBuffers(1, vbo, 0);
            GLES30.glDeleteVertexArrays(1, vao, 0);
            program = null;
        }
        destroySurface();
        if (eglContext != EGL14.EGL_NO_CONTEXT) {
            EGL14.eglDestroyContext(display, eglContext);
            eglContext = EGL14.EGL_NO_CONTEXT;
        }
    }

    private void release() {
        StereoSensor s;
        synchronized (lock) { s = sensor; sensor = null; }
        if (s != null) s.close();
        if (masks != null) { masks.close(); masks = null; }
        if (display != EGL14.EGL_NO_DISPLAY) {
            // Runs only if loop got a display; releaseGl then drops the context and surface before
            // the thread lets go of EGL.
            releaseGl();
            EGL14.eglReleaseThread();
        }
        Log.i(TAG, "镜头渲染线程已退出");
    }
}
