/*
 * Describes one camera stream mode as a pixel format, width, height and frame rate, set through
 * the four-argument constructor and read back by the getters.
 */
package com.drarelio.api.iminect;

public class ImiCameraFrameMode {
	public ImiCameraPixelFormat getPixelFormat() {
		return mPixelFormat;
	}
	
	public int getWidth() {
		return mResolutionX;
	}
	
	public int getHeight() {
		return mResolutionY;
	}
	
	public int getFps() {
		return mFps;
	}
	
	private ImiCameraPixelFormat mPixelFormat;
	private int mResolutionX;
	private int mResolutionY;
	private int mFps;
	
	/**
	 * Leaves the format null and the sizes and rate at zero.
	 */
	public ImiCameraFrameMode() {
		
	}
	
	public ImiCameraFrameMode(ImiCameraPixelFormat format,int resolutionX,int resolutionY,int fps) {
		mPixelFormat = format;
		mResolutionX = resolutionX;
		mResolutionY = resolutionY;
		mFps = fps;
	}
}
