/*
 * Maps contrast levels to native codes and back. Code 0 is the default, 1–4 are increasing steps
 * and 5–8 are decreasing steps, so 5 means one step down. An unmatched code makes fromNative throw
 * NoSuchElementException.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

public enum ImiImageContrast{
	PARAM_IMAGE_CONTRAST_DEFAULT(0),
	PARAM_IMAGE_CONTRAST_ADD_1(1),
	PARAM_IMAGE_CONTRAST_ADD_2(2),
	PARAM_IMAGE_CONTRAST_ADD_3(3),
	PARAM_IMAGE_CONTRAST_ADD_4(4),
	PARAM_IMAGE_CONTRAST_REDUCE_1(5),
	PARAM_IMAGE_CONTRAST_REDUCE_2(6),
	PARAM_IMAGE_CONTRAST_REDUCE_3(7),
	PARAM_IMAGE_CONTRAST_REDUCE_4(8);

	private final int mValue;
	
	public int toNative(){
		return mValue;
	}
	
	public static ImiImageContrast fromNative(int nativeValue){
		for (ImiImageContrast type : ImiImageContrast.values()){
            if (type.mValue == nativeValue)
                return type;
        }
        throw new NoSuchElementException();
	}
	
	private ImiImageContrast(int value){
		this.mValue = value;
	}
}
