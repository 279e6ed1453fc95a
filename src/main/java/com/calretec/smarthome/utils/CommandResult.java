package com.calretec.smarthome.utils;

/**
 * One entry of a reply's "command" array: which command, its result (1 is done) and its
 * parameters. Gson fills it from the server's JSON.
 */
public class CommandResult {
	public int id;
	public int result;
	public int param;
	private int param1;
	private int param2;
	private int param3;
	private int param4;
	private int param5;

	public int getId() {
		return id;
	}

	public int getResult() {
		return result;
	}

	public int getParam() {
		return param;
	}

	public int getParam1() {
		return param1;
	}

	public int getParam2() {
		return param2;
	}

	public int getParam3() {
		return param3;
	}

	public int getParam4() {
		return param4;
	}

	public int getParam5() {
		return param5;
	}
}
