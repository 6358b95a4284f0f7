/*
 * Pairs a matrix and a quaternion form of one bone rotation; nothing here assigns them, so both
 * start null.
 */
package com.drarelio.api.iminect;

public class ImiSkeletonBoneRotation {
    private ImiMatrix rotationMatrix;
    private ImiVector4 rotationQuaternion;

    public ImiMatrix getRotationMatrix() {
        return rotationMatrix;
    }

    public ImiVector4 getRotationQuaternion() {
        return rotationQuaternion;
    }
}
