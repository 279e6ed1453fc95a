package com.calretec.smarthome.utils;

import android.app.Activity;
import android.os.Handler;

import com.calretec.smarthome.bean.DeviceInfo;
import com.calretec.smarthome.bean.HomeServerSocket;

public class HomeUtils {
	/**
	 * Asks the server again for the state of every listed device, as at sign-in; the replies
	 * update the list through the receive loop.
	 */
	public static void autoLogin(Activity activity, boolean bSilent, Handler handler) {
		for (DeviceInfo device : HomeServerSocket.getInstance().getDevices()) {
			HomeServerSocket.getInstance().Login(device.getMac());
		}
	}
}
