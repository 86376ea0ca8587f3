/*
 * Sets or clears the system wallpaper by calling the wallpaper system service through reflection,
 * and prints one line prefixed "SETWALL". wallpaperService fetches the "wallpaper" binder from
 * ServiceManager and wraps it with IWallpaperManager.Stub.asInterface. clear and set then find
 * their target method by name and choose an argument list by its parameter count, passing user 0
 * in every call. set first builds a WallpaperDescription naming the service component. Failures
 * come back as "ERR" strings, with reflective wrappers unwrapped to their cause.
 */
package io.github.talrolix.hyperalive.root;

import android.content.ComponentName;
import android.content.Context;
import android.os.IBinder;

import java.lang.reflect.Method;

public final class SetWall {
    private SetWall() {
    }

    public static void main(String[] args) {
        try {
            if (args.length < 3) {
                System.out.println("SETWALL usage: <pkg> <serviceClass> <which> | <pkg> <homeClass> <lockClass> dual | clear <pkg> <which>");
                return;
            }
            // "clear" is checked before the other forms, so it is never taken as a package name.
            if ("clear".equals(args[0])) {
                // args: clear <pkg> <which>
                int which = Integer.parseInt(args[2]);
                System.out.println("SETWALL " + clear(args[1], which));
                return;
            }
            // The which values follow the WallpaperManager flags: 1 for home, 2 for lock, 3 for
            // both. In dual mode args[1] is the home class and args[2] the lock class. The lock
            // class is first applied to both screens, then home is set to args[1] and lock to
            // args[2] again, so each screen ends with its own component.
            if (args.length >= 4 && "dual".equals(args[3])) {
                String bothResult = set(args[0], args[2], 3);
                String homeResult = set(args[0], args[1], 1);
                String lockResult = set(args[0], args[2], 2);
                System.out.println("SETWALL " + bothResult + " ; " + homeResult + " ; " + lockResult);
                return;
            }
            // A non-numeric which throws NumberFormatException, which the outer catch prints as
            // "SETWALL ERR".
            int which = Integer.parseInt(args[2]);
            System.out.println("SETWALL " + set(args[0], args[1], which));
        } catch (Throwable t) {
            System.out.println("SETWALL ERR " + t);
        }
    }

    /**
     * Clears the wallpaper through the wallpaper service:
     * clearWallpaper(packageName, which, userId) or clearWallpaper(which, userId).
     */
    public static String clear(String packageName, int which) {
        try {
            Object wm = wallpaperService();
            Method target = null;
            // The first method named clearWallpaper wins, and overloads are told apart only by
            // their parameter count below.
            for (Method m : wm.getClass().getMethods()) {
                if ("clearWallpaper".equals(m.getName())) {
                    target = m;
                    break;
                }
            }
            if (target == null) return "ERR no clearWallpaper";
            target.setAccessible(true);
            int pc = target.getParameterCount();
            // The three-argument form leads with the package name. Both forms pass user id 0.
            if (pc == 3) {
                target.invoke(wm, packageName, which, 0);
            } else if (pc == 2) {
                target.invoke(wm, which, 0);
            } else {
                return "ERR unknown clearWallpaper param count " + pc;
            }
            return "OK clear which=" + which;
        } catch (Throwable t) {
            // Method.invoke wraps an exception thrown by the service in InvocationTargetException,
            // so the cause carries the real error. The stack trace goes to stderr and the message
            // goes into the returned string.
            Throwable cause = t.getCause() != null ? t.getCause() : t;
            cause.printStackTrace();
            return "ERR " + cause;
        }
    }

    public static String set(String packageName, String serviceClassName, int which) {
        try {
            Class<?> componentNameClass = Class.forName("android.content.ComponentName");
            Object component = componentNameClass
                    .getConstructor(String.class, String.class)
                    .newInstance(packageName, serviceClassName);

            // Build the WallpaperDescription via reflection.
            Class.forName("android.app.wallpaper.WallpaperDescription");
            Class<?> builderClass =
                    Class.forName("android.app.wallpaper.WallpaperDescription$Builder");
            Object builder = builderClass.getDeclaredConstructor().newInstance();
            // The description carries only the component, so packageName and serviceClassName
            // together pick the wallpaper service.
            builderClass.getMethod("setComponent", componentNameClass).invoke(builder, component);
            Object wallpaperDescription = builderClass.getMethod("build").invoke(builder);

            Object wm = wallpaperService();
            Method target = null;
            // As in clear, the first method matching by name is used, and its arity decides which
            // argument list is passed.
            for (Method m : wm.getClass().getMethods()) {
                if ("setWallpaperComponentChecked".equals(m.getName())) {
                    target = m;
                    break;
                }
            }
            if (target == null) return "ERR no setWallpaperComponentChecked";
            target.setAccessible(true);
            int pc = target.getParameterCount();
            if (pc == 4) {
                // (description, packageName, which, userId)
                target.invoke(wm, wallpaperDescription, packageName, which, 0);
            } else if (pc == 5) {
                // same, with a trailing argument passed as null
                target.invoke(wm, wallpaperDescription, packageName, which, 0, null);
            } else {
                return "ERR unknown param count " + pc;
            }
            return "OK which=" + which + " cn=" + packageName + "/" + serviceClassName;
        } catch (Throwable t) {
            Throwable cause = t.getCause() != null ? t.getCause() : t;
            cause.printStackTrace();
            return "ERR " + cause;
        }
    }

    /**
     * getService is looked up by the service name "wallpaper". asInterface turns the raw binder
     * into the IWallpaperManager proxy whose methods clear and set search reflectively.
     */
    private static Object wallpaperService() throws Exception {
        Object binder = Class.forName("android.os.ServiceManager")
                .getMethod("getService", String.class)
                .invoke(null, "wallpaper");
        return Class.forName("android.app.IWallpaperManager$Stub")
                .getMethod("asInterface", IBinder.class)
                .invoke(null, binder);
    }

    /**
     * This targets a service class named QihangWallpaper in the caller's own package; for example,
     * package "a.b" gives component "a.b/a.b.QihangWallpaper".
     */
    public static String setSelf(Context context, int which) {
        return set(context.getPackageName(), context.getPackageName() + ".QihangWallpaper", which);
    }

    /**
     * flattenToString yields "package/fullClassName", for example "a.b/a.b.QihangWallpaper". This
     * matches the component that setSelf passes to set.
     */
    public static String componentName(Context context) {
        return new ComponentName(
                context.getPackageName(),
                context.getPackageName() + ".QihangWallpaper"
        ).flattenToString();
    }
}
