package com.calretec.smarthome.utils;

import com.calretec.smarthome.bean.Author;
import com.calretec.smarthome.bean.HeartBeat;
import com.calretec.smarthome.bean.PowerLess;
import com.calretec.smarthome.bean.W240HeartBeat;

/**
 * An event the server pushes for a device ("notify"), or the removal of the user from it
 * ("clear_user"). Gson fills it from the server's JSON.
 */
public class NotifyResult {
	private String mac;
	private int type;
	private int clear_user;
	private Notify notify;
	private String jsons;

	/**
	 * What happened; the receive loop acts on the first list that is present.
	 */
	public static class Notify {
		private Author[] author;
		private W240HeartBeat[] W240_heartbeat;
		private Sensor[] sensor;
		private HeartBeat[] heartbeat;
		private Warning[] warning;
		private Alarm[] alarams;
		private Switch[] switchor;
		private PowerLess[] powerless_alarm;

		public Author[] getAuthor() {
			return author;
		}

		public W240HeartBeat[] getW240_heartbeat() {
			return W240_heartbeat;
		}

		public Sensor[] getSensor() {
			return sensor;
		}

		public HeartBeat[] getHeartbeat() {
			return heartbeat;
		}

		public Warning[] getWarning() {
			return warning;
		}

		public Alarm[] getAlarams() {
			return alarams;
		}

		public Switch[] getSwitchor() {
			return switchor;
		}

		public PowerLess[] getPowerless_alarm() {
			return powerless_alarm;
		}
	}

	public String getMac() {
		return mac;
	}

	public int getType() {
		return type;
	}

	public int getClear_user() {
		return clear_user;
	}

	public Notify getNotify() {
		return notify;
	}

	/**
	 * Keeps the JSON text the result was read from.
	 */
	public void setJsons(String jsons) {
		this.jsons = jsons;
	}
}
