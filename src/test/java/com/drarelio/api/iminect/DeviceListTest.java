/*
 * Tests device enumeration. With the default camera attached, the list holds one device whose
 * attribute stays null until it is opened and then shows serial, USB path, ids, name and
 * orientation, and destroyDeviceList empties the list. With nothing attached, or a depth unit
 * alone, the list is null; attaching a colour camera as well makes the depth unit appear.
 */
package com.drarelio.api.iminect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.hardware.usb.UsbDevice;

import com.drarelio.host.UsbHost;

import java.util.List;

import org.junit.Test;

/** Job 2: listing the attached devices, opening each and reading its attribute. */
public class DeviceListTest extends DeviceTestBase {
    @Test
    public void listsTheCameraWithItsAttribute() throws InterruptedException {
        List<ImiDevice> devices = ImiDevice.getDeviceList();
        assertEquals(1, devices.size());
        ImiDevice device = devices.get(0);
        // The attribute is filled only by opening, so it is null right after listing.
        assertNull(device.getAttribute());
        assertEquals("opened", open(device, flags(ImiDevice.ImiStreamType.DEPTH)));
        ImiDeviceAttribute attribute = device.getAttribute();
        assertEquals("DRA200S00000001", attribute.getSerialNumber());
        assertEquals("/dev/bus/usb/001/002", attribute.getUri());
        assertEquals(0x2DBB, attribute.getVendorId());
        assertEquals(0x0300, attribute.getProductId());
        assertEquals("Drarelio A200S", attribute.getDeviceDescribeName());
        assertFalse(attribute.isPortraitDevice());
        // Same vendor and product as the listed device but a different serial gives a different
        // name, so the name follows the serial number.
        assertEquals("Drarelio A100S", new ImiDeviceAttribute(0x2DBB, (short) 0x0300, 2, "DRA100S", "").getDeviceDescribeName());
        assertEquals(0, device.close());
        ImiDevice.destroyDeviceList(devices);
        // The list passed in is cleared in place.
        assertTrue(devices.isEmpty());
    }

    @Test
    public void listNeedsEachDepthUnitWithItsCamera() throws InterruptedException {
        unplugAll();
        // With nothing attached the result is null rather than an empty list.
        assertNull(ImiDevice.getDeviceList());
        usbDevices = new UsbDevice[] {UsbHost.attach(0x0303, "/dev/bus/usb/001/002", true)};
        // A depth unit with product 0x0303 and permission granted is still not listed on its own.
        assertNull(ImiDevice.getDeviceList());

        // A colour camera on another USB path completes the pair.
        UsbHost.attach(UsbHost.COLOR_CAMERA_ID, "/dev/bus/usb/001/003", true);
        List<ImiDevice> devices = ImiDevice.getDeviceList();
        assertEquals("opened", open(devices.get(0), flags(ImiDevice.ImiStreamType.DEPTH)));
        assertEquals(0x0303, devices.get(0).getAttribute().getProductId());
        // Product 0x0303 is reported as portrait, unlike 0x0300 in the first test.
        assertTrue(devices.get(0).getAttribute().isPortraitDevice());
        assertEquals(0, devices.get(0).close());
        ImiDevice.destroyDeviceList(devices);
    }

    /**
     * Detaches every device held in usbDevices.
     */
    private void unplugAll() {
        for (UsbDevice device : usbDevices) {
            UsbHost.detach(device);
        }
    }
}
