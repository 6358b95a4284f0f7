/*
 * Maps auto-exposure off and on to native codes 0 and 1 and back. fromNative scans the constants
 * and throws NoSuchElementException for any other code.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

public enum ImiImageAutoExposure{
	PARAM_IMAGE_AUTO_EXPOSURE_MODE_DISABLE(0),
	PARAM_IMAGE_AUTO_EXPOSURE_MODE_ENABLE(1);

	private final int mValue;
	
	public int toNative(){
		return mValue;
	}
	
	public static ImiImageAutoExposure fromNative(int nativeValue){
		for (ImiImageAutoExposure type : ImiImageAutoExposure.values()){
            if (type.mValue == nativeValue)
                return type;
        }
        throw new NoSuchElementException();
	}
	
	private ImiImageAutoExposure(int value){
		this.mValue = value;
	}
}
