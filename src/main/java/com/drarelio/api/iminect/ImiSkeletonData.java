/*
 * Read-only snapshot of one skeleton: ids, a body position, per-joint positions and per-joint
 * tracking states, exposed through getters with no setters.
 */
package com.drarelio.api.iminect;

public class ImiSkeletonData {

    /**
     * Raw int; no conversion to ImiSkeletonTrackingState happens here.
     */
    private int trackingState;
    private long trackingID;
    private long enrollIndex;
    private long userIndex;

    private ImiVector4 position;
    private ImiVector4[] skeletonPositions;
    private int[] skeletonPositionTrackingState;
    private long qualityFlags;
    private long pSkeleton;

    public int getTrackingState() {
        return trackingState;
    }

    public long getTrackingID() {
        return trackingID;
    }

    public long getEnrollmentIndex() {
        return enrollIndex;
    }

    public long getUserIndex() {
        return userIndex;
    }

    public ImiVector4 getPosition() {
        return position;
    }

    /**
     * Returns the stored array itself, so a caller's writes to it change this object.
     */
    public ImiVector4[] getSkeletonPositions() {
        return skeletonPositions;
    }

    public int[] geteSkeletonPositionTrackingState() {
        return skeletonPositionTrackingState;
    }

    public long getDwQualityFlags() {
        return qualityFlags;
    }
}
