/*
 * Checks the lifecycle of the SDK under Robolectric. ImiDevice.getInstance and getDeviceList
 * return null until ImiNect.initialize, return the same device until ImiDevice.destroy, and return
 * null again after ImiNect.destroy. The driver type set through get_DriverInfo chooses the source:
 * USB is the default, and the file driver opens without a USB device. Opening is asynchronous, so
 * the open helper waits for the listener.
 */
package com.drarelio.api.iminect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.drarelio.host.UsbHost;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Job 1: starting and ending the SDK with ImiNect. */
@RunWith(RobolectricTestRunner.class)
public class SdkStartTest {
    /** Each test starts and ends with the SDK ended, whatever ran before. */
    @Before
    @After
    public void endSdk() {
        ImiNect.get_DriverInfo().setDriverType(ImiDriverType.IMI_DRIVER_USB);
        ImiDevice.destroy();
        ImiNect.destroy();
    }

    @Test
    public void devicesAreRefusedOutsideInitializeAndDestroy() {
        // A camera is attached, yet without initialize there is still no device and no list.
        UsbHost.attachCamera(true);
        assertFalse(ImiNect.isInitialized());
        assertNull(ImiDevice.getInstance());
        assertNull(ImiDevice.getDeviceList());

        assertEquals(0, ImiNect.initialize());
        assertTrue(ImiNect.isInitialized());
        assertEquals(ImiDriverType.IMI_DRIVER_USB, ImiNect.get_DriverInfo().getDriverType());
        assertNull(ImiNect.getConfigureDataPath());
        ImiDevice device = ImiDevice.getInstance();
        assertNotNull(device);
        assertSame(device, ImiDevice.getInstance());
        assertEquals(1, ImiDevice.getDeviceList().size());
        ImiDevice.destroy();
        // After ImiDevice.destroy, getInstance builds a new object rather than returning the old
        // one.
        assertNotSame(device, ImiDevice.getInstance());

        ImiNect.destroy();
        assertFalse(ImiNect.isInitialized());
        assertNull(ImiDevice.getInstance());
        assertNull(ImiDevice.getDeviceList());
        // The SDK can be initialized again after destroy, and devices come back.
        assertEquals(0, ImiNect.initialize());
        assertNotNull(ImiDevice.getInstance());
    }

    /** A file source picked through get_DriverInfo opens from the native list, with no USB device. */
    @Test
    public void fileDriverOpensWithoutUsb() throws InterruptedException {
        assertEquals(0, ImiNect.initialize());
        // The driver type is changed after initialize and before getInstance, so the device is
        // built for the file source.
        ImiNect.get_DriverInfo().setDriverType(ImiDriverType.IMI_DRIVER_FILE);
        ImiDevice device = ImiDevice.getInstance();
        // Asking for IR fails with code -5 and a matching runtime status. A later DEPTH open on
        // the same object still succeeds, so one failed open does not block the next.
        assertEquals("failed: [-5] not support streams", open(device, ImiDevice.ImiStreamType.IR.toNative()));
        assertEquals(ImiDevice.ImiStatus.IMI_STATUS_open_not_support_streams, device.getRuntimeStatus().getStatus());
        assertEquals("opened", open(device, ImiDevice.ImiStreamType.DEPTH.toNative()));
        assertEquals("/dev/bus/usb/001/002", device.getAttribute().getUri());
        assertEquals(640, device.readNextFrame(ImiDevice.ImiStreamType.DEPTH, 1000).getWidth());
        assertEquals(0, device.close());
    }

    private static String open(ImiDevice device, int flags) throws InterruptedException {
        // A one-element array lets the anonymous listener store its outcome where this method can
        // read it.
        final String[] result = {null};
        device.open(RuntimeEnvironment.getApplication(), flags, new ImiDevice.OpenDeviceListener() {
            public void onOpenDeviceSuccess() { result[0] = "opened"; }
            public void onOpenDeviceFailed(String reason) { result[0] = "failed: " + reason; }
        });
        // The helper polls for up to 10000 and ignores whether the wait timed out. On a timeout it
        // returns null, which the caller's assertEquals rejects.
        UsbHost.await(() -> result[0] != null, 10000);
        return result[0];
    }
}
