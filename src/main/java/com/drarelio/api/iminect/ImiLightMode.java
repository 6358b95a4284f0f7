/*
 * Maps light modes to native codes 0–4. Each code is one lower than the matching manual preset in
 * ImiImageWhiteBalance, so codes cannot be passed between the two unchanged. Unknown codes make
 * fromNative throw NoSuchElementException.
 */
package com.drarelio.api.iminect;

import java.util.NoSuchElementException;

public enum ImiLightMode{
	IMI_LIGHT_MODE_SUNNY(0),
	IMI_LIGHT_MODE_CLOUDY(1),
	IMI_LIGHT_MODE_OFFICE(2),
	IMI_LIGHT_MODE_HOME(3),
	IMI_LIGHT_MODE_NIGHT(4);

	private final int mValue;
	
	public int toNative(){
		return mValue;
	}
	
	public static ImiLightMode fromNative(int nativeValue){
		for (ImiLightMode type : ImiLightMode.values()){
            if (type.mValue == nativeValue)
                return type;
        }
        throw new NoSuchElementException();
	}
	
	private ImiLightMode(int value){
		this.mValue = value;
	}
}
