/*
 * Checks the image conversions in Utils. Depth turns into RGB colour maps, YUV into RGB, IR into
 * grey, and RGB is scaled and greyed; overlays blend into RGB, and frameDataCheck tests the size
 * of a frame's data. Frames from the device are checked for buffer sizes and sample pixels. Tiny
 * images built with bytes or shorts and wrapped by frame are checked byte for byte. px and all
 * read bytes back as unsigned values 0..255.
 */
package com.drarelio.api.iminect;

import static com.drarelio.api.iminect.ImiDevice.ImiStreamType.*;
import static org.junit.Assert.*;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** Job 13: image conversion with Utils, on frames from the device and on small hand-made images. */
public class ImageConversionTest extends DeviceTestBase {
    /**
     * A direct, native-order buffer with one byte per value, keeping only the low 8 bits. px reads
     * it back by absolute index.
     */
    private static ByteBuffer bytes(int... v) {
        ByteBuffer b = ByteBuffer.allocateDirect(v.length).order(ByteOrder.nativeOrder());
        for (int x : v) b.put((byte) x);
        return b;
    }

    /**
     * Two bytes per value in native order, like the 16-bit depth and IR samples.
     */
    private static ByteBuffer shorts(int... v) {
        ByteBuffer b = ByteBuffer.allocateDirect(v.length * 2).order(ByteOrder.nativeOrder());
        for (int x : v) b.putShort((short) x);
        return b;
    }

    private static int[] px(ByteBuffer b, int from, int count) {
        int[] a = new int[count];
        for (int i = 0; i < count; i++) a[i] = b.get(from + i) & 0xFF;
        return a;
    }

    private static int[] all(ByteBuffer b) { return px(b, 0, b.capacity()); }

    /**
     * The frame's size is the buffer's capacity, with type, width and height as given.
     */
    private static ImiDevice.ImiFrame frame(ImiDevice.ImiStreamType type, int w, int h, ByteBuffer data) {
        return new ImiDevice.ImiFrame(type.toNative(), 0, 1, 30, w, h, data.capacity(), 0, data, null, 0, 0, 0);
    }

    @Test
    public void depthAndColourFramesFromTheDeviceConvertToRgb() throws Exception {
        ImiDevice device = openDevice(COLOR, DEPTH);
        ImiDevice.ImiFrame depth = device.readNextFrame(DEPTH, 1000);
        ImiDevice.ImiFrame color = device.readNextFrame(COLOR, 1000);

        // pixel 0 sees the back wall at 3.5 m, the farthest point of the scene
        assertEquals(3500, depth.getData().getShort(0));
        // 3 bytes a pixel. The farthest depth, pixel 0, maps to {0, 0, 128} on this colour map.
        ByteBuffer jet = Utils.depth2RGB888(depth, true, false);
        assertEquals(depth.getWidth() * depth.getHeight() * 3, jet.capacity());
        assertArrayEquals(new int[] {0, 0, 128}, px(jet, 0, 3));
        assertArrayEquals("3.5 m on the 0.5..4.5 m scale", new int[] {0, 128, 255}, px(Utils.depthx2RGB888(depth), 0, 3));
        int size = jet.capacity();
        // The other depth-to-RGB variants must give a buffer of the same size.
        assertEquals(size, Utils.depth2RGB8882(depth, false, false).capacity());
        assertEquals(size, Utils.depth2RGB888(depth.getData(), depth.getWidth(), depth.getHeight(), false, true).capacity());
        assertEquals(size, Utils.depthx2RGB888(depth.getData(), depth.getWidth(), depth.getHeight()).capacity());
        assertEquals(0, Utils.frameDataCheck(depth));

        // Halving both sides gives w * h * 3 / 4 bytes. With mode 0, half-size pixel (row 50,
        // column 100) must equal source pixel (row 100, column 200).
        ByteBuffer half = Utils.RGB888Scale(color, color.getWidth() / 2, color.getHeight() / 2, 0);
        assertEquals(color.getWidth() * color.getHeight() * 3 / 4, half.capacity());
        int cw = color.getWidth();
        assertArrayEquals(px(color.getData(), (100 * cw + 200) * 3, 3), px(half, (50 * cw / 2 + 100) * 3, 3));
    }

    @Test
    public void yuvImagesConvertWithFullRangeBt601() {
        // 2x1 YUYV: Y0 100, U 128, Y1 200, V 150; R = Y + 1.402 (V-128), G = Y - 0.714 (V-128)
        ByteBuffer yuyv = bytes(100, 128, 200, 150);
        // Pixel 0: R = 100 + 1.402 * 22 = 131 and G = 100 - 0.714 * 22 = 84; with U at 128, blue
        // equals Y, 100. Pixel 1 gives 231, 184, 200.
        assertArrayEquals(new int[] {131, 84, 100, 231, 184, 200}, all(Utils.yuv422ToRGB888(frame(COLOR, 2, 1, yuyv))));
        // YUYV carries pixels in pairs, so an odd width gives null.
        assertNull("odd width", Utils.yuv422ToRGB888(frame(COLOR, 1, 2, yuyv)));

        // 2x2 NV21: Y plane, then one V,U pair for all four pixels
        ByteBuffer nv21 = bytes(100, 200, 50, 0, 150, 128);
        assertArrayEquals(new int[] {131, 84, 100, 231, 184, 200, 81, 34, 50, 31, 0, 0},
                all(Utils.yuv420sp2RGB(frame(COLOR, 2, 2, nv21))));
        // 2 x 2 NV21 needs 4 * 1.5 = 6 bytes, not 8.
        assertNull("not 1.5 bytes a pixel", Utils.yuv420sp2RGB(frame(COLOR, 2, 2, bytes(1, 2, 3, 4, 5, 6, 7, 8))));
    }

    @Test
    public void irBecomesGreyAndMirroringSwapsColumns() {
        // 16-bit IR holds 10 bits: 1023 and above is white
        assertArrayEquals(new int[] {255, 255, 255, 127, 127, 127, 0, 0, 0},
                all(Utils.ir2RGB888(shorts(4000, 512, 0), 3, 1, false)));
        // Mirroring reverses the column order of the same samples.
        assertArrayEquals(new int[] {0, 0, 0, 127, 127, 127, 255, 255, 255},
                all(Utils.ir2RGB888(frame(IR, 3, 1, shorts(4000, 512, 0)), true)));
        // 8-bit IR values are used as grey as they are, here mirrored: 10, 200 becomes 200, 10.
        assertArrayEquals(new int[] {200, 200, 200, 10, 10, 10},
                all(Utils.ir2RGB888_8bit(frame(IR, 2, 1, bytes(10, 200)), true)));
        // Two pixels of 16-bit IR need 4 bytes, so 2 bytes give null.
        assertNull("16-bit IR needs 2 bytes a pixel", Utils.ir2RGB888(bytes(10, 200), 2, 1, false));
    }

    @Test
    public void rgbScalesNearestOrBilinearAndTurnsGrey() {
        ImiDevice.ImiFrame two = frame(COLOR, 2, 1, bytes(10, 20, 30, 40, 50, 60));
        // Mode 0 scaling from 2 to 4 wide repeats each pixel twice.
        assertArrayEquals(new int[] {10, 20, 30, 10, 20, 30, 40, 50, 60, 40, 50, 60}, all(Utils.RGB888Scale(two, 4, 1, 0)));
        // (10 + 40) / 2 = 25, (20 + 50) / 2 = 35, (30 + 60) / 2 = 45.
        assertArrayEquals("bilinear halving averages", new int[] {25, 35, 45}, all(Utils.RGB888Scale(two, 1, 1, 1)));
        // A width of 0 gives null.
        assertNull(Utils.RGB888Scale(two, 0, 1, 0));
        // White gives 255, and pure red gives 76.
        assertArrayEquals(new int[] {255, 76}, all(Utils.RGB8882Grey(bytes(255, 255, 255, 255, 0, 0), 2, 1)));
    }

    @Test
    public void overlaysBlendOnlyWhereDepthOrBrightIr() {
        ByteBuffer rgb = bytes(100, 100, 100, 100, 100, 100);
        // The overlay writes into rgb itself. A depth of 500 tints pixel 0 to 114, 50, 50, and a
        // depth of 0 leaves pixel 1 at 100.
        Utils.overlay(rgb, shorts(500, 0), 2, 1);
        assertArrayEquals("0.5 m is red; no depth leaves the pixel", new int[] {114, 50, 50, 100, 100, 100}, all(rgb));

        rgb = bytes(100, 100, 100, 100, 100, 100);
        // IR 1023 blends to 177, while IR 100, at the threshold of 100, leaves the pixel as it
        // was.
        Utils.overlayIR(rgb, shorts(1023, 100), 2, 1, 100);
        assertArrayEquals(new int[] {177, 177, 177, 100, 100, 100}, all(rgb));
        rgb = bytes(100, 100, 100, 100, 100, 100);
        // A byte buffer is read as 8-bit IR: 200 blends to 150, and 0 leaves the pixel unchanged.
        Utils.overlayIR(rgb, bytes(0, 200), 2, 1, 100);
        assertArrayEquals("8-bit IR", new int[] {100, 100, 100, 150, 150, 150}, all(rgb));
    }

    @Test
    public void frameDataCheckKnowsEachTypesPixelSize() {
        // The same 4 bytes serve every case; only the first 3 are zero.
        ByteBuffer data = bytes(0, 0, 0, 7);
        // Depth 2 x 1 at 2 bytes uses all 4 bytes and returns 0. USER_INDEX_SKELETON 4 x 1 and
        // DEPTH_IR 2 x 1 would need 8 bytes, so they return -3. Depth 1 x 1 covers only the two
        // zero bytes, so it returns -1.
        assertEquals(0, Utils.frameDataCheck(frame(DEPTH, 2, 1, data)));
        assertEquals("colour: 1 byte a pixel", 0, Utils.frameDataCheck(frame(COLOR, 4, 1, data)));
        assertEquals("IR: 1 byte a pixel", 0, Utils.frameDataCheck(frame(IR, 4, 1, data)));
        assertEquals("user index: 2 bytes a pixel", -3, Utils.frameDataCheck(frame(USER_INDEX_SKELETON, 4, 1, data)));
        assertEquals("depth+IR: 4 bytes a pixel", -3, Utils.frameDataCheck(frame(DEPTH_IR, 2, 1, data)));
        assertEquals("all zero", -1, Utils.frameDataCheck(frame(DEPTH, 1, 1, data)));
        assertEquals(ImiErrorCode.IMI_NOT_SUPPORTED.toNative(), Utils.frameDataCheck(frame(SKELETON, 2, 1, data)));
    }
}
