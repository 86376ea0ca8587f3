// 替身：LSPosed 提供的 Xposed API 的最小替身（仅本项目调用的成员），编译时使用，不打入应用。
package de.robv.android.xposed;

import java.lang.reflect.Member;

/** Stand-in of a method hook: XposedBridge calls it before and after the hooked method. */
public abstract class XC_MethodHook {

    protected void beforeHookedMethod(MethodHookParam param) throws Throwable {
    }

    protected void afterHookedMethod(MethodHookParam param) throws Throwable {
    }

    /** The call being hooked; setResult before the method skips it. */
    public static final class MethodHookParam {
        public Member method;
        public Object thisObject;
        public Object[] args;
        private Object result;
        private Throwable throwable;
        boolean returnEarly;

        public Object getResult() {
            return result;
        }

        public void setResult(Object result) {
            this.result = result;
            this.throwable = null;
            this.returnEarly = true;
        }

        Throwable getThrowable() {
            return throwable;
        }

        void setThrowable(Throwable throwable) {
            this.throwable = throwable;
            this.result = null;
            this.returnEarly = true;
        }
    }
}
