/*
 * Decides whether a user's HyperOS wallpaper state can be treated as a verified system default, a
 * verified custom image, or must be refused as ambiguous, and supports the later restore step.
 * probeAndValidateOemState reads the theme XMLs, the image and AOD template files, and the secure
 * and system settings through a Gateway, then returns an OemProbeResult. crossValidateWithBridge
 * compares that result with a BridgeProbeSummary built by parseBridgeProbeOutput and passes
 * ambiguous results through unchanged. buildBridgeRestoreSpecJson turns parsed WallpaperDataXml
 * records and image hashes into a JSON spec, and parseBridgeRestoreOutput reads the marked JSON
 * line that comes back. evaluateLegacyDefaultConflict combines a file-system result with a bridge
 * summary to decide whether an old default snapshot may be cleared.
 */
package io.github.talrolix.hyperalive;

import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.StringReader;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONObject;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * HyperOS 壁纸 OEM 状态探测：XML 解析 / Bridge AIDL 探针输出解析 / 恢复 Spec 构建 / 哈希辅助。
 */
public final class HyperOsWallpaperHelper {

    /**
     * Every member is static or a nested type, so the class is never instantiated; no static field
     * here is mutable, and all state travels in the returned objects.
     */
    private HyperOsWallpaperHelper() {}

    // ------------------------------------------------------------------
    // OEM 状态机 / 快照模型
    // ------------------------------------------------------------------

    /**
     * OEM 壁纸状态探测结论。
     */
    public enum Mode {
        /**
         * Produced by probeAndValidateOemState in two cases only: both theme XMLs are absent with
         * no leftover image, template file or image resource, or both XMLs declare "default" with
         * no image flag and no leftover files. crossValidateWithBridge keeps it only if the bridge
         * also reports both slots as default.
         */
        CONFIRMED_DEFAULT,
        /**
         * Produced once every cross-check between the XMLs, the image files, the template JSON and
         * the template files has passed and at least one slot is "image"; crossValidateWithBridge
         * re-issues it with the bridge hashes attached.
         */
        OEM_CUSTOM_IMAGE,
        /**
         * Every failing check in this class returns this mode with an explanatory diagnosticCode,
         * and crossValidateWithBridge returns such a result unchanged, so one refusal anywhere
         * cannot be overturned later in the chain.
         */
        AMBIGUOUS_OR_UNVERIFIED
    }

    /**
     * Immutable outcome of one probe. Failure results pass null lists and maps, which the full
     * constructor swaps for empty ones, so readers can iterate filesToBackup and the settings maps
     * without null checks whatever the mode.
     */
    public static final class OemProbeResult {
        public final Mode mode;
        public final String diagnosticCode;
        public final String userMessage;
        public final String homeType;
        public final String lockType;
        public final String clockTemplateId;
        /**
         * Non-empty only in OEM_CUSTOM_IMAGE results; it always starts with the two XML
         * declarations, then holds the images that passed their cross-check, then each template
         * file the probe found present.
         */
        public final List<OemFileSpec> filesToBackup;
        /**
         * Filled only in CONFIRMED_DEFAULT and OEM_CUSTOM_IMAGE results, with every key of
         * OEM_SECURE_SETTING_KEYS in array order, including keys whose entry reports
         * existed=false.
         */
        public final Map<String, SettingEntry> secureSettings;
        public final Map<String, SettingEntry> systemSettings;
        /** type=image 时 Bridge 探针返回的文件 SHA256 */
        public final String expectedHomeSha256;
        /**
         * Set only by crossValidateWithBridge, and only when the lock type is "image"; in every
         * other result it is the empty string after the null normalisation below.
         */
        public final String expectedLockSha256;
        /** true 表示 WMS 系统与锁屏处于独立槽位。 */
        public final boolean wmsSplitLock;
        /** Bridge WMS 捕获的 lock 组件。 */
        public final String wmsLockComp;

        /**
         * Used for every file-system-only result: the bridge fields get their neutral values,
         * empty hashes, no split lock and an empty lock component.
         */
        OemProbeResult(Mode mode, String diagnosticCode, String userMessage,
                       String homeType, String lockType, String clockTemplateId,
                       List<OemFileSpec> filesToBackup,
                       Map<String, SettingEntry> secureSettings,
                       Map<String, SettingEntry> systemSettings) {
            this(mode, diagnosticCode, userMessage, homeType, lockType, clockTemplateId,
                    filesToBackup, secureSettings, systemSettings, "", "", false, "");
        }

        /**
         * Keeps the split-lock flag off and the lock component empty while carrying the two
         * expected hashes.
         */
        OemProbeResult(Mode mode, String diagnosticCode, String userMessage,
                       String homeType, String lockType, String clockTemplateId,
                       List<OemFileSpec> filesToBackup,
                       Map<String, SettingEntry> secureSettings,
                       Map<String, SettingEntry> systemSettings,
                       String expectedHomeSha256,
                       String expectedLockSha256) {
            this(mode, diagnosticCode, userMessage, homeType, lockType, clockTemplateId,
                    filesToBackup, secureSettings, systemSettings, expectedHomeSha256, expectedLockSha256, false, "");
        }

        /**
         * Full constructor that the other two delegate to; it turns null strings into "" so
         * callers can call isEmpty or equals on any field directly.
         */
        OemProbeResult(Mode mode, String diagnosticCode, String userMessage,
                       String homeType, String lockType, String clockTemplateId,
                       List<OemFileSpec> filesToBackup,
                       Map<String, SettingEntry> secureSettings,
                       Map<String, SettingEntry> systemSettings,
                       String expectedHomeSha256,
                       String expectedLockSha256,
                       boolean wmsSplitLock,
                       String wmsLockComp) {
            this.mode = mode;
            this.diagnosticCode = diagnosticCode;
            this.userMessage = userMessage;
            this.homeType = homeType;
            this.lockType = lockType;
            this.clockTemplateId = clockTemplateId;
            // Collections.emptyList() and emptyMap() are immutable, so a caller that tries to add
            // to the collections of a failure result gets UnsupportedOperationException.
            this.filesToBackup = filesToBackup == null ? Collections.emptyList() : filesToBackup;
            this.secureSettings = secureSettings == null ? Collections.emptyMap() : secureSettings;
            this.systemSettings = systemSettings == null ? Collections.emptyMap() : systemSettings;
            this.expectedHomeSha256 = expectedHomeSha256 == null ? "" : expectedHomeSha256;
            this.expectedLockSha256 = expectedLockSha256 == null ? "" : expectedLockSha256;
            this.wmsSplitLock = wmsSplitLock;
            this.wmsLockComp = wmsLockComp == null ? "" : wmsLockComp;
        }
    }

    /**
     * Describes one file to copy into a backup: relName is the file name used inside the backup
     * set (for example "data_home.xml" or "tpl_subject"), sourcePath the absolute path on the
     * device.
     */
    public static final class OemFileSpec {
        public final String relName;
        public final String sourcePath;
        /**
         * True only for the two theme JPEGs; XML declarations and AOD template files are added
         * with false.
         */
        public final boolean imageFile;

        public OemFileSpec(String relName, String sourcePath, boolean imageFile) {
            this.relName = relName;
            this.sourcePath = sourcePath;
            this.imageFile = imageFile;
        }
    }

    /**
     * Result of one settings read through the Gateway. The probe aborts on ok=false, while
     * existed=false with ok=true is a valid snapshot of an absent key and is stored as is.
     */
    public static final class SettingEntry {
        public final boolean ok;
        /**
         * Separates a key that is absent from one holding an empty value; the template JSON is
         * parsed only when this is true and the value is not blank.
         */
        public final boolean existed;
        public final String value;

        public SettingEntry(boolean ok, boolean existed, String value) {
            this.ok = ok;
            this.existed = existed;
            this.value = value == null ? "" : value;
        }
    }

    // ------------------------------------------------------------------
    // wallpaper_data XML 模型
    // ------------------------------------------------------------------

    public static final class WallpaperDataXml {
        /**
         * Stays -1 when the attribute is missing or not an integer; the probe requires 1 in
         * home.xml and 2 in lock.xml and rejects anything else.
         */
        public int which = -1;
        public String type = "";
        public String lastType = "";
        public String component = "";
        public String lastComponent = "";
        /**
         * The probe accepts an image declaration only when this is exactly 1 and path0 equals the
         * expected theme image path.
         */
        public int pathSize = 0;
        public String path0 = "";
        public int originWidth = 0;
        public int originHeight = 0;
        public String clockStyleType = "";
        /**
         * Null unless clock_type_info_length lies in 1..32; each element is read from
         * clock_type_info0, clock_type_info1 and so on, with -1 where an element is missing or not
         * numeric.
         */
        public int[] clockTypeInfo = null;
        public int effectId = 0;
        public String enableBlur = "";
        public String supportDark = "";
        public String carousel = "";
        public String loopVideo = "";
        public String content = "";
        public int allKeyFrame = 0;
        public String lastPendingPkg = "";
        public boolean supportMatting = false;
        public String doodleEnable = "";
        /**
         * The full XML text as given to the parser, kept alongside the extracted fields.
         */
        public String rawXml = "";
    }

    /**
     * Reduced view of the constant_template_editor_info JSON. valid is false when the JSON is
     * blank or unparsable, has an unsafe path segment in any source or subject path, or contains
     * neither homeInfo nor lockInfo.
     */
    public static final class TemplateSummary {
        public boolean valid;
        public long updateTemplate;
        public String homeResourceType = "";
        public String homeSourcePath = "";
        public String lockResourceType = "";
        public String lockSourcePath = "";
        public String lockSubjectPath = "";
        public String lockClockTemplateId = "";
        public String templateName = "";
        /**
         * True only when the positionInfo object holds a matrixArr array of exactly nine entries;
         * a missing or differently sized array leaves it false.
         */
        public boolean hasHomeMatrix;
        public boolean hasLockMatrix;

        /**
         * The probe uses this only when both theme XMLs are missing: an image resource in the
         * template JSON then counts as a leftover that makes the state ambiguous.
         */
        public boolean hasImageResource() {
            return "image".equals(homeResourceType) || "image".equals(lockResourceType);
        }
    }

    /**
     * Abstraction over privileged reads so the probe logic can run without direct file access.
     * probeFile and readTextFile use the same -1/0/1 status convention; readSetting is called with
     * namespace "secure" or "system".
     */
    public interface Gateway {
        TextReadResult readTextFile(String path);
        int probeFile(String path);
        SettingEntry readSetting(String namespace, String key);
    }

    /**
     * status follows the -1/0/1 convention of probeFile; content is parsed only after both XML
     * reads report status 1.
     */
    public static final class TextReadResult {
        public final int status;
        public final String content;

        public TextReadResult(int status, String content) {
            this.status = status;
            this.content = content;
        }
    }

    // ------------------------------------------------------------------
    // Bridge 解析产物
    // ------------------------------------------------------------------

    public static final class LegacyDefaultSafetyResult {
        /**
         * True only for the code "legacy_default_verified_by_live_oem"; every other code returned
         * by evaluateLegacyDefaultConflict carries false and a message for the user.
         */
        public final boolean safeToProceedDefaultClear;
        public final String code;
        public final String userMessage;

        LegacyDefaultSafetyResult(boolean safe, String code, String userMessage) {
            this.safeToProceedDefaultClear = safe;
            this.code = code == null ? "" : code;
            this.userMessage = userMessage == null ? "" : userMessage;
        }
    }

    /**
     * Parsed form of the bridge probe output. ok is forced false by parseBridgeProbeOutput when
     * the marker is not PROBE_OK, when error is non-empty, or when either slot object is missing.
     */
    public static final class BridgeProbeSummary {
        public final boolean ok;
        public final String error;
        public final String detail;
        public final int userId;
        public final int uid;
        public final String bindMethod;
        public final BridgeSlotProbe home;
        public final BridgeSlotProbe lock;
        /**
         * -1 when the wms object or the id is absent; crossValidateWithBridge only accepts a state
         * when wmsSysId is above 0, and requires wmsLockId to be -1 unless a split lock was
         * resolved.
         */
        public final int wmsSysId;
        public final int wmsLockId;
        public final String wmsSysComp;
        public final String wmsLockComp;

        BridgeProbeSummary(boolean ok, String error, String detail, int userId, int uid,
                           String bindMethod, BridgeSlotProbe home, BridgeSlotProbe lock,
                           int wmsSysId, int wmsLockId, String wmsSysComp, String wmsLockComp) {
            this.ok = ok;
            this.error = error == null ? "" : error;
            this.detail = detail == null ? "" : detail;
            this.userId = userId;
            this.uid = uid;
            this.bindMethod = bindMethod == null ? "" : bindMethod;
            this.home = home;
            this.lock = lock;
            this.wmsSysId = wmsSysId;
            this.wmsLockId = wmsLockId;
            this.wmsSysComp = wmsSysComp == null ? "" : wmsSysComp;
            this.wmsLockComp = wmsLockComp == null ? "" : wmsLockComp;
        }

        /**
         * Reports true when either slot is missing or cannot report both its type and its path,
         * which covers a call that failed, returned null or was refused with a security exception.
         */
        public boolean hasPermissionGap() {
            return hasSlotPermissionGap(home) || hasSlotPermissionGap(lock);
        }

        /**
         * A null slot counts as a gap, as does a type or path call that failed or returned null,
         * or a path error text containing SECURITY_EXCEPTION.
         */
        private static boolean hasSlotPermissionGap(BridgeSlotProbe s) {
            if (s == null) return true;
            if (!s.typeOk || s.typeReturnedNull) return true;
            if (!s.pathOk || s.pathReturnedNull) return true;
            return s.pathError.contains("SECURITY_EXCEPTION");
        }
    }

    public static final class BridgeSlotProbe {
        /**
         * Taken from the slot's own which field, defaulting to 1 for "home" and 2 for "lock" when
         * the field is absent.
         */
        public final int which;
        public final boolean typeOk;
        public final boolean typeReturnedNull;
        /**
         * Value of the type call; it is "" when the call object is missing, so comparisons against
         * "image" or "default" fail in that case.
         */
        public final String authoritativeType;
        public final String lastType;
        public final String defaultType;
        public final boolean isDefaultOk;
        public final boolean isDefault;
        public final boolean componentUsingOk;
        public final boolean componentUsing;
        public final int effectId;
        public final boolean blurState;
        public final boolean pathOk;
        public final boolean pathReturnedNull;
        public final String pathError;
        public final String path;
        /**
         * True only when the resolvedFile object reports isFile; validateBridgeCustomSlot also
         * needs resolvedBytes above 0 and a non-empty resolvedSha256 for an image slot.
         */
        public final boolean resolvedExists;
        public final long resolvedBytes;
        /**
         * The hash that crossValidateWithBridge copies into expectedHomeSha256 or
         * expectedLockSha256 for image slots.
         */
        public final String resolvedSha256;

        BridgeSlotProbe(int which, boolean typeOk, boolean typeReturnedNull, String authoritativeType,
                        String lastType, String defaultType, boolean isDefaultOk, boolean isDefault,
                        boolean componentUsingOk, boolean componentUsing, int effectId, boolean blurState,
                        boolean pathOk, boolean pathReturnedNull, String pathError, String path,
                        boolean resolvedExists, long resolvedBytes, String resolvedSha256) {
            this.which = which;
            this.typeOk = typeOk;
            this.typeReturnedNull = typeReturnedNull;
            this.authoritativeType = authoritativeType == null ? "" : authoritativeType;
            this.lastType = lastType == null ? "" : lastType;
            this.defaultType = defaultType == null ? "" : defaultType;
            this.isDefaultOk = isDefaultOk;
            this.isDefault = isDefault;
            this.componentUsingOk = componentUsingOk;
            this.componentUsing = componentUsing;
            this.effectId = effectId;
            this.blurState = blurState;
            this.pathOk = pathOk;
            this.pathReturnedNull = pathReturnedNull;
            this.pathError = pathError == null ? "" : pathError;
            this.path = path == null ? "" : path;
            this.resolvedExists = resolvedExists;
            this.resolvedBytes = resolvedBytes;
            this.resolvedSha256 = resolvedSha256 == null ? "" : resolvedSha256;
        }

        public String getAuthoritativeType() {
            return authoritativeType;
        }
    }

    /**
     * ok is true only when the RESTORE_OK marker was found, its JSON says ok, error is empty and
     * verification.converged is true; see parseBridgeRestoreOutput.
     */
    public static final class BridgeRestoreResult {
        public final boolean ok;
        public final String error;
        public final String detail;
        public final boolean converged;
        public final int targetWhich;

        public BridgeRestoreResult(boolean ok, String error, String detail, boolean converged, int targetWhich) {
            this.ok = ok;
            this.error = error == null ? "" : error;
            this.detail = detail == null ? "" : detail;
            this.converged = converged;
            this.targetWhich = targetWhich;
        }
    }

    // ------------------------------------------------------------------
    // 常量
    // ------------------------------------------------------------------

    public static final String MIUI_IMAGE_COMPONENT_FULL =
            "com.miui.miwallpaper/com.miui.miwallpaper.wallpaperservice.ImageWallpaper";
    /**
     * Short form of the same component; comparisons here only strip a ComponentInfo{...} wrapper
     * and do not expand class names, so both spellings are listed and checked.
     */
    public static final String MIUI_IMAGE_COMPONENT_SHORT =
            "com.miui.miwallpaper/.wallpaperservice.ImageWallpaper";
    /**
     * Accepted only as a split lock-screen component in isCleanActiveSplitLockComp, never as the
     * system component.
     */
    public static final String MIUI_KEYGUARD_PICTORIAL_COMPONENT_FULL =
            "com.miui.miwallpaper/com.miui.miwallpaper.wallpaperservice.MiuiKeyguardPictorialWallpaper";
    public static final String MIUI_KEYGUARD_PICTORIAL_COMPONENT_SHORT =
            "com.miui.miwallpaper/.wallpaperservice.MiuiKeyguardPictorialWallpaper";

    /**
     * Only these four names resolve to paths under aodTemplateDir; any other name makes
     * aodTemplateWhitelistPath return null.
     */
    public static final String[] TEMPLATE_WHITELIST_FILES = {
            "wallpaper_home", "wallpaper", "subject", "subject_mask"
    };

    /**
     * Read in this order through the Gateway; the first failed read aborts the whole probe, so
     * every key must be readable for any non-ambiguous result.
     */
    public static final String[] OEM_SECURE_SETTING_KEYS = {
            "constant_template_editor_info",
            "image_bg_selector",
            "aod_category_name",
            "Linkage",
            "keyguard_template_status",
            "flag_lock_wallpaper_type",
            "wallpaper_changed_1",
            "wallpaper_changed_2",
            "wallpaper_effect_type_1",
            "wallpaper_effect_type_2",
            "wallpaper_matting_support_1",
            "wallpaper_matting_support_2"
    };

    /**
     * Same handling as the secure keys, but read from the "system" namespace after all secure keys
     * have succeeded.
     */
    public static final String[] OEM_SYSTEM_SETTING_KEYS = {
            "aod_category_name",
            "Linkage"
    };

    /**
     * Every log line from this class uses "stage=... source=... committed=false code=..."
     * key-value fields under this tag.
     */
    private static final String TAG = "PreModuleBackup";

    // ------------------------------------------------------------------
    // 路径辅助
    // ------------------------------------------------------------------

    public static String themeMagicHomeXmlPath(int userId) {
        // For userId 0 this yields /data/system/theme_magic/users/0/wallpaper/data/home.xml; the
        // lock XML and both image paths follow the same per-user pattern.
        return "/data/system/theme_magic/users/" + userId + "/wallpaper/data/home.xml";
    }

    public static String themeMagicLockXmlPath(int userId) {
        return "/data/system/theme_magic/users/" + userId + "/wallpaper/data/lock.xml";
    }

    public static String themeMagicHomeImagePath(int userId) {
        return "/data/system/theme_magic/users/" + userId + "/wallpaper/image/home_wallpaper.jpg";
    }

    public static String themeMagicLockImagePath(int userId) {
        return "/data/system/theme_magic/users/" + userId + "/wallpaper/image/lock_wallpaper.jpg";
    }

    public static String aodTemplateDir(int userId) {
        // For userId 10 this gives /data/user_de/10/com.miui.aod/files/templates/current, with no
        // trailing slash; callers append "/" and the file name.
        return "/data/user_de/" + userId + "/com.miui.aod/files/templates/current";
    }

    /**
     * Maps a bare file name to its absolute path inside the template directory, or null for null
     * or unlisted names. For example userId 0 with "subject" gives
     * /data/user_de/0/com.miui.aod/files/templates/current/subject, while "../subject" gives null
     * because matching is by exact name.
     */
    public static String aodTemplateWhitelistPath(int userId, String fileName) {
        if (fileName == null) {
            return null;
        }
        for (String whiteFile : TEMPLATE_WHITELIST_FILES) {
            if (whiteFile.equals(fileName)) {
                return aodTemplateDir(userId) + "/" + whiteFile;
            }
        }
        return null;
    }

    /**
     * True only when the path is an exact string match for one of the four template files of this
     * user. Null, relative or dot-segment paths and negative user ids are rejected first, so a
     * path such as .../current/./wallpaper fails even though it would resolve to a listed file.
     */
    public static boolean isWhitelistTemplatePath(String path, int userId) {
        if (hasUnsafePathSegments(path) || userId < 0) {
            return false;
        }
        for (String whiteFile : TEMPLATE_WHITELIST_FILES) {
            if (path.equals(aodTemplateDir(userId) + "/" + whiteFile)) {
                return true;
            }
        }
        return false;
    }

    /**
     * Treats a path as unsafe when it is null, empty, not absolute, contains a NUL character, or
     * has a "." or ".." segment. For example "/a/../b" splits into "", "a", "..", "b" and is
     * rejected, while "/a//b" passes because its empty segment is neither dot form.
     */
    private static boolean hasUnsafePathSegments(String path) {
        if (path == null || path.isEmpty() || !path.startsWith("/")) {
            return true;
        }
        if (path.indexOf('\0') >= 0) {
            return true;
        }
        // Splitting on "/" yields a leading empty string for absolute paths; only exact "." or
        // ".." segments matter, so a name like "..x" is allowed.
        for (String part : path.split("/")) {
            if ("..".equals(part) || ".".equals(part)) {
                return true;
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // XML 解析
    // ------------------------------------------------------------------

    public static WallpaperDataXml parseWallpaperDataXml(String xml) {
        // Blank input gives null, the same as a parse failure or a wrong root element, so callers
        // only see "usable or not".
        if (xml == null || xml.trim().isEmpty()) {
            return null;
        }
        try {
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Each parser feature is set in its own try so a DocumentBuilderFactory implementation
            // that rejects one feature still receives the others; a rejected feature is ignored
            // rather than aborting the parse.
            try {
                dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            } catch (Throwable ignored) {}
            try {
                dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            } catch (Throwable ignored) {}
            try {
                dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            } catch (Throwable ignored) {}
            // Together with the features above, this stops DOCTYPE declarations and entity
            // references from being expanded into the parsed attributes.
            dbf.setExpandEntityReferences(false);
            DocumentBuilder db = dbf.newDocumentBuilder();
            Document doc = db.parse(new InputSource(new StringReader(xml)));
            Element root = doc.getDocumentElement();
            // Only a document whose root element is wallpaper_data is accepted; every field below
            // is read from attributes of that root, with child elements ignored.
            if (root == null || !"wallpaper_data".equals(root.getTagName())) {
                return null;
            }
            WallpaperDataXml data = new WallpaperDataXml();
            // DOM getAttribute returns "" for a missing attribute, so absent numeric attributes
            // fall back to the default passed to parseIntSafe and absent strings stay "".
            data.which = parseIntSafe(root.getAttribute("which"), -1);
            data.type = safeStr(root.getAttribute("type"));
            data.lastType = safeStr(root.getAttribute("last_type"));
            data.component = safeStr(root.getAttribute("component"));
            data.lastComponent = safeStr(root.getAttribute("last_component"));
            data.pathSize = parseIntSafe(root.getAttribute("pathSize"), 0);
            data.path0 = safeStr(root.getAttribute("path0"));
            data.originWidth = parseIntSafe(root.getAttribute("origin_bitmap_width"), 0);
            data.originHeight = parseIntSafe(root.getAttribute("origin_bitmap_height"), 0);
            data.clockStyleType = safeStr(root.getAttribute("clock_style_type"));
            // A length of 0, a negative value, a non-number or anything above 32 leaves
            // clockTypeInfo null, which caps the array built from attribute count at 32 entries.
            int ctiLen = parseIntSafe(root.getAttribute("clock_type_info_length"), 0);
            if (ctiLen > 0 && ctiLen <= 32) {
                int[] cti = new int[ctiLen];
                for (int i = 0; i < ctiLen; i++) {
                    // For a length of 3 this reads clock_type_info0, clock_type_info1 and
                    // clock_type_info2; a missing or non-numeric element is stored as -1 instead
                    // of failing the parse.
                    cti[i] = parseIntSafe(root.getAttribute("clock_type_info" + i), -1);
                }
                data.clockTypeInfo = cti;
            }
            data.effectId = parseIntSafe(root.getAttribute("effect_id"), 0);
            data.enableBlur = safeStr(root.getAttribute("enable_blur"));
            data.supportDark = safeStr(root.getAttribute("support_dark"));
            data.carousel = safeStr(root.getAttribute("carousel"));
            data.loopVideo = safeStr(root.getAttribute("loopVideo"));
            data.content = safeStr(root.getAttribute("content"));
            data.allKeyFrame = parseIntSafe(root.getAttribute("all_key_frame"), 0);
            data.lastPendingPkg = safeStr(root.getAttribute("lastPendingPkg"));
            // Unlike the string attributes, this becomes a boolean at parse time: only "true" in
            // any letter case sets it.
            data.supportMatting = "true".equalsIgnoreCase(root.getAttribute("support_matting"));
            data.doodleEnable = safeStr(root.getAttribute("doodle_enable"));
            data.rawXml = xml;
            return data;
        } catch (Throwable t) {
            return null;
        }
    }

    /**
     * Never returns null; failures are signalled through valid=false, and fields filled before a
     * failure may remain set. The userId parameter does not take part in the parsing.
     */
    public static TemplateSummary parseTemplateEditorInfo(String json, int userId) {
        TemplateSummary summary = new TemplateSummary();
        if (json == null || json.trim().isEmpty()) {
            summary.valid = false;
            return summary;
        }
        try {
            JSONObject root = new JSONObject(json);
            // Defaults to 0 when the key is missing or not a number.
            summary.updateTemplate = root.optLong("updateTemplate", 0);
            JSONObject homeInfo = root.optJSONObject("homeInfo");
            if (homeInfo != null) {
                JSONObject hw = homeInfo.optJSONObject("wallpaperInfo");
                if (hw != null) {
                    summary.homeResourceType = hw.optString("resourceType", "");
                    summary.homeSourcePath = hw.optString("source", "");
                    // An empty source is allowed, but a non-empty one with unsafe segments
                    // invalidates the whole summary at once, before the lock section is read.
                    if (!summary.homeSourcePath.isEmpty()
                            && hasUnsafePathSegments(summary.homeSourcePath)) {
                        summary.valid = false;
                        return summary;
                    }
                    JSONObject hpos = hw.optJSONObject("positionInfo");
                    if (hpos != null) {
                        JSONArray marr = hpos.optJSONArray("matrixArr");
                        // Set only when homeInfo.wallpaperInfo.positionInfo exists; the lock side
                        // below follows the same exact-nine rule.
                        summary.hasHomeMatrix = marr != null && marr.length() == 9;
                    }
                }
            }
            JSONObject lockInfo = root.optJSONObject("lockscreenInfo");
            if (lockInfo != null) {
                summary.templateName = lockInfo.optString("templateName", "");
                JSONObject clockInfo = lockInfo.optJSONObject("clockInfo");
                if (clockInfo != null) {
                    summary.lockClockTemplateId = clockInfo.optString("templateId", "");
                }
                JSONObject lw = lockInfo.optJSONObject("wallpaperInfo");
                if (lw != null) {
                    summary.lockResourceType = lw.optString("resourceType", "");
                    summary.lockSourcePath = lw.optString("source", "");
                    summary.lockSubjectPath = lw.optString("subject", "");
                    // Both the lock source and the subject path are checked; either one being
                    // non-empty and unsafe marks the summary invalid.
                    if ((!summary.lockSourcePath.isEmpty()
                            && hasUnsafePathSegments(summary.lockSourcePath))
                            || (!summary.lockSubjectPath.isEmpty()
                            && hasUnsafePathSegments(summary.lockSubjectPath))) {
                        summary.valid = false;
                        return summary;
                    }
                    JSONObject lpos = lw.optJSONObject("positionInfo");
                    if (lpos != null) {
                        JSONArray marr = lpos.optJSONArray("matrixArr");
                        summary.hasLockMatrix = marr != null && marr.length() == 9;
                    }
                }
            }
            // Validity depends only on the presence of the two top-level objects: "{}" gives
            // false, while {"homeInfo":{}} gives true with every extracted field left empty.
            summary.valid = homeInfo != null || lockInfo != null;
            return summary;
        } catch (Throwable t) {
            summary.valid = false;
            return summary;
        }
    }

    // ------------------------------------------------------------------
    // OEM 探针（状态机）
    // ------------------------------------------------------------------

    public static OemProbeResult probeAndValidateOemState(int userId, Gateway gw) {
        // Checked before any Gateway call, so a negative user id never produces file reads.
        if (gw == null || userId < 0) {
            return new OemProbeResult(
                    Mode.AMBIGUOUS_OR_UNVERIFIED,
                    "oem_invalid_args",
                    "HyperOS 壁纸参数异常，无法安全识别当前壁纸状态",
                    "", "", "", null, null, null);
        }
        String homeXmlPath = themeMagicHomeXmlPath(userId);
        String lockXmlPath = themeMagicLockXmlPath(userId);
        String homeImgPath = themeMagicHomeImagePath(userId);
        String lockImgPath = themeMagicLockImagePath(userId);

        // 探测状态：-1 读取失败，0 不存在，1 存在
        TextReadResult homeXmlRead = gw.readTextFile(homeXmlPath);
        TextReadResult lockXmlRead = gw.readTextFile(lockXmlPath);
        int homeImgProbe = gw.probeFile(homeImgPath);
        int lockImgProbe = gw.probeFile(lockImgPath);
        // All four names are in TEMPLATE_WHITELIST_FILES, so these paths are never null here.
        int tplHomeProbe = gw.probeFile(aodTemplateWhitelistPath(userId, "wallpaper_home"));
        int tplLockProbe = gw.probeFile(aodTemplateWhitelistPath(userId, "wallpaper"));
        int tplSubjectProbe = gw.probeFile(aodTemplateWhitelistPath(userId, "subject"));
        int tplSubjectMaskProbe = gw.probeFile(aodTemplateWhitelistPath(userId, "subject_mask"));

        // Every file-level read and probe happens before any decision, and one -1 anywhere aborts
        // before settings are read, so a partial view of the files is never classified.
        if (homeXmlRead.status == -1
                || lockXmlRead.status == -1
                || homeImgProbe == -1
                || lockImgProbe == -1
                || tplHomeProbe == -1
                || tplLockProbe == -1
                || tplSubjectProbe == -1
                || tplSubjectMaskProbe == -1) {
            Log.w(TAG, "stage=oem_probe source=theme_magic_or_aod committed=false code=oem_probe_io_error"
                    + " home_xml=" + homeXmlRead.status
                    + " lock_xml=" + lockXmlRead.status
                    + " home_img=" + homeImgProbe
                    + " lock_img=" + lockImgProbe
                    + " tpl_home=" + tplHomeProbe
                    + " tpl_lock=" + tplLockProbe
                    + " tpl_subj=" + tplSubjectProbe
                    + " tpl_mask=" + tplSubjectMaskProbe);
            return new OemProbeResult(
                    Mode.AMBIGUOUS_OR_UNVERIFIED,
                    "oem_probe_io_error",
                    "读取 HyperOS 壁纸或息屏模板元数据失败，已中止应用以防覆盖未知状态",
                    "", "", "", null, null, null);
        }

        // LinkedHashMap keeps insertion order, so the stored snapshot lists keys in the same order
        // as OEM_SECURE_SETTING_KEYS.
        Map<String, SettingEntry> secureSnap = new LinkedHashMap<>();
        for (String key : OEM_SECURE_SETTING_KEYS) {
            SettingEntry entry = gw.readSetting("secure", key);
            // A null entry from the Gateway is treated like a failed read; the probe returns at
            // the first such key without reading the rest.
            if (entry == null || !entry.ok) {
                Log.w(TAG, "stage=oem_probe source=settings_secure committed=false code=oem_setting_read_error");
                return new OemProbeResult(
                        Mode.AMBIGUOUS_OR_UNVERIFIED,
                        "oem_setting_read_error",
                        "读取 HyperOS 锁屏模板系统设置失败，已中止应用",
                        "", "", "", null, null, null);
            }
            secureSnap.put(key, entry);
        }

        // Read only after every secure key succeeded; the same abort-on-first-failure rule
        // applies.
        Map<String, SettingEntry> systemSnap = new LinkedHashMap<>();
        for (String key : OEM_SYSTEM_SETTING_KEYS) {
            SettingEntry entry = gw.readSetting("system", key);
            if (entry == null || !entry.ok) {
                Log.w(TAG, "stage=oem_probe source=settings_system committed=false code=oem_system_setting_read_error");
                return new OemProbeResult(
                        Mode.AMBIGUOUS_OR_UNVERIFIED,
                        "oem_system_setting_read_error",
                        "读取 HyperOS 息屏主题设置失败，已中止应用",
                        "", "", "", null, null, null);
            }
            systemSnap.put(key, entry);
        }

        // tplSummary stays null when the template setting is absent or blank, which skips every
        // template cross-check further down; a present but invalid JSON aborts the probe instead.
        TemplateSummary tplSummary = null;
        SettingEntry tplEntry = secureSnap.get("constant_template_editor_info");
        if (tplEntry != null && tplEntry.existed && !tplEntry.value.trim().isEmpty()) {
            tplSummary = parseTemplateEditorInfo(tplEntry.value, userId);
            // parseTemplateEditorInfo never returns null, so only its valid flag is checked here.
            if (!tplSummary.valid) {
                Log.w(TAG, "stage=oem_probe source=constant_template_editor_info committed=false code=oem_template_json_invalid");
                return new OemProbeResult(
                        Mode.AMBIGUOUS_OR_UNVERIFIED,
                        "oem_template_json_invalid",
                        "HyperOS 锁屏模板元数据格式校验失败，已中止应用",
                        "", "", "", null, null, null);
            }
        }

        // A theme image or a home/lock template file left on disk; subject and mask files are not
        // considered. Both the XML-missing and the both-default branches refuse on it.
        boolean hasImageOrTemplateFile = homeImgProbe == 1
                || lockImgProbe == 1
                || tplHomeProbe == 1
                || tplLockProbe == 1;
        // Only the case where both XMLs report status 0 is handled as missing; a single missing
        // XML is left to the single-sided check below.
        boolean xmlMissing = homeXmlRead.status == 0
                && lockXmlRead.status == 0;
        if (xmlMissing) {
            // With both XMLs absent, any leftover image, home/lock template file or image resource
            // in the template JSON makes the state ambiguous.
            boolean hasArtifacts = hasImageOrTemplateFile
                    || (tplSummary != null && tplSummary.hasImageResource());
            // For example, home_wallpaper.jpg still on disk with no XMLs, or a template JSON whose
            // homeInfo has resourceType "image", blocks the default verdict.
            if (hasArtifacts) {
                Log.w(TAG, "stage=oem_probe source=theme_magic_missing_xml committed=false code=oem_unbacked_artifacts");
                return new OemProbeResult(
                        Mode.AMBIGUOUS_OR_UNVERIFIED,
                        "oem_unbacked_artifacts",
                        "检测到 HyperOS 自定义壁纸图片或模板文件但缺少对应声明文件，无法排除残留歧义，已中止应用",
                        "", "", "", null, null, null);
            }
            // The default verdict carries both settings snapshots but no files to back up and no
            // clock template id.
            Log.i(TAG, "stage=oem_probe source=hyperos_default_no_oem committed=false code=confirmed_default_clean");
            return new OemProbeResult(
                    Mode.CONFIRMED_DEFAULT,
                    "confirmed_default_clean",
                    "已核验当前为系统默认无自定义壁纸状态",
                    "default", "default", "", null, secureSnap, systemSnap);
        }

        // Reached with at least one XML present, so this is true unless both report 1; for example
        // home=1 and lock=0 aborts here.
        boolean xmlSingleSided = !(homeXmlRead.status == 1 && lockXmlRead.status == 1);
        if (xmlSingleSided) {
            Log.w(TAG, "stage=oem_probe source=theme_magic_xml committed=false code=oem_xml_single_sided");
            return new OemProbeResult(
                    Mode.AMBIGUOUS_OR_UNVERIFIED,
                    "oem_xml_single_sided",
                    "HyperOS 壁纸声明文件仅单侧存在，无法完整核验桌面/锁屏状态，已中止应用",
                    "", "", "", null, null, null);
        }

        // Both XMLs must parse with root wallpaper_data and carry which=1 for home and which=2 for
        // lock; swapped or missing slot numbers abort.
        WallpaperDataXml homeXml = parseWallpaperDataXml(homeXmlRead.content);
        WallpaperDataXml lockXml = parseWallpaperDataXml(lockXmlRead.content);
        if (homeXml == null || lockXml == null
                || homeXml.which != 1 || lockXml.which != 2) {
            Log.w(TAG, "stage=oem_probe source=theme_magic_xml committed=false code=oem_xml_parse_invalid");
            return new OemProbeResult(
                    Mode.AMBIGUOUS_OR_UNVERIFIED,
                    "oem_xml_parse_invalid",
                    "HyperOS 壁纸声明文件结构或槽位号校验失败，已中止应用",
                    "", "", "", null, null, null);
        }

        // Compared as exact, case-sensitive strings; a type such as "Default" is not treated as
        // default and ends up rejected by the supported-type check below.
        boolean homeIsDefault = "default".equals(homeXml.type);
        boolean lockIsDefault = "default".equals(lockXml.type);
        if (homeIsDefault && lockIsDefault) {
            SettingEntry flagEntry = secureSnap.get("flag_lock_wallpaper_type");
            // In the default branch the flag conflicts only when it exists and equals "image"
            // exactly; an absent or other value is accepted.
            boolean lockFlagConflict = flagEntry != null && flagEntry.existed
                    && "image".equals(flagEntry.value);
            if (lockFlagConflict) {
                Log.w(TAG, "stage=oem_probe source=flag_lock_wallpaper_type committed=false code=oem_default_flag_conflict");
                return new OemProbeResult(
                        Mode.AMBIGUOUS_OR_UNVERIFIED,
                        "oem_default_flag_conflict",
                        "HyperOS 默认声明与锁屏图片标志冲突，已中止应用",
                        homeXml.type, lockXml.type, "", null, null, null);
            }
            // Template subject and mask files are not part of hasImageOrTemplateFile, so their
            // presence alone does not block the default verdict.
            if (hasImageOrTemplateFile) {
                Log.w(TAG, "stage=oem_probe source=theme_magic_xml committed=false code=oem_unbacked_artifacts");
                return new OemProbeResult(
                        Mode.AMBIGUOUS_OR_UNVERIFIED,
                        "oem_unbacked_artifacts",
                        "HyperOS 默认声明下仍检测到自定义壁纸图片或模板文件，无法排除残留歧义，已中止应用",
                        homeXml.type, lockXml.type, "", null, null, null);
            }
            Log.i(TAG, "stage=oem_probe source=theme_magic_xml committed=false code=confirmed_default_xml");
            return new OemProbeResult(
                    Mode.CONFIRMED_DEFAULT,
                    "confirmed_default_xml",
                    "已核验 HyperOS 系统默认壁纸状态",
                    "default", "default", "", null, secureSnap, systemSnap);
        }

        // At this point at least one slot is not "default", so the combinations that pass are
        // image/image, image/default and default/image; a type such as "video" on either side
        // aborts with oem_unsupported_type.
        boolean homeIsSupportedType = "image".equals(homeXml.type) || "default".equals(homeXml.type);
        boolean lockIsSupportedType = "image".equals(lockXml.type) || "default".equals(lockXml.type);
        if (!homeIsSupportedType || !lockIsSupportedType
                || (!"image".equals(homeXml.type) && !"image".equals(lockXml.type))) {
            Log.w(TAG, "stage=oem_probe source=theme_magic_xml committed=false code=oem_unsupported_type");
            return new OemProbeResult(
                    Mode.AMBIGUOUS_OR_UNVERIFIED,
                    "oem_unsupported_type",
                    "当前 HyperOS 壁纸类型（" + homeXml.type + "/" + lockXml.type
                            + "）尚不支持安全核验备份，已中止应用",
                    homeXml.type, lockXml.type, "", null, null, null);
        }

        // ---- Theme Magic XML 交叉核验 ----
        boolean homeComponentMatch = MIUI_IMAGE_COMPONENT_FULL.equals(homeXml.component);
        // A home image is accepted only when the component equals the full ImageWallpaper name
        // exactly (the short form fails here), pathSize is 1, path0 equals the expected theme
        // image path, and the image file probed as present.
        if ("image".equals(homeXml.type)) {
            boolean pathMatch = homeImgPath.equals(homeXml.path0);
            boolean pathSizeOk = homeXml.pathSize == 1;
            boolean homeImgExists = homeImgProbe == 1;
            if (!homeComponentMatch || !pathSizeOk || !pathMatch || !homeImgExists) {
                Log.w(TAG, "stage=oem_probe source=theme_magic_home committed=false"
                        + " code=oem_home_cross_check_fail"
                        + " comp_match=" + homeComponentMatch
                        + " path_size=" + homeXml.pathSize
                        + " path_match=" + pathMatch
                        + " img_probe=" + homeImgProbe);
                return new OemProbeResult(
                        Mode.AMBIGUOUS_OR_UNVERIFIED,
                        "oem_home_cross_check_fail",
                        "HyperOS 桌面自定义壁纸路径、组件或图片文件核验失败"
                                + "（path_match=" + pathMatch
                                + ", probe=" + homeImgProbe + "），已中止应用",
                        homeXml.type, lockXml.type, "", null, null, null);
            }
        }

        // Both XML declarations are always backed up; each JPEG is added only after its slot
        // passed the cross-check, and template files are appended at the end.
        List<OemFileSpec> files = new ArrayList<>();
        files.add(new OemFileSpec("data_home.xml", homeXmlPath, false));
        files.add(new OemFileSpec("data_lock.xml", lockXmlPath, false));
        if ("image".equals(homeXml.type)) {
            files.add(new OemFileSpec("home_wallpaper.jpg", homeImgPath, true));
        }

        // Computed for every slot but only consulted when the lock type is "image".
        boolean lockComponentMatch = MIUI_IMAGE_COMPONENT_FULL.equals(lockXml.component);
        boolean lockNeedValidation = "image".equals(lockXml.type);
        if (lockNeedValidation) {
            boolean pathMatch = lockImgPath.equals(lockXml.path0);
            boolean pathSizeOk = lockXml.pathSize == 1;
            boolean lockImgExists = lockImgProbe == 1;
            if (!lockComponentMatch || !pathSizeOk || !pathMatch || !lockImgExists) {
                Log.w(TAG, "stage=oem_probe source=theme_magic_lock committed=false"
                        + " code=oem_lock_cross_check_fail"
                        + " comp_match=" + lockComponentMatch
                        + " path_size=" + lockXml.pathSize
                        + " path_match=" + pathMatch
                        + " img_probe=" + lockImgProbe);
                return new OemProbeResult(
                        Mode.AMBIGUOUS_OR_UNVERIFIED,
                        "oem_lock_cross_check_fail",
                        "HyperOS 锁屏自定义壁纸路径、组件或图片文件核验失败"
                                + "（path_match=" + pathMatch
                                + ", probe=" + lockImgProbe + "），已中止应用",
                        homeXml.type, lockXml.type, "", null, null, null);
            }

            // Stricter in the other direction than the default branch: an absent or empty flag is
            // accepted, and only a non-empty value other than "image" conflicts with an image lock
            // declaration.
            SettingEntry flagEntry = secureSnap.get("flag_lock_wallpaper_type");
            boolean lockFlagConflict = flagEntry != null && flagEntry.existed
                    && !flagEntry.value.isEmpty()
                    && !"image".equals(flagEntry.value);
            if (lockFlagConflict) {
                Log.w(TAG, "stage=oem_probe source=flag_lock_wallpaper_type committed=false code=oem_lock_flag_mismatch");
                return new OemProbeResult(
                        Mode.AMBIGUOUS_OR_UNVERIFIED,
                        "oem_lock_flag_mismatch",
                        "HyperOS 锁屏类型标志与声明不一致，已中止应用",
                        homeXml.type, lockXml.type, "", null, null, null);
            }
            files.add(new OemFileSpec("lock_wallpaper.jpg", lockImgPath, true));
        }

        // Starts from the lock XML clock_style_type and is replaced by the template JSON clock id
        // only when this value is empty or the literal "null".
        String clockTemplateId = lockXml.clockStyleType;
        if (tplSummary != null) {
            // An empty resourceType in the JSON is tolerated; only a non-empty value other than
            // "image" conflicts with an image slot.
            if ("image".equals(homeXml.type)
                    && !tplSummary.homeResourceType.isEmpty()
                    && !"image".equals(tplSummary.homeResourceType)) {
                Log.w(TAG, "stage=oem_probe source=template_json committed=false code=oem_home_template_type_mismatch");
                return new OemProbeResult(
                        Mode.AMBIGUOUS_OR_UNVERIFIED,
                        "oem_home_template_type_mismatch",
                        "HyperOS 桌面模板资源类型与壁纸声明冲突，已中止应用",
                        homeXml.type, lockXml.type, clockTemplateId, null, null, null);
            }
            if ("image".equals(lockXml.type)
                    && !tplSummary.lockResourceType.isEmpty()
                    && !"image".equals(tplSummary.lockResourceType)) {
                Log.w(TAG, "stage=oem_probe source=template_json committed=false code=oem_lock_template_type_mismatch");
                return new OemProbeResult(
                        Mode.AMBIGUOUS_OR_UNVERIFIED,
                        "oem_lock_template_type_mismatch",
                        "HyperOS 锁屏模板资源类型与壁纸声明冲突，已中止应用",
                        homeXml.type, lockXml.type, clockTemplateId, null, null, null);
            }

            String whiteHome = aodTemplateWhitelistPath(userId, "wallpaper_home");
            // A non-empty home source path must equal the whitelisted wallpaper_home path exactly
            // and that file must have probed as present; an empty source skips this check.
            if ("image".equals(homeXml.type) && !tplSummary.homeSourcePath.isEmpty()) {
                boolean pathMatch = whiteHome != null && whiteHome.equals(tplSummary.homeSourcePath);
                if (!pathMatch || tplHomeProbe != 1) {
                    // Used only for the log line, to record whether a rejected source at least
                    // sits in the template directory; it does not affect the verdict.
                    String expectedPrefix = "/data/user_de/" + userId
                            + "/com.miui.aod/files/templates/current/";
                    boolean sourceLooksAodTemplate = tplSummary.homeSourcePath.startsWith(expectedPrefix);
                    Log.w(TAG, "stage=oem_probe source=template_home committed=false"
                            + " code=oem_tpl_home_missing"
                            + " path_match=" + pathMatch
                            + " probe=" + tplHomeProbe
                            + " src_len=" + tplSummary.homeSourcePath.length()
                            + " aod_prefix=" + sourceLooksAodTemplate);
                    return new OemProbeResult(
                            Mode.AMBIGUOUS_OR_UNVERIFIED,
                            "oem_tpl_home_missing",
                            "HyperOS 桌面模板源文件路径不在白名单或文件不可读"
                                    + "（path_match=" + pathMatch
                                    + ", probe=" + tplHomeProbe + "），已中止应用",
                            homeXml.type, lockXml.type, clockTemplateId, null, null, null);
                }
            }

            String whiteLock = aodTemplateWhitelistPath(userId, "wallpaper");
            if ("image".equals(lockXml.type) && !tplSummary.lockSourcePath.isEmpty()) {
                boolean pathMatch = whiteLock != null && whiteLock.equals(tplSummary.lockSourcePath);
                if (!pathMatch || tplLockProbe != 1) {
                    String expectedPrefix = "/data/user_de/" + userId
                            + "/com.miui.aod/files/templates/current/";
                    boolean sourceLooksAodTemplate = tplSummary.lockSourcePath.startsWith(expectedPrefix);
                    Log.w(TAG, "stage=oem_probe source=template_lock committed=false"
                            + " code=oem_tpl_lock_missing"
                            + " path_match=" + pathMatch
                            + " probe=" + tplLockProbe
                            + " src_len=" + tplSummary.lockSourcePath.length()
                            + " aod_prefix=" + sourceLooksAodTemplate);
                    return new OemProbeResult(
                            Mode.AMBIGUOUS_OR_UNVERIFIED,
                            "oem_tpl_lock_missing",
                            "HyperOS 锁屏模板源文件路径不在白名单或文件不可读"
                                    + "（path_match=" + pathMatch
                                    + ", probe=" + tplLockProbe + "），已中止应用",
                            homeXml.type, lockXml.type, clockTemplateId, null, null, null);
                }
            }

            // A subject path is checked only when it equals the subject or subject_mask whitelist
            // entry, in which case that file must be present; any other non-empty subject path
            // passes this block unchecked.
            if (!tplSummary.lockSubjectPath.isEmpty()) {
                String whiteSubject = aodTemplateWhitelistPath(userId, "subject");
                String whiteMask = aodTemplateWhitelistPath(userId, "subject_mask");
                if (whiteSubject != null && whiteSubject.equals(tplSummary.lockSubjectPath)
                        && tplSubjectProbe != 1) {
                    Log.w(TAG, "stage=oem_probe source=template_subject committed=false"
                            + " code=oem_tpl_subject_missing"
                            + " path_match=true"
                            + " probe=" + tplSubjectProbe);
                    return new OemProbeResult(
                            Mode.AMBIGUOUS_OR_UNVERIFIED,
                            "oem_tpl_subject_missing",
                            "HyperOS 锁屏景深主体文件缺失（probe=" + tplSubjectProbe + "），已中止应用",
                            homeXml.type, lockXml.type, clockTemplateId, null, null, null);
                }
                if (whiteMask != null && whiteMask.equals(tplSummary.lockSubjectPath)
                        && tplSubjectMaskProbe != 1) {
                    Log.w(TAG, "stage=oem_probe source=template_subject_mask committed=false"
                            + " code=oem_tpl_mask_missing"
                            + " path_match=true"
                            + " probe=" + tplSubjectMaskProbe);
                    return new OemProbeResult(
                            Mode.AMBIGUOUS_OR_UNVERIFIED,
                            "oem_tpl_mask_missing",
                            "HyperOS 锁屏景深遮罩文件缺失（probe=" + tplSubjectMaskProbe + "），已中止应用",
                            homeXml.type, lockXml.type, clockTemplateId, null, null, null);
                }
            }

            // Example: clock_style_type "null" in the lock XML with templateId "t1" in clockInfo
            // yields "t1"; an empty templateId keeps the XML value.
            if ((clockTemplateId == null || clockTemplateId.isEmpty() || "null".equals(clockTemplateId))
                    && !tplSummary.lockClockTemplateId.isEmpty()) {
                clockTemplateId = tplSummary.lockClockTemplateId;
            }
        }

        // Each template file is added whenever its probe reported it present, independently of
        // whether the template JSON refers to it.
        if (tplHomeProbe == 1) {
            files.add(new OemFileSpec("tpl_wallpaper_home",
                    aodTemplateWhitelistPath(userId, "wallpaper_home"), false));
        }
        if (tplLockProbe == 1) {
            files.add(new OemFileSpec("tpl_wallpaper",
                    aodTemplateWhitelistPath(userId, "wallpaper"), false));
        }
        if (tplSubjectProbe == 1) {
            files.add(new OemFileSpec("tpl_subject",
                    aodTemplateWhitelistPath(userId, "subject"), false));
        }
        if (tplSubjectMaskProbe == 1) {
            files.add(new OemFileSpec("tpl_subject_mask",
                    aodTemplateWhitelistPath(userId, "subject_mask"), false));
        }

        Log.i(TAG, "stage=oem_probe source=hyperos_custom_verified committed=false files=" + files.size());
        // A null clock id becomes "", so an OEM_CUSTOM_IMAGE result always has a non-null
        // clockTemplateId.
        return new OemProbeResult(
                Mode.OEM_CUSTOM_IMAGE,
                "oem_custom_verified",
                "已识别并交叉核验 HyperOS 自定义壁纸与模板状态",
                homeXml.type, lockXml.type, clockTemplateId == null ? "" : clockTemplateId,
                files, secureSnap, systemSnap);
    }

    /**
     * Passes an empty expected split-lock component, so a split lock can be recognised only from
     * the component the bridge itself reported.
     */
    public static OemProbeResult crossValidateWithBridge(
            OemProbeResult fsResult, BridgeProbeSummary bridge, int userId) {
        return crossValidateWithBridge(fsResult, bridge, userId, "");
    }

    /**
     * Checks a file-system verdict against the live bridge probe. Ambiguous input is returned as
     * is; a missing or failed bridge, a WMS state that fails the checks, or any slot disagreement
     * yields AMBIGUOUS_OR_UNVERIFIED. A confirmed default is returned unchanged when the bridge
     * agrees, and a custom result is rebuilt with image hashes and split-lock data.
     */
    public static OemProbeResult crossValidateWithBridge(
            OemProbeResult fsResult, BridgeProbeSummary bridge, int userId, String splitLockComp) {
        if (fsResult == null) {
            return new OemProbeResult(
                    Mode.AMBIGUOUS_OR_UNVERIFIED,
                    "oem_fs_probe_null",
                    "HyperOS 壁纸文件系统探测结果为空，已中止应用",
                    "", "", "", null, null, null);
        }
        // The original diagnostic code and message of a refusal are kept, so the first failing
        // check stays visible to the user.
        if (fsResult.mode == Mode.AMBIGUOUS_OR_UNVERIFIED) {
            return fsResult;
        }
        // The bridge ok flag is already false when a slot is missing, but the slot null checks
        // also guard summaries built elsewhere.
        if (bridge == null || !bridge.ok || bridge.home == null || bridge.lock == null) {
            String diag = bridge != null ? bridge.error : "NULL_BRIDGE";
            Log.w(TAG, "stage=oem_bridge_check source=aidl committed=false code=oem_bridge_unavailable err=" + diag);
            return new OemProbeResult(
                    Mode.AMBIGUOUS_OR_UNVERIFIED,
                    "oem_bridge_unavailable",
                    "无法通过 MiWallPaperControllerService AIDL 探针核验当前壁纸权威状态（"
                            + diag + "），为防误判残留已中止应用",
                    fsResult.homeType, fsResult.lockType, fsResult.clockTemplateId, null, null, null);
        }

        // The WMS checks run only when the system wallpaper id is positive and neither WMS
        // component contains either of the two package names listed; otherwise control falls to
        // the mismatch result at the end, so for example wmsSysId -1 always ends as
        // oem_bridge_wms_mismatch.
        if (bridge.wmsSysId > 0
                && !bridge.wmsSysComp.contains("io.github.talrolix.hyperalive")
                && !bridge.wmsLockComp.contains("io.github.talrolix.hyperalive")
                && !bridge.wmsSysComp.contains("com.qihang.aod")
                && !bridge.wmsLockComp.contains("com.qihang.aod")) {
            // The system component must be the literal "null" or the MIUI ImageWallpaper in full
            // or short form after removing a ComponentInfo{...} wrapper.
            if (!isCleanOemSysComp(bridge.wmsSysComp)) {
                Log.w(TAG, "stage=oem_bridge_check source=wms committed=false code=oem_bridge_wms_mismatch");
                return new OemProbeResult(
                        Mode.AMBIGUOUS_OR_UNVERIFIED,
                        "oem_bridge_wms_mismatch",
                        "WMS 壁纸组件/ID 与 HyperOS OEM 状态不一致，已中止应用",
                        fsResult.homeType, fsResult.lockType, fsResult.clockTemplateId, null, null, null);
            }
            // A clean component supplied by the caller takes precedence over the one the bridge
            // reported; if neither is clean the result is "" and no split lock is assumed.
            String resolvedSplitLockComp = resolveCleanActiveSplitLockComp(
                    splitLockComp, bridge.wmsLockComp);
            // A split lock needs both a positive lock id and one of the four accepted image or
            // keyguard-pictorial components.
            boolean bridgeSplitLock = bridge.wmsLockId > 0
                    && !resolvedSplitLockComp.isEmpty();
            // For a default verdict both bridge slots must report a readable type of "default" and
            // a readable isDefault of true.
            if (fsResult.mode == Mode.CONFIRMED_DEFAULT) {
                boolean bridgeHomeDefault = bridge.home.typeOk
                        && !bridge.home.typeReturnedNull
                        && "default".equals(bridge.home.authoritativeType)
                        && bridge.home.isDefaultOk
                        && bridge.home.isDefault;
                boolean bridgeLockDefault = bridge.lock.typeOk
                        && !bridge.lock.typeReturnedNull
                        && "default".equals(bridge.lock.authoritativeType)
                        && bridge.lock.isDefaultOk
                        && bridge.lock.isDefault;
                // Example: wmsLockId 7 with lock component MiuiKeyguardPictorialWallpaper counts
                // as a split lock and passes; wmsLockId 7 with an unknown component fails, as
                // would any id other than -1 without a resolved split lock.
                boolean wmsLockIdOk = bridge.wmsLockId == -1 || bridgeSplitLock;
                if (bridgeHomeDefault && bridgeLockDefault && wmsLockIdOk) {
                    return fsResult;
                }
                Log.w(TAG, "stage=oem_bridge_check source=aidl committed=false code=oem_bridge_default_conflict");
                // This refusal reports the bridge's types rather than the file-system ones,
                // showing what the live service saw.
                return new OemProbeResult(
                        Mode.AMBIGUOUS_OR_UNVERIFIED,
                        "oem_bridge_default_conflict",
                        "MiWallPaperControllerService 报告当前并非纯系统默认壁纸，与静态默认判断冲突，已中止应用",
                        bridge.home.authoritativeType, bridge.lock.authoritativeType, "",
                        null, null, null);
            }

            // The home slot is checked against the type the files declared; a "default" home slot
            // in a custom result only needs the bridge to confirm it is default.
            String homeCheck = validateBridgeCustomSlot(bridge.home, fsResult.homeType,
                    themeMagicHomeImagePath(userId), "home");
            if (!homeCheck.isEmpty()) {
                Log.w(TAG, "stage=oem_bridge_check source=home committed=false code=" + homeCheck);
                return new OemProbeResult(
                        Mode.AMBIGUOUS_OR_UNVERIFIED,
                        homeCheck,
                        "MiWallpaper AIDL 桌面状态与文件声明不一致"
                                + "（可能为历史残留：" + homeCheck + "），已中止应用",
                        fsResult.homeType, fsResult.lockType, fsResult.clockTemplateId, null, null, null);
            }
            String lockCheck = validateBridgeCustomSlot(bridge.lock, fsResult.lockType,
                    themeMagicLockImagePath(userId), "lock");
            if (!lockCheck.isEmpty()) {
                Log.w(TAG, "stage=oem_bridge_check source=lock committed=false code=" + lockCheck);
                return new OemProbeResult(
                        Mode.AMBIGUOUS_OR_UNVERIFIED,
                        lockCheck,
                        "MiWallpaper AIDL 锁屏状态与文件声明不一致"
                                + "（可能为历史残留：" + lockCheck + "），已中止应用",
                        fsResult.homeType, fsResult.lockType, fsResult.clockTemplateId, null, null, null);
            }
            // Checked after both slots so that a slot mismatch is reported first; a positive lock
            // id without a clean split component, or an id such as 0 or -2, ends here.
            if (bridge.wmsLockId != -1 && !bridgeSplitLock) {
                Log.w(TAG, "stage=oem_bridge_check source=wms committed=false code=oem_bridge_unexpected_lock_id");
                return new OemProbeResult(
                        Mode.AMBIGUOUS_OR_UNVERIFIED,
                        "oem_bridge_unexpected_lock_id",
                        "检测到意外的独立锁屏 WMS 槽位 ID（" + bridge.wmsLockId + "），已中止应用",
                        fsResult.homeType, fsResult.lockType, fsResult.clockTemplateId, null, null, null);
            }
            // Hashes are taken from the bridge's resolved files only for image slots, so a default
            // slot contributes "" to the result.
            String expectedHomeSha256 = "image".equals(fsResult.homeType)
                    ? bridge.home.resolvedSha256 : "";
            String expectedLockSha256 = "image".equals(fsResult.lockType)
                    ? bridge.lock.resolvedSha256 : "";
            // File list and settings snapshots are carried over from the file-system probe; only
            // the code, hashes and split-lock fields come from the bridge.
            return new OemProbeResult(
                    Mode.OEM_CUSTOM_IMAGE,
                    "oem_custom_bridge_verified",
                    fsResult.userMessage,
                    fsResult.homeType,
                    fsResult.lockType,
                    fsResult.clockTemplateId,
                    fsResult.filesToBackup,
                    fsResult.secureSettings,
                    fsResult.systemSettings,
                    expectedHomeSha256,
                    expectedLockSha256,
                    bridgeSplitLock,
                    bridgeSplitLock ? resolvedSplitLockComp : "");
        }

        // Reached when the WMS precondition above fails, whatever the file-system mode was.
        Log.w(TAG, "stage=oem_bridge_check source=wms committed=false code=oem_bridge_wms_mismatch");
        return new OemProbeResult(
                Mode.AMBIGUOUS_OR_UNVERIFIED,
                "oem_bridge_wms_mismatch",
                "WMS 壁纸组件/ID 与 HyperOS OEM 状态不一致，已中止应用",
                fsResult.homeType, fsResult.lockType, fsResult.clockTemplateId, null, null, null);
    }

    /**
     * Returns "" when the slot agrees with the declared type, otherwise the code of the first
     * failed check, built from label; for example an image home slot whose path differs from the
     * theme image path gives "oem_bridge_home_path_mismatch".
     */
    private static String validateBridgeCustomSlot(BridgeSlotProbe slot, String expectedType,
                                                   String expectedImagePath, String label) {
        if (slot == null || !slot.typeOk || slot.typeReturnedNull) {
            return "oem_bridge_" + label + "_type_unreadable";
        }
        // Exact comparison, so a slot declared "image" on disk but reported as "default" by the
        // bridge fails here before any image-specific check runs.
        if (!expectedType.equals(slot.authoritativeType)) {
            return "oem_bridge_" + label + "_type_mismatch";
        }
        // For an image slot the order of checks is: not default, component in use, path readable
        // and equal to the expected image path, then resolved file present with size and hash.
        if ("image".equals(expectedType)) {
            if (!slot.isDefaultOk || slot.isDefault) {
                return "oem_bridge_" + label + "_is_default_conflict";
            }
            if (!slot.componentUsingOk || !slot.componentUsing) {
                return "oem_bridge_" + label + "_component_not_using";
            }
            if (!slot.pathOk || slot.pathReturnedNull
                    || !expectedImagePath.equals(slot.path)) {
                return "oem_bridge_" + label + "_path_mismatch";
            }
            if (!slot.resolvedExists || slot.resolvedBytes <= 0 || slot.resolvedSha256.isEmpty()) {
                return "oem_bridge_" + label + "_resolved_missing";
            }
        } else if ("default".equals(expectedType)) {
            if (!slot.isDefaultOk || !slot.isDefault) {
                return "oem_bridge_" + label + "_expected_default";
            }
        }
        // A type other than "image" or "default" that matched the bridge is accepted after the
        // type check alone.
        return "";
    }

    // ------------------------------------------------------------------
    // 组件名处理与 Bridge 探针输出解析
    // ------------------------------------------------------------------

    public static String unwrapComponentInfo(String componentInfo) {
        if (componentInfo == null || componentInfo.isEmpty()) {
            return "";
        }
        // Removes a ComponentInfo{...} wrapper, for example "ComponentInfo{a.b/.C}" becomes
        // "a.b/.C"; other strings, including ones with a single-sided wrapper, are returned
        // unchanged.
        if (componentInfo.startsWith("ComponentInfo{") && componentInfo.endsWith("}")) {
            return componentInfo.substring("ComponentInfo{".length(), componentInfo.length() - 1);
        }
        return componentInfo;
    }

    /**
     * Prefixes a class name that starts with "." with the package; for example
     * "com.miui.miwallpaper" with ".wallpaperservice.ImageWallpaper" gives
     * "com.miui.miwallpaper.wallpaperservice.ImageWallpaper". Null class gives "", and a class
     * without a leading dot or with an empty package is returned as is.
     */
    public static String expandShortClassName(String pkg, String cls) {
        if (cls == null) {
            return "";
        }
        if (cls.startsWith(".") && pkg != null && !pkg.isEmpty()) {
            return pkg + cls;
        }
        return cls;
    }

    /**
     * Trims, unwraps and then expands the class part, so MIUI_IMAGE_COMPONENT_SHORT becomes
     * MIUI_IMAGE_COMPONENT_FULL.
     */
    public static String canonicalizeComponent(String componentString) {
        String normalized = unwrapComponentInfo(componentString == null ? "" : componentString.trim());
        int slash = normalized.indexOf('/');
        // Strings with no slash, a leading slash or a trailing slash are returned after trimming
        // and unwrapping only.
        if (slash <= 0 || slash >= normalized.length() - 1) {
            return normalized;
        }
        String pkg = normalized.substring(0, slash);
        String cls = normalized.substring(slash + 1);
        cls = expandShortClassName(pkg, cls);
        return pkg + "/" + cls;
    }

    /**
     * Only unwraps and does not trim or expand, which is why the clean-component checks below list
     * short and full forms separately.
     */
    private static String normalizeComponentString(String componentString) {
        return unwrapComponentInfo(componentString);
    }

    /**
     * A null or empty input gives "" after unwrapping and is rejected; the literal text "null" is
     * accepted alongside the two ImageWallpaper forms.
     */
    private static boolean isCleanOemSysComp(String sysComp) {
        String normalized = normalizeComponentString(sysComp);
        if (normalized.isEmpty()) {
            return false;
        }
        return "null".equals(normalized)
                || MIUI_IMAGE_COMPONENT_FULL.equals(normalized)
                || MIUI_IMAGE_COMPONENT_SHORT.equals(normalized);
    }

    /**
     * Accepts the ImageWallpaper and MiuiKeyguardPictorialWallpaper components in full or short
     * form, after removing a ComponentInfo{...} wrapper; empty input is rejected.
     */
    public static boolean isCleanActiveSplitLockComp(String lockComp) {
        String normalized = normalizeComponentString(lockComp);
        if (normalized.isEmpty()) {
            return false;
        }
        return MIUI_IMAGE_COMPONENT_FULL.equals(normalized)
                || MIUI_IMAGE_COMPONENT_SHORT.equals(normalized)
                || MIUI_KEYGUARD_PICTORIAL_COMPONENT_FULL.equals(normalized)
                || MIUI_KEYGUARD_PICTORIAL_COMPONENT_SHORT.equals(normalized);
    }

    /**
     * Returns the unwrapped form of whichever component passes first, caller's expectation before
     * the probed value, or "" when neither passes.
     */
    private static String resolveCleanActiveSplitLockComp(String expectedLockComp, String probedLockComp) {
        if (isCleanActiveSplitLockComp(expectedLockComp)) {
            return normalizeComponentString(expectedLockComp);
        }
        if (isCleanActiveSplitLockComp(probedLockComp)) {
            return normalizeComponentString(probedLockComp);
        }
        return "";
    }

    /**
     * Scans lines for the first one starting with "PROBE_OK " or "PROBE_ERR " and parses the rest
     * of that line as JSON; other lines are ignored. Failures come back as a summary with ok=false
     * and an error code rather than as exceptions.
     */
    public static BridgeProbeSummary parseBridgeProbeOutput(String stdout) {
        if (stdout == null || stdout.trim().isEmpty()) {
            return new BridgeProbeSummary(false, "EMPTY_PROBE_OUTPUT", "", -1, -1, "", null, null, -1, -1, "", "");
        }
        String marker = null;
        String jsonText = null;
        // Splitting on an optional carriage return handles both LF and CRLF output, and each line
        // is trimmed before the prefix test.
        String[] lines = stdout.split("\\r?\\n");
        for (String rawLine : lines) {
            String line = rawLine.trim();
            if (line.startsWith("PROBE_OK ")) {
                marker = "PROBE_OK";
                jsonText = line.substring("PROBE_OK ".length()).trim();
                break;
            }
            if (line.startsWith("PROBE_ERR ")) {
                marker = "PROBE_ERR";
                jsonText = line.substring("PROBE_ERR ".length()).trim();
                break;
            }
        }
        // No marker line, or a marker followed by nothing, gives MALFORMED_PROBE_OUTPUT.
        if (jsonText == null || jsonText.isEmpty()) {
            return new BridgeProbeSummary(false, "MALFORMED_PROBE_OUTPUT", "", -1, -1, "", null, null, -1, -1, "", "");
        }
        try {
            JSONObject root = new JSONObject(jsonText);
            boolean ok = root.optBoolean("ok", false);
            String error = root.optString("error", "");
            String detail = root.optString("detail", "");
            int userId = root.optInt("userId", -1);
            int uid = root.optInt("uid", -1);
            String bindMethod = root.optString("bindMethod", "");
            JSONObject slots = root.optJSONObject("slots");
            BridgeSlotProbe home = null;
            BridgeSlotProbe lock = null;
            if (slots != null) {
                // The slot keys decide the default which value: "home" defaults to 1 and "lock" to
                // 2.
                home = parseBridgeSlot(slots.optJSONObject("home"), 1);
                lock = parseBridgeSlot(slots.optJSONObject("lock"), 2);
            }
            JSONObject wms = root.optJSONObject("wms");
            int wmsSysId = wms != null ? wms.optInt("sysId", -1) : -1;
            int wmsLockId = wms != null ? wms.optInt("lockId", -1) : -1;
            String wmsSysComp = wms != null ? wms.optString("sysComp", "") : "";
            String wmsLockComp = wms != null ? wms.optString("lockComp", "") : "";
            // A PROBE_ERR line can still carry JSON with "ok":true, so the marker is rechecked
            // here and overrides the JSON flag.
            if (!"PROBE_OK".equals(marker)) {
                ok = false;
            }
            if (!error.isEmpty()) {
                ok = false;
            }
            if (home == null || lock == null) {
                ok = false;
            }
            return new BridgeProbeSummary(ok, error, detail, userId, uid, bindMethod,
                    home, lock, wmsSysId, wmsLockId, wmsSysComp, wmsLockComp);
        } catch (Throwable t) {
            // getMessage may be null; the constructor turns a null detail into "".
            return new BridgeProbeSummary(false, "PROBE_JSON_PARSE_ERROR", t.getMessage(), -1, -1, "",
                    null, null, -1, -1, "", "");
        }
    }

    /**
     * Each probe call is a nested object with fields such as ok, value, returnedNull, error,
     * isFile, bytes and sha256. A missing object yields not-ok values, and for the type and path
     * calls it also counts as returnedNull, so a missing call reads the same as a call that
     * returned null.
     */
    private static BridgeSlotProbe parseBridgeSlot(JSONObject slot, int defaultWhich) {
        if (slot == null) {
            return null;
        }
        int which = slot.optInt("which", defaultWhich);
        JSONObject typeObj = slot.optJSONObject("type");
        JSONObject lastTypeObj = slot.optJSONObject("lastType");
        JSONObject defaultObj = slot.optJSONObject("defaultType");
        JSONObject isDefaultObj = slot.optJSONObject("isDefault");
        JSONObject componentUsingObj = slot.optJSONObject("componentUsing");
        JSONObject effectObj = slot.optJSONObject("effectId");
        JSONObject blurObj = slot.optJSONObject("blurState");
        JSONObject pathObj = slot.optJSONObject("pathCall");
        JSONObject resolvedObj = slot.optJSONObject("resolvedFile");

        boolean typeOk = typeObj != null && typeObj.optBoolean("ok", false);
        // Missing type object gives typeOk=false and typeReturnedNull=true at once, which every
        // consumer treats as unreadable.
        boolean typeReturnedNull = typeObj == null || typeObj.optBoolean("returnedNull", false);
        String authoritativeType = typeObj != null ? typeObj.optString("value", "") : "";
        String lastType = lastTypeObj != null ? lastTypeObj.optString("value", "") : "";
        String defaultType = defaultObj != null ? defaultObj.optString("value", "") : "";

        boolean isDefaultOk = isDefaultObj != null && isDefaultObj.optBoolean("ok", false);
        // Requires ok and a value whose string form is "true" in any case; optString turns a JSON
        // boolean true into "true", so both boolean and string values work.
        boolean isDefault = isDefaultOk && "true".equalsIgnoreCase(isDefaultObj.optString("value", ""));

        boolean componentUsingOk = componentUsingObj != null && componentUsingObj.optBoolean("ok", false);
        boolean componentUsing = componentUsingOk
                && "true".equalsIgnoreCase(componentUsingObj.optString("value", ""));

        // Read as a string and parsed, so both 3 and "3" give 3; a missing object or unparsable
        // value gives -1.
        int effectId = effectObj != null ? parseIntSafe(effectObj.optString("value", ""), -1) : -1;
        boolean blurState = blurObj != null && blurObj.optBoolean("ok", false)
                && "true".equalsIgnoreCase(blurObj.optString("value", ""));

        boolean pathOk = pathObj != null && pathObj.optBoolean("ok", false);
        boolean pathReturnedNull = pathObj == null || pathObj.optBoolean("returnedNull", false);
        String pathError = pathObj != null ? pathObj.optString("error", "") : "";
        String path = pathObj != null ? pathObj.optString("value", "") : "";

        // bytes defaults to -1 when absent, which fails the "bytes above 0" rule for image slots.
        boolean resolvedExists = resolvedObj != null && resolvedObj.optBoolean("isFile", false);
        long resolvedBytes = resolvedObj != null ? resolvedObj.optLong("bytes", -1) : -1;
        String resolvedSha256 = resolvedObj != null ? resolvedObj.optString("sha256", "") : "";

        return new BridgeSlotProbe(which, typeOk, typeReturnedNull, authoritativeType, lastType, defaultType,
                isDefaultOk, isDefault, componentUsingOk, componentUsing, effectId, blurState,
                pathOk, pathReturnedNull, pathError, path,
                resolvedExists, resolvedBytes, resolvedSha256);
    }

    // ------------------------------------------------------------------
    // Bridge 恢复输出解析
    // ------------------------------------------------------------------

    public static BridgeRestoreResult parseBridgeRestoreOutput(String stdout) {
        // Blank output fails at once; a result with ok=false always also has converged=false or a
        // non-empty error.
        if (stdout == null || stdout.trim().isEmpty()) {
            return new BridgeRestoreResult(false, "EMPTY_RESTORE_OUTPUT", "", false, 0);
        }
        String okJsonText = null;
        String errJsonText = null;
        // Every line is examined: a later RESTORE_OK or RESTORE_ERR line replaces an earlier one
        // of the same kind, and a line starting with "Exception" or containing "Error:" or "suRaw"
        // ends parsing at once with RESTORE_PROCESS_ERROR, even after a marker was seen.
        for (String rawLine : stdout.split("\\r?\\n")) {
            String line = rawLine.trim();
            if (line.startsWith("RESTORE_OK ")) {
                okJsonText = line.substring("RESTORE_OK ".length()).trim();
            } else if (line.startsWith("RESTORE_ERR ")) {
                errJsonText = line.substring("RESTORE_ERR ".length()).trim();
            } else if (!line.isEmpty() && (line.startsWith("Exception")
                    || line.contains("Error:") || line.contains("suRaw"))) {
                // The offending trimmed line is returned as detail.
                return new BridgeRestoreResult(false, "RESTORE_PROCESS_ERROR", line, false, 0);
            }
        }
        // RESTORE_OK 的 JSON 优先于 RESTORE_ERR
        boolean markerOk = okJsonText != null;
        String jsonText = markerOk ? okJsonText : errJsonText;
        if (jsonText == null) {
            return new BridgeRestoreResult(false, "NO_RESTORE_JSON_MARKER", "", false, 0);
        }
        try {
            JSONObject root = new JSONObject(jsonText);
            // JSON taken from a RESTORE_ERR line never yields ok=true, but its error, detail and
            // targetWhich are still reported.
            boolean ok = markerOk && root.optBoolean("ok", false);
            String error = root.optString("error", "");
            String detail = root.optString("detail", "");
            // Defaults to 0 when absent, the same value used by the early failure results.
            int targetWhich = root.optInt("targetWhich", 0);
            JSONObject verification = root.optJSONObject("verification");
            // Without a verification object, or with converged absent or false, the result is not
            // ok even if the JSON itself says ok.
            boolean converged = verification != null && verification.optBoolean("converged", false);
            if (!error.isEmpty()) {
                ok = false;
            }
            if (!converged) {
                ok = false;
            }
            return new BridgeRestoreResult(ok, error, detail, converged, targetWhich);
        } catch (Throwable t) {
            return new BridgeRestoreResult(false, "RESTORE_JSON_PARSE_ERROR", t.getMessage(), false, 0);
        }
    }

    // ------------------------------------------------------------------
    // Bridge Spec JSON
    // ------------------------------------------------------------------

    public static JSONObject buildBridgeRestoreSpecJson(
            int userId,
            WallpaperDataXml homeXml,
            WallpaperDataXml lockXml,
            String homeImagePath,
            String homeSha256,
            String lockImagePath,
            String lockSha256,
            String lockClockTemplateIdFallback,
            String fsLockLastPkgFallback,
            String fsSubjectLastPkgFallback) throws Exception {
        // Same spec without split-restore fields: allowSplitRestore is false and no expected lock
        // component is added.
        return buildBridgeRestoreSpecJson(
                userId, homeXml, lockXml, homeImagePath, homeSha256, lockImagePath, lockSha256,
                lockClockTemplateIdFallback, fsLockLastPkgFallback, fsSubjectLastPkgFallback,
                false, "");
    }

    /**
     * Builds the JSON spec for a restore. Image paths and hashes are included only for slots whose
     * XML type is "image", lock-screen attributes come from effectiveLockXml, and split-restore
     * fields are added only when allowed. Throws only what JSONObject.put throws.
     */
    public static JSONObject buildBridgeRestoreSpecJson(
            int userId,
            WallpaperDataXml homeXml,
            WallpaperDataXml lockXml,
            String homeImagePath,
            String homeSha256,
            String lockImagePath,
            String lockSha256,
            String lockClockTemplateIdFallback,
            String fsLockLastPkgFallback,
            String fsSubjectLastPkgFallback,
            boolean allowSplitRestore,
            String expectedWmsLockComp) throws Exception {
        boolean homeIsImage = homeXml != null && "image".equals(homeXml.type);
        boolean lockIsImage = lockXml != null && "image".equals(lockXml.type);
        // When the lock slot is not an image, lock-screen attributes are taken from the home XML;
        // for example home "image" and lock "default" copies content, carousel and clockTypeInfo
        // from home.xml. A null homeXml in that case makes it null, and every field below then
        // falls back to its default.
        WallpaperDataXml effectiveLockXml = lockIsImage ? lockXml : homeXml;

        JSONObject spec = new JSONObject();
        spec.put("userId", userId);
        spec.put("homeIsImage", homeIsImage);
        spec.put("lockIsImage", lockIsImage);
        // A slot that is not an image gets "" for path and hash even if the caller passed values.
        spec.put("homeImagePath", homeIsImage && homeImagePath != null ? homeImagePath : "");
        spec.put("homeSha256", homeIsImage && homeSha256 != null ? homeSha256 : "");
        spec.put("lockImagePath", lockIsImage && lockImagePath != null ? lockImagePath : "");
        spec.put("lockSha256", lockIsImage && lockSha256 != null ? lockSha256 : "");
        // stdHomeSha256 and stdLockSha256 are written only for image slots with non-empty hashes,
        // so isSplitRestoreUnsafeSameLayer can compare the home and lock hashes.
        if (allowSplitRestore) {
            spec.put("allowSplitRestore", true);
            if (expectedWmsLockComp != null && !expectedWmsLockComp.isEmpty()) {
                spec.put("expectedWmsLockComp", expectedWmsLockComp);
            }
            if (homeIsImage && homeSha256 != null && !homeSha256.isEmpty()) {
                spec.put("stdHomeSha256", homeSha256);
            }
            if (lockIsImage && lockSha256 != null && !lockSha256.isEmpty()) {
                spec.put("stdLockSha256", lockSha256);
            }
        }
        // Candidates are tried in order: subject fallback, lock fallback, then the XML
        // lastPendingPkg; the first in the accepted package list wins after trimming. For example
        // "x.y", " com.miui.aod " and "none" give "com.miui.aod"; if none match, "com.miui.aod" is
        // used.
        String pendingPkg = resolveSafePendingPackage(
                fsSubjectLastPkgFallback,
                fsLockLastPkgFallback,
                effectiveLockXml != null ? effectiveLockXml.lastPendingPkg : "");
        spec.put("pendingPackage", pendingPkg);
        spec.put("content", effectiveLockXml != null ? safeStr(effectiveLockXml.content) : "");
        spec.put("loopVideo", effectiveLockXml != null
                && "true".equalsIgnoreCase(effectiveLockXml.loopVideo));
        // Defaults to true: only an explicit "false" in any case turns carousel off, and a missing
        // XML also gives true.
        spec.put("carousel", effectiveLockXml == null
                || !"false".equalsIgnoreCase(effectiveLockXml.carousel));
        spec.put("supportDark", effectiveLockXml != null
                && "true".equalsIgnoreCase(effectiveLockXml.supportDark));
        spec.put("effectId", effectiveLockXml != null ? effectiveLockXml.effectId : 0);
        spec.put("supportMatting", effectiveLockXml != null && effectiveLockXml.supportMatting);
        if (effectiveLockXml != null && !effectiveLockXml.doodleEnable.isEmpty()) {
            spec.put("doodleEnable", effectiveLockXml.doodleEnable);
        }

        int homeEffectId = homeXml != null ? homeXml.effectId : 0;
        int lockEffectId = lockXml != null ? lockXml.effectId : 0;
        // Each slot's blur is reduced to 1, 0 or -1 so differently spelled values such as "true"
        // and "1" compare equal.
        int homeEnableBlur = normalizeEnableBlur(homeXml);
        int lockEnableBlur = normalizeEnableBlur(lockXml);
        // Example: both effect ids 0, home enable_blur "true" and lock missing gives 1 versus -1,
        // so sameEffectAndBlur is false.
        boolean sameEffectAndBlur = homeEffectId == lockEffectId && homeEnableBlur == lockEnableBlur;

        spec.put("homeEffectId", homeEffectId);
        spec.put("lockEffectId", lockEffectId);
        spec.put("homeEnableBlur", homeEnableBlur);
        spec.put("lockEnableBlur", lockEnableBlur);
        spec.put("sameEffectAndBlur", sameEffectAndBlur);
        // The combined enableBlur follows effectiveLockXml, so it equals homeEnableBlur whenever
        // the lock slot is not an image.
        spec.put("enableBlur", normalizeEnableBlur(effectiveLockXml));

        // Takes clock_style_type from the lock XML itself, not effectiveLockXml, unless empty or
        // "null" in any case; then the fallback is used unless it is null or "null", otherwise "".
        String clockStyleType = lockXml != null && !lockXml.clockStyleType.isEmpty()
                && !"null".equalsIgnoreCase(lockXml.clockStyleType)
                ? lockXml.clockStyleType
                : (lockClockTemplateIdFallback != null && !"null".equalsIgnoreCase(lockClockTemplateIdFallback)
                ? lockClockTemplateIdFallback : "");
        spec.put("clockStyleType", clockStyleType);
        // Written only when the effective XML had a valid clock_type_info_length, so the key is
        // absent rather than an empty array.
        if (effectiveLockXml != null && effectiveLockXml.clockTypeInfo != null
                && effectiveLockXml.clockTypeInfo.length > 0) {
            JSONArray cti = new JSONArray();
            for (int v : effectiveLockXml.clockTypeInfo) {
                cti.put(v);
            }
            spec.put("clockTypeInfo", cti);
        }
        spec.put("originBitmapWidth", effectiveLockXml != null ? effectiveLockXml.originWidth : 0);
        spec.put("originBitmapHeight", effectiveLockXml != null ? effectiveLockXml.originHeight : 0);
        spec.put("allKeyFrame", effectiveLockXml != null ? effectiveLockXml.allKeyFrame : 0);
        return spec;
    }

    /**
     * Maps "true"/"1" to 1 and "false"/"0" to 0 after trimming, and anything else, including a
     * missing XML or "", to -1; for example " 1 " gives 1 and "yes" gives -1.
     */
    private static int normalizeEnableBlur(WallpaperDataXml data) {
        if (data == null || data.enableBlur == null) {
            return -1;
        }
        String value = data.enableBlur.trim();
        if ("true".equalsIgnoreCase(value) || "1".equals(value)) {
            return 1;
        }
        if ("false".equalsIgnoreCase(value) || "0".equals(value)) {
            return 0;
        }
        return -1;
    }

    /**
     * Compares the trimmed name against exactly five accepted values, including the literal
     * "none"; null and any other name give false.
     */
    public static boolean isTrustedMiWallpaperPendingPackage(String pkg) {
        if (pkg == null) {
            return false;
        }
        String p = pkg.trim();
        return "com.android.thememanager".equals(p)
                || "com.miui.aod".equals(p)
                || "com.miui.miwallpaper".equals(p)
                || "none".equals(p)
                || "com.android.wallpaper.livepicker".equals(p);
    }

    /**
     * True only when split restore is allowed, both slots are images with the same non-empty hash
     * (case-insensitive), effect and blur match, and the pending-package step passes; any missing
     * condition gives false.
     */
    public static boolean isSplitRestoreUnsafeSameLayer(JSONObject spec) {
        if (spec == null || !spec.optBoolean("allowSplitRestore", false)) {
            return false;
        }
        if (!spec.optBoolean("homeIsImage", false) || !spec.optBoolean("lockIsImage", false)) {
            return false;
        }
        String homeSha = spec.optString("homeSha256", "").trim();
        String lockSha = spec.optString("lockSha256", "").trim();
        // Compares the main homeSha256 and lockSha256 fields, not the std* copies, after trimming
        // both.
        if (homeSha.isEmpty() || !homeSha.equalsIgnoreCase(lockSha)) {
            return false;
        }
        boolean sameEffectAndBlur;
        // An explicit sameEffectAndBlur key wins; otherwise it is derived from the per-slot ids
        // and blur values, and a spec with neither is treated as matching.
        if (spec.has("sameEffectAndBlur")) {
            sameEffectAndBlur = spec.optBoolean("sameEffectAndBlur", true);
        } else if (spec.has("homeEffectId") && spec.has("lockEffectId")) {
            sameEffectAndBlur = spec.optInt("homeEffectId", 0) == spec.optInt("lockEffectId", 0)
                    && spec.optInt("homeEnableBlur", -1) == spec.optInt("lockEnableBlur", -1);
        } else {
            sameEffectAndBlur = true;
        }
        if (!sameEffectAndBlur) {
            return false;
        }
        // A package outside the accepted list is replaced by "com.miui.aod", which is itself in
        // the list, so once this point is reached the method returns true.
        String pkg = spec.optString("pendingPackage", "");
        String safePkg = isTrustedMiWallpaperPendingPackage(pkg) ? pkg.trim() : "com.miui.aod";
        return isTrustedMiWallpaperPendingPackage(safePkg);
    }

    /**
     * Skips null candidates and returns the first trimmed candidate in the accepted list; a null
     * array or no match gives "com.miui.aod".
     */
    private static String resolveSafePendingPackage(String... candidates) {
        if (candidates == null) {
            return "com.miui.aod";
        }
        for (String c : candidates) {
            if (c == null) {
                continue;
            }
            String trimmed = c.trim();
            if (isTrustedMiWallpaperPendingPackage(trimmed)) {
                return trimmed;
            }
        }
        return "com.miui.aod";
    }

    // ------------------------------------------------------------------
    // 旧版 DEFAULT 快照安全校验
    // ------------------------------------------------------------------

    public static LegacyDefaultSafetyResult evaluateLegacyDefaultConflict(
            OemProbeResult fsResult,
            BridgeProbeSummary bridgeSummary) {
        // Bridge slots count only when the summary is ok; otherwise null is passed and contributes
        // no conflict. Any image or non-default bridge slot, or a file-system OEM_CUSTOM_IMAGE
        // verdict, is a conflict fact that blocks clearing.
        boolean bridgeHomeImageOrNonDefault = isBridgeSlotImageOrNonDefault(
                bridgeSummary != null && bridgeSummary.ok ? bridgeSummary.home : null);
        boolean bridgeLockImageOrNonDefault = isBridgeSlotImageOrNonDefault(
                bridgeSummary != null && bridgeSummary.ok ? bridgeSummary.lock : null);
        boolean oemCustomConflict = fsResult != null && fsResult.mode == Mode.OEM_CUSTOM_IMAGE;

        boolean hasConflictFact = bridgeHomeImageOrNonDefault
                || bridgeLockImageOrNonDefault
                || oemCustomConflict;
        // Without a conflict fact, clearing is allowed only when the bridge is ok, the file-system
        // verdict is CONFIRMED_DEFAULT, and both bridge slots are confirmed default; each other
        // combination returns its own refusal code.
        if (!hasConflictFact) {
            if (bridgeSummary != null && bridgeSummary.ok) {
                if (fsResult != null && fsResult.mode == Mode.CONFIRMED_DEFAULT) {
                    boolean homeDefault = isBridgeSlotConfirmedDefault(bridgeSummary.home);
                    boolean lockDefault = isBridgeSlotConfirmedDefault(bridgeSummary.lock);
                    if (homeDefault && lockDefault) {
                        return new LegacyDefaultSafetyResult(true, "legacy_default_verified_by_live_oem", "");
                    }
                    return new LegacyDefaultSafetyResult(
                            false,
                            "legacy_default_slot_not_default",
                            "检测到旧版未核验的 DEFAULT 快照，权威 HyperOS 服务未确认桌面与锁屏均为默认状态，已中止默认重置并完整保留旧快照；请先建立可信恢复基线。");
                }
                // An ambiguous or null file-system verdict ends here with its diagnostic code, or
                // "fs_null", quoted in the message.
                String fsDiag = fsResult != null ? fsResult.diagnosticCode : "fs_null";
                return new LegacyDefaultSafetyResult(
                        false,
                        "legacy_default_fs_unverified",
                        "检测到旧版未核验的 DEFAULT 快照（缺少 OEM 证据字段），"
                                + "文件系统 OEM 资料核验未确认为干净默认（" + fsDiag + "）。"
                                + "为防止误清保留的 OEM 资料，已中止默认重置并完整保留旧快照；请先建立可信恢复基线。");
            }
            // Reached when the bridge summary is null or not ok; its error, or "BRIDGE_NULL", is
            // quoted in the message.
            String bridgeError = bridgeSummary != null ? bridgeSummary.error : "BRIDGE_NULL";
            return new LegacyDefaultSafetyResult(
                    false,
                    "legacy_default_bridge_unverified",
                    "检测到旧版未核验的 DEFAULT 快照（缺少 OEM 证据字段），"
                            + "且权威 HyperOS 服务状态探针未就绪"
                            + "（" + bridgeError + "），无法确认当前是否确为系统默认壁纸。"
                            + "为防止误清自定义壁纸，已中止默认重置并完整保留旧快照。");
        }

        // The message prefers the bridge's type when the bridge is ok and reports one, otherwise
        // the file-system type, otherwise "".
        String homeType = bridgeSummary != null && bridgeSummary.ok
                && bridgeSummary.home != null && !bridgeSummary.home.authoritativeType.isEmpty()
                ? bridgeSummary.home.authoritativeType
                : (fsResult != null ? fsResult.homeType : "");
        String lockType = bridgeSummary != null && bridgeSummary.ok
                && bridgeSummary.lock != null && !bridgeSummary.lock.authoritativeType.isEmpty()
                ? bridgeSummary.lock.authoritativeType
                : (fsResult != null ? fsResult.lockType : "");
        return new LegacyDefaultSafetyResult(
                false,
                "legacy_default_oem_custom_conflict",
                "检测到当前备份为旧版（version=1）误判的 DEFAULT 记录（缺少原图与 OEM 证据字段），"
                        + "而权威 HyperOS 壁纸服务与系统目录仍保留自定义壁纸/模板资料（home="
                        + homeType + ", lock=" + lockType + "）。"
                        + "为防止清除为系统默认渐层，已禁止进入 clear 路径并完整保留旧快照与现有 OEM 资料；"
                        + "请先通过系统壁纸/现有 OEM 资料建立可信的恢复基线，再重新应用与备份。");
    }

    /**
     * A slot counts as image or non-default when its type is "image", when isDefault was read and
     * is false, or when a resolved file with a positive size exists; a null slot counts as
     * neither.
     */
    private static boolean isBridgeSlotImageOrNonDefault(BridgeSlotProbe slot) {
        if (slot == null) {
            return false;
        }
        if ("image".equals(slot.authoritativeType)) {
            return true;
        }
        if (slot.isDefaultOk && !slot.isDefault) {
            return true;
        }
        return slot.resolvedExists && slot.resolvedBytes > 0;
    }

    /**
     * Needs every signal to agree: readable non-null type equal to "default" and a readable
     * isDefault of true; a null slot is not default.
     */
    private static boolean isBridgeSlotConfirmedDefault(BridgeSlotProbe slot) {
        return slot != null
                && slot.typeOk
                && !slot.typeReturnedNull
                && "default".equals(slot.authoritativeType)
                && slot.isDefaultOk
                && slot.isDefault;
    }

    // ------------------------------------------------------------------
    // 哈希与通用工具
    // ------------------------------------------------------------------

    public static String sha256Hex(File file) {
        // Returns "" for a null, missing, non-regular or unreadable file and for any read or
        // digest error, so "" cannot be told apart from a failure by the caller.
        if (file == null || !file.isFile() || !file.canRead()) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] buf = new byte[16 * 1024];
            try (FileInputStream fis = new FileInputStream(file)) {
                int n;
                // FileInputStream.read returns -1 at end of stream; the file is read in 16 KiB
                // chunks into the running digest.
                while ((n = fis.read(buf)) > 0) {
                    md.update(buf, 0, n);
                }
            }
            byte[] digest = md.digest();
            StringBuilder hex = new StringBuilder(digest.length * 2);
            // Masking with 0xFF turns a negative byte into 0..255, so each byte becomes exactly
            // two lowercase hex digits and a SHA-256 digest gives 64 characters; for example byte
            // -1 becomes "ff".
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Hashes the UTF-8 bytes of the string with the same lowercase hex encoding as sha256Hex; null
     * gives "" and so does any digest error.
     */
    public static String sha256HexString(String payload) {
        if (payload == null) {
            return "";
        }
        try {
            MessageDigest md = MessageDigest.getInstance("SHA-256");
            byte[] digest = md.digest(payload.getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                hex.append(String.format(Locale.US, "%02x", b & 0xFF));
            }
            return hex.toString();
        } catch (Throwable t) {
            return "";
        }
    }

    /**
     * Trims before parsing, so " 12 " gives 12; blank input, non-integers such as "1.5" and values
     * beyond int range such as "99999999999" all return defaultVal.
     */
    private static int parseIntSafe(String value, int defaultVal) {
        if (value == null || value.trim().isEmpty()) {
            return defaultVal;
        }
        try {
            return Integer.parseInt(value.trim());
        } catch (Throwable t) {
            return defaultVal;
        }
    }

    /**
     * Turns null into "" so string fields never hold null.
     */
    private static String safeStr(String value) {
        return value == null ? "" : value;
    }

}
