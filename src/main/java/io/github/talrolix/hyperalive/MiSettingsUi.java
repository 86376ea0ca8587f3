/*
 * Supplies the views and drawables the app's screens share, styled after the system Settings app:
 * a day or night palette, dp conversion, text views, rounded backgrounds with ripples, switch and
 * seek-bar tints, and a row card. create reads the night bit from the activity's configuration
 * once and tries to open a package context on com.android.settings so id() can look resources up
 * by name there; if that fails it falls back to the activity's own resources with no icon package.
 * All fields are final, so an instance keeps the palette of the moment it was created.
 */
package io.github.talrolix.hyperalive;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

/**
 * 系统“设置”风格的界面小工具：日/夜配色、圆角与水波纹、标题与偏好卡片、开关与滑杆样式。
 *
 * <p>Icons are looked up by name in the Settings app's resources ({@link #res}, {@link #theme});
 * without that app, {@link #res} and {@link #theme} are this app's own and {@link #id} finds
 * nothing, so callers use their own fallbacks.
 */
final class MiSettingsUi {

    static final String SETTINGS_PKG = "com.android.settings";

    /**
     * Fixed at construction; every colour getter below picks its day or night value from this flag
     * on each call.
     */
    final boolean night;
    final Resources res;
    final Resources.Theme theme;
    private final Context ctx;
    /** 图标所在的包；null 表示本机没有设置应用。 */
    private final String iconPkg;
    private final float density;

    private MiSettingsUi(Context ctx, boolean night, Resources res, Resources.Theme theme, String iconPkg) {
        this.ctx = ctx;
        this.night = night;
        this.res = res;
        this.theme = theme;
        this.iconPkg = iconPkg;
        // Density comes from the activity, not from the Settings resources, so dp() matches this
        // app's display.
        this.density = ctx.getResources().getDisplayMetrics().density;
    }

    static MiSettingsUi create(Activity a) {
        // Only UI_MODE_NIGHT_YES counts as night; "no" and "undefined" both use the day palette.
        boolean night = (a.getResources().getConfiguration().uiMode
                & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;
        try {
            // createPackageContext throws when the package is not installed, which lands in the
            // fallback below.
            Context settings = a.createPackageContext(SETTINGS_PKG, Context.CONTEXT_IGNORE_SECURITY);
            return new MiSettingsUi(a, night, settings.getResources(), settings.getTheme(), SETTINGS_PKG);
        } catch (Throwable t) {
            // 没有设置应用：图标一律找不到，由调用方兜底
            return new MiSettingsUi(a, night, a.getResources(), a.getTheme(), null);
        }
    }

    /** Resource id of a Settings app resource by type and name, or 0 when it is absent. */
    int id(String type, String name) {
        // Without the Settings package this returns 0 instead of searching this app's resources,
        // so a same-named local resource is never returned by mistake.
        if (iconPkg == null) return 0;
        // getIdentifier itself returns 0 when no resource of that name and type exists.
        return res.getIdentifier(name, type, iconPkg);
    }

    int dp(float v) {
        // Rounds to the nearest pixel, e.g. 14 dp at density 2.75 is 38.5 and becomes 39 px.
        return Math.round(v * density);
    }

    // === 配色（日 / 夜） ===

    int accentBlue() { return night ? 0xFF3A8DFF : 0xFF0D84FF; }

    int titleColor() { return night ? 0xFFF2F2F7 : 0xFF1C1C1E; }

    int summaryColor() { return night ? 0xFF98989F : 0xFF8A8A8E; }

    int cardColor() { return night ? 0xFF1C1C1E : 0xFFFFFFFF; }

    int pageBackground() { return night ? 0xFF000000 : 0xFFF2F2F7; }

    int rippleColor() { return night ? 0x33FFFFFF : 0x1F000000; }

    int statusChipBg() { return night ? 0xFF2C2C2E : 0xFFE5E5EA; }

    // === 文字 ===

    TextView title(String text) {
        // Title, subtitle and group titles differ only in size, colour, weight and padding; all go
        // through text().
        TextView tv = text(text, 28, titleColor());
        tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.BOLD));
        tv.setPadding(dp(4), 0, dp(4), dp(6));
        return tv;
    }

    TextView subtitle(String text) {
        TextView tv = text(text, 14, summaryColor());
        tv.setPadding(dp(4), 0, dp(4), dp(12));
        return tv;
    }

    TextView groupTitle(String text) {
        TextView tv = text(text, 13, summaryColor());
        tv.setPadding(dp(16), dp(18), dp(16), dp(8));
        return tv;
    }

    /**
     * Sizes are in sp, so they follow the user's font scale.
     */
    private TextView text(String text, float sp, int color) {
        TextView tv = new TextView(ctx);
        tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, sp);
        tv.setTextColor(color);
        return tv;
    }

    /** 圆角预览图框，宽高单位 dp。 */
    ImageView preview(int w, int h) {
        ImageView iv = new ImageView(ctx);
        iv.setScaleType(ImageView.ScaleType.CENTER_CROP);
        iv.setBackground(rounded(cardColor(), 12));
        // Clipping to the outline of the rounded background keeps the centre-cropped image inside
        // the 12 dp corners.
        iv.setClipToOutline(true);
        iv.setLayoutParams(new LinearLayout.LayoutParams(dp(w), dp(h)));
        return iv;
    }

    // === 背景 ===

    Drawable itemRipple(float radiusDp) {
        // The mask only gives the ripple its shape; with no content layer the drawable suits a
        // foreground over a separate card background.
        GradientDrawable mask = new GradientDrawable();
        mask.setColor(0xFFFFFFFF);
        mask.setCornerRadius(dp(radiusDp));
        return new RippleDrawable(ColorStateList.valueOf(rippleColor()), null, mask);
    }

    GradientDrawable rounded(int color, int radiusDp) {
        GradientDrawable d = new GradientDrawable();
        d.setColor(color);
        d.setCornerRadius(dp(radiusDp));
        return d;
    }

    GradientDrawable roundedBorder(int fill, int stroke, float strokeDp, int radiusDp) {
        GradientDrawable d = rounded(fill, radiusDp);
        // Math.max keeps the stroke at least one pixel, e.g. 0.2 dp at density 2 rounds to 0 and
        // is raised to 1.
        d.setStroke(Math.max(1, dp(strokeDp)), stroke);
        return d;
    }

    Drawable pillButtonDrawable(int bg, int ripple, float radiusDp) {
        GradientDrawable shape = new GradientDrawable();
        shape.setColor(bg);
        shape.setCornerRadius(dp(radiusDp));
        // Here the shape is the content and the mask is null, so the ripple is bounded by the
        // button's own pill shape.
        return new RippleDrawable(ColorStateList.valueOf(ripple), shape, null);
    }

    // === 控件 ===

    void styleSwitch(Switch s) {
        // The empty state set matches any state, so it must stay last: checked first gets the
        // accent track, everything else the grey one.
        int[][] states = {{android.R.attr.state_checked}, {}};
        s.setThumbTintList(new ColorStateList(states, new int[]{0xFFFFFFFF, 0xFFFFFFFF}));
        s.setTrackTintList(new ColorStateList(states,
                new int[]{accentBlue(), night ? 0xFF48484A : 0xFFD1D1D6}));
    }

    void styleSeekBar(SeekBar s) {
        s.setProgressTintList(ColorStateList.valueOf(accentBlue()));
        s.setThumbTintList(ColorStateList.valueOf(accentBlue()));
        s.setProgressBackgroundTintList(ColorStateList.valueOf(night ? 0xFF48484A : 0xFFD1D1D6));
    }

    /** 设置页样式的一行卡片：图标、标题、摘要，可带右侧箭头（进入下一页）。 */
    static final class Card {
        /**
         * Root row of the card; callers may add their own views to it, as the library page adds a
         * thumbnail at index 0.
         */
        final LinearLayout outer;

        Card(LinearLayout outer) {
            this.outer = outer;
        }
    }

    Card preferenceCard(String title, String summary, Drawable icon, boolean arrow,
                        View.OnClickListener click) {
        LinearLayout outer = new LinearLayout(ctx);
        outer.setOrientation(LinearLayout.HORIZONTAL);
        outer.setGravity(Gravity.CENTER_VERTICAL);
        outer.setMinimumHeight(dp(64));
        outer.setPadding(dp(16), dp(12), dp(16), dp(12));
        outer.setBackground(rounded(cardColor(), 16));
        // Ripple uses the same 16 dp radius as the background, so press feedback fits the card's
        // corners.
        outer.setForeground(itemRipple(16));
        if (icon != null) {
            ImageView iv = new ImageView(ctx);
            iv.setImageDrawable(icon);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(28), dp(28));
            lp.setMarginEnd(dp(14));
            outer.addView(iv, lp);
        }
        LinearLayout texts = new LinearLayout(ctx);
        texts.setOrientation(LinearLayout.VERTICAL);
        TextView t = text(title, 16, titleColor());
        texts.addView(t);
        // Null or empty summaries add no second line, leaving the title alone in the text column.
        if (summary != null && !summary.isEmpty()) {
            TextView s = text(summary, 13, summaryColor());
            s.setPadding(0, dp(2), 0, 0);
            texts.addView(s);
        }
        // Zero width with weight 1 lets the text column take all spare width, pushing the arrow to
        // the end of the row.
        outer.addView(texts, new LinearLayout.LayoutParams(0,
                ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        if (arrow) {
            TextView a = text("›", 22, summaryColor());
            a.setPadding(dp(8), 0, 0, 0);
            outer.addView(a);
        }
        // With no listener the row is left non-clickable.
        if (click != null) {
            outer.setClickable(true);
            outer.setOnClickListener(click);
        }
        return new Card(outer);
    }
}
