/*
 * Maps camera pixel formats to native int codes and back; fromNative scans the constants in
 * declaration order and returns the first whose code matches.
 */
package com.drarelio.api.iminect;

public enum ImiCameraPixelFormat {
	IMI_CAMERA_PIXEL_FORMAT_NOT_SUPPORT(-1),
    IMI_CAMERA_PIXEL_FORMAT_RGB888(0),        /**< @brief  RGB888格式数据 */
    IMI_CAMERA_PIXEL_FORMAT_MJPEG(1),         /**< @brief  MJPEG格式数据 */
    IMI_CAMERA_PIXEL_FORMAT_YUYV(2),          /**< @brief  YUYV格式数据 */
    IMI_CAMERA_PIXEL_FORMAT_YUV420SP(3);      /**< @brief  YUV420SP格式数据 */


    public int toNative() {
        return mValue;
    }

    public static ImiCameraPixelFormat fromNative(int value) {
        for (ImiCameraPixelFormat type : values()) {
            if (type.mValue == value)
                return type;
        }
        // The -1 constant is both a real code and the fallback, so fromNative(-1) and
        // fromNative(7) give the same result and a caller cannot tell them apart.
        return IMI_CAMERA_PIXEL_FORMAT_NOT_SUPPORT;
    }

    private ImiCameraPixelFormat(int value) {
        mValue = value;
    }

    private final int mValue;
}
