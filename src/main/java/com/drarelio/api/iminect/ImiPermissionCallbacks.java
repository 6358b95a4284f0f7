package com.drarelio.api.iminect;

import android.hardware.usb.UsbDevice;

/**
 * 权限申请回调通知接口
 */
public interface ImiPermissionCallbacks {
	/**
	 * 权限申请成功
     * @param usbProductId USB设备的产品ID
     * @param usbDevice USB设备
     */
	public void onDevicePermissionGranted(int usbProductId, UsbDevice usbDevice);
	
	/**
	 * 权限申请失败
	 */
	public void onDevicePermissionDenied();
}
