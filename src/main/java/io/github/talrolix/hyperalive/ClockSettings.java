/*
 * Stores and reads two clock configurations, target 0 for AOD and target 1 for the lock screen, in
 * the SharedPreferences file named by PREF_NAME. Each target key falls back to a shared key, and
 * the shared key falls back to a hardcoded default. In the package
 * "io.github.talrolix.hyperalive", reads go straight to storage. In any other process, get() calls
 * the provider's "getConfig" method, caches both targets through saveLocal, and sets a static flag
 * so that later reads use the local copy. Saving writes to both storage contexts and then
 * broadcasts ACTION_STYLE_CHANGED with every value as extras, which fromIntentAod and
 * fromIntentLock parse back.
 */
package io.github.talrolix.hyperalive;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;

/**
 * 时钟设置管理类
 * 支持 AOD（息屏）和锁屏时钟独立配置
 *
 * 架构说明：
 * - 主进程：完整功能，支持修改和保存
 * - 宿主进程：通过 ClockConfigProvider 获取配置
 *
 * 每个目标包含的配置项：
 * - 是否启用
 * - 时钟样式（0-4）
 * - 文字颜色
 * - 缩放大小
 * - 字重
 * - 上下偏移
 * - 是否显示农历
 */
public class ClockSettings {
    private static final String TAG = "ClockSettings";

    public static final String PREF_NAME = "qihang_clock";
    public static final String PROVIDER_URI = "content://io.github.talrolix.hyperalive.clockconfig";
    public static final String ACTION_STYLE_CHANGED = "io.github.talrolix.hyperalive.CLOCK_STYLE_CHANGED";
    /**
     * Per-process static flag, set only after get() reads the provider successfully. Until it is
     * true, a non-main process asks the provider even when local keys already exist. It is not
     * persisted, so every freshly loaded process starts at false.
     */
    private static boolean sExternalConfigLoaded = false;

    /**
     * Returns whatever DirectBootContext.get gives. Every caller here treats a null result as "use
     * the original context".
     */
    static Context getSafeContext(Context context) {
        return DirectBootContext.get(context);
    }

    // 公共配置键
    public static final String KEY_CLOCK_ENABLED = "clock_enabled";
    /**
     * Shared keys. Every target read uses them as defaults, and every save of an AOD config
     * overwrites them, so they carry the last saved AOD values.
     */
    public static final String KEY_STYLE = "clock_style";
    public static final String KEY_COLOR = "clock_color";
    public static final String KEY_SCALE = "clock_scale";
    public static final String KEY_WEIGHT = "clock_weight";
    public static final String KEY_OFFSET_Y = "clock_offset_y";
    public static final String KEY_SHOW_LUNAR = "clock_show_lunar";

    // AOD 配置键
    public static final String KEY_AOD_CLOCK_ENABLED = "aod_clock_enabled";
    /**
     * These names are used as SharedPreferences keys, provider Bundle keys and broadcast extras,
     * so all three formats line up.
     */
    public static final String KEY_AOD_STYLE = "aod_clock_style";
    public static final String KEY_AOD_COLOR = "aod_clock_color";
    public static final String KEY_AOD_SCALE = "aod_clock_scale";
    public static final String KEY_AOD_WEIGHT = "aod_clock_weight";
    public static final String KEY_AOD_OFFSET_Y = "aod_clock_offset_y";
    public static final String KEY_AOD_SHOW_LUNAR = "aod_clock_show_lunar";

    // 锁屏配置键
    public static final String KEY_LOCK_CLOCK_ENABLED = "lock_clock_enabled";
    /**
     * When a lock key is absent, the lock value falls back to the shared key. For example, an AOD
     * save with style 3 and no lock save gives a lock style of 3.
     */
    public static final String KEY_LOCK_STYLE = "lock_clock_style";
    public static final String KEY_LOCK_COLOR = "lock_clock_color";
    public static final String KEY_LOCK_SCALE = "lock_clock_scale";
    public static final String KEY_LOCK_WEIGHT = "lock_clock_weight";
    public static final String KEY_LOCK_OFFSET_Y = "lock_clock_offset_y";
    public static final String KEY_LOCK_SHOW_LUNAR = "lock_clock_show_lunar";

    /** 样式 0：灵动双行（经典）— SFPRO 半窄体 */
    public static final int STYLE_DOUBLE_STACK = 0;
    /** 样式 1：灵动单行 — SFPRO 半窄体 */
    public static final int STYLE_SINGLE_LINE = 1;
    /** 样式 2：纵向拉伸 — SixCaps */
    public static final int STYLE_VERTICAL_STRETCH = 2;
    /** 样式 3：极简现代 — FlymeNumber */
    public static final int STYLE_DISTINCTIVE_SELF = 3;
    /** 样式 4：典雅衬线 — DMSerif */
    public static final int STYLE_SERIF = 4;

    /** 可用样式总数 */
    public static final int STYLE_COUNT = 5;

    /**
     * 预设颜色列表
     */
    public static final int[] PRESET_COLORS = {
            0xFFFFFFFF,  // 纯白
            0xFF60A5FA,  // 冷蓝
            0xFFFBBF24,  // 流金
            0xFFF472B6,  // 桃粉
            0xFF34D399,  // 冷翠
            0xFF9CA3AF   // 雅灰
    };

    /**
     * Index-aligned with PRESET_COLORS: both have six entries in the same order, so entry i names
     * colour i.
     */
    public static final String[] PRESET_COLOR_NAMES = {
            "纯白", "冷蓝", "流金", "桃粉", "冷翠", "雅灰"
    };

    /**
     * 配置数据类
     */
    public static class Config {
        /**
         * These initial values are what null-context reads, failed provider calls and reads of
         * unset keys return. Note that enabled is false here, while the Intent parsers default it
         * to true.
         */
        public boolean enabled = false;    // 是否启用
        public int style = 0;              // 样式 0-4
        public int color = 0xFFFFFFFF;     // 颜色 ARGB
        public float scale = 1.0f;         // 缩放
        public int weight = 500;           // 字重
        public int offsetY = 0;            // 上下偏移
        public boolean showLunar = false;  // 是否显示农历

        /**
         * 判断两个配置是否相同
         */
        public boolean isSameStyle(Config other) {
            // A null argument never counts as the same.
            if (other == null) return false;
            // Scale is compared within 0.001, so small float differences after round trips count
            // as equal. For example, 1.0f and 1.0005f match, but 1.0f and 1.01f do not.
            return this.enabled == other.enabled
                && this.style == other.style
                && this.color == other.color
                && Math.abs(this.scale - other.scale) < 0.001f
                && this.weight == other.weight
                && this.offsetY == other.offsetY
                && this.showLunar == other.showLunar;
        }

        /**
         * 创建配置的副本
         */
        public Config copy() {
            // Copies field by field; every field is a primitive, so the copy shares nothing with
            // the original. A new field must be added here, in isSameStyle, in extractFromBundle,
            // in both Intent parsers and in every save path.
            Config copy = new Config();
            copy.enabled = this.enabled;
            copy.style = this.style;
            copy.color = this.color;
            copy.scale = this.scale;
            copy.weight = this.weight;
            copy.offsetY = this.offsetY;
            copy.showLunar = this.showLunar;
            return copy;
        }
    }

    // ==================== 直接读取（主进程专用）====================

    /**
     * 直接从本地存储读取 AOD 配置（仅在主进程使用）
     */
    public static Config getAodDirect(Context context) {
        // Any Throwable is swallowed, so a failure returns the defaults, or whatever fields were
        // already read before it.
        Config config = new Config();
        if (context == null) {
            return config;
        }
        try {
            Context deContext = getSafeContext(context);
            // Reads from the context returned by getSafeContext when it is non-null, otherwise
            // from the given one. saveLocalStrict writes to both, so either source holds the saved
            // values.
            Context storageContext = deContext != null ? deContext : context;
            SharedPreferences prefs = storageContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Shared keys are read first to serve as defaults for the AOD keys. For example, if
            // only clock_style=3 is stored, the AOD style comes out as 3.
            boolean defEnabled = prefs.getBoolean(KEY_CLOCK_ENABLED, false);
            int defStyle = prefs.getInt(KEY_STYLE, STYLE_DOUBLE_STACK);
            int defColor = prefs.getInt(KEY_COLOR, 0xFFFFFFFF);
            float defScale = prefs.getFloat(KEY_SCALE, 1.0f);
            int defWeight = prefs.getInt(KEY_WEIGHT, 500);
            int defOffsetY = prefs.getInt(KEY_OFFSET_Y, 0);
            boolean defShowLunar = prefs.getBoolean(KEY_SHOW_LUNAR, false);
            config.enabled = prefs.getBoolean(KEY_AOD_CLOCK_ENABLED, defEnabled);
            config.style = prefs.getInt(KEY_AOD_STYLE, defStyle);
            config.color = prefs.getInt(KEY_AOD_COLOR, defColor);
            config.scale = prefs.getFloat(KEY_AOD_SCALE, defScale);
            config.weight = prefs.getInt(KEY_AOD_WEIGHT, defWeight);
            config.offsetY = prefs.getInt(KEY_AOD_OFFSET_Y, defOffsetY);
            config.showLunar = prefs.getBoolean(KEY_AOD_SHOW_LUNAR, defShowLunar);
        } catch (Throwable t) {
            // 静默处理
        }
        return config;
    }

    /**
     * 直接从本地存储读取锁屏配置（仅在主进程使用）
     */
    public static Config getLockDirect(Context context) {
        // Same fallback chain as getAodDirect, but applied to the lock keys.
        Config config = new Config();
        if (context == null) {
            return config;
        }
        try {
            Context deContext = getSafeContext(context);
            Context storageContext = deContext != null ? deContext : context;
            SharedPreferences prefs = storageContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            boolean defEnabled = prefs.getBoolean(KEY_CLOCK_ENABLED, false);
            int defStyle = prefs.getInt(KEY_STYLE, STYLE_DOUBLE_STACK);
            int defColor = prefs.getInt(KEY_COLOR, 0xFFFFFFFF);
            float defScale = prefs.getFloat(KEY_SCALE, 1.0f);
            int defWeight = prefs.getInt(KEY_WEIGHT, 500);
            int defOffsetY = prefs.getInt(KEY_OFFSET_Y, 0);
            boolean defShowLunar = prefs.getBoolean(KEY_SHOW_LUNAR, false);
            // A lock key that was never saved takes the shared value, which save methods write
            // from the AOD config.
            config.enabled = prefs.getBoolean(KEY_LOCK_CLOCK_ENABLED, defEnabled);
            config.style = prefs.getInt(KEY_LOCK_STYLE, defStyle);
            config.color = prefs.getInt(KEY_LOCK_COLOR, defColor);
            config.scale = prefs.getFloat(KEY_LOCK_SCALE, defScale);
            config.weight = prefs.getInt(KEY_LOCK_WEIGHT, defWeight);
            config.offsetY = prefs.getInt(KEY_LOCK_OFFSET_Y, defOffsetY);
            config.showLunar = prefs.getBoolean(KEY_LOCK_SHOW_LUNAR, defShowLunar);
        } catch (Throwable t) {
            // 静默处理
        }
        return config;
    }

    /**
     * 兼容：保留旧版 getDirect 方法（默认返回 AOD 配置）
     */
    public static Config getDirect(Context context) {
        // With no target given, this returns the AOD configuration.
        return getAodDirect(context);
    }

    /**
     * 按目标获取直接配置（1 为锁屏，其他为 AOD）
     */
    public static Config getDirect(Context context, int target) {
        // Only target 1 selects the lock screen; any other value, such as 2 or -1, returns AOD.
        return target == 1 ? getLockDirect(context) : getAodDirect(context);
    }

    // ==================== 跨进程访问（主进程 + 宿主进程通用）====================

    /**
     * 获取 AOD 配置（默认目标）
     */
    public static Config get(Context context) {
        // Same result as getAod.
        return get(context, 0);
    }

    /**
     * 获取 AOD 配置（语义化方法）
     */
    public static Config getAod(Context context) {
        return get(context, 0);
    }

    /**
     * 获取锁屏配置（语义化方法）
     */
    public static Config getLock(Context context) {
        return get(context, 1);
    }

    /**
     * 按目标获取配置
     * - 主进程：直接读取本地存储
     * - 宿主进程：通过 ContentProvider 获取
     */
    public static Config get(Context context, int target) {
        // A null context yields the defaults without touching storage or the provider.
        if (context == null) {
            return new Config();
        }
        // The package name picks the path. The app's own package reads storage directly and never
        // uses the provider or the loaded flag.
        String pkg = context.getPackageName();
        // 主进程：直接读取
        if ("io.github.talrolix.hyperalive".equals(pkg)) {
            return getDirect(context, target);
        }
        // The style key serves as the marker that a local cache exists.
        final String styleKey = (target == 1) ? KEY_LOCK_STYLE : KEY_AOD_STYLE;
        // 宿主进程：已从 Provider 加载过时优先使用本地存储
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            // Both conditions are required. The flag means this process already pulled from the
            // provider, and the key check sends the call back to the provider if the prefs lack
            // both style keys.
            if (sExternalConfigLoaded && (prefs.contains(styleKey) || prefs.contains(KEY_STYLE))) {
                return (target == 1) ? getLockDirect(context) : getAodDirect(context);
            }
        } catch (Throwable t) {
            // 静默处理
        }
        // 首次从 ContentProvider 读取
        try {
            android.content.ContentResolver resolver = context.getContentResolver();
            android.net.Uri uri = android.net.Uri.parse(PROVIDER_URI);

            // A single provider call returns both targets, under the same keys that the prefs use.
            android.os.Bundle result = resolver.call(uri, "getConfig", null, null);

            if (result != null) {
                // Both targets are extracted, so one round trip fills the local cache for AOD and
                // lock alike.
                Config aodConfig = extractFromBundle(result, true);
                Config lockConfig = extractFromBundle(result, false);

                saveLocal(context, aodConfig, lockConfig);
                // The flag is set after saveLocal without checking whether the write succeeded.
                sExternalConfigLoaded = true;

                // "aod_style" is a separate value that is cached here too, so getAodVisualStyle
                // has a local fallback.
                if (result.containsKey("aod_style")) {
                    try {
                        SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
                        prefs.edit().putInt("aod_style", result.getInt("aod_style")).apply();
                    } catch (Throwable t) {}
                }

                // Returns the values parsed from the Bundle rather than re-reading them from
                // storage.
                return (target == 1) ? lockConfig : aodConfig;
            }
        } catch (Throwable t) {
            android.util.Log.w(TAG, "从 Provider 获取时钟配置失败: " + t);
        }
        // A null result or an exception returns the defaults and leaves the flag unchanged, so the
        // next call asks the provider again.
        return new Config();  // 默认配置
    }

    /**
     * In the app's own package this delegates to AodStyleSettings.getStyle. Elsewhere it asks the
     * provider on every call, with no loaded flag. It caches "aod_style" locally and falls back to
     * that cache, then to 0.
     */
    public static int getAodVisualStyle(Context context) {
        if (context == null) return 0;
        String pkg = context.getPackageName();
        if ("io.github.talrolix.hyperalive".equals(pkg)) {
            return AodStyleSettings.getStyle(context);
        }
        try {
            Bundle result = context.getContentResolver().call(
                    Uri.parse(PROVIDER_URI), "getConfig", null, null);
            // If the provider returns no "aod_style" key, this falls through to the local cache.
            if (result != null && result.containsKey("aod_style")) {
                int style = result.getInt("aod_style", 0);
                try {
                    context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit()
                            .putInt("aod_style", style).apply();
                } catch (Throwable ignored) {
                }
                return style;
            }
        } catch (Throwable ignored) {
        }
        // Provider 不可用时回退到本地缓存
        try {
            SharedPreferences prefs = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE);
            if (prefs.contains("aod_style")) {
                return prefs.getInt("aod_style", 0);
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    /**
     * Mirrors the storage fallback chain: target key, then shared key, then hardcoded default.
     * isAod selects which key set is read.
     */
    private static Config extractFromBundle(android.os.Bundle bundle, boolean isAod) {
        Config config = new Config();

        String enableKey = isAod ? KEY_AOD_CLOCK_ENABLED : KEY_LOCK_CLOCK_ENABLED;
        String styleKey = isAod ? KEY_AOD_STYLE : KEY_LOCK_STYLE;
        String colorKey = isAod ? KEY_AOD_COLOR : KEY_LOCK_COLOR;
        String scaleKey = isAod ? KEY_AOD_SCALE : KEY_LOCK_SCALE;
        String weightKey = isAod ? KEY_AOD_WEIGHT : KEY_LOCK_WEIGHT;
        String offsetKey = isAod ? KEY_AOD_OFFSET_Y : KEY_LOCK_OFFSET_Y;
        String lunarKey = isAod ? KEY_AOD_SHOW_LUNAR : KEY_LOCK_SHOW_LUNAR;

        // Shared values act as defaults for both targets. For example, a Bundle holding only
        // clock_color gives AOD and lock that same colour.
        boolean defEnabled = bundle.getBoolean(KEY_CLOCK_ENABLED, false);
        int defStyle = bundle.getInt(KEY_STYLE, STYLE_DOUBLE_STACK);
        int defColor = bundle.getInt(KEY_COLOR, 0xFFFFFFFF);
        float defScale = bundle.getFloat(KEY_SCALE, 1.0f);
        int defWeight = bundle.getInt(KEY_WEIGHT, 500);
        int defOffsetY = bundle.getInt(KEY_OFFSET_Y, 0);
        boolean defShowLunar = bundle.getBoolean(KEY_SHOW_LUNAR, false);

        config.enabled = bundle.getBoolean(enableKey, defEnabled);
        config.style = bundle.getInt(styleKey, defStyle);
        config.color = bundle.getInt(colorKey, defColor);
        config.scale = bundle.getFloat(scaleKey, defScale);
        config.weight = bundle.getInt(weightKey, defWeight);
        config.offsetY = bundle.getInt(offsetKey, defOffsetY);
        config.showLunar = bundle.getBoolean(lunarKey, defShowLunar);

        return config;
    }

    /**
     * 从 Intent 解析 AOD 配置
     */
    public static Config fromIntentAod(Intent intent) {
        // Parses the broadcast sent by saveStrict. When neither enabled extra is present, enabled
        // defaults to true, unlike the storage reads. A null intent throws NullPointerException.
        Config config = new Config();
        boolean defEnabled = intent.getBooleanExtra(KEY_CLOCK_ENABLED, true);
        int defStyle = intent.getIntExtra(KEY_STYLE, STYLE_DOUBLE_STACK);
        int defColor = intent.getIntExtra(KEY_COLOR, 0xFFFFFFFF);
        float defScale = intent.getFloatExtra(KEY_SCALE, 1.0f);
        int defWeight = intent.getIntExtra(KEY_WEIGHT, 500);
        int defOffsetY = intent.getIntExtra(KEY_OFFSET_Y, 0);
        boolean defShowLunar = intent.getBooleanExtra(KEY_SHOW_LUNAR, false);
        config.enabled = intent.getBooleanExtra(KEY_AOD_CLOCK_ENABLED, defEnabled);
        config.style = intent.getIntExtra(KEY_AOD_STYLE, defStyle);
        config.color = intent.getIntExtra(KEY_AOD_COLOR, defColor);
        config.scale = intent.getFloatExtra(KEY_AOD_SCALE, defScale);
        config.weight = intent.getIntExtra(KEY_AOD_WEIGHT, defWeight);
        config.offsetY = intent.getIntExtra(KEY_AOD_OFFSET_Y, defOffsetY);
        config.showLunar = intent.getBooleanExtra(KEY_AOD_SHOW_LUNAR, defShowLunar);
        return config;
    }

    /**
     * 从 Intent 解析锁屏配置
     */
    public static Config fromIntentLock(Intent intent) {
        Config config = new Config();
        // saveStrict fills the shared extras from the AOD config, so missing lock extras take the
        // AOD values.
        boolean defEnabled = intent.getBooleanExtra(KEY_CLOCK_ENABLED, true);
        int defStyle = intent.getIntExtra(KEY_STYLE, STYLE_DOUBLE_STACK);
        int defColor = intent.getIntExtra(KEY_COLOR, 0xFFFFFFFF);
        float defScale = intent.getFloatExtra(KEY_SCALE, 1.0f);
        int defWeight = intent.getIntExtra(KEY_WEIGHT, 500);
        int defOffsetY = intent.getIntExtra(KEY_OFFSET_Y, 0);
        boolean defShowLunar = intent.getBooleanExtra(KEY_SHOW_LUNAR, false);
        config.enabled = intent.getBooleanExtra(KEY_LOCK_CLOCK_ENABLED, defEnabled);
        config.style = intent.getIntExtra(KEY_LOCK_STYLE, defStyle);
        config.color = intent.getIntExtra(KEY_LOCK_COLOR, defColor);
        config.scale = intent.getFloatExtra(KEY_LOCK_SCALE, defScale);
        config.weight = intent.getIntExtra(KEY_LOCK_WEIGHT, defWeight);
        config.offsetY = intent.getIntExtra(KEY_LOCK_OFFSET_Y, defOffsetY);
        config.showLunar = intent.getBooleanExtra(KEY_LOCK_SHOW_LUNAR, defShowLunar);
        return config;
    }

    // ==================== 保存和广播（仅主进程）====================

    /**
     * 仅保存到本地 SharedPreferences（不广播）
     */
    public static void saveLocal(Context context, Config config) {
        // Writes the same config to both targets; a null argument returns without writing.
        if (context == null || config == null) return;
        saveLocal(context, config, config);
    }

    /**
     * Discards the success result of saveLocalStrict.
     */
    public static void saveLocal(Context context, Config aodConfig, Config lockConfig) {
        saveLocalStrict(context, aodConfig, lockConfig);
    }

    public static boolean saveLocalStrict(Context context, Config aodConfig, Config lockConfig) {
        // A null context reports failure. Two null configs report success, because there is
        // nothing to write.
        if (context == null) return false;
        if (aodConfig == null && lockConfig == null) return true;

        // The primary store is written only when getSafeContext returns a non-null context
        // distinct from the given one. Otherwise it counts as success, because the second write
        // below covers the given context.
        boolean primary = false;
        try {
            Context deContext = getSafeContext(context);
            if (deContext != null && deContext != context) {
                SharedPreferences.Editor edit = deContext.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
                if (aodConfig != null) {
                    // The AOD config writes both the shared keys and the AOD keys, so the shared
                    // keys always track the last AOD save.
                    edit.putBoolean(KEY_CLOCK_ENABLED, aodConfig.enabled)
                    .putInt(KEY_STYLE, aodConfig.style).putInt(KEY_COLOR, aodConfig.color)
                    .putFloat(KEY_SCALE, aodConfig.scale).putInt(KEY_WEIGHT, aodConfig.weight)
                    .putInt(KEY_OFFSET_Y, aodConfig.offsetY).putBoolean(KEY_SHOW_LUNAR, aodConfig.showLunar)
                    .putBoolean(KEY_AOD_CLOCK_ENABLED, aodConfig.enabled).putInt(KEY_AOD_STYLE, aodConfig.style)
                    .putInt(KEY_AOD_COLOR, aodConfig.color).putFloat(KEY_AOD_SCALE, aodConfig.scale)
                    .putInt(KEY_AOD_WEIGHT, aodConfig.weight).putInt(KEY_AOD_OFFSET_Y, aodConfig.offsetY)
                    .putBoolean(KEY_AOD_SHOW_LUNAR, aodConfig.showLunar);
                }
                if (lockConfig != null) {
                    edit.putBoolean(KEY_LOCK_CLOCK_ENABLED, lockConfig.enabled)
                    .putInt(KEY_LOCK_STYLE, lockConfig.style).putInt(KEY_LOCK_COLOR, lockConfig.color)
                    .putFloat(KEY_LOCK_SCALE, lockConfig.scale).putInt(KEY_LOCK_WEIGHT, lockConfig.weight)
                    .putInt(KEY_LOCK_OFFSET_Y, lockConfig.offsetY).putBoolean(KEY_LOCK_SHOW_LUNAR, lockConfig.showLunar);
                }
                // commit writes synchronously and reports success, unlike apply; the strict result
                // depends on that.
                primary = edit.commit();
            } else {
                primary = true;
            }
        } catch (Throwable ignored) {
        }
        // The same values are written into the given context's own prefs, so both storage
        // locations match.
        boolean fallback = false;
        try {
            SharedPreferences.Editor edit = context.getSharedPreferences(PREF_NAME, Context.MODE_PRIVATE).edit();
            if (aodConfig != null) {
                edit.putBoolean(KEY_CLOCK_ENABLED, aodConfig.enabled)
                .putInt(KEY_STYLE, aodConfig.style).putInt(KEY_COLOR, aodConfig.color)
                .putFloat(KEY_SCALE, aodConfig.scale).putInt(KEY_WEIGHT, aodConfig.weight)
                .putInt(KEY_OFFSET_Y, aodConfig.offsetY).putBoolean(KEY_SHOW_LUNAR, aodConfig.showLunar)
                .putBoolean(KEY_AOD_CLOCK_ENABLED, aodConfig.enabled).putInt(KEY_AOD_STYLE, aodConfig.style)
                .putInt(KEY_AOD_COLOR, aodConfig.color).putFloat(KEY_AOD_SCALE, aodConfig.scale)
                .putInt(KEY_AOD_WEIGHT, aodConfig.weight).putInt(KEY_AOD_OFFSET_Y, aodConfig.offsetY)
                .putBoolean(KEY_AOD_SHOW_LUNAR, aodConfig.showLunar);
            }
            if (lockConfig != null) {
                edit.putBoolean(KEY_LOCK_CLOCK_ENABLED, lockConfig.enabled)
                .putInt(KEY_LOCK_STYLE, lockConfig.style).putInt(KEY_LOCK_COLOR, lockConfig.color)
                .putFloat(KEY_LOCK_SCALE, lockConfig.scale).putInt(KEY_LOCK_WEIGHT, lockConfig.weight)
                .putInt(KEY_LOCK_OFFSET_Y, lockConfig.offsetY).putBoolean(KEY_LOCK_SHOW_LUNAR, lockConfig.showLunar);
            }
            fallback = edit.commit();
        } catch (Throwable t) {
            android.util.Log.w(TAG, "保存配置失败: " + t);
        }
        // True only when both writes succeed. For example, if the primary commit succeeds but the
        // second write throws, the result is false.
        return primary && fallback;
    }

    /**
     * Saves one config as both AOD and lock, then broadcasts.
     */
    public static void save(Context context, Config config) {
        save(context, config, config);
    }

    /**
     * Discards the result of saveStrict.
     */
    public static void save(Context context, Config aodConfig, Config lockConfig) {
        saveStrict(context, aodConfig, lockConfig);
    }

    public static boolean saveStrict(Context context, Config aodConfig, Config lockConfig) {
        // The broadcast is sent only after the local write succeeds; a failed save sends nothing
        // and returns false.
        if (context == null || !saveLocalStrict(context, aodConfig, lockConfig)) return false;
        if (context != null) {
            try {
                // Extras use the same keys as the prefs, so fromIntentAod and fromIntentLock can
                // read them back. The shared extras come from the AOD config.
                Intent intent = new Intent(ACTION_STYLE_CHANGED);
                if (aodConfig != null) {
                    intent.putExtra(KEY_CLOCK_ENABLED, aodConfig.enabled);
                    intent.putExtra(KEY_STYLE, aodConfig.style).putExtra(KEY_COLOR, aodConfig.color)
                    .putExtra(KEY_SCALE, aodConfig.scale).putExtra(KEY_WEIGHT, aodConfig.weight)
                    .putExtra(KEY_OFFSET_Y, aodConfig.offsetY).putExtra(KEY_SHOW_LUNAR, aodConfig.showLunar)
                    .putExtra(KEY_AOD_CLOCK_ENABLED, aodConfig.enabled)
                    .putExtra(KEY_AOD_STYLE, aodConfig.style).putExtra(KEY_AOD_COLOR, aodConfig.color)
                    .putExtra(KEY_AOD_SCALE, aodConfig.scale).putExtra(KEY_AOD_WEIGHT, aodConfig.weight)
                    .putExtra(KEY_AOD_OFFSET_Y, aodConfig.offsetY).putExtra(KEY_AOD_SHOW_LUNAR, aodConfig.showLunar);
                }
                if (lockConfig != null) {
                    intent.putExtra(KEY_LOCK_CLOCK_ENABLED, lockConfig.enabled)
                    .putExtra(KEY_LOCK_STYLE, lockConfig.style).putExtra(KEY_LOCK_COLOR, lockConfig.color)
                    .putExtra(KEY_LOCK_SCALE, lockConfig.scale).putExtra(KEY_LOCK_WEIGHT, lockConfig.weight)
                    .putExtra(KEY_LOCK_OFFSET_Y, lockConfig.offsetY).putExtra(KEY_LOCK_SHOW_LUNAR, lockConfig.showLunar);
                }
                intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // A broadcast failure is only logged. The method still returns true, because
                // storage has already been updated.
                context.sendBroadcast(intent);
            } catch (Throwable t) {
                android.util.Log.w(TAG, "发送广播失败", t);
            }
        }
        return true;
    }

    // ==================== 工具方法 ====================

    /**
     * 检查指定目标是否启用（0 为 AOD，1 为锁屏）
     */
    public static boolean isClockEnabled(Context context, int target) {
        // Only targets 0 and 1 are accepted here, while get() treats any target other than 1 as
        // AOD.
        if (target != 0 && target != 1) return false;
        return get(context, target).enabled;
    }

    /**
     * Reads the AOD configuration only.
     */
    public static int getStyle(Context context) {
        return get(context).style;
    }

    /**
     * Reads the AOD config and saves it as both targets, so the lock target takes every AOD value,
     * not only the new style.
     */
    public static void setStyle(Context context, int style) {
        Config config = get(context);
        config.style = style;
        save(context, config);
    }

    /**
     * 获取样式名称
     */
    public static String getStyleName(int style) {
        // An unknown style falls back to the name for style 0; for example, 7 returns the
        // double-line name.
        switch (style) {
            case STYLE_DOUBLE_STACK: return "灵动双行（经典）";
            case STYLE_SINGLE_LINE: return "灵动单行";
            case STYLE_VERTICAL_STRETCH: return "纵向拉伸";
            case STYLE_DISTINCTIVE_SELF: return "极简现代";
            case STYLE_SERIF: return "典雅衬线";
            default: return "灵动双行（经典）";
        }
    }

    /**
     * 获取样式字体描述
     */
    public static String getStyleFontDesc(int style) {
        // An unknown style falls back to the style 0 description, as in getStyleName.
        switch (style) {
            case STYLE_DOUBLE_STACK: return "魅族半窄体 SFPRO";
            case STYLE_SINGLE_LINE: return "魅族半窄体 SFPRO";
            case STYLE_VERTICAL_STRETCH: return "魅族拉伸 SixCaps";
            case STYLE_DISTINCTIVE_SELF: return "魅族现代 FlymeNumber";
            case STYLE_SERIF: return "魅族艺术 DMSerif";
            default: return "魅族半窄体 SFPRO";
        }
    }
}
