/*
 * Gives native codes 0, 1 and 2 for the three per-joint tracking states; it converts only toward
 * native.
 */
package com.drarelio.api.iminect;

public enum ImiSkeletonPositionTrackingState {
    IMI_SKELETON_POSITION_NOT_TRACKED(0),
    IMI_SKELETON_POSITION_INFERRED(1),
    IMI_SKELETON_POSITION_TRACKED(2),
    ;

    public int toNative(){
        return mValue;
    }

    private ImiSkeletonPositionTrackingState(int value){
        this.mValue = value;
    }

    private final int mValue;
}
