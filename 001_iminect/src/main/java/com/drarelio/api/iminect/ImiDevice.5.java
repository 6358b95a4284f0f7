package com.drarelio.api.iminect;
import android.hardware.usb.UsbDevice;
import android.os.AsyncTask;
import android.text.TextUtils;
import java.io.IOException;
import java.util.HashMap;
import java.util.NoSuchElementException;
import java.util.concurrent.CountDownLatch;

/**
 * 深度设备(Device)类
 *
 */
public class ImiDevice {

	/**
	 * Each value is a distinct single bit, so several stream types can be ORed into one
	 * streamFlags mask and tested with isFlagOn.
	 */
	public static enum ImiStreamType {
		/**
		 * 彩色数据流
		 *
		 */
		COLOR(0x00000001),
		/**
		 * 深度数据流
		 *
		 */
		DEPTH(0x00000002),
		/**
		 * 红外数据流
		 *
		 */
		IR(0x00000004),
		/**
		 * 深度人体骨骼数据流
		 *
		 */
		DEPTH_SKELETON(0x00000008),
		/**
		 * 用户序号与人体骨骼数据流
		 *
		 */
		USER_INDEX_SKELETON(0x00000010),
		/**
		 * 人体骨骼数据流
		 *
		 */
		SKELETON(0x00000020),
		/**
		 * 镜头加光学滤镜后的红外数据流
		 *
		 */
		DEPTH_IR(0x00000040),
		/**
		 * 无镜头和滤镜的红外数据流
		 *
		 */
		FLOOD_IR(0x00000080);

		public int toNative() {
			return mValue;
		}

		/**
		 * Matches one exact value only, so a combined mask such as 0x3 (COLOR|DEPTH) throws
		 * NoSuchElementException instead of returning a type.
		 */
		public static ImiStreamType fromNative(int value) {
			for (ImiStreamType type : ImiStreamType.values()) {
				if (type.mValue == value)
					return type;
			}
			throw new NoSuchElementException();
		}

		ImiStreamType(int value) {
			mValue = value;
		}

		private final int mValue;
	}

	private OpenDeviceListener m_openlistener = null;
	private ImiDeviceAttribute m_DeviceAttribute = null;

	private boolean bSupportUVC = false;

	private boolean b_DeviceOpened = false;

	private boolean b_CameraOpened = false;

	private boolean b_DeviceOpenning = false;
	private int tmp_CameraErrorCode = -1;
	private int tmp_DeviceErrorCode = -1;

	private ImiStatus m_Status = null;

	private boolean b_Instance = false;

	private CountDownLatch m_openDeviceLatch = null;

	private HashMap<ImiDevice.ImiStreamType, ImiDevice.ImiStream> m_Streams = null;

	private long tmpDeviceTime = 0;
	private long tmpCameraTime = 0;

	/**
	 * Runnable form of the same open sequence as openDeviceInTask, without the b_Instance check.
	 */
	private class OpenDeviceThread implements Runnable {
		private final ImiDevice imidevice;
		private final int fd;
		private final UsbDevice device;
		private final int streamFlags;

		public OpenDeviceThread(final ImiDevice imidevice, final int fd,
								final UsbDevice device, final int streamFlags) {
			this.imidevice = imidevice;
			this.fd = fd;
			this.device = device;
			this.streamFlags = streamFlags;
		}

		@Override
		public void run() {
			ImiLog.d("OpenDeviceThread openimidevice");
			int ret = -1;
			try {
				ret = imidevice.openDevice(device.getVendorId(),
						device.getProductId(), fd, device.getDeviceName());
			} catch (IllegalStateException e) {
				ImiLog.e("IllegalStateException open device");
				m_openlistener
						.onOpenDeviceFailed("[" + ret + "] InTask open device catch Exception = "
								+ e.getMessage());
			}
			if (ret == 0) {
				ImiLog.d("Device Opened use "
						+ (System.currentTimeMillis() - tmpDeviceTime));
				b_DeviceOpened = true;
				// The timestamp is reset after logging, so the next "use" log measures from this
				// point.
				tmpDeviceTime = System.currentTimeMillis();
				// 获取各个视频流支持类型并保存
				m_Streams.get(ImiStreamType.IR).getSupportFrameMode();// 获取该视频流支持的格式并保存
				m_Streams.get(ImiStreamType.DEPTH).getSupportFrameMode();
				m_Streams.get(ImiStreamType.DEPTH_SKELETON)
						.getSupportFrameMode();
				m_Streams.get(ImiStreamType.USER_INDEX_SKELETON)
						.getSupportFrameMode();
				m_Streams.get(ImiStreamType.SKELETON).getSupportFrameMode();
				m_Streams.get(ImiStreamType.DEPTH_IR).getSupportFrameMode();
				m_Streams.get(ImiStreamType.FLOOD_IR).getSupportFrameMode();
				m_Streams.get(ImiStreamType.IR).getCurrentFrameMode();
				m_Streams.get(ImiStreamType.DEPTH).getCurrentFrameMode(); // 获取相关视频流格式与保存
				m_Streams.get(ImiStreamType.DEPTH_SKELETON).getCurrentFrameMode();
				m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).getCurrentFrameMode();
				m_Streams.get(ImiStreamType.SKELETON).getCurrentFrameMode();
				m_Streams.get(ImiStreamType.DEPTH_IR).getCurrentFrameMode();
				m_Streams.get(ImiStreamType.FLOOD_IR).getCurrentFrameMode();
				// Without UVC, the colour stream is served by the depth device; with UVC the
				// camera open reads COLOR's modes instead.
				if (!bSupportUVC) {
					m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
					m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();
				}
				// A null property becomes "", so the attribute never holds a null string here.
				Object obj = getProperty(1);
				m_DeviceAttribute = new ImiDeviceAttribute(
						device.getVendorId(), (short) device.getProductId(),
						device.getDeviceId(), (obj != null ? (String) obj : ""),
						device.getDeviceName());
				// Each requested stream is started on its own, and COLOR is left to the camera
				// open. ret keeps only the last startStream result, so an earlier failure is not
				// recorded.
				if (bSupportUVC) {
					if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.IR)) {
						ret = imidevice.startStream(ImiStreamType.IR
								.toNative());
					}
					if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
						ret = imidevice.startStream(ImiStreamType.DEPTH
								.toNative());
					}
					if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
						ret = imidevice.startStream(ImiStreamType.DEPTH_SKELETON
								.toNative());
					}
					if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
						ret = imidevice
								.startStream(ImiStreamType.USER_INDEX_SKELETON
										.toNative());
					}
					if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
						ret = imidevice.startStream(ImiStreamType.SKELETON
								.toNative());
					}
					if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)) {
						ret = imidevice.startStream(ImiStreamType.DEPTH_IR
								.toNative());
					}
					if (ImiDevice.this.isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
						ret = imidevice.startStream(ImiStreamType.FLOOD_IR
								.toNative());
					}
				} else {
					// Without UVC, the whole mask, COLOR included, goes to the device in one call.
					ret = imidevice.startStream(streamFlags);
				}
			} else {
				m_Status.setStatus(16, ret);
				ImiLog.e("Device open failed ret = " + ret);
			}
			tmp_DeviceErrorCode = ret;
			// In UVC mode this half only counts down the latch and reports nothing, and
			// b_DeviceOpenning is not cleared here.
			if (bSupportUVC) {
				m_openDeviceLatch.countDown();
			} else {
				b_DeviceOpenning = false;
				// Success needs the open to have worked and every stream in streamFlags to be
				// running. A zero return from startStream alone is not enough.
				if (b_DeviceOpened && isStreamOn(streamFlags)) {
					m_Status.setStatus(0, 0);
					m_openlistener.onOpenDeviceSuccess();
				} else {
					int deviceErrorCode = tmp_DeviceErrorCode;
					ImiLog.e("OPEN failed");
					// The device is closed before the listener hears of the failure.
					imidevice.close();
					String errmsg = "open device failed";
					// Known error codes get a readable message. Any other code keeps the generic
					// text, and the raw code is always prefixed as "[ret]".
					if (deviceErrorCode == ImiErrorCode.IMI_DEVICE_BUSY
							.toNative()) {
						errmsg = "device busy";
					} else if (deviceErrorCode == ImiErrorCode.IMI_INVALID_DEVICE
							.toNative()) {
						errmsg = ("Device is not UVC-compliant");
					} else if (deviceErrorCode == ImiErrorCode.IMI_INVALID_MODE
							.toNative()) {
						errmsg = ("Mode not supported");
					}
					m_openlistener.onOpenDeviceFailed("["+ret+"]"+errmsg);
				}
			}

		}
	}

	private void openDeviceInTask(final ImiDevice imidevice, final int fd,
								  final UsbDevice device, final int streamFlags) {
		ImiLoaderTask task = new ImiLoaderTask() {
			@Override
			protected int doTask() throws IOException {
				ImiLog.d("ImiLoaderTask openimidevice");
				int ret = -1;
				try {
					ret = imidevice.openDevice(device.getVendorId(),
							device.getProductId(), fd, device.getDeviceName());
				} catch (IllegalStateException e) {
					ImiLog.e("IllegalStateException open device");
					m_openlistener
							.onOpenDeviceFailed("[" + ret + "] InTask open device catch Exception = "
									+ e.getMessage());
				}
				if (ret == 0) {
					// If the instance was torn down while openDevice ran, this stops before
					// touching m_Streams and records status 18.
					if (!b_Instance) {
						m_Status.setStatus(18,
								ImiErrorCode.IMI_NOT_IMPLEMENTED.toNative());
						ImiLog.d("ImiDevice Instance was destroyed");
						return ret;
					}
					ImiLog.d("Device Opened use "
							+ (System.currentTimeMillis() - tmpDeviceTime));
					b_DeviceOpened = true;
					tmpDeviceTime = System.currentTimeMillis();
					// 获取各个视频流支持类型并保存
					m_Streams.get(ImiStreamType.IR).getSupportFrameMode();// 获取该视频流支持的格式并保存
					m_Streams.get(ImiStreamType.DEPTH).getSupportFrameMode();
					m_Streams.get(ImiStreamType.DEPTH_SKELETON)
							.getSupportFrameMode();
					m_Streams.get(ImiStreamType.USER_INDEX_SKELETON)
							.getSupportFrameMode();
					m_Streams.get(ImiStreamType.SKELETON).getSupportFrameMode();
					m_Streams.get(ImiStreamType.DEPTH_IR).getSupportFrameMode();
					m_Streams.get(ImiStreamType.FLOOD_IR).getSupportFrameMode();
					m_Streams.get(ImiStreamType.IR).getCurrentFrameMode();
					m_Streams.get(ImiStreamType.DEPTH).getCurrentFrameMode(); // 获取相关视频流格式与保存
					m_Streams.get(ImiStreamType.DEPTH_SKELETON).getCurrentFrameMode();
					m_Streams.get(ImiStreamType.USER_INDEX_SKELETON).getCurrentFrameMode();
					m_Streams.get(ImiStreamType.SKELETON).getCurrentFrameMode();
					m_Streams.get(ImiStreamType.DEPTH_IR).getCurrentFrameMode();
					m_Streams.get(ImiStreamType.FLOOD_IR).getCurrentFrameMode();
					if (!bSupportUVC) {
						m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
						m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();
					}
					Object obj = ImiDevice.this.getProperty(1);
					m_DeviceAttribute = new ImiDeviceAttribute(
							device.getVendorId(),
							(short) device.getProductId(),
							device.getDeviceId(), (obj != null ? (String) obj
							: ""), device.getDeviceName());
					if (bSupportUVC) {
						if (isFlagOn(streamFlags, ImiStreamType.IR)) {
							ret = imidevice.startStream(ImiStreamType.IR
									.toNative());
						}
						if (isFlagOn(streamFlags, ImiStreamType.DEPTH)) {
							ret = imidevice.startStream(ImiStreamType.DEPTH
									.toNative());
						}
						if (isFlagOn(streamFlags, ImiStreamType.DEPTH_SKELETON)) {
							ret = imidevice.startStream(ImiStreamType.DEPTH_SKELETON
									.toNative());
						}
						if (isFlagOn(streamFlags, ImiStreamType.USER_INDEX_SKELETON)) {
							ret = imidevice
									.startStream(ImiStreamType.USER_INDEX_SKELETON
											.toNative());
						}
						if (isFlagOn(streamFlags, ImiStreamType.SKELETON)) {
							ret = imidevice.startStream(ImiStreamType.SKELETON
									.toNative());
						}
						if (isFlagOn(streamFlags, ImiStreamType.DEPTH_IR)) {
							ret = imidevice.startStream(ImiStreamType.DEPTH_IR
									.toNative());
						}
						if (isFlagOn(streamFlags, ImiStreamType.FLOOD_IR)) {
							ret = imidevice.startStream(ImiStreamType.FLOOD_IR
									.toNative());
						}
					} else {
						ret = imidevice.startStream(streamFlags);
					}

				} else {
					m_Status.setStatus(16, ret);
					ImiLog.e("Device open failed ret = " + ret);
				}
				tmp_DeviceErrorCode = ret;
				if (bSupportUVC) {
					m_openDeviceLatch.countDown();
				} else {
					b_DeviceOpenning = false;
					if (b_DeviceOpened
							&& isStreamOn(streamFlags)) {
						m_Status.setStatus(0, 0);
						m_openlistener.onOpenDeviceSuccess();
					} else {
						int deviceErrorCode = tmp_DeviceErrorCode;
						ImiLog.e("OPEN failed");
						imidevice.close();
						String errmsg = "open device failed";
						if (deviceErrorCode == ImiErrorCode.IMI_DEVICE_BUSY
								.toNative()) {
							errmsg = "device busy";
						} else if (deviceErrorCode == ImiErrorCode.IMI_INVALID_DEVICE
								.toNative()) {
							errmsg = ("Device is not UVC-compliant");
						} else if (deviceErrorCode == ImiErrorCode.IMI_INVALID_MODE
								.toNative()) {
							errmsg = ("Mode not supported");
						}
						m_openlistener.onOpenDeviceFailed("["+ret+"]"+errmsg);
					}
				}
				return ret;
			}
		};
		// THREAD_POOL_EXECUTOR lets this task run at the same time as the camera task rather than
		// queuing behind it on AsyncTask's serial executor.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

	/**
	 * Opens the colour camera through its own file descriptor. It always ends by counting down
	 * m_openDeviceLatch.
	 */
	private class OpenCameraThread implements Runnable {
		private final ImiDevice imicamera;
		private final int fd;
		private final UsbDevice device;
		private final int streamFlags;

		public OpenCameraThread(final ImiDevice imicamera, final int fd,
								final UsbDevice device, final int streamFlags) {
			this.imicamera = imicamera;
			this.fd = fd;
			this.device = device;
			this.streamFlags = streamFlags;
		}

		@Override
		public void run() {
			String name = device.getDeviceName();
			ImiLog.d("OpenCameraThread openimicamera " + name);
			// 设备名的最后两段为总线号与设备地址
			String[] v = !TextUtils.isEmpty(name)
					? name.split("/") : null;
			int busnum = 0;
			int devnum = 0;
			if (v != null) {
				busnum = Integer.parseInt(v[v.length - 2]);
				devnum = Integer.parseInt(v[v.length - 1]);
			}
			int ret = -1;
			try {
				// The fd is passed on before openCamera is called with the same fd.
				SetSonixFwFd(fd);
				ImiLog.d("imicamera.openCamera before");
				ret = imicamera.openCamera(device.getVendorId(),
						device.getProductId(), fd, busnum, devnum, getUSBFSName(name));
				ImiLog.d("imicamera.openCamera after");
			} catch (IllegalStateException e) {
				ImiLog.e("IllegalStateException open camera");
				m_openlistener
						.onOpenDeviceFailed("[" + ret + "] InTask open camera catch Exception = "
							+ e.getMessage());
			}
			if (ret == 0) {
				ImiLog.d("Camera Opened use "
						+ (System.currentTimeMillis() - tmpCameraTime));
				tmpCameraTime = System.currentTimeMillis();
				b_CameraOpened = true;
				// The colour modes are read only after a successful open, before COLOR is started.
				m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
				m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();
				if (isFlagOn(streamFlags, ImiStreamType.COLOR)) {
					ret = imicamera.startStream(ImiStreamType.COLOR
							.toNative());
				}
			} else {
				m_Status.setStatus(17, ret);
				ImiLog.e("Camera open failed ret = " + ret);
			}
			// This holds the startStream result when COLOR was requested, otherwise the openCamera
			// result.
			tmp_CameraErrorCode = ret;
			// The countdown runs on success and failure alike, so a waiter on the latch is
			// released either way.
			m_openDeviceLatch.countDown();
		}
	}

	private void openCameraInTask(final ImiDevice imicamera, final int fd,
								  final UsbDevice device, final int streamFlags) {
		ImiLoaderTask task = new ImiLoaderTask() {
			@Override
			protected int doTask() throws IOException {
				// The camera open runs at the highest thread priority. This thread comes from the
				// shared pool, so the raised priority stays with it after this task.
				Thread.currentThread().setPriority(Thread.MAX_PRIORITY);
				String name = device.getDeviceName();
				ImiLog.d("ImiLoaderTask openimicamera " + name);
				// 设备名的最后两段为总线号与设备地址
				String[] v = !TextUtils.isEmpty(name)
						? name.split("/") : null;
				int busnum = 0;
				int devnum = 0;
				if (v != null) {
					busnum = Integer.parseInt(v[v.length - 2]);
					devnum = Integer.parseInt(v[v.length - 1]);
				}
				int ret = -1;
				try {
					SetSonixFwFd(fd);
					ImiLog.d("imicamera.openCamera before");
					ret = imicamera.openCamera(device.getVendorId(),
							device.getProductId(), fd, busnum, devnum, getUSBFSName(name));
					ImiLog.d("imicamera.openCamera after");
				} catch (IllegalStateException e) {
					ImiLog.e("IllegalStateException open camera");
					m_openlistener
							.onOpenDeviceFailed("[" + ret + "] InTask open camera catch Exception = "
									+ e.getMessage());
				}
				if (ret == 0) {
					ImiLog.d("Camera Opened use "
							+ (System.currentTimeMillis() - tmpCameraTime));
					tmpCameraTime = System.currentTimeMillis();
					b_CameraOpened = true;
					m_Streams.get(ImiStreamType.COLOR).getSupportFrameMode();
					m_Streams.get(ImiStreamType.COLOR).getCurrentFrameMode();
					if (isFlagOn(streamFlags, ImiStreamType.COLOR)) {
						ret = imicamera.startStream(ImiStreamType.COLOR
								.toNative());
					}
				} else {
					m_Status.setStatus(17, ret);
					ImiLog.e("Camera open failed ret = " + ret);
				}
				tmp_CameraErrorCode = ret;
				m_openDeviceLatch.countDown();
				return ret;
			}
		};
		// Runs on the thread pool so it can overlap with the device open task.
		task.executeOnExecutor(AsyncTask.THREAD_POOL_EXECUTOR);
	}

}
