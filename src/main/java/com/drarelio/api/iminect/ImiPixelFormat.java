package com.drarelio.api.iminect;

/**
 * Codes are -1, 0 to 5, 9 and 16, so ordinal() never equals the code; convert with toNative.
 */
public enum ImiPixelFormat {
    NOT_SUPPORT(-1),
    IMI_PIXEL_FORMAT_DEP_16BIT(0),             /**< @brief 16bit距离图数据 */
    IMI_PIXEL_FORMAT_IMAGE_YUV422(1),          /**< @brief UVC YUV格式数据 */
    IMI_PIXEL_FORMAT_IMAGE_H264(2),            /**< @brief UVC H264格式数据 */
    IMI_PIXEL_FORMAT_IMAGE_RGB24(3),           /**< @brief UVC RGB格式数据 */
    IMI_PIXEL_FORMAT_IMAGE_YUV420SP(4),        /**< @brief UVC YUV420SP格式数据 */
    IMI_PIXEL_FORMAT_DEP_IR_16BIT(5),          /**< @brief 16bit深度和IR融合图数据 */
    IMI_PIXEL_FORMAT_IR_16BIT(9),              /**< @brief 16bit IR图 */
    IMI_PIXEL_FORMAT_IMAGE_MJPEG(16);

    public int toNative() {
        return mValue;
    }

    public static ImiPixelFormat fromNative(int value) {
        for (ImiPixelFormat type : values()) {
            if (type.mValue == value)
                return type;
        }
        // Unlisted codes such as 6 map to NOT_SUPPORT.
        return NOT_SUPPORT;
    }

    private ImiPixelFormat(int value) {
        mValue = value;
    }

    private final int mValue;
}
