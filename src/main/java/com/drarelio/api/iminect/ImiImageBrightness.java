/*
 * Maps image brightness levels to native codes. 0 is the default, 1–4 raise brightness step by
 * step and 5–8 lower it, so a code is not a signed offset. fromNative throws
 * NoSuchElementException for unknown codes.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

public enum ImiImageBrightness{
	PARAM_IMAGE_BRIGHTNESS_DEFAULT(0),
	PARAM_IMAGE_BRIGHTNESS_ADD_1(1),
	PARAM_IMAGE_BRIGHTNESS_ADD_2(2),
	PARAM_IMAGE_BRIGHTNESS_ADD_3(3),
	PARAM_IMAGE_BRIGHTNESS_ADD_4(4),
	PARAM_IMAGE_BRIGHTNESS_REDUCE_1(5),
	PARAM_IMAGE_BRIGHTNESS_REDUCE_2(6),
	PARAM_IMAGE_BRIGHTNESS_REDUCE_3(7),
	PARAM_IMAGE_BRIGHTNESS_REDUCE_4(8);

	private final int mValue;
	
	public int toNative(){
		return mValue;
	}
	
	public static ImiImageBrightness fromNative(int nativeValue){
		for (ImiImageBrightness type : ImiImageBrightness.values()){
            if (type.mValue == nativeValue)
                return type;
        }
        throw new NoSuchElementException();
	}
	
	private ImiImageBrightness(int value){
		this.mValue = value;
	}
}
