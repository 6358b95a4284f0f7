package com.drarelio.api.iminect;

/**
 * A stream mode. The native side fills one in imiGetCurrentFrameMode and adds new ones to the list
 * in imiGetSupportFrameMode.
 */
public class ImiFrameMode {
	private ImiPixelFormat mFormat;
	private int mResolutionX;
	private int mResolutionY;
	private int mFramerate;

	public ImiFrameMode(ImiPixelFormat format, int resolutionX, int resolutionY, int framerate) {
		mFormat = format;
		mResolutionX = resolutionX;
		mResolutionY = resolutionY;
		mFramerate = framerate;
	}

	public ImiPixelFormat getFormat() {
		return mFormat;
	}

	public int getResolutionX() {
		return mResolutionX;
	}

	public int getResolutionY() {
		return mResolutionY;
	}

	public int getFramerate() {
		return mFramerate;
	}
}
