/*
 * Simulates a process death in the middle of applying a photo draft and checks that startup
 * recovery rolls it back. The test commits a cropped draft into a transaction snapshot and changes
 * the style. It then wipes the in-memory set of live transaction ids by reflection, as a fresh
 * process would have it, reruns recovery and waits on a listener. Recovery must restore the lock
 * photo's original bytes and the style set before the transaction, and leave nothing unresolved.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.Bitmap;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

@RunWith(RobolectricTestRunner.class)
public class PhotoDraftStoreTest {

    private static final String LOCK = "lock_photo.png";

    @Test
    public void startupRecoveryRollsBackACommitThatWasCutOff() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        // Starts from a known lock photo and style 0; the photo's bytes are kept for the final
        // comparison.
        assertTrue(PhotoStore.loadDefaultExample(ctx, LOCK));
        AodStyleSettings.setStyle(ctx, 0);
        byte[] before = Files.readAllBytes(PhotoStore.file(ctx, LOCK).toPath());

        // The apply transaction gets as far as committing a cropped draft photo and a new style...
        String session = PhotoDraftStore.newSessionId();
        File staged = PhotoDraftStore.stageExistingOrFallback(ctx, session, LOCK);
        PhotoDraftStore.saveCroppedToDraft(ctx, session, LOCK, staged,
                Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888), 0.5f, 0.5f, 1f);
        // Taken after the draft is saved but before the commit, while the photo and style are
        // still the original ones.
        PhotoDraftStore.CommitSnapshot snapshot = PhotoDraftStore.beginTransactionSnapshot(ctx);
        PhotoDraftStore.commitDraftPhotosIntoTransaction(ctx, snapshot, session, true, null);
        AodStyleSettings.setStyle(ctx, 2);
        // Confirms the commit really replaced the lock photo, so the later byte match shows a
        // rollback took place.
        assertFalse(java.util.Arrays.equals(before, Files.readAllBytes(PhotoStore.file(ctx, LOCK).toPath())));

        // ...when the process dies: the next one has no live transaction and runs startup recovery.
        Field live = PhotoDraftStore.class.getDeclaredField("ACTIVE_TX_IDS");
        live.setAccessible(true);
        ((Set<?>) live.get(null)).clear();
        PhotoDraftStore.resetStartupRecoveryForTest();
        CountDownLatch done = new CountDownLatch(1);
        AtomicReference<PhotoDraftStore.RecoveryResult> result = new AtomicReference<>();
        // Recovery runs off the calling thread; the listener hands over the result, and the latch
        // bounds the wait to 10 seconds.
        PhotoDraftStore.addStartupRecoveryListener(r -> {
            result.set(r);
            done.countDown();
        });
        PhotoDraftStore.triggerStartupRecoveryAsync(ctx);
        assertTrue(done.await(10, TimeUnit.SECONDS));

        assertTrue(result.get().detail, result.get().ok);
        // Exactly the one interrupted transaction is recovered.
        assertEquals(1, result.get().recoveredCount);
        assertArrayEquals(before, Files.readAllBytes(PhotoStore.file(ctx, LOCK).toPath()));
        // Drops the cached style so getStyle reads what recovery wrote to storage.
        AodStyleSettings.resetCache();
        assertEquals(0, AodStyleSettings.getStyle(ctx));
        assertFalse(PhotoDraftStore.hasUnresolvedRecovery(ctx));
    }
}
