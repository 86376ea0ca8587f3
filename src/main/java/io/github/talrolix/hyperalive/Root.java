/*
 * Runs shell commands as root by spawning su, and uses that to stage the app's classes.dex in
 * /data/local/tmp and launch classes from it through app_process. Every command helper goes
 * through executeSuWithDeadline, which resolves the cached su path, starts the process with stderr
 * merged into stdout, and hands it to runProcessWithDeadline. That method bounds the process wait
 * and the output drain by a single deadline. Failures are returned as strings rather than thrown,
 * marked with ERR or suRaw, and callers classify the text with hasOutputFailureMarker or
 * isSetWallSuccess. The su path and the -M probe result are cached in volatile statics, so racing
 * first calls may probe twice but publish the same kind of value. Wallpaper helpers try the root
 * app_process route first and fall back to in-process SetWall.set when the output is not judged a
 * success.
 */
package io.github.talrolix.hyperalive;

import android.content.Context;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Display;
import android.view.WindowManager;

import io.github.talrolix.hyperalive.root.SetWall;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;
import java.util.zip.ZipFile;

public final class Root {
    public static final String TAG = "QihangAod";
    /**
     * Null until the first suBin() call. Because it is volatile, other threads see the published
     * path; a race only repeats the probe.
     */
    private static volatile String suBin;
    /**
     * Tri-state cache: null means not yet probed, otherwise it holds the result of
     * supportsMountMaster.
     */
    private static volatile Boolean sMountMasterSupported;

    private Root() {}

    /**
     * Picks the first candidate that exists and is executable for this app's uid. Bare "su" is
     * accepted unchecked and left to the process launcher to resolve, so the loop normally ends
     * there at the latest; the fallback after the loop also yields "su".
     */
    public static String suBin() {
        String cached = suBin;
        if (cached != null) return cached;
        String[] cands = {
                "/system/bin/su",
                "/debug_ramdisk/su",
                "/sbin/su",
                "/system/xbin/su",
                "/product/bin/su",
                "su"
        };
        for (String c : cands) {
            try {
                if (c.equals("su") || (new File(c).exists() && new File(c).canExecute())) {
                    suBin = c;
                    Log.i(TAG, "su = " + c);
                    return c;
                }
                Log.i(TAG, "跳过不可用的 su 路径 " + c);
            } catch (Throwable ignored) { }
        }
        suBin = "su";
        return "su";
    }

    /**
     * Uses a default 15 s deadline; the output is trimmed and failures come back as "ERR ..."
     * strings.
     */
    public static String su(String cmd) {
        return su(cmd, 15000L);
    }

    /**
     * 以 root 直接执行 su 参数（不加 -c），输出不做 trim。
     */
    public static String suRaw(long timeoutMs, String... args) {
        // Raw mode leaves the output untrimmed and prefixes errors with suRaw. The args go to su
        // exactly as given, with nothing added.
        return executeSuWithDeadline(true, timeoutMs, args);
    }

    /**
     * Runs an echo under -M and counts it as supported only if the sentinel comes back with no
     * failure marker. A false result, including one caused by a timeout, is cached too, so it is
     * never retried.
     */
    public static boolean supportsMountMaster() {
        Boolean cached = sMountMasterSupported;
        if (cached != null) return cached;
        boolean supported = false;
        try {
            String out = suExecArgs(2500L, "-M", "-c", "echo __MOUNT_MASTER_OK");
            supported = out != null && !hasOutputFailureMarker(out) && out.contains("__MOUNT_MASTER_OK");
        } catch (Throwable ignored) { }
        sMountMasterSupported = supported;
        return supported;
    }

    /**
     * When -M is unsupported, the command still runs under plain -c, in whatever mount namespace
     * su gives by default.
     */
    public static String suMountMaster(String cmd, long timeoutMs) {
        if (supportsMountMaster()) {
            return suExecArgs(timeoutMs, "-M", "-c", cmd);
        }
        return suExecArgs(timeoutMs, "-c", cmd);
    }

    public static String suRawMountMaster(long timeoutMs, String... args) {
        // Prepends -M unless the caller already put it first, so the flag never appears twice; for
        // example {"-c","ls"} becomes {"-M","-c","ls"}.
        if (supportsMountMaster() && (args.length == 0 || !"-M".equals(args[0]))) {
            String[] withMountMaster = new String[args.length + 1];
            withMountMaster[0] = "-M";
            System.arraycopy(args, 0, withMountMaster, 1, args.length);
            return suRaw(timeoutMs, withMountMaster);
        }
        return suRaw(timeoutMs, args);
    }

    public static String su(String cmd, long timeoutMs) {
        return suExecArgs(timeoutMs, "-c", cmd);
    }

    private static String suExecArgs(long timeoutMs, String... args) {
        return executeSuWithDeadline(false, timeoutMs, args);
    }

    /**
     * Builds argv as [suBin, args...]. The finally block destroys the process on every path,
     * including after a normal exit.
     */
    private static String executeSuWithDeadline(boolean rawMode, long timeoutMs, String... args) {
        Process p = null;
        try {
            List<String> argv = new ArrayList<>();
            argv.add(suBin());
            if (args != null) {
                for (String a : args) argv.add(a);
            }
            p = new ProcessBuilder(argv).redirectErrorStream(true).start();
            return runProcessWithDeadline(p, timeoutMs, rawMode);
        } catch (InterruptedException e) {
            // runProcessWithDeadline has already killed the process before rethrowing; restoring
            // the interrupt flag lets the caller still observe the interruption.
            Thread.currentThread().interrupt();
            return rawMode ? "suRaw 失败: interrupted" : "ERR interrupted";
        } catch (Throwable t) {
            // Any other failure, such as start() throwing when the su binary is absent, becomes a
            // result string instead of an exception.
            return rawMode ? ("suRaw 失败: " + t) : ("ERR " + t);
        } finally {
            if (p != null) {
                try { p.destroy(); } catch (Throwable ignored) { }
            }
        }
    }

    /**
     * Clamps the timeout to at least 50 ms and derives one nanoTime deadline that covers both the
     * process wait and the reader join. A separate reader thread drains the merged output into
     * outBuf so a full pipe cannot stall the child.
     */
    static String runProcessWithDeadline(Process p, long timeoutMs, boolean rawMode) throws InterruptedException {
        if (p == null) {
            return rawMode ? "suRaw 失败: null process" : "ERR null process";
        }
        final long safeTimeout = Math.max(50L, timeoutMs);
        final long deadlineNanos = System.nanoTime() + TimeUnit.MILLISECONDS.toNanos(safeTimeout);
        final Object bufferLock = new Object();
        final ByteArrayOutputStream outBuf = new ByteArrayOutputStream();
        final AtomicBoolean readerTimedOut = new AtomicBoolean(false);
        final AtomicBoolean forceTerminated = new AtomicBoolean(false);
        final AtomicReference<Throwable> readerError = new AtomicReference<>(null);
        final InputStream stdout;
        // Closing stdin first gives su immediate EOF, so a shell that waits for input ends instead
        // of hanging until the deadline.
        try {
            OutputStream os = p.getOutputStream();
            if (os != null) {
                os.close();
            }
        } catch (Throwable ignored) { }
        try {
            stdout = p.getInputStream();
        } catch (Throwable t) {
            destroyProcessQuietly(p);
            return rawMode ? ("suRaw 失败: stream open error: " + t.getMessage()) : ("ERR stream open error: " + t.getMessage());
        }
        if (stdout == null) {
            destroyProcessQuietly(p);
            return rawMode ? "suRaw 失败: null stdout" : "ERR null stdout";
        }
        Thread reader = new Thread(new Runnable() {
            @Override
            public void run() {
                // The deadline is checked only after each read returns. A read that blocks cannot
                // notice it, which is why the caller also waits with its own bounded join.
                byte[] buf = new byte[8192];
                try {
                    while (true) {
                        int n = stdout.read(buf);
                        if (n < 0) break;
                        if (n > 0) {
                            synchronized (bufferLock) {
                                outBuf.write(buf, 0, n);
                            }
                        }
                        if (System.nanoTime() - deadlineNanos >= 0L) {
                            readerTimedOut.set(true);
                            break;
                        }
                    }
                } catch (Throwable t) {
                    // Once forceTerminated is set, exceptions are expected side effects of the
                    // kill or close and are not recorded.
                    if (!forceTerminated.get()) {
                        readerError.compareAndSet(null, t);
                    }
                } finally {
                    // After a forced stop, closing the stream belongs to
                    // terminateProcessAndStreamBounded, not to this thread.
                    if (!forceTerminated.get()) {
                        closeStreamQuietly(stdout);
                    }
                }
            }
        }, "qihang-su-reader");
        // Daemon, so a reader stuck in read() does not keep the VM alive.
        reader.setDaemon(true);
        reader.start();
        try {
            long waitBudget = deadlineNanos - System.nanoTime();
            // If the deadline has already passed, waitFor is skipped and the process counts as
            // unfinished.
            boolean finished = waitBudget > 0L && p.waitFor(waitBudget, TimeUnit.NANOSECONDS);
            if (!finished) {
                Log.w(TAG, (rawMode ? "suRaw" : "su") + " 进程超时 " + safeTimeout + "ms，强制结束");
                terminateProcessAndStreamBounded(p, stdout, reader, forceTerminated);
                return rawMode ? ("suRaw 失败: timeout after " + safeTimeout + "ms")
                        : ("ERR timeout after " + safeTimeout + "ms");
            }
            // The child's exit does not mean the pipe is fully drained, so the reader gets
            // whatever budget is left. For example, 1,500,000 ns left gives ms=1 and ns=500,000;
            // 300,000 ns left gives ms=1 and ns=0.
            long readerBudget = deadlineNanos - System.nanoTime();
            if (readerBudget > 0L) {
                long ms = Math.max(1L, TimeUnit.NANOSECONDS.toMillis(readerBudget));
                int ns = (int) Math.max(0L, Math.min(999_999L, readerBudget - TimeUnit.MILLISECONDS.toNanos(ms)));
                reader.join(ms, ns);
            }
            // If the budget was already spent, the join is skipped and the reader's liveness alone
            // decides the outcome.
            if (reader.isAlive() || readerTimedOut.get()) {
                Log.w(TAG, (rawMode ? "suRaw" : "su") + " 输出流超时未收敛 " + safeTimeout + "ms，强制结束");
                terminateProcessAndStreamBounded(p, stdout, reader, forceTerminated);
                return rawMode
                        ? ("suRaw 失败: output stream timeout after " + safeTimeout + "ms")
                        : ("ERR output stream timeout after " + safeTimeout + "ms");
            }
            Throwable rErr = readerError.get();
            if (rErr != null) {
                Log.w(TAG, (rawMode ? "suRaw" : "su") + " 输出流读取异常", rErr);
                // The process has exited here; destroy is only a final cleanup before reporting
                // the read error.
                destroyProcessQuietly(p);
                return rawMode
                        ? ("suRaw 失败: stream read error: " + rErr.getMessage())
                        : ("ERR stream read error: " + rErr.getMessage());
            }
            final String combined;
            // Takes the same lock the reader writes under. Trimming in non-raw mode lets a result
            // like "uid=0(root)...\n" compare cleanly.
            synchronized (bufferLock) {
                combined = new String(outBuf.toByteArray(), StandardCharsets.UTF_8);
            }
            return rawMode ? combined : combined.trim();
        } catch (InterruptedException e) {
            // On interrupt, the child and the reader are stopped before the flag is restored and
            // the exception rethrown.
            terminateProcessAndStreamBounded(p, stdout, reader, forceTerminated);
            Thread.currentThread().interrupt();
            throw e;
        }
    }

    private static void terminateProcessAndStreamBounded(Process p, InputStream stdout, Thread reader,
                                                          AtomicBoolean forceTerminated) {
        // Set first, so the reader suppresses errors and leaves the stream alone. The sequence
        // then kills the process, interrupts the reader and waits up to 20 ms. If the reader is
        // still blocked, close runs on its own daemon thread in case close() blocks, followed by
        // another 15 ms join.
        forceTerminated.set(true);
        destroyProcessQuietly(p);
        if (reader != null) {
            try { reader.interrupt(); } catch (Throwable ignored) { }
            joinReaderBounded(reader, 20L);
        }
        if (stdout != null) {
            if (reader != null && reader.isAlive()) {
                Thread closer = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        closeStreamQuietly(stdout);
                    }
                }, "qihang-su-closer");
                closer.setDaemon(true);
                closer.start();
                joinReaderBounded(reader, 15L);
            } else {
                closeStreamQuietly(stdout);
            }
        }
    }

    private static void closeStreamQuietly(InputStream in) {
        if (in != null) {
            try { in.close(); } catch (Throwable ignored) { }
        }
    }

    private static void destroyProcessQuietly(Process p) {
        if (p != null) {
            // Tries destroyForcibly first and falls back to destroy() only if that call throws.
            try { p.destroyForcibly(); } catch (Throwable t) {
                try { p.destroy(); } catch (Throwable ignored) { }
            }
        }
    }

    private static void joinReaderBounded(Thread reader, long joinMs) {
        if (reader == null) return;
        try {
            // A minimum of 1 ms, because join(0) would wait forever.
            reader.join(Math.max(1L, joinMs));
        } catch (InterruptedException ie) {
            Thread.currentThread().interrupt();
        }
    }

    /** 是否能 su 到 root（uid=0） */
    public static boolean hasRoot() {
        // Uses a 5 s deadline. Any error string or missing uid=0 yields false.
        String s = su("id", 5000L);
        return s != null && !hasOutputFailureMarker(s) && s.contains("uid=0");
    }

    /**
     * 把 APK 中的 classes.dex 经 su 复制到 /data/local/tmp 并返回路径，方便 root app_process 读取。
     */
    public static String stageDex(Context ctx) {
        // Reuses the staged dex if it is over 1 KiB and no older than the APK by modification
        // time; those checks run as the app's uid.
        ZipFile zf = null;
        try {
            String src = ctx.getApplicationInfo().sourceDir;
            File tmp = new File("/data/local/tmp");
            File out = new File(tmp, "hyperalive_aod.dex");
            long srcLen = new File(src).length();
            if (out.exists() && out.length() > 1024L && out.lastModified() >= new File(src).lastModified()) {
                return out.getAbsolutePath();
            }

            Context directBootCtx = DirectBootContext.get(ctx);
            // Extracts classes.dex into the cache dir of the context from DirectBootContext.get,
            // then copies it into /data/local/tmp through su. Only this one dex entry is staged.
            File cachedDex = new File(directBootCtx.getCacheDir(), "hyperalive_aod.dex");
            zf = new ZipFile(src);
            // If the APK has no classes.dex, this throws and the method returns null through the
            // catch.
            try (InputStream in = zf.getInputStream(zf.getEntry("classes.dex"));
                 OutputStream os = new FileOutputStream(cachedDex)) {
                byte[] buf = new byte[65536];
                int n;
                while ((n = in.read(buf)) > 0) os.write(buf, 0, n);
            }

            // Paths are shell-quoted. The "staged" sentinel is printed only when both cp and chmod
            // succeed, because they are chained with &&.
            String r = su("cp -f " + shellQuote(cachedDex.getAbsolutePath()) + " " + shellQuote(out.getAbsolutePath()) +
                    " && chmod 644 " + shellQuote(out.getAbsolutePath()) + " && echo staged");

            if (r.contains("staged") && !hasOutputFailureMarker(r)) {
                Log.i(TAG, "staged dex via su " + out.length() + "B (apk " + srcLen + "B)");
                return out.getAbsolutePath();
            }

            Log.w(TAG, "stageDex via su 失败：" + r + "（改用已存在的旧 dex）");
            // After a failed su copy, any existing dex over 1 KiB is used even if it is older than
            // the APK.
            if (out.exists() && out.length() > 1024L) return out.getAbsolutePath();
            return null;
        } catch (Throwable t) {
            Log.w(TAG, "stageDex failed", t);
            return null;
        } finally {
            if (zf != null) {
                try { zf.close(); } catch (Throwable ignored) { }
            }
        }
    }

    /** 给 su 用的最小 shell 转义 */
    public static String shellQuote(String s) {
        if (s == null) return "''";
        // Wraps the value in single quotes and turns each embedded ' into '"'"', which closes the
        // quote, emits a double-quoted quote and reopens. For example, it's becomes 'it'"'"'s',
        // and null becomes ''.
        return "'" + s.replace("'", "'\"'\"'") + "'";
    }

    /** 用 root 跑一个静态方法：app_process main args... */
    public static String appProcess(Context ctx, String mainClass, String... args) {
        // Returns "ERR stage dex failed" when staging yields null. Otherwise it runs CLASSPATH=dex
        // /system/bin/app_process /system/bin mainClass args under a 20 s deadline, with trimmed,
        // merged output.
        String dex = stageDex(ctx);
        if (dex == null) return "ERR stage dex failed";
        StringBuilder sb = new StringBuilder();
        sb.append("CLASSPATH=").append(shellQuote(dex))
                .append(" /system/bin/app_process /system/bin ")
                .append(shellQuote(mainClass));
        for (String a : args) sb.append(' ').append(shellQuote(a));
        return su(sb.toString(), 20000);
    }

    /** root app_process 跑 LspDb，参数前附 APK 路径和包名。 */
    public static String lsposedSync(Context ctx, String[] args) {
        List<String> fullArgs = new ArrayList<>();
        // The APK path and package name are always the first two arguments, before the caller's
        // args.
        fullArgs.add(ctx.getApplicationInfo().sourceDir);
        fullArgs.add(ctx.getPackageName());
        fullArgs.addAll(Arrays.asList(args));
        return appProcess(ctx,
                "io.github.talrolix.hyperalive.root.LspDb",
                fullArgs.toArray(new String[0]));
    }

    // ── SetWall 设墙纸 ──
    public static String setWallpaper(Context caller, String pkg, String svc, int which) {
        // Only for the package in this condition, two system settings are written for the current
        // user before the component is set.
        if ("com.flyme.alivewallpaper".equals(pkg) && caller != null) {
            try {
                int shortSide = 0;
                int longSide = 0;
                WindowManager wm = (WindowManager) caller.getSystemService("window");
                Display display = null;
                if (wm != null) {
                    display = wm.getDefaultDisplay();
                    if (display != null) {
                        DisplayMetrics dm = new DisplayMetrics();
                        display.getRealMetrics(dm);
                        shortSide = Math.min(dm.widthPixels, dm.heightPixels);
                        longSide = Math.max(dm.widthPixels, dm.heightPixels);
                    }
                }
                // Falls back to resource display metrics when the real metrics are unavailable or
                // zero.
                if (shortSide <= 0 || longSide <= 0) {
                    android.content.res.Resources res = caller.getResources();
                    DisplayMetrics dm = res.getDisplayMetrics();
                    shortSide = Math.min(dm.widthPixels, dm.heightPixels);
                    longSide = Math.max(dm.widthPixels, dm.heightPixels);
                }
                if (shortSide > 0 && longSide > 0) {
                    // 按屏幕尺寸推算 Flyme 活体壁纸在 AOD 中的位置，并开启 ambient 模式
                    int centerX = shortSide / 2;
                    // Worked example for 1080x2400: centerX=540, centerY=round(804.0)=804,
                    // halfSize=216, so the position is "324|588|756|1020".
                    int centerY = Math.round(longSide * 0.335f);
                    int halfSize = Math.round(shortSide * 0.2f);
                    int left = centerX - halfSize;
                    int top = centerY - halfSize;
                    int right = centerX + halfSize;
                    int bottom = centerY + halfSize;
                    String position = left + "|" + top + "|" + right + "|" + bottom;
                    // Android gives each user a range of 100000 uids, so for example uid 1010123
                    // maps to user 10.
                    int userId = android.os.Process.myUid() / 100000;
                    String cmd = "/system/bin/settings put --user " + userId
                            + " system alive_wallpaper_position " + shellQuote(position)
                            + "; /system/bin/settings put --user " + userId
                            + " system enter_ambient_mode 1";
                    // The settings result is ignored and exceptions are swallowed, so the
                    // component is set in every case.
                    su(cmd);
                }
            } catch (Throwable t) {
            }
        }
        return setWallpaperComponentRaw(caller, pkg, svc, which);
    }

    /**
     * Every non-empty line must start with SETWALL, OK or ok, and each ';'-separated part must
     * start with SETWALL OK/ok or OK/ok. Any failure marker or other text fails the check, and at
     * least one ok part is required. "SETWALL OK a ; OK b" passes, while "SETWALL usage: x" and
     * "SETWALL foo" fail.
     */
    public static boolean isSetWallSuccess(String out) {
        if (out == null) return false;
        String trimmed = out.trim();
        if (trimmed.isEmpty()) return false;
        String[] lines = trimmed.split("\\r?\\n");
        boolean sawOk = false;
        for (String line : lines) {
            String t = line.trim();
            if (t.isEmpty()) continue;
            if (hasOutputFailureMarker(t)) {
                return false;
            }
            if (t.startsWith("SETWALL ") || t.startsWith("OK ") || t.startsWith("ok ")) {
                String[] parts = t.split("\\s*;\\s*");
                if (t.startsWith("SETWALL usage:")) return false;
                for (String part : parts) {
                    String p = part.trim();
                    if (p.isEmpty()) continue;
                    if (hasOutputFailureMarker(p)) {
                        return false;
                    }
                    if (p.startsWith("SETWALL OK ")
                            || p.startsWith("SETWALL ok ")
                            || p.startsWith("OK ")
                            || p.startsWith("ok ")) {
                        sawOk = true;
                        continue;
                    }
                    return false;
                }
                continue;
            }
            return false;
        }
        return sawOk;
    }

    /**
     * Flags case-sensitive ERR forms, any occurrence of suRaw, several case-insensitive error
     * words, or text starting with "at " as in a stack frame. Empty or null input counts as no
     * failure.
     */
    private static boolean hasOutputFailureMarker(String out) {
        if (out == null || out.isEmpty()) return false;
        String lower = out.toLowerCase(Locale.US);
        if (out.equals("ERR") || out.startsWith("ERR ") || out.contains(" ERR") || out.contains("ERR\n")) {
            return true;
        }
        if (out.contains("suRaw")) return true;
        return lower.contains("exception")
                || lower.contains("error:")
                || lower.contains("throwable")
                || lower.contains("caused by:")
                || lower.contains("permission denied")
                || lower.contains("denied")
                || lower.contains("fail")
                || out.startsWith("at ");
    }

    /** root app_process 跑 HyperOsWallpaperBridge 探测当前壁纸。 */
    public static String probeHyperOsWallpaper(Context ctx, int userId) {
        // A null context returns a PROBE_ERR JSON string without running anything.
        if (ctx == null) return "PROBE_ERR {\"ok\":false,\"error\":\"NULL_CONTEXT\"}";
        return appProcess(ctx,
                "io.github.talrolix.hyperalive.root.HyperOsWallpaperBridge",
                "-probe", String.valueOf(userId));
    }

    public static String restoreHyperOsWallpaper(Context ctx, int userId, String beforeJson) {
        // A null context or blank JSON is rejected before any root command runs.
        if (ctx == null || beforeJson == null || beforeJson.trim().isEmpty()) {
            return "RESTORE_ERR {\"ok\":false,\"error\":\"INVALID_ARGS\"}";
        }
        return appProcess(ctx,
                "io.github.talrolix.hyperalive.root.HyperOsWallpaperBridge",
                "-restore", String.valueOf(userId), beforeJson);
    }

    public static String setWallpaperComponentRaw(Context ctx, String pkg, String svc, int which) {
        String out = appProcess(ctx,
                "io.github.talrolix.hyperalive.root.SetWall",
                pkg, svc, String.valueOf(which));
        // If the root output fails isSetWallSuccess, the same arguments are retried in-process
        // through SetWall.set.
        if (isSetWallSuccess(out)) return out;
        Log.w(TAG, "root SetWall failed, fallback in-process: " + out);
        return SetWall.set(pkg, svc, which);
    }

    public static String setDualWallpaper(Context ctx, String pkg, String homeCls, String lockCls) {
        String out = appProcess(ctx,
                "io.github.talrolix.hyperalive.root.SetWall",
                pkg, homeCls, lockCls, "dual");
        if (isSetWallSuccess(out)) return out;
        Log.w(TAG, "root dual SetWall failed, fallback in-process: " + out);
        // The fallback makes three in-process calls in order: lockCls with 3, homeCls with 1,
        // lockCls with 2. Their results are joined with " ; ".
        return SetWall.set(pkg, lockCls, 3)
                + " ; " + SetWall.set(pkg, homeCls, 1)
                + " ; " + SetWall.set(pkg, lockCls, 2);
    }
}
