/*
 * Drives the SDK end to end against a simulated USB camera: initialize, enumerate, open, read
 * frames, query the device, then tear down. Each listed device is opened for depth through the
 * helper below, its attributes are printed, and it is closed before the list is destroyed. The
 * singleton is then opened for colour plus depth, and the last depth frame feeds a centre-pixel
 * lookup, an RGB888 conversion and a saved picture. Open results arrive through a listener, so the
 * helper blocks until a callback fills a shared slot.
 */
package com.drarelio.example;

import com.drarelio.api.iminect.ImiDevice;
import com.drarelio.api.iminect.ImiDeviceAttribute;
import com.drarelio.api.iminect.ImiNect;
import com.drarelio.api.iminect.ImiPropertIds;
import com.drarelio.api.iminect.ImiVersions;
import com.drarelio.api.iminect.Utils;
import com.drarelio.host.UsbHost;

import java.nio.ByteBuffer;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Uses the SDK as an app does. Robolectric is the phone (its USB connections get a file descriptor
 * from the shadow named in robolectric.properties): the host's part only plugs the camera in and
 * grants the USB permission.
 */
@RunWith(RobolectricTestRunner.class)
public class ImiNectExample {
    @Test
    public void run() throws Exception {
        UsbHost.attachCamera(true);

        System.out.println("initialize: " + ImiNect.initialize());
        List<ImiDevice> devices = ImiDevice.getDeviceList();
        for (ImiDevice listed : devices) {
            System.out.println("listed device: " + open(listed, ImiDevice.ImiStreamType.DEPTH.toNative()));
            ImiDeviceAttribute attribute = listed.getAttribute();
            System.out.println("  " + attribute.getDeviceDescribeName() + ", serial " + attribute.getSerialNumber()
                    + ", uri " + attribute.getUri() + ", portrait " + attribute.isPortraitDevice());
            listed.close();
        }
        ImiDevice.destroyDeviceList(devices);

        ImiDevice device = ImiDevice.getInstance();
        // COLOR 0x01 ORed with DEPTH 0x02 gives mask 3, which opens both streams in one call.
        String opened = open(device, ImiDevice.ImiStreamType.COLOR.toNative() | ImiDevice.ImiStreamType.DEPTH.toNative());
        System.out.println("open: " + opened + ", status " + device.getRuntimeStatus().getStatusInfo());

        // Declared outside the loop so the last depth frame stays usable afterwards; that read
        // must have returned a frame, or the lookup below throws.
        ImiDevice.ImiFrame depth = null;
        for (int i = 0; i < 3; i++) {
            ImiDevice.ImiFrame color = device.readNextFrame(ImiDevice.ImiStreamType.COLOR, 1000);
            depth = device.readNextFrame(ImiDevice.ImiStreamType.DEPTH, 1000);
            System.out.println("colour frame " + describe(color) + ", depth frame " + describe(depth));
        }
        // Row-major index of the middle pixel: for 640x480 it is 240*640+320 = 153920. Depth takes
        // 2 bytes per pixel and RGB888 takes 3, hence the *2 and *3 offsets; & 0xFF turns each
        // signed byte into 0..255.
        int centre = depth.getHeight() / 2 * depth.getWidth() + depth.getWidth() / 2;
        ByteBuffer rgb = Utils.depth2RGB888(depth, true, false);
        System.out.println("depth at centre: " + depth.getData().getShort(centre * 2) + " mm, as RGB888 ("
                + (rgb.get(centre * 3) & 0xFF) + ", " + (rgb.get(centre * 3 + 1) & 0xFF) + ", "
                + (rgb.get(centre * 3 + 2) & 0xFF) + ")");
        ImiVersions versions = device.getVersions();
        System.out.println("firmware " + versions.getFwMajor() + "." + versions.getFwMinor() + "."
                + versions.getFwRevision() + ", hardware " + versions.getHwVersion());
        System.out.println("serial number property: " + device.getProperty(ImiPropertIds.IMI_PROPERTY_GENERAL_SERIAL_NUMBER));
        System.out.println("IR distance: " + device.getIRDist());
        System.out.println("save depth frame as picture: " + device.saveFrameToPicture(depth));

        System.out.println("close: " + device.close());
        ImiDevice.destroy();
        ImiNect.destroy();
    }

    private static String open(ImiDevice device, int streamFlags) throws InterruptedException {
        // A one-element array lets the anonymous listener store a result that this method reads
        // back.
        final String[] result = {null};
        device.open(RuntimeEnvironment.getApplication(), streamFlags, new ImiDevice.OpenDeviceListener() {
            public void onOpenDeviceSuccess() { result[0] = "opened"; }
            public void onOpenDeviceFailed(String reason) { result[0] = "failed " + reason; }
        });
        // Waits until either callback has set result[0], with a limit of 10000 passed to
        // UsbHost.await.
        UsbHost.await(() -> result[0] != null, 10000);
        return result[0];
    }

    private static String describe(ImiDevice.ImiFrame frame) {
        // A null frame, from a read that returned nothing, prints as "none".
        return frame == null ? "none" : "#" + frame.getFrameNum() + " " + frame.getWidth() + "x"
                + frame.getHeight() + " at " + frame.getTimeStamp() + " us";
    }
}
