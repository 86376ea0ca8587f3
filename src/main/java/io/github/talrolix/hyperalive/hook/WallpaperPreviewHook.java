/*
 * Makes the system keyguard/AOD editor and the theme manager show this module's wallpaper whenever
 * a slot ("lock" or "home") currently belongs to the module, and keeps the editor's "apply" flow
 * from overwriting those slots. The install methods register Xposed hooks through a pluggable
 * registrar, and the hooks inject bitmaps read from a content provider into the editor's
 * WallpaperInfo objects. During an apply, TemplateApplier.applyTemplate records an ApplyIntent
 * keyed weakly by config identity, and applyWallpaperWithConfig pushes a thread-local
 * ActiveApplyScope. The needApplyAll and slot-writer gates consult that scope to skip or narrow
 * native writes for owned slots. Ownership is re-queried on each decision rather than cached.
 */
package io.github.talrolix.hyperalive.hook;

import android.content.Context;
import android.content.res.AssetFileDescriptor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.view.View;

import de.robv.android.xposed.XC_MethodHook;

import java.io.InputStream;
import java.lang.ref.WeakReference;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

/**
 * 注入 MIUI AOD/ThemeManager 编辑器，使官方编辑页卡片与“固有”页面显示 HyperAlive 的展示位图。
 */
public final class WallpaperPreviewHook {

    private static final String PROVIDER_AUTHORITY = "io.github.talrolix.hyperalive.wallpaperpreview";
    /**
     * Package prefix prepended to the relative editor class names looked up through
     * HookUtils.findClass.
     */
    private static final String EDITOR = "com.miui.keyguard.editor.";

    private WallpaperPreviewHook() {}

    /** 实时判断某 slot 当前壁纸是否归属 HyperAlive。 */
    public interface OwnershipChecker {
        /**
         * Consulted freshly on every hook decision; any exception it throws is caught by
         * isSlotOwnedFresh and counted as "not owned".
         */
        boolean isOwned(Context context, String slot);
    }

    /** Hook 注册器，默认使用 HookUtils::hookMethod。 */
    public interface HookRegistrar {
        /**
         * The boolean result is only logged by the install methods; a failed hook simply leaves
         * that path unmodified.
         */
        boolean hookExact(Class<?> target, String method, XC_MethodHook hook, Class<?>... parameterTypes);
    }

    private static final HookRegistrar XPOSED_REGISTRAR = HookUtils::hookMethod;

    /** 从 Provider 读取展示/全分辨率位图 */
    public interface PreviewReader {
        /**
         * May return null; every caller rejects null or zero-sized bitmaps before using the
         * result.
         */
        Bitmap read(Context context, String slot);
    }

    /**
     * Sample size 2 decodes at half width and half height (a quarter of the pixels), enough for
     * cards and previews.
     */
    private static final PreviewReader PROVIDER_PREVIEW_READER =
            (context, slot) -> readBitmap(context, slot, 2);
    /**
     * Sample size 1 decodes at full resolution; used where the bitmap feeds a real wallpaper
     * apply.
     */
    private static final PreviewReader PROVIDER_FULLRES_READER =
            (context, slot) -> readBitmap(context, slot, 1);
    private static final OwnershipChecker PROVIDER_OWNERSHIP_CHECKER =
            WallpaperPreviewHook::checkOwnershipViaProvider;

    /**
     * Upper bound on stored intents; recordApplyIntent evicts the oldest entries before adding, so
     * the list never exceeds 64.
     */
    private static final int MAX_APPLY_INTENTS = 64;
    /**
     * incrementAndGet makes the first generation 1, so a generation of 0 can mean "no intent was
     * found" in ActiveApplyScope.
     */
    private static final AtomicLong NEXT_APPLY_GENERATION = new AtomicLong(0L);
    /**
     * Guarded by synchronizing on itself; ordered oldest to newest, which findApplyIntent relies
     * on when scanning backwards.
     */
    private static final List<ApplyIntentEntry> APPLY_INTENT_ENTRIES = new ArrayList<>();
    /**
     * Per-thread stack so that nested or concurrent applyWallpaperWithConfig calls on different
     * threads never see each other's scope.
     */
    private static final ThreadLocal<Deque<ActiveApplyScope>> ACTIVE_APPLY_SCOPES = new ThreadLocal<>();

    /** 一次应用链的复合作用域：跨越 applyWallpaperWithConfig → needApplyAll → slot 写入器。 */
    private static final class ActiveApplyScope {
        /**
         * The MethodHookParam of the hooked call; compared by reference in the after-hook to pop
         * only the scope this call pushed.
         */
        final Object paramIdentity;
        final Context context;
        final Object commonConfig;
        final OwnershipChecker ownershipChecker;
        final long generation;
        final boolean configOnly;
        /**
         * Set by a gate that skipped a native write; together with the next flag it decides
         * whether applyWallpaperWithConfig reports false.
         */
        boolean anySlotSuppressed;
        /**
         * Set when a gate let a native writer run, possibly with applyAll narrowed to one slot.
         */
        boolean anyNativeSlotExecuted;
        /**
         * Set by handleNeedApplyAllHook when it forces needApplyAll to return false inside this
         * scope.
         */
        boolean needApplyAllForcedFalse;

        ActiveApplyScope(Object paramIdentity, Context context, Object commonConfig,
                         OwnershipChecker ownershipChecker, long generation, boolean configOnly) {
            this.paramIdentity = paramIdentity;
            this.context = context;
            this.commonConfig = commonConfig;
            this.ownershipChecker = ownershipChecker;
            this.generation = generation;
            this.configOnly = configOnly;
        }
    }

    /**
     * Production entry point: Xposed registration, provider-backed readers and provider-based
     * ownership.
     */
    public static void installAod(ClassLoader loader) {
        installAod(loader, XPOSED_REGISTRAR, PROVIDER_PREVIEW_READER, PROVIDER_FULLRES_READER,
                PROVIDER_OWNERSHIP_CHECKER);
    }

    /**
     * Card views get the downsampled reader, while editable views and apply preparation get the
     * full-resolution reader.
     */
    public static void installAod(ClassLoader loader,
                                   HookRegistrar registrar,
                                   PreviewReader previewReader,
                                   PreviewReader fullResReader,
                                   OwnershipChecker ownershipChecker) {
        // Without a loader or registrar nothing can be resolved or hooked, so installation is
        // silently skipped.
        if (loader == null || registrar == null) {
            return;
        }
        installBaseTemplateLayerHook(loader, "AOD", registrar, previewReader, fullResReader, ownershipChecker);
        installAodApplyChainHooks(loader, registrar, previewReader, fullResReader, ownershipChecker);
    }

    /**
     * Production entry point for the theme manager; only the downsampled preview reader is used
     * there.
     */
    public static void installThemeManager(ClassLoader loader) {
        installThemeManager(loader, XPOSED_REGISTRAR, PROVIDER_PREVIEW_READER, PROVIDER_OWNERSHIP_CHECKER);
    }

    public static void installThemeManager(ClassLoader loader,
                                           HookRegistrar registrar,
                                           PreviewReader previewReader,
                                           OwnershipChecker ownershipChecker) {
        if (loader == null || registrar == null) {
            return;
        }

        // Both classes are needed because the holder methods are matched by their exact (String,
        // CommonConfig) signature.
        Class<?> vhClass = HookUtils.findClass(EDITOR + "settings.SettingsMyTemplateViewHolder", loader);
        Class<?> configClass = HookUtils.findClass(EDITOR + "data.bean.CommonConfig", loader);
        if (vhClass != null && configClass != null) {
            // One hook instance serves both holder methods; it runs before the original so the
            // config already carries the bitmap when the card is built.
            XC_MethodHook vhHook = new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    if (param.args == null) {
                        return;
                    }
                    // The config is located by type rather than position, so either argument order
                    // would still work.
                    Object commonConfig = findArgInstance(param.args, configClass);
                    if (commonConfig == null) {
                        return;
                    }
                    // The card's Context comes from the holder's itemView field; if that field is
                    // missing or not a View, the hook does nothing.
                    Object view = HookUtils.getField(param.thisObject, "itemView");
                    if (!(view instanceof View)) {
                        return;
                    }
                    Context context = ((View) view).getContext();
                    if (context == null) {
                        return;
                    }
                    int count = applyDisplayPreviewToCommonConfig(context, commonConfig, previewReader, ownershipChecker);
                    if (count > 0) {
                        HookUtils.log("WallpaperPreviewHook (ThemeManager): 已向首页卡片注入展示预览位图 (slots=" + count + ")");
                    }
                }
            };

            // The same hook is attached to both method names; either may be absent, which is only
            // reflected in the log.
            boolean createOrLoadHooked = registrar.hookExact(vhClass, "createOrLoadTemplateView",
                    vhHook, String.class, configClass);
            boolean vep5Hooked = registrar.hookExact(vhClass, "vep5",
                    vhHook, String.class, configClass);
            HookUtils.log("WallpaperPreviewHook (ThemeManager): 卡片展示精确 Hook (createOrLoadTemplateView="
                    + createOrLoadHooked + ", vep5=" + vep5Hooked + ")");
        } else {
            HookUtils.log("WallpaperPreviewHook (ThemeManager): 所需类未就绪 (holder="
                    + (vhClass != null) + ", config=" + (configClass != null) + ")");
        }

        // Card and editable readers are the same preview reader here, so the theme manager never
        // decodes full resolution.
        installBaseTemplateLayerHook(loader, "ThemeManager", registrar, previewReader, previewReader, ownershipChecker);
    }

    /**
     * Resolves the editor classes and hooks BaseTemplateView.createWallpaperLayer to swap in the
     * module's bitmap before the layer is built.
     */
    private static void installBaseTemplateLayerHook(ClassLoader loader, String label,
                                                     HookRegistrar registrar,
                                                     PreviewReader cardPreviewReader,
                                                     PreviewReader editablePreviewReader,
                                                     OwnershipChecker ownershipChecker) {
        Class<?> baseTemplateClass = HookUtils.findClass(EDITOR + "edit.base.BaseTemplateView", loader);
        Class<?> homeTemplateClass = HookUtils.findClass(EDITOR + "edit.base.HomeTemplateView", loader);
        Class<?> wallpaperInfoClass = HookUtils.findClass(EDITOR + "data.bean.WallpaperInfo", loader);
        Class<?> editFragmentClass = HookUtils.findClass(EDITOR + "edit.EditFragment", loader);
        // HomeTemplateView is optional: without it, the slot is always derived from the
        // WallpaperInfo type.
        if (baseTemplateClass == null || wallpaperInfoClass == null || editFragmentClass == null) {
            HookUtils.log("WallpaperPreviewHook (" + label + "): BaseTemplateView/WallpaperInfo/EditFragment 未就绪");
            return;
        }

        // The hook runs before the original, so setCurrentWallpaper on the WallpaperInfo argument
        // is what the original then renders.
        XC_MethodHook createWallpaperLayerHook = new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                // Needs at least (Context, WallpaperInfo); any other shape leaves the original
                // untouched.
                if (param.args == null || param.args.length < 2) {
                    return;
                }
                if (!(param.args[0] instanceof Context) || param.args[1] == null
                        || !wallpaperInfoClass.isInstance(param.args[1])) {
                    return;
                }
                // A wallpaper the user just changed in the editor must be shown as picked, so the
                // hook stands back when either getter reports a change.
                if (Boolean.TRUE.equals(invokeNoArg(param.thisObject, "getWallpaperHasChanged"))
                        || Boolean.TRUE.equals(invokeNoArg(param.thisObject, "isWallpaperChanged"))) {
                    return;
                }

                Context context = (Context) param.args[0];
                Object wallpaperInfo = param.args[1];
                String slot;
                // A HomeTemplateView always shows the home slot; any other template asks the
                // WallpaperInfo, which falls back to "lock".
                if (homeTemplateClass != null && homeTemplateClass.isInstance(param.thisObject)) {
                    slot = "home";
                } else {
                    slot = resolveSlotFromWallpaperInfo(wallpaperInfo);
                }
                if (!isSlotOwnedFresh(context, slot, ownershipChecker)) {
                    return; // 非 HyperAlive 占用：不干预，走官方自身 createWallpaperLayer 逻辑
                }

                // A missing or non-Boolean editable field counts as false and selects the card
                // reader.
                boolean editable = Boolean.TRUE.equals(HookUtils.getField(param.thisObject, "editable"));
                PreviewReader reader = editable && editablePreviewReader != null
                        ? editablePreviewReader : cardPreviewReader;
                if (reader == null) {
                    return;
                }
                Bitmap bitmap = reader.read(context, slot);
                if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
                    return;
                }
                // Failure of this reflective call is logged inside invokeOneArg, and the original
                // then runs with its own bitmap.
                invokeOneArg(wallpaperInfo, "setCurrentWallpaper", Bitmap.class, bitmap);
                HookUtils.log("WallpaperPreviewHook (" + label + "): createWallpaperLayer 已注入展示位图 ("
                        + slot + ", editable=" + editable + ")");
            }
        };
        // Exact signature (Context, WallpaperInfo, boolean, EditFragment, String); a different
        // signature on the device means the hook is not installed.
        boolean hooked = registrar.hookExact(baseTemplateClass, "createWallpaperLayer",
                createWallpaperLayerHook,
                Context.class, wallpaperInfoClass, boolean.class, editFragmentClass, String.class);
        HookUtils.log("WallpaperPreviewHook (" + label + "): createWallpaperLayer 精确 Hook=" + hooked);
    }

    /**
     * Hooks the TemplateApiImpl, WallpaperController and TemplateApplier methods of the apply
     * chain; each hook is installed only if all of its parameter classes resolve.
     */
    private static void installAodApplyChainHooks(ClassLoader loader,
                                                  HookRegistrar registrar,
                                                  PreviewReader previewReader,
                                                  PreviewReader fullResReader,
                                                  OwnershipChecker ownershipChecker) {
        Class<?> templateApiClass = HookUtils.findClass(EDITOR + "data.template.TemplateApiImpl", loader);
        Class<?> wallpaperInfoClass = HookUtils.findClass(EDITOR + "data.bean.WallpaperInfo", loader);
        Class<?> commonConfigClass = HookUtils.findClass(EDITOR + "data.bean.CommonConfig", loader);
        Class<?> bitmapClass = Bitmap.class;
        Class<?> screenshotSourceClass = HookUtils.findClass(EDITOR + "data.bean.ScreenshotSource", loader);
        Class<?> continuationClass = HookUtils.findClass("kotlin.coroutines.Continuation", loader);

        boolean getCurrentHooked = false;
        boolean applyEditHooked = false;
        boolean needApplyAllHooked = false;
        boolean applyWithConfigHooked = false;
        boolean imageHooked = false;
        boolean galleryHooked = false;
        boolean sensorHooked = false;
        boolean outerHooked = false;
        boolean toastHooked = false;

        if (templateApiClass != null) {
            if (wallpaperInfoClass != null) {
                // Runs after getCurrentWallpaper so it can check whether the original returned
                // null before deciding to replace the result.
                XC_MethodHook getCurrentHook = new XC_MethodHook() {
                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        Object apiContext = HookUtils.getField(param.thisObject, "context");
                        if (!(apiContext instanceof Context)) {
                            return;
                        }
                        Context context = (Context) apiContext;
                        // A missing argument resolves to "lock" through
                        // resolveSlotFromWallpaperInfo.
                        Object which = param.args != null && param.args.length >= 1 ? param.args[0] : null;
                        String slot = resolveSlotFromWallpaperInfo(which);
                        // The result is replaced only when the editor marks the slot as
                        // third-party or found no bitmap itself, and then only if the module owns
                        // the slot and a bitmap can be read.
                        boolean shouldOverride = isTemplateApiSlotThirdParty(param.thisObject, slot, loader)
                                || param.getResult() == null;
                        if (!shouldOverride) {
                            return;
                        }
                        if (!isSlotOwnedFresh(context, slot, ownershipChecker) || previewReader == null) {
                            return;
                        }
                        Bitmap bitmap = previewReader.read(context, slot);
                        if (bitmap != null) {
                            param.setResult(bitmap);
                            HookUtils.log("WallpaperPreviewHook (AOD): getCurrentWallpaper 已返回 HyperAlive 展示预览图 (" + slot + ")");
                        }
                    }
                };
                getCurrentHooked = registrar.hookExact(templateApiClass, "getCurrentWallpaper",
                        getCurrentHook, wallpaperInfoClass);
            }

            if (commonConfigClass != null && screenshotSourceClass != null && continuationClass != null) {
                // Fallback preparation for applyEditPageTemplate, which may be reached without
                // going through TemplateApplier.applyTemplate.
                XC_MethodHook applyEditHook = new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        if (param.args == null || param.args.length < 1 || param.args[0] == null) {
                            return;
                        }
                        Object apiContext = HookUtils.getField(param.thisObject, "context");
                        if (!(apiContext instanceof Context)) {
                            return;
                        }
                        Context context = (Context) apiContext;
                        Object commonConfig = param.args[0];
                        // A recorded intent tells whether the user changed the wallpaper;
                        // preparation is skipped entirely in that case.
                        ApplyIntent intent = findApplyIntent(commonConfig);
                        boolean wallpaperChanged = intent != null && intent.wallpaperChangedInEditor;
                        // With no intent and an owned third-party slot, a config-only intent is
                        // recorded so the later scope and gate hooks treat this apply as
                        // configuration-only.
                        if (intent == null
                                && hasOwnedThirdPartySlot(context, commonConfig, ownershipChecker)) {
                            // 无意图回退路径：按 config-only 记录
                            recordApplyIntent(commonConfig, false);
                        }
                        // forceReplace is false here, so a slot whose current bitmap already has a
                        // matching position info is kept as it is.
                        int prepared = prepareCommonConfigForNativeApply(
                                context, commonConfig, wallpaperChanged, false,
                                fullResReader, ownershipChecker, loader);
                        if (prepared > 0) {
                            HookUtils.log("WallpaperPreviewHook (AOD): applyEditPageTemplate 已兜底补全全分辨率配置 ("
                                    + prepared + ")");
                        }
                    }
                };
                applyEditHooked = registrar.hookExact(templateApiClass, "applyEditPageTemplate",
                        applyEditHook, commonConfigClass, screenshotSourceClass, bitmapClass, bitmapClass,
                        bitmapClass, long.class, boolean.class, boolean.class, boolean.class,
                        boolean.class, boolean.class, continuationClass);
            }

            Class<?> colorInfoClass = HookUtils.findClass("com.miui.keyguard.editor.utils.PickWallpaperColorInfo", loader);
            Class<?> pairClass = HookUtils.findClass("kotlin.Pair", loader);
            Class<?> wallpaperApplyParamClass = HookUtils.findClass(EDITOR + "data.template.WallpaperApplyParam", loader);

            if (commonConfigClass != null) {
                XC_MethodHook needAllHook = new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        // needApplyAll takes (Bitmap, CommonConfig); a shorter argument array
                        // yields a null config, which handleNeedApplyAllHook tolerates.
                        Object commonConfig = param.args != null && param.args.length >= 2 ? param.args[1] : null;
                        handleNeedApplyAllHook(param, commonConfig, ownershipChecker);
                    }
                };
                needApplyAllHooked = registrar.hookExact(templateApiClass, "needApplyAll",
                        needAllHook, bitmapClass, commonConfigClass);
            }

            if (commonConfigClass != null && colorInfoClass != null
                    && pairClass != null && wallpaperApplyParamClass != null) {
                // Brackets applyWallpaperWithConfig: the before-hook pushes a scope that the
                // writer gates read, and the after-hook pops it and may adjust the result.
                XC_MethodHook applyWithConfigHook = new XC_MethodHook() {
                    @Override
                    protected void beforeHookedMethod(MethodHookParam param) {
                        Object apiContext = HookUtils.getField(param.thisObject, "context");
                        if (!(apiContext instanceof Context)) {
                            return;
                        }
                        Context context = (Context) apiContext;
                        Object commonConfig = param.args != null && param.args.length >= 1 ? param.args[0] : null;
                        ApplyIntent intent = findApplyIntent(commonConfig);
                        // An intent decides config-only directly; without one, the apply counts as
                        // config-only when some third-party slot is owned by the module.
                        boolean configOnly = intent != null
                                ? !intent.wallpaperChangedInEditor
                                : hasOwnedThirdPartySlot(context, commonConfig, ownershipChecker);
                        // Generation 0 marks "no intent", and isSupersededApplyScope never treats
                        // such a scope as stale.
                        long generation = intent != null ? intent.generation : 0L;
                        // Pushed even when configOnly is false, so the after-hook always finds its
                        // own scope and the stack stays balanced.
                        pushActiveApplyScope(new ActiveApplyScope(param, context, commonConfig,
                                ownershipChecker, generation, configOnly));
                    }

                    @Override
                    protected void afterHookedMethod(MethodHookParam param) {
                        // Returns null when the before-hook returned early without pushing, so
                        // nothing else is popped by mistake.
                        ActiveApplyScope scope = popMatchingApplyScope(param);
                        if (scope == null) {
                            return;
                        }
                        // Example: a config-only apply where both lock writers were skipped and no
                        // writer ran returns false instead of the original result.
                        if (scope.configOnly && scope.anySlotSuppressed && !scope.anyNativeSlotExecuted) {
                            // 原生流程未执行任何槽位：返回 false
                            param.setResult(Boolean.FALSE);
                        }
                    }
                };
                applyWithConfigHooked = registrar.hookExact(templateApiClass, "applyWallpaperWithConfig",
                        applyWithConfigHook, commonConfigClass, bitmapClass, bitmapClass, boolean.class,
                        String.class, String.class, bitmapClass, boolean.class, colorInfoClass, pairClass,
                        pairClass, wallpaperApplyParamClass, boolean.class);
            }

            if (wallpaperInfoClass != null && pairClass != null && wallpaperApplyParamClass != null) {
                // Argument indices are (isLock=5, applyAll=10), both boolean parameters in this
                // signature; the gate only acts inside a config-only scope.
                imageHooked = registrar.hookExact(templateApiClass, "applyImageWallpaper",
                        createSlotWriterGateHook(5, 10, "TemplateApiImpl.applyImageWallpaper"),
                        bitmapClass, boolean.class, String.class, wallpaperInfoClass, boolean.class,
                        boolean.class, boolean.class, bitmapClass, pairClass, wallpaperApplyParamClass,
                        boolean.class);
            }
            if (wallpaperInfoClass != null) {
                // Gallery writer: isLock at index 4, applyAll at index 7.
                galleryHooked = registrar.hookExact(templateApiClass, "applyGalleryWallpaper",
                        createSlotWriterGateHook(4, 7, "TemplateApiImpl.applyGalleryWallpaper"),
                        bitmapClass, boolean.class, wallpaperInfoClass, String.class, boolean.class,
                        boolean.class, boolean.class, boolean.class);
                // Sensor writer: isLock at index 4, applyAll at index 3, matching the boolean
                // positions of this five-argument signature.
                sensorHooked = registrar.hookExact(templateApiClass, "applySensorWallpaper",
                        createSlotWriterGateHook(4, 3, "TemplateApiImpl.applySensorWallpaper"),
                        wallpaperInfoClass, boolean.class, boolean.class, boolean.class, boolean.class);
                // The outer-video call carries two WallpaperInfo arguments, so it uses a dedicated
                // gate that can drop them one at a time.
                outerHooked = registrar.hookExact(templateApiClass, "applySensorOuterVideo",
                        new XC_MethodHook() {
                            @Override
                            protected void beforeHookedMethod(MethodHookParam param) {
                                gateSensorOuterVideoCall(param);
                            }
                        },
                        wallpaperInfoClass, wallpaperInfoClass, String.class);
            }

            // Setting a null result before the original skips the toast when the lock slot is
            // third-party and owned by the module.
            XC_MethodHook toastHook = new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    Object apiContext = HookUtils.getField(param.thisObject, "context");
                    if (!(apiContext instanceof Context)) {
                        return;
                    }
                    if (isTemplateApiSlotThirdParty(param.thisObject, "lock", loader)) {
                        if (isSlotOwnedFresh((Context) apiContext, "lock", ownershipChecker)) {
                            param.setResult(null);
                        }
                    }
                }
            };
            toastHooked = registrar.hookExact(templateApiClass, "showCantApplyThirdPartyWallpaperToast",
                    toastHook);

            HookUtils.log("WallpaperPreviewHook (AOD): TemplateApiImpl 精确 Hook (getWall=" + getCurrentHooked
                    + ", applyEdit=" + applyEditHooked + ", needAll=" + needApplyAllHooked
                    + ", withCfg=" + applyWithConfigHooked + ", img=" + imageHooked
                    + ", gallery=" + galleryHooked + ", sensor=" + sensorHooked
                    + ", outer=" + outerHooked + ", toast=" + toastHooked + ")");
        } else {
            HookUtils.log("WallpaperPreviewHook (AOD): 未找到 TemplateApiImpl，跳过应用链路 Hook");
        }

        // WallpaperController writers are gated the same way as TemplateApiImpl writers, through
        // the current thread's apply scope.
        Class<?> wallpaperControllerClass =
                HookUtils.findClass(EDITOR + "edit.wallpaper.WallpaperController", loader);
        if (wallpaperControllerClass != null) {
            Class<?> pairClass = HookUtils.findClass("kotlin.Pair", loader);
            Class<?> wallpaperApplyParamClass = HookUtils.findClass(EDITOR + "data.template.WallpaperApplyParam", loader);

            // Video writer: isLock at index 4, applyAll at index 7.
            boolean videoHooked = registrar.hookExact(wallpaperControllerClass, "applyVideoWallpaper",
                    createSlotWriterGateHook(4, 7, "WallpaperController.applyVideoWallpaper"),
                    String.class, Object.class, int.class, boolean.class, boolean.class, boolean.class,
                    boolean.class, boolean.class, int.class, Boolean.class);

            XC_MethodHook controllerSuperHook = new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    gateSuperWallpaperCall(param);
                }
            };
            // Super wallpapers cover both slots, so this gate blocks the whole call when either
            // slot is owned.
            boolean superHooked = registrar.hookExact(wallpaperControllerClass, "applySuperWallpaper",
                    controllerSuperHook, String.class, Context.class, boolean.class);

            boolean controllerImageHooked = false;
            if (pairClass != null && wallpaperApplyParamClass != null) {
                // Lock-image writer: isLock at index 2, applyAll at index 10.
                controllerImageHooked = registrar.hookExact(wallpaperControllerClass, "applyImageLockWallpaper",
                        createSlotWriterGateHook(2, 10, "WallpaperController.applyImageLockWallpaper"),
                        bitmapClass, int.class, boolean.class, boolean.class, boolean.class, boolean.class,
                        boolean.class, int.class, pairClass, wallpaperApplyParamClass, boolean.class);
            }

            HookUtils.log("WallpaperPreviewHook (AOD): WallpaperController 精确 Hook (video="
                    + videoHooked + ", super=" + superHooked + ", imgLock=" + controllerImageHooked + ")");
        }

        Class<?> templateApplierClass = HookUtils.findClass(EDITOR + "edit.base.TemplateApplier", loader);
        Class<?> baseTemplateViewClass = HookUtils.findClass(EDITOR + "edit.base.BaseTemplateView", loader);
        if (templateApplierClass != null && baseTemplateViewClass != null) {
            // Earliest point of the apply chain: the intent recorded here is what the later
            // TemplateApiImpl hooks and writer gates look up.
            XC_MethodHook applyTemplateHook = new XC_MethodHook() {
                @Override
                protected void beforeHookedMethod(MethodHookParam param) {
                    if (param.args == null || param.args.length < 1 || !(param.args[0] instanceof View)) {
                        return;
                    }
                    View previewView = (View) param.args[0];
                    Context context = previewView.getContext();
                    if (context == null) {
                        return;
                    }
                    // Captured before the intent is recorded; true marks a real wallpaper change
                    // and makes preparation return 0.
                    boolean wallpaperChanged = Boolean.TRUE.equals(invokeNoArg(previewView, "getWallpaperHasChanged"))
                            || Boolean.TRUE.equals(invokeNoArg(previewView, "isWallpaperChanged"));
                    // The template config is tried through two getter names and then the field,
                    // each step only when the previous yields null.
                    Object config = invokeNoArg(previewView, "templateConfig");
                    if (config == null) {
                        config = invokeNoArg(previewView, "getTemplateConfig");
                    }
                    if (config == null) {
                        config = HookUtils.getField(previewView, "templateConfig");
                    }
                    if (config == null) {
                        return;
                    }
                    // 首先记录应用意图，供下游 TemplateApiImpl/WallpaperController 的 Hook 判定
                    recordApplyIntent(config, wallpaperChanged);
                    // forceReplace is true here, so owned slots always get the full-resolution
                    // bitmap and fresh position info.
                    int prepared = prepareCommonConfigForNativeApply(
                            context, config, wallpaperChanged, true, fullResReader, ownershipChecker, loader);
                    if (prepared > 0) {
                        HookUtils.log("WallpaperPreviewHook (AOD): TemplateApplier.applyTemplate 已准备全分辨率配置 ("
                                + prepared + ")");
                    }
                }
            };
            boolean applied = registrar.hookExact(templateApplierClass, "applyTemplate", applyTemplateHook,
                    baseTemplateViewClass, boolean.class);
            HookUtils.log("WallpaperPreviewHook (AOD): TemplateApplier.applyTemplate 精确 Hook="
                    + applied);
        }
    }

    // ===== 应用意图 =====

    public static final class ApplyIntent {
        /**
         * Monotonic per process; a larger value for the same config object marks a newer apply
         * request.
         */
        public final long generation;
        /**
         * False means the apply only changes configuration, which enables the config-only gates.
         */
        public final boolean wallpaperChangedInEditor;

        ApplyIntent(long generation, boolean wallpaperChangedInEditor) {
            this.generation = generation;
            this.wallpaperChangedInEditor = wallpaperChangedInEditor;
        }
    }

    /**
     * Returns the new intent, or null for a null config; a config always maps to at most one
     * entry, the newest.
     */
    public static ApplyIntent recordApplyIntent(Object config, boolean wallpaperChanged) {
        if (config == null) {
            return null;
        }
        ApplyIntent intent = new ApplyIntent(
                NEXT_APPLY_GENERATION.incrementAndGet(), wallpaperChanged);
        // The sweep drops entries whose config was collected as well as any older entry for this
        // same config object.
        synchronized (APPLY_INTENT_ENTRIES) {
            for (Iterator<ApplyIntentEntry> it = APPLY_INTENT_ENTRIES.iterator(); it.hasNext(); ) {
                ApplyIntentEntry entry = it.next();
                Object stored = entry.configRef.get();
                if (stored == null || stored == config) {
                    it.remove();
                }
            }
            // Evicts from index 0, the oldest entry, until there is room; e.g. with 64 entries,
            // one is removed and the new one becomes the 64th.
            while (APPLY_INTENT_ENTRIES.size() >= MAX_APPLY_INTENTS) {
                APPLY_INTENT_ENTRIES.remove(0);
            }
            APPLY_INTENT_ENTRIES.add(new ApplyIntentEntry(config, intent));
        }
        return intent;
    }

    /**
     * Matches by object identity, never by equals, so two equal but distinct configs keep separate
     * intents.
     */
    public static ApplyIntent findApplyIntent(Object config) {
        if (config == null) {
            return null;
        }
        // Computed once and compared against each entry's cached hash as a cheap filter before the
        // reference comparison.
        int hash = System.identityHashCode(config);
        synchronized (APPLY_INTENT_ENTRIES) {
            // Walks backwards so removing a cleared entry at index i does not shift the entries
            // still to be visited.
            for (int i = APPLY_INTENT_ENTRIES.size() - 1; i >= 0; i--) {
                ApplyIntentEntry entry = APPLY_INTENT_ENTRIES.get(i);
                Object stored = entry.configRef.get();
                if (stored == null) {
                    APPLY_INTENT_ENTRIES.remove(i);
                    continue;
                }
                if (entry.identityHash == hash && stored == config) {
                    return entry.intent;
                }
            }
        }
        return null;
    }

    /**
     * True when the lock or home slot is flagged third-party by the config and is currently owned;
     * lock is checked first and short-circuits.
     */
    private static boolean hasOwnedThirdPartySlot(Context context, Object commonConfig, OwnershipChecker ownershipChecker) {
        if (context == null || commonConfig == null) {
            return false;
        }
        Object lockInfo = getSlotConfig(commonConfig, "lock");
        if (isThirdPartySlot(lockInfo) && isSlotOwnedFresh(context, "lock", ownershipChecker)) {
            return true;
        }
        Object homeInfo = getSlotConfig(commonConfig, "home");
        return isThirdPartySlot(homeInfo) && isSlotOwnedFresh(context, "home", ownershipChecker);
    }

    // ===== 应用作用域 =====

    private static void pushActiveApplyScope(ActiveApplyScope scope) {
        // The deque is created lazily on first push for each thread.
        Deque<ActiveApplyScope> deque = ACTIVE_APPLY_SCOPES.get();
        if (deque == null) {
            deque = new ArrayDeque<>(2);
            ACTIVE_APPLY_SCOPES.set(deque);
        }
        deque.push(scope);
    }

    private static ActiveApplyScope peekActiveApplyScope() {
        Deque<ActiveApplyScope> deque = ACTIVE_APPLY_SCOPES.get();
        return deque != null && !deque.isEmpty() ? deque.peek() : null;
    }

    /**
     * Pops only when the top scope belongs to this call; a mismatch leaves the stack untouched and
     * returns null.
     */
    private static ActiveApplyScope popMatchingApplyScope(Object paramId) {
        Deque<ActiveApplyScope> deque = ACTIVE_APPLY_SCOPES.get();
        if (deque == null || deque.isEmpty()) {
            return null;
        }
        ActiveApplyScope top = deque.peek();
        if (top != null && top.paramIdentity == paramId) {
            deque.pop();
            if (deque.isEmpty()) {
                // Clears the thread-local once empty, so idle threads keep no deque.
                ACTIVE_APPLY_SCOPES.remove();
            }
            return top;
        }
        return null;
    }

    /**
     * A scope is stale when a newer intent was recorded for the same config object after the scope
     * captured its generation.
     */
    private static boolean isSupersededApplyScope(ActiveApplyScope scope) {
        // Scopes without an intent (generation 0) or config are never considered superseded.
        if (scope == null || scope.commonConfig == null || scope.generation <= 0L) {
            return false;
        }
        ApplyIntent latest = findApplyIntent(scope.commonConfig);
        return latest != null && latest.generation > scope.generation;
    }

    // ===== 应用路径共用 Hook =====

    private static void handleNeedApplyAllHook(XC_MethodHook.MethodHookParam param, Object commonConfig,
                                               OwnershipChecker ownershipChecker) {
        // Inside an apply scope, the scope's context, checker and config-only flag take priority
        // over those of the hooked call.
        ActiveApplyScope scope = peekActiveApplyScope();
        boolean configOnly;
        Context context;
        OwnershipChecker checker;
        if (scope != null) {
            configOnly = scope.configOnly;
            context = scope.context;
            checker = scope.ownershipChecker != null ? scope.ownershipChecker : ownershipChecker;
        } else {
            Object apiContext = HookUtils.getField(param.thisObject, "context");
            if (!(apiContext instanceof Context)) {
                return;
            }
            context = (Context) apiContext;
            checker = ownershipChecker;
            ApplyIntent intent = findApplyIntent(commonConfig);
            configOnly = intent != null
                    ? !intent.wallpaperChangedInEditor
                    : hasOwnedThirdPartySlot(context, commonConfig, checker);
        }
        // A full apply after a real wallpaper change keeps the original needApplyAll result.
        if (!configOnly) {
            return;
        }
        boolean lockOwned = isSlotOwnedFresh(context, "lock", checker);
        boolean homeOwned = isSlotOwnedFresh(context, "home", checker);
        if (!lockOwned && !homeOwned) {
            return;
        }
        // Example: lock owned and home not owned gives a false result, so the editor does not
        // apply to all slots.
        param.setResult(Boolean.FALSE);
        if (scope != null) {
            scope.needApplyAllForcedFalse = true;
        }
        HookUtils.log("WallpaperPreviewHook (AOD): config-only 保留 HyperAlive 槽位，强制 needApplyAll=false (lock="
                + lockOwned + ", home=" + homeOwned + ")");
    }

    // ===== Slot 写入器共用 Hook 工厂 =====

    /**
     * 创建通用的 slot 写入器闸门 hook。
     *
     * @param isLockArgIdx isLock 布尔参数的索引
     * @param applyAllArgIdx applyAll 布尔参数的索引
     * @param tag 诊断标签
     * @return 可注入的 XC_MethodHook
     */
    private static XC_MethodHook createSlotWriterGateHook(final int isLockArgIdx, final int applyAllArgIdx,
                                                          final String tag) {
        // Each writer gets its own hook instance so that the argument indices and tag travel with
        // it.
        return new XC_MethodHook() {
            @Override
            protected void beforeHookedMethod(MethodHookParam param) {
                gateSlotWriterCall(param, isLockArgIdx, applyAllArgIdx, tag);
            }
        };
    }

    /**
     * Decides, just before a native slot writer runs, whether to skip it, narrow applyAll, or let
     * it run unchanged.
     */
    private static void gateSlotWriterCall(XC_MethodHook.MethodHookParam param, int isLockArgIdx,
                                           int applyAllArgIdx, String tag) {
        ActiveApplyScope scope = peekActiveApplyScope();
        // Outside any scope, or in a scope for a real wallpaper change, writers always run
        // untouched.
        if (scope == null || !scope.configOnly) {
            return;
        }
        // Both indices must exist in the argument array; otherwise the call is left alone.
        if (param.args == null || param.args.length <= Math.max(isLockArgIdx, applyAllArgIdx)) {
            return;
        }
        // A newer apply for the same config has started, so this older request writes nothing.
        if (isSupersededApplyScope(scope)) {
            scope.anySlotSuppressed = true;
            param.setResult(null);
            HookUtils.log("WallpaperPreviewHook (AOD): " + tag
                    + " 请求代次已过期，跳过写入 (gen=" + scope.generation + ")");
            return;
        }
        // Non-Boolean or missing values count as false, so an unclear slot flag is treated as a
        // home write.
        boolean requestedIsLock = Boolean.TRUE.equals(param.args[isLockArgIdx]);
        boolean applyAll = Boolean.TRUE.equals(param.args[applyAllArgIdx]);
        String suppressSlot = requestedIsLock ? "lock" : "home";
        String protectSlot = requestedIsLock ? "home" : "lock";
        // Skipping the writer by setting a null result prevents the native write to an owned slot.
        if (isSlotOwnedFresh(scope.context, suppressSlot, scope.ownershipChecker)) {
            scope.anySlotSuppressed = true;
            param.setResult(null);
            HookUtils.log("WallpaperPreviewHook (AOD): config-only 已阻止 " + tag + " 覆盖模块槽位 ("
                    + suppressSlot + ", applyAll=" + applyAll
                    + ", gen=" + scope.generation + ")");
        } else if (applyAll) {
            if (isSlotOwnedFresh(scope.context, protectSlot, scope.ownershipChecker)) {
                param.args[applyAllArgIdx] = Boolean.FALSE;
                HookUtils.log("WallpaperPreviewHook (AOD): config-only 已将 " + tag
                        + " 的 applyAll 降级为单槽 (" + suppressSlot + ", protect=" + protectSlot + ")");
            }
            // The native writer still runs after narrowing, so it counts as executed.
            scope.anyNativeSlotExecuted = true;
        } else {
            scope.anyNativeSlotExecuted = true;
        }
    }

    // ===== Sensor outer video / Super wallpaper 闸门 =====

    private static void gateSensorOuterVideoCall(XC_MethodHook.MethodHookParam param) {
        // Same scope rules as the slot writers, but ownership is applied per argument instead of
        // through an isLock flag.
        ActiveApplyScope scope = peekActiveApplyScope();
        if (scope == null || !scope.configOnly) {
            return;
        }
        if (param.args == null || param.args.length < 2) {
            return;
        }
        if (isSupersededApplyScope(scope)) {
            scope.anySlotSuppressed = true;
            param.setResult(null);
            return;
        }
        boolean lockOwned = isSlotOwnedFresh(scope.context, "lock", scope.ownershipChecker);
        boolean homeOwned = isSlotOwnedFresh(scope.context, "home", scope.ownershipChecker);
        // The first argument is dropped for an owned lock slot and the second for an owned home
        // slot.
        if (lockOwned) {
            param.args[0] = null;
        }
        if (homeOwned) {
            param.args[1] = null;
        }
        // When both arguments end up null, whether dropped here or passed in null, the call is
        // skipped entirely.
        if (param.args[0] == null && param.args[1] == null) {
            scope.anySlotSuppressed = true;
            param.setResult(null);
            HookUtils.log("WallpaperPreviewHook (AOD): config-only 已跳过 applySensorOuterVideo ("
                    + "lockOwned=" + lockOwned + ", homeOwned=" + homeOwned + ")");
        } else {
            scope.anyNativeSlotExecuted = true;
        }
    }

    /**
     * Blocks the whole super-wallpaper call whenever either slot is owned, since it cannot be
     * narrowed to one slot.
     */
    private static void gateSuperWallpaperCall(XC_MethodHook.MethodHookParam param) {
        ActiveApplyScope scope = peekActiveApplyScope();
        if (scope == null || !scope.configOnly) {
            return;
        }
        if (isSupersededApplyScope(scope)) {
            scope.anySlotSuppressed = true;
            param.setResult(null);
            return;
        }
        boolean lockOwned = isSlotOwnedFresh(scope.context, "lock", scope.ownershipChecker);
        boolean homeOwned = isSlotOwnedFresh(scope.context, "home", scope.ownershipChecker);
        if (lockOwned || homeOwned) {
            scope.anySlotSuppressed = true;
            param.setResult(null);
            HookUtils.log("WallpaperPreviewHook (AOD): config-only 已阻止 applySuperWallpaper 覆盖模块槽位 ("
                    + "lock=" + lockOwned + ", home=" + homeOwned + ")");
        } else {
            scope.anyNativeSlotExecuted = true;
        }
    }

    // ===== 展示位图注入（ThemeManager） =====

    public static int applyDisplayPreviewToCommonConfig(Context context, Object commonConfig,
                                                        PreviewReader previewReader, OwnershipChecker ownershipChecker) {
        // Returns how many of the two slots (0 to 2) received the preview bitmap.
        if (context == null || commonConfig == null || previewReader == null) {
            return 0;
        }
        int count = 0;
        // Slot info objects come from public getters; a missing getter yields null and that slot
        // is skipped.
        Object lockInfo = invokeNoArg(commonConfig, "getLockscreenInfo");
        if (lockInfo != null) {
            Object wallpaperInfo = invokeNoArg(lockInfo, "getWallpaperInfo");
            if (applyDisplayPreviewToSlot(context, lockInfo, wallpaperInfo, "lock", previewReader, ownershipChecker)) {
                count++;
            }
        }
        Object homeInfo = invokeNoArg(commonConfig, "getHomeInfo");
        if (homeInfo != null) {
            Object wallpaperInfo = invokeNoArg(homeInfo, "getWallpaperInfo");
            if (applyDisplayPreviewToSlot(context, homeInfo, wallpaperInfo, "home", previewReader, ownershipChecker)) {
                count++;
            }
        }
        return count;
    }

    /**
     * slotInfo is not read; only the WallpaperInfo receives the bitmap.
     */
    public static boolean applyDisplayPreviewToSlot(Context context, Object slotInfo, Object wallpaperInfo,
                                                    String slot, PreviewReader previewReader,
                                                    OwnershipChecker ownershipChecker) {
        if (context == null || wallpaperInfo == null || previewReader == null) {
            return false;
        }
        if (!isSlotOwnedFresh(context, slot, ownershipChecker)) {
            return false;
        }
        Bitmap bitmap = previewReader.read(context, slot);
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return false;
        }
        // True only when setCurrentWallpaper was found and completed without throwing.
        return invokeOneArg(wallpaperInfo, "setCurrentWallpaper", Bitmap.class, bitmap);
    }

    // ===== 全分辨率配置兜底（AOD） =====

    public static int prepareCommonConfigForNativeApply(Context context, Object commonConfig, boolean wallpaperChanged,
                                                        PreviewReader fullResReader, OwnershipChecker ownershipChecker,
                                                        ClassLoader loader) {
        // Convenience overload that always forces replacement.
        return prepareCommonConfigForNativeApply(context, commonConfig, wallpaperChanged, true,
                fullResReader, ownershipChecker, loader);
    }

    /**
     * Fills owned slots with the full-resolution bitmap plus matching position info so the native
     * apply writes the module's wallpaper; returns the count of slots prepared.
     */
    public static int prepareCommonConfigForNativeApply(Context context, Object commonConfig, boolean wallpaperChanged,
                                                        boolean forceReplace,
                                                        PreviewReader fullResReader, OwnershipChecker ownershipChecker,
                                                        ClassLoader loader) {
        // A real wallpaper change in the editor returns 0 without touching the config.
        if (context == null || commonConfig == null || fullResReader == null || wallpaperChanged) {
            return 0;
        }
        int count = 0;
        Object lockInfo = invokeNoArg(commonConfig, "getLockscreenInfo");
        if (lockInfo != null) {
            Object wallpaperInfo = invokeNoArg(lockInfo, "getWallpaperInfo");
            if (prepareSlotForNativeApply(context, lockInfo, wallpaperInfo, "lock",
                    forceReplace, fullResReader, ownershipChecker, loader)) {
                count++;
            }
        }
        Object homeInfo = invokeNoArg(commonConfig, "getHomeInfo");
        if (homeInfo != null) {
            Object wallpaperInfo = invokeNoArg(homeInfo, "getWallpaperInfo");
            if (prepareSlotForNativeApply(context, homeInfo, wallpaperInfo, "home",
                    forceReplace, fullResReader, ownershipChecker, loader)) {
                count++;
            }
        }
        return count;
    }

    public static boolean prepareSlotForNativeApply(Context context, Object slotInfo, Object wallpaperInfo, String slot,
                                                    PreviewReader fullResReader, OwnershipChecker ownershipChecker,
                                                    ClassLoader loader) {
        return prepareSlotForNativeApply(context, slotInfo, wallpaperInfo, slot, true,
                fullResReader, ownershipChecker, loader);
    }

    /**
     * Mutates the WallpaperInfo step by step and reverts every change if a later step fails, so
     * the config is either fully prepared or left as before.
     */
    public static boolean prepareSlotForNativeApply(Context context, Object slotInfo, Object wallpaperInfo, String slot,
                                                    boolean forceReplace,
                                                    PreviewReader fullResReader, OwnershipChecker ownershipChecker,
                                                    ClassLoader loader) {
        if (context == null || wallpaperInfo == null || fullResReader == null) {
            return false;
        }
        if (!isSlotOwnedFresh(context, slot, ownershipChecker)) {
            return false;
        }
        // Old values are captured before any setter runs; they are what rollbackSlotApplyPrep
        // restores.
        Object oldBitmap = invokeNoArg(wallpaperInfo, "getCurrentWallpaper");
        // Without forceReplace, a usable existing bitmap whose position info already spans its
        // size is kept, and false is returned.
        if (!forceReplace && oldBitmap instanceof Bitmap) {
            Bitmap old = (Bitmap) oldBitmap;
            if (old.getWidth() > 0 && old.getHeight() > 0
                    && hasMatchingValidPositionInfo(wallpaperInfo, old.getWidth(), old.getHeight())) {
                return false; // 已有匹配的 positionInfo：保持原始行为
            }
        }
        Bitmap bitmap = fullResReader.read(context, slot);
        if (bitmap == null || bitmap.getWidth() <= 0 || bitmap.getHeight() <= 0) {
            return false;
        }
        // Resolved before mutation so that rollback can still restore the old position info.
        Class<?> positionInfoClass = findPositionInfoClass(wallpaperInfo, loader);
        Object oldResourceType = invokeNoArg(wallpaperInfo, "getResourceType");
        Object oldPositionInfo = invokeNoArg(wallpaperInfo, "getPositionInfo");
        if (!invokeOneArg(wallpaperInfo, "setCurrentWallpaper", Bitmap.class, bitmap)) {
            return false;
        }
        boolean resourceTypeChanged = false;
        // The resource type is set to "image" only when it is missing or empty; an existing type
        // is kept and never rolled back.
        if (!(oldResourceType instanceof String) || ((String) oldResourceType).isEmpty()) {
            if (invokeOneArg(wallpaperInfo, "setResourceType", String.class, "image")) {
                resourceTypeChanged = true;
            } else {
                rollbackSlotApplyPrep(wallpaperInfo, oldBitmap, oldResourceType, oldPositionInfo, positionInfoClass, false);
                return false;
            }
        }
        // Example: a 1080x2400 bitmap yields position info spanning (0,0)-(1080,2400), which
        // hasMatchingValidPositionInfo accepts.
        Object positionInfo = createValidPositionInfo(positionInfoClass, bitmap.getWidth(), bitmap.getHeight());
        if (positionInfo == null || !invokeOneArg(wallpaperInfo, "setPositionInfo", positionInfoClass, positionInfo)) {
            rollbackSlotApplyPrep(wallpaperInfo, oldBitmap, oldResourceType, oldPositionInfo, positionInfoClass, resourceTypeChanged);
            return false;
        }
        // Reads the values back to confirm that the setters actually stored them; any mismatch is
        // rolled back.
        if (invokeNoArg(wallpaperInfo, "getCurrentWallpaper") != bitmap
                || !hasMatchingValidPositionInfo(wallpaperInfo, bitmap.getWidth(), bitmap.getHeight())) {
            rollbackSlotApplyPrep(wallpaperInfo, oldBitmap, oldResourceType, oldPositionInfo, positionInfoClass, resourceTypeChanged);
            return false;
        }
        return true;
    }

    /**
     * Reverses prepareSlotForNativeApply's setters, each best-effort; failures are only logged by
     * invokeOneArg.
     */
    private static void rollbackSlotApplyPrep(Object wallpaperInfo, Object oldBitmap, Object oldResourceType,
                                              Object oldPositionInfo, Class<?> positionInfoClass,
                                              boolean resourceTypeChanged) {
        if (wallpaperInfo == null) {
            return;
        }
        // oldBitmap may be null or not a Bitmap; in that case the setter either stores null or
        // fails and logs.
        invokeOneArg(wallpaperInfo, "setCurrentWallpaper", Bitmap.class, oldBitmap);
        if (resourceTypeChanged) {
            invokeOneArg(wallpaperInfo, "setResourceType", String.class, oldResourceType);
        }
        // The position info is always restored when its class is known, even if it was never
        // replaced.
        if (positionInfoClass != null) {
            invokeOneArg(wallpaperInfo, "setPositionInfo", positionInfoClass, oldPositionInfo);
        }
    }

    // ===== 实时属主校验 =====

    private static boolean isSlotOwnedFresh(Context context, String slot, OwnershipChecker ownershipChecker) {
        // A missing context or checker means "not owned", so every hook falls back to native
        // behaviour.
        if (context == null || ownershipChecker == null) {
            return false;
        }
        try {
            // No caching: each call asks the checker again, so ownership changes are picked up on
            // the next decision.
            return ownershipChecker.isOwned(context, slot);
        } catch (Throwable t) {
            HookUtils.log("WallpaperPreviewHook: 实时归属检查异常 (" + slot + "): " + t.getMessage());
            return false;
        }
    }

    /**
     * A slot counts as owned when the provider can open a descriptor for its URI; any exception,
     * including file-not-found, means not owned.
     */
    private static boolean checkOwnershipViaProvider(Context context, String slot) {
        Uri uri = Uri.withAppendedPath(Uri.parse("content://" + PROVIDER_AUTHORITY), slot);
        try {
            // The descriptor is only probed and then closed at once, never read.
            AssetFileDescriptor afd = context.getContentResolver().openAssetFileDescriptor(uri, "r");
            boolean hit = afd != null;
            if (afd != null) {
                afd.close();
            }
            return hit;
        } catch (Throwable ignore) {
            return false;
        }
    }

    /**
     * Defaults to "lock" for a null info, a missing getInfoType, or a type whose text lacks
     * "HOME".
     */
    public static String resolveSlotFromWallpaperInfo(Object wallpaperInfo) {
        if (wallpaperInfo == null) {
            return "lock";
        }
        Object type = invokeNoArg(wallpaperInfo, "getInfoType");
        return type != null && type.toString().contains("HOME") ? "home" : "lock";
    }

    /**
     * Builds a position-info instance through its public eight-argument constructor; returns null
     * for non-positive sizes, a missing class or a failed construction.
     */
    public static Object createValidPositionInfo(Class<?> positionInfoClass, int width, int height) {
        if (positionInfoClass == null || width <= 0 || height <= 0) {
            return null;
        }
        try {
            Constructor<?> ctor = positionInfoClass.getConstructor(
                    float.class,
                    float.class,
                    float.class,
                    float.class,
                    float[].class,
                    Boolean.class,
                    Float[].class,
                    Integer.class);
            // Rectangle (0, 0, width, height) with a 3x3 identity matrix; the remaining arguments
            // are fixed constants.
            return ctor.newInstance(
                    0f,
                    0f,
                    (float) width,
                    (float) height,
                    new float[]{1f, 0f, 0f, 0f, 1f, 0f, 0f, 0f, 1f},
                    false,
                    new Float[]{0f, 0f, 0f, 0f},
                    0);
        } catch (Throwable t) {
            HookUtils.log("WallpaperPreviewHook: 构造 WallpaperPositionInfo 失败: " + t.getMessage());
            return null;
        }
    }

    /**
     * Prefers the declared return type of getPositionInfo so the class matches what the setter
     * expects.
     */
    private static Class<?> findPositionInfoClass(Object wallpaperInfo, ClassLoader loader) {
        try {
            Method getter = wallpaperInfo.getClass().getMethod("getPositionInfo");
            Class<?> type = getter.getReturnType();
            if (type != null && type != Object.class) {
                return type;
            }
        } catch (Throwable ignore) {}
        // Falls back to lookup by name, using the WallpaperInfo's own loader when none is given.
        return HookUtils.findClass("com.miui.keyguard.editor.data.bean.WallpaperPositionInfo",
                loader != null ? loader : wallpaperInfo.getClass().getClassLoader());
    }

    /**
     * True when position info exists, its four edges are numbers, the rectangle is non-empty, and
     * right and bottom equal the bitmap size.
     */
    private static boolean hasMatchingValidPositionInfo(Object wallpaperInfo, int bitmapWidth, int bitmapHeight) {
        Object positionInfo = invokeNoArg(wallpaperInfo, "getPositionInfo");
        if (positionInfo == null) {
            return false;
        }
        Object left = invokeNoArg(positionInfo, "getLeft");
        Object top = invokeNoArg(positionInfo, "getTop");
        Object right = invokeNoArg(positionInfo, "getRight");
        Object bottom = invokeNoArg(positionInfo, "getBottom");
        if (!(left instanceof Number) || !(top instanceof Number)
                || !(right instanceof Number) || !(bottom instanceof Number)) {
            return false;
        }
        float l = ((Number) left).floatValue();
        float t = ((Number) top).floatValue();
        float r = ((Number) right).floatValue();
        float b = ((Number) bottom).floatValue();
        // Example: (0,0,1080,2400) matches a 1080x2400 bitmap but not a 540x1200 one; left and top
        // only need to be smaller than right and bottom.
        return l < r && t < b && r == bitmapWidth && b == bitmapHeight;
    }

    // ===== 槽位/第三方检测 =====

    private static Object getSlotConfig(Object commonConfig, String slot) {
        if (commonConfig == null) {
            return null;
        }
        // Any slot other than "home" maps to the lockscreen info.
        return invokeNoArg(commonConfig, "home".equals(slot)
                ? "getHomeInfo" : "getLockscreenInfo");
    }

    /**
     * A missing getter or a non-Boolean result counts as not third-party.
     */
    private static boolean isThirdPartySlot(Object slotInfo) {
        return slotInfo != null && Boolean.TRUE.equals(invokeNoArg(slotInfo, "isThirdPartyWallpaper"));
    }

    /**
     * Asks TemplateApiImpl itself whether a slot holds a third-party wallpaper, preferring the
     * overload that takes a WallpaperWhich argument.
     */
    private static boolean isTemplateApiSlotThirdParty(Object apiThis, String slot, ClassLoader loader) {
        if (apiThis == null) {
            return false;
        }
        // The singleton is the INSTANCE field of the nested HomeWhich or LockWhich class chosen by
        // the slot.
        ClassLoader effectiveLoader = loader != null ? loader : apiThis.getClass().getClassLoader();
        Class<?> whichClass = HookUtils.findClass("com.miui.keyguard.editor.data.bean.WallpaperWhich", effectiveLoader);
        Class<?> singletonClass = HookUtils.findClass("com.miui.keyguard.editor.data.bean.WallpaperWhich$"
                + ("home".equals(slot) ? "HomeWhich" : "LockWhich"), effectiveLoader);
        if (whichClass != null && singletonClass != null) {
            try {
                Method method = apiThis.getClass().getMethod("isThirdPartyWallpaper", whichClass);
                Object which = singletonClass.getField("INSTANCE").get(null);
                Object result = method.invoke(apiThis, which);
                return Boolean.TRUE.equals(result);
            } catch (Throwable ignore) {
            }
        }
        // Reached when the classes or the overload are missing or fail; the no-argument overload
        // is tried, and any failure gives false.
        try {
            Method method = apiThis.getClass().getMethod("isThirdPartyWallpaper");
            return Boolean.TRUE.equals(method.invoke(apiThis));
        } catch (Throwable ignore) {
            return false;
        }
    }

    // ===== 反射工具 =====

    private static Object findArgInstance(Object[] args, Class<?> type) {
        // Returns the first argument of the type; null arguments never match because
        // isInstance(null) is false.
        for (Object arg : args) {
            if (type.isInstance(arg)) {
                return arg;
            }
        }
        return null;
    }

    /**
     * Only finds public methods, inherited ones included; a null result means the method was
     * missing, failed, or returned null.
     */
    private static Object invokeNoArg(Object owner, String name) {
        if (owner == null) {
            return null;
        }
        try {
            Method method = owner.getClass().getMethod(name);
            method.setAccessible(true);
            return method.invoke(owner);
        } catch (Throwable ignore) {
            return null;
        }
    }

    /**
     * Requires an exact public method with one parameter of the given type; true means the call
     * completed without throwing.
     */
    private static boolean invokeOneArg(Object owner, String name, Class<?> type, Object value) {
        if (owner == null || type == null) {
            return false;
        }
        try {
            Method method = owner.getClass().getMethod(name, type);
            method.setAccessible(true);
            method.invoke(owner, value);
            return true;
        } catch (Throwable t) {
            HookUtils.log("WallpaperPreviewHook: 调用 " + name + " 失败: " + t.getMessage());
            return false;
        }
    }

    /**
     * Opens the slot URI and decodes it; a null stream, a decode failure or any exception yields
     * null.
     */
    private static Bitmap readBitmap(Context context, String slot, int sampleSize) {
        Uri uri = Uri.withAppendedPath(Uri.parse("content://" + PROVIDER_AUTHORITY), slot);
        try (InputStream input = context.getContentResolver().openInputStream(uri)) {
            if (input == null) {
                return null;
            }
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Values below 1 are raised to 1, so the decode never asks for more than full
            // resolution.
            options.inSampleSize = Math.max(1, sampleSize);
            return BitmapFactory.decodeStream(input, null, options);
        } catch (Throwable t) {
            HookUtils.log("WallpaperPreviewHook: readBitmap 异常 (" + slot + ", sample=" + sampleSize + "): "
                    + t.getMessage());
            return null;
        }
    }

    /**
     * Weak reference so that a recorded intent does not keep an editor config alive.
     */
    private static final class ApplyIntentEntry {
        final WeakReference<Object> configRef;
        /**
         * Cached at creation because it stays stable for the object's lifetime and serves as a
         * cheap pre-filter in findApplyIntent.
         */
        final int identityHash;
        final ApplyIntent intent;

        ApplyIntentEntry(Object config, ApplyIntent intent) {
            this.configRef = new WeakReference<>(config);
            this.identityHash = System.identityHashCode(config);
            this.intent = intent;
        }
    }
}
