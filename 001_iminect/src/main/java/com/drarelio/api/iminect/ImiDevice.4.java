package com.drarelio.api.iminect;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.text.TextUtils;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class ImiDevice
{
    private ImiUsbPermissionHelper m_UsbHelper = null;
    private ImiUsbPermissionHelper.ImiDeviceWrapper m_Dw = null;
    private OpenDeviceListener m_openlistener = null;
    private ImiDeviceAttribute m_DeviceAttribute = null;
    private boolean bSupportUVC = false;
    private boolean bSupportColorStream = true;
    private boolean b_DeviceOpened = false;
    private boolean b_CameraOpened = false;
    private boolean b_DeviceOpenning = false;
    private volatile boolean b_DeviceClosing = false;
    private boolean b_DevicePermissionGranted = false;
    private boolean b_CameraPermissionGranted = false;
    private ImiStatus m_Status = null;
    private static ImiDriverInfo m_driverInfo = null;
    private ImiUsbPermissionHelper.ImiDeviceWrapper m_CurDeviceWrapper = null;
    private CountDownLatch m_openDeviceLatch = null;
    private HashMap<ImiStreamType, ImiStream> m_Streams = null;
    private long tmpDeviceTime = 0L;
    private long tmpCameraTime = 0L;

    /**
     * Each value is a single bit so streams can be OR'ed into the streamFlags mask, e.g.
     * COLOR|DEPTH = 1|2 = 3.
     */
    public enum ImiStreamType {
        COLOR(1 << 0), //1
        DEPTH(1 << 1), //2
        IR(1 << 2), //4
        DEPTH_SKELETON(1 << 3), //8
        USER_INDEX_SKELETON(1 << 4), //16
        SKELETON(1 << 5), //32
        DEPTH_IR(1 << 6), //64
        FLOOD_IR(1 << 7); //128

        public int toNative() {
            return mValue;
        }

        /**
         * Matches a single stream only; a combined mask such as 3 has no constant and throws
         * NoSuchElementException.
         */
        public static ImiStreamType fromNative(int value) {
            for (ImiStreamType x : ImiStreamType.values()) {
                if (x.mValue == value) {
                    return x;
                }
            }
            throw new NoSuchElementException();
        }

        private final int mValue;

        ImiStreamType(int value) {
            this.mValue = value;
        }
    }

    /**
     * One UVC open can queue up to three tasks here: the latch waiter, the device opener and the
     * camera opener.
     */
    private ExecutorService m_multiFrameThreadPool = Executors.newFixedThreadPool(4);


    public interface OpenDeviceListener {
        public void onOpenDeviceSuccess();
        public void onOpenDeviceFailed(String result);
    }

    /**
     * The result always goes through the listener, except when the listener itself is null; then
     * only the status is set. On the USB path the result arrives later, from permission callbacks
     * and pool tasks.
     */
    public void open(Context context, int streamFlags, OpenDeviceListener listener) {
        if (listener == null) {
            m_Status.setStatus(3, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            ImiLog.d("OpenDeviceListener listener is null");
            return;
        }
        if (context == null) {
            m_Status.setStatus(1, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_INVALID_PARAM.toNative() + "] context can not be null");
            return;
        }
        // Negative masks and masks above MAX_STREAM_FLAGS fall through to the invalid-parameter
        // failure at the end.
        if (streamFlags >= 0 && streamFlags <= MAX_STREAM_FLAGS) {
            synchronized (this) {
                // All checks and the flag updates run under the lock, so two concurrent calls
                // cannot both start the permission flow.
                if (b_DeviceClosing) {
                    ImiLog.w("Device is closing !");
                    listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_FAILURE.toNative() + "] device is closing");
                    return;
                }
                if (b_DeviceOpenning) {
                    m_Status.setStatus(4, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                    ImiLog.w("Device is openning !");
                    listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_FAILURE.toNative() + "] device is opening");
                    return;
                }
                // A repeated call after a full open reports success rather than failure. With UVC
                // the camera must be open too, otherwise the open is attempted again.
                if (b_DeviceOpened && (!bSupportUVC || b_CameraOpened)) {
                    m_Status.setStatus(11, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                    listener.onOpenDeviceSuccess();
                    ImiLog.w("Device is already opened");
                    return;
                }
                setContext(context);
                // file and network drivers are opened directly, without USB permissions
                if (open(streamFlags, listener)) {
                    // True is returned for failures as well; the listener has then already been
                    // told, so the USB path must not run.
                    return;
                }
                // The wrapper is looked up once and reused by later calls.
                if (m_Dw == null) {
                    m_Dw = m_UsbHelper.checkDevice();
                }
                ImiUsbPermissionHelper.ImiDeviceWrapper dw = m_Dw;
                if (dw == null) {
                    m_Status.setStatus(5, ImiErrorCode.IMI_NOT_FOUND.toNative());
                    ImiLog.d("@@@@@", "m_UsbHelper.checkDevice() return null");
                    listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_FOUND.toNative() + "] no device found");
                    return;
                }
                if (dw.getUvcDev() != null) {
                    Log.d("JAVAAPI", "support UVC");
                    bSupportUVC = true;
                }
                // The Color and Color+IR limits apply only when no separate UVC camera was found.
                if (!bSupportUVC) {
                    if (dw.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A100S_PLUS) {
                        bSupportColorStream = false;
                        if (isFlagOn(streamFlags, ImiStreamType.COLOR)) {
                            m_Status.setStatus(7, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                            listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative()
                                    + "] this Device is not support Color Stream");
                            ImiLog.w("this Device is not support Color Stream");
                            return;
                        }
                    }
                    if (dw.getDeviceType() != ImiUsbPermissionHelper.ImiDeviceType.IMI_A200
                            && isFlagOn(streamFlags, ImiStreamType.COLOR) && isFlagOn(streamFlags, ImiStreamType.IR)) {
                        m_Status.setStatus(8, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative()
                                + "] this Device is not support Color and IR together");
                        ImiLog.w("this Device is not support Color and IR together");
                        return;
                    }
                }
                // The A200 Depth+IR and Depth+Flood_IR limits apply with or without UVC.
                if (dw.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200
                        && isFlagOn(streamFlags, ImiStreamType.DEPTH) && isFlagOn(streamFlags, ImiStreamType.IR)) {
                    m_Status.setStatus(9, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                    listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative()
                            + "] this Device is not support Depth and IR together");
                    ImiLog.w("this Device is not support Depth and IR together");
                    return;
                }
                if (dw.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200
                        && isFlagOn(streamFlags, ImiStreamType.DEPTH) && isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
                    m_Status.setStatus(9, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                    listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative()
                            + "] this Device is not support Depth and Flood_IR together");
                    ImiLog.w("this Device is not support Depth and Flood_IR together");
                    return;
                }
                if (isStreamFlagsInvalid(streamFlags)) {
                    m_Status.setStatus(10, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                    listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative()
                            + "] this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
                    ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
                    return;
                }
                // Set before leaving the lock so other callers are turned away while permissions
                // are pending. The grant flags are reset so this attempt's callbacks are not
                // ignored as duplicates.
                b_DeviceOpenning = true;
                b_DevicePermissionGranted = false;
                b_CameraPermissionGranted = false;
            }
            // Runs outside the lock; the outcome is reported later through the listener.
            open(m_Dw, streamFlags, listener);
            return;
        }
        ImiLog.w("params streamFlags is invalide");
        m_Status.setStatus(2, ImiErrorCode.IMI_INVALID_PARAM.toNative());
        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_INVALID_PARAM.toNative() + "] streamFlags is invalid");
    }

    public boolean isOpenning() {
        return b_DeviceOpenning;
    }

    private ImiDeviceAttribute[] getImiDeviceList() {
        return NativeMethods.imiGetDeviceList();
    }

    /**
     * Copies top-level asset files into the app files directory, skipping names containing ".sh".
     * Files that already exist are never overwritten, so a changed asset is not recopied. An
     * unreadable asset list copies nothing.
     */
    private void pushConfig(Context context) {
        String[] files;
        try {
            files = context.getResources().getAssets().list("");
        } catch (IOException e1) {
            return;
        }
        String apkFileName = context.getFilesDir().getAbsolutePath()+"/";
        for(int i = 0; i < files.length; i++) {
            try {
                String fn = files[i];

                if(fn.contains(".sh")) {
                    continue;
                }
                File outFile = new File(apkFileName+fn);
                if(outFile.exists()) {
                    continue;
                }

                // Asset entries that cannot be opened as files, such as directories, throw
                // FileNotFoundException and are skipped silently.
                InputStream in = context.getAssets().open(fn);
                OutputStream out = new FileOutputStream(apkFileName+fn);
                byte[] buf = new byte[1024];
                int len;
                while ((len = in.read(buf)) > 0) {
                    out.write(buf, 0, len);

                }
                in.close();

                out.close();
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    // Returns true when the device was handled by a file or network driver.
    private boolean open(int streamFlags, OpenDeviceListener listener) {
        // The driver info is static, so the driver type is shared by all instances.
        if (m_driverInfo != null) {
            switch (m_driverInfo.getDriverType()) {
                case IMI_DRIVER_FILE:
                case IMI_DRIVER_NET:
                    // File and network sources reject IR and Depth_IR as well as the same invalid
                    // combinations as USB devices.
                    if (isFlagOn(streamFlags, ImiStreamType.IR)
                            || isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)
                            || isStreamFlagsInvalid(streamFlags)) {
                        m_Status.setStatus(6, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
                        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_SUPPORTED.toNative() + "] not support streams");
                        return true;
                    }

                    // Only the first listed device is used, and only if it has a non-empty URI.
                    ImiDeviceAttribute[] imiDeviceAttributes = getImiDeviceList();
                    if (imiDeviceAttributes == null
                            || imiDeviceAttributes.length == 0 ) {
                        m_Status.setStatus(5, ImiErrorCode.IMI_NOT_FOUND.toNative());
                        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_FOUND.toNative() + "] no device found");
                        return true;
                    }
                    if (TextUtils.isEmpty(imiDeviceAttributes[0].getUri())) {
                        m_Status.setStatus(5, ImiErrorCode.IMI_NOT_FOUND.toNative());
                        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_FOUND.toNative() + "] no device found");
                        return true;
                    }
                    try{
                        // Reset below whether the open succeeds, fails or throws.
                        b_DeviceOpenning = true;
                        int ret = openDevice(imiDeviceAttributes[0].getUri());
                        if (ret == ImiErrorCode.IMI_OK.toNative()) {
                            m_DeviceAttribute = imiDeviceAttributes[0];
                            b_DeviceOpened = true;
                            // Frame modes are queried for each of these streams before starting.
                            // If the map lacks an entry, the call throws and the catch reports a
                            // failure. FLOOD_IR is not queried here.
                            m_Streams.get(ImiStreamType.IR).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.DEPTH).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.DEPTH_SKELETON).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.SKELETON).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.DEPTH_IR).getSupportFrameMode();
                            m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
                            ret = startStream(streamFlags);
                        }else {
                            // Keeps the native error code. Status 0 is set only after both open
                            // and startStream succeed.
                            m_Status.setStatus(16, ret);
                        }
                        if (ret == ImiErrorCode.IMI_OK.toNative()) {
                            m_Status.setStatus(0, 0);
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

    /**
     * Requests USB permission, then opens on pool threads. With UVC, device permission is asked
     * first and camera permission only after it is granted.
     */
    private void open(ImiUsbPermissionHelper.ImiDeviceWrapper dw, int streamFlags, OpenDeviceListener listener) {
        m_openlistener = listener;
        m_CurDeviceWrapper = dw;
        if (bSupportUVC) {
            if (dw.getImiDev() != null) {
                // one count for the device, one for the UVC camera
                m_openDeviceLatch = new CountDownLatch(2);
                tmpDeviceTime = System.currentTimeMillis();
                m_UsbHelper.requestDevice(ImiDeviceFlags.IMI_DEVICE, dw.getImiDev(), new ImiPermissionCallbacks() {
                    @Override
                    public void onDevicePermissionGranted(int fd, UsbDevice device) {
                        // Repeated grant callbacks are ignored so that only one OpenDeviceThread
                        // starts per attempt.
                        if (b_DevicePermissionGranted) {
                            m_Status.setStatus(12, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                            ImiLog.w("Device is already PermissionGranted");
                            return;
                        }
                        b_DevicePermissionGranted = true;
                        ImiLog.d("Device PermissionGranted use " + (System.currentTimeMillis() - tmpDeviceTime));
                        tmpDeviceTime = System.currentTimeMillis();
                        // Camera timing starts at the device grant, so it measures only the camera
                        // request.
                        tmpCameraTime = tmpDeviceTime;
                        ImiLog.d("request IMI_CAMERA "+dw.getUvcDev().getDeviceName());
                        m_UsbHelper.requestDevice(ImiDeviceFlags.IMI_CAMERA, dw.getUvcDev(), new ImiPermissionCallbacks() {
                            @Override
                            public void onDevicePermissionGranted(int fd, UsbDevice device) {
                                if (b_CameraPermissionGranted) {
                                    m_Status.setStatus(13, ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
                                    ImiLog.w("Camera is already PermissionGranted");
                                }
                                b_CameraPermissionGranted = true;
                                ImiLog.d("Camera PermissionGranted use " + (System.currentTimeMillis() - tmpCameraTime));
                                tmpCameraTime = System.currentTimeMillis();
                                m_multiFrameThreadPool.execute(new OpenCameraThread(fd, device, streamFlags));
                            }

                            @Override
                            public void onDevicePermissionDenied() {
                                m_Status.setStatus(15, ImiErrorCode.IMI_NOT_PERMITTED.toNative());
                                ImiLog.w("Camera Permission denied");
                                listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_PERMITTED.toNative() + "] Camera Permission denied");
                                // Releases only the camera's count; the device count is handled on
                                // the device side.
                                m_openDeviceLatch.countDown();
                            }
                        });

                        m_multiFrameThreadPool.execute(new OpenDeviceThread(fd, device, streamFlags));

                    }

                    @Override
                    public void onDevicePermissionDenied() {
                        m_Status.setStatus(14, ImiErrorCode.IMI_NOT_PERMITTED.toNative());
                        ImiLog.w("Device Permission denied");
                        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_PERMITTED.toNative() + "] Device Permission denied");
                        // When the device is denied, the camera is never requested, so both counts
                        // are released here. This lets the waiting task finish.
                        m_openDeviceLatch.countDown();
                        m_openDeviceLatch.countDown();
                    }
                });

                m_multiFrameThreadPool.execute(new AwaitThread(m_openDeviceLatch, streamFlags));
            }
        } else {
            if (dw.getImiDev() != null) {
                tmpDeviceTime = System.currentTimeMillis();
                m_UsbHelper.requestDevice(ImiDeviceFlags.IMI_DEVICE, dw.getImiDev(), new ImiPermissionCallbacks() {
                    @Override
                    public void onDevicePermissionGranted(int fd, UsbDevice device) {
                        // Repeated grants are ignored so that only one OpenDeviceThread starts per
                        // attempt.
                        if (b_DevicePermissionGranted) {
                            ImiLog.w("Device is already PermissionGranted");
                            return;
                        }
                        b_DevicePermissionGranted = true;
                        ImiLog.d("Device PermissionGranted use "+ (System.currentTimeMillis() - tmpDeviceTime));
                        tmpDeviceTime = System.currentTimeMillis();
                        m_multiFrameThreadPool.execute(new OpenDeviceThread(fd, device, streamFlags));
                    }

                    @Override
                    public void onDevicePermissionDenied() {
                        listener.onOpenDeviceFailed("[" + ImiErrorCode.IMI_NOT_PERMITTED.toNative() + "] Device Permission denied");
                        // There is no latch on this path, so the opening flag is cleared here to
                        // allow a later open() to retry.
                        b_DeviceOpenning = false;
                    }
                });
            }
        }
    }

}
