/*
 * Defines integer codes for opening and closing a camera, device or stream, and maps a code back
 * to the name of its constant.
 */
package com.drarelio.api.iminect;

public class ImiDeviceActions {
	public static final int OPEN_CAMERA = 1;
	public static final int OPEN_IMIDEVICE = 2;
	public static final int CLOSE_CAMERA = 3;
	public static final int CLOSE_IMIDEVICE = 4;
	/**
	 * Stream codes start at 11, which leaves a gap after the device codes 1 to 4.
	 */
	public static final int OPEN_STREAM = 11;
	public static final int OPEN_CAMERA_STREAM = 12;
	public static final int CLOSE_STREAM = 13;
	public static final int CLOSE_CAMERA_STREAM = 14;
	public static String stringify(int device_action) {
		switch (device_action) {
		case OPEN_CAMERA:
			return "OPEN_CAMERA";
		case OPEN_IMIDEVICE:
			return "OPEN_IMIDEVICE";
		case CLOSE_CAMERA:
			return "CLOSE_CAMERA";
		case CLOSE_IMIDEVICE:
			return "CLOSE_IMIDEVICE";
		case OPEN_STREAM:
			return "OPEN_STREAM";
		case OPEN_CAMERA_STREAM:
			return "OPEN_CAMERA_STREAM";
		case CLOSE_STREAM:
			return "CLOSE_STREAM";
		case CLOSE_CAMERA_STREAM:
			return "CLOSE_CAMERA_STREAM";
		default:
			// A code outside the eight constants still gives text, so 7 yields "UNKNOWN(7)" and
			// the method never returns null.
			return "UNKNOWN(" + device_action + ")";
		}
	}

	/**
	 * The constructor throws, so the class holds only statics and cannot be instantiated, not even
	 * through reflection.
	 */
	private ImiDeviceActions() {
		throw new AssertionError();
	}
}
