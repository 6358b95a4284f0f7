/*
 * Checks how ImiDevice opens and closes on USB devices simulated by UsbHost. It covers synchronous
 * open through open and its result strings, asynchronous open through openAsync, the permission
 * dialog answered through answer, plug and unplug notices to DeviceStateListener, and
 * ImiUsbPermissionHelper. Opening writes sysModel.ini and the camera fd file in the app's files
 * folder, and the tests read both back. When a test unplugs devices, it stores the newly plugged
 * ones in usbDevices.
 */
package com.drarelio.api.iminect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Build;
import android.os.Looper;

import com.drarelio.api.iminect.ImiDevice.ImiStatus;
import com.drarelio.api.iminect.ImiDevice.ImiStreamType;
import com.drarelio.host.UsbHost;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.junit.Test;

/** Jobs 3 and 4: opening and closing the device with streams, and the plug and unplug notice. */
public class OpenDeviceTest extends DeviceTestBase {
    /**
     * The INI holds a [System] Model and a [Cpu] bindSmallCpu entry, and open rewrites it.
     */
    private final File ini = new File(app.getFilesDir(), "sysModel.ini");
    private final File cameraFd = new File(app.getFilesDir(), "sonixfwfd.txt"); // for the native side

    @Test
    public void opensWithStreamsAndCloses() throws Exception {
        Locale locale = Locale.getDefault();
        // The default locale is changed only around open and then restored. The fd file written
        // during open must still hold ASCII digits 0-9.
        Locale.setDefault(Locale.forLanguageTag("ar")); // a phone set to Arabic digits
        ImiDevice device = openDevice(ImiStreamType.COLOR, ImiStreamType.DEPTH);
        Locale.setDefault(locale);
        assertTrue(read(cameraFd).matches("[0-9]+"));
        assertEquals(ImiStatus.IMI_STATUS_NO_ERROR, device.getRuntimeStatus().getStatus());
        assertEquals(480, device.readNextFrame(ImiStreamType.DEPTH, 1000).getHeight());
        assertEquals(640, device.readNextFrame(ImiStreamType.COLOR, 1000).getWidth());
        // A fresh INI gets Build.MODEL and bindSmallCpu=false.
        assertEquals("[System]\nModel=" + Build.MODEL + "\n[Cpu]\nbindSmallCpu=false\n", read(ini));
        // Opening again while open reports success and sets the status to open_was_opened.
        assertEquals("opened", open(device, flags(ImiStreamType.DEPTH)));
        assertEquals(ImiStatus.IMI_STATUS_open_was_opened, device.getRuntimeStatus().getStatus());

        // After close, getAttribute and reads give null, and a second close returns IMI_NOT_OPEN.
        assertEquals(0, device.close());
        assertNull(device.getAttribute());
        assertNull(device.readNextFrame(ImiStreamType.DEPTH, 100));
        assertEquals(ImiErrorCode.IMI_NOT_OPEN.toNative(), device.close());
    }

    @Test
    public void openKeepsValidIniValuesAndResetsBadOnes() throws Exception {
        // A valid bindSmallCpu=true and the existing section order are kept, and only Model is
        // replaced with Build.MODEL.
        Files.write(ini.toPath(), "[Cpu]\nbindSmallCpu=true\n[System]\nModel=old\n".getBytes(StandardCharsets.UTF_8));
        ImiDevice device = openDevice(ImiStreamType.DEPTH);
        assertEquals("[Cpu]\nbindSmallCpu=true\n[System]\nModel=" + Build.MODEL + "\n", read(ini));
        device.close();
        // bindSmallCpu=yes is reset to false, and the missing [System] section is added after
        // [Cpu].
        Files.write(ini.toPath(), "[Cpu]\nbindSmallCpu=yes\n".getBytes(StandardCharsets.UTF_8));
        openDevice(ImiStreamType.DEPTH).close();
        assertEquals("[Cpu]\nbindSmallCpu=false\n[System]\nModel=" + Build.MODEL + "\n", read(ini));
    }

    @Test
    public void refusesInvalidAndUnsupportedStreams() throws Exception {
        ImiDevice device = ImiDevice.getInstance();
        // A mask of -1 or 0x100 is refused as invalid with -3.
        for (int bad : new int[] {-1, 0x100}) {
            assertEquals("failed: [-3] streamFlags is invalid", open(device, bad));
            assertEquals(ImiStatus.IMI_STATUS_open_streamFlags_invalid, device.getRuntimeStatus().getStatus());
        }
        // Certain stream pairs are refused with -5, each with its own message and status.
        assertEquals("failed: [-5] this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together",
                open(device, flags(ImiStreamType.DEPTH, ImiStreamType.SKELETON)));
        assertEquals(ImiStatus.IMI_STATUS_open_not_support_Depth_5_together, device.getRuntimeStatus().getStatus());
        assertEquals("failed: [-5] this Device is not support Depth and IR together",
                open(device, flags(ImiStreamType.DEPTH, ImiStreamType.IR)));
        assertEquals(ImiStatus.IMI_STATUS_open_not_support_Depth_IR_together, device.getRuntimeStatus().getStatus());
        assertEquals("failed: [-5] this Device is not support Depth and Flood_IR together",
                open(device, flags(ImiStreamType.DEPTH, ImiStreamType.FLOOD_IR)));
    }

    /** The rules by device type, each device plugged in alone (without a colour camera). */
    @Test
    public void appliesTheRulesOfThePluggedDeviceType() throws Exception {
        ImiDevice device = ImiDevice.getInstance();
        // Everything is unplugged, and one device with product id 0x0001 is plugged in alone. It
        // accepts depth with IR but refuses colour with IR.
        unplug(usbDevices);
        usbDevices = new UsbDevice[] {UsbHost.attach(0x0001, "/dev/bus/usb/001/002", true)}; // A100 3D
        assertEquals("opened", open(device, flags(ImiStreamType.DEPTH, ImiStreamType.IR)));
        assertEquals(0, device.close());
        assertEquals("failed: [-5] this Device is not support Color and IR together",
                open(device, flags(ImiStreamType.COLOR, ImiStreamType.IR)));
        assertEquals(ImiStatus.IMI_STATUS_open_not_support_Color_IR_together, device.getRuntimeStatus().getStatus());

        unplug(usbDevices);
        // This device type refuses colour even on its own.
        usbDevices = new UsbDevice[] {UsbHost.attach(0x0004, "/dev/bus/usb/001/002", true)}; // A100S Plus
        assertEquals("failed: [-5] this Device is not support Color Stream", open(device, flags(ImiStreamType.COLOR)));
        assertEquals(ImiStatus.IMI_STATUS_open_not_support_Color, device.getRuntimeStatus().getStatus());
    }

    /** The user says no in the system's permission dialog, then yes when the app asks again. */
    @Test
    public void waitsForTheUsersAnswerToThePermissionRequest() throws Exception {
        unplug(usbDevices);
        // The devices plugged here leave open waiting until answer is called, as the steps below
        // show.
        usbDevices = UsbHost.attachCamera(false);
        ImiDevice device = ImiDevice.getInstance();
        List<String> results = openAsync(device, flags(ImiStreamType.DEPTH));
        // await returns false when no result arrives within 200 ms.
        assertFalse(UsbHost.await(() -> !results.isEmpty(), 200)); // the SDK waits for the user
        assertTrue(device.isOpenning());
        // A second open while the first waits fails with -1, and close returns IMI_NOT_PERMITTED.
        assertEquals("failed: [-1] device is opening", open(device, flags(ImiStreamType.DEPTH)));
        assertEquals(ImiStatus.IMI_STATUS_open_is_opening, device.getRuntimeStatus().getStatus());
        assertEquals(ImiErrorCode.IMI_NOT_PERMITTED.toNative(), device.close());

        // Refusing the first device ends the pending open with one -7 result; no second result
        // comes within 500 ms.
        answer(usbDevices[0], false);
        assertFalse(UsbHost.await(() -> results.size() > 1, 500));
        assertEquals("[failed: [-7] Device Permission denied]", results.toString());
        assertEquals(ImiStatus.IMI_STATUS_open_Device_PermissionDenied, device.getRuntimeStatus().getStatus());
        assertFalse(device.isOpenning());

        // Granting both the device and the camera lets the retry report opened, within up to 10 s.
        List<String> retry = openAsync(device, flags(ImiStreamType.DEPTH));
        answer(usbDevices[0], true);
        answer(usbDevices[1], true);
        UsbHost.await(() -> !retry.isEmpty(), 10000);
        assertEquals("[opened]", retry.toString());
        String fd = read(cameraFd);
        // The repeated grant must leave the fd file unchanged 300 ms later.
        answer(usbDevices[1], true); // the same answer delivered again
        Thread.sleep(300);
        assertEquals("the camera is not opened a second time", fd, read(cameraFd));
        assertEquals(0, device.close());
    }

    @Test
    public void listenersHearUnplugAndPlugAndTheDeviceOpensAgain() throws Exception {
        ImiDevice device = openDevice(ImiStreamType.DEPTH);
        List<String> heard = new ArrayList<>();
        // The listener records each notice as its device info and state.
        ImiDevice.DeviceStateListener listener = (info, state) -> heard.add(info + " " + state);
        assertTrue(device.addDeviceStateListener(listener));
        // Adding a listener that is already registered returns false.
        assertFalse(device.addDeviceStateListener(listener));
        unplug(usbDevices[1]);
        assertEquals("[[Camera] pid(0x0206) /dev/bus/usb/001/003 IMI_DEVICE_STATE_DISCONNECT]", heard.toString());
        assertTrue(device.removeDeviceStateListener(listener));
        // After removal, unplugging the other device adds nothing to heard.
        unplug(usbDevices[0]);
        assertEquals(1, heard.size());
        assertEquals(0, device.close());

        // With nothing plugged in, open fails with -10.
        assertEquals("failed: [-10] no device found", open(device, flags(ImiStreamType.DEPTH)));
        assertEquals(ImiStatus.IMI_STATUS_open_no_device_found, device.getRuntimeStatus().getStatus());
        heard.clear();
        assertTrue(device.addDeviceStateListener(listener));
        // Plugging in again notifies the device first, then the camera.
        usbDevices = UsbHost.attachCamera(true);
        assertEquals("[[Device] pid(0x0300) /dev/bus/usb/001/002 IMI_DEVICE_STATE_CONNECT, "
                + "[Camera] pid(0x0206) /dev/bus/usb/001/003 IMI_DEVICE_STATE_CONNECT]", heard.toString());
        assertEquals("opened", open(device, flags(ImiStreamType.DEPTH)));

        heard.clear();
        // Unplugging the device while it is open gives a DISCONNECT notice. close still returns 0,
        // and the device opens again once replugged.
        unplug(usbDevices[0]);
        assertEquals("[[Device] pid(0x0300) /dev/bus/usb/001/002 IMI_DEVICE_STATE_DISCONNECT]", heard.toString());
        assertEquals(0, device.close());
        usbDevices = UsbHost.attachCamera(true);
        assertEquals("opened", open(device, flags(ImiStreamType.DEPTH)));
        assertEquals(0, device.close());
    }

    /** The permission helper as an app may use it: another vendor's device, the other camera model, use after close. */
    @Test
    public void permissionHelperKeepsTheDepthUnitFindsEachCameraAndServesAfterClose() {
        // A device with another vendor id is plugged in; checkDevice must still return
        // usbDevices[0].
        UsbHost.attach(0x0AC8, 0x1234, "/dev/bus/usb/001/004", true); // not a camera
        ImiUsbPermissionHelper helper = new ImiUsbPermissionHelper(app);
        assertEquals(usbDevices[0], helper.checkDevice().getImiDev());

        // The camera is replaced by one with other vendor and product ids at the same path, and
        // findDevice with IMI_CAMERA must still find it.
        unplug(usbDevices[1]);
        UsbHost.attach(0x05A3, 0x9331, "/dev/bus/usb/001/003", true);
        List<String> granted = new ArrayList<>();
        ImiPermissionCallbacks callbacks = new ImiPermissionCallbacks() {
            public void onDevicePermissionGranted(int fd, UsbDevice device) { granted.add(device.getDeviceName()); }
            public void onDevicePermissionDenied() { granted.add("denied"); }
        };
        assertTrue(helper.findDevice(ImiDeviceFlags.IMI_CAMERA, callbacks));
        // requestDevice works after close, and the grants arrive camera first, then device.
        helper.close();
        assertTrue(helper.requestDevice(ImiDeviceFlags.IMI_DEVICE, usbDevices[0], callbacks));
        assertEquals("[/dev/bus/usb/001/003, /dev/bus/usb/001/002]", granted.toString());
        helper.close();
        helper.destroy();
    }

    /**
     * open returns at once. The listener adds "opened" or "failed: " plus the reason to the
     * returned list later.
     */
    private List<String> openAsync(ImiDevice device, int streamFlags) {
        List<String> results = new ArrayList<>();
        device.open(app, streamFlags, new ImiDevice.OpenDeviceListener() {
            public void onOpenDeviceSuccess() { results.add("opened"); }
            public void onOpenDeviceFailed(String reason) { results.add("failed: " + reason); }
        });
        return results;
    }

    /** The system's answer to the app's permission request, sent through the app's PendingIntent. */
    private void answer(UsbDevice device, boolean granted) throws Exception {
        // The simulated UsbManager records the permission first. FLAG_NO_CREATE fetches the
        // PendingIntent the app already made and does not create a new one. The intent is sent
        // with the device and answer extras, and idling the main looper runs the receiver before
        // this returns.
        shadowOf((UsbManager) app.getSystemService(Context.USB_SERVICE)).addOrUpdateUsbDevice(device, granted);
        PendingIntent request = PendingIntent.getBroadcast(app, 0, new Intent(app.getPackageName() + ".USB_PERMISSION"),
                PendingIntent.FLAG_NO_CREATE);
        request.send(app, 0, new Intent().putExtra(UsbManager.EXTRA_DEVICE, device)
                .putExtra(UsbManager.EXTRA_PERMISSION_GRANTED, granted));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void unplug(UsbDevice... devices) {
        for (UsbDevice device : devices) {
            UsbHost.detach(device);
        }
    }

    /**
     * Reads the whole file as UTF-8.
     */
    private static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
    }
}
