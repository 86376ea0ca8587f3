/*
 * Tests the wallpaper backup taken before the module applies anything. One case plants a device
 * wallpaper_info.xml whose id disagrees with the system slot id that WallpaperManager reports, and
 * expects the backup to refuse. The other captures module state as JSON, changes it, restores it
 * strictly and expects the same JSON again. Each test starts after Device.reset().
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.WallpaperManager;
import android.content.Context;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreModuleWallpaperBackupTest {

    private final Context ctx = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() throws Exception {
        Device.reset();
    }

    @Test
    public void backupAbortsWhenTheSystemSlotIdDisagreesWithTheDevicesWallpaperInfo() throws Exception {
        int homeId = WallpaperManager.getInstance(ctx).getWallpaperId(WallpaperManager.FLAG_SYSTEM);
        // Android user id from the uid, since each user's uids occupy a block of 100000; it
        // selects the per-user system folder.
        int userId = android.os.Process.myUid() / 100000;
        // Writes an id 5 away from the real one so the metadata and the slot cannot match.
        Device.write("/data/system/users/" + userId + "/wallpaper_info.xml",
                "<?xml version='1.0' encoding='utf-8'?>\n<wp id=\"" + (homeId + 5) + "\" />\n");
        PreModuleWallpaperBackup.BackupPrepResult r = PreModuleWallpaperBackup.ensureBackupBeforeApply(ctx);
        assertFalse(r.ok);
        assertTrue(r.message, r.message.startsWith("系统壁纸 ID 与元数据不一致"));
        // A refused backup must leave no valid backup behind.
        assertFalse(PreModuleWallpaperBackup.hasValidBackup(ctx));
    }

    @Test
    public void moduleStateSurvivesACaptureAndStrictRestore() throws Exception {
        AodStyleSettings.setStyle(ctx, 2);
        LastSet.save(ctx, LastSet.KIND_DYNAMIC, "com.flyme.alivewallpaper/a.B");
        JSONObject saved = PreModuleWallpaperBackup.captureModuleStateJson(ctx);

        // Overwrites both stored values so the restore has something to undo.
        AodStyleSettings.setStyle(ctx, 0);
        LastSet.save(ctx, LastSet.KIND_PHOTO, "");
        assertTrue(PreModuleWallpaperBackup.restoreModuleStateJsonStrict(ctx, saved, true));
        // Clears the cached style so the check reads the restored stored value.
        AodStyleSettings.resetCache();
        assertEquals(2, AodStyleSettings.getStyle(ctx));
        assertEquals(LastSet.KIND_DYNAMIC, LastSet.kind(ctx));
        assertEquals("com.flyme.alivewallpaper/a.B", LastSet.component(ctx));
        // Capturing again after the restore yields identical JSON, so the restore put back
        // everything the capture records.
        assertEquals(saved.toString(), PreModuleWallpaperBackup.captureModuleStateJson(ctx).toString());
    }
}
