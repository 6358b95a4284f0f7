package com.drarelio.api.iminect;

import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

public class ImiDevice {
	
	private ImiDeviceAttribute		m_DeviceAttribute = null;
	private		boolean				bSupportUVC = false;

	private boolean b_DeviceOpened;

	private boolean b_CameraOpened;
	private boolean b_DeviceOpenning;
	private volatile boolean b_DeviceClosing = false;
	private boolean b_StreamStarting = false;

	private ImiStatus	m_Status = null;

	private static ImiDriverInfo 				m_driverInfo = null;
	
	private		ImiUsbPermissionHelper.ImiDeviceWrapper	m_CurDeviceWrapper;
	private		CountDownLatch							m_startStreamLatch;

	private HashMap<ImiStreamType, ImiStream> m_Streams;

	/**
	 * Each value is a distinct single bit, so streams combine with "|" into one flags int, e.g.
	 * COLOR | DEPTH = 0x0001 | 0x0002 = 0x0003.
	 */
	public enum ImiStreamType{
		COLOR(0x0001),DEPTH(0x0002), IR(0x0004), 
		DEPTH_SKELETON(0x0008), USER_INDEX_SKELETON(0x0010), SKELETON(0x0020),	
		DEPTH_IR(0x0040),		//for portrait
		FLOOD_IR(0x0080);
		private final int mValue;
		
		public int toNative()
		{
			return mValue;
		}
		
		/**
		 * Matches single flags only; a combined value such as 0x0003 matches no constant and
		 * throws NoSuchElementException.
		 */
		public static ImiStreamType fromNative(int value) 
		{
			for (ImiStreamType type : ImiStreamType.values()) {
				if (type.mValue == value) {
					return type;
				}
			}throw new NoSuchElementException();
		}
		ImiStreamType(int value) {
            mValue = value;
        }
	};

	/**
	 * Fixed pool of four threads; the mixed color-plus-depth start runs its work here while the
	 * caller waits on m_startStreamLatch.
	 */
	private ExecutorService m_multiFrameThreadPool = Executors.newFixedThreadPool(4);	

	/**
	 * Initialize stream(open stream).
	 *
	 * Note: This is a auxiliary function before streaming
	 *
	 * @param   streamFlags  	Open stream by the combination flag(can be several flag f "|" operation).Such as :(ImiNect.ImiStreamType.COLOR | ImiNect.ImiStreamType.DEPTH)
	 * @return  If success is 0(IMI_OK),otherwise an error code will be returned
	 */
	private int initStream(int streamFlags)
	{
		int ret = -1;

        if ((streamFlags < 0) || (streamFlags > MAX_STREAM_FLAGS)) {
            if (b_DeviceOpenning) {
                m_Status.setStatus(2, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            } else {
                m_Status.setStatus(45, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            }
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }

		// Passes if the device is open, or if UVC is supported and the camera is open; the mixed
		// start below needs both open.
		if (!b_DeviceOpened && (!bSupportUVC || !b_CameraOpened)) {
			m_Status.setStatus(44, ImiErrorCode.IMI_NOT_OPEN.toNative());
			return ImiErrorCode.IMI_NOT_OPEN.toNative();
		}


        // Starting streams that are already on counts as success, so repeated calls do not reopen
        // them.
        if (isStreamOn(streamFlags)) {
            ImiLog.w("streams was already started");
            return ImiErrorCode.IMI_OK.toNative();
        }

		// A null wrapper is treated like an A200 here. Only an already-open stream is compared
		// with the request; combinations inside one request are left to isStreamFlagsInvalid.
		if (m_CurDeviceWrapper == null || m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200)
		{
			if ((m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(streamFlags, ImiStreamType.IR)) ||
					(m_Streams.get(ImiStreamType.IR).isOpened() && isFlagOn(streamFlags, ImiStreamType.DEPTH))) {
				m_Status.setStatus(48, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
				ImiLog.w("this Device is not support Depth and IR together");
				return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			}else if ((m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) ||
					(m_Streams.get(ImiStreamType.FLOOD_IR).isOpened() && isFlagOn(streamFlags, ImiStreamType.DEPTH))) {
				m_Status.setStatus(48, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
				ImiLog.w("this Device is not support Depth and FLOOD_IR together");
				return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			}
		}
		else
		{
			if ((m_Streams.get(ImiStreamType.COLOR).isOpened() && isFlagOn(streamFlags, ImiStreamType.IR)) ||
					!m_Streams.get(ImiStreamType.IR).isOpened() || !isFlagOn(streamFlags, ImiStreamType.COLOR)) {
				// no combination restriction on non-A200 devices
			}
		}

		if(m_driverInfo != null)
		{
			// Drivers other than USB reject IR and DEPTH_IR outright.
			if(m_driverInfo.getDriverType() != ImiDriverType.IMI_DRIVER_USB)
			if((isFlagOn(streamFlags, ImiStreamType.IR)) || isFlagOn(streamFlags,ImiStreamType.DEPTH_IR)) {
				ImiLog.w("this Device is not support IR/Depth_IR");
				return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			}
		}
		if (isStreamFlagsInvalid(streamFlags))
		{
			m_Status.setStatus(49, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
			ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
			return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
		}
		// DEPTH, DEPTH_SKELETON, USER_INDEX_SKELETON, SKELETON and DEPTH_IR exclude one another:
		// requesting any of them while another is open fails with status 49.
		if ((isFlagOn(streamFlags, ImiStreamType.DEPTH) &&
				(m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
						m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
						m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
						m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() )) ||

				(isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) &&
						(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
								m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() )) ||

				(isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) &&
						(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() )) ||

				(isFlagOn(streamFlags, ImiStreamType.SKELETON) &&
						(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() )) ||

				(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR) &&
						(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.SKELETON).isOpened() ))
				)
		{
			m_Status.setStatus(49, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
			ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
			return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
		}

		// Color with any non-color stream on a UVC device takes the worker-thread path; every
		// other case opens streams one by one below.
		if (bSupportUVC && (isFlagOn(streamFlags, ImiStreamType.DEPTH) ||
				isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) ||
				isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) ||
				isFlagOn(streamFlags, ImiStreamType.SKELETON) ||
				isFlagOn(streamFlags, ImiStreamType.IR)||
				isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)||
				isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) &&
				isFlagOn(streamFlags, ImiStreamType.COLOR))
		{
			// Only one mixed start may be in progress; a second caller gets IMI_NOT_PERMITTED
			// instead of waiting.
			if (b_StreamStarting)
			{
				ImiLog.w("Stream is starting !");
				return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
			}

			// The mixed path needs both the device and the camera open, not just one as in the
			// check above.
			if (!b_DeviceOpened || !b_CameraOpened)
			{
				return ImiErrorCode.IMI_NOT_OPEN.toNative();				
			}

			// depth and color are started together on a worker thread
			b_StreamStarting = true;
			// A fresh latch per start, so a count left over from an earlier attempt cannot release
			// this wait.
			m_startStreamLatch = new CountDownLatch(2);

			m_multiFrameThreadPool.execute(new StartMixCameraDeviceStreamThread(this, streamFlags));
			try
			{
				// The timeout result is ignored: after at most 20 seconds, success is decided only
				// by whether the requested streams are on.
				m_startStreamLatch.await(20, TimeUnit.SECONDS);				
				if (isStreamOn(streamFlags))
				{
					// Frame sync is applied only when the wrapper is non-null and an A200, unlike
					// the null-as-A200 rule used for the checks above.
					if(m_CurDeviceWrapper != null)
					if(m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200)
					if ((isFlagOn(streamFlags, ImiStreamType.DEPTH) ||
							isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) ||
							isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) ||
							isFlagOn(streamFlags, ImiStreamType.SKELETON) ||
							isFlagOn(streamFlags, ImiStreamType.IR)||
							isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)||
							isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) &&
							isFlagOn(streamFlags, ImiStreamType.COLOR))
					{
						// A portrait device streaming DEPTH_IR skips frame sync.
						if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR) && m_DeviceAttribute.isPortraitDevice())
						{
							ImiLog.d("portrait  deivce open depth_ir stream no need set sync");
						}else {
							syncFrames(true);
						}
					}

					// Stays -1 if the wait ended without all requested streams on.
					ret = 0;
				}

			} catch (InterruptedException e)
			{
				ImiLog.e("startStream:InterruptedException catch Exception = "+ e.getMessage());
				ret = -1;			
			}

			// Cleared on both success and interrupt, since no return occurs between setting and
			// clearing it.
			b_StreamStarting = false;
		}
		else
		{
			// start IR
			if (isFlagOn(streamFlags, ImiStreamType.IR))
			{
				// Streams open in a fixed order: IR, DEPTH, COLOR, the three skeleton streams,
				// DEPTH_IR, FLOOD_IR. The first failure returns its code, and streams opened
				// before it stay open.
				ret = m_Streams.get(ImiStreamType.IR).open();
				if (ret != 0)
				{
					return ret;
    	    	}
			}
		
			// start DEPTH
			if (isFlagOn(streamFlags, ImiStreamType.DEPTH))
			{
				ret = m_Streams.get(ImiStreamType.DEPTH).open();
				if (ret != 0)
				{
					return ret;
    	    	}
			}
		
			// start COLOR
			if (isFlagOn(streamFlags, ImiStreamType.COLOR))
			{
				ret = m_Streams.get(ImiStreamType.COLOR).open();
				if (ret != 0)
				{
					return ret;
    	    	}
			}
		
			// start DEPTH_SKELETON
			if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON))
			{
				ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
				if (ret != 0)
				{
					return ret;
    	    	}
			}
		
			// start USER_INDEX_SKELETON
			if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON))
			{
				ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
				if (ret != 0)
				{
					return ret;
    	    	}
			}
		
			// start SKELETON
			if (isFlagOn(streamFlags, ImiStreamType.SKELETON))
			{
				ret = m_Streams.get(ImiStreamType.SKELETON).open();
				if (ret != 0)
				{
					return ret;
    	    	}
			}

			if (isFlagOn(streamFlags,ImiStreamType.DEPTH_IR))
			{
				ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			if (isFlagOn(streamFlags,ImiStreamType.FLOOD_IR))
			{
				ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
				if (ret != 0)
				{
					return ret;
				}
			}
			// Status is reset to success only outside device opening, so a status set during
			// opening is kept.
			if (!b_DeviceOpenning) {
				m_Status.setStatus(0, 0);
			}
		}
		
		// Still -1 if no flag selected a stream on the one-by-one path.
		return ret;
	}


	/**
	 * Start stream.
	 *
	 * @param   streamFlags  	Open stream by the combination flag(can be several flag f "|" operation).Such as :(ImiNect.ImiStreamType.COLOR | ImiNect.ImiStreamType.DEPTH)
	 * @return  If success is 0(IMI_OK),otherwise an error code will be returned
	 */
	public int startStream(int streamFlags)
	{
		// Public entry point; the checks run in order and the first failure decides the returned
		// code and status.
		int ret = -1;
	
        if ((streamFlags < 0) || (streamFlags > MAX_STREAM_FLAGS)) {
            m_Status.setStatus(45, ImiErrorCode.IMI_INVALID_PARAM.toNative());
            return ImiErrorCode.IMI_INVALID_PARAM.toNative();
        }

        // Only records the status; the call carries on while the device is opening or closing.
        if (b_DeviceOpenning || b_DeviceClosing) {
            m_Status.setStatus(2, ImiErrorCode.IMI_INVALID_OPERATION.toNative());
        }

		if (!b_DeviceOpened && (!bSupportUVC || !b_CameraOpened))
		{
			m_Status.setStatus(44, ImiErrorCode.IMI_NOT_OPEN.toNative());
			return ImiErrorCode.IMI_NOT_OPEN.toNative();
		}

        if (isStreamOn(streamFlags))
		{
			ImiLog.w("streams was already started");
			return ImiErrorCode.IMI_OK.toNative();
		}

		// A null wrapper is treated like an A200: depth cannot be added to open IR or FLOOD_IR,
		// and the reverse.
		if (m_CurDeviceWrapper == null || m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200)
		{
			if ((m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(streamFlags, ImiStreamType.IR)) ||
					(m_Streams.get(ImiStreamType.IR).isOpened() && isFlagOn(streamFlags, ImiStreamType.DEPTH))) {
				m_Status.setStatus(48, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
				ImiLog.w("this Device is not support Depth and IR together");
				return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			}else if ((m_Streams.get(ImiStreamType.DEPTH).isOpened() && isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) ||
					(m_Streams.get(ImiStreamType.FLOOD_IR).isOpened() && isFlagOn(streamFlags, ImiStreamType.DEPTH))) {
				m_Status.setStatus(48, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
				ImiLog.w("this Device is not support Depth and FLOOD_IR together");
				return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			}
		}
		else
		{
			if ((m_Streams.get(ImiStreamType.COLOR).isOpened() && isFlagOn(streamFlags, ImiStreamType.IR)) ||
					!m_Streams.get(ImiStreamType.IR).isOpened() || !isFlagOn(streamFlags, ImiStreamType.COLOR)) {
				// no combination restriction on non-A200 devices
			}
		}

		// Drivers other than USB reject IR and DEPTH_IR outright.
		if(m_driverInfo != null)
		{
			if(m_driverInfo.getDriverType() != ImiDriverType.IMI_DRIVER_USB)
			if((isFlagOn(streamFlags, ImiStreamType.IR)) || isFlagOn(streamFlags,ImiStreamType.DEPTH_IR)) {
				ImiLog.w("this Device is not support IR/Depth_IR");
				return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			}
		}

		if (isStreamFlagsInvalid(streamFlags))
		{
			m_Status.setStatus(49, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
			ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
			return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
		}

		// The depth-family streams exclude one another; this catches a request that clashes with
		// one already open.
		if ((isFlagOn(streamFlags, ImiStreamType.DEPTH) &&
				(m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
						m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
						m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
						m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() )) ||


				(isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) &&
						(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
								m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() )) ||

				(isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) &&
						(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() )) ||

				(isFlagOn(streamFlags, ImiStreamType.SKELETON) &&
						(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_IR).isOpened() )) ||

				(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR) &&
						(m_Streams.get(ImiStreamType.DEPTH).isOpened() ||
								m_Streams.get(ImiStreamType.DEPTH_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).isOpened() ||
								m_Streams.get(ImiStreamType.SKELETON).isOpened() ))
			)
		{
			m_Status.setStatus(49, ImiErrorCode.IMI_NOT_SUPPORTED.toNative());
			ImiLog.w("this Device is not support Depth/DepthSK/UIndex/Skeleton/Depth_IR together");
			return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
		}

        // Runs only after every check has passed, so a rejected call leaves the group buffers as
        // they were.
        clearGroupBuffers();

		if (bSupportUVC)
		{
			// Color together with any non-color stream starts on a worker thread; other UVC
			// requests open one by one.
			if ((isFlagOn(streamFlags, ImiStreamType.DEPTH) ||
					isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) ||
					isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) ||
					isFlagOn(streamFlags, ImiStreamType.SKELETON) ||
					isFlagOn(streamFlags, ImiStreamType.IR)||
					isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)||
					isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) &&
					isFlagOn(streamFlags, ImiStreamType.COLOR))
			{
				if (b_StreamStarting)
				{
					ImiLog.w("Stream is starting !");
					return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
				}

				if (!b_DeviceOpened || !b_CameraOpened)
				{
					return ImiErrorCode.IMI_NOT_OPEN.toNative();
				}

				// depth and color are started together on a worker thread
				b_StreamStarting = true;
				// A fresh latch per start, so a count left from an earlier attempt cannot release
				// this wait.
				m_startStreamLatch = new CountDownLatch(2);

				m_multiFrameThreadPool.execute(new StartMixCameraDeviceStreamThread(this, streamFlags));
				try
				{
					// The timeout result is ignored; success depends only on isStreamOn after at
					// most 20 seconds.
					m_startStreamLatch.await(20, TimeUnit.SECONDS);
					if (isStreamOn(streamFlags))
					{
						// Sync only for a non-null A200 wrapper, and not for portrait DEPTH_IR.
						if(m_CurDeviceWrapper != null)
                            if(m_CurDeviceWrapper.getDeviceType() == ImiUsbPermissionHelper.ImiDeviceType.IMI_A200)
						if ((isFlagOn(streamFlags, ImiStreamType.DEPTH) ||
								isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON) ||
								isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON) ||
								isFlagOn(streamFlags, ImiStreamType.SKELETON) ||
								isFlagOn(streamFlags, ImiStreamType.IR)||
								isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)||
								isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) &&
								isFlagOn(streamFlags, ImiStreamType.COLOR))
						{
							if(isFlagOn(streamFlags, ImiStreamType.DEPTH_IR) && m_DeviceAttribute.isPortraitDevice())
							{
								ImiLog.d("portrait  deivce open depth_ir stream no need set sync");
							}else {
								syncFrames(true);
							}
						}

						ret = 0;
					}

				} catch (InterruptedException e)
				{
					ImiLog.e("startStream:InterruptedException catch Exception = "+ e.getMessage());
					ret = -1;
				}

				// Cleared on both success and interrupt, since no return occurs after it is set.
				b_StreamStarting = false;
			}
			else
			{
				// start IR
				if (isFlagOn(streamFlags, ImiStreamType.IR))
				{
					// Same fixed open order as initStream; the first failure returns at once and
					// leaves earlier streams open.
					ret = m_Streams.get(ImiStreamType.IR).open();
					if (ret != 0)
					{
						return ret;
					}
				}

				// start DEPTH
				if (isFlagOn(streamFlags, ImiStreamType.DEPTH))
				{
					ret = m_Streams.get(ImiStreamType.DEPTH).open();
					if (ret != 0)
					{
						return ret;
					}
				}

				// start COLOR
				if (isFlagOn(streamFlags, ImiStreamType.COLOR))
				{
					ret = m_Streams.get(ImiStreamType.COLOR).open();
					if (ret != 0)
					{
						return ret;
					}
				}

				// start DEPTH_SKELETON
				if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON))
				{
					ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
					if (ret != 0)
					{
						return ret;
					}
				}

				// start USER_INDEX_SKELETON
				if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON))
				{
					ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
					if (ret != 0)
					{
						return ret;
					}
				}

				// start SKELETON
				if (isFlagOn(streamFlags, ImiStreamType.SKELETON))
				{
					ret = m_Streams.get(ImiStreamType.SKELETON).open();
					if (ret != 0)
					{
						return ret;
					}
				}

				if (isFlagOn(streamFlags,ImiStreamType.DEPTH_IR))
				{
					ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
					if (ret != 0)
					{
						return ret;
					}
				}

				if (isFlagOn(streamFlags,ImiStreamType.FLOOD_IR))
				{
					ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
					if (ret != 0)
					{
						return ret;
					}
				}

				// Status is reset to success only when not inside device opening.
				if (!b_DeviceOpenning) {
					m_Status.setStatus(0, 0);
				}

			}
		}
		else
		{
			// Without UVC, the requested streams are opened one by one in the same order, stopping
			// at the first failure.
			if (isFlagOn(streamFlags, ImiStreamType.IR))
			{
				ret = m_Streams.get(ImiStreamType.IR).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			// start DEPTH
			if (isFlagOn(streamFlags, ImiStreamType.DEPTH))
			{
				ret = m_Streams.get(ImiStreamType.DEPTH).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			// start COLOR
			if (isFlagOn(streamFlags, ImiStreamType.COLOR))
			{
				ret = m_Streams.get(ImiStreamType.COLOR).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			// start DEPTH_SKELETON
			if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON))
			{
				ret = m_Streams.get(ImiStreamType.DEPTH_SKELETON).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			// start USER_INDEX_SKELETON
			if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON))
			{
				ret = m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			// start SKELETON
			if (isFlagOn(streamFlags, ImiStreamType.SKELETON))
			{
				ret =  m_Streams.get(ImiStreamType.SKELETON).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			if (isFlagOn(streamFlags,ImiStreamType.DEPTH_IR))
			{
				ret = m_Streams.get(ImiStreamType.DEPTH_IR).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			if (isFlagOn(streamFlags,ImiStreamType.FLOOD_IR))
			{
				ret = m_Streams.get(ImiStreamType.FLOOD_IR).open();
				if (ret != 0)
				{
					return ret;
				}
			}

			// Keeps any status set while the device is opening.
			if (!b_DeviceOpenning) {
				m_Status.setStatus(0, 0);
			}
		}
	
		// Still -1 if no requested flag matched a stream on the one-by-one path.
		return ret;
	}

}
