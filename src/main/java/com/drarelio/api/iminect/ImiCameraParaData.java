/*
 * Holds eight float values given to the constructor and returns each through its own getter. There
 * are no setters, so an instance never changes after it is built.
 */
package com.drarelio.api.iminect;

public class ImiCameraParaData {

	public ImiCameraParaData(float fFx, float fFy, float fCx, float fCy,
			float fTx, float fMinDis, float fMaxDis, float fEf0) {
		super();
		this.fFx = fFx;
		this.fFy = fFy;
		this.fCx = fCx;
		this.fCy = fCy;
		this.fTx = fTx;
		this.fMinDis = fMinDis;
		this.fMaxDis = fMaxDis;
		this.fEf0 = fEf0;
	}
	public float getfFx() {
		return fFx;
	}
	public float getfFy() {
		return fFy;
	}
	public float getfCx() {
		return fCx;
	}
	public float getfCy() {
		return fCy;
	}
	public float getfTx() {
		return fTx;
	}
	public float getfMinDis() {
		return fMinDis;
	}
	public float getfMaxDis() {
		return fMaxDis;
	}
	public float getfEf0() {
		return fEf0;
	}

	/**
	 * The fields are declared after the accessors and are assigned only in the constructor.
	 */
	private float fFx;
	private float fFy;
	private float fCx;
	private float fCy;
	private float fTx;
	private float fMinDis;
	private float fMaxDis;
	private float fEf0;
}
