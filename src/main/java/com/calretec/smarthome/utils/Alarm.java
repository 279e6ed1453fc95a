package com.calretec.smarthome.utils;

/**
 * An alarm a device raised, with its type and whether the alarm is on.
 */
public class Alarm {
	private int type;
	private int alarm_status;

	public int getType() {
		return type;
	}

	public int getAlarm_status() {
		return alarm_status;
	}
}
