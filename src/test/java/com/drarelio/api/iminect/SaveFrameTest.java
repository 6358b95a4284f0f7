/*
 * Checks saveFrameToRaw and saveFrameToPicture, which write into the working directory under names
 * that end in a running number. Each test instance lists the directory when it is built. newFiles
 * then reports only names that are new since the last call, strips their numbers so they can be
 * compared, and keeps the files so the After method can delete them.
 */
package com.drarelio.api.iminect;

import static com.drarelio.api.iminect.ImiDevice.ImiStreamType.*;
import static org.junit.Assert.*;

import com.drarelio.api.iminect.ImiDevice.ImiFrame;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;
import java.util.*;

import org.junit.After;
import org.junit.Test;

/** Job 11: saving frames as raw data and as BMP pictures, into the working directory. */
public class SaveFrameTest extends DeviceTestBase {
    /**
     * Built per test instance, because JUnit creates a new instance for each test method, so the
     * snapshot is taken before each test runs.
     */
    private final Set<String> seen = new HashSet<>(Arrays.asList(new File(".").list()));
    private final List<File> saved = new ArrayList<>();

    @After
    public void deleteSaved() {
        // Only files that newFiles picked up are deleted, so anything already in the directory is
        // left alone.
        saved.forEach(File::delete);
    }

    /** Names of the files saved since the last call, without their running numbers. */
    private String newFiles() {
        String names = "";
        for (String name : new File(".").list()) {
            // The name must end in an underscore, digits and then .raw or .bmp, and seen.add
            // rejects names already reported. For example, "Depth_640x480_7.raw" becomes
            // "Depth_640x480.raw": "_640x" does not match, because the pattern needs a dot right
            // after the digits. Names are joined with no separator, so each call expects exactly
            // one new file.
            if (name.matches(".*_\\d+\\.(raw|bmp)") && seen.add(name)) {
                saved.add(new File(name));
                names += name.replaceAll("_\\d+\\.", ".");
            }
        }
        return names;
    }

    @Test
    public void framesAreSavedAsRawDataAndAsBmp() throws Exception {
        ImiDevice device = openDevice(COLOR, DEPTH);
        ImiFrame depth = device.readNextFrame(DEPTH, 1000);
        assertEquals(0, device.saveFrameToRaw(depth));
        assertEquals("Depth_640x480.raw", newFiles());
        byte[] data = new byte[depth.getSize()];
        // duplicate lets the copy be read without moving the frame buffer's own position. The raw
        // file must equal the frame data byte for byte.
        depth.getData().duplicate().get(data);
        assertArrayEquals(data, Files.readAllBytes(saved.get(0).toPath()));

        assertEquals(0, device.saveFrameToPicture(depth));
        assertEquals("Depth_640x480.bmp", newFiles());
        ByteBuffer bmp = ByteBuffer.wrap(Files.readAllBytes(saved.get(1).toPath())).order(ByteOrder.LITTLE_ENDIAN);
        // The BMP is a 54-byte header plus 640 * 480 * 3 = 921600 pixel bytes, 921654 in all, read
        // little-endian. The file size is at offset 2, the data offset at 10, the width and height
        // at 18 and 22, and the bit depth 24 at 28. Depth frames are written as 24-bit pictures
        // too.
        assertEquals(54 + 640 * 480 * 3, bmp.capacity());
        assertEquals("BM " + bmp.capacity() + " 54 640x480 24", (char) bmp.get(0) + "" + (char) bmp.get(1) + " " + bmp.getInt(2)
                + " " + bmp.getInt(10) + " " + bmp.getInt(18) + "x" + bmp.getInt(22) + " " + bmp.getShort(28));

        assertEquals(0, device.saveFrameToPicture(device.readNextFrame(COLOR, 1000)));
        assertEquals("Color_640x480.bmp", newFiles());
        assertEquals(54 + 640 * 480 * 3, saved.get(2).length());
    }

    @Test
    public void skeletonFramesAreNotSaved() throws Exception {
        ImiDevice device = openDevice(DEPTH_SKELETON);
        ImiFrame frame = device.readNextFrame(DEPTH_SKELETON, 1000);
        // Skeleton frames are refused with NOT_SUPPORTED by both save calls, and no file appears.
        assertEquals(ImiErrorCode.IMI_NOT_SUPPORTED.toNative(), device.saveFrameToRaw(frame));
        assertEquals(ImiErrorCode.IMI_NOT_SUPPORTED.toNative(), device.saveFrameToPicture(frame));
        assertEquals("", newFiles());
    }
}
