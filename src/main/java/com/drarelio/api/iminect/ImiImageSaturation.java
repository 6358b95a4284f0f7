/*
 * Converts saturation levels to and from native codes. 0 leaves saturation at its default, 1–4 add
 * steps and 5–8 remove them, so codes do not run from low to high. fromNative throws
 * NoSuchElementException for codes outside 0–8.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

public enum ImiImageSaturation{
	PARAM_IMAGE_SATURATION_DEFAULT(0),
	PARAM_IMAGE_SATURATION_ADD_1(1),
	PARAM_IMAGE_SATURATION_ADD_2(2),
	PARAM_IMAGE_SATURATION_ADD_3(3),
	PARAM_IMAGE_SATURATION_ADD_4(4),
	PARAM_IMAGE_SATURATION_REDUCE_1(5),
	PARAM_IMAGE_SATURATION_REDUCE_2(6),
	PARAM_IMAGE_SATURATION_REDUCE_3(7),
	PARAM_IMAGE_SATURATION_REDUCE_4(8);

	private final int mValue;
	
	public int toNative(){
		return mValue;
	}
	
	public static ImiImageSaturation fromNative(int nativeValue){
		for (ImiImageSaturation type : ImiImageSaturation.values()){
            if (type.mValue == nativeValue)
                return type;
        }
        throw new NoSuchElementException();
	}
	
	private ImiImageSaturation(int value){
		this.mValue = value;
	}
}
