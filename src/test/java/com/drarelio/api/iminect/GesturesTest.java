/*
 * Checks ImiGestures against the skeleton stream. setSkeletonDatas takes the skeleton array of a
 * frame, and isHasPlayer, getRightHandCoordinate and isWave then answer for the skeleton picked
 * with setCurSkeletonId. Hand coordinates map into a W by H window of 640 x 480. One test moves
 * the right-hand joint by hand to check how the hand maps onto the window edges.
 */
package com.drarelio.api.iminect;

import static com.drarelio.api.iminect.ImiDevice.ImiStreamType.SKELETON;
import static org.junit.Assert.*;

import android.graphics.PointF;

import org.junit.Test;

/** Job 17: player, right hand and wave from the skeleton stream with ImiGestures. */
public class GesturesTest extends DeviceTestBase {
    private static final int W = 640, H = 480;

    /**
     * Reads one skeleton frame with a 1000 ms time-out. A null frame would make getSkeletonData
     * throw.
     */
    private ImiSkeletonData[] skeletons(ImiDevice device) {
        ImiDevice.ImiFrame frame = device.readNextFrame(SKELETON, 1000);
        return frame.getSkeletonData();
    }

    @Test
    public void seesThePlayerFollowsTheHandAndCatchesTheWave() throws Exception {
        ImiDevice device = openDevice(SKELETON);
        ImiGestures gestures = new ImiGestures();
        // left starts at W and right at 0, so the first hand position sets both.
        float left = W, right = 0;
        boolean waved = false;
        // New skeletons are read for up to 3.5 s, stopping as soon as a wave is seen.
        long end = System.currentTimeMillis() + 3500;
        while (!waved && System.currentTimeMillis() < end) {
            gestures.setSkeletonDatas(skeletons(device));
            assertTrue(gestures.isHasPlayer());
            PointF hand = gestures.getRightHandCoordinate(W, H);
            left = Math.min(left, hand.x);
            right = Math.max(right, hand.x);
            // The hand must stay between 0.3 H = 144 and 0.7 H = 336.
            assertTrue("hand at shoulder height: " + hand.y, hand.y > H * 0.3 && hand.y < H * 0.7);
            waved = gestures.isWave(0);
        }
        assertTrue("the hand waving about once a second is seen as a wave", waved);
        // The hand must sweep more than 0.4 W = 256 pixels.
        assertTrue("the hand sweeps across the window: " + left + ".." + right, right - left > W * 0.4);
    }

    @Test
    public void noPlayerWhileNoSkeletonIsTracked() throws Exception {
        ImiDevice device = openDevice(SKELETON);
        ImiGestures gestures = new ImiGestures();
        ImiSkeletonData[] data = skeletons(device);
        gestures.setSkeletonDatas(data);
        assertTrue(gestures.isHasPlayer());
        gestures.setCurSkeletonId(1); // skeleton 1 is not tracked
        assertFalse("tracking lost", gestures.isHasPlayer());
        // isWave(1) must also be false while skeleton 1 is the current one.
        assertFalse(gestures.isWave(1));
        gestures.setCurSkeletonId(0);
        assertTrue("tracked again", gestures.isHasPlayer());
    }

    @Test
    public void handCoordinateStaysInsideTheWindow() throws Exception {
        ImiDevice device = openDevice(SKELETON);
        ImiSkeletonData[] data = skeletons(device);
        ImiVector4[] joints = data[0].getSkeletonPositions();
        ImiVector4 hip = joints[ImiSkeletonPositionIndex.IMI_SKELETON_POSITION_HIP_CENTER.toNative()];
        // side is the height of the shoulder centre above the hip. It sets the size of the hand
        // region in world units.
        float side = joints[ImiSkeletonPositionIndex.IMI_SKELETON_POSITION_SHOULDER_CENTER.toNative()].getY() - hip.getY();
        // the region is a square of side shoulder-hip, left edge at the hip, bottom 0.3 side above the hip
        float[][] handAndPixel = {
            {0.25f, 1.05f, 0.25f * W, 0.25f * H}, // inside: 0.25 across, 0.25 down from the top
            {2, 3, W, 0},                          // far up right: top right corner
            {-2, -3, 0, H},                        // far down left: bottom left corner
            {0.5f, -3, W / 2f, H},                 // below: bottom edge
            {-2, 0.8f, 0, H / 2f},                 // left: left edge
        };
        // Take the first case: the region's top is 1.3 side above the hip, so y = 1.05 side is
        // 0.25 side below the top, giving 0.25 H = 120. x = 0.25 side gives 0.25 W = 160. Hands
        // outside the region are clamped onto its edge or corner.
        for (float[] c : handAndPixel) {
            joints[ImiSkeletonPositionIndex.IMI_SKELETON_POSITION_HAND_RIGHT.toNative()] =
                    new ImiVector4(hip.getX() + c[0] * side, hip.getY() + c[1] * side, 2, 1);
            ImiGestures gestures = new ImiGestures();
            gestures.setSkeletonDatas(data);
            PointF hand = gestures.getRightHandCoordinate(W, H);
            // Up to half a pixel of rounding is allowed.
            assertEquals(c[2], hand.x, 0.5f);
            assertEquals(c[3], hand.y, 0.5f);
        }
    }
}
