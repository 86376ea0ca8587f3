/*
 * Keeps per-session editor drafts for the three photo slots and commits them into the live CE and
 * DE photo files as a journaled transaction. Each draft lives in its own directory under the files
 * dir, with a matching preferences file that holds crop x/y/zoom and a dirty flag per slot. A
 * draft revision stages a PNG, backs up the current files, swaps the new files in and commits the
 * prefs; if that fails and the undo also fails, the session is marked corrupt and cannot be
 * committed. A commit first writes a snapshot directory with journal.json and a tx_state file,
 * which moves PREPARING → PENDING → COMMITTED (or RECOVERY_FAILED), and startup recovery rolls any
 * unfinished snapshot back onto the live files. Shared static state covers draft leases, in-flight
 * transaction ids and the startup-recovery latch, and the transaction paths run between
 * PreModuleWallpaperBackup.lockTransaction and unlockTransaction.
 */
package io.github.talrolix.hyperalive;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Looper;
import android.os.UserManager;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Holds only static members; the private constructor below prevents instances.
 */
final class PhotoDraftStore {

    /**
     * Each draft session gets its own preferences file named this prefix plus the session id, for
     * example "photo_crop_draft_d123_ab"; it is cleared and deleted together with the session
     * directory.
     */
    static final String DRAFT_PREF_PREFIX = "photo_crop_draft_";
    /**
     * Directory under getFilesDir() holding one subdirectory per draft session id.
     */
    static final String DRAFT_ROOT_DIR = "editor_drafts";

    /**
     * Per-slot key such as "dirty_home_photo.png"; only slots whose flag is true are copied into
     * the live files on commit.
     */
    static final String KEY_DIRTY_PREFIX = "dirty_";
    /**
     * Boolean in EDITOR_PREF_NAME prefs; the snapshot records both whether it existed and its
     * value, so rollback can remove it again when it was absent before.
     */
    static final String KEY_HOME_FOLLOW_LOCK = "home_follow_lock";

    /**
     * Live crop prefs with keys "x_", "y_", "zoom_" plus the slot name; drafts are seeded from it
     * and commits copy draft values into it.
     */
    static final String COMMITTED_CROP_PREFS = "photo_crop_prefs";
    static final String EDITOR_PREF_NAME = "qihang_editor";

    /**
     * A file named this prefix plus a slot name in a session directory marks a failed revision
     * rollback and blocks commits of that session.
     */
    static final String CORRUPT_REVISION_PREFIX = ".revision_broken.";

    /**
     * Each transaction gets a subdirectory here named after its tx id, holding the journal,
     * tx_state and the .bak copies.
     */
    static final String SNAPSHOT_ROOT_DIR = "commit_snapshots";
    static final String SNAPSHOT_JOURNAL_FILE = "journal.json";
    /**
     * fromJournalDir rejects any journal whose version is not exactly this value.
     */
    static final int JOURNAL_VERSION = 1;
    static final String TX_STATE_FILE = "tx_state";
    /**
     * PREPARING is written right after the snapshot directory is created and PENDING after the
     * journal is complete; recovery deletes COMMITTED directories and PREPARING ones without a
     * journal, and replays every other state.
     */
    static final String TX_STATE_PREPARING = "PREPARING";
    static final String TX_STATE_PENDING = "PENDING";
    static final String TX_STATE_COMMITTED = "COMMITTED";
    static final String TX_STATE_RECOVERY_FAILED = "RECOVERY_FAILED";

    /**
     * The order of this array is the index used by the crop arrays in CommitSnapshot, so entry i
     * in those arrays always belongs to ALL_SLOTS[i].
     */
    static final String[] ALL_SLOTS = new String[]{
            "lock_photo.png",
            "home_photo.png",
            "frame_photo.png"
    };

    /**
     * Two storage areas times photo and raw times three slots gives these 12 keys; the snapshot
     * backs up every one, and a journal must list exactly these keys, each once.
     */
    static final String[] ALL_STORAGE_KEYS = new String[]{
            "ce:lock_photo.png",
            "de:lock_photo.png",
            "ce:home_photo.png",
            "de:home_photo.png",
            "ce:frame_photo.png",
            "de:frame_photo.png",
            "ce:raw_lock_photo.png",
            "de:raw_lock_photo.png",
            "ce:raw_home_photo.png",
            "de:raw_home_photo.png",
            "ce:raw_frame_photo.png",
            "de:raw_frame_photo.png"
    };

    /**
     * Source of the random suffix in both session ids and transaction ids.
     */
    private static final SecureRandom RNG = new SecureRandom();

    /**
     * Guards ACTIVE_LEASES and PENDING_RECREATE_SESSIONS; every read or write of the two maps
     * happens inside synchronized (LEASE_LOCK).
     */
    private static final Object LEASE_LOCK = new Object();
    /**
     * Session id to the set of owner objects currently holding it; owners are compared by
     * identity, not equals().
     */
    private static final Map<String, Set<Object>> ACTIVE_LEASES = new HashMap<>();
    /**
     * Session id to a wall-clock deadline in ms; until that moment the session still counts as
     * active after its last lease is released.
     */
    private static final Map<String, Long> PENDING_RECREATE_SESSIONS = new HashMap<>();
    /**
     * Example: a release with grace at t = 1000 ms keeps the session active through t = 16000 ms.
     */
    private static final long ROTATION_GRACE_MS = 15_000L;

    /**
     * Tx ids begun in this process and not yet completed or rolled back; recovery and
     * hasUnresolvedRecovery skip the matching snapshot directories.
     */
    private static final Set<String> ACTIVE_TX_IDS = ConcurrentHashMap.newKeySet();
    private static final Object STARTUP_RECOVERY_LOCK = new Object();
    /**
     * Set once recovery has been started or deferred; together with the waiting-unlock flag it
     * allows one deferred run after the user unlocks.
     */
    private static volatile boolean sStartupRecoveryTriggered = false;
    private static volatile boolean sStartupRecoveryWaitingUnlock = false;
    /**
     * A latch with count 0 means there is nothing to wait for; a running recovery publishes a
     * count-1 latch that it counts down when it finishes.
     */
    private static volatile CountDownLatch sStartupRecoveryLatch = new CountDownLatch(0);
    /**
     * Null until a recovery run returns a result without throwing.
     */
    private static volatile RecoveryResult sLastStartupRecoveryResult = null;
    private static final CopyOnWriteArrayList<StartupRecoveryListener> sRecoveryListeners =
            new CopyOnWriteArrayList<>();

    /**
     * Installs the fault injector that rollbackDetailed consults; null disables it.
     */
    static void setRecoveryFaultInjectorForTest(RecoveryFaultInjector injector) {
        sRecoveryFaultInjector = injector;
    }

    /**
     * Each before* method may throw to fail that restore or delete step, and each allow* method
     * returning false makes the matching preference or module-state step fail.
     */
    interface RecoveryFaultInjector {
        void beforeRestoreFile(String storageKey, File targetFile) throws IOException;
        void beforeDeleteTarget(String storageKey, File targetFile) throws IOException;
        boolean allowCropPrefsCommit();
        boolean allowFollowPrefCommit();
        boolean allowModuleStateRestore();
    }

    private static volatile RecoveryFaultInjector sRecoveryFaultInjector = null;

    /**
     * Installs a hook that can veto the draft prefs commit inside commitDraftSlotRevision, forcing
     * its rollback path.
     */
    static void setDraftRevisionFaultHookForTest(DraftRevisionFaultHook hook) {
        sDraftRevisionFaultHook = hook;
    }

    /**
     * Returning false makes the revision throw just before its prefs are committed, after both
     * files were already replaced.
     */
    interface DraftRevisionFaultHook {
        boolean beforeDraftPrefsCommit(String sessionId, String slot);
    }

    private static volatile DraftRevisionFaultHook sDraftRevisionFaultHook = null;

    /**
     * Installs hooks that can fail individual steps of the draft revision rollback, driving it
     * into the corrupt-marker path.
     */
    static void setDraftRevisionRollbackFaultHookForTest(DraftRevisionRollbackFaultHook hook) {
        sDraftRevisionRollbackFaultHook = hook;
    }

    /**
     * The before* methods may throw to fail a file restore; the allow* methods returning false
     * block the prefs rollback or the delete of a newly created file.
     */
    interface DraftRevisionRollbackFaultHook {
        void beforeRollbackSlotFile(String sessionId, String slot) throws IOException;

        void beforeRollbackRawFile(String sessionId, String slot) throws IOException;

        boolean allowRollbackPrefsCommit(String sessionId, String slot);

        boolean allowDeleteSlotOnRollback(String sessionId, String slot);

        boolean allowDeleteRawOnRollback(String sessionId, String slot);
    }

    private static volatile DraftRevisionRollbackFaultHook sDraftRevisionRollbackFaultHook = null;

    /**
     * Installs a hook around tx_state writes and snapshot directory deletion.
     */
    static void setTxLifecycleFaultHookForTest(TxLifecycleFaultHook hook) {
        sTxLifecycleFaultHook = hook;
    }

    interface TxLifecycleFaultHook {
        /**
         * Throwing here fails writeTxStateAtomic before anything is written.
         */
        void beforeWriteTxState(File snapshotDir, String state) throws IOException;

        /**
         * Returning false makes deleteSnapshotDirChecked report failure without deleting anything.
         */
        boolean allowDeleteSnapshotDir(File snapshotDir);
    }

    private static volatile TxLifecycleFaultHook sTxLifecycleFaultHook = null;

    /**
     * Session id to corrupt-revision detail, kept in memory next to the marker files so a session
     * stays blocked in this process even when the marker file could not be written.
     */
    private static final Map<String, String> CORRUPT_SESSIONS_MEM =
            new ConcurrentHashMap<>();

    private PhotoDraftStore() {
    }

    // -------------------------------------------------------------------
    // 参数校验
    // -------------------------------------------------------------------

    static String newSessionId() {
        // Builds "d" + current ms + "_" + hex; for ms = 123456789 and low bits 0x1f2e that is
        // "d123456789_1f2e", which passes isValidSessionId.
        long ms = System.currentTimeMillis();
        // Masking keeps only the low 32 bits, so the hex part is non-negative and at most 8
        // characters.
        long rnd = RNG.nextLong() & 0xffffffffL;
        return "d" + ms + "_" + Long.toHexString(rnd);
    }

    static boolean isValidSessionId(String id) {
        // A null id is rejected here before the regex would hit it.
        if (id == null || id.contains("..") || id.contains("/") || id.contains("\\")) {
            return false;
        }
        // Accepts "d" followed by 4 to 48 letters, digits or underscores, so a valid id is 5 to 49
        // characters and can be used directly as a directory and prefs-file name.
        return id.matches("d[0-9a-zA-Z_]{4,48}");
    }

    static boolean isValidTxId(String id) {
        // Same rules as session ids, but with a "tx_" prefix and 4 to 64 following characters,
        // matching the ids built in beginTransactionSnapshot.
        if (id == null || id.contains("..") || id.contains("/") || id.contains("\\")) {
            return false;
        }
        return id.matches("tx_[0-9a-zA-Z_]{4,64}");
    }

    static boolean isSupportedSlot(String slot) {
        // Only these three exact names count as slots; null and the "raw_" variants return false.
        return "lock_photo.png".equals(slot)
                || "home_photo.png".equals(slot)
                || "frame_photo.png".equals(slot);
    }

    static boolean isValidStagedFileName(String name) {
        // Staged crop sources are accepted only with names like those stageFromUri and
        // stageExistingOrFallback create, "photo-<uuid>.jpg".
        if (name == null || name.contains("..") || name.contains("/") || name.contains("\\")) {
            return false;
        }
        return name.matches("photo-[A-Za-z0-9._-]+");
    }

    static boolean isValidBackupFileName(String name) {
        if (name == null || name.contains("..") || name.contains("/") || name.contains("\\")) {
            return false;
        }
        // Needs 5 to 80 name characters before ".bak"; the longest generated name,
        // "de_raw_frame_photo.png.bak", has a 22-character base.
        return name.matches("[A-Za-z0-9._-]{5,80}\\.bak");
    }

    static File resolveOwnedTargetFile(Context context, String storageKey) {
        // Turns a storage key into the live file it stands for, returning null for anything else,
        // so keys read from a journal can only point at the 12 known targets.
        if (context == null || storageKey == null) {
            return null;
        }

        final boolean deProtected;
        final String slotToken;
        // The prefix picks the storage area: "ce:" maps through PhotoStore.file and "de:" through
        // PhotoStore.deFile; any other prefix gives null.
        if (storageKey.startsWith("ce:")) {
            deProtected = false;
            slotToken = storageKey.substring(3);
        } else if (storageKey.startsWith("de:")) {
            deProtected = true;
            slotToken = storageKey.substring(3);
        } else {
            return null;
        }

        final String logicalSlot;
        // Example: "de:raw_home_photo.png" gives slotToken "raw_home_photo.png" and logicalSlot
        // "home_photo.png"; the check uses the logical slot while the full token, raw prefix
        // included, is passed on.
        if (slotToken.startsWith("raw_")) {
            logicalSlot = slotToken.substring(4);
        } else {
            logicalSlot = slotToken;
        }
        if (!isSupportedSlot(logicalSlot)) {
            return null;
        }

        return deProtected
                ? PhotoStore.deFile(context, slotToken)
                : PhotoStore.file(context, slotToken);
    }

    private static float parseFiniteFloat(String text, String label) throws IOException {
        // Null, empty, unparsable, NaN and infinite text all become IOException, so one bad crop
        // value fails the whole journal load instead of restoring a bogus float.
        if (text == null || text.isEmpty()) {
            throw new IOException("无效浮点值 " + label);
        }
        try {
            float value = Float.parseFloat(text);
            if (Float.isNaN(value) || Float.isInfinite(value)) {
                throw new IOException("非有限浮点值 " + label);
            }
            return value;
        } catch (NumberFormatException e) {
            throw new IOException("无法解析浮点值 " + label, e);
        }
    }

    private static void appendErr(StringBuilder sb, String msg) {
        // Joins messages with "; " and skips null or empty ones, so the builder never starts with
        // a separator.
        if (msg == null || msg.isEmpty()) {
            return;
        }
        if (sb.length() > 0) {
            sb.append("; ");
        }
        sb.append(msg);
    }

    // -------------------------------------------------------------------
    // Session 租约管理：保护轮换期间旧会话不被误删
    // -------------------------------------------------------------------

    static void acquireDraftLease(String sessionId, Object owner) {
        // Invalid ids and null owners are ignored. Acquiring cancels any pending grace deadline
        // for the session, and adding the same owner twice still leaves one holder.
        if (!isValidSessionId(sessionId) || owner == null) {
            return;
        }
        synchronized (LEASE_LOCK) {
            PENDING_RECREATE_SESSIONS.remove(sessionId);
            Set<Object> holders = ACTIVE_LEASES.get(sessionId);
            if (holders == null) {
                holders = Collections.newSetFromMap(new IdentityHashMap<>());
                ACTIVE_LEASES.put(sessionId, holders);
            }
            holders.add(owner);
        }
    }

    static void releaseDraftLease(String sessionId, Object owner, boolean rotateGrace) {
        // Removes the owner and drops the session entry once its last holder is gone. With
        // rotateGrace the session stays active for ROTATION_GRACE_MS whether or not this owner
        // held a lease, so a new owner can take it over before a discard sees it idle.
        if (!isValidSessionId(sessionId) || owner == null) {
            return;
        }
        synchronized (LEASE_LOCK) {
            Set<Object> holders = ACTIVE_LEASES.get(sessionId);
            if (holders != null) {
                holders.remove(owner);
                if (holders.isEmpty()) {
                    ACTIVE_LEASES.remove(sessionId);
                }
            }
            if (rotateGrace) {
                PENDING_RECREATE_SESSIONS.put(
                        sessionId,
                        System.currentTimeMillis() + ROTATION_GRACE_MS);
            }
        }
    }

    static void releaseDraftLeaseAndDiscardIfIdle(Context context, String sessionId, Object owner) {
        // Releases the owner with no grace period, clears any pending deadline, and discards the
        // session only if no other owner still holds it; a null owner just clears the deadline
        // before the idle check.
        if (!isValidSessionId(sessionId)) {
            return;
        }
        boolean shouldDiscard;
        synchronized (LEASE_LOCK) {
            if (owner != null) {
                Set<Object> holders = ACTIVE_LEASES.get(sessionId);
                if (holders != null) {
                    holders.remove(owner);
                    if (holders.isEmpty()) {
                        ACTIVE_LEASES.remove(sessionId);
                    }
                }
            }
            PENDING_RECREATE_SESSIONS.remove(sessionId);
            // The idle decision is made under LEASE_LOCK, but discardSession checks again under
            // the transaction lock, so a lease taken in between still prevents deletion.
            shouldDiscard = !isSessionActiveLocked(sessionId);
        }
        if (shouldDiscard && context != null) {
            discardSession(context, sessionId);
        }
    }

    static boolean isSessionActive(String sessionId) {
        // Invalid ids are never active, which is why cleanupStaleSessions deletes directories with
        // unexpected names.
        if (!isValidSessionId(sessionId)) {
            return false;
        }
        synchronized (LEASE_LOCK) {
            return isSessionActiveLocked(sessionId);
        }
    }

    private static boolean isSessionActiveLocked(String sessionId) {
        // Callers must hold LEASE_LOCK. A session is active when it has at least one holder or an
        // unexpired grace deadline.
        Set<Object> holders = ACTIVE_LEASES.get(sessionId);
        if (holders != null && !holders.isEmpty()) {
            return true;
        }
        Long deadline = PENDING_RECREATE_SESSIONS.get(sessionId);
        if (deadline != null) {
            // The deadline itself still counts as active; an expired deadline is removed here
            // lazily, so a later check does not consult it again.
            if (System.currentTimeMillis() <= deadline) {
                return true;
            }
            PENDING_RECREATE_SESSIONS.remove(sessionId);
        }
        return false;
    }

    interface StartupRecoveryListener {
        void onStartupRecoveryFinished(RecoveryResult result);
    }

    static void addStartupRecoveryListener(StartupRecoveryListener listener) {
        // Duplicates by equals() are not added; listeners are called on the recovery thread after
        // the latch is released.
        if (listener != null && !sRecoveryListeners.contains(listener)) {
            sRecoveryListeners.add(listener);
        }
    }

    static void removeStartupRecoveryListener(StartupRecoveryListener listener) {
        if (listener != null) {
            sRecoveryListeners.remove(listener);
        }
    }

    static RecoveryResult getLastStartupRecoveryResult() {
        // Null before the first finished run and after a run that threw.
        return sLastStartupRecoveryResult;
    }

    static void resetStartupRecoveryForTest() {
        // Restores the never-triggered state so tests can run startup recovery again in one
        // process.
        synchronized (STARTUP_RECOVERY_LOCK) {
            sStartupRecoveryTriggered = false;
            sStartupRecoveryWaitingUnlock = false;
            sStartupRecoveryLatch = new CountDownLatch(0);
            sLastStartupRecoveryResult = null;
        }
    }

    private static boolean isUserUnlockedSafe(Context context) {
        // Returns false only for a null context or when UserManager reports the user locked; if
        // the service is not a UserManager or the call throws, the user is treated as unlocked.
        if (context == null) {
            return false;
        }
        try {
            Object um = context.getSystemService(Context.USER_SERVICE);
            if (um instanceof UserManager) {
                return ((UserManager) um).isUserUnlocked();
            }
        } catch (Throwable ignored) {
        }
        return true;
    }

    private static boolean isMainLooperThread() {
        // True when called on the main looper; any exception is treated as not main.
        try {
            Looper main = Looper.getMainLooper();
            return main != null && main == Looper.myLooper();
        } catch (Throwable ignored) {
            return false;
        }
    }

    static void triggerStartupRecoveryAsync(Context context) {
        // Runs recoverIncompleteCommits at most once per process on a background thread. While the
        // user is locked the run is only deferred, and a later call after unlock starts it.
        if (context == null) {
            return;
        }
        // The background thread keeps the application context, falling back to the given context
        // when getApplicationContext() returns null.
        Context appCtx = context.getApplicationContext() != null
                ? context.getApplicationContext()
                : context;
        boolean unlocked = isUserUnlockedSafe(appCtx);

        final CountDownLatch startupLatch;
        synchronized (STARTUP_RECOVERY_LOCK) {
            // Once triggered, only a deferred run may continue, and only after unlock; a started
            // or finished run, or a call while still locked, returns here.
            if (sStartupRecoveryTriggered) {
                // 已触发过：仅当此前因用户未解锁而延后、且现已解锁时才继续
                if (!sStartupRecoveryWaitingUnlock || !unlocked) {
                    return;
                }
            }
            if (!unlocked) {
                // Deferral sets a count-0 latch, so awaitStartupRecoveryIfNonMainThread does not
                // block while recovery cannot run yet.
                sStartupRecoveryTriggered = true;
                sStartupRecoveryWaitingUnlock = true;
                sStartupRecoveryLatch = new CountDownLatch(0);
                return;
            }
            sStartupRecoveryTriggered = true;
            sStartupRecoveryWaitingUnlock = false;
            // The count-1 latch is published inside the lock before the thread starts, so any
            // awaiter that reads it after this point waits for this run.
            startupLatch = new CountDownLatch(1);
            sStartupRecoveryLatch = startupLatch;
        }

        Thread t = new Thread(() -> {
            RecoveryResult result = null;
            try {
                result = PhotoDraftStore.recoverIncompleteCommits(appCtx);
                sLastStartupRecoveryResult = result;
            } catch (Throwable e) {
                Log.w("QihangAod", "启动后台事务恢复异常: " + e.getMessage(), e);
            } finally {
                // Counting down in finally releases waiters even when recovery throws; the result
                // stays null in that case and no listener is called.
                startupLatch.countDown();
            }
            if (result != null) {
                // Listeners run after the latch is released; an exception from one is swallowed so
                // the rest are still called.
                for (StartupRecoveryListener listener : sRecoveryListeners) {
                    try {
                        listener.onStartupRecoveryFinished(result);
                    } catch (Throwable ignored) {
                    }
                }
            }
        }, "QihangStartupRecovery");
        // A daemon thread does not keep the process alive on its own.
        t.setDaemon(true);
        t.start();
    }

    static void awaitStartupRecoveryIfNonMainThread(Context context) {
        // Starts recovery if it was never triggered, then blocks the calling thread up to 10
        // seconds for it; the main looper thread never waits.
        if (context == null) {
            return;
        }
        if (!sStartupRecoveryTriggered) {
            triggerStartupRecoveryAsync(context);
        }
        if (isMainLooperThread()) {
            return;
        }
        CountDownLatch startupLatch = sStartupRecoveryLatch;
        // A count of 0 means recovery finished, was deferred for unlock or never needed a latch.
        if (startupLatch == null || startupLatch.getCount() <= 0) {
            return;
        }
        try {
            // The timeout result is ignored, so after 10 seconds the caller goes on even if
            // recovery is still running.
            startupLatch.await(10L, TimeUnit.SECONDS);
        } catch (InterruptedException ignored) {
            // Restores the interrupt flag for the caller after an interrupted wait.
            Thread.currentThread().interrupt();
        }
    }

    static File draftRootDir(Context context) {
        return new File(context.getFilesDir(), DRAFT_ROOT_DIR);
    }

    static File sessionDir(Context context, String sessionId) throws IOException {
        // Unlike existingSessionDirOrNull, this creates the session directory when missing, and
        // throws for a null context, an invalid id or a path that resolves outside the draft root.
        if (context == null) {
            throw new IOException("Context 为空");
        }
        if (!isValidSessionId(sessionId)) {
            throw new IOException("非法草稿会话 ID: " + sessionId);
        }
        File root = draftRootDir(context);
        File dir = new File(root, sessionId);
        ensureWithinParent(root, dir);
        if (!dir.exists() && !dir.mkdirs()) {
            throw new IOException("无法创建草稿目录");
        }
        return dir;
    }

    private static File existingSessionDirOrNull(Context context, String sessionId) {
        // Looks up the session directory without creating it; invalid ids, out-of-root paths and
        // missing directories all give null.
        if (context == null || !isValidSessionId(sessionId)) {
            return null;
        }
        try {
            File root = draftRootDir(context);
            File dir = new File(root, sessionId);
            ensureWithinParent(root, dir);
            return dir.isDirectory() ? dir : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    static File slotFile(Context context, String sessionId, String slot) throws IOException {
        // Path of the cropped draft image for a slot; calling it creates the session directory as
        // a side effect.
        if (!isSupportedSlot(slot)) {
            throw new IOException("非法草稿照片槽位: " + slot);
        }
        File dir = sessionDir(context, sessionId);
        File file = new File(dir, slot);
        ensureWithinParent(dir, file);
        return file;
    }

    static File rawFile(Context context, String sessionId, String slot) throws IOException {
        // Path of the uncropped source kept next to the draft slot, named "raw_" plus the slot
        // name.
        if (!isSupportedSlot(slot)) {
            throw new IOException("非法草稿原图槽位: " + slot);
        }
        File dir = sessionDir(context, sessionId);
        File file = new File(dir, "raw_" + slot);
        ensureWithinParent(dir, file);
        return file;
    }

    static File resolveCropSourceFile(Context context, String sessionId, String stagedName) {
        // Looks for the staged file in the session directory first and then in the files-dir root;
        // any IOException, including one for a bad session id, gives null.
        if (context == null || !isValidStagedFileName(stagedName)) {
            return null;
        }
        try {
            if (isValidSessionId(sessionId)) {
                // Goes through sessionDir, so a valid but missing session directory is created by
                // this lookup.
                File dir = sessionDir(context, sessionId);
                File f = new File(dir, stagedName);
                ensureWithinParent(dir, f);
                if (f.isFile()) {
                    return f;
                }
            }
            File filesDir = context.getFilesDir();
            File legacy = new File(filesDir, stagedName);
            ensureWithinParent(filesDir, legacy);
            return legacy.isFile() ? legacy : null;
        } catch (IOException ignored) {
            return null;
        }
    }

    static SharedPreferences cropPrefs(Context context, String sessionId) {
        // Throws an unchecked IllegalArgumentException rather than IOException for an invalid id,
        // so callers validate ids before calling it.
        if (!isValidSessionId(sessionId)) {
            throw new IllegalArgumentException("Invalid draft sessionId: " + sessionId);
        }
        return context.getSharedPreferences(DRAFT_PREF_PREFIX + sessionId, Context.MODE_PRIVATE);
    }

    static boolean isSlotDirty(Context context, String sessionId, String slot) {
        // Invalid input reads as not dirty instead of throwing.
        if (context == null || !isValidSessionId(sessionId) || !isSupportedSlot(slot)) {
            return false;
        }
        return cropPrefs(context, sessionId).getBoolean(KEY_DIRTY_PREFIX + slot, false);
    }

    static boolean hasAnyDirtyPhoto(Context context, String sessionId) {
        // True if any of the three slots has its dirty flag set.
        for (String slot : ALL_SLOTS) {
            if (isSlotDirty(context, sessionId, slot)) {
                return true;
            }
        }
        return false;
    }

    static boolean hasDraftSlot(Context context, String sessionId, String slot) {
        // A draft slot exists only as a non-empty regular file; the session directory is not
        // created by this check.
        File dir = existingSessionDirOrNull(context, sessionId);
        if (dir == null || !isSupportedSlot(slot)) {
            return false;
        }
        File f = new File(dir, slot);
        return f.isFile() && f.length() > 0;
    }

    static boolean hasEffective(Context context, String sessionId, String slot) {
        // True when either the draft or the committed photo store has an image for the slot.
        return hasDraftSlot(context, sessionId, slot) || PhotoStore.has(context, slot);
    }

    static String effectiveSource(Context context, String sessionId, String slot) {
        // Returns the canonical path of the draft file when one exists, otherwise the bare slot
        // name; loadSource tells the two forms apart by checking for a slot name first.
        if (hasDraftSlot(context, sessionId, slot)) {
            try {
                return slotFile(context, sessionId, slot).getCanonicalPath();
            } catch (IOException ignored) {
                return slot;
            }
        }
        return slot;
    }

    static boolean isValidatedDraftSlotPath(Context context, String path) {
        // Accepts only a path whose last element is exactly one of the slot names, lying at any
        // depth under the draft root and naming a non-empty file; "raw_" files and staged files
        // fail the name check.
        if (context == null || path == null || path.isEmpty() || path.contains("..")) {
            return false;
        }
        try {
            File root = draftRootDir(context);
            File candidate = new File(path);
            if (!isSupportedSlot(candidate.getName())) {
                return false;
            }
            ensureWithinParent(root, candidate);
            return candidate.isFile() && candidate.length() > 0;
        } catch (IOException ignored) {
            return false;
        }
    }

    static Bitmap loadSource(Context context, String source) {
        // A bare slot name loads the committed image from PhotoStore; anything else must pass the
        // draft-path check before it is decoded.
        if (context == null || source == null) {
            return null;
        }
        if (isSupportedSlot(source)) {
            return PhotoStore.load(context, source);
        }
        if (!isValidatedDraftSlotPath(context, source)) {
            Log.w("QihangAod", "拒绝加载未通过校验的草稿路径");
            return null;
        }
        try {
            BitmapFactory.Options opts = new BitmapFactory.Options();
            opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
            return BitmapFactory.decodeFile(source, opts);
        } catch (Throwable t) {
            Log.w("QihangAod", "解码草稿照片失败: " + t.getMessage());
            return null;
        }
    }

    static File stageFromUri(Context context, String sessionId, Uri uri, String targetSlot)
            throws IOException {
        // Reads the picked image in two passes (bounds, then a sampled decode), applies the EXIF
        // rotation and caps the long edge at 2560 px, and writes it as JPEG quality 95 into a new
        // uniquely named file in the session directory.
        if (!isSupportedSlot(targetSlot)) {
            throw new IOException("非法目标槽位: " + targetSlot);
        }
        File dir = sessionDir(context, sessionId);
        String name = "photo-" + UUID.randomUUID().toString() + ".jpg";
        File staged = new File(dir, name);
        ensureWithinParent(dir, staged);

        BitmapFactory.Options bounds = new BitmapFactory.Options();
        bounds.inJustDecodeBounds = true;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            if (in == null) {
                throw new IOException("无法打开选中的图片");
            }
            BitmapFactory.decodeStream(in, null, bounds);
        }
        // The sample doubles until the long edge divided by it is at most 5120; for a 12000 px
        // edge: 12000 > 5120 gives 2, 6000 > 5120 gives 4, and 3000 stops the loop. If the bounds
        // decode fails the dimensions stay negative and the sample stays 1.
        int sample = 1;
        int longEdge = Math.max(bounds.outWidth, bounds.outHeight);
        while (longEdge / sample > 5120) {
            sample *= 2;
        }
        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inSampleSize = sample;
        opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
        Bitmap bitmap;
        try (InputStream in = context.getContentResolver().openInputStream(uri)) {
            // A null stream here makes decodeStream return null, which is reported just below as a
            // decode failure.
            bitmap = BitmapFactory.decodeStream(in, null, opts);
        }
        if (bitmap == null) {
            throw new IOException("无法解码选中的图片");
        }
        int rot = readExifRotation(context, uri);
        // The matrix rotates first and then scales; the long edge is the same before and after a
        // 90 or 270 degree turn, so the scale from the unrotated size still applies. Example: 3000
        // px gives a scale of 2560/3000, about 0.853.
        if (rot != 0 || Math.max(bitmap.getWidth(), bitmap.getHeight()) > 2560) {
            Matrix m = new Matrix();
            if (rot != 0) {
                m.postRotate(rot);
            }
            int le = Math.max(bitmap.getWidth(), bitmap.getHeight());
            if (le > 2560) {
                float s = 2560f / le;
                m.postScale(s, s);
            }
            Bitmap rotated = Bitmap.createBitmap(
                    bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), m, true);
            // The source bitmap is recycled only when createBitmap returned a new object, so the
            // image in use is never recycled here.
            if (rotated != bitmap) {
                bitmap.recycle();
                bitmap = rotated;
            }
        }
        // The temp file sits in the same directory as the target so the final rename stays on one
        // filesystem.
        File tmp = new File(dir, name + ".tmp");
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                if (!bitmap.compress(Bitmap.CompressFormat.JPEG, 95, out)) {
                    throw new IOException("编码暂存图失败");
                }
                out.flush();
                // Syncing the descriptor before the rename means the renamed file already has its
                // bytes on disk.
                out.getFD().sync();
            }
            atomicReplace(tmp, staged);
        } finally {
            // The finally block always recycles the bitmap and removes the temp file when the
            // rename did not consume it.
            bitmap.recycle();
            if (tmp.exists()) {
                tmp.delete();
            }
        }
        return staged;
    }

    static File stageExistingOrFallback(Context context, String sessionId, String targetSlot) {
        // Copies the best existing image for the slot (or the bundled default) into a new staged
        // file, and seeds the draft crop from the committed crop prefs when the draft has none.
        // Any failure deletes the staged file and returns null.
        if (!isSupportedSlot(targetSlot)) {
            return null;
        }
        File staged = null;
        try {
            File dir = sessionDir(context, sessionId);
            String name = "photo-" + UUID.randomUUID().toString() + ".jpg";
            staged = new File(dir, name);
            ensureWithinParent(dir, staged);
            File src = resolveExistingSourceCandidate(context, sessionId, targetSlot);
            if (src != null) {
                copyFileAtomicStrict(src, staged);
            } else {
                copyAssetDefaultToFile(context, staged);
            }
            SharedPreferences crop = cropPrefs(context, sessionId);
            // The presence of the zoom key alone decides whether to seed; x and y are then copied
            // with defaults 0.5, 0.5 and zoom 1 for keys that are missing in the committed prefs.
            if (!crop.contains("zoom_" + targetSlot)) {
                SharedPreferences legacy = context.getSharedPreferences(
                        COMMITTED_CROP_PREFS, Context.MODE_PRIVATE);
                if (legacy.contains("zoom_" + targetSlot)) {
                    SharedPreferences.Editor cropEditor = crop.edit();
                    cropEditor.putFloat("x_" + targetSlot,
                            legacy.getFloat("x_" + targetSlot, 0.5f));
                    cropEditor.putFloat("y_" + targetSlot,
                            legacy.getFloat("y_" + targetSlot, 0.5f));
                    cropEditor.putFloat("zoom_" + targetSlot,
                            legacy.getFloat("zoom_" + targetSlot, 1f));
                    // A failed prefs commit discards the staged file so the caller does not get a
                    // source without its crop.
                    if (!cropEditor.commit()) {
                        staged.delete();
                        return null;
                    }
                }
            }
            return staged;
        } catch (Throwable t) {
            if (staged != null && staged.exists()) {
                staged.delete();
            }
            Log.e("QihangAod", "准备草稿裁切源文件失败", t);
            return null;
        }
    }

    private static File resolveExistingSourceCandidate(
            Context context, String sessionId, String slot) {
        try {
            File draftRaw = rawFile(context, sessionId, slot);
            if (draftRaw.isFile() && draftRaw.length() > 0) {
                return draftRaw;
            }
            File draftSlot = slotFile(context, sessionId, slot);
            if (draftSlot.isFile() && draftSlot.length() > 0) {
                return draftSlot;
            }
        } catch (IOException ignored) {
        }
        File ceRaw = PhotoStore.rawFile(context, slot);
        if (ceRaw.isFile() && ceRaw.length() > 0) {
            return ceRaw;
        }
        File deRaw = PhotoStore.deFile(context, "raw_" + slot);
        if (deRaw.isFile() && deRaw.length() > 0) {
            return deRaw;
        }
        File ceSlot = PhotoStore.file(context, slot);
        if (ceSlot.isFile() && ceSlot.length() > 0) {
            return ceSlot;
        }
        File deSlot = PhotoStore.deFile(context, slot);
        if (deSlot.isFile() && deSlot.length() > 0) {
            return deSlot;
        }
        return null;
    }

    static void saveCroppedToDraft(
            Context context, String sessionId, String slot,
            File rawSource, Bitmap cropped,
            float cx, float cy, float zoom) throws IOException {
        // Stores the cropped bitmap and copies rawSource as the draft raw, writing the crop values
        // and setting the slot dirty.
        commitDraftSlotRevision(context, sessionId, slot, cropped, rawSource, false, true, cx, cy, zoom);
    }

    static boolean loadDefaultExampleToDraft(Context context, String sessionId, String slot) {
        // Puts the bundled default image into the slot as both the draft image and the draft raw,
        // with the crop keys removed and the slot marked dirty; any failure, including decode or
        // revision errors, returns false.
        if (!isSupportedSlot(slot)) {
            return false;
        }
        try {
            Bitmap bitmap = null;
            try (InputStream in = context.getAssets().open("photo/default.jpg")) {
                bitmap = BitmapFactory.decodeStream(in);
            }
            if (bitmap == null) {
                return false;
            }
            try {
                commitDraftSlotRevision(context, sessionId, slot, bitmap, null, true, false, 0.5f, 0.5f, 1.0f);
            } finally {
                // The decoded bitmap is recycled even when the revision throws, since the revision
                // writes its own PNG copy.
                bitmap.recycle();
            }
            return true;
        } catch (Throwable t) {
            Log.w("QihangAod", "草稿载入示例相片失败: " + t.getMessage());
            return false;
        }
    }

    /**
     * 把当前锁屏照片（无则用默认示例图）按 1:1 中心裁切同步到相框草稿。
     */
    static boolean syncFrameToLockDraftWithDefaultCrop(Context context, String sessionId) {
        // The lock source is looked up in the same order as for any recrop, so a draft lock photo
        // is used before the committed one.
        try {
            File lockSrc = resolveExistingSourceCandidate(context, sessionId, "lock_photo.png");
            Bitmap bitmap;
            if (lockSrc != null) {
                bitmap = BitmapFactory.decodeFile(lockSrc.getAbsolutePath());
            } else {
                try (InputStream in = context.getAssets().open("photo/default.jpg")) {
                    bitmap = BitmapFactory.decodeStream(in);
                }
            }
            if (bitmap == null) {
                return false;
            }
            int srcW = bitmap.getWidth();
            int srcH = bitmap.getHeight();
            // Takes the largest centred square; for 3000 × 4000 that is side 3000 with left 0 and
            // top 500.
            int side = Math.min(srcW, srcH);
            if (side <= 0) {
                bitmap.recycle();
                return false;
            }
            int left = (srcW - side) / 2;
            int top = (srcH - side) / 2;
            Bitmap square = Bitmap.createBitmap(bitmap, left, top, side, side);
            // When createBitmap returns the same object (already square) the original is not
            // recycled here; the finally below recycles it through square instead.
            if (square != bitmap) {
                bitmap.recycle();
            }
            try {
                commitDraftSlotRevision(context, sessionId, "frame_photo.png", square,
                        lockSrc, lockSrc == null, false, 0.5f, 0.5f, 1.0f);
            } finally {
                square.recycle();
            }
            return true;
        } catch (Throwable t) {
            Log.e("QihangAod", "同步留光相框草稿失败", t);
            return false;
        }
    }

    private static void commitDraftSlotRevision(
            Context context,
            String sessionId,
            String slot,
            Bitmap newBitmap,
            File rawSource,
            boolean useDefaultRaw,
            boolean writeCrop,
            float cx,
            float cy,
            float zoom) throws IOException {
        // Writes a new draft image and raw for one slot and then its prefs. Steps with live effect
        // happen last and in a fixed order, so a failure at any point can be undone from the
        // backups and the saved pref values.
        if (!isSupportedSlot(slot)) {
            throw new IOException("非法目标槽位: " + slot);
        }
        File dir = sessionDir(context, sessionId);
        File slotFile = slotFile(context, sessionId, slot);
        File rawFile = rawFile(context, sessionId, slot);
        // One nanoTime suffix per call keeps the stage and backup names of concurrent or leftover
        // revisions apart; a later successful revision of the same slot deletes any leftover
        // ".rev_prev." files.
        String revSuffix = String.valueOf(System.nanoTime());
        File stage = new File(dir, slot + ".rev_stage." + revSuffix);
        File slotBackup = new File(dir, slot + ".rev_prev." + revSuffix);
        File rawBackup = new File(dir, "raw_" + slot + ".rev_prev." + revSuffix);

        boolean hadX, hadY, hadZoom, hadDirty, prevDirty;
        float prevX, prevY, prevZoom;
        // Both presence and value of every key are captured, so rollback can put back old values
        // and also remove keys that did not exist before.
        SharedPreferences prefs = cropPrefs(context, sessionId);
        hadX = prefs.contains("x_" + slot);
        hadY = prefs.contains("y_" + slot);
        hadZoom = prefs.contains("zoom_" + slot);
        prevX = prefs.getFloat("x_" + slot, 0.5f);
        prevY = prefs.getFloat("y_" + slot, 0.5f);
        prevZoom = prefs.getFloat("zoom_" + slot, 1.0f);
        hadDirty = prefs.contains(KEY_DIRTY_PREFIX + slot);
        prevDirty = prefs.getBoolean(KEY_DIRTY_PREFIX + slot, false);

        // Zero-length files count as absent, so rollback deletes instead of restoring them, and
        // copyFileAtomicStrict is never asked to back up an empty file.
        boolean slotExistedBefore = slotFile.isFile() && slotFile.length() > 0;
        boolean rawExistedBefore = rawFile.isFile() && rawFile.length() > 0;

        // replacedSlot and replacedRaw record which live draft files were actually swapped, so
        // rollback only touches those.
        boolean replacedSlot = false;
        boolean replacedRaw = false;
        File rawStage = null;
        Throwable mainError = null;
        StringBuilder rollbackErrors = new StringBuilder();
        boolean deleteBackups = false;

        try {
            // Encoding into a stage file first means a compress failure changes nothing the rest
            // of the code can see.
            writeBitmapPngToFileStrict(newBitmap, stage);

            // Raw choice: the bundled default when asked, else a copy of a non-empty rawSource,
            // else no raw stage, in which case any existing draft raw is left as it is.
            if (useDefaultRaw) {
                rawStage = new File(dir, "raw_" + slot + ".rev_stage." + revSuffix);
                copyAssetDefaultToFileStrict(context, rawStage);
            } else if (rawSource != null && rawSource.isFile() && rawSource.length() > 0) {
                rawStage = new File(dir, "raw_" + slot + ".rev_stage." + revSuffix);
                copyFileAtomicStrict(rawSource, rawStage);
            } else {
                rawStage = null;
            }

            // Backups are copies, not renames, so the current draft files stay in place until the
            // atomic swaps below.
            if (slotExistedBefore) {
                copyFileAtomicStrict(slotFile, slotBackup);
            }
            if (rawExistedBefore) {
                copyFileAtomicStrict(rawFile, rawBackup);
            }

            // The slot is swapped before the raw; if the raw swap fails, replacedSlot alone is
            // true and only the slot is restored.
            atomicReplace(stage, slotFile);
            replacedSlot = true;

            if (rawStage != null) {
                atomicReplace(rawStage, rawFile);
                replacedRaw = true;
            }

            DraftRevisionFaultHook revisionHook = sDraftRevisionFaultHook;
            if (revisionHook != null && !revisionHook.beforeDraftPrefsCommit(sessionId, slot)) {
                throw new IOException("草稿偏好提交返回 false（测试注入）");
            }
            SharedPreferences.Editor editor = prefs.edit();
            // With writeCrop false the slot ends up with no crop keys at all rather than default
            // values.
            if (writeCrop) {
                editor.putFloat("x_" + slot, cx)
                        .putFloat("y_" + slot, cy)
                        .putFloat("zoom_" + slot, zoom);
            } else {
                editor.remove("x_" + slot)
                        .remove("y_" + slot)
                        .remove("zoom_" + slot);
            }
            // The dirty flag is set in both branches; it is what makes
            // commitDraftPhotosIntoTransaction pick this slot up.
            editor.putBoolean(KEY_DIRTY_PREFIX + slot, true);
            if (!editor.commit()) {
                throw new IOException("提交草稿裁切偏好失败");
            }
            // Only once the prefs are committed are the backups allowed to go, together with any
            // corrupt marker and old backups of this slot.
            deleteBackups = true;
            clearCorruptRevisionForSlot(context, sessionId, slot);
        } catch (Throwable t) {
            // Rollback runs three independent steps (slot file, raw file, prefs); each failure is
            // recorded and the remaining steps still run.
            mainError = t;
            DraftRevisionRollbackFaultHook hook = sDraftRevisionRollbackFaultHook;
            boolean restoreOk = true;

            if (replacedSlot) {
                try {
                    // A slot that existed before is copied back from its backup; one that did not
                    // is deleted so the draft returns to having no image.
                    if (slotExistedBefore) {
                        if (!slotBackup.isFile()) {
                            throw new IOException("修订前草稿槽位备份缺失: " + slotBackup.getName());
                        }
                        if (hook != null) {
                            hook.beforeRollbackSlotFile(sessionId, slot);
                        }
                        copyFileAtomicStrict(slotBackup, slotFile);
                    } else {
                        if (slotFile.exists()) {
                            if (hook != null && !hook.allowDeleteSlotOnRollback(sessionId, slot)) {
                                throw new IOException("删除新建草稿槽位被阻止: " + slotFile.getName());
                            }
                            if (!slotFile.delete()) {
                                throw new IOException("无法删除新建草稿槽位: " + slotFile.getName());
                            }
                        }
                    }
                } catch (Throwable rollbackError) {
                    restoreOk = false;
                    appendErr(rollbackErrors, "槽位回滚失败(" + slot + "): " + rollbackError.getMessage());
                    Log.w("QihangAod", "回滚草稿槽位失败: " + rollbackError.getMessage());
                }
            }

            if (replacedRaw) {
                try {
                    if (rawExistedBefore) {
                        if (!rawBackup.isFile()) {
                            throw new IOException("修订前草稿原图备份缺失: " + rawBackup.getName());
                        }
                        if (hook != null) {
                            hook.beforeRollbackRawFile(sessionId, slot);
                        }
                        copyFileAtomicStrict(rawBackup, rawFile);
                    } else {
                        if (rawFile.exists()) {
                            if (hook != null && !hook.allowDeleteRawOnRollback(sessionId, slot)) {
                                throw new IOException("删除新建草稿原图被阻止: " + rawFile.getName());
                            }
                            if (!rawFile.delete()) {
                                throw new IOException("无法删除新建草稿原图: " + rawFile.getName());
                            }
                        }
                    }
                } catch (Throwable rollbackError) {
                    restoreOk = false;
                    appendErr(rollbackErrors, "原图回滚失败(" + slot + "): " + rollbackError.getMessage());
                    Log.w("QihangAod", "回滚草稿原图失败: " + rollbackError.getMessage());
                }
            }

            // Prefs are restored only when a file was swapped, since no pref changes happen before
            // the first swap.
            if (replacedSlot || replacedRaw) {
                try {
                    if (hook != null
                            && !hook.allowRollbackPrefsCommit(sessionId, slot)) {
                        throw new IOException("回滚草稿裁切偏好被阻止");
                    }
                    SharedPreferences.Editor editor = prefs.edit();
                    if (hadX) {
                        editor.putFloat("x_" + slot, prevX);
                    } else {
                        editor.remove("x_" + slot);
                    }
                    if (hadY) {
                        editor.putFloat("y_" + slot, prevY);
                    } else {
                        editor.remove("y_" + slot);
                    }
                    if (hadZoom) {
                        editor.putFloat("zoom_" + slot, prevZoom);
                    } else {
                        editor.remove("zoom_" + slot);
                    }
                    if (hadDirty) {
                        editor.putBoolean(KEY_DIRTY_PREFIX + slot, prevDirty);
                    } else {
                        editor.remove(KEY_DIRTY_PREFIX + slot);
                    }
                    if (!editor.commit()) {
                        throw new IOException("草稿偏好回滚 commit() 返回 false");
                    }
                } catch (Throwable rollbackError) {
                    restoreOk = false;
                    appendErr(rollbackErrors, "偏好回滚失败(" + slot + "): " + rollbackError.getMessage());
                    Log.w("QihangAod", "回滚草稿偏好失败: " + rollbackError.getMessage());
                }
            }

            // Full undo: the backups are no longer needed, and the original error is rethrown as
            // is, or wrapped when it was not an IOException.
            if (restoreOk) {
                deleteBackups = true;
                if (mainError instanceof IOException) {
                    throw (IOException) mainError;
                }
                throw new IOException("更新草稿槽位失败: " + mainError.getMessage(), mainError);
            }

            // Partial undo: deleteBackups stays false so the .rev_prev copies stay on disk, the
            // session is marked corrupt, and the thrown message carries both the rollback errors
            // and the original error.
            String detail = rollbackErrors.toString();
            markSessionRevisionCorrupt(context, sessionId, slot, detail, slotBackup, rawBackup);
            ModuleDiagLog.record(context,
                    "✖ 草稿修订回滚失败(" + slot + ")：" + detail + "（已保留恢复备份并禁止该草稿用于应用）");
            throw new IOException("草稿修订失败且回滚未完全成功（已保留恢复备份并锁定该草稿禁止应用，请重新裁切该槽位或取消重选）："
                    + detail + " | 原错误：" + mainError.getMessage(), mainError);
        } finally {
            // Stage files are always removed; backups only when the revision or its rollback fully
            // succeeded.
            if (stage.exists()) {
                stage.delete();
            }
            if (rawStage != null && rawStage.exists()) {
                rawStage.delete();
            }
            if (deleteBackups) {
                if (slotBackup.exists()) {
                    slotBackup.delete();
                }
                if (rawBackup.exists()) {
                    rawBackup.delete();
                }
            }
        }
    }

    static boolean hasCorruptRevision(Context context, String sessionId) {
        // Checks the in-memory map first and then looks for any marker file, so the block also
        // holds after a restart through the markers.
        if (!isValidSessionId(sessionId)) {
            return false;
        }
        if (CORRUPT_SESSIONS_MEM.containsKey(sessionId)) {
            return true;
        }
        File dir = existingSessionDirOrNull(context, sessionId);
        if (dir == null) {
            return false;
        }
        File[] files = dir.listFiles();
        if (files == null) {
            return false;
        }
        for (File f : files) {
            if (f != null && f.isFile() && f.getName().startsWith(CORRUPT_REVISION_PREFIX)) {
                return true;
            }
        }
        return false;
    }

    static String getCorruptRevisionDetail(Context context, String sessionId) {
        if (!isValidSessionId(sessionId)) {
            return "";
        }
        // Detail from marker files wins, joined with "; "; unreadable markers contribute their
        // file names; the in-memory detail is used only when no marker text was found.
        String memDetail = CORRUPT_SESSIONS_MEM.get(sessionId);
        File dir = existingSessionDirOrNull(context, sessionId);
        if (dir != null) {
            File[] files = dir.listFiles();
            if (files != null) {
                StringBuilder sb = new StringBuilder();
                for (File f : files) {
                    if (f != null && f.isFile() && f.getName().startsWith(CORRUPT_REVISION_PREFIX)) {
                        try {
                            String line = new String(Files.readAllBytes(f.toPath()),
                                    StandardCharsets.UTF_8).trim();
                            appendErr(sb, line);
                        } catch (Throwable ignored) {
                            appendErr(sb, f.getName());
                        }
                    }
                }
                if (sb.length() > 0) {
                    return sb.toString();
                }
            }
        }
        return memDetail != null ? memDetail : "";
    }

    private static void markSessionRevisionCorrupt(
            Context context, String sessionId, String slot, String detail,
            File slotBackup, File rawBackup) {
        // Backup names are appended only for files that really exist, e.g.
        // "...[slotBak=lock_photo.png.rev_prev.123]".
        String payload = (detail == null ? "" : detail)
                + (slotBackup != null && slotBackup.isFile() ? " [slotBak=" + slotBackup.getName() + "]" : "")
                + (rawBackup != null && rawBackup.isFile() ? " [rawBak=" + rawBackup.getName() + "]" : "");
        // The memory entry is written before the marker file so a failed file write still leaves
        // the session blocked in this process; that failure is only logged.
        CORRUPT_SESSIONS_MEM.put(sessionId, payload);
        try {
            File dir = sessionDir(context, sessionId);
            File marker = new File(dir, CORRUPT_REVISION_PREFIX + slot);
            ensureWithinParent(dir, marker);
            writeTextFileAtomicStrict(payload, marker);
        } catch (Throwable t) {
            Log.w("QihangAod", "写入草稿损坏标记失败: " + t.getMessage());
        }
    }

    private static void clearCorruptRevisionForSlot(Context context, String sessionId, String slot) {
        // Removes this slot's marker and every leftover ".rev_prev." backup of its image and raw;
        // the memory entry is cleared only when no other slot's marker remains.
        if (!isValidSessionId(sessionId) || !isSupportedSlot(slot)) {
            return;
        }
        File dir = existingSessionDirOrNull(context, sessionId);
        boolean anyCorrupt = false;
        if (dir != null) {
            File marker = new File(dir, CORRUPT_REVISION_PREFIX + slot);
            if (marker.exists()) {
                marker.delete();
            }
            File[] files = dir.listFiles();
            if (files != null) {
                for (File f : files) {
                    if (f == null) continue;
                    String n = f.getName();
                    // The raw pattern needs its own test because "raw_lock_photo.png.rev_prev.x"
                    // does not start with "lock_photo.png".
                    if (n.startsWith(slot + ".rev_prev.") || n.startsWith("raw_" + slot + ".rev_prev.")) {
                        f.delete();
                    } else if (f.isFile() && n.startsWith(CORRUPT_REVISION_PREFIX)) {
                        anyCorrupt = true;
                    }
                }
            }
        }
        if (!anyCorrupt) {
            CORRUPT_SESSIONS_MEM.remove(sessionId);
        }
    }

    // -------------------------------------------------------------------
    // 提交事务
    // -------------------------------------------------------------------

    static final class SlotBackupEntry {
        /**
         * One live target from ALL_STORAGE_KEYS: existed true means backupCopy holds its earlier
         * bytes; false means rollback deletes whatever the commit created there.
         */
        final String storageKey;
        final File targetFile;
        final boolean existed;
        final String backupName;
        final File backupCopy;

        SlotBackupEntry(String storageKey, File targetFile, boolean existed,
                        String backupName, File backupCopy) {
            this.storageKey = storageKey;
            this.targetFile = targetFile;
            this.existed = existed;
            this.backupName = backupName == null ? "" : backupName;
            this.backupCopy = backupCopy;
        }
    }

    static final class RollbackResult {
        /**
         * snapshotPreserved tells the caller the snapshot directory is still on disk, for later
         * recovery or inspection.
         */
        final boolean ok;
        final boolean snapshotPreserved;
        final String detail;

        RollbackResult(boolean ok, boolean snapshotPreserved, String detail) {
            this.ok = ok;
            this.snapshotPreserved = snapshotPreserved;
            this.detail = detail == null ? "" : detail;
        }
    }

    static final class RecoveryResult {
        /**
         * failedCount and unresolvedTxIds cover entries that could be neither replayed nor
         * deleted; those stay on disk for the next run.
         */
        final boolean ok;
        final int recoveredCount;
        final int cleanedCount;
        final int failedCount;
        final List<String> unresolvedTxIds;
        final String detail;

        RecoveryResult(boolean ok, int recoveredCount, int cleanedCount, int failedCount,
                       List<String> unresolvedTxIds, String detail) {
            this.ok = ok;
            this.recoveredCount = recoveredCount;
            this.cleanedCount = cleanedCount;
            this.failedCount = failedCount;
            this.unresolvedTxIds = unresolvedTxIds != null
                    ? Collections.unmodifiableList(new ArrayList<>(unresolvedTxIds))
                    : Collections.emptyList();
            this.detail = detail == null ? "" : detail;
        }

        boolean hasChanges() {
            // Only replayed snapshots count as changes; deleting already finished directories does
            // not.
            return recoveredCount > 0;
        }
    }

    static final class CommitSnapshot {
        /**
         * In-memory form of one transaction journal, built either by beginTransactionSnapshot or
         * by fromJournalDir; the crop arrays are indexed by ALL_SLOTS, and presence flags of false
         * mean the key was absent.
         */
        final String txId;
        final File snapshotDir;
        final long createdAtMs;
        final boolean hasFollowPref;
        final boolean followPrefValue;
        final JSONObject moduleState;
        final List<SlotBackupEntry> fileEntries = new ArrayList<>();
        final boolean[] cropXPresent = new boolean[ALL_SLOTS.length];
        final boolean[] cropYPresent = new boolean[ALL_SLOTS.length];
        final boolean[] cropZoomPresent = new boolean[ALL_SLOTS.length];
        final float[] cropX = new float[ALL_SLOTS.length];
        final float[] cropY = new float[ALL_SLOTS.length];
        final float[] cropZoom = new float[ALL_SLOTS.length];

        CommitSnapshot(String txId, File snapshotDir, long createdAtMs,
                       boolean hasFollowPref, boolean followPrefValue, JSONObject moduleState) {
            this.txId = txId;
            this.snapshotDir = snapshotDir;
            this.createdAtMs = createdAtMs;
            this.hasFollowPref = hasFollowPref;
            this.followPrefValue = followPrefValue;
            this.moduleState = moduleState;
        }

        RollbackResult rollbackDetailed(Context context, boolean keepSnapshotOnFailure) {
            // Restores every file entry, then the committed crop prefs for all three slots, the
            // follow pref and the module state. Each step runs even when an earlier one failed.
            // tx_state and the snapshot directory are left for the caller to handle.
            RecoveryFaultInjector injector = sRecoveryFaultInjector;
            StringBuilder errors = new StringBuilder();
            boolean ok = true;

            for (SlotBackupEntry e : fileEntries) {
                try {
                    if (e.existed) {
                        // A missing or empty backup for a file that existed is counted as a
                        // failure and that target is left untouched.
                        if (e.backupCopy == null || !e.backupCopy.isFile() || e.backupCopy.length() <= 0) {
                            appendErr(errors, "备份文件缺失: " + e.storageKey);
                            ok = false;
                            continue;
                        }
                        if (injector != null) {
                            injector.beforeRestoreFile(e.storageKey, e.targetFile);
                        }
                        copyFileAtomicStrict(e.backupCopy, e.targetFile);
                        // The restore is checked by comparing file lengths only.
                        if (!e.targetFile.isFile() || e.targetFile.length() != e.backupCopy.length()) {
                            appendErr(errors, "还原校验不一致: " + e.storageKey);
                            ok = false;
                        }
                    } else {
                        if (e.targetFile != null && e.targetFile.exists()) {
                            if (injector != null) {
                                injector.beforeDeleteTarget(e.storageKey, e.targetFile);
                            }
                            // A delete that returns false, or a file that is still there
                            // afterwards, counts as failure.
                            if (!e.targetFile.delete() || e.targetFile.exists()) {
                                appendErr(errors, "清理新增文件失败: " + e.storageKey);
                                ok = false;
                            }
                        }
                    }
                } catch (Throwable t) {
                    appendErr(errors, e.storageKey + ": " + t.getMessage());
                    Log.w("QihangAod", "回滚文件失败 " + e.storageKey + ": " + t.getMessage());
                    ok = false;
                }
            }

            try {
                if (injector != null && !injector.allowCropPrefsCommit()) {
                    throw new IOException("注入的裁切偏好提交失败");
                }
                SharedPreferences.Editor editor =
                        context.getSharedPreferences(COMMITTED_CROP_PREFS, Context.MODE_PRIVATE).edit();
                // All three slots are written in one commit, and keys absent at snapshot time are
                // removed, so the crop prefs match the snapshot exactly.
                for (int i = 0; i < ALL_SLOTS.length; i++) {
                    String slot = ALL_SLOTS[i];
                    if (cropXPresent[i]) {
                        editor.putFloat("x_" + slot, cropX[i]);
                    } else {
                        editor.remove("x_" + slot);
                    }
                    if (cropYPresent[i]) {
                        editor.putFloat("y_" + slot, cropY[i]);
                    } else {
                        editor.remove("y_" + slot);
                    }
                    if (cropZoomPresent[i]) {
                        editor.putFloat("zoom_" + slot, cropZoom[i]);
                    } else {
                        editor.remove("zoom_" + slot);
                    }
                }
                if (!editor.commit()) {
                    appendErr(errors, "裁切偏好 commit 返回 false");
                    ok = false;
                }
            } catch (Throwable t) {
                appendErr(errors, "裁切偏好: " + t.getMessage());
                Log.w("QihangAod", "回滚裁切偏好失败: " + t.getMessage());
                ok = false;
            }

            try {
                if (injector != null && !injector.allowFollowPrefCommit()) {
                    throw new IOException("注入的跟随偏好提交失败");
                }
                SharedPreferences.Editor e =
                        context.getSharedPreferences(EDITOR_PREF_NAME, Context.MODE_PRIVATE).edit();
                if (hasFollowPref) {
                    e.putBoolean(KEY_HOME_FOLLOW_LOCK, followPrefValue);
                } else {
                    e.remove(KEY_HOME_FOLLOW_LOCK);
                }
                if (!e.commit()) {
                    appendErr(errors, "跟随偏好 commit 返回 false");
                    ok = false;
                }
            } catch (Throwable t) {
                appendErr(errors, "跟随偏好: " + t.getMessage());
                Log.w("QihangAod", "回滚跟随偏好失败: " + t.getMessage());
                ok = false;
            }

            if (moduleState != null) {
                try {
                    if (injector != null && !injector.allowModuleStateRestore()) {
                        throw new IOException("注入的模块状态恢复失败");
                    }
                    // keepSnapshotOnFailure is only passed through to the module-state restore;
                    // this method does not delete the snapshot itself.
                    if (!PreModuleWallpaperBackup.restoreModuleStateJsonStrict(
                            context, moduleState, keepSnapshotOnFailure)) {
                        appendErr(errors, "模块状态偏好还原失败");
                        ok = false;
                    }
                } catch (Throwable t) {
                    appendErr(errors, "模块状态: " + t.getMessage());
                    ok = false;
                }
            }

            String detail = ok
                    ? "照片、裁切偏好与模块状态已完整回滚"
                    : "回滚未完全成功（保留事务快照证据）: " + errors;
            ModuleDiagLog.record(context,
                    ok ? "照片事务回滚完成" : "✖ " + detail);
            // Preserved whenever the rollback failed or the directory still exists;
            // rollbackTransactionSnapshot works out its own final value.
            boolean preserved = !ok || snapshotDir.exists();
            return new RollbackResult(ok, preserved, detail);
        }

        boolean rollback(Context context) {
            // Goes through rollbackTransactionSnapshot so locking, tx_state updates and directory
            // cleanup also apply.
            return rollbackTransactionSnapshot(context, this, true).ok;
        }

        static CommitSnapshot fromJournalDir(Context context, File snapshotDir) throws IOException {
            // Rebuilds a snapshot from disk with strict checks; any missing field, wrong version,
            // id mismatch, bad float, unknown or duplicate key or missing backup throws, and
            // recovery then marks the directory RECOVERY_FAILED instead of restoring from it.
            if (context == null || snapshotDir == null || !snapshotDir.isDirectory()) {
                throw new IOException("快照目录无效");
            }
            File journal = new File(snapshotDir, SNAPSHOT_JOURNAL_FILE);
            if (!journal.isFile() || journal.length() <= 0) {
                throw new IOException("事务日志缺失或为空: " + snapshotDir.getName());
            }

            String json = new String(Files.readAllBytes(journal.toPath()), StandardCharsets.UTF_8);
            final JSONObject root;
            try {
                root = new JSONObject(json);
            } catch (Throwable t) {
                throw new IOException("事务日志 JSON 解析失败: " + t.getMessage(), t);
            }

            if (root.optInt("version", -1) != JOURNAL_VERSION) {
                throw new IOException("不支持的事务日志版本: " + root.optInt("version", -1));
            }
            String txId = root.optString("txId", "");
            // The txId must be valid and equal to the directory name, so a journal copied into
            // another snapshot directory is rejected.
            if (!isValidTxId(txId) || !snapshotDir.getName().equals(txId)) {
                throw new IOException("事务 ID 与目录不匹配: " + txId);
            }

            long createdAtMs = root.optLong("createdAtMs", 0L);
            JSONObject follow = root.optJSONObject("follow");
            if (follow == null || !follow.has("present") || !follow.has("value")) {
                throw new IOException("事务日志缺少 follow 字段");
            }
            boolean hasFollow = follow.optBoolean("present", false);
            // The defaults never apply because has() was checked just above.
            boolean followVal = follow.optBoolean("value", true);

            JSONObject moduleState = root.optJSONObject("moduleState");
            // The module state must contain at least "aod_style" and "last_kind" to be used for
            // restore.
            if (moduleState == null || !moduleState.has("aod_style") || !moduleState.has("last_kind")) {
                throw new IOException("事务日志缺少 moduleState 字段");
            }

            CommitSnapshot snapshot = new CommitSnapshot(
                    txId, snapshotDir, createdAtMs, hasFollow, followVal, moduleState);

            JSONObject crop = root.optJSONObject("cropPrefs");
            if (crop == null) {
                throw new IOException("事务日志缺少 cropPrefs 字段");
            }
            for (int i = 0; i < ALL_SLOTS.length; i++) {
                String slot = ALL_SLOTS[i];
                JSONObject c = crop.optJSONObject(slot);
                if (c == null || !c.has("hasX") || !c.has("hasY") || !c.has("hasZoom")) {
                    throw new IOException("cropPrefs 缺少槽位结构: " + slot);
                }
                snapshot.cropXPresent[i] = c.optBoolean("hasX", false);
                snapshot.cropYPresent[i] = c.optBoolean("hasY", false);
                snapshot.cropZoomPresent[i] = c.optBoolean("hasZoom", false);
                if (snapshot.cropXPresent[i]) {
                    snapshot.cropX[i] = parseFiniteFloat(c.optString("x", ""),
                            "x_" + slot);
                }
                if (snapshot.cropYPresent[i]) {
                    snapshot.cropY[i] = parseFiniteFloat(c.optString("y", ""),
                            "y_" + slot);
                }
                if (snapshot.cropZoomPresent[i]) {
                    snapshot.cropZoom[i] = parseFiniteFloat(c.optString("zoom", ""),
                            "zoom_" + slot);
                }
            }

            JSONArray files = root.optJSONArray("files");
            // The count check, the unique-key set and the required-key loop below together make
            // the entries exactly ALL_STORAGE_KEYS, each once, in any order.
            if (files == null || files.length() != ALL_STORAGE_KEYS.length) {
                throw new IOException("files 条目数量不完整");
            }
            Set<String> seenKeys = new HashSet<>();
            for (int i = 0; i < files.length(); i++) {
                JSONObject item = files.optJSONObject(i);
                if (item == null || !item.has("key") || !item.has("existed")) {
                    throw new IOException("files 条目格式损坏 #" + i);
                }
                String storageKey = item.optString("key", "");
                File targetFile = resolveOwnedTargetFile(context, storageKey);
                if (targetFile == null || !seenKeys.add(storageKey)) {
                    throw new IOException("非法或重复的存储键: " + storageKey);
                }
                boolean existed = item.optBoolean("existed", false);
                String backupName = item.optString("backup", "");
                File backupCopy = null;
                if (existed) {
                    // A backup is resolved only from a validated name inside snapshotDir and must
                    // be a non-empty file.
                    if (!isValidBackupFileName(backupName)) {
                        throw new IOException("非法备份文件名: " + backupName);
                    }
                    backupCopy = new File(snapshotDir, backupName);
                    ensureWithinParent(snapshotDir, backupCopy);
                    if (!backupCopy.isFile() || backupCopy.length() <= 0) {
                        throw new IOException("备份文件缺失或为空: " + backupName);
                    }
                }
                snapshot.fileEntries.add(new SlotBackupEntry(
                        storageKey, targetFile, existed, backupName, backupCopy));
            }
            for (String requiredKey : ALL_STORAGE_KEYS) {
                if (!seenKeys.contains(requiredKey)) {
                    throw new IOException("事务日志遗漏存储键: " + requiredKey);
                }
            }

            return snapshot;
        }
    }

    interface CommitTargetWriter {
        /**
         * Writes one committed file; tests can pass their own writer to commitDraft, otherwise
         * DEFAULT_COMMIT_WRITER is used.
         */
        void writeSlotFile(Context context, File source, File ceTarget,
                           File deTarget, boolean alsoDe) throws IOException;
    }

    static final class CommitResult {
        /**
         * On success snapshot is the still-pending transaction the caller must finish; it is null
         * on every failure.
         */
        final boolean ok;
        final String detail;
        final CommitSnapshot snapshot;

        CommitResult(boolean ok, String detail, CommitSnapshot snapshot) {
            this.ok = ok;
            this.detail = detail == null ? "" : detail;
            this.snapshot = snapshot;
        }
    }

    static final CommitTargetWriter DEFAULT_COMMIT_WRITER = (ctx, source, ce, de, alsoDe) -> {
        // Copies to CE and then, when alsoDe is set, to DE; a CE failure throws before DE is
        // touched. When source and ce are the same file, the CE copy returns early and only DE is
        // written.
        if (source == null || !source.isFile() || source.length() <= 0) {
            throw new IOException("待提交源文件缺失或为空: "
                    + (source == null ? "null" : source.getName()));
        }
        if (ce == null) {
            throw new IOException("CE 目标路径为空");
        }
        copyFileAtomicStrict(source, ce);
        if (alsoDe) {
            if (de == null) {
                throw new IOException("DE 目标路径为空: " + ce.getName());
            }
            copyFileAtomicStrict(source, de);
        }
    };

    // -------------------------------------------------------------------
    // 事务前置快照 API
    // -------------------------------------------------------------------

    static CommitSnapshot beginTransactionSnapshot(Context context) throws IOException {
        // Opens a transaction: under the transaction lock it creates a unique snapshot directory,
        // records the follow pref, module state and crop prefs, backs up all 12 targets, writes
        // the journal and moves the state to PENDING. Any failure removes the directory and
        // rethrows.
        if (context == null) {
            throw new IOException("Context 为空");
        }
        PreModuleWallpaperBackup.lockTransaction();
        try {
            File snapshotRoot = new File(context.getFilesDir(), SNAPSHOT_ROOT_DIR);

            long createdAtMs = System.currentTimeMillis();
            long rnd = RNG.nextLong() & 0xffffffffL;
            // Same id scheme as sessions with a "tx_" prefix; mkdirs returns false if the
            // directory already exists, so a colliding id fails instead of sharing a directory.
            String txId = "tx_" + createdAtMs + "_" + Long.toHexString(rnd);
            File snapshotDir = new File(snapshotRoot, txId);
            if (!snapshotDir.mkdirs()) {
                throw new IOException("无法创建事务快照目录");
            }
            // Registered before any file is written so a recovery or unresolved-check running
            // meanwhile skips this directory.
            ACTIVE_TX_IDS.add(txId);
            try {
                writeTxStateAtomic(snapshotDir, TX_STATE_PREPARING);

                SharedPreferences editorPrefs =
                        context.getSharedPreferences(EDITOR_PREF_NAME, Context.MODE_PRIVATE);
                boolean hasFollowPref = editorPrefs.contains(KEY_HOME_FOLLOW_LOCK);
                // The value is read even when the key is absent; rollback then uses hasFollowPref
                // to remove the key instead of writing this default.
                boolean followPrefValue = editorPrefs.getBoolean(KEY_HOME_FOLLOW_LOCK, true);

                JSONObject moduleState = PreModuleWallpaperBackup.captureModuleStateJson(context);
                if (moduleState == null) {
                    throw new IOException("采集模块状态快照失败");
                }

                CommitSnapshot snapshot = new CommitSnapshot(
                        txId, snapshotDir, createdAtMs, hasFollowPref, followPrefValue, moduleState);

                SharedPreferences cropPrefs =
                        context.getSharedPreferences(COMMITTED_CROP_PREFS, Context.MODE_PRIVATE);
                for (int i = 0; i < ALL_SLOTS.length; i++) {
                    String slot = ALL_SLOTS[i];
                    if (cropPrefs.contains("x_" + slot)) {
                        snapshot.cropXPresent[i] = true;
                        snapshot.cropX[i] = cropPrefs.getFloat(
                                "x_" + slot, 0.5f);
                    }
                    if (cropPrefs.contains("y_" + slot)) {
                        snapshot.cropYPresent[i] = true;
                        snapshot.cropY[i] = cropPrefs.getFloat(
                                "y_" + slot, 0.5f);
                    }
                    if (cropPrefs.contains("zoom_" + slot)) {
                        snapshot.cropZoomPresent[i] = true;
                        snapshot.cropZoom[i] = cropPrefs.getFloat(
                                "zoom_" + slot, 1.0f);
                    }
                }

                // Every key gets an entry, including absent files (existed false), so rollback can
                // also delete files that the commit creates.
                for (String storageKey : ALL_STORAGE_KEYS) {
                    File targetFile = resolveOwnedTargetFile(context, storageKey);
                    addSnapshotFileEntry(snapshot, storageKey, targetFile);
                }

                // Journal before PENDING: a crash in between leaves PREPARING with a journal,
                // which recovery replays, while PREPARING without a journal is simply deleted.
                writeSnapshotJournal(snapshot);
                writeTxStateAtomic(snapshotDir, TX_STATE_PENDING);
                return snapshot;
            } catch (Throwable t) {
                ACTIVE_TX_IDS.remove(txId);
                deleteRecursiveChecked(snapshotDir);
                throw t;
            }
        } finally {
            PreModuleWallpaperBackup.unlockTransaction();
        }
    }

    static CommitSnapshot createCommitSnapshot(Context context) throws IOException {
        return beginTransactionSnapshot(context);
    }

    private static void writeSnapshotJournal(CommitSnapshot snapshot) throws IOException {
        // Floats are stored as strings and as "" when absent, which is what fromJournalDir parses
        // back; file entries keep ALL_STORAGE_KEYS order.
        try {
            JSONObject root = new JSONObject();
            root.put("version", JOURNAL_VERSION);
            root.put("txId", snapshot.txId);
            root.put("createdAtMs", snapshot.createdAtMs);

            JSONArray files = new JSONArray();
            for (SlotBackupEntry e : snapshot.fileEntries) {
                JSONObject item = new JSONObject();
                item.put("key", e.storageKey);
                item.put("existed", e.existed);
                item.put("backup", e.backupName);
                files.put(item);
            }
            root.put("files", files);

            JSONObject crop = new JSONObject();
            for (int i = 0; i < ALL_SLOTS.length; i++) {
                JSONObject c = new JSONObject();
                c.put("hasX", snapshot.cropXPresent[i]);
                c.put("x", snapshot.cropXPresent[i] ? Float.toString(snapshot.cropX[i]) : "");
                c.put("hasY", snapshot.cropYPresent[i]);
                c.put("y", snapshot.cropYPresent[i] ? Float.toString(snapshot.cropY[i]) : "");
                c.put("hasZoom", snapshot.cropZoomPresent[i]);
                c.put("zoom", snapshot.cropZoomPresent[i] ? Float.toString(snapshot.cropZoom[i]) : "");
                crop.put(ALL_SLOTS[i], c);
            }
            root.put("cropPrefs", crop);

            JSONObject follow = new JSONObject();
            follow.put("present", snapshot.hasFollowPref);
            follow.put("value", snapshot.followPrefValue);
            root.put("follow", follow);

            root.put("moduleState", snapshot.moduleState);

            File journal = new File(snapshot.snapshotDir, SNAPSHOT_JOURNAL_FILE);
            writeTextFileAtomicStrict(root.toString(), journal);
        } catch (IOException ioe) {
            throw ioe;
        } catch (Throwable t) {
            throw new IOException("序列化事务日志失败: " + t.getMessage(), t);
        }
    }

    static void writeTxStateAtomic(File snapshotDir, String state) throws IOException {
        // The directory must already exist; the state is written as a whole file through a temp
        // file and rename.
        if (snapshotDir == null || !snapshotDir.isDirectory()) {
            throw new IOException("快照目录不存在");
        }
        TxLifecycleFaultHook hook = sTxLifecycleFaultHook;
        if (hook != null) {
            hook.beforeWriteTxState(snapshotDir, state);
        }
        writeTextFileAtomicStrict(state, new File(snapshotDir, TX_STATE_FILE));
    }

    private static boolean deleteSnapshotDirChecked(File snapshotDir) {
        // A null directory counts as deleted; a vetoing test hook reports failure without deleting
        // anything.
        if (snapshotDir == null) {
            return true;
        }
        TxLifecycleFaultHook hook = sTxLifecycleFaultHook;
        if (hook != null && !hook.allowDeleteSnapshotDir(snapshotDir)) {
            return false;
        }
        return deleteRecursiveChecked(snapshotDir);
    }

    static String readTxState(File snapshotDir) {
        // Returns "" for a missing or unreadable state file; recovery treats "" like any
        // unfinished state and replays the journal.
        if (snapshotDir == null || !snapshotDir.isDirectory()) {
            return "";
        }
        File stateFile = new File(snapshotDir, TX_STATE_FILE);
        if (!stateFile.isFile()) {
            return "";
        }
        try {
            return new String(Files.readAllBytes(stateFile.toPath()), StandardCharsets.UTF_8).trim();
        } catch (Throwable ignored) {
            return "";
        }
    }

    static void completeTransactionSnapshot(Context context, CommitSnapshot snapshot) throws IOException {
        // Finishes a successful transaction: writes COMMITTED, drops the id from the active set
        // and deletes the directory. If the delete fails the COMMITTED directory stays and the
        // next recovery run deletes it.
        if (snapshot == null) {
            return;
        }
        PreModuleWallpaperBackup.lockTransaction();
        try {
            if (snapshot.snapshotDir != null && snapshot.snapshotDir.isDirectory()) {
                // COMMITTED is persisted before the delete, so a crash during deletion can never
                // make recovery undo a commit that succeeded.
                writeTxStateAtomic(snapshot.snapshotDir, TX_STATE_COMMITTED);
            }
            if (snapshot.txId != null) {
                ACTIVE_TX_IDS.remove(snapshot.txId);
            }
            if (snapshot.snapshotDir != null && !deleteSnapshotDirChecked(snapshot.snapshotDir)) {
                String warn = "已写入 COMMITTED 状态，但清理已提交事务快照目录失败: "
                        + snapshot.snapshotDir.getName();
                Log.w("QihangAod", warn);
                if (context != null) {
                    ModuleDiagLog.record(context, "⚠ " + warn);
                }
            }
        } finally {
            PreModuleWallpaperBackup.unlockTransaction();
        }
    }

    static RollbackResult rollbackTransactionSnapshot(
            Context context, CommitSnapshot snapshot, boolean keepSnapshotOnFailure) {
        // Undoes the transaction from its snapshot and then settles the directory: on success
        // COMMITTED and deletion, on failure RECOVERY_FAILED with the directory kept.
        if (snapshot == null) {
            return new RollbackResult(false, false, "事务快照为空，无法回滚");
        }
        PreModuleWallpaperBackup.lockTransaction();
        try {
            RollbackResult result = snapshot.rollbackDetailed(context, keepSnapshotOnFailure);
            if (snapshot.txId != null) {
                ACTIVE_TX_IDS.remove(snapshot.txId);
            }
            if (result.ok) {
                if (snapshot.snapshotDir != null && snapshot.snapshotDir.isDirectory()) {
                    // If COMMITTED cannot be written the directory stays PENDING and the result is
                    // reported as failed; a later recovery would replay the same snapshot onto the
                    // already restored files.
                    try {
                        writeTxStateAtomic(snapshot.snapshotDir, TX_STATE_COMMITTED);
                    } catch (Throwable t) {
                        String warn = result.detail + "（但最终状态 COMMITTED 持久化失败，已保留完整可恢复快照："
                                + t.getMessage() + "）";
                        Log.w("QihangAod", warn);
                        if (context != null) {
                            ModuleDiagLog.record(context, "✖ " + warn);
                        }
                        return new RollbackResult(false, true, warn);
                    }
                }
                // A successful rollback whose directory could not be deleted still reports ok,
                // with snapshotPreserved true.
                boolean cleaned = snapshot.snapshotDir == null || deleteSnapshotDirChecked(snapshot.snapshotDir);
                if (!cleaned) {
                    return new RollbackResult(true, true,
                            result.detail + "（已写入 COMMITTED 但清理快照目录失败，待后续清理）");
                }
                return new RollbackResult(true, false, result.detail);
            }
            try {
                // Best effort; a RECOVERY_FAILED or leftover PENDING directory makes
                // hasUnresolvedRecovery true and so blocks later commits.
                if (snapshot.snapshotDir != null && snapshot.snapshotDir.isDirectory()) {
                    writeTxStateAtomic(snapshot.snapshotDir, TX_STATE_RECOVERY_FAILED);
                }
            } catch (Throwable ignored) {
            }
            return new RollbackResult(false, true, result.detail);
        } finally {
            PreModuleWallpaperBackup.unlockTransaction();
        }
    }

    static boolean hasUnresolvedRecovery(Context context) {
        // True when some snapshot directory not owned by a running transaction is neither
        // COMMITTED nor an empty PREPARING one; plain files in the root are ignored here.
        if (context == null) {
            return false;
        }
        PreModuleWallpaperBackup.lockTransaction();
        try {
            File snapshotRoot = new File(context.getFilesDir(), SNAPSHOT_ROOT_DIR);
            File[] entries = snapshotRoot.listFiles();
            if (entries == null) {
                return false;
            }
            for (File e : entries) {
                if (!e.isDirectory() || ACTIVE_TX_IDS.contains(e.getName())) {
                    continue;
                }
                String state = readTxState(e);
                if (TX_STATE_COMMITTED.equals(state)) {
                    continue;
                }
                if (TX_STATE_PREPARING.equals(state) && isEmptyPreparingDir(e)) {
                    continue;
                }
                return true;
            }
            return false;
        } finally {
            PreModuleWallpaperBackup.unlockTransaction();
        }
    }

    private static boolean isEmptyPreparingDir(File dir) {
        // Only the absence of the journal is checked; PREPARING is written before the journal, so
        // no journal means no backup needs restoring.
        return !new File(dir, SNAPSHOT_JOURNAL_FILE).exists();
    }

    static RecoveryResult recoverIncompleteCommits(Context context) {
        // Processes every entry in the snapshot root: stray files and finished directories are
        // deleted, and all other directories are parsed from their journal and rolled back.
        // Failures are counted and the evidence kept.
        if (context == null) {
            return new RecoveryResult(false, 0, 0, 1, null, "Context 为空");
        }
        PreModuleWallpaperBackup.lockTransaction();
        try {
            File snapshotRoot = new File(context.getFilesDir(), SNAPSHOT_ROOT_DIR);
            File[] entries = snapshotRoot.listFiles();
            // A missing or empty snapshot root is a success with nothing to do.
            if (entries == null || entries.length == 0) {
                return new RecoveryResult(true, 0, 0, 0, null, "无未完成事务快照");
            }

            int recovered = 0;
            int cleaned = 0;
            int failed = 0;
            List<String> unresolved = new ArrayList<>();
            StringBuilder errors = new StringBuilder();

            for (File entry : entries) {
                // Directories of transactions running in this process are skipped, so recovery
                // never undoes a commit still in progress.
                if (ACTIVE_TX_IDS.contains(entry.getName())) {
                    continue;
                }
                if (!entry.isDirectory()) {
                    if (entry.delete()) {
                        cleaned++;
                    } else {
                        failed++;
                        unresolved.add(entry.getName());
                        appendErr(errors, "无法删除异常文件: " + entry.getName());
                    }
                    continue;
                }
                String state = readTxState(entry);
                if (TX_STATE_COMMITTED.equals(state)) {
                    if (deleteSnapshotDirChecked(entry)) {
                        cleaned++;
                    } else {
                        failed++;
                        unresolved.add(entry.getName());
                        appendErr(errors, "无法删除已提交快照目录: " + entry.getName());
                    }
                    continue;
                }
                if (TX_STATE_PREPARING.equals(state) && isEmptyPreparingDir(entry)) {
                    if (deleteSnapshotDirChecked(entry)) {
                        cleaned++;
                    } else {
                        failed++;
                        unresolved.add(entry.getName());
                        appendErr(errors, "无法删除中断 PREPARING 目录: " + entry.getName());
                    }
                    continue;
                }
                // Covers PENDING, RECOVERY_FAILED, an empty state and PREPARING with a journal;
                // RECOVERY_FAILED directories are therefore retried on every run.
                try {
                    CommitSnapshot snapshot = CommitSnapshot.fromJournalDir(context, entry);
                    RollbackResult result = snapshot.rollbackDetailed(context, false);
                    if (result.ok) {
                        // If writing COMMITTED throws, the catch below marks the directory
                        // RECOVERY_FAILED and counts it as failed even though the files were
                        // restored.
                        writeTxStateAtomic(entry, TX_STATE_COMMITTED);
                        if (deleteSnapshotDirChecked(entry)) {
                            recovered++;
                        } else {
                            failed++;
                            unresolved.add(entry.getName());
                            appendErr(errors, "已恢复内容但删除快照失败: " + entry.getName());
                        }
                    } else {
                        try {
                            writeTxStateAtomic(entry, TX_STATE_RECOVERY_FAILED);
                        } catch (Throwable ignored) {
                        }
                        failed++;
                        unresolved.add(entry.getName());
                        appendErr(errors, entry.getName() + ": " + result.detail);
                    }
                } catch (Throwable t) {
                    try {
                        writeTxStateAtomic(entry, TX_STATE_RECOVERY_FAILED);
                    } catch (Throwable ignored) {
                    }
                    failed++;
                    unresolved.add(entry.getName());
                    appendErr(errors, "日志/备份校验失败(" + entry.getName() + "): " + t.getMessage());
                    Log.w("QihangAod", "崩溃恢复未完成快照失败: " + t.getMessage());
                }
            }

            // Failures take priority in the message, then replayed snapshots, then cleanups; for
            // example 1 recovered and 2 cleaned reports only the recovered count.
            boolean ok = failed == 0;
            String detail;
            if (!ok) {
                detail = "未完成事务恢复存在失败（已保留快照证据待重试或排查）: " + errors;
            } else if (recovered > 0) {
                detail = "已按日志恢复 " + recovered + " 个未完成事务快照";
            } else if (cleaned > 0) {
                detail = "已清理 " + cleaned + " 个已结束事务快照";
            } else {
                detail = "无未完成事务快照";
            }
            // The diagnostic log gets an entry only when something was replayed or something
            // failed.
            if (recovered > 0 || !ok) {
                ModuleDiagLog.record(context, (ok ? "" : "✖ ") + detail);
            }
            return new RecoveryResult(ok, recovered, cleaned, failed, unresolved, detail);
        } finally {
            PreModuleWallpaperBackup.unlockTransaction();
        }
    }

    private static void addSnapshotFileEntry(
            CommitSnapshot snapshot, String storageKey, File targetFile) throws IOException {
        // Backup name example: "ce:lock_photo.png" becomes "ce_lock_photo.png.bak". An existing
        // but zero-length target makes copyFileAtomicStrict throw, which fails the whole snapshot.
        boolean existed = targetFile != null && targetFile.isFile();
        String backupName = "";
        File backupCopy = null;
        if (existed) {
            backupName = storageKey.replace(':', '_') + ".bak";
            if (!isValidBackupFileName(backupName)) {
                throw new IOException("非法备份键: " + storageKey);
            }
            backupCopy = new File(snapshot.snapshotDir, backupName);
            ensureWithinParent(snapshot.snapshotDir, backupCopy);
            copyFileAtomicStrict(targetFile, backupCopy);
        }
        snapshot.fileEntries.add(new SlotBackupEntry(
                storageKey, targetFile, existed, backupName, backupCopy));
    }

    static void commitDraftPhotosIntoTransaction(
            Context context,
            CommitSnapshot snapshot,
            String sessionId,
            boolean homeFollowLock,
            CommitTargetWriter writer) throws IOException {
        // Writes the draft into the live files: refuses a corrupt session, copies each dirty slot
        // and its raw to CE and DE and copies its crop values, then brings every DE copy up to
        // date and writes the follow pref. Partial writes are not undone here; commitDraft rolls
        // back from the snapshot on any throw.
        if (snapshot == null) {
            throw new IOException("事务快照为空");
        }
        CommitTargetWriter effectiveWriter = writer != null ? writer : DEFAULT_COMMIT_WRITER;

        // An invalid session id skips the whole draft part; only the DE sync and the follow pref
        // are written.
        if (isValidSessionId(sessionId)) {
            if (hasCorruptRevision(context, sessionId)) {
                String detail = getCorruptRevisionDetail(context, sessionId);
                throw new IOException("草稿修订回滚曾失败且尚未修复/丢弃，禁止提交至正式壁纸："
                        + detail);
            }
            SharedPreferences draftPrefs = cropPrefs(context, sessionId);
            SharedPreferences.Editor cropEditor =
                    context.getSharedPreferences(COMMITTED_CROP_PREFS, Context.MODE_PRIVATE).edit();

            for (String slot : ALL_SLOTS) {
                // Clean slots keep their live files and live crop values unchanged.
                if (!draftPrefs.getBoolean(KEY_DIRTY_PREFIX + slot, false)) {
                    continue;
                }
                File slotSrc = slotFile(context, sessionId, slot);
                if (!slotSrc.isFile() || slotSrc.length() <= 0) {
                    throw new IOException("草稿照片缺失: " + slot);
                }
                effectiveWriter.writeSlotFile(context, slotSrc,
                        PhotoStore.file(context, slot),
                        PhotoStore.deFile(context, slot), true);

                File rawSrc = rawFile(context, sessionId, slot);
                File rawCe = PhotoStore.rawFile(context, slot);
                File rawDe = PhotoStore.deFile(context, "raw_" + slot);
                if (rawSrc.isFile() && rawSrc.length() > 0) {
                    effectiveWriter.writeSlotFile(context, rawSrc, rawCe, rawDe, true);
                } else {
                    // A dirty slot without a draft raw deletes both live raw copies instead of
                    // keeping the raw of the earlier photo.
                    if (rawCe.exists() && !rawCe.delete()) {
                        throw new IOException("无法清理过期 CE 原图: " + rawCe.getName());
                    }
                    if (rawDe != null && rawDe.exists() && !rawDe.delete()) {
                        throw new IOException("无法清理过期 DE 原图: " + rawDe.getName());
                    }
                }

                // Crop keys absent in the draft are removed from the live prefs, matching
                // writeCrop false in the revision.
                if (draftPrefs.contains("x_" + slot)) {
                    cropEditor.putFloat("x_" + slot,
                            draftPrefs.getFloat("x_" + slot, 0.5f));
                } else {
                    cropEditor.remove("x_" + slot);
                }
                if (draftPrefs.contains("y_" + slot)) {
                    cropEditor.putFloat("y_" + slot,
                            draftPrefs.getFloat("y_" + slot, 0.5f));
                } else {
                    cropEditor.remove("y_" + slot);
                }
                if (draftPrefs.contains("zoom_" + slot)) {
                    cropEditor.putFloat("zoom_" + slot,
                            draftPrefs.getFloat("zoom_" + slot, 1f));
                } else {
                    cropEditor.remove("zoom_" + slot);
                }
            }

            // All crop changes go out in one commit after every file was written.
            if (!cropEditor.commit()) {
                throw new IOException("提交裁切参数偏好失败");
            }
        }

        // Runs for all slots and raws even when nothing was dirty, so an out-of-date DE copy is
        // refreshed on every commit.
        for (String slot : ALL_SLOTS) {
            syncCommittedFileToDeIfNeeded(context, slot, effectiveWriter);
            syncCommittedFileToDeIfNeeded(context, "raw_" + slot, effectiveWriter);
        }

        if (!context.getSharedPreferences(EDITOR_PREF_NAME, Context.MODE_PRIVATE)
                .edit()
                .putBoolean(KEY_HOME_FOLLOW_LOCK, homeFollowLock)
                .commit()) {
            throw new IOException("提交桌面跟随偏好失败");
        }
    }

    private static void syncCommittedFileToDeIfNeeded(
            Context context, String storageSlot, CommitTargetWriter writer) throws IOException {
        // A missing or empty CE file is never pushed to DE.
        File ce = PhotoStore.file(context, storageSlot);
        if (ce == null || !ce.isFile() || ce.length() <= 0) {
            return;
        }
        File de = PhotoStore.deFile(context, storageSlot);
        // DE is rewritten when it is missing, differs in length, or is older; e.g. both 1000 bytes
        // but DE modified earlier still triggers a write.
        boolean need = de == null || !de.isFile() || de.length() != ce.length()
                || de.lastModified() < ce.lastModified();
        if (need) {
            writer.writeSlotFile(context, ce, ce, de, true);
        }
    }

    static CommitResult commitDraft(
            Context context, String sessionId, boolean homeFollowLock, CommitTargetWriter writer) {
        PreModuleWallpaperBackup.lockTransaction();
        try {
            if (hasUnresolvedRecovery(context)) {
                ModuleDiagLog.record(context, "✖ 存在未解决的历史异常事务快照，已阻止提交");
                return new CommitResult(false,
                        "存在未解决的历史异常事务快照，已阻止提交", null);
            }
            CommitSnapshot snapshot;
            try {
                snapshot = beginTransactionSnapshot(context);
            } catch (Throwable t) {
                String msg = "创建事务前置快照失败: " + t.getMessage();
                ModuleDiagLog.record(context, "✖ " + msg);
                return new CommitResult(false, msg, null);
            }
            try {
                commitDraftPhotosIntoTransaction(
                        context, snapshot, sessionId, homeFollowLock, writer);
                ModuleDiagLog.record(context, "照片草稿已写入 CE/DE 正式槽位（等待核验落定）");
                // The snapshot stays PENDING and registered as active; the caller must call
                // completeTransactionSnapshot or rollbackTransactionSnapshot on it.
                return new CommitResult(true, "ok", snapshot);
            } catch (Throwable t) {
                RollbackResult rr = rollbackTransactionSnapshot(context, snapshot, true);
                String msg = "提交照片草稿失败（" + rr.detail + "）: " + t.getMessage();
                ModuleDiagLog.record(context, "✖ " + msg);
                return new CommitResult(false, msg, null);
            }
        } finally {
            PreModuleWallpaperBackup.unlockTransaction();
        }
    }

    static void discardSession(Context context, String sessionId) {
        if (context == null || !isValidSessionId(sessionId)) {
            return;
        }
        // The first check avoids taking the transaction lock for a leased session; the second,
        // under the lock, catches a lease taken in between.
        if (isSessionActive(sessionId)) {
            return;
        }
        PreModuleWallpaperBackup.lockTransaction();
        try {
            if (isSessionActive(sessionId)) {
                return;
            }
            deleteSessionDirAndPrefs(context, sessionId);
        } finally {
            PreModuleWallpaperBackup.unlockTransaction();
        }
    }

    private static void deleteSessionDirAndPrefs(Context context, String sessionId) {
        // Drops the memory corrupt entry, the session directory and the prefs file; prefs errors
        // are ignored and a failed recursive delete is not reported.
        CORRUPT_SESSIONS_MEM.remove(sessionId);
        File dir = existingSessionDirOrNull(context, sessionId);
        if (dir != null) {
            deleteRecursiveChecked(dir);
        }
        String prefName = DRAFT_PREF_PREFIX + sessionId;
        try {
            // The prefs are cleared and committed before the file is deleted.
            context.getSharedPreferences(prefName, Context.MODE_PRIVATE).edit().clear().commit();
            context.deleteSharedPreferences(prefName);
        } catch (Throwable ignored) {
        }
    }

    static void cleanupStaleSessions(Context context, String activeSessionId) {
        // Deletes every entry in the draft root except activeSessionId and leased sessions;
        // entries with invalid names are never active, so they are deleted too, but only valid
        // names have a prefs file removed.
        if (context == null) {
            return;
        }
        PreModuleWallpaperBackup.lockTransaction();
        try {
            File root = draftRootDir(context);
            File[] children = root.listFiles();
            if (children == null) {
                return;
            }
            for (File child : children) {
                String name = child.getName();
                if (activeSessionId != null && activeSessionId.equals(name)) {
                    continue;
                }
                if (isSessionActive(name)) {
                    continue;
                }
                CORRUPT_SESSIONS_MEM.remove(name);
                deleteRecursiveChecked(child);
                if (isValidSessionId(name)) {
                    String prefName = DRAFT_PREF_PREFIX + name;
                    try {
                        context.getSharedPreferences(prefName, Context.MODE_PRIVATE)
                                .edit().clear().commit();
                        context.deleteSharedPreferences(prefName);
                    } catch (Throwable ignored) {
                    }
                }
            }
        } finally {
            PreModuleWallpaperBackup.unlockTransaction();
        }
    }

    // -------------------------------------------------------------------
    // 底层工具
    // -------------------------------------------------------------------

    private static void writeBitmapPngToFileStrict(Bitmap bitmap, File target) throws IOException {
        // Encodes lossless PNG into a nanoTime-named temp file next to the target, syncs it and
        // renames it over the target; a compress failure throws and the temp file is removed.
        if (bitmap == null || target == null) {
            throw new IOException("位图或目标路径为空");
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("无法创建目录: " + parent.getAbsolutePath());
        }
        File tmp = new File(parent, target.getName() + ".tmp." + System.nanoTime());
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                if (!bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)) {
                    throw new IOException("PNG 压缩失败: " + target.getName());
                }
                out.flush();
                out.getFD().sync();
            }
            atomicReplace(tmp, target);
        } finally {
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    static void writeTextFileAtomicStrict(String text, File target) throws IOException {
        // Null text writes an empty file; the target is replaced only after the bytes are synced.
        if (target == null) {
            throw new IOException("目标文件为空");
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("无法创建目录: " + parent.getAbsolutePath());
        }
        File tmp = new File(parent, target.getName() + ".tmp." + System.nanoTime());
        try {
            try (FileOutputStream out = new FileOutputStream(tmp)) {
                String content = text != null ? text : "";
                byte[] data = content.getBytes(StandardCharsets.UTF_8);
                out.write(data);
                out.flush();
                out.getFD().sync();
            }
            atomicReplace(tmp, target);
        } finally {
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    static void copyFileAtomicStrict(File source, File target) throws IOException {
        // Refuses missing or empty sources, so an empty file can never replace a good target.
        if (source == null || !source.isFile() || source.length() <= 0) {
            throw new IOException("源文件无效: " + (source == null ? "null" : source.getName()));
        }
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("无法创建目录: " + parent.getAbsolutePath());
        }
        // Copying a file onto itself is a no-op; without this the temp copy plus rename would
        // rewrite the same file.
        if (source.getCanonicalFile().equals(target.getCanonicalFile())) {
            return;
        }
        File tmp = new File(parent, target.getName() + ".tmp." + System.nanoTime());
        try {
            byte[] buf = new byte[8192];
            try (FileInputStream in = new FileInputStream(source);
                 FileOutputStream out = new FileOutputStream(tmp)) {
                int len;
                // read() returns -1 at end of stream, which ends the loop.
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);
                }
                out.flush();
                out.getFD().sync();
            }
            atomicReplace(tmp, target);
        } finally {
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    private static void copyAssetDefaultToFileStrict(Context context, File target)
            throws IOException {
        File parent = target.getParentFile();
        if (parent != null && !parent.exists() && !parent.mkdirs()) {
            throw new IOException("无法创建目录: " + parent.getAbsolutePath());
        }
        File tmp = new File(parent, target.getName() + ".tmp." + System.nanoTime());
        try {
            byte[] buf = new byte[8192];
            InputStream in = null;
            try {
                in = context.getAssets().open("photo/default.jpg");
                try (FileOutputStream out = new FileOutputStream(tmp)) {
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    out.flush();
                    out.getFD().sync();
                }
            } finally {
                if (in != null) {
                    in.close();
                }
            }
            atomicReplace(tmp, target);
        } finally {
            if (tmp.exists()) {
                tmp.delete();
            }
        }
    }

    private static void copyAssetDefaultToFile(Context context, File target) throws IOException {
        // Same as the strict copy; both names lead to the one implementation.
        copyAssetDefaultToFileStrict(context, target);
    }

    static void atomicReplace(File src, File dst) throws IOException {
        // A plain rename is tried first. If it fails, the target is deleted and the rename
        // retried, so between those two calls the target does not exist.
        if (src.renameTo(dst)) {
            // The fresh modification time is what syncCommittedFileToDeIfNeeded compares between
            // CE and DE.
            dst.setLastModified(System.currentTimeMillis());
            return;
        }
        if (dst.exists() && !dst.delete()) {
            throw new IOException("无法替换已有文件: " + dst.getAbsolutePath());
        }
        if (!src.renameTo(dst)) {
            throw new IOException("重命名落盘失败: " + dst.getAbsolutePath());
        }
        dst.setLastModified(System.currentTimeMillis());
    }

    private static void ensureWithinParent(File parent, File child) throws IOException {
        // Canonical paths resolve ".." and symbolic links before comparing. The separator is
        // appended so "/a/b" does not accept "/a/bc", and the parent itself is accepted.
        String p = parent.getCanonicalPath();
        String c = child.getCanonicalPath();
        String safeParent = p.endsWith(File.separator) ? p : p + File.separator;
        if (!c.equals(p) && !c.startsWith(safeParent)) {
            throw new IOException("路径越界拒绝访问: " + child.getName());
        }
    }

    private static int readExifRotation(Context context, Uri uri) {
        // Opens the picked image a third time just for EXIF; only the three rotation values are
        // mapped, so flips, transposes, errors and a null stream all give 0.
        try (InputStream exifIn = context.getContentResolver().openInputStream(uri)) {
            if (exifIn == null) {
                return 0;
            }
            ExifInterface exif = new ExifInterface(exifIn);
            int o = exif.getAttributeInt(
                    ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL);
            if (o == ExifInterface.ORIENTATION_ROTATE_90) {
                return 90;
            }
            if (o == ExifInterface.ORIENTATION_ROTATE_180) {
                return 180;
            }
            if (o == ExifInterface.ORIENTATION_ROTATE_270) {
                return 270;
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    static boolean deleteRecursiveChecked(File f) {
        // Deletes children first and continues past failures; returns true only when the path is
        // gone afterwards, and true at once for null or missing paths.
        if (f == null || !f.exists()) {
            return true;
        }
        boolean ok = true;
        File[] kids = f.listFiles();
        if (kids != null) {
            for (File k : kids) {
                if (!deleteRecursiveChecked(k)) {
                    ok = false;
                }
            }
        }
        if (!f.delete()) {
            ok = false;
        }
        return ok && !f.exists();
    }

    static void deleteRecursive(File f) {
        // Same delete, with the result dropped.
        deleteRecursiveChecked(f);
    }
}
