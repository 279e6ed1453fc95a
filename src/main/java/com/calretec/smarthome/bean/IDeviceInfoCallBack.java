package com.calretec.smarthome.bean;

import com.calretec.smarthome.utils.NotifyResult;
import com.calretec.smarthome.utils.ServerResult;

/**
 * Hears of the connection and of the devices' state; registered with
 * HomeServerSocket.addCallback.
 */
public interface IDeviceInfoCallBack {
	void updateOffline();

	void updateDevices(ServerResult result);

	void notifyDevices(String mac, NotifyResult.Notify notify);

	void updateDeviceOnline(String mac, boolean online);
}
