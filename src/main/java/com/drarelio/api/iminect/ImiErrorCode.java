package com.drarelio.api.iminect;

/**
 * Status codes of the native calls: IMI_OK is 0 and every failure a distinct negative code, as
 * NativeMethods.checkReturnStatus expects. -9 is left out: the open code reads it as a UVC pipe error.
 */
public enum ImiErrorCode {
    IMI_OK(0),
    IMI_FAILURE(-1),
    IMI_NOT_INITIALIZED(-2),
    IMI_INVALID_PARAM(-3),
    IMI_INVALID_OPERATION(-4),
    IMI_NOT_SUPPORTED(-5),
    IMI_NOT_IMPLEMENTED(-6),
    IMI_NOT_PERMITTED(-7),
    IMI_NOT_OPEN(-8),
    IMI_NOT_FOUND(-10),
    IMI_DEVICE_BUSY(-11),
    IMI_INVALID_DEVICE(-12),
    IMI_INVALID_MODE(-13);

    public int toNative() {
        return mValue;
    }

    private ImiErrorCode(int value) {
        mValue = value;
    }

    private final int mValue;
}
