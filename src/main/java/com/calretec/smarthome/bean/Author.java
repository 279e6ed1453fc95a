package com.calretec.smarthome.bean;

/**
 * The owner's answer to a request to use a device: 1 allows it.
 */
public class Author {
	private int result;

	public int getResult() {
		return result;
	}
}
