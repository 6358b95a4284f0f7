package com.drarelio.api.iminect;

import android.content.Context;
import android.os.AsyncTask;
import android.support.annotation.NonNull;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.util.HashMap;
import java.util.Locale;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class ImiDevice {
	
	private Context m_context = null;
	private ImiUsbPermissionHelper m_UsbHelper = null;
	private OpenDeviceListener m_openlistener = null;
	
	private long m_deviceHandle = -1;
	private long m_cameraHandle = -1;
	
	private ImiDeviceAttribute m_DeviceAttribute = null;
	private boolean bSupportUVC = false;
	private boolean bSupportColorStream = true;
	
	private boolean b_DeviceOpened = false;
	private boolean b_CameraOpened = false;
	private boolean b_DeviceOpenning = false;
	private volatile boolean b_DeviceClosing = false;
	private boolean b_EnableFramesSync = true;
	private boolean b_SyncFramesOn = false;
	private boolean b_SyncFramesExecuting = false;
	private int m_CameraAEMode = 0;

	private int tmp_CameraErrorCode = -1;
	private int tmp_DeviceErrorCode = -1;

	private ImiStatus m_Status = null;
	private DeviceStateListener m_deviceStateListener = null;
	private ImiUsbPermissionHelper.ImiDeviceWrapper m_CurDeviceWrapper = null;
	
	private CountDownLatch m_openDeviceLatch = null;
	private CountDownLatch m_startStreamLatch = null;
	private CountDownLatch m_stopStreamLatch = null;
	
	private class AwaitThread implements Runnable{

		private final ImiDevice imidevice;
		private final CountDownLatch latch;
		private final int streamFlags;

		public AwaitThread(ImiDevice imidevice,CountDownLatch latch, int streamFlags) {
			this.imidevice = imidevice;
			this.latch = latch;
			this.streamFlags = streamFlags; 
		}
		
		@Override
		public void run() {
			try {
				// The await result is ignored, so a 120 s timeout falls through to the same flag
				// checks as a normal release.
				latch.await(120, TimeUnit.SECONDS);
				// Must be cleared before close() below, which refuses while an open is in
				// progress.
				b_DeviceOpenning = false;

	            if ( (b_DeviceOpened && b_CameraOpened && isStreamOn(streamFlags)) ) {
	            		m_Status.setStatus(0, 0);
	            		m_openlistener.onOpenDeviceSuccess();
	            } else{
					// Copied before close(), which resets both codes to -1.
					final int deviceErrorCode = tmp_DeviceErrorCode;
					final int cameraErrorCode = tmp_CameraErrorCode;
					ImiLog.e("AwaitThread OPEN failed");

	    			imidevice.close();
	        		String errmsg = "open device failed";
	    			// Checked in this order, first match wins. The callback below fires only when
	    			// at least one code is non-zero, and the camera's code is preferred.
	    			if (cameraErrorCode == ImiErrorCode.IMI_DEVICE_BUSY.toNative()
	    					|| deviceErrorCode == ImiErrorCode.IMI_DEVICE_BUSY.toNative()) {
	    				errmsg = "device busy";
	    			} else if (cameraErrorCode == ImiErrorCode.IMI_INVALID_DEVICE.toNative()
	    					|| deviceErrorCode == ImiErrorCode.IMI_INVALID_DEVICE.toNative()) {
	    				errmsg = "Device is not UVC-compliant";
	    			} else if (cameraErrorCode == ImiErrorCode.IMI_INVALID_MODE.toNative()
	    					|| deviceErrorCode == ImiErrorCode.IMI_INVALID_MODE.toNative()) {
	    				errmsg = "Mode not supported";
	    			} else if (cameraErrorCode == -9
	    					|| deviceErrorCode == -9) {
	    				errmsg = "UVC pipe error";
	    			} else if (b_CameraOpened && b_DeviceOpened && cameraErrorCode != 0 && deviceErrorCode != 0) {
	            		errmsg = "start Camera+Device stream failed";
	    			} else if (cameraErrorCode != 0 && b_CameraOpened) {
	            		errmsg = "start Camera stream failed";
	    			} else if (deviceErrorCode != 0 && b_DeviceOpened) {
	            		errmsg = "start Device stream failed";
	    			}
	            	// 用哪個就顯示哪個吧
	            	if (cameraErrorCode != 0) {
	            		m_openlistener.onOpenDeviceFailed( "[" + cameraErrorCode + "] " + errmsg );
	            	} else if (deviceErrorCode != 0) {
	            		m_openlistener.onOpenDeviceFailed( "[" + deviceErrorCode + "] " + errmsg );
	            	}
	            }
			} catch (InterruptedException e) {
				// When interrupted, no listener callback is made.
				ImiLog.e("awaitInTask OPEN failed catch " + e.toString());
			}
		}
	}
	
	private void awaitInTask(ImiDevice imidevice,CountDownLatch latch, int streamFlags) {

		// Same wait-and-report logic as AwaitThread, run on the shared thread pool so a wait of up
		// to 120 s does not hold up other tasks.
		new ImiLoaderTask(){
			
			@Override
			protected int doTask() throws IOException {
				ImiLog.d("!!ImiLoaderTask awaitInTask");
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				try {
					latch.await(120, TimeUnit.SECONDS);
					b_DeviceOpenning = false;

					ImiLog.d("!!end open");
		            if ( (b_DeviceOpened && b_CameraOpened && isStreamOn(streamFlags)) ) {
		            		// reset status
		            		m_Status.setStatus(0, 0);
		            		// trigger callback
		            		m_openlistener.onOpenDeviceSuccess();
		            } else{
						final int deviceErrorCode = tmp_DeviceErrorCode;
						final int cameraErrorCode = tmp_CameraErrorCode;
						ImiLog.e("awaitInTask OPEN failed");

		    			// The codes were copied above because close() resets them to -1.
		    			imidevice.close();
		        		String errmsg = "open device failed";
		    			if (cameraErrorCode == ImiErrorCode.IMI_DEVICE_BUSY.toNative()
		    					|| deviceErrorCode == ImiErrorCode.IMI_DEVICE_BUSY.toNative()) {
		    				errmsg = "device busy";
		    			} else if (cameraErrorCode == ImiErrorCode.IMI_INVALID_DEVICE.toNative()
		    					|| deviceErrorCode == ImiErrorCode.IMI_INVALID_DEVICE.toNative()) {
		    				errmsg = "Device is not UVC-compliant";
		    			} else if (cameraErrorCode == ImiErrorCode.IMI_INVALID_MODE.toNative()
		    					|| deviceErrorCode == ImiErrorCode.IMI_INVALID_MODE.toNative()) {
		    				errmsg = "Mode not supported";
		    			} else if (cameraErrorCode == -9
		    					|| deviceErrorCode == -9) {
		    				errmsg = "UVC pipe error";
		    			} else if (b_CameraOpened && b_DeviceOpened && cameraErrorCode != 0 && deviceErrorCode != 0) {
		            		errmsg = "start Camera+Device stream failed";
		    			} else if (cameraErrorCode != 0 && b_CameraOpened) {
		            		errmsg = "start Camera stream failed";
		    			} else if (deviceErrorCode != 0 && b_DeviceOpened) {
		            		errmsg = "start Device stream failed";
		    			}
		            	// 用哪個就顯示哪個吧
		            	if (cameraErrorCode != 0) {
		            		m_openlistener.onOpenDeviceFailed( "[" + cameraErrorCode + "] " + errmsg );
		            	} else if (deviceErrorCode != 0) {
		            		m_openlistener.onOpenDeviceFailed( "[" + deviceErrorCode + "] " + errmsg );
		            	}
		            }

				} catch (InterruptedException e) {
					ImiLog.e("awaitInTask OPEN failed catch " + e.toString());
				}
				
				return 0;
			}
		}.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
		
	}
	
	/**
	 * Writes fd as decimal text into sonixfwfd.txt, under the configured data path if one is set,
	 * else the app's files directory.
	 */
	private void SetSonixFwFd(int fd) {
		// write the sonix device fd to sonixfwfd.txt
		ImiLog.d("set Sonix fd = " + fd);
		File filepath = null;
		if(null != ImiNect.getConfigureDataPath()){
			try {
				// If this throws, filepath stays null and File(null, name) resolves sonixfwfd.txt
				// against the current working directory.
				filepath = new File(ImiNect.getConfigureDataPath());
				if (!filepath.exists()) {
					filepath.mkdirs();
				}
			} catch (Exception e) {
				ImiLog.d("@@@@@ set Sonix fd file path error " );
				e.printStackTrace();
			}
		} else {
			filepath = m_context.getFilesDir();
		}
			
		File file = new File(filepath, "sonixfwfd.txt");
		try {
			// Deleting first means the file only ever holds the latest fd, never an appended
			// history.
			if (file.exists()) {
				ImiLog.d("sonixfwfd.txt exsit and delete");
				file.delete();
			}
			if (file.createNewFile()) {
				ImiLog.d("create sonixfwfd.txt success");
				// "rwd" makes each write reach storage before returning; on a freshly created file
				// the seek below lands at 0.
				RandomAccessFile raf = new RandomAccessFile(file, "rwd");
				raf.seek(file.length());
				// For example, fd 57 is written as the two bytes "57".
				String strcontext = String.format(Locale.getDefault(), "%d", fd);
				raf.write(strcontext.getBytes());
				raf.close();
			}
		} catch (IOException e) {
			e.printStackTrace();
		}

	}
	
	/**
	 * Drops the last two path segments, e.g. "/dev/bus/usb/001/002" gives "/dev/bus/usb"; the
	 * leading empty element keeps the leading slash. Returns null for null, empty, or fewer than
	 * three segments.
	 */
	private String getUSBFSName(String name) {
		String result = null;
		String[] v = null;
		if (!TextUtils.isEmpty(name)) {
			v = name.split("/");
		}
		if (v != null && v.length > 2) {
			StringBuilder sb = new StringBuilder(v[0]);
			for (int i = 1; i < v.length - 2; ++i) {
				sb.append("/").append(v[i]);
			}
			result = sb.toString();
		}
		return result;
	}
	
	private int openDevice(int vid, int pid, int fd, String usbFsPath) {
		// Without a positive fd and a usbfs path, returns -1 and skips the native call.
		if (fd > 0 && !TextUtils.isEmpty(usbFsPath)){
			return NativeMethods.checkReturnStatus
					(NativeMethods.imiOpenDevice2(vid, pid, fd, usbFsPath, this, ImiDeviceFlags.IMI_DEVICE.toNative()));
		}else{
			return -1;
		}
	}

	private int openDevice(@NonNull String deviceUri) {
		// An empty URI returns IMI_INVALID_PARAM and skips the native call.
		if (TextUtils.isEmpty(deviceUri)){
			return ImiErrorCode.IMI_INVALID_PARAM.toNative();
		}else{
			return NativeMethods.checkReturnStatus(NativeMethods.imiOpenDevice(deviceUri, this, ImiDeviceFlags.IMI_DEVICE.toNative()));
		}
	}
	
	private int openCamera(int venderId, int productId, int fd, int busNum ,int devAddr, String usbfs) {
		return NativeMethods.nativeOpenCamera2(this, venderId, productId, fd, busNum, devAddr, usbfs);
	}
	
	private int syncFrames(boolean bsync) {
		synchronized (this) {
			
			// Returns 0 with no native call when a call is already executing or the requested
			// state is already set.
			if ( b_SyncFramesExecuting || ( b_SyncFramesOn == bsync ) ) {
				return 0;
			} else {
				// Turning sync off is allowed even when sync is disabled, as long as it is
				// currently on.
				if ( b_EnableFramesSync || b_SyncFramesOn ) {
					// do nothing
				} else {
					ImiLog.d("FramesSync is Off");
					return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
				}
			}
			
			b_SyncFramesExecuting = true;
			int ret = NativeMethods.nativeSetFramesSync(m_cameraHandle, bsync);
			if ( ret != 0 ){
				// The status code differs depending on whether an open is still in progress.
				if ( b_DeviceOpenning ){
					m_Status.setStatus(27, ret);
				}else{
					m_Status.setStatus(58, ret);
				}
			}
			ImiLog.d("syncFrames " + bsync + " ret = " + ret);
			// The requested state is recorded even when the native call failed.
			b_SyncFramesOn = bsync;
			b_SyncFramesExecuting = false;
			
			return ret;
		}
	}
	
	/** 
	 * @Note SetExposureArea
	 */
	public int setExposureArea(int startX,int startY,int areaWidth,int areaHeight){
		int ret = -1 ;
		// Only an IMI_A200 with the COLOR stream opened is handled; anything else returns -1.
		if ( m_CurDeviceWrapper != null && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200 &&
				m_Streams.get(ImiStreamType.COLOR).isOpened() ){
			ret = NativeMethods.nativeSetExposureArea(m_cameraHandle , startX , startY , areaWidth , areaHeight);			
		}
		ImiLog.d("SetExposureArea  ret = " + ret);
		return ret;
	}
	
	/** 
	 * @Note ClearExposureArea 
	 */
	public int clearExposureArea(){
		int ret = -1;
		if ( m_CurDeviceWrapper != null && m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200 &&
				m_Streams.get(ImiStreamType.COLOR).isOpened() ){
			ret = NativeMethods.nativeClearExposureArea(m_cameraHandle);
			
		}
		ImiLog.d("ClearExposureArea  ret = " + ret);
		return ret;
		
	}

	/** 
	 * @Note close device
	 */
	public int close() {
		
		// The check and the setting of b_DeviceClosing happen under one lock, so only one close
		// runs at a time, and none runs while an open is in progress.
		synchronized (this) {
			if (b_DeviceClosing){
				ImiLog.w("Device is closing !");
				return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
			}else if(b_DeviceOpenning){
				ImiLog.w("Device is openning !");
				return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
			}
			b_DeviceClosing = true;
			// The camera counts as open here only when UVC is supported; with nothing open, just
			// the USB helper is released.
			if ((!b_DeviceOpened && (!bSupportUVC || !b_CameraOpened))){
				if (null != m_UsbHelper){
					m_UsbHelper.close();
					m_UsbHelper.destroy();
					m_UsbHelper = null;
				}
				b_DeviceClosing = false;
				return ImiErrorCode.IMI_NOT_OPEN.toNative();
			}
		}
		
		// The listener is cleared first so no state callbacks arrive during teardown.
		m_deviceStateListener = null;
			
		long stopTime  = System.currentTimeMillis();
		
		// Streams are stopped before the camera and device handles are closed.
		stopStream(MAX_STREAM_FLAGS);
		
		ImiLog.d("stopStream all use " + (System.currentTimeMillis() - stopTime));
		if (b_CameraOpened) {
			tmpCameraTime = System.currentTimeMillis();
			int ret = NativeMethods.nativeCloseCamera(m_cameraHandle);
			if (0 == ret)
				ImiLog.d("Camera Closed use " +  (System.currentTimeMillis() - tmpCameraTime));
			else
				ImiLog.e("Camera Close failed ret = " + ret);
		}
		if (b_DeviceOpened) {
			tmpDeviceTime = System.currentTimeMillis();
			// Close failures are only logged; all state below is reset anyway and 0 is returned.
			int ret = NativeMethods.checkReturnStatus(NativeMethods.imiCloseDevice(m_deviceHandle));
			if ( ret  == ImiErrorCode.IMI_OK.toNative()  ){
				ImiLog.d("Device Closed use " + (System.currentTimeMillis() - tmpDeviceTime));
			}else{
				ImiLog.e("Device Close failed ret = " + ret );
			}
		}
		//reset parameters and release resources 
		
		m_context = null;
		if ( null != m_UsbHelper ){
			if (!b_DeviceOpenning)
				m_UsbHelper.close();
			m_UsbHelper.destroy();
			m_UsbHelper = null ;
		}
		m_CurDeviceWrapper = null ;
		
		bSupportColorStream = true;
		
		b_EnableFramesSync = true;
		b_SyncFramesOn = false;
		b_SyncFramesExecuting = false;
		m_CameraAEMode = 0;
		tmp_CameraErrorCode = -1;
		tmp_DeviceErrorCode = -1;

		m_DeviceAttribute = null;
		
		m_deviceHandle = -1;
		b_DeviceOpened = false;
		
		m_cameraHandle = -1;
		b_CameraOpened = false;
		bSupportUVC = false;
		
		for (ImiStream s : m_Streams.values()) {
			s.reset();
		}
		m_openDeviceLatch = null;
		m_startStreamLatch = null;
		m_stopStreamLatch = null;
		
		b_DeviceClosing = false;
		setEnableGroup(false);
		
		ImiLog.d("close end");
		return 0;
	}
	
	// thread use to start Camera and Device stream in Camera+Device mixed mode
	private class StartMixCameraDeviceStreamThread implements Runnable {

		private final ImiDevice imidevice;

		private final int streamFlags;
		
		public StartMixCameraDeviceStreamThread(ImiDevice imidevice, int streamFlags ) {
			this.imidevice = imidevice;
			this.streamFlags = streamFlags;
		}

		@Override
		public void run() {
			ImiLog.d("StartDeviceStreamThread startDeviceStream");
			int ret = -1;
			try {
				// Only the first of DEPTH, DEPTH_SKELETON, USER_INDEX_SKELETON, SKELETON is
				// opened; IR, DEPTH_IR and FLOOD_IR each open independently.
				if ( isFlagOn(streamFlags, ImiStreamType.DEPTH) ) {
					ret = m_Streams.get(ImiStreamType.DEPTH).open();
				}else if(isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
					ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
				}else if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
					ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
				}else if (isFlagOn(streamFlags, ImiStreamType.SKELETON)){
					ret = m_Streams.get(ImiStreamType.SKELETON).open();
				}
				if (isFlagOn(streamFlags, ImiStreamType.IR)) {
					ret = m_Streams.get(ImiStreamType.IR).open();
				}
				if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)){
					ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
				}
				if(isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)){
					ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
				}
				// COLOR is always opened last, so ret, and the recorded device code, hold COLOR's
				// result.
				ret = m_Streams.get(ImiStreamType.COLOR).open();
			} catch (IllegalStateException e) {
				ImiLog.e("IllegalStateException start Device stream");
			}
			// If an open throws IllegalStateException, ret keeps the last completed result, or -1
			// if none completed.
			tmp_DeviceErrorCode = ret;
			// Counted down twice because this one thread does both the camera and the device share
			// of the start latch.
			m_startStreamLatch.countDown();
			m_startStreamLatch.countDown();
		}
	}
	
	
	// thread use to start device streams
	private class StartDeviceStreamThread implements Runnable {

		private final ImiDevice imidevice;
		
		private final int streamFlags;

		public StartDeviceStreamThread(ImiDevice imidevice, int streamFlags) {
			this.imidevice = imidevice; 
			this.streamFlags = streamFlags;
		}

		@Override
		public void run() {
			ImiLog.d("StartDeviceStreamThread startDeviceStream");
			int ret = -1;
			try {
				if ( isFlagOn(streamFlags, ImiStreamType.DEPTH) ) {
					ret = m_Streams.get(ImiStreamType.DEPTH).open();
				}else if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
					ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
				}else if(isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
					ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
				}else if(isFlagOn(streamFlags, ImiStreamType.SKELETON)){
					ret = m_Streams.get(ImiStreamType.SKELETON).open();
				}
				if (isFlagOn(streamFlags, ImiStreamType.IR)) {
					ret = m_Streams.get(ImiStreamType.IR).open();
				}
				
				if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)){
					ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
				}
				
				if(isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)){
					ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
				}				
				
			} catch (IllegalStateException e) {
				ImiLog.e("IllegalStateException start Device stream");
			}
			// Releases only the device share of the start latch; ret holds the last stream opened.
			tmp_DeviceErrorCode = ret;
			m_startStreamLatch.countDown();
		}
	}
	
	private HashMap<ImiStreamType, ImiStream> m_Streams = null;
	
	private long tmpDeviceTime = 0 ;
	private long tmpCameraTime = 0 ;


	/**
	 * Each type is a distinct bit so types combine by OR, e.g. COLOR | DEPTH = 0x3.
	 */
	public static enum ImiStreamType {
		COLOR(0x1 << 0), 
		DEPTH(0x1 << 1), 
		IR(0x1 << 2), 
		DEPTH_SKELETON(0x1 << 3) ,
		USER_INDEX_SKELETON(0x1<<4),
		SKELETON(0x1 << 5),
		DEPTH_IR(0x1 << 6),
		FLOOD_IR(0x1 << 7);
		private final int mValue;
		public int toNative(){
			return mValue;
		}
		/**
		 * Matches single-bit values only; a combined mask such as 0x3 throws
		 * NoSuchElementException.
		 */
		public static ImiStreamType fromNative( int value ){
			for (ImiStreamType v : values() ){
				if ( v.mValue == value){
					return v;
				}
			}
			throw new NoSuchElementException();
		}
		private ImiStreamType(int value){
			mValue = value;
		}
	}
	
}
