/*
 * Runs a timed self-test of an ImiNect device and reports the results to a callback supplied by
 * the caller. startSelfTest resets the native library, initializes it and opens device 0. Device
 * callbacks, stream timers and stop requests all become messages, handled one at a time on a
 * private HandlerThread. After a successful open, the color stream and either the combined
 * depth-IR stream or the depth stream are started. Each is read by a CalculateFps thread for the
 * requested number of seconds. When every expected stream has reported TIME_UP, or the device
 * disconnects, the callback receives the filled ImiDeviceTestData; stopSelfTest ends a run with
 * onSelfTestAbort instead.
 */
package com.drarelio.api.iminect;

import android.annotation.SuppressLint;
import android.app.Application;
import android.content.Context;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbManager;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Objects;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class ImiDeviceSelfTest implements ImiDevice.OpenDeviceListener,ImiDevice.DeviceStateListener {
    private final String SelfTestTAG = "selfTest";

    /**
     * The vendor and product IDs below are matched by getDeviceType against the USB device list
     * captured at start.
     */
    private static final int IMI_DEVICE_VID_0x2DBB = 0x2DBB;
    private static final int IMI_DEVICE_PID_0x0004 = 0x0004;
    private static final int IMI_DEVICE_PID_0x0300 = 0x0300;
    private static final int IMI_DEVICE_PID_0x0303 = 0x0303;

    /**
     * Bit set in getDeviceType's result when the device is to be tested with the depth stream
     * alone instead of the combined depth-IR stream.
     */
    private static final int  IMI_DEVICE_TYPE_DEPTH = 1;

    private static ImiDeviceSelfTest mInstance = null;

    /**
     * Creates the instance on first call, with no locking; creating it also starts the handler
     * thread.
     */
    public static ImiDeviceSelfTest getInstance() {
        if (mInstance == null) {
            mInstance = new ImiDeviceSelfTest();
        }
        return mInstance;
    }

    /**
     * Tears down the current instance through exit, which may block while a start is in progress.
     * It then forgets the instance, so the next getInstance builds a fresh handler thread.
     */
    public static void destroy() {
        if (mInstance != null) {
            mInstance.exit();
        }
        mInstance = null;
    }

    /**
     * Result record passed to onSelfTestComplete. A field left at its default (-1, false or 0)
     * belongs to a step the run never reached; for example, when the open fails, no stream field
     * changes.
     */
    public static class ImiDeviceTestData {
        /**
         * Set by onDeviceStateChanged on the first disconnect; once it is true, later open
         * callbacks are ignored.
         */
        public  boolean bDisconnectedDuringTest = false;

        public boolean bOpenSucceed = false;                  //ok
        public long openDeviceCostTime = -1;                  //ok, 单位,ms
        /**
         * Holds 0 after a successful open. On failure it holds the nonzero ImiNect.initialize
         * result, or the negated digits of the open error message (see getErrorCode).
         */
        public int openDeviceErrorCode = -1;                  //ok  errCodes

        public boolean bStartColorStreamSucceed = false;      //ok
        public long startColorStreamCostTime = -1;            //ok   单位,ms
        public int startColorStreamErrorCode = -1;            //ok  errCodes

        public boolean bStartIrStreamSucceed = false;         //ok
        public long startIrStreamCostTime = -1;               //ok   单位,ms
        public int startIrStreamErrorCode = -1;               //ok  errCodes

        public boolean bStartDepthStreamSucceed = false;      //ok
        public long startDepthStreamCostTime = -1;            //ok   单位,ms
        public int startDepthStreamErrorCode = -1;            //ok  errCodes

        /**
         * Measured from the matching stream's start call to the first frame its CalculateFps
         * reader gets; with the combined depth-IR stream, depth and IR receive the same value.
         */
        public long firstColorFrameTime = -1;                 //ok，单位,ms
        public long firstDepthFrameTime = -1;                 //ok，单位,ms
        public long firstIrFrameTime = -1;                    //ok，单位,ms

        /**
         * Average frames per second over the test window, rounded; it stays 0 if the stream failed
         * to start or never delivered a frame.
         */
        public long colorFps;                                 //ok，帧
        public long depthFps;                                 //ok，帧
        public long irFps;                                    //ok，帧

        /**
         * Snapshot of the attached USB devices taken in startSelfTest, read only by getDeviceType
         * to choose the depth stream.
         */
        public HashMap<String, UsbDevice> deviceList = null;

        public ImiDeviceTestData()
        {
            colorFps = 0;
            depthFps = 0;
            irFps = 0;
        }
    }

    //para
    private ImiDeviceTestData mTestData = null;
    /**
     * bStarting spans from startSelfTest until the streams are started or the run ends; bStarted
     * then lasts until completion, stop or disconnect; bClosing covers a pending stop.
     * startSelfTest refuses while any of the three is set.
     */
    private boolean bStarted = false;
    /**
     * Volatile because stopSelfTest and exit poll it from caller threads while the handler thread
     * clears it.
     */
    private volatile boolean bStarting = false;
    private boolean bClosing = false;
    private HandlerThread handlerThread = null;
    private ImiDeviceSelfTestCallback mCallback = null;
    private CalculateFps calculateFpsColor = null;
    private CalculateFps calculateFpsDepthIr = null;

    /**
     * Bitwise OR of the native codes of the streams this run started. testStreamFlagComplete
     * collects the same codes as each TIME_UP is handled, and the run completes when the two are
     * equal.
     */
    private int needTestStreamFlag = 0;
    private int testStreamFlagComplete = 0;

    //msg info
    private static final int TEST_START = 0x0;
    private static final int  TEST_ABORT = 0x1;
    private static final int  TEST_COMPLETE = 0x2;
    private static final int  OPEN_DEVICE_SUCCEED = 0x3;
    private static final int  OPEN_DEVICE_FAILED = 0x4;
    private static final int  START_STREAM_TEST = 0x5;
    private static final int  STOP_TEST = 0x6;
    private static final int  DISCONNECT = 0x7;
    private static final int TIME_UP = 0x8;

    private MainMsgHandler mainHandler = null;
    /**
     * Wall-clock start times in ms; they are subtracted later to give the open cost and the
     * first-frame latencies.
     */
    private long mOpenDeviceStartTime = 0;
    private long startColorStreamTime = 0;
    private long startDepthStreamTime = 0;
    private long startIrStreamTime = 0;

    /**
     * Test window length in seconds as passed to startSelfTest; it is multiplied by 1000 for the
     * timers.
     */
    private long mUpTime =0;

    // ImiDevice callback
    @Override
    public void onOpenDeviceSuccess() {
        // Only a message is posted, so the work runs on the handler thread in order with the other
        // events. After a disconnect nothing is posted, so a late open result cannot restart the
        // test.
        if (!mTestData.bDisconnectedDuringTest){
            mainHandler.sendEmptyMessage(OPEN_DEVICE_SUCCEED);
        }
    }

    /**
     * The error text travels in the message, and openDeviceFailed turns it into a negative code.
     */
    @Override
    public void onOpenDeviceFailed(String errorMsg) {
        if (!mTestData.bDisconnectedDuringTest){
            mainHandler.sendMessage(mainHandler.obtainMessage(OPEN_DEVICE_FAILED,errorMsg));
        }
    }

    /**
     * Only the first disconnect counts. The flag is set here on the caller's thread, before the
     * message is posted, so the open callbacks above stop posting at once.
     */
    @Override
    public void onDeviceStateChanged(String s, ImiDeviceState imiDeviceState) {
        if (imiDeviceState == ImiDeviceState.IMI_DEVICE_STATE_DISCONNECT){
            if (!mTestData.bDisconnectedDuringTest){
                mTestData.bDisconnectedDuringTest = true;
                mainHandler.sendEmptyMessage(DISCONNECT);
            }
        }
    }


    /**
     * Starts a dedicated looper thread at maximum priority; every MainMsgHandler message,
     * including each callback invocation, runs on it.
     */
    private ImiDeviceSelfTest() {
        handlerThread = new HandlerThread("handlerThread");
        handlerThread.setPriority(Thread.MAX_PRIORITY);
        handlerThread.start();
        mainHandler = new MainMsgHandler(handlerThread.getLooper(), new WeakReference<ImiDeviceSelfTest>(this));
    }

    /** 启动自检，根据不同的参数进行有目的ImiDeviceSelfTest
     *  time 自检时常
     *  callback 自检完后回调
     */
    public int startSelfTest(long time,ImiDeviceSelfTestCallback callback) {
        // time is in seconds because startTest multiplies it by 1000, so the shortest accepted
        // window is 3 s; for example, 5 gives 5000 ms per stream.
        if (time<3){
            ImiLog.d(SelfTestTAG,"time can not be less than 3");
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }
        if (callback == null) {
            ImiLog.d(SelfTestTAG,"callback can not be null");
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }
        if(bClosing) {
            ImiLog.d(SelfTestTAG,"self test is closing!");
            return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
        }
        if (bStarting) {
            ImiLog.d(SelfTestTAG,"self test is starting!");
            return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
        }
        if (bStarted) {
            ImiLog.d(SelfTestTAG,"self test is started!");
            return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
        }


        // Set before anything asynchronous begins, so a second startSelfTest or a stopSelfTest
        // sees the run as in progress.
        bStarting = true;
        //main start
        mCallback = callback;
        mUpTime = time;
        mTestData = new ImiDeviceTestData();
        // UsbManager is reached through the process Application found by reflection, and the
        // device list is captured before the device is opened.
        Application application = getApplicationByReflection();
        UsbManager manager = (UsbManager)application.getSystemService(Context.USB_SERVICE);
        mTestData.deviceList = manager.getDeviceList();

        // A previous session of the library is closed and destroyed first, so the initialize call
        // below starts fresh.
        if (ImiNect.isInitialized()) {
            ImiDevice imiDevice = ImiDevice.getInstance();
            assert imiDevice != null;
            imiDevice.close();
            ImiDevice.destroy();
            ImiNect.destroy();
        }


        // Queued before initialize, so onSelfTestStart is delivered before any completion that the
        // failure branch below posts.
        mainHandler.sendEmptyMessage(TEST_START);

        int ret = ImiNect.initialize();
        if (ret == 0) {
            ImiDevice imiDevice = ImiDevice.getInstance();
            assert imiDevice != null;
            mOpenDeviceStartTime = System.currentTimeMillis();
            // The timer starts just before open. open reports back through onOpenDeviceSuccess or
            // onOpenDeviceFailed, and the state listener is added right after it.
            imiDevice.open(getApplicationByReflection(), 0, this);
            imiDevice.addDeviceStateListener(this);

        } else {
            // Ends like a failed open, so the run is not left starting.
            bStarting = false;
            // The raw initialize result is stored here, unlike the negated message digits used
            // when open fails.
            mTestData.openDeviceErrorCode = ret;
            mainHandler.sendEmptyMessage(TEST_COMPLETE);
        }
        // Returns the initialize result. The outcome arrives later through the callback.
        return ret;

    }

    /**
     * Blocks the calling thread, polling every 200 ms, until startup has finished. It then posts
     * STOP_TEST, and the callback later receives onSelfTestAbort. Called from a callback, on the
     * handler thread, it returns at once and tries again there every 200 ms instead.
     */
    public void stopSelfTest() {
        // A stop already pending ends this call; nothing more is queued.
        if(bClosing) {
            ImiLog.d(SelfTestTAG,"self test is closing!");
            return ;
        }

        // The handler thread is the one that clears bStarting, so blocking it in the loop below
        // would never end; it re-checks from the queue instead.
        if (bStarting && Looper.myLooper() == mainHandler.getLooper()) {
            mainHandler.postDelayed(this::stopSelfTest, 200);
            return;
        }


        if (bStarting) {
            ImiLog.d(SelfTestTAG,"self test is starting wait for a while!");
        }

        while (bStarting) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        // Set before posting, so startSelfTest and a second stopSelfTest are refused until
        // stopTest finishes. bStarted is not checked, so a call with no run in progress still
        // posts STOP_TEST and reaches onSelfTestAbort of the callback stored by the last start, if
        // any.
        bClosing = true;
        mainHandler.sendEmptyMessage(STOP_TEST);

    }

    /**
     * Handles STOP_TEST. Each reader's onStop joins its thread before the device is closed, so no
     * readNextFrame is still running on a closed device. The flags are reset so the next start
     * begins empty.
     */
    private void stopTest() {

        // Dropping every pending TIME_UP keeps a stream timer from reaching upToTime after the
        // streams are gone.
        if (mainHandler != null && mainHandler.hasMessages(TIME_UP)) {
            mainHandler.removeMessages(TIME_UP);
        }

        if(null != calculateFpsColor) {
            calculateFpsColor.onStop();
            calculateFpsColor = null;
        }

        if(null != calculateFpsDepthIr) {
            calculateFpsDepthIr.onStop();
            calculateFpsDepthIr = null;
        }

        needTestStreamFlag =0;
        testStreamFlagComplete = 0;


        if (ImiNect.isInitialized()) {
            ImiDevice imiDevice = ImiDevice.getInstance();
            imiDevice.close();
            ImiDevice.destroy();
            ImiNect.destroy();
        }

        // Clearing bClosing lets startSelfTest run again; TEST_ABORT then reports the stop.
        bStarted = false;
        bClosing = false;
        mainHandler.sendEmptyMessage(TEST_ABORT);
    }

    /**
     * Called from destroy on the caller's thread. It waits for startup to finish, quits the
     * handler thread (which drops its queued messages), stops the readers, clears the data and
     * callback, and closes the device.
     */
    private void exit(){
        if (bStarting) {
            ImiLog.d(SelfTestTAG,"self test is starting wait for a while!");
        }

        while (bStarting) {
            try {
                Thread.sleep(200);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
        }

        bStarted = false;

        if (mainHandler != null && mainHandler.hasMessages(TIME_UP)) {
            mainHandler.removeMessages(TIME_UP);
            mainHandler = null;
        }

        if (handlerThread !=null && handlerThread.isAlive()) {
            handlerThread.quit();
            handlerThread = null;
        }

        if(null != calculateFpsColor) {
            calculateFpsColor.onStop();
            calculateFpsColor = null;
        }

        if(null != calculateFpsDepthIr) {
            calculateFpsDepthIr.onStop();
            calculateFpsDepthIr = null;
        }

        mTestData = null;
        mCallback = null;
        needTestStreamFlag =0;
        testStreamFlagComplete = 0;

        if (ImiNect.isInitialized()) {
            ImiDevice imiDevice = ImiDevice.getInstance();
            imiDevice.close();
            ImiDevice.destroy();
            ImiNect.destroy();
        }
    }

    /**
     * Invokes the callback on the handler thread. For TEST_COMPLETE the device and library are
     * released and the flags cleared before onSelfTestComplete runs, so the callback can call
     * startSelfTest again at once unless a stop is pending.
     */
    private void onSelfTest(int msg) {

        // With no callback stored, the message is dropped, including the device release for
        // TEST_COMPLETE.
        if (mCallback != null) {

            switch (msg) {
                case TEST_START:
                    mCallback.onSelfTestStart();
                    break;
                case TEST_ABORT:
                    mCallback.onSelfTestAbort();
                    break;
                case TEST_COMPLETE:
                    if (ImiNect.isInitialized()) {
                        ImiDevice imiDevice = ImiDevice.getInstance();
                        imiDevice.close();
                        ImiDevice.destroy();
                        ImiNect.destroy();
                    }
                    bStarted = false;

                     needTestStreamFlag = 0;
                    testStreamFlagComplete = 0;

                    mCallback.onSelfTestComplete(mTestData);
                    break;
                default:
                    break;
            }
        }
    }

    public boolean started() {
        return bStarted;
    }

    /**
     * Keeps only the digits of the message and negates them. Example: "open failed: 12" gives -12.
     * Scattered digits are joined, so "e1 x2" also gives -12. A null message, one without digits
     * or one with more digits than an int holds gives -1.
     */
    private int getErrorCode(String err) {
        int code = -1;

        if (err != null) {
            String regEx = "[^0-9]";
            Pattern p = Pattern.compile(regEx);
            Matcher m = p.matcher(err);
            try {
                code = -Integer.parseInt(m.replaceAll("").trim());
            } catch (NumberFormatException e) {
                // no digits, or too many for an int: the code stays -1
            }
        }

        return code;
    }

    /**
     * Chooses the depth stream from the USB snapshot. A 0x2DBB device with product 0x0004 or
     * 0x0303 sets the depth-only bit; product 0x0300 sets it unless the serial number contains
     * "A200CPLV3", which clears it. Devices are visited in HashMap order and each match overwrites
     * the bit, so the last matching device decides. Example: a lone 0x2DBB:0x0300 device with that
     * serial gives 0, so the combined depth-IR stream is tested.
     */
    private int getDeviceType(HashMap<String, UsbDevice> deviceList,ImiDevice imiDevice) {

        int deviceFlag = 0;

        for (UsbDevice device:deviceList.values()) {
            int vid = device.getVendorId();
            int pid = device.getProductId();

            if ((vid == IMI_DEVICE_VID_0x2DBB) && (pid == IMI_DEVICE_PID_0x0004)) {
                deviceFlag |= IMI_DEVICE_TYPE_DEPTH;
            } else  if ((vid == IMI_DEVICE_VID_0x2DBB) && (pid == IMI_DEVICE_PID_0x0300)) {
                // The serial number comes from the device opened by this run, not from the
                // UsbDevice being visited.
                String serialNumber = imiDevice.getAttribute().getSerialNumber();
                if (serialNumber.contains("A200CPLV3")) {
                    deviceFlag &= ~IMI_DEVICE_TYPE_DEPTH;
                } else{
                    deviceFlag |=IMI_DEVICE_TYPE_DEPTH;
                }
            }  else if ((vid == IMI_DEVICE_VID_0x2DBB) && (pid == IMI_DEVICE_PID_0x0303)) {
                deviceFlag |= IMI_DEVICE_TYPE_DEPTH;
            }
        }
        return deviceFlag;
    }

    /**
     * Handles OPEN_DEVICE_FAILED. It acts only while starting, so a failure arriving after a
     * disconnect has already ended the start is ignored.
     */
    private void openDeviceFailed(String err) {

        if (bStarting) {
            bStarting = false;
            mTestData.openDeviceErrorCode = getErrorCode(err);
            mainHandler.sendEmptyMessage(TEST_COMPLETE);
        }

    }
    /**
     * Handles OPEN_DEVICE_SUCCEED. Color is always tested, and getDeviceType picks the second
     * stream. needTestStreamFlag gathers each started stream's native code, and upToTime compares
     * against it.
     */
    private void startTest() {

        // Open cost runs from just before open in startSelfTest until this message is handled, so
        // it includes the time the message waited in the queue.
        mTestData.openDeviceCostTime = System.currentTimeMillis() - mOpenDeviceStartTime;
        mTestData.bOpenSucceed = true;
        mTestData.openDeviceErrorCode = 0;
        ImiDevice imiDevice = ImiDevice.getInstance();

        needTestStreamFlag |= ImiDevice.ImiStreamType.COLOR.toNative();
        // Each window is mUpTime converted to ms; 5 s gives 5000.
        startStreamTest(ImiDevice.ImiStreamType.COLOR,mUpTime*1000);

        int  deviceType  = getDeviceType(mTestData.deviceList,imiDevice);
        if((deviceType & IMI_DEVICE_TYPE_DEPTH) == 0) {
            needTestStreamFlag |= ImiDevice.ImiStreamType.DEPTH_IR.toNative();
            startStreamTest(ImiDevice.ImiStreamType.DEPTH_IR,mUpTime*1000);
        } else {
            // depth-only device: no IR stream to test
            mTestData.startIrStreamErrorCode = 999;
            mTestData.firstIrFrameTime = 999;
            mTestData.irFps = 999;
            needTestStreamFlag |= ImiDevice.ImiStreamType.DEPTH.toNative();
            startStreamTest(ImiDevice.ImiStreamType.DEPTH,mUpTime*1000);
        }


        // Switched only after both streams are started. Any TIME_UP posted by a failed start is
        // handled on this same thread after the method returns, so upToTime already sees bStarted
        // and can complete the run.
        bStarting = false;
        bStarted = true;

    }

    /**
     * Re-applies the stream's current frame mode, starts the stream, and records success, the time
     * the start call took and its return code. On success a CalculateFps reader takes over, and
     * its own TIME_UP ends the window. On failure TIME_UP is posted at once, so the stream still
     * counts as finished and the run completes with the error recorded.
     */
    private void startStreamTest(ImiDevice.ImiStreamType streamFlag,long mTime) {
        ImiDevice imiDevice = ImiDevice.getInstance();
        ImiFrameMode frameMode = imiDevice.getCurrentFrameMode(streamFlag);
        imiDevice.setFrameMode(streamFlag, frameMode);

        if (streamFlag == ImiDevice.ImiStreamType.COLOR) {

            startColorStreamTime = System.currentTimeMillis();

            int  ret = imiDevice.startStream(streamFlag.toNative());

            mTestData.bStartColorStreamSucceed = (ret == 0);
            mTestData.startColorStreamCostTime = System.currentTimeMillis() - startColorStreamTime;
            mTestData.startColorStreamErrorCode = ret;

            if ((ret == 0)) {
                calculateFpsColor = new CalculateFps(imiDevice, ImiDevice.ImiStreamType.COLOR,mTime );
                calculateFpsColor.onStart();
            } else {
                mainHandler.sendMessage(mainHandler.obtainMessage(TIME_UP,streamFlag));
            }
        } else if (streamFlag == ImiDevice.ImiStreamType.DEPTH) {
            startDepthStreamTime = System.currentTimeMillis();
            int  ret = imiDevice.startStream(streamFlag.toNative());

            mTestData.bStartDepthStreamSucceed = (ret == 0);
            mTestData.startDepthStreamCostTime = System.currentTimeMillis() - startDepthStreamTime;
            mTestData.startDepthStreamErrorCode = ret;

            if (ret == 0) {
                calculateFpsDepthIr = new CalculateFps( imiDevice,ImiDevice.ImiStreamType.DEPTH,mTime );
                calculateFpsDepthIr.onStart();
            } else {

                mainHandler.sendMessage(mainHandler.obtainMessage(TIME_UP,streamFlag));
            }

        } else if (streamFlag == ImiDevice.ImiStreamType.IR) {
            startIrStreamTime = System.currentTimeMillis();
            int  ret = imiDevice.startStream(streamFlag.toNative());

            mTestData.bStartIrStreamSucceed = (ret == 0);
            mTestData.startIrStreamCostTime = System.currentTimeMillis() - startIrStreamTime;
            mTestData.startIrStreamErrorCode = ret;

            if ((ret == 0)) {
                calculateFpsDepthIr = new CalculateFps( imiDevice,ImiDevice.ImiStreamType.IR,mTime );
                calculateFpsDepthIr.onStart();
            } else {

                mainHandler.sendMessage(mainHandler.obtainMessage(TIME_UP,streamFlag));
            }
        } else if (streamFlag == ImiDevice.ImiStreamType.DEPTH_IR){
            // One start covers both depth and IR, so both sets of fields share the start time,
            // cost and code, and later the fps and first-frame time.
            startDepthStreamTime = this.startIrStreamTime = System.currentTimeMillis();
            int  ret = imiDevice.startStream(streamFlag.toNative());

            mTestData.bStartDepthStreamSucceed = mTestData.bStartIrStreamSucceed =(ret == 0);
            mTestData.startDepthStreamCostTime = mTestData.startIrStreamCostTime = System.currentTimeMillis() - startIrStreamTime;
            mTestData.startDepthStreamErrorCode = mTestData.startIrStreamErrorCode = ret;

            if ((ret == 0)) {
                calculateFpsDepthIr = new CalculateFps( imiDevice,ImiDevice.ImiStreamType.DEPTH_IR,mTime );
                calculateFpsDepthIr.onStart();
            } else {

                mainHandler.sendMessage(mainHandler.obtainMessage(TIME_UP,streamFlag));
            }
        }
    }

    /**
     * Handles DISCONNECT. It stops timers and readers and reports a completion with
     * bDisconnectedDuringTest set, not an abort; the TEST_COMPLETE handling then releases the
     * device. Clearing bStarting also frees a stopSelfTest or exit that is waiting.
     */
    private void disconnect() {

        if (bStarted || bStarting) {

            if (mainHandler != null && mainHandler.hasMessages(TIME_UP)) {
                mainHandler.removeMessages(TIME_UP);
            }

            if(null != calculateFpsColor) {
                calculateFpsColor.onStop();
            }

            if(null != calculateFpsDepthIr) {
                calculateFpsDepthIr.onStop();
            }

             needTestStreamFlag =0;
            testStreamFlagComplete = 0;

            bStarting = false;
            bStarted = false;

            mainHandler.sendEmptyMessage(TEST_COMPLETE);
        }

    }

    /**
     * Handles TIME_UP for one stream: reads its fps, stops the reader and the stream, and marks
     * the stream done. Example: with color and depth-IR expected, the first TIME_UP leaves the
     * masks unequal and the run goes on; the second makes them equal and completes it.
     */
    private void upToTime(ImiDevice.ImiStreamType streamFlag) {

        int fps=0;

        if (streamFlag == ImiDevice.ImiStreamType.COLOR){

            if (null != calculateFpsColor) {
                fps = calculateFpsColor.getFps();
                mTestData.colorFps = fps;
                calculateFpsColor.onStop();
            }
        } else if (streamFlag == ImiDevice.ImiStreamType.DEPTH) {

            if (null != calculateFpsDepthIr) {
                fps = calculateFpsDepthIr.getFps();
                mTestData.depthFps = fps;
                calculateFpsDepthIr.onStop();
            }
        } else if (streamFlag == ImiDevice.ImiStreamType.IR) {
            if (null != calculateFpsDepthIr) {
                fps = calculateFpsDepthIr.getFps();
                mTestData.irFps = fps;
                calculateFpsDepthIr.onStop();
            }
        } else if (streamFlag == ImiDevice.ImiStreamType.DEPTH_IR){

            if (null != calculateFpsDepthIr) {
                fps = calculateFpsDepthIr.getFps();
                mTestData.depthFps = fps;
                mTestData.irFps = fps;
                calculateFpsDepthIr.onStop();
            }
        }

        // The stream is stopped even when it failed to start and has no reader.
        Objects.requireNonNull(ImiDevice.getInstance()).stopStream(streamFlag.toNative());

        testStreamFlagComplete |= streamFlag.toNative();

        if (testStreamFlagComplete == needTestStreamFlag) {

            // Any TIME_UP still queued is dropped once all expected streams are done; completion
            // is posted only while the run is still marked started.
            mainHandler.removeMessages(TIME_UP);
            if (bStarted) {
                mainHandler.sendEmptyMessage(TEST_COMPLETE);
            }

        }

    }

    /**
     * Every method is invoked on the self-test's handler thread, one call at a time.
     */
    public interface ImiDeviceSelfTestCallback {
        void  onSelfTestStart();
        void onSelfTestComplete(ImiDeviceTestData data);
        void onSelfTestAbort();
    }

    /**
     * Gets the process Application by calling the hidden ActivityThread.currentApplication through
     * reflection; any failure is printed and yields null.
     */
    @SuppressLint("PrivateApi")
    private static Application getApplicationByReflection() {
        try {
            Class<?> activityThread = Class.forName("android.app.ActivityThread");
            Method method = activityThread.getMethod("currentApplication");
            return (Application) method.invoke(null, (Object[]) null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }

    /**
     * Dispatches each message to the outer instance on the handler thread, so the handlers for
     * device callbacks, timers and stop requests never run concurrently with one another.
     */
    class MainMsgHandler extends Handler {

        private final  ImiDeviceSelfTest imiDeviceSelfTest;

        public MainMsgHandler(Looper looper, WeakReference<ImiDeviceSelfTest> selfTestReference) {
            super(looper);

            imiDeviceSelfTest = selfTestReference.get();
        }

        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            if (imiDeviceSelfTest != null) {
                switch (msg.what) {
                    case TEST_START:
                    case TEST_ABORT:
                    case TEST_COMPLETE:
                        imiDeviceSelfTest.onSelfTest(msg.what);
                        break;
                    case OPEN_DEVICE_SUCCEED:
                        imiDeviceSelfTest.startTest();
                        break;
                    case OPEN_DEVICE_FAILED:
                        imiDeviceSelfTest.openDeviceFailed((String)msg.obj);
                        break;
                    case START_STREAM_TEST:
                        imiDeviceSelfTest.startStreamTest((ImiDevice.ImiStreamType)msg.obj,mUpTime*1000/2);
                        break;
                    case STOP_TEST:
                        imiDeviceSelfTest.stopTest();
                        break;
                    case DISCONNECT:
                       imiDeviceSelfTest. disconnect();
                        break;
                    case TIME_UP:
                        imiDeviceSelfTest.upToTime((ImiDevice.ImiStreamType)msg.obj);
                        break;
                }
            }
        }

    }

    /**
     * Reader thread for one stream. It pulls frames until onStop and counts them, and on the first
     * frame it restarts the stream's TIME_UP, so the window is measured from the first frame
     * rather than from the stream start.
     */
    public class CalculateFps extends Thread {

        private volatile boolean mShouldRun = false;
        private final ImiDevice mDevice;
        private final ImiDevice.ImiStreamType mStreamType;

        private final long mCalcuTime;

        long startTime = 0;
        long endTime = 0;
        private  int mCount = 0;

        public CalculateFps(ImiDevice device, ImiDevice.ImiStreamType streamType,long time) {
            mDevice = device;
            mStreamType = streamType;
            mCalcuTime =time;
        }

        /**
         * Frames counted divided by seconds since the first frame, rounded. Example: 148 frames
         * over 5000 ms gives 29.6, returned as 30. Before any frame arrives, mCount is 0, so the
         * result is 0.
         */
        public int getFps() {
            float fps = 0;
            endTime = System.currentTimeMillis();
            float secondCount = (float) ((endTime - startTime)/1000.0);
            if (secondCount > 0){
                fps = mCount / secondCount;
            }
            return Math.round(fps);
        }

        public boolean isRun() {
            return mShouldRun;
        }

        /**
         * The flag lets the thread start only once per reader.
         */
        public void onStart() {
            if (!mShouldRun) {
                mShouldRun = true;
                // Ends the window of a stream that never delivers a frame; the first frame
                // replaces this TIME_UP with its own.
                mainHandler.sendMessageDelayed(mainHandler.obtainMessage(TIME_UP,mStreamType),mCalcuTime);
                start();
            }
        }

        /**
         * Clears the flag and waits until the reader leaves its loop after its current read or
         * sleep.
         */
        public void onStop() {
            if (mShouldRun) {
                mShouldRun = false;
                try {
                    join();
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        }

        @Override
        public void run() {
            super.run();

            while (mShouldRun) {
                ImiDevice.ImiFrame frame = mDevice.readNextFrame(mStreamType, 25);
                if (frame != null) {
                    if (++mCount == 1) {
                        startTime = System.currentTimeMillis();
                        // Only this stream's timer is replaced; the other stream's TIME_UP carries
                        // a different obj and stays queued.
                        mainHandler.removeMessages(TIME_UP,mStreamType);
                        mainHandler.sendMessageDelayed(mainHandler.obtainMessage(TIME_UP,mStreamType),mCalcuTime);

                        if (mStreamType == ImiDevice.ImiStreamType.COLOR) {
                            mTestData.firstColorFrameTime = System.currentTimeMillis() -startColorStreamTime;
                        } else if (mStreamType == ImiDevice.ImiStreamType.DEPTH_IR) {
                            mTestData.firstDepthFrameTime = mTestData.firstIrFrameTime = System.currentTimeMillis() -startDepthStreamTime;
                        }  else if (mStreamType == ImiDevice.ImiStreamType.DEPTH) {
                            mTestData.firstDepthFrameTime = System.currentTimeMillis() -startDepthStreamTime;
                        }  else if (mStreamType == ImiDevice.ImiStreamType.IR) {
                            mTestData.firstIrFrameTime = System.currentTimeMillis() -startIrStreamTime;
                        }
                    }
                } else {
                    try {
                        // With no frame, a short pause keeps the loop from spinning.
                        Thread.sleep(20);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                }
            }
        }
    }
}
