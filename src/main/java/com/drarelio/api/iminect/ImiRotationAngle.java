/*
 * Maps four rotation angles to native codes 0 to 3 and back.
 */
package com.drarelio.api.iminect;

public enum ImiRotationAngle {
    IMI_ROTATION_ANGLE_0(0),
    IMI_ROTATION_ANGLE_90(1),
    IMI_ROTATION_ANGLE_180(2),
    IMI_ROTATION_ANGLE_270(3),
    ;

    public int toNative(){
        return mValue;
    }

    /**
     * Unknown codes fall back to IMI_ROTATION_ANGLE_0 instead of failing: fromNative(2) gives 180,
     * fromNative(7) gives 0.
     */
    public static ImiRotationAngle fromNative(int value){
        for (ImiRotationAngle type: values()){
            if(type.mValue == value){
                return type;
            }
        }

        return ImiRotationAngle.IMI_ROTATION_ANGLE_0;
    }

    private ImiRotationAngle(int value){
        this.mValue = value;
    }

    private final int mValue;
}
