/*
 * Draws a clock overlay for the always-on display and the lock screen: a large hour-over-minute
 * pair or a single HH:mm line, a date line with optional lunar text, and a battery glyph with a
 * percentage. Two cached configs, one per mode, feed applyConfig, which sets visibility, typeface,
 * sizes, colors and scale and then calls updatePosition and updateTime. setClockMode picks the
 * config slot and fades between modes whose styles differ. While attached, broadcast receivers
 * drive minute updates, style reloads and battery refresh, and every updateTime shifts the clock a
 * few dp. Fonts load once per process into static fields that all instances share.
 */
package io.github.talrolix.hyperalive;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.os.BatteryManager;
import android.os.Build;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 息屏/锁屏时钟自定义 View，带日期和电池指示器。
 *
 *  模式：0 = AOD，1 = 锁屏，其他值 = 隐藏
 *  样式：1 = 单行，2 = Six Caps，3 = Flyme 数字，4 = DM Serif，其他 = SF Pro
 */
public class FlymeClockView extends FrameLayout {

    private static final String TAG = "FlymeClockView";

    // —— 状态 ——
    private ClockSettings.Config mConfig = new ClockSettings.Config();
    /**
     * Last mode given to setClockMode. A value of 1 routes applyConfig's config into mLockConfig;
     * any other value routes it into mAodConfig. init starts it at 0.
     */
    private int mClockMode = 0;
    /**
     * Read from ClockSettings in init and reloadConfig, and updated by the AOD_STYLE_CHANGED
     * broadcast through setAodVisualStyle, which re-runs updatePosition only when the value
     * changes.
     */
    private int mAodVisualStyle = 0;

    // 分别缓存 AOD 和锁屏 的配置
    private ClockSettings.Config mAodConfig;
    /**
     * Both slots are filled in init and reloadConfig. setClockMode refills a slot only when it is
     * null, and a CLOCK_STYLE_CHANGED broadcast carrying style extras replaces both at once.
     */
    private ClockSettings.Config mLockConfig;

    // —— 日期 ——
    private final SimpleDateFormat mDateFormat = new SimpleDateFormat("M月d日 EEEE", Locale.CHINESE);
    /**
     * Hour and minute use the 24-hour HH pattern, so 9:05 pm shows as 21 over 05, or as 21:05 in
     * single-line style.
     */
    private final SimpleDateFormat mHourFormat = new SimpleDateFormat("HH", Locale.getDefault());
    private final SimpleDateFormat mMinuteFormat = new SimpleDateFormat("mm", Locale.getDefault());
    private final SimpleDateFormat mSingleTimeFormat = new SimpleDateFormat("HH:mm", Locale.getDefault());

    // —— View 引用 ——
    private TextView mHourView;
    private TextView mMinuteView;
    private TextView mSingleTimeView;
    private TextView mDateView;

    // ── 电池区 ──
    private LinearLayout mDateBatteryBox;
    private LinearLayout mBatteryBox;
    private FlymeBatteryIconView mBatteryIcon;
    private TextView mBatteryPercent;

    /**
     * Holds the hour, minute and single-line views. updatePosition moves it with topMargin and
     * applyAntiBurnIn moves it with translation, so the two offsets add up.
     */
    private LinearLayout mTimeBox;

    // —— 广播 ——
    private BroadcastReceiver mTimeReceiver;
    private BroadcastReceiver mBatteryReceiver;
    /**
     * True from a completed onAttachedToWindow until onDetachedFromWindow. It keeps the receivers
     * from being registered twice.
     */
    private boolean mAttached;

    public FlymeClockView(Context context) {
        super(context);
        init(context);
    }

    public FlymeClockView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    /**
     * Builds the view tree in code. mTimeBox and mDateBatteryBox are both top-centered children of
     * this FrameLayout, so their vertical spacing comes only from the topMargins that
     * updatePosition sets later.
     */
    private void init(Context context) {
        // Not focusable or clickable. Together with the touch overrides below, this means the
        // overlay never takes input away from the views beneath it.
        setFocusable(false);
        setClickable(false);

        // 读取配置
        mClockMode = 0;
        // Config slot 0 is the AOD config and slot 1 the lock-screen config. The view starts in
        // AOD mode with mAodConfig.copy(), or with a default Config when slot 0 is null.
        mAodVisualStyle = ClockSettings.getAodVisualStyle(context);
        mAodConfig = ClockSettings.get(context, 0);
        mLockConfig = ClockSettings.get(context, 1);
        mConfig = (mAodConfig != null) ? mAodConfig.copy() : new ClockSettings.Config();

        // 加载字体
        ensureTypeface(context);
        // Fonts must be loaded before getTypeface is called, otherwise it falls back to platform
        // typefaces. applyConfig replaces the typeface chosen here anyway.
        Typeface tf = getTypeface(mConfig.style, mConfig.weight);

        // 时间文字
        mTimeBox = new LinearLayout(context);
        mTimeBox.setOrientation(LinearLayout.VERTICAL);
        mTimeBox.setGravity(Gravity.CENTER_HORIZONTAL);
        mTimeBox.setFocusable(false);
        mTimeBox.setClickable(false);

        mHourView = new TextView(context);
        mHourView.setGravity(Gravity.CENTER);
        mHourView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f);
        mHourView.setTypeface(tf);
        mHourView.setIncludeFontPadding(false);
        // Soft shadow with a 3dp blur and a 1dp downward offset, in black with alpha 0x40. The
        // minute and single-line views below use the same shadow.
        mHourView.setShadowLayer(dp(3), 0, dp(1), 0x40000000);
        LinearLayout.LayoutParams hourLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        hourLp.gravity = Gravity.CENTER_HORIZONTAL;
        mTimeBox.addView(mHourView, hourLp);

        mMinuteView = new TextView(context);
        mMinuteView.setGravity(Gravity.CENTER);
        mMinuteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f);
        mMinuteView.setTypeface(tf);
        mMinuteView.setIncludeFontPadding(false);
        mMinuteView.setShadowLayer(dp(3), 0, dp(1), 0x40000000);
        LinearLayout.LayoutParams minLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        minLp.gravity = Gravity.CENTER_HORIZONTAL;
        // applyConfig rewrites this margin for each style, to -18, -12, -10 or -14 dp.
        minLp.topMargin = -dp(10);  // 小时与分钟之间负偏移
        mTimeBox.addView(mMinuteView, minLp);

        // Used only by STYLE_SINGLE_LINE. applyConfig shows either this view or the hour/minute
        // pair, never both.
        mSingleTimeView = new TextView(context);
        mSingleTimeView.setGravity(Gravity.CENTER);
        mSingleTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 38f);
        mSingleTimeView.setTypeface(tf);
        mSingleTimeView.setIncludeFontPadding(false);
        mSingleTimeView.setShadowLayer(dp(3), 0, dp(1), 0x40000000);
        LinearLayout.LayoutParams singleLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        singleLp.gravity = Gravity.CENTER_HORIZONTAL;
        mTimeBox.addView(mSingleTimeView, singleLp);

        FrameLayout.LayoutParams timeLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        // TOP gravity makes topMargin an absolute distance from the top of this view, which the
        // margin arithmetic in updatePosition depends on.
        timeLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        addView(mTimeBox, timeLp);

        // 日期 + 电量区
        mDateBatteryBox = new LinearLayout(context);
        mDateBatteryBox.setOrientation(LinearLayout.VERTICAL);
        mDateBatteryBox.setGravity(Gravity.CENTER_HORIZONTAL);
        mDateBatteryBox.setFocusable(false);
        mDateBatteryBox.setClickable(false);

        mDateView = new TextView(context);
        mDateView.setGravity(Gravity.CENTER);
        mDateView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        // The date and percent texts keep a fixed sans-serif-medium typeface whatever the clock
        // style is.
        mDateView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        mDateView.setIncludeFontPadding(false);
        mDateView.setShadowLayer(dp(2), 0, dp(1), 0x40000000);
        LinearLayout.LayoutParams dateLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        dateLp.gravity = Gravity.CENTER_HORIZONTAL;
        mDateBatteryBox.addView(mDateView, dateLp);

        mBatteryBox = new LinearLayout(context);
        mBatteryBox.setOrientation(LinearLayout.HORIZONTAL);
        mBatteryBox.setGravity(Gravity.CENTER_VERTICAL);
        mBatteryBox.setFocusable(false);
        mBatteryBox.setClickable(false);

        // 自画电池图标
        mBatteryIcon = new FlymeBatteryIconView(context);
        // The icon reports a fixed size from its own onMeasure, so WRAP_CONTENT here resolves to
        // 19 by 10.5 dp.
        LinearLayout.LayoutParams batteryIconLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        batteryIconLp.gravity = Gravity.CENTER_VERTICAL;
        mBatteryBox.addView(mBatteryIcon, batteryIconLp);

        mBatteryPercent = new TextView(context);
        mBatteryPercent.setGravity(Gravity.CENTER_VERTICAL);
        mBatteryPercent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        mBatteryPercent.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        mBatteryPercent.setIncludeFontPadding(false);
        mBatteryPercent.setShadowLayer(dp(2), 0, dp(1), 0x40000000);
        LinearLayout.LayoutParams percentLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        percentLp.gravity = Gravity.CENTER_VERTICAL;
        // Horizontal gap between the battery glyph and the percent text.
        percentLp.leftMargin = dp(4.5f);
        mBatteryBox.addView(mBatteryPercent, percentLp);

        LinearLayout.LayoutParams batteryLp = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        batteryLp.gravity = Gravity.CENTER_HORIZONTAL;
        // The battery row sits 5dp below the date line inside the same vertical box.
        batteryLp.topMargin = dp(5);
        mDateBatteryBox.addView(mBatteryBox, batteryLp);

        FrameLayout.LayoutParams dateBatteryLp = new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT,
                FrameLayout.LayoutParams.WRAP_CONTENT);
        dateBatteryLp.gravity = Gravity.TOP | Gravity.CENTER_HORIZONTAL;
        addView(mDateBatteryBox, dateBatteryLp);

        // applyConfig sets visibility, fonts and sizes. updateTime then fills the texts at once,
        // so the view has content before the first minute tick arrives.
        applyConfig(mConfig);
        updateTime();
    }

    // =========================================================================
    // 配置 / 尺寸
    // =========================================================================

    public void applyConfig(ClockSettings.Config cfg) {
        // A null config is ignored and the current one stays. The object itself becomes mConfig
        // and is stored in the current mode's slot, so switching back to this mode later reuses
        // it. A disabled config hides the view and returns before any styling, so fonts, colors
        // and positions keep their previous values.
        if (cfg == null) return;
        mConfig = cfg;
        // 记录当前配置到当前模式槽
        if (mClockMode == 1) mLockConfig = cfg;
        else mAodConfig = cfg;

        if (!mConfig.enabled) {
            setVisibility(GONE);
            return;
        }
        // 锁屏/AOD 模式下设为可见
        if (mClockMode == 0 || mClockMode == 1) {
            // Only modes 0 and 1 force the view visible. In any other mode, an enabled config is
            // styled without being shown.
            setVisibility(VISIBLE);
        }
        // Cheap after the first call, because the static sFontsLoaded flag returns at once.
        ensureTypeface(getContext());
        Typeface tf = getTypeface(mConfig.style, mConfig.weight);
        mHourView.setTypeface(tf);
        mMinuteView.setTypeface(tf);
        mSingleTimeView.setTypeface(tf);

        // This is the same LayoutParams object added in init. It has to be passed back through
        // setLayoutParams so that a changed topMargin triggers a relayout.
        LinearLayout.LayoutParams minLp = (LinearLayout.LayoutParams) mMinuteView.getLayoutParams();
        // The single-line size of 36sp replaces the 38sp set in init.
        if (mConfig.style == ClockSettings.STYLE_SINGLE_LINE) {
            // 单行
            mHourView.setVisibility(GONE);
            mMinuteView.setVisibility(GONE);
            mSingleTimeView.setVisibility(VISIBLE);
            mSingleTimeView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 36f);
        } else {
            mHourView.setVisibility(VISIBLE);
            mMinuteView.setVisibility(VISIBLE);
            mSingleTimeView.setVisibility(GONE);
            // Each stacked style pairs a text size with a negative minute topMargin that pulls the
            // minute line up under the hour. For example, the stretched style uses 64sp with
            // -18dp, and any unmatched style uses 48sp with -14dp.
            if (mConfig.style == ClockSettings.STYLE_VERTICAL_STRETCH) {
                // Six Caps
                mHourView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64f);
                mMinuteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 64f);
                minLp.topMargin = -dp(18);
            } else if (mConfig.style == ClockSettings.STYLE_SERIF) {
                // DM Serif
                mHourView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 46f);
                mMinuteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 46f);
                minLp.topMargin = -dp(12);
            } else if (mConfig.style == ClockSettings.STYLE_DISTINCTIVE_SELF) {
                // Flyme 数字
                mHourView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f);
                mMinuteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f);
                minLp.topMargin = -dp(10);
            } else {
                mHourView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f);
                mMinuteView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 48f);
                minLp.topMargin = -dp(14);
            }
            mMinuteView.setLayoutParams(minLp);
        }

        // 颜色：时间直接用配置色，日期和电量加 0xD9 透明度
        int color = cfg.color;
        // The time views use the config color with its own alpha. The date and percent texts keep
        // only its RGB and get alpha 0xD9, so 0xFF112233 becomes 0xD9112233.
        mHourView.setTextColor(color);
        mMinuteView.setTextColor(color);
        mSingleTimeView.setTextColor(color);
        mDateView.setTextColor((0xD9 << 24) | (color & 0x00FFFFFF));
        mBatteryPercent.setTextColor((0xD9 << 24) | (color & 0x00FFFFFF));

        // The icon applies the same 0xD9 alpha to its outline itself.
        mBatteryIcon.setColor(color);

        // Only STYLE_DISTINCTIVE_SELF sets the 'wght' axis; weight 500, for example, gives the
        // string 'wght' 500. Other styles pass null to clear any axis left from an earlier style.
        // Any exception is swallowed, and the text still shows without the axis.
        try {
            if (mConfig.style == ClockSettings.STYLE_DISTINCTIVE_SELF) {
                String variation = "'wght' " + mConfig.weight;
                mHourView.setFontVariationSettings(variation);
                mMinuteView.setFontVariationSettings(variation);
                mSingleTimeView.setFontVariationSettings(variation);
            } else {
                mHourView.setFontVariationSettings(null);
                mMinuteView.setFontVariationSettings(null);
                mSingleTimeView.setFontVariationSettings(null);
            }
        } catch (Throwable ignored) {}

        // Both boxes scale about their default center pivot. Scaling does not change layout size,
        // so updatePosition computes its margins on unscaled sizes.
        if (mTimeBox != null) {
            mTimeBox.setScaleX(mConfig.scale);
            mTimeBox.setScaleY(mConfig.scale);
        }
        if (mDateBatteryBox != null) {
            mDateBatteryBox.setScaleX(mConfig.scale);
            mDateBatteryBox.setScaleY(mConfig.scale);
        }

        // getHeight() is 0 before the first layout, in which case updatePosition uses the screen's
        // long side. onSizeChanged repeats the positioning once the real height is known.
        updatePosition(getHeight());
        updateTime();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // Only a non-zero height repositions the boxes; the first layout pass arrives here with
        // the measured height.
        if (h > 0) updatePosition(h);
    }

    private void updatePosition(int parentH) {
        // Returns early while the boxes do not exist yet. The time is placed at 33.5% of the
        // height, plus a per-style nudge and the user offset. The date is placed below it by a
        // size estimate of 22% of the screen's short side plus 16dp. Example: a 1080 by 2400 px
        // screen, parentH 0, density 1, default stacked style and offsetY 0 give a time margin of
        // 804 - 52 = 752 and a date margin of 804 + 238 + 16 = 1058.
        if (mTimeBox == null || mDateBatteryBox == null || mConfig == null) return;
        int[] realSize = realScreenSize(getContext());
        int widthPx = realSize[0];
        int height = parentH > 0 ? parentH : realSize[1];
        int timeFromTop = Math.round(height * 0.335f);

        // 直接用 LayoutParams.topMargin 控制时间的位置
        if (mTimeBox.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mTimeBox.getLayoutParams();
            int nudge;
            if (mConfig.style == ClockSettings.STYLE_SINGLE_LINE) {
                nudge = -dp(22);
            } else if (mConfig.style == ClockSettings.STYLE_VERTICAL_STRETCH) {
                nudge = -dp(60);
            } else if (mConfig.style == ClockSettings.STYLE_SERIF) {
                nudge = -dp(50);
            } else {
                nudge = -dp(52);
            }
            
            // offsetY is in dp and is added to both boxes, so it moves them together without
            // changing their gap.
            nudge += dp(mConfig.offsetY);

            int targetMargin = timeFromTop + nudge;
            // setLayoutParams requests a new layout, so the margin is reassigned only when its
            // value actually changes.
            if (lp.topMargin != targetMargin) {
                lp.topMargin = targetMargin;
                mTimeBox.setLayoutParams(lp);
            }
        }

        // 日期和电池层也跟着调整位置
        if (mDateBatteryBox.getLayoutParams() instanceof FrameLayout.LayoutParams) {
            FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) mDateBatteryBox.getLayoutParams();
            
            // The date offset does not include the per-style nudge, so the distance between time
            // and date differs from one style to another.
            int fontSize = Math.round(widthPx * 0.22f);
            int targetMargin = timeFromTop + fontSize + dp(16) + dp(mConfig.offsetY);
            
            if (lp.topMargin != targetMargin) {
                lp.topMargin = targetMargin;
                mDateBatteryBox.setLayoutParams(lp);
            }
        }
    }

    /**
     * Returns {short side, long side} in pixels whatever the rotation. Real display metrics come
     * first; if they fail or are zero, the resource metrics are tried; if both fail, the fixed
     * 1200 by 2608 pair is returned.
     */
    static int[] realScreenSize(Context context) {
        if (context != null) {
            try {
                WindowManager wm = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
                if (wm != null && wm.getDefaultDisplay() != null) {
                    DisplayMetrics metrics = new DisplayMetrics();
                    wm.getDefaultDisplay().getRealMetrics(metrics);
                    int w = Math.min(metrics.widthPixels, metrics.heightPixels);
                    int h = Math.max(metrics.widthPixels, metrics.heightPixels);
                    if (w > 0 && h > 0) return new int[]{w, h};
                }
            } catch (Throwable ignored) {}
            try {
                DisplayMetrics metrics = context.getResources().getDisplayMetrics();
                int w = Math.min(metrics.widthPixels, metrics.heightPixels);
                int h = Math.max(metrics.widthPixels, metrics.heightPixels);
                if (w > 0 && h > 0) return new int[]{w, h};
            } catch (Throwable ignored) {}
        }
        return new int[]{1200, 2608};
    }

    // =========================================================================
    // 模式切换（带淡入淡出）
    // =========================================================================

    public void setClockMode(int mode, boolean animated) {
        // Any mode other than 0 or 1 hides the view. It hides at once when animation is off, the
        // view is already hidden, or alpha is at most 0.05; otherwise it fades out over 150ms.
        // Alpha is reset to 1 after hiding so a later show starts opaque. mClockMode is still
        // updated, so the next show counts as a mode change.
        if (mode != 1 && mode != 0) {
            // Cancelling first means a pending end action from an earlier fade cannot run after
            // this call.
            animate().cancel();
            if (!animated || getVisibility() != VISIBLE || getAlpha() <= 0.05f) {
                setVisibility(GONE);
                setAlpha(1f);
            } else {
                animate()
                        .alpha(0f)
                        .setDuration(150L)
                        .withEndAction(() -> {
                            setVisibility(GONE);
                            setAlpha(1f);
                        })
                        .start();
            }
            mClockMode = mode;
            return;
        }

        // A slot is reloaded from ClockSettings only when it is null.
        if (mAodConfig == null) mAodConfig = ClockSettings.get(getContext(), 0);
        if (mLockConfig == null) mLockConfig = ClockSettings.get(getContext(), 1);

        ClockSettings.Config targetCfg = (mode == 1)
                ? mLockConfig : mAodConfig;

        // 目标 mode 已禁用：隐藏
        if (targetCfg != null && !targetCfg.enabled) {
            // A disabled target hides the view without animation and without applying its config.
            // A null target is treated as enabled.
            animate().cancel();
            setVisibility(GONE);
            mClockMode = mode;
            return;
        }

        // 目标 mode 启用：设成可见
        boolean wasVisible = getVisibility() == VISIBLE;
        // The visibility before this call is kept in wasVisible, which decides below whether a
        // fade is possible.
        setVisibility(VISIBLE);

        // For the same mode, only visibility is ensured and the config is not reapplied.
        if (mode == mClockMode) return;

        mClockMode = mode;

        // 两侧是否共用同一种样式
        boolean sameStyle = mAodConfig != null && mAodConfig.isSameStyle(mLockConfig);

        // When isSameStyle reports that both slots match, the new config is applied instantly at
        // full alpha.
        if (sameStyle) {
            // AOD 和锁屏用同一样式：直接更新配置，不淡入淡出
            animate().cancel();
            setAlpha(1f);
            applyConfig(targetCfg);
            return;
        }
        // 样式不同：淡入淡出切换
        animate().cancel();
        // No fade when animation is off, when the view has only just become visible, or when it is
        // nearly transparent.
        if (!animated || !wasVisible || getAlpha() <= 0.05f) {
            applyConfig(targetCfg);
            setAlpha(1f);
            return;
        }
        // Fades out over 120ms and swaps the config at zero alpha, so the restyle is not seen,
        // then fades in over 220ms. The lambda captures targetCfg, so the config chosen at call
        // time is the one applied even if the slots change meanwhile.
        animate()
                .alpha(0f)
                .setDuration(120L)
                .withEndAction(() -> {
                    applyConfig(targetCfg);
                    animate()
                            .alpha(1f)
                            .setDuration(220L)
                            .start();
                })
                .start();
    }

    /**
     * 更新 AOD 视觉样式，并重新计算位置。
     */
    public void setAodVisualStyle(int style) {
        if (mAodVisualStyle != style) {
            mAodVisualStyle = style;
            updatePosition(getHeight());
        }
    }

    public int getAodVisualStyle() { return mAodVisualStyle; }

    /**
     * Re-reads the visual style and both slots from ClockSettings, then applies the slot for
     * mClockMode (1 for lock, otherwise AOD). A null slot leaves the current look as it is,
     * because applyConfig ignores null.
     */
    public void reloadConfig() {
        mAodVisualStyle = ClockSettings.getAodVisualStyle(getContext());
        mAodConfig = ClockSettings.get(getContext(), 0);
        mLockConfig = ClockSettings.get(getContext(), 1);
        applyConfig(mClockMode == 1 ? mLockConfig : mAodConfig);
    }

    // =========================================================================
    // 时间
    // =========================================================================

    public void updateTime() {
        // Called on every time broadcast, and also from init, attach and applyConfig. The date
        // line is month, day and weekday in Chinese, with the lunar string added after a space
        // when it is enabled and non-empty. Only the text views of the active layout are
        // refreshed; the hidden ones keep old text until applyConfig calls this method again.
        Date now = new Date();
        String dateText = mDateFormat.format(now);
        if (mConfig.showLunar) {
            String lunar = LunarCalendar.getLunarDateString(now);
            if (lunar != null && !lunar.isEmpty()) {
                dateText = dateText + " " + lunar;
            }
        }
        mDateView.setText(dateText);
        if (mConfig.style == ClockSettings.STYLE_SINGLE_LINE) {
            mSingleTimeView.setText(mSingleTimeFormat.format(now));
        } else {
            mHourView.setText(mHourFormat.format(now));
            mMinuteView.setText(mMinuteFormat.format(now));
        }
        // Running the shift here makes it advance on every minute tick.
        applyAntiBurnIn(now);
    }

    /**
     * The percent is level scaled to 0..100 and rounded, so level 45 of scale 50 gives 90. A
     * missing level or a non-positive scale shows 100. Status FULL counts as charging, so a full
     * battery on the charger keeps the charging color.
     */
    private void updateBattery(Intent intent) {
        if (intent == null) return;
        int level = intent.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = intent.getIntExtra(BatteryManager.EXTRA_SCALE, 100);
        int status = intent.getIntExtra(BatteryManager.EXTRA_STATUS, -1);
        int percent = level >= 0 && scale > 0 ? Math.round(level * 100f / scale) : 100;
        boolean charging = status == BatteryManager.BATTERY_STATUS_CHARGING
                || status == BatteryManager.BATTERY_STATUS_FULL;
        mBatteryPercent.setText(percent + "%");
        mBatteryIcon.setLevel(percent, charging);
    }

    /**
     * 防烧屏抖动：根据分钟数在小范围内缓慢位移时钟整体。
     */
    private void applyAntiBurnIn(Date now) {
        // The offsets change every minute and repeat every 7 minutes, ranging from -3 to +3 dp on
        // each axis. Example: a minute count of 10 gives dx = 30 % 7 - 3 = -1 and dy = 50 % 7 - 3
        // = -2. Both boxes get the same translation, so their spacing stays fixed.
        long minutes = now.getTime() / 60000L;
        int dx = (int) ((minutes * 3) % 7) - 3;   // -3 ~ +3 dp
        int dy = (int) ((minutes * 5) % 7) - 3;
        if (mTimeBox != null) {
            mTimeBox.setTranslationX(dp(dx));
            mTimeBox.setTranslationY(dp(dy));
        }
        if (mDateBatteryBox != null) {
            mDateBatteryBox.setTranslationX(dp(dx));
            mDateBatteryBox.setTranslationY(dp(dy));
        }
    }

    // =========================================================================
    // 触摸穿透
    // =========================================================================

    @Override
    public boolean onInterceptTouchEvent(MotionEvent ev) {
        // 不拦截也不消费触摸事件，交给下层处理
        return false;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // Returning false leaves every event unconsumed, so it reaches the views under this
        // overlay.
        return false;
    }

    // =========================================================================
    // 生命周期 + 时间广播
    // =========================================================================

    @Override
    protected void onAttachedToWindow() {
        // A second attach without a detach in between is ignored. Receivers left from an earlier
        // attach are unregistered first, with failures ignored, so at most one pair is registered.
        super.onAttachedToWindow();
        if (mAttached) return;
        if (mTimeReceiver != null) {
            try { getContext().unregisterReceiver(mTimeReceiver); } catch (Throwable ignored) {}
            mTimeReceiver = null;
        }
        if (mBatteryReceiver != null) {
            try { getContext().unregisterReceiver(mBatteryReceiver); } catch (Throwable ignored) {}
            mBatteryReceiver = null;
        }
        mAttached = true;
        // Refreshes at once, because TIME_TICK arrives only at the next minute boundary.
        updateTime();

        IntentFilter filter = new IntentFilter();
        // TIME_TICK arrives once per minute, time and zone changes cover manual clock edits, and
        // the two custom actions carry style updates.
        filter.addAction(Intent.ACTION_TIME_TICK);
        filter.addAction(Intent.ACTION_TIME_CHANGED);
        filter.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        filter.addAction("io.github.talrolix.hyperalive.CLOCK_STYLE_CHANGED");
        filter.addAction("io.github.talrolix.hyperalive.AOD_STYLE_CHANGED");

        mTimeReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                if (intent == null) return;
                String action = intent.getAction();
                // For the style broadcast, a non-negative aod_style extra is saved to shared
                // preferences and then applied. Without that extra, everything is reloaded from
                // ClockSettings.
                if ("io.github.talrolix.hyperalive.AOD_STYLE_CHANGED".equals(action)) {
                    int style = intent.getIntExtra("aod_style", -1);
                    if (style >= 0) {
                        try {
                            getContext().getSharedPreferences("qihang_clock", Context.MODE_PRIVATE)
                                    .edit().putInt("aod_style", style).apply();
                        } catch (Throwable ignored) {}
                        setAodVisualStyle(style);
                    } else {
                        reloadConfig();
                    }
                } else if ("io.github.talrolix.hyperalive.CLOCK_STYLE_CHANGED".equals(action)) {
                    // When style extras are present, both configs are built from the intent, saved
                    // locally, and the current mode's config is applied. Otherwise everything is
                    // reloaded from storage.
                    if (intent.hasExtra("aod_clock_style")
                            || intent.hasExtra("clock_style")) {
                        mAodConfig = ClockSettings.fromIntentAod(intent);
                        mLockConfig = ClockSettings.fromIntentLock(intent);
                        ClockSettings.saveLocal(getContext(), mAodConfig, mLockConfig);
                        applyConfig(mClockMode == 1 ? mLockConfig : mAodConfig);
                    } else {
                        reloadConfig();
                    }
                } else {
                    // Every other action (tick, time change or zone change) refreshes the texts
                    // and the burn-in offset.
                    updateTime();
                }
            }
        };

        mBatteryReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                updateBattery(intent);
            }
        };

        // registerReceiver returns the current sticky battery intent, so the battery row is filled
        // at once rather than at the next change. On API 33 and up, the overload with an export
        // flag is used, and exported lets senders outside this process reach the receivers. A
        // failure is only logged, and the view then gets no live updates.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                getContext().registerReceiver(mTimeReceiver, filter, Context.RECEIVER_EXPORTED);
                Intent battery = getContext().registerReceiver(
                        mBatteryReceiver,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED),
                        Context.RECEIVER_EXPORTED);
                updateBattery(battery);
            } else {
                getContext().registerReceiver(mTimeReceiver, filter);
                Intent battery = getContext().registerReceiver(
                        mBatteryReceiver,
                        new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
                updateBattery(battery);
            }
        } catch (Throwable t) {
            Log.w(TAG, "注册广播失败", t);
        }
    }

    @Override
    protected void onDetachedFromWindow() {
        // Both receivers are unregistered only if the attach completed. mAttached is cleared in
        // every case, so the next attach registers a fresh pair.
        super.onDetachedFromWindow();
        if (mAttached) {
            if (mTimeReceiver != null) {
                try { getContext().unregisterReceiver(mTimeReceiver); } catch (Throwable ignored) {}
                mTimeReceiver = null;
            }
            if (mBatteryReceiver != null) {
                try { getContext().unregisterReceiver(mBatteryReceiver); } catch (Throwable ignored) {}
                mBatteryReceiver = null;
            }
        }
        mAttached = false;
    }

    // =========================================================================
    // 工具
    // =========================================================================

    private int dp(float value) {
        // Converts dp to px and truncates toward zero. dp(4.5f) at density 2.75, for example,
        // gives 12 from 12.375.
        return (int) TypedValue.applyDimension(
                TypedValue.COMPLEX_UNIT_DIP, value, getResources().getDisplayMetrics());
    }

    // -----------------------------------------------------------------------
    // 字体：从本模块 APK（必要时通过 createPackageContext）、当前 APK 或系统字体目录加载
    // -----------------------------------------------------------------------

    private static boolean sFontsLoaded = false;
    /**
     * These fields are static, so fonts are loaded once per process and shared by every instance.
     * Any of them stays null when its font cannot be loaded, and getTypeface then uses a platform
     * typeface instead.
     */
    private static Typeface sTfSfProMedium;  // 默认
    private static Typeface sTfSfProBold;    // weight > 600
    private static Typeface sTfSfProLight;   // weight < 350
    private static Typeface sTfSixCaps;      // 样式 2
    private static Typeface sTfFlymeNumber;  // 样式 3
    private static Typeface sTfSerif;        // DM Serif Display，样式 4

    public static synchronized void ensureTypeface(Context ctx) {
        // Synchronized so that concurrent first calls load the fonts only once. Assets come from
        // this module's own package: the given context is used directly when it belongs to that
        // package, otherwise a package context is created. The flag is set even when every load
        // fails, so missing fonts are never retried while the process lives.
        if (sFontsLoaded) return;
        Context hostCtx = null;
        try {
            if ("io.github.talrolix.hyperalive".equals(ctx.getPackageName())) {
                hostCtx = ctx;
            } else {
                hostCtx = ctx.createPackageContext("io.github.talrolix.hyperalive", Context.CONTEXT_IGNORE_SECURITY);
            }
        } catch (Throwable ignored) {}

        sTfSfProMedium = tryLoadFont(ctx, hostCtx, "fonts/SFPRO-SemiCondensedMedium.otf", "SFPRO-SemiCondensedMedium.otf");
        sTfSfProBold   = tryLoadFont(ctx, hostCtx, "fonts/SFPRO-SemiCondensedBold.otf", "SFPRO-SemiCondensedBold.otf");
        sTfSfProLight  = tryLoadFont(ctx, hostCtx, "fonts/SFPRO-SemiCondensedLight.otf", "SFPRO-SemiCondensedLight.otf");
        sTfSixCaps     = tryLoadFont(ctx, hostCtx, "fonts/SixCaps-Regular.ttf", "SixCaps-Regular.ttf");
        sTfFlymeNumber = tryLoadFont(ctx, hostCtx, "fonts/FlymeNumber-VF.ttf", "FlymeNumber-VF.ttf");
        sTfSerif       = tryLoadFont(ctx, hostCtx, "fonts/DMSerifDisplay-Regular.ttf", "DMSerifDisplay-Regular.ttf");

        sFontsLoaded = true;
    }

    private static Typeface tryLoadFont(Context ctx, Context hostCtx, String assetPath, String fallbackFileName) {
        // Tries, in order, the module package's assets, then the caller context's assets when that
        // is a different context, then a non-empty file of the fallback name under /product/fonts.
        // Returns null when all three fail.
        if (hostCtx != null) {
            try {
                Typeface face = Typeface.createFromAsset(hostCtx.getAssets(), assetPath);
                if (face != null) return face;
            } catch (Throwable ignored) {}
        }
        if (ctx != null && ctx != hostCtx) {
            try {
                Typeface face = Typeface.createFromAsset(ctx.getAssets(), assetPath);
                if (face != null) return face;
            } catch (Throwable ignored) {}
        }
        try {
            File file = new File("/product/fonts/" + fallbackFileName);
            if (file.exists() && file.length() > 0) {
                Typeface face = Typeface.createFromFile(file);
                if (face != null) return face;
            }
        } catch (Throwable ignored) {}
        return null;
    }

    public static Typeface getTypeface(int style, int weight) {
        // The three named styles each map to their own font, with a platform fallback. Every other
        // style, single line included, picks by weight: over 600 gives bold and under 350 gives
        // light, each only when loaded, and anything else gives medium. A missing medium falls
        // back to the variable digit font and then to DEFAULT_BOLD. Example: weight 700 with no
        // bold font loaded ends up with medium.
        switch (style) {
            case ClockSettings.STYLE_DISTINCTIVE_SELF:
                return sTfFlymeNumber != null ? sTfFlymeNumber : Typeface.DEFAULT_BOLD;
            case ClockSettings.STYLE_VERTICAL_STRETCH:
                return sTfSixCaps != null ? sTfSixCaps : Typeface.DEFAULT_BOLD;
            case ClockSettings.STYLE_SERIF:
                return sTfSerif != null ? sTfSerif : Typeface.SERIF;
            default: {
                // 顺序：weight > 600 → Bold；weight < 350 → Light；否则 Medium
                Typeface chosen;
                if (weight > 600 && sTfSfProBold != null) {
                    chosen = sTfSfProBold;
                } else if (weight < 350 && sTfSfProLight != null) {
                    chosen = sTfSfProLight;
                } else {
                    chosen = sTfSfProMedium != null ? sTfSfProMedium
                            : (sTfFlymeNumber != null ? sTfFlymeNumber : Typeface.DEFAULT_BOLD);
                }
                return chosen;
            }
        }
    }
    // =========================================================================
    // 自画电池图标
    // =========================================================================

    /**
     * 自画电池图标：用 Canvas 直接画外壳 + 正极柱 + 电量段。
     */
    private static class FlymeBatteryIconView extends View {

        /**
         * The stroke paint draws the body outline and, while switched to FILL for a moment, the
         * cap as well.
         */
        private final Paint mStrokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final Paint mFillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
        private final RectF mBodyRect = new RectF();
        private final RectF mCapRect = new RectF();
        private final RectF mLevelRect = new RectF();
        /**
         * setLevel clamps this to 0..100; it starts full.
         */
        private int mLevel = 100;
        private boolean mIsCharging = false;
        private int mColor = 0xFFFFFFFF;

        public FlymeBatteryIconView(Context context) {
            super(context);
            mStrokePaint.setStyle(Paint.Style.STROKE);
            mFillPaint.setStyle(Paint.Style.FILL);
            setFocusable(false);
            setClickable(false);
        }

        public void setLevel(int level, boolean charging) {
            // Out-of-range input is clamped, so 120 draws as 100 and -5 as 0.
            mLevel = Math.max(0, Math.min(100, level));
            mIsCharging = charging;
            invalidate();
        }

        public void setColor(int color) {
            mColor = color;
            invalidate();
        }

        private float dp(float v) {
            return TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, v,
                    getResources().getDisplayMetrics());
        }

        @Override
        protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
            // Ignores the measure specs and always reports 19 by 10.5 dp, truncated to whole
            // pixels.
            setMeasuredDimension((int) dp(19f), (int) dp(10.5f));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            super.onDraw(canvas);
            int w = getWidth();
            int h = getHeight();
            // Nothing is drawn until layout has given the view a size.
            if (w <= 0 || h <= 0) return;

            float stroke = dp(1.1f);
            mStrokePaint.setStrokeWidth(stroke);
            // The outline keeps the color's RGB with alpha 0xD9, matching the date text.
            int outlineColor = 0xD9000000 | (mColor & 0x00FFFFFF);
            mStrokePaint.setColor(outlineColor);

            // 电池外壳留右侧一点点给小极柱
            float capWidth = dp(2.2f);
            // The cap takes 2.2dp at the right edge with 0.6dp to spare, and the body ends half a
            // stroke to the left of it.
            float capLeft = w - capWidth - dp(0.6f);
            // Strokes are centered on their path, so insetting by half a stroke keeps the outline
            // inside the view bounds.
            float bodyLeft = stroke * 0.5f;
            float bodyTop = stroke * 0.5f;
            float bodyRight = capLeft - stroke * 0.5f;
            float bodyBottom = h - stroke * 0.5f;

            mBodyRect.set(bodyLeft, bodyTop, bodyRight, bodyBottom);
            float radius = dp(2.2f);
            canvas.drawRoundRect(mBodyRect, radius, radius, mStrokePaint);

            // 正极柱（小实心胶囊）
            float capHeight = h * 0.44f;
            // The cap is 44% of the view height and is centered vertically.
            float capTop = (h - capHeight) * 0.5f;
            mCapRect.set(capLeft, capTop, w - stroke * 0.5f, capTop + capHeight);
            // The style is switched to FILL for the cap and back to STROKE afterwards, because the
            // next onDraw draws the body with this paint expecting STROKE.
            mStrokePaint.setStyle(Paint.Style.FILL);
            canvas.drawRoundRect(mCapRect, dp(1f), dp(1f), mStrokePaint);
            mStrokePaint.setStyle(Paint.Style.STROKE);

            // 电量段
            int fillColor = outlineColor;
            // Charging takes precedence over a low level. At 15%, the fill is green while charging
            // and red when unplugged; above 20% and unplugged, it uses the outline color.
            if (mIsCharging) {
                fillColor = 0xFF34D399; // green-ish
            } else if (mLevel <= 20) {
                fillColor = 0xFFF87171; // red-ish
            }

            mFillPaint.setColor(fillColor);
            float inset = dp(1.7f);
            // The fill width is the inner width scaled by level: an inner width of 30px at level
            // 50 gives 15px, and level 0 draws nothing.
            float availW = (bodyRight - (bodyLeft + inset * 2f));
            float fillW = availW * (mLevel / 100f);
            if (fillW > 0) {
                mLevelRect.set(bodyLeft + inset, bodyTop + inset,
                        bodyLeft + inset + fillW, bodyBottom - inset);
                canvas.drawRoundRect(mLevelRect, dp(1f), dp(1f), mFillPaint);
            }
        }
    }
}
