/*
 * Maps picture types to native codes 0 to 2 and back; unmatched codes return
 * IMI_PICTURE_TYPE_UNKNOW, the same constant as code 0, instead of throwing.
 */
package com.drarelio.api.iminect;

public enum ImiPictureType {
    IMI_PICTURE_TYPE_UNKNOW(0),
    IMI_PICTURE_TYPE_COLOR(1),
    IMI_PICTURE_TYPE_GRAY(2);

    public int toNative() {
        return mValue;
    }

    public static ImiPictureType fromNative(int value) {
        for (ImiPictureType type : values()) {
            if (type.mValue == value)
                return type;
        }
        return IMI_PICTURE_TYPE_UNKNOW;
    }

    private ImiPictureType(int value) {
        mValue = value;
    }

    private final int mValue;
}
