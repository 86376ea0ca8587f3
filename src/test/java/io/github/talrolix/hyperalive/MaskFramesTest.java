/*
 * Checks how MaskFrames picks a frame index for each mask style at a given time, and how
 * MaskDecoder inflates zlib-compressed frames. For the decoder tests, a temporary APK holding
 * chosen assets is opened through an AssetManager, and frames are decoded into direct ByteBuffers.
 * A MaskFrames built over that decoder then uploads the frame that frameIndexForStyle picks for
 * one time.
 */
package io.github.talrolix.hyperalive;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.res.AssetManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.zip.Deflater;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MaskFramesTest {

    @Test
    public void frameIndexForStyleFollowsEachStylesFrameSet() {
        // Moon: 32 frames at 60 fps, start 32 and end 33; every other style: 61 at 120 fps.
        assertEquals(32, MaskFrames.frameIndexForStyle(2, 0));
        // At 60 fps, 250,000 µs gives frame 15.
        assertEquals(15, MaskFrames.frameIndexForStyle(2, 250_000));
        // At exactly 516,667 µs the index jumps to the end index 33. One microsecond earlier, it
        // is still on the last regular frame, 31.
        assertEquals(33, MaskFrames.frameIndexForStyle(2, 516_667));
        assertEquals(31, MaskFrames.frameIndexForStyle(2, 516_666));
        // At 120 fps, 250,000 µs × 120 / 1,000,000 = frame 30.
        assertEquals(30, MaskFrames.frameIndexForStyle(0, 250_000));
        // 483,667 µs, the same value given to the MaskFrames constructor below, lands on index 62.
        assertEquals(62, MaskFrames.frameIndexForStyle(1, 483_667));
        assertEquals(MaskFrames.frameIndex(250_000), MaskFrames.frameIndexForStyle(1, 250_000));
    }

    @Test
    public void decoderFillsAWholeFrameAndRefusesAShortOne() throws IOException {
        byte[] frame = new byte[MaskDecoder.FRAME_BYTES];
        // Filling with i % 251 varies the bytes along the frame, so checking the last byte catches
        // a short or shifted copy.
        for (int i = 0; i < frame.length; i++) frame[i] = (byte) (i % 251);
        // One asset holds a full frame; the other is compressed from 3 bytes fewer.
        AssetManager assets = assets("masks/test/000.rgbz", zlib(frame, frame.length),
                "masks/test/short.rgbz", zlib(frame, frame.length - 3));
        ByteBuffer target = ByteBuffer.allocateDirect(MaskDecoder.FRAME_BYTES);

        assertTrue(MaskDecoder.decode(assets, "masks/test/000.rgbz", target));
        // After a decode, the buffer is positioned at 0 with its limit at one full frame, ready to
        // be read.
        assertEquals(0, target.position());
        assertEquals(MaskDecoder.FRAME_BYTES, target.limit());
        assertEquals(frame[MaskDecoder.FRAME_BYTES - 1], target.get(MaskDecoder.FRAME_BYTES - 1));

        // The texture upload takes the frame that frameIndexForStyle picks through this decoder.
        MaskFrames frames = new MaskFrames(61, 120, 483_667, MaskDecoder.FRAME_BYTES,
                (index, buffer) -> MaskDecoder.decode(assets, "masks/test/000.rgbz", buffer), false);
        // frameIndexForStyle(0, 250_000) is 30, so this uploads frame 30.
        assertTrue(frames.upload(MaskFrames.frameIndexForStyle(0, 250_000), 1));
        frames.close();

        // A short frame, a missing asset and a heap buffer of only 16 bytes each make decode
        // return false.
        assertFalse(MaskDecoder.decode(assets, "masks/test/short.rgbz", target));
        assertFalse(MaskDecoder.decode(assets, "masks/test/none.rgbz", target));
        assertFalse(MaskDecoder.decode(assets, "masks/test/000.rgbz", ByteBuffer.allocate(16)));
    }

    private static byte[] zlib(byte[] data, int length) {
        Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION);
        deflater.setInput(data, 0, length);
        deflater.finish();
        // The output buffer is a fixed 64 KiB. The loop writes each chunk after the previous one
        // until the deflater reports finished.
        byte[] out = new byte[64 * 1024];
        int size = 0;
        while (!deflater.finished()) size += deflater.deflate(out, size, out.length - size);
        deflater.end();
        return java.util.Arrays.copyOf(out, size);
    }

    /** An AssetManager over a package that holds only the given assets (name, bytes, ...). */
    private static AssetManager assets(Object... entries) throws IOException {
        // Entries come in name/bytes pairs, and each is stored under "assets/" so the AssetManager
        // serves it by its bare name.
        File apk = new File(Files.createTempDirectory("masks").toFile(), "masks.apk");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(apk))) {
            for (int i = 0; i < entries.length; i += 2) {
                zip.putNextEntry(new ZipEntry("assets/" + entries[i]));
                zip.write((byte[]) entries[i + 1]);
                zip.closeEntry();
            }
        }
        AssetManager assets = new AssetManager();
        assets.addAssetPath(apk.getPath());
        return assets;
    }
}
