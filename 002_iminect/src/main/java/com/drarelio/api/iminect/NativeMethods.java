package com.drarelio.api.iminect;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

/**
 * 与native层交互的类.
 */
public class NativeMethods {

    /**
     * 检测SDK接口返回值是否正确
     * @param result    SDK接口返回值.
     * @return          原返回值；若出错，打印错误log.
     */
    public static int checkReturnStatus(int result)
    {
        // Only negative results count as failure. Zero and positive values return without logging.
        if (result < 0)
        {
            int errorCode = imiGetLastError();
            // The code is logged in hex, so an error code of 255 prints as "ff".
            Log.e("NATIVE", "[status:"+result+"],[CODE:" + Integer.toHexString(errorCode) + "]");
        }
        // The result is returned unchanged so any status-returning native call can be wrapped
        // inline.
        return result;
    }

    /**
     * Calling any of these native methods before their library is loaded throws
     * UnsatisfiedLinkError.
     */
    public static native int imiInitialize();
    public static native int imiInitialize2(int iVid, int iPid, String szIniPath);
    public static native void imiDestroy();
    public static native ImiDeviceAttribute[] imiGetDeviceList();
    public static native int imiDeviceStatusChange(int currentDeviceType, int vid, int pid,int iUvcDevNum, int status);

    /**
     * The device is passed as an object for the native side to fill. Later calls take the handle
     * as a long.
     */
    public static final native int imiOpenDevice(String ip, ImiDevice deviceHandle, int timeout);
    public static final native int imiOpenDevice2(int vid, int pid, int usbBusNum, String sn, ImiDevice deviceHandle, int timeout);
    public static native int imiCloseDevice(long deviceHandle);

    public static native int imiSetDevProperty(long deviceHandle, int propertyId, ByteBuffer byteBuffer);
    public static native int imiGetDevProperty(long deviceHandle, int propertyId, ByteBuffer byteBuffer);

    /**
     * Java picks the overload by the argument's static type, so a literal 1 selects the int
     * version. A byte or float must be cast or typed explicitly.
     */
    public static native int imiSetDeviceProperty(long deviceHandle, int propertyId, int i);
    public static native int imiSetDeviceProperty(long deviceHandle, int propertyId, boolean b);
    public static native int imiSetDeviceProperty(long deviceHandle, int propertyId, byte b);
    public static native int imiSetDeviceProperty(long deviceHandle, int propertyId, float f);
    /**
     * Values come back in OutArg.mData. The int return is only a status, which can be passed to
     * checkReturnStatus.
     */
    public static native int imiGetIntDeviceProperty(long deviceHandle, int propertyId, OutArg<Integer> i);
    public static native int imiGetBooeanDeviceProperty(long deviceHandle, int propertyId, OutArg<Boolean> b);
    public static native int imiGetFloatDeviceProperty(long deviceHandle, int propertyId, OutArg<Float> f);

    public static native int imiSetImageRegistration(long deviceHandle, boolean value);
    public static native int imiSetOutput8BitIrData(long deviceHandle, boolean value);
    public static native boolean imiIsImageRegistrationEnable(long deviceHandle);
    /**
     * The opened stream's handle comes back in stream.mData as a Long.
     */
    public static native int imiOpenStream(long sensorHandle, int sourceType, OutArg<Long> stream);
    public static native int imiCloseStream(long streamHandle);
    /**
     * The frame arrives in imiFrame.mData. Its release call takes a long frame handle rather than
     * the object.
     */
    public static native int imiReadNextFrame(long stream, OutArg<ImiImageFrame> imiFrame, long timeout);
    public static native void imiReleaseFrame(long frame);
    /**
     * Takes an array of stream handles. streamIndex.mData receives a Long index into that array.
     */
    public static native int imiWaitForStreams(long[] stream, OutArg<Long> streamIndex, int timeOut);

    /**
     * The ImiVersions instance is filled in place rather than returned.
     */
    public static native int imiGetVersion(long streamHandle, ImiVersions imiVersions);
    public static native int imiGetSupportCapacity(long deviceHandle, ImiSupportCapacity imiSupportCapacity);

    public static native int imiGetLastError();
    public static native String imiGetErrorString(int errorCode);

    public static native int imiSetLogOutputDir(String szDir);
    public static native int imiSetLogLevel(int level);


    public static native int imiCreateRecorder(String uri, ImiRecordStream phRecorder);
    public static native int imiRecorderAttachStream(long hRecorder, long hStream, int resolutionX, boolean bProjectorEnable);
    public static native int imiRecorderStart(long hRecorder);
    public static native int imiRecorderStop(long hRecorder);
    public static native int imiDestroyRecorder(long hRecorder);
    /**
     * These converters return nothing. The result buffer is placed in outImg.mData, and Utils
     * wraps each one to hand that buffer back.
     */
    public static native void yuv422ToRGB888(ByteBuffer inputImg, int width, int height, int size, OutArg<ByteBuffer> outImg);
    public static native void depth2RGB888(ByteBuffer depthPixels, int width, int height, OutArg<ByteBuffer> outImg, boolean detectDirtyRegion, boolean distance);
    public static native void depth2RGB8882(ByteBuffer depthPixels, int width, int height, OutArg<ByteBuffer> outImg, boolean detectDirtyRegion, boolean distance);
    public static native void depthx2RGB888(ByteBuffer depthPixels, int width, int height, OutArg<ByteBuffer> outImg);
    public static native void yuv420sp2RGB888(ByteBuffer inputImg, int width, int height, OutArg<ByteBuffer> outImg);
    public static native void ir2RGB888(ByteBuffer inputImg, int width, int height, boolean mirror, OutArg<ByteBuffer> outImg);
    public static native void ir8bit2RGB888(ByteBuffer inputImg, int width, int height, boolean mirror, OutArg<ByteBuffer> outImg);
    public static native void rgb8882Grey(ByteBuffer inputImg, int width, int height, OutArg<ByteBuffer> outImg);

    public static native int imiSetFrameMode(long deviceHandle, int frameType, int width, int height,int pixelRate, int frameRate, int mirror);
    public static native int imiGetCurrentFrameMode(long deviceHandle,int sourceType,ImiFrameMode imiFrameMode);
    /**
     * Supported modes are added to the caller's list rather than returned as a new list.
     */
    public static native int imiGetSupportFrameMode(long deviceHandle,int sourceType,ArrayList<ImiFrameMode> imiFrameModeArrayList);

    public static native void imiGetSkeletonJointOrientation(ImiVector4[] bones, OutArg<ImiSkeletonJointOrientation> jointOrientations);

    public static native void imiConvertCoordinateDepthToWorld(ImiVector4I point, int width, int height, OutArg<ImiVector4> outP);
    public static native void imiConvertCoordinateWorldToDepth(ImiVector4 point, int width, int height, OutArg<ImiVector4I> outP);

    /**
     * Points are written into the caller's FloatBuffer. The int return is a status.
     */
    public static native int imiConvertDepthToPointCloud(ByteBuffer byteBuffer, int width, int height, int pixelFormat,
                                                        float focalLengthX, float focalLengthY, float principalPointX, float principalPointY,
                                                        float scale, FloatBuffer pointcloud);

    public static native int imiSetDeviceUpgrade(long deviceHandle,boolean enable);

    public static native int imiTakePhoto(String szPath);

    public static native int imiSaveRawData(int streamType, ByteBuffer imageData, int width, int height, int raw_size);
    public static native int imiSavePicture(int type, ByteBuffer imageData, int width, int height);
    public static native int frameDataCheck(int type, ByteBuffer image_data, int width, int height);
    public static native int getDevNumByUvcDevNum(int uvcDevNum);
    public static native int imiSetUpgradeChannelCode(String channelCode);
    public static native int imiDeviceRequestUpgrade(long deviceHandle);
    public static native int imiDeviceStartUpgrade(long deviceHandle);
    public static native int imiDeviceStartUpgradeOffLine(long deviceHandle, String fileName, String path, String fwFileName);
    public static native int imiSetRotationAngle(long streamHandle, int angle);
    public static native int imiNativeSetConfigureDataPath(String path);

    /**
     * The camera object is filled by the native call. The methods after it identify the camera by
     * a long handle.
     */
    public static native int nativeOpenCamera(ImiDevice camera);
    public static native int nativeOpenCamera2(ImiDevice camera, int vid, int pid, int busNumber, int deviceAddress, int imiSDKManager_mVID, String sn);
    public static native int nativeCloseCamera(long cameraHandle);
    public static native int nativeStartCameraStream(long cameraHandle, int frameType, int width, int height, int fps);
    public static native int nativeStopCameraStream(long cameraHandle);
    public static native int nativeReadNextFrame(long cameraHandle, long imiFrameMode, OutArg<ImiCameraFrame> imiCameraFrame);
    public static native int nativeSetCameraFrameMode(long cameraHandle, int width, int height, int fps, int encodeFmt);
    public static native int nativeGetCameraSupportFrameModes(long cameraHandle, ArrayList<ImiCameraFrameMode> imiCameraFrameModeList);
    public static native int nativeGetCameraCurrentFrameMode(long cameraHandle, ImiCameraFrameMode imiCameraFrameMode);
    public static native int nativeSetCameraMirrorCapability(long cameraHandle, boolean mirror);
    public static native int nativeTakeCameraPhoto(long cameraHandle, String szFilePath);
    public static native int nativeImiCamSetByteProperty(long cameraHandle, int propertyId, byte b);
    public static native int nativeImiCamGetByteProperty(long cameraHandle, int propertyId, OutArg<Byte> b);
    public static native int nativeImiCamSetIntProperty(long cameraHandle, int propertyId, int i);
    public static native int nativeImiCamGetIntProperty(long cameraHandle, int propertyId, OutArg<Integer> i);
    public static native int nativeSetFramesSync(long cameraHandle, boolean bValue);
    /**
     * overlay returns void, so no status is available to check.
     */
    public static native void overlay(ByteBuffer inputImg, ByteBuffer depthImg, int width, int height);
    public static native int nativeSetExposureArea(long lCamHandle, int  xRatio, int  yRatio, int  widthRatio, int  heightRatio);
    public static native int nativeClearExposureArea(long lCamHandle);
    public static native int nativeSetRotationAngle(long lHandle, int angle);

    public static native int nativeSetRGB2Gray(long lCamHandle, boolean bValue);
}
