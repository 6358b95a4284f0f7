/*
 * Tracks the right hand of one skeleton and detects waves from skeleton frames passed in through
 * setSkeletonDatas. convertWorldToScreen maps the hand into a 0–1 square sized by the
 * shoulder-to-hip distance. getRightHandCoordinate scales that point to pixels and smooths it with
 * the Kalman filter. isWave passes the unsmoothed point to judgeWaveAction, which keeps swing
 * state per skeleton in waves. The skeleton array must be set before any query, and isHasPlayer
 * latches whether the current skeleton is tracked.
 */
package com.drarelio.api.iminect;

import android.graphics.PointF;

/**
* @ClassName: ImiGestures
*
* 手势识别之挥手识别，所提供的方法主要有判断是否挥手，获取手掌坐标
*/
public class ImiGestures {
	/**
	 * Frame data indexed by skeleton id; setSkeletonDatas stores the caller's array reference and
	 * every query reads from it.
	 */
	private ImiSkeletonData[] mSkeletonDatas;
	/**
	 * Tracking ID last recorded for the current skeleton; 0 means none is recorded.
	 */
	private long mTrackedUserId = 0;
	private int mCurSkeletonId = 0;
	/**
	 * Value returned by isHasPlayer; it changes only when a tracked ID appears, changes or is
	 * lost.
	 */
	private boolean mPlayerStatus = false;
	private KalmanFilter mKalmanFilter;
	/**
	 * One swing-detection state per skeleton id, so isWave works only for ids 0 and 1.
	 */
	private Wave[] waves = new Wave[2];

	// 封装挥手判断的临时变量，确保双人皆可识别手势
	private class Wave {
		public float mLastRx = 0; // 上次跟踪手掌X坐标值
		public float mLastRy = 0; // 上次跟踪手掌Y坐标值
		public float mWaveTempX = 0; // 上次方向变化时手掌X坐标值
		public float mWaveTempY = 0; // 上次方向变化时手掌Y坐标值
		public long mCountL2R = 0; // 手掌从左向右跟踪次数
		public long mCountR2L = 0; // 手掌从右向左跟踪次数
		public long mLastTime = System.currentTimeMillis(); // 上次方向变化时间
		public int mState = 0;

		public Wave() {
			mLastRx = 0;
			mLastRy = 0;
			mWaveTempX = 0;
			mWaveTempY = 0;
			mCountL2R = 0;
			mCountR2L = 0;
			mLastTime = System.currentTimeMillis();
			mState = 0;
		}
	}

	public ImiGestures() {
		mKalmanFilter = new KalmanFilter();
		for (int i = 0; i < waves.length; i++) {
			waves[i] = new Wave();
		}
	}

	public void setSkeletonDatas(ImiSkeletonData[] data) {
		this.mSkeletonDatas = data;
	}

	public void setCurSkeletonId(int mCurSkeletonId) {
		this.mCurSkeletonId = mCurSkeletonId;

	}

	public int getCurSkeletonId() {
		return mCurSkeletonId;
	}

	/**
	 * @Title: isHasPlayer
	 * @Description: 由于挥手识别使用Skeleton数据，故需判定是否跟踪到人体
	 * 
	 * @return true检测到人体、false未检测到人体
	 */
	public boolean isHasPlayer() {
		// 如果人正常追踪状态，
		if (mSkeletonDatas[mCurSkeletonId].getTrackingState() == ImiSkeletonTrackingState.IMI_SKELETON_TRACKED.toNative()) {
			// 且之前没有记录trackID
			if (mTrackedUserId == 0) {
				mTrackedUserId = mSkeletonDatas[mCurSkeletonId].getTrackingID();
				mPlayerStatus = true;
				// 若之前有记录trackID
			} else {
				// 判断是否是同一个trackID，不同更新trackID并告知外部可以进行挥手识别了
				if (mTrackedUserId != mSkeletonDatas[mCurSkeletonId]
						.getTrackingID()) {
					mTrackedUserId = mSkeletonDatas[mCurSkeletonId]
							.getTrackingID();
					mPlayerStatus = true;
				}
			}
		} else {
			// 人异常丢失状态且 刷新trackID
			if (mTrackedUserId != 0
					|| mTrackedUserId != mSkeletonDatas[mCurSkeletonId]
							.getTrackingID()) {
				// Reached when tracking is lost; clearing the ID makes the next tracked frame
				// count as a new player and set the status true again.
				mTrackedUserId = 0;
				mPlayerStatus = false;
			}
		}
		// When the ID is tracked and unchanged, the status from earlier calls is returned
		// unchanged.
		return mPlayerStatus;
	}

	/**
	 * @Title: convertWorldToScreen
	 * @Description: 将世界坐标系中的右手位置按肩胯距离确定的交互区域归一化
	 * 
	 * @param id
	 * @return 返回手掌在0~1范围内的坐标Point，乘以窗口宽高即可得到屏幕坐标
	 */
	private PointF convertWorldToScreen(int id) {
		PointF point = new PointF();
		ImiVector4[] joints = mSkeletonDatas[id].getSkeletonPositions();
		int shoulderCenter = ImiSkeletonPositionIndex.IMI_SKELETON_POSITION_SHOULDER_CENTER
				.toNative();
		int hipCenter = ImiSkeletonPositionIndex
				.IMI_SKELETON_POSITION_HIP_CENTER.toNative();

		float centerShoulderX = joints[shoulderCenter].getX();
		float centerShoulderY = joints[shoulderCenter].getY();
		float centerHipX = joints[hipCenter].getX();
		float centerHipY = joints[hipCenter].getY();

		// Side of the square region: the shoulder-to-hip distance in the X–Y plane, ignoring Z.
		float distances = (float) Math.sqrt(((centerShoulderX - centerHipX) * (centerShoulderX - centerHipX))
				+ ((centerShoulderY - centerHipY) * (centerShoulderY - centerHipY))); // 计算得到肩到胯骨之间的距离，作为交互区域边长
		float regionWidth = distances;
		float regionHeight = distances;

		float offsetX = regionWidth * 0.3f;
		float offsetY = regionHeight * 0.3f;

		int handRight = ImiSkeletonPositionIndex.IMI_SKELETON_POSITION_HAND_RIGHT
				.toNative();

		float handPointX = joints[handRight].getX();
		float handPointY = joints[handRight].getY();

		// The left edge sits at hip X and the bottom 0.3 sides above hip Y; e.g. hip (0,0) and
		// shoulder (0,0.5) give side 0.5, X range 0–0.5 and Y range 0.15–0.65.
		float pointLeftDownX = centerHipX;
		float pointLeftDownY = centerHipY + offsetY;

		float pointRightUpX = centerHipX + regionWidth;
		float pointRightUpY = centerHipY + regionHeight + offsetY;

		if ((handPointX >= pointLeftDownX && handPointX <= pointRightUpX)
				&& (handPointY >= pointLeftDownY && handPointY <= pointRightUpY)) {

			// Y is flipped so that the top of the region maps to 0; in the example, hand
			// (0.25,0.4) maps to (0.5,0.5).
			point.x = (handPointX - pointLeftDownX) / regionWidth;
			point.y = (pointRightUpY - handPointY) / regionHeight;

		} else {
			// Outside the region, each axis is clamped to 0 or 1 on its own; a hand up-left of the
			// region gives (0,0) and one down-right gives (1,1).
			if ((handPointX < pointLeftDownX && handPointY > pointRightUpY))
			{

				point.x = 0;
				point.y = 0;
			}

			else if ((handPointX < pointLeftDownX && handPointY < pointLeftDownY)) {
				point.x = 0;
				point.y = 1;
			} else if ((handPointX > pointRightUpX && handPointY > pointRightUpY))
			{
				point.x = 1;
				point.y = 0;
			} else if ((handPointX > pointRightUpX && handPointY < pointLeftDownY)) {
				point.x = 1;
				point.y = 1;
			} else if ((handPointX >= pointLeftDownX && handPointX <= pointRightUpX)) {
				if (handPointY > pointRightUpY) {
					point.x = (handPointX - pointLeftDownX) / regionWidth;
					point.y = 0;
				} else if (handPointY < (pointLeftDownY)) {
					point.x = (handPointX - pointLeftDownX) / regionWidth;
					point.y = 1;

				}
			} else if ((handPointY >= pointLeftDownY && handPointY <= pointRightUpY)) {
				if (handPointX < (pointLeftDownX)) {
					point.x = 0;
					point.y = (pointRightUpY - handPointY) / regionHeight;

				} else if (handPointX > pointRightUpX) {
					point.x = 1;
					point.y = (pointRightUpY - handPointY) / regionHeight;

				}
			}
		}
		return point;
	}

	/**
	 * Returns the current skeleton's right hand scaled to a w-by-h frame and Kalman-filtered; the
	 * result is written back into the PointF from convertWorldToScreen.
	 */
	public PointF getRightHandCoordinate(int w, int h) {
		PointF point = convertWorldToScreen(mCurSkeletonId);
		mKalmanFilter.process(point.x * w, point.y * h,
				System.currentTimeMillis(), h);
		point.x = mKalmanFilter.getNewRx();
		point.y = mKalmanFilter.getNewRy();
		return point;
	}

	/**
	 * @Title: judgeWaveAction
	 * @Description: 判断手掌像素变化，用于判定挥手操作
	 * 
	 * @param point
	 *            当前待判手掌跟踪点
	 * 
	 * @return true 判定为一次挥手、false未进行挥手
	 */
	private boolean judgeWaveAction(PointF point, int id) {
		boolean isWave = false;

		// A frame with no X change counts as leftward. A counter of exactly 1 afterwards means the
		// hand just reversed, which makes the previous frame a turning point.
		if (waves[id].mLastRx < point.x) {
			waves[id].mCountL2R++;
			waves[id].mCountR2L = 0;
		} else {
			waves[id].mCountR2L++;
			waves[id].mCountL2R = 0;
		}

		if ((waves[id].mCountL2R == 0 && waves[id].mCountR2L == 1)
				|| (waves[id].mCountL2R == 1 && waves[id].mCountR2L == 0)) {

			// diffx and diffY measure the swing from the prior turning point to the previous
			// frame, and timespan gives its length in ms; a zero timespan gives an infinite or NaN
			// speed, which fails the range test.
			long curTime = System.currentTimeMillis();
			long timespan = (curTime - waves[id].mLastTime);
			float diffx = Math.abs(waves[id].mLastRx - waves[id].mWaveTempX);
			float diffY = Math.abs(waves[id].mLastRy - waves[id].mWaveTempY);

			float waveSpeedX = Math.abs(diffx) / timespan;

			// A reversal to rightward ends a leftward swing. That swing completes a wave only if a
			// qualifying rightward swing set mState to 1 first, and mState is reset either way.
			if (waves[id].mCountL2R == 1 && waves[id].mCountR2L == 0
					&& waves[id].mState == 1) {
				// A swing qualifies if it spans 0.4–1.0 of the region width, moves at 0.001–0.005
				// per ms, and drifts vertically by more than 0 but less than 0.2. For example, 0.2
				// to 0.7 in 250 ms gives a speed of 0.002 and passes.
				if (diffx > 0.4f && diffx < 1.0f && waveSpeedX > 0.001f
						&& waveSpeedX < 0.005f && diffY > 0.0f && diffY < 0.20f) {

					isWave = true;
				}
				waves[id].mState = 0;
			}

			// A reversal to leftward ends a rightward swing; a qualifying swing arms mState.
			if (waves[id].mCountL2R == 0 && waves[id].mCountR2L == 1) {
				if (diffx > 0.4f && diffx < 1.0f && waveSpeedX > 0.001f
						&& waveSpeedX < 0.005f && diffY > 0.0f && diffY < 0.20f) {
					waves[id].mState += 1;
				} else {
					waves[id].mState = 0;
				}
			}

			// The previous frame becomes the turning point and start time for the next swing.
			waves[id].mWaveTempX = waves[id].mLastRx;
			waves[id].mWaveTempY = waves[id].mLastRy;

			waves[id].mLastTime = curTime;
		}

		// Stored on every frame so that the next call can compare direction.
		waves[id].mLastRx = point.x;
		waves[id].mLastRy = point.y;

		return isWave;
	}

	/**
	 * @Title: isWave
	 * @Description: 用于提供外部返回是否判定为一次挥手操作
	 * @return true 挥手、false未进行挥手
	 */
	public boolean isWave(int id) {

		// Untracked frames return false without changing the wave state, so the counters resume
		// from the last tracked point.
		if (mSkeletonDatas[id].getTrackingState() != ImiSkeletonTrackingState.IMI_SKELETON_TRACKED.toNative()) {
			return false;
		}

		// Uses the unsmoothed normalized point, not the Kalman output of getRightHandCoordinate.
		return judgeWaveAction(convertWorldToScreen(id), id);
	}
}
