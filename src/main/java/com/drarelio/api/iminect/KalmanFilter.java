/*
 * Smooths a stream of 2D points with a Kalman-style filter that uses one shared variance for both
 * axes, then pulls the estimate toward the raw point as the jump from the previous raw point
 * grows. The state is seeded by setInitState or by the first in-range process call, and each later
 * call updates the estimate that getNewRx and getNewRy return. A point with ry outside the screen
 * height passes through raw and unseeds the filter.
 */
package com.drarelio.api.iminect;

import android.util.Log;

public class KalmanFilter {
    private static final String TAG = "KalmanFilter";
    private final float DISTANCE_MIN = 64.0f;
    private final float DISTANCE_MAX = 750.0f;
    public static final float MIN_ACCURACY = 3.0f;
    private float mNewRx;
    private float mNewRy;
    /**
     * Negative means unseeded, and process then reseeds from the next in-range point with variance
     * 3 * 3 = 9.
     */
    private float mVariance = -1.0f; // 均方误差
    private float mLastRx;
    private float mLastRy;
    private long mLastTimeStamp;
    private float mLastDuration;

    public void setInitState(float rx, float ry, long timeStamp, float accuracy) {
        mNewRx = mLastRx = rx;
        mNewRy = mLastRy = ry;
        mLastTimeStamp = timeStamp;
        mVariance = accuracy * accuracy;
        mLastDuration = 30.0f;
    }

    public void process(float rx, float ry, long newTimeStamp, int screenHeight){
        if (ry < 0 || ry >= screenHeight){
            mVariance = -1;
            mNewRx = rx;
            mNewRy = ry;
            return;
        }

        if (mVariance < 0) {
            setInitState(rx, ry, newTimeStamp, MIN_ACCURACY);
        } else {
            float distance = (float) Math.sqrt(Math.pow(rx - mLastRx, 2) + Math.pow(ry - mLastRy, 2));
            float duration = newTimeStamp - mLastTimeStamp; //持续时间
            float newSpeed = distance / duration; //当前速度
            Log.d("ImiSdk", "[Dev]LINE_57: duration = " + duration);
            // With zero duration, newSpeed is infinite or NaN, so the prediction step is skipped.
            if (duration > 0.0){
                mVariance += 2 * duration * newSpeed * newSpeed / (duration + mLastDuration); //预测协方差
            }
            // Example: variance 10 gives k = 10 / 19, about 0.53, and the variance then drops to
            // about 4.7.
            float k = mVariance / (mVariance + MIN_ACCURACY * MIN_ACCURACY); //kalman 增益
            mNewRx += k * (rx - mNewRx);
            mNewRy += k * (ry - mNewRy);
            mVariance *= (1.0f - k); //新的协方差

            float alpha = 0.0f;
            if (distance < DISTANCE_MIN) {
                alpha = 0.0f;
            } else if (distance > DISTANCE_MAX) {
                alpha = 1.0f;
            } else {
                // Sigmoid centred at (750 - 64) / 2 = 343 with scale 11, so a jump of 343 gives
                // alpha 0.5.
                alpha = (float) (1.0f / (1.0f + Math.exp(-(distance - (DISTANCE_MAX - DISTANCE_MIN) / 2.0f) / 11.0f)));
            }
            mNewRx = alpha * rx + (1 - alpha) * mNewRx;
            mNewRy = alpha * ry + (1 - alpha) * mNewRy;

            mLastRx = rx;
            mLastRy = ry;
            mLastTimeStamp = newTimeStamp;
            mLastDuration = duration;
        }
    }

    public float getNewRx() {
        return mNewRx;
    }

    public float getNewRy() {
        return mNewRy;
    }
}
