/*
 * Checks KalmanFilter by calling process with a point, a third argument that rises 0, 30, 60, and
 * 480 as the fourth argument, then reading getNewRx and getNewRy. Within one filter each call
 * builds on the earlier ones. A point with y equal to 480 passes straight through and resets the
 * filter.
 */
package com.drarelio.api.iminect;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** Job 18: smoothing a tracked point with KalmanFilter. */
@RunWith(RobolectricTestRunner.class)
public class SmoothingTest {
    @Test
    public void smoothsSmallMovesAndTakesFarJumpsAsTheyAre() {
        KalmanFilter filter = new KalmanFilter();
        // The first call seeds the filter, so its output equals the input exactly.
        filter.process(100, 100, 0, 480);
        assertEquals(100, filter.getNewRx(), 0);

        // A 10-unit move in x gives an output strictly between 100 and 110, while the unchanged y
        // stays at 100.
        filter.process(110, 100, 30, 480);
        assertTrue("a small move is smoothed", filter.getNewRx() > 100 && filter.getNewRx() < 110);
        assertEquals(100, filter.getNewRy(), 1e-3);

        // A jump of 880 in x is returned as given, not smoothed.
        filter.process(990, 100, 60, 480);
        assertEquals("a jump past the maximum distance is taken raw", 990, filter.getNewRx(), 1e-3);
    }

    @Test
    public void pointOffScreenPassesThroughAndRestartsTheFilter() {
        KalmanFilter filter = new KalmanFilter();
        filter.process(100, 100, 0, 480);
        // With y equal to the fourth argument (480), both coordinates come back exactly as given.
        filter.process(300, 480, 30, 480);
        assertEquals(300, filter.getNewRx(), 0);
        assertEquals(480, filter.getNewRy(), 0);

        // The next point seeds the filter again, giving exactly 120 rather than a value pulled
        // toward the earlier 300.
        filter.process(120, 200, 60, 480);
        assertEquals("the next point on screen seeds the filter again", 120, filter.getNewRx(), 0);
    }
}
