package com.drarelio.api.iminect;
import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.TimerTask;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * Wraps a depth device handle and a colour camera handle. Colour streams are gated on
 * b_CameraOpened, and depth, IR and flood IR streams on b_DeviceOpened.
 */
public class ImiDevice {

    /**
     * Each value is a single bit, so types can be OR'd into a mask. fromNative accepts only one
     * exact bit.
     */
    public enum ImiStreamType {
        COLOR(1 << 0),
        DEPTH(1 << 1),
        IR(1 << 2),
        DEPTH_SKELETON(1 << 3),
        USER_INDEX_SKELETON(1 << 4),
        SKELETON(1 << 5),
        DEPTH_IR(1 << 6),
        FLOOD_IR(1 << 7);

        private ImiStreamType(int value) {
            mValue = value;
        }

        public int toNative() {
            return mValue;
        }

        public static ImiStreamType fromNative(int value) {
            for (ImiStreamType type : ImiStreamType.values()) {
                if (type.mValue == value) {
                    return type;
                }
            }
            // A combined mask such as 3 (COLOR|DEPTH) matches no single type and lands here.
            throw new NoSuchElementException();
        }
        private final int mValue;
    }

    public static class ImiMultiFrames {
        public ImiFrame depthFrame = null;
        public ImiFrame irFrame = null;
        public ImiFrame colorFrame = null;
    }

    public enum ImiGroupFrameType {
        NONE,
        DEPTH_COLOR,
        IR_COLOR,
        COLOR,
        IR,
        DEPTH

    }

    /**
     * depthIrFrame holds the depth or the IR frame, as frameType says. It stays null for
     * COLOR-only groups.
     */
    public static class ImiGroupFrames {
        public ImiFrame depthIrFrame = null;
        public ImiFrame colorFrame = null;
        public ImiGroupFrameType frameType = ImiGroupFrameType.NONE;

    }

    private long m_deviceHandle = -1;
    private long m_cameraHandle = -1;
    private boolean b_DeviceOpened = false;
    private boolean b_CameraOpened = false;
    private HashMap<ImiStreamType, ImiStream> m_Streams = null;
    private Queue<ImiFrame> colorFrameQueue = new LinkedList<ImiFrame>();
    private Queue<ImiGroupFrames> groupFramesQueueback = new LinkedList<ImiGroupFrames>();
    private Queue<ImiGroupFrames> groupFramesQueueFront = new LinkedList<ImiGroupFrames>();

    //share memory for color
    private Queue<ByteBuffer> colorDataQueueFree = new LinkedList<ByteBuffer>();

    //share memory for depthir 
    private Queue<ByteBuffer> depthirDataQueueFree = new LinkedList<ByteBuffer>();

    private byte[] depthirBuffer;

    private ImiMultiFrames m_multiFrames = new ImiMultiFrames();

    /**
     * Four threads cover the most tasks one readNextMultiFrames call can submit: colour, depth,
     * depth-IR and flood IR.
     */
    private ExecutorService m_multiFrameThreadPool = Executors.newFixedThreadPool(4);

    private int m_readMutilFrameTimeOut = 0;
    private int m_readMutilFrameOtherTimeOut = 5;
    private CountDownLatch m_multiLatch = null;
    private boolean m_multiUpdateColor = false;
    private boolean m_multiUpdateDepthorIR = false;

    private boolean bSupportUVC = false;

    /**
     * Returns null when nothing is open, or when the deciding stream gave no update before the
     * wait ran out. Otherwise it returns the same m_multiFrames instance on every call.
     */
    public ImiMultiFrames readNextMultiFrames(int timeout) {
        if (!b_DeviceOpened && !b_CameraOpened) {
            // The short sleep keeps a caller that polls in a loop from spinning while the device
            // is closed.
            SystemClock.sleep(10);
            return null;
        }
        if (m_Streams == null) {
            SystemClock.sleep(10);
            return null;
        }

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

        // The latch count must equal the number of tasks submitted below. Both use the same four
        // open checks, so keep them in step.
        m_multiLatch = new CountDownLatch(countNum);
        m_readMutilFrameTimeOut = timeout;

        m_multiUpdateColor = false;
        m_multiUpdateDepthorIR = false;

        int updateFlag = 1;

        // With colour open, the other streams get a 1 ms budget and colour decides the result.
        // Without colour, every stream gets the full timeout.
        m_readMutilFrameOtherTimeOut = timeout; 
        if (b_CameraOpened && colorStream != null && colorStream.isOpened()) {
            updateFlag = 0;
            m_readMutilFrameOtherTimeOut = 1;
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
            // Waits up to twice the caller's timeout. For example, 33 gives 66 ms. If it times out
            // or is interrupted, the flags are read as they stand.
            m_multiLatch.await(timeout * 2, TimeUnit.MILLISECONDS);
        } catch (Exception e) {
        }

        // updateFlag is 0 only when colour was submitted, so success then means a colour update.
        // Otherwise it means a depth or IR update.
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
        public void run()
        {
            // 10 is Thread.MAX_PRIORITY. It stays set on whichever thread runs this task.
            Thread.currentThread().setPriority(10);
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

                ImiFrame colorFrame = readNextFrame(ImiStreamType.COLOR, 0);

                if (colorFrame != null)
                {
                    //color
                    ByteBuffer colorData = colorFrame.getData();

                    //get colordata from free ByteBuffer
                    ByteBuffer colorData1 = null;
                    synchronized (colorDataQueueFree) {
                        colorData1 = colorDataQueueFree.poll();
                    }
                    // Pooled buffers are reused only when their capacity matches exactly. A
                    // resolution change makes a new direct buffer.
                    if (colorData1 == null || colorData1.capacity() != colorData.capacity()) {
                        colorData1 = ByteBuffer.allocateDirect(colorData.capacity());
                    }

                    colorData1.position(0);
                    colorData1.order(ByteOrder.nativeOrder());
                    // Copies from colorData's current position and advances it. The copy is
                    // rewound so readers start at byte 0.
                    colorData1.put(colorData);
                    colorData1.position(0);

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

                    // At most 7 colour frames wait for pairing. The oldest is pushed out as a
                    // COLOR-only group before the new one is queued.
                    if (colorFrameQueue.size() > 6) { 
                        ImiGroupFrames colorGroup = new ImiGroupFrames();
                        colorGroup.colorFrame = colorFrameQueue.poll();
                        colorGroup.frameType = ImiGroupFrameType.COLOR;
                        // Trims the back queue to 6 before adding, so it never goes past 7 here.
                        while (groupFramesQueueback.size() > 6) {
                            groupFramesQueueback.poll();
                        }
                        groupFramesQueueback.offer(colorGroup);
                    }

                    colorFrameQueue.offer(colorFrameCopy);

                    //return free ByteBuffer
                    if (groupFramesQueueback.size() > 0) {
                        ImiGroupFrames groupFrames = null;
                        ImiGroupFrames groupFramesfree = null;

                        // groupFramesQueueFront is the hand-off queue, shared under its own
                        // monitor. colorFrameQueue and groupFramesQueueback are used without a
                        // lock, so they must stay on the thread running this task.
                        synchronized (groupFramesQueueFront) {

                            // Front holds at most 7 groups. The oldest is dropped and its buffers
                            // go back through pushbackFreeBuffer after the lock is released.
                            if (groupFramesQueueFront.size() > 6) {
                                groupFramesfree = groupFramesQueueFront.poll();
                            }

                            // Only one group moves from back to front per run.
                            groupFrames = groupFramesQueueback.poll();
                            groupFramesQueueFront.offer(groupFrames);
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
                ImiFrame depthIRFrame = readNextFrame(ImiStreamType.DEPTH_IR, 0);
                if (depthIRFrame != null) {

                    ByteBuffer depthIRData = depthIRFrame.getData();

                    //change depthir to byte array 
                    if (depthirBuffer == null ||  (depthirBuffer.length != depthIRData.capacity())) {
                        depthirBuffer = new byte[depthIRData.capacity()];
                    }
                    depthIRData.get(depthirBuffer);
                    //get depthir data from freebuffer 
                    ByteBuffer depthData = null;
                    ByteBuffer irData = null;

                    // Depth and IR each take a half-size buffer from the one shared pool. The
                    // first buffer polled goes to depth, the second to IR.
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
                    // The first half of the combined frame is depth. With capacity 1000, bytes
                    // 0..499 are depth and 500..999 are IR.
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
                    irData.put(depthirBuffer, depthIRData.capacity()/2, depthIRData.capacity()/2);
                    irData.position(0);

                    // The IR timestamp is the depth timestamp minus frameNum. For example, ts
                    // 5,000,000 and frameNum 33,000 give IR ts 4,967,000.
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

                    // Offsets beyond ±100000 become ±36000. This runs after irFrame's timestamp is
                    // set, so irFrame keeps the raw offset; below, only its sign is read.
                    if (Math.abs(depthIRFrame.frameNum) > 100000) {
                        depthIRFrame.frameNum = depthIRFrame.frameNum > 0 ? 36000 : -36000;

                    }
                    ImiGroupFrames irColorGropu = new ImiGroupFrames();
                    ImiGroupFrames depthColorGropu = new ImiGroupFrames();
                    boolean matchdepth = false;
                    boolean matchir = false;

                    int nIrColorDif = 0;
                    int nDepthDif = 0;

                    // Each run pairs queued colour frames, oldest first, with this one IR and one
                    // depth frame. It ends when both are settled, a break is hit, or the queue
                    // empties.
                    while (colorFrameQueue.size() > 0) {
                        if (matchir == true && matchdepth == true) {
                            ImiLog.d("### match both break");
                            break;
                        }

                        ImiFrame c = colorFrameQueue.peek();
                        ImiLog.d("###colorsize-color-ir-depth-dif " + colorFrameQueue.size() + " " + c.getTimeStamp() / 1000 + " " + irFrame.getTimeStamp() / 1000 + " " + depthFrame.getTimeStamp() / 1000 + " " + (depthFrame.getFrameNum() / 1000) + " " + (irFrame.getTimeStamp() / 1000 - c.getTimeStamp() / 1000) + " " + (depthFrame.getTimeStamp() / 1000 - c.getTimeStamp() / 1000));
                        //extend 20000us front
                        nIrColorDif = (int) (irFrame.getTimeStamp() - c.getTimeStamp() - 20000);
                        // Depth matches when depth - color lies in [-10000, 20000] µs.
                        nDepthDif = (int) (depthFrame.getTimeStamp() - c.getTimeStamp());

                        // A positive frameNum means IR is earlier than depth, so IR is paired
                        // first.
                        if (depthIRFrame.frameNum > 0) {
                            //send ir first and fill color
                            if (Math.abs(nIrColorDif) <= 20000 && (matchir == false)) {
                                ImiLog.d("### ir front matched color pts is [" + colorFrameQueue.size() + "] " + c.getTimeStamp() / 1000 + " irFrame pts is " + irFrame.getTimeStamp() / 1000);
                                //moved color queue to backqueue
                                c = colorFrameQueue.poll();
                                irColorGropu.depthIrFrame = irFrame;
                                irColorGropu.frameType = ImiGroupFrameType.IR_COLOR;
                                irColorGropu.colorFrame = c;
                                //backgroup framequeue
                                groupFramesQueueback.offer(irColorGropu);
                                matchir = true;

                                // After an IR match, the next colour frame is paired with depth
                                // without a timing check.
                                c = colorFrameQueue.poll();
                                if (c != null) {
                                    ImiLog.d("### depth front-second matched color pts is [" + colorFrameQueue.size() + "] " + c.getTimeStamp() / 1000 + " depthFrame pts is " + depthFrame.getTimeStamp() / 1000);
                                    depthColorGropu.frameType = ImiGroupFrameType.DEPTH_COLOR;
                                    depthColorGropu.colorFrame = c;
                                    depthColorGropu.depthIrFrame = depthFrame;

                                    groupFramesQueueback.offer(depthColorGropu);
                                    matchdepth = true;
                                    break;
                                }
                                continue; 
                            } else if ((-nIrColorDif > 20000) && (matchir == false)) { //timestamp delay is more then
                                matchir = true;
                            } else if (nIrColorDif >= 20000 ) { //color is more then
                                //send color only 
                                c = colorFrameQueue.poll();
                                ImiGroupFrames colorGroup = new ImiGroupFrames();
                                colorGroup.colorFrame = c;
                                colorGroup.frameType = ImiGroupFrameType.COLOR;

                                //backgroup framequeue
                                groupFramesQueueback.offer(colorGroup);
                                continue ; 
                            }

                            if (nDepthDif >= -10000 && nDepthDif <= 20000 && (matchdepth == false)) {  
                                ImiLog.d("### depth second matched color pts is [" + colorFrameQueue.size() + "] " + c.getTimeStamp() / 1000 + " depthFrame pts is " + depthFrame.getTimeStamp() / 1000);
                                c = colorFrameQueue.poll();
                                depthColorGropu.frameType = ImiGroupFrameType.DEPTH_COLOR;
                                depthColorGropu.colorFrame = c;
                                depthColorGropu.depthIrFrame = depthFrame;

                                groupFramesQueueback.offer(depthColorGropu);
                                matchdepth = true;
                                break;
                            } else if ( (matchdepth == false) && (nDepthDif < -10000)  ) {
                                //wait
                                matchdepth = true;
                                break;

                                //send color 
                            } else if (matchdepth == false) { 
                                c = colorFrameQueue.poll();
                                ImiGroupFrames colorGroup = new ImiGroupFrames();
                                colorGroup.colorFrame = c;
                                colorGroup.frameType = ImiGroupFrameType.COLOR;

                                //backgroup framequeue
                                groupFramesQueueback.offer(colorGroup);
                                continue;
                            } else if (colorFrameQueue.size() >= 5 ) {//delayed color is more then
                                c = colorFrameQueue.poll();
                                ImiGroupFrames colorGroup = new ImiGroupFrames();
                                colorGroup.colorFrame = c;
                                colorGroup.frameType = ImiGroupFrameType.COLOR;

                                //backgroup framequeue
                                groupFramesQueueback.offer(colorGroup);
                            }

                        } else { //depth frame front ir
                            // With frameNum zero or negative, depth is paired first. After a match
                            // the loop continues so the next colour frame can meet IR.
                            if (nDepthDif >= -10000 && nDepthDif <= 20000 && (matchdepth == false)) {
                                ImiLog.d("### depth front matched color pts is [" + colorFrameQueue.size() + "] " + c.getTimeStamp() / 1000 + " ir pts is " + depthFrame.getTimeStamp() / 1000);
                                c = colorFrameQueue.poll();
                                depthColorGropu.frameType = ImiGroupFrameType.DEPTH_COLOR;
                                depthColorGropu.colorFrame = c;
                                depthColorGropu.depthIrFrame = depthFrame;

                                groupFramesQueueback.offer(depthColorGropu);
                                matchdepth = true;
                                continue;
                            }

                            // A depth frame older than this colour frame is given up. The same
                            // colour frame then falls through to the IR check.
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

                            if (Math.abs(nIrColorDif) <= 20000 && (matchir == false)) {
                                ImiLog.d("### ir second matched color pts is [" + colorFrameQueue.size() +"] " + c.getTimeStamp()/1000 + " ir pts is " + irFrame.getTimeStamp()/1000);
                                //moved color queue to backqueue
                                c = colorFrameQueue.poll();
                                irColorGropu.depthIrFrame = irFrame;
                                irColorGropu.frameType = ImiGroupFrameType.IR_COLOR;
                                irColorGropu.colorFrame = c;
                                //backgroup framequeue
                                groupFramesQueueback.offer(irColorGropu);
                                matchir = true;
                                break;
                            } else if ((-nIrColorDif > 20000) && (matchir == false)) { //timestamp less then
                                matchir = true;
                                break;
                            } else if ( (matchir == false) ) { //color is more or lower then
                                //send color only 
                                c = colorFrameQueue.poll();
                                ImiGroupFrames colorGroup = new ImiGroupFrames();
                                colorGroup.colorFrame = c;
                                colorGroup.frameType = ImiGroupFrameType.COLOR;

                                //backgroup framequeue
                                groupFramesQueueback.offer(colorGroup);
                                continue;
                            } else if (colorFrameQueue.size() >= 5 ) { //more or lower then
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

    /**
     * Returns 0 while closed, not the field's initial -1.
     */
    public long getDeviceHandle() {
        if (!b_DeviceOpened) {
            return 0;
        }
        return m_deviceHandle;
    }

    public long getStreamHandle(ImiStreamType streamType) {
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
        if (!b_DeviceOpened) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        return NativeMethods.checkReturnStatus(NativeMethods.imiSetImageRegistration(m_deviceHandle, bEnable));
    }

    public int setIRFaceAEEnable(boolean bEnable) {
        if (!b_DeviceOpened) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        return NativeMethods.checkReturnStatus(NativeMethods.imiSetIRFaceAEEnable(m_deviceHandle, bEnable));
    }

    public int setOutput8BitIrData(boolean bEnable) {
        if (!b_DeviceOpened) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        return NativeMethods.checkReturnStatus(NativeMethods.imiSetOutput8BitIrData(m_deviceHandle, bEnable));
    }

    /**
     * The device is rotated first. If the device is closed or fails, the camera is left unchanged.
     * For example, device closed and camera open returns IMI_FAILURE.
     */
    public int setRotationAngle(ImiRotationAngle rotationAngle) {
        int ret = ImiErrorCode.IMI_FAILURE.toNative();
        if (b_DeviceOpened) {
            ret = NativeMethods.checkReturnStatus(NativeMethods.imiSetRotationAngle(m_deviceHandle,
                    rotationAngle.toNative()));
        }
        if (ret != ImiErrorCode.IMI_OK.toNative()) {
            return ret;
        }
        if (b_CameraOpened) {
            ret = NativeMethods.checkReturnStatus(NativeMethods.nativeSetRotationAngle(m_cameraHandle,
                    rotationAngle.toNative()));
        }
        return ret;
    }

    public int setRGB2Gray(boolean bEnable) {
        if (!b_CameraOpened) {
            return ImiErrorCode.IMI_NOT_OPEN.toNative();
        }
        return NativeMethods.checkReturnStatus(NativeMethods.nativeSetRGB2Gray(m_cameraHandle, bEnable));
    }
}
