/*
 * Maps mirroring off and on to native codes 0 and 1 and back. fromNative throws
 * NoSuchElementException for any other value.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

public enum ImiMirror{
	PARAM_MIRROR_DISABLE(0),
	PARAM_MIRROR_ENABLE(1);
	
	private final int mValue;
	
	public int toNative(){
		return mValue;
	}

	public static ImiMirror fromNative(int nativeValue){
		for (ImiMirror type : ImiMirror.values()){
            if (type.mValue == nativeValue)
                return type;
        }
        throw new NoSuchElementException();
	}
	
	private ImiMirror(int value){
		this.mValue = value;
	}
}
