package com.calretec.smarthome.bean;

/**
 * A W240 alarm host's heartbeat: battery power in percent, whether mains power is on, and its
 * alarm mode.
 */
public class W240HeartBeat {
	public int power;
	public int power_status;
	public int alarm_mode;
}
