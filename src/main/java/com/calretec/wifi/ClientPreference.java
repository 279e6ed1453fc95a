package com.calretec.wifi;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * The app's settings and saved state, kept in the SharedPreferences file "client".
 */
public class ClientPreference {
	public static final String PREFS = "client";
	public static final String HOST_SERVER = "host_server";
	private static ClientPreference instance = null;
	private final SharedPreferences mPrefs;

	private ClientPreference(Context context) {
		mPrefs = context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	/**
	 * With a context a new instance is made on it; with null the one made before is handed back,
	 * or null when none was.
	 */
	public static ClientPreference getInstance(Context context) {
		if (context != null) {
			instance = new ClientPreference(context.getApplicationContext());
		}
		return instance;
	}

	public String getCurrentAccount() {
		return mPrefs.getString("current_account", "");
	}

	public String getDeviceToken() {
		return mPrefs.getString("device_token", "");
	}

	/**
	 * The device server's address; empty means Constants.url.DEVICE_SERVER.
	 */
	public String getHostServer() {
		return mPrefs.getString(HOST_SERVER, "");
	}

	public long getLastMsgTime(String mac) {
		return mPrefs.getLong("last_msg_time_" + mac, 0L);
	}

	public void saveRecentMsg(String mac, String msg, long time, boolean isRead, String from) {
		mPrefs.edit().putString("recent_msg_" + mac, msg).putLong("last_msg_time_" + mac, time).apply();
	}

	/**
	 * The time zone still to be sent to the device, or "" once setTimeZoneSuccess marked it sent.
	 */
	public String getTimezone(String mac) {
		return mPrefs.getString("timezone_" + mac, "");
	}

	public void setTimeZoneSuccess(String mac) {
		mPrefs.edit().remove("timezone_" + mac).apply();
	}
}
