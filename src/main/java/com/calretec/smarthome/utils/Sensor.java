package com.calretec.smarthome.utils;

/**
 * A sensor paired to a device; a negative id means the pairing failed.
 */
public class Sensor {
	private int sensor_id;

	public int getSensor_id() {
		return sensor_id;
	}
}
