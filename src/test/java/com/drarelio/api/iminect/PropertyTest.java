/*
 * Checks reading and writing device properties on a device opened through openDevice, and the
 * settings built on those properties. Each test writes values with setProperty or a helper such as
 * setIRDist, then compares the int return code with the constants below. It confirms the effect
 * through getProperty or through the frames read afterwards. The cases cover typed scalar values,
 * structured parameter objects, raw ByteBuffer access, settings that reshape frames, refusals for
 * bad types, ranges and ids, and calls made after close.
 */
package com.drarelio.api.iminect;

import static com.drarelio.api.iminect.ImiPropertIds.*;
import static com.drarelio.api.iminect.ImiDevice.ImiStreamType.*;
import static org.junit.Assert.*;

import com.drarelio.api.iminect.ImiDevice.ImiFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import org.junit.Test;

/** Job 9: device properties and the settings built on them. */
public class PropertyTest extends DeviceTestBase {
    /**
     * OK and FAILURE are the literal codes 0 and -1, and the rest come from ImiErrorCode.toNative.
     * This lets the asserts tell a plain -1 failure apart from a specific refusal.
     */
    static final int OK = 0, FAILURE = -1, INVALID = ImiErrorCode.IMI_INVALID_PARAM.toNative(),
            UNSUPPORTED = ImiErrorCode.IMI_NOT_SUPPORTED.toNative(), NOT_PERMITTED = ImiErrorCode.IMI_NOT_PERMITTED.toNative(),
            NOT_OPEN = ImiErrorCode.IMI_NOT_OPEN.toNative();

    @Test
    public void propertiesOfEachTypeAreWrittenAndReadBack() throws Exception {
        ImiDevice device = openDevice(COLOR, DEPTH);
        // The serial number is reached by two routes, the device attribute and the property id,
        // and both must give the same string.
        assertEquals(device.getAttribute().getSerialNumber(), device.getProperty(IMI_PROPERTY_GENERAL_SERIAL_NUMBER));
        // The boxed type of each value picks the property's type: Boolean, Short, Integer or Byte.
        // assertEquals on the read-back value also checks that type, because Short 321 does not
        // equal Integer 321. The value 70000 does not fit in a short, so it has to travel as a
        // full int, and -20 covers a negative int.
        for (Object[] v : new Object[][] {{IMI_PROPERTY_DEPTH_MIRROR, true}, {IMI_PROPERTY_SAFETY_DIST, (short) 321},
                {IMI_PROPERTY_LIGHT_THRESHOLD, 70000}, {IMI_PROPERTY_SKELETON_USER_SELECTOR_MODE, (byte) 2}, {IMI_CAM_PROPERTY_COLOR_BRIGHTNESS, -20}}) {
            // The cast is needed because each row is an Object[] holding both the id and the
            // value.
            assertEquals(OK, device.setProperty((Integer) v[0], v[1]));
            assertEquals(v[1], device.getProperty((Integer) v[0]));
        }
        // All nine floats must come back exactly, with delta 0, and in constructor order: fx, fy,
        // cx, cy, k1, k2, k3, p1 and p2.
        assertEquals(OK, device.setProperty(IMI_PROPERTY_IR_INTRINSIC_PARAMS, new ImiCameraIntrinsic(1, 2, 3, 4, 5, 6, 7, 8, 9)));
        ImiCameraIntrinsic ir = (ImiCameraIntrinsic) device.getProperty(IMI_PROPERTY_IR_INTRINSIC_PARAMS);
        assertArrayEquals(new float[] {1, 2, 3, 4, 5, 6, 7, 8, 9}, new float[] {ir.getfxParam(), ir.getfyParam(), ir.getcxParam(),
            ir.getcyParam(), ir.getk1Param(), ir.getk2Param(), ir.getk3Param(), ir.getp1Param(), ir.getp2Param()}, 0);
        assertEquals(OK, device.setProperty(IMI_PROPERTY_ROTATE_TRANS_INTRINSIC_PARAMS, new ImiRtIntrinsic(1, 0, 0, 0, 1, 0, 0, 0, 1, 10, 11, 12)));
        ImiRtIntrinsic rt = (ImiRtIntrinsic) device.getProperty(IMI_PROPERTY_ROTATE_TRANS_INTRINSIC_PARAMS);
        // Only three of the twelve fields are checked. Translation params 1 and 3 read back as the
        // 10th and 12th constructor arguments (10 and 12), and rotate param 4 reads back as 0.
        assertArrayEquals(new float[] {0, 10, 12}, new float[] {rt.getRotateParam4(), rt.getTransParam1(), rt.getTransParam3()}, 0);
        // The user camera parameters are never written here. Their cy must match the depth
        // intrinsics, and the distances must satisfy 0 < min < max.
        ImiCameraParaData user = (ImiCameraParaData) device.getProperty(IMI_PROPERTY_CAMERA_PARAMS_4_USER);
        assertEquals(((ImiCameraIntrinsic) device.getProperty(IMI_PROPERTY_DEPTH_INTRINSIC_PARAMS)).getcyParam(), user.getfCy(), 0);
        assertTrue(0 < user.getfMinDis() && user.getfMinDis() < user.getfMaxDis());
        ImiDeviceTemperature t = (ImiDeviceTemperature) device.getProperty(IMI_PROPERTY_DEVICE_TEMPERATURE);
        // Joining the four readings into one string means a failure shows all of them at once.
        assertEquals("35 120 42 33", t.getProjectorTemp() + " " + t.getProjectorCurrent() + " " + t.getChipTemp() + " " + t.getBoxTemp());

        // The absolute putInt(0, …) leaves the position at 0, so all four bytes are still
        // remaining when the buffer is passed. The getProperty overload that takes only a buffer
        // must return a ByteBuffer whose first int is the value written under id 4095.
        assertEquals(OK, device.setProperty(4095, ByteBuffer.allocateDirect(4).order(ByteOrder.nativeOrder()).putInt(0, 0x01020304)));
        assertEquals(0x01020304, ((ByteBuffer) device.getProperty(ByteBuffer.allocateDirect(4))).getInt());
    }

    @Test
    public void rotationAndGreyShowInTheFrames() throws Exception {
        ImiDevice device = openDevice(COLOR, DEPTH);
        // A 90-degree rotation swaps the reported width and height of both streams, so the frames
        // read back as 480x640. Grey output changes the colour frame's picture type.
        assertEquals(OK, device.setRotationAngle(ImiRotationAngle.IMI_ROTATION_ANGLE_90));
        assertEquals(OK, device.setRGB2Gray(true));
        // Each read waits at most 1000 for a frame, and both frames are taken after the two
        // settings above.
        ImiFrame depth = device.readNextFrame(DEPTH, 1000), color = device.readNextFrame(COLOR, 1000);
        assertEquals("480x640 IMI_ROTATION_ANGLE_90", depth.getWidth() + "x" + depth.getHeight() + " " + depth.getRotationAngle());
        assertEquals("480x640 IMI_PICTURE_TYPE_GRAY", color.getWidth() + "x" + color.getHeight() + " " + color.getPictureType());
        // A grey colour frame holds one byte per pixel, so it is 640 * 480 = 307200 bytes.
        assertEquals(640 * 480, color.getSize());
    }

    @Test
    public void eightBitIrHalvesTheIrFrame() throws Exception {
        ImiDevice device = openDevice(IR);
        // One frame is read before the switch, so both pixel formats come from the same open
        // device.
        ImiFrame ir16 = device.readNextFrame(IR, 1000);
        assertEquals(OK, device.setOutput8BitIrData(true));
        ImiFrame ir8 = device.readNextFrame(IR, 1000);
        assertEquals(ImiBitPerPixelType.IMI_BITPERPIXEL_MODE_IR_16, ir16.getBitPerPixelType());
        assertEquals(ImiBitPerPixelType.IMI_BITPERPIXEL_MODE_IR_8, ir8.getBitPerPixelType());
        // Eight-bit IR stores one byte per pixel instead of two, which makes the frame exactly
        // half the size.
        assertEquals(ir16.getSize() / 2, ir8.getSize());
        // the same still corner pixel, its 10 bits cut to 8
        assertEquals((ir16.getData().duplicate().order(ByteOrder.nativeOrder()).getShort(0) & 0xFFFF) >> 2, ir8.getData().get(0) & 0xFF);
    }

    @Test
    public void registrationIrDistanceAndTimeOut() throws Exception {
        ImiDevice device = openDevice(DEPTH);
        // Registration starts off on a freshly opened depth-only device.
        assertFalse(device.isRegistrationEnable());
        assertEquals(OK, device.setImageRegistration(true));
        assertTrue(device.isRegistrationEnable());
        assertEquals(OK, device.setIRDist((short) 200));
        // 256 is refused with INVALID, and the next line shows that the refused value did not
        // replace 200.
        assertEquals(INVALID, device.setIRDist((short) 256));
        assertEquals(200, device.getIRDist());
        assertEquals(OK, device.setIRFaceAEEnable(true));
        assertEquals(OK, device.setDataOutPutTimeOut(2000));
        // A negative timeout gives the generic -1, not INVALID.
        assertEquals(FAILURE, device.setDataOutPutTimeOut(-1));
        assertEquals(FAILURE, device.setExposureArea(100, 80, 200, 160)); // colour stream not open
    }

    @Test
    public void exposureAreaAndExposureTimes() throws Exception {
        ImiDevice device = openDevice(COLOR, DEPTH);
        assertEquals(OK, device.setExposureArea(100, 80, 200, 160));
        assertEquals(OK, device.clearExposureArea());
        // A zero in the third argument is refused with INVALID, while the same area with 200 in
        // that slot was accepted above.
        assertEquals(INVALID, device.setExposureArea(100, 80, 0, 160));
        // The test expects at least five supported times. Index 0 must equal the MAX property and
        // the last entry the MIN property, so the list runs from longest to shortest.
        int[] times = device.getSupportedExposureAbsoluteTimes();
        assertEquals(NOT_PERMITTED, device.setProperty(IMI_CAM_PROPERTY_COLOR_EXPOSURE_ABSOLUTE_TIME, times[4])); // auto exposure
        // The AE mode has to be switched first. Before the switch, the same absolute-time write is
        // refused with NOT_PERMITTED.
        assertEquals(OK, device.setProperty(IMI_CAM_PROPERTY_COLOR_AE_MODE, (byte) 1));
        assertEquals(device.getProperty(IMI_CAM_PROPERTY_COLOR_EXPOSURE_ABSOLUTE_TIME_MAX), times[0]);
        assertEquals(device.getProperty(IMI_CAM_PROPERTY_COLOR_EXPOSURE_ABSOLUTE_TIME_MIN), times[times.length - 1]);
        assertEquals(OK, device.setProperty(IMI_CAM_PROPERTY_COLOR_EXPOSURE_ABSOLUTE_TIME, times[4]));
        assertEquals(times[4], device.getProperty(IMI_CAM_PROPERTY_COLOR_EXPOSURE_ABSOLUTE_TIME));
    }

    @Test
    public void wrongTypesUnknownIdsAndReadOnlyPropertiesAreRefused() throws Exception {
        ImiDevice device = openDevice(DEPTH);
        Object threshold = device.getProperty(IMI_PROPERTY_LIGHT_THRESHOLD);
        // Values must match the property's type exactly, with no conversion or widening. A String
        // for an int, an Integer for a short and an Integer for a boolean are all refused with
        // INVALID.
        assertEquals(INVALID, device.setProperty(IMI_PROPERTY_LIGHT_THRESHOLD, "5"));
        assertEquals(INVALID, device.setProperty(IMI_PROPERTY_SAFETY_DIST, 5));
        assertEquals(INVALID, device.setProperty(IMI_PROPERTY_DEPTH_MIRROR, 1));
        assertEquals(threshold, device.getProperty(IMI_PROPERTY_LIGHT_THRESHOLD));
        // An unknown id is refused with UNSUPPORTED when written and returns null when read.
        assertEquals(UNSUPPORTED, device.setProperty(9999, 5));
        assertNull(device.getProperty(9999));
        // Even a value of the right type, a short, is refused for this id. The ground-equation id
        // refuses writes with NOT_PERMITTED.
        assertEquals(UNSUPPORTED, device.setProperty(IMI_PROPERTY_REAL_SAFETY_DIST, (short) 5));
        assertEquals(NOT_PERMITTED, device.setProperty(IMI_PROPERTY_GROUND_EQUATION, true));
    }

    @Test
    public void propertyCallsOnAClosedDeviceAreRefused() throws Exception {
        ImiDevice device = openDevice(COLOR, DEPTH);
        // After close, the failure form differs by call. setProperty, setIRDist and setRGB2Gray
        // return NOT_OPEN, the getters return null, registration reads false, getIRDist returns -1
        // and setRotationAngle returns -1. Callers must therefore check each call's own failure
        // value.
        assertEquals(OK, device.close());
        assertEquals(NOT_OPEN, device.setProperty(IMI_PROPERTY_DEPTH_MIRROR, true));
        assertNull(device.getProperty(IMI_PROPERTY_GENERAL_SERIAL_NUMBER));
        assertNull(device.getProperty(ByteBuffer.allocateDirect(4)));
        assertFalse(device.isRegistrationEnable());
        assertEquals(NOT_OPEN, device.setIRDist((short) 10));
        assertEquals(-1, device.getIRDist());
        assertEquals(NOT_OPEN, device.setRGB2Gray(true));
        assertEquals(FAILURE, device.setRotationAngle(ImiRotationAngle.IMI_ROTATION_ANGLE_90));
    }
}
