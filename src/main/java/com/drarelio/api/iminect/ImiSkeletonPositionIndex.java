/*
 * Numbers the twenty skeleton joints 0 to 19 for native calls; only toNative exists, so there is
 * no conversion back from an int.
 */
package com.drarelio.api.iminect;

public enum ImiSkeletonPositionIndex{
    IMI_SKELETON_POSITION_HIP_CENTER(0),
    IMI_SKELETON_POSITION_SPINE(1),
    IMI_SKELETON_POSITION_SHOULDER_CENTER(2),
    IMI_SKELETON_POSITION_HEAD(3),
    IMI_SKELETON_POSITION_SHOULDER_LEFT(4),
    IMI_SKELETON_POSITION_ELBOW_LEFT(5),
    IMI_SKELETON_POSITION_WRIST_LEFT(6),
    IMI_SKELETON_POSITION_HAND_LEFT(7),
    IMI_SKELETON_POSITION_SHOULDER_RIGHT(8),
    IMI_SKELETON_POSITION_ELBOW_RIGHT(9),
    IMI_SKELETON_POSITION_WRIST_RIGHT(10),
    IMI_SKELETON_POSITION_HAND_RIGHT(11),
    IMI_SKELETON_POSITION_HIP_LEFT(12),
    IMI_SKELETON_POSITION_KNEE_LEFT(13),
    IMI_SKELETON_POSITION_ANKLE_LEFT(14),
    IMI_SKELETON_POSITION_FOOT_LEFT(15),
    IMI_SKELETON_POSITION_HIP_RIGHT(16),
    IMI_SKELETON_POSITION_KNEE_RIGHT(17),
    IMI_SKELETON_POSITION_ANKLE_RIGHT(18),
    IMI_SKELETON_POSITION_FOOT_RIGHT(19),
    /**
     * Not a joint: its value 20 equals the number of joints above, so it can size an array indexed
     * by toNative(), whose valid indices are 0 to 19.
     */
    IMI_SKELETON_POSITION_COUNT(20),
    ;

    public int toNative(){
        return mValue;
    }

    private ImiSkeletonPositionIndex(int value){
        this.mValue = value;
    }

    private final int mValue;
}
