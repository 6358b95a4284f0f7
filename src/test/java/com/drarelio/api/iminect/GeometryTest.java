package com.drarelio.api.iminect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import com.drarelio.api.iminect.ImiDevice.ImiFrame;
import com.drarelio.api.iminect.ImiDevice.ImiStreamType;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;

import org.junit.Test;

/** Job 12: depth/world coordinates, point clouds and joint orientation. */
public class GeometryTest extends DeviceTestBase {
    @Test
    public void depthPixelsAndWorldPointsConvertBothWays() throws Exception {
        ImiDevice device = openDevice(ImiStreamType.DEPTH);
        ImiCameraIntrinsic in = (ImiCameraIntrinsic) device.getProperty(ImiPropertIds.IMI_PROPERTY_DEPTH_INTRINSIC_PARAMS);
        ImiVector4 world = device.imiConvertCoordinateDepthToWorld(new ImiVector4I(400, 100, 2000, 0), 640, 480);
        assertEquals((400 - in.getcxParam()) * 2 / in.getfxParam(), world.getX(), 1e-5);
        assertEquals((in.getcyParam() - 100) * 2 / in.getfyParam(), world.getY(), 1e-5); // y points up
        assertEquals(2, world.getZ(), 1e-6);
        ImiVector4I pixel = device.imiConvertCoordinateWorldToDepth(world, 640, 480);
        assertEquals("400,100,2000", pixel.getX() + "," + pixel.getY() + "," + pixel.getZ());

        // ImiSkeleton converts the same way; at half the size the pixel is at half the place
        ImiVector4I half = ImiSkeleton.imiConvertCoordinateWorldToDepth(world, 320, 240);
        assertEquals("200,50,2000", half.getX() + "," + half.getY() + "," + half.getZ());
        ImiVector4 back = ImiSkeleton.imiConvertCoordinateDepthToWorld(half, 320, 240);
        assertEquals(world.getX(), back.getX(), 1e-5);
        assertEquals(world.getY(), back.getY(), 1e-5);

        assertNull(device.imiConvertCoordinateWorldToDepth(new ImiVector4(0.1f, 0.1f, 0, 1), 640, 480));
    }

    @Test
    public void depthFrameBecomesAPointCloud() throws Exception {
        ImiDevice device = openDevice(ImiStreamType.COLOR, ImiStreamType.DEPTH);
        ImiFrame depth = device.readNextFrame(ImiStreamType.DEPTH, 1000);
        FloatBuffer cloud = ByteBuffer.allocateDirect(640 * 480 * 12).order(ByteOrder.nativeOrder()).asFloatBuffer();
        float fx = 578.5f, fy = 578.5f, cx = 319.5f, cy = 239.5f;
        assertEquals(0, device.imiConvertDepthToPointCloud(depth, 0.001f, fx, fy, cx, cy, cloud));
        int i = 100 * 640 + 400;
        float z = (depth.getData().duplicate().order(ByteOrder.nativeOrder()).getShort(i * 2) & 0xFFFF) * 0.001f;
        assertEquals((400 - cx) * z / fx, cloud.get(i * 3), 1e-5);
        assertEquals((cy - 100) * z / fy, cloud.get(i * 3 + 1), 1e-5);
        assertEquals(z, cloud.get(i * 3 + 2), 1e-6);

        ImiFrame color = device.readNextFrame(ImiStreamType.COLOR, 1000);
        assertEquals(ImiErrorCode.IMI_NOT_SUPPORTED.toNative(), device.imiConvertDepthToPointCloud(color, 0.001f, fx, fy, cx, cy, cloud));
    }

    @Test
    public void jointOrientationOfAStraightArm() {
        ImiVector4[] arm = {new ImiVector4(0, 0, 2, 1), new ImiVector4(0.3f, 0, 2, 1), new ImiVector4(0.6f, 0, 2, 1)};
        ImiSkeletonJointOrientation o = ImiDevice.getInstance().getSkeletonJointOrientation(arm);
        assertEquals("1->2", o.getStartJoint() + "->" + o.getEndIndex());
        // the bone points along +x: its rotation takes +y there, -90 degrees about z
        ImiMatrix abs = o.getAbsoluteRotation().getRotationMatrix();
        assertEquals(1, abs.get(0, 1), 1e-6);
        assertEquals(-1, abs.get(1, 0), 1e-6);
        assertEquals(1, abs.get(2, 2), 1e-6);
        ImiVector4 q = o.getAbsoluteRotation().getRotationQuaternion();
        assertEquals(-Math.sqrt(0.5), q.getZ(), 1e-6);
        assertEquals(Math.sqrt(0.5), q.getW(), 1e-6);
        // relative to its parent, which points the same way, it is not rotated
        ImiMatrix rel = o.getHierarchicalRotation().getRotationMatrix();
        for (int k = 0; k < 3; k++) {
            assertEquals(1, rel.get(k, k), 1e-6);
        }
        assertEquals(1, o.getHierarchicalRotation().getRotationQuaternion().getW(), 1e-6);

        assertNull(ImiSkeleton.getSkeletonJointOrientation(new ImiVector4[] {arm[0]}));
    }
}
