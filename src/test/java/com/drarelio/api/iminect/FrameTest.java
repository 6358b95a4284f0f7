/*
 * Checks how frames are read from a device opened by openDevice, in three ways: one stream at a
 * time with readNextFrame, colour paired with depth or IR with readNextGroupFrames, and all open
 * streams together with readNextMultiFrames. Each test opens the device with a set of streams and
 * starts or stops others with masks from flags or toNative, where a return of 0 is success. It
 * then reads frames and closes the device. The helper checkFrames compares three frames in a row
 * with the stream's current frame mode and hands back the last one for more checks.
 */
package com.drarelio.api.iminect;

import static com.drarelio.api.iminect.ImiDevice.ImiStreamType.*;
import static org.junit.Assert.*;

import com.drarelio.api.iminect.ImiDevice.ImiFrame;
import com.drarelio.api.iminect.ImiDevice.ImiGroupFrameType;
import com.drarelio.api.iminect.ImiDevice.ImiGroupFrames;
import com.drarelio.api.iminect.ImiDevice.ImiMultiFrames;
import com.drarelio.api.iminect.ImiDevice.ImiStreamType;

import org.junit.Test;

/** Jobs 6 and 7: reading frames one stream at a time, in groups and several streams at once. */
public class FrameTest extends DeviceTestBase {
    /**
     * Colour is checked at 3 bytes a pixel and depth at 2. Then IR, DEPTH_IR and SKELETON are each
     * started, checked and stopped in turn. The loop ends on SKELETON, so its last frame is the
     * one that carries skeleton data.
     */
    @Test
    public void readsFramesOfEachStream() throws Exception {
        ImiDevice device = openDevice(DEPTH, COLOR);
        checkFrames(device, COLOR, 3);
        ImiFrame depth = checkFrames(device, DEPTH, 2), last = null;
        // The offset (240 * 640 + 320) * 2 = 307840 picks the 16-bit sample at row 240, column 320
        // of the 640-wide depth image.
        assertEquals("the back wall at the centre", 3500, depth.getData().getShort((240 * 640 + 320) * 2));
        assertEquals(0, device.stopStream(flags(DEPTH)));
        ImiStreamType[] types = {IR, DEPTH_IR, SKELETON};
        // Paired by index with types: DEPTH_IR takes 4 bytes, the 2-byte depth half plus the
        // 2-byte IR half.
        int[] bytesPerPixel = {2, 4, 2};
        for (int i = 0; i < types.length; i++) {
            assertEquals(0, device.startStream(types[i].toNative()));
            last = checkFrames(device, types[i], bytesPerPixel[i]);
            assertEquals(0, device.stopStream(types[i].toNative()));
            // Only a SKELETON frame carries skeleton data; every other type must give null.
            assertEquals(types[i] == SKELETON, last.getSkeletonData() != null);
        }
        // last still holds the final SKELETON frame from the loop. Person 0 must be tracked with
        // 20 joints, and joint 1 must be about 2 m away, within 0.1.
        ImiSkeletonData person = last.getSkeletonData()[0];
        assertEquals(ImiSkeletonTrackingState.IMI_SKELETON_TRACKED.toNative(), person.getTrackingState());
        assertEquals(20, person.getSkeletonPositions().length);
        assertEquals("the person stands 2 m away", 2.0, person.getSkeletonPositions()[1].getZ(), 0.1);
        device.close();
    }

    /** Reads three frames and checks them against the stream's mode; returns the last. */
    private static ImiFrame checkFrames(ImiDevice device, ImiStreamType type, int bytesPerPixel) {
        ImiFrameMode mode = device.getCurrentFrameMode(type);
        ImiFrame last = null;
        // Three reads. The checks against the previous frame start on the second pass, once last
        // is no longer null.
        for (int i = 0; i < 3; i++) {
            // The time-out is 1000 ms, and a null frame fails the assertNotNull below.
            ImiFrame frame = device.readNextFrame(type, 1000);
            assertNotNull(type + " frame", frame);
            assertEquals(type.toNative(), frame.getType());
            assertEquals(mode.getResolutionX(), frame.getWidth());
            assertEquals(mode.getResolutionY(), frame.getHeight());
            // For example, a 640 x 480 depth frame at 2 bytes is 614400 bytes, and the data
            // buffer's capacity must equal that size exactly.
            assertEquals(frame.getWidth() * frame.getHeight() * bytesPerPixel, frame.getSize());
            assertEquals(frame.getSize(), frame.getData().capacity());
            if (type == DEPTH_IR) { // its number: how many us its IR half was taken before its depth half
                assertEquals(25000, frame.getFrameNum());
            } else if (last != null) {
                assertTrue(type + " frame numbers rise", frame.getFrameNum() > last.getFrameNum());
            }
            if (last != null) {
                // Time stamps must rise for every type, DEPTH_IR included.
                assertTrue(type + " time stamps advance", frame.getTimeStamp() > last.getTimeStamp());
            }
            last = frame;
        }
        return last;
    }

    /**
     * A read of a stream that was never started returns null at once, under 500 ms, despite its
     * 1000 ms time-out. A read of depth after hotStartOrStopStream(..., false) waits out its full
     * 300 ms before it returns null.
     */
    @Test
    public void readGivesNullForAStreamNotStartedAndAfterTheTimeOut() throws Exception {
        ImiDevice device = openDevice(DEPTH);
        long start = System.currentTimeMillis();
        assertNull(device.readNextFrame(COLOR, 1000));
        assertTrue("no wait for a stream not started", System.currentTimeMillis() - start < 500);
        assertEquals(0, device.hotStartOrStopStream(flags(DEPTH), false));
        start = System.currentTimeMillis();
        assertNull(device.readNextFrame(DEPTH, 300));
        // 290 rather than 300 leaves 10 ms for the coarseness of the millisecond clock.
        assertTrue("waited for the time-out", System.currentTimeMillis() - start >= 290);
        device.close();
    }

    /**
     * Grouping is off until setEnableGroup(true). After that, each group holds a colour frame,
     * either alone or with the depth or IR half of a DEPTH_IR frame.
     */
    @Test
    public void groupsColourWithDepthOrIrOfAboutTheSameMoment() throws Exception {
        ImiDevice device = openDevice(DEPTH_IR, COLOR);
        assertNull("grouping is off", device.readNextGroupFrames(100));
        device.setEnableGroup(true);
        // pairs[0] counts IR-with-colour groups and pairs[1] depth-with-colour groups taken at the
        // same moment. The loop stops once both are non-zero, or after 150 groups.
        int[] pairs = new int[2];
        for (int i = 0; i < 150 && (pairs[0] == 0 || pairs[1] == 0); i++) {
            ImiGroupFrames group = device.readNextGroupFrames(1000);
            assertEquals(COLOR.toNative(), group.colorFrame.getType());
            if (group.frameType != ImiGroupFrameType.COLOR) {
                boolean depth = group.frameType == ImiGroupFrameType.DEPTH_COLOR;
                assertTrue(depth || group.frameType == ImiGroupFrameType.IR_COLOR);
                assertEquals((depth ? DEPTH : IR).toNative(), group.depthIrFrame.getType());
                // 640 * 480 * 2 = 614400 bytes, which is one 2-byte half of the 4-byte DEPTH_IR
                // pixel.
                assertEquals("half of a depth-IR frame", 640 * 480 * 2, group.depthIrFrame.getData().capacity());
                long lag = group.depthIrFrame.getTimeStamp() - group.colorFrame.getTimeStamp();
                assertTrue("lag " + lag, Math.abs(lag) < 34000); // a frame off when a busy timer skips one
                // 1000000 / 30 / 2 = 16666 us is half of one 30 fps frame period. A lag under that
                // counts as the same moment, while lags up to 34000 are still allowed above.
                if (Math.abs(lag) < 1000000 / 30 / 2) { // with the colour frame of its own moment
                    pairs[depth ? 1 : 0]++;
                }
            }
        }
        assertTrue("IR with colour and depth with colour: " + pairs[0] + ", " + pairs[1], pairs[0] > 0 && pairs[1] > 0);
        // Once grouping is turned off, reads return null again after their 100 ms.
        device.setEnableGroup(false);
        assertNull(device.readNextGroupFrames(100));
        Thread.sleep(100); // a grouping run under way ends before the device closes
        device.close();
    }

    /**
     * With DEPTH_IR open, a multi-frame splits it into a depth frame and an IR frame with equal
     * time stamps, and colorFrame stays null until colour is started.
     */
    @Test
    public void readsMultiFramesOfTheOpenStreams() throws Exception {
        ImiDevice device = openDevice(DEPTH_IR);
        ImiMultiFrames frames = device.readNextMultiFrames(1000);
        assertNotNull(frames);
        assertNull(frames.colorFrame);
        assertEquals(DEPTH.toNative(), frames.depthFrame.getType());
        assertEquals(IR.toNative(), frames.irFrame.getType());
        assertEquals(frames.depthFrame.getTimeStamp(), frames.irFrame.getTimeStamp());
        assertEquals(640 * 480 * 2, frames.depthFrame.getSize());
        assertEquals("depth half", 3500, frames.depthFrame.getData().getShort((240 * 640 + 320) * 2));
        // Takes the same centre pixel offset in the IR half. The value must lie in 1..1023.
        short ir = frames.irFrame.getData().getShort((240 * 640 + 320) * 2);
        assertTrue("IR half, 10 bits: " + ir, ir > 0 && ir < 1024);
        assertEquals(0, device.startStream(flags(COLOR)));
        assertEquals(COLOR.toNative(), device.readNextMultiFrames(1000).colorFrame.getType());
        // One call with a combined mask stops both streams. With nothing open, the read returns
        // null after its 100 ms.
        assertEquals(0, device.stopStream(flags(COLOR, DEPTH_IR)));
        assertNull("nothing open", device.readNextMultiFrames(100));
        device.close();
    }
}
