package com.calretec.smarthome.utils;

/**
 * One entry of a reply's "query" or "queries" array. Each entry carries one of the device's
 * settings; Gson fills it from the server's JSON.
 */
public class QueryResult {
	private Host host;
	private Setting temperature;
	private Setting temperature_config;
	private Setting clock;
	private Setting publish;
	private Setting light;
	private Setting beep;
	private Setting publish_timer;
	private Delay delay;
	private Setting manual_notify;
	private String smsAlarm;
	private HostParam hostParam;
	private String emails;
	private String host_sensors;

	/**
	 * The device's own state.
	 */
	public static class Host {
		public String temperature;
		public int is_on;
		public int online;
	}

	/**
	 * A switch with its values; each setting uses the fields it needs.
	 */
	public static class Setting {
		private int is_on;
		private int mode;
		private int high;
		private int low;
		private int type;
		private int start_hour;
		private int start_minute;
		private int end_hour;
		private int end_minute;
		private int duration;

		public int getIs_on() {
			return is_on;
		}

		public int getMode() {
			return mode;
		}

		public int getHigh() {
			return high;
		}

		public int getLow() {
			return low;
		}

		public int getType() {
			return type;
		}

		public int getStart_hour() {
			return start_hour;
		}

		public int getStart_minute() {
			return start_minute;
		}

		public int getEnd_hour() {
			return end_hour;
		}

		public int getEnd_minute() {
			return end_minute;
		}

		public int getDuration() {
			return duration;
		}
	}

	/**
	 * Delayed switching: whether it is used, the state it switches to, and the delays in seconds.
	 */
	public static class Delay {
		public int is_use;
		public int status;
		public int on_delay;
		public int off_delay;
	}

	/**
	 * The W240 alarm host's settings.
	 */
	public static class HostParam {
		public int display_time;
		public int alarm_sound_duration;
		public int door_ring_duration;
		public int sound_on;
		public int send_mail_on;
		public int power_change_send_msg;
		public String emails;
	}

	public Host getHost() {
		return host;
	}

	public Setting getTemperature() {
		return temperature;
	}

	public Setting getTemperature_config() {
		return temperature_config;
	}

	public Setting getClock() {
		return clock;
	}

	public Setting getPublish() {
		return publish;
	}

	public Setting getLight() {
		return light;
	}

	public Setting getBeep() {
		return beep;
	}

	public Setting getPublish_timer() {
		return publish_timer;
	}

	public Delay getDelay() {
		return delay;
	}

	public Setting getManual_notify() {
		return manual_notify;
	}

	public String getSmsAlarm() {
		return smsAlarm;
	}

	public HostParam getHostParam() {
		return hostParam;
	}

	public String getEmails() {
		return emails;
	}

	public String getHost_sensors() {
		return host_sensors;
	}
}
