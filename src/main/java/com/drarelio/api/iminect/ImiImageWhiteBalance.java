/*
 * Maps white-balance modes to native codes, with 0 for automatic and 1–5 for manual light presets.
 * fromNative scans values() and throws NoSuchElementException when no constant matches the code.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

public enum ImiImageWhiteBalance{
	PARAM_IMAGE_WHITE_BALANCE_AUTO(0),
	PARAM_IMAGE_WHITE_BALANCE_MANUAL_SUNNY(1),
	PARAM_IMAGE_WHITE_BALANCE_MANUAL_CLOUDY(2),
	PARAM_IMAGE_WHITE_BALANCE_MANUAL_OFFICE(3),
	PARAM_IMAGE_WHITE_BALANCE_MANUAL_HOME(4),
	PARAM_IMAGE_WHITE_BALANCE_MANUAL_NIGHT(5);

	private final int mValue;
	
	public int toNative(){
		return mValue;
	}
	
	public static ImiImageWhiteBalance fromNative(int nativeValue){
		for (ImiImageWhiteBalance type : ImiImageWhiteBalance.values()){
            if (type.mValue == nativeValue)
                return type;
        }
        throw new NoSuchElementException();
	}
	
	private ImiImageWhiteBalance(int value){
		this.mValue = value;
	}
}
