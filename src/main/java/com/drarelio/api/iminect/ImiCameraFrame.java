/*
 * Read-only holder for one camera frame: its number, timestamp, rate, size, pixel data, format
 * codes and a handle. There are no setters and the one constructor is private, so other Java
 * classes can neither create nor alter it.
 */
package com.drarelio.api.iminect;

import java.nio.ByteBuffer;

public class ImiCameraFrame {
	private int mFrameNum;
	private long mTimeStamp;
	private int mFps;
	private int mWidth;
	private int mHeight;
	private ByteBuffer mData;
	private int mSize;
	private int mPixelFormat;
	private int rotationAngle;
	private int bitPerPixel;
	private int pictureMode;
	private long mFrameHandle;
	
	public int getFrameNum() {
		return mFrameNum;
	}
	
	public long getTimeStamp() {
		return mTimeStamp;
	}
	
	public int getFps() {
		return mFps;
	}
	
	public int getWidth() {
		return mWidth;
	}
	
	public int getHeight() {
		return mHeight;
	}
	
	/**
	 * Returns the stored buffer itself, so a relative read by one caller moves the position that
	 * every other reader of this frame sees.
	 */
	public ByteBuffer getData() {
		return mData;
	}
	
	public int getSize() {
		return mSize;
	}
	
	public int getRotationAngle() {
		return rotationAngle;
	}

	public int getBitPerPixel() {
		return bitPerPixel;
	}

	public int getPictureMode() {
		return pictureMode;
	}
	
	public int getPixelFormat() {
		return mPixelFormat;
	}

	/**
	 * The int handle is widened to long when stored.
	 */
	private ImiCameraFrame(int handle){
		mFrameHandle = handle;
	}
	
	public long getFrameHandle(){
		return mFrameHandle;
	}
}
