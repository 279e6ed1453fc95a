package com.calretec.smarthome.bean;

/**
 * A device that went online (1) or offline (0).
 */
public class DeviceOfflineNotify {
	private String mac;
	private int online;

	public String getMac() {
		return mac;
	}

	public int getOnline() {
		return online;
	}
}
