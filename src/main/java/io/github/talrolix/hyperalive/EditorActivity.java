/*
 * Editor for a three-scene wallpaper setup: always-on display, lock screen and home screen. It
 * keeps every change as a draft until the user applies it. Clock configs, the display style and
 * the desktop source are held in fields, photos are held in a PhotoDraftStore session named by
 * draftSessionId and protected by a lease, and LivePreviewView renders the current draft. Photo
 * picking and cropping round-trip through onActivityResult and accept only results that carry the
 * current session id. applyScene snapshots the draft and runs executeApplyTransactionCore behind a
 * process-wide in-flight gate, then rotates to a fresh draft session on success.
 */
package io.github.talrolix.hyperalive;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import java.io.File;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/** 壁纸编辑器：息屏 / 锁屏 / 桌面三个场景的预览、编辑与应用。 */
public class EditorActivity extends UiActivity {
    /**
     * Intent extra keys written by intent(...) and read in onCreate and onNewIntent. The scene
     * extra picks the starting tab; the wp extra carries a live wallpaper component string, and
     * its presence alone marks an entry from the library.
     */
    private static final String EXTRA_SCENE = "scene";
    private static final String EXTRA_WP = "wp";
    /**
     * Instance-state keys written in onSaveInstanceState and read back in onCreate, so a recreated
     * activity keeps its draft session, tab and desktop choices; the two clock configs use their
     * own clk_-prefixed keys instead of these.
     */
    private static final String STATE_SCENE = "state_scene";
    private static final String STATE_WP = "state_wp";
    private static final String STATE_FOLLOW_LOCK = "state_follow_lock";
    private static final String STATE_DESKTOP_SOURCE = "state_desktop_source";
    private static final String STATE_FROM_LIBRARY = "state_from_library";
    private static final String STATE_DRAFT_SESSION = "draft_session_id";
    private static final String STATE_PENDING_STYLE = "state_pending_style";
    // 最近一次已提交应用的全局序列号；延时任务只认最新提交，避免旧任务覆盖新应用。
    private static final AtomicLong sCommittedApplySeq = new AtomicLong(0L);
    // 进程内应用门：同一时刻只允许一个应用事务。
    private static final AtomicBoolean APPLY_IN_FLIGHT = new AtomicBoolean(false);

    /**
     * scene is the selected tab index (0 always-on, 1 lock, 2 home; 1 when nothing says
     * otherwise). wallpaper is a "package/class" live wallpaper component, or null when the
     * desktop is photo based.
     */
    private int scene = 1; private String wallpaper;
    private LivePreviewView previewImage;
    private TextView[] tabs; private LinearLayout buttonRow;
    private SharedPreferences prefs; private String draftSessionId;
    /**
     * Request codes come in pairs: each picker code (lock, home, frame) has a matching crop code,
     * and onActivityResult turns a picker result into a crop launch with the paired code.
     */
    private static final int REQ_LOCK = 2001, REQ_HOME = 2002;
    private static final int REQ_CROP_LOCK = 2003, REQ_CROP_HOME = 2004;
    private static final int REQ_FRAME = 2005, REQ_CROP_FRAME = 2006;
    
    // 桌面来源：0 = 动态壁纸，1 = 跟随锁屏，2 = 独立桌面
    private boolean followLock = true;           // 桌面跟随锁屏开关
    /**
     * One of the LastSet kinds. The apply step treats the dynamic kind as a live wallpaper only
     * when wallpaper is non-empty; otherwise it degrades it to follow or photo according to
     * followLock.
     */
    private int desktopSource = LastSet.KIND_FOLLOW; // 桌面来源（默认跟随锁屏）
    /**
     * True when the wallpaper came from the launch intent or onNewIntent; while it is true,
     * background recovery results leave the desktop fields untouched.
     */
    private boolean fromLibrary = false;
    /**
     * Kept so the progress helpers can disable it during an apply and restore it afterwards; it
     * stays null if buildEditor never ran.
     */
    private TextView applyBtn; // 应用按钮（应用期间置灰）
    /**
     * The progress dialog and its message view exist only between showApplyProgressUi and
     * dismissApplyProgressDialogOnly, which nulls both together.
     */
    private AlertDialog applyProgressDialog;
    private TextView applyProgressText;
    
    // 未应用的息屏 / 锁屏时钟配置与息屏视觉样式（-1 表示沿用已保存样式）
    private ClockSettings.Config mPendingAodConfig = null;
    private ClockSettings.Config mPendingLockConfig = null;
    private int mPendingAodVisualStyle = -1;
    private boolean mHasUserEdited = false; // 有未应用的编辑时，后台恢复结果不覆盖草稿状态
    private int mNavInsetBottom = 0; // 导航栏底部安全区（在 root 的 OnApplyWindowInsetsListener 里实时更新）

    /**
     * Callback from the startup recovery scan, which may arrive on any thread, so all work is
     * posted to the UI thread. A result that reports neither changes nor failure is ignored
     * outright. Nothing is touched while an apply is in flight, because the transaction is
     * rewriting the same saved state.
     */
    private final PhotoDraftStore.StartupRecoveryListener mStartupRecoveryListener = result -> {
        if (result == null) return;
        if (result.hasChanges() || !result.ok) {
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || APPLY_IN_FLIGHT.get()) return;
                // 用户尚未编辑时，用恢复后的已保存状态刷新草稿
                if (result.hasChanges() && !mHasUserEdited) {
                    // The style cache is reset before getStyle is read below, so that read does
                    // not come from a value cached before recovery ran.
                    AodStyleSettings.resetCache();
                    mPendingAodConfig = ClockSettings.getAodDirect(EditorActivity.this);
                    mPendingLockConfig = ClockSettings.getLockDirect(EditorActivity.this);
                    mPendingAodVisualStyle = AodStyleSettings.getStyle(EditorActivity.this);
                    // A library entry keeps its chosen wallpaper. Otherwise the desktop fields are
                    // rebuilt from LastSet: the component is used only for the dynamic kind, and
                    // an empty component counts as none.
                    if (!fromLibrary) {
                        desktopSource = LastSet.kind(EditorActivity.this);
                        wallpaper = desktopSource == LastSet.KIND_DYNAMIC
                                ? LastSet.component(EditorActivity.this)
                                : null;
                        if (wallpaper != null && wallpaper.isEmpty()) wallpaper = null;
                        // Same derivation as onCreate: follow is on for both the follow and
                        // dynamic kinds, off for the photo kind.
                        followLock = desktopSource == LastSet.KIND_FOLLOW || desktopSource == LastSet.KIND_DYNAMIC;
                    }
                    // previewImage is null when onCreate fell back to the error screen, so the
                    // refresh is skipped then.
                    if (previewImage != null) {
                        previewImage.setAodStyle(mPendingAodVisualStyle);
                        previewImage.setDynamicComponent(wallpaper);
                        previewImage.setHomeKind(desktopSource);
                        previewImage.reloadPhoto();
                    }
                    append("后台事务恢复完成：" + result.detail);
                }
                // A failed recovery is reported even when the user has edits, since this check is
                // not gated on mHasUserEdited.
                if (!result.ok) {
                    append("✖ 检测到未解决的事务恢复异常：" + result.detail);
                    toast("检测到未解决的事务恢复异常，已保留快照证据");
                }
            });
        }
    };

    /**
     * Builds the launch intent. wp is added only when non-null, so onCreate reads a missing extra
     * as null and does not treat the entry as coming from the library.
     */
    static Intent intent(Context c, int scene) { return intent(c, scene, null); }
    static Intent intent(Context c, int scene, String wp) {
        Intent it = new Intent(c, EditorActivity.class);
        it.putExtra(EXTRA_SCENE, scene);
        if (wp != null) it.putExtra(EXTRA_WP, wp);
        return it;
    }

    /**
     * Asks the draft store whether home_photo.png is usable for the current session; the follow
     * toggle and the style dialog use it to decide whether the independent photo desktop can be
     * chosen.
     */
    private boolean hasEffectiveHomePhoto() {
        return PhotoDraftStore.hasEffective(this, draftSessionId, "home_photo.png");
    }

    /** 构建界面；构建失败时改为显示错误文本。 */
    @Override protected void onCreate(Bundle b) {
        super.onCreate(b);
        try {
            // A saved session id is reused only if it validates; otherwise a new one is created. A
            // recreated activity therefore keeps its drafts, while a fresh start begins with its
            // own session.
            String rawSession = b == null ? null : b.getString(STATE_DRAFT_SESSION);
            draftSessionId = PhotoDraftStore.isValidSessionId(rawSession) ? rawSession : PhotoDraftStore.newSessionId();
            // The activity itself is the lease holder; cancel and onDestroy release with the same
            // holder object.
            PhotoDraftStore.acquireDraftLease(draftSessionId, this);
            // 订阅后台启动恢复的结果，并触发异步恢复扫描
            PhotoDraftStore.addStartupRecoveryListener(mStartupRecoveryListener);
            PhotoDraftStore.triggerStartupRecoveryAsync(this);
            // Stale-session cleanup runs only on a fresh start, not on recreation. It first waits
            // for the startup recovery and receives the current session id. The thread is a
            // daemon, so it does not keep the process alive on its own.
            if (b == null) {
                // 后台清理过期草稿会话，不阻塞编辑器的构建
                final android.content.Context appCtx = getApplicationContext();
                final String sid = draftSessionId;
                final Thread cleanupThread = new Thread(() -> {
                    PhotoDraftStore.awaitStartupRecoveryIfNonMainThread(appCtx);
                    PhotoDraftStore.cleanupStaleSessions(appCtx, sid);
                }, "QihangDraftCleanup");
                cleanupThread.setDaemon(true);
                cleanupThread.start();
            }
            prefs = getSharedPreferences("qihang_editor", MODE_PRIVATE);
            // Pending clock configs start from the saved settings; a restored bundle may replace
            // either one below.
            mPendingAodConfig = ClockSettings.getAodDirect(this);
            mPendingLockConfig = ClockSettings.getLockDirect(this);
            // A restored bundle takes precedence over the intent, so recreation does not re-read
            // the launch extras and lose edits.
            if (b != null) {
                scene = b.getInt(STATE_SCENE, 1);
                wallpaper = b.getString(STATE_WP);
                followLock = b.getBoolean(STATE_FOLLOW_LOCK, true);
                desktopSource = b.getInt(STATE_DESKTOP_SOURCE, LastSet.KIND_FOLLOW);
                fromLibrary = b.getBoolean(STATE_FROM_LIBRARY, false);
                // When the key is missing, the saved style is used as the default.
                mPendingAodVisualStyle = b.getInt(STATE_PENDING_STYLE, AodStyleSettings.getStyle(this));
                ClockSettings.Config savedAod = readClockBundle(b, "aod");
                if (savedAod != null) mPendingAodConfig = savedAod;
                ClockSettings.Config savedLock = readClockBundle(b, "lock");
                if (savedLock != null) mPendingLockConfig = savedLock;
            } else {
                // Fresh start: a wp extra marks a library entry and forces the dynamic kind;
                // otherwise the desktop kind comes from LastSet.
                scene = getIntent().getIntExtra(EXTRA_SCENE, 1);
                wallpaper = getIntent().getStringExtra(EXTRA_WP);
                mPendingAodVisualStyle = AodStyleSettings.getStyle(this); // 默认加载当前已保存样式
                // 从壁纸库进入时桌面来源为动态壁纸，否则与底层 LastSet 一致
                fromLibrary = wallpaper != null;
                desktopSource = fromLibrary ? LastSet.KIND_DYNAMIC : LastSet.kind(this);
                // 若 desktopSource 为动态但 wallpaper 未通过 Intent 设置，从 LastSet 加载
                if (desktopSource == LastSet.KIND_DYNAMIC && wallpaper == null) {
                    String lastComponent = LastSet.component(this);
                    // An empty stored component leaves wallpaper null; the apply step then treats
                    // the dynamic kind without a component as follow or photo.
                    if (!lastComponent.isEmpty()) wallpaper = lastComponent;
                }
                followLock = desktopSource == LastSet.KIND_FOLLOW ||
                        desktopSource == LastSet.KIND_DYNAMIC;
            }
            // buildEditor ends by calling selectScene, so every field above must be set before
            // this call.
            buildEditor();
            
            // 留光样式下若还没有相框草稿，后台按默认裁切补齐一份
            if (mPendingAodVisualStyle == AodStyleSettings.STYLE_LEAVE_LIGHT && !PhotoDraftStore.hasEffective(this, draftSessionId, "frame_photo.png")) {
                // The captured session id lets the UI callback drop the result if the session
                // rotated before the thread finished, for example after a successful apply.
                final String sidSync = draftSessionId;
                new Thread(() -> {
                    boolean ok = PhotoDraftStore.syncFrameToLockDraftWithDefaultCrop(this, sidSync);
                    if (ok) {
                        runOnUiThread(() -> {
                            if (!isFinishing() && !isDestroyed() && previewImage != null && sidSync.equals(draftSessionId)) {
                                previewImage.reloadPhoto();
                            }
                        });
                    }
                }, "SyncFramePhotoOnInit").start();
            }
        } catch (Throwable t) {
            // Any failure during setup, including inside buildEditor, replaces the screen with the
            // error text. onResume and onPause check previewImage for null because of this case.
            android.util.Log.e("QihangAod", "编辑器构建失败", t);
            TextView err = new TextView(this);
            err.setText("界面构建失败：\n" + t);
            err.setPadding(40,120,40,40); setContentView(err);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out);
        // The session id is saved only when valid, matching the validation on restore.
        // writeClockBundle skips null configs, so after cancel or back has cleared them, a
        // recreated activity reloads them from settings.
        if (PhotoDraftStore.isValidSessionId(draftSessionId)) out.putString(STATE_DRAFT_SESSION, draftSessionId);
        out.putInt(STATE_SCENE, scene);
        out.putString(STATE_WP, wallpaper);
        out.putBoolean(STATE_FOLLOW_LOCK, followLock);
        out.putInt(STATE_DESKTOP_SOURCE, desktopSource);
        out.putBoolean(STATE_FROM_LIBRARY, fromLibrary);
        out.putInt(STATE_PENDING_STYLE, mPendingAodVisualStyle);
        writeClockBundle(out, "aod", mPendingAodConfig);
        writeClockBundle(out, "lock", mPendingLockConfig);
    }

    /**
     * Each field is stored under "clk_<prefix>_<field>"; the always-on style, for example, goes
     * under clk_aod_st. A null config writes nothing.
     */
    private static void writeClockBundle(Bundle out, String prefix, ClockSettings.Config c) {
        if (out == null || c == null) return;
        out.putBoolean("clk_" + prefix + "_on", c.enabled);
        out.putInt("clk_" + prefix + "_st", c.style);
        out.putInt("clk_" + prefix + "_cl", c.color);
        out.putFloat("clk_" + prefix + "_sc", c.scale);
        out.putInt("clk_" + prefix + "_wt", c.weight);
        out.putInt("clk_" + prefix + "_oy", c.offsetY);
        out.putBoolean("clk_" + prefix + "_ln", c.showLunar);
    }

    private static ClockSettings.Config readClockBundle(Bundle b, String prefix) {
        // The presence of the style key decides whether a config was saved at all. Without it null
        // is returned and the caller keeps the config read from settings; individual missing
        // fields fall back to the defaults given here.
        if (b == null || !b.containsKey("clk_" + prefix + "_st")) return null;
        ClockSettings.Config c = new ClockSettings.Config();
        c.enabled = b.getBoolean("clk_" + prefix + "_on", false);
        c.style = b.getInt("clk_" + prefix + "_st", 0);
        c.color = b.getInt("clk_" + prefix + "_cl", android.graphics.Color.WHITE);
        c.scale = b.getFloat("clk_" + prefix + "_sc", 1.0f);
        c.weight = b.getInt("clk_" + prefix + "_wt", 500);
        c.offsetY = b.getInt("clk_" + prefix + "_oy", 0);
        c.showLunar = b.getBoolean("clk_" + prefix + "_ln", false);
        return c;
    }

    /**
     * A reused activity takes the new intent. A wp extra switches the draft to that live wallpaper
     * with follow on. The tab is re-selected only when the UI exists and either the scene or the
     * wallpaper changed; a missing scene extra keeps the current scene.
     */
    @Override protected void onNewIntent(Intent intent) { super.onNewIntent(intent); setIntent(intent);
        int s = intent.getIntExtra(EXTRA_SCENE, scene); String wp = intent.getStringExtra(EXTRA_WP);
        if (wp != null) { wallpaper = wp; fromLibrary = true; desktopSource = LastSet.KIND_DYNAMIC; followLock = true; }
        if (tabs != null && (s != scene || wp != null)) selectScene(s); }

    /** 状态栏高度（像素）。无则退 28dp。 */
    private int statusBarHeight() {
        try {
            // Looks up the platform dimension by name; an id of 0 or any exception falls through
            // to the 28dp fallback.
            int id = getResources().getIdentifier("status_bar_height", "dimen", "android");
            if (id != 0) return getResources().getDimensionPixelSize(id);
        } catch (Throwable ignored) { }
        return ui.dp(28);
    }

    /**
     * Back drops the pending clock and style edits before finishing. The lease is not touched
     * here; onDestroy releases it once the activity is finishing.
     */
    @Override public void onBackPressed() {
        // 退出时清空未应用的临时配置
        mPendingAodConfig = null;
        mPendingLockConfig = null;
        mPendingAodVisualStyle = -1;
        super.onBackPressed();
    }

    private void buildEditor() {
        // ui must exist first, because every size below goes through ui.dp. The screen is built
        // entirely in code: a full-screen preview, a top bar, a floating tab segment and a
        // scene-dependent button row.
        ui = MiSettingsUi.create(this);

        // 沉浸式：透明状态栏与导航栏，内容延伸到系统栏后面
        Window w = getWindow();
        if (w != null) {
            w.getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
            w.setStatusBarColor(Color.TRANSPARENT);
            w.setNavigationBarColor(Color.TRANSPARENT);
        }

        // FrameLayout stacks children in add order, so the preview added first sits beneath the
        // bars and buttons; -1 is MATCH_PARENT.
        FrameLayout root = new FrameLayout(this); root.setBackgroundColor(Color.BLACK);
        previewImage = new LivePreviewView(this, scene);
        previewImage.setDraftSessionId(draftSessionId);
        root.addView(previewImage, new FrameLayout.LayoutParams(-1, -1));

        // ---- 顶栏：取消 / 应用 ----
        LinearLayout topBar = new LinearLayout(this);
        topBar.setOrientation(LinearLayout.HORIZONTAL); topBar.setGravity(Gravity.CENTER_VERTICAL);
        // The top padding includes the status bar height because the layout extends behind the
        // status bar.
        topBar.setPadding(ui.dp(20), statusBarHeight() + ui.dp(14), ui.dp(20), ui.dp(10));
        TextView cancelBtn = pillButton("取消", 0xCC3A3A3C, 0xFFFFFFFF);
        TextView applyBtnTV = pillButton("应用", ui.accentBlue(), 0xFFFFFFFF);
        applyBtn = applyBtnTV;
        cancelBtn.setOnClickListener(v -> { append("取消"); 
            // 退出时丢弃未提交的草稿数据
            mPendingAodConfig = null; mPendingLockConfig = null; mPendingAodVisualStyle = -1;
            // The session lease is released, and its drafts discarded if the store finds the
            // session idle, before the activity finishes.
            PhotoDraftStore.releaseDraftLeaseAndDiscardIfIdle(this, draftSessionId, this);
            finish(); });
        applyBtnTV.setOnClickListener(v -> applyScene());
        topBar.addView(cancelBtn, new LinearLayout.LayoutParams(ui.dp(74), ui.dp(36)));
        // A zero-width view with weight 1 takes the spare width and pushes the apply button to the
        // right edge.
        topBar.addView(new View(this), new LinearLayout.LayoutParams(0, 1, 1f));
        topBar.addView(applyBtnTV, new LinearLayout.LayoutParams(ui.dp(74), ui.dp(36)));
        root.addView(topBar, new FrameLayout.LayoutParams(-1, -2, Gravity.TOP));

        // ---- 底部场景分段：息屏 / 锁屏 / 桌面（居中浮动胶囊） ----
        LinearLayout seg = new LinearLayout(this);
        seg.setOrientation(LinearLayout.HORIZONTAL);
        seg.setBackground(ui.roundedBorder(0xCC242426, 0x15FFFFFF, 0.5f, 24));
        seg.setClipToOutline(true);
        // Tabs are indexed by scene number, so tab i selects scene i.
        tabs = new TextView[3];
        String[] names = {"息屏","锁屏","桌面"};
        for (int i = 0; i < 3; i++) {
            final int sc = i; TextView tv = new TextView(this); tv.setText(names[i]);
            tv.setGravity(Gravity.CENTER); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
            tv.setClickable(true); tv.setOnClickListener(v -> selectScene(sc));
            tabs[i] = tv; seg.addView(tv, new LinearLayout.LayoutParams(0, -1, 1f));
        }
        FrameLayout.LayoutParams segLp = new FrameLayout.LayoutParams(ui.dp(232), ui.dp(48), Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        // Base bottom margins are 122dp for the segment and 18dp for the button row. The insets
        // listener adds the navigation bar inset to each; a 48px inset, for example, puts the
        // segment at 122dp + 48px.
        int segBottomBase = ui.dp(122);
        segLp.bottomMargin = segBottomBase;
        root.addView(seg, segLp);

        // ---- 底部操作行（圆按钮 + 标签） ----
        buttonRow = new LinearLayout(this); buttonRow.setOrientation(LinearLayout.HORIZONTAL); buttonRow.setGravity(Gravity.CENTER);
        buttonRow.setPadding(0, ui.dp(6), 0, ui.dp(6));
        int rowBottomBase = ui.dp(18);
        FrameLayout.LayoutParams rowLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        rowLp.bottomMargin = rowBottomBase;
        root.addView(buttonRow, rowLp);

        // 安全区适配：按导航栏高度上移底部分段与操作行，避免被遮挡
        root.setOnApplyWindowInsetsListener((v, insets) -> {
            int navBottom = getNavigationBarInsetBottom(v, insets);
            // The inset is also stored in mNavInsetBottom so the bottom-sheet dialogs can pad for
            // it before their own insets pass arrives.
            mNavInsetBottom = navBottom;
            segLp.bottomMargin = segBottomBase + navBottom;
            seg.setLayoutParams(segLp);
            rowLp.bottomMargin = rowBottomBase + navBottom;
            buttonRow.setLayoutParams(rowLp);
            return insets;
        });

        setContentView(root);

        // selectScene needs tabs, previewImage and buttonRow, all of which are created above.
        selectScene(scene);
        append("进入场景=" + scene);
    }
    // 场景：0 = 息屏，1 = 锁屏，2 = 桌面
    private static String sceneName(int s) { return s == 0 ? "息屏" : (s == 2 ? "桌面" : "锁屏"); }

    /**
     * Single refresh point after a draft change: it restyles the tabs, pushes the current draft
     * fields into the preview and rebuilds the bottom buttons. Many handlers mutate fields and
     * then call this instead of updating the preview piecemeal, so anything the preview shows must
     * be set here.
     */
    private void selectScene(int sc) {
        scene = sc;
        for (int i = 0; i < 3; i++) {
            boolean sel = i == sc;
            tabs[i].setTextColor(sel ? 0xFFFFFFFF : 0xFF8E8E93);
            tabs[i].setTypeface(Typeface.create("sans-serif-medium", sel ? Typeface.BOLD : Typeface.NORMAL));
            if (sel) tabs[i].setBackground(ui.pillButtonDrawable(0xFF3A3A3E, ui.rippleColor(), 22f));
            else tabs[i].setBackground(ui.itemRipple(22f));
        }
        previewImage.setDynamicComponent(wallpaper);
        previewImage.setHomeKind(desktopSource);
        // -1 means no pending style, so the saved style is shown.
        int styleToUse = mPendingAodVisualStyle != -1 ? mPendingAodVisualStyle : AodStyleSettings.getStyle(this);
        previewImage.setAodStyle(styleToUse);
        previewImage.setScene(scene);
        
        // 加载场景对应的时钟配置应用到预览视图中
        if (scene == 0 && mPendingAodConfig != null) {
            previewImage.applyAodClockConfig(mPendingAodConfig);
        } else if (scene == 1 && mPendingLockConfig != null) {
            previewImage.applyAodClockConfig(mPendingLockConfig);
        }
        
        buildButtons(sc);
    }

    private void buildButtons(int sc) {
        // view() appends to buttonRow, so the row must be cleared first or buttons would pile up
        // on every scene switch.
        buttonRow.removeAllViews();
        if (sc == 0) {
            // In the always-on scene the middle buttons depend on the effective style: leave-light
            // edits the frame photo and its crop, while the other styles pick the lock photo.
            int styleToUse = mPendingAodVisualStyle != -1 ? mPendingAodVisualStyle : AodStyleSettings.getStyle(this);
            // 息屏场景：息屏样式 / (相框/壁纸) / 时间样式
            view("息屏样式", new String[]{"ic_aod", "ambient_display_with_wallpaper"}, 0xFF7EB6FF, v -> showAodStyleDialog());
            if (styleToUse == AodStyleSettings.STYLE_LEAVE_LIGHT) {
                view("相框照片", new String[]{"ic_homepage_wallpaper", "ic_settings_wallpaper_filled"}, 0xFFFFFFFF, v -> pick("frame_photo.png"));
                view("调整取景", new String[]{"@self:ic_crop", "ic_crop"}, 0xFF7EB6FF, v -> cropExistingPhoto("frame_photo.png"));
            } else {
                view("壁纸", new String[]{"ic_homepage_wallpaper", "ic_settings_wallpaper_filled"}, 0xFFFFFFFF, v -> pick("lock_photo.png"));
            }
            view("时间样式", new String[]{"ic_clock", "ic_settings_date_time", "ic_time"}, 0xFF7EB6FF, v -> showClockStyleDialog(0));
        } else if (sc == 1) {
            // 锁屏场景：时间样式 / 壁纸
            view("时间样式", new String[]{"ic_clock", "ic_settings_date_time", "ic_time"}, 0xFF7EB6FF, v -> showClockStyleDialog(1));
            view("壁纸", new String[]{"ic_homepage_wallpaper", "ic_settings_wallpaper_filled"}, 0xFFFFFFFF, v -> pick("lock_photo.png"));
        } else {
            // 桌面场景：跟随锁屏 / 壁纸
            LinearLayout followBtn = view("跟随锁屏", new String[]{"ic_lock", "flip_lock_screen_icon"}, 0xFF7EB6FF,
                    v -> { mHasUserEdited = true; followLock = !followLock;
                        // 关闭跟随时仅在已有桌面照片时切到独立桌面，否则来源不变
                        if (followLock) desktopSource = wallpaper != null ? LastSet.KIND_DYNAMIC : LastSet.KIND_FOLLOW;
                        else if (hasEffectiveHomePhoto()) desktopSource = LastSet.KIND_PHOTO;
                        append("桌面跟随锁屏(草稿) = " + followLock + "（来源=" + desktopSource + "）");
                        previewImage.setDynamicComponent(wallpaper);
                        previewImage.setHomeKind(desktopSource);
                        previewImage.reloadPhoto();
                        selectScene(2);
                    });
            // The ring relies on view() placing the icon FrameLayout as the box's first child.
            if (followLock) {
                GradientDrawable active = ui.rounded(0x00000000, 30);
                active.setStroke(ui.dp(2), ui.accentBlue());
                ((FrameLayout) followBtn.getChildAt(0)).setBackground(active);
            }
            // In the home scene the wallpaper button fills home_photo.png, while the other scenes
            // pick the lock photo.
            view("壁纸", new String[]{"ic_homepage_wallpaper", "ic_settings_wallpaper_filled"}, 0xFFFFFFFF, v -> pick("home_photo.png"));
        }
    }

    
    private void pick(String photoType) { // 路由进相册
        // The slot name picks the request code: frame, lock, or home for anything else.
        // onActivityResult later maps the code back to the same slot.
        int requestCode = "frame_photo.png".equals(photoType) ? REQ_FRAME : ("lock_photo.png".equals(photoType) ? REQ_LOCK : REQ_HOME);
        append("打开相册（" + (requestCode==REQ_FRAME ? "相框" : requestCode==REQ_LOCK ? "锁屏" : "桌面") + "）");
        try {
            Intent pickIntent = PhotoStore.pickerIntent();
            // The picker is first pinned to a detected gallery package; when none is found, a
            // fixed default package is tried.
            String pkg = galleryPackage(pickIntent); if (pkg == null) pkg = "com.miui.gallery";
            try {
                Intent it = new Intent(pickIntent); it.setPackage(pkg); append("相册应用=" + pkg);
                // startActivityForResult throws when the pinned package cannot handle the intent;
                // the inner catch then falls through to the unpinned picker.
                startActivityForResult(it, requestCode);
                return;
            } catch (Throwable e) {
                android.util.Log.w("QihangAod", "直达 " + pkg + " 失败，退回选择器", e);
            }
            startActivityForResult(pickIntent, requestCode); // 直达失败时用系统选择器
        } catch (Throwable ignored) { // 最后兜底：文档选择器
            android.util.Log.w("QihangAod", "ACTION_PICK 不可用，退化 OPEN_DOCUMENT", ignored);
            Intent doc = new Intent(Intent.ACTION_OPEN_DOCUMENT); doc.addCategory(Intent.CATEGORY_OPENABLE); doc.setType("image/*");
            try { startActivityForResult(doc, requestCode); } catch (Throwable e) { toast("没有可用的相册"); }
        }
    }

    private String galleryPackage(Intent pick) { // 优先直开本机常见相册
        // The outer loop runs over the known list, so list order sets the priority whatever order
        // the resolver returns. If none match, the first resolved package whose lower-cased name
        // contains "gallery" wins. Null is returned when nothing fits or the query throws.
        String[] known = {"com.miui.gallery", "com.google.android.apps.photos", "com.android.gallery3d", "org.codeaurora.gallery", "com.coloros.gallery3d"};
        try {
            List<ResolveInfo> list = getPackageManager().queryIntentActivities(pick, 0);
            for (String k : known) for (ResolveInfo ri : list) if (k.equals(ri.activityInfo == null ? null : ri.activityInfo.packageName)) return ri.activityInfo.packageName;
            for (ResolveInfo ri : list) { String p = ri.activityInfo == null ? null : ri.activityInfo.packageName; if (p != null && p.toLowerCase(Locale.ROOT).contains("gallery")) return p; }
        } catch (Throwable e) { android.util.Log.w("QihangAod", "找相册失败", e); }
        return null;
    }

    /**
     * Handles two families of results. Crop results finalize a draft slot and update the desktop
     * fields. Picker results stage the chosen image into the draft session and then open the crop
     * screen.
     */
    @Override protected void onActivityResult(int req, int res, Intent data) {
        super.onActivityResult(req, res, data);
        if (req == REQ_CROP_FRAME || req == REQ_CROP_LOCK || req == REQ_CROP_HOME) {
            // A cancelled crop leaves the slot as it was.
            if (res != RESULT_OK) { append("裁切已取消（保持不动）"); return; }
            boolean isFrame = (req == REQ_CROP_FRAME), isLock = (req == REQ_CROP_LOCK);
            String photoName = isFrame ? "frame_photo.png" : (isLock ? "lock_photo.png" : "home_photo.png");
            // The crop screen returns the session it wrote to. Results for another session, such
            // as one retired by a successful apply, are dropped so they cannot change the new
            // draft.
            String resultSession = data == null ? null : data.getStringExtra("draft_session");
            if (!PhotoDraftStore.isValidSessionId(resultSession) || !resultSession.equals(draftSessionId)) { append("忽略失效的裁切草稿结果"); return; }
            if (isFrame) {
                mHasUserEdited = true;
                previewImage.reloadPhoto(); selectScene(0); previewImage.startScene();
            } else if (isLock) {
                // A new lock photo drops any live wallpaper choice, and a dynamic desktop falls
                // back to follow so the desktop shows the lock photo.
                mHasUserEdited = true; wallpaper = null; fromLibrary = false;
                if (desktopSource == LastSet.KIND_DYNAMIC) { desktopSource = LastSet.KIND_FOLLOW; followLock = true; }
                // 留光样式下，锁屏照片裁切完成后后台按默认裁切同步一份到相框草稿
                int styleToUse = mPendingAodVisualStyle != -1 ? mPendingAodVisualStyle : AodStyleSettings.getStyle(this);
                if (styleToUse == AodStyleSettings.STYLE_LEAVE_LIGHT) {
                    final String sidSync = draftSessionId;
                    new Thread(() -> {
                        PhotoDraftStore.syncFrameToLockDraftWithDefaultCrop(this, sidSync);
                        runOnUiThread(() -> { if (!isFinishing() && !isDestroyed() && sidSync.equals(draftSessionId)) previewImage.reloadPhoto(); });
                    }, "SyncFramePhotoDraft").start();
                }
                previewImage.setDynamicComponent(wallpaper); previewImage.setHomeKind(desktopSource);
                // If the crop started from the always-on tab it stays there; any other tab
                // switches to lock.
                previewImage.reloadPhoto(); selectScene(scene != 0 ? 1 : 0); previewImage.startScene();
            } else {
                // A new home photo makes the desktop independent: follow off, photo kind.
                mHasUserEdited = true; wallpaper = null; fromLibrary = false; followLock = false; desktopSource = LastSet.KIND_PHOTO;
                previewImage.setDynamicComponent(wallpaper); previewImage.setHomeKind(desktopSource);
                previewImage.reloadPhoto(); selectScene(2); previewImage.startScene();
            }
            // 只读取草稿照片尺寸写入日志
            BitmapFactory.Options o = new BitmapFactory.Options(); o.inJustDecodeBounds = true;
            // With inJustDecodeBounds only the image header is read; any failure is ignored
            // because the size is used for logging only.
            try {
                File f = PhotoDraftStore.slotFile(this, draftSessionId, photoName);
                if (f.isFile()) { BitmapFactory.decodeFile(f.getAbsolutePath(), o); if (o.outWidth > 0 && o.outHeight > 0) append("裁切完成(草稿)：" + photoName + " " + o.outWidth + "x" + o.outHeight); }
            } catch (Throwable ignored) { }
            return;
        }
        if (req == REQ_FRAME || req == REQ_LOCK || req == REQ_HOME) {
            Uri u = data == null ? null : data.getData();
            // Some pickers return the image only in ClipData, so its first item is used when
            // getData is null.
            if (u == null && data != null && data.getClipData() != null && data.getClipData().getItemCount() > 0) u = data.getClipData().getItemAt(0).getUri();
            // A non-OK result or a missing URI counts as a cancel and changes nothing.
            if (res != RESULT_OK || u == null) { append("相册取消（没选照片）"); return; }
            String photoName = (req==REQ_FRAME) ? "frame_photo.png" : (req==REQ_LOCK ? "lock_photo.png" : "home_photo.png");
            int cropReq = (req==REQ_FRAME) ? REQ_CROP_FRAME : (req==REQ_LOCK ? REQ_CROP_LOCK : REQ_CROP_HOME);
            boolean isFrame = (req==REQ_FRAME);
            final android.net.Uri pickedUri = u;
            final String sessionId = this.draftSessionId;
            // Staging runs inside runTask and the crop launch is posted back to the UI thread. If
            // the activity is going away or the session rotated meanwhile, the staged file is
            // deleted instead of used. This path passes true as the crop intent's last argument;
            // cropExistingPhoto passes false.
            runTask("读取照片并进入裁切 " + photoName, () -> {
                java.io.File inFile = PhotoDraftStore.stageFromUri(this, sessionId, pickedUri, photoName);
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed() || !sessionId.equals(draftSessionId)) {
                        inFile.delete();
                        return;
                    }
                    Intent it = PhotoCropActivity.intent(this, inFile.getName(), photoName, isFrame, sessionId, true);
                    startActivityForResult(it, cropReq);
                });
                // The staged file name is the task's result value.
                return inFile.getName();
            });
        } 
    }

    private void cropExistingPhoto(String photoName) { // 对已有照片重新取景裁切
        // Reopens the crop screen for a slot that already holds a photo. stageExistingOrFallback
        // may return null, which ends in a toast; a staged file that is no longer wanted is
        // deleted.
        boolean isFrame = "frame_photo.png".equals(photoName);
        boolean isLock = "lock_photo.png".equals(photoName);
        int cropReq = isFrame ? REQ_CROP_FRAME : (isLock ? REQ_CROP_LOCK : REQ_CROP_HOME);
        final String sessionId = this.draftSessionId;
        runTask("读取照片并进入裁切 " + photoName, () -> {
            File inFile = PhotoDraftStore.stageExistingOrFallback(this, sessionId, photoName);
            runOnUiThread(() -> {
                if (isFinishing() || isDestroyed() || !sessionId.equals(draftSessionId)) {
                    if (inFile != null) inFile.delete();
                    return;
                }
                if (inFile == null) {
                    toast("未能准备好相片");
                    return;
                }
                Intent it = PhotoCropActivity.intent(this, inFile.getName(), photoName, isFrame, sessionId, false);
                startActivityForResult(it, cropReq);
            });
            return inFile != null ? inFile.getName() : null;
        });
    }

    @Override protected void onResume() { 
        super.onResume(); 
        if (previewImage != null) {
            // The effective style is pushed again before the preview restarts; onPause stops the
            // preview scene.
            int style = mPendingAodVisualStyle != -1 ? mPendingAodVisualStyle : AodStyleSettings.getStyle(this);
            previewImage.setAodStyle(style);
            previewImage.startScene(); 
        }
    }
    @Override protected void onPause() { if (previewImage != null) previewImage.stopScene(); super.onPause(); }

    /** 系统动画开关：动画被关闭或动画时长缩放为 0 时回退为无动画。 */
    private boolean isAnimationEnabled() {
        try {
            // Either check failing means no animation; a duration scale of 0 fails the > 0 test.
            // If reading the setting throws, animations are treated as enabled.
            if (!android.animation.ValueAnimator.areAnimatorsEnabled()) return false;
            if (!(android.provider.Settings.Global.getFloat(getContentResolver(),
                    android.provider.Settings.Global.ANIMATOR_DURATION_SCALE, 1.0f) > 0)) return false;
        } catch (Throwable ignored) { }
        return true;
    }

    /**
     * Opens the clock dialog for the current scene.
     */
    private void showClockStyleDialog() { showClockStyleDialog(scene); }

    private void showClockStyleDialog(int targetScene) {
        // The pending configs are created lazily here because cancel and back set them to null.
        if (mPendingAodConfig == null) mPendingAodConfig = ClockSettings.getAodDirect(this);
        if (mPendingLockConfig == null) mPendingLockConfig = ClockSettings.getLockDirect(this);
        
        // cfg is the same object held in the pending field, not a copy. Every control below
        // mutates it in place and pushes it to the preview, so edits become part of the draft at
        // once, survive closing the sheet, and reach settings only through applyScene. Scene 0
        // edits the always-on config; any other value edits the lock config.
        ClockSettings.Config cfg = (targetScene == 0) ? mPendingAodConfig : mPendingLockConfig;
        
        // Called before the style cards request typefaces below.
        FlymeClockView.ensureTypeface(this);

        // A one-element holder lets lambdas created before the controller exists reach it; while
        // it is still null they fall back to a plain dismiss.
        BottomSheetController[] ctrlHolder = new BottomSheetController[1];
        // The dialog's back press is routed to the animated exit.
        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            public void onBackPressed() {
                if (ctrlHolder[0] != null) ctrlHolder[0].dismissWithAnimation();
                else super.onBackPressed();
            }
        };
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        // 1. 弹窗根布局（半透明蒙层，点击关闭）
        FrameLayout rootMask = new FrameLayout(this);
        // Alpha 0x75 is 117, the value the controller animates the mask to.
        rootMask.setBackgroundColor(0x75000000);
        // Taps on the mask close the sheet. The sheet is clickable, so taps on it are consumed and
        // do not reach the mask.
        rootMask.setOnClickListener(v -> {
            if (ctrlHolder[0] != null) ctrlHolder[0].dismissWithAnimation();
            else dialog.dismiss();
        });

        // 2. 贴底的面板容器
        LinearLayout sheet = new LinearLayout(this);
        sheet.setOrientation(LinearLayout.VERTICAL);
        sheet.setBackground(ui.rounded(0xFF1E1E22, 24));
        int basePadBottom = ui.dp(14);
        // The activity's last known inset is reused; when none has arrived yet, it is computed
        // from the decor view.
        int initNav = mNavInsetBottom > 0 ? mNavInsetBottom : getNavigationBarInsetBottom(getWindow().getDecorView(), null);
        sheet.setPadding(ui.dp(18), ui.dp(12), ui.dp(18), basePadBottom + initNav);
        sheet.setClickable(true);
        // 底部按导航栏高度留出内边距
        rootMask.setOnApplyWindowInsetsListener((v, insets) -> {
            int animatedNav = getNavigationBarInsetBottom(v, insets);
            sheet.setPadding(ui.dp(18), ui.dp(12), ui.dp(18), basePadBottom + animatedNav);
            return insets;
        });
        FrameLayout.LayoutParams sheetLp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        rootMask.addView(sheet, sheetLp);

        // 3. 拖动手柄 (Indicator)
        View handle = new View(this);
        handle.setBackground(ui.rounded(0x35FFFFFF, 2));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(ui.dp(36), ui.dp(4));
        hlp.gravity = Gravity.CENTER_HORIZONTAL;
        hlp.bottomMargin = ui.dp(10);
        sheet.addView(handle, hlp);

        // 4. 标题栏 (包含 "恢复默认" 与 "完成" 按钮)
        LinearLayout titleLayout = new LinearLayout(this);
        titleLayout.setOrientation(LinearLayout.HORIZONTAL);
        titleLayout.setGravity(Gravity.CENTER_VERTICAL);

        LinearLayout titleLeft = new LinearLayout(this);
        titleLeft.setOrientation(LinearLayout.VERTICAL);
        TextView title = new TextView(this); title.setText(targetScene  == 0 ? "熄屏时间样式" : "锁屏时间样式");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16.5f); title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        titleLeft.addView(title);

        TextView subtitle = new TextView(this); subtitle.setText((targetScene  == 0 ? "魅族 Flyme 熄屏个性化 · 独立配置" : "魅族 Flyme 锁屏个性化 · 独立配置") );
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f); subtitle.setTextColor(0xFF8E8E93);
        titleLeft.addView(subtitle);
        titleLayout.addView(titleLeft, new LinearLayout.LayoutParams(0, -2, 1f));

        TextView btnReset = new TextView(this); btnReset.setText("恢复默认");
        btnReset.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); btnReset.setTextColor(ui.accentBlue());
        btnReset.setPadding(ui.dp(6), ui.dp(4), ui.dp(10), ui.dp(4));
        btnReset.setClickable(true); titleLayout.addView(btnReset);

        TextView btnDone = pillButton("完成", ui.accentBlue(), Color.WHITE);
        btnDone.setOnClickListener(v -> {
            if (ctrlHolder[0] != null) ctrlHolder[0].dismissWithAnimation();
            else dialog.dismiss();
        });
        titleLayout.addView(btnDone, new LinearLayout.LayoutParams(ui.dp(62), ui.dp(32)));
        sheet.addView(titleLayout);

        // 5. 滚动内容区
        ScrollView scrollView = new ScrollView(this);
        scrollView.setVerticalScrollBarEnabled(false);
        LinearLayout contentBox = new LinearLayout(this);
        contentBox.setOrientation(LinearLayout.VERTICAL);
        contentBox.setPadding(0, ui.dp(12), 0, 0);

        // --- A. 独立开关控制卡片 ---
        LinearLayout ctrlCard = new LinearLayout(this);
        ctrlCard.setOrientation(LinearLayout.HORIZONTAL); ctrlCard.setGravity(Gravity.CENTER_VERTICAL);
        ctrlCard.setBackground(ui.rounded(0xFF28282C, 16));
        ctrlCard.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(12));
        LinearLayout.LayoutParams ctrlLp = new LinearLayout.LayoutParams(-1, -2); ctrlLp.bottomMargin = ui.dp(14);

        LinearLayout ctrlLeft = new LinearLayout(this);
        ctrlLeft.setOrientation(LinearLayout.VERTICAL);
        TextView ctrlTitle = new TextView(this); ctrlTitle.setText("启用魅族时间样式");
        ctrlTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f); ctrlTitle.setTextColor(Color.WHITE);
        ctrlTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        ctrlLeft.addView(ctrlTitle);

        TextView ctrlHint = new TextView(this); ctrlHint.setText("开启应用魅族个性化时钟，关闭则显示系统原生时钟");
        ctrlHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f); ctrlHint.setTextColor(0xFF8E8E93);
        ctrlLeft.addView(ctrlHint);
        ctrlCard.addView(ctrlLeft, new LinearLayout.LayoutParams(0, -2, 1f));

        final Switch masterSwitch = new Switch(this);
        // The switch and the panel opacity start from cfg. The style panels stay editable while
        // the clock is disabled, only dimmed to 0.4.
        masterSwitch.setChecked(cfg.enabled);
        ui.styleSwitch(masterSwitch);
        ctrlCard.addView(masterSwitch, new LinearLayout.LayoutParams(-2, -2));
        contentBox.addView(ctrlCard, ctrlLp);

        // --- B. 样式调节容器（关闭时半透明） ---
        final LinearLayout stylePanels = new LinearLayout(this);
        stylePanels.setOrientation(LinearLayout.VERTICAL);
        if (!cfg.enabled) { stylePanels.setAlpha(0.4f); }

        masterSwitch.setOnCheckedChangeListener((btn, isChecked) -> {
            cfg.enabled = isChecked;
            stylePanels.setAlpha(isChecked ? 1.0f : 0.4f);
            // 暂存内存并实时预览
            previewImage.applyAodClockConfig(cfg);
        });

        // --- C. 五种时钟风格选择面板 (横向滚动) ---
        TextView styleLabel = new TextView(this); styleLabel.setText("样式选择");
        styleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); styleLabel.setTextColor(0xFFE5E5EA);
        styleLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        stylePanels.addView(styleLabel);

        HorizontalScrollView styleScroll = new HorizontalScrollView(this);
        styleScroll.setHorizontalScrollBarEnabled(false);
        LinearLayout styleRow = new LinearLayout(this);
        styleRow.setOrientation(LinearLayout.HORIZONTAL);
        styleRow.setPadding(0, ui.dp(8), 0, ui.dp(12));

        final FrameLayout[] styleCards = new FrameLayout[5];
        final String[] sName = {"灵动双行", "灵动单行", "纵向拉伸", "极简现代", "典雅衬线"};
        final String[] sFont = {"SFPRO 半窄", "SFPRO 单行", "SixCaps 拉伸", "FlymeVF", "DMSerif 衬线"};

        // Five cards whose index is the value stored in cfg.style. Each sample uses that style's
        // typeface at the current weight: style 1 shows a single-line sample and style 2 a taller
        // one. Card typefaces are set only here, when the sheet is built.
        for (int i = 0; i < 5; i++) {
            final int index = i;
            FrameLayout card = new FrameLayout(this); card.setClickable(true);
            LinearLayout inner = new LinearLayout(this);
            inner.setOrientation(LinearLayout.VERTICAL);
            inner.setGravity(Gravity.CENTER);
            inner.setPadding(ui.dp(6), ui.dp(8), ui.dp(6), ui.dp(8));

            TextView tv = new TextView(this); tv.setGravity(Gravity.CENTER);
            tv.setTextColor(Color.WHITE);
            tv.setIncludeFontPadding(false);
            tv.setTypeface(FlymeClockView.getTypeface(i, cfg.weight));
            if (i == 1) { tv.setText("09:30"); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f); }
            else if (i == 2) { tv.setText("09\n30"); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 22f); }
            else { tv.setText("09\n30"); tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f); }
            inner.addView(tv, new LinearLayout.LayoutParams(-2, ui.dp(44)));

            TextView labelTitle = new TextView(this); labelTitle.setText(sName[i]);
            labelTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f); labelTitle.setTextColor(0xFFFFFFFF);
            labelTitle.setGravity(Gravity.CENTER); inner.addView(labelTitle);

            TextView labelFont = new TextView(this); labelFont.setText(sFont[i]);
            labelFont.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9f); labelFont.setTextColor(0xFF8E8E93);
            labelFont.setGravity(Gravity.CENTER); inner.addView(labelFont);

            card.addView(inner, new FrameLayout.LayoutParams(-1, -1));
            card.setClipToOutline(true); card.setForeground(ui.itemRipple(16));

            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ui.dp(78), ui.dp(94));
            lp.setMarginEnd(ui.dp(8)); styleRow.addView(card, lp);
            styleCards[i] = card;

            // Selecting a card writes the style and repaints all five backgrounds, so only the
            // chosen card has the accent stroke.
            card.setOnClickListener(v -> {
                cfg.style = index;
                for (int j = 0; j < 5; j++) {
                    boolean isSel = (j == index); GradientDrawable bg = ui.rounded(isSel ? 0x250D84FF : 0xFF2A2A2E, 16);
                    if (isSel) bg.setStroke(ui.dp(2), ui.accentBlue());
                    else bg.setStroke(Math.max(1, ui.dp(0.5f)), 0x14FFFFFF);
                    styleCards[j].setBackground(bg);
                }
                previewImage.applyAodClockConfig(cfg);
            });
        }
        styleScroll.addView(styleRow); stylePanels.addView(styleScroll);

        // --- D. 色彩风格选择色卡 ---
        TextView colorLabel = new TextView(this); colorLabel.setText("色彩风格");
        colorLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); colorLabel.setTextColor(0xFFE5E5EA);
        colorLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        stylePanels.addView(colorLabel);

        LinearLayout colorGrid = new LinearLayout(this);
        colorGrid.setOrientation(LinearLayout.HORIZONTAL);
        colorGrid.setGravity(Gravity.CENTER_VERTICAL);
        colorGrid.setPadding(0, ui.dp(6), 0, ui.dp(12));

        final java.util.List<FrameLayout> circles = new java.util.ArrayList<>();
        // One circle per preset color. The wrapper's background serves as the selection ring, and
        // the inner oval shows the color.
        for (int i = 0; i < ClockSettings.PRESET_COLORS.length; i++) {
            final int cVal = ClockSettings.PRESET_COLORS[i];
            FrameLayout circWrap = new FrameLayout(this); circWrap.setClickable(true);
            View circle = new View(this);
            GradientDrawable cd = new GradientDrawable();
            cd.setShape(GradientDrawable.OVAL);
            cd.setColor(cVal);
            circle.setBackground(cd);
            int sz = ui.dp(30);
            circWrap.addView(circle, new FrameLayout.LayoutParams(sz, sz, Gravity.CENTER));
            circles.add(circWrap);

            LinearLayout.LayoutParams glp = new LinearLayout.LayoutParams(0, ui.dp(40), 1f);
            colorGrid.addView(circWrap, glp);

            // Selection is compared by value, so every preset equal to the picked color gets the
            // ring.
            circWrap.setOnClickListener(v -> {
                cfg.color = cVal;
                for (int j = 0; j < circles.size(); j++) {
                    if (ClockSettings.PRESET_COLORS[j] == cVal) {
                        GradientDrawable frameBg = new GradientDrawable();
                        frameBg.setShape(GradientDrawable.OVAL);
                        frameBg.setColor(Color.TRANSPARENT);
                        frameBg.setStroke(ui.dp(2), Color.WHITE);
                        circles.get(j).setBackground(frameBg);
                    } else {
                        circles.get(j).setBackground(null);
                    }
                }
                previewImage.applyAodClockConfig(cfg);
            });
        }
        stylePanels.addView(colorGrid);

        // --- E. 显示大小缩放 SeekBar ---
        LinearLayout sizeRow = new LinearLayout(this);
        sizeRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView scaleLabel = new TextView(this); scaleLabel.setText("时钟大小缩放");
        scaleLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); scaleLabel.setTextColor(0xFFE5E5EA);
        scaleLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        sizeRow.addView(scaleLabel, new LinearLayout.LayoutParams(0, -2, 1f));
        final TextView tvScaleVal = new TextView(this);
        tvScaleVal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); tvScaleVal.setTextColor(0xFF8E8E93);
        tvScaleVal.setText(String.format(java.util.Locale.US, "%.2fx", cfg.scale));
        sizeRow.addView(tvScaleVal, new LinearLayout.LayoutParams(-2, -2));
        stylePanels.addView(sizeRow);

        final SeekBar scaleSlider = new SeekBar(this);
        scaleSlider.setMax(70); // 0.70f 到 1.40f
        // Progress 0..70 maps to a scale of 0.70..1.40 in 0.01 steps, with progress = round((scale
        // − 0.7) × 100) clamped to the range. A scale of 1.0 sits at 30, and progress 45 reads
        // back as 1.15.
        scaleSlider.setProgress(Math.max(0, Math.min(70, Math.round((cfg.scale - 0.7f) * 100.0f))));
        ui.styleSeekBar(scaleSlider);
        scaleSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                // Only user drags (u true) write cfg. Programmatic setProgress from the reset
                // button is ignored here, which is why reset sets the label text itself.
                if (u) { cfg.scale = p / 100.0f + 0.7f; tvScaleVal.setText(String.format(java.util.Locale.US, "%.2fx", cfg.scale)); previewImage.applyAodClockConfig(cfg); }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, -2); slp.topMargin = ui.dp(4); slp.bottomMargin = ui.dp(10);
        stylePanels.addView(scaleSlider, slp);

        // --- F. 字体粗细 (字重) SeekBar ---
        LinearLayout weightRow = new LinearLayout(this);
        weightRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView weightLabel = new TextView(this); weightLabel.setText("字体粗细 (字重)");
        weightLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); weightLabel.setTextColor(0xFFE5E5EA);
        weightLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        weightRow.addView(weightLabel, new LinearLayout.LayoutParams(0, -2, 1f));
        final TextView tvWeightVal = new TextView(this);
        tvWeightVal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); tvWeightVal.setTextColor(0xFF8E8E93);
        tvWeightVal.setText(cfg.weight + (cfg.weight <= 300 ? " (轻盈)" : (cfg.weight >= 700 ? " (加粗)" : " (标准)")));
        weightRow.addView(tvWeightVal, new LinearLayout.LayoutParams(-2, -2));
        stylePanels.addView(weightRow);

        final SeekBar weightSlider = new SeekBar(this);
        weightSlider.setMax(650); // 250 到 900
        // Progress 0..650 maps to weights 250..900 by adding 250. Weight 500 sits at 250, and
        // progress 450 gives 700, labelled bold; 300 and below are labelled light.
        weightSlider.setProgress(Math.max(0, Math.min(650, cfg.weight - 250)));
        ui.styleSeekBar(weightSlider);
        weightSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                if (u) {
                    cfg.weight = p + 250;
                    String desc = cfg.weight <= 300 ? " (轻盈)" : (cfg.weight >= 700 ? " (加粗)" : " (标准)");
                    tvWeightVal.setText(cfg.weight + desc);
                    previewImage.applyAodClockConfig(cfg);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        LinearLayout.LayoutParams wlp = new LinearLayout.LayoutParams(-1, -2); wlp.topMargin = ui.dp(4); wlp.bottomMargin = ui.dp(10);
        stylePanels.addView(weightSlider, wlp);

        // --- G. Y 轴微调 SeekBar (-40dp 到 +40dp) ---
        LinearLayout offRow = new LinearLayout(this);
        offRow.setOrientation(LinearLayout.HORIZONTAL);
        TextView offsetLabel = new TextView(this); offsetLabel.setText("垂直微调 (对齐圆心)");
        offsetLabel.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); offsetLabel.setTextColor(0xFFE5E5EA);
        offsetLabel.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        offRow.addView(offsetLabel, new LinearLayout.LayoutParams(0, -2, 1f));
        final TextView tvOffVal = new TextView(this);
        tvOffVal.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f); tvOffVal.setTextColor(0xFF8E8E93);
        tvOffVal.setText(cfg.offsetY == 0 ? "0dp (圆心)" : ((cfg.offsetY > 0 ? "+" : "") + cfg.offsetY + "dp"));
        offRow.addView(tvOffVal, new LinearLayout.LayoutParams(-2, -2));
        stylePanels.addView(offRow);

        final SeekBar offSlider = new SeekBar(this);
        offSlider.setMax(80); // 0 到 80，映射 [-40, 40]
        // Progress 0..80 maps to offsetY −40..+40 dp through progress = offsetY + 40. Progress 55
        // gives +15dp and 40 gives 0.
        offSlider.setProgress(Math.max(0, Math.min(80, cfg.offsetY + 40)));
        ui.styleSeekBar(offSlider);
        offSlider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override public void onProgressChanged(SeekBar s, int p, boolean u) {
                if (u) {
                    cfg.offsetY = p - 40;
                    tvOffVal.setText(cfg.offsetY == 0 ? "0dp (圆心)" : ((cfg.offsetY > 0 ? "+" : "") + cfg.offsetY + "dp"));
                    previewImage.applyAodClockConfig(cfg);
                }
            }
            @Override public void onStartTrackingTouch(SeekBar s) {}
            @Override public void onStopTrackingTouch(SeekBar s) {}
        });
        LinearLayout.LayoutParams olp = new LinearLayout.LayoutParams(-1, -2); olp.topMargin = ui.dp(4); olp.bottomMargin = ui.dp(10);
        stylePanels.addView(offSlider, olp);

        // --- H. 农历信息开关 ---
        LinearLayout lunarRow = new LinearLayout(this);
        lunarRow.setOrientation(LinearLayout.HORIZONTAL);
        lunarRow.setGravity(Gravity.CENTER_VERTICAL);
        lunarRow.setPadding(0, ui.dp(4), 0, ui.dp(10));

        LinearLayout lunarLeft = new LinearLayout(this);
        lunarLeft.setOrientation(LinearLayout.VERTICAL);
        TextView lunarTitle = new TextView(this); lunarTitle.setText("显示农历信息");
        lunarTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f); lunarTitle.setTextColor(0xFFE5E5EA);
        lunarTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        lunarLeft.addView(lunarTitle);

        TextView lunarHint = new TextView(this); lunarHint.setText("在日期右侧显示阴历月份与传统节气");
        lunarHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f); lunarHint.setTextColor(0xFF8E8E93);
        lunarLeft.addView(lunarHint);
        lunarRow.addView(lunarLeft, new LinearLayout.LayoutParams(0, -2, 1f));

        Switch lunarSwitch = new Switch(this);
        // The lunar switch follows the same pattern: it starts from cfg and writes back on every
        // change.
        lunarSwitch.setChecked(cfg.showLunar);
        ui.styleSwitch(lunarSwitch);
        lunarSwitch.setOnCheckedChangeListener((btn, chk) -> {
            cfg.showLunar = chk;
            previewImage.applyAodClockConfig(cfg);
        });
        lunarRow.addView(lunarSwitch, new LinearLayout.LayoutParams(-2, -2));
        stylePanels.addView(lunarRow);

        contentBox.addView(stylePanels);
        scrollView.addView(contentBox);
        // The scroll area has a fixed 360dp height regardless of how much content it holds.
        sheet.addView(scrollView, new LinearLayout.LayoutParams(-1, ui.dp(360)));

        // --- 恢复默认复位逻辑 ---
        // Defaults are copied into the same cfg object instead of replacing it, so the listeners
        // captured above keep editing the pending config.
        btnReset.setOnClickListener(v -> {
            // A fresh Config supplies the default values that are copied field by field below.
            ClockSettings.Config def = new ClockSettings.Config();
            
            cfg.enabled = def.enabled;
            // setChecked fires the switch listener when the state actually changes; that listener
            // also writes cfg.enabled and refreshes the preview.
            masterSwitch.setChecked(def.enabled);
            stylePanels.setAlpha(def.enabled ? 1.0f : 0.4f);

            cfg.style = def.style;
            cfg.color = def.color;
            cfg.scale = def.scale;
            cfg.weight = def.weight;
            cfg.offsetY = def.offsetY;
            cfg.showLunar = def.showLunar;
            
            previewImage.applyAodClockConfig(cfg);
            
            // The card and circle highlights are recomputed from the reset values, using the same
            // rules as the click handlers.
            for (int j = 0; j < 5; j++) {
                boolean isSel = (j == cfg.style);
                GradientDrawable bg = ui.rounded(isSel ? 0x250D84FF : 0xFF28282C, 16);
                if (isSel) bg.setStroke(ui.dp(2), ui.accentBlue());
                else bg.setStroke(Math.max(1, ui.dp(0.5f)), 0x14FFFFFF);
                styleCards[j].setBackground(bg);
            }
            
            for (int j = 0; j < circles.size(); j++) {
                if (ClockSettings.PRESET_COLORS[j] == cfg.color) {
                    GradientDrawable frameBg = new GradientDrawable();
                    frameBg.setShape(GradientDrawable.OVAL);
                    frameBg.setColor(Color.TRANSPARENT);
                    frameBg.setStroke(ui.dp(2.5f), Color.WHITE);
                    circles.get(j).setBackground(frameBg);
                } else {
                    circles.get(j).setBackground(null);
                }
            }
            
            // setProgress does not count as a user change, so the labels are set by hand. Under
            // the mappings above, these positions stand for 1.00x, weight 500 and offset 0.
            scaleSlider.setProgress(30); tvScaleVal.setText("1.00x");
            weightSlider.setProgress(250); tvWeightVal.setText("500 (标准)");
            offSlider.setProgress(40); tvOffVal.setText("0dp (圆心)");
            // If the switch was checked, this goes through its listener, which clears
            // cfg.showLunar and refreshes the preview.
            lunarSwitch.setChecked(false);
            
            toast("已恢复为 Flyme 官方默认时钟样式");
        });

        // 初始风格卡片渲染
        for (int i = 0; i < 5; i++) {
            // Initial highlight of the card that matches cfg.style, using the same colors as the
            // reset handler.
            boolean isSel = (i == cfg.style);
            GradientDrawable bg = ui.rounded(isSel ? 0x250D84FF : 0xFF28282C, 16);
            if (isSel) bg.setStroke(ui.dp(2), ui.accentBlue());
            else bg.setStroke(Math.max(1, ui.dp(0.5f)), 0x14FFFFFF);
            styleCards[i].setBackground(bg);
        }
        // 初始色彩风格色卡渲染
        for (int j = 0; j < circles.size(); j++) {
            if (ClockSettings.PRESET_COLORS[j] == cfg.color) {
                GradientDrawable frameBg = new GradientDrawable();
                frameBg.setShape(GradientDrawable.OVAL);
                frameBg.setColor(Color.TRANSPARENT);
                frameBg.setStroke(ui.dp(2), Color.WHITE);
                circles.get(j).setBackground(frameBg);
            } else {
                circles.get(j).setBackground(null);
            }
        }

        // 绑定弹窗控制器并显示弹窗
        ctrlHolder[0] = new BottomSheetController(dialog, rootMask, sheet, null);
        ctrlHolder[0].setupAndShow();
    }

    // ========== 底部 UI 构建 ==========

    private LinearLayout view(String label, String[] names, int tint, View.OnClickListener click) {
        // Builds a round icon button with a label under it, appends it to buttonRow and returns
        // the box so callers can restyle it. The tint is skipped for 0 and for opaque white,
        // leaving the icon's own colors. When no icon resolves, a placeholder glyph is drawn
        // instead.
        LinearLayout box = new LinearLayout(this); box.setOrientation(LinearLayout.VERTICAL); box.setGravity(Gravity.CENTER_HORIZONTAL);
        LinearLayout.LayoutParams blp = new LinearLayout.LayoutParams(ui.dp(88), -2);
        box.setLayoutParams(blp);
        FrameLayout icon = new FrameLayout(this);
        icon.setBackground(ui.roundedBorder(0xFF242428, 0x18FFFFFF, 0.5f, 30));
        icon.setClipToOutline(true);
        
        ImageView img = new ImageView(this);
        android.graphics.drawable.Drawable iconDrawable = icon(names);
        if (iconDrawable != null) {
            img.setImageDrawable(iconDrawable);
            if (tint != 0 && tint != 0xFFFFFFFF) img.setColorFilter(tint);
            icon.addView(img, new FrameLayout.LayoutParams(ui.dp(24), ui.dp(24), Gravity.CENTER));
        } else { TextView letter = new TextView(this); letter.setText("◍"); letter.setTextColor(0xFFFFFFFF); letter.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18); icon.addView(letter, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER)); }
        icon.setForeground(ui.itemRipple(30)); box.addView(icon, new LinearLayout.LayoutParams(ui.dp(60), ui.dp(60)));
        TextView text = new TextView(this); text.setText(label); text.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12);
        text.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        text.setTextColor(0xFFEDEDED); text.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2); tlp.topMargin = ui.dp(8);
        box.addView(text, tlp);
        box.setClickable(true); box.setOnClickListener(click);
        buttonRow.addView(box); return box;
    }

    private Drawable icon(String[] names) { // 多名字找图标兜底
        // Names are tried in order and the first drawable found wins. An "@self:" prefix refers to
        // this app's resources, where only ic_crop is recognised; other names go through ui.id
        // against the resources ui exposes. Errors are skipped, and null is returned after a
        // warning when nothing matches.
        for (String n : names) try {
            if (n.startsWith("@self:")) { if ("ic_crop".equals(n.substring(6))) return getResources().getDrawable(R.drawable.ic_crop, null); }
            else { int id = ui.id("drawable", n); if (id != 0) return ui.res.getDrawable(id, ui.theme); }
        } catch (Throwable ignored) { }
        android.util.Log.w("QihangAod", "圆按钮图标未找到：" + java.util.Arrays.toString(names)); return null;
    }

    /**
     * Builds a pill-shaped text button; the caller supplies the fill and text colors and adds the
     * click listener.
     */
    private TextView pillButton(String text, int bgColor, int textColor) {
        TextView tv = new TextView(this); tv.setText(text);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        tv.setTextColor(textColor);
        tv.setGravity(Gravity.CENTER);
        tv.setBackground(ui.pillButtonDrawable(bgColor, ui.rippleColor(), 18f));
        tv.setClickable(true);
        return tv;
    }

    // 弹窗内的操作小卡片（图标 + 标题 + 副标题，带水波纹）
    private LinearLayout createActionCard(String title, String subtitle, String[] iconNames, int tint, View.OnClickListener listener) {
        // Card with icon, title and subtitle used inside the style sheet. It uses the same tint
        // rule as view(), but a missing icon leaves the ImageView empty instead of drawing a
        // placeholder.
        LinearLayout box = new LinearLayout(this);
        box.setOrientation(LinearLayout.HORIZONTAL);
        box.setGravity(Gravity.CENTER_VERTICAL);
        // 卡片背景：深灰纯色 + 边线
        box.setBackground(ui.roundedBorder(0xFF2E2E34, 0x15FFFFFF, 0.5f, 14));
        box.setClipToOutline(true);
        box.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));
        box.setForeground(ui.itemRipple(14));
        box.setClickable(true);
        box.setOnClickListener(listener);
        
        // 图标
        ImageView img = new ImageView(this);
        android.graphics.drawable.Drawable ic = icon(iconNames);
        if (ic != null) {
            img.setImageDrawable(ic);
            if (tint != 0 && tint != 0xFFFFFFFF) img.setColorFilter(tint);
        }
        box.addView(img, new LinearLayout.LayoutParams(ui.dp(24), ui.dp(24)));
        
        // 文案
        LinearLayout textLayout = new LinearLayout(this);
        textLayout.setOrientation(LinearLayout.VERTICAL);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(0, -2, 1f);
        tlp.leftMargin = ui.dp(10);
        textLayout.setLayoutParams(tlp);
        
        TextView titleView = new TextView(this);
        titleView.setText(title);
        titleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13.5f);
        titleView.setTextColor(0xFFFFFFFF);
        titleView.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        textLayout.addView(titleView);
        
        TextView subtitleView = new TextView(this);
        subtitleView.setText(subtitle);
        subtitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        subtitleView.setTextColor(0xFF8E8E93);
        textLayout.addView(subtitleView);
        
        box.addView(textLayout);
        return box;
    }

    // ========== 息屏视觉样式选择弹窗 ==========

    private void showAodStyleDialog() {
        // Lets the user pick one of three always-on visual styles and, for the leave-light style,
        // manage its frame photo. A choice is stored only in mPendingAodVisualStyle and shown in
        // the preview; the saved style changes only through apply.
        BottomSheetController[] ctrlHolder = new BottomSheetController[1];
        Dialog dialog = new Dialog(this, android.R.style.Theme_Translucent_NoTitleBar) {
            @Override
            public void onBackPressed() {
                if (ctrlHolder[0] != null) ctrlHolder[0].dismissWithAnimation();
                else super.onBackPressed();
            }
        };
        dialog.requestWindowFeature(android.view.Window.FEATURE_NO_TITLE);

        FrameLayout rootMask = new FrameLayout(this);
        rootMask.setBackgroundColor(0x75000000); // 蒙层
        rootMask.setOnClickListener(v -> {
            if (ctrlHolder[0] != null) ctrlHolder[0].dismissWithAnimation();
            else dialog.dismiss();
        });

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setBackground(ui.rounded(0xFF1E1E22, 24));
        int pb = ui.dp(14);
        int initNav = mNavInsetBottom > 0 ? mNavInsetBottom : getNavigationBarInsetBottom(getWindow().getDecorView(), null);
        content.setPadding(ui.dp(18), ui.dp(12), ui.dp(18), pb + initNav);
        content.setClickable(true);
        rootMask.setOnApplyWindowInsetsListener((v, insets) -> {
            int animatedNav = getNavigationBarInsetBottom(v, insets);
            content.setPadding(ui.dp(18), ui.dp(12), ui.dp(18), pb + animatedNav);
            return insets;
        });
        FrameLayout.LayoutParams clp = new FrameLayout.LayoutParams(-1, -2, Gravity.BOTTOM);
        rootMask.addView(content, clp);

        // 手柄
        View handle = new View(this);
        handle.setBackground(ui.rounded(0x35FFFFFF, 2));
        LinearLayout.LayoutParams hlp = new LinearLayout.LayoutParams(ui.dp(36), ui.dp(4));
        hlp.gravity = Gravity.CENTER_HORIZONTAL;
        hlp.bottomMargin = ui.dp(12);
        content.addView(handle, hlp);

        TextView title = new TextView(this);
        title.setText("选择息屏视觉样式");
        title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 17f);
        title.setTextColor(Color.WHITE);
        title.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        title.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        tlp.bottomMargin = ui.dp(16);
        content.addView(title, tlp);

        // 样式卡片面板 (横向等分排布)
        LinearLayout cardLayout = new LinearLayout(this);
        cardLayout.setOrientation(LinearLayout.HORIZONTAL);
        cardLayout.setGravity(Gravity.CENTER);
        
        // 获取当前挂起样式
        int currentSel = mPendingAodVisualStyle != -1 ? mPendingAodVisualStyle : AodStyleSettings.getStyle(this);

        // 三种样式的索引与预览图配置
        final int[] STYLE_IDS = {AodStyleSettings.STYLE_SET_SAIL, AodStyleSettings.STYLE_LEAVE_LIGHT, AodStyleSettings.STYLE_MOON};
        final String[] STYLE_TITLES = {"启航", "留光", "星月"};
        final String[] STYLE_DESCS = {"圆形透镜 · 自转扩散", "拍立得相框 · 倾斜绽放", "弯月星芒 · 朦胧绽放"};
        final String[] PREVIEW_PATHS = {
            "preview/aod_qihang.png",
            "preview/aod_liuguang.png",
            "preview/aod_moon.png"
        };

        final FrameLayout[] styleCards = new FrameLayout[3];

        // "留光" 专属照片设置面板 (仅选中留光时显示)
        final LinearLayout faceSettingsPanel = new LinearLayout(this);
        faceSettingsPanel.setOrientation(LinearLayout.VERTICAL);
        faceSettingsPanel.setBackground(ui.rounded(0xFF26262A, 18));
        faceSettingsPanel.setPadding(ui.dp(14), ui.dp(12), ui.dp(14), ui.dp(14));
        LinearLayout.LayoutParams fsp = new LinearLayout.LayoutParams(-1, -2);
        fsp.topMargin = ui.dp(14);
        faceSettingsPanel.setLayoutParams(fsp);

        // 面板标题
        LinearLayout panelHead = new LinearLayout(this);
        panelHead.setOrientation(LinearLayout.HORIZONTAL);
        panelHead.setGravity(Gravity.CENTER_VERTICAL);
        
        LinearLayout panelTextCol = new LinearLayout(this);
        panelTextCol.setOrientation(LinearLayout.VERTICAL);
        
        TextView pTitle = new TextView(this);
        pTitle.setText("留光相片设置");
        pTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
        pTitle.setTextColor(Color.WHITE);
        pTitle.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        panelTextCol.addView(pTitle);
        
        TextView pHint = new TextView(this);
        pHint.setText("拍立得相框与全屏过渡照片");
        pHint.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11f);
        pHint.setTextColor(0xFF8E8E93);
        panelTextCol.addView(pHint);
        panelHead.addView(panelTextCol, new LinearLayout.LayoutParams(0, -2, 1f));

        // 示例相片按钮
        TextView btnSample = new TextView(this);
        btnSample.setText("示例相片");
        btnSample.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        btnSample.setTextColor(ui.accentBlue());
        btnSample.setPadding(ui.dp(8), ui.dp(4), ui.dp(4), ui.dp(4));
        btnSample.setClickable(true);
        btnSample.setOnClickListener(v -> {
            // Runs on the UI thread. The example photo goes into the frame slot, and also into the
            // lock slot when that slot has no usable photo. Only the frame result decides success
            // or the failure toast.
            mHasUserEdited = true;
            String sid = draftSessionId;
            boolean frameLoaded = PhotoDraftStore.loadDefaultExampleToDraft(this, sid, "frame_photo.png");
            if (!PhotoDraftStore.hasEffective(this, sid, "lock_photo.png")) {
                // 锁屏草稿缺省时同样载入示例相片
                PhotoDraftStore.loadDefaultExampleToDraft(this, sid, "lock_photo.png");
            }
            if (!frameLoaded) { toast("未能载入示例相片"); return; }
            previewImage.reloadPhoto();
            // 实时预览加载默认相片
            selectScene(0);
            previewImage.startScene();
            toast("已载入示例相片（草稿）");
            append("已载入示例相片到相框草稿");
        });
        panelHead.addView(btnSample);
        faceSettingsPanel.addView(panelHead);

        // 照片按钮行
        LinearLayout photoActions = new LinearLayout(this);
        photoActions.setOrientation(LinearLayout.HORIZONTAL);
        LinearLayout.LayoutParams pa = new LinearLayout.LayoutParams(-1, -2);
        pa.topMargin = ui.dp(10);
        photoActions.setLayoutParams(pa);

        // 从相册选取照片按钮
        String[] FACE_ICO = new String[]{"ic_homepage_wallpaper", "ic_settings_wallpaper_filled"};
        LinearLayout btnPick = createActionCard("相框照片", "从系统相册选取", FACE_ICO, 0xFFFFFFFF, v -> {
            // Both actions close the sheet without animation before starting. dismissImmediately
            // returns false if the sheet was already dismissed, so a second quick tap does not
            // launch a second picker or crop.
            if (ctrlHolder[0] != null && ctrlHolder[0].dismissImmediately() && !isFinishing() && !isDestroyed()) {
                pick("frame_photo.png");
            }
        });
        LinearLayout.LayoutParams bpp = new LinearLayout.LayoutParams(0, -2, 1f);
        bpp.rightMargin = ui.dp(8);
        photoActions.addView(btnPick, bpp);

        // 调整照片取景按钮
        String[] CROP_ICO = new String[]{"@self:ic_crop", "ic_crop"};
        LinearLayout btnCrop = createActionCard("调整取景", "缩放拖拽裁切", CROP_ICO, 0xFF7EB6FF, v -> {
            if (ctrlHolder[0] != null && ctrlHolder[0].dismissImmediately() && !isFinishing() && !isDestroyed()) {
                cropExistingPhoto("frame_photo.png");
            }
        });
        photoActions.addView(btnCrop, new LinearLayout.LayoutParams(0, -2, 1f));
        faceSettingsPanel.addView(photoActions);

        // 初始态：只有在留光选中时才显示照片面板
        faceSettingsPanel.setVisibility(currentSel == AodStyleSettings.STYLE_LEAVE_LIGHT ? View.VISIBLE : View.GONE);

        for (int i = 0; i < 3; i++) {
            final int styleId = STYLE_IDS[i];
            final String styleTitle = STYLE_TITLES[i];
            FrameLayout card = new FrameLayout(this);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
            if (i > 0) lp.leftMargin = ui.dp(8);
            card.setLayoutParams(lp);

            LinearLayout cardInner = new LinearLayout(this);
            cardInner.setOrientation(LinearLayout.VERTICAL);
            cardInner.setGravity(Gravity.CENTER_HORIZONTAL);
            cardInner.setPadding(ui.dp(6), ui.dp(12), ui.dp(6), ui.dp(12));

            // 预览缩略图
            ImageView previewImg = new ImageView(this);
            previewImg.setScaleType(ImageView.ScaleType.FIT_CENTER);
            // If the preview asset fails to load, the error is logged and the card shows no
            // thumbnail.
            try (java.io.InputStream is = getAssets().open(PREVIEW_PATHS[i])) {
                Bitmap bmp = BitmapFactory.decodeStream(is);
                previewImg.setImageBitmap(bmp);
            } catch (Throwable t) {
                android.util.Log.w("QihangAod", "加载缩略图失败: " + PREVIEW_PATHS[i], t);
            }
            LinearLayout.LayoutParams imgLp = new LinearLayout.LayoutParams(ui.dp(64), ui.dp(64));
            imgLp.bottomMargin = ui.dp(8);
            cardInner.addView(previewImg, imgLp);

            TextView tv = new TextView(this);
            tv.setText(STYLE_TITLES[i]);
            tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 13f);
            tv.setTextColor(Color.WHITE);
            tv.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
            tv.setGravity(Gravity.CENTER);
            tv.setSingleLine(true);
            LinearLayout.LayoutParams tlpp = new LinearLayout.LayoutParams(-2, -2);
            tlpp.gravity = Gravity.CENTER_HORIZONTAL;
            cardInner.addView(tv, tlpp);

            // 描述语
            TextView descTV = new TextView(this);
            descTV.setText(STYLE_DESCS[i]);
            descTV.setTextSize(TypedValue.COMPLEX_UNIT_SP, 9.5f);
            descTV.setTextColor(0x90FFFFFF);
            descTV.setGravity(Gravity.CENTER);
            LinearLayout.LayoutParams dLp = new LinearLayout.LayoutParams(-2, -2);
            dLp.gravity = Gravity.CENTER_HORIZONTAL;
            dLp.topMargin = ui.dp(2);
            cardInner.addView(descTV, dLp);

            card.addView(cardInner, new FrameLayout.LayoutParams(-1, -2));

            boolean isSel = (currentSel == styleId);
            GradientDrawable bg = ui.rounded(isSel ? 0x250D84FF : 0xFF28282C, 16);
            if (isSel) bg.setStroke(ui.dp(2), ui.accentBlue());
            else bg.setStroke(Math.max(1, ui.dp(0.5f)), 0x14FFFFFF);

            card.setBackground(bg);
            card.setClipToOutline(true);
            card.setForeground(ui.itemRipple(16));
            card.setClickable(true);

            styleCards[i] = card;

            card.setOnClickListener(v -> {
                mHasUserEdited = true;
                // 切换息屏样式时退出动态壁纸来源
                if (desktopSource == LastSet.KIND_DYNAMIC || wallpaper != null) {
                    wallpaper = null; fromLibrary = false;
                    // Leaving the live wallpaper: the desktop becomes follow when follow is on or
                    // no home photo exists, and photo otherwise.
                    desktopSource = (followLock || !hasEffectiveHomePhoto()) ? LastSet.KIND_FOLLOW : LastSet.KIND_PHOTO;
                    previewImage.setDynamicComponent(null);
                    previewImage.setHomeKind(desktopSource);
                    previewImage.reloadPhoto();
                }
                mPendingAodVisualStyle = styleId;
                previewImage.setAodStyle(styleId);
                // Choosing leave-light without a frame draft fills one in the background from the
                // lock draft. The preview reloads only if the session is unchanged by then.
                if (styleId == AodStyleSettings.STYLE_LEAVE_LIGHT && !PhotoDraftStore.hasEffective(this, draftSessionId, "frame_photo.png")) {
                    final String sidSyncSelect = draftSessionId;
                    new Thread(() -> {
                        boolean ok = PhotoDraftStore.syncFrameToLockDraftWithDefaultCrop(this, sidSyncSelect);
                        if (ok) {
                            runOnUiThread(() -> {
                                if (!isFinishing() && !isDestroyed() && sidSyncSelect.equals(draftSessionId)) {
                                    previewImage.reloadPhoto();
                                }
                            });
                        }
                    }, "SyncFramePhotoDraftOnSelect").start();
                }
                
                // selectScene(0) also rebuilds the bottom buttons, which differ for the
                // leave-light style.
                selectScene(0);
                // 同步高亮选中卡片
                for (int j = 0; j < 3; j++) {
                    boolean sSel = (STYLE_IDS[j] == styleId);
                    GradientDrawable newBg = ui.rounded(sSel ? 0x250D84FF : 0xFF28282C, 16);
                    if (sSel) newBg.setStroke(ui.dp(2), ui.accentBlue());
                    else newBg.setStroke(Math.max(1, ui.dp(0.5f)), 0x14FFFFFF);
                    styleCards[j].setBackground(newBg);
                }
                
                // 照片面板随样式展开/收起
                faceSettingsPanel.setVisibility(styleId == AodStyleSettings.STYLE_LEAVE_LIGHT ? View.VISIBLE : View.GONE);
                
                append("息屏视觉样式更改为：" + styleTitle);
            });
            cardLayout.addView(card);
        }
        content.addView(cardLayout);
        content.addView(faceSettingsPanel); // 附加在样式卡片下方

        // 确认操作
        TextView doneBtn = pillButton("完成", ui.accentBlue(), 0xFFFFFFFF);
        doneBtn.setOnClickListener(v -> {
            if (ctrlHolder[0] != null) ctrlHolder[0].dismissWithAnimation();
            else dialog.dismiss();
        });
        LinearLayout.LayoutParams dlp = new LinearLayout.LayoutParams(-1, ui.dp(40));
        dlp.topMargin = ui.dp(16);
        content.addView(doneBtn, dlp);

        // 初始化控制器并展示弹窗
        ctrlHolder[0] = new BottomSheetController(dialog, rootMask, content, null);
        ctrlHolder[0].setupAndShow();
    }


    /** 应用：主线程捕获草稿快照，在后台执行应用事务；界面与租约的收尾在这里完成。 */
    private void applyScene() {
        // Every draft field is copied to a local on the UI thread before the transaction starts,
        // so field changes made while it runs are not seen by it.
        final int pendingStyleSnapshot = mPendingAodVisualStyle; final ClockSettings.Config pendingAodSnapshot = mPendingAodConfig;
        final ClockSettings.Config pendingLockSnapshot = mPendingLockConfig; final int desktopSourceSnapshot = desktopSource;
        final String wallpaperSnapshot = wallpaper; final boolean followLockSnapshot = followLock;
        // A fresh Object acts as a lease holder separate from the activity, so the transaction's
        // lease and the activity's lease are released independently.
        final String draftSessionSnapshot = draftSessionId; final Object draftLeaseTicket = new Object();

        // The four callbacks run in this order: a busy toast when another apply holds the gate;
        // then a log entry and the progress dialog; then the run step that starts the background
        // work; and a UI restore if the begin or run step throws.
        executeApplyTransactionWithCleanup(
                () -> toast("正在应用中，请勿重复点击"),
                () -> { append("应用：" + sceneName(scene)); showApplyProgressUi(resolvePreparingApplyProgressMessage()); },
                () -> {
                    // 事务期间为草稿会话另持一份租约
                    PhotoDraftStore.acquireDraftLease(draftSessionSnapshot, draftLeaseTicket);
                    try {
                        // The task body runs the transaction and then, on both the normal and the
                        // exceptional path, releases the transaction lease, clears the in-flight
                        // gate and hides the progress UI. UI work inside it is posted with
                        // runOnUiThread.
                        runTask("应用", () -> {
                            boolean committed = false;
                            ApplyTxResult tx;
                            try {
                                tx = executeApplyTransactionCore(this,
                                        new ApplyTxRequest(draftSessionSnapshot, pendingStyleSnapshot,
                                                pendingAodSnapshot, pendingLockSnapshot,
                                                desktopSourceSnapshot, wallpaperSnapshot, followLockSnapshot),
                                        new EditorApplyTxEnv(this));

                                if (tx.ok) {
                                    committed = true;
                                    // A live wallpaper success keeps the draft session. Only the
                                    // custom path, whose core step committed the draft photos,
                                    // rotates to a new session.
                                    if (tx.dynamicMode) {
                                        // Each successful apply bumps the global sequence, which
                                        // turns any alignment task left by an earlier apply into a
                                        // no-op.
                                        final long applySeq = sCommittedApplySeq.incrementAndGet();
                                        sendMode(2, "应用动态壁纸");
                                        schedulePostApplyAlignment(getApplicationContext(), applySeq, false, "应用动态壁纸(延时对齐)");
                                        runOnUiThread(() -> { if (!isFinishing() && !isDestroyed()) toast("已应用"); });
                                    } else {
                                        // The next session id is created here but becomes current
                                        // only on the UI thread below.
                                        final String committedSession = PhotoDraftStore.newSessionId();
                                        final long applySeq = sCommittedApplySeq.incrementAndGet();

                                        sendReloadPhoto();
                                        sendMode(2, "应用自定义壁纸");
                                        schedulePostApplyAlignment(getApplicationContext(), applySeq, true, "应用自定义壁纸(延时对齐)");

                                        runOnUiThread(() -> {
                                            // A destroyed activity has already released its lease
                                            // in onDestroy, so no session is rotated for it.
                                            if (isDestroyed()) return;
                                            // 提交成功后轮换到新的草稿会话：先为新会话建立租约，再释放旧会话租约
                                            PhotoDraftStore.acquireDraftLease(committedSession, this);
                                            PhotoDraftStore.releaseDraftLeaseAndDiscardIfIdle(getApplicationContext(), draftSessionSnapshot, this);
                                            // These fields are written on the UI thread.
                                            // Switching draftSessionId makes the UI callbacks that
                                            // compare a captured session id ignore work begun for the
                                            // old session.
                                            wallpaper = null; fromLibrary = false; desktopSource = tx.finalSource; followLock = tx.finalFollowFlag; draftSessionId = committedSession;
                                            mHasUserEdited = false;
                                            if (!isFinishing()) {
                                                if (previewImage != null) {
                                                    previewImage.setDraftSessionId(committedSession);
                                                    previewImage.reloadPhoto();
                                                }
                                                toast("已应用");
                                            }
                                        });
                                    }
                                } else {
                                    // A failed result only shows the dialog here; lease and gate
                                    // are still released below because no exception was thrown.
                                    showApplyFailureDialogOnUi(tx);
                                }
                            } catch (Throwable t) {
                                // committed (tx.ok) decides whether the snapshot session's drafts
                                // may be discarded. After a failure the lease is only released, so
                                // the draft remains for another attempt.
                                if (committed) {
                                    PhotoDraftStore.releaseDraftLeaseAndDiscardIfIdle(getApplicationContext(), draftSessionSnapshot, draftLeaseTicket);
                                } else {
                                    PhotoDraftStore.releaseDraftLease(draftSessionSnapshot, draftLeaseTicket, false);
                                }
                                endApplyTransaction();
                                runOnUiThread(this::finishApplyProgressUi);
                                throw t;
                            }
                            // 成功：释放租约并在空闲时丢弃已提交的草稿；失败：只释放租约，保留草稿
                            if (committed) {
                                PhotoDraftStore.releaseDraftLeaseAndDiscardIfIdle(getApplicationContext(), draftSessionSnapshot, draftLeaseTicket);
                            } else {
                                PhotoDraftStore.releaseDraftLease(draftSessionSnapshot, draftLeaseTicket, false);
                            }
                            endApplyTransaction();
                            runOnUiThread(this::finishApplyProgressUi);
                            return tx.summary;
                        });
                    } catch (Throwable t) {
                        // 后台任务未能提交时释放事务租约
                        PhotoDraftStore.releaseDraftLease(draftSessionSnapshot, draftLeaseTicket, false);
                        throw t;
                    }
                },
                this::finishApplyProgressUi
        );
    }

    // ---------- 底部弹窗控制器（蒙层 + 面板的进出场动画） ----------
    private final class BottomSheetController {
        /**
         * Drives one bottom-sheet dialog. It makes the window edge-to-edge, slides the sheet in
         * while fading the mask, and sends every close path (back key, back gesture, mask tap,
         * buttons) through dismissWithAnimation or dismissImmediately. Its flags make closing
         * happen only once and run the save callback at most once.
         */
        private final Dialog dialog;
        private final View rootMask;
        private final View sheet;
        private final Runnable onDismissSave;
        /**
         * mIsExiting is true only while the exit animation runs, mIsDismissed never resets once
         * set, and mSaveExecuted guards onDismissSave.
         */
        private boolean mIsExiting = false;
        private boolean mIsDismissed = false;
        private boolean mSaveExecuted = false;
        private android.animation.ValueAnimator mMaskAnim = null;
        /**
         * Last known sheet height, reused by the exit animation when the view reports 0.
         */
        private int mMeasuredSheetHeight = 0;

        BottomSheetController(Dialog dialog, View rootMask, View sheet, Runnable onDismissSave) {
            this.dialog = dialog; this.rootMask = rootMask; this.sheet = sheet; this.onDismissSave = onDismissSave;
        }

        public void setupAndShow() {
            // Sets the prepared mask tree as the dialog content, so this is called once, after the
            // tree is fully built.
            dialog.setContentView(rootMask);
            android.view.Window win = dialog.getWindow();
            if (win != null) {
                // Window animations are turned off and dimming is cleared because the controller
                // animates the sheet and paints its own mask color.
                win.setWindowAnimations(0);
                win.clearFlags(android.view.WindowManager.LayoutParams.FLAG_DIM_BEHIND);
                win.addFlags(android.view.WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
                win.setBackgroundDrawable(new android.graphics.drawable.ColorDrawable(android.graphics.Color.TRANSPARENT));
                win.setStatusBarColor(android.graphics.Color.TRANSPARENT);
                win.setNavigationBarColor(android.graphics.Color.TRANSPARENT);
                win.setNavigationBarContrastEnforced(false);
                // Android 11+ 内容延伸到系统栏后面
                if (Build.VERSION.SDK_INT >= 30) win.setDecorFitsSystemWindows(false);
                // 沉浸式布局 Flag
                View decor = win.getDecorView();
                if (decor != null) {
                    decor.setSystemUiVisibility(
                        View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                            | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                            | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
                }
                // The window fills the screen with bottom gravity; the mask covers the whole
                // window and the sheet sits at its bottom.
                win.setLayout(-1, -1);
                win.setGravity(Gravity.BOTTOM);
            }

            // 弹窗关闭时确保执行一次保存回调
            dialog.setOnDismissListener(d -> ensureSaved());

            // 处理系统返回键
            dialog.setOnKeyListener((d, keyCode, event) -> {
                // Acting on ACTION_UP and consuming it keeps the dialog's own key-up back handling
                // from also closing it abruptly.
                if (keyCode == android.view.KeyEvent.KEYCODE_BACK && event.getAction() == android.view.KeyEvent.ACTION_UP) {
                    dismissWithAnimation();
                    return true;
                }
                return false;
            });

            // Android 13+ 预测性返回手势接入
            if (Build.VERSION.SDK_INT >= 33) {
                // On API 33 and later a back callback is registered so the gesture back also
                // animates; failures here are ignored.
                try {
                    android.window.OnBackInvokedDispatcher dispatcher = dialog.getOnBackInvokedDispatcher();
                    if (dispatcher != null) {
                        dispatcher.registerOnBackInvokedCallback(android.window.OnBackInvokedDispatcher.PRIORITY_DEFAULT, this::dismissWithAnimation);
                    }
                } catch (Throwable ignored) { }
            }

            // 面板脱离窗口时取消动画并保存
            sheet.addOnAttachStateChangeListener(new View.OnAttachStateChangeListener() {
                @Override public void onViewAttachedToWindow(View v) {}
                @Override public void onViewDetachedFromWindow(View v) {
                    cancelAnimators();
                    ensureSaved();
                }
            });

            boolean animEnabled = isAnimationEnabled();
            // With animations off, the mask takes its final color and the sheet its resting
            // position right away.
            if (!animEnabled) {
                // 无动画：直接显示蒙层与面板
                rootMask.setBackgroundColor(0x75000000);
                sheet.setTranslationY(0);
                dialog.show();
                if (win != null) win.setLayout(-1, -1);
                return;
            }

            // 入场先透明，首帧绘制前测量高度后再开始动画
            rootMask.setBackgroundColor(android.graphics.Color.TRANSPARENT);
            // The sheet's height is known only at the first pre-draw, so the entry animation
            // starts there while the mask begins fully transparent.
            sheet.getViewTreeObserver().addOnPreDrawListener(new android.view.ViewTreeObserver.OnPreDrawListener() {
                @Override public boolean onPreDraw() {
                    if (!sheet.getViewTreeObserver().isAlive()) return true;
                    // The listener removes itself on the first call, so the entry runs once, and
                    // it bails out if the dialog closed before drawing.
                    sheet.getViewTreeObserver().removeOnPreDrawListener(this);
                    if (!dialog.isShowing() || mIsExiting || mIsDismissed) {
                        return true;
                    }

                    // 获取测量高度
                    int h = sheet.getHeight();
                    if (h <= 0) h = sheet.getMeasuredHeight();
                    // Height fallback order: laid-out height, then measured height, then 420dp.
                    if (h <= 0) h = (ui != null) ? ui.dp(420) : (int)(getResources().getDisplayMetrics().density * 420);
                    mMeasuredSheetHeight = h;

                    // 1. 先把面板移到屏幕外，避免首帧闪烁
                    sheet.setTranslationY(h);

                    // 2. 飞入平移动画
                    sheet.animate()
                        .translationY(0)
                        .setDuration(280)
                        .setInterpolator(new android.view.animation.DecelerateInterpolator(1.8f))
                        .start();

                    // 3. 同步蒙层透明度由 0 渐变到 117
                    android.animation.ValueAnimator anim = android.animation.ValueAnimator.ofInt(0, 117);
                    mMaskAnim = anim;
                    anim.setDuration(280);
                    anim.setInterpolator(new android.view.animation.DecelerateInterpolator(1.8f));
                    anim.addUpdateListener(a -> {
                        int val = (int) a.getAnimatedValue();
                        rootMask.setBackgroundColor(android.graphics.Color.argb(val, 0, 0, 0));
                    });
                    anim.start();

                    return true;
                }
            });

            dialog.show();
            if (win != null) win.setLayout(-1, -1);
        }

        public void dismissWithAnimation() {
            // Ignored while an exit is running or after dismissal. When animations are off, or the
            // dialog, activity or sheet cannot animate, it closes immediately.
            if (mIsDismissed || mIsExiting) return;

            boolean animEnabled = isAnimationEnabled();
            if (!animEnabled || !dialog.isShowing() || isFinishing() || isDestroyed() || !sheet.isAttachedToWindow()) {
                dismissImmediately();
                return;
            }

            mIsExiting = true;
            cancelAnimators();

            int h = sheet.getHeight();
            if (h <= 0) h = sheet.getMeasuredHeight();
            if (h <= 0) h = mMeasuredSheetHeight;
            if (h <= 0) h = (ui != null) ? ui.dp(420) : (int)(getResources().getDisplayMetrics().density * 420);
            mMeasuredSheetHeight = h;

            // 按面板剩余可见比例缩放退出时长
            float currentY = sheet.getTranslationY();
            // The exit time scales with how much of the sheet is still visible. With h = 800 and
            // translationY = 200, 600 px remain, progress is 0.75 and the duration is round(240 ×
            // 0.75) = 180ms; a fully shown sheet takes 240ms, and a nearly hidden one is clamped
            // up to 120ms.
            float remaining = Math.max(0, h - currentY);
            float progress = (h > 0) ? Math.max(0f, Math.min(1f, remaining / h)) : 1f;

            // 从当前蒙层透明度开始渐隐
            android.graphics.drawable.Drawable bg = rootMask.getBackground();
            // Starting from the mask's current color means an exit that interrupts the entry fades
            // out from the partial alpha instead of jumping to 117.
            int startAlpha = 117;
            if (bg instanceof android.graphics.drawable.ColorDrawable) {
                startAlpha = android.graphics.Color.alpha(((android.graphics.drawable.ColorDrawable) bg).getColor());
            }

            // 退出时长：最少 120ms，最多 240ms
            long duration = Math.max(120, Math.round(240f * progress));

            sheet.animate()
                .translationY(h)
                .setDuration(duration)
                .setInterpolator(new android.view.animation.AccelerateInterpolator(1.6f))
                .withEndAction(() -> {
                    // mIsExiting is cleared first because dismissImmediately performs the actual
                    // close.
                    mIsExiting = false;
                    dismissImmediately();
                })
                .start();

            android.animation.ValueAnimator anim = android.animation.ValueAnimator.ofInt(startAlpha, 0);
            mMaskAnim = anim;
            anim.setDuration(duration);
            anim.setInterpolator(new android.view.animation.AccelerateInterpolator(1.6f));
            anim.addUpdateListener(a -> {
                int val = (int) a.getAnimatedValue();
                rootMask.setBackgroundColor(android.graphics.Color.argb(val, 0, 0, 0));
            });
            anim.start();
        }

        public boolean dismissImmediately() {
            // Only the first call does the work and returns true: it stops the animators, runs the
            // save callback and dismisses the dialog if it is showing. Later calls return false,
            // and callers use this to act only once.
            if (mIsDismissed) return false;
            mIsDismissed = true;
            mIsExiting = false;
            cancelAnimators();
            ensureSaved();
            try {
                if (dialog.isShowing()) dialog.dismiss();
            } catch (Throwable ignored) { }
            return true;
        }

        private void cancelAnimators() {
            // Cancels the sheet's view animation and the mask animator, dropping the reference so
            // a new exit can install its own.
            try {
                sheet.animate().cancel();
            } catch (Throwable ignored) { }
            if (mMaskAnim != null) {
                try {
                    mMaskAnim.cancel();
                } catch (Throwable ignored) { }
                mMaskAnim = null;
            }
        }

        private void ensureSaved() {
            // Runs onDismissSave at most once, whether the close came from a dismiss, a detach or
            // a direct call.
            if (!mSaveExecuted) {
                mSaveExecuted = true;
                if (onDismissSave != null) onDismissSave.run();
            }
        }
    }

    // ========== 应用事务 ==========

    /** 应用事务的结果快照。 */
    static final class ApplyTxResult {
        /**
         * ok means the wallpaper was written and verified. abortedBeforeBackupOrUnresolved marks
         * the early refusals, where the core returned before writing any setting. finalSource and
         * finalFollowFlag are the desktop values the core settled on. Null strings are stored as
         * "".
         */
        final boolean ok;
        final boolean abortedBeforeBackupOrUnresolved;
        final boolean dynamicMode;
        final int finalSource;
        final boolean finalFollowFlag;
        final String summary;
        final String failTitle;
        final String failDetail;
        final String fullFailureMessage;
        final boolean rollbackSucceeded;
        final boolean snapshotPreserved;
        final PreModuleWallpaperBackup.BackupPrepResult prep;

        ApplyTxResult(boolean ok, boolean abortedBeforeBackupOrUnresolved, boolean dynamicMode,
                      int finalSource, boolean finalFollowFlag, String summary, String failTitle,
                      String failDetail, String fullFailureMessage, boolean rollbackSucceeded,
                      boolean snapshotPreserved, PreModuleWallpaperBackup.BackupPrepResult prep) {
            this.ok = ok;
            this.abortedBeforeBackupOrUnresolved = abortedBeforeBackupOrUnresolved;
            this.dynamicMode = dynamicMode;
            this.finalSource = finalSource;
            this.finalFollowFlag = finalFollowFlag;
            this.summary = summary == null ? "" : summary;
            this.failTitle = failTitle == null ? "" : failTitle;
            this.failDetail = failDetail == null ? "" : failDetail;
            this.fullFailureMessage = fullFailureMessage == null ? "" : fullFailureMessage;
            this.rollbackSucceeded = rollbackSucceeded;
            this.snapshotPreserved = snapshotPreserved;
            this.prep = prep;
        }
    }

    /** 一次应用事务的输入快照。 */
    static final class ApplyTxRequest {
        /**
         * Input snapshot for the core. A pendingStyle of -1 leaves the saved style unchanged, and
         * a null clock config is not saved.
         */
        final String draftSessionId;
        final int pendingStyle;
        final ClockSettings.Config pendingAod;
        final ClockSettings.Config pendingLock;
        final int pendingSource;
        final String pendingWall;
        final boolean pendingFollow;

        ApplyTxRequest(String draftSessionId, int pendingStyle, ClockSettings.Config pendingAod,
                       ClockSettings.Config pendingLock, int pendingSource, String pendingWall,
                       boolean pendingFollow) {
            this.draftSessionId = draftSessionId;
            this.pendingStyle = pendingStyle;
            this.pendingAod = pendingAod;
            this.pendingLock = pendingLock;
            this.pendingSource = pendingSource;
            this.pendingWall = pendingWall;
            this.pendingFollow = pendingFollow;
        }
    }

    static boolean tryBeginApplyTransaction() {
        // compareAndSet lets exactly one caller among any that race get true; each true must be
        // paired with endApplyTransaction.
        return APPLY_IN_FLIGHT.compareAndSet(false, true);
    }

    static void endApplyTransaction() {
        APPLY_IN_FLIGHT.set(false);
    }

    static String resolvePreparingApplyProgressMessage() { return "正在准备备份…"; }

    /**
     * The first stage message depends on whether a valid backup already exists.
     */
    static String resolveInitialApplyProgressMessage(boolean hasValidBackup) {
        return hasValidBackup ? "正在校验已有备份…" : "正在备份原壁纸，耗时较长请稍候…";
    }

    static String resolveApplyingStageProgressMessage() { return "正在应用壁纸与配置…"; }

    /**
     * 事务生命周期封装：取不到应用门时执行 onBusy；onBegin / onRun 抛出时执行 onFailure 并释放应用门。
     * 正常返回时应用门由 onRun 启动的后台任务负责释放。
     */
    static boolean executeApplyTransactionWithCleanup(
            Runnable onBusy, Runnable onBegin, Runnable onRun, Runnable onFailure) {
        // When busy, only onBusy runs and false is returned. The finally clears the gate only when
        // onBegin or onRun did not complete, so a normal return leaves the gate held for the
        // background task to release.
        if (!tryBeginApplyTransaction()) {
            if (onBusy != null) onBusy.run();
            return false;
        }
        boolean success = false;
        try {
            if (onBegin != null) onBegin.run();
            if (onRun != null) onRun.run();
            success = true;
            return true;
        } catch (Throwable t) {
            if (onFailure != null) onFailure.run();
            throw t;
        } finally {
            if (!success) endApplyTransaction();
        }
    }

    /** 应用事务对平台副作用（日志、备份、写壁纸、核验等）的接口。 */
    interface ApplyTxEnv {
        void onLog(String message);
        void onStageMessage(String message);
        PreModuleWallpaperBackup.BackupPrepResult ensureBackupBeforeApply(Context appContext);
        boolean hasValidBackup(Context appContext);
        PreModuleWallpaperBackup.RollbackResult rollbackCreatedBackupIfUnapplied(
                Context appContext, PreModuleWallpaperBackup.PreApplyBaseline baseline);
        PhotoDraftStore.CommitTargetWriter commitWriter();
        /**
         * The set methods return a result string that the core checks with Root.isSetWallSuccess.
         * verifyAppliedSlots checks one slot when bothSlots is false and two when it is true.
         */
        String setDynamicWallpaper(Context appContext, String pkg, String cls);
        String setDualWallpaper(Context appContext, String motionPkg, String homeCls, String lockCls);
        PreModuleWallpaperBackup.SlotVerifyResult verifyAppliedSlots(
                Context appContext, boolean bothSlots,
                String motionPkg, String motionCls, String singlePkg, String singleCls);
        void syncAliveScope(Context appContext, String component);
    }

    /**
     * 应用事务内核：在事务锁内依次执行恢复检查、备份、事务快照、写入配置与壁纸、核验；
     * 任一步失败则回滚事务快照，必要时清理本次新建的备份。
     */
    static ApplyTxResult executeApplyTransactionCore(Context appContext, ApplyTxRequest request, ApplyTxEnv env) {
        // Collects the note about backup cleanup that is appended to failure messages.
        String rollbackProtectNote = "";
        // Everything below runs under the transaction lock, which the outer finally releases on
        // every return and throw.
        PreModuleWallpaperBackup.lockTransaction();
        try {
            // 存在未完成提交或未解决的恢复记录时拒绝应用，保留现场
            PhotoDraftStore.RecoveryResult recovery = PhotoDraftStore.recoverIncompleteCommits(appContext);
            // This early refusal reports snapshotPreserved as true; the corrupt-draft, backup and
            // snapshot refusals report false.
            if (!recovery.ok || PhotoDraftStore.hasUnresolvedRecovery(appContext)) {
                String msg = "存在未解决的异常事务恢复记录，已阻止本次应用以保护证据与现场：" + recovery.detail;
                if (env != null) env.onLog("✖ " + msg);
                return new ApplyTxResult(false, true, false, request.pendingSource, request.pendingFollow,
                        "应用中止：" + msg, "存在未解决的异常恢复记录", recovery.detail, msg, false, true, null);
            }
            // 草稿存在未修复的修订异常时拒绝应用
            if (PhotoDraftStore.hasCorruptRevision(appContext, request.draftSessionId)) {
                String corruptDetail = PhotoDraftStore.getCorruptRevisionDetail(appContext, request.draftSessionId);
                String msg = "当前编辑草稿存在未修复的修订回滚异常，已阻止应用以防止半残图片覆盖壁纸：" + corruptDetail;
                if (env != null) env.onLog("✖ " + msg);
                return new ApplyTxResult(false, true, false, request.pendingSource, request.pendingFollow,
                        "应用中止：" + msg, "草稿状态异常", corruptDetail, msg, false, false, null);
            }

            // 1. 应用前备份当前壁纸
            String stageMsg = resolveInitialApplyProgressMessage(env.hasValidBackup(appContext));
            env.onLog("…应用开始：" + stageMsg);
            env.onStageMessage(stageMsg);
            PreModuleWallpaperBackup.BackupPrepResult prep = env.ensureBackupBeforeApply(appContext);
            if (!prep.ok) {
                env.onLog("✖ 备份失败，已中止应用：" + prep.message);
                return new ApplyTxResult(false, true, false, request.pendingSource, request.pendingFollow,
                        "应用中止：" + prep.message, "无法备份当前壁纸", prep.message, prep.message, false, false, prep);
            }
            env.onLog("⓪ " + prep.message);
            env.onStageMessage(resolveApplyingStageProgressMessage());

            // 2. 事务前置快照
            PhotoDraftStore.CommitSnapshot snapshot;
            try {
                // Without a pre-transaction snapshot no change can be rolled back, so a failure
                // here aborts before any write.
                snapshot = PhotoDraftStore.beginTransactionSnapshot(appContext);
            } catch (Throwable t) {
                String msg = "创建事务前置快照失败，已中止应用：" + t.getMessage();
                env.onLog("✖ " + msg);
                return new ApplyTxResult(false, true, false, request.pendingSource, request.pendingFollow,
                        msg, "无法创建事务快照", t.getMessage(), msg, false, false, prep);
            }

            // Live wallpaper mode needs the dynamic kind plus a non-empty component; the dynamic
            // kind without one goes down the custom path.
            boolean dyn = request.pendingSource == LastSet.KIND_DYNAMIC && request.pendingWall != null && !request.pendingWall.isEmpty();
            int targetSource = request.pendingSource;
            boolean targetFollow = request.pendingFollow;
            StringBuilder sbSuccess = new StringBuilder();
            try {
                // 3. 持久化息屏视觉样式与时钟配置
                if (request.pendingStyle != -1 && !AodStyleSettings.setStyleStrict(appContext, request.pendingStyle)) {
                    throw new java.io.IOException("持久化息屏视觉样式失败");
                }

                if (request.pendingAod != null || request.pendingLock != null) {
                    if (ClockSettings.saveStrict(appContext, request.pendingAod, request.pendingLock)) {
                        env.onLog("时钟样式已保存生效（熄屏+锁屏独立配置）");
                    } else {
                        throw new java.io.IOException("持久化时钟样式失败");
                    }
                }

                // 4. 写入壁纸并核验（动态壁纸统管三态，或双槽自定义壁纸）
                if (dyn) {
                    env.syncAliveScope(appContext, request.pendingWall);
                    env.onLog("① 动态壁纸统管桌面+锁屏+息屏 (which=3)：" + request.pendingWall);
                    if (LastSet.saveStrict(appContext, request.pendingSource, request.pendingWall)) {
                        String pkg = "", cls = "";
                        // The component is split at the first slash, so "com.example.app/.Live"
                        // gives "com.example.app" and ".Live". Without a slash after index 0, no
                        // wallpaper call is made and the text becomes the failure detail.
                        int slash = request.pendingWall.indexOf('/');
                        if (slash > 0) { pkg = request.pendingWall.substring(0, slash); cls = request.pendingWall.substring(slash + 1); }
                        String r = slash > 0 ? env.setDynamicWallpaper(appContext, pkg, cls) : ("无效组件 " + request.pendingWall);
                        sbSuccess.append("动态壁纸(三态)=").append(r);
                        boolean rsOk = slash > 0 && Root.isSetWallSuccess(r);
                        // Slot verification runs only when the command result passes; otherwise a
                        // failed result is made up so both cases end in the same throw.
                        PreModuleWallpaperBackup.SlotVerifyResult verify = rsOk
                                ? env.verifyAppliedSlots(appContext, false, pkg, cls, null, null)
                                : new PreModuleWallpaperBackup.SlotVerifyResult(false, "底层命令返回未通过严格校验");
                        if (rsOk && verify.ok) {
                            // The snapshot is completed only after verification, so a failure at
                            // any earlier step is rolled back.
                            PhotoDraftStore.completeTransactionSnapshot(appContext, snapshot);
                            return new ApplyTxResult(true, false, true, request.pendingSource, request.pendingFollow,
                                    sbSuccess.toString(), "", "", "", true, false, prep);
                        }
                        throw new TxReturnedFailureException("应用动态壁纸失败", rsOk
                                ? "槽位实际核验未通过：" + verify.detail + "\n返回：" + r : r);
                    } else {
                        throw new java.io.IOException("持久化壁纸来源偏好失败");
                    }
                } else {
                    // 非动态来源：按跟随开关落到跟随锁屏(1)或独立桌面(2)
                    if (targetSource == LastSet.KIND_DYNAMIC) targetSource = request.pendingFollow ? LastSet.KIND_FOLLOW : LastSet.KIND_PHOTO;
                    // The saved follow flag follows from the final source alone; a photo source
                    // yields false even if the request had follow on.
                    targetFollow = targetSource == LastSet.KIND_FOLLOW;

                    if (!LastSet.saveStrict(appContext, targetSource, null)) throw new java.io.IOException("持久化壁纸来源偏好失败");
                    // The draft photos are committed into the snapshot, so the rollback below can
                    // undo them too.
                    PhotoDraftStore.commitDraftPhotosIntoTransaction(appContext, snapshot, request.draftSessionId, targetFollow, env.commitWriter());

                    env.onLog("① 原子设置双槽自定义壁纸 (which=1 桌面 + which=2 锁屏/息屏)");
                    String packageName = appContext.getPackageName();
                    // The home and lock slots get this app's two wallpaper services, named after
                    // its package.
                    String homeComp = packageName + ".QihangHomeWallpaper";
                    String lockComp = packageName + ".QihangWallpaper";
                    String res = env.setDualWallpaper(appContext, packageName, homeComp, lockComp);
                    sbSuccess.append("双槽自定义壁纸=").append(res);
                    sbSuccess.append(" · 模式=").append(targetSource == LastSet.KIND_FOLLOW ? "跟随锁屏" : "独立桌面(渐变过渡)");
                    boolean resOk = Root.isSetWallSuccess(res);
                    PreModuleWallpaperBackup.SlotVerifyResult verify = resOk
                            ? env.verifyAppliedSlots(appContext, true, packageName, homeComp, packageName, lockComp)
                            : new PreModuleWallpaperBackup.SlotVerifyResult(false, "底层命令返回未通过严格校验");
                    if (resOk && verify.ok) {
                        PhotoDraftStore.completeTransactionSnapshot(appContext, snapshot);
                        return new ApplyTxResult(true, false, false, targetSource, targetFollow,
                                sbSuccess.toString(), "", "", "", true, false, prep);
                    } else {
                        throw new TxReturnedFailureException("应用自定义壁纸失败", resOk
                                ? "双槽实际核验未通过：" + verify.detail + "\n返回：" + res : res);
                    }
                }
            } catch (Throwable t) {
                // Title and detail come from a TxReturnedFailureException when a returned result
                // failed, or from the thrown exception otherwise.
                String title;
                if (t instanceof TxReturnedFailureException) title = ((TxReturnedFailureException) t).title;
                else title = dyn ? "应用动态壁纸异常" : "应用自定义壁纸异常";
                String detail;
                if (t instanceof TxReturnedFailureException) detail = ((TxReturnedFailureException) t).detail;
                else detail = "事务过程抛出异常：" + (t.getMessage() != null ? t.getMessage() : t.getClass().getSimpleName());

                // 5. 回滚事务快照；回滚成功时尝试清理本次新建的备份
                PhotoDraftStore.RollbackResult rb = PhotoDraftStore.rollbackTransactionSnapshot(appContext, snapshot, true);
                if (rb.ok && prep.createdNew) {
                    PreModuleWallpaperBackup.RollbackResult bRb = env.rollbackCreatedBackupIfUnapplied(appContext, prep.baseline);
                    rollbackProtectNote = bRb.deleted ? "，并已确认零改动后清理本次新建备份" : "，且已保留新建备份快照（" + bRb.reason + "）";
                } else if (!rb.ok && prep.createdNew) rollbackProtectNote = "，且已保留新建备份快照与未完成事务证据";

                String finalMsg;
                if (rb.ok) {
                    finalMsg = "设置系统壁纸未成功，已完整回滚模块配置与照片提交" + rollbackProtectNote + "。\n\n详情：" + detail;
                    env.onLog("✖ 应用失败，已完整回滚模块配置与照片提交" + rollbackProtectNote);
                } else {
                    finalMsg = "设置系统壁纸未成功，且事务回滚存在异常（已保留快照证据以防丢失：" + rb.detail + "）" + rollbackProtectNote + "。\n\n原错误：" + detail;
                    env.onLog("✖ 应用失败且回滚未完全成功（已保留快照证据）：" + rb.detail + " | 原错误：" + detail);
                }
                // ok is false while the abort flag is false, since the transaction had passed the
                // backup step.
                return new ApplyTxResult(false, false, dyn, targetSource, targetFollow,
                        "应用失败：" + detail,
                        title, detail, finalMsg, rb.ok, rb.snapshotPreserved, prep);
            }
        } finally {
            // Released on every path, including the early refusals above.
            PreModuleWallpaperBackup.unlockTransaction();
        }
    }

    /** 事务内以返回值判定失败时，携带标题与详情上抛到统一的失败处理。 */
    private static final class TxReturnedFailureException extends RuntimeException {
        /**
         * Unchecked, so returned-result failures can be thrown from the try block and reach the
         * shared catch; detail doubles as the exception message.
         */
        final String title;
        final String detail;
        TxReturnedFailureException(String title, String detail) {
            super(detail);
            this.title = title;
            this.detail = detail;
        }
    }

    @Override protected void onDestroy() {
        // The listener is removed first, so a late recovery result no longer reaches this
        // activity. A real finish releases the lease and discards idle drafts; any other destroy
        // only releases it, passing whether this is a configuration change.
        PhotoDraftStore.removeStartupRecoveryListener(mStartupRecoveryListener);
        dismissApplyProgressDialogOnly();
        if (isFinishing() && !isChangingConfigurations()) {
            PhotoDraftStore.releaseDraftLeaseAndDiscardIfIdle(this, draftSessionId, this);
        } else {
            PhotoDraftStore.releaseDraftLease(draftSessionId, this, isChangingConfigurations());
        }
        super.onDestroy();
    }

    private void showApplyProgressUi(String initialMessage) {
        // The button is disabled even if the activity is finishing. Any earlier dialog is closed
        // so at most one exists, and this one cannot be cancelled by the user.
        if (applyBtn != null) {
            applyBtn.setEnabled(false);
            applyBtn.setAlpha(0.55f);
            applyBtn.setText("处理中");
        }
        if (isFinishing() || isDestroyed()) return;
        dismissApplyProgressDialogOnly();
        LinearLayout wrap = new LinearLayout(this);
        wrap.setOrientation(LinearLayout.HORIZONTAL);
        wrap.setGravity(Gravity.CENTER_VERTICAL);
        wrap.setPadding(ui.dp(22), ui.dp(20), ui.dp(22), ui.dp(20));
        ProgressBar spinner = new ProgressBar(this);
        spinner.setIndeterminate(true);
        LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(ui.dp(26), ui.dp(26));
        sp.rightMargin = ui.dp(14);
        wrap.addView(spinner, sp);
        TextView tv = new TextView(this);
        tv.setText(initialMessage);
        tv.setTextSize(TypedValue.COMPLEX_UNIT_SP, 15f);
        tv.setTextColor(ui.night ? 0xFFF2F2F7 : 0xFF1C1C1E);
        wrap.addView(tv, new LinearLayout.LayoutParams(0, -2, 1f));
        applyProgressText = tv;
        int dlgStyle = ui.night ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        applyProgressDialog = new AlertDialog.Builder(this, dlgStyle)
                .setTitle("正在应用")
                .setView(wrap)
                .setCancelable(false)
                .create();
        applyProgressDialog.setCanceledOnTouchOutside(false);
        applyProgressDialog.show();
    }

    final void updateApplyProgressMessage(String message) {
        // Ignored when no progress dialog exists or the activity is going away.
        if (applyProgressText != null && message != null && !isFinishing() && !isDestroyed()) applyProgressText.setText(message);
    }

    private void dismissApplyProgressDialogOnly() {
        // The fields are cleared before dismissing, so later message updates cannot reach a closed
        // dialog.
        AlertDialog dialog = applyProgressDialog;
        applyProgressDialog = null; applyProgressText = null;
        if (dialog != null) {
            try { if (dialog.isShowing()) dialog.dismiss(); } catch (Throwable ignored) { }
        }
    }

    private void finishApplyProgressUi() {
        // Used after both success and failure; the button is restored only while the activity is
        // alive.
        dismissApplyProgressDialogOnly();
        if (!isDestroyed() && applyBtn != null) { applyBtn.setEnabled(true); applyBtn.setAlpha(1.0f); applyBtn.setText("应用"); }
    }

    /**
     * 提交完成 250ms 后补发命令广播：可选先广播一次照片重载，再广播 mode=2 动画切换。
     * 仅处理最新一次提交；之后的提交会递增序列号使旧任务失效。
     */
    private static void schedulePostApplyAlignment(Context appCtx, long applySeq, boolean doHighResReload, String stateTag) {
        // Example: apply A takes sequence 5 and apply B takes 6 within 250ms. When A's task runs
        // it sees 6 ≠ 5 and skips, so only B's broadcasts are sent. Both broadcasts are limited to
        // this app's package.
        if (appCtx == null) return;
        new Handler(Looper.getMainLooper()).postDelayed(() -> {
            if (applySeq != sCommittedApplySeq.get()) return;
            String pkg = appCtx.getPackageName();
            if (doHighResReload) {
                Intent reloadIntent = new Intent("io.github.talrolix.hyperalive.CMD");
                reloadIntent.setPackage(pkg);
                reloadIntent.putExtra("reload_photo", true);
                appCtx.sendBroadcast(reloadIntent);
            }
            Intent modeIntent = new Intent("io.github.talrolix.hyperalive.CMD");
            modeIntent.setPackage(pkg);
            modeIntent.putExtra("mode", 2);
            modeIntent.putExtra("animate", true);
            modeIntent.putExtra("state", "manual-" + stateTag);
            appCtx.sendBroadcast(modeIntent);
        }, 250L);
    }

    private void showApplyFailureDialogOnUi(ApplyTxResult failure) {
        // The progress UI is closed before the activity check, so it is cleared even when no
        // dialog can be shown; the toast says "aborted" for early refusals and "failed" otherwise.
        if (failure == null) return;
        runOnUiThread(() -> {
            finishApplyProgressUi();
            if (isFinishing() || isDestroyed()) return;
            toast(failure.abortedBeforeBackupOrUnresolved ? "应用已中止：" + failure.failDetail : "应用失败：" + failure.failDetail);
            int theme = ui.night ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
            new AlertDialog.Builder(this, theme)
                    .setTitle(failure.failTitle)
                    .setMessage(failure.fullFailureMessage)
                    .setPositiveButton("我知道了", null)
                    .show();
        });
    }
}
