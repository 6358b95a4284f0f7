package com.drarelio.api.iminect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.drarelio.api.iminect.ImiDevice.ImiStreamType;
import com.drarelio.api.iminect.ImiDeviceParamsStatus.ImiDeviceAnalzinParamsStatus;
import com.drarelio.api.iminect.ImiDeviceParamsStatus.ImiDeviceReadParamsStatus;

import org.junit.Test;

/** Job 10: versions, capacity, parameter status and the last error of the open device. */
public class DeviceInfoTest extends DeviceTestBase {
    @Test
    public void versionsCapacityAndParameterStatusOfTheOpenDevice() throws Exception {
        ImiDevice device = openDevice(ImiStreamType.DEPTH);
        ImiVersions v = device.getVersions();
        assertEquals("fw 1.2.3 sdk 2.0.1 hw 2.1.1 uvc 3.0.12 bridge 1.1.0", "fw " + v.getFwMajor() + "." + v.getFwMinor()
                + "." + v.getFwRevision() + " sdk " + v.getSdkMajor() + "." + v.getSdkMinor() + "." + v.getSdkRevision()
                + " hw " + v.getHwVersion() + " uvc " + v.getUvcColorVersion() + " bridge " + v.getBridgeFwVersion());

        ImiSupportCapacity c = device.getSupportCapacity();
        assertEquals("60,45 520x390", c.getFovArear60cmTopLeftX() + "," + c.getFovArear60cmTopLeftY() + " "
                + c.getFovArear60cmWidth() + "x" + c.getFovArear60cmHeight());
        assertTrue(c.getFovArear28cmWidth() < c.getFovArear60cmWidth() && c.getFovArear60cmWidth() < c.getFovArear100cmWidth());
        assertTrue(c.isSupportFloodIr() && c.isSupportColorDepthIr());
        assertFalse(c.isSupportOutdoorMode());

        ImiDeviceParamsStatus s = device.getDeviceParamsStatus();
        assertEquals(ImiDeviceAnalzinParamsStatus.IMI_PARAMS_ANALZIN_OK,
                ImiDeviceAnalzinParamsStatus.fromNative(s.getDeviceAnalzinParamsStatus()));
        assertEquals(ImiDeviceReadParamsStatus.IMI_PARAMS_READ_OK, ImiDeviceReadParamsStatus.fromNative(s.getDeviceReadParamsStatus()));

        assertEquals(0, device.close());
        assertNull(device.getVersions());
        assertNull(device.getSupportCapacity());
        assertNull(device.getDeviceParamsStatus());
    }

    @Test
    public void lastErrorIsTheLastNativeFailureAndHasADescription() throws Exception {
        ImiDevice device = openDevice(ImiStreamType.DEPTH);
        int gainTooHigh = device.setProperty(ImiPropertIds.IMI_CAM_PROPERTY_COLOR_GAIN, 1000);
        assertEquals(ImiErrorCode.IMI_INVALID_PARAM.toNative(), gainTooHigh);
        // refused by the SDK itself, so the native last error stays
        assertEquals(ImiErrorCode.IMI_NOT_SUPPORTED.toNative(), device.setProperty(9999, 1));
        assertEquals(gainTooHigh, device.imiGetLastError());
        assertEquals("invalid parameter", device.imiGetErrorString(device.imiGetLastError()));
        assertEquals("OK", device.imiGetErrorString(0));
    }
}
