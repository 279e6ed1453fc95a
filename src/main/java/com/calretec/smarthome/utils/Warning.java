package com.calretec.smarthome.utils;

/**
 * A device warning; on a W240, type 1 is mains power lost and 2 is mains power back, and type 6
 * is a delayed switch.
 */
public class Warning {
	private int type;

	public int getType() {
		return type;
	}
}
