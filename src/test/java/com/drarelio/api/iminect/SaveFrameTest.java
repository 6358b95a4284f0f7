package com.drarelio.api.iminect;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.drarelio.api.iminect.ImiDevice.ImiFrame;
import com.drarelio.api.iminect.ImiDevice.ImiStreamType;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Test;

/** Job 11: saving frames as raw files and as BMP pictures (in the working directory). */
public class SaveFrameTest extends DeviceTestBase {
    private final List<String> seen = new ArrayList<>(Arrays.asList(new File(".").list()));
    private final List<File> saved = new ArrayList<>();

    @After
    public void deleteSaved() {
        saved.forEach(File::delete);
    }

    private List<File> newFiles() {
        List<File> found = new ArrayList<>();
        for (String name : new File(".").list()) {
            if (!seen.contains(name)) {
                seen.add(name);
                found.add(new File(name));
            }
        }
        saved.addAll(found);
        return found;
    }

    @Test
    public void framesAreSavedAsRawDataAndAsBmp() throws Exception {
        ImiDevice device = openDevice(ImiStreamType.COLOR, ImiStreamType.DEPTH);
        ImiFrame depth = device.readNextFrame(ImiStreamType.DEPTH, 1000);
        assertEquals(0, device.saveFrameToRaw(depth));
        File raw = newFiles().get(0);
        assertTrue(raw.getName(), raw.getName().matches("Depth_640x480_\\d+\\.raw"));
        byte[] data = new byte[depth.getSize()];
        depth.getData().duplicate().get(data);
        assertArrayEquals(data, Files.readAllBytes(raw.toPath()));

        assertEquals(0, device.saveFrameToPicture(depth));
        File bmp = newFiles().get(0);
        assertTrue(bmp.getName(), bmp.getName().matches("Depth_640x480_\\d+\\.bmp"));
        ByteBuffer file = ByteBuffer.wrap(Files.readAllBytes(bmp.toPath())).order(ByteOrder.LITTLE_ENDIAN);
        assertEquals("BM", new String(new byte[] {file.get(0), file.get(1)}, "US-ASCII"));
        assertEquals(54 + 640 * 480 * 3, file.capacity());
        assertEquals(file.capacity(), file.getInt(2));
        assertEquals("54 640x480 24", file.getInt(10) + " " + file.getInt(18) + "x" + file.getInt(22) + " " + file.getShort(28));
        // rows are stored bottom-up in BGR order: the centre pixel is the depth frame's colour
        ByteBuffer rgb = Utils.depth2RGB888(depth, true, false);
        int px = (240 * 640 + 320) * 3, at = 54 + (479 - 240) * 640 * 3 + 320 * 3;
        assertArrayEquals(new byte[] {rgb.get(px + 2), rgb.get(px + 1), rgb.get(px)},
                new byte[] {file.get(at), file.get(at + 1), file.get(at + 2)});

        ImiFrame color = device.readNextFrame(ImiStreamType.COLOR, 1000);
        assertEquals(0, device.saveFrameToPicture(color));
        File colorBmp = newFiles().get(0);
        assertTrue(colorBmp.getName(), colorBmp.getName().matches("Color_640x480_\\d+\\.bmp"));
        assertEquals(54 + 640 * 480 * 3, colorBmp.length());
    }

    @Test
    public void skeletonFramesAreNotSaved() throws Exception {
        ImiDevice device = openDevice(ImiStreamType.DEPTH_SKELETON);
        ImiFrame frame = device.readNextFrame(ImiStreamType.DEPTH_SKELETON, 1000);
        assertEquals(ImiErrorCode.IMI_NOT_SUPPORTED.toNative(), device.saveFrameToRaw(frame));
        assertEquals(ImiErrorCode.IMI_NOT_SUPPORTED.toNative(), device.saveFrameToPicture(frame));
        assertEquals(0, newFiles().size());
    }
}
