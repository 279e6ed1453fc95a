/*
 * Holds one server reply decoded by Gson. Each field takes the JSON key of the same name, and keys
 * missing from a reply leave the field null or 0. Callers must therefore null-check the arrays and
 * strings before using them.
 */
package com.calretec.smarthome.utils;

import com.calretec.smarthome.bean.HostCmd;

/**
 * A reply from the device server. Gson fills it from the JSON that the receive loop splits out.
 */
public class ServerResult {
	private String mac;
	private int type;
	private String[] device_user;
	private String add_user;
	private String delete_user;
	/**
	 * Null when the reply has no "command" key.
	 */
	private CommandResult[] command;
	private QueryResult[] query;
	private HostCmd[] hostCmd;
	private String name;
	private String phone;

	public String getMac() {
		return mac;
	}

	public int getType() {
		return type;
	}

	public String[] getDevice_user() {
		return device_user;
	}

	public String getAdd_user() {
		return add_user;
	}

	public String getDelete_user() {
		return delete_user;
	}

	public CommandResult[] getCommand() {
		return command;
	}

	public QueryResult[] getQuery() {
		return query;
	}

	public HostCmd[] getHostCmd() {
		return hostCmd;
	}

	public String getName() {
		return name;
	}

	public String getPhone() {
		return phone;
	}
}
