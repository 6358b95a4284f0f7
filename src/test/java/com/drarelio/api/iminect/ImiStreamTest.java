/*
 * Checks ImiStream. create ties a stream object to a device and a frame type, readNextFrame reads
 * from it, and each added NewFrameListener is called with the stream on new frames until it is
 * removed. After destroy, reads return null. A colour stream is created and read here even though
 * the device was opened with depth only.
 */
package com.drarelio.api.iminect;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

/** Job 20: ImiStream objects, read directly and through frame listeners. */
public class ImiStreamTest extends DeviceTestBase {
    @Test
    public void streamReadsFramesAndTellsItsListener() throws Exception {
        ImiDevice device = openDevice(ImiDevice.ImiStreamType.DEPTH);
        ImiStream depth = ImiStream.create(device, ImiFrameType.DEPTH);
        ImiStream colour = ImiStream.create(device, ImiFrameType.COLOR);
        // Two depth reads in a row must give rising frame numbers and a 640 x 480 x 2 size.
        ImiImageFrame first = depth.readNextFrame(1000), second = depth.readNextFrame(1000);
        assertEquals(ImiFrameType.DEPTH.toNative(), second.getType());
        assertEquals(640 * 480 * 2, second.getSize());
        assertTrue(second.getFrameNum() > first.getFrameNum());
        assertEquals(ImiFrameType.COLOR.toNative(), colour.readNextFrame(1000).getType());

        List<ImiStream> calls = new ArrayList<>();
        // calls is filled by the thread that delivers frames and read by the test, so both lock
        // it.
        ImiStream.NewFrameListener listener = stream -> { synchronized (calls) { calls.add(stream); } };
        depth.addNewFrameListener(listener);
        // Removing a listener that was never added must leave the real listener in place.
        depth.removeNewFrameListener(stream -> { });
        Thread.sleep(300);
        synchronized (calls) {
            // At 30 fps, 300 ms gives about 9 frames, and at least 4 are required.
            assertTrue("about 9 frames in 300 ms: " + calls.size(), calls.size() >= 4);
            for (ImiStream s : calls) {
                assertSame("only the depth stream's frames", depth, s);
            }
        }
        depth.removeNewFrameListener(listener);
        // 100 ms lets any call already under way finish before the count is taken.
        Thread.sleep(100);
        int removed = calls.size();
        Thread.sleep(200);
        assertEquals("no calls after removal", removed, calls.size());

        depth.destroy();
        // After destroy, a read returns null once its 100 ms have passed.
        assertNull(depth.readNextFrame(100));
        colour.destroy();
        device.close();
    }
}
