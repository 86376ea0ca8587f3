/*
 * Reads a compressed asset fully into memory, then inflates it with java.util.zip.Inflater
 * straight into a caller-supplied buffer sized for one 720x720 frame of 3-byte pixels. decode
 * succeeds only when exactly FRAME_BYTES bytes were produced, and it leaves the buffer at position
 * 0 with its limit at the frame size.
 */
package io.github.talrolix.hyperalive;

import android.content.res.AssetManager;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.util.zip.Inflater;

/** 将 assets 中的 .rgbz 文件解压到预分配 direct buffer。 */
final class MaskDecoder {
    static final int WIDTH = 720;
    static final int HEIGHT = 720;
    static final int CHANNELS = 3;
    /**
     * 720 * 720 * 3 = 1,555,200 bytes per frame.
     */
    static final int FRAME_BYTES = WIDTH * HEIGHT * CHANNELS;
    private static final String TAG = "QihangAod";

    private MaskDecoder() {}

    static boolean decode(AssetManager assets, String path, ByteBuffer target) {
        if (assets == null || target == null || target.capacity() < FRAME_BYTES) return false;
        byte[] packed;
        try (InputStream in = assets.open(path)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream(32 * 1024);
            byte[] buf = new byte[8192];
            int n;
            while ((n = in.read(buf)) > 0) bytes.write(buf, 0, n);
            packed = bytes.toByteArray();
        } catch (Throwable t) {
            Log.e(TAG, "MaskDecoder 读取失败: " + path, t);
            return false;
        }

        Inflater inflater = new Inflater();
        try {
            inflater.setInput(packed);
            target.clear();
            byte[] chunk = new byte[64 * 1024];
            int written = 0;
            // Output is capped at FRAME_BYTES, so data after one frame is ignored; a stream that
            // needs more input or a dictionary stops the loop, and the short count makes decode
            // return false.
            while (!inflater.finished() && written < FRAME_BYTES) {
                int n = inflater.inflate(chunk, 0, Math.min(chunk.length, FRAME_BYTES - written));
                if (n > 0) {
                    target.put(chunk, 0, n);
                    written += n;
                } else if (inflater.needsInput() || inflater.needsDictionary()) {
                    break;
                }
            }
            target.position(0);
            target.limit(FRAME_BYTES);
            return written == FRAME_BYTES;
        } catch (Throwable t) {
            Log.e(TAG, "MaskDecoder 解压失败: " + path, t);
            return false;
        } finally {
            // Releases the inflater's native memory on every path.
            inflater.end();
        }
    }
}
