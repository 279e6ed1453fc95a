package com.calretec.smarthome.bean;

/**
 * The answer to getAllMsg: a device's recent messages.
 */
public class RecentMsg {
	private String mac;
	private String history;

	public String getMac() {
		return mac;
	}

	public String getHistory() {
		return history;
	}
}
