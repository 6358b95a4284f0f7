/*
 * Read-only holder for one image frame with its type code, number, timestamp, rate, size, pixel
 * data and skeleton data. The constructor is private and there are no setters, so other Java
 * classes can only read it.
 */
package com.drarelio.api.iminect;

import java.nio.ByteBuffer;

public class ImiImageFrame {
	private int type;
	private int frameNum;
	private long timeStamp;
	private int fps;
	private int width;
	private int height;
	private ByteBuffer mData;
	private int size;
	private int rotationAngle;
	private int bitPerPixel;
	private long mFrameHandle;
	private ImiSkeletonData[] skeletonDatas;

	public int getType() { return type; }
	public int getFrameNum() {
		return frameNum;
	}
	public long getTimeStamp() {
		return timeStamp;
	}
	public int getFps() {
		return fps;
	}

	public int getWidth() {
		return width;
	}

	public int getHeight() {
		return height;
	}

	public ByteBuffer getData() {
		return mData;
	}

	public int getSize() {
		return size;
	}

	public int getRotationAngle() {
		return rotationAngle;
	}

	public int getBitPerPixel() {
		return bitPerPixel;
	}

	private ImiImageFrame(int handle) {
		mFrameHandle = handle;
	}

	public long getFrameHandle() {
		return mFrameHandle;
	}

	/**
	 * Returns the stored array itself, not a copy, so changes to its elements are seen through
	 * this frame; it is null until assigned.
	 */
	public ImiSkeletonData[] getSkeletonData(){
		return  this.skeletonDatas;
	}
}
