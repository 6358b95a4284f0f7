/*
 * Checks ImiRecordStream writing a device stream into a file in a per-test temporary folder. The
 * call order is create with a path, attachstream with a handle, data type and compression flag,
 * then start, stop and destroy. Failures do not come back as return values: they are read through
 * device.imiGetLastError after each call. The asserts fix the file layout as a 44-byte file header
 * beginning "IMIREC01", followed by frames that each carry a 36-byte header and then their
 * payload.
 */
package com.drarelio.api.iminect;

import static com.drarelio.api.iminect.ImiDevice.ImiStreamType.DEPTH;
import static org.junit.Assert.*;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/** Job 15: recording a device stream to a file with ImiRecordStream. */
public class RecordingTest extends DeviceTestBase {
    /**
     * JUnit gives each test a fresh folder and deletes it afterwards, so file names can repeat
     * across tests.
     */
    @Rule
    public TemporaryFolder dir = new TemporaryFolder();

    /**
     * Reads the first n bytes and wraps them in native byte order for the int reads below. If the
     * file is shorter than n, fewer bytes come back, and reading an int past the end throws.
     */
    private static ByteBuffer head(File file, int n) throws IOException {
        try (FileInputStream in = new FileInputStream(file)) {
            return ByteBuffer.wrap(in.readNBytes(n)).order(ByteOrder.nativeOrder());
        }
    }

    @Test
    public void fileGrowsWithFramesWhileStarted() throws Exception {
        ImiDevice device = openDevice(DEPTH);
        File file = new File(dir.getRoot(), "depth.rec");
        ImiRecordStream recorder = ImiRecordStream.create(file.getPath());
        // getStreamHandle returns a long, while attachstream takes an int.
        recorder.attachstream((int) device.getStreamHandle(DEPTH), ImiDataType.DEPTH_ORG_DATA, false);
        recorder.start();
        // Length samples taken 200 ms and then 300 ms into recording show the file growing while
        // the recorder runs.
        Thread.sleep(200);
        long early = file.length();
        Thread.sleep(300);
        long later = file.length();
        recorder.stop();
        long stopped = file.length();
        Thread.sleep(150);
        recorder.destroy();

        // 36 + 640 * 480 * 2 = 614436 bytes per frame. For example, three whole frames give a
        // stopped length of 44 + 3 * 614436 = 1843352.
        int frame = 36 + 640 * 480 * 2; // frame header and raw 16-bit depth
        assertTrue(early >= 44 + frame);
        assertTrue("more frames 300 ms later", later - early >= 3L * frame);
        assertEquals("whole frames only", 0, (stopped - 44) % frame);
        assertEquals("nothing after stop", stopped, file.length());
        ByteBuffer h = head(file, 80);
        // Header ints sit at fixed offsets: the version 1 at 8 and the data type at 20. The first
        // frame header starts at 44 with "FRM0", and its frame number sits at 52.
        assertEquals("IMIREC01", new String(h.array(), 0, 8, "US-ASCII"));
        assertEquals(1, h.getInt(8));
        assertEquals(ImiDataType.DEPTH_ORG_DATA.toNative(), h.getInt(20));
        assertEquals("FRM0", new String(h.array(), 44, 4, "US-ASCII"));
        assertEquals("frames numbered from 1", 1, h.getInt(52));
    }

    @Test
    public void compressedStreamOfImiStreamStoresFewerBytes() throws Exception {
        ImiDevice device = openDevice(DEPTH);
        // An IR stream is created on a device opened for depth only. Even though the data type
        // attached is DEPTH_ORG_DATA, the header at offset 16 records the IR frame type.
        ImiStream ir = ImiStream.create(device, ImiFrameType.IR);
        File file = new File(dir.getRoot(), "ir.rec");
        ImiRecordStream recorder = ImiRecordStream.create(file.getPath());
        recorder.attachstream(ir.getHandle(), ImiDataType.DEPTH_ORG_DATA, true);
        recorder.start();
        Thread.sleep(150);
        recorder.stop();
        recorder.destroy();
        ir.destroy();

        ByteBuffer h = head(file, 80);
        assertEquals(ImiFrameType.IR.toNative(), h.getInt(16));
        assertEquals("compressed", 1, h.getInt(24));
        // Offsets 72 and 76 lie inside the first frame header and hold the raw size and the stored
        // size. With compression, the stored size must be positive and below the raw 614400.
        assertEquals("raw size", 640 * 480 * 2, h.getInt(72));
        assertTrue("stored size", h.getInt(76) > 0 && h.getInt(76) < 640 * 480 * 2);
    }

    @Test
    public void misuseIsRefusedAndReported() throws Exception {
        ImiDevice device = openDevice(DEPTH);
        int stream = (int) device.getStreamHandle(DEPTH);

        ImiRecordStream empty = ImiRecordStream.create(new File(dir.getRoot(), "empty.rec").getPath());
        // Starting with no stream attached sets INVALID_OPERATION. Starting after destroy sets
        // NOT_OPEN.
        empty.start();
        assertEquals("no stream attached", ImiErrorCode.IMI_INVALID_OPERATION.toNative(), device.imiGetLastError());
        empty.destroy();
        empty.start();
        assertEquals("destroyed", ImiErrorCode.IMI_NOT_OPEN.toNative(), device.imiGetLastError());

        File missing = new File(dir.getRoot(), "no/such/dir.rec");
        ImiRecordStream lost = ImiRecordStream.create(missing.getPath());
        lost.attachstream(stream, ImiDataType.DEPTH_ORG_DATA, false);
        // The recorder does not create missing directories: start fails with NOT_FOUND and no file
        // appears.
        lost.start();
        assertEquals(ImiErrorCode.IMI_NOT_FOUND.toNative(), device.imiGetLastError());
        assertFalse(missing.exists());
        lost.destroy();

        ImiRecordStream recorder = ImiRecordStream.create(new File(dir.getRoot(), "r.rec").getPath());
        recorder.attachstream(stream, ImiDataType.DEPTH_ORG_DATA, false);
        recorder.start();
        // A second attach while recording is refused with NOT_PERMITTED. The second of the two
        // stops sets INVALID_OPERATION.
        recorder.attachstream(stream, ImiDataType.DEPTH_DATA, true);
        assertEquals("attach while recording", ImiErrorCode.IMI_NOT_PERMITTED.toNative(), device.imiGetLastError());
        recorder.stop();
        recorder.stop();
        assertEquals("stop twice", ImiErrorCode.IMI_INVALID_OPERATION.toNative(), device.imiGetLastError());
        recorder.destroy();
    }
}
