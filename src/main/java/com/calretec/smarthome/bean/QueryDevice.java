package com.calretec.smarthome.bean;

/**
 * The answer to queryDevice: the device asked about, its name and whether it is online.
 */
public class QueryDevice {
	private String query_device;
	private String device_name;
	private int online;

	public String getQuery_device() {
		return query_device;
	}

	public String getDevice_name() {
		return device_name;
	}

	public int getOnline() {
		return online;
	}
}
