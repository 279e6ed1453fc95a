package com.calretec.smarthome.bean;

/**
 * A device's heartbeat with its temperature and on/off state.
 */
public class HeartBeat {
	private String temperature;
	private int isOn;

	public String getTemperature() {
		return temperature;
	}

	public int getIsOn() {
		return isOn;
	}
}
