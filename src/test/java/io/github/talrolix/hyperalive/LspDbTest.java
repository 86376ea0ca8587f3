/*
 * Creates a SQLite database with modules, modules_state and scope tables at the config path
 * Device.file gives. It then runs LspDb.get, sync and disable against it, checking the one-line
 * reports each returns. Those reports then go to LspState.evaluateLspState together with an lspd
 * process count taken through Root.su. This pins down how the database state and the process check
 * combine into one state.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;

import io.github.talrolix.hyperalive.root.LspDb;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class LspDbTest {
    private static final String PKG = "io.github.talrolix.hyperalive";

    @Test
    public void syncThenGetThenDisable() throws Exception {
        Device.reset();
        String db = new File(Device.file("/data/adb/lspd/config"), "modules_config.db").getPath();
        new File(db).getParentFile().mkdirs();
        SQLiteDatabase d = SQLiteDatabase.openOrCreateDatabase(db, null);
        // The composite keys allow one state row per module and user, and one scope row per
        // module, app and user.
        d.execSQL("CREATE TABLE modules(module_pkg_name TEXT PRIMARY KEY, apk_path TEXT)");
        d.execSQL("CREATE TABLE modules_state(module_pkg_name TEXT, user_id INTEGER, enabled INTEGER,"
                + " scope_request_blocked INTEGER, PRIMARY KEY(module_pkg_name, user_id))");
        d.execSQL("CREATE TABLE scope(module_pkg_name TEXT, app_pkg_name TEXT, user_id INTEGER,"
                + " PRIMARY KEY(module_pkg_name, app_pkg_name, user_id))");
        d.close();

        assertEquals("get " + PKG + " user=0 path=<none> enabled=-1", LspDb.get(db, PKG, 0));
        // The scope list has a padded entry and an empty one, to check how sync normalises its
        // input.
        assertTrue(LspDb.sync(db, "/data/app/base.apk", PKG,
                new String[]{"system", " com.android.systemui ", ""}).startsWith("ok apk=/data/app/base.apk"));
        String enabled = LspDb.get(db, PKG, 0);
        // The scope comes back trimmed and without the empty entry, as com.android.systemui then
        // system, with a comma after each.
        assertEquals("get " + PKG + " user=0 path=/data/app/base.apk enabled=1 scope=com.android.systemui,system,",
                enabled);
        assertEquals("disabled " + PKG, LspDb.disable(db, PKG));
        String disabled = LspDb.get(db, PKG, 0);
        assertTrue(disabled, disabled.contains("enabled=0"));

        // LspState reads these lines with the lspd count that ps gives through su.
        String noLspd = Root.su("ps -A | grep -c ' lspd$'", 8000);
        // One ps line ending in " lspd" makes the grep count 1.
        Device.write("/.device/ps", "root 612 1 10920 3300 0 0 S lspd\n");
        String lspd = Root.su("ps -A | grep -c ' lspd$'", 8000);
        // The same enabled report gives UNKNOWN with no lspd process, and ENABLED once one is
        // counted.
        assertEquals(LspState.State.UNKNOWN, LspState.evaluateLspState(true, enabled, noLspd));
        assertEquals(LspState.State.ENABLED, LspState.evaluateLspState(true, enabled, lspd));
        assertEquals(LspState.State.DISABLED, LspState.evaluateLspState(true, disabled, lspd));
        // A report read from a database path that does not exist also evaluates to UNKNOWN.
        assertEquals(LspState.State.UNKNOWN, LspState.evaluateLspState(true, LspDb.get(db + ".missing", PKG, 0), lspd));
        // enabled=1 is not enough: a scope holding only system, without com.android.systemui, is
        // UNKNOWN.
        assertEquals(LspState.State.UNKNOWN, LspState.evaluateLspState(true, 
                "get " + PKG + " user=0 path=/x enabled=1 scope=system,", lspd));
    }
}
