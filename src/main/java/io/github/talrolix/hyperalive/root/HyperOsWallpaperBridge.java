/*
 * Runs as a command-line tool inside a process that can get the system context, and reports or
 * changes wallpaper state through the MIWALLPAPER_PKG controller service and the platform
 * wallpaper service. main parses the mode and user id, gets the system context through
 * ActivityThread, and runs probe, diagnose or restore; each of these returns a JSONObject whose
 * "ok" flag picks the prefix of the single stdout line. The controller binder comes from
 * IActivityManager.peekService, and its proxy comes from the Stub class loaded out of the
 * package's APK; every service call is reflective and is wrapped by aidlCallJson into an
 * ok/value/error entry. Restore checks a JSON spec and its backup images, calls setWallpaper3,
 * writes the images to the returned paths, then polls probeSingleSlot, probeWmsSummary and
 * probeWhitelistFiles until evaluateRestoreState returns an empty reason or the timeout passes.
 */
package io.github.talrolix.hyperalive.root;

import android.app.WallpaperManager;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;
import android.os.Looper;
import android.provider.Settings;
import android.system.Os;
import android.system.StructStat;
import android.util.Xml;

import dalvik.system.PathClassLoader;

import io.github.talrolix.hyperalive.HyperOsWallpaperHelper;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;
import org.xmlpull.v1.XmlPullParser;

/**
 * Command-line bridge to com.miui.miwallpaper's IMiuiWallpaperManagerService.
 *
 * <p>Entry: {@code -probe [userId] | -diagnose [userId] | -restore <userId> <specJsonPath>}
 */
public final class HyperOsWallpaperBridge {

    /**
     * Package name used in three ways: the application lookup that finds the APK to load the Stub
     * from, the package set on the controller intent, and the package of the component handed to
     * setWallpaper3.
     */
    public static final String MIWALLPAPER_PKG = "com.miui.miwallpaper";
    /**
     * Intent action passed to peekService; a binder comes back only if a service answering this
     * action in MIWALLPAPER_PKG is already running, so probe and restore both fail with
     * EXISTING_SERVICE_UNAVAILABLE otherwise.
     */
    public static final String CONTROLLER_ACTION = "android.service.wallpaper.WallPaperControllerService";
    /**
     * Default component for every setWallpaper3 call, and the lock component used in a split
     * restore when the spec's expectedWmsLockComp cannot be unflattened.
     */
    public static final String MIWALLPAPER_IMAGE_CLS =
            "com.miui.miwallpaper.wallpaperservice.ImageWallpaper";
    /**
     * Nested Stub class of the service interface; its static asInterface turns the raw peeked
     * binder into a proxy whose methods are then found by name through reflection.
     */
    private static final String STUB_CLASS =
            "com.miui.miwallpaper.IMiuiWallpaperManagerService$Stub";

    /**
     * Pending-package allow list: buildSetWallpaperExtras replaces any value outside it with
     * com.miui.aod, and evaluateRestoreState checks it for the split same-layer case. The literal
     * "none" is listed, so a spec that says "none" keeps it.
     */
    private static final Set<String> ALLOWED_PENDING_PACKAGES = new HashSet<>(Arrays.asList(
            "com.android.thememanager",
            "com.miui.aod",
            "com.miui.miwallpaper",
            "none",
            "com.android.wallpaper.livepicker"));

    /**
     * Total wait in awaitAndVerifyRestoreConvergence; with 150 ms sleeps this allows at most about
     * 44 rounds, fewer in practice because each round also runs several probes.
     */
    private static final long RESTORE_CONVERGE_TIMEOUT_MS = 6500L;
    /**
     * Sleep between polls, also used by clearLiveWallpaperViaWms (8 polls, up to 1200 ms of sleep)
     * and ensureSplitWmsSlotsIfStillMerged (4 polls, up to 600 ms).
     */
    private static final long RESTORE_POLL_INTERVAL_MS = 150L;

    /**
     * Each name is passed as the String argument of one getWallpaperInfo call per slot, and the
     * result for that call is stored under the same name in the "methods" object.
     */
    private static final String[] WALLPAPER_INFO_METHODS = {
            "getSubjectPath",
            "getAllKeyFrame",
            "getDefaultEffectId",
            "getVideoLoop",
    };

    /**
     * Static-only holder; no instances are made.
     */
    private HyperOsWallpaperBridge() {
    }

    public static void main(String[] args) {
        // Each exit path prints a single stdout line, a fixed prefix followed by JSON, so a caller
        // can read the first word for success or failure and parse the rest.
        try {
            // No arguments means probe mode for user 0; a mode string other than the three listed
            // stops here before any system state is touched.
            String mode = (args == null || args.length == 0) ? "-probe" : args[0];
            boolean probeMode = "-probe".equals(mode);
            boolean diagnoseMode = "-diagnose".equals(mode);
            boolean restoreMode = "-restore".equals(mode);
            if (!probeMode && !diagnoseMode && !restoreMode) {
                System.out.println("PROBE_ERR " + errJson("UNSUPPORTED_MODE",
                        "usage: -probe [userId] | -diagnose [userId] | -restore <userId> <specJsonPath>"));
                return;
            }

            // The prefix pair follows the mode for every normal exit; only the outer catch below
            // always uses PROBE_ERR whatever the mode was.
            String errPrefix = restoreMode ? "RESTORE_ERR " : (diagnoseMode ? "DIAG_ERR " : "PROBE_ERR ");
            String okPrefix = restoreMode ? "RESTORE_OK " : (diagnoseMode ? "DIAG_OK " : "PROBE_OK ");
            // User id comes from args[1] after trimming, so " 10" parses to 10 and "abc" prints
            // INVALID_USER_ID with the parse message. If args[1] is absent the id stays 0, so a
            // restore call with no further arguments reaches runRestore with user 0 and an empty
            // spec path.
            int userId = 0;
            if (args != null && args.length >= 2) {
                try {
                    userId = Integer.parseInt(args[1].trim());
                } catch (Throwable t) {
                    System.out.println(errPrefix + errJson("INVALID_USER_ID", t.getMessage()));
                    return;
                }
            }
            // A value such as "-1" parses but is rejected here, so every mode runs only with a
            // non-negative user id.
            if (userId < 0) {
                System.out.println(errPrefix + errJson("INVALID_USER_ID", "userId < 0"));
                return;
            }

            // All three modes need the system context, for the package manager, the content
            // resolver and the LoadedApk lookup, so nothing runs without it.
            Context ctx = obtainSystemContext();
            if (ctx == null) {
                System.out.println(errPrefix + errJson("NO_SYSTEM_CONTEXT",
                        "ActivityThread.systemMain().getSystemContext() returned null"));
                return;
            }

            JSONObject report;
            if (diagnoseMode) {
                report = runReadOnlyDiagnose(ctx, userId);
            } else if (restoreMode) {
                // A missing third argument becomes the empty string, which runRestore reports as
                // MISSING_SPEC_PATH rather than failing here.
                String specPath = (args != null && args.length >= 3) ? args[2] : "";
                report = runRestore(ctx, userId, specPath);
            } else {
                report = runReadOnlyProbe(ctx, userId);
            }
            // A report that lacks "ok" counts as failure and gets the error prefix.
            if (report.optBoolean("ok", false)) {
                System.out.println(okPrefix + report.toString());
            } else {
                System.out.println(errPrefix + report.toString());
            }
        } catch (Throwable t) {
            // Last resort for anything thrown outside the mode runners, which catch their own
            // exceptions; the throwable's class and message go into the detail.
            System.out.println("PROBE_ERR " + errJson("UNCAUGHT_THROWABLE", formatThrowable(t)));
        }
    }

    private static Context obtainSystemContext() {
        // Creates a main looper when the process has none before systemMain is invoked; every
        // failure, reflective or not, ends as null, which main reports as NO_SYSTEM_CONTEXT.
        try {
            if (Looper.getMainLooper() == null) {
                Looper.prepareMainLooper();
            }
            Class<?> atCls = Class.forName("android.app.ActivityThread");
            Object at = atCls.getMethod("systemMain").invoke(null);
            if (at == null) {
                return null;
            }
            Object sys = atCls.getMethod("getSystemContext").invoke(at);
            // A non-Context result is treated the same as a null one.
            return sys instanceof Context ? (Context) sys : null;
        } catch (Throwable t) {
            return null;
        }
    }

    public static JSONObject runReadOnlyProbe(Context ctx, int userId) {
        // Runs its checks in order and returns at the first failing step with an "error" code, so
        // one report shows how far the chain got: package, APK, Stub class, peeked binder, ping,
        // asInterface, then the per-slot and WMS reads.
        JSONObject report = new JSONObject();
        try {
            // "ok" is set false first and only turned true at the very end, so any early return
            // reports failure.
            report.put("ok", false);
            report.put("uid", android.os.Process.myUid());
            report.put("pid", android.os.Process.myPid());
            report.put("userId", userId);
            report.put("callerPackage", ctx.getPackageName());

            PackageManager pm = ctx.getPackageManager();
            ApplicationInfo miApp;
            try {
                // The controller is only used when its package resolves; a NameNotFoundException
                // or any other throwable becomes MIWALLPAPER_PACKAGE_NOT_FOUND.
                miApp = pm.getApplicationInfo(MIWALLPAPER_PKG, 0);
            } catch (Throwable t) {
                report.put("error", "MIWALLPAPER_PACKAGE_NOT_FOUND");
                report.put("detail", formatThrowable(t));
                return report;
            }

            // Either the system flag or the updated-system flag qualifies; the APK path must also
            // be an existing regular file before classes are loaded from it.
            boolean systemApp = (miApp.flags & (ApplicationInfo.FLAG_SYSTEM
                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
            String sourceDir = miApp.sourceDir;
            report.put("miWallpaperApk", sourceDir != null ? sourceDir : "");
            report.put("miWallpaperSystemApp", systemApp);
            if (!systemApp || sourceDir == null || sourceDir.isEmpty() || !new File(sourceDir).isFile()) {
                report.put("error", "MIWALLPAPER_NOT_VALID_SYSTEM_APK");
                // The detail shows both conditions, for example "systemApp=true, apkExists=false"
                // when the package is a system app but its sourceDir file is gone.
                report.put("detail", "systemApp=" + systemApp
                        + ", apkExists=" + (sourceDir != null && new File(sourceDir).isFile()));
                return report;
            }

            Class<?> stubCls;
            try {
                // The loader reads the package's own APK with the system class loader as parent,
                // so the Stub and its proxy class come from the package while platform types
                // resolve from the boot classes.
                ClassLoader pathCl = new PathClassLoader(sourceDir, ClassLoader.getSystemClassLoader());
                stubCls = pathCl.loadClass(STUB_CLASS);
            } catch (Throwable t) {
                report.put("error", "LOAD_AIDL_STUB_FAILED");
                report.put("detail", formatThrowable(t));
                return report;
            }

            Intent bindIntent = new Intent(CONTROLLER_ACTION);
            bindIntent.setPackage(MIWALLPAPER_PKG);
            // peekControllerBinder writes bindMethod and, on failure, its own error and detail
            // into this same report, so returning the report as is keeps that reason.
            IBinder binder = peekControllerBinder(bindIntent, ctx.getPackageName(), userId, report);
            if (binder == null) {
                return report;
            }
            if (report.has("error")) {
                return report;
            }

            boolean ping = false;
            try {
                // A throwing ping is treated as a failed ping.
                ping = binder.pingBinder();
            } catch (Throwable ignored) {
            }
            report.put("binderPing", ping);
            if (!ping) {
                report.put("error", "BINDER_PING_FAILED");
                return report;
            }

            Object wallpaperService;
            try {
                // asInterface is static and takes the binder; a null result, which would break the
                // calls below, gets its own error code.
                Method asInterface = stubCls.getMethod("asInterface", IBinder.class);
                wallpaperService = asInterface.invoke(null, binder);
            } catch (Throwable t) {
                report.put("error", "STUB_AS_INTERFACE_FAILED");
                report.put("detail", formatThrowable(t));
                return report;
            }
            if (wallpaperService == null) {
                report.put("error", "AS_INTERFACE_RETURNED_NULL");
                return report;
            }

            // These no-argument calls never fail the probe: aidlCallJson turns a missing method or
            // a remote exception into an ok:false entry.
            report.put("sdkVersionCode", aidlCallJson(wallpaperService, "getMiuiWallpaperSdkVersionCode"));
            report.put("sdkVersion", aidlCallJson(wallpaperService, "getMiuiWallpaperSdkVersion"));

            JSONObject slots = new JSONObject();
            // Which value 1 is the home slot and 2 the lock slot; restore uses the same numbering
            // for setWallpaper3 and for the keys of its returned map.
            slots.put("home", probeSingleSlot(wallpaperService, ctx, userId, 1));
            slots.put("lock", probeSingleSlot(wallpaperService, ctx, userId, 2));
            report.put("slots", slots);

            // WMS ids and components and the fixed file paths are read straight from the platform,
            // independent of the controller calls above.
            report.put("wms", probeWmsSummary(ctx, userId));
            report.put("fs", probeWhitelistFiles(userId));

            // Reaching this line means the chain worked; failures of single slot calls stay
            // visible in their own "ok" fields.
            report.put("ok", true);
        } catch (Throwable t) {
            // JSONObject.put can itself throw, so the error fields are written under their own
            // catch and the report is still returned.
            try {
                report.put("ok", false);
                report.put("error", "PROBE_EXCEPTION");
                report.put("detail", formatThrowable(t));
            } catch (Throwable ignored) {
            }
        }
        return report;
    }

    /**
     * Read-only diagnose of service-binding internals; looks up the controller via peekService
     * without binding.
     */
    public static JSONObject runReadOnlyDiagnose(Context ctx, int userId) {
        // Gathers facts about the service-binding machinery: the context chain, the LoadedApk and
        // its getServiceDispatcher overloads, IServiceConnection and IActivityManager method
        // lists, and a peekService attempt. Its "ok" depends only on finding IActivityManager.
        JSONObject report = new JSONObject();
        HandlerThread ipcThread = null;
        ExecutorService executor = null;
        try {
            report.put("ok", false);
            report.put("uid", android.os.Process.myUid());
            report.put("pid", android.os.Process.myPid());
            report.put("userId", userId);
            report.put("callerPackage", ctx.getPackageName());

            // The system context may be a chain of wrappers; the innermost context is the one
            // expected to hold the mPackageInfo field that findLoadedApk reads.
            Context base = unwrapBaseContext(ctx);
            report.put("contextClass", ctx.getClass().getName());
            report.put("baseContextClass", base != null ? base.getClass().getName() : "");

            JSONObject loadedApkJson = new JSONObject();
            Object loadedApk = findLoadedApk(base);
            loadedApkJson.put("found", loadedApk != null);
            loadedApkJson.put("className", loadedApk != null ? loadedApk.getClass().getName() : "");
            // Public methods whose names contain "ServiceDispatcher" are listed as sorted
            // signature strings; with no LoadedApk the list is empty.
            JSONArray dispatcherMethods = loadedApk != null
                    ? listMatchingMethods(loadedApk.getClass(), "ServiceDispatcher", false)
                    : new JSONArray();
            loadedApkJson.put("serviceDispatcherMethods", dispatcherMethods);

            // A dedicated thread and a single-thread executor exist only to supply the Handler or
            // Executor argument of whichever getServiceDispatcher overload is picked; the finally
            // block stops both on every path.
            ipcThread = new HandlerThread("hyperos-diag-ipc");
            ipcThread.start();
            Handler ipcHandler = new Handler(ipcThread.getLooper());
            executor = Executors.newSingleThreadExecutor();
            // The callbacks are empty; this connection serves only as the key under which a
            // dispatcher is created and then forgotten.
            ServiceConnection diagConn = new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder service) {
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            };

            // createServiceDispatcher never throws and reports failure through its error string,
            // so the dispatcher test is recorded even when no overload matches.
            ServiceDispatcherInfo dispatcherInfo = createServiceDispatcher(ctx, diagConn, ipcHandler, executor);
            JSONObject dispatcherTest = new JSONObject();
            dispatcherTest.put("ok", dispatcherInfo.serviceDispatcher != null);
            dispatcherTest.put("methodUsed", dispatcherInfo.methodUsed);
            dispatcherTest.put("dispatcherClass",
                    dispatcherInfo.serviceDispatcher != null
                            ? dispatcherInfo.serviceDispatcher.getClass().getName()
                            : "");
            // True only if the returned dispatcher object itself implements IBinder; false as well
            // when it is null.
            dispatcherTest.put("isIBinder", dispatcherInfo.serviceDispatcher instanceof IBinder);
            if (!dispatcherInfo.error.isEmpty()) {
                dispatcherTest.put("error", dispatcherInfo.error);
            }
            // Forgetting uses the same context and connection pair as the creation; forgetOk is
            // false when the LoadedApk is unknown, the method is missing or the call throws.
            boolean forgetOk = forgetServiceDispatcher(dispatcherInfo, ctx, diagConn);
            dispatcherTest.put("forgetOk", forgetOk);
            loadedApkJson.put("dispatcherTest", dispatcherTest);
            report.put("loadedApk", loadedApkJson);

            JSONObject connJson = new JSONObject();
            try {
                // An empty substring lists every public method of the interface; the Stub listing
                // is limited to its own declared methods whose names contain "connected".
                Class<?> iServiceConn = Class.forName("android.app.IServiceConnection");
                connJson.put("methods", listMatchingMethods(iServiceConn, "", false));
                Class<?> iServiceConnStub = Class.forName("android.app.IServiceConnection$Stub");
                connJson.put("stubDeclaredMethods", listMatchingMethods(iServiceConnStub, "connected", true));
            } catch (Throwable t) {
                connJson.put("error", formatThrowable(t));
            }
            report.put("iServiceConnection", connJson);

            // The service is looked up again here, apart from the copy inside
            // peekControllerBinder.
            Object iam = getIActivityManager();
            JSONObject iamJson = new JSONObject();
            iamJson.put("found", iam != null);
            iamJson.put("className", iam != null ? iam.getClass().getName() : "");
            if (iam != null) {
                // A method such as bindService matches both substrings and so appears in both
                // lists.
                iamJson.put("bindMethods", listMatchingMethods(iam.getClass(), "bind", false));
                iamJson.put("serviceMethods", listMatchingMethods(iam.getClass(), "Service", false));
            }
            report.put("iActivityManager", iamJson);

            JSONObject ctxMeta = new JSONObject();
            // Public Context methods with "bind" in the name; for the base class only its declared
            // methods whose names contain "ServiceDispatcher".
            ctxMeta.put("contextBindMethods", listMatchingMethods(Context.class, "bind", false));
            if (base != null) {
                ctxMeta.put("implServiceDispatcherMethods",
                        listMatchingMethods(base.getClass(), "ServiceDispatcher", true));
            }
            report.put("contextMeta", ctxMeta);

            JSONObject peekProbe = new JSONObject();
            Intent peekIntent = new Intent(CONTROLLER_ACTION);
            peekIntent.setPackage(MIWALLPAPER_PKG);
            // Errors from the peek land in peekProbe, not in the top-level report, so a missing or
            // refused controller service does not fail diagnose.
            IBinder peekBinder = peekControllerBinder(peekIntent, ctx.getPackageName(), userId, peekProbe);
            peekProbe.put("binderNonNull", peekBinder != null);
            if (peekBinder != null) {
                boolean ping = false;
                try {
                    ping = peekBinder.pingBinder();
                } catch (Throwable ignored) {
                }
                peekProbe.put("binderPing", ping);
                if (ping) {
                    try {
                        // The Stub class is loaded again from the APK path only after a successful
                        // ping; any failure in this block is stored as aidlCheckError.
                        ApplicationInfo miApp = ctx.getPackageManager().getApplicationInfo(MIWALLPAPER_PKG, 0);
                        ClassLoader pathCl = new PathClassLoader(miApp.sourceDir, ClassLoader.getSystemClassLoader());
                        Class<?> stubCls = pathCl.loadClass(STUB_CLASS);
                        Method asInterface = stubCls.getMethod("asInterface", IBinder.class);
                        Object wallpaperService = asInterface.invoke(null, peekBinder);
                        if (wallpaperService != null) {
                            peekProbe.put("sdkVersion",
                                    aidlCallJson(wallpaperService, "getMiuiWallpaperSdkVersion"));
                        }
                    } catch (Throwable t) {
                        peekProbe.put("aidlCheckError", formatThrowable(t));
                    }
                }
            }
            report.put("peekServiceProbe", peekProbe);

            JSONObject nullCallerProbe = new JSONObject();
            // This probe is not run; the entry holds a fixed marker string in place of a result.
            nullCallerProbe.put("skipped",
                    "R3_CONFIRMED_SECURITY_EXCEPTION_UNABLE_TO_FIND_APP_FOR_CALLER_NULL");
            report.put("iamNullCallerProbe", nullCallerProbe);

            // Diagnose succeeds whenever IActivityManager was found, whatever the dispatcher or
            // peek results were.
            report.put("ok", iam != null);
        } catch (Throwable t) {
            try {
                report.put("ok", false);
                report.put("error", "DIAGNOSE_EXCEPTION");
                report.put("detail", formatThrowable(t));
            } catch (Throwable ignored) {
            }
        } finally {
            // Runs on every exit, including exceptions, so the IPC thread and executor never
            // outlive the call.
            if (ipcThread != null) {
                try {
                    ipcThread.quitSafely();
                } catch (Throwable ignored) {
                }
            }
            if (executor != null) {
                try {
                    executor.shutdownNow();
                } catch (Throwable ignored) {
                }
            }
        }
        return report;
    }

    private static IBinder peekControllerBinder(Intent bindIntent, String callerPkg, int userId,
            JSONObject report) throws Exception {
        // The bind method is recorded first, so it appears in the report even when a check below
        // fails.
        report.put("bindMethod", "IAM:peekService(Intent,String,String)");
        // Android gives each user a range of 100000 uids, so uid 1010123 belongs to user 10 and
        // uid 0 to user 0. peekService works for the caller's own user, so any other userId is
        // refused up front.
        int callingUserId = android.os.Process.myUid() / 100_000;
        if (userId != callingUserId) {
            report.put("error", "PEEK_USER_MISMATCH");
            report.put("detail", "IActivityManager.peekService uses callingUserId=" + callingUserId
                    + ", cannot target userId=" + userId);
            return null;
        }

        Object iam = getIActivityManager();
        if (iam == null) {
            report.put("error", "IAM_UNAVAILABLE");
            report.put("detail", "ActivityManager.getService() returned null");
            return null;
        }

        Method peekService;
        try {
            // Exact signature (Intent, String, String) on the proxy class; a platform lacking this
            // overload gives PEEK_METHOD_NOT_FOUND.
            peekService = iam.getClass().getMethod(
                    "peekService",
                    Intent.class,
                    String.class,
                    String.class);
        } catch (NoSuchMethodException e) {
            report.put("error", "PEEK_METHOD_NOT_FOUND");
            report.put("detail", formatThrowable(e));
            return null;
        }

        try {
            // The middle argument is passed as null and the caller package last; a null result
            // means no running service answers the intent, since peeking does not start one.
            Object result = peekService.invoke(iam, bindIntent, null, callerPkg);
            if (result == null) {
                report.put("error", "EXISTING_SERVICE_UNAVAILABLE");
                report.put("detail", "IActivityManager.peekService returned null for "
                        + CONTROLLER_ACTION + " pkg=" + MIWALLPAPER_PKG
                        + " (service not currently bound/running; no service started)");
                return null;
            }
            // Any non-null result that is not a binder is rejected with the name of its class.
            if (!(result instanceof IBinder)) {
                report.put("error", "PEEK_UNEXPECTED_RESULT");
                report.put("detail", "peekService returned " + result.getClass().getName());
                return null;
            }
            return (IBinder) result;
        } catch (InvocationTargetException e) {
            // Reflection wraps remote failures; the cause is unwrapped so a SecurityException maps
            // to PEEK_PERMISSION_DENIED and anything else to PEEK_EXCEPTION.
            Throwable cause = e.getCause() != null ? e.getCause() : e;
            report.put("error", cause instanceof SecurityException
                    ? "PEEK_PERMISSION_DENIED" : "PEEK_EXCEPTION");
            report.put("detail", formatThrowable(cause));
            return null;
        } catch (Throwable t) {
            report.put("error", "PEEK_EXCEPTION");
            report.put("detail", formatThrowable(t));
            return null;
        }
    }

    private static Context unwrapBaseContext(Context ctx) {
        // Follows getBaseContext through at most 8 wrappers; depth is tested before it grows, so
        // depths 0 to 7 allow 8 unwraps. It stops early at a null or self-referencing base and
        // then returns the last wrapper reached.
        Context c = ctx;
        int depth = 0;
        while (c instanceof ContextWrapper && depth++ < 8) {
            Context base = ((ContextWrapper) c).getBaseContext();
            if (base == null || base == c) {
                break;
            }
            c = base;
        }
        return c;
    }

    private static Object findLoadedApk(Context base) {
        // Reads the mPackageInfo field, wherever it is declared in the class hierarchy, forcing
        // access; a null base, a missing field or a failed read all give null.
        if (base == null) {
            return null;
        }
        try {
            Field f = findField(base.getClass(), "mPackageInfo");
            if (f != null) {
                f.setAccessible(true);
                return f.get(base);
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static Field findField(Class<?> start, String name) {
        // Walks from the given class up through its superclasses and returns the first declared
        // field with that name, private ones included, or null after Object.
        Class<?> c = start;
        while (c != null) {
            try {
                return c.getDeclaredField(name);
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    /**
     * Outcome of one dispatcher creation; an empty error means success, and loadedApk is kept so
     * forgetServiceDispatcher can call the same instance.
     */
    private static final class ServiceDispatcherInfo {
        Object serviceDispatcher;
        Object loadedApk;
        String methodUsed = "";
        String error = "";
    }

    /**
     * Picks a 4-arg LoadedApk.getServiceDispatcher overload, preferring a Handler variant over an
     * Executor variant.
     */
    private static ServiceDispatcherInfo createServiceDispatcher(
            Context ctx,
            ServiceConnection conn,
            Handler ipcHandler,
            Executor executor) {
        // Returns a filled info on every path instead of throwing; the error tells whether the
        // LoadedApk, a fitting overload or the call itself failed.
        ServiceDispatcherInfo info = new ServiceDispatcherInfo();
        Context base = unwrapBaseContext(ctx);
        Object loadedApk = findLoadedApk(base);
        info.loadedApk = loadedApk;
        if (loadedApk == null) {
            info.error = "LOADED_APK_NULL";
            return info;
        }

        try {
            Method best = null;
            Object[] bestArgs = null;
            // A candidate needs the name getServiceDispatcher, four parameters, a
            // ServiceConnection-compatible first and Context-compatible second parameter, and a
            // long or int fourth parameter.
            for (Method m : loadedApk.getClass().getMethods()) {
                if (!"getServiceDispatcher".equals(m.getName())) {
                    continue;
                }
                Class<?>[] pt = m.getParameterTypes();
                if (pt.length != 4) {
                    continue;
                }
                if (!ServiceConnection.class.isAssignableFrom(pt[0])
                        || !Context.class.isAssignableFrom(pt[1])) {
                    continue;
                }
                // BIND_AUTO_CREATE is boxed to the exact flag type of the overload, because
                // reflective invoke cannot widen an Integer argument to a long parameter.
                long flags = Context.BIND_AUTO_CREATE;
                boolean longFlags = pt[3] == Long.TYPE;
                boolean intFlags = pt[3] == Integer.TYPE;
                if (!longFlags && !intFlags) {
                    continue;
                }
                Object flagsVal = longFlags ? (Object) Long.valueOf(flags) : Integer.valueOf((int) flags);
                // The third parameter must be exactly Handler or Executor. A Handler overload ends
                // the search at once; an Executor overload is kept only while none is chosen, so a
                // Handler overload found later still replaces it.
                if (Handler.class.equals(pt[2]) && ipcHandler != null) {
                    best = m;
                    bestArgs = new Object[]{conn, ctx, ipcHandler, flagsVal};
                    break;
                }
                if (Executor.class.equals(pt[2]) && executor != null) {
                    if (best == null) {
                        best = m;
                        bestArgs = new Object[]{conn, ctx, executor, flagsVal};
                    }
                }
            }
            if (best == null) {
                info.error = "GET_SERVICE_DISPATCHER_NOT_FOUND";
                return info;
            }
            // The signature is stored before invoking, so the report names the chosen overload
            // even when the call throws.
            info.methodUsed = formatMethodSignature(best);
            Object sd = best.invoke(loadedApk, bestArgs);
            if (sd == null) {
                info.error = "GET_SERVICE_DISPATCHER_RETURNED_NULL";
                return info;
            }
            info.serviceDispatcher = sd;
        } catch (InvocationTargetException e) {
            // The cause of a reflective failure is unwrapped so the error names the real
            // exception.
            Throwable c = e.getCause() != null ? e.getCause() : e;
            info.error = formatThrowable(c);
        } catch (Throwable t) {
            info.error = formatThrowable(t);
        }
        return info;
    }

    private static boolean forgetServiceDispatcher(ServiceDispatcherInfo info, Context ctx,
            ServiceConnection conn) {
        // Without the LoadedApk instance or the connection key there is nothing to forget, so this
        // returns false without trying.
        if (info == null || info.loadedApk == null || conn == null) {
            return false;
        }
        try {
            // A missing method, a wrong signature or a throwing call all report false; nothing
            // escapes.
            Method m = info.loadedApk.getClass().getMethod("forgetServiceDispatcher",
                    Context.class, ServiceConnection.class);
            m.invoke(info.loadedApk, ctx, conn);
            return true;
        } catch (Throwable ignored) {
            return false;
        }
    }

    private static Object getIActivityManager() {
        // Gets IActivityManager through the static ActivityManager.getService; any reflective
        // failure gives null, which callers report as unavailable.
        try {
            Class<?> amCls = Class.forName("android.app.ActivityManager");
            Method getService = amCls.getMethod("getService");
            return getService.invoke(null);
        } catch (Throwable t) {
            return null;
        }
    }

    private static JSONArray listMatchingMethods(Class<?> cls, String substring, boolean declaredOnly) {
        // Filters by a name substring, where null or empty keeps every method, formats each as a
        // signature, drops repeated signatures and sorts them, so the JSON lists are stable from
        // run to run.
        JSONArray arr = new JSONArray();
        List<String> lines = new ArrayList<>();
        Method[] methods = declaredOnly ? cls.getDeclaredMethods() : cls.getMethods();
        for (Method m : methods) {
            if (substring != null && !substring.isEmpty()) {
                if (!m.getName().contains(substring)) {
                    continue;
                }
            }
            String sig = formatMethodSignature(m);
            if (!lines.contains(sig)) {
                lines.add(sig);
            }
        }
        Collections.sort(lines);
        for (String line : lines) {
            arr.put(line);
        }
        return arr;
    }

    private static String formatMethodSignature(Method m) {
        // Builds "simpleReturnType name(fully.qualified.Param, ...)", for example "boolean
        // bindService(android.content.Intent, android.content.ServiceConnection, int)". Return
        // types use simple names and parameters full names.
        StringBuilder sb = new StringBuilder();
        sb.append(m.getReturnType().getSimpleName())
                .append(' ')
                .append(m.getName())
                .append('(');
        Class<?>[] pt = m.getParameterTypes();
        for (int i = 0; i < pt.length; i++) {
            if (i > 0) {
                sb.append(", ");
            }
            sb.append(pt[i].getName());
        }
        sb.append(')');
        return sb.toString();
    }

    private static JSONObject probeSingleSlot(Object ws, Context ctx, int userId, int which) throws Exception {
        // Queries one slot through a fixed set of calls, each stored as its own ok/value/error
        // entry, so a single failing method never hides the others. restore verification reads
        // these same keys.
        JSONObject slot = new JSONObject();
        slot.put("which", which);
        slot.put("type", aidlCallJson(ws, "getMiuiWallpaperType", new Class[]{int.class}, Integer.valueOf(which)));
        slot.put("lastType", aidlCallJson(ws, "getLastMiuiWallpaperType", new Class[]{int.class}, Integer.valueOf(which)));
        slot.put("defaultType", aidlCallJson(ws, "getMiuiDefaultWallpaperType", new Class[]{int.class}, Integer.valueOf(which)));
        slot.put("isDefault", aidlCallJson(ws, "isMiuiDefaultWallpaper", new Class[]{int.class}, Integer.valueOf(which)));
        slot.put("componentUsing", aidlCallJson(ws, "isMiuiWallpaperComponentUsing", new Class[]{int.class}, Integer.valueOf(which)));
        slot.put("effectId", aidlCallJson(ws, "getEffectId", new Class[]{int.class}, Integer.valueOf(which)));
        slot.put("blurState", aidlCallJson(ws, "blurState", new Class[]{int.class}, Integer.valueOf(which)));

        // Arguments are an empty string, the slot, then false and false; the path returned here is
        // compared with the written target during restore verification.
        JSONObject pathCall = aidlCallJson(ws, "getMiuiWallpaperPath",
                new Class[]{String.class, int.class, boolean.class, boolean.class},
                "", Integer.valueOf(which), Boolean.FALSE, Boolean.FALSE);
        slot.put("pathCall", pathCall);

        // A null or failed call leaves the value empty, and then no resolvedFile key is written,
        // which evaluateSingleSlotRestore treats as a missing file.
        String path = pathCall.optString("value", "");
        if (!path.isEmpty() && isAllowedProbePath(path, userId)) {
            // Only paths under this user's wallpaper roots are hashed and measured; any other path
            // gets a rejection marker instead of file facts.
            slot.put("resolvedFile", inspectImageFile(path));
        } else if (!path.isEmpty()) {
            JSONObject rejected = new JSONObject();
            rejected.put("rejectedOutsideWhitelist", true);
            slot.put("resolvedFile", rejected);
        }

        slot.put("wallpaperInfo", queryWallpaperInfoMethods(ws, which));
        return slot;
    }

    private static JSONObject queryWallpaperInfoMethods(Object ws, int which) throws Exception {
        // Calls getWallpaperInfo(int, String, Bundle) once per name with a fresh empty Bundle; a
        // returned Bundle has every key copied as a string under that name's entry.
        JSONObject wi = new JSONObject();
        JSONObject methods = new JSONObject();
        Method getWallpaperInfo;
        try {
            getWallpaperInfo = ws.getClass().getMethod("getWallpaperInfo",
                    int.class, String.class, Bundle.class);
        } catch (NoSuchMethodException e) {
            wi.put("ok", false);
            wi.put("error", "NO_SUCH_METHOD:getWallpaperInfo");
            return wi;
        }

        boolean anyOk = false;
        // Stays true unless some call returns a Bundle, so null or non-Bundle results all leave it
        // set.
        boolean returnedNullAll = true;
        String firstError = "";
        for (String name : WALLPAPER_INFO_METHODS) {
            JSONObject m = new JSONObject();
            try {
                Bundle b = new Bundle();
                Object result = getWallpaperInfo.invoke(ws, Integer.valueOf(which), name, b);
                m.put("ok", true);
                m.put("returnedNull", result == null);
                anyOk = true;
                if (result instanceof Bundle) {
                    returnedNullAll = false;
                    Bundle rb = (Bundle) result;
                    for (String key : rb.keySet()) {
                        Object v = rb.get(key);
                        // Bundle values are stored as their string form and null values as "", so
                        // the output holds only strings.
                        m.put(key, v != null ? String.valueOf(v) : "");
                    }
                }
            } catch (InvocationTargetException ite) {
                Throwable cause = ite.getCause() != null ? ite.getCause() : ite;
                String err = cause instanceof SecurityException
                        ? "SECURITY_EXCEPTION" : formatThrowable(cause);
                m.put("ok", false);
                m.put("error", err);
                if (firstError.isEmpty()) {
                    firstError = err;
                }
            } catch (Throwable t) {
                String err = formatThrowable(t);
                m.put("ok", false);
                m.put("error", err);
                if (firstError.isEmpty()) {
                    firstError = err;
                }
            }
            methods.put(name, m);
        }
        // Each failing call records an error, so this is true when at least one call worked. For
        // example, if only the getSubjectPath call throws SecurityException, ok is true and the
        // error shows only inside that method's entry.
        wi.put("ok", anyOk || firstError.isEmpty());
        wi.put("returnedNull", returnedNullAll);
        wi.put("methods", methods);
        if (!anyOk && !firstError.isEmpty()) {
            wi.put("error", firstError);
        }
        return wi;
    }

    /**
     * Restores image wallpapers from a JSON spec through {@code setWallpaper3}, writes the backup
     * images to the returned target paths and waits until the slot state converges.
     */
    public static JSONObject runRestore(Context ctx, int userId, String specJsonPath) {
        // Every step writes its reason into the report and returns at the first failure, leaving
        // "ok" false; only a converged verification sets it true. Reflective call failures reach
        // the two catch blocks at the end.
        JSONObject report = new JSONObject();
        try {
            report.put("ok", false);
            report.put("uid", android.os.Process.myUid());
            report.put("pid", android.os.Process.myPid());
            report.put("userId", userId);

            // A blank path is rejected before any file access.
            if (specJsonPath == null || specJsonPath.trim().isEmpty()) {
                report.put("error", "MISSING_SPEC_PATH");
                report.put("detail", "restore requires specJsonPath argument");
                return report;
            }

            File specFile = new File(specJsonPath.trim());
            if (!specFile.isFile() || !specFile.canRead()) {
                report.put("error", "SPEC_FILE_UNREADABLE");
                report.put("detail", "cannot read restore spec file");
                return report;
            }

            // The spec is capped at 256 KiB; readSmallUtf8File returns null both for a larger file
            // and for an empty one, and both end here with SPEC_FILE_EMPTY.
            String specRaw = readSmallUtf8File(specFile, 256 * 1024);
            if (specRaw == null || specRaw.trim().isEmpty()) {
                report.put("error", "SPEC_FILE_EMPTY");
                return report;
            }

            // Malformed JSON throws here and ends as RESTORE_EXCEPTION in the generic catch.
            JSONObject spec = new JSONObject(specRaw);
            // A missing userId key reads as -1 and so never matches a non-negative user.
            int specUser = spec.optInt("userId", -1);
            if (specUser != userId) {
                report.put("error", "SPEC_USER_MISMATCH");
                report.put("detail", "spec userId=" + specUser + " != " + userId);
                return report;
            }

            // Both image flags default to false, so a spec that sets neither has nothing to
            // restore and stops below.
            boolean homeIsImage = spec.optBoolean("homeIsImage", false);
            boolean lockIsImage = spec.optBoolean("lockIsImage", false);
            boolean allowSplitRestore = spec.optBoolean("allowSplitRestore", false);
            String expectedWmsLockComp = spec.optString("expectedWmsLockComp", "");
            if (!homeIsImage && !lockIsImage) {
                report.put("error", "NO_IMAGE_SLOT_TO_RESTORE");
                return report;
            }

            // A split restore needs both image slots, a lock component whose canonical form is one
            // of the two accepted names, and a spec that isUnsafeSplitSameLayerSpec accepts.
            if (allowSplitRestore) {
                if (!homeIsImage || !lockIsImage) {
                    report.put("error", "SPLIT_RESTORE_REQUIRES_BOTH_IMAGES");
                    return report;
                }
                if (!isCleanActiveSplitLockComp(expectedWmsLockComp)) {
                    report.put("error", "INVALID_SPLIT_LOCK_COMP");
                    report.put("detail", expectedWmsLockComp);
                    return report;
                }
                // Reject split specs that would put identical home/lock layers in place.
                if (isUnsafeSplitSameLayerSpec(spec)) {
                    report.put("error", "UNSAFE_SPLIT_SAME_LAYER_BLACK_SCREEN");
                    report.put("detail", "split restore with identical home/lock sha256, sameEffectAndBlur, and trusted pendingPackage triggers MiWallpaper sameLayer/y() lock black screen");
                    return report;
                }
            }

            // Each image slot needs a backup file that decodes and whose SHA-256 matches; an empty
            // expected hash fails validation, so a spec without homeSha256 cannot restore the home
            // slot.
            String expectedHomeSha = spec.optString("homeSha256", "");
            File homeBackupImg = null;
            if (homeIsImage) {
                homeBackupImg = validateBackupImageFile(spec.optString("homeImagePath", ""), expectedHomeSha);
                if (homeBackupImg == null) {
                    report.put("error", "HOME_BACKUP_IMAGE_INVALID");
                    report.put("detail", "missing, unreadable, invalid bitmap, or sha256 mismatch");
                    return report;
                }
            }

            String expectedLockSha = spec.optString("lockSha256", "");
            File lockBackupImg = null;
            if (lockIsImage) {
                lockBackupImg = validateBackupImageFile(spec.optString("lockImagePath", ""), expectedLockSha);
                if (lockBackupImg == null) {
                    report.put("error", "LOCK_BACKUP_IMAGE_INVALID");
                    report.put("detail", "missing, unreadable, invalid bitmap, or sha256 mismatch");
                    return report;
                }
            }

            // Standard slot hashes default to the backup image hashes.
            String stdHomeSha = spec.optString("stdHomeSha256", expectedHomeSha);
            String stdLockSha = spec.optString("stdLockSha256", expectedLockSha);

            // Unlike the probe, a missing package throws here and is reported as
            // RESTORE_EXCEPTION; the system-app and APK checks match the probe.
            ApplicationInfo miApp = ctx.getPackageManager().getApplicationInfo(MIWALLPAPER_PKG, 0);
            boolean systemApp = (miApp.flags & (ApplicationInfo.FLAG_SYSTEM
                    | ApplicationInfo.FLAG_UPDATED_SYSTEM_APP)) != 0;
            String sourceDir = miApp.sourceDir;
            if (!systemApp || sourceDir == null || sourceDir.isEmpty() || !new File(sourceDir).isFile()) {
                report.put("error", "MIWALLPAPER_NOT_VALID_SYSTEM_APK");
                return report;
            }

            // A failure to load the Stub throws and is reported as RESTORE_EXCEPTION.
            ClassLoader pathCl = new PathClassLoader(sourceDir, ClassLoader.getSystemClassLoader());
            Class<?> stubCls = pathCl.loadClass(STUB_CLASS);

            Intent bindIntent = new Intent(CONTROLLER_ACTION);
            bindIntent.setPackage(MIWALLPAPER_PKG);
            // A null binder always comes with an error already written by peekControllerBinder, so
            // the report is returned unchanged.
            IBinder binder = peekControllerBinder(bindIntent, ctx.getPackageName(), userId, report);
            if (binder == null || report.has("error")) {
                return report;
            }
            if (!binder.pingBinder()) {
                report.put("error", "BINDER_PING_FAILED");
                return report;
            }

            // asInterface is invoked reflectively; a throw inside it arrives as
            // InvocationTargetException in the first catch.
            Object ws = stubCls.getMethod("asInterface", IBinder.class).invoke(null, binder);
            if (ws == null) {
                report.put("error", "AS_INTERFACE_RETURNED_NULL");
                return report;
            }

            ComponentName imgCn = new ComponentName(MIWALLPAPER_PKG, MIWALLPAPER_IMAGE_CLS);
            // One Bundle built from the spec goes to every setWallpaper3 call of this restore, so
            // both slots in a split restore get the same extras.
            Bundle extras = buildSetWallpaperExtras(spec);
            // setWallpaper3 takes the slot, the type "image", a component, an empty list and the
            // extras; its result must be a Map from slot to a list of file paths, and the backup
            // images are then written to those paths.
            Method setWallpaper3 = ws.getClass().getMethod(
                    "setWallpaper3",
                    int.class,
                    String.class,
                    ComponentName.class,
                    List.class,
                    Bundle.class);

            // Only the first accepted path of each slot is kept, for comparison with the path the
            // service reports during verification.
            String homeTargetPath = null;
            String lockTargetPath = null;

            if (allowSplitRestore) {
                // Split order is clear, set and write lock (which 2), set and write home (which
                // 1), then a final check of the WMS slots.
                report.put("targetWhich", Integer.valueOf(2));
                report.put("splitWhich", "2,1");
                // The live wallpaper must be cleared before the split calls; if the WMS components
                // still name either watched package after the polling, the restore stops.
                if (!clearLiveWallpaperViaWms(ctx, userId)) {
                    report.put("error", "WMS_CLEAR_BEFORE_SPLIT_RESTORE_FAILED");
                    return report;
                }

                // The spec's lock component is canonicalized before unflattening; when that gives
                // no ComponentName the image component is used.
                ComponentName lockCn = ComponentName.unflattenFromString(
                        canonicalizeMiuiComp(expectedWmsLockComp));
                if (lockCn == null) {
                    lockCn = imgCn;
                }
                Object lockRet = setWallpaper3.invoke(ws, Integer.valueOf(2), "image",
                        lockCn, new ArrayList<String>(), extras);
                if (!(lockRet instanceof Map)) {
                    report.put("error", "SET_WALLPAPER3_LOCK_RETURNED_NULL_OR_INVALID");
                    return report;
                }
                // Only entries of the map under key 2, or "2", that pass isAllowedProbePath are
                // written to.
                List<String> lockPaths = extractTargetPaths((Map<?, ?>) lockRet, 2, userId);
                if (lockPaths.isEmpty()) {
                    report.put("error", "SET_WALLPAPER3_MISSING_LOCK_TARGET");
                    return report;
                }
                lockTargetPath = lockPaths.get(0);
                // The same backup image is written to every accepted path of the slot; the first
                // failed write stops the restore with that path as detail, and files written
                // before it are left in place.
                for (String targetPath : lockPaths) {
                    if (!writeWallpaperFileAtomic(lockBackupImg, targetPath)) {
                        report.put("error", "WRITE_LOCK_WALLPAPER_FAILED");
                        report.put("detail", targetPath);
                        return report;
                    }
                }

                Object homeRet = setWallpaper3.invoke(ws, Integer.valueOf(1), "image",
                        imgCn, new ArrayList<String>(), extras);
                if (!(homeRet instanceof Map)) {
                    report.put("error", "SET_WALLPAPER3_HOME_RETURNED_NULL_OR_INVALID");
                    return report;
                }
                List<String> homePaths = extractTargetPaths((Map<?, ?>) homeRet, 1, userId);
                if (homePaths.isEmpty()) {
                    report.put("error", "SET_WALLPAPER3_MISSING_HOME_TARGET");
                    return report;
                }
                homeTargetPath = homePaths.get(0);
                for (String targetPath : homePaths) {
                    if (!writeWallpaperFileAtomic(homeBackupImg, targetPath)) {
                        report.put("error", "WRITE_HOME_WALLPAPER_FAILED");
                        report.put("detail", targetPath);
                        return report;
                    }
                }
                // Runs after both writes; its outcome is ignored and convergence decides success.
                ensureSplitWmsSlotsIfStillMerged(ctx, userId, homeBackupImg, lockBackupImg);
            } else {
                int targetWhich;
                // Both images use which 3, the bitwise union of home 1 and lock 2, so one call
                // covers both slots; a single image clears the live wallpaper first and then
                // targets 1 or 2.
                if (homeIsImage && lockIsImage) {
                    targetWhich = 3;
                } else {
                    // A single-slot restore starts from a cleared live wallpaper.
                    if (!clearLiveWallpaperViaWms(ctx, userId)) {
                        report.put("error", "WMS_CLEAR_BEFORE_SINGLE_RESTORE_FAILED");
                        return report;
                    }
                    targetWhich = homeIsImage ? 1 : 2;
                }
                report.put("targetWhich", Integer.valueOf(targetWhich));
                // One call serves the whole non-split case; the lock and home paths are both taken
                // from its single returned map.
                Object ret = setWallpaper3.invoke(ws, Integer.valueOf(targetWhich), "image", imgCn,
                        new ArrayList<String>(), extras);
                if (!(ret instanceof Map)) {
                    report.put("error", "SET_WALLPAPER3_RETURNED_NULL_OR_INVALID");
                    // The detail names the class of an unexpected result, or "null".
                    report.put("detail", ret != null ? ret.getClass().getName() : "null");
                    return report;
                }

                Map<?, ?> retMap = (Map<?, ?>) ret;
                // The lock image is written before the home image, and each slot reads only its
                // own key from the map.
                if (lockIsImage) {
                    List<String> lockPaths = extractTargetPaths(retMap, 2, userId);
                    if (lockPaths.isEmpty()) {
                        report.put("error", "SET_WALLPAPER3_MISSING_LOCK_TARGET");
                        return report;
                    }
                    lockTargetPath = lockPaths.get(0);
                    for (String targetPath : lockPaths) {
                        if (!writeWallpaperFileAtomic(lockBackupImg, targetPath)) {
                            report.put("error", "WRITE_LOCK_WALLPAPER_FAILED");
                            report.put("detail", targetPath);
                            return report;
                        }
                    }
                }
                if (homeIsImage) {
                    List<String> homePaths = extractTargetPaths(retMap, 1, userId);
                    if (homePaths.isEmpty()) {
                        report.put("error", "SET_WALLPAPER3_MISSING_HOME_TARGET");
                        return report;
                    }
                    homeTargetPath = homePaths.get(0);
                    for (String targetPath : homePaths) {
                        if (!writeWallpaperFileAtomic(homeBackupImg, targetPath)) {
                            report.put("error", "WRITE_HOME_WALLPAPER_FAILED");
                            report.put("detail", targetPath);
                            return report;
                        }
                    }
                }
            }

            // Blocks for up to the convergence timeout while re-reading slot, WMS and file state;
            // an interrupted wait also ends as not converged.
            JSONObject verification = awaitAndVerifyRestoreConvergence(
                    ws, ctx, userId,
                    homeIsImage, homeTargetPath, expectedHomeSha,
                    lockIsImage, lockTargetPath, expectedLockSha,
                    allowSplitRestore, expectedWmsLockComp, stdHomeSha, stdLockSha);
            report.put("verification", verification);
            // The reason string of the last failed evaluation becomes the detail, for example
            // "lock_sha256_mismatch".
            if (!verification.optBoolean("converged", false)) {
                report.put("error", "RESTORE_CONVERGENCE_TIMEOUT");
                report.put("detail", verification.optString("reason", "timeout"));
                return report;
            }

            report.put("ok", true);
        } catch (InvocationTargetException ite) {
            // Reflective service calls that throw arrive here; a SecurityException cause gets its
            // own code so permission problems stand apart from other remote failures.
            Throwable cause = ite.getCause() != null ? ite.getCause() : ite;
            try {
                report.put("ok", false);
                report.put("error", cause instanceof SecurityException
                        ? "RESTORE_SECURITY_EXCEPTION" : "RESTORE_INVOCATION_ERROR");
                report.put("detail", formatThrowable(cause));
            } catch (Throwable ignored) {
            }
        } catch (Throwable t) {
            // Any other throwable, including JSON, I/O and class-loading errors, becomes
            // RESTORE_EXCEPTION.
            try {
                report.put("ok", false);
                report.put("error", "RESTORE_EXCEPTION");
                report.put("detail", formatThrowable(t));
            } catch (Throwable ignored) {
            }
        }
        return report;
    }

    static Bundle buildSetWallpaperExtras(JSONObject spec) {
        // Maps the spec's camelCase keys onto the Bundle keys passed to setWallpaper3, filling
        // defaults for missing keys; note that carousel defaults to true while the other booleans
        // default to false.
        Bundle extras = new Bundle();
        extras.putString("content", spec.optString("content", ""));
        extras.putBoolean("loop_video", spec.optBoolean("loopVideo", false));
        extras.putBoolean("carousel", spec.optBoolean("carousel", true));

        // A missing or unlisted pending package becomes com.miui.aod; for example
        // "com.example.other" is replaced, while "none" is kept.
        String pendingPkg = spec.optString("pendingPackage", "");
        if (!ALLOWED_PENDING_PACKAGES.contains(pendingPkg)) {
            pendingPkg = "com.miui.aod";
        }
        extras.putString("pending_package", pendingPkg);

        extras.putInt("effect_id", spec.optInt("effectId", 0));
        extras.putBoolean("support_dark", spec.optBoolean("supportDark", false));
        extras.putBoolean("support_matting", spec.optBoolean("supportMatting", false));

        // doodle_enable is only set for a recognised value: "1", "true", "0" or "false" in any
        // case, a JSON boolean included; "yes" or an explicit null leaves the key out.
        if (spec.has("doodleEnable") && !spec.isNull("doodleEnable")) {
            String doodle = spec.optString("doodleEnable", "").trim();
            if ("1".equals(doodle) || "true".equalsIgnoreCase(doodle)) {
                extras.putBoolean("doodle_enable", true);
            } else if ("0".equals(doodle) || "false".equalsIgnoreCase(doodle)) {
                extras.putBoolean("doodle_enable", false);
            }
        }

        // enable_blur defaults to -1 when the spec has no enableBlur.
        extras.putInt("enable_blur", spec.optInt("enableBlur", -1));

        // The text "null" in any case is treated like an empty value, and the key is left out.
        String clockStyle = spec.optString("clockStyleType", "").trim();
        if (!clockStyle.isEmpty() && !"null".equalsIgnoreCase(clockStyle)) {
            extras.putString("clock_style_type", clockStyle);
        }

        // Array entries that are not integers become -1, so [1, "x", 3] is sent as {1, -1, 3}; an
        // empty or missing array leaves the key out.
        JSONArray clockTypes = spec.optJSONArray("clockTypeInfo");
        if (clockTypes != null && clockTypes.length() > 0) {
            int[] arr = new int[clockTypes.length()];
            for (int i = 0; i < clockTypes.length(); i++) {
                arr[i] = clockTypes.optInt(i, -1);
            }
            extras.putIntArray("clock_type_info", arr);
        }

        // Origin dimensions are sent only when positive, so 0 or a missing value omits them.
        int origW = spec.optInt("originBitmapWidth", 0);
        int origH = spec.optInt("originBitmapHeight", 0);
        if (origW > 0) {
            extras.putInt("origin_bitmap_width", origW);
        }
        if (origH > 0) {
            extras.putInt("origin_bitmap_height", origH);
        }

        // all_key_frame is always sent, 0 when the spec has no allKeyFrame.
        extras.putInt("all_key_frame", spec.optInt("allKeyFrame", 0));
        return extras;
    }

    private static List<String> extractTargetPaths(Map<?, ?> ret, int which, int userId) {
        // The returned map may use Integer or String keys, so the boxed slot number is tried first
        // and then its string form.
        Object raw = ret.get(which);
        if (!(raw instanceof List)) {
            raw = ret.get(String.valueOf(which));
        }
        // A missing key or a value that is not a List yields an empty list, which the caller
        // reports as a missing target.
        if (!(raw instanceof List)) {
            return Collections.emptyList();
        }
        List<String> paths = new ArrayList<>();
        // Non-string items are skipped and strings are trimmed, then kept only if under this
        // user's wallpaper roots. For user 0, ["/data/system/users/0/wallpaper_lock", "/tmp/x"]
        // keeps only the first entry.
        for (Object item : (List<?>) raw) {
            if (!(item instanceof String)) {
                continue;
            }
            String path = ((String) item).trim();
            if (!isAllowedProbePath(path, userId)) {
                continue;
            }
            paths.add(path);
        }
        return paths;
    }

    private static boolean writeWallpaperFileAtomic(File src, String targetPath) {
        // Writes the image to a temporary file beside the target and renames it over the target;
        // every failure returns false rather than throwing.
        File target = new File(targetPath);
        File parent = target.getParentFile();
        if (parent == null) {
            return false;
        }
        if (!parent.exists()) {
            // mkdirs can return false when another process created the directory first, so an
            // existing directory still counts as success.
            if (!parent.mkdirs() && !parent.isDirectory()) {
                return false;
            }
        }

        // The temporary name adds the pid, for example "wallpaper_lock.restore_tmp.4321", so it
        // sits in the same directory and the rename does not cross file systems.
        File tmp = new File(parent, target.getName() + ".restore_tmp."
                + android.os.Process.myPid());
        try {
            copyStreamWithSyncAndChmod(src, tmp);
            try {
                // The copy takes the owner and group of the target's parent directory; a failure
                // to read or apply them is ignored.
                StructStat parentStat = Os.stat(parent.getAbsolutePath());
                Os.chown(tmp.getAbsolutePath(), parentStat.st_uid, parentStat.st_gid);
            } catch (Throwable ignored) {
            }

            // The rename replaces an existing target in one step, so readers never see it missing.
            // Only if that fails is the old target removed and the rename tried again.
            boolean renamed = tmp.renameTo(target);
            if (!renamed && target.exists()) {
                //noinspection ResultOfMethodCallIgnored
                target.delete();
                renamed = tmp.renameTo(target);
            }
            // Last resort: copy straight into the target, so in this path readers can see a partly
            // written file.
            if (!renamed) {
                copyStreamWithSyncAndChmod(src, target);
                try {
                    StructStat parentStat = Os.stat(parent.getAbsolutePath());
                    Os.chown(target.getAbsolutePath(), parentStat.st_uid, parentStat.st_gid);
                } catch (Throwable ignored) {
                }
            }
            try {
                // 0664 is owner and group read-write, others read-only; the mode is applied to the
                // final target whichever path produced it.
                Os.chmod(target.getAbsolutePath(), 0664);
            } catch (Throwable ignored) {
            }
            try {
                // SELinux.restorecon is reached by reflection and resets the target's security
                // label from policy; a failure is ignored.
                Class<?> selinux = Class.forName("android.os.SELinux");
                Method restore = selinux.getMethod("restorecon", File.class);
                restore.invoke(null, target);
            } catch (Throwable ignored) {
            }
            // Success is judged only by the target being a regular file of the same length as the
            // source.
            return target.isFile() && target.length() == src.length();
        } catch (Throwable t) {
            // On failure the temporary file is removed; the finally block removes it on success
            // paths as well.
            try {
                if (tmp.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    tmp.delete();
                }
            } catch (Throwable ignored) {
            }
            return false;
        } finally {
            try {
                if (tmp.exists()) {
                    //noinspection ResultOfMethodCallIgnored
                    tmp.delete();
                }
            } catch (Throwable ignored) {
            }
        }
    }

    private static void copyStreamWithSyncAndChmod(File src, File dst) throws Exception {
        // Copies in 16 KiB chunks until read signals end of file, then flushes and fsyncs before
        // the streams close, so the data is on disk before any rename.
        byte[] buf = new byte[16 * 1024];
        try (FileInputStream in = new FileInputStream(src);
             FileOutputStream out = new FileOutputStream(dst)) {
            int n;
            while ((n = in.read(buf)) > 0) {
                out.write(buf, 0, n);
            }
            out.flush();
            out.getFD().sync();
        }
        // The mode is set after closing and a failure is ignored, so a copy can succeed with
        // whatever mode the file was created with.
        try {
            Os.chmod(dst.getAbsolutePath(), 0664);
        } catch (Throwable ignored) {
        }
    }

    private static boolean clearLiveWallpaperViaWms(Context ctx, int userId) {
        // First tries the service's three-argument clearWallpaper with caller "android", both
        // flags and the user; only if that is not found or throws does it fall back to
        // WallpaperManager.clear, which acts for the caller's own user.
        boolean ok = false;
        try {
            Class<?> smCls = Class.forName("android.os.ServiceManager");
            Method getService = smCls.getMethod("getService", String.class);
            IBinder wmsBinder = (IBinder) getService.invoke(null, "wallpaper");
            Class<?> stubCls = Class.forName("android.app.IWallpaperManager$Stub");
            Method asInterface = stubCls.getMethod("asInterface", IBinder.class);
            Object wms = asInterface.invoke(null, wmsBinder);
            if (wms != null) {
                for (Method m : wms.getClass().getMethods()) {
                    if ("clearWallpaper".equals(m.getName()) && m.getParameterCount() == 3) {
                        // FLAG_SYSTEM | FLAG_LOCK is 1 | 2 = 3, so both slots are cleared in one
                        // call.
                        m.invoke(wms, "android", Integer.valueOf(WallpaperManager.FLAG_SYSTEM | WallpaperManager.FLAG_LOCK), Integer.valueOf(userId));
                        ok = true;
                        break;
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        if (!ok) {
            try {
                WallpaperManager wm = WallpaperManager.getInstance(ctx);
                if (wm != null) {
                    wm.clear(WallpaperManager.FLAG_LOCK | WallpaperManager.FLAG_SYSTEM);
                    ok = true;
                }
            } catch (Throwable ignored) {
            }
        }
        if (!ok) {
            return false;
        }

        // Polls up to 8 times until neither WMS component string contains either watched package;
        // a poll that throws skips its sleep, and the last failing poll still sleeps before
        // returning false.
        for (int i = 0; i < 8; i++) {
            try {
                JSONObject wms = probeWmsSummary(ctx, userId);
                String sc = wms.optString("sysComp", "");
                String lc = wms.optString("lockComp", "");
                boolean cleared = !sc.contains("io.github.talrolix.hyperalive")
                        && !lc.contains("io.github.talrolix.hyperalive")
                        && !sc.contains("com.qihang.aod")
                        && !lc.contains("com.qihang.aod");
                if (cleared) {
                    return true;
                }
                Thread.sleep(RESTORE_POLL_INTERVAL_MS);
            } catch (InterruptedException ie) {
                Thread.currentThread().interrupt();
                return false;
            } catch (Throwable ignored) {
            }
        }
        return false;
    }

    /**
     * Best-effort: if WMS still reports no split lock id or the standard slot files are missing,
     * pushes the home and lock images through WallpaperManager.setStream.
     */
    private static void ensureSplitWmsSlotsIfStillMerged(Context ctx, int userId, File homeImg, File lockImg) {
        try {
            // Checks up to 4 times, 150 ms apart, for a positive lock id and both standard slot
            // files present as regular files; once all three hold, nothing more is done.
            for (int i = 0; i < 4; i++) {
                JSONObject wms = probeWmsSummary(ctx, userId);
                JSONObject fs = probeWhitelistFiles(userId);
                int lockId = wms.optInt("lockId", -1);
                boolean stdSysExists = fs.optJSONObject("stdSys") != null
                        && fs.optJSONObject("stdSys").optBoolean("isFile", false);
                boolean stdLockExists = fs.optJSONObject("stdLock") != null
                        && fs.optJSONObject("stdLock").optBoolean("isFile", false);
                if (lockId > 0 && stdSysExists && stdLockExists) {
                    return;
                }
                Thread.sleep(RESTORE_POLL_INTERVAL_MS);
            }

            // Otherwise the home image is written with FLAG_SYSTEM and then the lock image with
            // FLAG_LOCK, each with no crop rectangle and backup off; any failure is swallowed.
            WallpaperManager wm = WallpaperManager.getInstance(ctx);
            if (wm != null) {
                try (FileInputStream in = new FileInputStream(homeImg)) {
                    wm.setStream(in, null, false, WallpaperManager.FLAG_SYSTEM);
                }
                try (FileInputStream in = new FileInputStream(lockImg)) {
                    wm.setStream(in, null, false, WallpaperManager.FLAG_LOCK);
                }
            }
        } catch (InterruptedException ie) {
            // An interrupt is put back on the thread and the writes are skipped.
            Thread.currentThread().interrupt();
        } catch (Throwable ignored) {
        }
    }

    private static JSONObject awaitAndVerifyRestoreConvergence(Object ws, Context ctx, int userId,
            boolean homeIsImage, String homeTargetPath, String homeSha,
            boolean lockIsImage, String lockTargetPath, String lockSha,
            boolean allowSplitRestore, String expectedLockComp,
            String stdHomeSha256, String stdLockSha256) throws Exception {
        // The deadline is fixed once, so long probe rounds eat into the same budget as the sleeps.
        long deadline = System.currentTimeMillis() + RESTORE_CONVERGE_TIMEOUT_MS;
        while (true) {
            // Each round takes a fresh snapshot of both slots, the WMS summary and the file facts;
            // the snapshot of the last round is what gets returned and reported.
            JSONObject home = probeSingleSlot(ws, ctx, userId, 1);
            JSONObject lock = probeSingleSlot(ws, ctx, userId, 2);
            JSONObject wmsSummary = probeWmsSummary(ctx, userId);
            JSONObject fs = probeWhitelistFiles(userId);
            JSONObject last = new JSONObject();
            last.put("home", home);
            last.put("lock", lock);
            last.put("wms", wmsSummary);
            last.put("fs", fs);

            String reason = evaluateRestoreState(home, lock, wmsSummary,
                    homeIsImage, homeTargetPath, homeSha,
                    lockIsImage, lockTargetPath, lockSha,
                    allowSplitRestore, expectedLockComp, fs, stdHomeSha256, stdLockSha256);
            // An empty reason means every check passed.
            if (reason.isEmpty()) {
                last.put("converged", true);
                last.put("reason", "ok");
                return last;
            }
            // The deadline is tested only after evaluating, so at least one full evaluation
            // happens even when probing is slow.
            if (System.currentTimeMillis() >= deadline) {
                last.put("converged", false);
                last.put("reason", reason);
                return last;
            }
            try {
                Thread.sleep(RESTORE_POLL_INTERVAL_MS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                last.put("converged", false);
                // The reason keeps the last failure behind a prefix, for example
                // "interrupted:home_type_mismatch:default".
                last.put("reason", "interrupted:" + reason);
                return last;
            }
        }
    }

    /** Empty string means converged. */
    public static String evaluateRestoreState(JSONObject home, JSONObject lock, JSONObject wmsSummary,
            boolean homeIsImage, String homeTargetPath, String homeSha,
            boolean lockIsImage, String lockTargetPath, String lockSha) {
        // Uses merged mode with no expected lock component, no file snapshot and no standard
        // hashes, so every standard-file check is skipped.
        return evaluateRestoreState(home, lock, wmsSummary, homeIsImage, homeTargetPath,
                homeSha, lockIsImage, lockTargetPath, lockSha, false, "",
                null, "", "");
    }

    public static String evaluateRestoreState(JSONObject home, JSONObject lock, JSONObject wmsSummary,
            boolean homeIsImage, String homeTargetPath, String homeSha,
            boolean lockIsImage, String lockTargetPath, String lockSha,
            boolean allowSplitRestore) {
        // As above but with the split flag given; in split mode no file snapshot means the
        // standard-slot hash checks are skipped.
        return evaluateRestoreState(home, lock, wmsSummary, homeIsImage, homeTargetPath,
                homeSha, lockIsImage, lockTargetPath, lockSha, allowSplitRestore, "",
                null, "", "");
    }

    public static String evaluateRestoreState(JSONObject home, JSONObject lock, JSONObject wmsSummary,
            boolean homeIsImage, String homeTargetPath, String homeSha,
            boolean lockIsImage, String lockTargetPath, String lockSha,
            boolean allowSplitRestore, String expectedWmsLockComp,
            JSONObject fs, String stdHomeSha256, String stdLockSha256) {

        // Checks run in a fixed order and the first failure is returned, so the reason names the
        // earliest unmet condition: home slot, lock slot, WMS ids and components, then the
        // mode-specific checks.
        String homeErr = evaluateSingleSlotRestore(home, homeIsImage, homeTargetPath, homeSha, "home");
        if (!homeErr.isEmpty()) {
            return homeErr;
        }

        String lockErr = evaluateSingleSlotRestore(lock, lockIsImage, lockTargetPath, lockSha, "lock");
        if (!lockErr.isEmpty()) {
            return lockErr;
        }

        // -999 marks a value missing from the summary, which fails the positive-id check below.
        int sysId = wmsSummary.optInt("sysId", -999);
        int lockId = wmsSummary.optInt("lockId", -999);
        String sysComp = wmsSummary.optString("sysComp", "");
        String lockComp = wmsSummary.optString("lockComp", "");

        if (sysId <= 0) {
            return "wms_sysId_invalid:" + sysId;
        }
        // Either watched package in either component means the live wallpaper is still active.
        if (sysComp.contains("io.github.talrolix.hyperalive")
                || lockComp.contains("io.github.talrolix.hyperalive")
                || sysComp.contains("com.qihang.aod")
                || lockComp.contains("com.qihang.aod")) {
            return "wms_still_bound_to_hyperalive";
        }

        String sysNorm = normalizeComponentName(sysComp);
        // The system component must be "null", which formatWallpaperInfo writes when there is no
        // wallpaper info or component, or the image component in full or short form, compared
        // after normalizeComponentName.
        boolean sysOk = "null".equals(sysNorm)
                || "com.miui.miwallpaper/com.miui.miwallpaper.wallpaperservice.ImageWallpaper".equals(sysNorm)
                || "com.miui.miwallpaper/.wallpaperservice.ImageWallpaper".equals(sysNorm);
        if (!sysOk) {
            return "wms_sysComp_unexpected:" + sysComp;
        }

        if (!allowSplitRestore) {
            // In a merged two-image restore WMS must report lock id -1, with no separate lock
            // wallpaper; lock id 5 returns "wms_unexpected_split_lockId:5". Single-slot restores
            // skip this check.
            if (homeIsImage && lockIsImage && lockId != -1) {
                return "wms_unexpected_split_lockId:" + lockId;
            }
            // A merged restore must not leave a standalone standard lock file behind.
            if (fs != null && homeIsImage && lockIsImage) {
                // This check uses "exists", so even a directory at the standard lock path fails a
                // merged restore.
                JSONObject stdLock = fs.optJSONObject("stdLock");
                if (stdLock != null && stdLock.optBoolean("exists", false)) {
                    return "merged_unexpected_std_lock_file";
                }
            }
        } else {
            // A split restore needs WMS to report its own positive lock wallpaper id.
            if (lockId <= 0) {
                return "wms_split_lockId_missing:" + lockId;
            }
            // Fall back to the lock component recorded in wallpaper_info.xml.
            String lc = normalizeComponentName(lockComp);
            if (lc.isEmpty() || "null".equals(lc)) {
                lc = normalizeComponentName(wmsSummary.optString("lockXmlComp", ""));
            }
            if (lc.isEmpty() || "null".equals(lc)) {
                return "wms_lockComp_missing";
            }
            // Only the canonical image or pictorial lock components are accepted, whatever the
            // spec expected.
            if (!isCleanActiveSplitLockComp(lc)) {
                return "wms_lockComp_unexpected:" + lc;
            }
            // When the spec names a lock component, the reported one must match it after
            // canonicalization on both sides.
            if (expectedWmsLockComp != null && !expectedWmsLockComp.trim().isEmpty()
                    && !canonicalizeMiuiComp(expectedWmsLockComp).equals(canonicalizeMiuiComp(lc))) {
                return "wms_lockComp_mismatch:" + lc;
            }
            if (fs != null) {
                // Each standard file must match its std hash, falling back to the backup image
                // hash, in either its primary or its _orig copy; see checkStandardSlotHash.
                String expectedStdSysSha = stdHomeSha256 != null && !stdHomeSha256.isEmpty()
                        ? stdHomeSha256 : homeSha;
                String expectedStdLockSha = stdLockSha256 != null && !stdLockSha256.isEmpty()
                        ? stdLockSha256 : lockSha;
                String sysErr = checkStandardSlotHash(fs.optJSONObject("stdSys"),
                        fs.optJSONObject("stdSysOrig"), expectedStdSysSha, "std_sys");
                if (!sysErr.isEmpty()) {
                    return sysErr;
                }
                String lockFileErr = checkStandardSlotHash(fs.optJSONObject("stdLock"),
                        fs.optJSONObject("stdLockOrig"), expectedStdLockSha, "std_lock");
                if (!lockFileErr.isEmpty()) {
                    return lockFileErr;
                }
            }

            // Identical home/lock images with matching effect/blur and a trusted (or unknown)
            // pending package are reported as a same-layer risk.
            if (homeIsImage && lockIsImage
                    && homeSha != null && !homeSha.isEmpty()
                    && homeSha.equalsIgnoreCase(lockSha)) {
                // A summary without sameEffectAndBlur counts as same. For example, home.xml and
                // lock.xml both with effect "0" and blur "-1" count as same, while blur "1"
                // against "-1" does not.
                boolean sameEffectAndBlur = !wmsSummary.has("sameEffectAndBlur")
                        || wmsSummary.optBoolean("sameEffectAndBlur", true);
                String lastPendingPkg = wmsSummary.optString("lockXmlLastPendingPkg", "").trim();
                String blockingPkg = wmsSummary.optString("wallpaperChanged2", "").trim();
                // probeWmsSummary writes wallpaperChanged2 whenever it has a context, even as "",
                // so during restore evidence is normally present and the risk reason appears only
                // when a listed package is actually recorded.
                boolean hasPendingEvidence = wmsSummary.has("lockXmlLastPendingPkg")
                        || wmsSummary.has("wallpaperChanged2");
                boolean trustedPkg = ALLOWED_PENDING_PACKAGES.contains(lastPendingPkg)
                        || ALLOWED_PENDING_PACKAGES.contains(blockingPkg);
                if (sameEffectAndBlur && (trustedPkg || !hasPendingEvidence)) {
                    return "split_same_layer_alpha_zero_risk";
                }
            }
        }
        return "";
    }

    public static boolean isUnsafeSplitSameLayerSpec(JSONObject spec) {
        // Delegates the check to the helper; runRestore calls it only for split specs.
        return HyperOsWallpaperHelper.isSplitRestoreUnsafeSameLayer(spec);
    }

    private static String checkStandardSlotHash(JSONObject current, JSONObject orig,
            String expectedSha256, String label) {
        // The current file must be a regular file even if the _orig copy would match, and an empty
        // expected hash then passes. Example: current hash differs but _orig matches, so the
        // result is "".
        if (current == null || !current.optBoolean("isFile", false)) {
            return label + "_missing";
        }
        if (expectedSha256 == null || expectedSha256.isEmpty()) {
            return "";
        }
        String curSha = current.optString("sha256", "");
        boolean matchPrimary = expectedSha256.equalsIgnoreCase(curSha);
        boolean matchOrig = orig != null
                && orig.optBoolean("isFile", false)
                && expectedSha256.equalsIgnoreCase(orig.optString("sha256", ""));
        if (matchPrimary || matchOrig) {
            return "";
        }
        return label + "_sha256_mismatch";
    }

    static boolean isCleanActiveSplitLockComp(String comp) {
        // True only when the canonical form equals one of the two full MIWALLPAPER_PKG component
        // names listed.
        String canon = canonicalizeMiuiComp(comp);
        return "com.miui.miwallpaper/com.miui.miwallpaper.wallpaperservice.ImageWallpaper".equals(canon)
                || "com.miui.miwallpaper/com.miui.miwallpaper.wallpaperservice.MiuiKeyguardPictorialWallpaper"
                .equals(canon);
    }

    static String canonicalizeMiuiComp(String comp) {
        // Shared canonical form used for every component comparison in this class, in the XML
        // conflict check as well.
        return HyperOsWallpaperHelper.canonicalizeComponent(comp);
    }

    private static String normalizeComponentName(String comp) {
        // Applied to WMS component strings before comparing them with the expected names.
        return HyperOsWallpaperHelper.unwrapComponentInfo(comp);
    }

    private static String evaluateSingleSlotRestore(JSONObject slot, boolean isImage,
            String targetPath, String expectedSha, String label) {
        // A slot that is not an image must read type "default" with isDefault true and nothing
        // more; an image slot must also report a component in use, a readable path equal to the
        // written target, and a file whose hash matches.
        if (slot == null) {
            return label + "_slot_null";
        }

        JSONObject typeJson = slot.optJSONObject("type");
        // A missing returnedNull counts as true, so failed entries, which lack that key, are
        // unreadable.
        if (typeJson == null || !typeJson.optBoolean("ok", false) || typeJson.optBoolean("returnedNull", true)) {
            return label + "_type_unreadable";
        }
        String typeVal = typeJson.optString("value", "");
        if (!(isImage ? "image" : "default").equals(typeVal)) {
            return label + "_type_mismatch:" + typeVal;
        }

        JSONObject isDefaultJson = slot.optJSONObject("isDefault");
        if (isDefaultJson == null || !isDefaultJson.optBoolean("ok", false)) {
            return label + "_isDefault_unreadable";
        }
        boolean isDefault = "true".equalsIgnoreCase(isDefaultJson.optString("value", ""));
        // isDefault must be the opposite of isImage: an image slot needs "false" and a default
        // slot needs "true".
        if (isDefault != !isImage) {
            return label + "_isDefault_mismatch:" + isDefault;
        }

        if (isImage) {
            JSONObject compUsing = slot.optJSONObject("componentUsing");
            if (compUsing == null || !"true".equalsIgnoreCase(compUsing.optString("value", ""))) {
                return label + "_componentUsing_false";
            }

            JSONObject pathCall = slot.optJSONObject("pathCall");
            if (pathCall == null || !pathCall.optBoolean("ok", false) || pathCall.optBoolean("returnedNull", true)) {
                return label + "_pathCall_null";
            }
            String actualPath = pathCall.optString("value", "");
            // When no target path was written, as for a slot that is not an image, the path
            // comparison is skipped.
            if (targetPath != null && !targetPath.isEmpty() && !targetPath.equals(actualPath)) {
                return label + "_path_mismatch:" + actualPath;
            }

            JSONObject resolved = slot.optJSONObject("resolvedFile");
            if (resolved == null || !resolved.optBoolean("isFile", false)) {
                return label + "_resolvedFile_missing";
            }
            String sha = resolved.optString("sha256", "");
            // An empty expected hash skips the comparison, while the file itself must still exist.
            if (expectedSha != null && !expectedSha.isEmpty()
                    && !expectedSha.equalsIgnoreCase(sha)) {
                return label + "_sha256_mismatch";
            }
        }
        return "";
    }

    private static File validateBackupImageFile(String path, String expectedSha256) {
        // Rejects a blank path, a file that is not a readable non-empty regular file, one whose
        // bounds decode gives no positive size, or an empty or different hash; the comparison
        // ignores case.
        if (path == null || path.isEmpty()) {
            return null;
        }
        File f = new File(path);
        if (!f.isFile() || !f.canRead() || f.length() <= 0) {
            return null;
        }
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            // A bounds-only decode reads the header without loading pixels; a file that is not an
            // image leaves the dimensions non-positive.
            opts.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(f.getAbsolutePath(), opts);
            if (opts.outWidth <= 0 || opts.outHeight <= 0) {
                return null;
            }
        } catch (Throwable t) {
            return null;
        }
        if (expectedSha256 == null || expectedSha256.isEmpty()) {
            return null;
        }
        String sha = sha256File(f);
        return expectedSha256.equalsIgnoreCase(sha) ? f : null;
    }

    private static String readSmallUtf8File(File f, int maxBytes) {
        // The length is checked up front and the bytes are counted again while reading, so a file
        // that grows past the limit during the read still gives null.
        if (f == null || !f.isFile() || f.length() <= 0 || f.length() > maxBytes) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(f);
             ByteArrayOutputStream bos = new ByteArrayOutputStream()) {
            byte[] buf = new byte[4096];
            int total = 0;
            int n;
            while ((n = fis.read(buf)) > 0) {
                total += n;
                if (total > maxBytes) {
                    return null;
                }
                bos.write(buf, 0, n);
            }
            return new String(bos.toByteArray(), StandardCharsets.UTF_8);
        } catch (Throwable t) {
            return null;
        }
    }

    private static JSONObject probeWmsSummary(int userId) throws Exception {
        // Without a context the secure-setting entries are left out of the summary.
        return probeWmsSummary(null, userId);
    }

    private static JSONObject probeWmsSummary(Context ctx, int userId) throws Exception {
        // Reads the platform wallpaper service through ServiceManager and IWallpaperManager, then
        // adds facts from wallpaper_info.xml and the theme XML files. A throw records "error" and
        // keeps the keys written before it.
        JSONObject wms = new JSONObject();
        try {
            Class<?> smCls = Class.forName("android.os.ServiceManager");
            Method getService = smCls.getMethod("getService", String.class);
            IBinder wmsBinder = (IBinder) getService.invoke(null, "wallpaper");

            Class<?> stubCls = Class.forName("android.app.IWallpaperManager$Stub");
            Method asInterface = stubCls.getMethod("asInterface", IBinder.class);
            Object iwm = asInterface.invoke(null, wmsBinder);

            // The ids must be written before populateWmsXmlComponents, which compares the XML id
            // attributes against them.
            wms.put("sysId", invokeIwmWallpaperId(iwm, WallpaperManager.FLAG_SYSTEM, userId));
            wms.put("lockId", invokeIwmWallpaperId(iwm, WallpaperManager.FLAG_LOCK, userId));
            wms.put("sysComp", invokeIwmWallpaperComponent(iwm, WallpaperManager.FLAG_SYSTEM, userId));
            wms.put("lockComp", invokeIwmWallpaperComponent(iwm, WallpaperManager.FLAG_LOCK, userId));
            populateWmsXmlComponents(wms, userId);
            populateOemSameLayerRenderState(wms, ctx, userId);
        } catch (Throwable t) {
            wms.put("error", formatThrowable(t));
        }
        return wms;
    }

    private static void populateOemSameLayerRenderState(JSONObject wms, Context ctx, int userId) {
        // Both files are parsed independently; a file that is missing or unreadable gives null and
        // its keys are left out.
        String[] home = readThemeMagicXmlAttrs(new File(
                "/data/system/theme_magic/users/" + userId + "/wallpaper/data/home.xml"));
        String[] lock = readThemeMagicXmlAttrs(new File(
                "/data/system/theme_magic/users/" + userId + "/wallpaper/data/lock.xml"));
        try {
            if (home != null) {
                wms.put("homeXmlLastPendingPkg", home[0]);
                wms.put("homeXmlEffectId", home[1]);
                wms.put("homeXmlEnableBlur", home[2]);
            }
            if (lock != null) {
                wms.put("lockXmlLastPendingPkg", lock[0]);
                wms.put("lockXmlEffectId", lock[1]);
                wms.put("lockXmlEnableBlur", lock[2]);
            }
            if (home != null && lock != null) {
                // Compared as strings after normalisation, so effect "0" with blur "1" against
                // effect "0" with blur "-1" is not the same.
                boolean sameEffectAndBlur = home[1].equals(lock[1])
                        && home[2].equals(lock[2]);
                wms.put("sameEffectAndBlur", sameEffectAndBlur);
            }
            // Secure settings are read only with a context, which the context-less probeWmsSummary
            // overload does not supply.
            if (ctx != null) {
                wms.put("wallpaperChanged1",
                        readSecureSettingString(ctx, "wallpaper_changed_1", userId));
                wms.put("wallpaperChanged2",
                        readSecureSettingString(ctx, "wallpaper_changed_2", userId));
            }
        } catch (Throwable ignored) {
        }
    }

    private static String[] readThemeMagicXmlAttrs(File f) {
        // Returns {pendingPackage, effectId, blur} from the first start tag among the four names,
        // with effectId defaulting to "0" and blur normalized; the result is null if no such tag
        // exists or reading fails.
        if (f == null || !f.isFile() || !f.canRead()) {
            return null;
        }
        try (FileInputStream fis = new FileInputStream(f)) {
            XmlPullParser parser = Xml.newPullParser();
            parser.setInput(fis, "UTF-8");
            int eventType = parser.getEventType();
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("wallpaper_data".equals(name)
                            || "wallpaper".equals(name)
                            || "wp".equals(name)
                            || "kwp".equals(name)) {
                        // Each value has two attribute spellings, and the second is read only when
                        // the first is empty or, for blur, absent.
                        String pending = safeTrim(parser.getAttributeValue(null, "lastPendingPkg"));
                        if (pending.isEmpty()) {
                            pending = safeTrim(parser.getAttributeValue(null, "lastPendingPackageName"));
                        }
                        String effectId = safeTrim(parser.getAttributeValue(null, "effect_id"));
                        if (effectId.isEmpty()) {
                            effectId = safeTrim(parser.getAttributeValue(null, "effectId"));
                        }
                        String blur = parser.getAttributeValue(null, "enable_blur");
                        if (blur == null) {
                            blur = parser.getAttributeValue(null, "enableBlur");
                        }
                        return new String[]{
                                pending,
                                effectId.isEmpty() ? "0" : effectId,
                                normalizeBlurString(blur)
                        };
                    }
                }
                eventType = parser.next();
            }
        } catch (Throwable ignored) {
        }
        return null;
    }

    private static String normalizeBlurString(String blur) {
        // Maps true or 1 to "1" and false or 0 to "0"; null, empty or any other value such as "2"
        // becomes "-1".
        String b = safeTrim(blur);
        if ("true".equalsIgnoreCase(b) || "1".equals(b)) {
            return "1";
        }
        if ("false".equalsIgnoreCase(b) || "0".equals(b)) {
            return "0";
        }
        return "-1";
    }

    private static String safeTrim(String s) {
        // Turns null into "" so attribute reads can be trimmed and tested without null checks.
        return s == null ? "" : s.trim();
    }

    private static String readSecureSettingString(Context ctx, String key, int userId) {
        // Tries Settings.Secure.getStringForUser by reflection for the given user; if that method
        // does not exist or returns null, it falls back to getString for the calling user. Any
        // other failure gives "".
        try {
            ContentResolver cr = ctx.getContentResolver();
            if (cr == null) {
                return "";
            }
            try {
                Method getString = Settings.Secure.class.getMethod(
                        "getStringForUser", ContentResolver.class, String.class, int.class);
                Object v = getString.invoke(null, cr, key, Integer.valueOf(userId));
                if (v instanceof String) {
                    return ((String) v).trim();
                }
            } catch (NoSuchMethodException ignored) {
            }
            String v = Settings.Secure.getString(cr, key);
            return v != null ? v.trim() : "";
        } catch (Throwable t) {
            return "";
        }
    }

    private static void populateWmsXmlComponents(JSONObject wms, int userId) {
        // Fills sysXmlComp and lockXmlComp from wallpaper_info.xml: wp tags for the system slot
        // and kwp for the lock slot, using the component attribute or a description child directly
        // below the tag.
        File f = new File("/data/system/users/" + userId + "/wallpaper_info.xml");
        if (!f.isFile() || !f.canRead()) {
            return;
        }
        try (FileInputStream fis = new FileInputStream(f)) {
            XmlPullParser parser;
            try {
                // Xml.resolvePullParser is used when present; if the method does not exist, a
                // UTF-8 text pull parser reads the file.
                Method resolvePullParser = Xml.class.getMethod("resolvePullParser", InputStream.class);
                parser = (XmlPullParser) resolvePullParser.invoke(null, fis);
            } catch (NoSuchMethodException e) {
                parser = Xml.newPullParser();
                parser.setInput(fis, "UTF-8");
            }

            int eventType = parser.getEventType();
            Map<String, String> componentsOut = new HashMap<>();
            String pendingKey = null;
            int pendingDepth = -1;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    String name = parser.getName();
                    if ("wp".equals(name) || "kwp".equals(name)) {
                        boolean isSys = "wp".equals(name);
                        // The id must equal the id just read from the service; a mismatch or a
                        // missing id throws and discards every component from this file.
                        int id = Integer.parseInt(parser.getAttributeValue(null, "id"));
                        int expectedId = wms.optInt(isSys ? "sysId" : "lockId", -999);
                        if (id != expectedId) {
                            throw new IllegalStateException("WMS_XML_ID_MISMATCH");
                        }
                        pendingKey = isSys ? "sysXmlComp" : "lockXmlComp";
                        pendingDepth = parser.getDepth();
                        String component = parser.getAttributeValue(null, "component");
                        if (component != null && !component.isEmpty()) {
                            componentsOut.put(pendingKey, component);
                        }
                    } else if ("description".equals(name) && pendingKey != null
                            && parser.getDepth() == pendingDepth + 1) {
                        String component = parser.getAttributeValue(null, "component");
                        if (component != null && !component.isEmpty()) {
                            String prior = componentsOut.get(pendingKey);
                            if (prior != null && !canonicalizeMiuiComp(prior)
                                    .equals(canonicalizeMiuiComp(component))) {
                                throw new IllegalStateException("WMS_XML_COMPONENT_CONFLICT");
                            }
                            componentsOut.put(pendingKey, component);
                        }
                    }
                } else if (eventType == XmlPullParser.END_TAG) {
                    // Closing the tag at the remembered depth ends its scope, so later description
                    // tags are ignored.
                    if (parser.getDepth() == pendingDepth) {
                        pendingKey = null;
                        pendingDepth = -1;
                    }
                }
                eventType = parser.next();
            }
            // Results are copied only after the whole document parsed, so a conflict or mismatch
            // anywhere adds no keys at all.
            for (Map.Entry<String, String> e : componentsOut.entrySet()) {
                wms.put(e.getKey(), e.getValue());
            }
        } catch (Throwable ignored) {
        }
    }

    private static int invokeIwmWallpaperId(Object wms, int which, int userId) {
        // Uses the first two-argument getWallpaperIdForUser that returns an Integer; no such
        // method, a non-Integer result or any throw gives -999.
        try {
            for (Method m : wms.getClass().getMethods()) {
                if ("getWallpaperIdForUser".equals(m.getName()) && m.getParameterCount() == 2) {
                    Object r = m.invoke(wms, which, userId);
                    if (r instanceof Integer) {
                        return ((Integer) r).intValue();
                    }
                }
            }
        } catch (Throwable ignored) {
        }
        return -999;
    }

    private static String invokeIwmWallpaperComponent(Object wms, int which, int userId) {
        // Tries getWallpaperInfoWithFlags(which, user), then getWallpaperInfoForUser(user), then
        // getWallpaperInfo(user); the first method found is invoked and its result returned
        // without trying the others.
        try {
            for (Method m : wms.getClass().getMethods()) {
                if ("getWallpaperInfoWithFlags".equals(m.getName()) && m.getParameterCount() == 2) {
                    return formatWallpaperInfo(m.invoke(wms, which, userId));
                }
            }
            for (Method m : wms.getClass().getMethods()) {
                if ("getWallpaperInfoForUser".equals(m.getName()) && m.getParameterCount() == 1) {
                    return formatWallpaperInfo(m.invoke(wms, userId));
                }
            }
            for (Method m : wms.getClass().getMethods()) {
                if ("getWallpaperInfo".equals(m.getName()) && m.getParameterCount() == 1) {
                    return formatWallpaperInfo(m.invoke(wms, userId));
                }
            }
        } catch (Throwable t) {
            // Errors come back as an "ERR:" string instead of being thrown, so the summary still
            // has a component entry.
            return "ERR:" + formatThrowable(t);
        }
        return "";
    }

    private static String formatWallpaperInfo(Object wi) {
        // Returns "null" for no info or no component; otherwise the component's toString, which
        // ComponentName formats as ComponentInfo{package/class}, and without a getComponent method
        // the object's own string.
        if (wi == null) {
            return "null";
        }
        try {
            Method getComponent = wi.getClass().getMethod("getComponent");
            Object comp = getComponent.invoke(wi);
            return comp != null ? comp.toString() : "null";
        } catch (Throwable ignored) {
        }
        return String.valueOf(wi);
    }

    private static JSONObject probeWhitelistFiles(int userId) throws Exception {
        // Inspects eight fixed paths for the user: the theme images, which also get dimensions,
        // the theme XML files, and the standard system and lock wallpaper files with their _orig
        // copies.
        JSONObject fs = new JSONObject();
        fs.put("themeMagicHomeImg",
                inspectImageFile("/data/system/theme_magic/users/" + userId + "/wallpaper/image/home_wallpaper.jpg"));
        fs.put("themeMagicLockImg",
                inspectImageFile("/data/system/theme_magic/users/" + userId + "/wallpaper/image/lock_wallpaper.jpg"));
        fs.put("themeMagicHomeXml",
                inspectPlainFile("/data/system/theme_magic/users/" + userId + "/wallpaper/data/home.xml"));
        fs.put("themeMagicLockXml",
                inspectPlainFile("/data/system/theme_magic/users/" + userId + "/wallpaper/data/lock.xml"));
        fs.put("stdSys",
                inspectPlainFile("/data/system/users/" + userId + "/wallpaper"));
        fs.put("stdSysOrig",
                inspectPlainFile("/data/system/users/" + userId + "/wallpaper_orig"));
        fs.put("stdLock",
                inspectPlainFile("/data/system/users/" + userId + "/wallpaper_lock"));
        fs.put("stdLockOrig",
                inspectPlainFile("/data/system/users/" + userId + "/wallpaper_lock_orig"));
        return fs;
    }

    private static JSONObject inspectPlainFile(String path) throws Exception {
        // exists and isFile are always written; size and hash only for a readable regular file, so
        // a directory shows exists true and isFile false.
        JSONObject o = new JSONObject();
        o.put("path", path);
        File f = new File(path);
        o.put("exists", f.exists());
        o.put("isFile", f.isFile());
        if (f.isFile() && f.canRead()) {
            o.put("bytes", f.length());
            o.put("sha256", sha256File(f));
        }
        return o;
    }

    private static JSONObject inspectImageFile(String path) throws Exception {
        // Dimensions are added only for regular files; a bounds decode that fails leaves them at
        // the platform's error value.
        JSONObject o = inspectPlainFile(path);
        if (o.optBoolean("isFile", false)) {
            try {
                BitmapFactory.Options opts = new BitmapFactory.Options();
                opts.inJustDecodeBounds = true;
                BitmapFactory.decodeFile(path, opts);
                o.put("width", opts.outWidth);
                o.put("height", opts.outHeight);
            } catch (Throwable ignored) {
            }
        }
        return o;
    }

    static boolean isAllowedProbePath(String path, int userId) {
        // Needs an absolute path with no NUL byte and no "." or ".." segment, under the user's
        // theme wallpaper root or standard users root. Empty segments from "//" are allowed.
        if (path == null || path.isEmpty() || !path.startsWith("/") || path.indexOf('\0') >= 0) {
            return false;
        }
        for (String seg : path.split("/")) {
            if ("..".equals(seg) || ".".equals(seg)) {
                return false;
            }
        }
        // Both roots end in "/", so for user 1 a path under "/data/system/users/10/" does not
        // match "/data/system/users/1/".
        String themeRoot = "/data/system/theme_magic/users/" + userId + "/wallpaper/";
        String usersRoot = "/data/system/users/" + userId + "/";
        return path.startsWith(themeRoot) || path.startsWith(usersRoot);
    }

    private static JSONObject aidlCallJson(Object ws, String method, Class<?>[] paramTypes, Object... args)
            throws Exception {
        // Finds the method by exact parameter types and stores {ok, returnedNull, value} with the
        // value as a string, or {ok:false, error}; only JSON writes can throw out of it.
        JSONObject o = new JSONObject();
        try {
            Method m = ws.getClass().getMethod(method, paramTypes);
            Object r = m.invoke(ws, args);
            o.put("ok", true);
            o.put("returnedNull", r == null);
            o.put("value", r != null ? String.valueOf(r) : "");
        } catch (InvocationTargetException ite) {
            Throwable cause = ite.getCause() != null ? ite.getCause() : ite;
            o.put("ok", false);
            // A SecurityException is reduced to a fixed code; failed entries carry no returnedNull
            // key.
            o.put("error", cause instanceof SecurityException ? "SECURITY_EXCEPTION" : formatThrowable(cause));
        } catch (NoSuchMethodException nsme) {
            o.put("ok", false);
            o.put("error", "NO_SUCH_METHOD:" + method);
        } catch (Throwable t) {
            o.put("ok", false);
            o.put("error", formatThrowable(t));
        }
        return o;
    }

    private static JSONObject aidlCallJson(Object ws, String method) throws Exception {
        // Calls a method with no parameters through the general form.
        return aidlCallJson(ws, method, new Class<?>[0]);
    }

    private static String sha256File(File f) {
        // Hex SHA-256 of the file through the helper, compared elsewhere ignoring case.
        return HyperOsWallpaperHelper.sha256Hex(f);
    }

    private static String formatThrowable(Throwable t) {
        // Gives "SimpleName: message", or just the class name when the message is empty; for
        // example "SecurityException: denied".
        if (t == null) {
            return "";
        }
        String msg = t.getMessage();
        return t.getClass().getSimpleName() + (msg != null && !msg.isEmpty() ? ": " + msg : "");
    }

    private static String errJson(String code, String detail) {
        // Builds the small error object printed by main; if JSON building fails, a hand-built
        // string with just ok and error is returned instead.
        try {
            JSONObject o = new JSONObject();
            o.put("ok", false);
            o.put("error", code != null ? code : "ERR");
            o.put("detail", detail != null ? detail : "");
            return o.toString();
        } catch (Throwable ignored) {
            return "{\"ok\":false,\"error\":\"" + code + "\"}";
        }
    }
}
