package com.drarelio.api.iminect;

import android.annotation.TargetApi;
import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.os.Build;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImiDevice {
    private Context m_context = null;
    private ImiUsbPermissionHelper m_UsbHelper = null;
    private ImiUsbPermissionHelper.ImiDeviceWrapper m_Dw = null;
    private long m_deviceHandle = -1;
    private long m_cameraHandle = -1;
    private ImiDeviceAttribute m_DeviceAttribute = null;
    private boolean bSupportUVC = false;
    private boolean b_DeviceOpened = false;
    private boolean b_DeviceOpenning = false;
    private ImiStatus m_Status = null;//device status
    private boolean b_Instance = false;
    private static ImiDevice m_Device = null;
    private ImiDevice.DeviceStateListener m_deviceStateListener = null;
    private static ImiDriverInfo m_driverInfo = null;
    private ImiUsbPermissionHelper.ImiDeviceWrapper m_CurDeviceWrapper = null;
    private HashMap<ImiStreamType, ImiFrameType> SFM = null;//Stream to Frame map
    private HashMap<ImiFrameType, ImiStreamType> FSM = null;//Frame to Stream map
    private HashMap<ImiStreamType, String> streamNames = null;// streams'name
    private HashMap<ImiStreamType, ImiStream> m_Streams = null;
    private Timer m_timer = null;
    private boolean bGroupFrame = false;
    private Queue<ImiFrame> colorFrameQueue=new LinkedList<>();
    private Queue<ImiGroupFrames> groupFramesQueueback=new LinkedList<>();
    private Queue<ByteBuffer> colorDataQueueFree = new LinkedList<>();
    private Queue<ByteBuffer> depthirDataQueueFree = new LinkedList<>();
    private ImiGroupFrames groupFrames = new ImiGroupFrames();
    private byte[] depthirBuffer;
    private Queue<ImiGroupFrames> groupFramesQueueFront = new LinkedList<>();
    private ImiMultiFrames m_multiFrames = new ImiMultiFrames();
    private ExecutorService m_multiFrameThreadPool = Executors.newFixedThreadPool(4);
    private long tmpDeviceTime = 0;
    private long tmpCameraTime = 0;
    /**
     * Each value is a single bit, from 0x01 to 0x80.
     */
    public enum ImiStreamType {
        COLOR(0x01),
        DEPTH(0x02),
        IR(0x04),
        DEPTH_SKELETON(0x08),
        USER_INDEX_SKELETON(0x10),
        SKELETON(0x20),
        DEPTH_IR(0x40),
        FLOOD_IR(0x80);

        private final int mValue;

        public int toNative() {
            return mValue;
        }

        /**
         * Only an exact single value matches. A combined mask such as 0x03 throws
         * NoSuchElementException.
         */
        public static ImiStreamType fromNative(int value)  {
            for (ImiStreamType type : values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            throw new NoSuchElementException();
        }

        private ImiStreamType(int value) {
            mValue = value;
        }
    }

    private class ImiStream {
        private long streamHandle = -1;
        private ImiStreamType streamType;
        private ImiFrameMode frameMode = null;
        private boolean b_StreamOpened = false;
        private boolean b_StreamMirror = true;//default is true
        private boolean b_GetFirstFrame = false;

        public int close() {
            // Closing a stream that is not open is a no-op that reports IMI_OK.
            if (!b_StreamOpened)
                return ImiErrorCode.IMI_OK.toNative();

            int ret = -1;
            // A UVC colour stream is stopped through the camera handle, never through
            // streamHandle. On an A200 with any depth-side stream open, frame sync is switched off
            // before colour stops. The exception is DEPTH_IR open on a portrait device, where sync
            // is left alone.
            if (streamType == ImiStreamType.COLOR && bSupportUVC == true) {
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

            if (m_CurDeviceWrapper != null && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200) {
                // This mirrors the colour branch. Closing any depth-side stream while colour is
                // still open on an A200 turns sync off first, except DEPTH_IR on a portrait
                // device.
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
            // On failure the stream stays marked open and keeps its handle, so close() can be
            // retried.
            if (ImiErrorCode.IMI_OK.toNative() == ret) {
                ImiLog.d(streamNames.get(streamType) + " stream Stoped use " + (System.currentTimeMillis() - tmpDeviceTime));
                streamHandle = -1;
                b_StreamOpened = false;
                b_GetFirstFrame = false;
            } else {
                ImiLog.e(streamNames.get(streamType) + " stream stop failed ret = " + ret);
            }

            return ret;
        }
        public ImiFrame readNextFrame(int timeout) {
            ImiFrame mframe = null;
            if (streamType == ImiStreamType.COLOR && bSupportUVC == true) {
                OutArg<ImiCameraFrame> out = new OutArg<ImiCameraFrame>();
                // Picture mode is filled in only on this UVC path. Skeleton data is always null
                // here.
                if (0 == NativeMethods.nativeReadNextFrame(m_cameraHandle, timeout, out)) {
                    ImiCameraFrame tmp = out.mData;
                    if (tmp != null) {
                        mframe = new ImiFrame(ImiStreamType.COLOR.toNative(), frameMode.getFormat().toNative(),
                                tmp.getFrameNum(), tmp.getFps(),
                                tmp.getWidth(), tmp.getHeight(),
                                tmp.getSize(), tmp.getTimeStamp(), tmp.getData(), null,
                                tmp.getRotationAngle(), tmp.getBitPerPixel(),
                                tmp.getPictureMode());

                        // The first-frame log appears once per open, because close() clears this
                        // flag again.
                        if(!b_GetFirstFrame) {
                            b_GetFirstFrame = true;
                            ImiLog.i("get first " + streamNames.get(streamType) + "(uvc) frame");
                        }
                    }
                }
                return mframe;
            }

            OutArg<ImiImageFrame> frame = new OutArg<ImiImageFrame>();

            // A non-zero status or a null frame both yield null, so callers cannot tell a timeout
            // from an empty read.
            if (0 == NativeMethods.imiReadNextFrame(streamHandle, frame, timeout)){
                ImiImageFrame tmp = frame.mData;
                if (tmp != null) {

                    // The stream type reported comes from the frame's own native type through FSM,
                    // not from streamType. FSM must hold an entry for every frame type the native
                    // side can return.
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

        public void setMirror(boolean bMirror) {
            b_StreamMirror = bMirror;
        }

        public boolean isMirror() {
            return b_StreamMirror;
        }

        private ImiStream(ImiStreamType type) {
            streamType = type;
        }
    }
    private ImiDevice(ImiUsbPermissionHelper.ImiDeviceWrapper deviceWrapper) {

        m_Status = new ImiStatus();
        // SFM and FSM are exact inverses. A new type must be added to both, and to streamNames and
        // m_Streams, because close() and readNextFrame() look them up without null checks.
        SFM = new HashMap<>();
        FSM = new HashMap<>();
        streamNames = new HashMap<>();
        m_Streams = new HashMap<>();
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

        // Every stream type gets its ImiStream up front, so m_Streams.get() never returns null
        // until destroyImp().
        m_Streams.put(ImiStreamType.COLOR, new ImiStream(ImiStreamType.COLOR));
        m_Streams.put(ImiStreamType.DEPTH, new ImiStream(ImiStreamType.DEPTH));
        m_Streams.put(ImiStreamType.IR, new ImiStream(ImiStreamType.IR));
        m_Streams.put(ImiStreamType.DEPTH_SKELETON, new ImiStream(ImiStreamType.DEPTH_SKELETON));
        m_Streams.put(ImiStreamType.USER_INDEX_SKELETON, new ImiStream(ImiStreamType.USER_INDEX_SKELETON));
        m_Streams.put(ImiStreamType.SKELETON, new ImiStream(ImiStreamType.SKELETON));
        m_Streams.put(ImiStreamType.DEPTH_IR, new ImiStream(ImiStreamType.DEPTH_IR));
        m_Streams.put(ImiStreamType.FLOOD_IR, new ImiStream(ImiStreamType.FLOOD_IR));
        // This is null for the getInstance() singleton. It is set only for devices built by
        // getDeviceList().
        m_Dw = deviceWrapper;
    }
    private void updateSystemIniFile() {
        String s = getApplicationByReflection().getFilesDir().getAbsolutePath()+"/sysModel.ini";
        IniFile file = new IniFile(new File(s));
        //Write model
        String model = (String) file.get("System", "Model");
        // The model is rewritten only when it differs from Build.MODEL.
        if(model == null || !model.equals(Build.MODEL)) {
            file.set("System", "Model", Build.MODEL);
        }
        String bindSmallCpu = (String) file.get("Cpu", "bindSmallCpu");
        // Any value other than exactly "true" or "false", including a missing one, is reset to
        // "false". The file is saved on every call.
        if (bindSmallCpu == null || (!bindSmallCpu.equals("true") && !bindSmallCpu.equals("false"))) {
            file.set("Cpu", "bindSmallCpu", "false");
        }
        file.save();
    }

    public interface DeviceStateListener {
        void onDeviceStateChanged(String deviceUri, ImiDeviceState deviceState);
    }

    public boolean addDeviceStateListener(DeviceStateListener listener) {
        if (m_UsbHelper != null && m_UsbHelper.addDeviceListener(listener)) {
            // The listener is kept only if the helper accepted it, so that setContext() can
            // register it again on a new helper. With no helper this returns false.
            m_deviceStateListener = listener;
            return true;
        } else {
            return false;
        }
    }

    public boolean removeDeviceStateListener(DeviceStateListener listener) {
        if (m_UsbHelper != null && m_UsbHelper.removeDeviceListener(listener)) {
            m_deviceStateListener = null;
            return true;
        } else {
            return false;
        }
    }

    /**
     * This returns null if any reflective step throws.
     */
    private static Application getApplicationByReflection() {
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
        if (!ImiNect.isInitialized()) {
            ImiLog.e("ImiNect not Initialized !!!");
            return null;
        }
        // b_Instance marks this object as the singleton, so destroy() tears down only this one and
        // never devices from getDeviceList().
        if (m_Device == null) {
            m_driverInfo = ImiNect.get_DriverInfo();
            m_Device = new ImiDevice((ImiUsbPermissionHelper.ImiDeviceWrapper)null);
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
        if (!ImiNect.isInitialized()) {
            ImiLog.e("ImiNect not Initialized !!!");
            return null;
        }
        Context context = getApplicationByReflection().getApplicationContext();
        m_driverInfo = ImiNect.get_DriverInfo();
        ImiUsbPermissionHelper UsbHelper = new ImiUsbPermissionHelper(context);
        HashMap<String, UsbDevice> devList = UsbHelper.getDeviceList(ImiDeviceFlags.IMI_DEVICE);
        HashMap<String, UsbDevice> camList = UsbHelper.getDeviceList(ImiDeviceFlags.IMI_CAMERA);
        // Both failure cases return null rather than an empty list.
        if (devList.size() <= 0) {
            ImiLog.e("no device found");
            return null;
        }
        // The two lists must have the same size, but pairing below is by serial number. A device
        // whose serial has no camera match is left out of the result.
        if (devList.size() != camList.size()) {
            ImiLog.e("mismatched number of devices");
            return null;
        }
        List<ImiDevice> deviceList = new ArrayList<ImiDevice>();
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
                    // Matched entries are removed so each camera pairs with at most one device.
                    itCam.remove();
                    itDev.remove();
                    break;
                }
            }
        }
        // The helper is only used for enumeration. The returned devices do not hold it.
        UsbHelper.destroy();
        return deviceList;
    }

    /**
     * Destroy each device in the device list
     * @param deviceList list of devices to be destroyed
     */
    public static void destroyDeviceList(List<ImiDevice> deviceList) {
        // A null or empty list is ignored. Otherwise the caller's list is emptied after every
        // device is torn down.
        if (deviceList != null && deviceList.size() > 0) {
            for (ImiDevice device: deviceList) {
                device.destroyImp();
            }
            deviceList.clear();
        }
    }
    /**
     * Start upgrading
     * @param upgradeRomPath ROM path of upgrade file
     * @return an {@link ImiErrorCode} value
     */
    public int startUpgradeOffLine(ImiUpgradeRomPath upgradeRomPath) {
        // The initialization check runs first, so IMI_NOT_INITIALIZED takes precedence over
        // IMI_NOT_OPEN.
        if (false == ImiNect.isInitialized()) {
            return ImiErrorCode.IMI_NOT_INITIALIZED.toNative();
        }
        if (!b_DeviceOpened) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        return NativeMethods.imiDeviceStartUpgradeOffLine(m_deviceHandle, upgradeRomPath.getFwRomPath(), upgradeRomPath.getUvcColorRomPath(), upgradeRomPath.getBridgeFwRomPath());
    }

    /**
     * After this runs, the maps, queues and pool are null, and the object cannot be used again.
     */
    private void destroyImp() {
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
        // The timer exists only while group framing is on, so it is cancelled only under that
        // flag.
        if (bGroupFrame) {
            bGroupFrame = false;
            m_timer.cancel();
            m_timer = null;
        }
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

        if (m_multiFrameThreadPool != null && !m_multiFrameThreadPool.isShutdown()) {
            // shutdown() stops new submissions but lets already queued tasks run to completion.
            m_multiFrameThreadPool.shutdown();
        }
        m_multiFrameThreadPool = null;
    }
    /**
     * Destroy device resources
     */
    public static void destroy() {
        // This affects only the getInstance() singleton. Devices from getDeviceList() are released
        // with destroyDeviceList().
        if (m_Device != null && m_Device.b_Instance) {
            m_Device.destroyImp();
            m_Device.b_Instance = false;
            m_Device = null;
        }
    }
    private void setContext(Context context) {
        m_context = context;
        // The config is pushed for the new context before the USB helper is replaced.
        pushConfig(m_context);
        if (m_UsbHelper != null) {
            // While an open is in progress the old helper is destroyed without being closed first.
            if (!b_DeviceOpenning) {
                m_UsbHelper.close();
            }
            m_UsbHelper.destroy();
            m_UsbHelper = null;
        }
        m_UsbHelper = new ImiUsbPermissionHelper(m_context);
        // A previously added state listener carries over to the replacement helper.
        if (m_deviceStateListener != null) {
            m_UsbHelper.addDeviceListener(m_deviceStateListener);
        }
    }
}
