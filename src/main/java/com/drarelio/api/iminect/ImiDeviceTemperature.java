/*
 * Holds four short readings (projector temperature and current, chip temperature and box
 * temperature), set at construction and read through getters; nothing here converts or checks
 * their values.
 */
package com.drarelio.api.iminect;

/**
 *
 * imi设备温度数据
 *
 */
public class ImiDeviceTemperature {
	private short projectorTemp;
	private short projectorCurrent;
	private short chipTemp; 		/**< Temperature of chip. */
	private short boxTemp;
	
	public ImiDeviceTemperature(short projectorTemp,short projectorCurrent,
			short chipTemp,short boxTemp){
		this.projectorTemp = projectorTemp;
		this.projectorCurrent = projectorCurrent;
		this.chipTemp = chipTemp;
		this.boxTemp = boxTemp;
	}
	public short getProjectorTemp(){
		return projectorTemp;
	}
	public short getProjectorCurrent(){
		return projectorCurrent;
	}
	public short getChipTemp(){
		return chipTemp;
	}
	public short getBoxTemp(){
		return boxTemp;
	}
}
