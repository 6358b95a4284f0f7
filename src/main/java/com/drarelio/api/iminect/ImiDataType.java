/*
 * Maps data stream kinds to native int codes and back. The codes are sparse (0, 4, 5, 8, 12, 16),
 * so ordinal() and toNative() disagree for every constant but the first.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

public enum ImiDataType {
    COLOR_DATA(0),                //彩色图数据
    DEPTH_DATA(4),                /**< @brief 深度彩图 */
    DEPTH_ORG_DATA(5),            /**< @brief 深度原始数据 */
    DEPTH_SKELETON_DATA(8),              /**< @brief 深度顶视图骨架数据,和深度彩图数据融合 */
    USER_INDEX_SKELETON_DATA(12),        /**< @brief 用户索引顶视图骨架数据,和User索引图数据融合 */
    SKELETON_DATA(16);

    public int toNative() {
        return mValue;
    }

    public static ImiDataType fromNative(int value) {
        for (ImiDataType type : values()) {
            if (type.mValue == value)
                return type;
        }
        // There is no fallback constant here: fromNative(1) throws NoSuchElementException.
        throw new NoSuchElementException();
    }

    private ImiDataType(int value) {
        mValue = value;
    }

    private final int mValue;
}
