package com.calretec.smarthome.bean;

import com.calretec.smarthome.utils.CommandResult;

/**
 * One entry of a reply's "hostCmd" array: a command the device host ran, read like a command
 * result.
 */
public class HostCmd extends CommandResult {
}
