/*
 * Holds decoded mask frames in a bounded set of direct ByteBuffers and uploads a requested frame
 * into an OpenGL ES texture. Indices 0..count-1 are animation frames, count is a pinned start
 * frame and count+1 a pinned end frame, and getFrameIndex maps elapsed microseconds onto them.
 * Frames are decoded on the single worker thread through prefetch and decodeAsync, or on the
 * caller's thread through getOrDecodeSync, each in three phases: take a buffer under lock, decode
 * holding only that buffer's monitor, then register the result under lock. Buffers move between
 * pool, the access-ordered cache and the two pins, and inUseCounts keeps a held buffer from being
 * reused until releaseInUse.
 */
package io.github.talrolix.hyperalive;

import android.content.Context;
import android.content.res.AssetManager;
import android.opengl.GLES30;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayDeque;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/** 管理 RGBZ mask 的后台解码、有界缓存和 OpenGL ES 纹理上传。 */
final class MaskFrames implements AutoCloseable {
    interface FrameDecoder { boolean decode(int frame, ByteBuffer target); }
    /**
     * Default style: 61 animation frames, so the start and end frames take indices 61 and 62.
     */
    static final int COUNT = 61, START = 61, END = 62;
    /**
     * New direct buffers are created only while allocatedCount is below MAX_ALLOCATED (20), four
     * more than the cache may hold.
     */
    static final int CACHE_LIMIT = 16, MAX_ALLOCATED = CACHE_LIMIT + 4;
    static final int END_MICROS = 483_667;
    private final AssetManager assets;
    private final FrameDecoder decoder;
    private final String dir;
    private final int frameBytes, count, start, end, fps, endMicros;
    private final Object lock = new Object();
    /**
     * Access-ordered, so iteration begins at the least recently read frame, which is what eviction
     * takes first.
     */
    private final LinkedHashMap<Integer, ByteBuffer> cache = new LinkedHashMap<>(16, .75f, true);
    private final ArrayDeque<ByteBuffer> pool = new ArrayDeque<>();
    /**
     * Indices already queued on worker, so each index is submitted at most once until decodeAsync
     * or a failed submit removes it.
     */
    private final HashSet<Integer> inflight = new HashSet<>();
    /**
     * Keyed by identity because ByteBuffer equals and hashCode follow the contents, which change
     * as frames are decoded into it.
     */
    private final IdentityHashMap<ByteBuffer, Integer> inUseCounts = new IdentityHashMap<>();
    private int allocatedCount = 0;
    /**
     * One daemon thread: prefetch decodes run one at a time and do not keep the process alive.
     */
    private final ExecutorService worker = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "PhotoMaskDec"); t.setDaemon(true); return t;
    });
    private ByteBuffer pinnedStart, pinnedEnd;
    /**
     * volatile because upload and prefetch read it without holding lock.
     */
    private volatile boolean closed;
    /**
     * lastUploadedIndex and textureAllocated are not guarded by lock and are kept whatever tex
     * upload receives.
     */
    private int lastUploadedIndex = -1;
    private boolean textureAllocated = false;

    MaskFrames(Context context, String style, int count, int fps, int endMicros) {
        this.assets = context.getApplicationContext().getAssets();
        this.dir = "masks/" + style; this.count = count; this.start = count; this.end = count + 1;
        this.fps = fps; this.endMicros = endMicros; this.frameBytes = MaskDecoder.FRAME_BYTES;
        this.decoder = (i, b) -> MaskDecoder.decode(assets, path(i), b);
        // Queues both pins, the first two frames and the last frame.
        prefetch(start); prefetch(end); prefetch(0); prefetch(1); prefetch(this.count - 1);
    }

    /** 使用默认帧参数的便捷构造器。 */
    MaskFrames(Context context, String style) {
        this(context, style, COUNT, 120, END_MICROS);
    }

    /** テスト用：asset 解码なし、注入されたデコーダを使用。 */
    MaskFrames(int count, int fps, int endMicros, int frameBytes, FrameDecoder decoder, boolean prefetch) {
        this.assets = null; this.dir = "masks/test";
        this.count = count; this.start = count; this.end = count + 1;
        this.fps = fps; this.endMicros = endMicros;
        // A 16-byte floor keeps allocated buffers non-empty; prefetch is optional so tests decide
        // when work is queued.
        this.frameBytes = Math.max(16, frameBytes);
        this.decoder = decoder;
        if (prefetch) { prefetch(start); prefetch(end); prefetch(0); prefetch(1); prefetch(this.count - 1); }
    }

    /**
     * Moon uses 32 frames at 60 fps; any other style value gets the leave_light set.
     */
    static MaskFrames forStyle(Context context, int style) {
        return style == AodStyleSettings.STYLE_MOON
            ? new MaskFrames(context, "moon", 32, 60, 516_667)
            : new MaskFrames(context, "leave_light", COUNT, 120, END_MICROS);
    }

    int startIndex() { return start; }
    int endIndex() { return end; }
    int getFrameIndex(long usec) {
        if (usec <= 0) return start;
        if (usec >= endMicros) return end;
        // At 120 fps, 250,000 us gives round(30.0) = 30; the min keeps rounding from landing on
        // the start index.
        return Math.min(count - 1, Math.round(usec * (float) fps / 1_000_000f));
    }
    static int frameIndex(long usec) {
        if (usec <= 0) return START;
        if (usec >= END_MICROS) return END;
        return Math.min(COUNT - 1, Math.round(usec * 120f / 1_000_000f));
    }
    /**
     * Applies the getFrameIndex mapping with the moon or default constants; c and c + 1 are that
     * style's start and end indices.
     */
    static int frameIndexForStyle(int style, long usec) {
        int c = style == AodStyleSettings.STYLE_MOON ? 32 : COUNT;
        int f = style == AodStyleSettings.STYLE_MOON ? 60 : 120;
        int e = style == AodStyleSettings.STYLE_MOON ? 516_667 : END_MICROS;
        if (usec <= 0) return c; if (usec >= e) return c + 1;
        return Math.min(c - 1, Math.round(usec * (float) f / 1_000_000f));
    }

    boolean upload(int idx, int tex) {
        if (tex == 0 || closed) return false;
        // From start it queues the first three frames, from end the last two, otherwise up to
        // three on each side, e.g. idx 10 queues 11, 9, 12, 8, 13, 7.
        if (idx == start) { prefetch(0); prefetch(1); prefetch(2); }
        else if (idx == end) { prefetch(count - 1); prefetch(count - 2); }
        else for (int d = 1; d <= 3; d++) { if (idx + d < count) prefetch(idx + d); if (idx - d >= 0) prefetch(idx - d); }
        // The texture already holds this frame, so nothing is fetched or retained.
        if (textureAllocated && idx == lastUploadedIndex) return true;
        ByteBuffer buffer = getOrDecodeSync(idx);
        if (buffer == null) return false;
        try {
            GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, tex);
            GLES30.glPixelStorei(GLES30.GL_UNPACK_ALIGNMENT, 1);
            // Decoders write while holding this same monitor, so the texture reads a complete
            // frame.
            synchronized (buffer) { // 防止在纹理上传期间重写源缓冲区
                buffer.position(0);
                // The first upload allocates storage with glTexImage2D; later ones overwrite it in
                // place with glTexSubImage2D.
                if (!textureAllocated) {
                    GLES30.glTexImage2D(GLES30.GL_TEXTURE_2D, 0, GLES30.GL_RGB, MaskDecoder.WIDTH, MaskDecoder.HEIGHT, 0, GLES30.GL_RGB, GLES30.GL_UNSIGNED_BYTE, buffer);
                    textureAllocated = true;
                } else {
                    GLES30.glTexSubImage2D(GLES30.GL_TEXTURE_2D, 0, 0, 0, MaskDecoder.WIDTH, MaskDecoder.HEIGHT, GLES30.GL_RGB, GLES30.GL_UNSIGNED_BYTE, buffer);
                }
            }
            lastUploadedIndex = idx;
        } finally {
            // 始终在 try/finally 中结束 ownership/inUse 生命周期
            // （上传出错时也要释放）
            releaseInUse(buffer);
        }
        return true;
    }

    /** 重置纹理上传状态，下次上传会重新分配纹理存储。 */
    void resetTextureState() {
        // The next upload then decodes again and calls glTexImage2D, even for the same index.
        lastUploadedIndex = -1;
        textureAllocated = false;
    }

    private void retainBufferLocked(ByteBuffer buffer) {
        if (buffer == null) return;
        // 并发 ownership count：只有所有 owner 释放后才能回收/重用/重写。
        Integer previous = inUseCounts.get(buffer);
        int next = previous == null ? 1 : previous + 1;
        inUseCounts.put(buffer, next);
    }

    private void unretainBufferLocked(ByteBuffer buffer) {
        if (buffer == null) return;
        Integer previous = inUseCounts.get(buffer);
        // Unknown buffers are ignored, and the entry is removed at zero so inUseCounts.size()
        // counts distinct held buffers.
        if (previous == null) return;
        int next = previous - 1;
        if (next <= 0) inUseCounts.remove(buffer);
        else inUseCounts.put(buffer, next);
    }

    /**
     * 如果 {@code buffer} 仍通过 acquire/retain 被引用（refcount &gt; 0），则返回 {@code true}；
     * 此时它不能被回收、重用或重写。
     */
    boolean isBufferInUseLocked(ByteBuffer buffer) {
        Integer count = inUseCounts.get(buffer);
        return count != null && count > 0;
    }

    /** 身份检查。如果 {@code buffer}（通过 {@code ==}）已在 {@code cache} 中则返回 {@code true}。 */
    private boolean isInCacheIdentityLocked(ByteBuffer buffer) {
        for (ByteBuffer v : cache.values()) if (v == buffer) return true;
        return false;
    }

    /** 身份检查。如果 {@code buffer} 已在 {@code pool} 中则返回 {@code true}。 */
    private boolean isInPoolIdentityLocked(ByteBuffer buffer) {
        for (ByteBuffer b : pool) if (b == buffer) return true;
        return false;
    }

    private void returnToPoolOrDropLocked(ByteBuffer buffer) {
        if (buffer == null) return;
        // 关闭后结构已清空：不再回收，只让分配计数跟随仍在使用的缓冲区数量。
        if (closed) {
            // After close nothing is pooled; once the buffer is free, allocatedCount is reset to
            // the number still held.
            if (!isBufferInUseLocked(buffer)) allocatedCount = inUseCounts.size();
            return;
        }
        // 固定的首尾帧缓冲区不回收。
        if (buffer == pinnedStart || buffer == pinnedEnd) return;
        // 仍被引用、已在缓存或已在池中的缓冲区不重复回收。
        if (isBufferInUseLocked(buffer)) return;
        if (isInCacheIdentityLocked(buffer)) return;
        if (isInPoolIdentityLocked(buffer)) return;
        // 占用总数达到上限时丢弃该缓冲区，并下调分配计数。
        int occupied = pool.size() + cache.size() + (pinnedStart != null ? 1 : 0) + (pinnedEnd != null ? 1 : 0) + inUseCounts.size();
        if (occupied >= MAX_ALLOCATED) {
            allocatedCount = Math.max(inUseCounts.size(), allocatedCount - 1);
            return;
        }
        pool.addLast(buffer);
    }

    /**
     * Caller holds lock and must later release the result, which comes back retained once: a
     * pooled buffer, else a new one under the cap, else the least recently used cached frame no
     * one holds, removed from the cache; null when every buffer is held or pinned.
     */
    ByteBuffer acquireBufferLocked() {
        if (closed) return null;
        ByteBuffer b = pool.pollFirst();
        if (b != null) { retainBufferLocked(b); return b; }
        if (allocatedCount < MAX_ALLOCATED) {
            allocatedCount++;
            ByteBuffer fresh = ByteBuffer.allocateDirect(frameBytes).order(ByteOrder.nativeOrder());
            retainBufferLocked(fresh);
            return fresh;
        }
        Iterator<Map.Entry<Integer, ByteBuffer>> it = cache.entrySet().iterator();
        while (it.hasNext()) {
            ByteBuffer v = it.next().getValue();
            if (!isBufferInUseLocked(v)) { it.remove(); retainBufferLocked(v); return v; }
        }
        return null;
    }

    /**
     * The buffer is pooled only if this was its last reference and it is neither cached nor
     * pinned, so releasing a cached frame leaves it cached.
     */
    void releaseInUse(ByteBuffer buffer) {
        if (buffer == null) return;
        synchronized (lock) {
            unretainBufferLocked(buffer);
            returnToPoolOrDropLocked(buffer);
        }
    }

    /**
     * Returns a buffer for frame idx with one reference taken for the caller, who must pass it to
     * releaseInUse; null when closed, no buffer is free, or decoding fails.
     */
    ByteBuffer getOrDecodeSync(int idx) {
        ByteBuffer b;
        // 阶段 1：在锁内查找已有帧或获取缓冲区
        synchronized (lock) {
            if (closed) return null;
            if (idx == start && pinnedStart != null) { retainBufferLocked(pinnedStart); return pinnedStart; }
            if (idx == end && pinnedEnd != null) { retainBufferLocked(pinnedEnd); return pinnedEnd; }
            ByteBuffer c = cache.get(idx);
            if (c != null) { retainBufferLocked(c); return c; }
            b = acquireBufferLocked();
            if (b == null) return null;
        }

        // 阶段 2：在全局锁外解码，只同步该缓冲区
        boolean ok;
        // Decoding outside lock lets other threads use the cache meanwhile.
        synchronized (b) {
            ok = decoder != null && decoder.decode(idx, b);
        }
        if (!ok) { releaseInUse(b); return null; }

        // 阶段 3：重新加锁，登记解码结果
        synchronized (lock) {
            // close emptied the structures, so the buffer is released and only allocatedCount is
            // adjusted.
            if (closed) { unretainBufferLocked(b); returnToPoolOrDropLocked(b); return null; }
            // If another thread pinned this frame meanwhile, the new copy is released and the
            // pinned one retained and returned, so the caller still holds exactly one reference.
            if (idx == start) {
                if (pinnedStart == null) pinnedStart = b;
                else if (pinnedStart != b) { unretainBufferLocked(b); returnToPoolOrDropLocked(b); retainBufferLocked(pinnedStart); }
                // 其他线程已先固定该帧时，不覆盖
                return pinnedStart;
            }
            if (idx == end) {
                if (pinnedEnd == null) pinnedEnd = b;
                else if (pinnedEnd != b) { unretainBufferLocked(b); returnToPoolOrDropLocked(b); retainBufferLocked(pinnedEnd); }
                return pinnedEnd;
            }
            ByteBuffer c = cache.get(idx);
            if (c != null) {
                if (c != b) { unretainBufferLocked(b); returnToPoolOrDropLocked(b); retainBufferLocked(c); }
                return c;
            }
            while (cache.size() >= CACHE_LIMIT && iteratorEvictLocked());
            if (cache.size() < CACHE_LIMIT) cache.put(idx, b);
            return b;
        }
    }

    /**
     * Removes the first entry in access order whose buffer no one holds and sends it to the pool;
     * false if every entry is held.
     */
    private boolean iteratorEvictLocked() {
        Iterator<Map.Entry<Integer, ByteBuffer>> it = cache.entrySet().iterator();
        while (it.hasNext()) {
            ByteBuffer v = it.next().getValue();
            if (!isBufferInUseLocked(v)) { it.remove(); returnToPoolOrDropLocked(v); return true; }
        }
        return false;
    }

    void prefetch(int idx) {
        if (idx < 0 || idx > end || closed) return;
        synchronized (lock) {
            if ((idx == start && pinnedStart != null) || (idx == end && pinnedEnd != null)) return;
            if (cache.containsKey(idx) || !inflight.add(idx)) return;
        }
        try { worker.execute(() -> decodeAsync(idx)); }
        catch (Throwable t) { synchronized (lock) { inflight.remove(idx); } }
    }

    void decodeAsync(int idx) {
        ByteBuffer b;
        // 阶段 1：获取可用的 ByteBuffer
        synchronized (lock) {
            if (closed) { inflight.remove(idx); return; }
            if ((idx == start && pinnedStart != null) || (idx == end && pinnedEnd != null) || cache.containsKey(idx)) { inflight.remove(idx); return; }
            b = acquireBufferLocked();
            if (b == null) { inflight.remove(idx); return; }
        }

        // 阶段 2：在全局锁外解码，只同步该缓冲区
        boolean ok;
        synchronized (b) {
            ok = decoder != null && decoder.decode(idx, b);
        }

        // 阶段 3：重新加锁，登记解码结果
        synchronized (lock) {
            inflight.remove(idx);
            // No caller keeps this reference, so it is dropped first; the buffer then ends up
            // pinned, cached or pooled.
            unretainBufferLocked(b); // 释放阶段 1 获取的引用
            if (!ok || closed) { returnToPoolOrDropLocked(b); return; }
            if (idx == start) { if (pinnedStart == null) pinnedStart = b; else returnToPoolOrDropLocked(b); return; }
            if (idx == end) { if (pinnedEnd == null) pinnedEnd = b; else returnToPoolOrDropLocked(b); return; }
            if (cache.containsKey(idx)) { returnToPoolOrDropLocked(b); return; }
            while (cache.size() >= CACHE_LIMIT && iteratorEvictLocked());
            if (cache.size() < CACHE_LIMIT) cache.put(idx, b); else returnToPoolOrDropLocked(b);
        }
    }

    /**
     * Test accessors read under lock so each value is a consistent snapshot.
     */
    int allocatedCountForTest() { synchronized (lock) { return allocatedCount; } }
    int inUseRefCountForTest(ByteBuffer b) {
        synchronized (lock) {
            Integer c = inUseCounts.get(b);
            return c == null ? 0 : c;
        }
    }
    int inUseDistinctCountForTest() { synchronized (lock) { return inUseCounts.size(); } }
    int poolSizeForTest() { synchronized (lock) { return pool.size(); } }
    int cacheSizeForTest() { synchronized (lock) { return cache.size(); } }
    boolean isCachedIdentityForTest(int idx, ByteBuffer b) {
        synchronized (lock) { return cache.get(idx) == b; }
    }

    private String path(int idx) {
        if (idx == start) return dir + "/start.rgbz";
        if (idx == end) return dir + "/end.rgbz";
        // Locale.US keeps the digits ASCII; idx 7 in style moon gives masks/moon/007.rgbz.
        return String.format(Locale.US, "%s/%03d.rgbz", dir, idx);
    }

    @Override public void close() {
        synchronized (lock) {
            closed = true;
            // Buffers still held by callers stay in inUseCounts, and their later releases only
            // adjust allocatedCount.
            cache.clear(); pool.clear(); inflight.clear(); pinnedStart = null; pinnedEnd = null;
            // 仍在使用中的缓冲区保留在 inUseCounts 中，分配计数与之同步。
            allocatedCount = inUseCounts.size();
        }
        // Drops queued decodes outside lock; a running decode that reaches its last phase sees
        // closed and gives up its buffer.
        worker.shutdownNow();
    }
}
