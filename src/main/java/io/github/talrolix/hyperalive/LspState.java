/*
 * Decides whether LSPosed has this module active. It runs a root helper class that reads the
 * LSPosed database, counts lspd processes through su, and parses the text output of both.
 * queryLspState does the I/O and logging. evaluateLspState and evaluateLspDbAndProcess apply the
 * same rules to given strings with no I/O. Every parser treats null output, output containing
 * "ERR" or output starting with "suRaw" as unreadable. isSystemServerHooked separately reads a
 * system property through reflection.
 */
package io.github.talrolix.hyperalive;

import android.content.Context;
import android.util.Log;

import java.util.HashSet;
import java.util.Set;

/** LSPosed scope 状态解析。读取失败或输出无法识别时返回 UNKNOWN，不假装启用。 */
public final class LspState {
    public enum State { ENABLED, DISABLED, UNKNOWN }

    private LspState() {
    }

    public static boolean isLsposedHooked() {
        return false;
    }

    private static final String PROP_LSP_ACTIVE = "sys.qihang.lsp_active";
    private static final String TAG = "QihangAod";

    /** 读系统属性 sys.qihang.lsp_active 是否为 "1"。 */
    public static boolean isSystemServerHooked() {
        try {
            // SystemProperties is not public API, so it is reached by reflection; any failure,
            // including a missing class, returns false.
            Class<?> sp = Class.forName("android.os.SystemProperties");
            java.lang.reflect.Method get = sp.getMethod("get", String.class, String.class);
            return "1".equals(get.invoke(null, PROP_LSP_ACTIVE, "0"));
        } catch (Throwable t) {
            return false;
        }
    }

    /** 查询 LSPosed 数据库中本模块的启用状态与 scope。
     *  root 下走 io.github.talrolix.hyperalive.root.LspDb；非 root 一律返回 UNKNOWN。 */
    public static State queryLspState(Context ctx) {
        // Root.hasRoot is checked on every call; the two-argument overload skips that check.
        return queryLspState(ctx, Root.hasRoot());
    }

    /** queryLspState 的确定性重载：调用方已得知 root 状态时传入，避免重复 su。 */
    public static State queryLspState(Context ctx, boolean rooted) {
        if (ctx == null || !rooted) return State.UNKNOWN;
        try {
            // Android gives each user a block of 100000 uids, so for example uid 1010123 gives
            // user id 10.
            int userId = android.os.Process.myUid() / 100000;
            String out = Root.appProcess(ctx,
                    "io.github.talrolix.hyperalive.root.LspDb",
                    new String[]{"-get", ctx.getPackageName(), String.valueOf(userId)});
            int lspEnabled = parseEnabledFlag(out);
            if (lspEnabled == 0) {
                Log.i(TAG, "LSPosed DB 明确为停用 enabled=0 (userId=" + userId + ", out=" + (out == null ? "" : out.trim()) + ")");
                return State.DISABLED;
            }
            if (lspEnabled == 1) {
                boolean scopeOk = hasRequiredCoreScopes(out);
                // Counts process lines ending in " lspd"; the result must be a single positive
                // number for lspd to count as running.
                String psOut = Root.su("ps -A | grep -c ' lspd$'", 8000);
                boolean lspdAlive = isPositiveProcessCount(psOut);
                // The database flag alone is not enough: ENABLED also needs the core scopes and a
                // running lspd, otherwise the result is UNKNOWN.
                if (lspdAlive && scopeOk) return State.ENABLED;
                Log.w(TAG, "LSPosed DB enabled=1 但环境未就绪 (lspd=" + lspdAlive
                        + ", inScope=" + scopeOk + ")");
                return State.UNKNOWN;
            }
            // −1 (no module record) and −99 (unreadable) both end as UNKNOWN; only the log line
            // differs.
            if (lspEnabled == -1) {
                Log.i(TAG, "LSPosed DB 缺少模块记录 enabled=-1 (userId=" + userId + ")");
                return State.UNKNOWN;
            }
            return State.UNKNOWN;
        } catch (Throwable t) {
            Log.w(TAG, "查询 LSPosed DB 异常", t);
            return State.UNKNOWN;
        }
    }

    static int parseEnabledFlag(String out) {
        // Only the first enabled= token counts. For example, "enabled=1 scope=android" gives 1,
        // "enabled=yes" gives −99, and output with no such token also gives −99.
        if (out == null || out.contains("ERR") || out.startsWith("suRaw")) return -99;
        String[] parts = out.trim().split("\\s+");
        for (String part : parts) {
            if (part.startsWith("enabled=")) {
                String value = part.substring("enabled=".length()).trim();
                if ("0".equals(value)) return 0;
                if ("1".equals(value)) return 1;
                if ("-1".equals(value)) return -1;
                return -99;
            }
        }
        return -99;
    }

    public static Set<String> parseScopeTokens(String out) {
        Set<String> tokens = new HashSet<>();
        if (out == null || out.contains("ERR") || out.startsWith("suRaw")) return tokens;
        // Only the first scope= value is read, cut at the first newline or space and split on
        // commas. For example, "scope=android,,com.android.systemui x" gives {android,
        // com.android.systemui}, with empty entries skipped.
        int idx = out.indexOf("scope=");
        if (idx < 0) return tokens;
        String tail = out.substring(idx + "scope=".length());
        int nl = tail.indexOf('\n');
        if (nl >= 0) tail = tail.substring(0, nl);
        int sp = tail.indexOf(' ');
        if (sp >= 0) tail = tail.substring(0, sp);
        for (String raw : tail.split(",")) {
            String component = raw.trim();
            if (!component.isEmpty()) tokens.add(component);
        }
        return tokens;
    }

    public static boolean hasScopeToken(String out, String expected) {
        // A null or blank expected value is never matched; otherwise the trimmed value must equal
        // a whole token.
        if (expected == null || expected.trim().isEmpty()) return false;
        return parseScopeTokens(out).contains(expected.trim());
    }

    static boolean hasRequiredCoreScopes(String out) {
        Set<String> scopes = parseScopeTokens(out);
        // Requires "system" or "android" together with "com.android.systemui"; any one of them
        // alone fails.
        return (scopes.contains("system") || scopes.contains("android"))
                && scopes.contains("com.android.systemui");
    }

    static boolean isPositiveProcessCount(String out) {
        if (out == null || out.contains("ERR") || out.startsWith("suRaw")) return false;
        String value = null;
        // Exactly one non-empty line is accepted. For example, "2" gives true, "0" gives false,
        // and "1\n2" gives false because a second line appears.
        for (String raw : out.split("\\r?\\n")) {
            String trimmed = raw.trim();
            if (trimmed.isEmpty()) continue;
            if (value != null) return false;
            value = trimmed;
        }
        // The digits-only regex rejects signs and spaces; a number too large for int throws and is
        // caught as false.
        if (value == null || !value.matches("\\d+")) return false;
        try {
            // 只接受唯一一行纯数字作为 lspd 进程数，避免错误输出中的数字被误判为存活。
            return Integer.parseInt(value) > 0;
        } catch (NumberFormatException ignored) {
            return false;
        }
    }

    /** 纯判定（无 IO）：非 root → UNKNOWN；否则交给 {@link #evaluateLspDbAndProcess}。 */
    static State evaluateLspState(boolean rooted, String dbEnabledOut, String psOut) {
        // Without root, the database and process output are ignored, matching queryLspState's
        // early UNKNOWN.
        if (!rooted) return State.UNKNOWN;
        return evaluateLspDbAndProcess(dbEnabledOut, psOut);
    }

    /** DB enabled=0 → DISABLED；enabled=1 且核心 scope 齐全、lspd 存活 → ENABLED；其余 → UNKNOWN。 */
    static State evaluateLspDbAndProcess(String dbEnabledOut, String psOut) {
        int lspEnabled = parseEnabledFlag(dbEnabledOut);
        if (lspEnabled == 0) return State.DISABLED;
        if (lspEnabled == 1) {
            if (hasRequiredCoreScopes(dbEnabledOut) && isPositiveProcessCount(psOut)) return State.ENABLED;
            return State.UNKNOWN;
        }
        return State.UNKNOWN;
    }
}
