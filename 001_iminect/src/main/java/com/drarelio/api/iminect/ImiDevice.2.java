package com.drarelio.api.iminect;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.NoSuchElementException;

public class ImiDevice {
	private long m_deviceHandle = -1;
	private long m_cameraHandle = -1;
    private ImiDeviceAttribute m_DeviceAttribute = null;
	/**
	 * Decides whether COLOR uses the camera handle and camera native calls (true) or the device
	 * handle like the other streams (false).
	 */
	private boolean bSupportUVC = false;
    private boolean bSupportColorStream = true;
    private boolean b_DeviceOpened = false;
    private boolean b_CameraOpened = false;
    /**
     * While true, failures are recorded with the opening-phase status codes instead of the later
     * ones.
     */
    private boolean b_DeviceOpenning = false;
    private ImiStatus m_Status = null;
    private ImiUsbPermissionHelper.ImiDeviceWrapper m_CurDeviceWrapper = null;
    private HashMap<ImiStreamType, ImiFrameType> SFM = null;
    private HashMap<ImiStreamType, String> streamNames = null;
    private HashMap<ImiStreamType, ImiStream> m_Streams = null;
    /**
     * Timing fields are shared by all streams of the device and feed only the log lines, so
     * overlapping opens can show each other's durations.
     */
    private long tmpDeviceTime = 0;
    private long tmpCameraTime = 0;

    /**
     * @brief Enum of stream type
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
         * Each value is a distinct bit: 0x0001, 0x0002, 0x0004 and so on up to 0x0080.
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
            // Values are single bits, so only one exact value maps back. A combined mask or an
            // unknown value throws NoSuchElementException.
            for (ImiStreamType type : ImiStreamType.values())
            {
                if (type.mValue == value)
                {
                    return type;
                }
            }
            throw new NoSuchElementException();
        }

        private ImiStreamType(int value)
        {
            mValue = value;
        }
    }

    /**
     * @internal
     * @brief 流私有类，为流数据接口提供支持
     */
    private class ImiStream{
        private long streamHandle = -1;
        private ImiStreamType streamType;
        private ImiFrameMode frameMode = null;
        private ArrayList<ImiFrameMode> supFrameModes = null;
        private boolean b_StreamOpened = false;
        private int tmp_ErrorCode = 0;

        /**
         * @internal
         * @brief 设置流模式
         * @param mode 流模式
         * @return 返回错误码
         */
        public int setFrameMode(ImiFrameMode mode){
            // In UVC mode COLOR needs the camera opened. Without UVC it needs the device opened,
            // like every other stream.
            if(streamType == ImiStreamType.COLOR && bSupportUVC && !b_CameraOpened){
                return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
            }else if(streamType == ImiStreamType.COLOR && !bSupportUVC && !b_DeviceOpened){
                return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
            }else{
                if(streamType != ImiStreamType.COLOR && !b_DeviceOpened){
                    return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
                }
            }
            // The mode cannot change while the stream runs. Stop it first, or IMI_NOT_PERMITTED is
            // returned and status 68 is recorded.
            if(b_StreamOpened){
                m_Status.setStatus(68,ImiErrorCode.IMI_NOT_PERMITTED.toNative());
                ImiLog.w(streamNames.get(streamType) + " Stream is running, if setFrameMode please stop stream first");
                return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }

            if(streamType == ImiStreamType.COLOR && !bSupportColorStream){
                    ImiLog.e("setFrameMode:this Device is not support Color stream");
                return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
            }
            // Validation is against supFrameModes, which stays null until getSupportFrameMode()
            // has filled it, so setFrameMode fails with IMI_INVALID_PARAM before that list has
            // been fetched.
            if(!isFrameModeValid(mode,supFrameModes)){
                m_Status.setStatus(67,ImiErrorCode.IMI_INVALID_PARAM.toNative());
                ImiLog.e("frameMode for " + streamNames.get(streamType) + " Stream is invalid");
                return ImiErrorCode.IMI_INVALID_PARAM.toNative();
            }
            // UVC color goes through the camera handle. It returns the raw native code, without
            // checkReturnStatus, and stores frameMode only on 0.
            if(streamType == ImiStreamType.COLOR && bSupportUVC){
                ImiCameraFrameMode camframeMode = FrameModeToCameraFrameMode(mode);
                int ret = NativeMethods.nativeSetCameraFrameMode(m_cameraHandle,camframeMode.getWidth(),camframeMode.getHeight(),camframeMode.getPixelFormat().toNative(),camframeMode.getFps());
                if(0==ret){
                    frameMode = mode;
                }else{
                    ImiLog.e("set frameMode for " + streamNames.get(streamType) + " failed");
                    // Each stream type has a pair of status codes: the first is reported while the
                    // device is still opening, the second afterwards.
                    if(b_DeviceOpenning){
                        m_Status.setStatus(29,ret);
                    }else {
                        m_Status.setStatus(60,ret);
                    }
                }
                return ret;
            }
            // All other streams use the device handle. SFM must map this stream type to a frame
            // type, or the lookup throws.
            int ret = NativeMethods.checkReturnStatus(NativeMethods.imiSetFrameMode(m_deviceHandle,
                    SFM.get(streamType).toNative(),
                    mode.getResolutionX(),
                    mode.getResolutionY(),
                    mode.getFramerate(),
                    mode.getFormat().toNative(),0));
            if(0==ret){
                frameMode = mode;
            }else{
                switch (streamType){
                    case COLOR:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(29,ret);
                        }else {
                            m_Status.setStatus(60,ret);
                        }
                        break;
                    case DEPTH:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(30,ret);
                        }else {
                            m_Status.setStatus(61,ret);
                        }
                        break;
                    case IR:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(31,ret);
                        }else {
                            m_Status.setStatus(62,ret);
                        }
                        break;
                    case DEPTH_SKELETON:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(34,ret);
                        }else {
                            m_Status.setStatus(65,ret);
                        }
                        break;
                    case USER_INDEX_SKELETON:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(33,ret);
                        }else {
                            m_Status.setStatus(64,ret);
                        }
                        break;
                    case SKELETON:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(35,ret);
                        }else {
                            m_Status.setStatus(66,ret);
                        }
                        break;
                    case DEPTH_IR:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(32,ret);
                        }else {
                            m_Status.setStatus(63,ret);
                        }
                        break;
                    case FLOOD_IR:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(37,ret);
                        }else {
                            m_Status.setStatus(70,ret);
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
            // Returns null while the handle this stream needs is not open.
            if(streamType == ImiStreamType.COLOR && bSupportUVC && !b_CameraOpened){
                return null;
            }else if(streamType == ImiStreamType.COLOR && !bSupportUVC && !b_DeviceOpened){
                return null;
            }else{
                if(streamType != ImiStreamType.COLOR && !b_DeviceOpened){
                    return null;
                }
            }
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

            if((streamType != ImiStreamType.COLOR) || (streamType == ImiStreamType.COLOR && !bSupportUVC)){
                // The native result is not assigned. frameMode is returned as the object that was
                // passed in, so any update arrives only through that object.
                NativeMethods.imiGetCurrentFrameMode(m_deviceHandle,SFM.get(streamType).toNative(),frameMode);
            }

            if(streamType == ImiStreamType.COLOR && bSupportUVC){
                ImiCameraFrameMode cameraFrameMode = new ImiCameraFrameMode();
                NativeMethods.nativeGetCameraCurrentFrameMode(m_cameraHandle,cameraFrameMode);
                // The UVC path replaces frameMode with a new converted object instead of filling
                // the old one.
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
            // Locks on this stream only. Two streams can query at the same time, but one stream
            // cannot fill its list twice at once.
            synchronized (this){
            // A non-empty list is cached and returned as the same object on later calls, so
            // callers share it. An empty list falls through and is queried again.
            if(supFrameModes!= null && supFrameModes.size()>0){
                ImiLog.e("framemode list is exist,no need get again!");
                return supFrameModes;
            }
            ImiLog.e("getSupportFrameMode ("+streamType+ "): start");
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
            // The list is cleared before it is refilled, so entries from an earlier query never
            // mix with the new ones.
            supFrameModes.clear();
            if(streamType == ImiStreamType.COLOR && bSupportUVC){
                ArrayList<ImiCameraFrameMode> modes = new ArrayList<>();
                NativeMethods.nativeGetCameraSupportFrameModes(m_cameraHandle,modes);
                for(int i=0;i<modes.size();i++){
                    supFrameModes.add(CameraFrameModeToFrameMode(modes.get(i)));
                }
                return supFrameModes;
            }
            // The status from checkReturnStatus is not kept. On failure the list can stay empty,
            // and the next call queries the device again.
            NativeMethods.checkReturnStatus(NativeMethods.imiGetSupportFrameMode(m_deviceHandle, SFM.get(streamType).toNative(),supFrameModes));

                return supFrameModes;
            }
        }

        /**
         * A null list means the supported modes were never fetched, and every mode is rejected.
         */
        private boolean isFrameModeValid(ImiFrameMode mode,ArrayList<ImiFrameMode> m_supModes){
            if(m_supModes == null){
                ImiLog.e(streamNames.get(streamType)+" supModes == null");
                return false;
            }
            boolean bValid = false;
            for (int i=0;i<m_supModes.size();i++){
                // Only format and X/Y resolution are compared; a mode whose framerate differs from
                // every supported entry still passes.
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

            // Opening an already running stream is a no-op that reports IMI_OK.
            if(b_StreamOpened){
                ImiLog.w(streamNames.get(streamType)+ " stream is already started");
                return ImiErrorCode.IMI_OK.toNative();
            }
            int ret = -1;
            // 摄像头流开启  先setFrameMode 在StartCameraStream
            if(streamType == ImiStreamType.COLOR && bSupportUVC){
                tmpCameraTime = System.currentTimeMillis();
                ret = setFrameMode(frameMode);
                ImiLog.d(streamNames.get(streamType)+" setFrameMode = "+ret+", use "+(System.currentTimeMillis()-tmpCameraTime));
                tmpCameraTime = System.currentTimeMillis();
                ImiCameraFrameMode camframeMode = FrameModeToCameraFrameMode(frameMode);
                ret = NativeMethods.nativeStartCameraStream(m_cameraHandle,camframeMode.getWidth(),camframeMode.getHeight(),camframeMode.getPixelFormat().toNative(),camframeMode.getFps());
                if(ret == ImiErrorCode.IMI_OK.toNative()){
                    ImiLog.d(streamNames.get(streamType) + " Stream Started use "+ (System.currentTimeMillis()-tmpCameraTime));
                    b_StreamOpened = true;
                    if(m_CurDeviceWrapper!=null && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200){
                        // On an IMI_A200, starting COLOR while any other stream is already open
                        // turns frame sync on. Every stream type must have an entry in m_Streams,
                        // or this lookup throws.
                        if(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
                                m_Streams.get(ImiStreamType.IR).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
                                m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() ||
                                m_Streams.get(ImiStreamType.FLOOD_IR).isOpened()){
                            // A portrait device with DEPTH_IR open is the one case where sync is
                            // skipped.
                            if(m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() && m_DeviceAttribute.isPortraitDevice()){
                                ImiLog.d("portrait  deivce open " +
                                        "depth_ir stream no need set sync");
                            }else {
                                syncFrames(true);
                            }
                        }
                    }
                }else{
                    if(b_DeviceOpenning){
                        m_Status.setStatus(19,ret);
                    }else {
                        m_Status.setStatus(50,ret);
                    }
                    ImiLog.e(streamNames.get(streamType) + " stream start failed ret = " + ret);
                }
                tmp_ErrorCode = ret;
                return ret;
            }else{
                tmpDeviceTime = System.currentTimeMillis();
                ret = setFrameMode(frameMode);
                ImiLog.d(streamNames.get(streamType)+" setFrameMode = "+ret+", use "+(System.currentTimeMillis()-tmpDeviceTime));
				tmpDeviceTime = System.currentTimeMillis();
            }

            OutArg<Long> sHandle = new OutArg<>();
            ret = NativeMethods.checkReturnStatus(NativeMethods.imiOpenStream(m_deviceHandle, SFM.get(streamType).toNative(),sHandle));

            if(ret == ImiErrorCode.IMI_OK.toNative()){
                ImiLog.d(streamNames.get(streamType) + " Stream Started use "+ (System.currentTimeMillis()-tmpDeviceTime));
                // The stream handle is stored only on success, so a failed open keeps the earlier
                // value.
                streamHandle = sHandle.mData;

                // This mirrors the COLOR path: a non-color stream opened while COLOR is running
                // turns sync on, except DEPTH_IR on a portrait device. The sync call comes before
                // b_StreamOpened is set.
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
                b_StreamOpened = true;
                }else{
                // Failure codes follow the same per-stream pairing as setFrameMode, opening phase
                // first.
                switch (streamType){
                    case COLOR:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(20,ret);
                        }else {
                            m_Status.setStatus(51,ret);
                        }
                        break;
                    case DEPTH:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(21,ret);
                        }else {
                            m_Status.setStatus(52,ret);
                        }
                        break;
                    case IR:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(22,ret);
                        }else {
                            m_Status.setStatus(53,ret);
                        }
                        break;
                    case DEPTH_SKELETON:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(25,ret);
                        }else {
                            m_Status.setStatus(56,ret);
                        }
                        break;
                    case USER_INDEX_SKELETON:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(24,ret);
                        }else {
                            m_Status.setStatus(55,ret);
                        }
                        break;
                    case SKELETON:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(26,ret);
                        }else {
                            m_Status.setStatus(57,ret);
                        }
                        break;
                    case DEPTH_IR:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(23,ret);
                        }else {
                            m_Status.setStatus(54,ret);
                        }
                        break;
                    case FLOOD_IR:
                        if(b_DeviceOpenning){
                            m_Status.setStatus(36,ret);
                        }else {
                            m_Status.setStatus(69,ret);
                        }
                        break;
                }
                ImiLog.e(streamNames.get(streamType) + " stream start failed ret = " + ret);
            }
            // The last open result is kept per stream, whether it succeeded or failed.
            tmp_ErrorCode = ret;
            return ret;
        }

    }
}
