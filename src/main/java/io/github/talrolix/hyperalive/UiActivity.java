/*
 * Base activity that builds each settings page as a vertical column inside a ScrollView and adds
 * titles, hints, cards, previews and status chips to it. page(...) must run first because it
 * creates ui and col, and every builder helper uses them. runTask and attachLivePreview do their
 * work on plain threads and hand results back through runOnUiThread. append logs and buffers each
 * line and shows the buffer in the status panel once addStatusLog has created it. onResume calls
 * the refreshStatus hook, and sendMode and sendReloadPhoto send broadcasts limited to this app's
 * own package.
 */
package io.github.talrolix.hyperalive;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Insets;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.InputStream;
import java.util.concurrent.Callable;
import java.util.function.Supplier;

/**
 * 页面 Activity 的公共基类：页面壳、状态点、预览图、日志面板与模式广播。
 */
public abstract class UiActivity extends Activity {

    protected static final String TAG = "QihangAod";
    protected static final String ALIVE_PKG = "com.flyme.alivewallpaper";

    /**
     * Assigned by page(...), so ui and col stay null until then and the builder helpers must not
     * run earlier.
     */
    protected MiSettingsUi ui;
    protected LinearLayout col;
    /**
     * Log panel, still null unless addStatusLog has run; append checks for null before updating
     * it.
     */
    protected TextView status;

    // === 页面壳 ===

    protected void page(String title, String subtitle) {
        // The cast picks the Supplier overload, because a bare null would match both the View and
        // the Supplier<View> overloads.
        page(title, subtitle, (Supplier<View>) null);
    }

    protected void page(String title, String subtitle, View logo) {
        // Wraps the view in a supplier so that both overloads share one build path; a null logo
        // becomes a null supplier, which gives the plain title row.
        page(title, subtitle, logo != null ? () -> logo : null);
    }

    protected void page(String title, String subtitle, Supplier<View> headerLogo) {
        ui = MiSettingsUi.create(this);
        ScrollView scroll = new ScrollView(this);
        scroll.setBackgroundColor(ui.pageBackground());
        col = new LinearLayout(this);
        col.setOrientation(LinearLayout.VERTICAL);
        // The base padding is kept in a local so the insets listener adds the inset to this fixed
        // value. For example, with a base of 60 px and an inset of 48 px, every callback sets 108
        // px, rather than piling up to 156 px on a second call.
        int colBottomPad = ui.dp(20);
        col.setPadding(ui.dp(16), ui.dp(28), ui.dp(16), colBottomPad);
        // Returns the insets unchanged, so child views still receive them after the padding is
        // adjusted.
        scroll.setOnApplyWindowInsetsListener((view, insets) -> {
            int bottom = getNavigationBarInsetBottom(view, insets);
            col.setPadding(col.getPaddingLeft(), col.getPaddingTop(), col.getPaddingRight(),
                    colBottomPad + bottom);
            return insets;
        });
        scroll.addView(col, new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // The supplier is called only here, after ui has been assigned, so a logo builder may use
        // ui.
        View logo = headerLogo != null ? headerLogo.get() : null;
        if (logo == null) {
            col.addView(ui.title(title));
        } else {
            LinearLayout head = new LinearLayout(this);
            head.setOrientation(LinearLayout.HORIZONTAL);
            head.setGravity(Gravity.CENTER_VERTICAL);
            // Zero width with weight 1 lets the title fill the remaining width, while the logo
            // keeps a fixed 40 dp square.
            head.addView(ui.title(title),
                    new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
            head.addView(logo, new LinearLayout.LayoutParams(ui.dp(40), ui.dp(40)));
            col.addView(head,
                    new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                            ViewGroup.LayoutParams.WRAP_CONTENT));
        }
        // A null or empty subtitle adds no view at all.
        if (subtitle != null && !subtitle.isEmpty()) col.addView(ui.subtitle(subtitle));
        setContentView(scroll);
        applyStatusBarAppearance(ui.night);
    }

    /**
     * Returns the bottom inset in pixels. It prefers the insets passed in, falls back to the
     * view's root window insets, and returns 0 when neither is available. On API 30 and later it
     * uses the combined navigation-bar and mandatory-gesture insets; earlier releases read the
     * system window inset. Every path clamps the result to 0 or more.
     */
    public static int getNavigationBarInsetBottom(View view, WindowInsets insets) {
        if (insets != null) {
            if (Build.VERSION.SDK_INT >= 30) {
                Insets safeInsets = insets.getInsets(WindowInsets.Type.navigationBars()
                        | WindowInsets.Type.mandatorySystemGestures());
                return Math.max(0, safeInsets.bottom);
            }
            return Math.max(0, insets.getSystemWindowInsetBottom());
        }
        // This fallback serves callers that pass null insets; a detached view has no root insets
        // and ends at 0.
        if (view != null) {
            WindowInsets attachedInsets = view.getRootWindowInsets();
            if (attachedInsets != null) {
                if (Build.VERSION.SDK_INT >= 30) {
                    Insets safeInsets = attachedInsets.getInsets(WindowInsets.Type.navigationBars()
                            | WindowInsets.Type.mandatorySystemGestures());
                    return Math.max(0, safeInsets.bottom);
                }
                return Math.max(0, attachedInsets.getSystemWindowInsetBottom());
            }
        }
        return 0;
    }

    // === 状态栏跟随日/夜 ===

    /** 系统栏图标跟随模式：夜间浅色图标，日间深色图标。 */
    protected void applyStatusBarAppearance(boolean night) {
        Window window = getWindow();
        // Without a window there is nothing to style, so the call does nothing.
        if (window == null) return;
        View decor = window.getDecorView();
        boolean applied = false;
        if (Build.VERSION.SDK_INT >= 30) {
            WindowInsetsController controller = window.getInsetsController();
            if (controller != null) {
                // Under the two-flag mask, night passes 0 and clears both light-bar flags, which
                // gives light icons; day sets both flags, which gives dark icons.
                int appearance = night ? 0
                        : (WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                controller.setSystemBarsAppearance(appearance,
                        WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS
                                | WindowInsetsController.APPEARANCE_LIGHT_NAVIGATION_BARS);
                applied = true;
            }
        }
        // 旧系统或拿不到 controller 时退回 systemUiVisibility 标志位
        if (!applied && decor != null) {
            int flags = decor.getSystemUiVisibility();
            int lightBars = View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR;
            // Only the two light-bar bits change; all other visibility flags read from the decor
            // view are kept.
            flags = night ? (flags & ~lightBars) : (flags | lightBars);
            decor.setSystemUiVisibility(flags);
        }
    }

    // === 日志 ===

    private final StringBuilder log = new StringBuilder();

    /** 必须在 page(...) 之后调用——日志面板在调用点原地挂出。 */
    protected void addStatusLog() {
        status = new TextView(this);
        status.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        status.setTextColor(0xFF6E6E6E);
        status.setPadding(ui.dp(14), ui.dp(14), ui.dp(14), 0);
        status.setTextIsSelectable(true);
        col.addView(status);
        // Fills the new panel with the existing buffer, so lines appended before the panel existed
        // still appear.
        if (log.length() > 0) status.setText(log.toString());
    }

    // === 结构件 ===

    /** 段标题，必须在 page(...) 之后（用 this.ui）。 */
    protected void group(String title) {
        col.addView(ui.groupTitle(title));
    }

    /** 卡片入列。 */
    protected void addCard(MiSettingsUi.Card card) {
        col.addView(card.outer, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
    }

    /** 灰字说明，用汇总色 + 16dp 内边距。 */
    protected void hint(String text) {
        TextView hint = new TextView(this);
        hint.setText(text);
        hint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        hint.setTextColor(ui.summaryColor());
        hint.setGravity(Gravity.START);
        hint.setPadding(ui.dp(16), ui.dp(10), ui.dp(16), 0);
        col.addView(hint);
    }

    /** 预览图：从 assets 解码的图，缺失时只记日志。 */
    protected ImageView preview(String assetPath, int w, int h) {
        ImageView iv = ui.preview(w, h);
        // Try-with-resources closes the asset stream. A missing asset is logged and leaves the
        // ImageView without a bitmap, and an undecodable stream sets a null bitmap; in both cases
        // the view is still returned.
        try (InputStream in = getAssets().open(assetPath)) {
            iv.setImageBitmap(BitmapFactory.decodeStream(in));
        } catch (Throwable e) {
            Log.w(TAG, "预览图缺失 " + assetPath, e);
        }
        return iv;
    }

    // === 状态点：圆角药丸 + 绿/红小圆点 ===

    /** 动态状态点 Logo：绘制逻辑集中于此处。 */
    protected static final class Dot {
        /**
         * The pill container, holding the circle first and then the label; setDot later changes
         * only the label text and the circle colour.
         */
        LinearLayout box;
        TextView text;
        View circle;
    }

    protected Dot dot(String label) {
        Dot dot = new Dot();
        dot.box = new LinearLayout(this);
        dot.box.setOrientation(LinearLayout.HORIZONTAL);
        dot.box.setGravity(Gravity.CENTER_VERTICAL);
        dot.box.setBackground(ui.rounded(ui.statusChipBg(), 14));
        dot.box.setPadding(ui.dp(10), ui.dp(5), ui.dp(12), ui.dp(5));
        dot.circle = new View(this);
        GradientDrawable d = new GradientDrawable();
        d.setShape(GradientDrawable.OVAL);
        // Neutral starting colour, different from both setDot colours, shown until setDot first
        // runs.
        d.setColor(0xFF9A9A9E);
        dot.circle.setBackground(d);
        dot.box.addView(dot.circle, new LinearLayout.LayoutParams(ui.dp(7), ui.dp(7)));
        dot.text = new TextView(this);
        dot.text.setText(label);
        dot.text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12.5f);
        dot.text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        dot.text.setTextColor(ui.titleColor());
        LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        p.setMarginStart(ui.dp(6));
        dot.box.addView(dot.text, p);
        return dot;
    }

    protected void setDot(Dot dot, String label, boolean ok) {
        if (dot == null) return;
        dot.text.setText(label);
        // 就绪为绿，未就绪为红。
        Drawable bg = dot.circle.getBackground();
        // Recolours only while the background is still the GradientDrawable set by dot(); if it
        // has been replaced, only the label changes.
        if (bg instanceof GradientDrawable) ((GradientDrawable) bg).setColor(
                ok ? 0xFF34C759 : 0xFFFF3B30);
    }

    // === 实时预览 ===

    /** 后台取当前预览位图，取到后贴到 ImageView。 */
    protected void attachLivePreview(ImageView preview, int displayId) {
        // Starts a new thread on each call; a null bitmap leaves whatever the ImageView already
        // shows, such as the asset preview.
        new Thread(() -> {
            Bitmap bmp = LastSet.preview(this, displayId);
            if (bmp == null) return;
            runOnUiThread(() -> preview.setImageBitmap(bmp));
        }, "qihang-preview-" + displayId).start();
    }

    // === 后台任务 ===

    protected void runTask(String title, Callable<String> action) {
        // The start line is appended on the caller's thread before the work begins, so the panel
        // shows the title followed by an ellipsis while the task runs.
        append(title + " …");
        new Thread(() -> {
            String result;
            try {
                // Any Throwable, errors included, becomes the result text, so a failing task still
                // produces a line of the title, "=>", and the exception text.
                result = action.call();
            } catch (Throwable t) {
                result = "异常：" + t;
            }
            String line = title + " => " + result;
            runOnUiThread(() -> {
                // After the activity starts finishing or is destroyed, the result line is dropped
                // entirely, from the system log and diagnostics as well as from the panel.
                if (!isFinishing() && !isDestroyed()) append(line);
            });
        }, "qihang-task").start();
    }

    /**
     * Each line goes to Log, to ModuleDiagLog and to the buffer. The panel is then set to the full
     * buffer through runOnUiThread, which runs at once when the caller is already on the UI
     * thread.
     */
    protected void append(String line) {
        Log.i(TAG, line);
        ModuleDiagLog.record(getApplicationContext(), line);
        log.append(line).append('\n');
        if (status != null) runOnUiThread(() -> status.setText(log.toString()));
    }

    protected void toast(String s) {
        Toast.makeText(this, s, Toast.LENGTH_SHORT).show();
    }

    // === 模式广播 ===

    protected void sendMode(int mode, String desc) {
        Intent intent = new Intent("io.github.talrolix.hyperalive.CMD");
        // The explicit package limits delivery to this app's receivers.
        intent.setPackage(getPackageName());
        intent.putExtra("mode", mode);
        intent.putExtra("animate", true);
        // The state tag is "manual-" plus desc; for example, a desc of "aod" gives "manual-aod".
        intent.putExtra("state", "manual-" + desc);
        sendBroadcast(intent);
        append("手动广播 mode=" + mode + "（" + desc + "）");
    }

    protected void sendReloadPhoto() {
        // Uses the same action as sendMode but carries only reload_photo, with no mode extra and
        // no log line.
        Intent intent = new Intent("io.github.talrolix.hyperalive.CMD");
        intent.setPackage(getPackageName());
        intent.putExtra("reload_photo", true);
        sendBroadcast(intent);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Runs on every resume, including the first one after onCreate.
        refreshStatus();
    }

    /** 自管状态点的页覆写，在每次 onResume 时刷新。 */
    protected void refreshStatus() {
    }

    @Override
    protected void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // requestWindowFeature must come before setContentView, so subclasses have to call
        // super.onCreate before page(...).
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }
}
