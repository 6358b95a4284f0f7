/*
 * Drives stream control on an opened device and uses readNextFrame as the probe: a short timeout
 * returning null shows a stream is off, and a 1000 ms timeout returning a frame shows it runs.
 * Errors come back as native ImiErrorCode values, not as exceptions.
 */
package com.drarelio.api.iminect;

import static com.drarelio.api.iminect.ImiDevice.ImiStreamType.*;
import static org.junit.Assert.*;

import org.junit.Test;

/** Job 5: starting and stopping streams on an opened device. */
public class StreamTest extends DeviceTestBase {
    /**
     * startStream returns this code for every refused combination below, before any stream is
     * opened.
     */
    private static final int NOT_SUPPORTED = ImiErrorCode.IMI_NOT_SUPPORTED.toNative();

    @Test
    public void startsAndStopsStreams() throws Exception {
        ImiDevice device = openDevice(DEPTH);
        assertEquals(0, device.stopStream(flags(DEPTH)));
        assertNull(device.readNextFrame(DEPTH, 100));
        assertEquals(0, device.startStream(flags(DEPTH, COLOR)));
        assertNotNull(device.readNextFrame(DEPTH, 1000));
        assertNotNull(device.readNextFrame(COLOR, 1000));
        assertEquals(0, device.stopStream(flags(DEPTH, COLOR)));
        assertNull(device.readNextFrame(DEPTH, 100));
        assertNull(device.readNextFrame(COLOR, 100));
        assertEquals(0, device.close());
    }

    @Test
    public void hotStopPausesFlaggedStreamsAndHotStartResumesThem() throws Exception {
        ImiDevice device = openDevice(DEPTH, COLOR);
        assertEquals(0, device.hotStartOrStopStream(flags(DEPTH), false));
        assertNull("depth is paused", device.readNextFrame(DEPTH, 200));
        assertNotNull("colour was not flagged", device.readNextFrame(COLOR, 1000));
        assertEquals(0, device.hotStartOrStopStream(flags(DEPTH, COLOR), false));
        assertNull(device.readNextFrame(COLOR, 200));
        assertEquals(0, device.hotStartOrStopStream(flags(DEPTH, COLOR), true));
        assertNotNull(device.readNextFrame(DEPTH, 1000));
        assertNotNull(device.readNextFrame(COLOR, 1000));
        assertEquals("IR is not open", ImiErrorCode.IMI_INVALID_OPERATION.toNative(),
                device.hotStartOrStopStream(flags(IR), false));
        device.close();
    }

    @Test
    public void framesSyncPutsColourOnTheDepthClock() throws Exception {
        ImiDevice device = ImiDevice.getInstance();
        // setFramesSync only sets the permission, and sync is applied at the next stream start, so
        // the colour stream is restarted once sync is enabled.
        device.setFramesSync(false);
        assertEquals("opened", open(device, flags(DEPTH, COLOR)));
        // The third argument is a tolerance of 1 us.
        assertNotEquals(0, colourLag(device), 1);
        device.setFramesSync(true);
        assertEquals(0, device.stopStream(flags(COLOR)));
        assertEquals(0, device.startStream(flags(COLOR)));
        assertEquals(0, colourLag(device), 1);
        device.close();
    }

    /** Colour time stamp minus depth time stamp, modulo one frame (30 fps), in us. */
    private static double colourLag(ImiDevice device) {
        long colour = device.readNextFrame(COLOR, 1000).getTimeStamp();
        // IEEEremainder folds the difference into about ±16667 us around a frame period of 33333.3
        // us; for example, a 40000 us lag becomes 6666.7.
        return Math.IEEEremainder(colour - device.readNextFrame(DEPTH, 1000).getTimeStamp(), 1e6 / 30);
    }

    @Test
    public void refusesStreamsThatCannotRunTogether() throws Exception {
        ImiDevice device = openDevice(DEPTH);
        // Each call names one stream, so these fail on the checks against the already running
        // DEPTH stream, not on the flags passed.
        assertEquals("A200: depth and IR", NOT_SUPPORTED, device.startStream(flags(IR)));
        assertEquals("A200: depth and flood IR", NOT_SUPPORTED, device.startStream(flags(FLOOD_IR)));
        assertEquals("one depth-based stream at a time", NOT_SUPPORTED, device.startStream(flags(SKELETON)));
        assertNull(device.readNextFrame(IR, 100));
        // Stopping only streams that are already off returns IMI_OK early.
        assertEquals("stopping a stream not started", 0, device.stopStream(flags(IR)));
        assertNotNull("depth still runs", device.readNextFrame(DEPTH, 1000));
        assertEquals(0, device.stopStream(flags(DEPTH)));
        // Here the refusal comes from counting two depth-family bits in one request.
        assertEquals("two depth-based streams in one call", NOT_SUPPORTED,
                device.startStream(flags(DEPTH, USER_INDEX_SKELETON)));
        assertNull(device.readNextFrame(DEPTH, 100));
        assertEquals(0, device.close());
        // After close, the not-open check runs before any stream logic.
        assertEquals(ImiErrorCode.IMI_NOT_OPEN.toNative(), device.startStream(flags(DEPTH)));
    }
}
