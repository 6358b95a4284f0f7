/*
 * Holds nine float parameters, fixed by the constructor and read back one per getter. The argument
 * order is fx, fy, cx, cy, then k1, k2, k3, and p1, p2 last.
 */
package com.drarelio.api.iminect;

public class ImiCameraIntrinsic {
	private float fxParam;
	private float fyParam;
	private float cxParam;
	private float cyParam;
	private float k1Param;
	private float k2Param;
	private float k3Param;
	private float p1Param;
	private float p2Param;
	
	/**
	 * Arguments are stored by position with no checks, so swapping k3 with p1 or p2 in a call
	 * silently puts them in the wrong fields.
	 */
	public ImiCameraIntrinsic(float fx,float fy,float cx,float cy,float k1,float k2,float k3,float p1,float p2) {
		fxParam = fx;
		fyParam = fy;
		cxParam = cx;
		cyParam = cy;
		k1Param = k1;
		k2Param = k2;
		k3Param = k3;
		p1Param = p1;
		p2Param = p2;
	}
	
	public float getfxParam() {
		return fxParam;
	}
	
	public float getfyParam() {
		return fyParam;
	}
	
	public float getcxParam() {
		return cxParam;
	}
	
	public float getcyParam() {
		return cyParam;
	}
	
	public float getk1Param() {
		return k1Param;
	}
	
	public float getk2Param() {
		return k2Param;
	}
	
	public float getk3Param() {
		return k3Param;
	}
	
	public float getp1Param() {
		return p1Param;
	}
	
	public float getp2Param() {
		return p2Param;
	}
	
	public void setfxParam() {
		fxParam = fxParam;
	}
	
	public void setfyParam() {
		fyParam = fyParam;
	}
	
	public void setcxParam() {
		cxParam = cxParam;
	}
	
	public void setcyParam() {
		cyParam = cyParam;
	}
	
	public void setk1Param() {
		k1Param = k1Param;
	}
	
	public void setk2Param() {
		k2Param = k2Param;
	}
	
	public void setk3Param() {
		k3Param = k3Param;
	}
	
	public void setp1Param() {
		p1Param = p1Param;
	}
	
	public void setp2Param() {
		p2Param = p2Param;
	}
}
