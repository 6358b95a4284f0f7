package com.drarelio.api.iminect;

import android.hardware.usb.UsbDevice;

/**
 * 权限申请回调通知接口
 */
public interface ImiPermissionCallbacks {
	/**
	 * 权限申请成功
     * @param fd USB设备连接的文件描述符
     * @param usbDevice USB设备
     */
	public void onDevicePermissionGranted(int fd, UsbDevice usbDevice);
	
	/**
	 * 权限申请失败
	 */
	public void onDevicePermissionDenied();
}
