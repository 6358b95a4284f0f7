package com.drarelio.api.iminect;

import android.os.AsyncTask;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.Timer;
import java.util.concurrent.CountDownLatch;

public class ImiDevice {

    /**
     * Stays -1 until a camera handle is assigned. It is passed unchanged to
     * nativeStartOrStopCameraStream.
     */
    private long m_cameraHandle = -1L;
    private boolean b_EnableFramesSync = true;
    /**
     * Both error codes start at -1 and are overwritten by the start tasks just before they count
     * down m_startStreamLatch.
     */
    private int tmp_CameraErrorCode = -1;
    private int tmp_DeviceErrorCode = -1;
    /**
     * Each start or stop task counts its latch down exactly once, so the latch count must equal
     * the number of tasks launched.
     */
    private CountDownLatch m_startStreamLatch = null;
    private CountDownLatch m_stopStreamLatch = null;
    private HashMap<ImiStreamType, ImiStream> m_Streams = null;
    private boolean bGroupFrame = false;

    /**
     * Each value is a single bit, so several streams can be ORed into one int. For example,
     * COLOR|DEPTH is 3.
     */
    public enum ImiStreamType
    {
        
        /** The Colour stream*/
        COLOR(1),
        /** The Depth stream*/
        DEPTH(2),
        /** The Infra-Red stream*/
        IR(4),
        /** The Depth skeleton stream*/
        DEPTH_SKELETON(8),
        /** The User index skeleton stream*/
        USER_INDEX_SKELETON(16),
        /** The Skeleton stream*/
        SKELETON(32),
        /** The Depth-Infra-Red stream*/
        DEPTH_IR(64),
        /** The Flood Infra-Red stream*/
        FLOOD_IR(128);

        public int toNative()
        {
            return mValue;
        }

        private final int mValue;

        /**
         * Matches exact values only. A combined mask such as 3 throws NoSuchElementException.
         */
        public static ImiStreamType fromNative(int nativeValue)
        {
            for (ImiStreamType type : values())
            {
                if (type.mValue == nativeValue) return type;
            }
            throw new NoSuchElementException();
        }

        ImiStreamType(int val)
        {
            mValue = val;
        }
    }

    /**
     * Requires m_Streams to hold an entry for every flagged type, and m_startStreamLatch to be set
     * before the task runs.
     */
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
                    // IR, DEPTH_IR and FLOOD_IR sit outside the else-if chain, so each can open
                    // alongside the chosen depth-based stream.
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
                // Holds the result of the last open call that ran. It stays -1 if no flag matched
                // or the first open threw.
                tmp_DeviceErrorCode = ret;
                // Count down only after the error code is stored. A thread returning from await()
                // on the latch is then guaranteed to see the new value.
                m_startStreamLatch.countDown();
                return ret;
            }
        };
        myTask.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
    }

    /**
     * Runnable form of the color start. It shares m_startStreamLatch and tmp_CameraErrorCode with
     * startCameraStreamInTask.
     */
    private class StartCameraStreamThread implements Runnable {
        
        private final ImiDevice imidevice;
        public StartCameraStreamThread(ImiDevice imidevice) {
            this.imidevice = imidevice;
        }
        @Override
        public void run() {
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

    /**
     * Opens COLOR on the thread pool. It counts down m_startStreamLatch once, whether open
     * succeeds, fails or throws.
     */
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

    /**
     * Unlike the start path, this closes every flagged stream, including several depth-based ones.
     * The close result is not stored.
     */
    private class StopDeviceStreamThread implements Runnable {

        private final ImiDevice imidevice;
        private final int streamFlags;
        public StopDeviceStreamThread(ImiDevice imidevice, int streamFlags) {
            this.imidevice = imidevice;
            this.streamFlags = streamFlags;
        }
        @Override
        public void run() {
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
            m_stopStreamLatch.countDown();
        }
    }

    /**
     * Closes every flagged stream. The return value of the last close is returned from doTask only
     * and is not copied to the error fields.
     */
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

    /**
     * Runnable form of the color stop. It counts down m_stopStreamLatch even when close throws.
     */
    private class StopCameraStreamThread implements Runnable {
        
        private final ImiDevice imidevice;
        public StopCameraStreamThread(ImiDevice imidevice) {
            this.imidevice = imidevice;
        }
        @Override
        public void run() {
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
     * Formats without a case fall back to RGB888. Resolution and frame rate are copied unchanged.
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
     * Camera formats without a case fall back to RGB24. Width, height and fps are copied
     * unchanged.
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
        // All flag values are positive and below 2^31, so the AND result is never negative, and ">
        // 0" means any shared bit.
        return (streamFlags & streamType.toNative()) > 0;
    }

    private boolean isFlagOff(int streamFlags, ImiStreamType streamType)
    {
        return !isFlagOn(streamFlags, streamType);
    }

    /**
     * True only when every flagged stream reports opened. Because of short-circuiting, m_Streams
     * is looked up only for flagged types, so the map needs entries only for those types.
     */
    private boolean isStreamOn(int streamFlags)
    {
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

    /**
     * This is not the negation of isStreamOn. If one flagged stream is open and another is closed,
     * both methods return false. With flags 0, both return true.
     */
    private boolean isStreamOff(int streamFlags)
    {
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
        // DEPTH_IR and FLOOD_IR count toward the limit here, though the start task opens them
        // outside the depth chain. IR and COLOR never count. Example: DEPTH|IR (6) passes, but
        // DEPTH|DEPTH_IR (66) is rejected.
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


    private Timer m_timer = null;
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
        // Enabling twice keeps the existing timer, and disabling when already off does nothing.
        if(bgroup && !bGroupFrame){
            m_timer = new Timer();
            // Integer division gives a 15 ms period, about 66 runs per second. The first run
            // starts immediately.
            m_timer.schedule(new GetFramesTask(), 0, 1000/65);
            bGroupFrame = true;
        }else if(!bgroup && bGroupFrame){
            // A cancelled Timer cannot be scheduled again, which is why enabling always creates a
            // new one.
            m_timer.cancel();
            bGroupFrame = false;
        }
    }

    /**
     * Empties the color frame queue and both group frame queues together.
     */
    private void clearGroupBuffers(){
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
     * Acts only on streams that are already opened. Each later check overrides nType, so the
     * priority is FLOOD_IR, then DEPTH_IR, then DEPTH, then IR. If none of these is flagged and
     * open, nothing is sent and IMI_INVALID_OPERATION is returned.
     */
    public int hotStartOrStopStream(int streamFlags, boolean isOpen) {
        int ret = ImiErrorCode.IMI_INVALID_OPERATION.toNative();
        int nType =0;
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
    	    // The buffer is exactly ten bytes, filled in this fixed order. The seventh byte
    	    // carries nType and the eighth carries 5 to start or 4 to stop.
    	    ByteBuffer bf1 = ByteBuffer.allocateDirect(10);
            // Only single bytes are written, so the byte order does not change the contents.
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
            ret = setProperty(4095, bf1);
            // The setProperty result is passed on only through this camera path. Without an open,
            // flagged COLOR stream the method returns IMI_INVALID_OPERATION even though
            // setProperty has already run.
            if(this.isFlagOn(streamFlags,ImiStreamType.COLOR)&&m_Streams.get(ImiStreamType.COLOR)      .isOpened()) {
                ret = NativeMethods.nativeStartOrStopCameraStream(m_cameraHandle, isOpen);
                return ret;
            }
            return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
            
        }
        return ImiErrorCode.IMI_INVALID_OPERATION.toNative();
        
    }

    private Queue<ImiFrame>  colorFrameQueue= new LinkedList<ImiFrame>();
    private Queue<ImiGroupFrames>  groupFramesQueueback= new LinkedList<ImiGroupFrames>();
    private Queue<ImiGroupFrames>  groupFramesQueueFront= new LinkedList<ImiGroupFrames>();

}
