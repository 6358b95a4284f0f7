/*
 * Native codes 0 to 2 for whole-skeleton tracking states, with toNative as the only conversion.
 */
package com.drarelio.api.iminect;

public enum ImiSkeletonTrackingState {
    IMI_SKELETON_NOT_TRACKED(0),
    IMI_SKELETON_POSITION_ONLY(1),
    IMI_SKELETON_TRACKED(2),
    ;

    public int toNative(){
        return mValue;
    }

    private ImiSkeletonTrackingState(int value){
        this.mValue = value;
    }

    private final int mValue;
}
