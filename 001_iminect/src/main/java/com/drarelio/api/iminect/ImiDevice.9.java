package com.drarelio.api.iminect;

import android.os.SystemClock;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.NoSuchElementException;
import java.util.Queue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ImiDevice {
	private ImiDeviceAttribute m_DeviceAttribute = null;
	private boolean bSupportUVC = false;
	private boolean bSupportColorStream = true;
	private boolean b_DeviceOpened = false;
	private boolean b_CameraOpened = false;
	private boolean b_DeviceOpenning = false;
	private boolean b_StreamStopping = false;
	private ImiStatus m_Status = null;
	private ImiUsbPermissionHelper.ImiDeviceWrapper m_CurDeviceWrapper = null;
	private CountDownLatch m_stopStreamLatch = null;
	private HashMap<ImiStreamType, ImiStream> m_Streams = null;
	private boolean bGroupFrame = false;
	private Queue<ByteBuffer> colorDataQueueFree = new LinkedList<>();
	private Queue<ByteBuffer> depthirDataQueueFree = new LinkedList<>();
	private ImiGroupFrames groupFrames = new ImiGroupFrames();
	private Queue<ImiGroupFrames> groupFramesQueueFront = new LinkedList<>();
	private ImiMultiFrames m_multiFrames = new ImiMultiFrames();
	
	public enum ImiStreamType {
		COLOR (1),  //*<Color stream
		DEPTH (2),  //*<Depth stream
		IR (4),     //*<Ir stream
		DEPTH_SKELETON (8), //*<Depth skeleton frame	
		USER_INDEX_SKELETON (16),//*<Depth UserIndex frame with skeleton information	
		SKELETON (32), //*<Skeleton Point 3D data
		DEPTH_IR (64), //*<depth stream and IR stream
		FLOOD_IR (128);//*<flood IR stream
		private final int mValue;
		public int toNative() { return mValue; }
        /**
         * Each value is a single bit so that values can be OR-ed into streamFlags. A combined mask
         * such as 3 (COLOR|DEPTH), or an unknown value, throws NoSuchElementException.
         */
        public static ImiStreamType fromNative(int nativeInt) {
            for(ImiStreamType me : ImiStreamType.values()) {
                if(me.mValue == nativeInt) return me;
            }
            throw new NoSuchElementException();
        }
		private ImiStreamType(int nativeInt) {
			mValue = nativeInt;
		}
	}

	public static class ImiGroupFrames {
		public ImiFrame depthIrFrame;
		public ImiFrame colorFrame;
		public ImiGroupFrameType frameType;
		
		public ImiGroupFrames(){
			depthIrFrame = null;
			colorFrame = null;
			frameType = ImiGroupFrameType.NONE;
		}
	
	}
	
	private class StopCameraStreamThread implements Runnable {

		private final ImiDevice imidevice;

		public StopCameraStreamThread(ImiDevice imidevice) { 	this.imidevice = imidevice; }

		public void run() {
			ImiLog.d( "StopCameraStreamThread stopColorStream");
			int ret = -1;		
			try {
				ret = m_Streams.get(ImiStreamType.COLOR).close();
				ImiLog.d( "colorStream has stopped");	
			}
			catch (IllegalStateException e){
				ImiLog.e( "IllegalStateException stop Camera stream");
			}
			m_stopStreamLatch.countDown();
		}
	}
	
	public int stopStream(int streamFlags) {
		if(streamFlags < 0 || streamFlags > MAX_STREAM_FLAGS){
			return ImiErrorCode.IMI_INVALID_PARAM.toNative();
		}
		// Only records the status. The stop still goes ahead.
		if (b_DeviceOpenning) {
			m_Status.setStatus(4, ImiErrorCode.IMI_INVALID_OPERATION.toNative());
		}
    	// The call counts as open if the device is open, or, on UVC devices, if the camera alone
    	// is open.
    	if (!b_DeviceOpened && !(bSupportUVC && b_CameraOpened)) {
    		return ImiErrorCode.IMI_NOT_OPEN.toNative();
    	}
    	
    	// Already-stopped streams return OK without turning group mode off.
    	if (isStreamOff(streamFlags)){
			ImiLog.w( "streams was already stoped");
			return ImiErrorCode.IMI_OK.toNative();
		}
		int ret = -1;
    	
    	// Group mode is switched off before any stream is closed.
    	setEnableGroup(false);
    	              
		// This path runs only on UVC devices when COLOR and at least one non-color stream are
		// stopped in one call. The camera and the device streams are then closed in parallel.
		if (bSupportUVC && (isFlagOn(streamFlags, ImiStreamType.DEPTH) || 
                isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) ||
                isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) ||
                isFlagOn(streamFlags, ImiStreamType.SKELETON) ||
                isFlagOn(streamFlags, ImiStreamType.IR) ||
				isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)||
				isFlagOn(streamFlags, ImiStreamType.FLOOD_IR))&& isFlagOn(streamFlags, ImiStreamType.COLOR)) {
            // Rejects a second combined stop while one is still in progress.
            if (b_StreamStopping) {
            	ImiLog.w( "Stream is stopping !");
            	return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
            }
            if (b_DeviceOpened && b_CameraOpened) {
                b_StreamStopping = true;
                // Sized for the two tasks submitted below. The color task counts down even when
                // close() throws IllegalStateException, so that throw alone cannot hold the wait
                // to its full timeout.
                m_stopStreamLatch = new CountDownLatch(2);
				if (m_CurDeviceWrapper != null && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200
						&& m_Streams.get(ImiStreamType.COLOR).isOpened()) {
					// A portrait device closing DEPTH_IR skips syncFrames(false). Every other A200
					// case with color open turns sync off first.
					if (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR) && m_DeviceAttribute.isPortraitDevice()){
						ImiLog.d("portrait  deivce close depth_ir stream no need set sync");
					}
					else {
						syncFrames(false);
					}
				}
                    m_multiFrameThreadPool.execute(new StopCameraStreamThread(this));
                    m_multiFrameThreadPool.execute(new StopDeviceStreamThread(this, streamFlags));
					
					try {
						// The wait gives up after 20 s. Success is judged only by isStreamOff().
						// If streams are still on, or the wait is interrupted, ret stays -1.
						m_stopStreamLatch.await(20, TimeUnit.SECONDS);
						if (isStreamOff(streamFlags)) {
							ret = 0;
						}
					} catch (InterruptedException e) {
						ImiLog.e( "stopStream:InterruptedException catch Exception = " + e.getMessage());
					}
					b_StreamStopping = false;
            }
            else{
                ret = ImiErrorCode.IMI_NOT_OPEN.toNative();
            }
			return ret;
		}
		
        // Streams close one after another in this order, and ret keeps only the last close result.
        // For DEPTH|COLOR, a failed DEPTH close is overwritten by the COLOR result.
        if(isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
			ret = m_Streams.get(ImiStreamType.DEPTH).close();
		}
        if(isFlagOn(streamFlags, ImiStreamType.IR)) {
			ret = m_Streams.get(ImiStreamType.IR).close();
		}
        if(isFlagOn(streamFlags, ImiStreamType.COLOR)) {
			ret = m_Streams.get(ImiStreamType.COLOR).close();
		}
        if(isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {	
			ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).close();
		}						
        if(isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
			ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).close();
		}						
        if(isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
			ret = m_Streams.get(ImiStreamType.SKELETON).close();
		}
		if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)) {
			ret = m_Streams.get(ImiStreamType.DEPTH_IR).close();
		}
		if(isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
			ret = m_Streams.get(ImiStreamType.FLOOD_IR).close();
		}
        return ret;
	}

	/**
	 * Returns the data buffers of the group handed out last time to their free queues. Each queue
	 * is locked on its own.
	 */
	private void pushbackFreeBuffer(ImiGroupFrames groupFrames) {
        if (groupFrames.colorFrame != null && groupFrames.colorFrame.getData() != null) {
        	synchronized(colorDataQueueFree) {
        		colorDataQueueFree.offer(groupFrames.colorFrame.getData());
        	}
        }
		
		if (groupFrames.depthIrFrame != null && groupFrames.depthIrFrame.getData() != null) {
			synchronized(depthirDataQueueFree) {
				depthirDataQueueFree.offer(groupFrames.depthIrFrame.getData());
			}	
		}	
    }

	/**
     * 读取视频组帧数据<br>
     * 
     * @param	timeout(ms) 超时时间
     * @return  返回ImiGroupFrames综合帧对象
     */
    public ImiGroupFrames readNextGroupFrames(int timeout) throws InterruptedException {
    	ImiGroupFrames g = null;
    	
    	if (!bGroupFrame) {
    		ImiLog.w( "group frame is not enabled!");
    		return null;
    	}
		
		synchronized(groupFramesQueueFront) {
			g = groupFramesQueueFront.poll();
			if (g == null) {
				// A timeout of 0 waits until notified. There is only one poll after waking, so a
				// timeout or an early wake returns null.
				groupFramesQueueFront.wait(timeout);
				g = groupFramesQueueFront.poll();
			}
		}
		
		// The same groupFrames instance is returned on every call. A caller's earlier reference
		// therefore changes on the next successful read, and its old buffers are recycled.
		if (g != null) {
	        groupFrames.frameType = g.frameType;
	        
        	pushbackFreeBuffer(groupFrames);

			groupFrames.colorFrame = g.colorFrame;
			groupFrames.depthIrFrame = g.depthIrFrame;

			return groupFrames;
		}
		else {
			return null;
		}
    }
    /**
     * 读取视频帧数据<br>
     * 直接从视频流读取指定视频流的帧数据
     * @param	streamType 视频流类型
     * @param   timeout(ms) 超时时间
     * @return  返回ImiFrame帧对象
     */
    public ImiFrame readNextFrame(ImiStreamType streamType, int timeout) {
    	// Closed streams sleep 10 ms before returning null, so polling loops do not spin.
    	if(!b_DeviceOpened && (streamType==ImiStreamType.DEPTH || streamType==ImiStreamType.IR
    			|| streamType==ImiStreamType.DEPTH_SKELETON || streamType==ImiStreamType.USER_INDEX_SKELETON
    			|| streamType==ImiStreamType.SKELETON || streamType == ImiStreamType.DEPTH_IR||streamType == ImiStreamType.FLOOD_IR)) {
    		SystemClock.sleep(10);
			return null;
		}
    	else {
    		// On UVC devices color depends on the camera being open. Otherwise it depends on the
    		// device being open.
    		if (streamType == ImiStreamType.COLOR && ((bSupportUVC && !b_CameraOpened) || (!bSupportUVC && !b_DeviceOpened) || !bSupportColorStream)) {
    			SystemClock.sleep(10);
    			return null;
    		}
    	}
    	if (m_Streams != null && m_Streams.get(streamType) != null)
    		return m_Streams.get(streamType).readNextFrame(timeout);
    	else {
    		SystemClock.sleep(10);
    		return null;
    	}
    }

	/**
	 * This pool runs both the per-stream read tasks and the stop tasks.
	 */
	private ExecutorService m_multiFrameThreadPool = Executors.newFixedThreadPool(4);
	/**
	 * Color reads use a timeout of 0. The depth and IR reads use 5.
	 */
	private int m_readMutilFrameTimeOut = 0;
	private int m_readMutilFrameOtherTimeOut = 5;
	private CountDownLatch m_multiLatch = null;
	private boolean m_multiUpdateColor = false;
	private boolean m_multiUpdateDepthorIR = false;

	/**
	 * Copies the frame into a direct buffer kept per stream, which is reallocated only when the
	 * capacity changes. The latch is counted down whether or not a frame arrived.
	 */
	private class ColorFrameThread implements Runnable {

		public void run() {
			ImiFrame colorFrame = readNextFrame(ImiStreamType.COLOR, m_readMutilFrameTimeOut);
			if(colorFrame != null){
				ByteBuffer buffer = m_Streams.get(ImiStreamType.COLOR).m_multiBuffer;
				if ((buffer == null)||(buffer.capacity() != colorFrame.getData().capacity())) {
					m_Streams.get(ImiStreamType.COLOR).m_multiBuffer = ByteBuffer.allocateDirect(colorFrame.getData().capacity());
					buffer = m_Streams.get(ImiStreamType.COLOR).m_multiBuffer;
				}			
				buffer.position(0);
				buffer.order(ByteOrder.nativeOrder());
				buffer.put(colorFrame.getData());
				buffer.position(0);
				m_multiFrames.colorFrame = colorFrame;
				// The frame now points at the reused buffer, so the next read of this stream
				// overwrites its contents.
				m_multiFrames.colorFrame.setData(buffer);	
				m_multiUpdateColor = true;
			}
			m_multiLatch.countDown();
		}
	}
	private class DepthFrameThread implements Runnable {
		public void run() {
			ImiFrame depthFrame = readNextFrame(ImiStreamType.DEPTH,m_readMutilFrameOtherTimeOut);
			if(depthFrame != null){
				ByteBuffer buffer = m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer;
				if ((buffer == null)||(buffer.capacity() != depthFrame.getData().capacity())) {
					m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer = ByteBuffer.allocateDirect(depthFrame.getData().capacity());
					buffer = m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer;
				}			
				buffer.position(0);
				buffer.order(ByteOrder.nativeOrder());
				buffer.put(depthFrame.getData());
				buffer.position(0);
				m_multiFrames.depthFrame = depthFrame;
				m_multiFrames.depthFrame.setData(buffer);
				m_multiUpdateDepthorIR = true;
			}
			m_multiLatch.countDown();
		}
	}
	private class DepthIRFrameThread implements Runnable {
		public void run() {
			ImiFrame depthIRFrame = readNextFrame(ImiStreamType.DEPTH_IR,m_readMutilFrameOtherTimeOut);
			if(depthIRFrame != null) {
				// The combined frame holds the depth data in its first half and the IR data in its second half
				ByteBuffer depthIRData = depthIRFrame.getData();
				ByteBuffer bufferDepth = m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer;
				// The combined buffer is split in half. A capacity of 614400 gives depth bytes
				// 0–307199 and IR bytes 307200–614399, and each frame reports half the size. With
				// an odd capacity the last byte is copied to neither half.
				if ((bufferDepth == null)||(bufferDepth.capacity() != depthIRData.capacity() / 2)) {
					m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer = ByteBuffer.allocateDirect(depthIRData.capacity() / 2);
					bufferDepth = m_Streams.get(ImiStreamType.DEPTH).m_multiBuffer;
				}
				byte[] buffertemp = new byte[depthIRData.capacity()];
				depthIRData.get(buffertemp);
				bufferDepth.position(0);
				bufferDepth.order(ByteOrder.nativeOrder());
				bufferDepth.put(buffertemp, 0, depthIRData.capacity() / 2);
				bufferDepth.position(0);
				m_multiFrames.depthFrame = new ImiFrame(ImiStreamType.DEPTH.toNative(),depthIRFrame.getmPixelFormat(), depthIRFrame.getFrameNum(), depthIRFrame.getFps(),depthIRFrame.getWidth(),depthIRFrame.getHeight(),depthIRFrame.getSize() / 2,depthIRFrame.getTimeStamp(),bufferDepth,null,depthIRFrame.getRotationAngle().toNative(),depthIRFrame.getBitPerPixelType().toNative(),depthIRFrame.getPictureType().toNative());
				
				ByteBuffer bufferIR = m_Streams.get(ImiStreamType.IR).m_multiBuffer;
				if ((bufferIR == null)||(bufferIR.capacity() != depthIRData.capacity() / 2)) {
					m_Streams.get(ImiStreamType.IR).m_multiBuffer = ByteBuffer.allocateDirect(depthIRData.capacity() / 2);
					bufferIR = m_Streams.get(ImiStreamType.IR).m_multiBuffer;
				}
				bufferIR.position(0);
				bufferIR.order(ByteOrder.nativeOrder());
				bufferIR.put(buffertemp, depthIRData.capacity() / 2, depthIRData.capacity() / 2);
				bufferIR.position(0);
				m_multiFrames.irFrame = new ImiFrame(ImiStreamType.IR.toNative(),depthIRFrame.getmPixelFormat(), depthIRFrame.getFrameNum(), depthIRFrame.getFps(),depthIRFrame.getWidth(),depthIRFrame.getHeight(),depthIRFrame.getSize() / 2,depthIRFrame.getTimeStamp(),bufferIR,null,depthIRFrame.getRotationAngle().toNative(),depthIRFrame.getBitPerPixelType().toNative(),depthIRFrame.getPictureType().toNative());
				m_multiUpdateDepthorIR = true;
			}
			m_multiLatch.countDown();
		}
	}
	private class FloodIRFrameThread implements  Runnable {
		public void run(){
			ImiFrame floodIRFrame = readNextFrame(ImiStreamType.FLOOD_IR, m_readMutilFrameOtherTimeOut);
			if(floodIRFrame != null ){
				ByteBuffer buffer = m_Streams.get(ImiStreamType.FLOOD_IR).m_multiBuffer;
				if ((buffer == null)||(buffer.capacity() != floodIRFrame.getData().capacity())) {
					m_Streams.get(ImiStreamType.FLOOD_IR).m_multiBuffer = ByteBuffer.allocateDirect(floodIRFrame.getData().capacity());
					buffer = m_Streams.get(ImiStreamType.FLOOD_IR).m_multiBuffer;
				}
				buffer.position(0);
				buffer.order(ByteOrder.nativeOrder());
				buffer.put(floodIRFrame.getData());
				buffer.position(0);
				// DEPTH_IR and FLOOD_IR both write irFrame, so when both run, the one that
				// finishes last is kept.
				m_multiFrames.irFrame = floodIRFrame;
				m_multiFrames.irFrame.setData(buffer);
				m_multiUpdateDepthorIR = true;
			}
			m_multiLatch.countDown();
		}
	}

}
