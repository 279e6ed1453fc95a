package com.calretec.smarthome.bean;

/**
 * The answer to changeServerDeviceName.
 */
public class ChangeNickName {
	private String mac;

	public String getMac() {
		return mac;
	}
}
