package com.drarelio.api.iminect;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.hardware.usb.UsbDevice;

import com.drarelio.host.UsbHost;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The host's part for the device jobs: the camera is plugged in with permission and the SDK is
 * started before each test, and everything is closed after it.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class DeviceTestBase {
    protected final Context app = RuntimeEnvironment.getApplication();
    protected UsbDevice[] usbDevices;

    @Before
    public void startSdk() {
        usbDevices = UsbHost.attachCamera(true);
        assertEquals(0, ImiNect.initialize());
    }

    @After
    public void endSdk() {
        ImiDevice.destroy();
        ImiNect.destroy();
    }

    protected static int flags(ImiDevice.ImiStreamType... types) {
        int flags = 0;
        for (ImiDevice.ImiStreamType type : types) {
            flags |= type.toNative();
        }
        return flags;
    }

    /** Opens the device as an app does and returns "opened" or "failed: reason". */
    protected String open(ImiDevice device, int streamFlags) throws InterruptedException {
        final String[] result = {null};
        device.open(app, streamFlags, new ImiDevice.OpenDeviceListener() {
            public void onOpenDeviceSuccess() { result[0] = "opened"; }
            public void onOpenDeviceFailed(String reason) { result[0] = "failed: " + reason; }
        });
        UsbHost.await(() -> result[0] != null, 10000);
        return result[0];
    }

    /** The shared device, opened with the given streams. */
    protected ImiDevice openDevice(ImiDevice.ImiStreamType... types) throws InterruptedException {
        ImiDevice device = ImiDevice.getInstance();
        assertEquals("opened", open(device, flags(types)));
        return device;
    }
}
