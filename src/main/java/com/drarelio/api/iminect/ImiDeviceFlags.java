/*
 * Maps the two device kinds to native codes 1 and 2 and back.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

public enum ImiDeviceFlags {
    IMI_DEVICE(1),       // imi设备
    IMI_CAMERA(2);          // uvc设备

    public int toNative() {
        return mValue;
    }

    public static ImiDeviceFlags fromNative(int value) {
        for (ImiDeviceFlags type : values()) {
            if (type.mValue == value)
                return type;
        }
        // Any other code, including 0, throws NoSuchElementException rather than returning a
        // default.
        throw new NoSuchElementException();
    }

    private ImiDeviceFlags(int value) {
        mValue = value;
    }

    private final int mValue;
}
