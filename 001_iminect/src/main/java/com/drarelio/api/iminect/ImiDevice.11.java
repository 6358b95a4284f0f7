package com.drarelio.api.iminect;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.FloatBuffer;
import java.nio.IntBuffer;
import java.nio.ShortBuffer;
import java.util.HashMap;
import java.util.NoSuchElementException;

/**
 * Class type of iMiDevice handle and its operation.
 */
public class ImiDevice {
	/** handle of device */
	private long m_deviceHandle = -1L;
	private long m_cameraHandle = -1L;
	private boolean bSupportUVC = false;
	private boolean bSupportColorStream = true;
	
	private boolean b_DeviceOpened = false;
	private boolean b_CameraOpened = false;
	/**
	 * Exposure mode is tracked only here and only changed by a successful property 160 write. It
	 * starts at 0, so properties 161 and 162 are gated on this cached value, not on the camera.
	 */
	private int m_CameraAEMode = 0;
	/** all streams of the device*/
	private HashMap<ImiStreamType, ImiStream> m_Streams = null;

	/**
	 * IMI stream type.
	 */
	public enum ImiStreamType {
		/**
		 * Each value is a distinct bit, so values can be combined as a mask.
		 */
		COLOR(0x01), DEPTH(0x02),
		IR(0x04),
		DEPTH_SKELETON(0x08), USER_INDEX_SKELETON(0x10), SKELETON(0x20),
		DEPTH_IR(0x40), FLOOD_IR(0x80);
		private final int mValue;
		ImiStreamType(int value) {
			mValue = value;
		}
		public int toNative() {
			return mValue;
		}

		/**
		 * Only an exact single value matches. A combination such as 0x03 throws
		 * NoSuchElementException.
		 */
		public static ImiStreamType fromNative(int value) {
			for (ImiStreamType dev : values()) {
				if (dev.mValue == value) {
					return dev;
				}
			}
			throw new NoSuchElementException();
		}
	}

	/**
	 * Rectangle of IR image.
	 */
	public static class ImiIRRect{
		public int x;
		public int y;
		public int width;
		public int height;
	}
	
	/**
	 * Check out if depth-color image registration is supported.
	 * 
	 * @retval true  Image registration is supported.
	 * @retval false Image registration is not supported.
	 */
	public boolean isRegistrationEnable(){
		// Returns false without a native call while the device is closed.
		if( !b_DeviceOpened) return false;
		return NativeMethods.imiIsImageRegistrationEnable(m_deviceHandle);
	}

	/**
	 * Set IR distance value
	 * 
	 * @param uValue
	 *            value,range:<0,255>
	 * 
	 * @retval IMI_STATUS_OK Set successfully.
	 * @retval IMI_NOT_OPEN The device is not opened.
	 * @retval IMI_INVALID_PARAM Invalid input param.
	 * @retval otherwise statuses.
	 */
	public int setIRDist(short uValue) {
		if(!b_DeviceOpened ) return ImiErrorCode.IMI_NOT_OPEN.toNative();
		// The parameter is a short, but only 0 to 255 is accepted.
		if( uValue<0 || uValue>255) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
		ByteBuffer propdata = ByteBuffer.allocateDirect(2);
		propdata.order(ByteOrder.nativeOrder());
		// The write goes through a view, so propdata's own position stays at 0.
		propdata.asShortBuffer().put(uValue);
		// device property 7: IR distance value
		return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, 7, propdata));
	}

	/**
	 * Get IR distance value
	 * 
	 * @retval -1 The device is not opened or the value could not be read.
	 * @retval otherwise IR distance value.
	 */
	public short getIRDist() {
		// Values written by setIRDist are 0 to 255, so -1 cannot be confused with a value stored
		// through it.
		if(!b_DeviceOpened ) return -1;
		ByteBuffer propdata = ByteBuffer.allocateDirect(2);
		propdata.order(ByteOrder.nativeOrder());
		// The raw status is compared to 0, without checkReturnStatus.
		if(0==NativeMethods.imiGetDevProperty(m_deviceHandle, 7, propdata)){
			propdata.order(ByteOrder.nativeOrder());
			ShortBuffer fb = propdata.asShortBuffer();
			fb.position(0);
			return fb.get(0);
		}else
			return -1;
	}

	/**
	 * Set timeout for the data output on both the device and the camera
	 * @param timeout  the timeout value
	 * @return 0 on success, -1 otherwise
	 */
	public int setDataOutPutTimeOut(int timeout) {
		// Both writes are always attempted, even if the first fails. Property 783 returns
		// IMI_NOT_SUPPORTED without UVC, so this method then returns -1.
		int ret1 = setProperty(4129, timeout);
		int ret2 = setProperty(783, timeout);
		ImiLog.d("ret1 = "+ret1+" ret2 "+ret2);
		if(ret1 != 0 || ret2 != 0) return -1;

		return 0;
	}
	/**
	 * Set the specified property
	 * @param propertyId
	 * @param obj property value that match the propertyId in defined properties.
	 * @retval IMI_STATUS_OK Set property successfully.
	 * @retval IMI_ERROR Set property unsuccessfully.
	 * @retval IMI_INVALID_DEVICE_HANDLE Invalid device handle.
	 * @retval IMI_INVALID_PARAM Invalid input param.
	 * @retval IMI_INVALID_ARGUMENT Invalid argument.
	 * @retval IMI_NOT_SUPPORTED Operation is not provided.
	 * @retval IMI_NOT_PERMITTED Property is not allowed to set at current state.
	 */
	public int setProperty(int propertyId, Object obj) {
		// Passes when the device is open, or when UVC is supported and the camera is open. In the
		// second case a device-property case can still run with the device closed.
		if(!b_DeviceOpened && (!bSupportUVC||(bSupportUVC&&!b_CameraOpened))) return ImiErrorCode.IMI_NOT_OPEN.toNative();
		ByteBuffer propdata = null;
		switch (propertyId) {
		case 3:
		case 6:
		case 9:
		case 51:
		case 52:
		case 55:
		case 65:
		case 87:
		case 112:
		case 113:
		case 128:
		case 144:
		case 153:
		case 258:
		case 261:
		case 266:
		case 1513:
		case 4165:
			// Booleans are sent as one byte: 1 for true, 0 for false.
			if(!(obj instanceof Boolean)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			propdata = ByteBuffer.allocateDirect(1);
			propdata.order(ByteOrder.nativeOrder());
			byte val =  ((Boolean)obj).booleanValue() ? (byte)1 : (byte)0;
			propdata.put(val);
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));

		case 19:
			if(!(obj instanceof Boolean)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			// The UVC path returns the raw camera status without checkReturnStatus. The COLOR
			// stream is updated only on 0, so m_Streams must hold a COLOR entry here.
			if(bSupportUVC){
				int ret = NativeMethods.nativeSetCameraMirrorCapability(m_cameraHandle,(Boolean)obj);
				if(0==ret){
					m_Streams.get(ImiStreamType.COLOR).setMirror((Boolean)obj);
				}
				return ret;
			} else{
				if(!bSupportColorStream){
					ImiLog.e("setProperty:this Device is not support Color stream");
					return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
				}
				propdata = ByteBuffer.allocateDirect(1);
				propdata.order(ByteOrder.nativeOrder());
				byte valMirror =  ((Boolean)obj).booleanValue() ? (byte)1 : (byte)0;
				propdata.put(valMirror);
				return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
			}
		case 256:
		case 512:
		case 513:
		case 514:
		case 515:
		case 516:
		case 517:
		case 518:
		case 519:
		case 523:
		case 524:
		case 525:
		case 526:
			// The type check is exact: a boxed Integer is rejected, so callers must pass a Short
			// such as (short)5.
			if(!(obj instanceof Short) ) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			short valShort =  (Short)obj;
			propdata = ByteBuffer.allocateDirect(2);
			propdata.order(ByteOrder.nativeOrder());
			propdata.asShortBuffer().put(valShort);
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));

		case 257:
		case 4129:
			if(!(obj instanceof Integer)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			int value =  (Integer)obj;
			propdata = ByteBuffer.allocateDirect(4);
			propdata.order(ByteOrder.nativeOrder());
			propdata.asIntBuffer().put(value);
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
		case 4095:
			// The caller's buffer is passed unchanged, so its size and byte order are the caller's
			// responsibility.
			if(!(obj instanceof ByteBuffer))return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			ByteBuffer bf = (ByteBuffer)obj;
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, 4095, bf));
		case 29:
		case 54:
		case 96:
			if(!(obj instanceof ImiCameraIntrinsic)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			ImiCameraIntrinsic cam = (ImiCameraIntrinsic)obj;
			// 36 bytes hold 9 floats of 4 bytes, in the order fx, fy, cx, cy, k1, k2, k3, p1, p2.
			propdata = ByteBuffer.allocateDirect(36);
			propdata.order(ByteOrder.nativeOrder());
			FloatBuffer fb = propdata.asFloatBuffer();
			fb.position(0);
			fb.put(cam.getfxParam());
			fb.put(cam.getfyParam());
			fb.put(cam.getcxParam());
			fb.put(cam.getcyParam());
			fb.put(cam.getk1Param());
			fb.put(cam.getk2Param());
			fb.put(cam.getk3Param());
			fb.put(cam.getp1Param());
			fb.put(cam.getp2Param());
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
		case 262:
			if(!(obj instanceof ImiRtIntrinsic)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			ImiRtIntrinsic rtIn = (ImiRtIntrinsic)obj;
			// 48 bytes hold 12 floats: 9 rotation values, then 3 translation values.
			propdata = ByteBuffer.allocateDirect(48);
			propdata.order(ByteOrder.nativeOrder());
			FloatBuffer fb3 = propdata.asFloatBuffer();
			fb3.position(0);
			fb3.put(rtIn.getRotateParam1());
			fb3.put(rtIn.getRotateParam2());
			fb3.put(rtIn.getRotateParam3());
			fb3.put(rtIn.getRotateParam4());
			fb3.put(rtIn.getRotateParam5());
			fb3.put(rtIn.getRotateParam6());
			fb3.put(rtIn.getRotateParam7());
			fb3.put(rtIn.getRotateParam8());
			fb3.put(rtIn.getRotateParam9());
			fb3.put(rtIn.getTransParam1());
			fb3.put(rtIn.getTransParam2());
			fb3.put(rtIn.getTransParam3());
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
		case 263:
			if(!(obj instanceof ImiIRRect)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			ImiIRRect rt = (ImiIRRect)obj;
			// 16 bytes hold 4 ints in the order x, y, width, height.
			propdata = ByteBuffer.allocateDirect(16);
			propdata.order(ByteOrder.nativeOrder());
			IntBuffer fb1 = propdata.asIntBuffer();
			fb1.position(0);
			fb1.put(rt.x);
			fb1.put(rt.y);
			fb1.put(rt.width);
			fb1.put(rt.height);
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
		case 768:
		case 769:
		case 770:
		case 771:
		case 772:
		case 773:
		case 774:
		case 775:
		case 776:
		case 777:
		case 778:
		case 779:
		case 780:
		case 781:
		case 782:
			// The UVC check runs before the type check, so without UVC any argument gets
			// IMI_NOT_SUPPORTED.
			if(!bSupportUVC) return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			if(!(obj instanceof Integer)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			int valueInt = (Integer)obj;

			int ret = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetIntProperty(m_cameraHandle, propertyId, valueInt));
			return ret;
		case 783:
			if(!bSupportUVC) return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			if(!(obj instanceof Integer)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			int valueSth = (Integer)obj;

			int ret1 = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetIntProperty(m_cameraHandle, propertyId, valueSth));
			return ret1;
		case 160:
			if(!bSupportUVC) return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			if(!(obj instanceof Byte)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			byte enable = (Byte)obj;
			if (enable != 0 && enable != 1) {return ImiErrorCode.IMI_INVALID_PARAM.toNative();}
			// The public id 160 is written to the camera as byte property 0.
			int ret2 = NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetByteProperty(m_cameraHandle, 0, enable));
			// The cache is updated only on a zero status, so a failed write leaves the gating of
			// 161 and 162 unchanged.
			if(0==ret2) m_CameraAEMode = (int)enable;
			return ret2;

		case 161:
			if(!bSupportUVC) return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			if(!(obj instanceof Integer)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			// Until property 160 has been set to 1, an exposure time is refused with
			// IMI_NOT_PERMITTED and never reaches the camera.
			if(0==m_CameraAEMode){
				ImiLog.w("automatic exposure mode does not allow set exposure time");
				return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
			}
			int exposureTime = (Integer)obj;
			boolean bValid = false;
			// The public id 161 is written to the camera as int property 1.
			return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetIntProperty(m_cameraHandle, 1, exposureTime));

		case 162:
			if(!bSupportUVC) return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
			if(!(obj instanceof Integer)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			// This is the mirror rule of property 161: backlight compensation is refused once mode
			// 1 has been set.
			if(1==m_CameraAEMode){
				ImiLog.w("manual exposure mode does not allow set backlight compensation");
				return ImiErrorCode.IMI_NOT_PERMITTED.toNative();
			}
			int autoEnable = (Integer)obj;

			// The public id 162 is written to the camera as int property 2.
			return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetIntProperty(m_cameraHandle, 2, autoEnable));

		case 83:
		case 84:
		case 85:
		case 520:
		case 521:
		case 522:
			if(!(obj instanceof Byte)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			propdata = ByteBuffer.allocateDirect(1);
			propdata.order(ByteOrder.nativeOrder());
			byte val1 =  (Byte)obj;
			propdata.put(val1);
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
		case 4211:
			// inverted: true is written as 0
			if(!(obj instanceof Boolean)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			propdata = ByteBuffer.allocateDirect(1);
			propdata.order(ByteOrder.nativeOrder());
			byte irup =  ((Boolean)obj).booleanValue() ? (byte)0 : (byte)1;
			propdata.put(irup);
			return NativeMethods.checkReturnStatus(NativeMethods.imiSetDevProperty(m_deviceHandle, propertyId, propdata));
		case 4212:
			// inverted value, written through the camera as property 4211
			if(!(obj instanceof Boolean)) return ImiErrorCode.IMI_INVALID_PARAM.toNative();
			byte upload =  ((Boolean)obj).booleanValue() ? (byte)0 : (byte)1;
			return NativeMethods.checkReturnStatus(NativeMethods.nativeImiCamSetByteProperty(m_cameraHandle, 4211, upload));

		// Unlisted ids are rejected before the argument is examined.
		default:
			return ImiErrorCode.IMI_NOT_SUPPORTED.toNative();
		}
	}

}
