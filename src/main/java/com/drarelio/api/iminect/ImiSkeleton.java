/*
 * Static wrappers that turn native out-parameter calls into plain return values. Each method
 * allocates an OutArg, hands it to the matching NativeMethods function along with its inputs, and
 * returns whatever that call left in mData. No state is shared between calls.
 */
package com.drarelio.api.iminect;

public class ImiSkeleton
{
    public static ImiSkeletonJointOrientation getSkeletonJointOrientation(ImiVector4[] skeletonPositions)
    {
        OutArg<ImiSkeletonJointOrientation> outSkeletonJointOrientation = new OutArg<ImiSkeletonJointOrientation>();
        NativeMethods.imiGetSkeletonJointOrientation(skeletonPositions, outSkeletonJointOrientation);
        return outSkeletonJointOrientation.mData;
    }

    public static ImiVector4 imiConvertCoordinateDepthToWorld(ImiVector4I src, int width, int height)
    {
        OutArg<ImiVector4> outArg = new OutArg<ImiVector4>();
        // The point, width and height are forwarded unchanged; any conversion happens natively.
        NativeMethods.imiConvertCoordinateDepthToWorld(src, width, height, outArg);
        return outArg.mData;
    }

    public static ImiVector4I imiConvertCoordinateWorldToDepth(ImiVector4 src, int width, int height)
    {
        OutArg<ImiVector4I> outArg = new OutArg<ImiVector4I>();
        NativeMethods.imiConvertCoordinateWorldToDepth(src, width, height, outArg);
        return outArg.mData;
    }
}
