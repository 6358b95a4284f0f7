/*
 * Maps device connection state to native codes and back. DISCONNECT is declared first with code 1
 * and CONNECT second with code 0, so ordinal() is the reverse of toNative(), and native calls need
 * toNative.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

public enum ImiDeviceState {
    IMI_DEVICE_STATE_DISCONNECT(1),      /**< @brief 设备拔出 */
    IMI_DEVICE_STATE_CONNECT(0);         /**< @brief 设备插入 */

    public int toNative() {
        return mValue;
    }

    public static ImiDeviceState fromNative(int value) {
        for (ImiDeviceState type : values()) {
            if (type.mValue == value)
                return type;
        }
        throw new NoSuchElementException();
    }

    private ImiDeviceState(int value) {
        mValue = value;
    }

    private final int mValue;
}
