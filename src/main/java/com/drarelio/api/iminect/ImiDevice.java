package com.drarelio.api.iminect;
import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.os.Build;
import android.os.SystemClock;
import android.support.annotation.NonNull;
import android.text.TextUtils;
import android.util.Log;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.CharBuffer;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * 深度设备(Device)类
 *
 * Class type of iMiDevice handle and its operation.
 * Wraps a native device handle and, when UVC is supported, a separate camera handle. Both start at
 * -1 until opened. Device properties go through the device handle and UVC camera properties
 * through the camera handle.
 * Wraps a depth device handle and a colour camera handle. Colour streams are gated on
 * b_CameraOpened, and depth, IR and flood IR streams on b_DeviceOpened.
 */
public class ImiDevice {
	/**
	 * Set by setContext on each open and cleared by close(); the descriptor-file writer falls back
	 * to this context's files directory when ImiNect has no configure data path.
	 */
	private Context m_context = null;

	/**
	 * Created fresh in setContext on every open, and closed and destroyed by close(); it runs the
	 * USB permission requests and holds the device-state listener registrations, so
	 * addDeviceStateListener fails while it is null.
	 */
	private ImiUsbPermissionHelper m_UsbHelper = null;
	/**
	 * Given by the constructor: null for the singleton, which replaces it from checkDevice() on
	 * every open, and a fixed device/camera pair for an instance built by getDeviceList.
	 */
	private ImiUsbPermissionHelper.ImiDeviceWrapper m_Dw = null;

	/**
	 * Kept so worker tasks can report the result of an asynchronous USB open after open() has
	 * returned; OpenDeviceThread and AwaitThread call it.
	 */
	private OpenDeviceListener m_openlistener = null;

	/** handle of device */
	private long m_deviceHandle = -1;
	/**
	 * Camera-side handle passed to every native camera call; close() puts it back to -1 together
	 * with m_deviceHandle.
	 */
	private long m_cameraHandle = -1;
	/**
	 * Built by the open workers from the USB ids and the serial-number property, or taken from the
	 * native list on the file/net path; close() clears it, and the sync decisions call
	 * isPortraitDevice() on it when DEPTH_IR is involved.
	 */
	private ImiDeviceAttribute m_DeviceAttribute = null;

	/**
	 * Raised in open() when the wrapper carries a UVC device, and only close() lowers it; while
	 * true, COLOR goes through the camera handle instead of a device stream and the USB open uses
	 * the two-party latch.
	 */
	private boolean bSupportUVC = false;
	/**
	 * Cleared only for an IMI_A100S_PLUS without UVC and restored by close(); while false, colour
	 * mode, mirror and read calls for COLOR return early.
	 */
	private boolean bSupportColorStream = true;
	/**
	 * Set by the open workers once each native open succeeds and reset by close(); most public
	 * calls check them before touching a handle.
	 */
	private boolean b_DeviceOpened = false;
	private boolean b_CameraOpened = false;
	/**
	 * Set under the monitor in open() and cleared by whichever task reports the result; while set,
	 * open() and close() both refuse, and failure statuses come from the open_* family instead of
	 * startStream_*.
	 */
	private boolean b_DeviceOpenning = false;
	/**
	 * Volatile: close() sets it true under the monitor but clears it at its end outside the
	 * monitor, while open() reads it under the monitor.
	 */
	private volatile boolean b_DeviceClosing = false;

	/**
	 * Guard against a second grant callback for the same request; open() resets both before each
	 * USB open, and a repeated grant only records a status and returns.
	 */
	private boolean b_DevicePermissionGranted = false;
	private boolean b_CameraPermissionGranted = false;
	/**
	 * Keep a second mixed colour-plus-depth start or stop from running while one is waiting on its
	 * latch; they are read and written without the monitor.
	 */
	private boolean b_StreamStarting = false;
	private boolean b_StreamStopping = false;
	/**
	 * User switch set by setFramesSync; when false, syncFrames refuses to turn sync on but still
	 * lets an active sync be turned off.
	 */
	private boolean b_EnableFramesSync = true;
	/**
	 * Records the state the last syncFrames call asked for, so a repeated request for the same
	 * state returns 0 without a native call.
	 */
	private boolean b_SyncFramesOn = false;
	private boolean b_SyncFramesExecuting = false;

	/**
	 * Cached colour auto-exposure mode, 0 or 1, updated by a successful set or get of
	 * IMI_CAM_PROPERTY_COLOR_AE_MODE; 0 blocks exposure-time access and 1 blocks backlight
	 * compensation, and close() resets it to 0.
	 */
	private int m_CameraAEMode = 0;
	/**
	 * Results of the camera and device openers, read by AwaitThread after the latch; -1 means
	 * nothing reported yet, and a permission-denied handler writes 0 so the waiter sends no second
	 * failure callback.
	 */
	private int tmp_CameraErrorCode = -1;
	private int tmp_DeviceErrorCode = -1;

	/**
	 * Last recorded status, shared by every path and handed out as the same object by
	 * getRuntimeStatus; destroyImp sets it to null.
	 */
	private ImiStatus m_Status = null;//device status

	/**
	 * True only for the object made by getInstance; destroy() acts only on it, and
	 * openDeviceInTask abandons its open when it is false.
	 */
	private boolean b_Instance = false;

	/**
	 * Singleton for getInstance; the instances that getDeviceList returns are separate from it.
	 */
	private static ImiDevice m_Device = null;

	/**
	 * Receives the outcome of open(); it may be called on the caller's thread, inside a permission
	 * callback or on a pool thread.
	 */
	public static interface OpenDeviceListener {
		void onOpenDeviceSuccess();

		void onOpenDeviceFailed(String reason);
	}
	
	/**
	 * Registered with the USB helper; this class never calls it directly.
	 */
	public static interface DeviceStateListener {
		void onDeviceStateChanged(final String info, final ImiDeviceState state);
	}

	/**
	 * Remembered so setContext can register it with each new USB helper; close() forgets it, so it
	 * has to be added again after the next open.
	 */
	private DeviceStateListener m_deviceStateListener = null;

	/**
	 * Static, so every instance sees the value last set by getInstance or getDeviceList; a file or
	 * network driver type sends open() down the direct path with no USB permissions.
	 */
	private static ImiDriverInfo m_driverInfo = null;
	
	/**
	 * Wrapper of the device being opened, set by the USB open path and cleared by close(); it
	 * stays null on the file/net path, where startStream treats the device like an IMI_A200 for
	 * the depth/IR checks.
	 */
	private ImiUsbPermissionHelper.ImiDeviceWrapper m_CurDeviceWrapper = null;

	/**
	 * A fresh latch is made per operation: the open latch counts the device and camera openers,
	 * the start latch the mixed start task, the stop latch the two stop tasks; close() nulls all
	 * three.
	 */
	private CountDownLatch m_openDeviceLatch = null;
	private CountDownLatch m_startStreamLatch = null;
	private CountDownLatch m_stopStreamLatch = null;

	/**
	 * Stream type to native frame type, passed to the native stream and mode calls.
	 */
	private HashMap<ImiStreamType, ImiFrameType> SFM = null;//Stream to Frame map
	/**
	 * Reverse of SFM, used by readNextFrame to turn the native frame type back into the
	 * ImiStreamType bit stored in ImiFrame.type.
	 */
	private HashMap<ImiFrameType, ImiStreamType> FSM = null;//Frame to Stream map
	/**
	 * Names used in log lines and in the save messages.
	 */
	private HashMap<ImiStreamType, String> streamNames = null;// streams'name
	/** all streams of the device*/
	private HashMap<ImiStreamType, ImiStream> m_Streams = null;

	private static final long timediffmax = 60000L;
	private static final long timediffmin = 20000L;
	private static final long depthcolortimediffmax = 20000L;
	private static final long depthcolortimediffmin = -10000L;
	private static final long ircolortimediff = 20000L;

	/**
	 * A new Timer is made on each enable, since a cancelled java.util.Timer cannot schedule again.
	 */
	private Timer m_timer = null;

	/**
	 * True while the grouping timer runs; readNextGroupFrames returns null when false, and every
	 * stopStream that has streams to stop turns it off.
	 */
	private boolean bGroupFrame = false;
	/**
	 * Copies of recent colour frames waiting for a depth-IR partner; only the timer task and
	 * clearGroupBuffers touch it.
	 */
	private Queue<ImiFrame> colorFrameQueue = new LinkedList<ImiFrame>();
	/**
	 * Groups built by the timer task but not yet handed over; one moves to groupFramesQueueFront
	 * per colour frame the task reads.
	 */
	private Queue<ImiGroupFrames> groupFramesQueueback = new LinkedList<ImiGroupFrames>();
	//share memory for color
	private Queue<ByteBuffer> colorDataQueueFree = new LinkedList<ByteBuffer>();
	//share memory for depthir 
	private Queue<ByteBuffer> depthirDataQueueFree = new LinkedList<ByteBuffer>();
	/**
	 * The one object readNextGroupFrames returns; each call recycles its previous buffers and
	 * overwrites it, so a caller's result is valid only until the next call.
	 */
	private ImiGroupFrames groupFrames = new ImiGroupFrames();
	/**
	 * Scratch array the timer task uses to hold a whole depth-IR frame before splitting it;
	 * reallocated only when the frame size changes.
	 */
	private byte[] depthirBuffer;
	/**
	 * Ready groups for readNextGroupFrames; both sides lock on this queue, and the timer task
	 * notifies it after each offer.
	 */
	private Queue<ImiGroupFrames> groupFramesQueueFront = new LinkedList<ImiGroupFrames>();
	/**
	 * Single result object of readNextMultiFrames, overwritten field by field by the reader tasks;
	 * a field keeps an earlier frame when its stream delivers nothing.
	 */
	private ImiMultiFrames m_multiFrames = new ImiMultiFrames();

	/**
	 * One UVC open can queue up to three tasks here: the latch waiter, the device opener and the
	 * camera opener.
	 * Fixed pool of four threads; the mixed color-plus-depth start runs its work here while the
	 * caller waits on m_startStreamLatch.
	 * This pool runs both the per-stream read tasks and the stop tasks.
	 * Four threads cover the most tasks one readNextMultiFrames call can submit: colour, depth,
	 * depth-IR and flood IR.
	 */
	private ExecutorService m_multiFrameThreadPool = Executors.newFixedThreadPool(4);
	/**
	 * Timeout, in milliseconds, for the colour read in readNextMultiFrames.
	 */
	private int m_readMultiFrameTimeOut = 0;
	/**
	 * Timeout for the depth, depth-IR and flood-IR reads; readNextMultiFrames sets it to the
	 * caller's timeout, or to 1 ms when colour is read in the same call.
	 */
	private int m_readMultiFrameOtherTimeOut = 5;
	/**
	 * Counted down once by each reader task that readNextMultiFrames submits.
	 */
	private CountDownLatch m_multiLatch = null;
	/**
	 * Set by reader tasks when they deliver a frame; readNextMultiFrames clears both before
	 * submitting, and which one it tests decides whether it returns a result.
	 */
	private boolean m_multiUpdateColor = false;
	private boolean m_multiUpdateDepthorIR = false;

	/**
	 * Lowest accepted mask; the range checks use the literal 0 instead.
	 */
	private final int MIN_STREAM_FLAGS = 0;
	// union of all stream type flags
	private final int MAX_STREAM_FLAGS = ImiStreamType.DEPTH.toNative() | ImiStreamType.COLOR.toNative()
			| ImiStreamType.IR.toNative() | ImiStreamType.DEPTH_SKELETON.toNative()
			| ImiStreamType.USER_INDEX_SKELETON.toNative() | ImiStreamType.SKELETON.toNative()
			| ImiStreamType.DEPTH_IR.toNative() | ImiStreamType.FLOOD_IR.toNative();

	/**
	 * Returned as the array itself by getSupportedExposureAbsoluteTimes, so a caller's writes
	 * change it for later callers; each value is about half the one before, from 5000 down to 1.
	 */
	private int[] EXP_TIMES = {5000, 2500, 1250, 625, 312, 156, 78, 39, 20, 10, 5, 2, 1};

	/**
	 * Start times for the durations logged during open, start and stop; shared by several threads
	 * and used only in log lines.
	 */
	private long tmpDeviceTime = 0L;
	private long tmpCameraTime = 0L;

	/**
	 * Type tag of an ImiGroupFrames: DEPTH_COLOR and IR_COLOR pair a colour frame with one half of
	 * a depth-IR frame, COLOR carries a colour frame alone.
	 */
	public enum ImiGroupFrameType {
		NONE, DEPTH_COLOR, IR_COLOR, COLOR, IR, DEPTH
	}

    /**
     * @brief Enum of stream type
     * Each value is a distinct single bit (0x01 to 0x80), so types can be ORed into one int mask
     * and tested with AND. A new type must take an unused bit, and it must also be added to
     * MAX_STREAM_FLAGS.
     */
    public enum ImiStreamType{
        /**
         * @brief 彩色图像流
         */
        COLOR(0x0001),
        /**
         * @brief 距离图像流
         */
        DEPTH(0x0002),
        /**
         * @brief 红外图像流
         */
        IR(0x0004),
        /**
         * @brief 距离骨骼数据流
         */
        DEPTH_SKELETON(0x0008),
        /**
         * @brief 用户索引骨骼数据流
         */
        USER_INDEX_SKELETON(0x0010),
        /**
         * @brief 骨骼数据流
         */
        SKELETON(0x0020),
        /**
         * @brief 反光图像流
         */
        DEPTH_IR(0x0040),
        /**
         * @brief 泛光图像流
         */
        FLOOD_IR(0x0080);

        /**
         * The single-bit value used both in stream masks and in comparisons with ImiFrame.type.
         */
        private final int mValue;

        /**
         * @brief Get value of enum
         *
         * @return Native value of enum
         */
        public int toNative()
        {
            return mValue;
        }
        
        /**
         * @brief Convert native value to ImiStreamType
         *
         * @param value The native value
         * @return The ImiStreamType value
         */
        public static ImiStreamType fromNative(int value)
        {
            // Linear scan for an exact match, so only single-bit values convert: fromNative(0x02)
            // gives DEPTH, while a mask such as 0x03 matches nothing.
            for (ImiStreamType type : ImiStreamType.values())
            {
                if (type.mValue == value)
                {
                    return type;
                }
            }
            // Reached for any value that is not exactly one type's bit, including 0 and every
            // combined mask.
            throw new NoSuchElementException();
        }

        private ImiStreamType(int value)
        {
            mValue = value;
        }
    }
	
	/**
	 * Rectangle of IR image.
	 */
	public static class ImiIRRect{
		/**
		 * setProperty packs these as four native-order ints, x, y, width and height, into 16 bytes
		 * for IMI_PROPERTY_IR_RECT.
		 */
		public int x;
		public int y;
		public int width;
		public int height;
	}

	/**
	 * A status code paired with the native error code behind it; open-stage codes run from 0 to 37
	 * and startStream-stage codes from 44 to 70.
	 */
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
		
    	

		/**
		 * Starts at IMI_STATUS_NO_ERROR with errCode 0; setStatus overwrites both together.
		 */
		private int status = IMI_STATUS_NO_ERROR;
		private String statusInfo = "no error";
		private int errCode = 0;

		/**
		 * Static, so every ImiStatus constructor refills the same shared map with the same
		 * entries.
		 */
		private static HashMap<Integer, String> statusMap = new HashMap<Integer, String>();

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
			statusMap.put(IMI_STATUS_open_start_FLOOD_IR_Stream_Failed,
					"[open] start Flood_IR Stream Failed");
			statusMap.put(IMI_STATUS_open_setFrameMode_FLOOD_IR_Failed,
					"[open] setFrameMode Flood_IR Failed");
	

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
			statusMap.put(IMI_STATUS_startStream_FLOOD_IR_Failed,
					"[startStream] start Flood_IR Failed");
			statusMap.put(IMI_STATUS_startStream_setFrameMode_FLOOD_IR_Failed,
					"[startStream] setFrameMode Flood_IR Failed");
		}

		/**
		 * Only stores the pair; the message text is looked up later by getStatusInfo.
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
		 * entry in the map gives null. The map is also empty until at least one ImiStatus has been
		 * constructed.
		 */
		public String getStatusInfo() {
			statusInfo = statusMap.get(status);
			return statusInfo;
		}

		public int getErrCode() {
			return errCode;
		}
	}

	/**
	 * Filled by the readNextMultiFrames tasks: colour into colorFrame, depth into depthFrame, and
	 * flood IR or the IR half of depth-IR into irFrame.
	 */
	public static class ImiMultiFrames {
		public ImiFrame depthFrame = null;
		public ImiFrame irFrame = null;
		public ImiFrame colorFrame = null;
	}

	/**
	 * frameType starts as NONE until a grouping is assigned. Either frame reference may be null.
	 * depthIrFrame holds the depth or the IR frame, as frameType says. It stays null for
	 * COLOR-only groups.
	 */
	public static class ImiGroupFrames {
		public ImiFrame depthIrFrame = null;
		public ImiFrame colorFrame = null;

		public ImiGroupFrameType frameType = ImiGroupFrameType.NONE;
	}

	/**
	 * One frame and its metadata; fields come from the native frame except type, which holds an
	 * ImiStreamType bit, and pixel format, which comes from the stream's cached frame mode.
	 */
	public static class ImiFrame {
		private int type;
		private int frameNum;
		private int mPixelFormat;
		private int fps;
		private int width;
		private int height;
		private int size;
		/**
		 * Compared by the grouping task in whatever unit the native layer supplies, against
		 * windows of 20000 and -10000.
		 */
		private long timeStamp;
		/**
		 * Replaced through setData when a reader copies the data into a buffer of its own.
		 */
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

		public void setData(ByteBuffer buffer) {
			mData = buffer;
		}

		public ImiSkeletonData[] getSkeletonData() {
			return skeletonDatas;
		}

		public int getSize() {
			return size;
		}

		/**
		 * The three int codes are converted on every call by the fromNative of their enum types.
		 */
		public ImiRotationAngle getRotationAngle() {
			return ImiRotationAngle.fromNative(rotationAngle);
		}

		public ImiPictureType getPictureType() {
			return ImiPictureType.fromNative(pictureType);
		}

		public ImiBitPerPixelType getBitPerPixelType() {
			return ImiBitPerPixelType.fromNative(bitPerPixel);
		}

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
	 * @internal
	 * @brief 流私有类，为流数据接口提供支持
	 */
	private class ImiStream {
		/**
		 * -1 until open() receives a native handle; close() and reset() restore it.
		 */
		private long streamHandle = -1;
		private ImiStreamType streamType;
		private ImiFrameMode frameMode = null;
		/**
		 * Filled by getSupportFrameMode and required by setFrameMode, which rejects every mode
		 * while it is null.
		 */
		private ArrayList<ImiFrameMode> supFrameModes = null;
		/**
		 * True between a successful open() and close(); isStreamOn, the combination checks and the
		 * multi-frame readers all read it.
		 */
		private boolean b_StreamOpened = false;
		/**
		 * Cached colour mirror state for UVC cameras; getProperty(IMI_PROPERTY_IMAGE_MIRROR)
		 * returns it without asking the camera, and it defaults to true.
		 */
		private boolean b_StreamMirror = true;//default is true
		/**
		 * Lets readNextFrame log the first frame after each open only once.
		 */
		private boolean b_GetFirstFrame = false;
		/**
		 * Result of the last open(); reset() sets it back to 0.
		 */
		private int tmp_ErrorCode = 0;
		/**
		 * Reusable destination for readNextMultiFrames copies, sized for 640x480: 640*480*3 =
		 * 921600 bytes for COLOR and 640*480*2 = 614400 for every other type, and reallocated when
		 * a frame's capacity differs.
		 */
		public ByteBuffer m_multiBuffer = null;

		public ImiStream(ImiStreamType streamType) {
			this.streamType = streamType;
			// Gives the stream a default mode before the device is queried, so open() always has a
			// mode to set.
			resetFrameMode();
			if (streamType == ImiStreamType.COLOR) {
				m_multiBuffer = ByteBuffer.allocateDirect(640 * 480 * 3);
			}
			else {
				m_multiBuffer = ByteBuffer.allocateDirect(640 * 480 * 2);
			}
		}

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
		 * Default modes: every type is 640x480 at 30 fps except FLOOD_IR, which is 480x640; COLOR
		 * uses RGB24, DEPTH_IR its own 16-bit format, IR and FLOOD_IR 16-bit IR, the rest 16-bit
		 * depth.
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

        /**
         * @internal
         * @brief 设置流模式
         * @param mode 流模式
         * @return 返回错误码
         */
        public int setFrameMode(ImiFrameMode mode){
            // Gate on the handle that owns the stream: COLOR needs the camera when UVC is
            // supported and the device otherwise, and every other type needs the device.
            if(streamType == ImiStreamType.COLOR && bSupportUVC && !b_CameraOpened){
                return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
            }else if(streamType == ImiStreamType.COLOR && !bSupportUVC && !b_DeviceOpened){
                return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
            }else{
                if(streamType != ImiStreamType.COLOR && !b_DeviceOpened){
                    return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
                }
            }
            // Modes change only while the stream is closed; the refusal is recorded in the status.
            if(b_StreamOpened){
                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_stream_is_running,ImiErrorCode.IMI_NOT_PERMITTED.toNative());
                ImiLog.w(streamNames.get(streamType) + " Stream is running, if setFrameMode please stop stream first");
                return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }

            if(streamType == ImiStreamType.COLOR && !bSupportColorStream){
                    ImiLog.e("setFrameMode:this Device is not support Color stream");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }
            // Matches format, width and height against the cached list; fps is not compared, so
            // 640x480 at 15 fps passes when 640x480 at 30 fps of the same format is listed.
            if(!isFrameModeValid(mode,supFrameModes)){
                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_mode_invalid,ImiErrorCode.IMI_INVALID_PARAM.toNative());
                ImiLog.e("frameMode for " + streamNames.get(streamType) + " Stream is invalid");
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }
            // UVC colour goes to the camera handle after its pixel format is converted; the cached
            // mode changes only when the camera accepts it, and the camera's code is returned
            // either way.
            if(streamType == ImiStreamType.COLOR && bSupportUVC){
                ImiCameraFrameMode camframeMode = FrameModeToCameraFrameMode(mode);
                int ret = NativeMethods.nativeSetCameraFrameMode(m_cameraHandle,camframeMode.getWidth(),camframeMode.getHeight(),camframeMode.getPixelFormat().toNative(),camframeMode.getFps());
                if(0==ret){
                    frameMode = mode;
                }else{
                    ImiLog.e("set frameMode for " + streamNames.get(streamType) + " failed");
                    if(b_DeviceOpenning){
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_Color_Failed,ret);
                    }else {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_Color_Failed,ret);
                    }
                }
                return ret;
            }
            // Device streams pass the native frame type from SFM, the size, fps and format, with a
            // last argument of 0.
            int ret = NativeMethods.checkReturnStatus(NativeMethods.imiSetFrameMode(m_deviceHandle,
                    SFM.get(streamType).toNative(),
                    mode.getResolutionX(),
                    mode.getResolutionY(),
                    mode.getFramerate(),
                    mode.getFormat().toNative(),0));
            // The cached mode follows only a successful call; on failure the status depends on
            // b_DeviceOpenning, so failures during open() report open_* codes and later ones
            // startStream_* codes.
            if(0==ret){
                frameMode = mode;
            }else{
                switch (streamType){
                    case COLOR:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_Color_Failed,ret);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_Color_Failed,ret);
                        }
                        break;
                    case DEPTH:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_Depth_Failed,ret);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_Depth_Failed,ret);
                        }
                        break;
                    case IR:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_IR_Failed,ret);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_IR_Failed,ret);
                        }
                        break;
                    case DEPTH_SKELETON:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_DepthSK_Failed,ret);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_DepthSK_Failed,ret);
                        }
                        break;
                    case USER_INDEX_SKELETON:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_UserIndex_Failed,ret);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_UserIndex_Failed,ret);
                        }
                        break;
                    case SKELETON:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_Skeleton_Failed,ret);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_Skeleton_Failed,ret);
                        }
                        break;
                    case DEPTH_IR:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_Depth_IR_Failed,ret);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_Depth_IR_Failed,ret);
                        }
                        break;
                    case FLOOD_IR:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_FLOOD_IR_Failed,ret);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_FLOOD_IR_Failed,ret);
                        }
                        break;
                }
                ImiLog.e(streamNames.get(streamType) + " SetFrameMode failed ret = " + ret);
            }
            return ret;
        }

        /**
         * @internal
         * @brief 获取当前流模式
         * @return 当前流模式
         */
        public ImiFrameMode getCurrentFrameMode(){
            // Returns null while the owning handle is closed; otherwise asks the native side and
            // keeps the answer in frameMode.
            if(streamType == ImiStreamType.COLOR && bSupportUVC && !b_CameraOpened){
                return null;
            }else if(streamType == ImiStreamType.COLOR && !bSupportUVC && !b_DeviceOpened){
                return null;
            }else{
                if(streamType != ImiStreamType.COLOR && !b_DeviceOpened){
                    return null;
                }
            }
            // For COLOR without a colour stream the cached mode is returned without a native
            // query.
            if(streamType == ImiStreamType.COLOR){
                if(b_DeviceOpened || b_CameraOpened){
                    if(bSupportUVC){
                        if(!b_CameraOpened){
                            return frameMode;
                        }
                    }else{
                        if(!b_DeviceOpened){
                            return frameMode;
                        }
                    }
                }else{
                    return frameMode;
                }

                if(!bSupportColorStream){
                    ImiLog.e("getSupportFrameMode:this Device is not support Color stream");
                    return frameMode;
                }
            }else{
                if(!b_DeviceOpened){
                    return frameMode;
                }
            }

            // The device call fills the existing frameMode object in place.
            if((streamType != ImiStreamType.COLOR) || (streamType == ImiStreamType.COLOR && !bSupportUVC)){
                NativeMethods.imiGetCurrentFrameMode(m_deviceHandle,SFM.get(streamType).toNative(),frameMode);
            }

            // The camera answer replaces frameMode with a freshly converted object.
            if(streamType == ImiStreamType.COLOR && bSupportUVC){
                ImiCameraFrameMode cameraFrameMode = new ImiCameraFrameMode();
                NativeMethods.nativeGetCameraCurrentFrameMode(m_cameraHandle,cameraFrameMode);
                frameMode = CameraFrameModeToFrameMode(cameraFrameMode);
            }
            return frameMode;
        }

        /**
         * @internal
         * @brief 获取所支持流模式
         * @return 所支持流模式列表
         */
        public ArrayList<ImiFrameMode> getSupportFrameMode(){
            // Synchronized on this stream, so concurrent callers do not fill the list at the same
            // time.
            synchronized (this){
            // A non-empty list is returned as the same object on every later call; an empty one is
            // queried again.
            if(supFrameModes!= null && supFrameModes.size()>0){
                ImiLog.e("framemode list is exist,no need get again!");
                return supFrameModes;
            }
            ImiLog.e("getSupportFrameMode ("+streamType+ "): start");
            // Returns null while the owning handle is closed, and for COLOR also when the device
            // has no colour stream.
            if(streamType == ImiStreamType.COLOR) {
                if(b_DeviceOpened || b_CameraOpened){
                    if(bSupportUVC){
                        if(!b_CameraOpened){
                            return null;
                        }}
                    else{
                        if(!b_DeviceOpened)
                            return null;}
                }else{
                    return null;
                }
                if(!bSupportColorStream){
                    ImiLog.e("getSupportFrameMode:this Device is not support Color stream");
                    return null;
                }
            }
            else{
                if(!b_DeviceOpened){
                    return null;
                }
            }

                if(supFrameModes == null){
                    supFrameModes = new ArrayList<>();
                }
            // The list object is kept and cleared before each query, so anyone holding it sees it
            // refilled.
            supFrameModes.clear();
            // UVC colour modes come from the camera and are converted one by one into
            // ImiFrameMode.
            if(streamType == ImiStreamType.COLOR && bSupportUVC){
                ArrayList<ImiCameraFrameMode> modes = new ArrayList<>();
                NativeMethods.nativeGetCameraSupportFrameModes(m_cameraHandle,modes);
                for(int i=0;i<modes.size();i++){
                    supFrameModes.add(CameraFrameModeToFrameMode(modes.get(i)));
                }
                return supFrameModes;
            }
            // The native call fills supFrameModes; its status is checked but the list is returned
            // either way.
            NativeMethods.checkReturnStatus(NativeMethods.imiGetSupportFrameMode(m_deviceHandle, SFM.get(streamType).toNative(),supFrameModes));

                return supFrameModes;
            }
        }

        private boolean isFrameModeValid(ImiFrameMode mode,ArrayList<ImiFrameMode> m_supModes){
            // A null list rejects every mode, which is why the open paths query supported modes
            // before any stream starts.
            if(m_supModes == null){
                ImiLog.e(streamNames.get(streamType)+" supModes == null");
                return false;
            }
            boolean bValid = false;
            for (int i=0;i<m_supModes.size();i++){
                if((mode.getFormat() == m_supModes.get(i).getFormat()) &&
                        (mode.getResolutionX() == m_supModes.get(i).getResolutionX())
                        &&(mode.getResolutionY() == m_supModes.get(i).getResolutionY())){
                    bValid = true;
                    break;
                }
            }
            return bValid;
        }

        /**
         * @internal
         * @brief 开启流
         * @return 返回操作错误码
         */
        public int open(){

            // Opening an already open stream returns IMI_OK with no native call.
            if(b_StreamOpened){
                ImiLog.w(streamNames.get(streamType)+ " stream is already started");
                return ImiErrorCode.IMI_OK.toNative();
            }
            int ret = -1;
            // 摄像头流开启  先setFrameMode 在StartCameraStream
            if(streamType == ImiStreamType.COLOR && bSupportUVC){
                // UVC colour path: set the cached mode on the camera, then start the camera stream
                // with the same mode converted.
                tmpCameraTime = System.currentTimeMillis();
                ret = setFrameMode(frameMode);
                ImiLog.d(streamNames.get(streamType)+" setFrameMode = "+ret+", use "+(System.currentTimeMillis()-tmpCameraTime));
                // A refused or unset mode stops the start here, before it is converted.
                if(ret != ImiErrorCode.IMI_OK.toNative()){
                    tmp_ErrorCode = ret;
                    return ret;
                }
                // Reached only after the camera accepted the mode.
                tmpCameraTime = System.currentTimeMillis();
                ImiCameraFrameMode camframeMode = FrameModeToCameraFrameMode(frameMode);
                ret = NativeMethods.nativeStartCameraStream(m_cameraHandle,camframeMode.getWidth(),camframeMode.getHeight(),camframeMode.getPixelFormat().toNative(),camframeMode.getFps());
                // b_StreamOpened is set before the sync step, so during sync this stream already
                // reads as open.
                if(ret == ImiErrorCode.IMI_OK.toNative()){
                    ImiLog.d(streamNames.get(streamType) + " Stream Started use "+ (System.currentTimeMillis()-tmpCameraTime));
                    b_StreamOpened = true;
                    // On an IMI_A200, colour and device frames are synced once both sides have a
                    // stream; a portrait device with DEPTH_IR open skips the sync.
                    if(m_CurDeviceWrapper!=null && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200){
                        if(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
                                m_Streams.get(ImiStreamType.IR).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() ||
                                m_Streams.get(ImiStreamType.FLOOD_IR).isOpened()){
                            if(m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() && m_DeviceAttribute.isPortraitDevice()){
                                ImiLog.d("portrait  deivce open " +
                                        "depth_ir stream no need set sync");
                            }else {
                                syncFrames(true);
                            }
                        }
                    }
                }else{
                    // A failed start leaves b_StreamOpened false; the status family follows
                    // b_DeviceOpenning as in setFrameMode.
                    if(b_DeviceOpenning){
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_UVC_Stream_Failed,ret);
                    }else {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_UVC_Failed,ret);
                    }
                    ImiLog.e(streamNames.get(streamType) + " stream start failed ret = " + ret);
                }
                tmp_ErrorCode = ret;
                return ret;
            }else{
                // Device path: the mode is set first, but its result is only logged, and ret is
                // replaced by the open result below.
                tmpDeviceTime = System.currentTimeMillis();
                ret = setFrameMode(frameMode);
                ImiLog.d(streamNames.get(streamType)+" setFrameMode = "+ret+", use "+(System.currentTimeMillis()-tmpDeviceTime));
				tmpDeviceTime = System.currentTimeMillis();
            }

            // Receives the native stream handle, copied into streamHandle only on success.
            OutArg<Long> sHandle = new OutArg<>();
            ret = NativeMethods.checkReturnStatus(NativeMethods.imiOpenStream(m_deviceHandle, SFM.get(streamType).toNative(),sHandle));

            if(ret == ImiErrorCode.IMI_OK.toNative()){
                ImiLog.d(streamNames.get(streamType) + " Stream Started use "+ (System.currentTimeMillis()-tmpDeviceTime));
                streamHandle = sHandle.mData;

                // The counterpart of the colour rule: on an IMI_A200, a device-side stream turns
                // sync on when colour is already open.
                if(m_CurDeviceWrapper!=null && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200){
                    if((streamType == ImiStreamType.IR ||
                            streamType == ImiStreamType.DEPTH ||
                            streamType == ImiStreamType.DEPTH_SKELETON ||
                            streamType == ImiStreamType.USER_INDEX_SKELETON ||
                            streamType == ImiStreamType.SKELETON ||
                            streamType == ImiStreamType.DEPTH_IR ||
                            streamType == ImiStreamType.FLOOD_IR) &&
                            m_Streams.get(ImiStreamType.COLOR).isOpened()){
                        if(streamType== ImiStreamType.DEPTH_IR && m_DeviceAttribute.isPortraitDevice()){
                            ImiLog.d("portrait  deivce open depth_ir stream no need set sync");
                        }else {
                            syncFrames(true);
                        }
                    }
                }
                // Set after the sync step, so during syncFrames this stream still reads as closed.
                b_StreamOpened = true;
                }else{
                // Each type has its own pair of failure statuses, open_* during open() and
                // startStream_* afterwards.
                switch (streamType){
                    case COLOR:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_Color_Stream_Failed,ret);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_Color_Failed,ret);
                        }
                        break;
                    case DEPTH:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_Depth_Stream_Failed,ret);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_Depth_Failed,ret);
                        }
                        break;
                    case IR:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_IR_Stream_Failed,ret);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_IR_Failed,ret);
                        }
                        break;
                    case DEPTH_SKELETON:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_DepthSK_Stream_Failed,ret);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_DepthSK_Failed,ret);
                        }
                        break;
                    case USER_INDEX_SKELETON:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_UserIndex_Stream_Failed,ret);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_UserIndex_Failed,ret);
                        }
                        break;
                    case SKELETON:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_Skeleton_Stream_Failed,ret);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_Skeleton_Failed,ret);
                        }
                        break;
                    case DEPTH_IR:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_Depth_IR_Stream_Failed,ret);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_Depth_IR_Failed,ret);
                        }
                        break;
                    case FLOOD_IR:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_FLOOD_IR_Stream_Failed,ret);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_FLOOD_IR_Failed,ret);
                        }
                        break;
                }
                ImiLog.e(streamNames.get(streamType) + " stream start failed ret = " + ret);
            }
            // Recorded whatever the outcome.
            tmp_ErrorCode = ret;
            return ret;
        }

        public int close() {
            // Closing a closed stream returns IMI_OK with no native call.
            if (!b_StreamOpened)
                return ImiErrorCode.IMI_OK.toNative();

            int ret = -1;
            if (streamType == ImiStreamType.COLOR && bSupportUVC == true) {
                // On an IMI_A200, sync goes off before the camera stream stops while any
                // device-side stream is still open, except for a portrait device with DEPTH_IR
                // open.
                if (m_CurDeviceWrapper != null && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200
                        && (m_Streams.get(ImiStreamType.DEPTH).isOpened()
                        || m_Streams.get(ImiStreamType.IR).isOpened()
                        || m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened()
                        || m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened()
                        || m_Streams.get(ImiStreamType.SKELETON).isOpened()
                        || m_Streams.get(ImiStreamType.DEPTH_IR).isOpened()
                        || m_Streams.get(ImiStreamType.FLOOD_IR).isOpened())) {
                    if (m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() && m_DeviceAttribute.isPortraitDevice()) {
                        ImiLog.d("portrait  deivce close depth_ir stream no need set sync");
                    } else {
                        syncFrames(false);
                    }
                }

                // The flags clear only on success, so a failed stop leaves the stream marked open
                // and close() can be tried again.
                tmpCameraTime = System.currentTimeMillis();
                ret = NativeMethods.nativeStopCameraStream(m_cameraHandle);
                if (ImiErrorCode.IMI_OK.toNative() == ret) {
                    ImiLog.d(streamNames.get(streamType) + " stream Stoped use " + (System.currentTimeMillis() - tmpCameraTime));
                    b_StreamOpened = false;
                    b_GetFirstFrame = false;
                } else {
                    ImiLog.e(streamNames.get(streamType) + " stream stop failed ret = " + ret);
                }
                return ret;
            }

            // Same rule for a device-side stream: sync goes off first while colour is still open.
            if (m_CurDeviceWrapper != null && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) {
                if( (streamType == ImiStreamType.IR || streamType == ImiStreamType.DEPTH ||
                     streamType == ImiStreamType.DEPTH_SKELETON || streamType == ImiStreamType.USER_INDEX_SKELETON ||
                      streamType == ImiStreamType.SKELETON || streamType == ImiStreamType.DEPTH_IR ||
                        streamType == ImiStreamType.FLOOD_IR)
                        && m_Streams.get(ImiStreamType.COLOR).isOpened() ) {
                    if(streamType == ImiStreamType.DEPTH_IR && m_DeviceAttribute.isPortraitDevice()) {
                        ImiLog.d("portrait  deivce close depth_ir stream no need set sync");
                    } else {
                        syncFrames(false);
                    }
                }
            }

            tmpDeviceTime = System.currentTimeMillis();
            ret = NativeMethods.checkReturnStatus(NativeMethods.imiCloseStream(streamHandle));
            if (ImiErrorCode.IMI_OK.toNative() == ret) {
                ImiLog.d(streamNames.get(streamType) + " stream Stoped use " + (System.currentTimeMillis() - tmpDeviceTime));
                // streamHandle returns to -1 only when the native close succeeded.
                streamHandle = -1;
                b_StreamOpened = false;
                b_GetFirstFrame = false;
            } else {
                ImiLog.e(streamNames.get(streamType) + " stream stop failed ret = " + ret);
            }

            return ret;
        }
        public ImiFrame readNextFrame(int timeout) {
            // Returns null when the read fails, times out or yields no frame.
            ImiFrame mframe = null;
            // UVC colour is read from the camera handle; the type is forced to COLOR and the pixel
            // format comes from the cached frameMode, not from the camera frame.
            if (streamType == ImiStreamType.COLOR && bSupportUVC == true) {
                OutArg<ImiCameraFrame> out = new OutArg<ImiCameraFrame>();
                if (0 == NativeMethods.nativeReadNextFrame(m_cameraHandle, timeout, out)) {
                    ImiCameraFrame tmp = out.mData;
                    if (tmp != null) {
                        mframe = new ImiFrame(ImiStreamType.COLOR.toNative(), frameMode.getFormat().toNative(),
                                tmp.getFrameNum(), tmp.getFps(),
                                tmp.getWidth(), tmp.getHeight(),
                                tmp.getSize(), tmp.getTimeStamp(), tmp.getData(), null,
                                tmp.getRotationAngle(), tmp.getBitPerPixel(),
                                tmp.getPictureMode());

                        // The flag is cleared by close() and reset(), so this log appears once per
                        // open.
                        if(!b_GetFirstFrame) {
                            b_GetFirstFrame = true;
                            ImiLog.i("get first " + streamNames.get(streamType) + "(uvc) frame");
                        }
                    }
                }
                return mframe;
            }

            OutArg<ImiImageFrame> frame = new OutArg<ImiImageFrame>();

            // Device streams: a nonzero native result gives null.
            if (0 == NativeMethods.imiReadNextFrame(streamHandle, frame, timeout)){
                ImiImageFrame tmp = frame.mData;
                if (tmp != null) {

                    // The native frame type is mapped back through FSM, so ImiFrame.type holds an
                    // ImiStreamType bit; picture type is 0 for device frames.
                    mframe = new ImiFrame(FSM.get(ImiFrameType.fromNative(tmp.getType())).toNative(), frameMode.getFormat().toNative(),
                            tmp.getFrameNum(), tmp.getFps(),
                            tmp.getWidth(), tmp.getHeight(),
                            tmp.getSize(), tmp.getTimeStamp(), tmp.getData(), tmp.getSkeletonData(),
                            tmp.getRotationAngle(), tmp.getBitPerPixel(), 0);

                    if(!b_GetFirstFrame) {
                        b_GetFirstFrame = true;
                        ImiLog.i("get first " + streamNames.get(streamType) + " frame");
                    }
                }
            }
            return mframe;
        }
        public long getHandle() {
            return streamHandle;
        }

        public boolean isOpened() {
            return b_StreamOpened;
        }

        /**
         * Only records the state; setProperty calls it after the camera accepts a new mirror
         * setting.
         */
        public void setMirror(boolean bMirror) {
            b_StreamMirror = bMirror;
        }

        public boolean isMirror() {
            return b_StreamMirror;
        }

	}

    private ImiDevice(ImiUsbPermissionHelper.ImiDeviceWrapper deviceWrapper) {

        // Every map and stream is built here and dropped by destroyImp; each ImiStream allocates
        // its direct buffer, 921600 bytes for colour plus 7 * 614400 for the rest, 5222400 bytes
        // in all.
        m_Status = new ImiStatus();
        SFM = new HashMap<>();
        FSM = new HashMap<>();
        streamNames = new HashMap<>();
        m_Streams = new HashMap<>();
        // SFM and FSM hold the same eight pairs in opposite directions.
        SFM.put(ImiStreamType.COLOR, ImiFrameType.COLOR);
        SFM.put(ImiStreamType.DEPTH, ImiFrameType.DEPTH);
        SFM.put(ImiStreamType.IR, ImiFrameType.IR);
        SFM.put(ImiStreamType.DEPTH_SKELETON, ImiFrameType.DEPTH_SKELETON);
        SFM.put(ImiStreamType.USER_INDEX_SKELETON, ImiFrameType.USER_INDEX_SKELETON);
        SFM.put(ImiStreamType.SKELETON, ImiFrameType.SKELETON);
        SFM.put(ImiStreamType.DEPTH_IR, ImiFrameType.DEPTH_IR);
        SFM.put(ImiStreamType.FLOOD_IR, ImiFrameType.FLOOD_IR);

        FSM.put(ImiFrameType.COLOR, ImiStreamType.COLOR);
        FSM.put(ImiFrameType.DEPTH, ImiStreamType.DEPTH);
        FSM.put(ImiFrameType.IR, ImiStreamType.IR);
        FSM.put(ImiFrameType.DEPTH_SKELETON, ImiStreamType.DEPTH_SKELETON);
        FSM.put(ImiFrameType.USER_INDEX_SKELETON, ImiStreamType.USER_INDEX_SKELETON);
        FSM.put(ImiFrameType.SKELETON, ImiStreamType.SKELETON);
        FSM.put(ImiFrameType.DEPTH_IR, ImiStreamType.DEPTH_IR);
        FSM.put(ImiFrameType.FLOOD_IR, ImiStreamType.FLOOD_IR);

        streamNames.put(ImiStreamType.COLOR, "Color");
        streamNames.put(ImiStreamType.DEPTH, "Depth");
        streamNames.put(ImiStreamType.IR, "IR");
        streamNames.put(ImiStreamType.DEPTH_SKELETON, "DepthSK");
        streamNames.put(ImiStreamType.USER_INDEX_SKELETON, "Uindex");
        streamNames.put(ImiStreamType.SKELETON, "Skeleton");
        streamNames.put(ImiStreamType.DEPTH_IR, "Depth_IR");
        streamNames.put(ImiStreamType.FLOOD_IR, "Flood_IR");

        // One ImiStream per type, so m_Streams.get never returns null for a valid type until
        // destroyImp.
        m_Streams.put(ImiStreamType.COLOR, new ImiStream(ImiStreamType.COLOR));
        m_Streams.put(ImiStreamType.DEPTH, new ImiStream(ImiStreamType.DEPTH));
        m_Streams.put(ImiStreamType.IR, new ImiStream(ImiStreamType.IR));
        m_Streams.put(ImiStreamType.DEPTH_SKELETON, new ImiStream(ImiStreamType.DEPTH_SKELETON));
        m_Streams.put(ImiStreamType.USER_INDEX_SKELETON, new ImiStream(ImiStreamType.USER_INDEX_SKELETON));
        m_Streams.put(ImiStreamType.SKELETON, new ImiStream(ImiStreamType.SKELETON));
        m_Streams.put(ImiStreamType.DEPTH_IR, new ImiStream(ImiStreamType.DEPTH_IR));
        m_Streams.put(ImiStreamType.FLOOD_IR, new ImiStream(ImiStreamType.FLOOD_IR));
        // Null for the singleton; open() fills it from the USB helper then.
        m_Dw = deviceWrapper;
    }
    private void updateSystemIniFile() {
        // Keeps sysModel.ini in the app files directory current, reached through the reflected
        // Application rather than m_context.
        String s = getApplicationByReflection().getFilesDir().getAbsolutePath()+"/sysModel.ini";
        IniFile file = new IniFile(new File(s));
        //Write model
        String model = (String) file.get("System", "Model");
        // The Model entry is rewritten whenever it is missing or differs from Build.MODEL.
        if(model == null || !model.equals(Build.MODEL)) {
            file.set("System", "Model", Build.MODEL);
        }
        String bindSmallCpu = (String) file.get("Cpu", "bindSmallCpu");
        // bindSmallCpu is forced to "false" unless it already reads exactly "true" or "false".
        if (bindSmallCpu == null || (!bindSmallCpu.equals("true") && !bindSmallCpu.equals("false"))) {
            file.set("Cpu", "bindSmallCpu", "false");
        }
        // Saved on every call, even when nothing changed.
        file.save();
    }


    public boolean addDeviceStateListener(DeviceStateListener listener) {
        // Works only after open() has created m_UsbHelper; the listener is remembered only when
        // the helper accepts it.
        if (m_UsbHelper != null && m_UsbHelper.addDeviceListener(listener)) {
            m_deviceStateListener = listener;
            return true;
        } else {
            return false;
        }
    }

    /**
     * The remembered listener is dropped only when the helper removed it.
     */
    public boolean removeDeviceStateListener(DeviceStateListener listener) {
        if (m_UsbHelper != null && m_UsbHelper.removeDeviceListener(listener)) {
            m_deviceStateListener = null;
            return true;
        } else {
            return false;
        }
    }

    private static Application getApplicationByReflection() {
        // Gets the current Application by calling the framework's
        // ActivityThread.currentApplication through reflection; any failure is printed and gives
        // null.
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Object thread = activityThread.getMethod("currentApplication").invoke(null, (Object[]) null);
            return (Application)thread;
        } catch (Exception e)  {
            e.printStackTrace();
        }
        return null;
    }
    /**
     * Get the single shared ImiDevice instance, creating it on first call
     * @return the shared ImiDevice instance, or null if ImiNect is not initialized
     */
    public static ImiDevice getInstance() {
        // Null until ImiNect is initialized; the driver info is read only when the singleton is
        // first created.
        if (!ImiNect.isInitialized()) {
            ImiLog.e("ImiNect not Initialized !!!");
            return null;
        }
        // The singleton starts with a null wrapper, so open() looks the device up on each call.
        if (m_Device == null) {
            m_driverInfo = ImiNect.get_DriverInfo();
            m_Device = new ImiDevice(null);
            m_Device.b_Instance = true;
        }
        return m_Device;
    }
    /**
     * Get a list of current Imidevices
     * @return List<ImiDevice> device list
     */
    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
    public static List<ImiDevice> getDeviceList() {
        // Null when ImiNect is not initialized, when no device is attached, or when the device and
        // camera counts differ.
        if (!ImiNect.isInitialized()) {
            ImiLog.e("ImiNect not Initialized !!!");
            return null;
        }
        Context context = getApplicationByReflection().getApplicationContext();
        m_driverInfo = ImiNect.get_DriverInfo();
        ImiUsbPermissionHelper UsbHelper = new ImiUsbPermissionHelper(context);
        HashMap<String, UsbDevice> devList = UsbHelper.getDeviceList(ImiDeviceFlags.IMI_DEVICE);
        HashMap<String, UsbDevice> camList = UsbHelper.getDeviceList(ImiDeviceFlags.IMI_CAMERA);
        // Each depth device needs its own camera, so unequal counts fail the whole list.
        if (devList.size() <= 0) {
            ImiLog.e("no device found");
            UsbHelper.destroy();
            return null;
        }
        if (devList.size() != camList.size()) {
            ImiLog.e("mismatched number of devices");
            UsbHelper.destroy();
            return null;
        }
        List<ImiDevice> deviceList = new ArrayList<ImiDevice>();
        // Pairs by USB serial number; a matched camera is removed so it is used once, and a device
        // with no camera of the same serial is skipped. Example: devices A and B with cameras B
        // and A give two entries, A with A and B with B.
        Iterator<Map.Entry<String,UsbDevice>> itDev = devList.entrySet().iterator();
        // pair each device with the camera that has the same serial number
        while (itDev.hasNext()) {
            Map.Entry<String,UsbDevice> entryDev = itDev.next();
            Iterator<Map.Entry<String,UsbDevice>> itCam = camList.entrySet().iterator();
            while (itCam.hasNext()) {
                Map.Entry<String,UsbDevice> entryCam = itCam.next();
                if (entryDev.getValue().getSerialNumber().equals(entryCam.getValue().getSerialNumber())) {
                    deviceList.add(new ImiDevice(new ImiUsbPermissionHelper.ImiDeviceWrapper(UsbHelper.getDeviceType(entryDev.getValue()),
                            entryDev.getValue(), entryCam.getValue())));
                    ImiLog.e("matched " + entryDev.getKey() + " and " + entryCam.getKey());
                    itCam.remove();
                    itDev.remove();
                    break;
                }
            }
        }
        // The helper served only the lookup; each listed device builds its own in setContext when
        // opened.
        UsbHelper.destroy();
        return deviceList;
    }

    /**
     * Destroy each device in the device list
     * @param deviceList list of devices to be destroyed
     */
    public static void destroyDeviceList(List<ImiDevice> deviceList) {
        // destroyImp frees only Java-side state and calls no native close, so an open device needs
        // close() before this; the list is emptied afterwards.
        if (deviceList != null && deviceList.size() > 0) {
            for (ImiDevice device: deviceList) {
                device.destroyImp();
            }
            deviceList.clear();
        }
    }
    /**
     * This function is used to set upgrade server channel code.
     *
     * @param channelCode The channel code to upgrade server.
     * @public
     * @return IMI_OK if success or others if failed.
     */
    public int setUpgradeChannelCode(String channelCode) {
        // Not-initialized is checked first, then an empty or null code, both before any native
        // call.
        if (false == ImiNect.isInitialized()) {
            ImiLog.e("ImiNect not Initialized !!!");
            return ImiErrorCode.IMI_NOT_INITIALIZED.toNative();
        }

        if (TextUtils.isEmpty(channelCode)) {
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }

        // Needs only ImiNect to be initialized, not an open device.
        return NativeMethods.imiSetUpgradeChannelCode(channelCode);
    }

    /**
     * This function is used to request upgrade infomation of new fw rom.
     * @public
     * @return Result code of the request.
     */
    public int requestUpgrade(){
        // Needs an initialized library and an open device; the native result is returned as it is.
        if (false == ImiNect.isInitialized()){
            return ImiErrorCode.IMI_NOT_INITIALIZED.toNative();
        }
        if(!b_DeviceOpened){
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }

        return NativeMethods.imiDeviceRequestUpgrade(m_deviceHandle);
    }

    /**
     * This function is used to start upgrading new fw rom.
     * @public
     * @return Result code of the upgrade start.
     */
    public int startUpgrade(){
        // Same preconditions as requestUpgrade.
        if (false == ImiNect.isInitialized()){
            return ImiErrorCode.IMI_NOT_INITIALIZED.toNative();
        }
        if(!b_DeviceOpened){
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }

        return NativeMethods.imiDeviceStartUpgrade(m_deviceHandle);
    }

    /**
     * Start upgrading
     * @param upgradeRomPath ROM path of upgrade file
     * @return an {@link ImiErrorCode} value
     */
    public int startUpgradeOffLine(ImiUpgradeRomPath upgradeRomPath) {
        if (false == ImiNect.isInitialized()) {
            return ImiErrorCode.IMI_NOT_INITIALIZED.toNative();
        }
        if (!b_DeviceOpened) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        // Passes the three ROM paths from upgradeRomPath, firmware, UVC colour firmware and bridge
        // firmware, in that order.
        return NativeMethods.imiDeviceStartUpgradeOffLine(m_deviceHandle, upgradeRomPath.getFwRomPath(), upgradeRomPath.getUvcColorRomPath(), upgradeRomPath.getBridgeFwRomPath());
    }

    private void destroyImp() {
        // Releases Java-side state only: maps, queues, the timer and the thread pool; native
        // handles are left as they are.
        if (SFM != null) {
            SFM.clear();
            SFM = null;
        }
        if (FSM != null) {
            FSM.clear();
            FSM = null;
        }
        if (streamNames != null) {
            streamNames.clear();
            streamNames=null;
        }
        if (m_Streams != null) {
            m_Streams.clear();
            m_Streams = null;
        }
        // The timer exists only while grouping is on, so it is cancelled only then.
        if (bGroupFrame) {
            bGroupFrame = false;
            m_timer.cancel();
            m_timer = null;
        }
        // After this, calls that index m_Streams, SFM or m_Status would throw; readNextFrame and
        // readNextMultiFrames check m_Streams and return null.
        m_Status = null;
        m_Dw = null;
        if (colorFrameQueue != null) {
            colorFrameQueue.clear();
            colorFrameQueue = null;
        }
        if (groupFramesQueueback != null) {
            groupFramesQueueback.clear();
            groupFramesQueueback = null;
        }
        if (colorDataQueueFree != null) {
            colorDataQueueFree.clear();
            colorDataQueueFree = null;
        }
        if (depthirDataQueueFree != null) {
            depthirDataQueueFree.clear();
            depthirDataQueueFree = null;
        }
        groupFrames = null;
        depthirBuffer = null;
        if (groupFramesQueueFront != null) {
            groupFramesQueueFront.clear();
            groupFramesQueueFront = null;
        }
        m_multiFrames = null;

        // shutdown lets already submitted tasks finish but accepts no new ones.
        if (m_multiFrameThreadPool != null && !m_multiFrameThreadPool.isShutdown()) {
            m_multiFrameThreadPool.shutdown();
        }
        m_multiFrameThreadPool = null;
    }
    /**
     * Destroy device resources
     */
    public static void destroy() {
        // Only the getInstance singleton is destroyed; a later getInstance builds a new one.
        if (m_Device != null && m_Device.b_Instance) {
            m_Device.destroyImp();
            m_Device.b_Instance = false;
            m_Device = null;
        }
    }
    private void setContext(Context context) {
        // Copies assets and refreshes the ini file, then swaps in a new USB helper and
        // re-registers the remembered state listener.
        m_context = context;
        pushConfig(m_context);
        updateSystemIniFile();
        // The old helper is closed only when no open is in progress, then destroyed either way.
        if (m_UsbHelper != null) {
            if (!b_DeviceOpenning) {
                m_UsbHelper.close();
            }
            m_UsbHelper.destroy();
            m_UsbHelper = null;
        }
        // Built on the caller's context, so permission requests in this open use it.
        m_UsbHelper = new ImiUsbPermissionHelper(m_context);
        if (m_deviceStateListener != null) {
            m_UsbHelper.addDeviceListener(m_deviceStateListener);
        }
    }

    public void open(Context context, int streamFlags, OpenDeviceListener listener) {
        // A null listener records a status and returns with no callback, since there is nobody to
        // tell.
        if (listener == null) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_listener_is_null, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            ImiLog.d("OpenDeviceListener listener is null");
            return;
        }
        // From here on every rejection reports through the listener.
        if (context == null) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_context_is_null, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_INVALID_PARAM.toNative() + "] context can not be null");
            return;
        }
        // The mask must lie in 0..MAX_STREAM_FLAGS, that is 0..0xFF; anything else falls through
        // to the invalid-flags report at the end.
        if (streamFlags >= 0 && streamFlags <= MAX_STREAM_FLAGS) {
            // The state checks and the switch to b_DeviceOpenning happen under the monitor, so two
            // open() calls, or an open() and a close(), cannot both get past them.
            synchronized (this) {
                if (b_DeviceClosing) {
                    ImiLog.w("Device is closing !");
                    listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_FAILURE.toNative() + "] device is closing");
                    return;
                }
                if (b_DeviceOpenning) {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_is_opening, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                    ImiLog.w("Device is openning !");
                    listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_FAILURE.toNative() + "] device is opening");
                    return;
                }
                // Already open counts as success: the listener gets onOpenDeviceSuccess, with a
                // status saying the device was opened before.
                if (b_DeviceOpened && (!bSupportUVC || b_CameraOpened)) {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_was_opened, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                    listener.onOpenDeviceSuccess();
                    ImiLog.w("Device is already opened");
                    return;
                }
                // setContext runs before the driver check, so the file/net path also gets assets,
                // the ini file and a new helper.
                setContext(context);
                // file and network drivers are opened directly, without USB permissions
                if (open(streamFlags, listener)) {
                    return;
                }
                // The singleton looks its device up again on every open, as it may have been
                // unplugged or swapped; a listed device keeps its own.
                if (b_Instance) {
                    m_Dw = m_UsbHelper.checkDevice();
                }
                ImiUsbPermissionHelper.ImiDeviceWrapper dw = m_Dw;
                if (dw == null) {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_no_device_found, ImiErrorCode.IMI_NOT_FOUND.toNative());
                    ImiLog.d("@@@@@", "m_UsbHelper.checkDevice() return null");
                    listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_FOUND.toNative() + "] no device found");
                    return;
                }
                // bSupportUVC is only ever raised here; close() lowers it.
                if (dw.getUvcDev() != null) {
                    Log.d("JAVAAPI", "support UVC");
                    bSupportUVC = true;
                }
                if (!bSupportUVC) {
                    // Without UVC, an IMI_A100S_PLUS has no colour stream, so a COLOR flag is
                    // refused and colour calls stay disabled.
                    if (dw.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A100S_PLUS) {
                        bSupportColorStream = false;
                        if (isFlagOn(streamFlags, ImiStreamType.COLOR)) {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_Color, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                            listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative()
                                    + "] this Device is not support Color Stream");
                            ImiLog.w("this Device is not support Color Stream");
                            return;
                        }
                    }
                    // Without UVC, devices other than IMI_A200 cannot stream COLOR and IR
                    // together. Example: COLOR|IR = 0x05 is refused here.
                    if (dw.getDeviceType() != ImiUsbPermissionHelper.ImiDeviceType.IMI_A200
                            && isFlagOn(streamFlags, ImiStreamType.COLOR) && isFlagOn(streamFlags, ImiStreamType.IR)) {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_Color_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative()
                                + "] this Device is not support Color and IR together");
                        ImiLog.w("this Device is not support Color and IR together");
                        return;
                    }
                }
                // An IMI_A200 cannot stream DEPTH with IR, nor DEPTH with FLOOD_IR, and both
                // report the same status. Example: DEPTH|IR = 0x06 is refused, DEPTH|COLOR = 0x03
                // passes.
                if (dw.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200
                        && isFlagOn(streamFlags, ImiStreamType.DEPTH) && isFlagOn(streamFlags, ImiStreamType.IR)) {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_Depth_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                    listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative()
                            + "] this Device is not support Depth and IR together");
                    ImiLog.w("this Device is not support Depth and IR together");
                    return;
                }
                if (dw.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200
                        && isFlagOn(streamFlags, ImiStreamType.DEPTH) && isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_Depth_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                    listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative()
                            + "] this Device is not support Depth and Flood_IR together");
                    ImiLog.w("this Device is not support Depth and Flood_IR together");
                    return;
                }
                // At most one depth-based type may be requested; DEPTH|DEPTH_IR = 0x42 fails here.
                if (isStreamFlagsInvalid(streamFlags)) {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_Depth_5_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                    listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative()
                            + "] this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
                    ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
                    return;
                }
                // From here the open is in progress: later open() and close() calls are refused
                // until a worker or denial handler clears b_DeviceOpenning.
                b_DeviceOpenning = true;
                b_DevicePermissionGranted = false;
                b_CameraPermissionGranted = false;
            }
            // Runs after the monitor is released; the flag set above keeps other open() and
            // close() calls out while permission requests and workers run.
            open(m_Dw, streamFlags, listener);
            return;
        }
        // Reached only when the mask is out of range.
        ImiLog.w("params streamFlags is invalide");
        m_Status.setStatus(ImiStatus.IMI_STATUS_open_streamFlags_invalid, ImiErrorCode.IMI_INVALID_PARAM.toNative());
        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_INVALID_PARAM.toNative() + "] streamFlags is invalid");
    }

    public boolean isOpenning() {
        return b_DeviceOpenning;
    }

    private ImiDeviceAttribute[] getImiDeviceList() {
        // Native list of devices the file/net driver can see.
        return NativeMethods.imiGetDeviceList();
    }

    private void pushConfig(Context context) {
        // Copies top-level assets into the app files directory once; a file that already exists is
        // never overwritten, so a changed asset takes effect only after the old copy is removed.
        String[] files;
        try {
            files = context.getResources().getAssets().list("");
        } catch (IOException e1) {
            return;
        }
        // Target directory, with a trailing slash so names can be appended.
        String filesDir = context.getFilesDir().getAbsolutePath()+"/";
        for(int i = 0; i < files.length; i++) {
            try {
                String fn = files[i];

                // Names containing .sh are never copied.
                if(fn.contains(".sh")) {
                    continue;
                }
                File outFile = new File(filesDir+fn);
                if(outFile.exists()) {
                    continue;
                }

                // Copied in 1024-byte chunks until read returns 0 or -1.
                InputStream in = context.getAssets().open(fn);
                OutputStream out = new FileOutputStream(filesDir+fn);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);

                }
                in.close();

                out.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                // An IOException is printed and the next asset is tried; a FileNotFoundException
                // is ignored without a trace.
                e.printStackTrace();
            }
        }
    }

    // Returns true when the device was handled by a file or network driver.
    private boolean open(int streamFlags, OpenDeviceListener listener) {
        // Handles the file and network drivers synchronously on the caller's thread, which still
        // holds the monitor; it returns true whenever it handled the open, success or failure, and
        // false for USB so open() goes on.
        if (m_driverInfo != null) {
            switch (m_driverInfo.getDriverType()) {
                case IMI_DRIVER_FILE:
                case IMI_DRIVER_NET:
                    // These drivers have no IR or DEPTH_IR, and the depth-based types stay
                    // exclusive.
                    if (isFlagOn(streamFlags, ImiStreamType.IR)
                            || isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)
                            || isStreamFlagsInvalid(streamFlags)) {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_streams, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "] not support streams");
                        return true;
                    }

                    // Only the first listed device is used, and it must have a non-empty URI.
                    ImiDeviceAttribute[] imiDeviceAttributes = getImiDeviceList();
                    if (imiDeviceAttributes == null
                            || imiDeviceAttributes.length == 0 ) {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_no_device_found, ImiErrorCode.IMI_NOT_FOUND.toNative());
                        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_FOUND.toNative() + "] no device found");
                        return true;
                    }
                    if (TextUtils.isEmpty(imiDeviceAttributes[0].getUri())) {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_no_device_found, ImiErrorCode.IMI_NOT_FOUND.toNative());
                        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_FOUND.toNative() + "] no device found");
                        return true;
                    }
                    try{
                        // b_DeviceOpenning is set only around this attempt and cleared after it
                        // whatever happens; the earlier returns never set it.
                        b_DeviceOpenning = true;
                        int ret = openDevice(imiDeviceAttributes[0].getUri());
                        if (ret == ImiErrorCode.IMI_OK.toNative()) {
                            m_DeviceAttribute = imiDeviceAttributes[0];
                            b_DeviceOpened = true;
                            // Supported modes are fetched before startStream because setFrameMode
                            // rejects every mode while a stream's list is null.
                            m_Streams.get(ImiStreamType.IR).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.DEPTH).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.DEPTH_SKELETON).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.SKELETON).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.DEPTH_IR).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
                            ret = startStream(streamFlags);
                        }else {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_Device_openFailed, ret);
                        }
                        // After a failed device open, ret still holds that error, so the callback
                        // carries it.
                        if (ret == ImiErrorCode.IMI_OK.toNative()) {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
                            listener.onOpenDeviceSuccess();
                        } else {
                            listener.onOpenDeviceFailed("[" + ret + "] open device failed");
                        }
                    } catch (Exception e) {
                        listener.onOpenDeviceFailed("open device catch Exception = " + e.getMessage());
                    }

                    b_DeviceOpenning = false;
                    return true;

                default:
                    break;
            }
        }
        return false;
    }

    private void open(ImiUsbPermissionHelper.ImiDeviceWrapper dw, int streamFlags, OpenDeviceListener listener) {
        // USB path: stores the listener and wrapper, issues permission requests, and leaves
        // reporting to the worker tasks.
        m_openlistener = listener;
        m_CurDeviceWrapper = dw;
        // With UVC, the device and the camera each need permission and their own opener; without
        // UVC one opener also reports.
        if (bSupportUVC) {
            if (dw.getImiDev() != null) {
                // one count for the device, one for the UVC camera
                m_openDeviceLatch = new CountDownLatch(2);
                tmpDeviceTime = System.currentTimeMillis();
                m_UsbHelper.requestDevice(ImiDeviceFlags.IMI_DEVICE, dw.getImiDev(), new ImiPermissionCallbacks() {
                    @Override
                    public void onDevicePermissionGranted(int fd, UsbDevice device) {
                        // A repeated grant only records a status and returns, so the opener runs
                        // once per open.
                        if (b_DevicePermissionGranted) {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_Device_already_PermissionGranted, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                            ImiLog.w("Device is already PermissionGranted");
                            return;
                        }
                        b_DevicePermissionGranted = true;
                        ImiLog.d("Device PermissionGranted use " + (System.currentTimeMillis() - tmpDeviceTime));
                        tmpDeviceTime = System.currentTimeMillis();
                        tmpCameraTime = tmpDeviceTime;
                        ImiLog.d("request IMI_CAMERA "+dw.getUvcDev().getDeviceName());
                        // The camera permission is requested only after the device permission is
                        // granted, so the two requests come one after the other.
                        m_UsbHelper.requestDevice(ImiDeviceFlags.IMI_CAMERA, dw.getUvcDev(), new ImiPermissionCallbacks() {
                            @Override
                            public void onDevicePermissionGranted(int fd, UsbDevice device) {
                                if (b_CameraPermissionGranted) {
                                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_Camera_already_PermissionGranted, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                                    ImiLog.w("Camera is already PermissionGranted");
                                    return;
                                }
                                b_CameraPermissionGranted = true;
                                ImiLog.d("Camera PermissionGranted use " + (System.currentTimeMillis() - tmpCameraTime));
                                tmpCameraTime = System.currentTimeMillis();
                                // Runs on the four-thread pool and counts the latch down when it
                                // finishes.
                                m_multiFrameThreadPool.execute(new OpenCameraThread(ImiDevice.this, fd, device, streamFlags));
                            }

                            @Override
                            public void onDevicePermissionDenied() {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_Camera_PermissionDenied, ImiErrorCode.IMI_NOT_PERMITTED.toNative());
                                ImiLog.w("Camera Permission denied");
                                listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_PERMITTED.toNative() + "] Camera Permission denied");
                                // Reported here, so a zero camera code keeps AwaitThread from
                                // reporting it again.
                                tmp_CameraErrorCode = 0;
                                m_openDeviceLatch.countDown();
                            }
                        });

                        // Submitted right after the camera request is issued, so the device opens
                        // while the camera permission is still pending.
                        m_multiFrameThreadPool.execute(new OpenDeviceThread(ImiDevice.this, fd, device, streamFlags));

                    }

                    @Override
                    public void onDevicePermissionDenied() {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_Device_PermissionDenied, ImiErrorCode.IMI_NOT_PERMITTED.toNative());
                        ImiLog.w("Device Permission denied");
                        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_PERMITTED.toNative() + "] Device Permission denied");
                        // Reported here, so zero codes keep AwaitThread from reporting it again.
                        tmp_DeviceErrorCode = tmp_CameraErrorCode = 0;
                        // Counts down twice: the device opener never runs and the camera is never
                        // requested.
                        m_openDeviceLatch.countDown();
                        m_openDeviceLatch.countDown();
                    }
                });

                // Submitted at once; it holds one pool thread for up to 120 seconds while the
                // others open the device and camera.
                m_multiFrameThreadPool.execute(new AwaitThread(this, m_openDeviceLatch, streamFlags));
            }
        } else {
            // Without UVC there is no latch; OpenDeviceThread reports to the listener itself.
            if (dw.getImiDev() != null) {
                tmpDeviceTime = System.currentTimeMillis();
                m_UsbHelper.requestDevice(ImiDeviceFlags.IMI_DEVICE, dw.getImiDev(), new ImiPermissionCallbacks() {
                    @Override
                    public void onDevicePermissionGranted(int fd, UsbDevice device) {
                        if (b_DevicePermissionGranted) {
                            ImiLog.w("Device is already PermissionGranted");
                            return;
                        }
                        b_DevicePermissionGranted = true;
                        ImiLog.d("Device PermissionGranted use "+ (System.currentTimeMillis() - tmpDeviceTime));
                        tmpDeviceTime = System.currentTimeMillis();
                        m_multiFrameThreadPool.execute(new OpenDeviceThread(ImiDevice.this, fd, device, streamFlags));
                    }

                    @Override
                    public void onDevicePermissionDenied() {
                        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_PERMITTED.toNative() + "] Device Permission denied");
                        // A denial ends this open, so b_DeviceOpenning is cleared along with the
                        // report.
                        b_DeviceOpenning = false;
                    }
                });
            }
        }
    }

	/**
	 * Opens the depth device on a pool thread after permission is granted, starts the requested
	 * device streams, and then either reports or counts the latch down.
	 */
	private class OpenDeviceThread implements Runnable {
		private final ImiDevice imidevice;
		private final int fd;
		private final UsbDevice device;
		private final int streamFlags;

		public OpenDeviceThread(final ImiDevice imidevice, final int fd,
								final UsbDevice device, final int streamFlags) {
			this.imidevice = imidevice;
			this.fd = fd;
			this.device = device;
			this.streamFlags = streamFlags;
		}

		@Override
		public void run() {
			ImiLog.d("OpenDeviceThread openimidevice");
			int ret = -1;
			try {
				// openDevice returns -1 with no native call when the descriptor is not positive or
				// the device name is empty.
				ret = imidevice.openDevice(device.getVendorId(),
						device.getProductId(), fd, device.getDeviceName());
			} catch (IllegalStateException e) {
				// Only logged: ret stays -1, and the failure is reported once, below or by the
				// waiting thread.
				ImiLog.e("IllegalStateException open device: " + e.getMessage());
			}
			if (ret == 0) {
				ImiLog.d("Device Opened use "
						+ (System.currentTimeMillis() - tmpDeviceTime));
				// b_DeviceOpened must be set before the queries below, which return null while it
				// is false.
				b_DeviceOpened = true;
				tmpDeviceTime = System.currentTimeMillis();
				// 获取各个视频流支持类型并保存
				m_Streams.get(ImiStreamType.IR).getSupportFrameMode();// 获取该视频流支持的格式并保存
				m_Streams.get(ImiStreamType.DEPTH).getSupportFrameMode();
				m_Streams.get(ImiStreamType.DEPTH_SKELETON)
						.getSupportFrameMode();
				m_Streams.get(ImiStreamType.USER_INDEX_SKELETON)
						.getSupportFrameMode();
				m_Streams.get(ImiStreamType.SKELETON).getSupportFrameMode();
				m_Streams.get(ImiStreamType.DEPTH_IR).getSupportFrameMode();
				m_Streams.get(ImiStreamType.FLOOD_IR).getSupportFrameMode();
				m_Streams.get(ImiStreamType.IR).getCurrentFrameMode();
				m_Streams.get(ImiStreamType.DEPTH).getCurrentFrameMode(); // 获取相关视频流格式与保存
				m_Streams.get(ImiStreamType.DEPTH_SKELETON).getCurrentFrameMode();
				m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).getCurrentFrameMode();
				m_Streams.get(ImiStreamType.SKELETON).getCurrentFrameMode();
				m_Streams.get(ImiStreamType.DEPTH_IR).getCurrentFrameMode();
				m_Streams.get(ImiStreamType.FLOOD_IR).getCurrentFrameMode();
				// With UVC, the camera opener reads the colour modes; without it colour is a
				// device stream and is queried here.
				if (!bSupportUVC) {
					m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
					m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();
				}
				// The serial number comes from the device property; a null result becomes an empty
				// string in the attribute.
				Object obj = getProperty(ImiPropertIds.IMI_PROPERTY_GENERAL_SERIAL_NUMBER);
				m_DeviceAttribute = new ImiDeviceAttribute(
						device.getVendorId(), (short) device.getProductId(),
						device.getDeviceId(), (obj != null ? (String) obj : ""),
						device.getDeviceName());
				// With UVC, each requested device-side stream starts on its own and COLOR is left
				// to the camera opener; ret ends as the result of the last start attempted, or 0
				// when none was requested.
				if (bSupportUVC) {
					if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.IR)) {
						ret = imidevice.startStream(ImiStreamType.IR
								.toNative());
					}
					if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
						ret = imidevice.startStream(ImiStreamType.DEPTH
								.toNative());
					}
					if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
						ret = imidevice.startStream(ImiStreamType.DEPTH_SKELETON
								.toNative());
					}
					if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
						ret = imidevice
								.startStream(ImiStreamType.USER_INDEX_SKELETON
										.toNative());
					}
					if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
						ret = imidevice.startStream(ImiStreamType.SKELETON
								.toNative());
					}
					if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)) {
						ret = imidevice.startStream(ImiStreamType.DEPTH_IR
								.toNative());
					}
					if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
						ret = imidevice.startStream(ImiStreamType.FLOOD_IR
								.toNative());
					}
				} else {
					// Without UVC, startStream gets the whole mask, colour included.
					ret = imidevice.startStream(streamFlags);
				}
			} else {
				m_Status.setStatus(ImiStatus.IMI_STATUS_open_Device_openFailed, ret);
				ImiLog.e("Device open failed ret = " + ret);
			}
			// AwaitThread reads this in the UVC case.
			tmp_DeviceErrorCode = ret;
			// With UVC this task only reports to the latch; AwaitThread decides and calls the
			// listener.
			if (bSupportUVC) {
				m_openDeviceLatch.countDown();
			} else {
				// b_DeviceOpenning is cleared before close() is called, because close() refuses
				// while it is set.
				b_DeviceOpenning = false;
				// Success needs the device open and every requested stream open; a partial start
				// counts as failure and closes the device.
				if (b_DeviceOpened && isStreamOn(streamFlags)) {
					m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
					m_openlistener.onOpenDeviceSuccess();
				} else {
					// Copied first because close() resets tmp_DeviceErrorCode to -1; three known
					// codes get their own message, anything else a generic one.
					int deviceErrorCode = tmp_DeviceErrorCode;
					ImiLog.e("OPEN failed");
					imidevice.close();
					String errmsg = "open device failed";
					if (deviceErrorCode == ImiErrorCode.IMI_DEVICE_BUSY
							.toNative()) {
						errmsg = "device busy";
					} else if (deviceErrorCode == ImiErrorCode.IMI_INVALID_DEVICE
							.toNative()) {
						errmsg = ("Device is not UVC-compliant");
					} else if (deviceErrorCode == ImiErrorCode.IMI_INVALID_MODE
							.toNative()) {
						errmsg = ("Mode not supported");
					}
					m_openlistener.onOpenDeviceFailed("["+ret+"]"+errmsg);
				}
			}

		}
	}

	/**
	 * AsyncTask-pool form of OpenDeviceThread with one extra rule: the open is abandoned when
	 * b_Instance is false, which holds for instances from getDeviceList as well as after
	 * destroy().
	 */
	private void openDeviceInTask(final ImiDevice imidevice, final int fd,
								  final UsbDevice device, final int streamFlags) {
		ImiLoaderTask task = new ImiLoaderTask() {
			@Override
			protected int doTask() throws IOException {
				ImiLog.d("ImiLoaderTask openimidevice");
				int ret = -1;
				try {
					ret = imidevice.openDevice(device.getVendorId(),
							device.getProductId(), fd, device.getDeviceName());
				} catch (IllegalStateException e) {
					// Only logged: ret stays -1, and the failure is reported once, below or by the
					// waiting thread.
					ImiLog.e("IllegalStateException open device: " + e.getMessage());
				}
				if (ret == 0) {
					if (!b_Instance) {
						m_Status.setStatus(ImiStatus.IMI_STATUS_open_ImiDevice_was_destroyed,
								ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
						ImiLog.d("ImiDevice Instance was destroyed");
						// The waiting task is still released, so it need not sit out its time-out.
						if (bSupportUVC) {
							m_openDeviceLatch.countDown();
						}
						return ret;
					}
					ImiLog.d("Device Opened use "
							+ (System.currentTimeMillis() - tmpDeviceTime));
					b_DeviceOpened = true;
					tmpDeviceTime = System.currentTimeMillis();
					// 获取各个视频流支持类型并保存
					m_Streams.get(ImiStreamType.IR).getSupportFrameMode();// 获取该视频流支持的格式并保存
					m_Streams.get(ImiStreamType.DEPTH).getSupportFrameMode();
					m_Streams.get(ImiStreamType.DEPTH_SKELETON)
							.getSupportFrameMode();
					m_Streams.get(ImiStreamType.USER_INDEX_SKELETON)
							.getSupportFrameMode();
					m_Streams.get(ImiStreamType.SKELETON).getSupportFrameMode();
					m_Streams.get(ImiStreamType.DEPTH_IR).getSupportFrameMode();
					m_Streams.get(ImiStreamType.FLOOD_IR).getSupportFrameMode();
					m_Streams.get(ImiStreamType.IR).getCurrentFrameMode();
					m_Streams.get(ImiStreamType.DEPTH).getCurrentFrameMode(); // 获取相关视频流格式与保存
					m_Streams.get(ImiStreamType.DEPTH_SKELETON).getCurrentFrameMode();
					m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).getCurrentFrameMode();
					m_Streams.get(ImiStreamType.SKELETON).getCurrentFrameMode();
					m_Streams.get(ImiStreamType.DEPTH_IR).getCurrentFrameMode();
					m_Streams.get(ImiStreamType.FLOOD_IR).getCurrentFrameMode();
					if (!bSupportUVC) {
						m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
						m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();
					}
					Object obj = ImiDevice.this.getProperty(ImiPropertIds.IMI_PROPERTY_GENERAL_SERIAL_NUMBER);
					m_DeviceAttribute = new ImiDeviceAttribute(
							device.getVendorId(),
							(short) device.getProductId(),
							device.getDeviceId(), (obj != null ? (String) obj
							: ""), device.getDeviceName());
					if (bSupportUVC) {
						if (isFlagOn(streamFlags, ImiStreamType.IR)) {
							ret = imidevice.startStream(ImiStreamType.IR
									.toNative());
						}
						if (isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
							ret = imidevice.startStream(ImiStreamType.DEPTH
									.toNative());
						}
						if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
							ret = imidevice.startStream(ImiStreamType.DEPTH_SKELETON
									.toNative());
						}
						if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
							ret = imidevice
									.startStream(ImiStreamType.USER_INDEX_SKELETON
											.toNative());
						}
						if (isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
							ret = imidevice.startStream(ImiStreamType.SKELETON
									.toNative());
						}
						if (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)) {
							ret = imidevice.startStream(ImiStreamType.DEPTH_IR
									.toNative());
						}
						if (isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
							ret = imidevice.startStream(ImiStreamType.FLOOD_IR
									.toNative());
						}
					} else {
						ret = imidevice.startStream(streamFlags);
					}

				} else {
					m_Status.setStatus(ImiStatus.IMI_STATUS_open_Device_openFailed, ret);
					ImiLog.e("Device open failed ret = " + ret);
				}
				tmp_DeviceErrorCode = ret;
				if (bSupportUVC) {
					m_openDeviceLatch.countDown();
				} else {
					b_DeviceOpenning = false;
					if (b_DeviceOpened
							&& isStreamOn(streamFlags)) {
						m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
						m_openlistener.onOpenDeviceSuccess();
					} else {
						int deviceErrorCode = tmp_DeviceErrorCode;
						ImiLog.e("OPEN failed");
						imidevice.close();
						String errmsg = "open device failed";
						if (deviceErrorCode == ImiErrorCode.IMI_DEVICE_BUSY
								.toNative()) {
							errmsg = "device busy";
						} else if (deviceErrorCode == ImiErrorCode.IMI_INVALID_DEVICE
								.toNative()) {
							errmsg = ("Device is not UVC-compliant");
						} else if (deviceErrorCode == ImiErrorCode.IMI_INVALID_MODE
								.toNative()) {
							errmsg = ("Mode not supported");
						}
						m_openlistener.onOpenDeviceFailed("["+ret+"]"+errmsg);
					}
				}
				return ret;
			}
		};
		// Runs on AsyncTask.THREAD_POOL_EXECUTOR, not on m_multiFrameThreadPool.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Opens the UVC camera on a pool thread after its permission is granted, starts COLOR if
	 * requested, and always counts the latch down once.
	 */
	private class OpenCameraThread implements Runnable {
		private final ImiDevice imicamera;
		private final int fd;
		private final UsbDevice device;
		private final int streamFlags;

		public OpenCameraThread(final ImiDevice imicamera, final int fd,
								final UsbDevice device, final int streamFlags) {
			this.imicamera = imicamera;
			this.fd = fd;
			this.device = device;
			this.streamFlags = streamFlags;
		}

		@Override
		public void run() {
			// The last two path segments are parsed as bus number and device address. Example:
			// /dev/bus/usb/001/005 gives busnum 1 and devnum 5, since parseInt accepts leading
			// zeros, and getUSBFSName gives /dev/bus/usb.
			String name = device.getDeviceName();
			ImiLog.d("OpenCameraThread openimicamera " + name);
			// 设备名的最后两段为总线号与设备地址
			String[] v = !TextUtils.isEmpty(name)
					? name.split("/") : null;
			int busnum = 0;
			int devnum = 0;
			if (v != null) {
				busnum = Integer.parseInt(v[v.length - 2]);
				devnum = Integer.parseInt(v[v.length - 1]);
			}
			int ret = -1;
			try {
				// The descriptor is written to its file before the native camera open.
				SetSonixFwFd(fd);
				ImiLog.d("imicamera.openCamera before");
				ret = imicamera.openCamera(device.getVendorId(),
						device.getProductId(), fd, busnum, devnum, getUSBFSName(name));
				ImiLog.d("imicamera.openCamera after");
			} catch (IllegalStateException e) {
				// Only logged: ret stays -1, and the waiting thread reports the failure once.
				ImiLog.e("IllegalStateException open camera: " + e.getMessage());
			}
			// b_CameraOpened is set before the colour queries, which return null while it is
			// false.
			if (ret == 0) {
				ImiLog.d("Camera Opened use "
						+ (System.currentTimeMillis() - tmpCameraTime));
				tmpCameraTime = System.currentTimeMillis();
				b_CameraOpened = true;
				m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
				m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();
				// ret becomes the start result when COLOR is requested; otherwise it stays 0 from
				// the open.
				if (isFlagOn(streamFlags, ImiStreamType.COLOR)) {
					ret = imicamera.startStream(ImiStreamType.COLOR
							.toNative());
				}
			} else {
				m_Status.setStatus(ImiStatus.IMI_STATUS_open_Camera_openFailed, ret);
				ImiLog.e("Camera open failed ret = " + ret);
			}
			// Written before the countdown, so AwaitThread reads it once await returns.
			tmp_CameraErrorCode = ret;
			m_openDeviceLatch.countDown();
		}
	}

	/**
	 * AsyncTask-pool form of OpenCameraThread that also raises its thread to maximum priority.
	 */
	private void openCameraInTask(final ImiDevice imicamera, final int fd,
								  final UsbDevice device, final int streamFlags) {
		ImiLoaderTask task = new ImiLoaderTask() {
			@Override
			protected int doTask() throws IOException {
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				String name = device.getDeviceName();
				ImiLog.d("ImiLoaderTask openimicamera " + name);
				// 设备名的最后两段为总线号与设备地址
				String[] v = !TextUtils.isEmpty(name)
						? name.split("/") : null;
				int busnum = 0;
				int devnum = 0;
				if (v != null) {
					busnum = Integer.parseInt(v[v.length - 2]);
					devnum = Integer.parseInt(v[v.length - 1]);
				}
				int ret = -1;
				try {
					SetSonixFwFd(fd);
					ImiLog.d("imicamera.openCamera before");
					ret = imicamera.openCamera(device.getVendorId(),
							device.getProductId(), fd, busnum, devnum, getUSBFSName(name));
					ImiLog.d("imicamera.openCamera after");
				} catch (IllegalStateException e) {
					// Only logged: ret stays -1, and the waiting thread reports the failure once.
					ImiLog.e("IllegalStateException open camera: " + e.getMessage());
				}
				if (ret == 0) {
					ImiLog.d("Camera Opened use "
							+ (System.currentTimeMillis() - tmpCameraTime));
					tmpCameraTime = System.currentTimeMillis();
					b_CameraOpened = true;
					m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
					m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();
					if (isFlagOn(streamFlags, ImiStreamType.COLOR)) {
						ret = imicamera.startStream(ImiStreamType.COLOR
								.toNative());
					}
				} else {
					m_Status.setStatus(ImiStatus.IMI_STATUS_open_Camera_openFailed, ret);
					ImiLog.e("Camera open failed ret = " + ret);
				}
				tmp_CameraErrorCode = ret;
				m_openDeviceLatch.countDown();
				return ret;
			}
		};
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Waits for the device and camera openers, then sends the success or failure callback for a
	 * UVC open.
	 */
	private class AwaitThread implements Runnable{

		private final ImiDevice imidevice;
		private final CountDownLatch latch;
		private final int streamFlags;

		public AwaitThread(ImiDevice imidevice,CountDownLatch latch, int streamFlags) {
			this.imidevice = imidevice;
			this.latch = latch;
			this.streamFlags = streamFlags; 
		}
		
		@Override
		public void run() {
			try {
				// The await result is ignored: after 120 seconds it carries on with whatever state
				// the openers left.
				latch.await(120, TimeUnit.SECONDS);
				// Cleared before close() below, which refuses while an open is in progress.
				b_DeviceOpenning = false;

	            // Success needs both handles open and every requested stream on.
	            if ( (b_DeviceOpened && b_CameraOpened && isStreamOn(streamFlags)) ) {
	            		m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
	            		m_openlistener.onOpenDeviceSuccess();
	            } else{
					// Copied before close(), which resets both codes to -1 and both open flags.
					final int deviceErrorCode = tmp_DeviceErrorCode;
					// Both codes and both open flags are taken before close() resets them.
					final int cameraErrorCode = tmp_CameraErrorCode;
					final boolean deviceOpened = b_DeviceOpened;
					final boolean cameraOpened = b_CameraOpened;
					ImiLog.e("AwaitThread OPEN failed");

	    			imidevice.close();
	        		String errmsg = "open device failed";
	    			// Message priority: busy, not UVC-compliant, mode not supported, -9, then
	    			// which side failed to start its streams; the first match wins.
	    			if (cameraErrorCode == ImiErrorCode.IMI_DEVICE_BUSY.toNative()
	    					|| deviceErrorCode == ImiErrorCode.IMI_DEVICE_BUSY.toNative()) {
	    				errmsg = "device busy";
	    			} else if (cameraErrorCode == ImiErrorCode.IMI_INVALID_DEVICE.toNative()
	    					|| deviceErrorCode == ImiErrorCode.IMI_INVALID_DEVICE.toNative()) {
	    				errmsg = "Device is not UVC-compliant";
	    			} else if (cameraErrorCode == ImiErrorCode.IMI_INVALID_MODE.toNative()
	    					|| deviceErrorCode == ImiErrorCode.IMI_INVALID_MODE.toNative()) {
	    				errmsg = "Mode not supported";
	    			} else if (cameraErrorCode == -9
	    					|| deviceErrorCode == -9) {
	    				errmsg = "UVC pipe error";
	    			} else if (cameraOpened && deviceOpened && cameraErrorCode != 0 && deviceErrorCode != 0) {
	            		errmsg = "start Camera+Device stream failed";
	    			} else if (cameraErrorCode != 0 && cameraOpened) {
	            		errmsg = "start Camera stream failed";
	    			} else if (deviceErrorCode != 0 && deviceOpened) {
	            		errmsg = "start Device stream failed";
	    			}
	            	// 用哪個就顯示哪個吧
	            	if (cameraErrorCode != 0) {
	            		// The camera code wins when both are set. When both are 0 nothing is sent,
	            		// because a denial handler already reported, as when the camera permission
	            		// is denied after a clean device open.
	            		m_openlistener.onOpenDeviceFailed( "[" + cameraErrorCode + "] " + errmsg );
	            	} else if (deviceErrorCode != 0) {
	            		m_openlistener.onOpenDeviceFailed( "[" + deviceErrorCode + "] " + errmsg );
	            	}
	            }
			} catch (InterruptedException e) {
				// An interrupt is only logged; no callback is sent.
				ImiLog.e("awaitInTask OPEN failed catch " + e.toString());
			}
		}
	}
	
	/**
	 * AsyncTask-pool form of AwaitThread with the same decision and message rules.
	 */
	private void awaitInTask(ImiDevice imidevice,CountDownLatch latch, int streamFlags) {

		new ImiLoaderTask(){
			
			@Override
			protected int doTask() throws IOException {
				ImiLog.d("!!ImiLoaderTask awaitInTask");
				// Raised to maximum priority on the shared AsyncTask thread for the rest of this
				// task.
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				try {
					latch.await(120, TimeUnit.SECONDS);
					b_DeviceOpenning = false;

					ImiLog.d("!!end open");
		            if ( (b_DeviceOpened && b_CameraOpened && isStreamOn(streamFlags)) ) {
		            		// reset status
		            		m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
		            		// trigger callback
		            		m_openlistener.onOpenDeviceSuccess();
		            } else{
						final int deviceErrorCode = tmp_DeviceErrorCode;
						final int cameraErrorCode = tmp_CameraErrorCode;
						final boolean deviceOpened = b_DeviceOpened;
						final boolean cameraOpened = b_CameraOpened;
						ImiLog.e("awaitInTask OPEN failed");

		    			// The codes and open flags were copied above because close() resets them.
		    			imidevice.close();
		        		String errmsg = "open device failed";
		    			if (cameraErrorCode == ImiErrorCode.IMI_DEVICE_BUSY.toNative()
		    					|| deviceErrorCode == ImiErrorCode.IMI_DEVICE_BUSY.toNative()) {
		    				errmsg = "device busy";
		    			} else if (cameraErrorCode == ImiErrorCode.IMI_INVALID_DEVICE.toNative()
		    					|| deviceErrorCode == ImiErrorCode.IMI_INVALID_DEVICE.toNative()) {
		    				errmsg = "Device is not UVC-compliant";
		    			} else if (cameraErrorCode == ImiErrorCode.IMI_INVALID_MODE.toNative()
		    					|| deviceErrorCode == ImiErrorCode.IMI_INVALID_MODE.toNative()) {
		    				errmsg = "Mode not supported";
		    			} else if (cameraErrorCode == -9
		    					|| deviceErrorCode == -9) {
		    				errmsg = "UVC pipe error";
		    			} else if (cameraOpened && deviceOpened && cameraErrorCode != 0 && deviceErrorCode != 0) {
		            		errmsg = "start Camera+Device stream failed";
		    			} else if (cameraErrorCode != 0 && cameraOpened) {
		            		errmsg = "start Camera stream failed";
		    			} else if (deviceErrorCode != 0 && deviceOpened) {
		            		errmsg = "start Device stream failed";
		    			}
		            	// 用哪個就顯示哪個吧
		            	if (cameraErrorCode != 0) {
		            		m_openlistener.onOpenDeviceFailed( "[" + cameraErrorCode + "] " + errmsg );
		            	} else if (deviceErrorCode != 0) {
		            		m_openlistener.onOpenDeviceFailed( "[" + deviceErrorCode + "] " + errmsg );
		            	}
		            }

				} catch (InterruptedException e) {
					ImiLog.e("awaitInTask OPEN failed catch " + e.toString());
				}
				
				return 0;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	/**
	 * Writes the camera's file descriptor as decimal text, 57 as the two characters 5 and 7, into
	 * a text file in the ImiNect configure data path, or in the app files directory when that path
	 * is null.
	 */
	private void SetSonixFwFd(int fd) {
		// write the sonix device fd to sonixfwfd.txt
		ImiLog.d("set Sonix fd = " + fd);
		File filepath = null;
		// The configure directory is created when missing; a failure there is printed and the file
		// step still runs.
		if(null != ImiNect.getConfigureDataPath()){
			try {
				filepath = new File(ImiNect.getConfigureDataPath());
				if (!filepath.exists()) {
					filepath.mkdirs();
				}
			} catch (Exception e) {
				ImiLog.d("@@@@@ set Sonix fd file path error " );
				e.printStackTrace();
			}
		} else {
			filepath = m_context.getFilesDir();
		}
			
		File file = new File(filepath, "sonixfwfd.txt");
		try {
			// Any old file is deleted first, so the file holds only the latest descriptor.
			if (file.exists()) {
				ImiLog.d("sonixfwfd.txt exsit and delete");
				file.delete();
			}
			if (file.createNewFile()) {
				ImiLog.d("create sonixfwfd.txt success");
				// Mode rwd writes content through to storage on each write; seeking to the length
				// of the new, empty file starts at 0.
				RandomAccessFile raf = new RandomAccessFile(file, "rwd");
				raf.seek(file.length());
				String strcontext = String.format(Locale.ROOT, "%d", fd);
				raf.write(strcontext.getBytes());
				raf.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Drops the last two segments of a device name and rejoins the rest with slashes. Example:
	 * /dev/bus/usb/001/005 becomes /dev/bus/usb; a name with fewer than three segments gives null.
	 */
	private String getUSBFSName(String name) {
		String result = null;
		String[] v = null;
		if (!TextUtils.isEmpty(name)) {
			v = name.split("/");
		}
		// Splitting a name that starts with a slash gives an empty first segment, so the rebuilt
		// path keeps its leading slash.
		if (v != null && v.length > 2) {
			StringBuilder sb = new StringBuilder(v[0]);
			for (int i = 1; i < v.length - 2; ++i) {
				sb.append("/").append(v[i]);
			}
			result = sb.toString();
		}
		return result;
	}
	
	/**
	 * Passes the device name as the usbfs path, together with this object and the IMI_DEVICE flag.
	 */
	private int openDevice(int vid, int pid, int fd, String usbFsPath) {
		if (fd > 0 && !TextUtils.isEmpty(usbFsPath)){
			return NativeMethods.checkReturnStatus
					(NativeMethods.imiOpenDevice2(vid, pid, fd, usbFsPath, this, ImiDeviceFlags.IMI_DEVICE.toNative()));
		}else{
			return -1;
		}
	}

	/**
	 * Opens by URI for the file/net drivers; an empty URI returns IMI_INVALID_PARAM with no native
	 * call.
	 */
	private int openDevice(@NonNull String deviceUri) {
		if (TextUtils.isEmpty(deviceUri)){
			return ImiErrorCode.IMI_INVALID_PARAM.toNative();
		}else{
			return NativeMethods.checkReturnStatus(NativeMethods.imiOpenDevice(deviceUri, this, ImiDeviceFlags.IMI_DEVICE.toNative()));
		}
	}
	
	/**
	 * Passes this object with the USB ids, descriptor, bus number, device address and usbfs root.
	 */
	private int openCamera(int venderId, int productId, int fd, int busNum ,int devAddr, String usbfs) {
		return NativeMethods.nativeOpenCamera2(this, venderId, productId, fd, busNum, devAddr, usbfs);
	}
	
	/**
	 * Turns colour/device frame sync on or off on the camera handle; synchronized, so concurrent
	 * callers run one after the other.
	 */
	private int syncFrames(boolean bsync) {
		synchronized (this) {
			
			// Returns 0 with no native call when the state already matches, so the colour and
			// device closes that follow a sync-off in stopStream make no further native call.
			if ( b_SyncFramesExecuting || ( b_SyncFramesOn == bsync ) ) {
				return 0;
			} else {
				// Turning sync on needs b_EnableFramesSync, while turning it off is allowed
				// whenever it is on. Example: after setFramesSync(false), asking for true while
				// off returns IMI_NOT_PERMITTED, and asking for false while on goes through.
				if ( b_EnableFramesSync || b_SyncFramesOn ) {
					// do nothing
				} else {
					ImiLog.d("FramesSync is Off");
					return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
				}
			}
			
			// The native call uses the camera handle even when a device-side stream triggered it.
			b_SyncFramesExecuting = true;
			int ret = NativeMethods.nativeSetFramesSync(m_cameraHandle, bsync);
			if ( ret != 0 ){
				if ( b_DeviceOpenning ){
					m_Status.setStatus(ImiStatus.IMI_STATUS_open_SyncFrames_Failed, ret);
				}else{
					m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_SyncFrames_Failed, ret);
				}
			}
			ImiLog.d("syncFrames " + bsync + " ret = " + ret);
			// The requested state is recorded even when the native call fails, so the same request
			// later returns 0 at once.
			b_SyncFramesOn = bsync;
			b_SyncFramesExecuting = false;
			
			return ret;
		}
	}
	
	/** 
	 * @Note SetExposureArea
	 */
	public int setExposureArea(int startX,int startY,int areaWidth,int areaHeight){
		// Only on an IMI_A200 with the colour stream open; otherwise -1 with no native call.
		int ret = -1 ;
		if ( m_CurDeviceWrapper != null && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200 &&
				m_Streams.get(ImiStreamType.COLOR).isOpened() ){
			ret = NativeMethods.nativeSetExposureArea(m_cameraHandle , startX , startY , areaWidth , areaHeight);			
		}
		ImiLog.d("SetExposureArea  ret = " + ret);
		return ret;
	}
	
	/** 
	 * @Note ClearExposureArea 
	 */
	public int clearExposureArea(){
		// Same rule as setExposureArea.
		int ret = -1;
		if ( m_CurDeviceWrapper != null && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200 &&
				m_Streams.get(ImiStreamType.COLOR).isOpened() ){
			ret = NativeMethods.nativeClearExposureArea(m_cameraHandle);
			
		}
		ImiLog.d("ClearExposureArea  ret = " + ret);
		return ret;
		
	}

	/** 
	 * @Note close device
	 */
	public int close() {
		
		// The state check and the switch to b_DeviceClosing happen under the monitor; the teardown
		// itself runs outside it.
		synchronized (this) {
			if (b_DeviceClosing){
				ImiLog.w("Device is closing !");
				return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
			}else if(b_DeviceOpenning){
				ImiLog.w("Device is openning !");
				return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
			}
			// Set here and cleared on both paths below; open() refuses while it is set.
			b_DeviceClosing = true;
			// Nothing open: the USB helper is still released, and IMI_NOT_OPEN is returned.
			if ((!b_DeviceOpened && (!bSupportUVC || !b_CameraOpened))){
				if (null != m_UsbHelper){
					m_UsbHelper.close();
					m_UsbHelper.destroy();
					m_UsbHelper = null;
				}
				b_DeviceClosing = false;
				return ImiErrorCode.IMI_NOT_OPEN.toNative();
			}
		}
		
		// The remembered state listener is forgotten, so it has to be added again after the next
		// open.
		m_deviceStateListener = null;
			
		long stopTime  = System.currentTimeMillis();
		
		// Every stream stops before the handles close; with UVC this takes the two-task path,
		// since the full mask holds colour and device-side types.
		stopStream(MAX_STREAM_FLAGS);
		
		ImiLog.d("stopStream all use " + (System.currentTimeMillis() - stopTime));
		// The camera closes before the device; failures are only logged, and close() still returns
		// 0.
		if (b_CameraOpened) {
			tmpCameraTime = System.currentTimeMillis();
			int ret = NativeMethods.nativeCloseCamera(m_cameraHandle);
			if (0 == ret)
				ImiLog.d("Camera Closed use " +  (System.currentTimeMillis() - tmpCameraTime));
			else
				ImiLog.e("Camera Close failed ret = " + ret);
		}
		// The device handle is closed only if its open had succeeded.
		if (b_DeviceOpened) {
			tmpDeviceTime = System.currentTimeMillis();
			int ret = NativeMethods.checkReturnStatus(NativeMethods.imiCloseDevice(m_deviceHandle));
			if ( ret  == ImiErrorCode.IMI_OK.toNative()  ){
				ImiLog.d("Device Closed use " + (System.currentTimeMillis() - tmpDeviceTime));
			}else{
				ImiLog.e("Device Close failed ret = " + ret );
			}
		}
		//reset parameters and release resources 
		
		m_context = null;
		if ( null != m_UsbHelper ){
			if (!b_DeviceOpenning)
				m_UsbHelper.close();
			m_UsbHelper.destroy();
			m_UsbHelper = null ;
		}
		// Everything below returns the object to its constructed state, so open() can run again.
		m_CurDeviceWrapper = null ;
		
		bSupportColorStream = true;
		
		b_EnableFramesSync = true;
		b_SyncFramesOn = false;
		b_SyncFramesExecuting = false;
		m_CameraAEMode = 0;
		tmp_CameraErrorCode = -1;
		tmp_DeviceErrorCode = -1;

		m_DeviceAttribute = null;
		
		m_deviceHandle = -1;
		b_DeviceOpened = false;
		
		m_cameraHandle = -1;
		b_CameraOpened = false;
		bSupportUVC = false;
		
		// Each stream drops its handle, supported-mode list and flags, and gets its default mode
		// back.
		for (ImiStream s : m_Streams.values()) {
			s.reset();
		}
		m_openDeviceLatch = null;
		m_startStreamLatch = null;
		m_stopStreamLatch = null;
		
		b_DeviceClosing = false;
		// Grouping is switched off here too, which covers the case where stopStream returned early
		// because no stream was open.
		setEnableGroup(false);
		
		ImiLog.d("close end");
		return 0;
	}
	
	// thread use to start Camera and Device stream in Camera+Device mixed mode
	private class StartMixCameraDeviceStreamThread implements Runnable {

		private final ImiDevice imidevice;

		private final int streamFlags;
		
		public StartMixCameraDeviceStreamThread(ImiDevice imidevice, int streamFlags ) {
			this.imidevice = imidevice;
			this.streamFlags = streamFlags;
		}

		@Override
		public void run() {
			// Starts the device side and colour in one task: at most one depth-based type in the
			// order DEPTH, DEPTH_SKELETON, USER_INDEX_SKELETON, SKELETON, then IR, DEPTH_IR and
			// FLOOD_IR, and COLOR last.
			ImiLog.d("StartDeviceStreamThread startDeviceStream");
			int ret = -1;
			try {
				if ( isFlagOn(streamFlags, ImiStreamType.DEPTH) ) {
					ret = m_Streams.get(ImiStreamType.DEPTH).open();
				}else if(isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
					ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
				}else if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
					ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
				}else if (isFlagOn(streamFlags, ImiStreamType.SKELETON)){
					ret = m_Streams.get(ImiStreamType.SKELETON).open();
				}
				if (isFlagOn(streamFlags, ImiStreamType.IR)) {
					ret = m_Streams.get(ImiStreamType.IR).open();
				}
				if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)){
					ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
				}
				if(isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)){
					ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
				}
				// COLOR needs no flag check here: this task is submitted only when COLOR is in the
				// mask.
				ret = m_Streams.get(ImiStreamType.COLOR).open();
			} catch (IllegalStateException e) {
				ImiLog.e("IllegalStateException start Device stream");
			}
			// ret holds the colour result by now; the caller judges success by isStreamOn, not by
			// this code.
			tmp_DeviceErrorCode = ret;
			// Counts down twice because this single task does the work of both latch parties.
			m_startStreamLatch.countDown();
			m_startStreamLatch.countDown();
		}
	}
	
	
	// thread use to start device streams
	private class StartDeviceStreamThread implements Runnable {

		private final ImiDevice imidevice;
		
		private final int streamFlags;

		public StartDeviceStreamThread(ImiDevice imidevice, int streamFlags) {
			this.imidevice = imidevice; 
			this.streamFlags = streamFlags;
		}

		@Override
		public void run() {
			// Device-side half of a split start; it counts down once and stores the last result in
			// tmp_DeviceErrorCode.
			ImiLog.d("StartDeviceStreamThread startDeviceStream");
			int ret = -1;
			try {
				if ( isFlagOn(streamFlags, ImiStreamType.DEPTH) ) {
					ret = m_Streams.get(ImiStreamType.DEPTH).open();
				}else if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
					ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
				}else if(isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
					ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
				}else if(isFlagOn(streamFlags, ImiStreamType.SKELETON)){
					ret = m_Streams.get(ImiStreamType.SKELETON).open();
				}
				if (isFlagOn(streamFlags, ImiStreamType.IR)) {
					ret = m_Streams.get(ImiStreamType.IR).open();
				}
				
				if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)){
					ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
				}
				
				if(isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)){
					ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
				}				
				
			} catch (IllegalStateException e) {
				ImiLog.e("IllegalStateException start Device stream");
			}
			tmp_DeviceErrorCode = ret;
			// Paired with a colour task that supplies the latch's second count.
			m_startStreamLatch.countDown();
		}
	}

    private void startDeviceStreamInTask(ImiDevice imidevice, int streamFlags){
        ImiLoaderTask myTask = new ImiLoaderTask(){
            protected int doTask() throws IOException{
                ImiLog.d("ImiLoaderTask startDeviceStream");
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                int ret = -1;
                try {
                    // only one of the depth-based streams is opened
                    if (isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
                        ret = (m_Streams.get(ImiStreamType.DEPTH)).open();
                    } else if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
                        ret = (m_Streams.get(ImiStreamType.DEPTH_SKELETON)).open();
                    } else if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
                        ret = (m_Streams.get(ImiStreamType.USER_INDEX_SKELETON)).open();
                    } else if (isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
                        ret = (m_Streams.get(ImiStreamType.SKELETON)).open();
                    }
                    if (isFlagOn(streamFlags, ImiStreamType.IR)) {
                        ret = (m_Streams.get(ImiStreamType.IR)).open();
                    }
                    if (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)) {
                        ret = (m_Streams.get(ImiStreamType.DEPTH_IR)).open();
                    }
                    if (isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
                        ret = (m_Streams.get(ImiStreamType.FLOOD_IR)).open();
                    }
                } catch (IllegalStateException e) {
                    ImiLog.e("IllegalStateException start Device stream");
                }
                tmp_DeviceErrorCode = ret;
                m_startStreamLatch.countDown();
                return ret;
            }
        };
        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class StartCameraStreamThread implements Runnable {
        
        private final ImiDevice imidevice;
        public StartCameraStreamThread(ImiDevice imidevice) {
            this.imidevice = imidevice;
        }
        @Override
        public void run() {
            // Colour half of a split start; it counts down once and stores the result in
            // tmp_CameraErrorCode.
            ImiLog.d("StartCameraStreamThread startColorStream");
            int ret = -1;
            try {
                ret = (m_Streams.get(ImiStreamType.COLOR)).open();
            } catch (IllegalStateException e) {
                ImiLog.e("IllegalStateException start Camera stream");
            }
            tmp_CameraErrorCode = ret;
            m_startStreamLatch.countDown();
        }
    }

    private void startCameraStreamInTask(ImiDevice imidevice){
        ImiLoaderTask myTask = new ImiLoaderTask(){
            protected int doTask() throws IOException{
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                ImiLog.d("ImiLoaderTask startColorStream");
                int ret = -1;
                try {
                    ret = (m_Streams.get(ImiStreamType.COLOR)).open();
                } catch (IllegalStateException e) {
                    ImiLog.e("IllegalStateException start Camera stream");
                }
                tmp_CameraErrorCode = ret;
                m_startStreamLatch.countDown();
                return ret;

            }
        };
        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class StopDeviceStreamThread implements Runnable {

        private final ImiDevice imidevice;
        private final int streamFlags;
        public StopDeviceStreamThread(ImiDevice imidevice, int streamFlags) {
            this.imidevice = imidevice;
            this.streamFlags = streamFlags;
        }
        @Override
        public void run() {
            // Closes every flagged device-side stream, not just one depth-based type, and counts
            // down once for stopStream's two-party latch.
            ImiLog.d("StopDeviceStreamThread stopDeviceStream");
            int ret = -1;
            try {
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
                    ret = (m_Streams.get(ImiStreamType.DEPTH)).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
                    ret = (m_Streams.get(ImiStreamType.DEPTH_SKELETON)).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
                    ret = (m_Streams.get(ImiStreamType.USER_INDEX_SKELETON)).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
                    ret = (m_Streams.get(ImiStreamType.SKELETON)).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.IR)) {
                    ret = (m_Streams.get(ImiStreamType.IR)).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)) {
                    ret = (m_Streams.get(ImiStreamType.DEPTH_IR)).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
                    ret = (m_Streams.get(ImiStreamType.FLOOD_IR)).close();
                }
                ImiLog.d("device stream has stopped");
            } catch (IllegalStateException e) {
                ImiLog.e("IllegalStateException stop Device stream");
            }
            // Counted down after the closes, even when an IllegalStateException cut them short.
            m_stopStreamLatch.countDown();
        }
    }

    private void stopDeviceStreamInTask(ImiDevice imidevice, int streamFlags){
        ImiLoaderTask myTask = new ImiLoaderTask(){
            protected int doTask() throws IOException{
                ImiLog.d("ImiLoaderTask stopDepthStream");
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                int ret = -1;
                try {
                    if (isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
                        ret = (m_Streams.get(ImiStreamType.DEPTH)).close();
                    }
                    if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
                        ret = (m_Streams.get(ImiStreamType.DEPTH_SKELETON)).close();
                    }
                    if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
                        ret = (m_Streams.get(ImiStreamType.USER_INDEX_SKELETON)).close();
                    }
                    if (isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
                        ret = (m_Streams.get(ImiStreamType.SKELETON)).close();
                    }
                    if (isFlagOn(streamFlags, ImiStreamType.IR)) {
                        ret = (m_Streams.get(ImiStreamType.IR)).close();
                    }
                    if (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)) {
                        ret = (m_Streams.get(ImiStreamType.DEPTH_IR)).close();
                    }
                    if (isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
                        ret = (m_Streams.get(ImiStreamType.FLOOD_IR)).close();
                    }
                } catch (IllegalStateException e) {
                    ImiLog.e("IllegalStateException stop Device stream");
                }
                m_stopStreamLatch.countDown();
                return ret;
            }
        };
        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    private class StopCameraStreamThread implements Runnable {
        
        private final ImiDevice imidevice;
        public StopCameraStreamThread(ImiDevice imidevice) {
            this.imidevice = imidevice;
        }
        @Override
        public void run() {
            // Colour half of the split stop; it runs at the same time as the device half, and
            // syncFrames being synchronized keeps their sync-off attempts from overlapping.
            ImiLog.d("StopCameraStreamThread stopColorStream");
            int ret = -1;
            try {
                ret = (m_Streams.get(ImiStreamType.COLOR)).close();
                ImiLog.d("colorStream has stopped");
            } catch (IllegalStateException e) {
                ImiLog.e("IllegalStateException stop Camera stream");
            }
            m_stopStreamLatch.countDown();
        }
    }

    private void stopCameraStreamInTask(ImiDevice imidevice){
        ImiLoaderTask myTask = new ImiLoaderTask(){
            protected int doTask() throws IOException{
                ImiLog.d("ImiLoaderTask stopColorStream");
                Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
                int ret = -1;
                try {
                    ret = (m_Streams.get(ImiStreamType.COLOR)).close();
                } catch (IllegalStateException e) {
                    ImiLog.e("IllegalStateException stop Camera stream");
                }
                m_stopStreamLatch.countDown();
                return ret;
            }
        };
        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Maps the four colour pixel formats to camera formats; any other format becomes RGB888 with
     * the same size and fps. Example: a DEP_16BIT 640x480 mode converts to RGB888 640x480.
     */
    private ImiCameraFrameMode FrameModeToCameraFrameMode(ImiFrameMode mode)
    {
        ImiCameraPixelFormat format = ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_RGB888;
        switch (mode.getFormat()) {
            case IMI_PIXEL_FORMAT_IMAGE_YUV422:
                format = ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_YUYV;
                break;
            case IMI_PIXEL_FORMAT_IMAGE_RGB24:
                format = ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_RGB888;
                break;
            case IMI_PIXEL_FORMAT_IMAGE_YUV420SP:
                format = ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_YUV420SP;
                break;
            case IMI_PIXEL_FORMAT_IMAGE_MJPEG:
                format = ImiCameraPixelFormat.IMI_CAMERA_PIXEL_FORMAT_MJPEG;
                break;
            default:
                break;
        }
        return new ImiCameraFrameMode(format, mode.getResolutionX(), mode.getResolutionY(), mode.getFramerate());
    }

    /**
     * Reverse of FrameModeToCameraFrameMode; an unknown camera format becomes RGB24.
     */
    private ImiFrameMode CameraFrameModeToFrameMode(ImiCameraFrameMode mode)
    {
        ImiPixelFormat format = ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_RGB24;
        switch (mode.getPixelFormat()) {
            case IMI_CAMERA_PIXEL_FORMAT_YUYV:
                format = ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_YUV422;
                break;
            case IMI_CAMERA_PIXEL_FORMAT_RGB888:
                format = ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_RGB24;
                break;
            case IMI_CAMERA_PIXEL_FORMAT_YUV420SP:
                format = ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_YUV420SP;
                break;
            case IMI_CAMERA_PIXEL_FORMAT_MJPEG:
                format = ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_MJPEG;
                break;
            default:
                break;
        }
        return new ImiFrameMode(format, mode.getWidth(), mode.getHeight(), mode.getFps());
    }

    private boolean isFlagOn(int streamFlags, ImiStreamType streamType)
    {
        // Every type bit is positive and masks stay within 0xFF, so the AND is positive exactly
        // when the bit is set: 0x03 & 0x02 = 2 means DEPTH is on.
        return (streamFlags & streamType.toNative()) > 0;
    }

    private boolean isFlagOff(int streamFlags, ImiStreamType streamType)
    {
        return !isFlagOn(streamFlags, streamType);
    }

    private boolean isStreamOn(int streamFlags)
    {
        // True when every flagged stream is open; unflagged streams are ignored and a mask of 0
        // gives true. Example: 0x03 with DEPTH open and COLOR closed gives false.
        return

                (isFlagOff(streamFlags, ImiStreamType.DEPTH)             || (isFlagOn(streamFlags, ImiStreamType.DEPTH)            && m_Streams.get(ImiStreamType.DEPTH)      .isOpened()))           &&
                        (isFlagOff(streamFlags, ImiStreamType.COLOR)           || (isFlagOn(streamFlags, ImiStreamType.COLOR)            && m_Streams.get(ImiStreamType.COLOR)      .isOpened()))           &&
                        (isFlagOff(streamFlags, ImiStreamType.IR)              || (isFlagOn(streamFlags, ImiStreamType.IR)               && m_Streams.get(ImiStreamType.IR)         .isOpened()))           &&
                        (isFlagOff(streamFlags, ImiStreamType.DEPTH_SKELETON)    || (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)   && m_Streams.get(ImiStreamType.DEPTH_SKELETON) .isOpened()))   &&
                        (isFlagOff(streamFlags, ImiStreamType.USER_INDEX_SKELETON) || (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)&& m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened()))&&
                        (isFlagOff(streamFlags, ImiStreamType.SKELETON)          || (isFlagOn(streamFlags, ImiStreamType.SKELETON)         && m_Streams.get(ImiStreamType.SKELETON)   .isOpened()))          &&
                        (isFlagOff(streamFlags, ImiStreamType.DEPTH_IR)          || (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)         && m_Streams.get(ImiStreamType.DEPTH_IR)   .isOpened()))          &&
                        (isFlagOff(streamFlags, ImiStreamType.FLOOD_IR)          || (isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)         && m_Streams.get(ImiStreamType.FLOOD_IR)   .isOpened()));
    }

    private boolean isStreamOff(int streamFlags)
    {
        // True when every flagged stream is closed; a mask of 0 also gives true, so stopStream(0)
        // on an open device returns IMI_OK.
        return

                (isFlagOff(streamFlags, ImiStreamType.DEPTH)             || (isFlagOn(streamFlags, ImiStreamType.DEPTH)            && !m_Streams.get(ImiStreamType.DEPTH)      .isOpened()))           &&
                        (isFlagOff(streamFlags, ImiStreamType.COLOR)           || (isFlagOn(streamFlags, ImiStreamType.COLOR)            && !m_Streams.get(ImiStreamType.COLOR)      .isOpened()))           &&
                        (isFlagOff(streamFlags, ImiStreamType.IR)              || (isFlagOn(streamFlags, ImiStreamType.IR)               && !m_Streams.get(ImiStreamType.IR)         .isOpened()))           &&
                        (isFlagOff(streamFlags, ImiStreamType.DEPTH_SKELETON)    || (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)   && !m_Streams.get(ImiStreamType.DEPTH_SKELETON) .isOpened()))   &&
                        (isFlagOff(streamFlags, ImiStreamType.USER_INDEX_SKELETON) || (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)&& !m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened()))&&
                        (isFlagOff(streamFlags, ImiStreamType.SKELETON)          || (isFlagOn(streamFlags, ImiStreamType.SKELETON)         && !m_Streams.get(ImiStreamType.SKELETON)   .isOpened()))          &&
                        (isFlagOff(streamFlags, ImiStreamType.DEPTH_IR)          || (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)         && !m_Streams.get(ImiStreamType.DEPTH_IR)   .isOpened()))          &&
                        (isFlagOff(streamFlags, ImiStreamType.FLOOD_IR)          || (isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)         && !m_Streams.get(ImiStreamType.FLOOD_IR)   .isOpened()));
    }

    /**
     * Returns true if more than one of the mutually exclusive depth-based streams is requested.
     */
    private boolean isStreamFlagsInvalid(int streamFlags)
    {
        // Counts the six exclusive types, DEPTH, DEPTH_SKELETON, USER_INDEX_SKELETON, SKELETON,
        // DEPTH_IR and FLOOD_IR. Example: COLOR|IR = 0x05 counts 0 and passes, DEPTH|FLOOD_IR =
        // 0x82 counts 2 and fails.
        int mutexNum = 0;
        if(isFlagOn(streamFlags,ImiStreamType.DEPTH)){
            ++mutexNum;
        }
        if(isFlagOn(streamFlags,ImiStreamType.DEPTH_SKELETON)){
            ++mutexNum;
        }
        if(isFlagOn(streamFlags,ImiStreamType.USER_INDEX_SKELETON)){
            ++mutexNum;
        }
        if(isFlagOn(streamFlags,ImiStreamType.SKELETON)){
            ++mutexNum;
        }
        if(isFlagOn(streamFlags,ImiStreamType.DEPTH_IR)){
            ++mutexNum;
        }
        if(isFlagOn(streamFlags,ImiStreamType.FLOOD_IR)){
            ++mutexNum;
        }
        if(mutexNum > 1){
            return true;
        }else{
            return false;
        }
    }


    /**
     * Only stores the switch; it takes effect at the next syncFrames call and does not turn off a
     * sync that is already on.
     */
    public int setFramesSync(boolean bSync){
        b_EnableFramesSync = bSync;
        return 0;
    }
    public boolean isFramesSyncEnable() {
        return b_EnableFramesSync;
    }

    /**
     * Enables or disables frame grouping. When enabled, a timer runs GetFramesTask periodically.
     */
    public void setEnableGroup(boolean bgroup){
        if(bgroup && !bGroupFrame){
            m_timer = new Timer();
            // First run at once, then every 1000/65 = 15 ms by integer division, with a fixed
            // delay between runs.
            m_timer.schedule(new GetFramesTask(), 0, 1000/65);
            bGroupFrame = true;
        }else if(!bgroup && bGroupFrame){
            // Cancelling drops the pending runs; the queues keep their contents until
            // clearGroupBuffers or destroyImp.
            m_timer.cancel();
            bGroupFrame = false;
        }
    }

    private void clearGroupBuffers(){
        // Called by startStream before streams start, so leftover frames cannot pair with new
        // ones.
        colorFrameQueue.clear();
        groupFramesQueueback.clear();
        groupFramesQueueFront.clear();
    }

    /**
     * <p>
     * Param: None
     * @return True if frame grouping is enabled, else false
     *
     */
    public boolean isGroupFramesEnable(){
        return bGroupFrame;
    }

    /**
     * Sends a start or stop request, through raw property 4095, for a device-side stream that is
     * already open, and to the camera when COLOR is flagged and open.
     */
    public int hotStartOrStopStream(int streamFlags, boolean isOpen) {
        int ret = ImiErrorCode.IMI_INVALID_OPERATION.toNative();
        int nType =0;
        // Later checks override earlier ones, so the code comes from the last flagged open stream
        // in the order IR 3, DEPTH 1, DEPTH_IR 4, FLOOD_IR 5. Example: DEPTH|FLOOD_IR with both
        // open gives 5.
        if(this.isFlagOn(streamFlags,ImiStreamType.IR)&&m_Streams.get(ImiStreamType.IR)              .isOpened()) {
            nType=3;
        }
        if(this.isFlagOn(streamFlags,ImiStreamType.DEPTH)&&m_Streams.get(ImiStreamType.DEPTH)      .isOpened()) {
            nType=1;
        }
        if(this.isFlagOn(streamFlags,ImiStreamType.DEPTH_IR)&&m_Streams.get(ImiStreamType.DEPTH_IR)      .isOpened()) {
            nType=4;
        }
        if(this.isFlagOn(streamFlags,ImiStreamType.FLOOD_IR)&&m_Streams.get(ImiStreamType.FLOOD_IR)      .isOpened()) {
            nType=5;
        }
        if(nType>0){
    	    // Ten-byte payload written byte by byte; only the seventh byte, the type code, and the
    	    // eighth, 5 for open and 4 for stop, depend on the arguments.
    	    ByteBuffer bf1 = ByteBuffer.allocateDirect(10);
            bf1.order(ByteOrder.nativeOrder());
            bf1.put((byte)0x01);
            bf1.put((byte)0x00);
            bf1.put((byte)0x32);
            bf1.put((byte)0x02);
            bf1.put((byte)0x00);
            bf1.put((byte)0x04);
            bf1.put((byte)nType);
            bf1.put((byte)(isOpen?5:4));
            bf1.put((byte)0xff);
            bf1.put((byte)0xff);
            // The device result is returned only when no colour stream is involved; otherwise the
            // camera result replaces it.
            ret = setProperty(4095, bf1);
            // With an open, flagged COLOR stream the camera's result is returned, otherwise the
            // setProperty result.
            if(this.isFlagOn(streamFlags,ImiStreamType.COLOR)&&m_Streams.get(ImiStreamType.COLOR)      .isOpened()) {
                ret = NativeMethods.nativeStartOrStopCameraStream(m_cameraHandle, isOpen);
                return ret;
            }
            return ret;
            
        }
        // No flagged stream is open, so nothing is sent.
        return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
        
    }

	/**
	 * Initialize stream(open stream).
	 *
	 * Note: This is a auxiliary function before streaming
	 *
	 * @param   streamFlags  	Open stream by the combination flag(can be several flag f "|" operation).Such as :(ImiNect.ImiStreamType.COLOR | ImiNect.ImiStreamType.DEPTH)
	 * @return  If success is 0(IMI_OK),otherwise an error code will be returned
	 */
	private int initStream(int streamFlags)
	{
		// Same checks and start order as startStream, except that status codes follow
		// b_DeviceOpenning, a call during open or close is not flagged, and the group buffers are
		// left alone.
		int ret = -1;

        // Range 0..MAX_STREAM_FLAGS, that is 0..0xFF.
        if ((streamFlags < 0) || (streamFlags > MAX_STREAM_FLAGS)) {
            if (b_DeviceOpenning) {
                m_Status.setStatus(ImiStatus.IMI_STATUS_open_streamFlags_invalid, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            } else {
                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_streamFlags_invalid, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            }
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }

		// At least one handle must be open: the device, or the camera on a UVC device.
		if (!b_DeviceOpened && (!bSupportUVC || !b_CameraOpened)) {
			m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_device_not_opened, ImiErrorCode.IMI_NOT_OPEN.toNative());
			return ImiErrorCode.IMI_NOT_OPEN.toNative();
		}


        // A mask whose streams all run already succeeds at once, and so does a mask of 0.
        if (isStreamOn(streamFlags)) {
            ImiLog.w("streams was already started");
            return ImiErrorCode.IMI_OK.toNative();
        }

		// The checks against streams already running apply on an IMI_A200 and also when no wrapper
		// is set.
		if (m_CurDeviceWrapper == null || m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200)
		{
			if ((m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(streamFlags, ImiStreamType.IR)) ||
					(m_Streams.get(ImiStreamType.IR).isOpened() && isFlagOn(streamFlags, ImiStreamType.DEPTH))) {
				m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
				ImiLog.w("this Device is not support Depth and IR together");
				return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			}else if ((m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) ||
					(m_Streams.get(ImiStreamType.FLOOD_IR).isOpened() && isFlagOn(streamFlags, ImiStreamType.DEPTH))) {
				m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
				ImiLog.w("this Device is not support Depth and FLOOD_IR together");
				return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			}
		}
		else
		{
			if ((m_Streams.get(ImiStreamType.COLOR).isOpened() && isFlagOn(streamFlags, ImiStreamType.IR)) ||
					!m_Streams.get(ImiStreamType.IR).isOpened() || !isFlagOn(streamFlags, ImiStreamType.COLOR)) {
				// no combination restriction on non-A200 devices
			}
		}

		// Drivers other than USB cannot stream IR or DEPTH_IR.
		if(m_driverInfo != null)
		{
			if(m_driverInfo.getDriverType() != ImiDriverType.IMI_DRIVER_USB)
			if((isFlagOn(streamFlags, ImiStreamType.IR)) || isFlagOn(streamFlags,ImiStreamType.DEPTH_IR)) {
				ImiLog.w("this Device is not support IR/Depth_IR");
				return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			}
		}
		// No more than one depth-based type in the request itself.
		if (isStreamFlagsInvalid(streamFlags))
		{
			m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_5_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
			ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
			return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
		}
		// A requested depth-based type also conflicts with any other depth-based type already
		// running. Example: with DEPTH_SKELETON open, a request for DEPTH is refused.
		if ((isFlagOn(streamFlags, ImiStreamType.DEPTH) &&
				(m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
						m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
						m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
						m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() )) ||

				(isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) &&
						(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
								m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() )) ||

				(isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) &&
						(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() )) ||

				(isFlagOn(streamFlags, ImiStreamType.SKELETON) &&
						(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() )) ||

				(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR) &&
						(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.SKELETON).isOpened() ))
				)
		{
			m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_5_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
			ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
			return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
		}

		// Colour plus any device-side type on a UVC device goes through one pool task and a latch.
		if (bSupportUVC && (isFlagOn(streamFlags, ImiStreamType.DEPTH) ||
				isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) ||
				isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) ||
				isFlagOn(streamFlags, ImiStreamType.SKELETON) ||
				isFlagOn(streamFlags, ImiStreamType.IR)||
				isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)||
				isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) &&
				isFlagOn(streamFlags, ImiStreamType.COLOR))
		{
			if (b_StreamStarting)
			{
				ImiLog.w("Stream is starting !");
				return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
			}

			if (!b_DeviceOpened || !b_CameraOpened)
			{
				return ImiErrorCode.IMI_NOT_OPEN.toNative();				
			}

			// depth and color are started together on a worker thread
			b_StreamStarting = true;
			// Count 2, counted down twice by the single task.
			m_startStreamLatch = new CountDownLatch(2);

			m_multiFrameThreadPool.execute(new StartMixCameraDeviceStreamThread(this, streamFlags));
			try
			{
				// Up to 20 seconds; success is judged by isStreamOn afterwards, so a timeout with
				// every stream open still succeeds.
				m_startStreamLatch.await(20, TimeUnit.SECONDS);				
				if (isStreamOn(streamFlags))
				{
					if(m_CurDeviceWrapper != null)
					if(m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200)
					if ((isFlagOn(streamFlags, ImiStreamType.DEPTH) ||
							isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) ||
							isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) ||
							isFlagOn(streamFlags, ImiStreamType.SKELETON) ||
							isFlagOn(streamFlags, ImiStreamType.IR)||
							isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)||
							isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) &&
							isFlagOn(streamFlags, ImiStreamType.COLOR))
					{
						if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR) && m_DeviceAttribute.isPortraitDevice())
						{
							ImiLog.d("portrait  deivce open depth_ir stream no need set sync");
						}else {
							// syncFrames returns 0 here when the streams' own open() already
							// turned sync on.
							syncFrames(true);
						}
					}

					ret = 0;
				}

			} catch (InterruptedException e)
			{
				ImiLog.e("startStream:InterruptedException catch Exception = "+ e.getMessage());
				ret = -1;			
			}

			// ret stays -1 when not every requested stream came up.
			b_StreamStarting = false;
		}
		else
		{
			// start IR
			if (isFlagOn(streamFlags, ImiStreamType.IR))
			{
				// Sequential start in the order IR, DEPTH, COLOR, DEPTH_SKELETON,
				// USER_INDEX_SKELETON, SKELETON, DEPTH_IR, FLOOD_IR; the first failure returns and
				// leaves the streams started before it running.
				ret = m_Streams.get(ImiStreamType.IR).open();
				if (ret != 0)
				{
					return ret;
    	    	}
			}
		
			// start DEPTH
			if (isFlagOn(streamFlags, ImiStreamType.DEPTH))
			{
				ret = m_Streams.get(ImiStreamType.DEPTH).open();
				if (ret != 0)
				{
					return ret;
    	    	}
			}
		
			// start COLOR
			if (isFlagOn(streamFlags, ImiStreamType.COLOR))
			{
				ret = m_Streams.get(ImiStreamType.COLOR).open();
				if (ret != 0)
				{
					return ret;
    	    	}
			}
		
			// start DEPTH_SKELETON
			if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON))
			{
				ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
				if (ret != 0)
				{
					return ret;
    	    	}
			}
		
			// start USER_INDEX_SKELETON
			if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON))
			{
				ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
				if (ret != 0)
				{
					return ret;
    	    	}
			}
		
			// start SKELETON
			if (isFlagOn(streamFlags, ImiStreamType.SKELETON))
			{
				ret = m_Streams.get(ImiStreamType.SKELETON).open();
				if (ret != 0)
				{
					return ret;
    	    	}
			}

			if (isFlagOn(streamFlags,ImiStreamType.DEPTH_IR))
			{
				ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			if (isFlagOn(streamFlags,ImiStreamType.FLOOD_IR))
			{
				ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
				if (ret != 0)
				{
					return ret;
				}
			}
			// During an open, the final status is left to the reporting task.
			if (!b_DeviceOpenning) {
				m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
			}
		}
		
		return ret;
	}


	/**
	 * Start stream.
	 *
	 * @param   streamFlags  	Open stream by the combination flag(can be several flag f "|" operation).Such as :(ImiNect.ImiStreamType.COLOR | ImiNect.ImiStreamType.DEPTH)
	 * @return  If success is 0(IMI_OK),otherwise an error code will be returned
	 */
	public int startStream(int streamFlags)
	{
		// Public start: validates the mask against the device and the streams already running,
		// clears the grouping queues, then opens streams in order, or on a worker task when colour
		// is mixed with device-side types on a UVC device.
		int ret = -1;
	
        // Same 0..0xFF range check as open().
        if ((streamFlags < 0) || (streamFlags > MAX_STREAM_FLAGS)) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_streamFlags_invalid, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }

        // During an open or close only a status is recorded; the call carries on.
        if (b_DeviceOpenning || b_DeviceClosing) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_streamFlags_invalid, ImiErrorCode.IMI_INVALID_OPERATION.toNative());
        }

		// Needs the device, or the camera on a UVC device.
		if (!b_DeviceOpened && (!bSupportUVC || !b_CameraOpened))
		{
			m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_device_not_opened, ImiErrorCode.IMI_NOT_OPEN.toNative());
			return ImiErrorCode.IMI_NOT_OPEN.toNative();
		}

        // Streams that all run already return IMI_OK, and so does a mask of 0.
        if (isStreamOn(streamFlags))
		{
			ImiLog.w("streams was already started");
			return ImiErrorCode.IMI_OK.toNative();
		}

		// Checks against running streams: on an IMI_A200, or with no wrapper as on the file/net
		// path, DEPTH cannot join IR or FLOOD_IR and the reverse. Example: with IR open, a request
		// for DEPTH gives IMI_NOT_SUPPORTED.
		if (m_CurDeviceWrapper == null || m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200)
		{
			if ((m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(streamFlags, ImiStreamType.IR)) ||
					(m_Streams.get(ImiStreamType.IR).isOpened() && isFlagOn(streamFlags, ImiStreamType.DEPTH))) {
				m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
				ImiLog.w("this Device is not support Depth and IR together");
				return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			}else if ((m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) ||
					(m_Streams.get(ImiStreamType.FLOOD_IR).isOpened() && isFlagOn(streamFlags, ImiStreamType.DEPTH))) {
				m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
				ImiLog.w("this Device is not support Depth and FLOOD_IR together");
				return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			}
		}
		else
		{
			if ((m_Streams.get(ImiStreamType.COLOR).isOpened() && isFlagOn(streamFlags, ImiStreamType.IR)) ||
					!m_Streams.get(ImiStreamType.IR).isOpened() || !isFlagOn(streamFlags, ImiStreamType.COLOR)) {
				// no combination restriction on non-A200 devices
			}
		}

		// Only the USB driver can stream IR or DEPTH_IR; no status is recorded for this refusal.
		if(m_driverInfo != null)
		{
			if(m_driverInfo.getDriverType() != ImiDriverType.IMI_DRIVER_USB)
			if((isFlagOn(streamFlags, ImiStreamType.IR)) || isFlagOn(streamFlags,ImiStreamType.DEPTH_IR)) {
				ImiLog.w("this Device is not support IR/Depth_IR");
				return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			}
		}

		// No more than one depth-based type in the request itself.
		if (isStreamFlagsInvalid(streamFlags))
		{
			m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_5_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
			ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
			return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
		}

		// And none may clash with a depth-based type already running; FLOOD_IR is not part of this
		// cross-check.
		if ((isFlagOn(streamFlags, ImiStreamType.DEPTH) &&
				(m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
						m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
						m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
						m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() )) ||


				(isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) &&
						(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
								m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() )) ||

				(isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) &&
						(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() )) ||

				(isFlagOn(streamFlags, ImiStreamType.SKELETON) &&
						(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() )) ||

				(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR) &&
						(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.SKELETON).isOpened() ))
			)
		{
			m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_5_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
			ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
			return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
		}

        // Old grouped frames are dropped so they cannot pair with frames from the new streams.
        clearGroupBuffers();

		// With UVC, colour is a camera stream, so a request mixing it with device-side types needs
		// both handles at once.
		if (bSupportUVC)
		{
			if ((isFlagOn(streamFlags, ImiStreamType.DEPTH) ||
					isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) ||
					isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) ||
					isFlagOn(streamFlags, ImiStreamType.SKELETON) ||
					isFlagOn(streamFlags, ImiStreamType.IR)||
					isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)||
					isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) &&
					isFlagOn(streamFlags, ImiStreamType.COLOR))
			{
				// A second mixed start is refused while one is waiting on its latch.
				if (b_StreamStarting)
				{
					ImiLog.w("Stream is starting !");
					return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
				}

				// Both handles must be open for the mixed path, unlike the check above, which
				// needs only one.
				if (!b_DeviceOpened || !b_CameraOpened)
				{
					return ImiErrorCode.IMI_NOT_OPEN.toNative();
				}

				// depth and color are started together on a worker thread
				b_StreamStarting = true;
				// Count 2, counted down twice by StartMixCameraDeviceStreamThread.
				m_startStreamLatch = new CountDownLatch(2);

				m_multiFrameThreadPool.execute(new StartMixCameraDeviceStreamThread(this, streamFlags));
				try
				{
					// Waits up to 20 seconds; an interrupt sets ret to -1.
					m_startStreamLatch.await(20, TimeUnit.SECONDS);
					// Success is judged by whether every flagged stream is open, not by the task's
					// result code.
					if (isStreamOn(streamFlags))
					{
						if(m_CurDeviceWrapper != null)
                            if(m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200)
						if ((isFlagOn(streamFlags, ImiStreamType.DEPTH) ||
								isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) ||
								isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) ||
								isFlagOn(streamFlags, ImiStreamType.SKELETON) ||
								isFlagOn(streamFlags, ImiStreamType.IR)||
								isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)||
								isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) &&
								isFlagOn(streamFlags, ImiStreamType.COLOR))
						{
							if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR) && m_DeviceAttribute.isPortraitDevice())
							{
								ImiLog.d("portrait  deivce open depth_ir stream no need set sync");
							}else {
								// On an IMI_A200 sync is turned on here as well; it returns 0 when
								// the streams' open() already did so.
								syncFrames(true);
							}
						}

						ret = 0;
					}

				} catch (InterruptedException e)
				{
					ImiLog.e("startStream:InterruptedException catch Exception = "+ e.getMessage());
					ret = -1;
				}

				// Cleared on every path after the wait.
				b_StreamStarting = false;
			}
			else
			{
				// start IR
				if (isFlagOn(streamFlags, ImiStreamType.IR))
				{
					// Sequential start in the order IR, DEPTH, COLOR, DEPTH_SKELETON,
					// USER_INDEX_SKELETON, SKELETON, DEPTH_IR, FLOOD_IR; the first failure returns
					// its code and leaves earlier streams running. Example: IR|COLOR with a
					// failing colour start keeps IR running and returns the colour error.
					ret = m_Streams.get(ImiStreamType.IR).open();
					if (ret != 0)
					{
						return ret;
					}
				}

				// start DEPTH
				if (isFlagOn(streamFlags, ImiStreamType.DEPTH))
				{
					ret = m_Streams.get(ImiStreamType.DEPTH).open();
					if (ret != 0)
					{
						return ret;
					}
				}

				// start COLOR
				if (isFlagOn(streamFlags, ImiStreamType.COLOR))
				{
					ret = m_Streams.get(ImiStreamType.COLOR).open();
					if (ret != 0)
					{
						return ret;
					}
				}

				// start DEPTH_SKELETON
				if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON))
				{
					ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
					if (ret != 0)
					{
						return ret;
					}
				}

				// start USER_INDEX_SKELETON
				if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON))
				{
					ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
					if (ret != 0)
					{
						return ret;
					}
				}

				// start SKELETON
				if (isFlagOn(streamFlags, ImiStreamType.SKELETON))
				{
					ret = m_Streams.get(ImiStreamType.SKELETON).open();
					if (ret != 0)
					{
						return ret;
					}
				}

				if (isFlagOn(streamFlags,ImiStreamType.DEPTH_IR))
				{
					ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
					if (ret != 0)
					{
						return ret;
					}
				}

				if (isFlagOn(streamFlags,ImiStreamType.FLOOD_IR))
				{
					ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
					if (ret != 0)
					{
						return ret;
					}
				}

				// NO_ERROR is recorded only outside an open, where no reporting task does it.
				if (!b_DeviceOpenning) {
					m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
				}

			}
		}
		else
		{
			// Without UVC the same ordered, stop-at-first-failure start is used, with colour as a
			// device stream.
			if (isFlagOn(streamFlags, ImiStreamType.IR))
			{
				ret = m_Streams.get(ImiStreamType.IR).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			// start DEPTH
			if (isFlagOn(streamFlags, ImiStreamType.DEPTH))
			{
				ret = m_Streams.get(ImiStreamType.DEPTH).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			// start COLOR
			if (isFlagOn(streamFlags, ImiStreamType.COLOR))
			{
				ret = m_Streams.get(ImiStreamType.COLOR).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			// start DEPTH_SKELETON
			if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON))
			{
				ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			// start USER_INDEX_SKELETON
			if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON))
			{
				ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			// start SKELETON
			if (isFlagOn(streamFlags, ImiStreamType.SKELETON))
			{
				ret =  m_Streams.get(ImiStreamType.SKELETON).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			if (isFlagOn(streamFlags,ImiStreamType.DEPTH_IR))
			{
				ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			if (isFlagOn(streamFlags,ImiStreamType.FLOOD_IR))
			{
				ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			if (!b_DeviceOpenning) {
				m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
			}
		}
	
		// 0 on success, the first failing stream's code on the sequential paths, or -1 from the
		// mixed path when not every stream came up.
		return ret;
	}

	/**
	 * Stops the flagged streams, on two pool tasks when colour is mixed with device-side types on
	 * a UVC device, otherwise one by one on the caller's thread.
	 */
	public int stopStream(int streamFlags) {
		if(streamFlags < 0 || streamFlags > MAX_STREAM_FLAGS){
			return ImiErrorCode.IMI_INVALID_PARAM.toNative();
		}
		// During an open a status is recorded, but the stop still proceeds.
		if (b_DeviceOpenning) {
			m_Status.setStatus(ImiStatus.IMI_STATUS_open_is_opening, ImiErrorCode.IMI_INVALID_OPERATION.toNative());
		}
    	// Needs the device, or the camera on a UVC device.
    	if (!b_DeviceOpened && !(bSupportUVC && b_CameraOpened)) {
    		return ImiErrorCode.IMI_NOT_OPEN.toNative();
    	}
    	
    	// Streams already closed return IMI_OK before grouping is touched.
    	if (isStreamOff(streamFlags)){
			ImiLog.w( "streams was already stoped");
			return ImiErrorCode.IMI_OK.toNative();
		}
		int ret = -1;
    	
    	// Any stop that gets this far turns grouping off, whichever streams are flagged.
    	setEnableGroup(false);
    	              
		// The split stop needs colour plus at least one device-side type on a UVC device.
		if (bSupportUVC && (isFlagOn(streamFlags, ImiStreamType.DEPTH) || 
                isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) ||
                isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) ||
                isFlagOn(streamFlags, ImiStreamType.SKELETON) ||
                isFlagOn(streamFlags, ImiStreamType.IR) ||
				isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)||
				isFlagOn(streamFlags, ImiStreamType.FLOOD_IR))&& isFlagOn(streamFlags, ImiStreamType.COLOR)) {
            if (b_StreamStopping) {
            	ImiLog.w( "Stream is stopping !");
            	return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }
            // Both handles must be open for the two-task stop; otherwise IMI_NOT_OPEN.
            if (b_DeviceOpened && b_CameraOpened) {
                b_StreamStopping = true;
                m_stopStreamLatch = new CountDownLatch(2);
				// On an IMI_A200 with colour open, sync goes off before either stop task runs,
				// unless DEPTH_IR is flagged on a portrait device.
				if (m_CurDeviceWrapper != null && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200
						&& m_Streams.get(ImiStreamType.COLOR).isOpened()) {
					if (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR) && m_DeviceAttribute.isPortraitDevice()){
						ImiLog.d("portrait  deivce close depth_ir stream no need set sync");
					}
					else {
						syncFrames(false);
					}
				}
                    // The colour and device halves run at the same time on the pool, each counting
                    // the latch down once.
                    m_multiFrameThreadPool.execute(new StopCameraStreamThread(this));
                    m_multiFrameThreadPool.execute(new StopDeviceStreamThread(this, streamFlags));
					
					try {
						// Up to 20 seconds; 0 is returned only if every flagged stream is closed
						// afterwards.
						m_stopStreamLatch.await(20, TimeUnit.SECONDS);
						if (isStreamOff(streamFlags)) {
							ret = 0;
						}
					} catch (InterruptedException e) {
						ImiLog.e( "stopStream:InterruptedException catch Exception = " + e.getMessage());
					}
					b_StreamStopping = false;
            }
            else{
                ret = ImiErrorCode.IMI_NOT_OPEN.toNative();
            }
			// ret stays -1 after a timeout or interrupt that left some stream open.
			return ret;
		}
		
        // Closes each flagged stream in the order DEPTH, IR, COLOR, DEPTH_SKELETON,
        // USER_INDEX_SKELETON, SKELETON, DEPTH_IR, FLOOD_IR, and carries on past failures.
        if(isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
			ret = m_Streams.get(ImiStreamType.DEPTH).close();
		}
        if(isFlagOn(streamFlags, ImiStreamType.IR)) {
			ret = m_Streams.get(ImiStreamType.IR).close();
		}
        if(isFlagOn(streamFlags, ImiStreamType.COLOR)) {
			ret = m_Streams.get(ImiStreamType.COLOR).close();
		}
        if(isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {	
			ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).close();
		}						
        if(isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
			ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).close();
		}						
        if(isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
			ret = m_Streams.get(ImiStreamType.SKELETON).close();
		}
		if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)) {
			ret = m_Streams.get(ImiStreamType.DEPTH_IR).close();
		}
		if(isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
			ret = m_Streams.get(ImiStreamType.FLOOD_IR).close();
		}
        // The result is that of the last close attempted, so an earlier failure does not show when
        // a later close succeeds.
        return ret;
	}

	/**
	 * Hands the data buffers of a group the caller has finished with back to the free pools the
	 * timer task draws from.
	 */
	private void pushbackFreeBuffer(ImiGroupFrames groupFrames) {
        if (groupFrames.colorFrame != null && groupFrames.colorFrame.getData() != null) {
        	synchronized(colorDataQueueFree) {
        		colorDataQueueFree.offer(groupFrames.colorFrame.getData());
        	}
        }
		
		// Depth and IR halves share one pool, since the two halves of a depth-IR frame have the
		// same size.
		if (groupFrames.depthIrFrame != null && groupFrames.depthIrFrame.getData() != null) {
			synchronized(depthirDataQueueFree) {
				depthirDataQueueFree.offer(groupFrames.depthIrFrame.getData());
			}	
		}	
    }

	/**
     * 读取视频组帧数据<br>
     * 
     * @param	timeout(ms) 超时时间
     * @return  返回ImiGroupFrames综合帧对象
     */
    public ImiGroupFrames readNextGroupFrames(int timeout) throws InterruptedException {
    	// Null when grouping is off or no group arrives within timeout ms.
    	ImiGroupFrames g = null;
    	
    	if (!bGroupFrame) {
    		ImiLog.w( "group frame is not enabled!");
    		return null;
    	}
		
		// Locks the front queue the timer task offers to; wait releases the lock so the task can
		// add a group and notify.
		synchronized(groupFramesQueueFront) {
			g = groupFramesQueueFront.poll();
			if (g == null) {
				// Object.wait(0) waits without limit, so a timeout of 0 blocks until a group
				// arrives, and a negative timeout throws IllegalArgumentException; after a wake-up
				// the queue is polled once more, and an empty result gives null.
				groupFramesQueueFront.wait(timeout);
				g = groupFramesQueueFront.poll();
			}
		}
		
		if (g != null) {
	        groupFrames.frameType = g.frameType;
	        
        	// The buffers of the group returned last time go back to the free pools before the
        	// shared object is overwritten.
        	pushbackFreeBuffer(groupFrames);

			groupFrames.colorFrame = g.colorFrame;
			groupFrames.depthIrFrame = g.depthIrFrame;

			// Always the same groupFrames object, so the caller must finish with it before the
			// next call.
			return groupFrames;
		}
		else {
			return null;
		}
    }
    /**
     * 读取视频帧数据<br>
     * 直接从视频流读取指定视频流的帧数据
     * @param	streamType 视频流类型
     * @param   timeout(ms) 超时时间
     * @return  返回ImiFrame帧对象
     */
    public ImiFrame readNextFrame(ImiStreamType streamType, int timeout) {
    	// Sleeps 10 ms and returns null when the handle behind the stream is closed, which paces
    	// callers that poll in a loop.
    	if(!b_DeviceOpened && (streamType==ImiStreamType.DEPTH || streamType==ImiStreamType.IR
    			|| streamType==ImiStreamType.DEPTH_SKELETON || streamType==ImiStreamType.USER_INDEX_SKELETON
    			|| streamType==ImiStreamType.SKELETON || streamType == ImiStreamType.DEPTH_IR||streamType == ImiStreamType.FLOOD_IR)) {
    		SystemClock.sleep(10);
			return null;
		}
    	else {
    		// COLOR needs the camera on a UVC device, the device otherwise, and a device that has
    		// a colour stream.
    		if (streamType == ImiStreamType.COLOR && ((bSupportUVC && !b_CameraOpened) || (!bSupportUVC && !b_DeviceOpened) || !bSupportColorStream)) {
    			SystemClock.sleep(10);
    			return null;
    		}
    	}
    	// Also null after destroyImp, once m_Streams is gone.
    	if (m_Streams != null && m_Streams.get(streamType) != null)
    		return m_Streams.get(streamType).readNextFrame(timeout);
    	else {
    		SystemClock.sleep(10);
    		return null;
    	}
    }

	/**
	 * Reads one colour frame with the full timeout and copies it into the stream's reusable
	 * buffer, so the result survives the next native read.
	 */
	private class ColorFrameThread implements Runnable {

		public void run() {
			ImiFrame colorFrame = readNextFrame(ImiStreamType.COLOR, m_readMultiFrameTimeOut);
			if(colorFrame != null){
				ByteBuffer buffer = m_Streams.get(ImiStreamType.COLOR).m_multiBuffer;
				// Reallocated only when the size changes; a frame whose buffer capacity is 921600
				// bytes reuses the buffer made in the constructor.
				if ((buffer == null)||(buffer.capacity() != colorFrame.getData().capacity())) {
					m_Streams.get(ImiStreamType.COLOR).m_multiBuffer = ByteBuffer.allocateDirect(colorFrame.getData().capacity());
					buffer = m_Streams.get(ImiStreamType.COLOR).m_multiBuffer;
				}			
				buffer.position(0);
				buffer.order(ByteOrder.nativeOrder());
				// put copies the source from its position to its limit and advances it; the
				// destination is then rewound for readers.
				buffer.put(colorFrame.getData());
				buffer.position(0);
				m_multiFrames.colorFrame = colorFrame;
				m_multiFrames.colorFrame.setData(buffer);	
				m_multiUpdateColor = true;
			}
			// Counted down whether or not a frame arrived.
			m_multiLatch.countDown();
		}
	}
	private class DepthFrameThread implements Runnable {
		public void run() {
			// Depth uses the other-streams timeout, which is 1 ms when colour is read in the same
			// call.
			ImiFrame depthFrame = readNextFrame(ImiStreamType.DEPTH,m_readMultiFrameOtherTimeOut);
			if(depthFrame != null){
				ByteBuffer buffer = m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer;
				if ((buffer == null)||(buffer.capacity() != depthFrame.getData().capacity())) {
					m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer = ByteBuffer.allocateDirect(depthFrame.getData().capacity());
					buffer = m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer;
				}			
				buffer.position(0);
				buffer.order(ByteOrder.nativeOrder());
				buffer.put(depthFrame.getData());
				buffer.position(0);
				m_multiFrames.depthFrame = depthFrame;
				m_multiFrames.depthFrame.setData(buffer);
				m_multiUpdateDepthorIR = true;
			}
			m_multiLatch.countDown();
		}
	}
	private class DepthIRFrameThread implements Runnable {
		public void run() {
			// Splits one depth-IR frame into a depth frame and an IR frame with the same metadata
			// and half the size each.
			ImiFrame depthIRFrame = readNextFrame(ImiStreamType.DEPTH_IR,m_readMultiFrameOtherTimeOut);
			if(depthIRFrame != null) {
				// The combined frame holds the depth data in its first half and the IR data in its second half
				ByteBuffer depthIRData = depthIRFrame.getData();
				ByteBuffer bufferDepth = m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer;
				// Example: a combined capacity of 1228800 bytes gives 614400-byte halves, the size
				// the depth stream's buffer already has.
				if ((bufferDepth == null)||(bufferDepth.capacity() != depthIRData.capacity() / 2)) {
					m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer = ByteBuffer.allocateDirect(depthIRData.capacity() / 2);
					bufferDepth = m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer;
				}
				// The data goes through a temporary array so both halves can be copied by offset.
				byte[] buffertemp = new byte[depthIRData.capacity()];
				depthIRData.get(buffertemp);
				bufferDepth.position(0);
				bufferDepth.order(ByteOrder.nativeOrder());
				bufferDepth.put(buffertemp, 0, depthIRData.capacity() / 2);
				bufferDepth.position(0);
				// Depth gets the first half; its type is DEPTH and its size half the combined
				// size.
				m_multiFrames.depthFrame = new ImiFrame(ImiStreamType.DEPTH.toNative(),depthIRFrame.getmPixelFormat(), depthIRFrame.getFrameNum(), depthIRFrame.getFps(),depthIRFrame.getWidth(),depthIRFrame.getHeight(),depthIRFrame.getSize() / 2,depthIRFrame.getTimeStamp(),bufferDepth,null,depthIRFrame.getRotationAngle().toNative(),depthIRFrame.getBitPerPixelType().toNative(),depthIRFrame.getPictureType().toNative());
				
				// The IR half goes into the IR stream's buffer, reallocated by the same size rule.
				ByteBuffer bufferIR = m_Streams.get(ImiStreamType.IR).m_multiBuffer;
				if ((bufferIR == null)||(bufferIR.capacity() != depthIRData.capacity() / 2)) {
					m_Streams.get(ImiStreamType.IR).m_multiBuffer = ByteBuffer.allocateDirect(depthIRData.capacity() / 2);
					bufferIR = m_Streams.get(ImiStreamType.IR).m_multiBuffer;
				}
				bufferIR.position(0);
				bufferIR.order(ByteOrder.nativeOrder());
				bufferIR.put(buffertemp, depthIRData.capacity() / 2, depthIRData.capacity() / 2);
				bufferIR.position(0);
				// Both frames keep the combined frame's timestamp here, unlike in the grouping
				// task.
				m_multiFrames.irFrame = new ImiFrame(ImiStreamType.IR.toNative(),depthIRFrame.getmPixelFormat(), depthIRFrame.getFrameNum(), depthIRFrame.getFps(),depthIRFrame.getWidth(),depthIRFrame.getHeight(),depthIRFrame.getSize() / 2,depthIRFrame.getTimeStamp(),bufferIR,null,depthIRFrame.getRotationAngle().toNative(),depthIRFrame.getBitPerPixelType().toNative(),depthIRFrame.getPictureType().toNative());
				m_multiUpdateDepthorIR = true;
			}
			m_multiLatch.countDown();
		}
	}
	private class FloodIRFrameThread implements  Runnable {
		public void run(){
			// Flood IR fills irFrame, the slot the depth-IR task also fills, so when both run the
			// one that finishes last wins.
			ImiFrame floodIRFrame = readNextFrame(ImiStreamType.FLOOD_IR, m_readMultiFrameOtherTimeOut);
			if(floodIRFrame != null ){
				ByteBuffer buffer = m_Streams.get(ImiStreamType.FLOOD_IR).m_multiBuffer;
				if ((buffer == null)||(buffer.capacity() != floodIRFrame.getData().capacity())) {
					m_Streams.get(ImiStreamType.FLOOD_IR).m_multiBuffer = ByteBuffer.allocateDirect(floodIRFrame.getData().capacity());
					buffer = m_Streams.get(ImiStreamType.FLOOD_IR).m_multiBuffer;
				}
				buffer.position(0);
				buffer.order(ByteOrder.nativeOrder());
				buffer.put(floodIRFrame.getData());
				buffer.position(0);
				m_multiFrames.irFrame = floodIRFrame;
				m_multiFrames.irFrame.setData(buffer);
				m_multiUpdateDepthorIR = true;
			}
			m_multiLatch.countDown();
		}
	}

    public ImiMultiFrames readNextMultiFrames(int timeout) {
        // Reads colour, depth, depth-IR and flood-IR in parallel and returns the shared
        // m_multiFrames, or null when the stream that decides the result gave nothing.
        if (!b_DeviceOpened && !b_CameraOpened) {
            SystemClock.sleep(10);
            return null;
        }
        if (m_Streams == null) {
            SystemClock.sleep(10);
            return null;
        }

        // One latch count per open stream among colour, depth, depth-IR and flood-IR; other types
        // are not read here.
        int countNum = 0;
        //open color
        ImiStream colorStream = m_Streams.get(ImiStreamType.COLOR);
        if (b_CameraOpened && colorStream != null && colorStream.isOpened()) {
            countNum++;
        }

        //open depth
        ImiStream depthStream = m_Streams.get(ImiStreamType.DEPTH);
        if (b_DeviceOpened && depthStream != null && depthStream.isOpened()) {
            countNum++;
        }

        //open ir
        ImiStream depthIRStream = m_Streams.get(ImiStreamType.DEPTH_IR);
        if (b_DeviceOpened && depthIRStream != null && depthIRStream.isOpened()) {
            countNum++;
        }

        //open floodir
        ImiStream floodIRStream = m_Streams.get(ImiStreamType.FLOOD_IR);
        if (b_DeviceOpened && floodIRStream != null && floodIRStream.isOpened()) {
            countNum++;
        }

        if (countNum == 0 ) {
            SystemClock.sleep(10);
            return null;
        }

        // Both timeouts are written before the tasks are submitted, and submission to the executor
        // makes those writes visible to the tasks.
        m_multiLatch = new CountDownLatch(countNum);
        m_readMultiFrameTimeOut = timeout;

        m_multiUpdateColor = false;
        m_multiUpdateDepthorIR = false;

        // updateFlag 1 means the depth/IR side decides the result; it becomes 0 when colour is
        // read.
        int updateFlag = 1;

        // Without colour the depth-side reads get the caller's full timeout.
        m_readMultiFrameOtherTimeOut = timeout; 
        if (b_CameraOpened && colorStream != null && colorStream.isOpened()) {
            updateFlag = 0;
            // With colour present the other reads wait only 1 ms, so the colour read sets the
            // pace.
            m_readMultiFrameOtherTimeOut = 1;
            m_multiFrameThreadPool.execute(new ColorFrameThread());
        }

        if (b_DeviceOpened && depthStream != null && depthStream.isOpened()) {
            m_multiFrameThreadPool.execute(new DepthFrameThread());
        }

        if (b_DeviceOpened && depthIRStream != null && depthIRStream.isOpened()) {

            m_multiFrameThreadPool.execute(new DepthIRFrameThread());
        }

        if (b_DeviceOpened && floodIRStream != null && floodIRStream.isOpened()) {

            m_multiFrameThreadPool.execute(new FloodIRFrameThread());
        }

        try {
            // Waits up to twice the timeout. Example: timeout 33 with colour and depth open gives
            // a 33 ms colour read, a 1 ms depth read and at most 66 ms of waiting; with timeout 0
            // the wait returns at once, so only reads already finished count.
            m_multiLatch.await(timeout * 2, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
        }

        // With colour, a fresh colour frame alone makes the result, and the depth/IR fields may
        // hold older frames.
        if (updateFlag == 0) {

            if (m_multiUpdateColor) {
                return m_multiFrames;
            } else {
                return null;
            }
        } else {
            if (m_multiUpdateDepthorIR) {
                return m_multiFrames;
            } else {
                return null;
            }
        }

    }

    // Copies colour and depth/IR frames and pairs them by timestamp into group frames
    private class GetFramesTask extends TimerTask
    {
        /**
         * Runs every 15 ms on the timer thread: copies the newest colour frame into the colour
         * queue, moves one finished group to the front queue, then splits a depth-IR frame and
         * matches its halves against queued colour frames.
         */
        public void run()
        {
            // It stays set on whichever thread runs this task.
            Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
            // Nothing open: this tick does nothing.
            if (!b_DeviceOpened && !b_CameraOpened)
            {
                return; 
            }

            if (m_Streams == null) {
                return;
            }

            //open color
            ImiStream colorStream = m_Streams.get(ImiStreamType.COLOR);

            if (b_CameraOpened && colorStream != null && colorStream.isOpened()) {

                // Timeout 0, so the tick never waits for a frame.
                ImiFrame colorFrame = readNextFrame(ImiStreamType.COLOR, 0);

                if (colorFrame != null)
                {
                    //color
                    ByteBuffer colorData = colorFrame.getData();

                    //get colordata from free ByteBuffer
                    ByteBuffer colorData1 = null;
                    // Reuses a returned buffer when one is free and the right size, otherwise
                    // allocates a new direct one.
                    synchronized (colorDataQueueFree) {
                        colorData1 = colorDataQueueFree.poll();
                    }
                    if (colorData1 == null || colorData1.capacity() != colorData.capacity()) {
                        colorData1 = ByteBuffer.allocateDirect(colorData.capacity());
                    }

                    colorData1.position(0);
                    colorData1.order(ByteOrder.nativeOrder());
                    colorData1.put(colorData);
                    colorData1.position(0);

                    // The copy owns colorData1, so the native buffer is free for the next read.
                    ImiFrame colorFrameCopy = new ImiFrame(ImiStreamType.COLOR.toNative(),
                            colorFrame.getmPixelFormat(),
                            colorFrame.getFrameNum(),
                            colorFrame.getFps(),
                            colorFrame.getWidth(),
                            colorFrame.getHeight(),
                            colorFrame.getSize(),
                            colorFrame.getTimeStamp(),
                            colorData1,
                            null,
                            colorFrame.getRotationAngle().toNative(),
                            colorFrame.getBitPerPixelType().toNative(),
                            colorFrame.getPictureType().toNative());

                    // With more than 6 colour frames waiting, the oldest leaves unmatched as a
                    // COLOR-only group, and the back queue is trimmed to 6 groups before that
                    // offer.
                    if (colorFrameQueue.size() > 6) { 
                        ImiGroupFrames colorGroup = new ImiGroupFrames();
                        colorGroup.colorFrame = colorFrameQueue.poll();
                        colorGroup.frameType = ImiGroupFrameType.COLOR;
                        while (groupFramesQueueback.size() > 6) {
                            groupFramesQueueback.poll();
                        }
                        groupFramesQueueback.offer(colorGroup);
                    }

                    // The new copy joins the colour queue after the overflow step, so the queue
                    // holds at most 7 frames.
                    colorFrameQueue.offer(colorFrameCopy);

                    //return free ByteBuffer
                    if (groupFramesQueueback.size() > 0) {
                        ImiGroupFrames groupFrames = null;
                        ImiGroupFrames groupFramesfree = null;

                        // One group moves from the back queue to the front per colour frame read,
                        // so groups advance only while colour frames arrive.
                        synchronized (groupFramesQueueFront) {

                            // The front queue never holds more than 7 groups: with more than 6,
                            // the oldest is dropped and its buffers recycled after the lock is
                            // released.
                            if (groupFramesQueueFront.size() > 6) {
                                groupFramesfree = groupFramesQueueFront.poll();
                            }

                            groupFrames = groupFramesQueueback.poll();
                            groupFramesQueueFront.offer(groupFrames);
                            // Wakes a reader waiting in readNextGroupFrames.
                            groupFramesQueueFront.notify();
                        }
                        if (groupFramesfree != null)  {
                            pushbackFreeBuffer(groupFramesfree);
                        }

                    }

                }
            }

            //open depth
            ImiStream depthIRStream = m_Streams.get(ImiStreamType.DEPTH_IR);
            if (b_DeviceOpened && depthIRStream != null && depthIRStream.isOpened()) {
                // Depth-IR frame read without waiting; only DEPTH_IR feeds the grouping, not plain
                // DEPTH or IR.
                ImiFrame depthIRFrame = readNextFrame(ImiStreamType.DEPTH_IR, 0);
                if (depthIRFrame != null) {

                    ByteBuffer depthIRData = depthIRFrame.getData();

                    //change depthir to byte array 
                    if (depthirBuffer == null ||  (depthirBuffer.length != depthIRData.capacity())) {
                        // Resized only when the frame size changes, then reused tick after tick.
                        depthirBuffer = new byte[depthIRData.capacity()];
                    }
                    depthIRData.get(depthirBuffer);
                    //get depthir data from freebuffer 
                    ByteBuffer depthData = null;
                    ByteBuffer irData = null;

                    // Two free buffers, one per half, each half the combined size; the pool is
                    // locked because readNextGroupFrames returns buffers to it from another
                    // thread.
                    synchronized (depthirDataQueueFree) {
                        depthData = depthirDataQueueFree.poll();
                        if (depthData == null || depthData.capacity() != depthIRData.capacity()/2) {
                            depthData = ByteBuffer.allocateDirect(depthIRData.capacity()/2);
                        }

                        irData = depthirDataQueueFree.poll();
                        if (irData == null || irData.capacity() != depthIRData.capacity()/2) {
                            irData = ByteBuffer.allocateDirect(depthIRData.capacity()/2);
                        }
                    }
                    //put data to buffer --depthData
                    depthData.position(0);
                    depthData.order(ByteOrder.nativeOrder());
                    // Depth takes the first half of the combined data.
                    depthData.put(depthirBuffer, 0, depthIRData.capacity()/2);
                    depthData.position(0);

                    ImiFrame depthFrame = new ImiFrame(ImiStreamType.DEPTH.toNative(),
                            depthIRFrame.getmPixelFormat(),
                            depthIRFrame.getFrameNum(),
                            depthIRFrame.getFps(),
                            depthIRFrame.getWidth(),
                            depthIRFrame.getHeight(),
                            depthIRFrame.getSize()/2,
                            depthIRFrame.getTimeStamp(),
                            depthData,
                            null,
                            depthIRFrame.getRotationAngle().toNative(),
                            depthIRFrame.getBitPerPixelType().toNative(),
                            depthIRFrame.getPictureType().toNative());

                    //put data to buffer --irData
                    irData.position(0);
                    irData.order(ByteOrder.nativeOrder());
                    // IR takes the second half.
                    irData.put(depthirBuffer, depthIRData.capacity()/2, depthIRData.capacity()/2);
                    irData.position(0);

                    // The IR copy is stamped frameNum earlier than the combined frame, so frameNum
                    // works as a signed offset. Example: timestamp 1000000 and frameNum 33000 give
                    // an IR timestamp of 967000.
                    ImiFrame irFrame = new ImiFrame(ImiStreamType.IR.toNative(),
                            depthIRFrame.getmPixelFormat(),
                            depthIRFrame.getFrameNum(),
                            depthIRFrame.getFps(),
                            depthIRFrame.getWidth(),
                            depthIRFrame.getHeight(),
                            depthIRFrame.getSize()/2,
                            depthIRFrame.getTimeStamp() - depthIRFrame.frameNum,
                            irData,
                            null,
                            depthIRFrame.getRotationAngle().toNative(),
                            depthIRFrame.getBitPerPixelType().toNative(),
                            depthIRFrame.getPictureType().toNative());	

                    // Magnitudes above 100000 become 36000 with the same sign; the IR timestamp
                    // was already taken from the unclamped value, and the sign test below gives
                    // the same answer.
                    if (Math.abs(depthIRFrame.frameNum) > 100000) {
                        depthIRFrame.frameNum = depthIRFrame.frameNum > 0 ? 36000 : -36000;

                    }
                    ImiGroupFrames irColorGroup = new ImiGroupFrames();
                    ImiGroupFrames depthColorGroup = new ImiGroupFrames();
                    // Each half is either paired with a colour frame or given up; the loop stops
                    // when both are settled or the colour queue runs empty.
                    boolean matchdepth = false;
                    boolean matchir = false;

                    int nIrColorDif = 0;
                    int nDepthDif = 0;

                    while (colorFrameQueue.size() > 0) {
                        if (matchir == true && matchdepth == true) {
                            ImiLog.d("### match both break");
                            break;
                        }

                        // The head colour frame is only peeked; it is polled when a decision uses
                        // it.
                        ImiFrame c = colorFrameQueue.peek();
                        ImiLog.d("###colorsize-color-ir-depth-dif " + colorFrameQueue.size() + " " + c.getTimeStamp() / 1000 + " " + irFrame.getTimeStamp() / 1000 + " " + depthFrame.getTimeStamp() / 1000 + " " + (depthFrame.getFrameNum() / 1000) + " " + (irFrame.getTimeStamp() / 1000 - c.getTimeStamp() / 1000) + " " + (depthFrame.getTimeStamp() / 1000 - c.getTimeStamp() / 1000));
                        //extend 20000us front
                        nIrColorDif = (int) (irFrame.getTimeStamp() - c.getTimeStamp() - 20000);
                        // nIrColorDif is the IR-to-colour gap minus 20000, nDepthDif the plain
                        // depth-to-colour gap. Example: colour 1000000, IR 1015000 and depth
                        // 1030000 give nIrColorDif -5000 and nDepthDif 30000.
                        nDepthDif = (int) (depthFrame.getTimeStamp() - c.getTimeStamp());

                        // A positive frameNum means IR is handled first, otherwise depth first.
                        if (depthIRFrame.frameNum > 0) {
                            //send ir first and fill color
                            if (Math.abs(nIrColorDif) <= 20000 && (matchir == false)) {
                                ImiLog.d("### ir front matched color pts is [" + colorFrameQueue.size() + "] " + c.getTimeStamp() / 1000 + " irFrame pts is " + irFrame.getTimeStamp() / 1000);
                                //moved color queue to backqueue
                                c = colorFrameQueue.poll();
                                irColorGroup.depthIrFrame = irFrame;
                                irColorGroup.frameType = ImiGroupFrameType.IR_COLOR;
                                irColorGroup.colorFrame = c;
                                //backgroup framequeue
                                groupFramesQueueback.offer(irColorGroup);
                                matchir = true;

                                // After an IR match the next colour frame goes to depth with no
                                // timing check, and the loop ends; in the example above, IR pairs
                                // with the first colour frame and depth with the second.
                                c = colorFrameQueue.poll();
                                if (c != null) {
                                    ImiLog.d("### depth front-second matched color pts is [" + colorFrameQueue.size() + "] " + c.getTimeStamp() / 1000 + " depthFrame pts is " + depthFrame.getTimeStamp() / 1000);
                                    depthColorGroup.frameType = ImiGroupFrameType.DEPTH_COLOR;
                                    depthColorGroup.colorFrame = c;
                                    depthColorGroup.depthIrFrame = depthFrame;

                                    groupFramesQueueback.offer(depthColorGroup);
                                    matchdepth = true;
                                    break;
                                }
                                // No second colour frame yet: loop again, so depth is judged
                                // against later frames.
                                continue; 
                            } else if ((-nIrColorDif > 20000) && (matchir == false)) { //timestamp delay is more then
                                // nIrColorDif below -20000: the colour head is too new for this IR
                                // half, which is given up without a group.
                                matchir = true;
                            } else if (nIrColorDif >= 20000 ) { //color is more then
                                //send color only 
                                c = colorFrameQueue.poll();
                                // nIrColorDif above 20000: the colour head is too old for IR and
                                // leaves alone.
                                ImiGroupFrames colorGroup = new ImiGroupFrames();
                                colorGroup.colorFrame = c;
                                colorGroup.frameType = ImiGroupFrameType.COLOR;

                                //backgroup framequeue
                                groupFramesQueueback.offer(colorGroup);
                                continue ; 
                            }

                            // Depth pairs when nDepthDif lies in -10000..20000; the example's
                            // 30000 is outside.
                            if (nDepthDif >= -10000 && nDepthDif <= 20000 && (matchdepth == false)) {  
                                ImiLog.d("### depth second matched color pts is [" + colorFrameQueue.size() + "] " + c.getTimeStamp() / 1000 + " depthFrame pts is " + depthFrame.getTimeStamp() / 1000);
                                c = colorFrameQueue.poll();
                                depthColorGroup.frameType = ImiGroupFrameType.DEPTH_COLOR;
                                depthColorGroup.colorFrame = c;
                                depthColorGroup.depthIrFrame = depthFrame;

                                groupFramesQueueback.offer(depthColorGroup);
                                matchdepth = true;
                                break;
                            } else if ( (matchdepth == false) && (nDepthDif < -10000)  ) {
                                //wait
                                matchdepth = true;
                                // Depth older than the colour head by more than 10000 is given up,
                                // and the colour frame waits for the next tick.
                                break;

                                //send color 
                            } else if (matchdepth == false) { 
                                // Depth still unmatched and newer by more than 20000: the colour
                                // head leaves alone and the next one is tried.
                                c = colorFrameQueue.poll();
                                ImiGroupFrames colorGroup = new ImiGroupFrames();
                                colorGroup.colorFrame = c;
                                colorGroup.frameType = ImiGroupFrameType.COLOR;

                                //backgroup framequeue
                                groupFramesQueueback.offer(colorGroup);
                                continue;
                            } else if (colorFrameQueue.size() >= 5 ) {//delayed color is more then
                                // Depth already settled: when 5 or more colour frames still wait,
                                // one leaves alone to keep the queue short.
                                c = colorFrameQueue.poll();
                                ImiGroupFrames colorGroup = new ImiGroupFrames();
                                colorGroup.colorFrame = c;
                                colorGroup.frameType = ImiGroupFrameType.COLOR;

                                //backgroup framequeue
                                groupFramesQueueback.offer(colorGroup);
                            }

                        } else { //depth frame front ir
                            // Depth-first order: depth pairs within -10000..20000 and the loop
                            // goes on so IR can match a later colour frame. Example: colour
                            // 1000000 and depth 1005000 give nDepthDif 5000, a DEPTH_COLOR group.
                            if (nDepthDif >= -10000 && nDepthDif <= 20000 && (matchdepth == false)) {
                                ImiLog.d("### depth front matched color pts is [" + colorFrameQueue.size() + "] " + c.getTimeStamp() / 1000 + " ir pts is " + depthFrame.getTimeStamp() / 1000);
                                c = colorFrameQueue.poll();
                                depthColorGroup.frameType = ImiGroupFrameType.DEPTH_COLOR;
                                depthColorGroup.colorFrame = c;
                                depthColorGroup.depthIrFrame = depthFrame;

                                groupFramesQueueback.offer(depthColorGroup);
                                matchdepth = true;
                                continue;
                            }

                            // Depth older than the colour head by more than 10000 is given up;
                            // newer by more than 20000 sends the head alone.
                            if ((matchdepth == false) && (nDepthDif < -10000)) {
                                matchdepth = true;
                            } else if ((matchdepth == false) && (nDepthDif > 20000)) {
                                //send color only 
                                c = colorFrameQueue.poll();
                                ImiGroupFrames colorGroup = new ImiGroupFrames();
                                colorGroup.colorFrame = c;
                                colorGroup.frameType = ImiGroupFrameType.COLOR;

                                //backgroup framequeue
                                groupFramesQueueback.offer(colorGroup);
                                ImiLog.d("### Only single Color =" + c.getTimeStamp() / 1000);
                                continue;
                            }

                            // IR pairs when its shifted gap is within 20000 either way, and the
                            // loop ends.
                            if (Math.abs(nIrColorDif) <= 20000 && (matchir == false)) {
                                ImiLog.d("### ir second matched color pts is [" + colorFrameQueue.size() +"] " + c.getTimeStamp()/1000 + " ir pts is " + irFrame.getTimeStamp()/1000);
                                //moved color queue to backqueue
                                c = colorFrameQueue.poll();
                                irColorGroup.depthIrFrame = irFrame;
                                irColorGroup.frameType = ImiGroupFrameType.IR_COLOR;
                                irColorGroup.colorFrame = c;
                                //backgroup framequeue
                                groupFramesQueueback.offer(irColorGroup);
                                matchir = true;
                                break;
                            } else if ((-nIrColorDif > 20000) && (matchir == false)) { //timestamp less then
                                // IR too early for the colour head is given up, and the loop ends.
                                matchir = true;
                                break;
                            } else if ( (matchir == false) ) { //color is more or lower then
                                //send color only 
                                c = colorFrameQueue.poll();
                                // IR still unmatched and past the window: the colour head leaves
                                // alone.
                                ImiGroupFrames colorGroup = new ImiGroupFrames();
                                colorGroup.colorFrame = c;
                                colorGroup.frameType = ImiGroupFrameType.COLOR;

                                //backgroup framequeue
                                groupFramesQueueback.offer(colorGroup);
                                continue;
                            } else if (colorFrameQueue.size() >= 5 ) { //more or lower then
                                // Both settled with 5 or more colour frames queued: one leaves
                                // alone.
                                c = colorFrameQueue.poll();
                                ImiGroupFrames colorGroup = new ImiGroupFrames();
                                colorGroup.colorFrame = c;
                                colorGroup.frameType = ImiGroupFrameType.COLOR;

                                //backgroup framequeue
                                groupFramesQueueback.offer(colorGroup);
                            }
                        }
                    }
                }
            }
        }
    }

    public long getDeviceHandle() {
        // Returns 0, not -1, while the device is closed.
        if (!b_DeviceOpened) {
            return 0;
        }
        return m_deviceHandle;
    }

    public long getStreamHandle(ImiStreamType streamType) {
        // 0 while the device is closed and for UVC colour; a stream that is not open returns its
        // -1.
        if (!b_DeviceOpened) {
            return 0;
        }
        // the colour stream is served by the UVC camera and has no device stream handle
        if (streamType == ImiStreamType.COLOR && bSupportUVC) {
            return 0;
        }
        return m_Streams.get(streamType).getHandle();
    }

    public int setImageRegistration(boolean bEnable) {
        // Needs the device; the native status is returned through checkReturnStatus.
        if (!b_DeviceOpened) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        return NativeMethods.checkReturnStatus(NativeMethods.imiSetImageRegistration(m_deviceHandle, bEnable));
    }

    public int setIRFaceAEEnable(boolean bEnable) {
        // Same pattern as setImageRegistration.
        if (!b_DeviceOpened) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        return NativeMethods.checkReturnStatus(NativeMethods.imiSetIRFaceAEEnable(m_deviceHandle, bEnable));
    }

    public int setOutput8BitIrData(boolean bEnable) {
        // Same pattern as setImageRegistration.
        if (!b_DeviceOpened) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        return NativeMethods.checkReturnStatus(NativeMethods.imiSetOutput8BitIrData(m_deviceHandle, bEnable));
    }

    public int setRotationAngle(ImiRotationAngle rotationAngle) {
        // Applied to the device first and to the camera only after that succeeds; with the device
        // closed the result is IMI_FAILURE and the camera is not touched.
        int ret = ImiErrorCode.IMI_FAILURE.toNative();
        if (b_DeviceOpened) {
            ret = NativeMethods.checkReturnStatus(NativeMethods.imiSetRotationAngle(m_deviceHandle,
                    rotationAngle.toNative()));
        }
        if (ret != ImiErrorCode.IMI_OK.toNative()) {
            return ret;
        }
        // The camera result is returned when the camera is open, otherwise the device result.
        if (b_CameraOpened) {
            ret = NativeMethods.checkReturnStatus(NativeMethods.nativeSetRotationAngle(m_cameraHandle,
                    rotationAngle.toNative()));
        }
        return ret;
    }

    public int setRGB2Gray(boolean bEnable) {
        // Camera only; needs the camera open.
        if (!b_CameraOpened) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        return NativeMethods.checkReturnStatus(NativeMethods.nativeSetRGB2Gray(m_cameraHandle, bEnable));
    }

	/**
	 * Check out if depth-color image registration is supported.
	 * 
	 * @retval true  Image registration is supported.
	 * @retval false Image registration is not supported.
	 */
	public boolean isRegistrationEnable(){
		// False while the device is closed, otherwise the native answer.
		if( !b_DeviceOpened) return false;
		return NativeMethods.imiIsImageRegistrationEnable(m_deviceHandle);
	}

	/**
	 * Set IR distance value
	 * 
	 * @param uValue
	 *            value,range:<0,255>
	 * 
	 * @retval IMI_STATUS_OK Set successfully.
	 * @retval IMI_NOT_OPEN The device is not opened.
	 * @retval IMI_INVALID_PARAM Invalid input param.
	 * @retval otherwise statuses.
	 */
	public int setIRDist(short uValue) {
		if(!b_DeviceOpened ) return ImiErrorCode.IMI_NOT_OPEN.toNative();
		// Range 0..255; the short goes out as two native-order bytes.
		if( uValue<0 || uValue>255) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
		// The short view writes into propdata with the byte order set on the line after.
		ByteBuffer propdata = ByteBuffer.allocateDirect(2);
		propdata.order(ByteOrder.nativeOrder());
		propdata.asShortBuffer().put(uValue);
		return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, ImiPropertIds.IMI_PROPERTY_IR_DIST, propdata));
	}

	/**
	 * Get IR distance value
	 * 
	 * @retval -1 The device is not opened or the value could not be read.
	 * @retval otherwise IR distance value.
	 */
	public short getIRDist() {
		// -1 while closed or when the read fails; the setter accepts only 0..255, so -1 is free to
		// mean failure.
		if(!b_DeviceOpened ) return -1;
		ByteBuffer propdata = ByteBuffer.allocateDirect(2);
		propdata.order(ByteOrder.nativeOrder());
		if(0==NativeMethods.imiGetDevProperty(m_deviceHandle, ImiPropertIds.IMI_PROPERTY_IR_DIST, propdata)){
			propdata.order(ByteOrder.nativeOrder());
			ShortBuffer fb = propdata.asShortBuffer();
			fb.position(0);
			return fb.get(0);
		}else
			return -1;
	}

	/**
	 * Set timeout for the data output on both the device and the camera
	 * @param timeout  the timeout value
	 * @return 0 on success, -1 otherwise
	 */
	public int setDataOutPutTimeOut(int timeout) {
		// Writes the same value as two integer properties, 4129 on the device and 783 on the
		// camera; 783 needs UVC, so without it the result is -1 even when the device accepted its
		// part.
		int ret1 = setProperty(4129, timeout);
		int ret2 = setProperty(783, timeout);
		ImiLog.d("ret1 = "+ret1+" ret2 "+ret2);
		if(ret1 != 0 || ret2 != 0) return -1;

		return 0;
	}
	/**
	 * Set the specified property
	 * @param propertyId
	 * @param obj property value that match the propertyId in defined properties.
	 * @retval IMI_STATUS_OK Set property successfully.
	 * @retval IMI_ERROR Set property unsuccessfully.
	 * @retval IMI_INVALID_DEVICE_HANDLE Invalid device handle.
	 * @retval IMI_INVALID_PARAM Invalid input param.
	 * @retval IMI_INVALID_ARGUMENT Invalid argument.
	 * @retval IMI_NOT_SUPPORTED Operation is not provided.
	 * @retval IMI_NOT_PERMITTED Property is not allowed to set at current state.
	 */
	public int setProperty(int propertyId, Object obj) {
		// Needs the device, or the camera on a UVC device; each case then checks the boxed type of
		// obj exactly, so an Integer passed where a Short is expected gives IMI_INVALID_PARAM.
		if(!b_DeviceOpened && (!bSupportUVC||(bSupportUVC&&!b_CameraOpened))) return ImiErrorCode.IMI_NOT_OPEN.toNative();
		ByteBuffer propdata = null;
		switch (propertyId) {
		case ImiPropertIds.IMI_PROPERTY_IMAGE_REGISTRATION:
		case ImiPropertIds.IMI_PROPERTY_RESET_DEVICE:
		case ImiPropertIds.IMI_PROPERTY_DEVICE_SWITCH_POWER:
		case ImiPropertIds.IMI_PROPERTY_DEPTH_HOLE_FILTER:
		case ImiPropertIds.IMI_PROPERTY_DEPTH_MIRROR:
		case ImiPropertIds.IMI_PROPERTY_DEPTH_DENOISE:
		case ImiPropertIds.IMI_PROPERTY_SKELETON_MIRROR:
		case ImiPropertIds.IMI_PROPERTY_SKELETON_CALIBRATION:
		case ImiPropertIds.IMI_PROPERTY_GROUND_EQUATION:
		case ImiPropertIds.IMI_PROPERTY_GROUND_CLEANUP:
		case ImiPropertIds.IMI_PROPERTY_LD_OPERATE:
		case ImiPropertIds.IMI_PROPERTY_FLOODLIGHT:
		case ImiPropertIds.IMI_PROPERTY_LASER_SAFETY_MODE:
		case ImiPropertIds.IMI_PROPERTY_AMBIENT_LIGHT_MODE:
		case ImiPropertIds.IMI_PROPERTY_DEPTH_IR_MIRROR:
		case ImiPropertIds.IMI_PROPERTY_IR_ENABLE:
		case ImiPropertIds.IMI_PROPERTY_IR_AE_SWITCH:
		case ImiPropertIds.IMI_PROPERTY_IR_MIRROR:
			// Boolean device properties go out as one byte, 1 for true and 0 for false.
			if(!(obj instanceof Boolean)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			propdata = ByteBuffer.allocateDirect(1);
			propdata.order(ByteOrder.nativeOrder());
			byte val =  ((Boolean)obj).booleanValue() ? (byte)1 : (byte)0;
			propdata.put(val);
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));

		case ImiPropertIds.IMI_PROPERTY_IMAGE_MIRROR:
			if(!(obj instanceof Boolean)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			// With UVC the mirror is set on the camera, and the cached stream flag that
			// getProperty reads follows only a successful call.
			if(bSupportUVC){
				int ret = NativeMethods.nativeSetCameraMirrorCapability(m_cameraHandle,(Boolean)obj);
				if(0==ret){
					m_Streams.get(ImiStreamType.COLOR).setMirror((Boolean)obj);
				}
				return ret;
			} else{
				// Without UVC the device handles the colour mirror, provided it has a colour
				// stream.
				if(!bSupportColorStream){
					ImiLog.e("setProperty:this Device is not support Color stream");
					return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
				}
				propdata = ByteBuffer.allocateDirect(1);
				propdata.order(ByteOrder.nativeOrder());
				byte valMirror =  ((Boolean)obj).booleanValue() ? (byte)1 : (byte)0;
				propdata.put(valMirror);
				return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
			}
		case ImiPropertIds.IMI_PROPERTY_SAFETY_DIST:
		case 512:
		case 513:
		case 514:
		case 515:
		case 516:
		case 517:
		case 518:
		case 519:
		case 523:
		case 524:
		case 525:
		case 526:
			// Two-byte properties need a Short.
			if(!(obj instanceof Short) ) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			short valShort =  (Short)obj;
			propdata = ByteBuffer.allocateDirect(2);
			propdata.order(ByteOrder.nativeOrder());
			propdata.asShortBuffer().put(valShort);
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));

		case ImiPropertIds.IMI_PROPERTY_LIGHT_THRESHOLD:
		case 4129:
			// Four-byte properties need an Integer.
			if(!(obj instanceof Integer)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			int value =  (Integer)obj;
			propdata = ByteBuffer.allocateDirect(4);
			propdata.order(ByteOrder.nativeOrder());
			propdata.asIntBuffer().put(value);
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
		case 4095:
			// Raw property 4095: the caller's ByteBuffer goes to the native call as it is,
			// position included.
			if(!(obj instanceof ByteBuffer))return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			ByteBuffer bf = (ByteBuffer)obj;
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, 4095, bf));
		case ImiPropertIds.IMI_PROPERTY_IMAGE_INTRINSIC_PARAMS:
		case ImiPropertIds.IMI_PROPERTY_DEPTH_INTRINSIC_PARAMS:
		case ImiPropertIds.IMI_PROPERTY_IR_INTRINSIC_PARAMS:
			if(!(obj instanceof ImiCameraIntrinsic)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			ImiCameraIntrinsic cam = (ImiCameraIntrinsic)obj;
			// 36 bytes = 9 native-order floats: fx, fy, cx, cy, k1, k2, k3, p1, p2.
			propdata = ByteBuffer.allocateDirect(36);
			propdata.order(ByteOrder.nativeOrder());
			FloatBuffer fb = propdata.asFloatBuffer();
			fb.position(0);
			fb.put(cam.getfxParam());
			fb.put(cam.getfyParam());
			fb.put(cam.getcxParam());
			fb.put(cam.getcyParam());
			fb.put(cam.getk1Param());
			fb.put(cam.getk2Param());
			fb.put(cam.getk3Param());
			fb.put(cam.getp1Param());
			fb.put(cam.getp2Param());
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
		case ImiPropertIds.IMI_PROPERTY_ROTATE_TRANS_INTRINSIC_PARAMS:
			if(!(obj instanceof ImiRtIntrinsic)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			ImiRtIntrinsic rtIn = (ImiRtIntrinsic)obj;
			// 48 bytes = 12 floats: nine rotation values, then three translation values.
			propdata = ByteBuffer.allocateDirect(48);
			propdata.order(ByteOrder.nativeOrder());
			FloatBuffer fb3 = propdata.asFloatBuffer();
			fb3.position(0);
			fb3.put(rtIn.getRotateParam1());
			fb3.put(rtIn.getRotateParam2());
			fb3.put(rtIn.getRotateParam3());
			fb3.put(rtIn.getRotateParam4());
			fb3.put(rtIn.getRotateParam5());
			fb3.put(rtIn.getRotateParam6());
			fb3.put(rtIn.getRotateParam7());
			fb3.put(rtIn.getRotateParam8());
			fb3.put(rtIn.getRotateParam9());
			fb3.put(rtIn.getTransParam1());
			fb3.put(rtIn.getTransParam2());
			fb3.put(rtIn.getTransParam3());
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
		case ImiPropertIds.IMI_PROPERTY_IR_RECT:
			if(!(obj instanceof ImiIRRect)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			ImiIRRect rt = (ImiIRRect)obj;
			// 16 bytes = the four ints of ImiIRRect.
			propdata = ByteBuffer.allocateDirect(16);
			propdata.order(ByteOrder.nativeOrder());
			IntBuffer fb1 = propdata.asIntBuffer();
			fb1.position(0);
			fb1.put(rt.x);
			fb1.put(rt.y);
			fb1.put(rt.width);
			fb1.put(rt.height);
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_FOCUS_AUTO:
		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_FOCUS_ABS:
		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_IRIS_ABS:
		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_ZOOM_ABS:
		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_PAN_ABS:
		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_TILT_ABS:
		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_ROLL_ABS:
		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_BRIGHTNESS:
		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_CONTRAST:
		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_GAIN:
		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_HUE:
		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_SATURATION:
		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_SHARPNESS:
		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_GAMMA:
		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_WHITE_BALANCE_TEMPERATURE:
			// Camera integer properties need UVC and an Integer, and go to the camera handle under
			// the same id.
			if(!bSupportUVC) return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			if(!(obj instanceof Integer)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			int valueInt = (Integer)obj;

			return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetIntProperty(m_cameraHandle, propertyId, valueInt));
		case 783:
			// Property 783 goes to the camera as an integer and needs UVC.
			if(!bSupportUVC) return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			if(!(obj instanceof Integer)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			int timeout = (Integer)obj;

			return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetIntProperty(m_cameraHandle, propertyId, timeout));
		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_AE_MODE:
			if(!bSupportUVC) return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			// AE mode takes a Byte of 0 or 1, written as camera byte property 0; the cached mode
			// follows only a success.
			if(!(obj instanceof Byte)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			byte enable = (Byte)obj;
			if (enable != 0 && enable != 1) {return ImiErrorCode.IMI_INVALID_PARAM.toNative();}
			int ret2 = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetByteProperty(m_cameraHandle, 0, enable));
			if(0==ret2) m_CameraAEMode = enable;
			return ret2;

		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_EXPOSURE_ABSOLUTE_TIME:
			if(!bSupportUVC) return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			if(!(obj instanceof Integer)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			// Exposure time is refused while the cached AE mode is 0, the default until AE mode is
			// set or read back as 1; the value goes out as camera int property 1.
			if(0==m_CameraAEMode){
				ImiLog.w("automatic exposure mode does not allow set exposure time");
				return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
			}
			int exposureTime = (Integer)obj;
			return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetIntProperty(m_cameraHandle, 1, exposureTime));

		case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_BACKLIGHT_COMPENSATION:
			if(!bSupportUVC) return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			if(!(obj instanceof Integer)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			// Backlight compensation is refused while the cached AE mode is 1; the value goes out
			// as camera int property 2.
			if(1==m_CameraAEMode){
				ImiLog.w("manual exposure mode does not allow set backlight compensation");
				return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
			}
			int autoEnable = (Integer)obj;

			return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetIntProperty(m_cameraHandle, 2, autoEnable));

		case ImiPropertIds.IMI_PROPERTY_SKELETON_USER_SELECTOR_MODE:
		case ImiPropertIds.IMI_PROPERTY_SKELETON_SELECT_TRACK_USER:
		case ImiPropertIds.IMI_PROPERTY_SKELETON_UNSELECT_TRACK_USER:
		case 520:
		case 521:
		case 522:
			// One-byte properties need a Byte.
			if(!(obj instanceof Byte)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			propdata = ByteBuffer.allocateDirect(1);
			propdata.order(ByteOrder.nativeOrder());
			byte val1 =  (Byte)obj;
			propdata.put(val1);
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
		case 4211:
			// inverted: true is written as 0
			if(!(obj instanceof Boolean)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			propdata = ByteBuffer.allocateDirect(1);
			propdata.order(ByteOrder.nativeOrder());
			byte irup =  ((Boolean)obj).booleanValue() ? (byte)0 : (byte)1;
			propdata.put(irup);
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
		case 4212:
			// inverted value, written through the camera as property 4211
			if(!(obj instanceof Boolean)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			byte upload =  ((Boolean)obj).booleanValue() ? (byte)0 : (byte)1;
			return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetByteProperty(m_cameraHandle, 4211, upload));

		// Any other id gives IMI_NOT_SUPPORTED.
		default:
			return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
		}
	}

    public Object getProperty(int propertyId) {
        // Returns the value boxed by type, or null when closed, unsupported or when the read
        // fails; same open rule as setProperty.
        if (!this.b_DeviceOpened && (this.bSupportUVC && !this.b_CameraOpened || !this.bSupportUVC)) {
            return null;
        }
        ByteBuffer propdata = null;
        switch (propertyId) {
            case ImiPropertIds.IMI_PROPERTY_GENERAL_SERIAL_NUMBER: {
                // First byte holds the string length, the UTF-8 text follows
                propdata = ByteBuffer.allocateDirect(65);
                propdata.order(ByteOrder.nativeOrder());
                if (0 == NativeMethods.imiGetDevProperty(this.m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    propdata.position(0);
                    // The first byte gives the length and the UTF-8 text follows from byte 1, cut
                    // to that length. Example: a first byte of 12 keeps the first 12 characters.
                    byte size = propdata.get(0);
                    propdata.position(1);
                    CharBuffer cb = Charset.forName("UTF-8").decode(propdata);
                    String data = new String(cb.array());
                    data = data.substring(0, size);
                    return data;
                }
                break;
            }
            case ImiPropertIds.IMI_PROPERTY_IMAGE_REGISTRATION:
            case ImiPropertIds.IMI_PROPERTY_DEPTH_HOLE_FILTER:
            case ImiPropertIds.IMI_PROPERTY_DEPTH_MIRROR:
            case ImiPropertIds.IMI_PROPERTY_DEPTH_DENOISE:
            case ImiPropertIds.IMI_PROPERTY_SKELETON_MIRROR:
            case ImiPropertIds.IMI_PROPERTY_SKELETON_CALIBRATION:
            case ImiPropertIds.IMI_PROPERTY_LD_OPERATE:
            case ImiPropertIds.IMI_PROPERTY_FLOODLIGHT:
            case ImiPropertIds.IMI_PROPERTY_LASER_SAFETY_MODE:
            case ImiPropertIds.IMI_PROPERTY_AMBIENT_LIGHT_MODE:
            case ImiPropertIds.IMI_PROPERTY_DEPTH_IR_MIRROR:
            case ImiPropertIds.IMI_PROPERTY_IR_AE_SWITCH:
            case ImiPropertIds.IMI_PROPERTY_IR_MIRROR: {
                propdata = ByteBuffer.allocateDirect(1);
                propdata.order(ByteOrder.nativeOrder());
                if (0 == NativeMethods.imiGetDevProperty(this.m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    propdata.position(0);
                    // Any nonzero byte reads as true.
                    boolean data = propdata.get(0) != 0;
                    return data;
                }
                break;
            }
            case ImiPropertIds.IMI_PROPERTY_IMAGE_MIRROR: {
                // With UVC the cached stream flag, true by default, is returned without asking the
                // camera.
                if (this.bSupportUVC) {
                    return this.m_Streams.get(ImiStreamType.COLOR).isMirror();
                }
                if (!this.bSupportColorStream) {
                    ImiLog.e("getProperty:this Device is not support Color stream");
                    return null;
                }
                propdata = ByteBuffer.allocateDirect(1);
                propdata.order(ByteOrder.nativeOrder());
                if (0 == NativeMethods.imiGetDevProperty(this.m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    propdata.position(0);
                    boolean data = propdata.get(0) != 0;
                    return data;
                }
                break;
            }
            case ImiPropertIds.IMI_PROPERTY_IMAGE_INTRINSIC_PARAMS:
            case ImiPropertIds.IMI_PROPERTY_DEPTH_INTRINSIC_PARAMS:
            case ImiPropertIds.IMI_PROPERTY_IR_INTRINSIC_PARAMS: {
                propdata = ByteBuffer.allocateDirect(36);
                propdata.order(ByteOrder.nativeOrder());
                if (0 == NativeMethods.imiGetDevProperty(this.m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    FloatBuffer fb = propdata.asFloatBuffer();
                    fb.position(0);
                    // Nine floats in buffer order go to the ImiCameraIntrinsic constructor.
                    return new ImiCameraIntrinsic(fb.get(0), fb.get(1), fb.get(2), fb.get(3), fb.get(4), fb.get(5), fb.get(6), fb.get(7), fb.get(8));
                }
                break;
            }
            case ImiPropertIds.IMI_PROPERTY_SKELETON_USER_SELECTOR_MODE:
            case 264:
            case 520:
            case 521:
            case 522: {
                // One-byte properties come back as a Byte.
                propdata = ByteBuffer.allocateDirect(1);
                propdata.order(ByteOrder.nativeOrder());
                if (0 == NativeMethods.imiGetDevProperty(this.m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    propdata.position(0);
                    byte data = propdata.get(0);
                    return data;
                }
                break;
            }
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_AE_MODE: {
                if (!this.bSupportUVC) {
                    break;
                }
                OutArg<Byte> byteValue = new OutArg<>();
                int result = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetByteProperty(this.m_cameraHandle, 0, byteValue));
                if (result == 0) {
                    // A successful read refreshes the cached AE mode that gates the exposure and
                    // backlight calls.
                    this.m_CameraAEMode = byteValue.mData.byteValue();
                    return byteValue.mData;
                }
                break;
            }
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_EXPOSURE_ABSOLUTE_TIME: {
                if (!this.bSupportUVC) {
                    break;
                }
                // Exposure reads follow the same AE-mode gate as writes; camera int index 1 is the
                // value, 3 the maximum and 4 the minimum.
                if (0 == this.m_CameraAEMode) {
                    ImiLog.w("automatic exposure mode does not allow get exposure time");
                    break;
                }
                OutArg<Integer> intValue = new OutArg<>();
                int result = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetIntProperty(this.m_cameraHandle, 1, intValue));
                if (result == 0) {
                    return intValue.mData;
                }
                break;
            }
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_BACKLIGHT_COMPENSATION: {
                if (!this.bSupportUVC) {
                    break;
                }
                // Backlight is read from camera int index 2 unless the cached AE mode is 1.
                if (1 == this.m_CameraAEMode) {
                    ImiLog.w("manual exposure mode does not allow get backlight compensation");
                    break;
                }
                OutArg<Integer> intValue = new OutArg<>();
                int result = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetIntProperty(this.m_cameraHandle, 2, intValue));
                if (result == 0) {
                    return intValue.mData;
                }
                break;
            }
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_EXPOSURE_ABSOLUTE_TIME_MAX: {
                if (!this.bSupportUVC) {
                    break;
                }
                if (0 == this.m_CameraAEMode) {
                    ImiLog.w("automatic exposure mode does not allow get exposure time");
                    break;
                }
                OutArg<Integer> intValue = new OutArg<>();
                int result = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetIntProperty(this.m_cameraHandle, 3, intValue));
                if (result == 0) {
                    return intValue.mData;
                }
                break;
            }
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_EXPOSURE_ABSOLUTE_TIME_MIN: {
                if (!this.bSupportUVC) {
                    break;
                }
                if (0 == this.m_CameraAEMode) {
                    ImiLog.w("automatic exposure mode does not allow get exposure time");
                    break;
                }
                OutArg<Integer> intValue = new OutArg<>();
                int result = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetIntProperty(this.m_cameraHandle, 4, intValue));
                if (result == 0) {
                    return intValue.mData;
                }
                break;
            }
            case ImiPropertIds.IMI_PROPERTY_SAFETY_DIST:
            case ImiPropertIds.IMI_PROPERTY_REAL_SAFETY_DIST:
            case 512:
            case 513:
            case 514:
            case 515:
            case 516:
            case 517:
            case 518:
            case 519:
            case 523:
            case 524:
            case 525:
            case 526: {
                // Two-byte properties come back as a Short; REAL_SAFETY_DIST can be read here but
                // has no setter case.
                propdata = ByteBuffer.allocateDirect(2);
                propdata.order(ByteOrder.nativeOrder());
                if (0 == NativeMethods.imiGetDevProperty(this.m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    ShortBuffer fb = propdata.asShortBuffer();
                    fb.position(0);
                    return fb.get(0);
                }
                break;
            }
            case ImiPropertIds.IMI_PROPERTY_LIGHT_THRESHOLD:
            case ImiPropertIds.IMI_PROPERTY_REAL_LIGHT_THRESHOLD: {
                // Four-byte properties come back as an Integer.
                propdata = ByteBuffer.allocateDirect(4);
                propdata.order(ByteOrder.nativeOrder());
                if (0 == NativeMethods.imiGetDevProperty(this.m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    IntBuffer fb = propdata.asIntBuffer();
                    fb.position(0);
                    return fb.get(0);
                }
                break;
            }
            case ImiPropertIds.IMI_PROPERTY_ROTATE_TRANS_INTRINSIC_PARAMS: {
                // Twelve floats, nine rotation then three translation, in buffer order.
                propdata = ByteBuffer.allocateDirect(48);
                propdata.order(ByteOrder.nativeOrder());
                int ret = NativeMethods.imiGetDevProperty(this.m_deviceHandle, propertyId, propdata);
                if (0 == ret) {
                    propdata.order(ByteOrder.nativeOrder());
                    FloatBuffer fb = propdata.asFloatBuffer();
                    fb.position(0);
                    return new ImiRtIntrinsic(fb.get(0), fb.get(1), fb.get(2), fb.get(3), fb.get(4), fb.get(5), fb.get(6), fb.get(7), fb.get(8), fb.get(9), fb.get(10), fb.get(11));
                }
                break;
            }
            case ImiPropertIds.IMI_PROPERTY_CAMERA_PARAMS_4_USER: {
                // 32 bytes = 8 floats passed in order to ImiCameraParaData.
                propdata = ByteBuffer.allocateDirect(32);
                propdata.order(ByteOrder.nativeOrder());
                if (0 == NativeMethods.imiGetDevProperty(this.m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    FloatBuffer fb = propdata.asFloatBuffer();
                    fb.position(0);
                    return new ImiCameraParaData(fb.get(0), fb.get(1), fb.get(2), fb.get(3), fb.get(4), fb.get(5), fb.get(6), fb.get(7));
                }
                break;
            }
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_FOCUS_ABS_MAX:
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_FOCUS_ABS_MIN:
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_FOCUS_AUTO:
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_FOCUS_ABS:
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_IRIS_ABS:
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_ZOOM_ABS:
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_PAN_ABS:
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_TILT_ABS:
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_ROLL_ABS:
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_BRIGHTNESS:
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_CONTRAST:
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_GAIN:
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_HUE:
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_SATURATION:
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_SHARPNESS:
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_GAMMA:
            case ImiPropertIds.IMI_CAM_PROPERTY_COLOR_WHITE_BALANCE_TEMPERATURE: {
                // Camera integer properties, focus limits included, need UVC.
                if (!this.bSupportUVC) {
                    break;
                }
                OutArg<Integer> intValue = new OutArg<>();
                int result = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetIntProperty(this.m_cameraHandle, propertyId, intValue));
                if (result == 0) {
                    return intValue.mData;
                }
                break;
            }
            case ImiPropertIds.IMI_PROPERTY_DEVICE_TEMPERATURE: {
                // 8 bytes = four shorts passed in order to ImiDeviceTemperature.
                propdata = ByteBuffer.allocateDirect(8);
                propdata.order(ByteOrder.nativeOrder());
                if (0 == NativeMethods.imiGetDevProperty(this.m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    ShortBuffer fb = propdata.asShortBuffer();
                    fb.position(0);
                    return new ImiDeviceTemperature(fb.get(0), fb.get(1), fb.get(2), fb.get(3));
                }
                break;
            }
            default:
                break;
        }
        // Every failed, unsupported or gated case ends here.
        return null;
    }

    public Object getProperty(ByteBuffer propdata) {
        // Raw read of property 4095 into the caller's buffer, with no open check; on success the
        // same buffer comes back rewound to 0 in native order.
        if (0 == NativeMethods.imiGetDevProperty(this.m_deviceHandle, 4095, propdata)) {
            propdata.order(ByteOrder.nativeOrder());
            propdata.position(0);
            return propdata;
        } else {
            return null;
        }
    }

    public ImiDeviceAttribute getAttribute() {
        // Null while closed or while an open is still in progress.
        return this.b_DeviceOpened && !this.b_DeviceOpenning ? this.m_DeviceAttribute : null;
    }

    public ImiVersions getVersions() {
        // Null while closed or still opening.
        if (!this.b_DeviceOpened || this.b_DeviceOpenning) {
            return null;
        } else {
            ImiVersions versions = new ImiVersions();
            NativeMethods.checkReturnStatus(NativeMethods.imiGetVersion(this.m_deviceHandle, versions));
            // Logs serial, ids and versions on one line; it needs m_DeviceAttribute, which the
            // open paths set before b_DeviceOpenning clears.
            String vinfo = String.format(Locale.getDefault(), "SN(%s)vid(0x%04x)pid(0x%04x)sdk(%d.%d.%d)hw(%s)fw(%d.%d.%d)ufw(%s)bfw(%s)", this.m_DeviceAttribute.getSerialNumber(), this.m_DeviceAttribute.getVendorId(), this.m_DeviceAttribute.getProductId(), versions.getSdkMajor(), versions.getSdkMinor(), versions.getSdkRevision(), versions.getHwVersion(), versions.getFwMajor(), versions.getFwMinor(), versions.getFwRevision(), versions.getUvcColorVersion(), versions.getBridgeFwVersion());
            ImiLog.i(vinfo);
            return versions;
        }
    }

    public ImiSupportCapacity getSupportCapacity() {
        // Null while closed or opening; otherwise the capacity object as the native call filled
        // it.
        if (!this.b_DeviceOpened || this.b_DeviceOpenning) {
            return null;
        } else {
            ImiSupportCapacity capacity = new ImiSupportCapacity();
            NativeMethods.checkReturnStatus(NativeMethods.imiGetSupportCapacity(this.m_deviceHandle, capacity));
            return capacity;
        }
    }

    public ImiDeviceParamsStatus getDeviceParamsStatus() {
        if (!this.b_DeviceOpened || this.b_DeviceOpenning) {
            return null;
        } else {
            ImiDeviceParamsStatus paramsStatus = new ImiDeviceParamsStatus();
            // Null when the native read fails.
            int result = NativeMethods.checkReturnStatus(NativeMethods.imiGetDeviceParamsStatus(this.m_deviceHandle, paramsStatus));
            return result == 0 ? paramsStatus : null;
        }
    }

    public int setFrameMode(ImiStreamType streamType, ImiFrameMode mode) {
        // A null mode or format is rejected here; the stream's own setFrameMode does the other
        // checks.
        return mode != null && mode.getFormat() != null ? this.m_Streams.get(streamType).setFrameMode(mode) : ImiErrorCode.IMI_INVALID_PARAM.toNative();
    }

    public ImiFrameMode getCurrentFrameMode(ImiStreamType streamType) {
        // Delegates to the stream, which returns null while its handle is closed.
        return this.m_Streams.get(streamType).getCurrentFrameMode();
    }

    public ArrayList<ImiFrameMode> getSupportFrameMode(ImiStreamType streamType) {
        // Returns the stream's cached list object, shared with later calls.
        return this.m_Streams.get(streamType).getSupportFrameMode();
    }

    public int[] getSupportedExposureAbsoluteTimes() {
        return this.EXP_TIMES;
    }

    public int saveFrameToRaw(ImiFrame frame) {
        // Maps the frame's ImiStreamType bit to the native raw-file code: DEPTH 0, IR 1, COLOR 2,
        // USER_INDEX_SKELETON 3, FLOOD_IR 4, DEPTH_IR 5; any other type is not supported.
        int frameType = -1;
        if (frame.getType() == ImiStreamType.DEPTH.toNative()) {
            frameType = 0;
        } else if (frame.getType() == ImiStreamType.IR.toNative()) {
            frameType = 1;
        } else if (frame.getType() == ImiStreamType.COLOR.toNative()) {
            frameType = 2;
        } else if (frame.getType() == ImiStreamType.USER_INDEX_SKELETON.toNative()) {
            frameType = 3;
        } else if (frame.getType() == ImiStreamType.FLOOD_IR.toNative()) {
            frameType = 4;
        } else {
            if (frame.getType() != ImiStreamType.DEPTH_IR.toNative()) {
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }

            frameType = 5;
        }

        // Writes the data with the width, height and size the frame reports.
        int ret = NativeMethods.imiSaveRawData(frameType, frame.getData(), frame.getWidth(), frame.getHeight(), frame.getSize());
        ImiLog.d("save " + this.streamNames.get(ImiStreamType.fromNative(frame.getType())) + " frame to raw file = " + ret);
        return ret;
    }

    public int saveFrameToPicture(ImiFrame frame) {
        // Same type codes as saveFrameToRaw, but depth, user-index, IR and flood-IR data are
        // converted to RGB888 first; colour and depth-IR are saved as they are.
        ByteBuffer frameData = frame.getData();
        int frameType = -1;
        if (frame.getType() == ImiStreamType.DEPTH.toNative()) {
            frameType = 0;
            // The last flag differs between depth and user-index frames: false here, true for
            // user-index.
            frameData = Utils.depth2RGB888(frame, true, false);
        } else if (frame.getType() == ImiStreamType.IR.toNative()) {
            frameType = 1;
            frameData = Utils.ir2RGB888(frame, false);
        } else if (frame.getType() == ImiStreamType.COLOR.toNative()) {
            frameType = 2;
        } else if (frame.getType() == ImiStreamType.USER_INDEX_SKELETON.toNative()) {
            frameType = 3;
            frameData = Utils.depth2RGB888(frame, true, true);
        } else if (frame.getType() == ImiStreamType.FLOOD_IR.toNative()) {
            frameType = 4;
            frameData = Utils.ir2RGB888(frame, false);
        } else {
            if (frame.getType() != ImiStreamType.DEPTH_IR.toNative()) {
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }

            frameType = 5;
            frameData = frame.getData();
        }

        // Only width and height go with the data, no size.
        int ret = NativeMethods.imiSavePicture(frameType, frameData, frame.getWidth(), frame.getHeight());
        ImiLog.d("save " + this.streamNames.get(ImiStreamType.fromNative(frame.getType())) + " frame to picture file = " + ret);
        return ret;
    }

    public ImiSkeletonJointOrientation getSkeletonJointOrientation(ImiVector4[] skeletonPositions) {
        // Returns whatever the native call leaves in the OutArg.
        OutArg<ImiSkeletonJointOrientation> outSkeletonJointOrientation = new OutArg<>();
        NativeMethods.imiGetSkeletonJointOrientation(skeletonPositions, outSkeletonJointOrientation);
        return outSkeletonJointOrientation.mData;
    }

    public ImiVector4 imiConvertCoordinateDepthToWorld(ImiVector4I src, int width, int height) {
        OutArg<ImiVector4> outArg = new OutArg<>();
        NativeMethods.imiConvertCoordinateDepthToWorld(src, width, height, outArg);
        return outArg.mData;
    }

    public ImiVector4I imiConvertCoordinateWorldToDepth(ImiVector4 src, int width, int height) {
        OutArg<ImiVector4I> outArg = new OutArg<>();
        NativeMethods.imiConvertCoordinateWorldToDepth(src, width, height, outArg);
        return outArg.mData;
    }

    public int imiConvertDepthToPointCloud(ImiDevice.ImiFrame frame, float factor, float fx, float fy, float cx, float cy, FloatBuffer pointClouds) {
        // The frame type goes from ImiStreamType bit to ImiFrameType through SFM before the native
        // call, and the points fill the caller's FloatBuffer.
        int ret = NativeMethods.imiConvertDepthToPointCloud(frame.getData(), this.SFM.get(ImiStreamType.fromNative(frame.getType())).toNative(), frame.getWidth(), frame.getHeight(), factor, fx, fy, cx, cy, pointClouds);
        return ret;
    }

    public int imiGetLastError() {
        // Passes the native library's last error through unchanged.
        return NativeMethods.imiGetLastError();
    }

    public String imiGetErrorString(int errorCode) {
        return NativeMethods.imiGetErrorString(errorCode);
    }

    public ImiStatus getRuntimeStatus() {
        // The live status object, not a copy, so later calls change what the caller holds; null
        // after destroyImp.
        return this.m_Status;
    }
}
