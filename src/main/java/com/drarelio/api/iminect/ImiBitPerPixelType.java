/*
 * Maps each bits-per-pixel mode to the int code used on the native side and back: toNative reads
 * the stored code, and fromNative scans the constants for a match.
 */
package com.drarelio.api.iminect;

public enum ImiBitPerPixelType {
    IMI_BITPERPIXEL_MODE_UNKNOW(0),
    IMI_BITPERPIXEL_MODE_RGB_24(1),
    IMI_BITPERPIXEL_MODE_IR_8(16),
    IMI_BITPERPIXEL_MODE_IR_16(17),
    IMI_BITPERPIXEL_MODE_DEPTH_16(32),
    IMI_BITPERPIXEL_MODE_DEPTH_16_IR_16(48),
    IMI_BITPERPIXEL_MODE_DEPTH_16_IR_8(49)
    ;

    public int toNative() {
        return mValue;
    }

    public static ImiBitPerPixelType fromNative(int value) {
        for (ImiBitPerPixelType type : values()) {
            if (type.mValue == value)
                return type;
        }
        // Unmatched codes fall back to the zero-coded constant, so fromNative(2) and fromNative(0)
        // both return IMI_BITPERPIXEL_MODE_UNKNOW.
        return IMI_BITPERPIXEL_MODE_UNKNOW;
    }

    private ImiBitPerPixelType(int value) {
        mValue = value;
    }

    private final int mValue;
}
