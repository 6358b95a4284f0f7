/*
 * Wraps a depth and color sensor behind a process-wide singleton. It opens the sensor over USB or
 * through a file or network driver, starts and stops its streams, reads frames, and reads or
 * writes device and camera properties through NativeMethods. When the sensor has a separate UVC
 * camera, the device side and the camera side open in parallel on AsyncTask worker threads, and a
 * CountDownLatch of two lets awaitInTask, startStream or stopStream wait for both before judging
 * success. Each stream type has one ImiStream in the static m_Streams map; it keeps that stream's
 * frame mode, handle and open flag and reads the outer object's open flags, handles and status
 * directly. The most recent failure of open or startStream is kept in the static ImiStatus
 * m_Status. getInstance needs ImiNect to be initialized, open must come before startStream,
 * readNextFrame and the property calls, and close resets all per-device state for the next open.
 */
package com.drarelio.api.iminect;

import android.content.Context;
import android.content.res.AssetManager;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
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
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

/**
 * This class is used to operate a sensor device.
 */
public class ImiDevice {

    /**
     * Receives the result of open(Context, int, OpenDeviceListener). Validation failures call
     * onOpenDeviceFailed at once on the caller's thread. The USB paths report later on an
     * AsyncTask worker thread: openDeviceInTask reports when there is no UVC camera, and
     * awaitInTask reports when there is one. The file and network driver path reports before open
     * returns. A device that is already open is reported through onOpenDeviceSuccess, even though
     * m_Status then holds IMI_STATUS_open_was_opened.
     */
    public interface OpenDeviceListener {
        /**
         * This function is called when openDevice is successful.
         * @public
         */
        public void onOpenDeviceSuccess();

        /**
         * This function is called when openDevice failed.
         * @public
         * @param msg Error message return by failed call.
         */
        public void onOpenDeviceFailed(String msg);
    }

    /**
     * Callback for device state changes, keyed by device uri. The listeners are handed to the
     * ImiUsbPermissionHelper, so addDeviceStateListener and removeDeviceStateListener only work
     * while m_UsbHelper exists. open's setContext creates a new helper and close drops it; outside
     * that window both methods return false.
     */
    public interface DeviceStateListener {
        /**
         * This function is called when the state of device is changed.
         * @public
         * @param deviceUri A string holding the uri of device
         * @param deviceState Current state of sensor device
         */
        public void onDeviceStateChanged(String deviceUri, ImiDeviceState deviceState);
    }

    /**
     * This enum list is used to filter useful streams.
     */
    public static enum ImiStreamType
    {
        /**
         * Each constant is one distinct bit from 0x1 to 0x80, so a set of streams travels as an
         * int flag word. For example COLOR|DEPTH is 0x3, and all eight together give 0xFF, which
         * equals MAX_STREAM_FLAGS.
         */
        COLOR(0x1),
        DEPTH(0x2),
        IR(0x4),
        DEPTH_SKELETON(0x8),
        USER_INDEX_SKELETON(0x10),
        SKELETON(0x20),
        DEPTH_IR(0x40),
        FLOOD_IR(0x80);


        public int toNative()
        {
            return mValue;
        }
        /**
         * Maps one bit back to its constant by a linear search over values(). Only an exact match
         * succeeds: a combined word such as 0x3, or an unknown value such as 0x100, throws
         * NoSuchElementException. Frames built by readNextFrame carry a single constant's value,
         * so their getType() always maps back.
         */
        public static ImiStreamType fromNative(int nativeValue) {
            ImiStreamType[] values = ImiStreamType.values();
            for (ImiStreamType streamType : values) {
                if (streamType.mValue == nativeValue) {
                    return streamType;
                }
            }
            throw new NoSuchElementException();
        }

        private final int mValue;
        private ImiStreamType(int value)
        {
            mValue = value;
        }
    }

    /**
     * Holds the outcome of the most recent open or startStream step as a pair: a status code from
     * the constants below, and the raw error code returned by the native layer or ImiErrorCode.
     * Codes 0 to 37 belong to the open path and 44 to 70 to startStream. Only setStatus changes
     * the pair, so each failure overwrites the previous one instead of adding to it.
     */
    public static class ImiStatus {
        /** IMI_STATUS_NO_ERROR */
        public static final int IMI_STATUS_NO_ERROR = 0;
    	/** IMI_STATUS_open_context_is_null */
        public static final int IMI_STATUS_open_context_is_null = 1;
    	/** IMI_STATUS_open_streamFlags_invalid */
        public static final int IMI_STATUS_open_streamFlags_invalid = 2;
    	/** IMI_STATUS_open_listener_is_null */
        public static final int IMI_STATUS_open_listener_is_null = 3;
    	/** IMI_STATUS_open_is_opening */
        public static final int IMI_STATUS_open_is_opening = 4;
    	/** IMI_STATUS_open_no_device_found */
        public static final int IMI_STATUS_open_no_device_found = 5;
    	/** IMI_STATUS_open_not_support_streams */
        public static final int IMI_STATUS_open_not_support_streams = 6;
    	/** IMI_STATUS_open_not_support_Color */
        public static final int IMI_STATUS_open_not_support_Color = 7;
    	/** IMI_STATUS_open_not_support_Color_IR_together */
        public static final int IMI_STATUS_open_not_support_Color_IR_together = 8;
    	/** IMI_STATUS_open_not_support_Depth_IR_together */
        public static final int IMI_STATUS_open_not_support_Depth_IR_together = 9;
    	/** IMI_STATUS_open_not_support_Depth_5_together */
        public static final int IMI_STATUS_open_not_support_Depth_5_together = 10;
    	/** IMI_STATUS_open_was_opened */
        public static final int IMI_STATUS_open_was_opened = 11;
    	/** IMI_STATUS_open_Device_already_PermissionGranted */
        public static final int IMI_STATUS_open_Device_already_PermissionGranted = 12;
    	/** IMI_STATUS_open_Camera_already_PermissionGranted */
        public static final int IMI_STATUS_open_Camera_already_PermissionGranted = 13;
    	/** IMI_STATUS_open_Device_PermissionDenied */
        public static final int IMI_STATUS_open_Device_PermissionDenied = 14;
    	/** IMI_STATUS_open_Camera_PermissionDenied */
        public static final int IMI_STATUS_open_Camera_PermissionDenied = 15;
    	/** IMI_STATUS_open_Device_openFailed */
        public static final int IMI_STATUS_open_Device_openFailed = 16;
    	/** IMI_STATUS_open_Camera_openFailed */
        public static final int IMI_STATUS_open_Camera_openFailed = 17;
    	/** IMI_STATUS_open_ImiDevice_was_destroyed */
        public static final int IMI_STATUS_open_ImiDevice_was_destroyed = 18;
    	/** IMI_STATUS_open_start_UVC_Stream_Failed */
        public static final int IMI_STATUS_open_start_UVC_Stream_Failed = 19;
    	/** IMI_STATUS_open_start_Color_Stream_Failed */
        public static final int IMI_STATUS_open_start_Color_Stream_Failed = 20;
    	/** IMI_STATUS_open_start_Depth_Stream_Failed */
        public static final int IMI_STATUS_open_start_Depth_Stream_Failed = 21;
    	/** IMI_STATUS_open_start_IR_Stream_Failed */
        public static final int IMI_STATUS_open_start_IR_Stream_Failed = 22;
    	/** IMI_STATUS_open_start_Depth_IR_Stream_Failed */
        public static final int IMI_STATUS_open_start_Depth_IR_Stream_Failed = 23;
    	/** IMI_STATUS_open_start_UserIndex_Stream_Failed */
        public static final int IMI_STATUS_open_start_UserIndex_Stream_Failed = 24;
    	/** IMI_STATUS_open_start_DepthSK_Stream_Failed */
        public static final int IMI_STATUS_open_start_DepthSK_Stream_Failed = 25;
    	/** IMI_STATUS_open_start_Skeleton_Stream_Failed */
        public static final int IMI_STATUS_open_start_Skeleton_Stream_Failed = 26;
    	/** IMI_STATUS_open_SyncFrames_Failed */
        public static final int IMI_STATUS_open_SyncFrames_Failed = 27;
    	/** IMI_STATUS_open_setFrameMode_UVC_Failed */
        public static final int IMI_STATUS_open_setFrameMode_UVC_Failed = 28;
    	/** IMI_STATUS_open_setFrameMode_Color_Failed */
        public static final int IMI_STATUS_open_setFrameMode_Color_Failed = 29;
    	/** IMI_STATUS_open_setFrameMode_Depth_Failed */
        public static final int IMI_STATUS_open_setFrameMode_Depth_Failed = 30;
    	/** IMI_STATUS_open_setFrameMode_IR_Failed */
        public static final int IMI_STATUS_open_setFrameMode_IR_Failed = 31;
    	/** IMI_STATUS_open_setFrameMode_Depth_IR_Failed */
        public static final int IMI_STATUS_open_setFrameMode_Depth_IR_Failed = 32;
    	/** IMI_STATUS_open_setFrameMode_UserIndex_Failed */
        public static final int IMI_STATUS_open_setFrameMode_UserIndex_Failed = 33;
    	/** IMI_STATUS_open_setFrameMode_DepthSK_Failed */
        public static final int IMI_STATUS_open_setFrameMode_DepthSK_Failed = 34;
    	/** IMI_STATUS_open_setFrameMode_Skeleton_Failed */
        public static final int IMI_STATUS_open_setFrameMode_Skeleton_Failed = 35;
        /** IMI_STATUS_open_start_FLOOD_IR_Stream_Failed */
        public static final int IMI_STATUS_open_start_FLOOD_IR_Stream_Failed = 36;
        /** IMI_STATUS_open_setFrameMode_FLOOD_IR_Failed */
        public static final int IMI_STATUS_open_setFrameMode_FLOOD_IR_Failed = 37;

        /** IMI_STATUS_startStream_device_not_opened */
        public static final int IMI_STATUS_startStream_device_not_opened = 44;
    	/** IMI_STATUS_startStream_streamFlags_invalid */
        public static final int IMI_STATUS_startStream_streamFlags_invalid = 45;
    	/** IMI_STATUS_startStream_not_support_streams */
        public static final int IMI_STATUS_startStream_not_support_streams = 46;
    	/** IMI_STATUS_startStream_not_support_Color_IR_together */
        public static final int IMI_STATUS_startStream_not_support_Color_IR_together = 47;
    	/** IMI_STATUS_startStream_not_support_Depth_IR_together */
        public static final int IMI_STATUS_startStream_not_support_Depth_IR_together = 48;
    	/** IMI_STATUS_startStream_not_support_Depth_5_together */
        public static final int IMI_STATUS_startStream_not_support_Depth_5_together = 49;
    	/** IMI_STATUS_startStream_UVC_Failed */
        public static final int IMI_STATUS_startStream_UVC_Failed = 50;
    	/** IMI_STATUS_startStream_Color_Failed */
        public static final int IMI_STATUS_startStream_Color_Failed = 51;
    	/** IMI_STATUS_startStream_Depth_Failed */
        public static final int IMI_STATUS_startStream_Depth_Failed = 52;
    	/** IMI_STATUS_startStream_IR_Failed */
        public static final int IMI_STATUS_startStream_IR_Failed = 53;
    	/** IMI_STATUS_startStream_Depth_IR_Failed */
        public static final int IMI_STATUS_startStream_Depth_IR_Failed = 54;
    	/** IMI_STATUS_startStream_UserIndex_Failed */
        public static final int IMI_STATUS_startStream_UserIndex_Failed = 55;
    	/** IMI_STATUS_startStream_DepthSK_Failed */
        public static final int IMI_STATUS_startStream_DepthSK_Failed = 56;
    	/** IMI_STATUS_startStream_Skeleton_Failed */
        public static final int IMI_STATUS_startStream_Skeleton_Failed = 57;
    	/** IMI_STATUS_startStream_SyncFrames_Failed */
        public static final int IMI_STATUS_startStream_SyncFrames_Failed = 58;
    	/** IMI_STATUS_startStream_setFrameMode_UVC_Failed */
        public static final int IMI_STATUS_startStream_setFrameMode_UVC_Failed = 59;
    	/** IMI_STATUS_startStream_setFrameMode_Color_Failed */
        public static final int IMI_STATUS_startStream_setFrameMode_Color_Failed = 60;
    	/** IMI_STATUS_startStream_setFrameMode_Depth_Failed */
        public static final int IMI_STATUS_startStream_setFrameMode_Depth_Failed = 61;
    	/** IMI_STATUS_startStream_setFrameMode_IR_Failed */
        public static final int IMI_STATUS_startStream_setFrameMode_IR_Failed = 62;
    	/** IMI_STATUS_startStream_setFrameMode_Depth_IR_Failed */
        public static final int IMI_STATUS_startStream_setFrameMode_Depth_IR_Failed = 63;
    	/** IMI_STATUS_startStream_setFrameMode_UserIndex_Failed */
        public static final int IMI_STATUS_startStream_setFrameMode_UserIndex_Failed = 64;
    	/** IMI_STATUS_startStream_setFrameMode_DepthSK_Failed */
        public static final int IMI_STATUS_startStream_setFrameMode_DepthSK_Failed = 65;
    	/** IMI_STATUS_startStream_setFrameMode_Skeleton_Failed */
        public static final int IMI_STATUS_startStream_setFrameMode_Skeleton_Failed = 66;
    	/** IMI_STATUS_startStream_setFrameMode_mode_invalid */
        public static final int IMI_STATUS_startStream_setFrameMode_mode_invalid = 67;
    	/** IMI_STATUS_startStream_setFrameMode_stream_is_running */
        public static final int IMI_STATUS_startStream_setFrameMode_stream_is_running = 68;
        /** IMI_STATUS_startStream_FLOOD_IR_Failed */
        public static final int IMI_STATUS_startStream_FLOOD_IR_Failed = 69;
        /** IMI_STATUS_startStream_setFrameMode_FLOOD_IR_Failed */
        public static final int IMI_STATUS_startStream_setFrameMode_FLOOD_IR_Failed = 70;

        private int status = IMI_STATUS_NO_ERROR;
        private String statusInfo = "no error";
        private int errCode = 0;
        /**
         * Shared by every ImiStatus instance and filled by the constructor. Text lookup therefore
         * works once any ImiStatus has been built, which the ImiDevice constructor does.
         */
        private static HashMap<Integer, String> statusMap = new HashMap<Integer, String>();

        /**
         * Puts the same text for every code each time an instance is created; because the keys are
         * fixed, repeated construction leaves the map's contents unchanged. Numbers 38 to 43 have
         * no entry.
         */
        public ImiStatus() {
            statusMap.put(IMI_STATUS_NO_ERROR, "no error");
            statusMap.put(IMI_STATUS_open_context_is_null, "[open] parameter context is null");
            statusMap.put(IMI_STATUS_open_streamFlags_invalid, "[open] parameter streamFlags invalid");
            statusMap.put(IMI_STATUS_open_listener_is_null, "[open] parameter listener is null");
            statusMap.put(IMI_STATUS_open_is_opening, "[open] Device is opening");
            statusMap.put(IMI_STATUS_open_no_device_found, "[open] no device found");
            statusMap.put(IMI_STATUS_open_not_support_streams, "[open] not support streams");
            statusMap.put(IMI_STATUS_open_not_support_Color, "[open] not support Color");
            statusMap.put(IMI_STATUS_open_not_support_Color_IR_together, "[open] not support Color+IR together");
            statusMap.put(IMI_STATUS_open_not_support_Depth_IR_together, "[open] not support Depth+IR together");
            statusMap.put(IMI_STATUS_open_not_support_Depth_5_together, "[open] not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
            statusMap.put(IMI_STATUS_open_was_opened, "[open] Device was opened");
            statusMap.put(IMI_STATUS_open_Device_already_PermissionGranted, "[open] Device already PermissionGranted");
            statusMap.put(IMI_STATUS_open_Camera_already_PermissionGranted, "[open] Camera already PermissionGranted");
            statusMap.put(IMI_STATUS_open_Device_PermissionDenied, "[open] Device PermissionDenied");
            statusMap.put(IMI_STATUS_open_Camera_PermissionDenied, "[open] Camera PermissionDenied");
            statusMap.put(IMI_STATUS_open_Device_openFailed, "[open] Device openFailed");
            statusMap.put(IMI_STATUS_open_Camera_openFailed, "[open] Camera openFailed");
            statusMap.put(IMI_STATUS_open_ImiDevice_was_destroyed, "[open] ImiDevice was destroyed");
            statusMap.put(IMI_STATUS_open_start_UVC_Stream_Failed, "[open] start UVC Stream Failed");
            statusMap.put(IMI_STATUS_open_start_Color_Stream_Failed, "[open] start Color Stream Failed");
            statusMap.put(IMI_STATUS_open_start_Depth_Stream_Failed, "[open] start Depth Stream Failed");
            statusMap.put(IMI_STATUS_open_start_IR_Stream_Failed, "[open] start IR Stream Failed");
            statusMap.put(IMI_STATUS_open_start_Depth_IR_Stream_Failed, "[open] start Depth_IR Stream Failed");
            statusMap.put(IMI_STATUS_open_start_UserIndex_Stream_Failed, "[open] start UserIndex Stream Failed");
            statusMap.put(IMI_STATUS_open_start_DepthSK_Stream_Failed, "[open] start DepthSK Stream Failed");
            statusMap.put(IMI_STATUS_open_start_Skeleton_Stream_Failed, "[open] start Skeleton Stream Failed");
            statusMap.put(IMI_STATUS_open_SyncFrames_Failed, "[open] SyncFrames Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_UVC_Failed, "[open] setFrameMode UVC Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_Color_Failed, "[open] setFrameMode Color Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_Depth_Failed, "[open] setFrameMode Depth Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_IR_Failed, "[open] setFrameMode IR Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_Depth_IR_Failed, "[open] setFrameMode Depth_IR Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_UserIndex_Failed, "[open] setFrameMode UserIndex Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_DepthSK_Failed, "[open] setFrameMode DepthSK Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_Skeleton_Failed, "[open] setFrameMode Skeleton Failed");
            statusMap.put(IMI_STATUS_open_start_FLOOD_IR_Stream_Failed, "[open] start Flood_IR Stream Failed");
            statusMap.put(IMI_STATUS_open_setFrameMode_FLOOD_IR_Failed, "[open] setFrameMode Flood_IR Failed");

            statusMap.put(IMI_STATUS_startStream_device_not_opened, "[startStream] device not opened");
            statusMap.put(IMI_STATUS_startStream_streamFlags_invalid, "[startStream] streamFlags invalid");
            statusMap.put(IMI_STATUS_startStream_not_support_streams, "[startStream] not support streams");
            statusMap.put(IMI_STATUS_startStream_not_support_Color_IR_together, "[startStream] not support Color+IR together");
            statusMap.put(IMI_STATUS_startStream_not_support_Depth_IR_together, "[startStream] not support Depth+IR together");
            statusMap.put(IMI_STATUS_startStream_not_support_Depth_5_together, "[startStream] not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
            statusMap.put(IMI_STATUS_startStream_UVC_Failed, "[startStream] start UVC Failed");
            statusMap.put(IMI_STATUS_startStream_Color_Failed, "[startStream] start Color Failed");
            statusMap.put(IMI_STATUS_startStream_Depth_Failed, "[startStream] start Depth Failed");
            statusMap.put(IMI_STATUS_startStream_IR_Failed, "[startStream] start IR Failed");
            statusMap.put(IMI_STATUS_startStream_Depth_IR_Failed, "[startStream] start Depth_IR Failed");
            statusMap.put(IMI_STATUS_startStream_UserIndex_Failed, "[startStream] start UserIndex Failed");
            statusMap.put(IMI_STATUS_startStream_DepthSK_Failed, "[startStream] start DepthSK Failed");
            statusMap.put(IMI_STATUS_startStream_Skeleton_Failed, "[startStream] start Skeleton Failed");
            statusMap.put(IMI_STATUS_startStream_SyncFrames_Failed, "[startStream] SyncFrames Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_UVC_Failed, "[startStream] setFrameMode UVC Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_Color_Failed, "[startStream] setFrameMode Color Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_Depth_Failed, "[startStream] setFrameMode Depth Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_IR_Failed, "[startStream] setFrameMode IR Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_Depth_IR_Failed, "[startStream] setFrameMode Depth_IR Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_UserIndex_Failed, "[startStream] setFrameMode UserIndex Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_DepthSK_Failed, "[startStream] setFrameMode DepthSK Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_Skeleton_Failed, "[startStream] setFrameMode Skeleton Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_mode_invalid, "[startStream] setFrameMode mode invalid");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_stream_is_running, "[startStream] setFrameMode stream is running, please stop first");
            statusMap.put(IMI_STATUS_startStream_FLOOD_IR_Failed, "[startStream] start Flood_IR Failed");
            statusMap.put(IMI_STATUS_startStream_setFrameMode_FLOOD_IR_Failed, "[startStream] setFrameMode Flood_IR Failed");


        }

        /**
         * Stores both values without validation. status should be one of the constants above so
         * that getStatusInfo finds a text. errCode is whatever the failing call produced, for
         * example IMI_INVALID_PARAM's value for a bad argument or a raw native return code.
         */
        public void setStatus(int status, int errCode){
            this.status = status;
            this.errCode = errCode;
        }
        /**
         * This function returns the error code during startStream or openDevice. Refer to ImiStatus.
         * @public
         */
        public int getStatus(){
            return status;
        }
        /**
         * This function returns the error string during startStream or openDevice. Refer to ImiStatus.
         * @public
         */
        public String getStatusInfo() {
            // Looks the text up on each call rather than when setStatus runs. A code with no map
            // entry, such as 40, returns null and also overwrites statusInfo with null.
            statusInfo = statusMap.get(status);
            return statusInfo;
        }
        /**
         * This function returns the error code returned by device during startStream or openDevice.
         * @public
         */
        public int getErrCode(){
            return errCode;
        }
    }
    /** 记录最近一次startStream和openDevice的状态和错误码 */
    private static ImiStatus m_Status = null;
    /**
     * Returns the static status object shared with the singleton. The ImiDevice constructor
     * creates it and destroy() sets it to null, so a caller still holding an instance after
     * destroy() receives null here.
     */
    public ImiStatus getRuntimeStatus(){
        return m_Status;
    }

    /**
     * Snapshot of one frame as returned by readNextFrame; the constructor sets every field once
     * and nothing changes them afterwards. type holds the ImiStreamType bit of the stream that
     * produced the frame. data is the buffer reference handed in by the native frame. Rotation,
     * bit depth and picture type are stored as raw ints and turned into enums only when their
     * getters run.
     */
    public static class ImiFrame
    {

        /**
         * This function is used to get type of frame. Refer to ImiStreamType.
         * @public
         */
        public int getType() {
            return type;
        }
        /**
         * This function is used to get frame number of frame.
         * @public
         */
        public int getFrameNum(){
            return frameNum;
        }
        /**
         * This function is used to get time stamp of frame.
         * @public
         */
        public long getTimeStamp(){
            return timeStamp;
        }
        /**
         * This function is used to get fps of the stream.
         * @public
         */
        public int getFps(){
            return fps;
        }
        /**
         * This function is used to get width of frame.
         * @public
         */
        public int getWidth(){
            return width;
        }
        /**
         * This function is used to get height of frame.
         * @public
         */
        public int getHeight(){
            return height;
        }
        /**
         * This function is used to get frame buffer of frame.
         * @public
         */
        public ByteBuffer getData(){
            return mData;
        }

        /**
         * This function is used to get skeleton data of frame.
         * @public
         */
        public ImiSkeletonData[] getSkeletonData(){
            return skeletonDatas;
        }

        /**
         * This function is used to get frame buffer size of frame.
         * @public
         */
        public int getSize(){
            return size;
        }

        /**
         * This function is used to get rotation angle.
         *
         * @public
         */
        public ImiRotationAngle getRotationAngle(){ return ImiRotationAngle.fromNative(rotationAngle); }
        /**
         *
         * This function is used to get picture type.
         *
         * @public
         * Current only support Camera lib.
         */
        public ImiPictureType getPictureType(){ return ImiPictureType.fromNative(pictureType); }

        /**
         *
         * This function is used to get bit per pixel.
         *
         * @public
         */
        public ImiBitPerPixelType getBitPerPixelType(){ return ImiBitPerPixelType.fromNative(bitPerPixel); }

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
        /**
         * Raw native values. getRotationAngle, getBitPerPixelType and getPictureType convert them
         * through the enums' fromNative on every call. pictureType is always 0 for frames from the
         * device-side path.
         */
        private int rotationAngle;
        private int bitPerPixel;
        private int pictureType;

        /**
         * The parameter order differs from the field order: pixelFormat comes second, right after
         * type. readNextFrame passes the cached stream mode's format there, not a value read from
         * the frame itself.
         */
        public ImiFrame(int type, int pixelFormat, int frameNum, int fps, int width, int height, int size,
                 long timeStamp, ByteBuffer data, ImiSkeletonData[] skeletonDatas, int rotationAngle, int bitPerPixel, int pictureType) {
            this.type = type;
            this.mPixelFormat = pixelFormat;
            this.frameNum = frameNum;
            this.fps = fps;
            this.width = width;
            this.height = height;
            this.size = size;
            this.timeStamp = timeStamp;
            this.mData = data;
            this.skeletonDatas = skeletonDatas;
            this.rotationAngle = rotationAngle;
            this.bitPerPixel = bitPerPixel;
            this.pictureType = pictureType;
        }
    }



    /**
     * Per-stream state and operations for one ImiStreamType. As an inner class it reads and writes
     * the enclosing ImiDevice's open flags, handles, UVC support flags and m_Status directly.
     * COLOR is served by the UVC camera handle when bSupportUVC is true and by the device handle
     * otherwise. Every other type always goes through the device handle, using the ImiFrameType
     * that SFM maps it to.
     */
    private class ImiStream {
        /**
         * Native stream handle filled by imiOpenStream; it is -1 while the stream is closed. It is
         * never set for a UVC color stream, whose frames come through m_cameraHandle instead.
         */
        private long streamHandle = -1;//流句柄，初始化为-1
        private ImiStreamType streamType;
        /**
         * Starts at the per-type default from resetFrameMode. setFrameMode replaces it, and
         * getCurrentFrameMode refreshes it from hardware once the side that serves this stream is
         * open.
         */
        private ImiFrameMode frameMode = null;//当前流模式
        /**
         * Filled by getSupportFrameMode and read by isFrameModeValid. While it is null,
         * setFrameMode on an opened device rejects every mode.
         */
        private ArrayList<ImiFrameMode> supFrameModes = null;//可用流模式
        private boolean b_StreamOpened = false;//流是否开启
        private boolean b_StreamMirror = true;//流是否镜像
        private boolean b_GetFirstFrame = false;//是否已读到第一帧

        /**
         * Result of the last open() call, stored for both success (0) and failure.
         */
        private int tmp_ErrorCode = 0;//记录open stream时返回值

        /**
         * Gives the stream its default mode right away, so getCurrentFrameMode and open() both
         * work before any mode has been set.
         */
        public ImiStream(ImiStreamType type)
        {
            super();
            streamType = type;
            resetFrameMode();
        }

        /**
         * This function is used to reset the stream status.
         */
        public void reset()
        {
            // Returns the stream to its freshly constructed state. close() calls this for every
            // stream after the native handles are closed, so it only drops Java-side state and
            // makes no native call.
            streamHandle = -1;
            resetFrameMode();
            supFrameModes = null;
            b_StreamMirror = true;
            b_StreamOpened = false;
            b_GetFirstFrame = false;

            tmp_ErrorCode = 0;
        }

        /**
         * This function is used to reset stream mode.
         * @private
         */
        private void resetFrameMode()
        {
            // Defaults per type: COLOR uses RGB24, IR and FLOOD_IR use 16-bit IR, DEPTH_IR uses
            // its combined 16-bit format, and the depth and skeleton types use 16-bit depth. All
            // run at 30 fps and 640x480, except FLOOD_IR, whose width and height are swapped to
            // 480x640. open() applies these modes when the caller never set one.
            if (streamType == ImiStreamType.COLOR)
                frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_IMAGE_RGB24, 640, 480, 30);
            else if (streamType == ImiStreamType.DEPTH)
                frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT, 640, 480, 30);
            else if (streamType == ImiStreamType.IR)
                frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_IR_16BIT, 640, 480, 30);
            else if (streamType == ImiStreamType.DEPTH_SKELETON)
                frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT, 640, 480, 30);
            else if (streamType == ImiStreamType.USER_INDEX_SKELETON)
                frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT, 640, 480, 30);
            else if (streamType == ImiStreamType.SKELETON)
                frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_16BIT, 640, 480, 30);
            else if (streamType == ImiStreamType.DEPTH_IR)
                frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_DEP_IR_16BIT, 640, 480, 30);
            else if (streamType == ImiStreamType.FLOOD_IR)
                frameMode = new ImiFrameMode(ImiPixelFormat.IMI_PIXEL_FORMAT_IR_16BIT, 480, 640, 30);

        }

        /**
         * This function is used to set a Stream Mode.
         */
        public int setFrameMode(ImiFrameMode mode) {
            // While the side that serves this stream is closed, the mode is only cached and IMI_OK
            // is returned; open() later pushes the cached mode to hardware. The second branch
            // covers every type, COLOR included. So while the device is closed, even a COLOR
            // stream whose UVC camera is open only caches the mode.
            if ((streamType == ImiStreamType.COLOR)
                    && (b_DeviceOpened == false && b_CameraOpened == false))//没有打开设备，可调用设置流模式接口
            {
                frameMode = mode;
                return ImiErrorCode.IMI_OK.toNative();
            } else if (b_DeviceOpened == false)//Device没打开，只记录流模式
            {
                frameMode = mode;
                return ImiErrorCode.IMI_OK.toNative();
            }

            // Changing the mode of a running stream is refused and recorded as
            // IMI_STATUS_startStream_setFrameMode_stream_is_running. open() never hits this,
            // because it calls setFrameMode before it marks the stream opened.
            if (b_StreamOpened) {
                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_stream_is_running, ImiErrorCode.IMI_NOT_PERMITTED.toNative());
                ImiLog.w(streamNames.get(streamType) + " Stream is running, if setFrameMode please stop stream first");
                return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            } else if (streamType == ImiStreamType.COLOR && bSupportColorStream == false)//A100S-PLUS不支持Color流
            {
                ImiLog.e("setFrameMode:this Device is not support Color stream");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }
            // Validation uses the list fetched by getSupportFrameMode. Matching compares format
            // and resolution only (see isFrameModeValid), so the requested frame rate passes
            // through unchecked.
            if (!isFrameModeValid(mode, supFrameModes))
            {
                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_mode_invalid, ImiErrorCode.IMI_INVALID_PARAM.toNative());
                ImiLog.e("frameMode for " + streamNames.get(streamType) + " Stream is invalid");
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }

            // UVC color: the mode is converted to the camera's pixel format enum and applied on
            // m_cameraHandle. The raw camera code is returned without checkReturnStatus, and the
            // cached mode changes only when that code is 0.
            if ((streamType == ImiStreamType.COLOR) && (bSupportUVC == true)) {
                ImiCameraFrameMode camframeMode = FrameModeToCameraFrameMode(mode);
                int ret = NativeMethods.nativeSetCameraFrameMode(m_cameraHandle, camframeMode.getWidth(), camframeMode.getHeight(), camframeMode.getPixelFormat().toNative(), camframeMode.getFps());
                if (0 == ret) {
                    frameMode = mode;
                } else {
                    ImiLog.e("set frameMode for " + streamNames.get(streamType) + " failed");

                    if (b_DeviceOpenning)
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_Color_Failed, ret);
                    else
                        m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_Color_Failed, ret);
                }

                return ret;
            } else {
                // Device-side streams: the stream type is mapped to its ImiFrameType through SFM,
                // and the mode is applied on m_deviceHandle. On failure frameMode keeps its
                // previous value, and the switch below picks the status code for this stream type.
                int ret = NativeMethods.checkReturnStatus(NativeMethods.imiSetFrameMode(m_deviceHandle, SFM.get(streamType).toNative(), mode.getResolutionX(), mode.getResolutionY(), mode.getFramerate(), mode.getFormat().toNative(), 0));
                if (0 == ret) {
                    frameMode = mode;
                } else {
                    // Each case stores the open_ code while an open is in progress
                    // (b_DeviceOpenning) and the startStream_ code otherwise, so m_Status shows
                    // which public call the failure belongs to.
                    switch (streamType) {
                        case COLOR:
                        {
                            if (b_DeviceOpenning)
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_Color_Failed, ret);
                            else
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_Color_Failed, ret);
                        }
                        break;
                        case DEPTH:
                        {
                            if (b_DeviceOpenning)
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_Depth_Failed, ret);
                            else
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_Depth_Failed, ret);
                        }
                        break;
                        case IR:
                        {
                            if (b_DeviceOpenning)
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_IR_Failed, ret);
                            else
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_IR_Failed, ret);
                        }
                            break;
                        case DEPTH_SKELETON:
                        {
                            if (b_DeviceOpenning)
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_DepthSK_Failed, ret);
                            else
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_DepthSK_Failed, ret);
                        }
                        break;
                        case USER_INDEX_SKELETON:
                        {
                            if (b_DeviceOpenning)
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_UserIndex_Failed, ret);
                            else
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_UserIndex_Failed, ret);
                        }
                        break;
                        case SKELETON:
                        {
                            if (b_DeviceOpenning)
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_Skeleton_Failed, ret);
                            else
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_Skeleton_Failed, ret);
                        }
                        break;
                        case DEPTH_IR: {
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_Depth_IR_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_Depth_IR_Failed, ret);
                            }
                        }
                        break;
                        case FLOOD_IR: {
                            if (b_DeviceOpenning) {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_setFrameMode_FLOOD_IR_Failed, ret);
                            } else {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_setFrameMode_FLOOD_IR_Failed, ret);
                            }
                        }
                            break;
                            default:
                                break;
                    }
                    ImiLog.e(streamNames.get(streamType) + " SetFrameMode failed ret = " + ret);
                }

                return ret;
            }
        }

        /**
         * This function is used to get current mode of stream.
         */
        public ImiFrameMode getCurrentFrameMode() {
            // Returns the cached mode whenever the hardware side serving this stream is not open.
            // For COLOR that side is the camera when bSupportUVC is true and the device otherwise;
            // for all other types it is the device. A COLOR stream on a device without color
            // support also gets the cached mode.
            if (streamType == ImiStreamType.COLOR) {
                if (b_DeviceOpened == false && b_CameraOpened == false)//UVC、Native设备都没打开
                {
                    return frameMode;
                } else {
                    if (bSupportUVC) {
                        if (b_CameraOpened == false) {
                            return frameMode;
                        }
                    } else {
                        if (b_DeviceOpened == false) {
                            return frameMode;
                        }
                    }
                }

                if (bSupportColorStream == false)//A100S-PLUS不支持Color流
                {
                    ImiLog.e("getSupportFrameMode:this Device is not support Color stream");
                    return frameMode;
                }
            } else {
                if (b_DeviceOpened == false) {
                    return frameMode;
                }
            }

            // Device-side query: the cached frameMode object itself is passed to
            // imiGetCurrentFrameMode and then returned. The call's status is not checked.
            if (streamType != ImiStreamType.COLOR //非Color
                    || (streamType == ImiStreamType.COLOR && bSupportUVC == false))//或者Color（非UVC）
            {
                NativeMethods.imiGetCurrentFrameMode(m_deviceHandle, SFM.get(streamType).toNative(), frameMode);
            }

            // UVC color: the camera reports its own mode type, which CameraFrameModeToFrameMode
            // converts. The result replaces frameMode with a new object.
            if (streamType == ImiStreamType.COLOR && bSupportUVC == true) {
                ImiCameraFrameMode cameraFrameMode = new ImiCameraFrameMode();
                NativeMethods.nativeGetCameraCurrentFrameMode(m_cameraHandle, cameraFrameMode);
                frameMode = CameraFrameModeToFrameMode(cameraFrameMode);
            }

            return frameMode;
        }

        /**
         * This function is used to get support mode of stream.
         */
        public ArrayList<ImiFrameMode> getSupportFrameMode() {
            // Returns null, without touching the cached list, while the serving side is closed or
            // color is unsupported. The open tasks call this only for its side effect of filling
            // supFrameModes and ignore the returned list.
            if (streamType == ImiStreamType.COLOR) {
                if (bSupportUVC) {
                    if (b_CameraOpened == false) {
                        return null;
                    }
                } else {
                    if (b_DeviceOpened == false) {
                        return null;
                    }
                }

                if (bSupportColorStream == false)//A100S-PLUS不支持Color流
                {
                    ImiLog.e("getSupportFrameMode:this Device is not support Color stream");
                    return null;
                }
            } else {
                if (b_DeviceOpened == false) {
                    return null;
                }
            }

            // The same list object is reused and cleared on every call. A list returned earlier is
            // therefore emptied and refilled by the next call; it is not kept as a snapshot.
            if (supFrameModes == null)
                supFrameModes = new ArrayList<ImiFrameMode>();
            supFrameModes.clear();
            if ((streamType == ImiStreamType.COLOR) && (bSupportUVC == true)) {
                ArrayList<ImiCameraFrameMode> modes = new ArrayList<>();
                // Camera modes arrive as camera-format objects and each is converted with
                // CameraFrameModeToFrameMode. Any format outside the four mapped ones therefore
                // shows up as RGB24.
                NativeMethods.nativeGetCameraSupportFrameModes(m_cameraHandle, modes);
                for (int i = 0; i < modes.size(); i++) {
                    supFrameModes.add(CameraFrameModeToFrameMode(modes.get(i)));//这里不作重排序
                }
                return supFrameModes;
            } else {
                // For device-side streams the native call fills supFrameModes directly. Its status
                // goes through checkReturnStatus, but the result is discarded.
                NativeMethods.checkReturnStatus(NativeMethods.imiGetSupportFrameMode(m_deviceHandle, SFM.get(streamType).toNative(), supFrameModes));
                return supFrameModes;
            }
        }

        /**
         * This function is used to check if mode of stream is valid.
         */
        private boolean isFrameModeValid(ImiFrameMode mode, ArrayList<ImiFrameMode> m_supModes) {
            // A null list means getSupportFrameMode has not filled it since the last reset, and
            // then every mode counts as invalid.
            if (m_supModes == null) {
                ImiLog.e(streamNames.get(streamType) + " supModes == null");
                return false;
            }

            boolean bValid = false;
            for (int i = 0; i < m_supModes.size(); i++) {
                // Example: a requested 640x480 RGB24 mode at 15 fps matches a supported 640x480
                // RGB24 entry at 30 fps, because the frame rate is not compared. The first match
                // ends the search.
                if (mode.getFormat() == m_supModes.get(i).getFormat()
                        && mode.getResolutionX() == m_supModes.get(i).getResolutionX()
                        && mode.getResolutionY() == m_supModes.get(i).getResolutionY()) {
                    bValid = true;
                    break;
                }
            }
            return bValid;
        }

        /**
         * This function is used to open a stream.
         */
        public int open() {
            // Starting a stream that is already running is a no-op returning IMI_OK. This lets
            // startStream call open() on every flagged stream when only some of them are already
            // running.
            if (b_StreamOpened) {
                ImiLog.w(streamNames.get(streamType) + " stream is already started");
                return ImiErrorCode.IMI_OK.toNative();
            }

            int ret = -1;
            // UVC color path: the cached mode is first re-applied to the camera, then the camera
            // stream starts with that same mode. The setFrameMode result is only logged and ret is
            // then overwritten by the start call, so a rejected mode does not stop the start,
            // though it may leave m_Status set.
            if ((streamType == ImiStreamType.COLOR) && (bSupportUVC == true)) {
                tmpCameraTime = System.currentTimeMillis();
                ret = setFrameMode(frameMode);
                ImiLog.d(streamNames.get(streamType) + " setFrameMode = " + ret + ", use " + (System.currentTimeMillis() - tmpCameraTime));
                tmpCameraTime = System.currentTimeMillis();
                ImiCameraFrameMode camframeMode = FrameModeToCameraFrameMode(frameMode);
                ret = NativeMethods.nativeStartCameraStream(m_cameraHandle, camframeMode.getWidth(), camframeMode.getHeight(), camframeMode.getPixelFormat().toNative(), camframeMode.getFps());
                if (ret == ImiErrorCode.IMI_OK.toNative()) {
                    ImiLog.d(streamNames.get(streamType) + " Stream Started use " + (System.currentTimeMillis() - tmpCameraTime));
                    b_StreamOpened = true;
                    // On the IMI_A200 device type, camera and device frames are synchronized once
                    // both sides run. Starting color while any device-side stream is open turns
                    // sync on, except when DEPTH_IR is open on a portrait device. The device-side
                    // branch below runs the mirror-image check when a device stream starts after
                    // color.
                    if (m_CurDeviceWrapper != null) {
                        if (m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200)//A200 depth ir color  stream  must sync
                        {
                            if (m_Streams.get(ImiStreamType.DEPTH).isOpened()
                                    || m_Streams.get(ImiStreamType.IR).isOpened()
                                    || m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened()
                                    || m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened()
                                    || m_Streams.get(ImiStreamType.SKELETON).isOpened()
                                    || m_Streams.get(ImiStreamType.DEPTH_IR).isOpened()
                                    || m_Streams.get(ImiStreamType.FLOOD_IR).isOpened()) {
                                if(m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() && m_DeviceAttribute.isPortraitDevice()){//竖屏设备开Depth_IR流不同步
                                    ImiLog.d("portrait  deivce open depth_ir stream no need set sync");
                                }else {
                                    syncFrames(true);
                                }
                            }
                        }
                    }
                } else {
                    if (b_DeviceOpenning)
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_UVC_Stream_Failed, ret);
                    else
                        m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_UVC_Failed, ret);

                    ImiLog.e(streamNames.get(streamType) + " stream start failed ret = " + ret);
                }
                // Stored on both success and failure. The same ret is returned, and startStream or
                // the open tasks decide what a non-zero value means.
                tmp_ErrorCode = ret;
                return ret;
            } else {
                tmpDeviceTime = System.currentTimeMillis();
                // Device path: the cached mode is pushed first with imiSetFrameMode and its result
                // is only logged; then imiOpenStream fills sHandle. A failed mode push does not by
                // itself stop imiOpenStream from being called.
                ret = setFrameMode(frameMode);
                ImiLog.d(streamNames.get(streamType) + " setFrameMode = " + ret + ", use " + (System.currentTimeMillis() - tmpDeviceTime));
                tmpDeviceTime = System.currentTimeMillis();
                OutArg<Long> sHandle = new OutArg<Long>();
                ret = NativeMethods.checkReturnStatus(NativeMethods.imiOpenStream(m_deviceHandle, SFM.get(streamType).toNative(), sHandle));
                if (ret == ImiErrorCode.IMI_OK.toNative()) {
                    ImiLog.d(streamNames.get(streamType) + " Stream Started use " + (System.currentTimeMillis() - tmpDeviceTime));
                    // The handle is kept for readNextFrame, close() and getStreamHandle.
                    streamHandle = sHandle.mData;

                    if (m_CurDeviceWrapper != null) {
                        if (m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200)//A200 color and depth stream  must sync
                        {
                            // Sync is needed only when this is a device-side stream and color is
                            // already running. Opening UVC color first and depth second therefore
                            // turns sync on here, while the opposite order turns it on in the UVC
                            // branch above.
                            if ((streamType == ImiStreamType.IR || streamType == ImiStreamType.DEPTH || streamType == ImiStreamType.DEPTH_SKELETON
                                    || streamType == ImiStreamType.USER_INDEX_SKELETON || streamType == ImiStreamType.SKELETON || streamType == ImiStreamType.DEPTH_IR || streamType == ImiStreamType.FLOOD_IR) &&
                                    (m_Streams.get(ImiStreamType.COLOR).isOpened())) {

                                if(streamType == ImiStreamType.DEPTH_IR && m_DeviceAttribute.isPortraitDevice()){//竖屏设备开Depth_IR流不同步
                                    ImiLog.d("portrait  deivce open depth_ir stream no need set sync");
                                }else {
                                    syncFrames(true);
                                }
                            }
                        }
                    }
                    b_StreamOpened = true;
                } else {
                    // The switch only chooses the m_Status code; the same ret is returned in every
                    // case.
                    switch (streamType) {
                        case COLOR: {
                            if (b_DeviceOpenning)
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_Color_Stream_Failed, ret);
                            else
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_Color_Failed, ret);
                        }
                        break;
                        case DEPTH: {
                            if (b_DeviceOpenning)
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_Depth_Stream_Failed, ret);
                            else
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_Depth_Failed, ret);
                        }
                        break;
                        case IR: {
                            if (b_DeviceOpenning)
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_IR_Stream_Failed, ret);
                            else
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_IR_Failed, ret);
                        }
                        break;
                        case DEPTH_SKELETON: {
                            if (b_DeviceOpenning)
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_DepthSK_Stream_Failed, ret);
                            else
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_DepthSK_Failed, ret);
                        }
                        break;
                        case USER_INDEX_SKELETON: {
                            if (b_DeviceOpenning)
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_UserIndex_Stream_Failed, ret);
                            else
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_UserIndex_Failed, ret);
                        }
                        break;
                        case SKELETON: {
                            if (b_DeviceOpenning)
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_Skeleton_Stream_Failed, ret);
                            else
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_Skeleton_Failed, ret);
                        }
                        break;
                        case DEPTH_IR: {
                            if (b_DeviceOpenning)
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_Depth_IR_Stream_Failed, ret);
                            else
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_Depth_IR_Failed, ret);
                        }
                        break;
                        case FLOOD_IR: {
                            if (b_DeviceOpenning)
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_start_FLOOD_IR_Stream_Failed, ret);
                            else
                                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_FLOOD_IR_Failed, ret);
                        }
                            break;
                            default:
                                    break;
                    }
                    ImiLog.e(streamNames.get(streamType) + " stream start failed ret = " + ret);
                }
                tmp_ErrorCode = ret;
                return ret;
            }
        }

        /**
         * This function is used to close a stream.
         */
        public int close() {
            // Stopping a stream that is not running returns IMI_OK without any native call.
            if (b_StreamOpened == false) {
                return ImiErrorCode.IMI_OK.toNative();
            }
            int ret = -1;
            // UVC color: on the IMI_A200 device type, frame sync is switched off before the camera
            // stream stops if any device-side stream is still running, reversing what open() did.
            // The portrait DEPTH_IR exception matches the one in open().
            if ((streamType == ImiStreamType.COLOR) && (bSupportUVC == true)) {
                if (m_CurDeviceWrapper != null) {
                    if (m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200)//A200 depth ir color stream  must sync
                    {
                        if (m_Streams.get(ImiStreamType.DEPTH).isOpened()
                                || m_Streams.get(ImiStreamType.IR).isOpened()
                                || m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened()
                                || m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened()
                                || m_Streams.get(ImiStreamType.SKELETON).isOpened()
                                || m_Streams.get(ImiStreamType.DEPTH_IR).isOpened()
                                || m_Streams.get(ImiStreamType.FLOOD_IR).isOpened()) {

                            if(m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() && m_DeviceAttribute.isPortraitDevice()){//竖屏设备Depth_IR流不同步
                                ImiLog.d("portrait  deivce close depth_ir stream no need set sync");
                            }else {
                                syncFrames(false);
                            }
                        }
                    }
                }
                tmpCameraTime = System.currentTimeMillis();
                // On failure the stream stays marked opened with its state intact, so a later
                // close() makes the native stop call again.
                ret = NativeMethods.nativeStopCameraStream(m_cameraHandle);
                if (ret == ImiErrorCode.IMI_OK.toNative()) {
                    ImiLog.d(streamNames.get(streamType) + " stream Stoped use " + (System.currentTimeMillis() - tmpCameraTime));
                    b_StreamOpened = false;
                    b_GetFirstFrame = false;
                } else {
                    ImiLog.e(streamNames.get(streamType) + " stream stop failed ret = " + ret);
                }
                return ret;
            } else {
                // Device side: the same IMI_A200 rule seen from a device-side stream. Sync is
                // turned off only while color is still running.
                if (m_CurDeviceWrapper != null) {
                    if (m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200)//A200 color and depth stream  must sync
                    {
                        if ((streamType == ImiStreamType.IR || streamType == ImiStreamType.DEPTH || streamType == ImiStreamType.DEPTH_SKELETON
                                || streamType == ImiStreamType.USER_INDEX_SKELETON || streamType == ImiStreamType.SKELETON || streamType == ImiStreamType.DEPTH_IR || streamType == ImiStreamType.FLOOD_IR) &&
                                (m_Streams.get(ImiStreamType.COLOR).isOpened())) {

                            if(streamType == ImiStreamType.DEPTH_IR && m_DeviceAttribute.isPortraitDevice()){//竖屏设备Depth_IR流不同步
                                ImiLog.d("portrait  deivce close depth_ir stream no need set sync");
                            }else {
                                syncFrames(false);
                            }
                        }
                    }
                }

                tmpDeviceTime = System.currentTimeMillis();
                // The handle goes back to -1 only after a successful close. A failed close leaves
                // the stream opened and keeps its handle.
                ret = NativeMethods.checkReturnStatus(NativeMethods.imiCloseStream(streamHandle));
                if (ret == ImiErrorCode.IMI_OK.toNative()) {
                    ImiLog.d(streamNames.get(streamType) + " stream Stoped use " + (System.currentTimeMillis() - tmpDeviceTime));
                    streamHandle = -1;
                    b_StreamOpened = false;
                    b_GetFirstFrame = false;
                } else {
                    ImiLog.e(streamNames.get(streamType) + " stream stop failed ret = " + ret);
                }
                return ret;
            }
        }

        /**
         * This function is used to get the next frame of the stream.
         */
        public ImiFrame readNextFrame(int millis) {
            // Waits in the native read with the millis timeout and wraps the result in an
            // ImiFrame. When no frame arrives it sleeps 20 ms before returning null, so a caller
            // polling in a tight loop with a small timeout does not spin.
            ImiFrame mframe = null;
            if ((streamType == ImiStreamType.COLOR) && (bSupportUVC == true)) {
                OutArg<ImiCameraFrame> out = new OutArg<ImiCameraFrame>();
                ImiCameraFrame tmp = null;
                if (0 == NativeMethods.nativeReadNextFrame(m_cameraHandle, millis, out)) {
                    tmp = out.mData;
                    if (tmp != null) {
                        // UVC frames are always tagged COLOR and carry no skeleton data. The pixel
                        // format comes from the cached frameMode rather than from the frame, and
                        // the camera's picture mode is passed as the picture type.
                        mframe = new ImiFrame(ImiStreamType.COLOR.toNative(), frameMode.getFormat().toNative(),
                                tmp.getFrameNum(), tmp.getFps(), tmp.getWidth(), tmp.getHeight(), tmp.getSize(),
                                tmp.getTimeStamp(), tmp.getData(), null, tmp.getRotationAngle(), tmp.getBitPerPixel(), tmp.getPictureMode());
                        if (!b_GetFirstFrame) {
                            b_GetFirstFrame = true;
                            ImiLog.i("get first " + streamNames.get(streamType) + "(uvc) frame");
                        }
                    }
                }
                if (mframe == null)
                    SystemClock.sleep(20);//没读到帧时稍等，避免空转
                return mframe;
            } else {
                OutArg<ImiImageFrame> frame = new OutArg<ImiImageFrame>();
                ImiImageFrame tmp = null;
                if (0 == NativeMethods.imiReadNextFrame(streamHandle, frame, millis))
                {
                    tmp = frame.mData;
                    if (tmp != null)
                    {
                        // Device frames carry their own ImiFrameType, which FSM maps back to the
                        // ImiStreamType bit stored in the frame. Skeleton data is taken from the
                        // native frame, and the picture type is fixed at 0.
                        mframe = new ImiFrame(FSM.get(ImiFrameType.fromNative(tmp.getType())).toNative(), frameMode.getFormat().toNative(),
                                tmp.getFrameNum(), tmp.getFps(), tmp.getWidth(), tmp.getHeight(), tmp.getSize(),
                                tmp.getTimeStamp(), tmp.getData(), tmp.getSkeletonData(), tmp.getRotationAngle(), tmp.getBitPerPixel(), 0);
                        if (!b_GetFirstFrame) {
                            b_GetFirstFrame = true;
                            ImiLog.i("get first " + streamNames.get(streamType) + " frame");
                        }
                    }
                }
                if (mframe == null)
                    SystemClock.sleep(20);
                return mframe;
            }
        }

        /**
         * This function is used to get the handle of stream.
         */
        public long getHandle() {
            return streamHandle;
        }

        /**
         * This function is used to check if stream is opened.
         */
        public boolean isOpened() {
            return b_StreamOpened;
        }

        /**
         * Only records the flag. setProperty(19) calls it after the camera accepted the change,
         * and getProperty(19) returns this value for UVC devices without asking the hardware.
         */
        public void setMirror(boolean bMirror) {
            b_StreamMirror = bMirror;
        }

        public boolean isMirror() {
            return b_StreamMirror;
        }

    }

    /**
     * True while a singleton exists. openDeviceInTask checks it after the native open to notice a
     * destroy() that ran in the meantime.
     */
    private static boolean b_Instance = false;

    /**
     * Stored by setContext and used by SetSonixFwFd as the fallback directory source; close()
     * clears it.
     */
    private Context m_context = null;
    /**
     * Created by setContext; close() closes and destroys it. It is null before the first open and
     * after close.
     */
    private ImiUsbPermissionHelper m_UsbHelper = null;
    private OpenDeviceListener m_openlistener = null;
    /**
     * Driver description taken from ImiNect when the singleton is created. A file or network
     * driver type routes open through open(int, OpenDeviceListener) and makes startStream refuse
     * IR and DEPTH_IR.
     */
    private static ImiDriverInfo m_driverInfo = null;
    /**
     * Set once the device is open, either from the USB ids plus property 1, or from the first
     * entry of the driver's device list. close() clears it.
     */
    private ImiDeviceAttribute m_DeviceAttribute = null;
    /**
     * The singleton. The static maps below are created together with it in the constructor and
     * cleared together with it in destroy().
     */
    private static ImiDevice m_Device = null;

    //非依赖ImiStream的变量
    private long m_deviceHandle = -1;//记录设备句柄，初始化为-1
    private long m_cameraHandle = -1;//记录Camera句柄，初始化为-1
    /**
     * Set by open when the USB device wrapper has a UVC camera interface, and reset only by
     * close(). It decides whether COLOR uses the camera handle and whether an open waits for two
     * sides.
     */
    private boolean bSupportUVC = false;//是否支持UVC
    private boolean bSupportColorStream = true;//缺省支持Color流，A100S-PLUS需设为false

    //非ImiStream的状态变量
    private boolean b_DeviceOpened = false;//设备是否打开
    private boolean b_CameraOpened = false;//Camera是否打开
    /**
     * True from the start of an open until its result is decided. It selects open_ rather than
     * startStream_ status codes, blocks a second open, hides the attribute, version and capacity
     * getters, and stops close() and setContext from calling m_UsbHelper.close().
     */
    private boolean b_DeviceOpenning = false;//设备正在打开中
    private boolean b_DeviceClosing = false;//设备正在关闭中
    private boolean b_DevicePermissionGranted = false;//记录设备是否已获取授权
    private boolean b_CameraPermissionGranted = false;//记录Camera是否已获取授权
    private boolean b_StreamStarting = false;//记录流正在开启中
    private boolean b_StreamStopping = false;//记录流正在关闭中
    /**
     * Set by setFramesSync. When it is false, syncFrames refuses to turn sync on but can still
     * turn it off.
     */
    private boolean b_EnableFramesSync = true;//使能Depth与Color帧数据同步
    private boolean b_SyncFramesOn = false;//初始Color与Depth帧数据不同步
    private boolean b_SyncFramesExecuting = false;//正在syncFrames()，确保它不被并发调用

    /**
     * Cached exposure mode, written by setProperty(160) and refreshed by getProperty(160);
     * properties 161 and 162 consult it. close() resets it to 0, so after a reopen property 161 is
     * refused until 160 is set or read again.
     */
    private int m_CameraAEMode = 0;//相机曝光模式,默认为0（自动曝光）
    /** camera错误码，用于open device失败判断 */
    private int tmp_CameraErrorCode = -1;
    /** device错误码，用于open device失败判断 */
    private int tmp_DeviceErrorCode = -1;

    /**
     * The USB device chosen by the last open; its device type drives the IMI_A200 sync and
     * stream-combination rules. It stays null on the file or network driver path, and startStream
     * then applies its IMI_A200 branch of checks.
     */
    private ImiUsbPermissionHelper.ImiDeviceWrapper m_CurDeviceWrapper = null;//当前获取权限并访问的设备

    /**
     * Each latch is created per operation with a count of two, one count per side. They are static
     * and shared, so only one open, one two-sided start and one two-sided stop can be tracked at a
     * time. b_DeviceOpenning, b_StreamStarting and b_StreamStopping guard this.
     */
    private static CountDownLatch m_openDeviceLatch = null; //open device等待异步callback的latch
    private static CountDownLatch m_startStreamLatch = null;//startStream等待异步callback的latch
    private static CountDownLatch m_stopStreamLatch = null;//stopStream等待异步callback的latch

    /**
     * SFM maps each stream type to the ImiFrameType the native layer expects, and FSM is its exact
     * inverse, used to tag frames read from a device stream. Both cover all eight types.
     */
    private static HashMap<ImiStreamType, ImiFrameType> SFM = null;
    private static HashMap<ImiFrameType, ImiStreamType> FSM = null;
    /**
     * Short display names used only in log messages, including the save-frame logs.
     */
    private static HashMap<ImiStreamType, String> streamNames = null;
    /**
     * Every public stream method looks its ImiStream up here. destroy() sets the map to null,
     * after which those lookups throw.
     */
    private static HashMap<ImiStreamType, ImiStream> m_Streams = null;//保存每个流成员类对象

    private final int MIN_STREAM_FLAGS = 0;//openDevice和startStream流参数最小取值
    /**
     * All eight bits OR-ed together: 0x1|0x2|0x4|0x8|0x10|0x20|0x40|0x80 = 0xFF, i.e. 255. The
     * range checks accept 0 to 255, so every combination of known bits passes and any negative or
     * larger value fails. close() passes this value to stopStream to stop everything.
     */
    private final int MAX_STREAM_FLAGS = ImiStreamType.DEPTH.toNative()
            | ImiStreamType.COLOR.toNative()
            | ImiStreamType.IR.toNative()
            | ImiStreamType.DEPTH_SKELETON.toNative()
            | ImiStreamType.USER_INDEX_SKELETON.toNative()
            | ImiStreamType.SKELETON.toNative()
            | ImiStreamType.DEPTH_IR.toNative()
            | ImiStreamType.FLOOD_IR.toNative();//openDevice和startStream流参数最大取值

    /**
     * Returned as-is by getSupportedExposureAbsoluteTimes. It holds thirteen values in descending
     * order, each roughly half the one before, from 5000 down to 1.
     */
    private int[] EXP_TIMES = {5000, 2500, 1250, 625, 312, 156, 78, 39, 20, 10, 5, 2, 1};

    /**
     * Start times used only to log how long the permission, open, start and stop steps take. The
     * device and camera sides keep separate timers because their steps run on different threads.
     */
    private long tmpDeviceTime = 0;//时间测试
    private long tmpCameraTime = 0;//时间测试

    /**
     * This function is used to add device state listener.
     * @public
     * @param listener DeviceStateListener will be trigged when any device uri status change.
     * @return True if added successfully
     */
    public boolean addDeviceStateListener(DeviceStateListener listener) {
        if (m_UsbHelper != null) {
            return m_UsbHelper.addDeviceListener(listener);
        }

        return false;
    }

    /**
     * This function is used to remove device state listener.
     * @public
     * @param listener DeviceStateListener to remove
     * @return True if removed successfully
     */
    public boolean removeDeviceStateListener(DeviceStateListener listener) {
        if (m_UsbHelper != null) {
            return m_UsbHelper.removeDeviceListener(listener);
        }

        return false;
    }

    /**
     * This function is used to get current ImiDevice instance.
     * Get ImiDevice standard object handler that is used to operate a sensor device.
     * @public
     * @return ImiDevice, Runtime instance of sensor device
     */
    public static ImiDevice getInstance() {
        // Returns null until ImiNect is initialized. The first successful call captures the driver
        // info and builds the singleton; later calls return the same object until destroy() runs.
        if (false == ImiNect.isInitialized()) {
            ImiLog.e("ImiNect not Initialized !!!");
            return null;
        }

        if (m_Device == null) {
            m_driverInfo = ImiNect.get_DriverInfo();
            m_Device = new ImiDevice();
            b_Instance = true;
        }

        return m_Device;
    }

    /**
     * This function is used to set upgrade server channel code.
     *
     * @param channelCode The channel code to upgrade server.
     * @public
     * @return IMI_OK if success or others if failed.
     */
    public int setUpgradeChannelCode(String channelCode) {
        // Unlike the other upgrade calls, this one needs no open device. After the ImiNect check
        // and the rejection of null or empty codes, the code is passed to the native layer
        // unchanged.
        if (false == ImiNect.isInitialized()) {
            ImiLog.e("ImiNect not Initialized !!!");
            return ImiErrorCode.IMI_NOT_INITIALIZED.toNative();
        }

        if (TextUtils.isEmpty(channelCode)) {
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }

        return NativeMethods.imiSetUpgradeChannelCode(channelCode);
    }

    /**
     * This function is used to request upgrade infomation of new fw rom.
     * @public
     * @return Result code of the request.
     */
    public int requestUpgrade(){
        // Needs both ImiNect initialization and an open device side. The native call works on
        // m_deviceHandle, so an open UVC camera alone is not enough.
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
        if (false == ImiNect.isInitialized()){
            return ImiErrorCode.IMI_NOT_INITIALIZED.toNative();
        }
        if(!b_DeviceOpened){
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }

        return NativeMethods.imiDeviceStartUpgrade(m_deviceHandle);
    }

    /**
     * This function is used to upgrade new fw rom from local files.
     * @param upgradeRomPath The path of fw files
     * @public
     * @return Result code of the upgrade start.
     */
    public int startUpgradeOffLine(ImiUpgradeRomPath upgradeRomPath){

        if (false == ImiNect.isInitialized()){
            return ImiErrorCode.IMI_NOT_INITIALIZED.toNative();
        }
        if(!b_DeviceOpened){
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }

        // upgradeRomPath is dereferenced directly: its firmware, UVC color and bridge firmware
        // paths are read and passed to the native call, so a null argument throws.
        return NativeMethods.imiDeviceStartUpgradeOffLine(m_deviceHandle,upgradeRomPath.getFwRomPath(),
                                                    upgradeRomPath.getUvcColorRomPath(),upgradeRomPath.getBridgeFwRomPath());
    }

    /**
     * This function is used to destroy the current ImiDevice instance.
     * The function assoiated with APKs will not be available once it is called.
     * So the operation need to be carried out carefully.
     * @public
     */
    public static void destroy() {
        // Does nothing unless a singleton exists. It clears and drops the static maps, the driver
        // info, the singleton and the status. It does not call close(), so native handles and the
        // USB helper are not released here.
        if (false == b_Instance) {
            return;
        }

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
            streamNames = null;
        }
        if (m_Streams != null) {
            m_Streams.clear();
            m_Streams = null;
        }

        m_driverInfo = null;

        m_Device = null;
        b_Instance = false;
        m_Status = null;
    }


    /**
     * Private, so getInstance is the only way to create the object. Builds a fresh status object
     * and the static tables: SFM and FSM as exact inverses over all eight types, the log names,
     * and one ImiStream per type with its default mode.
     */
    private ImiDevice() {
        m_Status = new ImiStatus();
        SFM = new HashMap<ImiStreamType, ImiFrameType>();
        FSM = new HashMap<ImiFrameType, ImiStreamType>();
        streamNames = new HashMap<ImiStreamType, String>();
        m_Streams = new HashMap<ImiStreamType, ImiStream>();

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

        m_Streams.put(ImiStreamType.COLOR, new ImiStream(ImiStreamType.COLOR));
        m_Streams.put(ImiStreamType.DEPTH, new ImiStream(ImiStreamType.DEPTH));
        m_Streams.put(ImiStreamType.IR, new ImiStream(ImiStreamType.IR));
        m_Streams.put(ImiStreamType.DEPTH_SKELETON, new ImiStream(ImiStreamType.DEPTH_SKELETON));
        m_Streams.put(ImiStreamType.USER_INDEX_SKELETON, new ImiStream(ImiStreamType.USER_INDEX_SKELETON));
        m_Streams.put(ImiStreamType.SKELETON, new ImiStream(ImiStreamType.SKELETON));
        m_Streams.put(ImiStreamType.DEPTH_IR, new ImiStream(ImiStreamType.DEPTH_IR));
        m_Streams.put(ImiStreamType.FLOOD_IR, new ImiStream(ImiStreamType.FLOOD_IR));
    }

    /**
     * This function is used to set the context, which is used to create ImiUsbHelper.
     * @param context An Object of Android APP.
     */
    private void setContext(Context context) {
        // Called by every open before anything else. It copies the app's assets into its files
        // directory, then replaces any previous USB helper with a new one built for this context.
        m_context = context;

        pushConfig(m_context);

        // open() returns before reaching here while an open is in progress, so on that path the
        // old helper is always closed before it is destroyed.
        if (m_UsbHelper != null) {
            if (!b_DeviceOpenning) {
                m_UsbHelper.close();
            }

            m_UsbHelper.destroy();
            m_UsbHelper = null;
        }
        m_UsbHelper = new ImiUsbPermissionHelper(m_context);
    }

    /**
     * This function is used to open sensor device and start some specified streams.
     * @public
     * @param context Objects of Android APP. Cannot be empty.
     * @param streamFlags This parameter means how the ImiStreamType of needed streams do.
     *                    This parameter can be composed by any valid values in @ref ImiStreamType.
     * @param listener A CallBack used to return status of the open operation.
     */
    public void open(Context context, int streamFlags, OpenDeviceListener listener) {
        // Checks run in a fixed order and the first failure wins: null context, null listener,
        // flag range, then open already in progress. Each failure stores its open_ status. All of
        // them except the null-listener and in-progress checks also notify the listener.
        if (context == null) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_context_is_null, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_INVALID_PARAM.toNative() + "] context can not be null");
            return;
        }

        if (listener == null) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_listener_is_null, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            return;
        }

        // Example: 0x103 fails because it is above 0xFF, while 0x03 (COLOR|DEPTH) passes. Which
        // combinations are allowed is checked later.
        if (streamFlags < MIN_STREAM_FLAGS || streamFlags > MAX_STREAM_FLAGS) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_streamFlags_invalid, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_INVALID_PARAM.toNative() + "] streamFlags is invalid");
            return;
        }

        if (b_DeviceOpenning) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_is_opening, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
            ImiLog.w("Device is opening !");
            return;
        }

        // From here on the context is stored and a new USB helper exists, even if a later check
        // fails.
        setContext(context);

        // File and network drivers are handled entirely inside open(int, OpenDeviceListener),
        // which then returns true. For USB it returns false, and the checks below apply.
        if (open(streamFlags, listener)){//网络或文件驱动时在此打开
            return;
        }

        // Asks the new helper for an attached sensor; null means no device was found.
        ImiUsbPermissionHelper.ImiDeviceWrapper dw = m_UsbHelper.checkDevice();
        if(dw == null){
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_no_device_found, ImiErrorCode.IMI_NOT_FOUND.toNative());
            listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_FOUND.toNative() + "] no device found");
            return;
        }

        // A wrapper with a UVC interface switches the whole session to two-sided mode: color goes
        // through the camera and everything else through the device. close() is what clears this
        // flag.
        if (dw.getUvcDev() != null) {//先判断该Depth模块是否支持UVC
            Log.d("JAVAAPI", "support UVC");
            bSupportUVC = true;
        }

        // Restrictions for devices without a UVC camera: the IMI_A100S_PLUS type has no color
        // stream at all, and every type except IMI_A200 refuses COLOR and IR together.
        // bSupportColorStream, once set false here, stays false until close().
        if (!bSupportUVC) {
            if (dw.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A100S_PLUS)//由于A100S-PLUS不支持Color流，不能开启Color流
            {
                bSupportColorStream = false;
                if (isFlagOn(streamFlags, ImiStreamType.COLOR)) {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_Color, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                    listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "] this Device is not support Color Stream");
                    ImiLog.w("this Device is not support Color Stream");
                    return;
                }
            }

            if (dw.getDeviceType() != ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) {//仅A200不受这个流限制
                if (isFlagOn(streamFlags, ImiStreamType.COLOR) && isFlagOn(streamFlags, ImiStreamType.IR)) {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_Color_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                    listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "] this Device is not support Color and IR together");
                    ImiLog.w("this Device is not support Color and IR together");
                    return;
                }
            }
        }

        // On the IMI_A200 type, DEPTH cannot be combined with IR or with FLOOD_IR in the same
        // request. Both cases store the same Depth_IR status code; only the messages differ.
        // Example: DEPTH|IR = 0x6 is rejected.
        if (dw.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200
                && isFlagOn(streamFlags, ImiStreamType.DEPTH)
                && isFlagOn(streamFlags, ImiStreamType.IR)) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_Depth_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
            listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "] this Device is not support Depth and IR together");
            ImiLog.w("this Device is not support Depth and IR together");
            return;
        }else if(dw.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200
                && isFlagOn(streamFlags, ImiStreamType.DEPTH)
                && isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)){
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_Depth_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
            listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "] this Device is not support Depth and Flood_IR together");
            ImiLog.w("this Device is not support Depth and Flood_IR together");
            return;
        }

        //互斥流中最多只能有一个
        if (isStreamFlagsInvalid(streamFlags)) {
            // The request may contain at most one of DEPTH, DEPTH_SKELETON, USER_INDEX_SKELETON,
            // SKELETON, DEPTH_IR and FLOOD_IR. For example 0x22 (DEPTH|SKELETON) is rejected here.
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_Depth_5_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
            listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "] this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
            ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
            return;
        }

        // An already open device is reported as success with the was_opened status, and the new
        // flags are ignored, so no streams are started. For a UVC device both sides must be open
        // for this to apply; otherwise the open goes ahead.
        if ((b_DeviceOpened && bSupportUVC && b_CameraOpened) || (b_DeviceOpened && bSupportUVC == false)) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_open_was_opened, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
            listener.onOpenDeviceSuccess();
            ImiLog.w("Device is already opened");
            return;
        }

        // The permission flags are cleared so this attempt's callbacks can spot duplicate grants.
        // b_DeviceOpenning stays true until openDeviceInTask or awaitInTask decides the outcome.
        b_DeviceOpenning = true;
        b_DevicePermissionGranted = false;
        b_CameraPermissionGranted = false;
        this.open(dw, streamFlags, listener);
    }

    /**
     * This function returns whether the device is being opened.
     * @public
     */
    public boolean isOpenning() {
        return b_DeviceOpenning;
    }

    private ImiDeviceAttribute[] getImiDeviceList() {
        return NativeMethods.imiGetDeviceList();
    }

    /**
     * This function is called when prepare open device.
     * @private
     * @param context The context to get files.
     */
    private void pushConfig(Context context){
        // Copies each top-level asset under the asset root into the app's files directory,
        // skipping any name that contains ".sh". A file already present is left as it is, so a
        // changed asset never replaces an existing copy. If listing the assets fails, nothing is
        // copied.
        AssetManager assetManager = context.getResources().getAssets();
        String[] files = null;

        /*读取assets下所有资源,并写入到应用files目录下*/
        try {
            files = assetManager.list("");
        } catch (IOException e1) {
            return;
        }

        String workingPath = context.getFilesDir().getAbsolutePath() + "/";
        for (int i = 0; i < files.length; i++) {
            try {
                String fileName = files[i];

                if(fileName.contains(".sh")){//脚本文件不拷贝
                    continue;
                }

                File outFile = new File(workingPath + fileName);
                // Copies in 1 KB chunks until read returns a non-positive count. A
                // FileNotFoundException is ignored silently; other IO errors are printed, and the
                // loop moves on to the next file.
                if (!outFile.exists()) {
                    InputStream in = context.getAssets()
                            .open(fileName);

                    OutputStream out = new FileOutputStream(workingPath + fileName);

                    byte[] buf = new byte[1024];
                    int len;
                    while ((len = in.read(buf)) > 0) {
                        out.write(buf, 0, len);
                    }
                    in.close();
                    out.close();
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * This function is called when prepare open device with a file or network driver.
     * @private
     * @param streamFlags Flags to select which streams to open.
     * @param listener open device listener
     * @return true if the open request was handled here.
     */
    private boolean open(int streamFlags, OpenDeviceListener listener){
        // Handles the file and network drivers synchronously on the caller's thread and returns
        // true when it did. A USB driver, or missing driver info, returns false so that the USB
        // path runs.
        if(m_driverInfo != null){//对外部驱动库（net、local file），从设备列表获取
            switch(m_driverInfo.getDriverType()){
                case IMI_DRIVER_FILE:
                case IMI_DRIVER_NET:
                {
                    // These drivers cannot deliver IR or DEPTH_IR, and the same rule allowing at
                    // most one of six stream types applies as on the USB path.
                    if(isFlagOn(streamFlags, ImiStreamType.IR)
                        || isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)
                        || isStreamFlagsInvalid(streamFlags)){
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_not_support_streams, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "] not support streams");
                        return true;
                    }

                    // Only the first entry of the native device list is used. An empty list, or a
                    // first entry without a uri, counts as no device.
                    ImiDeviceAttribute[] deviceList = getImiDeviceList();
                    if(deviceList == null || deviceList.length == 0 || TextUtils.isEmpty(deviceList[0].getUri())){
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_no_device_found, ImiErrorCode.IMI_NOT_FOUND.toNative());
                        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_FOUND.toNative() + "] no device found");
                        return true;
                    }

                    try{
                        // b_DeviceOpenning is raised around the open so that startStream records
                        // open_ status codes. It is cleared at the end even when an exception was
                        // caught.
                        b_DeviceOpenning = true;
                        int ret = openDevice(deviceList[0].getUri());
                        if(ret == ImiErrorCode.IMI_OK.toNative()){
                            m_DeviceAttribute = deviceList[0];
                            b_DeviceOpened = true;


                            // Fetching each support list fills that stream's supFrameModes, which
                            // setFrameMode needs to validate modes once the device is open.
                            // COLOR's list is fetched through the device on this path.
                            m_Streams.get(ImiStreamType.IR).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.DEPTH).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.DEPTH_SKELETON).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.SKELETON).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.DEPTH_IR).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();//获取Color流支持模式列表

                            // startStream runs with b_DeviceOpened already true and
                            // m_CurDeviceWrapper null. Its combination checks therefore use the
                            // IMI_A200 branch, and no frame sync is attempted.
                            ret =  startStream(streamFlags);
                        }
                        else{
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_Device_openFailed, ret);
                        }
                        // ret is 0 only if both the open and startStream succeeded, and the
                        // listener is told one result either way. A startStream failure is
                        // reported but leaves the device open.
                        if (ret == ImiErrorCode.IMI_OK.toNative()) {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
                            listener.onOpenDeviceSuccess();
                        } else {
                            listener.onOpenDeviceFailed("[" + ret + "] open device failed");
                        }
                    }
                    catch(Exception e){
                        listener.onOpenDeviceFailed("open device catch Exception = " + e.getMessage());
                    }
                    b_DeviceOpenning = false;
                }
                    return true;
                case IMI_DRIVER_USB:
                default:
                    break;
            }
        }
        return false;
    }

    /**
     * This function is called when open usb device.
     * @private
     * @param dw the device wrapper.
     * @param streamFlags Flags to select which streams to open.
     * @param listener open device listener
     */
    private void open(ImiUsbPermissionHelper.ImiDeviceWrapper dw, int streamFlags, OpenDeviceListener listener) {
        // Stores the listener and the wrapper for the asynchronous steps. With a UVC camera, the
        // device permission is requested first. Its grant requests the camera permission and
        // starts the device open right away, so the camera permission request and the device open
        // overlap. awaitInTask starts at once and waits for two countdowns, one from each side's
        // open task or denial handler.
        m_openlistener = listener;
        m_CurDeviceWrapper = dw;

        if (bSupportUVC) {//支持UVC，需分别打开Device和Camera
            if (dw.getImiDev() != null) {
                // Two counts: one for the device side (openDeviceInTask or the device denial) and
                // one for the camera side (openCameraInTask or the camera denial).
                m_openDeviceLatch = new CountDownLatch(2);//等待Device和Camera两个异步回调

                tmpDeviceTime = System.currentTimeMillis();
                m_UsbHelper.requestDevice(ImiDeviceFlags.IMI_DEVICE, dw.getImiDev(), new ImiPermissionCallbacks() {
                    @Override
                    public void onDevicePermissionGranted(int fd, final UsbDevice device) {
                        // Permission callbacks can arrive more than once. The first grant wins and
                        // later ones only record a status, so each side is opened at most once per
                        // attempt.
                        if (b_DevicePermissionGranted) {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_open_Device_already_PermissionGranted, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                            ImiLog.w("Device is already PermissionGranted");
                            return;//重复回调
                        }
                        b_DevicePermissionGranted = true;

                        ImiLog.d("Device PermissionGranted use " + (System.currentTimeMillis() - tmpDeviceTime));
                        tmpDeviceTime = System.currentTimeMillis();
                        tmpCameraTime = tmpDeviceTime;
                        // The camera request is made inside the device grant, so the camera
                        // permission is never requested before the device permission has been
                        // granted.
                        m_UsbHelper.requestDevice(ImiDeviceFlags.IMI_CAMERA, dw.getUvcDev(), new ImiPermissionCallbacks() {
                            @Override
                            public void onDevicePermissionGranted(int fd, final UsbDevice device) {
                                if (b_CameraPermissionGranted) {
                                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_Camera_already_PermissionGranted, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                                    ImiLog.w("Camera is already PermissionGranted");
                                    return;//重复回调
                                }
                                b_CameraPermissionGranted = true;

                                ImiLog.d("Camera PermissionGranted use " + (System.currentTimeMillis() - tmpCameraTime));
                                tmpCameraTime = System.currentTimeMillis();
                                openCameraInTask(ImiDevice.this, fd, device, streamFlags);
                            }

                            @Override
                            public void onDevicePermissionDenied() {
                                m_Status.setStatus(ImiStatus.IMI_STATUS_open_Camera_PermissionDenied, ImiErrorCode.IMI_NOT_PERMITTED.toNative());
                                ImiLog.w("Camera Permission denied");
                                listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_PERMITTED.toNative() + "] Camera Permission denied");
                                // Reported here, so a zero camera code keeps awaitInTask from
                                // reporting it again.
                                tmp_CameraErrorCode = 0;
                                m_openDeviceLatch.countDown();
                            }
                        });
                        // Runs right after the camera permission is requested, not after it is
                        // granted.
                        openDeviceInTask(ImiDevice.this, fd, device, streamFlags);
                    }

                    @Override
                    public void onDevicePermissionDenied() {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_Device_PermissionDenied, ImiErrorCode.IMI_NOT_PERMITTED.toNative());
                        ImiLog.w("Device Permission denied");
                        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_PERMITTED.toNative() + "] Device Permission denied");
                        // Reported here, so zero codes keep awaitInTask from reporting it again.
                        tmp_DeviceErrorCode = tmp_CameraErrorCode = 0;
                        m_openDeviceLatch.countDown();
                        m_openDeviceLatch.countDown();//Device和Camera都不会再回调，一次释放两个计数
                    }
                });
                // Starts immediately; the waiting happens on a worker thread, not on the caller's
                // thread.
                awaitInTask(ImiDevice.this, m_openDeviceLatch, streamFlags);

            }
        } else //非UVC，只需打开Device
        {
            if (dw.getImiDev() != null) {
                tmpDeviceTime = System.currentTimeMillis();
                // Without a UVC camera there is no latch; openDeviceInTask reports the result to
                // the listener itself.
                m_UsbHelper.requestDevice(ImiDeviceFlags.IMI_DEVICE, dw.getImiDev(), new ImiPermissionCallbacks() {
                    @Override
                    public void onDevicePermissionGranted(int fd, final UsbDevice device) {
                        if (b_DevicePermissionGranted) {
                            ImiLog.w("Device is already PermissionGranted");
                            return;//重复回调
                        }
                        b_DevicePermissionGranted = true;

                        ImiLog.d("Device PermissionGranted use " + (System.currentTimeMillis() - tmpDeviceTime));
                        tmpDeviceTime = System.currentTimeMillis();
                        openDeviceInTask(ImiDevice.this, fd, device, streamFlags);
                    }

                    @Override
                    public void onDevicePermissionDenied() {
                        // A denial ends the attempt right here: the listener is told and
                        // b_DeviceOpenning is cleared. m_Status is not changed on this path.
                        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_PERMITTED.toNative() + "] Device Permission denied");
                        b_DeviceOpenning = false;
                    }
                });
            }
        }
    }

    /**
     * This function is called when prepare open device.
     * @private
     * @param imidevice sensor device instance.
     * @param fd the file handler of device node.
     * @param device the usb device.
     * @param streamFlags Flags to select which streams to open.
     */
    private void openDeviceInTask(final ImiDevice imidevice, final int fd, final UsbDevice device, final int streamFlags) {
        // Opens the device on an AsyncTask pool thread, fills every device-side stream's support
        // list and current mode, builds m_DeviceAttribute, then starts the requested device-side
        // streams. With a UVC camera it only records tmp_DeviceErrorCode and counts down for
        // awaitInTask. Without one it clears b_DeviceOpenning and notifies the listener itself,
        // closing everything on failure.
        new ImiLoaderTask() {
            @Override
            protected int doTask() throws IOException {
                ImiLog.d("ImiLoaderTask openimidevice");
                int ret = -1;

                try {
                    // The USB device name serves as the usbfs path argument. openDevice returns -1
                    // without a native call when fd is not positive or the name is empty.
                    ret = imidevice.openDevice(device.getVendorId(), device.getProductId(), fd, device.getDeviceName());
                } catch (IllegalStateException e) {
                    // Only logged: ret stays -1, and the failure is reported once, below or by awaitInTask.
                    ImiLog.e("IllegalStateException open device: " + e.getMessage());
                }
                if (ret == 0) {
                    // b_Instance is false when destroy() ran while the native open was in
                    // progress. The task then records the destroyed status and returns 0 without
                    // marking the device opened, filling stream modes or starting any stream.
                    if (!b_Instance) {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_open_ImiDevice_was_destroyed, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                        ImiLog.d("ImiDevice Instance was destroyed");
                        // awaitInTask is still released, so it need not sit out its time-out.
                        if (bSupportUVC) {
                            m_openDeviceLatch.countDown();
                        }
                        return ret;
                    } else {
                        ImiLog.d("Device Opened use " + (System.currentTimeMillis() - tmpDeviceTime));
                        b_DeviceOpened = true;
                        tmpDeviceTime = System.currentTimeMillis();
                    }

                    // Filling supFrameModes for all seven device-side types is what lets
                    // setFrameMode validate modes later. The getCurrentFrameMode calls then
                    // replace each cached default with the mode the device reports.
                    m_Streams.get(ImiStreamType.IR).getSupportFrameMode();
                    m_Streams.get(ImiStreamType.DEPTH).getSupportFrameMode();
                    m_Streams.get(ImiStreamType.DEPTH_SKELETON).getSupportFrameMode();
                    m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).getSupportFrameMode();
                    m_Streams.get(ImiStreamType.SKELETON).getSupportFrameMode();
                    m_Streams.get(ImiStreamType.DEPTH_IR).getSupportFrameMode();
                    m_Streams.get(ImiStreamType.FLOOD_IR).getSupportFrameMode();

                    m_Streams.get(ImiStreamType.IR).getCurrentFrameMode();
                    m_Streams.get(ImiStreamType.DEPTH).getCurrentFrameMode();
                    m_Streams.get(ImiStreamType.DEPTH_SKELETON).getCurrentFrameMode();
                    m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).getCurrentFrameMode();
                    m_Streams.get(ImiStreamType.SKELETON).getCurrentFrameMode();
                    m_Streams.get(ImiStreamType.DEPTH_IR).getCurrentFrameMode();
                    m_Streams.get(ImiStreamType.FLOOD_IR).getCurrentFrameMode();

                    // COLOR is read from the device only when there is no UVC camera; otherwise
                    // openCameraInTask fills it from the camera.
                    if (!bSupportUVC) {//不支持UVC，经由设备取彩色流
                        m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();//获取Color流支持模式列表
                        m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();//获取Color流当前模式
                    }
                    // Property 1 is read as a string through getProperty; b_DeviceOpened is
                    // already true, so its guard passes. The string becomes the attribute's fourth
                    // field, which getVersions later prints as the SN. A failed read gives an
                    // empty string.
                    Object obj = getProperty(1);//设备名称，用作序列号
                    String ID = ((obj != null) ? (String) obj : "");
                    m_DeviceAttribute = new ImiDeviceAttribute(device.getVendorId(),
                            (short) device.getProductId(), device.getDeviceId(), ID, device.getDeviceName());


                    // For UVC, each device-side flag gets its own startStream call with a single
                    // bit, so none of them takes startStream's two-sided branch, which needs COLOR
                    // in the same word. ret ends as the result of the last call, or stays 0 from
                    // the open when no device-side flag is set.
                    if (bSupportUVC) {//UVC设备这里只开Device侧的流，Color流由Camera侧开启
                        if (isFlagOn(streamFlags, ImiStreamType.IR)) {
                            ret = imidevice.startStream(ImiStreamType.IR.toNative());
                        }

                        if (isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
                            ret = imidevice.startStream(ImiStreamType.DEPTH.toNative());
                        }

                        if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
                            ret = imidevice.startStream(ImiStreamType.DEPTH_SKELETON.toNative());
                        }

                        if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
                            ret = imidevice.startStream(ImiStreamType.USER_INDEX_SKELETON.toNative());
                        }

                        if (isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
                            ret = imidevice.startStream(ImiStreamType.SKELETON.toNative());
                        }

                        if (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)) {
                            ret = imidevice.startStream(ImiStreamType.DEPTH_IR.toNative());
                        }

                        if (isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
                            ret = imidevice.startStream(ImiStreamType.FLOOD_IR.toNative());
                        }
                    } else {
                        // Without UVC, all requested streams, color included, start in a single
                        // call in startStream's fixed order.
                        ret = imidevice.startStream(streamFlags);
                    }
                } else {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_Device_openFailed, ret);
                    ImiLog.e("Device open failed ret = " + ret);
                }

                // Recorded on both paths; in the UVC case awaitInTask reads it to build its
                // message.
                tmp_DeviceErrorCode = ret;
                if (bSupportUVC) {
                    m_openDeviceLatch.countDown();
                } else {
                    // Cleared before the close() below, so that close() also closes the USB
                    // helper.
                    b_DeviceOpenning = false;

                    // Success is judged from the streams' open flags through isStreamOn, not from
                    // ret: the device must be open and every requested stream running.
                    if (b_DeviceOpened && isStreamOn(streamFlags)) {
                        m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
                        m_openlistener.onOpenDeviceSuccess();
                    } else {
                        int deviceErrorCode = tmp_DeviceErrorCode;

                        ImiLog.e("OPEN failed");
                            // close() tears down whatever was opened and resets all state,
                            // including the USB helper, before the failure is reported. The
                            // message is chosen from the device error code; for example
                            // IMI_DEVICE_BUSY gives "device busy".
                            imidevice.close();
                            String errmsg = "open device failed";
                            if (deviceErrorCode == ImiErrorCode.IMI_DEVICE_BUSY.toNative()) {
                                errmsg = "device busy";
                            }
                            else if (deviceErrorCode == ImiErrorCode.IMI_INVALID_DEVICE.toNative()) {
                                errmsg = "Device is not UVC-compliant";
                            }
                            else if (deviceErrorCode == ImiErrorCode.IMI_INVALID_MODE.toNative()) {
                                errmsg = "Mode not supported";
                            }
                        m_openlistener.onOpenDeviceFailed("[" + ret + "]" + errmsg);
                    }
                }

                return ret;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This function is called when prepare open uvc camera device.
     * @private
     * @param imicamera sensor camera instance.
     * @param fd the file handler of camera node.
     * @param device the usb device.
     * @param streamFlags Flags to select which streams to open.
     */
    private void openCameraInTask(final ImiDevice imicamera, final int fd, final UsbDevice device, final int streamFlags) {
        // Opens the UVC camera on a pool thread and fills the COLOR stream's support list and
        // current mode from the camera. It starts color when requested, then stores
        // tmp_CameraErrorCode and counts down m_openDeviceLatch for awaitInTask.
        new ImiLoaderTask() {
            @Override
            protected int doTask() throws IOException {
                String name = device.getDeviceName();
                ImiLog.d("ImiLoaderTask openimicamera " + name);

                // The bus and device numbers come from the last two path segments of the USB
                // device name. For "/dev/bus/usb/001/005", busnum is 1, devnum is 5, and
                // getUSBFSName gives "/dev/bus/usb". An empty name leaves both numbers at 0.
                String[] v = (TextUtils.isEmpty(name)) ? null : name.split("/");
                int busnum = 0;
                int devnum = 0;
                if (v != null) {
                    busnum = Integer.parseInt(v[v.length - 2]);
                    devnum = Integer.parseInt(v[v.length - 1]);
                }

                int ret = -1;
                try {
                    // The descriptor is written to a file before the camera open, so the file
                    // exists by the time nativeOpenCamera2 runs.
                    SetSonixFwFd(fd);
                    ret = imicamera.openCamera(device.getVendorId(), device.getProductId(), fd, busnum, devnum, getUSBFSName(name));
                } catch (IllegalStateException e) {
                    // Only logged: ret stays -1, and awaitInTask reports the failure once.
                    ImiLog.e("IllegalStateException open camera: " + e.getMessage());
                }
                if (ret == 0) {
                    ImiLog.d("Camera Opened use " + (System.currentTimeMillis() - tmpCameraTime));
                    tmpCameraTime = System.currentTimeMillis();
                    b_CameraOpened = true;

                    // With bSupportUVC true, these calls read COLOR's modes from the camera. This
                    // has to happen before the color start, because that start's setFrameMode
                    // validates against this list.
                    m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();//获取Color流支持模式列表
                    m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();//获取Color流当前模式

                    if (isFlagOn(streamFlags, ImiStreamType.COLOR)) {//Color相机
                        // A COLOR-only word takes startStream's sequential branch. ret becomes the
                        // start result; when COLOR is not requested, ret stays 0 from the open.
                        ret = imicamera.startStream(ImiStreamType.COLOR.toNative());
                    }
                } else {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_Camera_openFailed, ret);
                    ImiLog.e("Camera open failed ret = " + ret);
                }

                tmp_CameraErrorCode = ret;
                m_openDeviceLatch.countDown();

                return ret;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This function is called when waiting for open device and camera completely.
     * @private
     * @param imidevice sensor device instance.
     * @param latch open device latch.
     * @param streamFlags Flags to select which streams to open.
     */
    private void awaitInTask(final ImiDevice imidevice, final CountDownLatch latch, final int streamFlags) {
        // Waits on a pool thread for both sides to report, then decides the whole open. Success
        // needs the device and camera open and every requested stream running. Otherwise it closes
        // everything and reports one failure, taking the camera's error code before the device's.
        new ImiLoaderTask() {
            @Override
            protected int doTask() throws IOException {
                ImiLog.d("ImiLoaderTask awaitInTask");

                try {
                    // The boolean result of await is ignored: after 120 seconds the outcome is
                    // judged from whatever state exists. Example: if neither open task ran, both
                    // codes are still -1 from close() or field initialization, and the listener
                    // hears "[-1] open device failed".
                    latch.await(120, TimeUnit.SECONDS);//等待Device和Camera打开结果
                    b_DeviceOpenning = false;
                    if (b_DeviceOpened && b_CameraOpened && isStreamOn(streamFlags)) {
                            m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);
                            m_openlistener.onOpenDeviceSuccess();
                    } else {
                        int deviceErrorCode = tmp_DeviceErrorCode;
                        int cameraErrorCode = tmp_CameraErrorCode;
                        // close() below clears both open flags, so they are copied first.
                        boolean deviceOpened = b_DeviceOpened;
                        boolean cameraOpened = b_CameraOpened;

                        ImiLog.e("awaitInTask OPEN failed");

                            imidevice.close();
                            String errmsg = "open device failed";
                            // Messages are chosen in order of priority: device busy, not
                            // UVC-compliant, mode not supported, -9 from either side ("UVC pipe
                            // error"), then which opened side failed to start its streams.
                            // Example: camera and device both opened, camera start returned
                            // another non-zero code and device returned 0, giving "start Camera
                            // stream failed".
                            if (cameraErrorCode == ImiErrorCode.IMI_DEVICE_BUSY.toNative() || deviceErrorCode == ImiErrorCode.IMI_DEVICE_BUSY.toNative()) {
                                errmsg = "device busy";
                            }
                            else if (cameraErrorCode == ImiErrorCode.IMI_INVALID_DEVICE.toNative() || deviceErrorCode == ImiErrorCode.IMI_INVALID_DEVICE.toNative()) {
                                errmsg = "Device is not UVC-compliant";
                            }
                            else if (cameraErrorCode == ImiErrorCode.IMI_INVALID_MODE.toNative() || deviceErrorCode == ImiErrorCode.IMI_INVALID_MODE.toNative()) {
                                errmsg = "Mode not supported";
                            }
                            else if (cameraErrorCode == -9 || deviceErrorCode == -9) {
                                errmsg = "UVC pipe error";
                            }
                            else if (cameraOpened && deviceOpened && cameraErrorCode != 0 && deviceErrorCode != 0) {
                                errmsg = "start Camera+Device stream failed";
                            }
                            else if (cameraErrorCode != 0 && cameraOpened) {
                                errmsg = "start Camera stream failed";
                            }
                            else if (deviceErrorCode != 0 && deviceOpened) {
                                errmsg = "start Device stream failed";
                            }
                            // Only one of the two codes is reported: the camera's when it is
                            // non-zero, else the device's. When both are 0 the listener is not
                            // called from here.
                            if (cameraErrorCode != 0)
                            m_openlistener.onOpenDeviceFailed("[" + cameraErrorCode  + "] " + errmsg);
                            else if (deviceErrorCode != 0)
                                m_openlistener.onOpenDeviceFailed("[" + deviceErrorCode  + "] " + errmsg);
                    }
                } catch (InterruptedException e) {
                    ImiLog.e("awaitInTask OPEN failed catch " + e.toString());
                }

                return 0;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Writes fd as decimal text into a fixed-name file, either in ImiNect's configure data path
     * (created if missing) or, when that path is null, in the app's files directory. Any old file
     * is deleted first, so after a successful create the file holds only this descriptor. "rwd"
     * mode makes RandomAccessFile write the content to storage synchronously.
     */
    private void SetSonixFwFd(int fd){
        ImiLog.d("set Sonix fd = " + fd);
        File filepath = null;
        if(ImiNect.getConfigureDataPath() != null) {//写入配置数据目录
            try {
                filepath = new File(ImiNect.getConfigureDataPath());
                if (!filepath.exists())
                    filepath.mkdirs();
            } catch (Exception e){
                ImiLog.d("@@@@@ set Sonix fd file path error ");
                e.printStackTrace();
            }
        }
        else{//否则直接写入到应用files目录下
            filepath = m_context.getFilesDir();
        }

        File file = new File(filepath,"sonixfwfd.txt");
        try{
            if (file.exists()) {//固定名字，每次删除后重建
                ImiLog.d("sonixfwfd.txt exsit and delete");
                file.delete();
            }
            if(file.createNewFile()){
                ImiLog.d("create sonixfwfd.txt success");
                RandomAccessFile raf = new RandomAccessFile(file,"rwd");
                raf.seek(file.length());
                String strcontext = String.format(Locale.getDefault(), "%d", fd) ;
                raf.write(strcontext.getBytes());
                raf.close();
            }
        }
        catch(IOException e){
            e.printStackTrace();
        }
    }

    /**
     * This function is called when get usb file system node path.
     * Because it is a private function, app developer do not care about it.
     * @private
     * @param name usb device node name.
     */
    private String getUSBFSName(String name){
        // Drops the last two segments (bus and device number) and joins the rest back with
        // slashes. A name with fewer than three segments, or an empty one, yields null. The empty
        // first segment of an absolute path is kept, so the result starts with a slash.
        String result = null;
        String[] v = (TextUtils.isEmpty(name)) ? null : name.split("/");
        if(v != null && v.length > 2){//去掉最后的总线号和设备号两段
            StringBuilder sb = new StringBuilder(v[0]);
            for(int i = 1; i < v.length - 2; ++i){
                sb.append("/").append(v[i]);
            }
            result = sb.toString();
        }

        return result;
    }

    /**
     * This function is used to open sensor device and must execute asynchronously.
     * @private
     * @param vendorId vendor id.
     * @param productId product id.
     * @param fd the file handler of device node.
     * @param usbFsPath the usb file system path.
     */
    private int openDevice(int vendorId, int productId, int fd, String usbFsPath){
        // Guards the native open: fd must be positive and the path non-empty, otherwise -1 is
        // returned without a native call.
        if(fd <= 0 || TextUtils.isEmpty(usbFsPath)){
            return -1;
        }
        return NativeMethods.checkReturnStatus(NativeMethods.imiOpenDevice2(vendorId, productId, fd, usbFsPath, this, ImiDeviceFlags.IMI_DEVICE.toNative()));
    }

    /**
     * This function is used to open device with uri.
     * @param deviceUri The uri of the device.
     */
    private int openDevice(@NonNull String deviceUri){
        // Used by the file and network driver path; an empty uri returns IMI_INVALID_PARAM without
        // a native call.
        if(TextUtils.isEmpty(deviceUri)){
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }

        return NativeMethods.checkReturnStatus(NativeMethods.imiOpenDevice(deviceUri, this, ImiDeviceFlags.IMI_DEVICE.toNative()));
    }

    /**
     * This function is used to open uvc camera device and must execute asynchronously.
     * @private
     * @param venderId vendor id.
     * @param productId product id.
     * @param fd the file handler of device node.
     * @param busNum the bus number in usb file system.
     * @param devAddr the usb device address in usb file system.
     * @param usbfs the usb file system root.
     */
    private int openCamera(int venderId, int productId, int fd, int busNum, int devAddr, String usbfs) {
        return NativeMethods.nativeOpenCamera2(this, venderId, productId, fd, busNum, devAddr, usbfs);
    }

    /**
     * This function is used to synchronization frames of color and depth stream.
     * @private
     * @param bsync True: color and depth stream are synchronized.
     *              False: color and depth stream are not synchronized.
     */
    private int syncFrames(boolean bsync){
        // Turns color/depth frame sync on or off through the camera handle, at most once per
        // change of state. b_SyncFramesOn takes the requested value even when the native call
        // fails, so a later call asking for the same state returns at once.
        synchronized (this) {//防止并发
            // Both conditions return 0 with no native call: another call is already running, or
            // sync is already in the requested state.
            if (b_SyncFramesExecuting || b_SyncFramesOn == bsync) {
                return 0;
            }
            // With sync disabled by setFramesSync(false), turning it on is refused, but turning it
            // off still goes ahead. Example: enable false and sync on, then syncFrames(false)
            // calls native and clears the state.
            if (b_EnableFramesSync == false && b_SyncFramesOn == false) {
                ImiLog.d("FramesSync is Off");
                return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }
            b_SyncFramesExecuting = true;
            int ret = NativeMethods.nativeSetFramesSync(m_cameraHandle, bsync);
            if (ret != 0) {
                if (b_DeviceOpenning)
                    m_Status.setStatus(ImiStatus.IMI_STATUS_open_SyncFrames_Failed, ret);
                else
                    m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_SyncFrames_Failed, ret);
            }

            ImiLog.d("syncFrames " + bsync + " ret = " + ret);
            b_SyncFramesOn = bsync;
            b_SyncFramesExecuting = false;
            return ret;
        }
    }
    /**
     * This function is used to set exposure area of color.
     * @param startX left x coordinates of rectangle.
     * @param startY top y coordinates of rectangle.
     * @param areaWidth width of rectangle.
     * @param areaHeight height of rectangle.
     * @public
     */
    public int setExposureArea(int startX, int startY, int areaWidth, int areaHeight) {
        // Acts only on the IMI_A200 device type while its color stream runs; anything else, a
        // closed device included, returns -1 without a native call. The rectangle is passed
        // through unchecked.
        int ret = -1;
        if (m_CurDeviceWrapper != null) {
            if (m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200 && (m_Streams.get(ImiStreamType.COLOR).isOpened()))//仅A200 color stream需执行
            {
                ret = NativeMethods.nativeSetExposureArea(m_cameraHandle, startX, startY, areaWidth, areaHeight);
            }
        }
        ImiLog.d("SetExposureArea  ret = " + ret);
        return ret;
    }
    /**
     * This function is used to clear exposure area of color.
     * @public
     */
    public int clearExposureArea() {
        // Same gating as setExposureArea, returning -1 when it does not apply.
        int ret = -1;
        if (m_CurDeviceWrapper != null) {
            if (m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200 && (m_Streams.get(ImiStreamType.COLOR).isOpened()))//仅A200 color stream需执行
            {
                ret = NativeMethods.nativeClearExposureArea(m_cameraHandle);
            }
        }

        ImiLog.d("ClearExposureArea  ret = " + ret);
        return ret;
    }

    /**
     * This function is used to close sensor device completely.
     * @public
     * @return 0 if closed, ImiErrorCode.IMI_NOT_OPEN if the device was not opened,
     * or ImiErrorCode.IMI_NOT_PERMITTED if the device is being closed.
     */
    public int close() {
        // Stops all streams, closes the device and camera handles, drops the USB helper and resets
        // every per-device field, so the next open starts clean. The failure paths of
        // openDeviceInTask and awaitInTask also call it.
        if (b_DeviceClosing) {
            ImiLog.w("Device is closing !");
            return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
        }

        // Nothing is open (for a UVC device, neither side): only the USB helper is released and
        // IMI_NOT_OPEN is returned. This is also the path for a close() after an open that failed
        // before either side opened.
        if (b_DeviceOpened == false && (bSupportUVC == true && b_CameraOpened == false || bSupportUVC == false)) {
            if (m_UsbHelper != null) {
                if (!b_DeviceOpenning) {
                    m_UsbHelper.close();
                }

                m_UsbHelper.destroy();
                m_UsbHelper = null;
            }
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }

        b_DeviceClosing = true;

        long stopTime = System.currentTimeMillis();
        // MAX_STREAM_FLAGS selects every stream, and stopStream skips those already closed. Its
        // result is ignored, so teardown continues regardless.
        stopStream(MAX_STREAM_FLAGS);//关闭所有流
        ImiLog.d("stopStream all use " + (System.currentTimeMillis() - stopTime));

        // Each side is closed only if it was opened. A failed native close is only logged; the
        // flags are cleared below anyway.
        if (b_DeviceOpened) {
            tmpDeviceTime = System.currentTimeMillis();
            int ret = NativeMethods.checkReturnStatus(NativeMethods.imiCloseDevice(m_deviceHandle));
            if (ret == ImiErrorCode.IMI_OK.toNative()) {
                ImiLog.d("Device Closed use " + (System.currentTimeMillis() - tmpDeviceTime));
            } else {
                ImiLog.e("Device Close failed ret = " + ret);
            }

        }

        if (b_CameraOpened) {
            tmpCameraTime = System.currentTimeMillis();
            int ret = NativeMethods.nativeCloseCamera(m_cameraHandle);
            if (0 == ret) {
                ImiLog.d("Camera Closed use " + (System.currentTimeMillis() - tmpCameraTime));
            } else {
                ImiLog.e("Camera Close failed ret = " + ret);
            }
        }


        m_context = null;

        if (m_UsbHelper != null) {
            if (!b_DeviceOpenning) {
                m_UsbHelper.close();
            }
            m_UsbHelper.destroy();
            m_UsbHelper = null;
        }
        m_CurDeviceWrapper = null;

        // Restores defaults that open, setFramesSync or setProperty may have changed, so those
        // settings do not carry over into the next session.
        bSupportColorStream = true;//缺省支持Color流
        b_EnableFramesSync = true;//恢复缺省为Color和Depth帧数据同步
        b_SyncFramesOn = false;
        b_SyncFramesExecuting = false;

        m_CameraAEMode = 0;//恢复缺省自动曝光模式
        tmp_CameraErrorCode = -1;
        tmp_DeviceErrorCode = -1;

        m_DeviceAttribute = null;

        // Handles go back to -1 and both open flags clear only after the streams and native
        // handles are closed, so the ImiStream close calls above still saw the device as open.
        m_deviceHandle = -1;
        b_DeviceOpened = false;
        m_cameraHandle = -1;
        b_CameraOpened = false;
        bSupportUVC = false;//下次打开时再决定是否支持UVC
        // Each stream drops its handle, cached mode and support list; the next open fetches them
        // again.
        for (ImiStream s : m_Streams.values()) {
            s.reset();
        }
        m_openDeviceLatch = null;
        m_startStreamLatch = null;
        m_stopStreamLatch = null;

        b_DeviceClosing = false;
        ImiLog.d("close end");
        return 0;
    }

    /**
     * This function is used to start the device side streams.
     * @private
     * @param imidevice sensor device instance.
     * @param streamFlags Flags to select which streams to open.
     */
    private void startDeviceStreamInTask(final ImiDevice imidevice, final int streamFlags) {
        // Starts the device-side streams of a two-sided startStream on a pool thread. At most one
        // depth-type stream opens, picked in priority order DEPTH, DEPTH_SKELETON,
        // USER_INDEX_SKELETON, SKELETON, while IR, DEPTH_IR and FLOOD_IR each open when flagged.
        // The latch is counted down even after an IllegalStateException.
        new ImiLoaderTask() {
            @Override
            protected int doTask() throws IOException {
                ImiLog.d("ImiLoaderTask startDeviceStream");
                int ret = -1;

                try {
                        if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
                            ret = m_Streams.get(ImiStreamType.DEPTH).open();
                        } else if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
                            ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
                        } else if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
                            ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
                        } else if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
                            ret = m_Streams.get(ImiStreamType.SKELETON).open();
                        }

                        if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.IR))
                        {
                            ret = m_Streams.get(ImiStreamType.IR).open();
                        }
                        if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.DEPTH_IR))
                        {
                            ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
                        }
                        if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.FLOOD_IR))
                        {
                            ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
                        }

                } catch (IllegalStateException e) {
                    ImiLog.e("IllegalStateException start Device stream");
                }

                // Only the last stream's result is kept in tmp_DeviceErrorCode; startStream judges
                // success through isStreamOn.
                tmp_DeviceErrorCode = ret;
                m_startStreamLatch.countDown();
                return ret;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This function is used to start the uvc Color stream.
     * @private
     * @param imidevice sensor device instance.
     */
    private void startCameraStreamInTask(final ImiDevice imidevice) {
        // Camera half of the two-sided start: opens COLOR, records tmp_CameraErrorCode and counts
        // the latch down, including after an IllegalStateException.
        new ImiLoaderTask() {
            @Override
            protected int doTask() throws IOException {
                ImiLog.d("ImiLoaderTask startColorStream");
                int ret = -1;
                try {
                    ret = m_Streams.get(ImiStreamType.COLOR).open();
                } catch (IllegalStateException e) {
                    ImiLog.e("IllegalStateException start Camera stream");
                }

                tmp_CameraErrorCode = ret;
                m_startStreamLatch.countDown();
                return ret;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This function is used to stop the device side streams.
     * @private
     * @param imidevice sensor device instance.
     * @param streamFlags Flags to select which streams to stop.
     */
    private void stopDeviceStreamInTask(final ImiDevice imidevice, final int streamFlags) {
        // Device half of the two-sided stop. It closes every flagged device-side stream, with no
        // priority unlike the start task, then counts down m_stopStreamLatch. No error code is
        // recorded; stopStream judges the result through isStreamOff.
        new ImiLoaderTask() {
            @Override
            protected int doTask() throws IOException {
                ImiLog.d("ImiLoaderTask stopDepthStream");
                int ret = -1;
                try {
                    if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
                        ret = m_Streams.get(ImiStreamType.DEPTH).close();
                    }
                    if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
                        ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).close();
                    }
                    if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
                        ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).close();
                    }
                    if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
                        ret = m_Streams.get(ImiStreamType.SKELETON).close();
                    }
                    if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.IR))
                    {
                        ret = m_Streams.get(ImiStreamType.IR).close();
                    }
                    if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.DEPTH_IR))
                    {
                        ret = m_Streams.get(ImiStreamType.DEPTH_IR).close();
                    }
                    if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.FLOOD_IR))
                    {
                        ret = m_Streams.get(ImiStreamType.FLOOD_IR).close();
                    }
                } catch (IllegalStateException e) {
                    ImiLog.e("IllegalStateException stop Device stream");
                }
                m_stopStreamLatch.countDown();
                return ret;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * This function is used to stop Color stream.
     * @private
     * @param imidevice sensor device instance.
     */
    private void stopCameraStreamInTask(final ImiDevice imidevice) {
        // Camera half of the two-sided stop. Any sync-off inside the COLOR close finds
        // b_SyncFramesOn already false, because stopStream called syncFrames(false) before
        // starting these tasks.
        new ImiLoaderTask() {
            @Override
            protected int doTask() throws IOException {
                ImiLog.d("ImiLoaderTask stopColorStream");
                int ret = -1;
                try {
                    ret = m_Streams.get(ImiStreamType.COLOR).close();
                } catch (IllegalStateException e) {
                    ImiLog.e("IllegalStateException stop Camera stream");
                }

                m_stopStreamLatch.countDown();
                return ret;
            }
        }.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }


    private ImiCameraFrameMode FrameModeToCameraFrameMode(ImiFrameMode mode) {
        // Translates the four color formats to the camera's enum. Any other format, 16-bit depth
        // for example, falls back to RGB888. Resolution and frame rate are copied unchanged.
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

    private ImiFrameMode CameraFrameModeToFrameMode(ImiCameraFrameMode mode) {
        // Inverse of FrameModeToCameraFrameMode. An unmapped camera format comes back as RGB24, so
        // a round trip is exact only for the four mapped formats.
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

    /**
     * This function is used to judge if the specified bit is on.
     * @param streamFlags Input value.
     * @param streamType Specified stream type to check.
     * @return true means the specified bit is on.
     *         false means the specified bit is off.
     */
    private boolean isFlagOn(int streamFlags, ImiStreamType streamType) {
        // A non-zero AND means the bit is set. The > 0 test works because every stream value is a
        // small positive bit, so the AND can never be negative.
        return (streamFlags & streamType.toNative()) > 0;
    }

    /**
     * This function is used to judge if the specified stream bit is off.
     * @param streamFlags Input value.
     * @param streamType Specified stream type to check.
     * @return false means the specified bit is on.
     *         true means the specified bit is off.
     */
    private boolean isFlagOff(int streamFlags, ImiStreamType streamType) {
        return ((streamFlags & streamType.toNative()) == 0);
    }

    /** Returns true if every stream selected in streamFlags is opened. */
    private boolean isStreamOn(int streamFlags) {
        // True when every flagged stream is open; unflagged streams are ignored, so 0 yields true.
        // Example: 0x3 with COLOR open and DEPTH closed yields false.
        if ((isFlagOff(streamFlags, ImiStreamType.DEPTH) || (isFlagOn(streamFlags, ImiStreamType.DEPTH) && m_Streams.get(ImiStreamType.DEPTH).isOpened()))
                && (isFlagOff(streamFlags, ImiStreamType.COLOR) || (isFlagOn(streamFlags, ImiStreamType.COLOR) && m_Streams.get(ImiStreamType.COLOR).isOpened()))
                && (isFlagOff(streamFlags, ImiStreamType.IR) || (isFlagOn(streamFlags, ImiStreamType.IR) && m_Streams.get(ImiStreamType.IR).isOpened()))
                && (isFlagOff(streamFlags, ImiStreamType.DEPTH_SKELETON) || (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) && m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened()))
                && (isFlagOff(streamFlags, ImiStreamType.USER_INDEX_SKELETON) || (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) && m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened()))
                && (isFlagOff(streamFlags, ImiStreamType.SKELETON) || (isFlagOn(streamFlags, ImiStreamType.SKELETON) && m_Streams.get(ImiStreamType.SKELETON).isOpened()))
                && (isFlagOff(streamFlags, ImiStreamType.DEPTH_IR) || (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR) && m_Streams.get(ImiStreamType.DEPTH_IR).isOpened()) )
                && (isFlagOff(streamFlags, ImiStreamType.FLOOD_IR) || (isFlagOn(streamFlags, ImiStreamType.FLOOD_IR) && m_Streams.get(ImiStreamType.FLOOD_IR).isOpened()))
                ) {
            return true;
        }
        return false;
    }

    /** Returns true if every stream selected in streamFlags is closed. */
    private boolean isStreamOff(int streamFlags) {
        // Counterpart of isStreamOn for closed streams. 0 also yields true, which makes
        // stopStream(0) return IMI_OK at once.
        if ((isFlagOff(streamFlags, ImiStreamType.DEPTH) || (isFlagOn(streamFlags, ImiStreamType.DEPTH) && !m_Streams.get(ImiStreamType.DEPTH).isOpened()))
                && (isFlagOff(streamFlags, ImiStreamType.COLOR) || (isFlagOn(streamFlags, ImiStreamType.COLOR) && !m_Streams.get(ImiStreamType.COLOR).isOpened()))
                && (isFlagOff(streamFlags, ImiStreamType.IR) || (isFlagOn(streamFlags, ImiStreamType.IR) && !m_Streams.get(ImiStreamType.IR).isOpened()))
                && (isFlagOff(streamFlags, ImiStreamType.DEPTH_SKELETON) || (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) && !m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened()))
                && (isFlagOff(streamFlags, ImiStreamType.USER_INDEX_SKELETON) || (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) && !m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened()))
                && (isFlagOff(streamFlags, ImiStreamType.SKELETON) || (isFlagOn(streamFlags, ImiStreamType.SKELETON) && !m_Streams.get(ImiStreamType.SKELETON).isOpened()))
                && (isFlagOff(streamFlags, ImiStreamType.DEPTH_IR) || (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR) && !m_Streams.get(ImiStreamType.DEPTH_IR).isOpened()) )
                && (isFlagOff(streamFlags, ImiStreamType.FLOOD_IR) || (isFlagOn(streamFlags, ImiStreamType.FLOOD_IR) && !m_Streams.get(ImiStreamType.FLOOD_IR).isOpened()))
            ) {
            return true;
        }
        return false;
    }

    private boolean isStreamFlagsInvalid(int streamFlags){
        // Counts how many of the six mutually exclusive bits are set: DEPTH, DEPTH_SKELETON,
        // USER_INDEX_SKELETON, SKELETON, DEPTH_IR and FLOOD_IR; COLOR and IR are not counted.
        // Example: 0x46 (IR|DEPTH|DEPTH_IR) counts 2 and is invalid, while 0x07 counts 1 and
        // passes.
        int mutexNum = 0; //互斥流计数，0或1为合法
        if(isFlagOn(streamFlags, ImiStreamType.DEPTH)){
            ++mutexNum;
        }
        if(isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)){
            ++mutexNum;
        }
        if(isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)){
            ++mutexNum;
        }
        if(isFlagOn(streamFlags, ImiStreamType.SKELETON)){
            ++mutexNum;
        }
        if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)){
            ++mutexNum;
        }
        if(isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)){
            ++mutexNum;
        }
        if(mutexNum > 1){
            return true;
        }

        return false;
    }

    /**
     * This function is used to enable frame-synchronization between depth and color.
     * @public
     * @param bSync frames sync enable.
     */
    public int setFramesSync(boolean bSync) {
        // Only stores the flag. It takes effect the next time a stream start or stop calls
        // syncFrames, and close() resets it to true.
        b_EnableFramesSync = bSync;
        return 0;
    }

    /**
     * This function returns if frames sync is enabled.
     * @public
     */
    public boolean isFramesSyncEnable(){
        return b_EnableFramesSync;
    }

    /**
     * This function is used to open some specified streams.
     * @public
     * @param streamFlags composed by any useful type in @ref ImiStreamType.
     * @return ImiErrorCode.IMI_OK on success, or another error code.
     */
    public int startStream(int streamFlags) {
        // Checks the request against the flag range, the open state and the combination rules,
        // then starts the streams. They start in parallel on both sides when a UVC device is asked
        // for COLOR plus a device-side stream, and one by one in a fixed order otherwise.
        // Combination failures store startStream_ codes; only the range check here and the
        // per-stream failures inside ImiStream switch to open_ codes during an open.
        if (streamFlags < MIN_STREAM_FLAGS || streamFlags > MAX_STREAM_FLAGS) {
            if (b_DeviceOpenning) {
                m_Status.setStatus(ImiStatus.IMI_STATUS_open_streamFlags_invalid, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            } else {
                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_streamFlags_invalid, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            }
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }

        // For a UVC device, either side being open is enough to pass here; the two-sided branch
        // below then requires both.
        if ((b_DeviceOpened == false && (bSupportUVC == true && b_CameraOpened == false || bSupportUVC == false))) {
            m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_device_not_opened, ImiErrorCode.IMI_NOT_OPEN.toNative());
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }

        // A request whose streams all run already returns IMI_OK at once. 0 always lands here,
        // since isStreamOn(0) is true.
        if (isStreamOn(streamFlags)) {
            ImiLog.w("streams was already started");
            return ImiErrorCode.IMI_OK.toNative();
        }
            // These checks compare the request with streams already running, not bits within the
            // request. With a wrapper whose type is not IMI_A200, COLOR and IR may not run
            // together. On the IMI_A200 type, or with no wrapper as on the file and network path,
            // DEPTH may not join IR or FLOOD_IR.
            if (m_CurDeviceWrapper != null
                    && m_CurDeviceWrapper.getDeviceType() != ImiUsbPermissionHelper.ImiDeviceType.IMI_A200)//仅A200不受这个流限制
            {
                if (m_Streams.get(ImiStreamType.COLOR).isOpened() && isFlagOn(streamFlags, ImiStreamType.IR)
                        || m_Streams.get(ImiStreamType.IR).isOpened() && isFlagOn(streamFlags, ImiStreamType.COLOR)) {
                    m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Color_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                    ImiLog.w("this Device is not support Color and IR together");
                    return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
                }
            }else{
                if(m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(streamFlags, ImiStreamType.IR)
                    ||
                    m_Streams.get(ImiStreamType.IR).isOpened() && isFlagOn(streamFlags, ImiStreamType.DEPTH)){

                    m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                    ImiLog.w("this Device is not support Depth and IR together");
                    return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
                }

                if(m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)
                        ||
                        m_Streams.get(ImiStreamType.FLOOD_IR).isOpened() && isFlagOn(streamFlags, ImiStreamType.DEPTH)){

                    m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_IR_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                    ImiLog.w("this Device is not support Depth and FLOOD_IR together");
                    return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
                }
            }

            // File and network drivers cannot serve IR or DEPTH_IR. This refusal leaves m_Status
            // unchanged.
            if(m_driverInfo != null
                    && m_driverInfo.getDriverType() != ImiDriverType.IMI_DRIVER_USB
                    &&( isFlagOn(streamFlags, ImiStreamType.IR)
                        || isFlagOn(streamFlags, ImiStreamType.DEPTH_IR))){
                ImiLog.w("this Device is not support IR/Depth_IR");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }

            //互斥流中最多只能有一个
            if (isStreamFlagsInvalid(streamFlags)) {
                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_5_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }

            // A depth-type request is also refused while a different depth-type stream is running.
            // Example: with SKELETON running, a request for DEPTH fails. FLOOD_IR is not part of
            // this check.
            if ((isFlagOn(streamFlags, ImiStreamType.DEPTH) &&
                    (m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
                            m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
                            m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
                            m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())) ||
                    (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) &&
                            (m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
                                    m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
                                    m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
                                    m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())) ||
                    (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) &&
                            (m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
                                    m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
                                    m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
                                    m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())) ||
                    (isFlagOn(streamFlags, ImiStreamType.SKELETON) &&
                            (m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
                                    m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
                                    m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
                                    m_Streams.get(ImiStreamType.DEPTH_IR).isOpened())) ||
                    (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR) &&
                            (m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
                                    m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
                                    m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
                                    m_Streams.get(ImiStreamType.SKELETON).isOpened())))
            {

                m_Status.setStatus(ImiStatus.IMI_STATUS_startStream_not_support_Depth_5_together, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }

            //start stream
            int ret = -1;

            // Two-sided branch: a UVC device asked for COLOR together with at least one
            // device-side stream. Both sides start in parallel tasks, and the result is judged by
            // isStreamOn after at most 20 seconds.
            if (bSupportUVC == true && (isFlagOn(streamFlags, ImiStreamType.DEPTH)
                    || isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)
                    || isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)
                    || isFlagOn(streamFlags, ImiStreamType.SKELETON)
                    || isFlagOn(streamFlags, ImiStreamType.IR)
                    || isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)
                    || isFlagOn(streamFlags, ImiStreamType.FLOOD_IR))
                    && isFlagOn(streamFlags, ImiStreamType.COLOR)) {//UVC设备同时开Color和Device侧流，两侧并行开启
                if (b_StreamStarting) {//正在start stream，不能再启动
                    ImiLog.w("Stream is starting !");
                    return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
                }

                // Both sides must be open here. A UVC session with only one side open returns
                // IMI_NOT_OPEN, even though the earlier open check passed.
                if ((b_DeviceOpened && b_CameraOpened)) {
                    b_StreamStarting = true;
                    m_startStreamLatch = new CountDownLatch(2);//等待Camera和Device两个异步任务
                    startCameraStreamInTask(this);
                    startDeviceStreamInTask(this, streamFlags);

                    try {
                        // await's timeout result is ignored; success is decided from the streams'
                        // open flags. Sync is then turned on for the IMI_A200 type unless DEPTH_IR
                        // is requested on a portrait device. If a stream's open already turned
                        // sync on, this syncFrames call returns at once.
                        m_startStreamLatch.await(20, TimeUnit.SECONDS);

                        if (isStreamOn(streamFlags)) {
                            if (m_CurDeviceWrapper != null) {
                                if (m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200)//A200 depth ir color  stream  must sync
                                {
                                    if ((isFlagOn(streamFlags, ImiStreamType.DEPTH) || isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)
                                            || isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) || isFlagOn(streamFlags, ImiStreamType.SKELETON)
                                            || isFlagOn(streamFlags, ImiStreamType.IR) || isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)
                                            || isFlagOn(streamFlags, ImiStreamType.FLOOD_IR))
                                            && isFlagOn(streamFlags, ImiStreamType.COLOR)) {
                                        if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR) && m_DeviceAttribute.isPortraitDevice()){//竖屏设备开Depth_IR流不同步
                                            ImiLog.d("portrait  deivce open depth_ir stream no need set sync");
                                        }else {
                                            syncFrames(true);
                                        }
                                    }
                                }
                            }
                            // ret stays -1 when any requested stream did not start; streams that
                            // did start are left running.
                            ret = 0;
                        }
                    } catch (InterruptedException e) {
                        ImiLog.e("startStream:InterruptedException catch Exception = " + e.getMessage());
                    }

                    b_StreamStarting = false;
                }
                else{
                    ret = ImiErrorCode.IMI_NOT_OPEN.toNative();
                }
                return ret;

            } else {
                //stream must have decided order
                if (isFlagOn(streamFlags, ImiStreamType.IR)) {
                    // Sequential branch: streams open in the fixed order IR, DEPTH, COLOR,
                    // DEPTH_SKELETON, USER_INDEX_SKELETON, SKELETON, DEPTH_IR, FLOOD_IR. The first
                    // failure returns its code and leaves the streams opened earlier in this call
                    // running. Example: 0x3 opens DEPTH, then COLOR.
                    ret = m_Streams.get(ImiStreamType.IR).open();
                    if (ret != 0)
                        return ret;
                }
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
                    ret = m_Streams.get(ImiStreamType.DEPTH).open();
                    if (ret != 0)
                        return ret;
                }
                if (isFlagOn(streamFlags, ImiStreamType.COLOR)) {
                    ret = m_Streams.get(ImiStreamType.COLOR).open();
                    if (ret != 0)
                        return ret;
                }
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
                    ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
                    if (ret != 0)
                        return ret;
                }
                if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
                    ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
                    if (ret != 0)
                        return ret;
                }
                if (isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
                    ret = m_Streams.get(ImiStreamType.SKELETON).open();
                    if (ret != 0)
                        return ret;
                }
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)) {
                    ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
                    if (ret != 0)
                        return ret;
                }
                if (isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
                    ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
                    if (ret != 0)
                        return ret;
                }
                // On success m_Status is reset to NO_ERROR only outside an open; during an open,
                // the open paths set the final status themselves.
                if(!b_DeviceOpenning){
                    m_Status.setStatus(ImiStatus.IMI_STATUS_NO_ERROR, 0);//不在打开流程中时才清除状态
                }

                return ret;
            }
    }

    /**
     * This function is used to close some specified streams.
     * @public
     * @param streamFlags composed by any useful type in @ref ImiStreamType.
     * @return ImiErrorCode.IMI_OK on success, or another error code.
     */
    public int stopStream(int streamFlags) {
        // Like startStream but without the combination checks: a range check, an open-state check,
        // an early IMI_OK when every flagged stream is already closed, then a two-sided parallel
        // stop or a sequential one. Unlike startStream it stores no status.
        if (streamFlags < MIN_STREAM_FLAGS || streamFlags > MAX_STREAM_FLAGS) {
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }

        if ((b_DeviceOpened == false && (bSupportUVC == true && b_CameraOpened == false || bSupportUVC == false))) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        if (isStreamOff(streamFlags)) {
            ImiLog.w("streams was already stoped");
            return ImiErrorCode.IMI_OK.toNative();
        }

            int ret = -1;
            //stop stream
            if (bSupportUVC == true && (isFlagOn(streamFlags, ImiStreamType.DEPTH)
                    || isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)
                    || isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)
                    || isFlagOn(streamFlags, ImiStreamType.SKELETON)
                    || isFlagOn(streamFlags, ImiStreamType.IR)
                    || isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)
                    || isFlagOn(streamFlags, ImiStreamType.FLOOD_IR))
                    && isFlagOn(streamFlags, ImiStreamType.COLOR)) {
                if (b_StreamStopping) {
                    ImiLog.w("Stream is stopping !");
                    return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
                }

                if (b_DeviceOpened && b_CameraOpened) {
                    b_StreamStopping = true;
                    m_stopStreamLatch = new CountDownLatch(2);//等待Camera和Device两个异步任务

                    // Sync is switched off here, before the stop tasks start, whenever color runs
                    // on the IMI_A200 type, except for DEPTH_IR on a portrait device.
                    if (m_CurDeviceWrapper != null) {
                        if (m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200
                                && m_Streams.get(ImiStreamType.COLOR).isOpened())//A200 color ir depth stream must sync
                        {
                            if (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)
                                    && m_DeviceAttribute.isPortraitDevice()) {//竖屏设备Depth_IR流不同步
                                ImiLog.d("portrait  deivce close depth_ir stream no need set sync");
                            } else {
                                syncFrames(false);
                            }
                        }
                    }
                        stopCameraStreamInTask(this);
                    stopDeviceStreamInTask(this, streamFlags);
                    try {
                        // As in startStream, the 20-second wait's result is ignored and success is
                        // judged by isStreamOff; otherwise ret stays -1.
                        m_stopStreamLatch.await(20, TimeUnit.SECONDS);
                        if (isStreamOff(streamFlags)) {
                            ret = 0;
                        }
                    } catch (InterruptedException e) {
                        ImiLog.e("stopStream:InterruptedException catch Exception = " + e.getMessage());
                    }

                    b_StreamStopping = false;
                }
                else{
                    ret = ImiErrorCode.IMI_NOT_OPEN.toNative();
                }
                return ret;

            } else {
                // Sequential stop in the order DEPTH, IR, COLOR, the skeleton types, DEPTH_IR,
                // FLOOD_IR. Every flagged stream is attempted, and ret holds only the last result,
                // so an earlier failure is not what gets returned.
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
                    ret = m_Streams.get(ImiStreamType.DEPTH).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.IR)) {
                    ret = m_Streams.get(ImiStreamType.IR).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.COLOR)) {
                    ret = m_Streams.get(ImiStreamType.COLOR).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
                    ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
                    ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
                    ret = m_Streams.get(ImiStreamType.SKELETON).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)) {
                    ret = m_Streams.get(ImiStreamType.DEPTH_IR).close();
                }
                if (isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
                    ret = m_Streams.get(ImiStreamType.FLOOD_IR).close();
                }
                return ret;
            }
    }

    /**
     * This function is used to read next frame of specified stream type.
     * @public
     * @param streamType in @ref ImiStreamType.
     * @param milliseconds timeout in milliseconds.
     * @return ImiFrame, or null if no frame is available.
     */
    public ImiFrame readNextFrame(ImiStreamType streamType, int milliseconds) {
        // Device-side types need the device open; COLOR needs its serving side open and color
        // support. Otherwise the call sleeps 20 ms and returns null, just like a timed-out read,
        // so polling loops keep their pace while the device opens or closes.
        if (b_DeviceOpened == false &&
                (streamType == ImiStreamType.DEPTH || streamType == ImiStreamType.IR || streamType == ImiStreamType.DEPTH_SKELETON
                        || streamType == ImiStreamType.USER_INDEX_SKELETON || streamType == ImiStreamType.SKELETON || streamType == ImiStreamType.DEPTH_IR || streamType == ImiStreamType.FLOOD_IR)) {
            SystemClock.sleep(20);
            return null;
        }
        if (streamType == ImiStreamType.COLOR
                && ((bSupportUVC == true && b_CameraOpened == false)
                || (bSupportUVC == false && b_DeviceOpened == false) || bSupportColorStream == false)) {
            SystemClock.sleep(20);
            return null;
        }

        // Also covers calls made after destroy(), when m_Streams is null.
        if (m_Streams == null || m_Streams.get(streamType) == null) {
            SystemClock.sleep(20);
            return null;
        }

        return m_Streams.get(streamType).readNextFrame(milliseconds);
    }

    /**
     * This function returns handle of device,which is used to get all the useful stream by modules.
     * @public
     */
    public long getDeviceHandle() {
        // Returns 0 rather than the internal -1 value while the device side is not open.
        if (b_DeviceOpened == false) {
            return 0;
        }
        return m_deviceHandle;
    }

    /**
     * This function returns handle of stream.
     * @public
     * @param streamType in @ref ImiStreamType.
     * @return handle of the stream, or 0 if not available.
     */
    public long getStreamHandle(ImiStreamType streamType) {
        if (b_DeviceOpened == false) {
            return 0;
        }

        // A UVC color stream has no device stream handle. This check is reached only when the
        // device side is open too.
        if (streamType == ImiStreamType.COLOR && bSupportUVC == true) //UVC camera stream has no stream handle.
        {
            return 0;
        }

        return m_Streams.get(streamType).getHandle();
    }

    /**
     * This function is used to set Registration feature.
     * @public
     * @param isEnable true means enabling registration feature
     * @return ImiErrorCode.IMI_OK on success, or another error code.
     */
    public int setImageRegistration(boolean isEnable) {
        if (b_DeviceOpened == false) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }

        return NativeMethods.checkReturnStatus(NativeMethods.imiSetImageRegistration(m_deviceHandle, isEnable));
    }

    /**
     * This function is used to set 8 Bit ir data.
     * @public
     * @param isEnable true means enabling 8 bit ir data.
     * @return ImiErrorCode.IMI_OK on success, or another error code.
     */
    public int setOutput8BitIrData(boolean isEnable){
        if (b_DeviceOpened == false) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        return NativeMethods.checkReturnStatus(NativeMethods.imiSetOutput8BitIrData(m_deviceHandle, isEnable));
    }
    /**
     * This function is used to set the rotation angle of imager.
     * @public
     * @param rotationAngle the rotation angle.
     * @return ImiErrorCode.IMI_OK on success, or another error code.
     */
    public int setRotationAngle(ImiRotationAngle rotationAngle){
        // The device is set first, and the camera only if that succeeded. With the device closed,
        // ret stays IMI_FAILURE and the camera is not touched, so a session with only the camera
        // open cannot set the rotation.
        int ret = ImiErrorCode.IMI_FAILURE.toNative();
        if(b_DeviceOpened){
            ret = NativeMethods.checkReturnStatus(NativeMethods.imiSetRotationAngle(m_deviceHandle,rotationAngle.toNative()));
        }

        if(ret != ImiErrorCode.IMI_OK.toNative()){
            return ret;
        }

        if(b_CameraOpened){
            ret = NativeMethods.checkReturnStatus(NativeMethods.nativeSetRotationAngle(m_cameraHandle,rotationAngle.toNative()));
        }

        return ret;
    }


    /**
     * This function is used to set the RGB24 to Gray.
     * @param isEnable true means converting the camera color image to single channel grayscale.
     *
     * @return ImiErrorCode.IMI_OK on success, or another error code.
     * @public
     */
    public int setRGB2Gray(boolean isEnable){
        // A camera-only setting. On a device without a UVC camera b_CameraOpened stays false, so
        // IMI_NOT_OPEN is returned.
        if(b_CameraOpened == false){
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }

        return NativeMethods.checkReturnStatus(NativeMethods.nativeSetRGB2Gray(m_cameraHandle, isEnable));
    }

    /**
     * This function is used to get state of Registration feature.
     * @public
     * @return True if registration is enable
     */
    public boolean isRegistrationEnable() {
        if (b_DeviceOpened == false) {
            return false;
        }

        return NativeMethods.imiIsImageRegistrationEnable(m_deviceHandle);
    }

    /**
     * Writes the value to device property 7 as a 2-byte native-order short, after checking that it
     * lies in 0 to 255. Example: 300 is rejected with IMI_INVALID_PARAM, while 128 is written as a
     * short holding 128.
     */
    public int setIRDist(short irDist)
    {
        if(b_DeviceOpened == false){
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }

        if ((irDist < 0) || (irDist > 255)) {
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }
        ByteBuffer propdata = ByteBuffer.allocateDirect(2);
        propdata.order(ByteOrder.nativeOrder());
        propdata.asShortBuffer().put(irDist);

        return NativeMethods.checkReturnStatus(
                NativeMethods.imiSetDevProperty(m_deviceHandle, 7, propdata));
    }

    /**
     * Reads property 7 back as a native-order short. -1 lies outside the range setIRDist accepts
     * and signals a closed device or a failed read.
     */
    public short getIRDist()
    {
        if(b_DeviceOpened == false){
            return -1;
        }

        ByteBuffer propdata = ByteBuffer.allocateDirect(2);
        propdata.order(ByteOrder.nativeOrder());
        int ret = NativeMethods.imiGetDevProperty(m_deviceHandle, 7, propdata);
        if (0 == ret) {
            propdata.order(ByteOrder.nativeOrder());
            ShortBuffer fb = propdata.asShortBuffer();
            fb.position(0);
            return fb.get(0);
        }

        return -1;
    }

    /**
     * This function is used to set the property of sensor device.
     * @public
     * @param propertyId Which is the property item
     * @param obj The object data which is relative to property item
     * @return ImiErrorCode.IMI_OK on success, or another error code.
     */
    public int setProperty(int propertyId, Object obj) {
        // Encodes obj by property group. The wrapper type must match the group (Boolean, Byte,
        // Short, Integer or ImiCameraIntrinsic), otherwise IMI_INVALID_PARAM is returned; unknown
        // ids give IMI_NOT_SUPPORTED. Device properties go through imiSetDevProperty in a direct,
        // native-order buffer. The camera ids 160 to 162 and 769 to 782 go to the camera handle
        // and require bSupportUVC.
        if (b_DeviceOpened == false && (bSupportUVC == true && b_CameraOpened == false || bSupportUVC == false)) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        ByteBuffer propdata = null;

        switch (propertyId) {
            //布尔属性
            case 3:
            case 6:
            case 9:
            case 51:
            case 52:
            case 55:
            case 65:
            case 87:
            case 112:
            case 113:
            case 128:
            case 144:
            case 153:
            case 258:
            case 261:
            case 4165:{
                if (!(obj instanceof Boolean)) {
                    return ImiErrorCode.IMI_INVALID_PARAM.toNative();
                }

                // A Boolean becomes one byte: 1 for true, 0 for false.
                propdata = ByteBuffer.allocateDirect(1);
                propdata.order(ByteOrder.nativeOrder());//Native side set as nativeorder. check.
                byte val = (((Boolean) obj).booleanValue() ? (byte) 1 : (byte) 0);
                propdata.put(val);
                return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
            }
            //相机内参
            case 29:
            case 54:
            case 96:{
                if (!(obj instanceof ImiCameraIntrinsic)) {
                    return ImiErrorCode.IMI_INVALID_PARAM.toNative();
                }

                ImiCameraIntrinsic val = (ImiCameraIntrinsic) obj;
                // Nine floats, 36 bytes, written in the order fx, fy, cx, cy, k1, k2, k3, p1, p2;
                // getProperty reads them back in the same order.
                propdata = ByteBuffer.allocateDirect(9 * 4);
                propdata.order(ByteOrder.nativeOrder());
                FloatBuffer fb = propdata.asFloatBuffer();
                fb.position(0);
                fb.put(val.getfxParam());
                fb.put(val.getfyParam());
                fb.put(val.getcxParam());
                fb.put(val.getcyParam());
                fb.put(val.getk1Param());
                fb.put(val.getk2Param());
                fb.put(val.getk3Param());
                fb.put(val.getp1Param());
                fb.put(val.getp2Param());
                return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
            }
            //字节属性
            case 83:
            case 84:
            case 85:
            case 520:
            case 521:
            case 522: {
                if (!(obj instanceof Byte)) {
                    return ImiErrorCode.IMI_INVALID_PARAM.toNative();
                }

                propdata = ByteBuffer.allocateDirect(1);
                propdata.order(ByteOrder.nativeOrder());
                byte val = (Byte) obj;
                propdata.put(val);
                return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
            }
            //镜像
            case 19: {
                if (!(obj instanceof Boolean)) {
                    return ImiErrorCode.IMI_INVALID_PARAM.toNative();
                }
                // For id 19 on a UVC device the value goes to the camera, and the COLOR stream
                // remembers it only if the camera accepted it; getProperty(19) returns that
                // remembered value. Without UVC it is written to the device as a one-byte boolean,
                // as long as the device has a color stream.
                if(bSupportUVC == true){//支持UVC
                    int ret = NativeMethods.nativeSetCameraMirrorCapability(m_cameraHandle,(Boolean)obj);
                    if(0 == ret){
                        m_Streams.get(ImiStreamType.COLOR).setMirror((Boolean)obj);
                    }
                    return  ret;
                } else {
                    if(bSupportColorStream == false)//A100S-PLUS不支持Color流
                    {
                        ImiLog.e("setProperty:this Device is not support Color stream");
                        return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
                    }
                }

                propdata = ByteBuffer.allocateDirect(1);
                propdata.order(ByteOrder.nativeOrder());//Native side set as nativeorder. check.
                byte val = (((Boolean) obj).booleanValue() ? (byte) 1 : (byte) 0);
                propdata.put(val);
                return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
            }

            //相机曝光模式
            case 160: {
                if(bSupportUVC == false){//不支持UVC
                    return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
                }

                if (!(obj instanceof Byte)) {
                    return ImiErrorCode.IMI_INVALID_PARAM.toNative();
                }
                byte val = (Byte)obj;
                // Only 0 and 1 are accepted. m_CameraAEMode changes only after the camera accepted
                // the value, and properties 161 and 162 read that cached value.
                if(val != 0 && val != 1){
                    return ImiErrorCode.IMI_INVALID_PARAM.toNative();
                }

                int ret = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetByteProperty(m_cameraHandle, 0, val));
                if(0 == ret){
                    m_CameraAEMode = val;
                }
                return ret;
            }
            //相机曝光时间
            case 161:{
                if(bSupportUVC == false){//不支持UVC
                    return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
                }

                if (!(obj instanceof Integer)) {
                    return ImiErrorCode.IMI_INVALID_PARAM.toNative();
                }

                // An exposure time is refused while the cached mode is 0, which the field's note
                // describes as automatic exposure. Otherwise the Integer goes to camera int
                // property 1 as given.
                if(0 == m_CameraAEMode){//自动曝光模式不允许设置曝光时间
                    ImiLog.w("automatic exposure mode does not allow set exposure time");
                    return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
                }

                int val = (Integer)obj;
                boolean bValid = false;

                return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetIntProperty(m_cameraHandle, 1, val));
            }
            //相机背光补偿
            case 162:{
                if(bSupportUVC == false){//不支持UVC
                    return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
                }

                if (!(obj instanceof Integer)) {
                    return ImiErrorCode.IMI_INVALID_PARAM.toNative();
                }

                // Backlight compensation is refused while the cached mode is 1, which the log text
                // calls manual exposure. Otherwise camera int property 2 receives the value as
                // given.
                if(1 == m_CameraAEMode){//手动曝光模式不允许设置背光补偿
                    ImiLog.w("manual exposure mode does not allow set backlight compensation");
                    return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
                }

                int val = (Integer)obj;
                int ret = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetIntProperty(m_cameraHandle, 2, val));

                return ret;
            }
            //短整型属性
            case 256:
            case 512:
            case 513:
            case 514:
            case 515:
            case 516:
            case 517:
            case 518:
            case 519:
            case 523:
            case 524: {
                if (!(obj instanceof Short)) {
                    return ImiErrorCode.IMI_INVALID_PARAM.toNative();
                }

                // Shorts take 2 bytes, written through a short view of the native-order buffer.
                short val = (Short) obj;
                propdata = ByteBuffer.allocateDirect(2);
                propdata.order(ByteOrder.nativeOrder());
                propdata.asShortBuffer().put(val);
                return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
            }
            //整型属性
            case 257: {
                if (!(obj instanceof Integer)) {
                    return ImiErrorCode.IMI_INVALID_PARAM.toNative();
                }

                // A 4-byte int, written through an int view in the same way as the shorts.
                int val = (Integer) obj;
                propdata = ByteBuffer.allocateDirect(4);
                propdata.order(ByteOrder.nativeOrder());
                propdata.asIntBuffer().put(val);
                return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
            }
            //UVC相机整型属性
            case 769:
            case 770:
            case 771:
            case 772:
            case 773:
            case 774:
            case 775:
            case 776:
            case 777:
            case 778:
            case 779:
            case 780:
            case 781:
            case 782: {
                // These ids go to the camera unchanged as the camera's property id, together with
                // the Integer value.
                if(bSupportUVC == false){//不支持UVC
                    return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
                }

                if (!(obj instanceof Integer)) {
                    return ImiErrorCode.IMI_INVALID_PARAM.toNative();
                }

                int val = (Integer)obj;

                return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetIntProperty(m_cameraHandle, propertyId, val));
            }
            default:
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
        }
    }

    /**
     * This function is used to get the property of sensor device.
     * @public
     * @param propertyId Which is the property item
     * @return The object data which is relative to property item.
     */
    public Object getProperty(int propertyId) {
        // Returns a boxed value whose type depends on the id group: a String for 1; a Boolean,
        // Byte, Short, Integer or ImiCameraIntrinsic otherwise. It returns null when nothing is
        // open, the id is unknown, a needed side is missing, or the native read fails. Readable
        // and writable ids differ: 6, 9, 112 and 113 can be set but read as null, while 259, 260
        // and 264 can only be read.
        if (b_DeviceOpened == false && (bSupportUVC == true && b_CameraOpened == false || bSupportUVC == false)) {
            return null;
        }

        ByteBuffer propdata = null;

        switch (propertyId) {
            case 1:{//字符串属性，第一个字节为有效长度
                // 65 bytes: one length byte followed by up to 64 bytes of UTF-8 text.
                propdata = ByteBuffer.allocateDirect(65);
                propdata.order(ByteOrder.nativeOrder());//Native side set as nativeorder. check.

                if (0 == NativeMethods.imiGetDevProperty(m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    propdata.position(0);
                    byte size = propdata.get(0);//第一个byte字段为有效长度
                    propdata.position(1);
                    // Decodes everything after the length byte, then keeps the first size
                    // characters. Example: with a first byte of 8, 8 characters are kept and
                    // whatever the rest of the buffer decodes to is dropped.
                    CharBuffer cb = Charset.forName("UTF-8").decode(propdata);
                    String data = new String(cb.array());
                    data = data.substring(0,size);
                    return data;
                }
                break;
            }
            // For UVC, the remembered COLOR mirror flag is returned as a Boolean without reading
            // the device. Otherwise the case falls through into the boolean group below and reads
            // the device byte.
            case 19: {
                if(bSupportUVC == true){//支持UVC
                    return m_Streams.get(ImiStreamType.COLOR).isMirror();
                } else {
                    if(bSupportColorStream == false)//A100S-PLUS不支持Color流
                    {
                        ImiLog.e("getProperty:this Device is not support Color stream");
                        return null;
                    }
                }
                //非UVC设备继续从设备读取镜像标志
            }
            //布尔属性
            case 3:
            case 51:
            case 52:
            case 55:
            case 65:
            case 87:
            case 128:
            case 144:
            case 153:
            case 258:
            case 261:
            case 4165: {
                propdata = ByteBuffer.allocateDirect(1);
                propdata.order(ByteOrder.nativeOrder());//Native side set as nativeorder. check.

                if (0 == NativeMethods.imiGetDevProperty(m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    propdata.position(0);
                    // Any non-zero byte reads as true.
                    boolean data = (propdata.get(0) != 0 ? true : false);
                    return data;
                }
                break;
            }
            //相机内参
            case 29:
            case 54:
            case 96: {
                propdata = ByteBuffer.allocateDirect(9 * 4);
                propdata.order(ByteOrder.nativeOrder());//Native side set as nativeorder. check.

                if (0 == NativeMethods.imiGetDevProperty(m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    FloatBuffer fb = propdata.asFloatBuffer();
                    fb.position(0);
                    // The nine floats are read in the same order setProperty writes them.
                    return new ImiCameraIntrinsic(fb.get(0), fb.get(1), fb.get(2), fb.get(3), fb.get(4),
                            fb.get(5), fb.get(6), fb.get(7), fb.get(8));
                }
                break;
            }
            //字节属性
            case 83:
            case 264:
            case 520:
            case 521:
            case 522: {
                propdata = ByteBuffer.allocateDirect(1);
                propdata.order(ByteOrder.nativeOrder());//Native side set as nativeorder. check.

                if (0 == NativeMethods.imiGetDevProperty(m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    propdata.position(0);
                    byte data = propdata.get(0);
                    return data;
                }
                break;
            }
            //相机曝光模式
            case 160: {
                if(bSupportUVC == false){//不支持UVC
                    return null;
                }

                OutArg<Byte> byteValue = new OutArg<Byte>();
                int result = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetByteProperty(m_cameraHandle, 0, byteValue));
                if(result == 0){
                    // Reading the exposure mode also refreshes m_CameraAEMode, so after close()
                    // resets it, a single read restores the camera's real mode for the 161 and 162
                    // checks.
                    m_CameraAEMode = byteValue.mData;
                    return byteValue.mData;
                }
                break;
            }
            //相机曝光时间
            case 161: {
                if(bSupportUVC == false){//不支持UVC
                    return null;
                }

                if(0 == m_CameraAEMode){//自动曝光模式不允许获取曝光时间
                    ImiLog.w("automatic exposure mode does not allow get exposure time");
                    return null;
                }

                OutArg<Integer> intValue = new OutArg<Integer>();
                int result = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetIntProperty(m_cameraHandle, 1, intValue));
                if(result == 0){
                    return intValue.mData;
                }
                break;
            }
            //相机背光补偿
            case 162:
            {
                if(bSupportUVC == false){//不支持UVC
                    return null;
                }

                if(1 == m_CameraAEMode){//手动曝光模式不允许获取背光补偿值
                    ImiLog.w("manual exposure mode does not allow get backlight compensation");
                    return null;
                }

                OutArg<Integer> intValue = new OutArg<Integer>();
                int result = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetIntProperty(m_cameraHandle, 2, intValue));
                if(result == 0){
                    return intValue.mData;
                }
                break;
            }
            //短整型属性
            case 256:
            case 259:
            case 512:
            case 513:
            case 514:
            case 515:
            case 516:
            case 517:
            case 518:
            case 519:
            case 523:
            case 524:{
                propdata = ByteBuffer.allocateDirect(2);
                propdata.order(ByteOrder.nativeOrder());//Native side set as nativeorder. check.

                if (0 == NativeMethods.imiGetDevProperty(m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    ShortBuffer fb = propdata.asShortBuffer();
                    fb.position(0);
                    return fb.get(0);
                }
                break;
            }
            //整型属性
            case 257:
            case 260:{
                propdata = ByteBuffer.allocateDirect(4);
                propdata.order(ByteOrder.nativeOrder());//Native side set as nativeorder. check.

                if (0 == NativeMethods.imiGetDevProperty(m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    IntBuffer fb = propdata.asIntBuffer();
                    fb.position(0);
                    return fb.get(0);
                }
                break;
            }
            //UVC相机整型属性
            case 769:
            case 770:
            case 771:
            case 772:
            case 773:
            case 774:
            case 775:
            case 776:
            case 777:
            case 778:
            case 779:
            case 780:
            case 781:
            case 782: {
                if(bSupportUVC == false){//不支持UVC
                    return null;
                }

                OutArg<Integer> intValue = new OutArg<Integer>();
                int result = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetIntProperty(m_cameraHandle,propertyId,  intValue));
                if(result == 0){
                    return intValue.mData;
                }
                break;
            }
            default:
                break;
        }
        // Reached after any break, meaning a failed native or camera read, and for unknown ids.
        return null;
    }

    /**
     * This function returns the attribute of the current device.
     * @public
     * @return Attributes of the current starting device.
     */
    public ImiDeviceAttribute getAttribute() {
        // Returns null while the device is closed and also during an open, even though
        // openDeviceInTask has already set the attribute by then.
        if (b_DeviceOpened == false || b_DeviceOpenning) {
            return null;
        }
        return m_DeviceAttribute;
    }

    /**
     * This function returns the version of the current device.
     * @public
     * @return Various versions of the current starting device.
     */
    public ImiVersions getVersions() {
        if (b_DeviceOpened == false || b_DeviceOpenning) {
            return null;
        }

        ImiVersions versions = new ImiVersions();

        NativeMethods.checkReturnStatus(NativeMethods.imiGetVersion(m_deviceHandle, versions));
        // The native call's return value goes only through checkReturnStatus. The formatted line
        // combines attribute fields with the filled versions object and is used only for the log.
        String vinfo = String.format(Locale.getDefault(),"SN(%s)vid(0x%04x)pid(0x%04x)sdk(%d.%d.%d)hw(%d.%d.%d)fw(%d.%d.%d)ufw(%s)bfw(%s)", m_DeviceAttribute.getSerialNumber(),m_DeviceAttribute.getVendorId(), m_DeviceAttribute.getProductId(), versions.getSdkMajor(), versions.getSdkMinor(), versions.getSdkRevision(),
                versions.getHwHardware(),versions.getHwChip(),versions.getHwApHardware(), versions.getFwMajor(), versions.getFwMinor(), versions.getFwRevision(),versions.getUvcColorVersion(),versions.getBridgeFwVersion());
        ImiLog.i(vinfo);

        return versions;
    }

    /**
     * This function returns the capacity of the current device.
     * @public
     * @return Various functions supported by the current starting device.
     */
    public ImiSupportCapacity getSupportCapacity() {
        if (b_DeviceOpened == false || b_DeviceOpenning) {
            return null;
        }

        ImiSupportCapacity capacity = new ImiSupportCapacity();
        NativeMethods.checkReturnStatus(NativeMethods.imiGetSupportCapacity(m_deviceHandle, capacity));
        return capacity;
    }

    /**
     * This function is used to set mode of specified stream.
     * @public
     * @param streamType in @ref ImiStreamType.
     * @param frameMode This parameter defines resolution, frame rate and output format of the stream.
     * @return ImiErrorCode.IMI_OK on success, or another error code.
     */
    public int setFrameMode(ImiStreamType streamType, ImiFrameMode frameMode) {
        // A null mode or format is rejected before the per-stream rules of ImiStream.setFrameMode
        // apply, including its cache-only behaviour while the device is closed.
        if (frameMode == null || frameMode.getFormat() == null) {
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }

        return m_Streams.get(streamType).setFrameMode(frameMode);
    }

    /**
     * This function is used to get current mode of specified stream.
     * @param streamType in @ref ImiStreamType.
     * @return ImiFrameMode, Basic properties of the stream.
     */
    public ImiFrameMode getCurrentFrameMode(ImiStreamType streamType) {
        // While the relevant side is closed, this returns the cached default or the last mode set.
        return m_Streams.get(streamType).getCurrentFrameMode();
    }

    /**
     * This function is used to get support mode of specified stream.
     * @public
     * @param streamType in @ref ImiStreamType.
     * @return ArrayList<ImiFrameMode>, supported ImiFrameMode data of specified streams.
     */
    public ArrayList<ImiFrameMode> getSupportFrameMode(ImiStreamType streamType) {

        return m_Streams.get(streamType).getSupportFrameMode();
    }

    /**
     * This function returns the supported absolute exposure times.
     * @public
     */
    public int[] getSupportedExposureAbsoluteTimes() {
        // Returns the internal array itself, so a caller's changes are seen by every later caller.
        return EXP_TIMES;
    }

    /**
     * This function is used to save ImiFrame to raw file.
     * @public
     * @param frame Object of ImiFrame.
     * @return ImiErrorCode.IMI_OK on success, or another error code.
     */
    public int saveFrameToRaw(ImiFrame frame) {
        // Maps the frame's stream bit to the native raw-file type: 0 for DEPTH, 1 for IR, 2 for
        // COLOR, 3 for USER_INDEX_SKELETON. Any other frame, FLOOD_IR included, gives
        // IMI_NOT_SUPPORTED. Data, size and dimensions are taken from the frame unchanged.
        int ret = 0;
        int frameType = -1;
        if (frame.getType() == ImiStreamType.DEPTH.toNative()) {
            frameType = 0;
        } else if (frame.getType() == ImiStreamType.IR.toNative()) {
            frameType = 1;
        } else if (frame.getType() == ImiStreamType.COLOR.toNative()) {
            frameType = 2;
        }
        else if(frame.getType() == ImiStreamType.USER_INDEX_SKELETON.toNative()){
            frameType = 3;
        }
        else {
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
        }

        ret = NativeMethods.imiSaveRawData(frameType, frame.getData(), frame.getWidth(), frame.getHeight(),frame.getSize());
        ImiLog.d("save " + streamNames.get(ImiStreamType.fromNative(frame.getType())) + " frame to raw file = " + ret);
        return ret;
    }

    /**
     * This function is used to save ImiFrame to picture.
     * @public
     * @param frame ImiFrame.
     * @return ImiErrorCode.IMI_OK on success, or another error code.
     */
    public int saveFrameToPicture(ImiFrame frame) {
        // Color frames are saved as they are. Depth, user-index, IR and FLOOD_IR frames are first
        // converted to RGB888 by Utils, then passed on with the native picture types 0 to 4.
        int ret = 0;
        ByteBuffer frameData = frame.getData();
        int frameType = -1;
        if (frame.getType() == ImiStreamType.DEPTH.toNative())
        {
            frameType = 0;
            frameData = Utils.depth2RGB888(frame, true,false);
        } else if (frame.getType() == ImiStreamType.IR.toNative()) {
            frameType = 1;
            frameData = Utils.ir2RGB888(frame,false);
        } else if (frame.getType() == ImiStreamType.COLOR.toNative()) {
            frameType = 2;
        }
        else if(frame.getType() == ImiStreamType.USER_INDEX_SKELETON.toNative()){
            frameType = 3;
            frameData = Utils.depth2RGB888(frame, true,true);
        }
        else if (frame.getType() == ImiStreamType.FLOOD_IR.toNative()) {
            frameType = 4;
            frameData = Utils.ir2RGB888(frame,false);
        }else {
            return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
        }

        ret = NativeMethods.imiSavePicture(frameType, frameData, frame.getWidth(), frame.getHeight());
        ImiLog.d("save " + streamNames.get(ImiStreamType.fromNative(frame.getType())) + " frame to picture file = " + ret);
        return ret;
    }

    /**
     * This function is used to calculate the joint orientation of specified bone and its child.
     * @public
     * @param skeletonPositions, Value of SkeletonPosition.
     * @return SkeletonJointOrientation Data.
     * If succeed, return a ImiSkeletonJointOrientation object, or else null.
     */
    public ImiSkeletonJointOrientation getSkeletonJointOrientation(ImiVector4[] skeletonPositions) {
        OutArg<ImiSkeletonJointOrientation> outSkeletonJointOrientation = new OutArg<ImiSkeletonJointOrientation>();
        NativeMethods.imiGetSkeletonJointOrientation(skeletonPositions, outSkeletonJointOrientation);
        return outSkeletonJointOrientation.mData;
    }

    /**
     * This function is used to imiConvertCoordinateDepthToWorld.
     * @public
     */
    public ImiVector4 imiConvertCoordinateDepthToWorld(ImiVector4I src, int width, int height) {
        OutArg<ImiVector4> outArg = new OutArg<ImiVector4>();
        NativeMethods.imiConvertCoordinateDepthToWorld(src, width, height, outArg);

        return outArg.mData;
    }

    /**
     * This function is used to imiConvertCoordinateWorldToDepth.
     * @public
     */
    public ImiVector4I imiConvertCoordinateWorldToDepth(ImiVector4 src, int width, int height) {
        OutArg<ImiVector4I> outArg = new OutArg<ImiVector4I>();
        NativeMethods.imiConvertCoordinateWorldToDepth(src, width, height, outArg);

        return outArg.mData;
    }

    /**
     * This function is used to convert depth to PointCloud.
     * @public
     * @param frame Depth ImiFrame.
     * @param factor Depth data conversion factor.
     * @param fx focal length x
     * @param fy focal length y
     * @param cx principal point x
     * @param cy principal point y
     * @param pointFloatBuffer The output data buffer, please allocate it by allocateDirect memory.
     * @return Result code of the conversion.
     */
    public int imiConvertDepthToPointCloud(ImiFrame frame, float factor,
                                           float fx, float fy, float cx, float cy, FloatBuffer pointFloatBuffer) {
        // The frame's stream bit is mapped through SFM to the native frame type, so a frame whose
        // type is not one known stream bit throws in fromNative before the native call runs.
        return NativeMethods.imiConvertDepthToPointCloud(frame.getData(), SFM.get(ImiStreamType.fromNative(frame.getType())).toNative(),
                frame.getWidth(), frame.getHeight(),
                factor, fx, fy, cx, cy, pointFloatBuffer);
    }

    /**
     * This function returns last error.
     * @public
     * @return Unsigned integer, the latest error code.
     */
    public int imiGetLastError() {
        return NativeMethods.imiGetLastError();
    }

    /**
     * This function returns the error string of an error code.
     * @public
     * @param errorCode The error code.
     * @return String, related error string according to the error code.
    */
    public String imiGetErrorString(int errorCode) {
        return NativeMethods.imiGetErrorString(errorCode);
    }
}
