package com.calretec.smarthome.utils;

/**
 * A switching event of a device.
 */
public class Switch {
	private int event_id;

	public int getEvent_id() {
		return event_id;
	}
}
