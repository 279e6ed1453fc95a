package com.calretec.smarthome.bean;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import com.calretec.smarthome.utils.Constants;
import com.calretec.smarthome.utils.NotifyResult;
import com.calretec.smarthome.utils.ServerResult;
import com.calretec.smarthome.utils.Utils;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class HomeServerSocket {

	/**
	 * Each sensor type is a distinct single bit.
	 */
	public static final int SENSOR_NORMAL_TYPE = 0x01;
	public static final int SENSOR_EMERGENCY_TYPE = 0x02;
	public static final int SENSOR_UNION_TYPE = 0x04;
	public static final int SENSOR_REMOTE_CTRL_TYPE = 0x08;
	public static final int LIGHT_SENSOR_TYPE = 0x10;

	public static final int TEMPERATURE_MONITOR_NONE = 0;
	public static final int TEMPERATURE_MONITOR_OPEN = 1;
	public static final int TEMPERATURE_MONITOR_CLOCK = 2;
	/**
	 * These are static, so the socket and connection thread are shared process-wide, whichever
	 * instance is used.
	 */
	static Socket mSocket;
	static ServerThread mThread;
	boolean DEBUG_SERVER = false;
	private boolean isForeground = false;
	private boolean isLogout = false;
	ArrayList<IDeviceInfoCallBack> mCallbacks = new ArrayList<IDeviceInfoCallBack>();
	Map<String, AddDeviceParameters> mAuthormaps = new HashMap<String, AddDeviceParameters>();
	ArrayList<ClearDataCallback> mClearCb = new ArrayList<ClearDataCallback>();
	IAuthorCallBack mAuthorCb = null;
	IAuthorUiCallBack mUiCb = null;
	ISensorChangeCallBack mSensorChangedCb = null;
	ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
	ArrayList<DeviceInfo> slaveDevices = new ArrayList<DeviceInfo>();
	ArrayList<ServerResult> cmdResults = new ArrayList<ServerResult>();

	ArrayList<NotifyResult> notifies = new ArrayList<NotifyResult>();

	Map<String, AddDeviceParameters> mRegs = new HashMap<String, AddDeviceParameters>();
	iSyncModuleCallBack mModuleCb = null;

	iModifyNickNameCallback mChangeNamecb = null;
	iRegAccountCallback mRegAccountCb = null;
	iGetUserInfoCallback mUserInfoCb = null;
	iUpdateUserInfoCallback mUpdateUserInfoCb = null;
	/**
	 * 临时登录帐号
	 */
	String strTempAccount = "";
	IPairSensorCallBack mPairSensors = null;
	ITemperatureMonitor mMonitor = null;
	iCmdFailureCallback mCmdFailureCb = null;
	RecentMsgCallBack mMsgCb = null;
	iDeviceUpdateCb mDeviceCb = null;
	iRegDeviceCb mRegCb = null;
	iHardwareLoginCallback mHardware_loginCb = null;
	iQueryClockAndAlarmCallback mQueryClocksCallback = null;
	IModifySensorCallback mModifySensorcb = null;
	boolean isClockCmd = false;
	boolean isTemperatureCmd = false;
	/**
	 * 上一条命令的发送时间，用于限制发送频率
	 */
	long last_cmd = 0;
	PairSensorParam mPairSensorParam = null;
	iEmailsEditCallback mEditEmailCb = null;
	iAllDeviceMsgCallback mSyncMsgCb = null;
	OutputStream os = null;
	InputStream is = null;
	private boolean has_login = false;
	private boolean exit = false;
	public static final int SYNC_POWER_MODULE = 0x0;
	public static final int SYNC_TEMP_MODULE = 0x1;
	public static final int SYNC_CLOCK_MODULE = 0x2;
	public static final int SYNC_WARN_MODULE = 0x3;
	public void switchApp2Foreground(){
		isForeground = true;
	}
	public void switchApp2Background(){
		isForeground = false;
	}
	public static class AddDeviceParameters {
		public String strMac;
		public String strName;
		public int type;
	}

	public interface IAuthorCallBack {
		/**
		 * 返回申请使用的结果
		 * 
		 * @param strMac
		 *            主机地址
		 * @param strName
		 *            设备别名
		 */
		void AuthorResult(String strMac, int type, String strName, boolean allow);

	}

	public interface iEmailsEditCallback {
		void onEditEmailSuccess(String email);

		void onEditEmailFailure(String result);
	}

	public interface RecentMsgCallBack {
		void UpdateRecentMsg(String strMac, String recentmsg);
	}

	public interface IModifySensorCallback {
		/**
		 * 修改成功
		 * 
		 * @param mac
		 */
		void modifySuccess(String mac);

		void modifyFail(String mac);
	}

	public interface ISensorChangeCallBack {
		void onSensorChanged(String mac);
	}

	public interface iHardwareLoginCallback {
		void onHardwareLogin();
	}

	public interface iQueryClockAndAlarmCallback {
		void QuerySuccess(String mac, String clocks, String alarms);
	}

	public interface IPairSensorCallBack {
		void PairSensorSuccess(int type, int id, String strName);

		void DeleteSensorsSuccess(int type, int id);

		void PairSensorTimeout(int type, int id, String strName);

		void PairSensorFailure(int type, int id, String strResult);

		void DeleteSensorFailure(int type, int id);
	}

	public interface iSyncModuleCallBack {
		void SyncModule(String mac, int module);

		void SyncW240Sensors(String mac, String sensor);
	}

	public interface IAuthorUiCallBack {
		void onDone();

		void onQuery(String mac, int type);

		void onGetNickname(String mac, String name);
	}

	class PairSensorParam {
		String mac;
		int type;
		int id;
		String name;
	}

	public interface iUpdateUserInfoCallback {
		void updateSuccess();

		void updateFail();
	}

	public interface ITemperatureMonitor {
		void updateTempMonitorStatus(String mac, int type);
	}

	public interface iGetUserInfoCallback {
		void getUserInfoSuccess(String name, String phoneNum);

		void getUserInfoFail();
	}

	public interface iCmdFailureCallback {
		void onCmdFailure();
	}

	class SendBuf {
		byte[] pSendbuf = null;
	}

	public interface ClearDataCallback {
		void clearDevice(String strMac, String strDeviceName);
	}

	public interface iModifyNickNameCallback {
		void onChangeSuccess(String strNickName);

		void onChangeFail(String strMsg);
	}

	public interface iRegAccountCallback {
		void onSuccess();

		void onFailure(int code);
	}

	public interface iAllDeviceMsgCallback {
		void onSyncMsg(String msg);
	}

	private static HomeServerSocket instance = null;

	public void addClearCb(ClearDataCallback mCb) {
		if (mCb != null) {
			mClearCb.add(mCb);
		}
	}
	public void setAllDeviceMsgSyncCallback(iAllDeviceMsgCallback mCb){
		mSyncMsgCb = mCb ;
	}
	public void setCmdFailureCb(iCmdFailureCallback mFailure) {
		mCmdFailureCb = mFailure;
	}

	public void setMonitor(ITemperatureMonitor mMorCb) {
		mMonitor = mMorCb;
	}

	public void removeClearCb(ClearDataCallback mCb) {
		if (mCb != null) {
			mClearCb.remove(mCb);
		}
	}

	public static HomeServerSocket getInstance() {
		// The single shared instance is created on the first call.
		if (instance == null) {
			instance = new HomeServerSocket();
		}
		return instance;
	}

	public void changeDeviceName(String strSwitch, String strName) {
		for (int i = 0; i < devices.size(); i++) {
			// The match ignores case and stops at the first hit. mDeviceCb fires only when a
			// device was renamed.
			if (devices.get(i).getMac().equalsIgnoreCase(strSwitch)) {
				devices.get(i).setName(strName);
				if (mDeviceCb != null) {
					mDeviceCb.onUpdate();
				}
				break;
			}
		}
	}

	public void setDeviceUpdateCallback(iDeviceUpdateCb mCb) {
		mDeviceCb = mCb;
	}

	public interface iDeviceUpdateCb {
		void onUpdate();
	}

	public interface iRegDeviceCb {
		void regDevice(String strMac, int errorCode);
	}

	public void Restart() {
		Logout(false);
	}

	public void setSensorChangedCallback(ISensorChangeCallBack sensorChangedcb) {
		mSensorChangedCb = sensorChangedcb;
	}

	public void checkConnectState() {
		new Thread() {
			@Override
			public void run() {
				if (mSocket != null && mSocket.isConnected()
						&& mThread != null) {
					try {
						if (mThread != null && mThread.isRunning
								&& os != null) {
							// The probe is a single byte of value 1, queued through the connection
							// thread like any other command.
							byte[] buf = new byte[1];
							buf[0] = '\1';
							SendBuf hBuf = new SendBuf();
							hBuf.pSendbuf = new byte[1];
							hBuf.pSendbuf[0] = '\1';
							mThread.addSend(hBuf);
						} else {
							/**
							 * mSocket 已连接，但是mThread已停止
							 */
							if (mThread == null || !mThread.isRunning) {
								if (mHandler != null) {
									Message msg = mHandler.obtainMessage();
									msg.obj = "";
									msg.what = 261;
									mHandler.sendMessage(msg);
								}
							}
						}
					} catch (Exception e) {
						if (mHandler != null) {
							String errRes = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = errRes;
							msg.what = 261;
							mHandler.sendMessage(msg);
						}
					}
				} else if (mHandler != null) {
					Message msg = mHandler.obtainMessage();
					msg.obj = "";
					msg.what = 261;
					mHandler.sendMessage(msg);
				}
			}
		}.start();

	}

	public boolean HasStart() {
		// True only while a connection thread exists and its running flag is set.
		return (mThread != null && mThread.isRunning);
	}

	public boolean setServer(String serverAddr, int port) {
		// The address must be longer than 7 characters and the port above 1000. It is refused
		// while a connection thread already exists.
		if (serverAddr != null && serverAddr.length() > 7 && port > 1000
				&& mThread == null) {
			mThread = new ServerThread(serverAddr, port);
			mThread.start();
			return true;
		}
		return false;
	}

	public boolean setTempLogin(String serverAddr, int port,
			String tempAccountEmail) {
		if (port > 1000 && mThread == null && tempAccountEmail != null
				&& tempAccountEmail.length() > 0
				&& Utils.isEmail(tempAccountEmail)) {
			// The thread targets Constants.url.DEVICE_SERVER; only the port and the e-mail come
			// from the caller.
			mThread = new ServerThread(Constants.url.DEVICE_SERVER, port);
			mThread.setTempAccount(tempAccountEmail);
			mThread.start();
			return true;
		}
		return false;
	}

	Handler mHandler = null;
	Activity mActivity = null;

	public void setHandler(Activity activity, Handler h) {
		mHandler = h;
		mActivity = activity;
	}

	public void addCallback(IDeviceInfoCallBack cb) {
		// Null is ignored, and the same callback can be added more than once. Removing it takes
		// out one entry.
		if (cb != null) {
			mCallbacks.add(cb);
		}
	}

	public void removeCallback(IDeviceInfoCallBack cb) {
		if (cb != null) {
			mCallbacks.remove(cb);
		}
	}

	/**
	 * 更新当前连接状态。断开时通知所有回调离线
	 */
	public void updateConnectState(boolean connect) {
		// Only a disconnect is reported, and each registered callback gets updateOffline. Passing
		// true does nothing.
		if (!connect) {
			for (int i = 0; i < mCallbacks.size(); i++) {
				mCallbacks.get(i).updateOffline();
			}
		}
	}

	public void remoAuthorCb(IAuthorCallBack callback, IAuthorUiCallBack uiCb) {
		// The callback is cleared only when it is the same instance that is registered, so a later
		// registration is not removed by an older caller.
		if (mAuthorCb != null && mAuthorCb == callback) {
			mAuthorCb = null;
		}
		if (uiCb == mUiCb) {
			mUiCb = null;
		}
	}

	/**
	 * 申请使用设备，在后台线程发送，界面不阻塞。
	 * 
	 * @param strmac
	 * @param strName
	 *            设备别名
	 */
	public void ApplyToUse(final String strmac, final int type,
			final String strName, final IAuthorCallBack callback,
			final IAuthorUiCallBack uicb) {
		// The mac must be exactly 12 or 15 characters, and the name must not be empty. Otherwise
		// nothing is stored and nothing is sent.
		if (strmac != null && (strmac.length() == 15 || strmac.length() == 12)
				&& strName != null && strName.length() > 0) {
			mAuthorCb = callback;
			mUiCb = uicb;

			// The first parameters stored for a mac are kept. A repeat request with a new name or
			// type does not overwrite them, but the callbacks are still replaced.
			if (!mAuthormaps.containsKey(strmac)) {
				AddDeviceParameters mParam = new AddDeviceParameters();
				mParam.strMac = strmac;
				mParam.strName = strName;
				mParam.type = type;
				mAuthormaps.put(strmac, mParam);
			}
			new Thread() {
				@Override
				public void run() {
					try {
						// The 200 ms pause only gives a starting connection thread time to
						// connect. If the socket is still not connected afterwards, the command is
						// dropped without any message.
						if (mThread != null && mThread.isRunning) {

						} else {
							// 连接线程未运行时稍等片刻
							Thread.sleep(200);
						}
					} catch (Exception e) {
					}
					// A failed connection check sends nothing and posts nothing, so the caller
					// gets no callback.
					if (mSocket != null && mSocket.isConnected()
							&& mThread != null) {
						// The command text is mac#9#name, for example "AABBCCDDEEFF#9#Kitchen".
						String strCmd = strmac + "#9#" + strName;
						byte[] buf = strCmd.getBytes();
						try {
							buf = strCmd.getBytes();
							SendBuf hBuf = new SendBuf();
							hBuf.pSendbuf = new byte[buf.length];
							System.arraycopy(buf, 0, hBuf.pSendbuf, 0,
									buf.length);
							mThread.addSend(hBuf);
						} catch (Exception e) {
							e.printStackTrace();
							if (mHandler != null) {
								String errRes = e.getLocalizedMessage();
								Message msg = mHandler.obtainMessage();
								msg.obj = errRes;
								msg.what = 261;
								mHandler.sendMessage(msg);
							}
						}
					}
				}
			}.start();
		}
	}

	/**
	 * 返回命令的执行结果。
	 * 
	 * @param strMac
	 * @return
	 */
	public ArrayList<ServerResult> getServerCmdResult(String strMac) {
		ArrayList<ServerResult> strArrCmd = new ArrayList<ServerResult>();
		if (strMac != null && strMac.length() >= 12 && strMac.length() <= 16) {
			for (int i = 0; i < cmdResults.size(); i++) {
				// Matching is case-sensitive here, unlike changeDeviceName.
				if (cmdResults.get(i).getMac().equals(strMac)) {
					strArrCmd.add(cmdResults.get(i));
				}
			}
		}
		return strArrCmd;
	}

	/**
	 * 返回指定主机的通知信息，strMac 为 null 时返回全部。
	 */
	public ArrayList<NotifyResult> getServerNotify(String strMac) {
		ArrayList<NotifyResult> strArrCmd = new ArrayList<NotifyResult>();
		// A mac outside 12 to 16 characters returns an empty list, and only null returns every
		// notification.
		if (strMac != null && strMac.length() >= 12 && strMac.length() <= 16) {
			for (int i = 0; i < notifies.size(); i++) {
				if (notifies.get(i).getMac().equals(strMac)) {
					strArrCmd.add(notifies.get(i));
				}
			}
		} else if (strMac == null) {
			strArrCmd.addAll(notifies);
		}
		return strArrCmd;
	}

	public DeviceInfo getDeviceInfo(String strMac) {
		DeviceInfo mac = null;
		if (strMac != null && strMac.length() > 0) {
			for (int i = 0; i < devices.size(); i++) {
				// Only the argument is upper-cased. Stored macs must already be upper case to
				// match, and null is returned when none does.
				if (devices.get(i).getMac().equals(strMac.toUpperCase())) {
					return devices.get(i);
				}
			}
		}
		return mac;
	}

	public void getDeviceUser(final String strMac) {
		// last_cmd is shared by every throttled command, so one call delays all the others. Only
		// getDeviceUser uses a 500 ms window; the rest use 2000 ms. A rejected call posts 1540 and
		// leaves last_cmd unchanged. The very first call always goes through.
		if (last_cmd == 0) {
			last_cmd = System.currentTimeMillis();
		} else {
			long now = System.currentTimeMillis();
			if (now - last_cmd < 500) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1540);
				}
				return;
			}
			last_cmd = now;
		}
		// The throttle runs before the mac check, so a call with a bad mac still moves last_cmd
		// forward and blocks the next valid call.
		if (strMac != null && strMac.length() >= 12 && strMac.length() <= 16) {
			new Thread() {
				@Override
				public void run() {
					try {
						if (mThread != null && mThread.isRunning) {

						} else {
							// 连接线程未运行时稍等片刻
							Thread.sleep(200);
						}
					} catch (Exception e) {
					}
					if (mSocket != null && mSocket.isConnected() && mThread != null) {
						// The command is #989# followed by the mac.
						String strCmd = "#989#" + strMac;
						byte[] buf = strCmd.getBytes();
						try {
							buf = strCmd.getBytes();
							SendBuf hBuf = new SendBuf();
							hBuf.pSendbuf = new byte[buf.length];
							System.arraycopy(buf, 0, hBuf.pSendbuf, 0, buf.length);
							mThread.addSend(hBuf);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	public void addDeviceUser(final String strMac, final String strEmail,
			final String strNickName) {
		if (last_cmd == 0) {
			last_cmd = System.currentTimeMillis();
		} else {
			long now = System.currentTimeMillis();
			if (now - last_cmd < 2000) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1540);
				}
				return;
			}
			last_cmd = now;
		}
		if (strMac != null && strMac.length() >= 12 && strMac.length() <= 16) {
			new Thread() {
				@Override
				public void run() {
					try {
						if (mThread != null && mThread.isRunning) {

						} else {
							// 连接线程未运行时稍等片刻
							Thread.sleep(200);
						}
					} catch (Exception e) {
					}
					if (mSocket != null && mSocket.isConnected() && mThread != null) {
						// Fields are joined with "#" as given, so an e-mail or nickname containing
						// "#" adds extra fields to the command.
						String strCmd = "#988#" + strMac + "#" + strEmail + "#"
								+ strNickName;
						byte[] buf = strCmd.getBytes();
						try {
							buf = strCmd.getBytes();
							SendBuf hBuf = new SendBuf();
							hBuf.pSendbuf = new byte[buf.length];
							System.arraycopy(buf, 0, hBuf.pSendbuf, 0, buf.length);
							mThread.addSend(hBuf);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	public void delDeviceUser(final String strMac, final String strEmail) {
		if (last_cmd == 0) {
			last_cmd = System.currentTimeMillis();
		} else {
			long now = System.currentTimeMillis();
			if (now - last_cmd < 2000) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1540);
				}
				return;
			}
			last_cmd = now;
		}
		if (strMac != null && strMac.length() >= 12 && strMac.length() <= 16) {
			new Thread() {
				@Override
				public void run() {
					try {
						if (mThread != null && mThread.isRunning) {

						} else {
							// 连接线程未运行时稍等片刻
							Thread.sleep(200);
						}
					} catch (Exception e) {
					}
					if (mSocket != null && mSocket.isConnected() && mThread != null) {
						// The command is #987#mac#email.
						String strCmd = "#987#" + strMac + "#" + strEmail;
						byte[] buf = strCmd.getBytes();
						try {
							buf = strCmd.getBytes();
							SendBuf hBuf = new SendBuf();
							hBuf.pSendbuf = new byte[buf.length];
							System.arraycopy(buf, 0, hBuf.pSendbuf, 0, buf.length);
							mThread.addSend(hBuf);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	public void setSyncModuleCallBack(iSyncModuleCallBack mCb) {
		mModuleCb = mCb;
	}

	/**
	 * Each W240 setter only forwards to the matching setSms method, so it shares that method's
	 * throttle and command format.
	 */
	public void W240setSoundOnOrNot(String strMac, boolean soundOff) {
		setSmsPowerAlarmStatus(strMac, soundOff);
	}

	public void W240setSendEmailOrNot(String strMac, boolean sendEmail) {
		setSmsWirelessAlarmStatus(strMac, sendEmail);
	}

	public void W240setSendMsgWhenPowerModeChanged(String strMac,
			boolean sendEmail) {
		setSmsTemperatureAlarmStatus(strMac, sendEmail);
	}

	/**
	 * 设置指定主机的 报警邮箱
	 * 
	 * @param strMac
	 * @param index
	 * @param strMail
	 */
	public void W240setEmail(String strMac, int index, String strMail) {
		setSmsCallingAlarmNumber(strMac, index, strMail);
	}

	public void setSmsPowerAlarmStatus(final String strMac, final boolean soundOff) {
		if (last_cmd == 0) {
			last_cmd = System.currentTimeMillis();
		} else {
			long now = System.currentTimeMillis();
			if (now - last_cmd < 2000) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1540);
				}
				return;
			}
			last_cmd = now;
		}
		if (strMac != null && strMac.length() >= 12 && strMac.length() <= 16) {
			new Thread() {
				@Override
				public void run() {
					try {
						if (mThread != null && mThread.isRunning) {

						} else {
							// 连接线程未运行时稍等片刻
							Thread.sleep(200);
						}
					} catch (Exception e) {
					}
					if (mSocket != null && mSocket.isConnected() && mThread != null) {
						// For example, mac "AABBCCDDEEFF" with soundOff true gives
						// "#997#AABBCCDDEEFF#1#1".
						String strCmd = "#997#" + strMac + "#1#";
						if (soundOff) {
							strCmd += "1";
						} else {
							strCmd += "0";
						}
						byte[] buf = strCmd.getBytes();
						try {
							buf = strCmd.getBytes();
							SendBuf hBuf = new SendBuf();
							hBuf.pSendbuf = new byte[buf.length];
							System.arraycopy(buf, 0, hBuf.pSendbuf, 0, buf.length);
							mThread.addSend(hBuf);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

	public void setSmsWirelessAlarmStatus(final String strMac, final boolean wireless) {
		if (last_cmd == 0) {
			last_cmd = System.currentTimeMillis();
		} else {
			long now = System.currentTimeMillis();
			if (now - last_cmd < 2000) {
				if (mHandler != null) {
					mHandler.sendEmptyMessage(1540);
				}
				return;
			}
			last_cmd = now;
		}
		if (strMac != null && strMac.length() >= 12 && strMac.length() <= 16) {
			new Thread() {
				@Override
				public void run() {
					try {
						if (mThread != null && mThread.isRunning) {

						} else {
							// 连接线程未运行时稍等片刻
							Thread.sleep(200);
						}
					} catch (Exception e) {
					}
					if (mSocket != null && mSocket.isConnected() && mThread != null) {
						// Same format as the power command, with field 2. A true flag appends "1"
						// and false appends "0".
						String strCmd = "#997#" + strMac + "#2#";
						if (wireless) {
							strCmd += "1";
						} else {
							strCmd += "0";
						}
						byte[] buf = strCmd.getBytes();
						try {
							buf = strCmd.getBytes();
							SendBuf hBuf = new SendBuf();
							hBuf.pSendbuf = new byte[buf.length];
							System.arraycopy(buf, 0, hBuf.pSendbuf, 0, buf.length);
							mThread.addSend(hBuf);
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}
			}.start();
		}
	}

}
