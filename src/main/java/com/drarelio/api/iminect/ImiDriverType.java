/*
 * Maps driver kinds to native codes 0 to 3 and back; fromNative throws NoSuchElementException for
 * any code outside that range, such as 4 or -1.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

public enum ImiDriverType {
    IMI_DRIVER_NONE(0),
    IMI_DRIVER_USB(1),
    IMI_DRIVER_FILE(2),
    IMI_DRIVER_NET(3);

    public int toNative() {
        return mValue;
    }

    public static ImiDriverType fromNative(int value) {
        for (ImiDriverType type : values()) {
            if (type.mValue == value)
                return type;
        }
        throw new NoSuchElementException();
    }

    private ImiDriverType(int value) {
        mValue = value;
    }

    private final int mValue;
}
