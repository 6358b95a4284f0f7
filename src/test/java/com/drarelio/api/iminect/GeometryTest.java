/*
 * Checks the geometry helpers. Depth pixels and world points convert both ways on ImiDevice and on
 * ImiSkeleton, a depth frame becomes a point cloud, and three joint positions give the orientation
 * of a bone. The conversion test reads the depth intrinsics with getProperty and works out the
 * expected world point from them. The point-cloud test passes its own focal length and centre.
 */
package com.drarelio.api.iminect;

import static com.drarelio.api.iminect.ImiDevice.ImiStreamType.*;
import static org.junit.Assert.*;

import com.drarelio.api.iminect.ImiDevice.ImiFrame;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.junit.Test;

/** Job 12: depth and world coordinates, point clouds and joint orientation. */
public class GeometryTest extends DeviceTestBase {
    @Test
    public void depthPixelsAndWorldPointsConvertBothWays() throws Exception {
        ImiDevice device = openDevice(DEPTH);
        ImiCameraIntrinsic in = (ImiCameraIntrinsic) device.getProperty(ImiPropertIds.IMI_PROPERTY_DEPTH_INTRINSIC_PARAMS);
        // Pixel (400, 100) at depth 2000 gives z = 2. x is (400 - cx) * 2 / fx, and y is (cy -
        // 100) * 2 / fy, so y grows upward as rows go up.
        ImiVector4 world = device.imiConvertCoordinateDepthToWorld(new ImiVector4I(400, 100, 2000, 0), 640, 480);
        assertEquals((400 - in.getcxParam()) * 2 / in.getfxParam(), world.getX(), 1e-5);
        assertEquals((in.getcyParam() - 100) * 2 / in.getfyParam(), world.getY(), 1e-5); // y points up
        assertEquals(2, world.getZ(), 1e-6);
        ImiVector4I pixel = device.imiConvertCoordinateWorldToDepth(world, 640, 480);
        // Converting back must land on the same pixel and depth exactly.
        assertEquals("400,100,2000", pixel.getX() + "," + pixel.getY() + "," + pixel.getZ());
        // ImiSkeleton converts alike; in a half-size image the pixel is half as far
        ImiVector4I half = ImiSkeleton.imiConvertCoordinateWorldToDepth(world, 320, 240);
        // 400 / 2 = 200 and 100 / 2 = 50, while the depth stays 2000.
        assertEquals("200,50,2000", half.getX() + "," + half.getY() + "," + half.getZ());
        assertNull(device.imiConvertCoordinateWorldToDepth(new ImiVector4(0.1f, 0.1f, 0, 1), 640, 480)); // on the lens
    }

    @Test
    public void depthFrameBecomesAPointCloud() throws Exception {
        ImiDevice device = openDevice(COLOR, DEPTH);
        ImiFrame depth = device.readNextFrame(DEPTH, 1000);
        // 640 * 480 * 12 = 3686400 bytes, which is three 4-byte floats (x, y, z) for each pixel.
        FloatBuffer cloud = ByteBuffer.allocateDirect(640 * 480 * 12).order(ByteOrder.nativeOrder()).asFloatBuffer();
        float f = 578.5f, cx = 319.5f, cy = 239.5f;
        assertEquals(0, device.imiConvertDepthToPointCloud(depth, 0.001f, f, f, cx, cy, cloud));
        // Row 100, column 400 is pixel 64400, and its floats start at index 193200.
        int i = 100 * 640 + 400;
        // duplicate gives a separate view, so setting native order here leaves the frame's own
        // buffer as it was. & 0xFFFF reads the sample as unsigned before scaling by 0.001.
        float z = (depth.getData().duplicate().order(ByteOrder.nativeOrder()).getShort(i * 2) & 0xFFFF) * 0.001f;
        assertArrayEquals(new float[] {(400 - cx) * z / f, (cy - 100) * z / f, z},
                new float[] {cloud.get(i * 3), cloud.get(i * 3 + 1), cloud.get(i * 3 + 2)}, 1e-5f);
        ImiFrame color = device.readNextFrame(COLOR, 1000);
        // The point cloud needs a depth frame; a colour frame is refused with IMI_NOT_SUPPORTED.
        assertEquals(ImiErrorCode.IMI_NOT_SUPPORTED.toNative(), device.imiConvertDepthToPointCloud(color, 0.001f, f, f, cx, cy, cloud));
    }

    @Test
    public void jointOrientationOfAStraightArm() {
        // Three joints 0.3 apart along +x at z = 2 form two bones that point the same way.
        ImiVector4[] arm = {new ImiVector4(0, 0, 2, 1), new ImiVector4(0.3f, 0, 2, 1), new ImiVector4(0.6f, 0, 2, 1)};
        ImiSkeletonJointOrientation o = ImiDevice.getInstance().getSkeletonJointOrientation(arm);
        assertEquals("1->2", o.getStartJoint() + "->" + o.getEndIndex());
        // the bone points along +x: the rotation turning +y there is -90 degrees about z
        ImiMatrix abs = o.getAbsoluteRotation().getRotationMatrix();
        // A -90 degree turn about z has 1 at (0,1), -1 at (1,0) and 1 at (2,2).
        assertArrayEquals(new float[] {1, -1, 1}, new float[] {abs.get(0, 1), abs.get(1, 0), abs.get(2, 2)}, 1e-6f);
        ImiVector4 q = o.getAbsoluteRotation().getRotationQuaternion();
        // For -90 degrees about z the quaternion has z = sin(-45°) = -0.7071 and w = cos(-45°) =
        // 0.7071.
        assertArrayEquals(new float[] {-0.70710677f, 0.70710677f}, new float[] {q.getZ(), q.getW()}, 1e-6f);
        // relative to its parent, which points the same way, it is not rotated
        ImiMatrix rel = o.getHierarchicalRotation().getRotationMatrix();
        // The hierarchical rotation is the identity: 1 on the diagonal and 0 at (0,1).
        assertArrayEquals(new float[] {1, 1, 0}, new float[] {rel.get(0, 0), rel.get(1, 1), rel.get(0, 1)}, 1e-6f);
        assertNull(ImiSkeleton.getSkeletonJointOrientation(new ImiVector4[] {arm[0]})); // one joint is no bone
    }
}
