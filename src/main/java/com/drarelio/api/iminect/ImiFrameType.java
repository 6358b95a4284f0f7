/*
 * Maps frame stream kinds to native codes and back by a linear scan over the constants.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

public enum ImiFrameType {
    DEPTH(0),                /** < @brief 深度图像和原始数据一起 */
    DEPTH_SKELETON(1),            /** < @brief 深度顶视图骨架数据,和深度彩图数据融合 */
    USER_INDEX_SKELETON(2),        /** < @brief 用户索引顶视图骨架数据,和User索引图数据融合 */
    SKELETON(3),                  /** < @brief 骨骼数据 */
    COLOR(4),                     /** < @brief 彩色 */
    DEPTH_IR(5),                  /**< @brief 深度以及灰度数据，深度会转换为伪彩图，输出彩色数据 */
    IR(6),
    /**
     * Codes 7 and 8 are unused, so FLOOD_IR's code 9 is not its ordinal, and fromNative(7) throws
     * NoSuchElementException.
     */
    FLOOD_IR(9);                    /** < @brief 仅输出IR数据 */

    public int toNative() {
        return mValue;
    }

    public static ImiFrameType fromNative(int value) {
        // values() builds a new array on each call, so every lookup allocates.
        for (ImiFrameType type : values()) {
            if (type.mValue == value)
                return type;
        }
        throw new NoSuchElementException();
    }

    private ImiFrameType(int value) {
        mValue = value;
    }

    private final int mValue;
}
