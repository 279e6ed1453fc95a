package com.calretec.smarthome.bean;

/**
 * The answer to queryClocksAndAlarms: the device's five clocks and alarms as the device sends
 * them.
 */
public class ClockAndAlarmQuery {
	private String mac;
	private String clocks;
	private String alarms;

	public String getMac() {
		return mac;
	}

	public String getClocks() {
		return clocks;
	}

	public String getAlarms() {
		return alarms;
	}
}
