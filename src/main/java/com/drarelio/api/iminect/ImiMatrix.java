package com.drarelio.api.iminect;

/**
 * A 4x4 rotation matrix, row by row, filled by the native side in ImiSkeletonBoneRotation.
 */
public class ImiMatrix {
    private float[] mValues = new float[16];

    public float get(int row, int column) {
        return mValues[row * 4 + column];
    }
}
