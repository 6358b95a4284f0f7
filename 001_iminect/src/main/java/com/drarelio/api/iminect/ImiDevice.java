package com.drarelio.api.iminect;
import android.content.Context;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

public class ImiDevice {
	private Context m_context = null;

	private ImiUsbPermissionHelper m_UsbHelper = null;
	private ImiUsbPermissionHelper.ImiDeviceWrapper m_Dw = null;

	private OpenDeviceListener m_openlistener = null;

	private long m_deviceHandle = -1;
	private long m_cameraHandle = -1;
	private ImiDeviceAttribute m_DeviceAttribute = null;

	private boolean bSupportUVC = false;
	private boolean bSupportColorStream = true;
	private boolean b_DeviceOpened = false;
	private boolean b_CameraOpened = false;
	private boolean b_DeviceOpenning = false;
	/**
	 * Volatile, so a write is seen by other threads without locking. The other state flags in this
	 * class have no such guarantee.
	 */
	private volatile boolean b_DeviceClosing = false;

	private boolean b_DevicePermissionGranted = false;
	private boolean b_CameraPermissionGranted = false;
	private boolean b_StreamStarting = false;
	private boolean b_StreamStopping = false;
	private boolean b_EnableFramesSync = true;
	private boolean b_SyncFramesOn = false;
	private boolean b_SyncFramesExecuting = false;

	private int m_CameraAEMode = 0;
	private int tmp_CameraErrorCode = -1;
	private int tmp_DeviceErrorCode = -1;

	private ImiStatus m_Status = null;

	private boolean b_Instance = false;

	private static ImiDevice m_Device = null;

	public static interface OpenDeviceListener {
		void onOpenDeviceSuccess();

		void onOpenDeviceFailed(String reason);
	}
	
	public static interface DeviceStateListener {
		void onDeviceStateChanged(final String info, final ImiDeviceState state);
	}

	private DeviceStateListener m_deviceStateListener = null;

	private static ImiDriverInfo m_driverInfo = null;
	
	private ImiUsbPermissionHelper.ImiDeviceWrapper m_CurDeviceWrapper = null;

	private CountDownLatch m_openDeviceLatch = null;
	private CountDownLatch m_startStreamLatch = null;
	private CountDownLatch m_stopStreamLatch = null;

	private HashMap<ImiStreamType, ImiFrameType> SFM = null;
	private HashMap<ImiFrameType, ImiStreamType> FSM = null;
	private HashMap<ImiStreamType, String> streamNames = null;
	private HashMap<ImiStreamType, ImiStream> m_Streams = null;

	private static final long timediffmax = 60000L;
	private static final long timediffmin = 20000L;
	private static final long depthcolortimediffmax = 20000L;
	private static final long depthcolortimediffmin = -10000L;
	private static final long ircolortimediff = 20000L;

	private Timer m_timer = null;

	private boolean bGroupFrame = false;
	private Queue<ImiFrame> colorFrameQueue = new LinkedList<ImiFrame>();
	private Queue<ImiGroupFrames> groupFramesQueueback = new LinkedList<ImiGroupFrames>();
	private Queue<ByteBuffer> colorDataQueueFree = new LinkedList<ByteBuffer>();
	private Queue<ByteBuffer> depthirDataQueueFree = new LinkedList<ByteBuffer>();
	private ImiGroupFrames groupFrames = new ImiGroupFrames();
	private byte[] depthirBuffer;
	private Queue<ImiGroupFrames> groupFramesQueueFront = new LinkedList<ImiGroupFrames>();
	private ImiMultiFrames m_multiFrames = new ImiMultiFrames();

	/**
	 * MAX_STREAM_FLAGS is the OR of all eight bits: 0x01|0x02|...|0x80 = 0xFF = 255. With
	 * MIN_STREAM_FLAGS = 0, every combination of known types falls in 0..255.
	 */
	private final int MIN_STREAM_FLAGS = 0;
	// union of all stream type flags
	private final int MAX_STREAM_FLAGS = ImiStreamType.DEPTH.toNative() | ImiStreamType.COLOR.toNative()
			| ImiStreamType.IR.toNative() | ImiStreamType.DEPTH_SKELETON.toNative()
			| ImiStreamType.USER_INDEX_SKELETON.toNative() | ImiStreamType.SKELETON.toNative()
			| ImiStreamType.DEPTH_IR.toNative() | ImiStreamType.FLOOD_IR.toNative();

	/**
	 * Thirteen entries, each about half the one before it (5000, 2500, 1250 ... 2, 1). The order
	 * runs from largest to smallest.
	 */
	private int[] EXP_TIMES = {5000, 2500, 1250, 625, 312, 156, 78, 39, 20, 10, 5, 2, 1};

	private long tmpDeviceTime = 0L;
	private long tmpCameraTime = 0L;

	public enum ImiGroupFrameType {
		NONE, DEPTH_COLOR, IR_COLOR, COLOR, IR, DEPTH
	}

	/**
	 * Each value is a distinct single bit (0x01 to 0x80), so types can be ORed into one int mask
	 * and tested with AND. A new type must take an unused bit, and it must also be added to
	 * MAX_STREAM_FLAGS.
	 */
	public enum ImiStreamType {
		COLOR(0x01), DEPTH(0x02), IR(0x04), DEPTH_SKELETON(0x08), USER_INDEX_SKELETON(
				0x10), SKELETON(0x20), DEPTH_IR(0x40), FLOOD_IR(0x80);

		private final int mValue;

		public int toNative() {
			return mValue;
		}

		/**
		 * Matches only an exact single-flag value. A combined mask such as 0x03 (COLOR|DEPTH), or
		 * 0, throws NoSuchElementException, so split a mask into bits before calling this.
		 */
		public static ImiStreamType fromNative(int value) {
			for (ImiStreamType mt : ImiStreamType.values()) {
				if (mt.mValue == value) {
					return mt;
				}
			}
			throw new NoSuchElementException();
		}

		private ImiStreamType(int value) {
			mValue = value;
		}
	}
	
    public static class ImiIRRect
    {
        public int x;
        public int y;
        public int width;
        public int height;

    }

	public static class ImiStatus {
		public static final int IMI_STATUS_NO_ERROR = 0;
		public static final int IMI_STATUS_open_context_is_null = 1;
		public static final int IMI_STATUS_open_streamFlags_invalid = 2;
		public static final int IMI_STATUS_open_listener_is_null = 3;
		public static final int IMI_STATUS_open_is_opening = 4;
		public static final int IMI_STATUS_open_no_device_found = 5;
		public static final int IMI_STATUS_open_not_support_streams = 6;
		public static final int IMI_STATUS_open_not_support_Color = 7;
		public static final int IMI_STATUS_open_not_support_Color_IR_together = 8;
		public static final int IMI_STATUS_open_not_support_Depth_IR_together = 9;
		public static final int IMI_STATUS_open_not_support_Depth_5_together = 10;
		public static final int IMI_STATUS_open_was_opened = 11;
		public static final int IMI_STATUS_open_Device_already_PermissionGranted = 12;
		public static final int IMI_STATUS_open_Camera_already_PermissionGranted = 13;
		public static final int IMI_STATUS_open_Device_PermissionDenied = 14;
		public static final int IMI_STATUS_open_Camera_PermissionDenied = 15;
		public static final int IMI_STATUS_open_Device_openFailed = 16;
		public static final int IMI_STATUS_open_Camera_openFailed = 17;
		public static final int IMI_STATUS_open_ImiDevice_was_destroyed = 18;
		public static final int IMI_STATUS_open_start_UVC_Stream_Failed = 19;
		public static final int IMI_STATUS_open_start_Color_Stream_Failed = 20;
		public static final int IMI_STATUS_open_start_Depth_Stream_Failed = 21;
		public static final int IMI_STATUS_open_start_IR_Stream_Failed = 22;
		public static final int IMI_STATUS_open_start_Depth_IR_Stream_Failed = 23;
		public static final int IMI_STATUS_open_start_UserIndex_Stream_Failed = 24;
		public static final int IMI_STATUS_open_start_DepthSK_Stream_Failed = 25;
		public static final int IMI_STATUS_open_start_Skeleton_Stream_Failed = 26;
		public static final int IMI_STATUS_open_SyncFrames_Failed = 27;
		public static final int IMI_STATUS_open_setFrameMode_UVC_Failed = 28;
		public static final int IMI_STATUS_open_setFrameMode_Color_Failed = 29;
		public static final int IMI_STATUS_open_setFrameMode_Depth_Failed = 30;
		public static final int IMI_STATUS_open_setFrameMode_IR_Failed = 31;
		public static final int IMI_STATUS_open_setFrameMode_Depth_IR_Failed = 32;
		public static final int IMI_STATUS_open_setFrameMode_UserIndex_Failed = 33;
		public static final int IMI_STATUS_open_setFrameMode_DepthSK_Failed = 34;
		public static final int IMI_STATUS_open_setFrameMode_Skeleton_Failed = 35;
		public static final int IMI_STATUS_open_start_FLOOD_IR_Stream_Failed = 36;
		public static final int IMI_STATUS_open_setFrameMode_FLOOD_IR_Failed = 37;
		
		

		/**
		 * startStream codes begin at 44, so 38 to 43 are unassigned. Keep new open codes below 44
		 * and new startStream codes above 70 so the two groups stay apart.
		 */
		public static final int IMI_STATUS_startStream_device_not_opened = 44;
		public static final int IMI_STATUS_startStream_streamFlags_invalid = 45;
		public static final int IMI_STATUS_startStream_not_support_streams = 46;
		public static final int IMI_STATUS_startStream_not_support_Color_IR_together = 47;
		public static final int IMI_STATUS_startStream_not_support_Depth_IR_together = 48;
		public static final int IMI_STATUS_startStream_not_support_Depth_5_together = 49;
		public static final int IMI_STATUS_startStream_UVC_Failed = 50;
		public static final int IMI_STATUS_startStream_Color_Failed = 51;
		public static final int IMI_STATUS_startStream_Depth_Failed = 52;
		public static final int IMI_STATUS_startStream_IR_Failed = 53;
		public static final int IMI_STATUS_startStream_Depth_IR_Failed = 54;
		public static final int IMI_STATUS_startStream_UserIndex_Failed = 55;
		public static final int IMI_STATUS_startStream_DepthSK_Failed = 56;
		public static final int IMI_STATUS_startStream_Skeleton_Failed = 57;
		public static final int IMI_STATUS_startStream_SyncFrames_Failed = 58;
		public static final int IMI_STATUS_startStream_setFrameMode_UVC_Failed = 59;
		public static final int IMI_STATUS_startStream_setFrameMode_Color_Failed = 60;
		public static final int IMI_STATUS_startStream_setFrameMode_Depth_Failed = 61;
		public static final int IMI_STATUS_startStream_setFrameMode_IR_Failed = 62;
		public static final int IMI_STATUS_startStream_setFrameMode_Depth_IR_Failed = 63;
		public static final int IMI_STATUS_startStream_setFrameMode_UserIndex_Failed = 64;
		public static final int IMI_STATUS_startStream_setFrameMode_DepthSK_Failed = 65;
		public static final int IMI_STATUS_startStream_setFrameMode_Skeleton_Failed = 66;
		public static final int IMI_STATUS_startStream_setFrameMode_mode_invalid = 67;
		public static final int IMI_STATUS_startStream_setFrameMode_stream_is_running = 68;
		public static final int IMI_STATUS_startStream_FLOOD_IR_Failed = 69;
		public static final int IMI_STATUS_startStream_setFrameMode_FLOOD_IR_Failed = 70;
		
    	

		private int status = IMI_STATUS_NO_ERROR;
		private String statusInfo = "no error";
		private int errCode = 0;

		/**
		 * Shared by every ImiStatus instance. Messages for new status codes must be added in the
		 * constructor, or getStatusInfo returns null for them.
		 */
		private static HashMap<Integer, String> statusMap = new HashMap<Integer, String>();

		/**
		 * Each constructor call fills the shared static statusMap again. Repeated puts overwrite
		 * the same keys with the same text, so constructing several instances is harmless. The map
		 * is not filled by class loading alone.
		 */
		public ImiStatus() {
			statusMap.put(IMI_STATUS_NO_ERROR, "no error");
			statusMap.put(IMI_STATUS_open_context_is_null,
					"[open] parameter context is null");
			statusMap.put(IMI_STATUS_open_streamFlags_invalid,
					"[open] parameter streamFlags invalid");
			statusMap.put(IMI_STATUS_open_listener_is_null,
					"[open] parameter listener is null");
			statusMap.put(IMI_STATUS_open_is_opening,
					"[open] Device is opening");
			statusMap.put(IMI_STATUS_open_no_device_found,
					"[open] no device found");
			statusMap.put(IMI_STATUS_open_not_support_streams,
					"[open] not support streams");
			statusMap.put(IMI_STATUS_open_not_support_Color,
					"[open] not support Color");
			statusMap.put(IMI_STATUS_open_not_support_Color_IR_together,
					"[open] not support Color+IR together");
			statusMap.put(IMI_STATUS_open_not_support_Depth_IR_together,
					"[open] not support Depth+IR together");
			statusMap
					.put(IMI_STATUS_open_not_support_Depth_5_together,
							"[open] not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
			statusMap
					.put(IMI_STATUS_open_was_opened, "[open] Device was opened");
			statusMap
					.put(IMI_STATUS_open_Device_already_PermissionGranted,
							"[open] Device already PermissionGranted");
			statusMap
					.put(IMI_STATUS_open_Camera_already_PermissionGranted,
							"[open] Camera already PermissionGranted");
			statusMap.put(IMI_STATUS_open_Device_PermissionDenied,
					"[open] Device PermissionDenied");
			statusMap.put(IMI_STATUS_open_Camera_PermissionDenied,
					"[open] Camera PermissionDenied");
			statusMap.put(IMI_STATUS_open_Device_openFailed,
					"[open] Device openFailed");
			statusMap.put(IMI_STATUS_open_Camera_openFailed,
					"[open] Camera openFailed");
			statusMap.put(IMI_STATUS_open_ImiDevice_was_destroyed,
					"[open] ImiDevice was destroyed");
			statusMap.put(IMI_STATUS_open_start_UVC_Stream_Failed,
					"[open] start UVC Stream Failed");
			statusMap.put(IMI_STATUS_open_start_Color_Stream_Failed,
					"[open] start Color Stream Failed");
			statusMap.put(IMI_STATUS_open_start_Depth_Stream_Failed,
					"[open] start Depth Stream Failed");
			statusMap.put(IMI_STATUS_open_start_IR_Stream_Failed,
					"[open] start IR Stream Failed");
			statusMap.put(IMI_STATUS_open_start_Depth_IR_Stream_Failed,
					"[open] start Depth_IR Stream Failed");
			statusMap.put(IMI_STATUS_open_start_UserIndex_Stream_Failed,
					"[open] start UserIndex Stream Failed");
			statusMap.put(IMI_STATUS_open_start_DepthSK_Stream_Failed,
					"[open] start DepthSK Stream Failed");
			statusMap.put(IMI_STATUS_open_start_Skeleton_Stream_Failed,
					"[open] start Skeleton Stream Failed");
			statusMap.put(IMI_STATUS_open_SyncFrames_Failed,
					"[open] SyncFrames Failed");
			statusMap.put(IMI_STATUS_open_setFrameMode_UVC_Failed,
					"[open] setFrameMode UVC Failed");
			statusMap.put(IMI_STATUS_open_setFrameMode_Color_Failed,
					"[open] setFrameMode Color Failed");
			statusMap.put(IMI_STATUS_open_setFrameMode_Depth_Failed,
					"[open] setFrameMode Depth Failed");
			statusMap.put(IMI_STATUS_open_setFrameMode_IR_Failed,
					"[open] setFrameMode IR Failed");
			statusMap.put(IMI_STATUS_open_setFrameMode_Depth_IR_Failed,
					"[open] setFrameMode Depth_IR Failed");
			statusMap.put(IMI_STATUS_open_setFrameMode_UserIndex_Failed,
					"[open] setFrameMode UserIndex Failed");
			statusMap.put(IMI_STATUS_open_setFrameMode_DepthSK_Failed,
					"[open] setFrameMode DepthSK Failed");
			statusMap.put(IMI_STATUS_open_setFrameMode_Skeleton_Failed,
					"[open] setFrameMode Skeleton Failed");
	

			statusMap.put(IMI_STATUS_startStream_device_not_opened,
					"[startStream] device not opened");
			statusMap.put(IMI_STATUS_startStream_streamFlags_invalid,
					"[startStream] streamFlags invalid");
			statusMap.put(IMI_STATUS_startStream_not_support_streams,
					"[startStream] not support streams");
			statusMap.put(IMI_STATUS_startStream_not_support_Color_IR_together,
					"[startStream] not support Color+IR together");
			statusMap.put(IMI_STATUS_startStream_not_support_Depth_IR_together,
					"[startStream] not support Depth+IR together");
			statusMap
					.put(IMI_STATUS_startStream_not_support_Depth_5_together,
							"[startStream] not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
			statusMap.put(IMI_STATUS_startStream_UVC_Failed,
					"[startStream] start UVC Failed");
			statusMap.put(IMI_STATUS_startStream_Color_Failed,
					"[startStream] start Color Failed");
			statusMap.put(IMI_STATUS_startStream_Depth_Failed,
					"[startStream] start Depth Failed");
			statusMap.put(IMI_STATUS_startStream_IR_Failed,
					"[startStream] start IR Failed");
			statusMap.put(IMI_STATUS_startStream_Depth_IR_Failed,
					"[startStream] start Depth_IR Failed");
			statusMap.put(IMI_STATUS_startStream_UserIndex_Failed,
					"[startStream] start UserIndex Failed");
			statusMap.put(IMI_STATUS_startStream_DepthSK_Failed,
					"[startStream] start DepthSK Failed");
			statusMap.put(IMI_STATUS_startStream_Skeleton_Failed,
					"[startStream] start Skeleton Failed");
			statusMap.put(IMI_STATUS_startStream_SyncFrames_Failed,
					"[startStream] SyncFrames Failed");
			statusMap.put(IMI_STATUS_startStream_setFrameMode_UVC_Failed,
					"[startStream] setFrameMode UVC Failed");
			statusMap.put(IMI_STATUS_startStream_setFrameMode_Color_Failed,
					"[startStream] setFrameMode Color Failed");
			statusMap.put(IMI_STATUS_startStream_setFrameMode_Depth_Failed,
					"[startStream] setFrameMode Depth Failed");
			statusMap.put(IMI_STATUS_startStream_setFrameMode_IR_Failed,
					"[startStream] setFrameMode IR Failed");
			statusMap.put(IMI_STATUS_startStream_setFrameMode_Depth_IR_Failed,
					"[startStream] setFrameMode Depth_IR Failed");
			statusMap
					.put(IMI_STATUS_startStream_setFrameMode_UserIndex_Failed,
							"[startStream] setFrameMode UserIndex Failed");
			statusMap.put(IMI_STATUS_startStream_setFrameMode_DepthSK_Failed,
					"[startStream] setFrameMode DepthSK Failed");
			statusMap.put(IMI_STATUS_startStream_setFrameMode_Skeleton_Failed,
					"[startStream] setFrameMode Skeleton Failed");
			statusMap
					.put(IMI_STATUS_startStream_setFrameMode_mode_invalid,
							"[startStream] setFrameMode mode invalid");
			statusMap
					.put(IMI_STATUS_startStream_setFrameMode_stream_is_running,
							"[startStream] setFrameMode stream is running, please stop first");
		}

		/**
		 * Stores the pair as given, with no range check. A code outside the map is accepted here
		 * and only shows up as a null message in getStatusInfo.
		 */
		public void setStatus(int status, int errCode) {
			this.status = status;
			this.errCode = errCode;
		}

		public int getStatus() {
			return status;
		}

		/**
		 * Looks the message up in the static map and caches it in statusInfo. Any status with no
		 * entry in the map gives null, including codes that are declared above but never put. The
		 * map is also empty until at least one ImiStatus has been constructed.
		 */
		public String getStatusInfo() {
			statusInfo = statusMap.get(status);
			return statusInfo;
		}

		public int getErrCode() {
			return errCode;
		}
	}

	public static class ImiMultiFrames {
		public ImiFrame depthFrame = null;
		public ImiFrame irFrame = null;
		public ImiFrame colorFrame = null;
	}

	/**
	 * frameType starts as NONE until a grouping is assigned. Either frame reference may be null.
	 */
	public static class ImiGroupFrames {
		public ImiFrame depthIrFrame = null;
		public ImiFrame colorFrame = null;

		public ImiGroupFrameType frameType = ImiGroupFrameType.NONE;
	}

	/**
	 * Holds one frame's metadata plus its pixel data. Rotation, bit depth and picture type are
	 * kept as native ints and converted to enums on every getter call.
	 */
	public static class ImiFrame {
		private int type;
		private int frameNum;
		private int mPixelFormat;
		private int fps;
		private int width;
		private int height;
		private int size;
		private long timeStamp;
		private ByteBuffer mData;
		private ImiSkeletonData[] skeletonDatas;
		private int rotationAngle; // ImiRotationAngle
		private int bitPerPixel; // ImiBitPerPixelType
		private int pictureType; // ImiPictureType

		public int getType() {
			return type;
		}

		public int getmPixelFormat() {
			return mPixelFormat;
		}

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

		/**
		 * Replaces the buffer reference only. Width, height and size are not updated to match the
		 * new buffer.
		 */
		public void setData(ByteBuffer buffer) {
			mData = buffer;
		}

		public ImiSkeletonData[] getSkeletonData() {
			return skeletonDatas;
		}

		public int getSize() {
			return size;
		}

		public ImiRotationAngle getRotationAngle() {
			return ImiRotationAngle.fromNative(rotationAngle);
		}

		public ImiPictureType getPictureType() {
			return ImiPictureType.fromNative(pictureType);
		}

		public ImiBitPerPixelType getBitPerPixelType() {
			return ImiBitPerPixelType.fromNative(bitPerPixel);
		}

		/**
		 * Argument order is type, pixel format, frameNum, which differs from the field declaration
		 * order. Callers must pass pixel format second. The buffer and the skeleton array are
		 * stored by reference, not copied.
		 */
		public ImiFrame(int type, int mPixelFormat, int frameNum, int fps,
				int width, int height, int size, long timeStamp,
				ByteBuffer mData, ImiSkeletonData[] skeletonDatas,
				int rotationAngle, int bitPerPixel, int pictureType) {
			this.type = type;
			this.mPixelFormat = mPixelFormat;
			this.frameNum = frameNum;
			this.fps = fps;
			this.width = width;
			this.height = height;
			this.size = size;
			this.timeStamp = timeStamp;
			this.mData = mData;
			this.skeletonDatas = skeletonDatas;
			this.rotationAngle = rotationAngle;
			this.bitPerPixel = bitPerPixel;
			this.pictureType = pictureType;
		}
	}
	

	/**
	 * Per-stream state kept by the device. A streamHandle of -1 means no handle, and reset()
	 * restores that value.
	 */
	private class ImiStream {
		private long streamHandle = -1;
		private ImiStreamType streamType;
		private ImiFrameMode frameMode = null;
		private ArrayList<ImiFrameMode> supFrameModes = null;
		private boolean b_StreamOpened = false;
		private boolean b_StreamMirror = true;
		private boolean b_GetFirstFrame = false;
		private int tmp_ErrorCode = 0;
		public ByteBuffer m_multiBuffer = null;

		/**
		 * The multi buffer is allocated once per stream and sized for the default 640x480 mode.
		 * COLOR takes 640*480*3 = 921600 bytes, matching 3-byte RGB24 pixels. Every other type
		 * takes 640*480*2 = 614400 bytes, matching the 16-bit formats.
		 */
		public ImiStream(ImiStreamType streamType) {
			this.streamType = streamType;
			resetFrameMode();
			if (streamType == ImiStreamType.COLOR) {
				m_multiBuffer = ByteBuffer.allocateDirect(640 * 480 * 3);
			}
			else {
				m_multiBuffer = ByteBuffer.allocateDirect(640 * 480 * 2);
			}
		}

		/**
		 * Returns the stream to its just-constructed state: handle -1, default frame mode, mirror
		 * on, no first frame, no error. It keeps streamType and m_multiBuffer, so the direct
		 * buffer is reused rather than allocated again.
		 */
		public void reset() {
			streamHandle = -1;
			resetFrameMode();
			supFrameModes = null;
			b_StreamMirror = true;
			b_StreamOpened = false;
			b_GetFirstFrame = false;
			tmp_ErrorCode = 0;
		}
		
		/**
		 * Every ImiStreamType has a branch here. A new type without a branch would keep whatever
		 * frameMode it had before, which is null on a fresh stream.
		 */
		private void resetFrameMode() {
			if (streamType == ImiStreamType.COLOR) {
				frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_RGB24,
						640, 480, 30);
			} 
			else if (streamType == ImiStreamType.DEPTH){
				frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT,
						640, 480, 30);
			} 
			else if (streamType == ImiStreamType.IR){
				frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_IR_16BIT,
						640, 480, 30);
			}
			else if (streamType == ImiStreamType.DEPTH_SKELETON){
				frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT,
						640, 480, 30);
			}
			else if (streamType == ImiStreamType.USER_INDEX_SKELETON){
				frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT,
						640, 480, 30);
			}
			else if (streamType == ImiStreamType.SKELETON){
				frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT,
						640, 480, 30);
			}
			else if (streamType == ImiStreamType.DEPTH_IR){
				frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_IR_16BIT,
						640, 480, 30);
			}
			else if (streamType == ImiStreamType.FLOOD_IR){
				frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_IR_16BIT,
						480, 640, 30);
			}
		}
	}
}
