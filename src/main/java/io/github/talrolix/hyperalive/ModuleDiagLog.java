/*
 * Keeps a diagnostic log of app operations and builds a report that combines it with logcat output
 * from hooked processes. record sanitizes each message, adds a timestamp, and under one lock
 * appends it both to an in-memory ring of the newest entries and to a file in the app's files
 * directory. That file is cut back to its newest lines once it grows past 64 KiB.
 * collectDiagnostics reads those entries, with the file first and the ring as a fallback, then
 * runs a LogcatRunner (by default a root shell command whose exit codes come back on a marker
 * line) and renders both sections into one DiagSnapshot with status flags. Recorded messages and
 * logcat lines both pass through sanitizeLine.
 */
package io.github.talrolix.hyperalive;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * 模块诊断日志：应用内时间线 + 重启后可读的持久化文件（app filesDir）。
 */
public final class ModuleDiagLog {
    /**
     * Caps the ring, the number of lines kept when the file is trimmed, and the number of lines
     * read back from the file.
     */
    static final int MAX_MEMORY_LINES = 160;
    /**
     * The file is trimmed only after an append pushes its length past this, so it can briefly
     * exceed the limit by one entry.
     */
    static final int MAX_FILE_BYTES = 64 * 1024;
    static final String LOG_FILE_NAME = "module_diag_log.txt";
    /**
     * Lines longer than this keep their first 317 characters plus "...", so a 400-character line
     * becomes exactly 320.
     */
    static final int MAX_LINE_CHARS = 320;
    static final int MAX_HOOK_LOGCAT_LINES = 120;

    /**
     * Guards RING and every read or write of the log file, so memory and file see entries in the
     * same order.
     */
    private static final Object LOCK = new Object();
    private static final ArrayDeque<String> RING = new ArrayDeque<>(MAX_MEMORY_LINES);
    /**
     * Per-thread flag, starting as FALSE on each thread, that record sets while forwarding a line.
     */
    private static final ThreadLocal<Boolean> IN_BRIDGE_EMIT = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };

    private static final Pattern SECRET_KV_PATTERN = Pattern.compile(
            "(?i)(password|passcode|pin|lock_?pattern|unlock_?secret|credential)\\s*([:=])\\s*(\\S+)");
    private static final Pattern SECRET_CMD_PATTERN = Pattern.compile(
            "(?i)(--?(?:password|pin|passcode)(?:\\s+\\S+)?|locksettings\\s+verify[^\\r\\n]*)");

    /**
     * Matches the marker line that the command from buildHookLogcatCommand prints last, e.g.
     * "__DIAG_LC_RC=0 __DIAG_TAIL_RC=1", with one capture group for each exit code.
     */
    private static final Pattern DIAG_RC_PATTERN =
            Pattern.compile("(?m)^__DIAG_LC_RC=(\\d+)\\s+__DIAG_TAIL_RC=(\\d+)\\s*$");

    /**
     * Seam for supplying logcat text; collectDiagnostics passes it a timeout of 8000 ms.
     */
    interface LogcatRunner {
        LogcatResult run(long timeoutMillis);
    }

    static final class LogcatResult {
        final boolean rootAvailable;
        final boolean ok;
        final String output;
        final String error;

        /**
         * Null output or error becomes "", so callers can call isEmpty and split without null
         * checks.
         */
        LogcatResult(boolean rootAvailable, boolean ok, String output, String error) {
            this.rootAvailable = rootAvailable;
            this.ok = ok;
            this.output = output != null ? output : "";
            this.error = error != null ? error : "";
        }
    }

    /**
     * Without root it reports rootAvailable=false, and the caller then shows the no-root notice
     * instead of an error.
     */
    private static final LogcatRunner DEFAULT_LOGCAT_RUNNER = timeoutMillis -> {
        if (!Root.hasRoot()) {
            return new LogcatResult(false, false, "", "未获取 Root 权限或 su 不可用");
        }
        return parseHookLogcatSuOutput(Root.su(buildHookLogcatCommand(MAX_HOOK_LOGCAT_LINES), timeoutMillis));
    };

    static final class DiagSnapshot {
        final boolean rootAvailable;
        final boolean hookCollectionOk;
        final boolean hasAppLogs;
        final boolean hasHookLogs;
        final String formattedText;
        final String errorMessage;

        DiagSnapshot(
                boolean rootAvailable,
                boolean hookCollectionOk,
                boolean hasAppLogs,
                boolean hasHookLogs,
                String formattedText,
                String errorMessage
        ) {
            this.rootAvailable = rootAvailable;
            this.hookCollectionOk = hookCollectionOk;
            this.hasAppLogs = hasAppLogs;
            this.hasHookLogs = hasHookLogs;
            this.formattedText = formattedText != null ? formattedText : "";
            this.errorMessage = errorMessage != null ? errorMessage : "";
        }
    }

    private ModuleDiagLog() {
    }

    /**
     * A null line counts as spam, so callers drop it just like per-frame drawing messages.
     */
    static boolean isNoisyFrameSpam(String line) {
        if (line == null) {
            return true;
        }
        return line.contains("AOD自转帧率=")
                || line.contains("预览 angle=")
                || line.contains("drawFrame ")
                || line.contains("eglSwapBuffers ");
    }

    static String sanitizeLine(String line) {
        if (line == null) {
            return "";
        }
        // Line breaks become spaces, so each entry stays on one line of the log file and lines
        // read back map one to one onto entries.
        String normalized = line.replace('\r', ' ').replace('\n', ' ').trim();
        if (normalized.isEmpty() || isNoisyFrameSpam(normalized)) {
            return "";
        }
        // Redaction runs before truncation so cutting to length cannot leave a value without its
        // key. For example, "pin=1234" becomes "pin=***". SECRET_CMD_PATTERN masks the flag
        // together with a value that follows it after whitespace, and for "locksettings verify"
        // it masks the rest of the line.
        String sanitized = SECRET_KV_PATTERN.matcher(normalized).replaceAll("$1$2***");
        sanitized = SECRET_CMD_PATTERN.matcher(sanitized).replaceAll("[redacted]");
        if (sanitized.length() > MAX_LINE_CHARS) {
            return sanitized.substring(0, MAX_LINE_CHARS - 3) + "...";
        }
        return sanitized;
    }

    private static String formatTimestampNow() {
        // A new formatter is built on each call because SimpleDateFormat is not thread-safe, and
        // Locale.US keeps the digits ASCII.
        return new SimpleDateFormat("MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public static void record(Context context, String message) {
        // Messages that sanitize to "" (null, blank or frame spam) are dropped before anything is
        // stored or forwarded.
        String cleaned = sanitizeLine(message);
        if (cleaned.isEmpty()) {
            return;
        }
        String entry = formatTimestampNow() + " | " + cleaned;
        synchronized (LOCK) {
            // Removing before adding keeps the ring at no more than MAX_MEMORY_LINES: with 160
            // entries the oldest goes, then the new one is added.
            while (RING.size() >= MAX_MEMORY_LINES) {
                RING.removeFirst();
            }
            RING.addLast(entry);
            // With no Context or files directory the entry lives only in the ring.
            File logFile = resolveLogFile(context);
            if (logFile != null) {
                appendEntryToFileLocked(logFile, entry);
            }
        }
        // ThreadLocal 标记防止转发过程中重入
        if (!Boolean.TRUE.equals(IN_BRIDGE_EMIT.get())) {
            IN_BRIDGE_EMIT.set(Boolean.TRUE);
            try {
                // Runs outside LOCK, and any Throwable is swallowed so forwarding can never make
                // record fail.
                forwardToLsposedBridge(cleaned);
            } catch (Throwable ignored) {
            } finally {
                IN_BRIDGE_EMIT.set(Boolean.FALSE);
            }
        }
    }

    static void forwardToLsposedBridge(String cleaned) {
        BridgeObserverForTest observer = sBridgeObserverForTest;
        if (observer != null) {
            observer.onForward(cleaned);
        }
    }

    /**
     * Volatile so that an observer set on one thread is seen by threads calling record.
     */
    static volatile BridgeObserverForTest sBridgeObserverForTest;

    interface BridgeObserverForTest {
        void onForward(String cleaned);
    }

    static File resolveLogFile(Context context) {
        if (context == null) {
            return null;
        }
        try {
            File filesDir = context.getFilesDir();
            if (filesDir == null) {
                return null;
            }
            return new File(filesDir, LOG_FILE_NAME);
        } catch (Throwable ignored) {
            return null;
        }
    }

    private static void appendEntryToFileLocked(File file, String entry) {
        try {
            File parent = file.getParentFile();
            if (parent != null && !parent.exists()) {
                //noinspection ResultOfMethodCallIgnored
                parent.mkdirs();
            }
            byte[] payload = (entry + "\n").getBytes(StandardCharsets.UTF_8);
            // Append mode adds each entry after the existing ones; the length check after the
            // write decides whether to trim.
            try (FileOutputStream out = new FileOutputStream(file, true)) {
                out.write(payload);
                out.flush();
            }
            if (file.length() > MAX_FILE_BYTES) {
                trimLogFileLocked(file);
            }
        } catch (Throwable tw) {
            // I/O failures are only logged, so a full or unwritable disk never breaks the caller.
            Log.w("QihangAod", "写入诊断日志失败: " + tw.getMessage());
        }
    }

    private static void trimLogFileLocked(File file) {
        try {
            // Rewrites the file with only its newest 160 non-blank lines, through a temp file that
            // then replaces the original by rename.
            List<String> lines = readLinesFromFileLocked(file, MAX_MEMORY_LINES);
            int from = Math.max(0, lines.size() - MAX_MEMORY_LINES);
            StringBuilder sb = new StringBuilder();
            for (int i = from; i < lines.size(); i++) {
                sb.append(lines.get(i)).append('\n');
            }
            byte[] payload = sb.toString().getBytes(StandardCharsets.UTF_8);
            File tmp = new File(file.getParentFile(), LOG_FILE_NAME + ".tmp");
            try (FileOutputStream out = new FileOutputStream(tmp, false)) {
                out.write(payload);
                out.flush();
            }
            // If the rename fails the temp file is deleted and the original file stays as it was.
            if (!tmp.renameTo(file)) {
                //noinspection ResultOfMethodCallIgnored
                tmp.delete();
            }
        } catch (Throwable ignored) {
        }
    }

    private static List<String> readLinesFromFileLocked(File file, int limit) {
        ArrayList<String> lines = new ArrayList<>();
        if (file == null || !file.isFile() || file.length() <= 0) {
            return lines;
        }
        try (BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped, so the limit counts only real entries.
                if (!line.trim().isEmpty()) {
                    lines.add(line);
                }
            }
        } catch (Throwable ignored) {
            // 返回已读到的行
        }
        if (lines.size() > limit) {
            return new ArrayList<>(lines.subList(lines.size() - limit, lines.size()));
        }
        return lines;
    }

    static List<String> readAppLogs(Context context) {
        synchronized (LOCK) {
            File logFile = resolveLogFile(context);
            // The file wins because it survives restarts; the ring is used only when the file is
            // missing, empty or unreadable.
            List<String> fromFile = readLinesFromFileLocked(logFile, MAX_MEMORY_LINES);
            if (!fromFile.isEmpty()) {
                return fromFile;
            }
            // Returns a copy, so callers can iterate while other threads keep recording.
            return new ArrayList<>(RING);
        }
    }

    static void clearForTesting(Context context) {
        synchronized (LOCK) {
            RING.clear();
            File logFile = resolveLogFile(context);
            if (logFile != null && logFile.exists()) {
                //noinspection ResultOfMethodCallIgnored
                logFile.delete();
            }
        }
    }

    static String buildHookLogcatCommand(int maxLines) {
        // Logcat's stderr and stdout go to tail, which writes to fd 3 (the outer stdout); logcat's
        // exit code is printed to fd 4, which the command substitution captures into LC_RC. The
        // substitution's own status, which is tail's as the last stage of the pipeline, becomes
        // TAIL_RC, and both are printed on a final marker line.
        return "{ LC_RC=$(( { { logcat -d -v time -s QihangLSP:* QihangAod:* PreModuleBackup:* "
                + "2>&1; printf '%s\\n' \"$?\" >&4; } | tail -n "
                + Math.max(1, maxLines)
                + " >&3 4>&-; } 4>&1 ) ); TAIL_RC=$?; "
                + "printf '\\n__DIAG_LC_RC=%s __DIAG_TAIL_RC=%s\\n' \"$LC_RC\" \"$TAIL_RC\"; } 3>&1";
    }

    static LogcatResult parseHookLogcatSuOutput(String suResult) {
        if (suResult == null || suResult.trim().isEmpty()) {
            return new LogcatResult(true, false, "", "logcat 返回为空或执行失败");
        }
        String trimmed = suResult.trim();
        // "ERR" alone or followed by a space is passed through unchanged as the error text.
        if (trimmed.equals("ERR") || trimmed.startsWith("ERR ")) {
            return new LogcatResult(true, false, "", trimmed);
        }
        Matcher matcher = DIAG_RC_PATTERN.matcher(suResult);
        if (!matcher.find()) {
            return new LogcatResult(true, false, "", "logcat 通道未返回有效退出码: "
                    + sanitizeLine(trimmed));
        }
        final int logcatRc;
        final int tailRc;
        try {
            // The pattern allows only digits, but a value too large for int throws here and is
            // reported as a parse failure.
            logcatRc = Integer.parseInt(matcher.group(1));
            tailRc = Integer.parseInt(matcher.group(2));
        } catch (Throwable ignored) {
            return new LogcatResult(true, false, "", "解析 logcat 退出码失败");
        }
        // The marker line is removed and the rest is kept, e.g. "A\nB\n\n__DIAG_LC_RC=0
        // __DIAG_TAIL_RC=0" gives ok with output "A\nB\n\n"; collectDiagnostics later drops the
        // blank lines.
        String output = DIAG_RC_PATTERN.matcher(suResult).replaceAll("");
        if (logcatRc == 0 && tailRc == 0) {
            return new LogcatResult(true, true, output, "");
        }
        String detail = output.trim();
        String error = "logcat 采集失败(logcatRc=" + logcatRc + ", tailRc=" + tailRc + ")"
                + (detail.isEmpty() ? "" : ": " + sanitizeLine(detail));
        // On a nonzero code the collected text is discarded and only folded, sanitized and
        // shortened, into the error.
        return new LogcatResult(true, false, "", error);
    }

    static DiagSnapshot collectDiagnostics(Context context) {
        return collectDiagnostics(context, DEFAULT_LOGCAT_RUNNER);
    }

    static DiagSnapshot collectDiagnostics(Context context, LogcatRunner logcatRunner) {
        List<String> appLogs = readAppLogs(context);
        boolean hasAppLogs = !appLogs.isEmpty();
        StringBuilder sb = new StringBuilder();
        sb.append("=== 应用与模块操作日志（最近 ").append(MAX_MEMORY_LINES).append(" 条）===\n");
        if (appLogs.isEmpty()) {
            sb.append("（暂无操作记录；执行选图、应用、备份或恢复后会记录于此）\n");
        } else {
            for (String line : appLogs) {
                sb.append(line).append('\n');
            }
        }
        sb.append("\n=== 系统作用域 / Hook 日志 (logcat) ===\n");

        String logcatError = "";
        boolean rootAvailable = false;
        boolean hookCollectionOk = false;
        boolean hasHookLogs = false;
        try {
            // A null runner falls back to the root logcat command.
            LogcatRunner runner = logcatRunner != null ? logcatRunner : DEFAULT_LOGCAT_RUNNER;
            LogcatResult hookResult = runner.run(8000L);
            rootAvailable = hookResult != null && hookResult.rootAvailable;
            // A null result is treated the same as having no root.
            if (hookResult == null || !hookResult.rootAvailable) {
                sb.append("未获取 Root 权限（或 su 不可用），无法读取系统进程 Hook 实时日志。\n");
                sb.append("仅展示上方应用内操作记录；授予 Root 权限后点「刷新」可读取 Hook 日志。\n");
            } else if (!hookResult.ok) {
                logcatError = hookResult.error;
                sb.append("读取系统 Hook 日志失败：")
                        .append(hookResult.error.isEmpty() ? "未知错误" : sanitizeLine(hookResult.error))
                        .append('\n');
            } else {
                List<String> hookLines = new ArrayList<>();
                for (String raw : hookResult.output.split("\\r?\\n")) {
                    if (raw == null) {
                        continue;
                    }
                    String trimmed = raw.trim();
                    // Lines starting "--------- beginning of" are logcat's buffer headers, not log
                    // entries.
                    if (trimmed.isEmpty() || trimmed.startsWith("--------- beginning of")) {
                        continue;
                    }
                    String safe = sanitizeLine(trimmed);
                    if (!safe.isEmpty()) {
                        hookLines.add(safe);
                    }
                }
                // Keeps only the newest 120 lines after filtering, matching the tail count
                // requested from the shell.
                if (hookLines.size() > MAX_HOOK_LOGCAT_LINES) {
                    hookLines = hookLines.subList(hookLines.size() - MAX_HOOK_LOGCAT_LINES, hookLines.size());
                }
                if (hookLines.isEmpty()) {
                    sb.append("（当前无匹配的 QihangLSP / QihangAod / PreModuleBackup 日志）\n");
                    // An empty but successful read still counts as successful collection; only
                    // hasHookLogs stays false.
                    hookCollectionOk = true;
                } else {
                    hookCollectionOk = true;
                    hasHookLogs = true;
                    for (String line : hookLines) {
                        sb.append(line).append('\n');
                    }
                }
            }
        } catch (Throwable t) {
            // Any exception from the runner leaves rootAvailable and hookCollectionOk false and is
            // written into the report.
            logcatError = String.valueOf(t.getMessage());
            sb.append("读取系统 Hook 日志异常：")
                    .append(sanitizeLine(String.valueOf(t)))
                    .append('\n');
        }

        return new DiagSnapshot(
                rootAvailable,
                hookCollectionOk,
                hasAppLogs,
                hasHookLogs,
                sb.toString().trim(),
                logcatError);
    }
}
