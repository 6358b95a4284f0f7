package com.drarelio.api.iminect;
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

/**
 * Wraps a native device handle and, when UVC is supported, a separate camera handle. Both start at
 * -1 until opened. Device properties go through the device handle and UVC camera properties
 * through the camera handle.
 */
public class ImiDevice {
    private long m_deviceHandle = -1L;
    private long m_cameraHandle = -1L;
    private ImiDeviceAttribute m_DeviceAttribute = null;
    private boolean bSupportUVC = false;
    private boolean bSupportColorStream = true;
    private boolean b_DeviceOpened = false;
    private boolean b_CameraOpened = false;
    private boolean b_DeviceOpenning = false;
    private int m_CameraAEMode = 0;
    private ImiStatus m_Status = null;
    private HashMap<ImiStreamType, ImiFrameType> SFM = null;
    private HashMap<ImiStreamType, String> streamNames = null;
    private HashMap<ImiStreamType, ImiStream> m_Streams = null;
    // Supported absolute exposure times, longest first
    private int[] EXP_TIMES = {5000, 2500, 1250, 625, 312, 156, 78, 39, 20, 10, 5, 2, 1};

    public enum ImiStreamType {
        /**
         * Values are single bits from 1 to 128, so types can be combined into a mask on the native
         * side.
         */
        COLOR(1),
        DEPTH(2),
        IR(4),
        DEPTH_SKELETON(8),
        USER_INDEX_SKELETON(16),
        SKELETON(32),
        DEPTH_IR(64),
        FLOOD_IR(128);

        private final int mValue;

        private ImiStreamType(int value) {
            this.mValue = value;
        }

        public int toNative() {
            return this.mValue;
        }

        /**
         * Matches a single exact value only. A combined mask such as 3 (COLOR|DEPTH) throws
         * NoSuchElementException.
         */
        public static ImiStreamType fromNative(int value) {
            for (ImiStreamType type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }

            throw new NoSuchElementException();
        }
    }

    /**
     * The return type depends on the id: String, Boolean, Byte, Short, Integer or a parameter
     * object. Null means not open, an unknown id, a UVC-only id on a non-UVC device, a mode
     * conflict or a non-zero native status.
     */
    public Object getProperty(int propertyId) {
        // Proceeds only if the device is open, or if UVC is supported and the camera is open.
        if (!this.b_DeviceOpened && (this.bSupportUVC && !this.b_CameraOpened || !this.bSupportUVC)) {
            return null;
        }
        ByteBuffer propdata = null;
        switch (propertyId) {
            case 1: {
                // First byte holds the string length, the UTF-8 text follows
                propdata = ByteBuffer.allocateDirect(65);
                // A float, short or int view takes the byte order in force when it is created, so
                // the order must be native before asFloatBuffer and its siblings are called.
                propdata.order(ByteOrder.nativeOrder());
                if (0 == NativeMethods.imiGetDevProperty(this.m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    propdata.position(0);
                    // The length byte counts characters to keep from the decoded text. The 65-byte
                    // buffer leaves at most 64 bytes for the text.
                    byte size = propdata.get(0);
                    propdata.position(1);
                    CharBuffer cb = Charset.forName("UTF-8").decode(propdata);
                    String data = new String(cb.array());
                    data = data.substring(0, size);
                    return data;
                }
                break;
            }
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
            case 1513:
            case 4165: {
                // One byte; any non-zero value reads as true.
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
            case 19: {
                // On UVC devices mirroring is read from the color stream object, not from the
                // device.
                if (this.bSupportUVC) {
                    return this.m_Streams.get(ImiStreamType.COLOR).isMirror();
                }
                // Without a color stream the device is never queried for mirroring.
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
            case 29:
            case 54:
            case 96: {
                // 36 bytes hold 9 floats, one per intrinsic constructor argument.
                propdata = ByteBuffer.allocateDirect(36);
                propdata.order(ByteOrder.nativeOrder());
                if (0 == NativeMethods.imiGetDevProperty(this.m_deviceHandle, propertyId, propdata)) {
                    propdata.order(ByteOrder.nativeOrder());
                    FloatBuffer fb = propdata.asFloatBuffer();
                    fb.position(0);
                    return new ImiCameraIntrinsic(fb.get(0), fb.get(1), fb.get(2), fb.get(3), fb.get(4), fb.get(5), fb.get(6), fb.get(7), fb.get(8));
                }
                break;
            }
            case 83:
            case 264:
            case 520:
            case 521:
            case 522: {
                // Returned as a signed byte, so raw values 128 to 255 come back negative.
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
            case 160: {
                // This id exists only on the UVC camera handle.
                if (!this.bSupportUVC) {
                    break;
                }
                OutArg<Byte> byteValue = new OutArg<>();
                int result = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetByteProperty(this.m_cameraHandle, 0, byteValue));
                if (result == 0) {
                    // Caches the exposure mode that gates ids 161 to 164. It is refreshed only
                    // here, so until 160 has been read the default 0 blocks 161, 163 and 164.
                    this.m_CameraAEMode = byteValue.mData.byteValue();
                    return byteValue.mData;
                }
                break;
            }
            case 161: {
                if (!this.bSupportUVC) {
                    break;
                }
                // Exposure reads are refused while the cached mode is 0 (automatic, per the log
                // text).
                if (0 == this.m_CameraAEMode) {
                    ImiLog.w("automatic exposure mode does not allow get exposure time");
                    break;
                }
                OutArg<Integer> intValue = new OutArg<>();
                // Ids 160 to 164 map to camera property indexes 0 to 4, so 161 reads index 1.
                int result = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetIntProperty(this.m_cameraHandle, 1, intValue));
                if (result == 0) {
                    return intValue.mData;
                }
                break;
            }
            case 162: {
                if (!this.bSupportUVC) {
                    break;
                }
                // Backlight compensation is refused only in mode 1 (manual). Every other mode,
                // including 0, lets it through.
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
            case 163: {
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
            case 164: {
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
            case 524:
            case 525:
            case 526: {
                // 2 bytes hold one short.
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
            case 257:
            case 260: {
                // 4 bytes hold one int.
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
            case 262: {
                // 48 bytes hold 12 floats.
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
            case 265: {
                // 32 bytes hold 8 floats.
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
            case 766:
            case 767:
            case 768:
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
                if (!this.bSupportUVC) {
                    break;
                }
                OutArg<Integer> intValue = new OutArg<>();
                // Ids 766 to 782 are passed to the camera unchanged, unlike 160 to 164.
                int result = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamGetIntProperty(this.m_cameraHandle, propertyId, intValue));
                if (result == 0) {
                    return intValue.mData;
                }
                break;
            }
            case 4194: {
                // 8 bytes hold 4 shorts, one per temperature field.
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
        return null;
    }

    public Object getProperty(ByteBuffer propdata) {
        // Uses fixed id 4095 with a buffer the caller sizes. On success the order is set to native
        // and the position reset to 0 so the caller reads from the start.
        if (0 == NativeMethods.imiGetDevProperty(this.m_deviceHandle, 4095, propdata)) {
            propdata.order(ByteOrder.nativeOrder());
            propdata.position(0);
            return propdata;
        } else {
            return null;
        }
    }

    public ImiDeviceAttribute getAttribute() {
        // Null while an open is still in progress, even if the opened flag is already set.
        return this.b_DeviceOpened && !this.b_DeviceOpenning ? this.m_DeviceAttribute : null;
    }

    public ImiVersions getVersions() {
        if (!this.b_DeviceOpened || this.b_DeviceOpenning) {
            return null;
        } else {
            ImiVersions versions = new ImiVersions();
            NativeMethods.checkReturnStatus(NativeMethods.imiGetVersion(this.m_deviceHandle, versions));
            // Serial, vendor and product come from the cached attribute and the rest from the
            // freshly read versions. The ids print as 4-digit hex, so vendor 0x2ABC prints as
            // 0x2abc.
            String vinfo = String.format(Locale.getDefault(), "SN(%s)vid(0x%04x)pid(0x%04x)sdk(%d.%d.%d)hw(%s)fw(%d.%d.%d)ufw(%s)bfw(%s)", this.m_DeviceAttribute.getSerialNumber(), this.m_DeviceAttribute.getVendorId(), this.m_DeviceAttribute.getProductId(), versions.getSdkMajor(), versions.getSdkMinor(), versions.getSdkRevision(), versions.getHwVersion(), versions.getFwMajor(), versions.getFwMinor(), versions.getFwRevision(), versions.getUvcColorVersion(), versions.getBridgeFwVersion());
            ImiLog.i(vinfo);
            return versions;
        }
    }

    public ImiSupportCapacity getSupportCapacity() {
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
            ImiDeviceParamsStatus paramseStatus = new ImiDeviceParamsStatus();
            int result = NativeMethods.checkReturnStatus(NativeMethods.imiGetDeviceParamsStatus(this.m_deviceHandle, paramseStatus));
            // Null when the native status is non-zero.
            return result == 0 ? paramseStatus : null;
        }
    }

    public int setFrameMode(ImiStreamType streamType, ImiFrameMode mode) {
        // A null mode or a mode with a null format is rejected with IMI_INVALID_PARAM before any
        // stream is touched. streamType must have an entry in m_Streams.
        return mode != null && mode.getFormat() != null ? this.m_Streams.get(streamType).setFrameMode(mode) : ImiErrorCode.IMI_INVALID_PARAM.toNative();
    }

    public ImiFrameMode getCurrentFrameMode(ImiStreamType streamType) {
        return this.m_Streams.get(streamType).getCurrentFrameMode();
    }

    public ArrayList<ImiFrameMode> getSupportFrameMode(ImiStreamType streamType) {
        return this.m_Streams.get(streamType).getSupportFrameMode();
    }

    public int[] getSupportedExposureAbsoluteTimes() {
        // Returns the field's own array, so changes made by a caller alter the table for this
        // device.
        return this.EXP_TIMES;
    }

    public int saveFrameToRaw(ImiFrame frame) {
        // Maps the stream type to the native save code: DEPTH 0, IR 1, COLOR 2,
        // USER_INDEX_SKELETON 3, FLOOD_IR 4, DEPTH_IR 5. DEPTH_SKELETON and SKELETON return
        // IMI_NOT_SUPPORTED before the log line, whose fromNative call would throw on an unknown
        // type.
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

        int ret = NativeMethods.imiSaveRawData(frameType, frame.getData(), frame.getWidth(), frame.getHeight(), frame.getSize());
        ImiLog.d("save " + this.streamNames.get(ImiStreamType.fromNative(frame.getType())) + " frame to raw file = " + ret);
        return ret;
    }

    public int saveFrameToPicture(ImiFrame frame) {
        ByteBuffer frameData = frame.getData();
        int frameType = -1;
        if (frame.getType() == ImiStreamType.DEPTH.toNative()) {
            frameType = 0;
            // Depth and IR are converted to RGB888 before saving. Color and DEPTH_IR frames are
            // saved as they are.
            frameData = Utils.depth2RGB888(frame, true, false);
        } else if (frame.getType() == ImiStreamType.IR.toNative()) {
            frameType = 1;
            frameData = Utils.ir2RGB888(frame, false);
        } else if (frame.getType() == ImiStreamType.COLOR.toNative()) {
            frameType = 2;
        } else if (frame.getType() == ImiStreamType.USER_INDEX_SKELETON.toNative()) {
            frameType = 3;
            // Same conversion as depth, with the last flag set for user-index frames.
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

        int ret = NativeMethods.imiSavePicture(frameType, frameData, frame.getWidth(), frame.getHeight());
        ImiLog.d("save " + this.streamNames.get(ImiStreamType.fromNative(frame.getType())) + " frame to picture file = " + ret);
        return ret;
    }

    public ImiSkeletonJointOrientation getSkeletonJointOrientation(ImiVector4[] skeletonPositions) {
        OutArg<ImiSkeletonJointOrientation> outSkeletonJointOrientation = new OutArg<>();
        NativeMethods.imiGetSkeletonJointOrientation(skeletonPositions, outSkeletonJointOrientation);
        // Holds whatever the native call stored. The status it returns is not checked here.
        return outSkeletonJointOrientation.mData;
    }

    public ImiVector4 imiConvertCoordinateDepthToWorld(ImiVector4I src, int width, int height) {
        OutArg<ImiVector4> outArg = new OutArg<>();
        // The result comes only from the out argument. The native status is not checked.
        NativeMethods.imiConvertCoordinateDepthToWorld(src, width, height, outArg);
        return outArg.mData;
    }

    public ImiVector4I imiConvertCoordinateWorldToDepth(ImiVector4 src, int width, int height) {
        OutArg<ImiVector4I> outArg = new OutArg<>();
        NativeMethods.imiConvertCoordinateWorldToDepth(src, width, height, outArg);
        return outArg.mData;
    }

    public int imiConvertDepthToPointCloud(ImiDevice.ImiFrame frame, float factor, float fx, float fy, float cx, float cy, FloatBuffer pointClouds) {
        // SFM must hold an entry for the frame's stream type. fromNative throws
        // NoSuchElementException for a type outside the enum.
        int ret = NativeMethods.imiConvertDepthToPointCloud(frame.getData(), this.SFM.get(ImiStreamType.fromNative(frame.getType())).toNative(), frame.getWidth(), frame.getHeight(), factor, fx, fy, cx, cy, pointClouds);
        return ret;
    }

    public int imiGetLastError() {
        return NativeMethods.imiGetLastError();
    }

    public String imiGetErrorString(int errorCode) {
        return NativeMethods.imiGetErrorString(errorCode);
    }

    public ImiStatus getRuntimeStatus() {
        return this.m_Status;
    }

    public interface DeviceStateListener {
        void onDeviceStateChanged(String deviceName, ImiDeviceState state);
    }

    public interface OpenDeviceListener {
        void onOpenDeviceSuccess();

        void onOpenDeviceFailed(String errorMessage);
    }
}
