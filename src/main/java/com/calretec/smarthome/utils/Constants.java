package com.calretec.smarthome.utils;

public class Constants {
	public static class url {
		/**
		 * A placeholder name: the device server's real address is not known here. The host-server
		 * setting (ClientPreference.getHostServer) takes its place when it is set.
		 */
		public static final String DEVICE_SERVER = "device-server.invalid";
	}
}
