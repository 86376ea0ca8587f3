/*
 * Drives the wallpaper's transitions between always-on display (AOD), lock and home. It keeps
 * three sets of animated state: ten photo/wallpaper channels in values, eight video-frame channels
 * in frameValues, and three mode weights in ratio. A mode change goes through setMode or
 * continueTo, which build or rewrite a track for each channel (start, target, duration, delay and
 * Bézier curve), all timed from the shared startNanos. The renderer then calls advance each frame.
 * advance interpolates every tracked channel, snaps all of them to their targets once every track
 * has finished, spins the photo in AOD, updates the weights and writes the two matrices.
 */
package io.github.talrolix.hyperalive;

import android.util.Log;

import java.util.Locale;

/**
 * 过渡动画系统：逐通道独立 timeline（各自时长/曲线/延迟），可从当前"活值"重定向续接。
 * 追踪哪些通道参与过渡——未追踪的通道在过渡中不会被改写。
 */
final class Motion {
  // 通道：照片(镜头坐标) + 壁纸(壁纸坐标)
  static final int BLUR=0, SCALE=1, DISTORTION=2, DECOR_ALPHA=3, DECOR_ANGLE=4;
  /**
   * N is the channel count and sizes every per-channel array; the indices above fill 0 to 9.
   */
  static final int X=5, Y=6, SPEED=7, RIPPLE=8, PHOTO_ANGLE=9, N=10;

  /**
   * The mode constants double as indices into ratio (AOD is 0, declared below), so ratio[mode] is
   * that mode's weight.
   */
  static final int LOCK=1, HOME=2;
  /**
   * End values of the AOD state used by stateOf; AOD_Y is also the y the photo is pinned to while
   * resting in AOD.
   */
  static final float AOD_SCALE = 0.22f, AOD_BLUR = 22f, AOD_DISTORTION = 9f, AOD_Y = 0.165f;
  static final long AOD_WINDOW_MS = 3000L;
  static final float LIUGUANG_SCALE = 0.70486f, LIUGUANG_ROTATION = -5f, LIUGUANG_AOD_Y = 0.165f;
  static final float LIUGUANG_EXPANDED_SCALE = 2.35f; // 展开态壁纸放大比例
  /**
   * Video position in microseconds at the non-AOD end of the default frame state; the micros
   * channel runs at real time, so reaching it from 0 takes about 484ms.
   */
  static final float LIUGUANG_END_MICROS = 483667f;
  // 月光预设（第三档）终点: 照片变换+壁纸内容缩放+AOD 模糊/位置+微秒
  static final float MOON_SCALE = 0.986f, MOON_CONTENT_SCALE = 2.34f, MOON_EXPANDED_SCALE = 2.35f,
      MOON_AOD_BLUR = 22f, MOON_AOD_Y = 0.165f, MOON_ROTATION = 0f, MOON_END_MICROS = 516667f;
  /**
   * Degrees per second of the AOD spin at SPEED 1 and full aodSpeed, about 0.67 degrees per frame
   * at 60fps.
   */
  static final float DEG_PER_SEC = 40f;
  // 帧通道字段索引：blur, rotation, scale, content, translateX, translateY, videoMicros, photoAlpha
  static final int FN = 8;
  static final int F_BLUR = 0, F_ROTATION = 1, F_SCALE = 2, F_CONTENT = 3,
      F_X = 4, F_Y = 5, F_MICROS = 6, F_ALPHA = 7;
  // 照片展开态 scale，按屏幕比例取值
  final float expandedScale;
  /**
   * Height over width, or 2.17 when the width is not positive; sizes the non-AOD frame state.
   */
  private final float aspect;

  static final int AOD = 0;
  static final float HOME_BLUR = 0f;

  // 照片/壁纸通道（过渡用）
  final float[] values = new float[N];
  /**
   * Each tracked channel moves from from[i] to to[i] over durMs[i], after waiting delayMs[i]
   * measured from startNanos, shaped by curves[i]; an untracked channel keeps whatever value it
   * already has.
   */
  private final float[] from = new float[N], to = new float[N];
  private final long[] durMs = new long[N];
  private final long[] delayMs = new long[N];   // 每通道独立延迟
  private final Curve[] curves = new Curve[N];
  private final boolean[] tracked = new boolean[N];

  /** 视频帧动画通道值（单独 timeline，跟随过渡模式）。 */
  final float[] frameValues = new float[FN];
  /**
   * Same track layout for the FN frame channels; totalDurationMs ignores them, but advance waits
   * for them before ending a transition.
   */
  private final float[] frameFrom = new float[FN], frameTo = new float[FN];
  private final long[] frameDurMs = new long[FN];
  private final long[] frameDelayMs = new long[FN];
  private final Curve[] frameCurves = new Curve[FN];
  private final boolean[] frameTracked = new boolean[FN];
  // 壁纸层三态权重（AOD/锁屏/桌面）
  final float[] ratio = new float[3];
  // 续接时的壁纸权重重定向：起点/目标/时长独立于主通道
  private final float[] ratioFrom = new float[3];
  /**
   * ratioFrom, ratioTarget and ratioMs describe a linear re-aim of the weights started at
   * ratioStartNanos; ratioRetarget makes updateRatio use it instead of the per-style table.
   */
  private long ratioMs = 500, ratioStartNanos;
  private int ratioTarget = 2;
  private boolean ratioRetarget;
  /**
   * Delay before the table-driven weight blend starts, set to the same opening delay as the
   * channel tracks.
   */
  private long ratioDelayMs;
  /**
   * Filled by matrices.write at the end of every advance from X, Y, photo angle, scale and decor
   * angle.
   */
  final float[] photoMatrix = new float[16], decorMatrix = new float[16];

  /**
   * During a transition this already holds the destination mode, not the one being left.
   */
  int mode = LOCK;
  int aodStyle = AodStyleSettings.STYLE_SET_SAIL;
  /**
   * When false, the AOD spin slows linearly to a stop over three seconds after entering AOD.
   */
  boolean continuousAod = true;

  private int modeBefore = -1;
  /**
   * startNanos is the shared time origin of all tracks; lastFrameNanos gives advance its frame
   * delta.
   */
  private long startNanos, lastFrameNanos, modeEnterNanos;

  /**
   * Moment AOD was entered, from which aodSpeed measures its fade.
   */
  private long aodEnterNanos;
  final LensMatrices matrices;

  Motion(int w, int h) {
    matrices = new LensMatrices(w, h);
    aspect = w > 0 ? h / (float) w : 2.17f;
    // 比例约 2.33 的超长屏默认展开 1.3，其余默认 1.24
    String r = String.format(Locale.US, "%.2f", h / (float) w);
    expandedScale = "2.33".equals(r) ? 1.3f : 1.24f;
    // 初始为锁屏态
    applyState(LOCK, 0L);
    ratio[1] = 1f;
  }

  /**
   * Re-aims only the frame channels: their targets and live values jump to the new style's state
   * for the current mode, and mid-transition they are untracked so advance keeps that jump instead
   * of blending from the old style's track.
   */
  void setAodStyle(int style) {
    if (aodStyle == style) return;
    aodStyle = style;
    float[] next = frameStateOf(mode);
    System.arraycopy(next, 0, frameTo, 0, FN);
    System.arraycopy(next, 0, frameValues, 0, FN);
    if (animating) for (int i = 0; i < FN; i++) frameTracked[i] = false;
  }

  boolean animating() { return animating; }
  /**
   * Spin multiplier: 1 with continuous AOD, otherwise 1 minus the fraction of three seconds since
   * AOD entry, e.g. 0.5 at 1.5s and 0 from 3s on.
   */
  private float aodSpeed(long nowNanos) {
    if (continuousAod) return 1f;
    float progress = Math.min(1f, (nowNanos - aodEnterNanos) / 3_000_000_000f);
    return 1f - progress;
  }

  /**
   * advance keeps changing the photo angle in AOD whenever SPEED is above zero, so frames are
   * needed even at rest.
   */
  boolean needsContinuousFrames() { return mode == AOD && values[SPEED] > 0f; }

  // getter（渲染用）
  float scale() { return values[SCALE]; }
  float blur() { return values[BLUR]; }
  float distortion() { return values[DISTORTION]; }
  float decorAlpha() { return values[DECOR_ALPHA]; }
  float ripple() { return values[RIPPLE]; }
  float translateX() { return values[X]; }
  float translateY() { return values[Y]; }
  float photoAngle() { return values[PHOTO_ANGLE]; }
  float homeRatio() { return ratio[2]; }

  // 视频帧通道 getter
  float frameRotation() { return frameValues[F_ROTATION]; }
  float frameScale() { return frameValues[F_SCALE]; }
  float frameContent() { return frameValues[F_CONTENT]; }
  float frameBlur() { return frameValues[F_BLUR]; }
  float frameX() { return frameValues[F_X]; }
  float frameY() { return frameValues[F_Y]; }
  /**
   * Rounds the float channel to whole microseconds.
   */
  long frameMicros() { return Math.round(frameValues[F_MICROS]); }
  float framePhotoAlpha() { return frameValues[F_ALPHA]; }

  /**
   * Volatile, so a read on another thread sees the latest write; set by the mode-change methods
   * and cleared by advance or applyState.
   */
  private volatile boolean animating;
  /**
   * -1 until the first animated transition; updateRatio picks its table row from this code.
   */
  private int lastTransition = -1;
  int lastTransition() { return lastTransition; }

  /**
   * 由前后模式求过渡类型：0 aod→lock、1 lock→aod、2 aod→home、3 home→aod、4 lock→home、5 home→lock。
   */
  static int transition(int before, int mode) {
    // Meant for two different modes; setMode returns early on equal modes. Example: before HOME
    // with mode AOD gives 3.
    if (before == AOD) return mode == LOCK ? 0 : 2;    // aod→lock / aod→home
    if (mode == AOD) return before == LOCK ? 1 : 3;    // lock→aod / home→aod
    return before == LOCK ? 4 : 5;                     // lock→home / home→lock
  }

  /** 把起始角度换成朝 target 走最短方向（不超过半圈）的等价角度。 */
  static float nearestRotation(float current, float target) {
    // The difference is truncated to whole degrees before floorMod. Example: current -100, target
    // -360: floorMod(-260, 360) is 100, below 180, so the start becomes -460 and the photo turns
    // +100 degrees rather than -260; a delta of 180 or more gives target + (360 - delta).
    float delta = (float) Math.floorMod((int) (target - current), 360);
    return target + (delta >= 180f ? 360f - delta : -delta);
  }

  private float[] stateOf(int m) {
    // Order is BLUR through PHOTO_ANGLE. AOD leaves the angle NaN, so a transition into AOD does
    // not track it and the spin carries on; lock and home share one end state with the angle at
    // -360.
    if (m == AOD) return new float[]{AOD_BLUR, AOD_SCALE, AOD_DISTORTION, 1f, 0f, 0f, AOD_Y, 1f, 0f, Float.NaN};
    return new float[]{0f, expandedScale, 0f, 0f, -149f, 0f, 0f, 0f, 1.24f, -360f};
  }

  private float[] frameStateOf(int m) {
    // Order is blur, rotation, scale, content, x, y, micros, alpha.
    if (aodStyle == AodStyleSettings.STYLE_MOON) {
      if (m == AOD) return new float[]{MOON_AOD_BLUR, MOON_ROTATION, MOON_SCALE, MOON_CONTENT_SCALE, 0f, MOON_AOD_Y, 0f, 1f};
      // Scale is at least 2.35 and grows on tall screens while content divides it back out: aspect
      // 2.22 gives 2.35 and about 0.945, and aspect 2.40 gives 2.45 and about 0.980.
      float displayScale = Math.max(MOON_EXPANDED_SCALE, aspect + 0.05f);
      // In the moon style the photo stays opaque only in LOCK; HOME hides it.
      return new float[]{0f, 0f, displayScale, aspect / displayScale, 0f, 0f, MOON_END_MICROS, m == LOCK ? 1f : 0f};
    }
    if (m == AOD) return new float[]{0f, LIUGUANG_ROTATION, LIUGUANG_SCALE, 1f, 0f, LIUGUANG_AOD_Y, 0f, 1f};
    // 非 AOD 态放大铺满屏幕，内容按屏幕比例回缩
    float displayScale = Math.max(LIUGUANG_EXPANDED_SCALE, aspect + 0.05f);
    return new float[]{0f, 0f, displayScale, aspect / displayScale, 0f, 0f, LIUGUANG_END_MICROS, 0f};
  }

  /** 壁纸层权重从当前值线性过渡到 target。 */
  private void ratiosTo(int target, long nowNanos, long durationMs) {
    // Snapshots the current weights as the start, so the blend continues from wherever they are;
    // the 1ms floor keeps updateRatio from dividing by zero.
    System.arraycopy(ratio, 0, ratioFrom, 0, 3);
    ratioTarget = target; ratioStartNanos = nowNanos;
    ratioMs = Math.max(1L, durationMs); ratioRetarget = true;
  }

  /** 立即落到 newMode 的终态，不做过渡。 */
  void applyState(int newMode, long nowNanos) {
    float[] s = stateOf(newMode);
    for (int i = 0; i < N; i++) values[i] = s[i];
    // stateOf(AOD) puts NaN here, so the angle is reset to -360 for every mode.
    values[PHOTO_ANGLE] = -360f;
    float[] frames = frameStateOf(newMode);
    // Frame channels are untracked so the next advance leaves them at this state.
    for (int i = 0; i < FN; i++) { frameValues[i] = frames[i]; frameTracked[i] = false; }
    for (int i = 0; i < 3; i++) ratio[i] = i == newMode ? 1f : 0f;
    ratioRetarget = false; mode = newMode;
    animating = false; startNanos = nowNanos;
  }

  /** 从另一实例复制动画状态。 */
  void copyFrom(Motion src) {
    // Curve objects are shared by reference; continuousAod, modeBefore, modeEnterNanos,
    // aodEnterNanos, lastFrameNanos and the matrices keep this instance's own values.
    if (src == null) return;
    System.arraycopy(src.values, 0, values, 0, N);
    System.arraycopy(src.from, 0, from, 0, N);
    System.arraycopy(src.to, 0, to, 0, N);
    System.arraycopy(src.durMs, 0, durMs, 0, N);
    System.arraycopy(src.delayMs, 0, delayMs, 0, N);
    System.arraycopy(src.curves, 0, curves, 0, N);
    System.arraycopy(src.tracked, 0, tracked, 0, N);
    System.arraycopy(src.frameValues, 0, frameValues, 0, FN);
    System.arraycopy(src.frameFrom, 0, frameFrom, 0, FN);
    System.arraycopy(src.frameTo, 0, frameTo, 0, FN);
    System.arraycopy(src.frameDurMs, 0, frameDurMs, 0, FN);
    System.arraycopy(src.frameDelayMs, 0, frameDelayMs, 0, FN);
    System.arraycopy(src.frameCurves, 0, frameCurves, 0, FN);
    System.arraycopy(src.frameTracked, 0, frameTracked, 0, FN);
    System.arraycopy(src.ratio, 0, ratio, 0, 3);
    System.arraycopy(src.ratioFrom, 0, ratioFrom, 0, 3);
    ratioMs = src.ratioMs; ratioStartNanos = src.ratioStartNanos; ratioTarget = src.ratioTarget;
    ratioRetarget = src.ratioRetarget; ratioDelayMs = src.ratioDelayMs;
    mode = src.mode; aodStyle = src.aodStyle; animating = src.animating; lastTransition = src.lastTransition;
    startNanos = src.startNanos;
  }

  /** 当前过渡已播毫秒（非过渡返回 -1）。 */
  long transitionElapsedMs(long nowNanos) {
    // A startNanos of 0 marks the initial rest state set by the constructor.
    return animating && startNanos != 0L ? (nowNanos - startNanos) / 1_000_000L : -1L;
  }

  /**
   * Longest delay plus duration over tracked photo channels only. Example: aod→lock has a 150ms
   * opening delay and a 1000ms DECOR_ANGLE track, giving 1150; lock→aod gives 650 from RIPPLE's
   * 650ms delay.
   */
  long totalDurationMs() {
    long total = 0L;
    for (int i = 0; i < N; i++) if (tracked[i]) total = Math.max(total, delayMs[i] + durMs[i]);
    return total;
  }

  /** 当前过渡剩余时间（ms）；无过渡时为 0。 */
  long remainingMs(long nowNanos) {
    if (!animating) return 0L;
    return Math.max(0L, totalDurationMs() - (nowNanos - startNanos) / 1_000_000L);
  }

  /** 把各通道插值到 nowNanos 时刻的位置（不判断过渡是否结束）。 */
  private void catchUpChannels(long nowNanos) {
    for (int i = 0; i < N; i++) {
      if (!tracked[i]) continue;
      // A channel still inside its delay sits at p=0, and a zero duration jumps to p=1 once the
      // delay has passed.
      long local = nowNanos - startNanos - delayMs[i] * 1_000_000L;
      float p = local <= 0 ? 0f
          : (durMs[i] <= 0 ? 1f : Math.min(1f, local / (durMs[i] * 1_000_000f)));
      values[i] = from[i] + (to[i] - from[i]) * curves[i].eval(p);
    }
    for (int i = 0; i < FN; i++) {
      if (!frameTracked[i]) continue;
      long local = nowNanos - startNanos - frameDelayMs[i] * 1_000_000L;
      float p = local <= 0 ? 0f
          : (frameDurMs[i] <= 0 ? 1f : Math.min(1f, local / (frameDurMs[i] * 1_000_000f)));
      frameValues[i] = frameFrom[i] + (frameTo[i] - frameFrom[i]) * frameCurves[i].eval(p);
    }
  }

  /** 从 before 的终态起建立到 target 的过渡，并直接跳到已播 elapsedMs 处。 */
  void seekTransition(int before, int target, long elapsedMs, long nowNanos) {
    int transition = transition(before, target);
    // Must run first to fill curves, durations and delays; the from values it takes from live
    // state are then replaced by before's end state.
    buildTracks(before, target, transition, false, nowNanos);
    float[] beforeState = stateOf(before);
    // NaN entries, such as the AOD angle, keep the start angle buildTracks chose from the live
    // value.
    for (int i = 0; i < N; i++) if (!Float.isNaN(beforeState[i])) from[i] = beforeState[i];
    float[] frame = frameStateOf(before);
    for (int i = 0; i < FN; i++) frameFrom[i] = frame[i];
    // Recomputed because frameFrom changed, so the video still advances at real time.
    frameDurMs[F_MICROS] = Math.round(Math.abs(frameFrom[F_MICROS] - frameTo[F_MICROS]) / 1_000f);
    // Back-dating the origin makes every track read as already elapsedMs in; 300ms puts a 950ms
    // channel with a 150ms delay at p = 150/950.
    startNanos = nowNanos - Math.max(0L, elapsedMs) * 1_000_000L;
    modeBefore = before;
    mode = target;
    modeEnterNanos = nowNanos;
    if (target == AOD) aodEnterNanos = startNanos;
    animating = true;
    lastTransition = transition;
    // Runs after buildTracks has cleared ratioRetarget; the 1ms re-aim moves the weights onto the
    // target at once instead of following the table.
    ratiosTo(target, nowNanos, 1L);
    // Brings the values to the sought point now instead of waiting for advance.
    catchUpChannels(nowNanos);
  }

  /** 过渡中途换目标：各通道从当前值出发，时长取原先剩余的时长；未在过渡时按新过渡处理。 */
  void continueTo(int targetMode, long nowNanos) {
    if (!animating) { setMode(targetMode, true, nowNanos); return; }  // 没在过渡，走新建
    // 锁屏→桌面：保留原有轨迹自然播完，只让壁纸权重（月光风格下还有照片透明度）在剩余时间内过渡到桌面
    if (mode == LOCK && targetMode == HOME) {
      modeBefore = mode; mode = targetMode; modeEnterNanos = nowNanos;
      long rem = remainingMs(nowNanos);
      ratiosTo(targetMode, nowNanos, Math.max(100L, rem));
      if (aodStyle == AodStyleSettings.STYLE_MOON) {
        frameFrom[F_ALPHA] = frameValues[F_ALPHA]; frameTo[F_ALPHA] = 0f;
        // The delay equals the time already played, so the alpha's local clock starts at zero now:
        // 200ms into the transition, a 200ms delay makes it fade over the remaining time from this
        // frame.
        frameDurMs[F_ALPHA] = Math.max(100L, rem); frameDelayMs[F_ALPHA] = (nowNanos - startNanos) / 1_000_000L;
      }
      Log.i("QihangAod", "平滑接力 LOCK→HOME: 保持原有扩散轨迹自然播完，剩余=" + rem + "ms");
      return;
    }
    // Live values must be current because they become the new start points.
    catchUpChannels(nowNanos);
    long elapsed = (nowNanos - startNanos) / 1_000_000L;
    float[] tgt = stateOf(targetMode);
    int prevMode = mode; // 被覆盖前的旧 mode，供日志和过渡类型使用
    long maxDur = 0;
    for (int i = 0; i < N; i++) {
      // Time already spent on this channel's own track. Example: duration 950, delay 150 and 400ms
      // elapsed give local 250 and a new duration of 700; a finished channel gets 0 and jumps to
      // its target.
      long local = Math.max(0L, elapsed - delayMs[i]);
      long newDur = Math.max(0L, durMs[i] - local);
      from[i] = values[i]; to[i] = tgt[i];
      // A NaN target (the angle when heading to AOD) stops tracking, so the spin takes over from
      // the current angle; curves carry over from the old track.
      tracked[i] = !Float.isNaN(tgt[i]);
      durMs[i] = tracked[i] ? newDur : 0L;
      delayMs[i] = 0L;
      if (tracked[i]) maxDur = Math.max(maxDur, durMs[i]);
    }
    if (tracked[PHOTO_ANGLE]) from[PHOTO_ANGLE] = nearestRotation(values[PHOTO_ANGLE], to[PHOTO_ANGLE]);
    float[] frameTarget = frameStateOf(targetMode);
    for (int i = 0; i < FN; i++) {
      long local = Math.max(0L, elapsed - frameDelayMs[i]);
      frameFrom[i] = frameValues[i];
      frameTo[i] = frameTarget[i];
      // Every frame channel is tracked again, including any setAodStyle had untracked.
      frameTracked[i] = true;
      frameDurMs[i] = Math.max(0L, frameDurMs[i] - local);
      frameDelayMs[i] = 0L;
    }
    // The weights re-aim linearly over the longest remaining photo track.
    ratiosTo(targetMode, nowNanos, maxDur);
    lastTransition = transition(prevMode, targetMode);
    modeBefore = prevMode;
    // Delays were zeroed, so every new track is timed from this moment.
    modeEnterNanos = nowNanos; mode = targetMode; startNanos = nowNanos; animating = true;
    if (targetMode == AOD) aodEnterNanos = nowNanos;
    Log.i("QihangAod", "续跑 prev=" + prevMode + " next=" + targetMode + " tr=" + lastTransition + " 剩余=" + maxDur + "ms");
  }

  /** mode 变更：animate=true 走过渡曲线，false 直接设终点。 */
  void setMode(int newMode, boolean animate, long nowNanos) {
    if (newMode == mode) return;
    // 过渡中锁屏→桌面：在当前轨迹上续接
    if (animating && mode == LOCK && newMode == HOME) { continueTo(newMode, nowNanos); return; }
    if (!animate) {
      // 直接落到终点（无渐变）
      applyState(newMode, nowNanos);
      for (int i = 0; i < 3; i++) ratio[i] = i == newMode ? 1f : 0f;
      if (newMode == AOD) aodEnterNanos = nowNanos;
      return;
    }
    int prevMode = mode;
    // Tells buildTracks the live values are mid-flight, which turns off the AOD start snap and the
    // 150ms opening delay.
    boolean interrupted = animating;
    int t = transition(prevMode, newMode);
    Log.i("QihangAod", "过渡 prev=" + prevMode + " next=" + newMode + " tr=" + t
        + " interrupted=" + interrupted
        + (prevMode != mode ? "（并掉了中间锁屏态）" : ""));
    lastTransition = t;
    // buildTracks reads values, so the new tracks start where the interrupted transition had
    // reached.
    buildTracks(prevMode, newMode, t, interrupted, nowNanos);
    modeBefore = mode; modeEnterNanos = nowNanos; mode = newMode;
    if (mode == AOD) aodEnterNanos = nowNanos;
    animating = true;
  }

  /**
   * 按过渡类型构建逐通道 timeline（各通道时长/曲线/延迟）。
   */
  private void buildTracks(int from_, int to_, int tr, boolean interrupted, long nowNanos) {
    float[] end = stateOf(to_);
    // 默认：从当前值到终态，1000ms smoothstep
    for (int i = 0; i < N; i++) {
      from[i] = values[i]; to[i] = end[i];
      durMs[i] = 1000; delayMs[i] = 0; curves[i] = Curve.DEFAULT; tracked[i] = !Float.isNaN(end[i]);
    }
    switch (tr) {
      case 0: // aod→lock
        // SPEED gets duration 0, so it drops to 0 as soon as its delay ends; the photo angle turns
        // in 24ms from its nearest equivalent start.
        durMs[BLUR] = 183; curves[BLUR] = Curve.EASE;
        durMs[SCALE] = 950; curves[SCALE] = Curve.EXPAND;
        durMs[DISTORTION] = 800; curves[DISTORTION] = Curve.DISTORT;
        durMs[DECOR_ALPHA] = 33; curves[DECOR_ALPHA] = Curve.EASE;
        durMs[DECOR_ANGLE] = 1000;
        durMs[X] = 950; curves[X] = Curve.EXPAND;
        durMs[Y] = 950; curves[Y] = Curve.EXPAND;
        durMs[SPEED] = 0;
        durMs[RIPPLE] = 950; curves[RIPPLE] = Curve.EASE;
        durMs[PHOTO_ANGLE] = 24; curves[PHOTO_ANGLE] = Curve.ROTATE;
        from[PHOTO_ANGLE] = nearestRotation(values[PHOTO_ANGLE], end[PHOTO_ANGLE]);
        break;
      case 1: // lock→aod
      case 3: { // home→aod
        // This loop covers indices 0 to 7 (BLUR through SPEED); RIPPLE and PHOTO_ANGLE are set on
        // their own.
        for (int i = 0; i < FN; i++) durMs[i] = 650;
        curves[BLUR] = Curve.BLUR_IN;
        curves[SCALE] = Curve.COLLAPSE;
        curves[X] = Curve.COLLAPSE;
        curves[Y] = Curve.COLLAPSE;
        curves[DISTORTION] = Curve.EASE;
        curves[DECOR_ALPHA] = Curve.EASE;
        curves[DECOR_ANGLE] = Curve.DECOR_IN;
        curves[SPEED] = Curve.DEFAULT;
        durMs[SPEED] = 650;
        // RIPPLE holds its value for 650ms and then jumps to its target, since a zero duration
        // gives p=1.
        durMs[RIPPLE] = 0;
        delayMs[RIPPLE] = 650;
        tracked[PHOTO_ANGLE] = false;
        break;
      }
      case 2: { // aod→home
        // 非中断时从 AOD 终态起步
        if (!interrupted && from_ == AOD) System.arraycopy(stateOf(AOD), 0, from, 0, N);
        durMs[BLUR] = 183;  curves[BLUR] = Curve.EASE;
        durMs[SCALE] = 1000; curves[SCALE] = Curve.CRASH_IN;
        durMs[DISTORTION] = 900; curves[DISTORTION] = Curve.DISTORT;
        durMs[DECOR_ALPHA] = 33; curves[DECOR_ALPHA] = Curve.EASE;
        durMs[DECOR_ANGLE] = 1000;
        durMs[X] = 1000; curves[X] = Curve.CRASH_IN;
        durMs[Y] = 1000; curves[Y] = Curve.CRASH_IN;
        durMs[SPEED] = 0;
        durMs[RIPPLE] = 1000; curves[RIPPLE] = Curve.EASE;
        durMs[PHOTO_ANGLE] = 24; curves[PHOTO_ANGLE] = Curve.ROTATE;
        from[PHOTO_ANGLE] = nearestRotation(values[PHOTO_ANGLE], end[PHOTO_ANGLE]);
        break;
      }
      case 4: { // lock→home
        for (int i = 0; i < FN; i++) durMs[i] = 500;
        curves[BLUR] = Curve.EASE;
        curves[SCALE] = Curve.EXPAND;
        curves[X] = Curve.EXPAND;
        curves[Y] = Curve.EXPAND;
        curves[DISTORTION] = Curve.DISTORT;
        durMs[RIPPLE] = 500; curves[RIPPLE] = Curve.EASE;
        durMs[PHOTO_ANGLE] = 24; curves[PHOTO_ANGLE] = Curve.ROTATE;
        durMs[SPEED] = 0;
        break;
      }
      default: { // home→lock
        // RIPPLE keeps the 1000ms smoothstep default here, while indices 0 to 7 run 500ms.
        for (int i = 0; i < FN; i++) durMs[i] = 500;
        curves[BLUR] = Curve.EASE;
        durMs[PHOTO_ANGLE] = 24; curves[PHOTO_ANGLE] = Curve.ROTATE;
        durMs[SPEED] = 0;
        break;
      }
    }
    // 从 AOD 出发（非中断，且不是 aod→home）时整体延迟 150ms
    long openDelay = (from_ == AOD && !interrupted && tr != 2) ? 150L : 0L;
    for (int i = 0; i < N; i++) delayMs[i] += openDelay;
    buildFrameTracks(from_, to_, tr, interrupted, openDelay);
    ratioDelayMs = openDelay;
    // A fresh transition blends the weights through the per-style table in updateRatio.
    ratioRetarget = false;
    startNanos = nowNanos;
  }

  private void buildFrameTracks(int prevMode, int nextMode, int transition, boolean interrupted, long delayMs) {
    float[] end = frameStateOf(nextMode);
    // Defaults: 400ms smoothstep from the live frame values, every channel tracked.
    for (int i = 0; i < FN; i++) {
      frameFrom[i] = frameValues[i];
      frameTo[i] = end[i];
      frameDurMs[i] = 400L;
      frameDelayMs[i] = 0L;
      frameCurves[i] = Curve.DEFAULT;
      frameTracked[i] = true;
    }
    // aod→home 非中断时从 AOD 帧态起步
    if (transition == 2 && !interrupted && prevMode == AOD) {
      float[] base = frameStateOf(AOD);
      for (int i = 0; i < FN; i++) frameFrom[i] = base[i];
    }
    // Moon style: opening transitions move and scale in 367ms while blur and content take 533 or
    // 553ms; closing ones hold position and scale 176ms behind a 600ms blur and content change;
    // rotation gets zero duration and jumps; lock→home fades alpha over 800ms.
    if (aodStyle == AodStyleSettings.STYLE_MOON) {
      if (transition == 0 || transition == 2) {
        frameDurMs[F_X] = 367L; frameDelayMs[F_X] = 0L; frameCurves[F_X] = Curve.MOON_POS;
        frameDurMs[F_Y] = 367L; frameDelayMs[F_Y] = 0L; frameCurves[F_Y] = Curve.MOON_POS;
        frameDurMs[F_SCALE] = 367L; frameDelayMs[F_SCALE] = 0L; frameCurves[F_SCALE] = Curve.MOON_SCALE_OPEN;
        long contentDur = transition == 0 ? 533L : 553L;
        frameDurMs[F_BLUR] = contentDur; frameDelayMs[F_BLUR] = 0L; frameCurves[F_BLUR] = Curve.MOON_CONTENT_OPEN;
        frameDurMs[F_CONTENT] = contentDur; frameDelayMs[F_CONTENT] = 0L; frameCurves[F_CONTENT] = Curve.MOON_CONTENT_OPEN;
        frameDurMs[F_ROTATION] = 0L; frameDelayMs[F_ROTATION] = 0L; frameCurves[F_ROTATION] = Curve.LINEAR;
      } else if (transition == 1 || transition == 3) {
        frameDurMs[F_X] = 467L; frameDelayMs[F_X] = 176L; frameCurves[F_X] = Curve.MOON_POS;
        frameDurMs[F_Y] = 467L; frameDelayMs[F_Y] = 176L; frameCurves[F_Y] = Curve.MOON_POS;
        frameDurMs[F_SCALE] = 567L; frameDelayMs[F_SCALE] = 176L; frameCurves[F_SCALE] = Curve.MOON_SCALE_CLOSE;
        frameDurMs[F_BLUR] = 600L; frameDelayMs[F_BLUR] = 0L; frameCurves[F_BLUR] = Curve.EASE;
        frameDurMs[F_CONTENT] = 600L; frameDelayMs[F_CONTENT] = 0L; frameCurves[F_CONTENT] = Curve.EASE;
        frameDurMs[F_ROTATION] = 0L; frameDelayMs[F_ROTATION] = 0L; frameCurves[F_ROTATION] = Curve.LINEAR;
      } else if (transition == 4) { frameDurMs[F_ALPHA] = 800L; frameCurves[F_ALPHA] = Curve.EASE; }
    } else if (transition == 0 || transition == 2) {
      frameDurMs[F_ROTATION] = 167L; frameDelayMs[F_ROTATION] = 0L; frameCurves[F_ROTATION] = Curve.EASE;
      frameDurMs[F_SCALE] = 517L; frameDelayMs[F_SCALE] = 50L; frameCurves[F_SCALE] = Curve.LIUGUANG;
      frameDurMs[F_X] = 517L; frameDelayMs[F_X] = 50L; frameCurves[F_X] = Curve.LIUGUANG;
      frameDurMs[F_Y] = 517L; frameDelayMs[F_Y] = 50L; frameCurves[F_Y] = Curve.LIUGUANG;
    } else if (transition == 1 || transition == 3) {
      frameDurMs[F_ROTATION] = 450L; frameDelayMs[F_ROTATION] = 0L; frameCurves[F_ROTATION] = Curve.LIUGUANG;
      frameDurMs[F_SCALE] = 450L; frameDelayMs[F_SCALE] = 0L; frameCurves[F_SCALE] = Curve.LIUGUANG;
      frameDurMs[F_X] = 450L; frameDelayMs[F_X] = 0L; frameCurves[F_X] = Curve.LIUGUANG;
      frameDurMs[F_Y] = 450L; frameDelayMs[F_Y] = 0L; frameCurves[F_Y] = Curve.LIUGUANG;
    } else if (transition == 4) {
      frameDurMs[F_ALPHA] = 800L; frameCurves[F_ALPHA] = Curve.EASE;
    }
    // 视频时间按 1:1 推进：时长 = 微秒差 / 1000
    frameDurMs[F_MICROS] = Math.round(Math.abs(frameFrom[F_MICROS] - frameTo[F_MICROS]) / 1_000f);
    frameDelayMs[F_MICROS] = 0L;
    frameCurves[F_MICROS] = Curve.LINEAR;
    // Added after the per-channel values, so the opening delay stacks on top of the 50ms and 176ms
    // offsets.
    for (int i = 0; i < FN; i++) frameDelayMs[i] += delayMs;
  }

  /** 每帧推进：各通道插值，全部完成时落到终点；AOD 下持续旋转照片。 */
  void advance(long nowNanos) {
    // The first frame, or a clock that did not move forward, gives dt 0 so the spin does not jump.
    float dt = lastFrameNanos != 0 && nowNanos > lastFrameNanos
        ? (nowNanos - lastFrameNanos) / 1_000_000_000f : 0f;
    lastFrameNanos = nowNanos;
    if (animating) {
      boolean allDone = true;
      for (int i = 0; i < N; i++) {
        if (!tracked[i]) continue;
        long local = nowNanos - startNanos - delayMs[i] * 1_000_000L;
        float p = local <= 0 ? 0f
            : (durMs[i] <= 0 ? 1f : Math.min(1f, local / (durMs[i] * 1_000_000f)));
        // 逐通道：各自曲线独立插值
        values[i] = from[i] + (to[i] - from[i]) * curves[i].eval(p);
        // The transition ends only when every tracked channel in both sets has reached p=1.
        if (p < 1f) allDone = false;
      }
      for (int i = 0; i < FN; i++) {
        if (!frameTracked[i]) continue;
        long local = nowNanos - startNanos - frameDelayMs[i] * 1_000_000L;
        float p = local <= 0 ? 0f
            : (frameDurMs[i] <= 0 ? 1f : Math.min(1f, local / (frameDurMs[i] * 1_000_000f)));
        frameValues[i] = frameFrom[i] + (frameTo[i] - frameFrom[i]) * frameCurves[i].eval(p);
        if (p < 1f) allDone = false;
      }
      if (allDone) {
        animating = false;
        for (int i = 0; i < N; i++) if (tracked[i]) values[i] = to[i];
        for (int i = 0; i < FN; i++) if (frameTracked[i]) frameValues[i] = frameTo[i];
      }
    }
    if (mode == AOD && values[SPEED] > 0f && dt > 0f) {
      float speed = aodSpeed(nowNanos);
      // Example: a 16ms frame at SPEED 1 and full aodSpeed turns the photo by -0.64 degrees; the
      // float % keeps the angle within one turn of zero.
      values[PHOTO_ANGLE] = (values[PHOTO_ANGLE] - dt * DEG_PER_SEC * values[SPEED] * speed) % 360f;
    }
    // At rest in AOD the position is pinned every frame, overriding any values left by the last
    // tracks.
    if (mode == AOD && !animating) {
      values[X] = 0f; values[Y] = AOD_Y;
      frameValues[F_X] = 0f; frameValues[F_Y] = 0.165f;
    }
    // Weights and matrices update every frame, animating or not.
    updateRatio(nowNanos);
    matrices.write(values[X], values[Y], values[PHOTO_ANGLE], values[SCALE], values[DECOR_ANGLE],
        photoMatrix, decorMatrix);
  }

  /** 壁纸层三态权重：静止时取当前模式，过渡时按风格与过渡类型插值。 */
  private void updateRatio(long nowNanos) {
    // At rest the weights are one-hot on mode, indexed by the mode constants.
    if (!animating) {
      ratio[0] = mode == AOD ? 1f : 0f;
      ratio[1] = mode == LOCK ? 1f : 0f;
      ratio[2] = mode == HOME ? 1f : 0f;
      return;
    }
    if (ratioRetarget) {
      // 续接：ratio 从重定向时的值线性淡向目标
      float p = Math.min(1f, Math.max(0f, (nowNanos - ratioStartNanos) / (ratioMs * 1_000_000f)));
      float e = Curve.LINEAR.eval(p);
      for (int i = 0; i < 3; i++) {
        float targetValue = i == ratioTarget ? 1f : 0f;
        ratio[i] = ratioFrom[i] + (targetValue - ratioFrom[i]) * e;
      }
      if (p >= 1f) ratioRetarget = false;
      return;
    }
    // 按风格与过渡类型取时长、曲线和起止态
    long total;
    Curve curve;
    int from_, to_;
    // The from and to ends are fixed one-hot by lastTransition, not taken from the current
    // weights.
    if (aodStyle == AodStyleSettings.STYLE_MOON) {                      // 月光预设
      switch (lastTransition) {
        case 0: total = 533L; from_=AOD; to_=LOCK; curve=Curve.LINEAR; break; // aod→lock
        case 1: total = 743L; from_=LOCK; to_=AOD; curve=Curve.LINEAR; break; // lock→aod
        case 2: total = 553L; from_=AOD; to_=HOME; curve=Curve.EASE; break;   // aod→home
        case 3: total = 743L; from_=HOME; to_=AOD; curve=Curve.EASE; break;   // home→aod
        case 4: total = 800L; from_=LOCK; to_=HOME; curve=Curve.LINEAR; break; // lock→home
        default: total = 400L; from_=HOME; to_=LOCK; curve=Curve.LINEAR; break; // home→lock
      }
    } else if (aodStyle == AodStyleSettings.STYLE_LEAVE_LIGHT) {               // 流光风
      switch (lastTransition) {
        case 0: total = 567L; from_=AOD; to_=LOCK; curve=Curve.LINEAR; break; // aod→lock
        case 1: total = 530L; from_=LOCK; to_=AOD; curve=Curve.LINEAR; break; // lock→aod
        case 2: total = 567L; from_=AOD; to_=HOME; curve=Curve.EASE; break;   // aod→home
        case 3: total = 530L; from_=HOME; to_=AOD; curve=Curve.EASE; break;   // home→aod
        case 4: total = 800L; from_=LOCK; to_=HOME; curve=Curve.LINEAR; break; // lock→home
        default: total = 400L; from_=HOME; to_=LOCK; curve=Curve.LINEAR; break; // home→lock
      }
    } else {                                   // 默认预设
      switch (lastTransition) {
        case 0: total = 950L; from_=AOD; to_=LOCK; curve=Curve.LINEAR; break; // aod→lock
        case 1: total = 650L; from_=LOCK; to_=AOD; curve=Curve.LINEAR; break; // lock→aod
        case 2: total = 650L; from_=AOD; to_=HOME; curve=Curve.EASE; break;   // aod→home
        case 3: total = 650L; from_=HOME; to_=AOD; curve=Curve.EASE; break;   // home→aod
        case 4: total = 500L; from_=LOCK; to_=HOME; curve=Curve.LINEAR; break; // lock→home
        default: total = 500L; from_=HOME; to_=LOCK; curve=Curve.LINEAR; break; // home→lock
      }
    }
    // Example: default aod→lock runs 950ms linear after a 150ms delay, so 625ms in gives 0.5 to
    // both AOD and LOCK; clamping holds the start weights during the delay and the end weights
    // after total.
    float eased = curve.eval(Math.min(1f, Math.max(0f,
        (nowNanos - startNanos - ratioDelayMs * 1_000_000L) / (total * 1_000_000f))));
    for (int i = 0; i < 3; i++) {
      float fromValue = i == from_ ? 1f : 0f;
      float toValue = i == to_ ? 1f : 0f;
      ratio[i] = fromValue + (toValue - fromValue) * eased;
    }
  }

  // === 三次贝塞尔缓动曲线 (x1,y1,x2,y2) + 常用预设 ===
  static final class Curve {
    static final Curve DEFAULT = new Curve(-1f, 0, 0, 0); // smoothstep：t²(3−2t)，两端斜率为 0
    static final Curve LINEAR = new Curve(-2f, 0, 0, 0);  // 匀速：全程 1:1 推进；用于累积媒体时间等连续变量
    static final Curve EASE = new Curve(0.33f, 0f, 0.67f, 1f);
    static final Curve EXPAND = new Curve(0.13f, 0.04f, 0f, 1f);
    static final Curve COLLAPSE = new Curve(0.37f, 0.04f, 0.04f, 1f);
    static final Curve DISTORT = new Curve(0f, 0.5f, 0f, 1f);
    static final Curve ROTATE = new Curve(0.17f, 0f, 0.67f, 1f);
    static final Curve CRASH_IN = new Curve(0f, 0f, 0f, 1f);
    static final Curve BLUR_IN = new Curve(0.17f, 0f, 0.83f, 1f);
    static final Curve DECOR_IN = new Curve(0.37f, 0.02f, 0.04f, 1f);
    static final Curve LIUGUANG = new Curve(0.28f, 0f, 0.33f, 1f);    // 流光预设曲线
    static final Curve MOON_POS = new Curve(0.32f, 0.01f, 0.1f, 1f);
    static final Curve MOON_SCALE_OPEN = new Curve(0.32f, 0.03f, 0.1f, 0.99f);
    /**
     * Control y values outside [0,1] let this curve dip slightly below 0 and rise slightly above
     * 1.
     */
    static final Curve MOON_SCALE_CLOSE = new Curve(0.32f, -0.04f, 0.1f, 1.01f);
    static final Curve MOON_CONTENT_OPEN = new Curve(0.37f, 0.01f, 0.34f, 1f);
    private final float x1, y1, x2, y2;
    Curve(float a, float b, float c, float d) { this.x1 = a; this.y1 = b; this.x2 = c; this.y2 = d; }

    float eval(float x) {
      // Example: DEFAULT at 0.25 gives 0.0625 × 2.5 = 0.15625; EASE is symmetric, so 0.5 maps to
      // 0.5.
      if (x <= 0f) return 0f; if (x >= 1f) return 1f;
      if (this == DEFAULT) return x * x * (3f - 2f * x);
      if (this == LINEAR) return x;
      // 二分求参数 t 使 x(t)=x，再取 y(t)
      float guess = x;
      float min = 0f; float max = 1f;
      for (int i = 0; i < 24; i++) {
        float v = bez(guess, x1, x2);
        if (v < x) min = guess; else max = guess;
        guess = (min + max) * 0.5f;
      }
      return bez(guess, y1, y2);
    }
    /**
     * One coordinate of the curve with P0 = 0 and P3 = 1, so it gives 0 at t=0 and 1 at t=1.
     */
    private static float bez(float t, float p1, float p2) {
      float c = 1 - t; // 3(1-t)²t·p1 + 3(1-t)t²·p2 + t³
      return 3 * c * t * t * p2 + 3 * c * c * t * p1 + t * t * t;
    }
  }
}
