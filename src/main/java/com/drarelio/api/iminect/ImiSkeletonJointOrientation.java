/*
 * Describes one bone's orientation: two int joint fields plus a hierarchical and an absolute
 * ImiSkeletonBoneRotation, read through getters only.
 */
package com.drarelio.api.iminect;

public class ImiSkeletonJointOrientation {
    private int endIndex;
    private int startJoint;
    private ImiSkeletonBoneRotation hierarchicalRotation;
    private ImiSkeletonBoneRotation absoluteRotation;

    public ImiSkeletonBoneRotation getAbsoluteRotation() {
        return absoluteRotation;
    }

    public int getEndIndex() {
        return endIndex;
    }

    public ImiSkeletonBoneRotation getHierarchicalRotation() {
        return hierarchicalRotation;
    }

    public int getStartJoint() {
        return startJoint;
    }
}
