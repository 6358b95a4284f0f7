/*
 * Carries two int status codes, one from analysing a params file and one from reading params from
 * the device. Two enums map each code to a named status and back. fromNative scans the constants
 * for a matching value and throws NoSuchElementException when none matches, so an unexpected code
 * raises an exception instead of returning null.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

public class ImiDeviceParamsStatus {
	
	/**
	 * These fields are package-private and have no setters, so only code in this package assigns
	 * them.
	 */
	int mDeviceAnalzinParamsStatus;
	int mDeviceReadParamsStatus;
	
	public int getDeviceAnalzinParamsStatus() {
		return mDeviceAnalzinParamsStatus;
	}
	public int getDeviceReadParamsStatus() {
		return mDeviceReadParamsStatus;
	}
	
public enum ImiDeviceAnalzinParamsStatus{	
		
		IMI_PARAMS_ANALZIN_OK(0),
		IMI_PARAMS_ANALZIN_FILE_INFO_CRC_NOT_CORRECT(1),
		IMI_PARAMS_ANALZIN_FILE_SN_NOT_CORRECT(2),
		IMI_PARAMS_ANALZIN_FILE_FW_VERSION_NOT_CORRECT(3),
		IMI_PARAMS_ANALZIN_FILE_SDK_VERSION_NOT_CORRECT(4),
		IMI_PARAMS_ANALZIN_FILE_DEPTHPARAMS_NOT_CORRECT(5),
		IMI_PARAMS_ANALZIN_FILE_SIZE_NOT_CORRECT(6),
		IMI_PARAMS_ANALZIN_FILE_NOT_EXIST(7),
		IMI_PARAMS_OPEN_FILE_FAILED(8);
		
		
		private final int mValue;

		public int toNative() {
			return mValue;
		}

		/**
		 * A linear scan over nine constants: 7 returns IMI_PARAMS_ANALZIN_FILE_NOT_EXIST, while 9
		 * or -1 throws.
		 */
		public static ImiDeviceAnalzinParamsStatus fromNative(int value) {
			for (ImiDeviceAnalzinParamsStatus type : values()) {
				if (type.mValue == value) {
					return type;
				}
			}
			throw new NoSuchElementException();
		}

		private ImiDeviceAnalzinParamsStatus(int value) {
			mValue = value;
		}
}

public enum ImiDeviceReadParamsStatus{
	/**
	 * The same numbers mean different things in the two enums, as 2 is a CRC error here but a
	 * serial-number error in the analysing enum. Each raw int must be decoded with its own enum.
	 */
	IMI_PARAMS_READ_OK(0),
	IMI_PARAMS_NOT_READ_FROM_DEVICE(1),
	IMI_PARAMS_READ_CRC_NOT_CORRECT(2),
	IMI_PARAMS_READ_SN_NOT_CORRECT(3),
	IMI_PARAMS_READ_FW_VERSION_NOT_CORRECT(4),
	IMI_PARAMS_READ_DEPTHPARAMS_NOT_CORRECT(5);
	
	private final int mValue;

	public int toNative() {
		return mValue;
	}

	public static ImiDeviceReadParamsStatus fromNative(int value) {
		for (ImiDeviceReadParamsStatus type : values()) {
			if (type.mValue == value) {
				return type;
			}
		}
		throw new NoSuchElementException();
	}

	private ImiDeviceReadParamsStatus(int value) {
		mValue = value;
	}
}
}
