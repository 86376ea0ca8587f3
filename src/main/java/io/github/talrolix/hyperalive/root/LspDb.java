/*
 * Reads and edits a SQLite module configuration database made of the tables modules, modules_state
 * and scope, and prints one result line prefixed "LSPDB". main picks get, disable or sync from its
 * arguments. Each of these opens the database itself, returns a status string instead of throwing,
 * and closes the connection in a finally block. sync registers a module's APK path, enables it for
 * user 0 and replaces its scope list inside one transaction. disable clears the enabled flag, and
 * get reports the path, flag and scope for one user.
 */
package io.github.talrolix.hyperalive.root;

import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import java.util.Arrays;

public final class LspDb {
    /**
     * main always passes this path, while the public methods accept any database path.
     */
    private static final String DEFAULT_DB = "/data/adb/lspd/config/modules_config.db";

    private LspDb() {
    }

    public static void main(String[] args) {
        try {
            // The flag forms are checked before the generic form, so a first argument of
            // "-disable" or "-get" is never taken as an APK path.
            if (args.length >= 2 && "-disable".equals(args[0])) {
                System.out.println("LSPDB " + disable(DEFAULT_DB, args[1]));
                return;
            }
            if (args.length >= 2 && "-get".equals(args[0])) {
                int user = 0;
                if (args.length >= 3) {
                    try {
                        // A user id that is not a number is ignored and user 0 stays in effect;
                        // for example, "-get pkg abc" queries user 0.
                        user = Integer.parseInt(args[2]);
                    } catch (Throwable ignored) {
                    }
                }
                System.out.println("LSPDB " + get(DEFAULT_DB, args[1], user));
                return;
            }

            if (args.length < 2) {
                System.out.println("LSPDB usage: <apkPath> <modulePkg> [scopePkg...] | -disable <pkg> | -get <pkg>");
                return;
            }
            // Example: "a.apk my.mod com.x com.y" syncs my.mod at a.apk with scopes com.x and
            // com.y. With exactly two arguments the scope array is empty, and the module is left
            // with no scope rows.
            System.out.println("LSPDB " + sync(DEFAULT_DB, args[0], args[1], Arrays.copyOfRange(args, 2, args.length)));
        } catch (Throwable t) {
            System.out.println("LSPDB ERR " + t);
        }
    }

    public static String get(String dbPath, String modulePkg) {
        return get(dbPath, modulePkg, 0);
    }

    public static String get(String dbPath, String modulePkg, int userId) {
        SQLiteDatabase db = null;
        Cursor cur = null;
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READONLY);
            // The inner join yields a row only when the module has both a modules entry and a
            // modules_state entry for this user, and only the first such row is read.
            cur = db.rawQuery("SELECT m.apk_path, s.enabled FROM modules m "
                    + "JOIN modules_state s ON m.module_pkg_name = s.module_pkg_name "
                    + "WHERE m.module_pkg_name = ? AND s.user_id = ?",
                    new String[]{modulePkg, String.valueOf(userId)});
            if (!cur.moveToFirst()) {
                String path = "<none>";
                Cursor pcur = null;
                try {
                    pcur = db.rawQuery("SELECT apk_path FROM modules WHERE module_pkg_name = ?", new String[]{modulePkg});
                    if (pcur.moveToFirst()) path = pcur.getString(0);
                } finally {
                    if (pcur != null) pcur.close();
                }
                return "get " + modulePkg + " user=" + userId + " path=" + path + " enabled=-1";
            }
            String path = cur.getString(0);
            int enabled = cur.getInt(1);

            StringBuilder scopes = new StringBuilder();
            Cursor scur = null;
            try {
                scur = db.rawQuery("SELECT app_pkg_name FROM scope WHERE module_pkg_name = ? AND user_id = ?",
                        new String[]{modulePkg, String.valueOf(userId)});
                // Each scope package is followed by a comma, so a non-empty list ends with a
                // trailing comma.
                while (scur.moveToNext()) {
                    scopes.append(scur.getString(0)).append(',');
                }
            } finally {
                if (scur != null) {
                    scur.close();
                }
            }
            return "get " + modulePkg + " user=" + userId + " path=" + path + " enabled=" + enabled +
                    " scope=" + scopes;
        } catch (Throwable t) {
            return "get ERR " + t;
        } finally {
            if (cur != null) {
                cur.close();
            }
            if (db != null) {
                db.close();
            }
        }
    }

    public static String disable(String dbPath, String modulePkg) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
            // There is no user_id filter, so every user's state row for the package is set to 0. A
            // package with no rows still reports "disabled".
            db.execSQL("UPDATE modules_state SET enabled = 0 WHERE module_pkg_name = ?",
                    new Object[]{modulePkg});
            return "disabled " + modulePkg;
        } catch (Throwable t) {
            return "ERR " + t;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    public static String sync(String dbPath, String apkPath, String modulePkg, String[] scopes) {
        SQLiteDatabase db = null;
        try {
            db = SQLiteDatabase.openDatabase(dbPath, null, SQLiteDatabase.OPEN_READWRITE);
            // The writes below commit together only if setTransactionSuccessful is reached. An
            // exception skips that call, so endTransaction in finally rolls everything back.
            db.beginTransaction();
            db.execSQL("INSERT OR REPLACE INTO modules(module_pkg_name, apk_path) VALUES(?, ?)",
                    new Object[]{modulePkg, apkPath});
            // Only user 0 gets a state row here: it is enabled and scope_request_blocked is reset
            // to 0.
            db.execSQL("INSERT OR REPLACE INTO modules_state" +
                            "(module_pkg_name, user_id, enabled, scope_request_blocked) VALUES(?, 0, 1, 0)",
                    new Object[]{modulePkg});
            // Scope rows for the module are deleted for all users before the inserts, so the
            // result is exactly the given list, stored under user 0.
            db.execSQL("DELETE FROM scope WHERE module_pkg_name = ?", new Object[]{modulePkg});
            for (String s : scopes) {
                // Null or blank entries are skipped and the rest are trimmed; for example, " com.x
                // " is stored as "com.x".
                if (s == null || s.trim().isEmpty()) {
                    continue;
                }
                db.execSQL("INSERT OR REPLACE INTO scope(module_pkg_name, app_pkg_name, user_id) VALUES(?, ?, 0)",
                        new Object[]{modulePkg, s.trim()});
            }
            db.setTransactionSuccessful();
            StringBuilder scopeDebug = new StringBuilder();
            // The debug string echoes the raw arguments, including entries that were skipped or
            // trimmed when they were written.
            for (String s : scopes) {
                scopeDebug.append(s).append(',');
            }
            return "ok apk=" + apkPath + " scope=" + scopeDebug;
        } catch (Throwable t) {
            return "ERR " + t;
        } finally {
            if (db != null) {
                try {
                    // endTransaction throws if beginTransaction never ran, for example when it
                    // failed right after the open. Swallowing that error lets close still run.
                    db.endTransaction();
                } catch (Throwable ignored) {
                }
                db.close();
            }
        }
    }
}
