package com.calretec.smarthome.bean;

/**
 * Sent to the handler as message 23: the device and the seconds left before it switches.
 */
public class DelayMessageObject {
	public int seconds;
	public String strSn;
}
