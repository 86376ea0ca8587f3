// 替身：LSPosed 提供的 Xposed API 的最小替身（仅本项目调用的成员），编译时使用，不打入应用。
// hookMethod 只记录并打印 Hook；invoke 代替宿主按 LSPosed 的顺序调用已记录的回调（供示例与测试）。
package de.robv.android.xposed;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Member;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/** Stand-in of the Xposed bridge: records hooks and prints the module's log lines. */
public final class XposedBridge {

    private static final Map<Member, List<XC_MethodHook>> HOOKS = new LinkedHashMap<>();

    private XposedBridge() {
    }

    public static synchronized void hookMethod(Member method, XC_MethodHook callback) {
        if (method == null || callback == null) throw new IllegalArgumentException("method/callback");
        HOOKS.computeIfAbsent(method, k -> new ArrayList<>()).add(callback);
        log("hooked " + method.getDeclaringClass().getName() + "." + method.getName());
    }

    public static void log(String text) {
        System.out.println("LSPosed-Bridge: " + text);
    }

    public static void log(Throwable t) {
        System.out.println("LSPosed-Bridge: " + t);
    }

    /** The callbacks recorded for a method, in the order they were hooked. */
    public static synchronized List<XC_MethodHook> hooksOf(Member method) {
        List<XC_MethodHook> list = HOOKS.get(method);
        return list == null ? new ArrayList<>() : new ArrayList<>(list);
    }

    /**
     * Calls a hooked method the way the host does: every before callback, then the method
     * itself unless a callback set a result, then every after callback in reverse order.
     */
    public static Object invoke(Member method, Object thisObject, Object... args) throws Throwable {
        List<XC_MethodHook> hooks = hooksOf(method);
        XC_MethodHook.MethodHookParam param = new XC_MethodHook.MethodHookParam();
        param.method = method;
        param.thisObject = thisObject;
        param.args = args;
        int ran = 0;
        for (XC_MethodHook hook : hooks) {
            hook.beforeHookedMethod(param);
            ran++;
            if (param.returnEarly) break;
        }
        if (!param.returnEarly) {
            try {
                Object r;
                if (method instanceof Method) {
                    ((Method) method).setAccessible(true);
                    r = ((Method) method).invoke(thisObject, args);
                } else {
                    ((Constructor<?>) method).setAccessible(true);
                    r = ((Constructor<?>) method).newInstance(args);
                }
                param.setResult(r);
            } catch (InvocationTargetException e) {
                param.setThrowable(e.getCause());
            }
        }
        for (int i = ran - 1; i >= 0; i--) hooks.get(i).afterHookedMethod(param);
        if (param.getThrowable() != null) throw param.getThrowable();
        return param.getResult();
    }
}
