/*
 * Shared helpers for the hook code: logging, reflective hooking and field access, SystemProperties
 * access, and a check for target packages. log writes to logcat and then to the Xposed log.
 * Messages sent to Xposed are folded onto one line and cut to a fixed maximum length. The Xposed
 * channel is turned off for the rest of the process once XposedBridge raises a LinkageError. A
 * per-thread flag drops any Xposed log write that starts while another is still under way on the
 * same thread.
 */
package io.github.talrolix.hyperalive.hook;

import android.util.Log;

import de.robv.android.xposed.XC_MethodHook;
import de.robv.android.xposed.XposedBridge;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * 通用工具：日志、反射 Hook、状态存取、特征字符串常量。
 */
public final class HookUtils {

    public static final String TAG = "QihangLSP";

    /** 本模块的包名。 */
    public static final String PKG_SELF = "io.github.talrolix.hyperalive";
    public static final String PKG_ALIVE = "com.flyme.alivewallpaper";

    /** ambient 权限字符串。 */
    public static final String PERM_AMBIENT = "android.permission.AMBIENT_WALLPAPER";

    /** 写入 XposedBridge 的单行最大长度，超出部分截断。 */
    private static final int MAX_XPOSED_LOG_CHARS = 1024;
    /** 防止同一线程内日志递归写入。 */
    private static final ThreadLocal<Boolean> sInXposedLog = new ThreadLocal<Boolean>() {
        @Override
        protected Boolean initialValue() {
            return Boolean.FALSE;
        }
    };
    /**
     * 一旦 XposedBridge 调用抛出 LinkageError 即置位，之后的 XposedBridge 日志全部跳过。
     */
    private static volatile boolean sXposedBridgeMissing = false;

    /**
     * 写入 logcat 与 Xposed 日志。
     */
    public static void log(String msg) {
        // A null message is dropped entirely, and logcat gets the text without the tag prefix.
        if (msg == null) return;
        Log.i(TAG, msg);
        logToXposedBridge(TAG + ": " + msg, null);
    }

    /**
     * Logged at error level. A null message still sends the tag and the throwable to Xposed.
     */
    public static void log(String msg, Throwable t) {
        Log.e(TAG, msg, t);
        logToXposedBridge(msg != null ? TAG + ": " + msg : TAG, t);
    }

    /**
     * 仅写入 XposedBridge 日志（不写 logcat）。
     */
    public static void logXposedOnly(String msg) {
        if (msg == null || msg.isEmpty()) return;
        logToXposedBridge(TAG + ": " + msg, null);
    }

    /**
     * 将消息压成单行并截断后写入 XposedBridge；LinkageError 会永久关闭该通道，其余异常忽略。
     */
    static void logToXposedBridge(String msg, Throwable t) {
        // The per-thread flag means a write that leads back into logging on the same thread is
        // dropped instead of recursing. The finally block clears the flag even when the write
        // fails.
        if (sXposedBridgeMissing) return;
        if (Boolean.TRUE.equals(sInXposedLog.get())) return;
        sInXposedLog.set(Boolean.TRUE);
        try {
            String safe = msg;
            if (safe != null) {
                safe = safe.replace('\r', ' ').replace('\n', ' ').trim();
                // Long messages keep their first 1021 characters and gain "...". For example, a
                // 1500-character message becomes exactly 1024 characters.
                if (safe.length() > MAX_XPOSED_LOG_CHARS) {
                    safe = safe.substring(0, MAX_XPOSED_LOG_CHARS - 3) + "...";
                }
            }
            XposedLogSink.write(safe, t);
        } catch (LinkageError e) {
            sXposedBridgeMissing = true;
        } catch (Throwable ignored) {
        } finally {
            sInXposedLog.set(Boolean.FALSE);
        }
    }

    /**
     * All references to XposedBridge sit in this nested class, so if the bridge is missing the
     * LinkageError shows up at this call and is caught by logToXposedBridge.
     */
    private static final class XposedLogSink {
        static void write(String msg, Throwable t) {
            if (msg != null && !msg.isEmpty()) {
                XposedBridge.log(msg);
            }
            if (t != null) {
                XposedBridge.log(t);
            }
        }
    }

    private HookUtils() {
    }

    // ---------------------------------------------------------------------
    // 反射 Hook 助手。
    // ---------------------------------------------------------------------

    public static Class<?> findClass(String name, ClassLoader cl) {
        try {
            // initialize=false：避免触发目标类静态初始化。
            return cl == null || name == null ? null : Class.forName(name, false, cl);
        } catch (Throwable ignored) {
            return null;
        }
    }

    /**
     * 按类名查找类并 Hook 其所有同名方法；类不存在时返回 0。
     */
    public static int hookAll(ClassLoader cl, String className, String name, XC_MethodHook cb) {
        Class<?> cls = findClass(className, cl);
        if (cls == null) return 0;
        return hookAllMethods(cls, name, cb);
    }

    /**
     * Hook 同名多 overload 的所有方法（任意返回类型）。
     * 例如 hookAllMethods(cls, "hide", cb) 会命中 hide() 和 hide(long)。
     */
    public static int hookAllMethods(Class<?> cls, String name, XC_MethodHook cb) {
        // Only methods declared on cls itself are hooked; inherited ones are not. A failed hook is
        // logged and does not stop the others, and the return value counts only the successes.
        if (cls == null || name == null || cb == null) return 0;
        int n = 0;
        for (Method m : cls.getDeclaredMethods()) {
            if (!m.getName().equals(name)) continue;
            try {
                m.setAccessible(true);
                XposedBridge.hookMethod(m, cb);
                n++;
            } catch (Throwable t) {
                log("Hook 方法 " + cls.getName() + "." + name + " 失败: " + t);
            }
        }
        return n;
    }

    /**
     * 精确按参数列表 Hook 一个方法。
     */
    public static boolean hookMethod(Class<?> cls, String name, XC_MethodHook cb, Class<?>... params) {
        if (cls == null || name == null || cb == null) return false;
        try {
            // getDeclaredMethod needs the exact parameter types and does not search superclasses.
            // A miss is logged and reported as false.
            Method m = cls.getDeclaredMethod(name, params);
            m.setAccessible(true);
            XposedBridge.hookMethod(m, cb);
            return true;
        } catch (Throwable t) {
            log("精确 Hook 方法 " + cls.getName() + "." + name + " 失败: " + t);
            return false;
        }
    }

    /**
     * Walks up from the runtime class and reads the first declared field with that name. A null
     * result means the field was not found, could not be read, or really holds null.
     */
    public static Object getField(Object obj, String field) {
        if (obj == null || field == null) return null;
        Class<?> c = obj.getClass();
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                return f.get(obj);
            } catch (Throwable ignored) {
            }
            c = c.getSuperclass();
        }
        return null;
    }

    /**
     * A failed set, for example a type mismatch, moves on to the superclass just like a missing
     * field. The method returns false only when no class in the chain accepts the value.
     */
    public static boolean setField(Object obj, String field, Object value) {
        if (obj == null || field == null) return false;
        Class<?> c = obj.getClass();
        while (c != null && c != Object.class) {
            try {
                Field f = c.getDeclaredField(field);
                f.setAccessible(true);
                f.set(obj, value);
                return true;
            } catch (Throwable ignored) {
            }
            c = c.getSuperclass();
        }
        return false;
    }

    // ---------------------------------------------------------------------
    // 通过反射直接读写 SystemProperties；失败时读返回默认值，写静默忽略。
    // ---------------------------------------------------------------------

    public static String propGet(String key, String def) {
        // The result falls back to def when the class or method cannot be reached, when the call
        // throws, or when it returns something other than a String.
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method m = sp.getMethod("get", String.class, String.class);
            Object r = m.invoke(null, key, def);
            return (r instanceof String) ? (String) r : def;
        } catch (Throwable ignored) {
            return def;
        }
    }

    public static void propSet(String key, String val) {
        try {
            Class<?> sp = Class.forName("android.os.SystemProperties");
            Method m = sp.getMethod("set", String.class, String.class);
            m.invoke(null, key, val);
        } catch (Throwable ignored) {
        }
    }

    /**
     * Matches only this module's own package and the one fixed wallpaper package, by exact string.
     */
    public static boolean isTarget(String pkg) {
        return PKG_SELF.equals(pkg) || PKG_ALIVE.equals(pkg);
    }
}
