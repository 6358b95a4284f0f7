/*
 * Stand-in for the host's part (the Android USB stack): Robolectric's UsbDeviceConnection has no
 * file descriptor (0), and the SDK opens a device only with a positive one. This shadow answers
 * with the descriptor of a file it opens, as a real connection answers with its device node's.
 */
package com.drarelio.host;

import android.hardware.usb.UsbDeviceConnection;

import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.lang.reflect.Field;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowUsbDeviceConnection;

@Implements(UsbDeviceConnection.class)
public class ShadowUsbConnectionWithFd extends ShadowUsbDeviceConnection {
    private FileInputStream node;

    @Implementation
    protected int getFileDescriptor() {
        try {
            if (node == null) {
                node = new FileInputStream("/dev/null");
            }
            Field fd = FileDescriptor.class.getDeclaredField("fd");
            fd.setAccessible(true);
            return fd.getInt(node.getFD());
        } catch (IOException | ReflectiveOperationException e) {
            return -1;
        }
    }

    @Implementation
    protected void close() {
        try {
            if (node != null) {
                node.close();
            }
        } catch (IOException ignored) {
        }
        node = null;
    }
}
