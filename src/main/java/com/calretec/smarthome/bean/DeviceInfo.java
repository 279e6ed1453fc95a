/*
 * Holds one device: its MAC, name, type and master flag, plus the state and settings the server
 * reports. The temperature text starts as "N/A" and the unread count starts at 0. The
 * TemperatureCfg, ClockParam and Delay objects are created with the instance and are only changed
 * in place, never replaced, so a reference taken from a getter sees later updates. Package-private
 * fields such as the warning, monitor, beep, SMS and e-mail values are written only through the
 * setters here.
 */
package com.calretec.smarthome.bean;

import com.calretec.smarthome.utils.QueryResult;

/**
 * A device in the list, with the state and settings that the server reports for it.
 */
public class DeviceInfo {
	private String mac;
	private String name;
	private int type;
	private boolean master;
	private int icon;
	private boolean on;
	private boolean onLine;
	/**
	 * Holds "N/A" until setTemperature stores a reported value.
	 */
	private String temperature = "N/A";
	private int unreadCount;
	private TemperatureCfg temperatureCfg = new TemperatureCfg();
	private ClockParam clockParam = new ClockParam();
	private QueryResult.Delay delay = new QueryResult.Delay();
	/**
	 * Second timer with the same shape as clockParam; setMonitorparam fills it through the shared
	 * setClock.
	 */
	ClockParam monitorParam = new ClockParam();
	boolean warningIsOn;
	int warningHigh;
	int warningLow;
	boolean monitoring;
	boolean lightWarning;
	boolean beepWarning;
	int beepDuration;
	String smsAlarm;
	String email;

	/**
	 * Thermostat settings; a W240 alarm host keeps its own state here too.
	 */
	public static class TemperatureCfg {
		/**
		 * These public fields are written directly by DeviceInfo.setTemperatureCfgParam and
		 * closeTemperatureCfg.
		 */
		public boolean isOn;
		public boolean isHeatMode;
		public int high;
		public int low;
		/**
		 * W240-only state, package-private and changed through the W240 setters; values are stored
		 * as given with no range check.
		 */
		int alarmMode;
		int power;
		boolean powerStatus;
		boolean displayTime;
		int alarmSoundDuration;
		int doorRingDuration;

		public int W240getAlarmMode() {
			return alarmMode;
		}

		public int W240getPower() {
			return power;
		}

		public void W240setAlarmMode(int mode) {
			alarmMode = mode;
		}

		public void W240setPower(int percent) {
			power = percent;
		}

		public void W240setPowerStatus(boolean on) {
			powerStatus = on;
		}

		public void W240setDisplayTime(boolean is24) {
			displayTime = is24;
		}

		public void W240setAlarmSoundDuration(int seconds) {
			alarmSoundDuration = seconds;
		}

		public void W240setDoorRingDuration(int seconds) {
			doorRingDuration = seconds;
		}
	}

	/**
	 * A timer: on or off, its type and its start and end times.
	 */
	public static class ClockParam {
		public boolean clockIsOn;
		public int type;
		public int startHour;
		public int startMinute;
		public int endHour;
		public int endMinute;
	}

	/**
	 * Only identity is set here; on and onLine start false and icon starts at 0.
	 */
	public DeviceInfo(String mac, String name, int type, boolean master) {
		this.mac = mac;
		this.name = name;
		this.type = type;
		this.master = master;
	}

	public String getMac() {
		return mac;
	}

	public void setMac(String mac) {
		this.mac = mac;
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	/**
	 * 0 means no icon of its own.
	 */
	public int getIcon() {
		// No method in this class assigns icon.
		return icon;
	}

	public int getType() {
		return type;
	}

	public void setType(int type) {
		this.type = type;
	}

	public boolean isMaster() {
		return master;
	}

	public boolean isOn() {
		return on;
	}

	public void setOn(boolean on) {
		this.on = on;
	}

	public boolean isOnLine() {
		return onLine;
	}

	public void setOnLine(boolean onLine) {
		this.onLine = onLine;
	}

	public String getTemperature() {
		return temperature;
	}

	public void setTemperature(String temperature) {
		this.temperature = temperature;
	}

	public int getUnreadCount() {
		return unreadCount;
	}

	public void setUnreadCount(int unreadCount) {
		this.unreadCount = unreadCount;
	}

	public TemperatureCfg getTemperatureCfg() {
		return temperatureCfg;
	}

	/**
	 * The parameter order (heat mode first, then isOn) differs from the field order, so callers
	 * must pass heat mode first.
	 */
	public void setTemperatureCfgParam(boolean isHeatMode, boolean isOn, int high, int low) {
		temperatureCfg.isHeatMode = isHeatMode;
		temperatureCfg.isOn = isOn;
		temperatureCfg.high = high;
		temperatureCfg.low = low;
	}

	/**
	 * Only the switch is cleared; high and low keep their last values.
	 */
	public void closeTemperatureCfg() {
		temperatureCfg.isOn = false;
	}

	public void setTemperatureWarningParam(boolean isOn, int high, int low) {
		warningIsOn = isOn;
		warningHigh = high;
		warningLow = low;
	}

	public ClockParam getClockParam() {
		return clockParam;
	}

	public void setClockParam(boolean isOn, int type, int startH, int startM, int endH, int endM) {
		setClock(clockParam, isOn, type, startH, startM, endH, endM);
	}

	/**
	 * Clears only the switch; the type and the start and end times stay.
	 */
	public void closeClock() {
		clockParam.clockIsOn = false;
	}

	public void setMonitorparam(boolean isOn, int type, int startH, int startM, int endH, int endM) {
		setClock(monitorParam, isOn, type, startH, startM, endH, endM);
	}

	/**
	 * Shared writer for clockParam and monitorParam, so both timers always get all six values
	 * together.
	 */
	private static void setClock(ClockParam clock, boolean isOn, int type, int startH, int startM, int endH, int endM) {
		clock.clockIsOn = isOn;
		clock.type = type;
		clock.startHour = startH;
		clock.startMinute = startM;
		clock.endHour = endH;
		clock.endMinute = endM;
	}

	public QueryResult.Delay getDelay() {
		return delay;
	}

	/**
	 * Overwrites all four fields of the one Delay object in place.
	 */
	public void setDelay(int is_use, int status, int on_delay, int off_delay) {
		delay.is_use = is_use;
		delay.status = status;
		delay.on_delay = on_delay;
		delay.off_delay = off_delay;
	}

	/**
	 * A delay that switches the device on (status 1) counts in on_delay, one that switches it off
	 * in off_delay.
	 */
	public void setDelayStatus(int is_use, int status, int seconds) {
		// For example, status 1 with 30 seconds gives on_delay 30 and off_delay 0, while status 0,
		// or any status other than 1, with 30 seconds gives on_delay 0 and off_delay 30.
		setDelay(is_use, status, status == 1 ? seconds : 0, status == 1 ? 0 : seconds);
	}

	public void setMonitoring(boolean monitoring) {
		this.monitoring = monitoring;
	}

	public void setLightWarning(boolean isOn) {
		lightWarning = isOn;
	}

	public void setBeepWarning(boolean isOn, int duration) {
		beepWarning = isOn;
		beepDuration = duration;
	}

	public void setSmsAlarm(String smsAlarm) {
		this.smsAlarm = smsAlarm;
	}

	public void setEmail(String email) {
		this.email = email;
	}
}
