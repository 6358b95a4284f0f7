/*
 * Checks that the opened device reports fixed version, capacity and parameter-status values and
 * that versions read as null after close. A second test checks that the last error still holds the
 * code of the last failure that reached native code.
 */
package com.drarelio.api.iminect;

import static com.drarelio.api.iminect.ImiDevice.ImiStreamType.*;
import static org.junit.Assert.*;

import com.drarelio.api.iminect.ImiDeviceParamsStatus.ImiDeviceAnalzinParamsStatus;
import com.drarelio.api.iminect.ImiDeviceParamsStatus.ImiDeviceReadParamsStatus;

import org.junit.Test;

/** Job 10: versions, capacity, parameter status and the last error of the device. */
public class DeviceInfoTest extends DeviceTestBase {
    @Test
    public void versionsCapacityAndParameterStatusOfTheOpenDevice() throws Exception {
        ImiDevice device = openDevice(DEPTH);
        ImiVersions v = device.getVersions();
        // Firmware and SDK numbers are joined from ints while hw and uvc come as strings, so one
        // mismatch message shows the whole line.
        assertEquals("fw 1.2.3 sdk 2.0.1 hw 2.1.1 uvc 3.0.12", "fw " + v.getFwMajor() + "." + v.getFwMinor() + "." + v.getFwRevision()
                + " sdk " + v.getSdkMajor() + "." + v.getSdkMinor() + "." + v.getSdkRevision() + " hw " + v.getHwVersion()
                + " uvc " + v.getUvcColorVersion());
        ImiSupportCapacity c = device.getSupportCapacity();
        // Field-of-view area at 60 cm: top-left corner (60,45), size 520x390.
        assertEquals("60,45 520x390", c.getFovArear60cmTopLeftX() + "," + c.getFovArear60cmTopLeftY() + " "
                + c.getFovArear60cmWidth() + "x" + c.getFovArear60cmHeight());
        assertTrue(c.isSupportFloodIr() && !c.isSupportOutdoorMode());
        ImiDeviceParamsStatus s = device.getDeviceParamsStatus();
        assertEquals(ImiDeviceAnalzinParamsStatus.IMI_PARAMS_ANALZIN_OK, ImiDeviceAnalzinParamsStatus.fromNative(s.getDeviceAnalzinParamsStatus()));
        assertEquals(ImiDeviceReadParamsStatus.IMI_PARAMS_READ_OK, ImiDeviceReadParamsStatus.fromNative(s.getDeviceReadParamsStatus()));

        assertEquals(0, device.close());
        // Versions are only readable while the device is open; after a successful close they are
        // null.
        assertNull(device.getVersions());
    }

    @Test
    public void lastErrorIsTheLastNativeFailureAndHasADescription() throws Exception {
        ImiDevice device = openDevice(DEPTH);
        // This invalid-parameter failure is the one the last error must still report after the
        // next call.
        assertEquals(ImiErrorCode.IMI_INVALID_PARAM.toNative(), device.setProperty(ImiPropertIds.IMI_CAM_PROPERTY_COLOR_GAIN, 1000));
        // refused by the SDK itself, which leaves the native last error alone
        assertEquals(ImiErrorCode.IMI_NOT_SUPPORTED.toNative(), device.setProperty(9999, 1));
        assertEquals(ImiErrorCode.IMI_INVALID_PARAM.toNative(), device.imiGetLastError());
        // The description for that code is plain text.
        assertEquals("invalid parameter", device.imiGetErrorString(device.imiGetLastError()));
    }
}
