package com.calretec.smarthome.bean;

/**
 * The server's answer to a command it could not run (operator 0).
 */
public class AppCmdFailure {
	private int operator;

	public int getOperator() {
		return operator;
	}
}
