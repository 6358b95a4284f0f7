/*
 * Declares the Java side of a native library: static native methods that open devices, cameras and
 * streams, read frames, get and set properties, record, upgrade and convert pixel data, plus one
 * helper that logs failed status codes. Most calls return an int status. Results come back as long
 * handles or through OutArg, ImiDevice and other objects the caller passes in. Handles flow from
 * the opening calls to later ones; for example, the Long that imiOpenStream writes is the kind of
 * value imiReadNextFrame and imiCloseStream take. Calling a native method before its library is
 * loaded throws UnsatisfiedLinkError.
 */
package com.drarelio.api.iminect;

import android.util.Log;

import java.nio.ByteBuffer;
import java.nio.FloatBuffer;
import java.util.ArrayList;

public class NativeMethods {
    /**
     * Returns status unchanged, so it can wrap a native call inline. A negative status triggers a
     * call to imiGetLastError and an error log under the tag NATIVE with that code in hex; for
     * example, status -1 with last error 255 logs [status:-1],[CODE:ff]. Zero and positive values
     * pass through with no log and no extra native call.
     */
    public static int checkReturnStatus(int status) {
        if (status < 0) {
            int lastError = imiGetLastError();
            Log.e("NATIVE","[status:" + status + "],[CODE:" + Integer.toHexString(lastError) + "]");
        }
        return status;
    }


    /**
     * None of the declarations below has a Java body, so nothing on the Java side checks their
     * arguments. Callers can pass the int results that report status to checkReturnStatus, which
     * treats negative values as failures.
     */
    public static native int imiInitialize();
    public static native int imiInitialize2(int fd, int busNum, String usbFs);
    public static native void imiDestroy();
    public static native ImiDeviceAttribute[] imiGetDeviceList();
    public static native int imiDeviceStatusChange(int vendorId, int productId, int busNum, int devNum, int event);
    public static final native int imiOpenDevice(String uri, ImiDevice imiDevice, int mode);
    public static final native int imiOpenDevice2(int fd, int busNum, int devNum, String usbFs, ImiDevice imiDevice, int mode);
    public static native int imiCloseDevice(long deviceHandle);
    public static native int imiSetDevProperty(long deviceHandle, int propertyId, ByteBuffer data);
    public static native int imiGetDevProperty(long deviceHandle, int propertyId, ByteBuffer data);
    /**
     * Java chooses among these four overloads by the static type of value, so an int literal
     * selects the int version. Reaching the byte or float version needs an argument such as (byte)
     * 1 or 1f.
     */
    public static native int imiSetDeviceProperty(long deviceHandle, int propertyId, int value);
    public static native int imiSetDeviceProperty(long deviceHandle, int propertyId, boolean value);
    public static native int imiSetDeviceProperty(long deviceHandle, int propertyId, byte value);
    public static native int imiSetDeviceProperty(long deviceHandle, int propertyId, float value);
    /**
     * These three typed getters hand back the value through the OutArg and return an int, so the
     * value and the status arrive separately.
     */
    public static native int imiGetIntDeviceProperty(long deviceHandle, int propertyId, OutArg<Integer> value);
    public static native int imiGetBooeanDeviceProperty(long deviceHandle, int propertyId, OutArg<Boolean> value);
    public static native int imiGetFloatDeviceProperty(long deviceHandle, int propertyId, OutArg<Float> value);
    public static native int imiSetImageRegistration(long deviceHandle, boolean enable);
    public static native int imiSetIRFaceAEEnable(long deviceHandle, boolean enable);
    public static native int imiSetOutput8BitIrData(long deviceHandle, boolean enable);
    public static native boolean imiIsImageRegistrationEnable(long deviceHandle);
    public static native int imiOpenStream(long deviceHandle, int streamType,OutArg<Long> streamHandle);
    public static native int imiCloseStream(long streamHandle);
    /**
     * Here timeout is a long, while imiWaitForStreams takes an int, so timeouts above
     * Integer.MAX_VALUE fit only this call.
     */
    public static native int imiReadNextFrame(long streamHandle,OutArg<ImiImageFrame> frame, long timeout);
    public static native void imiReleaseFrame(long frameHandle);
    public static native int imiWaitForStreams(long[] streamHandles,OutArg<Long> availableIndex, int timeout);
    public static native int imiGetVersion(long imiDevice,ImiVersions imiVersions);
    public static native int imiGetSupportCapacity(long imiDevice,ImiSupportCapacity capacity);
    public static native int imiGetDeviceParamsStatus(long imiDevice, ImiDeviceParamsStatus status);
    public static native int imiGetLastError();
    public static native String imiGetErrorString(int errorCode);
    public static native int imiSetLogOutputDir(String dir);
    public static native int imiSetLogLevel(int level);
    public static native int imiCreateRecorder(String path, ImiRecordStream recordStream);
    public static native int imiRecorderAttachStream(long recorderHandle, long streamHandle, int streamType, boolean compressed);
    public static native int imiRecorderStart(long recorderHandle);
    public static native int imiRecorderStop(long recorderHandle);
    public static native int imiDestroyRecorder(long recorderHandle);
    /**
     * The conversion routines from here on return void and give back their output buffer only
     * through the OutArg, so they report no status. Utils wraps each of them and returns that
     * buffer.
     */
    public static native void yuv422ToRGB888(ByteBuffer src, int width, int height, int size,OutArg<ByteBuffer> ImiColor);
    public static native void depth2RGB888(ByteBuffer src, int width, int height,OutArg<ByteBuffer> ImiColor, boolean histogram, boolean extract);

    public static native void depth2RGB8882(ByteBuffer src, int width, int height,OutArg<ByteBuffer> ImiColor, boolean histogram, boolean extract);

    public static native void depthx2RGB888(ByteBuffer src, int width, int height,OutArg<ByteBuffer> data);
    public static native void yuv420sp2RGB888(ByteBuffer src, int width, int height, OutArg<ByteBuffer> dst);
    public static native void ir2RGB888(ByteBuffer src, int width, int height, boolean mirror,OutArg<ByteBuffer> ImiColor);
    /**
     * The source size comes first and the destination size last, with the filter code eFilter
     * between them, so the two width and height pairs must not be swapped.
     */
    public static native void RGB888Scale(ByteBuffer pSrcPixel, int nSrcWidth, int nSrcHeight, int eFilter, int nDstWidth, int nDstHeight, OutArg<ByteBuffer> eDstRGB888);
    public static native void ir8bit2RGB888(ByteBuffer src, int width, int height, boolean mirror,OutArg<ByteBuffer> ImiColor);

    public static native void rgb8882Grey(ByteBuffer src, int width, int height,OutArg<ByteBuffer> data);

    public static native int imiSetFrameMode(long deviceHandle, int streamType, int pixelFormat, int resolutionX, int resolutionY, int framerate, int bitsPerPixel);

    public static native int imiGetCurrentFrameMode(long deviceHandle, int streamType, ImiFrameMode frameMode);

    /**
     * The frame modes go into a caller-supplied ArrayList and an int status is returned, so check
     * the status before relying on the list's contents.
     */
    public static native int imiGetSupportFrameMode(long deviceHandle, int streamType, ArrayList<ImiFrameMode> frameModes);

    public static native void imiGetSkeletonJointOrientation(ImiVector4[] jointPositions,OutArg<ImiSkeletonJointOrientation> imiSkeletonJointOrientation);

    public static native void imiConvertCoordinateDepthToWorld(ImiVector4I paramDepthPoint, int specifiedWidth, int specifiedHeight,OutArg<ImiVector4> imiVector4);

    public static native void imiConvertCoordinateWorldToDepth(ImiVector4 worldPoint, int specifiedWidth, int specifiedHeight,OutArg<ImiVector4I> imiVector4I);

    /**
     * Unlike the converters above, it takes a FloatBuffer from the caller and returns an int. The
     * caller therefore owns the output buffer and chooses its size.
     */
    public static native int imiConvertDepthToPointCloud(ByteBuffer depthData, int width, int height, int step, float factor, float fx, float fy, float cx, float cy, FloatBuffer pointCloud);

    public static native int imiSetDeviceUpgrade(long deviceHandle, boolean enable);
    public static native int imiTakePhoto(String path);
    public static native int imiSaveRawData(int frameType, ByteBuffer data, int width, int height, int size);
    public static native int imiSavePicture(int frameType, ByteBuffer data, int width, int height);

    public static native int frameDataCheck(int frameType, ByteBuffer data, int width, int height);

    public static native int getDevNumByUvcDevNum(int uvcDevNum);

    public static native int imiSetUpgradeChannelCode(String channelCode);

    public static native int imiDeviceRequestUpgrade(long deviceHandle);

    public static native int imiDeviceStartUpgrade(long deviceHandle);

    public static native int imiDeviceStartUpgradeOffLine(long deviceHandle, String firmwarePath, String apPath, String bridgePath);

    public static native int imiSetRotationAngle(long deviceHandle, int angle);

    public static native int imiNativeSetConfigureDataPath(String path);

    /**
     * The camera calls from here down take a separate cameraHandle rather than the deviceHandle
     * used by the imi-prefixed device calls. The exceptions are nativeSetFramesSync, which takes a
     * deviceHandle, and the two overlay calls, which take no handle. For the same reason,
     * imiSetRotationAngle and nativeSetRotationAngle are not interchangeable.
     */
    public static native int nativeOpenCamera(ImiDevice imiDevice);
    public static native int nativeOpenCamera2(ImiDevice imiDevice, int vendorId, int productId, int fd, int busNum, int devNum, String usbFs);
    public static native int nativeCloseCamera(long cameraHandle);
    public static native int nativeStartCameraStream(long cameraHandle, int format, int width, int height, int fps);
    public static native int nativeStopCameraStream(long cameraHandle);
    public static native int nativeReadNextFrame(long cameraHandle, long timeout,OutArg<ImiCameraFrame> frame);
    public static native int nativeSetCameraFrameMode(long cameraHandle, int format, int width, int height, int fps);
    public static native int nativeGetCameraSupportFrameModes(long cameraHandle, ArrayList<ImiCameraFrameMode> frameModes);
    public static native int nativeGetCameraCurrentFrameMode(long cameraHandle, ImiCameraFrameMode frameMode);
    public static native int nativeSetCameraMirrorCapability(long cameraHandle, boolean mirror);
    public static native int nativeTakeCameraPhoto(long cameraHandle, String path);
    /**
     * Camera properties come in byte and int setter and getter pairs, and each getter returns its
     * value through the OutArg.
     */
    public static native int nativeImiCamSetByteProperty(long cameraHandle, int propertyId, byte value);
    public static native int nativeImiCamGetByteProperty(long cameraHandle, int propertyId,OutArg<Byte> value);
    public static native int nativeImiCamSetIntProperty(long cameraHandle, int propertyId, int value);
    public static native int nativeImiCamGetIntProperty(long cameraHandle, int propertyId,OutArg<Integer> value);

    public static native int nativeSetFramesSync(long deviceHandle, boolean enable);
    public static native int nativeStartOrStopCameraStream(long cameraHandle, boolean start);

    /**
     * overlay and overlayIR return nothing and take no OutArg, so any result can appear only in
     * the buffers passed in.
     */
    public static native void overlay(ByteBuffer rgb, ByteBuffer depth, int imageWidth, int imageHeight);
    public static native void overlayIR(ByteBuffer rgb, ByteBuffer ir, int imageWidth, int imageHeight, int thresh);

    public static native int nativeSetExposureArea(long cameraHandle,int x,int y,int width,int height);

    public static native int nativeClearExposureArea(long cameraHandle);

    public static native int nativeSetRotationAngle(long cameraHandle, int angle);

    public static native int nativeSetRGB2Gray(long cameraHandle, boolean enable);
}
