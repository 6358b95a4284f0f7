/*
 * Exercises frame-mode queries and changes on the shared device. Every stream type must offer at
 * least two modes, including its current one. A change is refused with IMI_NOT_PERMITTED while the
 * stream runs, with IMI_INVALID_PARAM when the size is not offered and with IMI_INVALID_MODE when
 * the rate is not offered, and each refusal leaves the current mode as it was and sets the runtime
 * status. After streams are stopped, a successful change shows in getCurrentFrameMode and in the
 * width, height, size and pixel format of frames read after the restart.
 */
package com.drarelio.api.iminect;

import static com.drarelio.api.iminect.ImiDevice.ImiStreamType.*;
import static org.junit.Assert.*;

import com.drarelio.api.iminect.ImiDevice.ImiFrame;
import com.drarelio.api.iminect.ImiDevice.ImiStreamType;

import java.util.List;

import org.junit.Test;

/** Job 8: the frame modes of each stream. */
public class FrameModeTest extends DeviceTestBase {
    /**
     * 16-bit depth at 320x240 and 30 fps: 2 bytes a pixel give 153600 bytes a frame.
     */
    private static final ImiFrameMode DEPTH_QVGA = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT, 320, 240, 30);

    @Test
    public void setModeIsTheModeTheFramesThenHave() throws Exception {
        ImiDevice device = openDevice(DEPTH, COLOR);
        // Covers every stream type, not only the DEPTH and COLOR streams that were opened.
        for (ImiStreamType type : ImiStreamType.values()) {
            List<ImiFrameMode> modes = device.getSupportFrameMode(type);
            assertTrue(type + " modes", modes.size() >= 2);
            ImiFrameMode current = device.getCurrentFrameMode(type);
            assertTrue(type + " current mode is supported", modes.stream().anyMatch(m -> same(m, current)));
        }
        // A 240x320 flood IR mode at 15 fps fails on its rate, and the runtime status text names
        // the stream and the step.
        assertEquals("rate not offered", ImiErrorCode.IMI_INVALID_MODE.toNative(), device.setFrameMode(FLOOD_IR,
                new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_IR_16BIT, 240, 320, 15)));
        assertEquals("[startStream] setFrameMode Flood_IR Failed", device.getRuntimeStatus().getStatusInfo());
        // Depth still has its 640-wide mode because no change has been applied to it yet.
        assertEquals(640, device.getCurrentFrameMode(DEPTH).getResolutionX());
        ImiFrameMode yuv = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_YUV422, 320, 240, 30);
        assertTrue(device.getSupportFrameMode(COLOR).stream().anyMatch(m -> same(m, yuv)));

        // The streams must be stopped first, since changing a running stream returns
        // IMI_NOT_PERMITTED.
        assertEquals(0, device.stopStream(flags(DEPTH, COLOR)));
        assertEquals(0, device.setFrameMode(DEPTH, DEPTH_QVGA));
        assertEquals(0, device.setFrameMode(COLOR, yuv));
        assertTrue(same(DEPTH_QVGA, device.getCurrentFrameMode(DEPTH)));
        assertTrue(same(yuv, device.getCurrentFrameMode(COLOR)));
        assertEquals(0, device.startStream(flags(DEPTH, COLOR)));
        ImiFrame depth = device.readNextFrame(DEPTH, 1000);
        assertEquals(320, depth.getWidth());
        // 320 x 240 x 2 bytes = 153600, matching the new mode rather than the 640-wide default.
        assertEquals(320 * 240 * 2, depth.getSize());
        ImiFrame colour = device.readNextFrame(COLOR, 1000);
        assertEquals(ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_YUV422.toNative(), colour.getmPixelFormat());
        assertEquals(240, colour.getHeight());
        assertEquals("YUYV: 2 bytes a pixel", 320 * 240 * 2, colour.getSize());
        device.close();
    }

    @Test
    public void refusesUnsupportedModesAndChangesWhileRunning() throws Exception {
        ImiDevice device = openDevice(DEPTH);
        // openDevice left the depth stream running, so the change is refused before its mode is
        // even checked.
        assertEquals(ImiErrorCode.IMI_NOT_PERMITTED.toNative(), device.setFrameMode(DEPTH, DEPTH_QVGA));
        assertEquals(ImiDevice.ImiStatus.IMI_STATUS_startStream_setFrameMode_stream_is_running,
                device.getRuntimeStatus().getStatus());
        assertEquals(0, device.stopStream(flags(DEPTH)));
        // 1280x720 is not among the depth sizes offered, so this fails as a parameter error, not a
        // mode error.
        assertEquals("size not offered", ImiErrorCode.IMI_INVALID_PARAM.toNative(), device.setFrameMode(DEPTH,
                new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT, 1280, 720, 30)));
        assertEquals(ImiDevice.ImiStatus.IMI_STATUS_startStream_setFrameMode_mode_invalid,
                device.getRuntimeStatus().getStatus());
        assertEquals("rate not offered", ImiErrorCode.IMI_INVALID_MODE.toNative(), device.setFrameMode(DEPTH,
                new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT, 320, 240, 60)));
        // Both refusals left depth at its 640-wide, 30 fps mode.
        ImiFrameMode current = device.getCurrentFrameMode(DEPTH);
        assertEquals(640, current.getResolutionX());
        assertEquals(30, current.getFramerate());
        assertEquals(0, device.startStream(flags(DEPTH)));
        // Frames after the restart still come at the old width, confirming that nothing was
        // applied.
        assertEquals(640, device.readNextFrame(DEPTH, 1000).getWidth());
        device.close();
    }

    /**
     * Compares format, size and rate field by field, so two separately built modes with the same
     * values count as the same.
     */
    private static boolean same(ImiFrameMode a, ImiFrameMode b) {
        return a.getFormat() == b.getFormat() && a.getResolutionX() == b.getResolutionX()
                && a.getResolutionY() == b.getResolutionY() && a.getFramerate() == b.getFramerate();
    }
}
