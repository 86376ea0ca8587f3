/*
 * Main settings screen. It shows a row of root and LSP status dots, three live preview tiles that
 * open the editor, and cards for the wallpaper library and for restoring the pre-module wallpaper.
 * A three-dots menu adds scope restarts, the same restore flow and a diagnostics log dialog.
 * Status checks run through one static coordinator, which merges overlapping requests onto a
 * single worker and hands back only the newest result; lifecycle callbacks request and cancel
 * those checks. Disk and root work runs on background threads, and results come back through
 * runOnUiThread, where they are dropped if the activity is finishing or destroyed.
 */
package io.github.talrolix.hyperalive;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicLong;

public class MainActivity extends UiActivity {

    /**
     * Static, so one probe loop serves every instance of this activity. A new instance's request
     * replaces the previous consumer, so at most one screen receives a given result.
     */
    private static final StatusProbeCoordinator sStatusProbeCoordinator = new StatusProbeCoordinator();

    private Dot lspDot;      // LSP 接管状态
    private Dot rootDot;     // ROOT 授权状态
    /**
     * Set inside the coordinator's lock on every request and cancel, so it always holds the newest
     * sequence. The consumer compares against it to drop stale results.
     */
    private final AtomicLong probeSeq = new AtomicLong(0);
    /**
     * Called on the probe worker thread. The sequence is checked again on the UI thread because a
     * cancel or a new request can land between delivery and the posted runnable running. Example:
     * result 3 is delivered, onPause bumps the sequence to 4, and the posted update is skipped.
     */
    private final StatusProbeCoordinator.ResultConsumer mProbeConsumer = (seq, result) -> {
        if (isFinishing() || isDestroyed()) return;
        Log.i("QihangAod", "状态探测 root=" + result.hasRoot + " lspState=" + result.lspState);

        runOnUiThread(() -> {
            if (seq != probeSeq.get() || isFinishing() || isDestroyed()) return;
            String lspStateText = formatLspStatusLabel(result.lspState);
            boolean lspStateOk = isLspStatusOk(result.lspState);
            setDot(lspDot, lspStateText, lspStateOk);
            setDot(rootDot, "ROOT " + (result.hasRoot ? "已授权" : "未授权"), result.hasRoot);
        });
    };
    /**
     * Returns at once for a null result or for a successful recovery that changed nothing. Changed
     * drafts invalidate the cached style and reload every preview's photo; a failed recovery only
     * shows a toast.
     */
    private final PhotoDraftStore.StartupRecoveryListener mRecoveryListener =
            result -> {
                if (result == null || (!result.hasChanges() && result.ok)) return;
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    if (result.hasChanges()) {
                        AodStyleSettings.resetCache();
                        syncClockPreview();
                        for (LivePreviewView preview : this.previews) {
                            preview.reloadPhoto();
                        }
                    }
                    if (!result.ok) {
                        toast("检测到未解决的壁纸事务恢复异常，已保留快照证据");
                    }
                });
            };

    private final List<LivePreviewView> previews = new ArrayList<>();

    // === 防重入标记（防止恢复/重启操作连续点击）===
    private volatile boolean mRestoreOpInProgress = false;
    private volatile boolean mRestartOpInProgress = false;

    /**
     * Only ENABLED and DISABLED get their own label; every other value, null included, shows as
     * unknown.
     */
    static String formatLspStatusLabel(LspState.State state) {
        if (state == LspState.State.ENABLED) return "LSP 已激活";
        if (state == LspState.State.DISABLED) return "LSP 已停用";
        return "LSP 状态未知";
    }

    /**
     * Only ENABLED counts as OK, so both DISABLED and unknown states draw the dot as not OK.
     */
    static boolean isLspStatusOk(LspState.State state) {
        return state == LspState.State.ENABLED;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Startup recovery is started before the UI is built, and the listener registered here is
        // removed in onDestroy.
        PhotoDraftStore.triggerStartupRecoveryAsync(this);
        PhotoDraftStore.addStartupRecoveryListener(mRecoveryListener);
        // Any throwable from building the layout is logged and shown as plain text, so a broken
        // layout does not crash the activity.
        try {
            buildUi();
        } catch (Throwable t) {
            Log.e("QihangAod", "构建界面失败", t);
            TextView err = new TextView(this);
            err.setText("界面构建失败：\n" + t);
            err.setPadding(40, 120, 40, 40);
            setContentView(err);
        }
    }

    private void buildUi() {
        page("桌面、壁纸和个性化", null, this::createThreeDotsButton);

        // The large top padding keeps the status row clear of the page header.
        col.setPadding(ui.dp(16), ui.dp(52), ui.dp(16), ui.dp(40));

        // ---- LSP + ROOT 状态，并排 ----
        LinearLayout statusRow = new LinearLayout(this);
        statusRow.setOrientation(LinearLayout.HORIZONTAL);
        statusRow.setGravity(Gravity.CENTER_VERTICAL);
        statusRow.setPadding(0, ui.dp(4), 0, ui.dp(14));

        lspDot = dot("LSP 检测中…");
        rootDot = dot("ROOT 检测中…");

        LinearLayout.LayoutParams dotLp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Only the LSP dot gets an end margin, which sets the 10dp gap between the two dots.
        dotLp.setMarginEnd(ui.dp(10));

        statusRow.addView(lspDot.box, dotLp);
        statusRow.addView(rootDot.box, new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));

        col.addView(statusRow);

        // ----- 布局区 -----
        group("布局");

        // ----- 三个预览卡 -----
        LinearLayout tiles = sceneTiles();
        // -1 and -2 are MATCH_PARENT and WRAP_CONTENT; the tile row spans the full width with a
        // 16dp gap below it.
        LinearLayout.LayoutParams lpT = new LinearLayout.LayoutParams(-1, -2);
        lpT.bottomMargin = ui.dp(16);
        col.addView(tiles, lpT);

        // ----- 动态壁纸 -----
        addSpacedCard(ui.preferenceCard("动态壁纸", null, icon("ic_wallpaper"), true,
                v -> startActivity(new android.content.Intent(this, LibraryActivity.class))));

        // ----- 恢复应用前壁纸 -----
        addSpacedCard(ui.preferenceCard("恢复应用前壁纸", null,
                icon("ic_wallpaper", "ic_settings_backup_restore"), false,
                v -> confirmRestorePreModuleWallpaper()));
    }

    /**
     * Adds a card's outer view at full width with a 12dp bottom gap, so stacked cards are evenly
     * spaced.
     */
    private void addSpacedCard(MiSettingsUi.Card card) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.bottomMargin = ui.dp(12);
        col.addView(card.outer, lp);
    }

    /** 按优先级尝试多个图标名，兼容不同命名。 */
    private android.graphics.drawable.Drawable icon(String... names) {
        // Names are tried in order, and the first one that resolves to a nonzero drawable id wins.
        // A lookup that throws is skipped, so the next name still gets a try. If no name resolves,
        // the method returns null.
        for (String n : names) {
            try {
                int id = ui.id("drawable", n);
                if (id != 0) return ui.res.getDrawable(id, ui.theme);
            } catch (Throwable ignored) { }
        }
        Log.w("QihangAod", "图标未找到：" + Arrays.toString(names));
        return null; // 兜底：不显示图标（不会崩）
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The committed clock style is pushed before scenes start, so previews come back with the
        // current style. Every resume then asks for a fresh status probe.
        syncClockPreview();
        for (LivePreviewView p : previews) p.startScene();
        probeStatus();
    }

    @Override
    protected void onPause() {
        // Cancelling bumps the sequence, so a probe still in flight for this screen is either
        // dropped by the loop or ignored by the consumer.
        sStatusProbeCoordinator.cancelConsumer(mProbeConsumer, probeSeq);
        for (LivePreviewView p : previews) p.stopScene();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        PhotoDraftStore.removeStartupRecoveryListener(mRecoveryListener);
        // Cancelled again here because onDestroy can follow without a later resume, and the
        // coordinator must not keep this consumer active.
        sStatusProbeCoordinator.cancelConsumer(mProbeConsumer, probeSeq);
        super.onDestroy();
    }

    /**
     * Tiles use modes 0, 1 and 2, each with its own fallback asset; only the first tile has no
     * start gap.
     */
    private LinearLayout sceneTiles() {
        LinearLayout row = new LinearLayout(this);
        row.setOrientation(LinearLayout.HORIZONTAL);
        tile(row, "熄屏", "preview/aod_qihang.png",
                0, 0);
        tile(row, "锁屏", "photo/default.jpg",
                1, ui.dp(10));
        tile(row, "桌面", "preview/wp_alive_light.png",
                2, ui.dp(10));
        return row;
    }

    /**
     * Each preview is added to the previews list so onResume and onPause can start and stop it and
     * the recovery listener can reload it. A click on the tile opens the editor in the same mode.
     */
    private void tile(LinearLayout row, String label, String assetName, int mode, int startGap) {
        LinearLayout tileColumn = new LinearLayout(this);
        tileColumn.setOrientation(LinearLayout.VERTICAL);
        tileColumn.setGravity(Gravity.CENTER_HORIZONTAL);
        // 整个卡片（图片 + 标签）可点击，带水波点击反馈
        tileColumn.setBackground(ui.itemRipple(16));

        // 圆角卡片承载图片
        FrameLayout frame = new FrameLayout(this);
        GradientDrawable fb = new GradientDrawable();
        fb.setColor(ui.cardColor());
        fb.setCornerRadius(ui.dp(16));
        // The night outline is clamped to at least one pixel in case half a dp converts to zero
        // pixels.
        if (ui.night) fb.setStroke(Math.max(1, ui.dp(0.5f)), 0x18FFFFFF);
        frame.setBackground(fb);
        // Clips the preview to the rounded background so its corners don't poke out.
        frame.setClipToOutline(true);

        LivePreviewView preview = new LivePreviewView(this, mode);
        previews.add(preview);

        preview.setFallbackAsset(assetName);
        frame.addView(preview, new FrameLayout.LayoutParams(-1, -1));
        tileColumn.addView(frame, new LinearLayout.LayoutParams(-1, ui.dp(232)));

        TextView t = new TextView(this);
        t.setText(label);
        t.setGravity(Gravity.CENTER);
        t.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14.5f);
        t.setTypeface(Typeface.create("sans-serif-medium", Typeface.NORMAL));
        t.setTextColor(ui.titleColor());
        LinearLayout.LayoutParams tlp = new LinearLayout.LayoutParams(-1, -2);
        tlp.topMargin = ui.dp(8);
        tileColumn.addView(t, tlp);

        // Zero width with weight 1 gives the three tiles equal shares of the row.
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, -2, 1f);
        lp.setMarginStart(startGap);
        row.addView(tileColumn, lp);

        // 点击整个卡片 → 打开编辑器
        tileColumn.setClickable(true);
        tileColumn.setOnClickListener(v ->
                startActivity(EditorActivity.intent(this, mode)));
    }

    // ---------- 状态探测 ----------
    private void probeStatus() {
        // The application context is captured so the background action does not use the activity
        // as a context.
        final Context appCtx = getApplicationContext();
        // A null executor makes the coordinator start its own daemon thread. The action waits for
        // startup recovery, then takes the wallpaper transaction lock. It calls
        // PhotoStore.syncToDe only when no recovery is unresolved, and always unlocks in finally.
        // Errors in this step are swallowed so the root and LSP checks below still run.
        sStatusProbeCoordinator.requestProbe(
                mProbeConsumer,
                probeSeq,
                () -> {
                    try {
                        PhotoDraftStore.awaitStartupRecoveryIfNonMainThread(appCtx);
                        PreModuleWallpaperBackup.lockTransaction();
                        try {
                            if (!PhotoDraftStore.hasUnresolvedRecovery(appCtx)) {
                                PhotoStore.syncToDe(appCtx);
                            }
                        } finally {
                            PreModuleWallpaperBackup.unlockTransaction();
                        }
                    } catch (Throwable ignored) {
                    }
                    final boolean hasRoot = Root.hasRoot();
                    // The root result is passed into the LSP query, and both values go into the
                    // result.
                    LspState.State lspState = LspState.queryLspState(appCtx, hasRoot);
                    return new StatusProbeCoordinator.ProbeResult(hasRoot, lspState);
                },
                null);
    }

    private void syncClockPreview() {
        // The style is read once and applied to every preview, then each preview's clock is
        // redrawn.
        int st = AodStyleSettings.getStyle(this);
        for (LivePreviewView preview : previews) {
            preview.setCommittedAodStyle(st);
            preview.refreshAodClock();
        }
    }

    /**
     * The custom view draws three vertical dots of radius 2dp: one at the center and one 6dp above
     * and below it. The color is read on every draw, so it follows the current title color.
     */
    private View createThreeDotsButton() {
        View threeDotsView = new View(this) {
            private final android.graphics.Paint paint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
            @Override
            protected void onDraw(android.graphics.Canvas canvas) {
                super.onDraw(canvas);
                paint.setColor(ui.titleColor());
                int w = getWidth();
                int h = getHeight();
                float cx = w / 2f;
                float cy = h / 2f;
                float radius = ui.dp(2); // 圆点半径
                float spacing = ui.dp(6); // 点与点之间的间距
                // 竖着画三个点
                canvas.drawCircle(cx, cy - spacing, radius, paint);
                canvas.drawCircle(cx, cy, radius, paint);
                canvas.drawCircle(cx, cy + spacing, radius, paint);
            }
        };
        threeDotsView.setBackground(ui.itemRipple(20)); // 使用圆角水波纹
        threeDotsView.setClickable(true);
        threeDotsView.setContentDescription("更多");

        threeDotsView.setOnClickListener(v -> showMoreMenuDialog());
        return threeDotsView;
    }

    private void applyHyperOsDialogStyle(AlertDialog dialog, Integer positiveTextColorOverride) {
        // A null dialog is ignored.
        if (dialog == null) return;
        Window window = dialog.getWindow();
        if (window != null) {
            GradientDrawable windowBg = new GradientDrawable();
            // The window gets a rounded 22dp background whose color depends on night mode; only
            // night mode gets an outline.
            windowBg.setColor(ui.night ? 0xFF242428 : 0xFFFFFFFF);
            windowBg.setCornerRadius(ui.dp(22));
            if (ui.night) {
                windowBg.setStroke(Math.max(1, ui.dp(0.5f)), 0x22FFFFFF);
            }
            window.setBackgroundDrawable(windowBg);
        }
        // Buttons are styled in the show listener because AlertDialog creates its buttons only
        // when shown, so getButton returns null before then. This replaces any show listener set
        // earlier.
        dialog.setOnShowListener(d -> {
            Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            Button negative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
            Button neutral = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
            Typeface medium = Typeface.create("sans-serif-medium", Typeface.NORMAL);
            if (positive != null) {
                positive.setTypeface(medium);
                // A non-null override colors the positive button, as the restore and error dialogs
                // do with red or orange; otherwise it uses the accent blue.
                if (positiveTextColorOverride != null) {
                    positive.setTextColor(positiveTextColorOverride);
                } else {
                    positive.setTextColor(ui.accentBlue());
                }
            }
            if (negative != null) {
                negative.setTypeface(medium);
                negative.setTextColor(ui.summaryColor());
            }
            if (neutral != null) {
                neutral.setTypeface(medium);
                neutral.setTextColor(ui.accentBlue());
            }
        });
    }

    private void showMoreMenuDialog() {
        String[] items = {"重启作用域", "恢复应用前壁纸", "日志"};
        int themeId = ui.night ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        AlertDialog.Builder b = new AlertDialog.Builder(this, themeId);
        b.setTitle("更多操作");
        // The item index matches the array above: 0 restarts scopes, 1 restores the wallpaper, 2
        // opens the log.
        b.setItems(items, (dialog, which) -> {
            if (which == 0) {
                showRestartScopeDialog();
            } else if (which == 1) {
                confirmRestorePreModuleWallpaper();
            } else if (which == 2) {
                showDiagLogDialog();
            }
        });
        AlertDialog dialog = b.create();
        applyHyperOsDialogStyle(dialog, null);
        dialog.show();
    }

    /**
     * Checked in order: a null snapshot or no root gives the app-only text, then a failed hook
     * read, and only then whether any hook lines matched.
     */
    static String resolveDiagSubtitleText(ModuleDiagLog.DiagSnapshot snapshot) {
        if (snapshot == null || !snapshot.rootAvailable) {
            return "仅显示应用操作日志（未获取 Root 权限）";
        }
        if (!snapshot.hookCollectionOk) {
            return "仅显示应用操作日志（Root 可用但 Hook 日志读取失败）";
        }
        return snapshot.hasHookLogs
                ? "已接入应用操作日志 + 系统 Hook 实时日志"
                : "已接入应用操作日志 + 系统 Hook 日志（暂无匹配记录）";
    }

    private void showDiagLogDialog() {
        final boolean isNight = ui.night;
        final int themeId = isNight ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;

        LinearLayout content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(ui.dp(20), ui.dp(10), ui.dp(20), ui.dp(4));

        TextView subtitle = new TextView(this);
        subtitle.setText("包含应用内关键操作记录与（若已授权 Root）模块 Hook 日志");
        subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 12f);
        subtitle.setTextColor(ui.summaryColor());
        subtitle.setPadding(0, 0, 0, ui.dp(8));
        content.addView(subtitle);

        final ScrollView scroll = new ScrollView(this);
        final TextView logContent = new TextView(this);
        logContent.setText("正在后台读取诊断日志…");
        logContent.setTextSize(TypedValue.COMPLEX_UNIT_SP, 11.5f);
        logContent.setTypeface(Typeface.MONOSPACE);
        logContent.setTextColor(ui.titleColor());
        logContent.setTextIsSelectable(true);
        logContent.setPadding(ui.dp(12), ui.dp(10), ui.dp(12), ui.dp(10));

        GradientDrawable sb = new GradientDrawable();
        sb.setColor(isNight ? 0xFF1A1A1E : 0xFFF3F4F6);
        sb.setCornerRadius(ui.dp(12));
        scroll.setBackground(sb);
        scroll.addView(logContent, new FrameLayout.LayoutParams(-1, -2));

        // The log area gets 45% of the screen height, but never less than 220dp. Example: on a
        // 2400px-tall screen it is 1080px.
        int heightPx = Math.max(ui.dp(220),
                getResources().getDisplayMetrics().heightPixels * 45 / 100);
        LinearLayout.LayoutParams slp = new LinearLayout.LayoutParams(-1, heightPx);
        content.addView(scroll, slp);

        // A one-element array so the lambdas below can update the text that Copy uses.
        final String[] logHolder = {""};
        // Each reload takes the next id, and only the newest reload may write the view. If a slow
        // first load finishes after Refresh started a second one, its result is dropped.
        final AtomicInteger reloadCounter = new AtomicInteger(0);
        // Buttons get null listeners here and real ones after show. Listeners set directly on the
        // buttons replace AlertDialog's dismiss handling, so Refresh and Copy keep the dialog open
        // while Close still dismisses it.
        AlertDialog dialog = new AlertDialog.Builder(this, themeId)
                .setTitle("模块诊断日志")
                .setView(content)
                .setNeutralButton("刷新", null)
                .setNegativeButton("复制", null)
                .setPositiveButton("关闭", null)
                .create();
        applyHyperOsDialogStyle(dialog, null);
        dialog.show();

        Runnable reload = () -> {
            final int requestId = reloadCounter.incrementAndGet();
            logContent.setText("正在后台读取诊断日志…");
            new Thread(() -> {
                ModuleDiagLog.DiagSnapshot snapshot = ModuleDiagLog.collectDiagnostics(MainActivity.this);
                runOnUiThread(() -> {
                    // The dialog being closed also drops the result, so a closed dialog's views
                    // are not updated.
                    if (isFinishing() || isDestroyed() || !dialog.isShowing()) return;
                    if (requestId != reloadCounter.get()) return;
                    logHolder[0] = snapshot.formattedText;
                    // An empty log shows a placeholder, but logHolder keeps the empty string, so
                    // Copy still refuses it.
                    logContent.setText(snapshot.formattedText.isEmpty() ? "（暂无日志可显示）" : snapshot.formattedText);
                    subtitle.setText(resolveDiagSubtitleText(snapshot));
                    // Posted so the scroll runs after the new text has been laid out; otherwise it
                    // would scroll to the old bottom.
                    scroll.post(() -> scroll.fullScroll(ScrollView.FOCUS_DOWN));
                });
            }, "diag-log-load").start();
        };

        // Buttons exist only after show(), so this lookup must follow dialog.show().
        Button btnRefresh = dialog.getButton(AlertDialog.BUTTON_NEUTRAL);
        if (btnRefresh != null) {
            btnRefresh.setOnClickListener(v -> reload.run());
        }
        Button btnCopy = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (btnCopy != null) {
            btnCopy.setOnClickListener(v -> {
                String text = logHolder[0];
                // Before the first load finishes, logHolder is still the empty string, so this
                // branch also covers "not ready".
                if (text == null || text.trim().isEmpty()) {
                    toast("日志尚未就绪或为空");
                    return;
                }
                ClipboardManager cm = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
                if (cm != null) {
                    cm.setPrimaryClip(ClipData.newPlainText("HyperAlive 诊断日志", text));
                    toast("已复制诊断日志");
                } else {
                    toast("无法访问剪贴板");
                }
            });
        }

        reload.run();
    }

    // --------------------------------------------------------------------
    // 恢复模块应用前的桌面/锁屏壁纸快照
    // --------------------------------------------------------------------
    private void confirmRestorePreModuleWallpaper() {
        // 防重入：避免用户连点
        if (mRestoreOpInProgress) {
            toast("正在处理恢复请求，请稍候…");
            return;
        }
        // The flag only covers the inspection phase. It is cleared on the UI thread before the
        // dialog appears, and the confirm button sets it again for the restore itself.
        mRestoreOpInProgress = true;
        // The theme is picked on the UI thread before the worker starts, so the worker does not
        // read ui.
        int themeId = ui.night ? AlertDialog.THEME_DEVICE_DEFAULT_DARK
                : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        // 先在后台线程检查备份可用性，避免主线程 I/O。
        toast("正在读取应用前壁纸快照…");
        new Thread(() -> {
            PreModuleWallpaperBackup.BackupInspection inspection;
            try {
                // Reading the backup is done off the main thread; any throwable becomes an error
                // toast and clears the flag.
                inspection = PreModuleWallpaperBackup.inspectBackupLocked(this);
            } catch (Throwable t) {
                runOnUiThread(() -> {
                    mRestoreOpInProgress = false;
                    if (isFinishing() || isDestroyed()) return;
                    toast("读取壁纸快照失败：" + t.getMessage());
                });
                return;
            }
            runOnUiThread(() -> {
                mRestoreOpInProgress = false;
                if (isFinishing() || isDestroyed()) return;
                showRestorePreModuleDialog(themeId, inspection);
            });
        }, "qihang-inspect-backup").start();
    }

    private void showRestorePreModuleDialog(int themeId, PreModuleWallpaperBackup.BackupInspection inspection) {

        // A null inspection is treated as NONE.
        PreModuleWallpaperBackup.BackupState state =
                inspection != null ? inspection.state : PreModuleWallpaperBackup.BackupState.NONE;

        // Any state other than VALID shows an information dialog and returns without restoring.
        // CORRUPTED gets its own text; every other state gets the "no backup" text.
        if (state != PreModuleWallpaperBackup.BackupState.VALID) {
            String msg;
            if (state == PreModuleWallpaperBackup.BackupState.CORRUPTED) {
                msg = "检测到应用前备份快照文件损坏或不完整。\n\n"
                        + "为防误操作，本次不会执行恢复，也不会改动当前设备壁纸。";
            } else {
                msg = "未检测到模块应用前的有效壁纸备份快照。\n\n"
                        + "当前设备未保存首次应用前的原生壁纸快照。为保证当前壁纸安全，"
                        + "不会对设备做任何写入。若需更换系统壁纸，请前往 HyperOS 系统设置挑选。";
            }
            AlertDialog.Builder b = new AlertDialog.Builder(this, themeId);
            b.setTitle("恢复应用前壁纸");
            b.setMessage(msg);
            b.setPositiveButton("我知道了", null);
            AlertDialog dialog = b.create();
            applyHyperOsDialogStyle(dialog, null);
            dialog.show();
            return;
        }

        PreModuleWallpaperBackup.BackupMetadata metadata = inspection.metadata;
        // Missing metadata falls back to fixed labels, so the confirm text can always be built.
        String formattedTime = metadata != null ? metadata.getFormattedTime() : "未知时间";
        String sysDesc = metadata != null ? metadata.getSystemDescription() : "静态壁纸";
        String lockDesc = metadata != null ? metadata.getLockDescription() : "跟随桌面（合并槽）";

        AlertDialog.Builder b = new AlertDialog.Builder(this, themeId);
        b.setTitle("恢复应用前壁纸");
        b.setMessage("确定要还原为 HyperAlive 首次应用前的壁纸与系统参数吗？\n\n"
                + "• 快照时间：" + formattedTime + "\n"
                + "• 桌面槽位：" + sysDesc + "\n"
                + "• 锁屏槽位：" + lockDesc + "\n"
                + "• 息屏参数：还原或清除模块修改的息屏设置");
        b.setNegativeButton("取消", null);
        // Checked again because the flag was cleared before this dialog opened, and repeated taps
        // could start parallel restores.
        b.setPositiveButton("立即恢复", (d, w) -> {
            // 防重入：后台线程执行恢复，在主线程弹结果 Dialog
            if (mRestoreOpInProgress) {
                toast("正在恢复壁纸，请勿重复操作…");
                return;
            }
            mRestoreOpInProgress = true;
            toast("正在校验并恢复应用前壁纸…");
            new Thread(() -> {
                PreModuleWallpaperBackup.RestoreResult rr;
                try {
                    // A throwable is turned into a failure result, so the UI branch always runs
                    // and always clears the flag.
                    rr = PreModuleWallpaperBackup.restoreBackupSync(this);
                } catch (Throwable t) {
                    rr = PreModuleWallpaperBackup.RestoreResult.failure("恢复异常：" + t.getMessage());
                }
                final PreModuleWallpaperBackup.RestoreResult rr2 = rr;
                runOnUiThread(() -> {
                    mRestoreOpInProgress = false;
                    if (isFinishing() || isDestroyed()) return;
                    // Success is checked first, then partial, then failure. Each outcome is
                    // written to the diagnostics log and shown in its own dialog, with orange for
                    // partial and red for failure.
                    if (rr2.success) {
                        ModuleDiagLog.record(this, "恢复应用前壁纸成功");
                        toast("已成功还原应用前壁纸！");
                        AlertDialog ok = new AlertDialog.Builder(this, themeId)
                                .setTitle("恢复完成")
                                .setMessage(rr2.message)
                                .setPositiveButton("确定", null)
                                .create();
                        applyHyperOsDialogStyle(ok, null);
                        ok.show();
                    } else if (rr2.partial) {
                        ModuleDiagLog.record(this, "⚠ 恢复应用前壁纸部分完成：" + rr2.message);
                        toast("部分项目已恢复");
                        AlertDialog warn = new AlertDialog.Builder(this, themeId)
                                .setTitle("部分恢复")
                                .setMessage(rr2.message)
                                .setPositiveButton("确定", null)
                                .create();
                        applyHyperOsDialogStyle(warn, 0xFFFF9500);
                        warn.show();
                    } else {
                        ModuleDiagLog.record(this, "✖ 恢复应用前壁纸失败：" + rr2.message);
                        toast("恢复未成功：" + rr2.message);
                        AlertDialog fail = new AlertDialog.Builder(this, themeId)
                                .setTitle("恢复未完成")
                                .setMessage(rr2.message)
                                .setPositiveButton("确定", null)
                                .create();
                        applyHyperOsDialogStyle(fail, 0xFFFF3B30);
                        fail.show();
                    }
                });
            }, "qihang-restore-wall").start();
        });
        AlertDialog alertWall = b.create();
        // The confirm button is red because the restore overwrites the current wallpaper.
        applyHyperOsDialogStyle(alertWall, 0xFFFF3B30);
        alertWall.show();
    }

    private void showRestartScopeDialog() {
        // Indices matter: doRestartScopes reads positions 0 to 3 with the same meaning, so both
        // label arrays must stay in the same order.
        final String[] labels = {
                "系统界面",
                "系统框架",
                "熄屏与锁屏编辑",
                "系统界面组件"
        };
        // Only the first scope is selected by default. The multi-choice listener edits this same
        // array, which is then passed on when OK is pressed.
        final boolean[] checked = {true, false, false, false};
        int themeId = ui.night ? AlertDialog.THEME_DEVICE_DEFAULT_DARK : AlertDialog.THEME_DEVICE_DEFAULT_LIGHT;
        AlertDialog.Builder b = new AlertDialog.Builder(this, themeId);
        b.setTitle("重启作用域");
        b.setMultiChoiceItems(labels, checked, (dialog, which, isChecked) -> {
            checked[which] = isChecked;
        });
        b.setNegativeButton("取消", null);
        b.setPositiveButton("确定", (dialog, which) -> doRestartScopes(checked));
        AlertDialog alertRestart = b.create();
        applyHyperOsDialogStyle(alertRestart, ui.accentBlue());
        alertRestart.show();
    }

    private void doRestartScopes(boolean[] checked) {
        // A second restart is refused while one is running. The flag is cleared in the worker's
        // finally block.
        if (mRestartOpInProgress) {
            toast("正在重启作用域，请稍候…");
            return;
        }
        final String[] labels = {"系统界面", "系统框架", "熄屏与锁屏编辑", "系统界面组件"};
        final List<String> selectedLabels = new ArrayList<>();
        for (int i = 0; i < checked.length; i++) {
            if (checked[i]) selectedLabels.add(labels[i]);
        }
        // An empty selection is rejected before the flag is set, so the flag does not stay stuck.
        if (selectedLabels.isEmpty()) {
            toast("请至少选择一个作用域");
            return;
        }
        mRestartOpInProgress = true;
        // Copied so later edits to the dialog's array cannot change what the worker acts on.
        final boolean[] checkedCopy = checked.clone();
        final String selectedText = String.join("、", selectedLabels);
        // Example: selections 0 and 3 give the text "restarting system UI and system UI
        // components", while any selection that includes 1 shows the framework message.
        toast(checkedCopy[1] ? "正在重启系统框架…" : ("正在重启 " + selectedText + "…"));
        new Thread(() -> {
            try {
                // Without root, the worker logs the attempt, shows a toast and returns; finally
                // still clears the flag.
                if (!Root.hasRoot()) {
                    ModuleDiagLog.record(this, "重启作用域失败：未获取 ROOT 权限 (" + selectedText + ")");
                    runOnUiThread(() -> {
                        if (isFinishing() || isDestroyed()) return;
                        toast("未获取 ROOT 权限，无法重启作用域");
                    });
                    return;
                }

                ModuleDiagLog.record(this, "重启作用域：" + selectedText);
                // When the framework is selected, only the zygote command goes to Root.su, and the
                // method returns. The other selections and the success toast are skipped.
                if (checkedCopy[1]) {
                    Root.su("setprop ctl.restart zygote", 10_000L);
                    return;
                }
                if (checkedCopy[2]) {
                    Root.su("am force-stop com.miui.aod", 5_000L);
                    Root.su("pkill -9 -f com.miui.aod", 5_000L);
                }
                // The plugin command runs before the system UI command below, which index 3 also
                // triggers.
                if (checkedCopy[3]) {
                    Root.su("pkill -9 -f miui.systemui.plugin", 5_000L);
                }
                if (checkedCopy[0] || checkedCopy[3]) {
                    Root.su("pkill -9 -f com.android.systemui", 5_000L);
                }
                runOnUiThread(() -> {
                    if (isFinishing() || isDestroyed()) return;
                    toast("已重启 " + selectedText);
                });
            } finally {
                mRestartOpInProgress = false;
            }
        }, "qihang-restart-scope").start();
    }

    /**
     * Merges probe requests onto one worker. Each request or cancel bumps latestSeq and replaces
     * the consumer and action. A worker starts only when none is running. The loop runs the action
     * outside the lock and delivers only when no newer sequence appeared while it ran.
     */
    static final class StatusProbeCoordinator {
        interface ResultConsumer {
            void onProbeCompleted(long seq, ProbeResult result);
        }

        interface ProbeAction {
            ProbeResult execute();
        }

        static final class ProbeResult {
            final boolean hasRoot;
            final LspState.State lspState;

            ProbeResult(boolean hasRoot, LspState.State lspState) {
                this.hasRoot = hasRoot;
                this.lspState = lspState;
            }
        }

        private final Object lock = new Object();
        private long latestSeq = 0L;
        private boolean running = false;
        /**
         * Held weakly so the static coordinator does not keep a finished activity's consumer
         * alive.
         */
        private WeakReference<ResultConsumer> activeConsumerRef = new WeakReference<>(null);
        private ProbeAction activeAction;

        long requestProbe(ResultConsumer consumer, ProbeAction action, Executor executor) {
            return requestProbe(consumer, null, action, executor);
        }

        /**
         * mirroredSeq is written inside the lock, so the caller's copy always matches the sequence
         * later handed to its consumer.
         */
        long requestProbe(ResultConsumer consumer,
                          AtomicLong mirroredSeq,
                          ProbeAction action,
                          Executor executor) {
            long seq;
            final boolean shouldStart;
            synchronized (lock) {
                seq = ++latestSeq;
                if (mirroredSeq != null) mirroredSeq.set(seq);
                activeConsumerRef = new WeakReference<>(consumer);
                activeAction = action;
                // If a loop is already running, it picks up the new action and sequence when its
                // current run finishes, instead of a second thread starting.
                shouldStart = !running;
                if (shouldStart) running = true;
            }
            if (shouldStart) {
                Runnable loop = new Runnable() {
                    @Override
                    public void run() {
                        runLoop();
                    }
                };
                if (executor != null) {
                    executor.execute(loop);
                } else {
                    Thread t = new Thread(loop, "qihang-status");
                    t.setDaemon(true);
                    t.start();
                }
            }
            return seq;
        }

        void cancelConsumer(ResultConsumer consumer) {
            cancelConsumer(consumer, null);
        }

        /**
         * Always bumps the sequence, so a result in flight is never delivered. The active entry is
         * cleared only when it belongs to this consumer or is already gone; cancelling another
         * consumer just makes the loop run its action again.
         */
        void cancelConsumer(ResultConsumer consumer, AtomicLong mirroredSeq) {
            synchronized (lock) {
                long seq = ++latestSeq;
                if (mirroredSeq != null) mirroredSeq.set(seq);
                ResultConsumer ref = activeConsumerRef.get();
                if (ref == null || ref == consumer) {
                    activeConsumerRef.clear();
                    activeAction = null;
                }
            }
        }

        /**
         * Example: seq 1 runs, then a cancel makes it 2 and a request makes it 3. On finishing,
         * the loop sees 3 ≠ 1 and a live consumer, so it runs the newest action and delivers seq
         * 3. If only the cancel happened, the consumer is gone and the loop exits without
         * delivering.
         */
        private void runLoop() {
            for (;;) {
                final long targetSeq;
                final ProbeAction action;
                synchronized (lock) {
                    // The loop exits and resets running when nothing is left to do, which lets the
                    // next request start a new worker.
                    if (activeConsumerRef.get() == null || activeAction == null) {
                        running = false;
                        activeAction = null;
                        return;
                    }
                    targetSeq = latestSeq;
                    action = activeAction;
                }

                ProbeResult result = null;
                try {
                    // A throwing action counts as a null result. When the sequence still matches,
                    // the loop then ends without delivering.
                    result = action.execute();
                } catch (Throwable ignore) {
                }

                ResultConsumer deliverTo = null;
                synchronized (lock) {
                    deliverTo = activeConsumerRef.get();
                    if (deliverTo == null) {
                        running = false;
                        activeAction = null;
                        return;
                    }
                    if (latestSeq != targetSeq) {
                        continue;
                    }
                    // running is reset before delivery, and delivery happens outside the lock, so
                    // the consumer can request a new probe from inside its callback.
                    running = false;
                    activeAction = null;
                }

                if (result != null && deliverTo != null) {
                    deliverTo.onProbeCompleted(targetSeq, result);
                }
                return;
            }
        }
    }

}
