/*
 * Finds supported USB depth and camera devices through the Android UsbManager, asks for USB
 * permission, opens each granted device and hands the connection's file descriptor to a callback
 * stored per device flag. The constructor registers one broadcast receiver for a package-specific
 * permission action plus attach and detach, so it receives broadcasts before any request is made.
 * Permission results are routed by classifying the device's vendor and product ids into a flag and
 * looking up the wrapper that requestDevice or findDevice stored under that flag. Attach and
 * detach events go to native code (depth devices only) and to registered listeners. close()
 * releases connections, destroy() unregisters the receiver, and fixRootPermission can change
 * device node ownership through su on rooted systems.
 */
package com.drarelio.api.iminect;

import android.annotation.SuppressLint;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.usb.UsbDevice;
import android.hardware.usb.UsbDeviceConnection;
import android.hardware.usb.UsbManager;
import android.text.TextUtils;

import java.io.File;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * One instance owns one receiver registration and the per-flag wrapper map; destroy() must be
 * called to undo the registration done in the constructor.
 */
public class ImiUsbPermissionHelper {
	/**
	 * Each constant carries a distinct integer code; toNative returns it and fromNative maps it
	 * back.
	 */
	public enum ImiDeviceType {
		IMI_A100(0x01),
		IMI_A100_3D(0x02),
		IMI_A100M(0x03),
		IMI_A100S_PLUS(0x04),
		IMI_A100S(0x05),
		IMI_A200(0x06);

		private final int mValue;
		public int toNative() {
			return mValue;
		}
		/**
		 * Linear scan over values(); a code with no constant, such as 7, throws
		 * NoSuchElementException instead of returning null.
		 */
		public static ImiDeviceType fromNative(int value) {
			for (ImiDeviceType e : ImiDeviceType.values())
				if (e.mValue == value)
					return e;
			throw new NoSuchElementException();
		}
		ImiDeviceType(int value) {
			this.mValue = value;
		}
	}


	/**
	 * Result of checkDevice: the type and depth device are always set, while the camera-class
	 * device may be null.
	 */
	public static class ImiDeviceWrapper {
		private ImiDeviceType m_DevType;
		private UsbDevice 	  mImiDev;
		private UsbDevice     mUvcDev;
		public ImiDeviceWrapper(ImiDeviceType devType, UsbDevice imiDev, UsbDevice uvcDev) {
			m_DevType = devType;
			mImiDev = imiDev;
			mUvcDev = uvcDev;
		}
		ImiDeviceType getDeviceType() { return m_DevType; }
		UsbDevice getImiDev() { return mImiDev; }
		UsbDevice getUvcDev() { return mUvcDev; }
	}
	/**
	 * One wrapper per flag: the callback is set by requestDevice or findDevice, and the connection
	 * is stored after a successful open so close() can release it.
	 */
	private class PermissionWrapper {
		public ImiPermissionCallbacks perMissionCallBack;
		public ImiDeviceFlags deviceFlag;
		public UsbDeviceConnection deviceConn;
	}

	/**
	 * Set when the receiver is registered, so destroy() unregisters at most once.
	 */
	private boolean mbRegistered = false;
	/**
	 * Built from the package name, e.g. "com.example.app.USB_PERMISSION"; the same string is used
	 * for the PendingIntent and the receiver filter, so permission results return to this
	 * receiver.
	 */
	private String mUsbPermissionAct = null;
	private Context mContext = null;
	/**
	 * Keyed by flag, so only one callback per device class is kept; a second request for the same
	 * flag replaces the earlier callback.
	 */
	private HashMap<ImiDeviceFlags, PermissionWrapper> permissionWrappers;
	/**
	 * Notified in insertion order on attach and detach broadcasts.
	 */
	private List<ImiDevice.DeviceStateListener> mDeviceListener;

	/**
	 * Vendor id paired with most of the depth and all of the camera product ids below.
	 */
	private static final int IMI_DEVICE_VID_0x2DBB = 0x2DBB;

	private static final int IMI_DEVICE_PID_0x0001 = 0x0001;
	private static final int IMI_DEVICE_PID_0x0002 = 0x0002;
	private static final int IMI_DEVICE_PID_0x0004 = 0x0004;
	private static final int IMI_DEVICE_PID_0x0005 = 0x0005;
	private static final int IMI_DEVICE_PID_0x0300 = 0x0300;
	private static final int IMI_DEVICE_PID_0x0301 = 0x0301;
	private static final int IMI_DEVICE_PID_0x0303 = 0x0303;
	private static final int IMI_DEVICE_PID_0x0304 = 0x0304;
	private static final int IMI_DEVICE_PID_0x0305 = 0x0305;
	private static final int IMI_DEVICE_PID_0x0306 = 0x0306;
	private static final int IMI_DEVICE_PID_0x0307 = 0x0307;
	private static final int IMI_DEVICE_PID_0x0302 = 0x0302;

	/**
	 * Second vendor id; outside getDeviceList it is accepted only with product 0x3580, classified
	 * as a depth device.
	 */
	private static final int IMI_DEVICE_VID_0x0AC8 = 0x0AC8;
	private static final int IMI_DEVICE_PID_0x3580 = 0x3580;
	private static final int IMI_DEVICE_PID_0x0101 = 0x0101;
	/**
	 * Camera product ids, matched only under the 0x2DBB vendor id.
	 */
	private static final int IMI_CAMERA_PID_0x0201 = 0x0201;
	private static final int IMI_CAMERA_PID_0x0202 = 0x0202;
	private static final int IMI_CAMERA_PID_0x0203 = 0x0203;
	private static final int IMI_CAMERA_PID_0x0204 = 0x0204;
	private static final int IMI_CAMERA_PID_0x0205 = 0x0205;
	private static final int IMI_CAMERA_PID_0x0206 = 0x0206;
	private static final int IMI_CAMERA_PID_0x0207 = 0x0207;
	private static final int IMI_CAMERA_PID_0x0208 = 0x0208;
	private static final int IMI_CAMERA_PID_0x0209 = 0x0209;

	/**
	 * The receiver is registered here, so ctx must be usable for registerReceiver and
	 * getSystemService from construction onward.
	 */
	public ImiUsbPermissionHelper(Context ctx) {
		mContext = ctx;
		mUsbPermissionAct = mContext.getPackageName() + ".USB_PERMISSION";
		permissionWrappers = new HashMap<>();
		mDeviceListener = new ArrayList<>();
		registerReceiver();
	}

	/**
	 * Duplicates are detected with contains (equals); returns false and adds nothing when the
	 * listener is already present.
	 */
	public boolean addDeviceListener(ImiDevice.DeviceStateListener l) {
		if (false == mDeviceListener.contains(l)) {
			mDeviceListener.add(l);
			return true;
		}
		return false;

	}
	/**
	 * Returns false when the listener was never added.
	 */
	public boolean removeDeviceListener(ImiDevice.DeviceStateListener l) {
		if (mDeviceListener.contains(l)) {
			mDeviceListener.remove(l);
			return true;
		}
		return false;
	}

	/**
	 * The list is walked with a for-each loop, so a listener must not add or remove listeners from
	 * inside its callback.
	 */
	private void onDeviceStateChanged(String devUri, ImiDeviceState state) {
		for (ImiDevice.DeviceStateListener l : mDeviceListener)
			l.onDeviceStateChanged(devUri, state);
	}

	/**
	 * Scans the currently attached devices once: the first depth device with a known product id
	 * fixes the type and mImiDev, and the first 0x2DBB camera product id fixes mUvcDev. Since the
	 * map is a HashMap, "first" follows its iteration order. Example: devices 0x2DBB/0x0301 and
	 * 0x2DBB/0x0206 give IMI_A200 with both devices set.
	 */
	public ImiDeviceWrapper checkDevice() {
		UsbManager usb = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> dlst = usb.getDeviceList();
		ImiDeviceType mDType = null;
		UsbDevice mImiDev = null;
		UsbDevice mUvcDev = null;
		Iterator<UsbDevice> iter = dlst.values().iterator();
		while (iter.hasNext()) {
			UsbDevice d = iter.next();
			final int vid = d.getVendorId();
			final int pid = d.getProductId();
			if (vid == IMI_DEVICE_VID_0x2DBB) {
				// After a type is found, later depth devices are skipped.
				if (mDType == null) {
					switch(pid) {
						case IMI_DEVICE_PID_0x0001: mDType = ImiDeviceType.IMI_A100_3D; break;
						case IMI_DEVICE_PID_0x0002: mDType = ImiDeviceType.IMI_A100M; break;
						case IMI_DEVICE_PID_0x0004: mDType = ImiDeviceType.IMI_A100S_PLUS; break;
						case IMI_DEVICE_PID_0x0005: mDType = ImiDeviceType.IMI_A100S; break;
						case IMI_DEVICE_PID_0x0101: mDType = ImiDeviceType.IMI_A100; break;
						case IMI_DEVICE_PID_0x0300:
						case IMI_DEVICE_PID_0x0301:
						case IMI_DEVICE_PID_0x0302:
						case IMI_DEVICE_PID_0x0303:
						case IMI_DEVICE_PID_0x0304:
						case IMI_DEVICE_PID_0x0305:
						case IMI_DEVICE_PID_0x0306:
						case IMI_DEVICE_PID_0x0307:
							mDType = ImiDeviceType.IMI_A200; break;
					}
					// An unlisted product id leaves mDType null, so the device is not kept as the
					// depth device.
					if (mDType != null) mImiDev = d;
				}
				// Tested independently of the depth check, so the camera can appear before or
				// after the depth device in iteration order.
				if (mUvcDev == null) {
					boolean is_a100_red = (pid == IMI_CAMERA_PID_0x0201);
					boolean is_a100_ir = (pid == IMI_CAMERA_PID_0x0203);
					boolean is_a100s_red = (pid == IMI_CAMERA_PID_0x0202);
					boolean is_a100s_plus_red = (pid == IMI_CAMERA_PID_0x0204);
					boolean is_a100s_plus_ir = (pid == IMI_CAMERA_PID_0x0207);

					boolean is_a100m_red = (pid == IMI_CAMERA_PID_0x0205);
					boolean is_a100m_ir = (pid == IMI_CAMERA_PID_0x0208);
					boolean is_a200_red = (pid == IMI_CAMERA_PID_0x0206);
					boolean is_a200_ir = (pid == IMI_CAMERA_PID_0x0209);

					if (is_a100_red || is_a100s_red || is_a100s_plus_red || is_a100_ir || is_a100s_plus_ir ||
							is_a100m_red || is_a200_red || is_a100m_ir || is_a200_ir)
						mUvcDev = d;
				}
			} else if (vid == IMI_DEVICE_VID_0x0AC8 && mDType == null) {
				// Like the 0x2DBB branch, only the first depth device found is kept.
				switch(pid) {
					case IMI_DEVICE_PID_0x3580: mDType = ImiDeviceType.IMI_A200; break;
				}
				if (mDType != null) mImiDev = d;
			}
		}
		// A camera found without any depth device still yields null.
		if (mDType != null) return new ImiDeviceWrapper(mDType, mImiDev, mUvcDev);
		return null;
	}

	/**
	 * Same product table as checkDevice for a single device; unknown vendors, unknown products and
	 * camera ids all give null, e.g. 0x2DBB/0x0206 returns null.
	 */
	public ImiDeviceType getDeviceType(UsbDevice d) {
		final int vid = d.getVendorId();
		final int pid = d.getProductId();
		ImiDeviceType mDType = null;
		if (vid == IMI_DEVICE_VID_0x2DBB) {
			switch(pid) {
				case IMI_DEVICE_PID_0x0001: mDType = ImiDeviceType.IMI_A100_3D; break;
				case IMI_DEVICE_PID_0x0002: mDType = ImiDeviceType.IMI_A100M; break;
				case IMI_DEVICE_PID_0x0004: mDType = ImiDeviceType.IMI_A100S_PLUS; break;
				case IMI_DEVICE_PID_0x0005: mDType = ImiDeviceType.IMI_A100S; break;
				case IMI_DEVICE_PID_0x0101: mDType = ImiDeviceType.IMI_A100; break;
				case IMI_DEVICE_PID_0x0300:
				case IMI_DEVICE_PID_0x0301:
				case IMI_DEVICE_PID_0x0302:
				case IMI_DEVICE_PID_0x0303:
				case IMI_DEVICE_PID_0x0304:
				case IMI_DEVICE_PID_0x0305:
				case IMI_DEVICE_PID_0x0306:
				case IMI_DEVICE_PID_0x0307:
					mDType = ImiDeviceType.IMI_A200; break;
			}
		} else if (vid == IMI_DEVICE_VID_0x0AC8) {
			switch(pid) {
				case IMI_DEVICE_PID_0x3580 : mDType = ImiDeviceType.IMI_A200; break;
			}
		}
		return mDType;
	}

	/**
	 * Stores cb under deviceFlag, creating the wrapper on first use, then requests permission.
	 * Returns false only for a null device; true means a request was made, not that it was
	 * granted. The result is later looked up by getDeviceFlag(usbDevice), so deviceFlag must match
	 * that classification for cb to be found.
	 */
	public boolean requestDevice(ImiDeviceFlags deviceFlag, UsbDevice usbDevice, ImiPermissionCallbacks cb) {
		PermissionWrapper wrapper;
		if (usbDevice == null) {
			return false;
		}
		if(permissionWrappers.get(deviceFlag) == null) {
			wrapper = new PermissionWrapper();
			permissionWrappers.put(deviceFlag, wrapper);
		}
		permissionWrappers.get(deviceFlag).perMissionCallBack = cb;
		RequestDevicePermission(usbDevice);
		return true;
	}

	/**
	 * A null flag defaults to IMI_DEVICE. Returns false when no matching device is attached;
	 * otherwise requests permission for one device from the filtered list.
	 */
	public boolean findDevice(ImiDeviceFlags deviceFlag, ImiPermissionCallbacks cb) {
		PermissionWrapper wrapper;
		ImiDeviceFlags devFlag;
		if (deviceFlag == null) {
			devFlag = ImiDeviceFlags.IMI_DEVICE;
		} else {
			devFlag = deviceFlag;
		}
		HashMap<String, UsbDevice> dlst = getDeviceList(devFlag);
		if( dlst.isEmpty() ) {
			ImiLog.w("no device list");
			return false;
		}
		if(permissionWrappers.get(devFlag) == null) {
			wrapper = new PermissionWrapper();
			permissionWrappers.put(devFlag, wrapper);
		}
		permissionWrappers.get(devFlag).perMissionCallBack = cb;
		// With several matches, whichever device the HashMap yields first is chosen.
		RequestDevicePermission(dlst.values().toArray(new UsbDevice[0])[0]);
		return true;
	}

	/**
	 * Takes a fresh map from UsbManager and removes non-matching entries in place. For IMI_DEVICE
	 * any listed depth product id is kept under either vendor id. Flags other than the two cases
	 * remove nothing, and a null flag throws NullPointerException from the enum switch.
	 */
	public HashMap<String, UsbDevice> getDeviceList(ImiDeviceFlags deviceFlag) {
		UsbManager usb = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		HashMap<String, UsbDevice> dlst = usb.getDeviceList();
		Iterator<UsbDevice> iter = dlst.values().iterator();
		while (iter.hasNext()) {
			UsbDevice d = iter.next();
			final int vid = d.getVendorId();
			final int pid = d.getProductId();
			switch (deviceFlag) {
				case IMI_CAMERA:
					boolean bCamera = false;
						// This set also accepts vendor 0x05A3 pid 0x9331, which getDeviceFlag maps
						// to the camera flag as well.
						if ((vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0201) ||
								(vid == 0x05A3 && pid == 0x9331) ||
								(vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0202) ||
								(vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0203) ||
								(vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0205) ||
								(vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0206) ||
								(vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0204) ||
								(vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0207) ||
								(vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0208) ||
								(vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0209)) {
							bCamera = true;
						}

					// Removing through the iterator keeps the traversal valid.
					if (!bCamera) iter.remove();
					break;
				case IMI_DEVICE:
					if ((vid == IMI_DEVICE_VID_0x2DBB || vid == IMI_DEVICE_VID_0x0AC8) &&
							((pid == IMI_DEVICE_PID_0x0001) ||
									(pid == IMI_DEVICE_PID_0x0002) ||
									(pid == IMI_DEVICE_PID_0x0004) ||
									(pid == IMI_DEVICE_PID_0x0005) ||
									(pid == IMI_DEVICE_PID_0x0300) ||
									(pid == IMI_DEVICE_PID_0x0301) ||
									(pid == IMI_DEVICE_PID_0x0302) ||
									(pid == IMI_DEVICE_PID_0x3580) ||
									(pid == IMI_DEVICE_PID_0x0303) ||
									(pid == IMI_DEVICE_PID_0x0304) ||
									(pid == IMI_DEVICE_PID_0x0305) ||
									(pid == IMI_DEVICE_PID_0x0306) ||
									(pid == IMI_DEVICE_PID_0x0307) ||
									(pid == IMI_DEVICE_PID_0x0101))){
						// supported depth device, keep it in the list
					} else {
						iter.remove();
					}
					break;
			}
		}
		return dlst;
	}

	/**
	 * One filter covers the permission action and both attach and detach broadcasts.
	 */
	private void registerReceiver() {
		IntentFilter filter = new IntentFilter(mUsbPermissionAct);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_ATTACHED);
		filter.addAction(UsbManager.ACTION_USB_DEVICE_DETACHED);
		mContext.registerReceiver(mUsbReceiver, filter);
		mbRegistered = true;
	}

	/**
	 * If permission is already held, the device is opened at once and the callback runs on the
	 * caller's thread; otherwise the system asks the user and the answer arrives later as a
	 * broadcast. The callback is found by the flag derived from the device. If no wrapper or
	 * callback exists for that flag, nothing is opened and nothing is reported.
	 */
	private void RequestDevicePermission(UsbDevice device) {
		// The intent carries only the action; the system adds EXTRA_DEVICE and
		// EXTRA_PERMISSION_GRANTED when it delivers the result.
		PendingIntent permissionIntent = PendingIntent.getBroadcast(mContext, 0, new Intent(mUsbPermissionAct), 0);

		UsbManager usb = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		if (usb.hasPermission(device)) {
			ImiLog.d("UsbDevice(" + String.format("0x%04x", device.getProductId()) + ") already hasPermission");
			PermissionWrapper wrapper = null;
			ImiDeviceFlags currDeviceFlag = getDeviceFlag(device);
			wrapper = permissionWrappers.get(currDeviceFlag);
			if( wrapper != null && wrapper.perMissionCallBack != null) {
				UsbDeviceConnection conn = openDevice(device);
				if (conn != null) {
					ImiLog.d("open UsbDevice("
							+ String.format("0x%04x", device.getProductId())
							+ ") success");
					wrapper.perMissionCallBack.onDevicePermissionGranted(conn.getFileDescriptor(), device);
					// Stored after the callback so close() can close it; a connection already held
					// by this wrapper is replaced.
					wrapper.deviceConn = conn;
				}
				else {
					ImiLog.e("open UsbDevice("
							+ String.format("0x%04x", device.getProductId())
							+ ") failed and retry");
					// A single retry; if it also fails, the callback is told the permission was
					// denied.
					conn = openDevice(device);
					if (conn != null) {
						ImiLog.d("open UsbDevice("
								+ String.format("0x%04x", device.getProductId())
								+ ") success");
						wrapper.perMissionCallBack.onDevicePermissionGranted(conn.getFileDescriptor(), device);
						wrapper.deviceConn = conn;
					} else {
						ImiLog.e("open UsbDevice("
								+ String.format("0x%04x", device.getProductId())
								+ ") failed");
						wrapper.perMissionCallBack.onDevicePermissionDenied();
					}
				}

			}
		} else {
			ImiLog.d("UsbDevice(" + String.format("0x%04x", device.getProductId()) + ") requestPermission");
			usb.requestPermission(device, permissionIntent);
		}
	}

	/**
	 * Dispatches on the broadcast action: permission results open the device and notify the flag's
	 * callback, while attach and detach notify native code and listeners.
	 */
	private final BroadcastReceiver mUsbReceiver = new BroadcastReceiver() {
		@SuppressLint("NewApi")
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if (mUsbPermissionAct.equals(action)) {
				// Locks on the receiver object itself, serializing permission handling within this
				// receiver.
				synchronized (this) {

					UsbDevice usbDevice = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
					if (usbDevice != null) {
						PermissionWrapper wrapper = null;
						ImiDeviceFlags currDeviceFlag = getDeviceFlag(usbDevice);
						wrapper = permissionWrappers.get(currDeviceFlag);
						// A missing extra counts as false and takes the denied path.
						if (intent.getBooleanExtra(UsbManager.EXTRA_PERMISSION_GRANTED, false)) {
							if( wrapper != null && wrapper.perMissionCallBack != null) {
								UsbDeviceConnection conn = openDevice(usbDevice);
								if (conn != null) {
									ImiLog.d("open UsbDevice("
											+ String.format("0x%04x", usbDevice.getProductId())
											+ ") success");
									wrapper.perMissionCallBack.onDevicePermissionGranted(conn.getFileDescriptor(), usbDevice);
									wrapper.deviceConn = conn;
								} else {
									ImiLog.e("open UsbDevice("
											+ String.format("0x%04x", usbDevice.getProductId())
											+ ") failed and retry");
									conn = openDevice(usbDevice);

									{
										if (conn != null) {
											ImiLog.d("open UsbDevice("
													+ String.format("0x%04x", usbDevice.getProductId())
													+ ") success");
											wrapper.perMissionCallBack.onDevicePermissionGranted(conn.getFileDescriptor(), usbDevice);
											wrapper.deviceConn = conn;
										} else {
											ImiLog.e("open UsbDevice("
													+ String.format("0x%04x", usbDevice.getProductId())
													+ ") failed");
											wrapper.perMissionCallBack.onDevicePermissionDenied();
										}
									}

								}
							}
						} else {
							// A denial is reported only when a callback is registered for the
							// device's flag.
							if( wrapper != null && wrapper.perMissionCallBack != null) {
								wrapper.perMissionCallBack.onDevicePermissionDenied();
							}
						}
					} else {
						ImiLog.e("get UsbManager.EXTRA_DEVICE error");
					}
				}
			} else if (UsbManager.ACTION_USB_DEVICE_DETACHED.equals(action)) {
				UsbDevice ud = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (ud == null) {
					ImiLog.e("[DETACHED] get UsbManager.EXTRA_DEVICE error");
					return;
				}

				// device name ends with ".../<bus>/<dev>"
				String dev = ud.getDeviceName();
				// For a name such as "/dev/bus/usb/001/004" the last two parts give bus_id 1 and
				// dev_id 4; an empty name leaves both at 0.
				String[] v = TextUtils.isEmpty(dev) ? null : dev.split("/");
				int bus_id = 0;
				int dev_id = 0;
				if (v != null) {
					bus_id = Integer.parseInt(v[v.length - 2]);
					dev_id = Integer.parseInt(v[v.length - 1]);
				}

				// Only depth devices are reported to native code; cameras reach only the
				// listeners. Listeners get a text such as "[Device] pid(0x0301)
				// /dev/bus/usb/001/004".
				if (getDeviceFlag(ud) == ImiDeviceFlags.IMI_DEVICE) {
					NativeMethods.imiDeviceStatusChange(ud.getVendorId(), ud.getProductId(), bus_id, dev_id, ImiDeviceState.IMI_DEVICE_STATE_DISCONNECT.toNative());
					ImiLog.d("[Device] pid(" + String.format("0x%04x", ud.getProductId()) + ") " + ud.getDeviceName() + " DISCONNECT");
					onDeviceStateChanged("[Device] pid(" + String.format("0x%04x", ud.getProductId()) + ") " + ud.getDeviceName(), ImiDeviceState.IMI_DEVICE_STATE_DISCONNECT);
				}
				else if (getDeviceFlag(ud) == ImiDeviceFlags.IMI_CAMERA) {
					ImiLog.d("[Camera] pid(" + String.format("0x%04x", ud.getProductId()) + ") " + ud.getDeviceName() + " DISCONNECT");
					onDeviceStateChanged("[Camera] pid(" + String.format("0x%04x", ud.getProductId()) + ") " + ud.getDeviceName(), ImiDeviceState.IMI_DEVICE_STATE_DISCONNECT);
				}
			} else if (UsbManager.ACTION_USB_DEVICE_ATTACHED.equals(action)) {
				UsbDevice ud = (UsbDevice) intent.getParcelableExtra(UsbManager.EXTRA_DEVICE);
				if (ud == null) {
					ImiLog.e("[ATTACHED] get UsbManager.EXTRA_DEVICE error");
					return;
				}

				// Native code is told of a depth device plugged back in; no permission is requested
				// here.
				if (getDeviceFlag(ud) == ImiDeviceFlags.IMI_DEVICE) {
					// Unlike the detach path, the name is split without an emptiness check.
					String[] v = ud.getDeviceName().split("/");
					NativeMethods.imiDeviceStatusChange(ud.getVendorId(), ud.getProductId(), Integer.parseInt(v[v.length - 2]), Integer.parseInt(v[v.length - 1]), ImiDeviceState.IMI_DEVICE_STATE_CONNECT.toNative());
					ImiLog.d("[Device] pid(" + String.format("0x%04x", ud.getProductId()) + ") " + ud.getDeviceName() + " CONNECT");
					onDeviceStateChanged("[Device] pid(" + String.format("0x%04x", ud.getProductId()) + ") " + ud.getDeviceName(), ImiDeviceState.IMI_DEVICE_STATE_CONNECT);
				}
				else if (getDeviceFlag(ud) == ImiDeviceFlags.IMI_CAMERA) {
					ImiLog.d("[Camera] pid(" + String.format("0x%04x", ud.getProductId()) + ") " + ud.getDeviceName() + " CONNECT");
					onDeviceStateChanged("[Camera] pid(" + String.format("0x%04x", ud.getProductId()) + ") " + ud.getDeviceName(), ImiDeviceState.IMI_DEVICE_STATE_CONNECT);
				}
			}
		}
	};

	/**
	 * Returns null when UsbManager cannot open the device; callers retry once.
	 */
	private UsbDeviceConnection openDevice(UsbDevice device) {
		ImiLog.d("UsbDevice(" + String.format("0x%04x", device.getProductId()) + ") do openDevice");
		UsbManager usb = (UsbManager) mContext.getSystemService(Context.USB_SERVICE);
		return usb.openDevice(device);
	}

	private ImiDeviceFlags getDeviceFlag(UsbDevice usbDevice) {
		return getDeviceFlag(usbDevice.getVendorId(), usbDevice.getProductId());
	}

	/**
	 * The camera set is checked first and matches getDeviceList's camera filter; the depth set
	 * requires 0x2DBB for all its ids except 0x3580, which requires 0x0AC8. Anything else returns
	 * null.
	 */
	private ImiDeviceFlags getDeviceFlag(int vid, int pid) {
		if ((vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0201) ||
				(vid == 0x05A3 && pid == 0x9331) ||
				(vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0202) ||
				(vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0203) ||
				(vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0205) ||
				(vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0206) ||
				(vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0204) ||
				(vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0207) ||
				(vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0208) ||
				(vid == IMI_DEVICE_VID_0x2DBB && pid == IMI_CAMERA_PID_0x0209)){
			return ImiDeviceFlags.IMI_CAMERA;
		} else if((vid == IMI_DEVICE_VID_0x2DBB && (
					(pid == IMI_DEVICE_PID_0x0001) ||
					(pid == IMI_DEVICE_PID_0x0002) ||
					(pid == IMI_DEVICE_PID_0x0004) ||
					(pid == IMI_DEVICE_PID_0x0005) ||
					(pid == IMI_DEVICE_PID_0x0300) ||
					(pid == IMI_DEVICE_PID_0x0301) ||
					(pid == IMI_DEVICE_PID_0x0302) ||
					(pid == IMI_DEVICE_PID_0x0303) ||
					(pid == IMI_DEVICE_PID_0x0304) ||
					(pid == IMI_DEVICE_PID_0x0305) ||
					(pid == IMI_DEVICE_PID_0x0306) ||
					(pid == IMI_DEVICE_PID_0x0307) ||
					(pid == IMI_DEVICE_PID_0x0101)))||
				(vid == IMI_DEVICE_VID_0x0AC8 &&
				 pid == IMI_DEVICE_PID_0x3580 )) {
			return ImiDeviceFlags.IMI_DEVICE;
		} else {
			return null;
		}
	}

	/**
	 * Closes every connection opened through this helper and empties the map, which stays usable
	 * for later requests and results. The receiver stays registered until destroy().
	 */
	public void close() {
		// Any exception during closing is swallowed, so callers get no failure signal.
		try {
			if (permissionWrappers == null) {
				ImiLog.e("permissionWrappers is null");
				return;
			}
			ImiLog.d("usbhelper: close");
			Iterator<PermissionWrapper> iter = permissionWrappers.values().iterator();
			while (iter.hasNext()) {
				PermissionWrapper wrapper = iter.next();
				if ( wrapper.deviceConn != null) {
					wrapper.deviceConn.close();
				}
			}
			// Clearing drops all callbacks, so later permission broadcasts find no wrapper until a
			// new request stores one.
			permissionWrappers.clear();
		} catch (Exception ex)
		{

		}
	}

	/**
	 * mbRegistered makes unregistering happen at most once, and exceptions from
	 * unregisterReceiver are ignored.
	 */
	public void destroy()
	{
		try {
			if (mbRegistered) {
				mContext.unregisterReceiver(mUsbReceiver);
				mbRegistered = false;
			}
		} catch (Exception ex)
		{

		}
	}

	/**
	 * Reports rooted when a file named "su" exists in any of the fixed directories; the first hit
	 * ends the scan.
	 */
	private boolean isRooted() {
		boolean bRooted = false;

		String[] places = { "/sbin/", "/system/bin/", "/system/xbin/",
				"/data/local/xbin/", "/data/local/bin/",
				"/system/sd/xbin/", "/system/bin/failsafe/", "/data/local/" };

		for (String where : places) {
			if (new File(where + "su").exists()) {
				bRooted = true;
				break;
			}
		}
		return bRooted;
	}

	/**
	 * Returns -1 when not rooted and also when no depth device is attached, since the loop then
	 * never runs. Otherwise it processes depth devices in map order, stopping at the first
	 * failure; 0 means every device succeeded.
	 */
	public int fixRootPermission()
	{
		int iRet = -1;

		if (!isRooted()) {
			return iRet;
		}

		HashMap<String, UsbDevice> dlst = getDeviceList(ImiDeviceFlags.IMI_DEVICE);
		Iterator<UsbDevice> iter = dlst.values().iterator();
		while (iter.hasNext()) {
			UsbDevice d = iter.next();

			iRet = setRootPermission(d);
			if (iRet != 0) {
				break;
			}
		}

		return iRet;
	}

	/**
	 * Starts su and writes two commands to its input: chown to this app's uid and chmod 660 on the
	 * device node path. Returns 0 only when su exits with status 0, and -1 for a null device, an
	 * I/O error, an interrupt or a nonzero exit.
	 */
	private int setRootPermission(UsbDevice device) {
		int iRet = -1;

		if (device == null)
			return -1;

		Runtime runtime = Runtime.getRuntime();
		Process proc = null;
		OutputStreamWriter osw = null;

		try {
			proc = runtime.exec("su");
			osw = new OutputStreamWriter(proc.getOutputStream());
			// android.os.Process is written in full because java.lang.Process is also used here.
			osw.write("chown " + android.os.Process.myUid() + " " + device.getDeviceName() + "\n");
			osw.write("chmod 660 " + device.getDeviceName() + "\n");
			osw.flush();
		} catch (IOException ex) {
			ex.printStackTrace();
			return -1;
		} finally {
			if (osw != null) {
				try {
					// Closing the writer ends su's input, which lets the shell finish so waitFor
					// below can return.
					osw.close();
				} catch (IOException e) {
					e.printStackTrace();
				}
			}
		}

		try {
			if (proc != null) {
				proc.waitFor();
			}
		} catch (InterruptedException e) {
			e.printStackTrace();
			return -1;
		}

		// A nonzero exit status, for example when the su request is refused, yields -1.
		if (proc.exitValue() != 0) {
			ImiLog.i("ImiUsbPermissionHelper", "Root refused to give permissions.");
			iRet = -1;
		} else {
			iRet = 0;
		}

		// Releases the finished process before returning the result.
		proc.destroy();
		return iRet;
	}
}
