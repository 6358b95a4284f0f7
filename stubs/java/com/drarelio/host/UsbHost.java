/*
 * Stand-in for the host's part (the phone's USB bus): puts the depth camera on Robolectric's
 * UsbManager, with or without the user's permission, and takes it off again, as a phone does
 * when the camera is plugged in or out.
 */
package com.drarelio.host;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.hardware.usb.IUsbSerialReader;
import android.hardware.usb.UsbConfiguration;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

public final class UsbHost {
    public static final int VENDOR_ID = 0x2DBB;
    public static final int DEPTH_UNIT_ID = 0x0300;
    public static final int COLOR_CAMERA_ID = 0x0206;

    private UsbHost() {
    }

    private static UsbManager usbManager() {
        return (UsbManager) RuntimeEnvironment.getApplication().getSystemService(Context.USB_SERVICE);
    }

    /** Plugs in one USB device under the given bus path and tells the apps, as the system's broadcast does. */
    public static UsbDevice attach(int productId, String path, boolean permitted) {
        return attach(VENDOR_ID, productId, path, permitted);
    }

    /** The same for a device of another vendor. */
    public static UsbDevice attach(int vendorId, int productId, String path, boolean permitted) {
        UsbDevice device = new UsbDevice.Builder(path, vendorId, productId, 0xEF, 2, 1, "host",
                "depth camera", "1.0", new UsbConfiguration[0], "0", false, false, false, false,
                false).build(new IUsbSerialReader.Stub() {
                    public String getSerial(String packageName) {
                        return "0";
                    }
                });
        shadowOf(usbManager()).addOrUpdateUsbDevice(device, permitted);
        tellApps(UsbManager.ACTION_USB_DEVICE_ATTACHED, device);
        return device;
    }

    /** Plugs in the depth unit and its colour camera. */
    public static UsbDevice[] attachCamera(boolean permitted) {
        return new UsbDevice[] {
            attach(DEPTH_UNIT_ID, "/dev/bus/usb/001/002", permitted),
            attach(COLOR_CAMERA_ID, "/dev/bus/usb/001/003", permitted)
        };
    }

    /** Unplugs a device and tells the apps, as the system's broadcast does. */
    public static void detach(UsbDevice device) {
        shadowOf(usbManager()).removeUsbDevice(device);
        tellApps(UsbManager.ACTION_USB_DEVICE_DETACHED, device);
    }

    private static void tellApps(String action, UsbDevice device) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(action).putExtra(UsbManager.EXTRA_DEVICE, device));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main thread's queue until the condition holds or the time is up. */
    public static boolean await(java.util.function.BooleanSupplier condition, long millis)
            throws InterruptedException {
        long end = System.currentTimeMillis() + millis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        return condition.getAsBoolean();
    }
}
