/*
 * Keeps one TCP connection between the app and a device server. It turns app actions into
 * '#'-separated text commands, and it turns the server's JSON replies into updates of an in-memory
 * device list and calls on registered callbacks. Public senders check their input, often pass a
 * shared two-second rate limit kept in last_cmd, and then, from a short-lived thread, hand the
 * bytes to ServerThread.addSend, which queues them for SendThread to write. ServerThread connects,
 * writes a login line naming every stored device, starts SendThread and HeartBeatThread, then
 * reads the socket, splits what arrives with parseJsons and routes each message by its content.
 * Callbacks for one-off requests are stored in fields before the command goes out and are consumed
 * when the matching reply is parsed, and Logout or offLine tears the connection down and clears
 * mThread so setServer can start a new one.
 */
package com.calretec.smarthome.bean;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import com.google.gson.Gson;
import com.calretec.smarthome.utils.Alarm;
import com.calretec.smarthome.utils.CommandResult;
import com.calretec.smarthome.utils.Constants;
import com.calretec.smarthome.utils.HomeUtils;
import com.calretec.smarthome.utils.NotifyResult;
import com.calretec.smarthome.utils.QueryResult;
import com.calretec.smarthome.utils.Sensor;
import com.calretec.smarthome.utils.ServerResult;
import com.calretec.smarthome.utils.Switch;
import com.calretec.smarthome.utils.Utils;
import com.calretec.smarthome.utils.Warning;
import com.calretec.wifi.ClientPreference;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Stack;
import org.greenrobot.eventbus.EventBus;

/**
 * All per-connection state except mSocket, mThread and instance lives on the single object
 * returned by getInstance. The inner thread classes read and change these fields directly, while
 * app code calls the public methods from other threads.
 */
public class HomeServerSocket {

	/**
	 * Distinct single-bit values reported as the sensor type to IPairSensorCallBack delete
	 * results. Host command 4 maps parameters 1 to 5 to SENSOR_NORMAL_TYPE and any other parameter
	 * to SENSOR_EMERGENCY_TYPE, command 6 uses SENSOR_REMOTE_CTRL_TYPE and command 9 uses
	 * SENSOR_UNION_TYPE.
	 */
	public static final int SENSOR_NORMAL_TYPE = 0x01;
	public static final int SENSOR_EMERGENCY_TYPE = 0x02;
	public static final int SENSOR_UNION_TYPE = 0x04;
	public static final int SENSOR_REMOTE_CTRL_TYPE = 0x08;
	public static final int LIGHT_SENSOR_TYPE = 0x10;

	/**
	 * Status values handed to ITemperatureMonitor.updateTempMonitorStatus. The reader passes
	 * TEMPERATURE_MONITOR_OPEN when a temperature warning is reported for a device, and
	 * TEMPERATURE_MONITOR_CLOCK when a clock setting or command 11 is reported.
	 */
	public static final int TEMPERATURE_MONITOR_NONE = 0;
	public static final int TEMPERATURE_MONITOR_OPEN = 1;
	public static final int TEMPERATURE_MONITOR_CLOCK = 2;
	/**
	 * Static, so every instance and thread sees the same socket. ServerThread opens and replaces
	 * it, and Logout and offLine close it and set it to null. Nearly every sender checks that it
	 * is non-null and connected before queuing, and silently skips the send otherwise.
	 */
	static Socket mSocket;
	/**
	 * The live connection thread. setServer and setTempLogin start a new one only while this is
	 * null, so a second start is refused until Logout or offLine has cleared it, or until
	 * ServerThread.run clears it on finding no usable account.
	 */
	static ServerThread mThread;
	/**
	 * When true, the pairing, modify and delete-sensor methods skip the network. After 500 ms the
	 * pairing and delete methods report success straight to the stored IPairSensorCallBack, while
	 * the modify methods only sleep.
	 */
	boolean DEBUG_SERVER = false;
	private boolean isForeground = false;
	/**
	 * Set false by every ServerThread constructor and true by Logout. SendThread keeps looping
	 * until it becomes true, so Logout is what ends the sender thread, and closeHeartBeat's join
	 * on the sender returns only after it is set.
	 */
	private boolean isLogout = false;
	/**
	 * Listeners for device data. The reader posts most calls through mHandler, but some, such as
	 * power warnings for type-3 notifies and the online calls after a query_device reply, run
	 * directly on the reading thread; updateConnectState and offLine call updateOffline on the
	 * caller's thread.
	 */
	ArrayList<IDeviceInfoCallBack> mCallbacks = new ArrayList<IDeviceInfoCallBack>();
	/**
	 * Pending ApplyToUse requests, keyed by the mac string as passed. The first request for a mac
	 * wins. The entry is read when an author notification for that mac arrives, supplies the
	 * reported type and name, and is then removed.
	 */
	Map<String, AddDeviceParameters> mAuthormaps = new HashMap<String, AddDeviceParameters>();
	/**
	 * Each entry is told the mac and old name of a device that a clear_user notification removes.
	 * addClearCb appends without a duplicate check, so one listener added twice is called twice.
	 */
	ArrayList<ClearDataCallback> mClearCb = new ArrayList<ClearDataCallback>();
	/**
	 * Result listener for the latest ApplyToUse call. Each call replaces it, and it is cleared
	 * together with mUiCb once an author notification has been handled.
	 */
	IAuthorCallBack mAuthorCb = null;
	IAuthorUiCallBack mUiCb = null;
	/**
	 * Fallback listener for sensor-related host commands and sensor notifications when no pairing
	 * callback is pending. If both are null, the reader calls HomeUtils.autoLogin instead.
	 */
	ISensorChangeCallBack mSensorChangedCb = null;
	/**
	 * Devices of the current account. addDevice stores macs in upper case and keeps one entry per
	 * mac. The login line sent on every connect or reconnect lists each of them, and the reader
	 * updates the entries in place, mostly by exact string comparison with the mac in each
	 * message.
	 */
	ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
	ArrayList<DeviceInfo> slaveDevices = new ArrayList<DeviceInfo>();
	/**
	 * Command and query results collected by the reader. Every such result after the first of a
	 * connection is appended and nothing here removes them, so the list grows for the life of the
	 * instance; getServerCmdResult filters it by mac.
	 */
	ArrayList<ServerResult> cmdResults = new ArrayList<ServerResult>();

	/**
	 * Notifications that carry a notify body, other than author answers, are appended here after
	 * being applied to devices. getServerNotify reads this list by mac or in full.
	 */
	ArrayList<NotifyResult> notifies = new ArrayList<NotifyResult>();

	/**
	 * Filled by regDevice. The first command or query result that names one of these macs removes
	 * the entry and reports its type to mRegCb.
	 */
	Map<String, AddDeviceParameters> mRegs = new HashMap<String, AddDeviceParameters>();//等配对注册的设备
	/**
	 * Called for each SyncModule reply, and with SYNC_WARN_MODULE when alarms of type 4, 6 or 7
	 * arrive.
	 */
	iSyncModuleCallBack mModuleCb = null;

	/**
	 * One-shot: called with the reply's mac on a change_name success and then cleared. It stays
	 * set if no such reply comes.
	 */
	iModifyNickNameCallback mChangeNamecb = null;
	/**
	 * Set by RegAccount and getRegCode and never cleared here. It therefore also receives later
	 * register, reg_result, changepwd and change_result replies until it is replaced.
	 */
	iRegAccountCallback mRegAccountCb = null;
	/**
	 * One-shot listener for the user_info reply to getUserInfo. It is cleared after the first such
	 * reply, whether that reply succeeded or failed, and also by removeUserInfoCallback.
	 */
	iGetUserInfoCallback mUserInfoCb = null;
	/**
	 * One-shot listener for an update_user_info reply to setUserInfo; cleared after the first such
	 * reply.
	 */
	iUpdateUserInfoCallback mUpdateUserInfoCb = null;
	/**
	 * 临时登录帐号
	 */
	String strTempAccount = "";
	/**
	 * Callback of the current pairing or delete operation, replaced by each pairing or delete
	 * call. Pairing outcomes (a sensor notification, a host command 3 failure or a timeout) clear
	 * it, while host command 4, 6 and 9 results report through it and leave it set.
	 */
	IPairSensorCallBack mPairSensors = null;
	/**
	 * Listener for temperature monitor status, set through setMonitor and called by the reader
	 * when warnings, clocks or command 11 are reported.
	 */
	ITemperatureMonitor mMonitor = null;
	/**
	 * Called when a message containing "operator" parses with operator 0.
	 */
	iCmdFailureCallback mCmdFailureCb = null;
	/**
	 * Receives the history text of RecentMsg replies; the reader also saves that text through
	 * ClientPreference.
	 */
	RecentMsgCallBack mMsgCb = null;
	/**
	 * Called on whichever thread changed the device list, usually the reading thread, after nearly
	 * every change to devices.
	 */
	iDeviceUpdateCb mDeviceCb = null;
	/**
	 * Told the mac and stored type when a mac registered through regDevice first appears in a
	 * command result.
	 */
	iRegDeviceCb mRegCb = null;
	/**
	 * Called on the connection thread after the socket connects and before the login line is
	 * written. Reconnects inside the read loop do not call it again.
	 */
	iHardwareLoginCallback mHardware_loginCb = null;
	/**
	 * One-shot listener for the reply to queryClocksAndAlarms; cleared after it is called once.
	 */
	iQueryClockAndAlarmCallback mQueryClocksCallback = null;
	/**
	 * Listener for modify and rename results. Command 253, or host command 12 with result 1, calls
	 * modifySuccess; host command 12 with another result calls modifyFail. It is not cleared after
	 * a reply.
	 */
	IModifySensorCallback mModifySensorcb = null;
	boolean isClockCmd = false;
	boolean isTemperatureCmd = false;
	/**
	 * Time in milliseconds of the last accepted rate-limited command, shared by all rate-limited
	 * senders; zero means none yet, so the first call always passes. A call inside the window (500
	 * ms for getDeviceUser, 2000 ms elsewhere) is dropped, mHandler gets empty message 1540 and
	 * last_cmd stays unchanged: after a call accepted at 10000, one at 11500 is refused and one at
	 * 12000 is accepted and stores 12000.
	 */
	long last_cmd = 0;
	/**
	 * Type, id and name of the pairing in progress. The pairing methods fill it only when it is
	 * null, so if a second pairing starts before the first ends, a later sensor notification or
	 * host command 3 failure reports the first pairing's values.
	 */
	PairSensorParam mPairSensorParam = null;
	/**
	 * Set by the W230 e-mail methods. Command 250 or 249 in a result calls onEditEmailSuccess with
	 * the device mac, and the field is not cleared afterwards.
	 */
	iEmailsEditCallback mEditEmailCb = null;
	/**
	 * Called once per connection thread, on a new thread, with the mac of the first result message
	 * that carries one, and then cleared. A new callback must be set for the next connection.
	 */
	iAllDeviceMsgCallback mSyncMsgCb = null;
	/**
	 * Streams of the current mSocket, replaced on every reconnect. SendThread and HeartBeatThread
	 * write to os directly and ServerThread reads from is; the connection thread's cleanup closes
	 * both and sets them to null.
	 */
	OutputStream os = null;
	InputStream is = null;
	private boolean has_login = false;
	/**
	 * Set true at the end of the teardown threads started by Logout and offLine.
	 */
	private boolean exit = false;
	/**
	 * Module numbers sent by syncModule and reported through iSyncModuleCallBack.SyncModule.
	 * SYNC_POWER_MODULE is requested after every second delay warning, and SYNC_WARN_MODULE is
	 * reported when alarm types 4, 6 or 7 arrive.
	 */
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
	/**
	 * Shared record for ApplyToUse requests (mac, name and type) and for regDevice registrations
	 * (mac, type and an empty name).
	 */
	public static class AddDeviceParameters {
		public String strMac;
		public String strName;
		public int type;
	}

	/**
	 * Answered once per author entry in an author notification for the requested mac, after which
	 * both mAuthorCb and mUiCb are dropped.
	 */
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

	/**
	 * onEditEmailSuccess receives the device mac taken from the result, not an e-mail address.
	 */
	public interface iEmailsEditCallback {
		void onEditEmailSuccess(String email);

		void onEditEmailFailure(String result);
	}

	/**
	 * Receives the mac and history text of each RecentMsg reply, on the reading thread.
	 */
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

	/**
	 * Receives the clocks and alarms fields of a reply that contains both an "alarms": and a
	 * "clocks": key.
	 */
	public interface iQueryClockAndAlarmCallback {
		void QuerySuccess(String mac, String clocks, String alarms);
	}

	/**
	 * The pairing methods here pass the sensor id or index as the second argument. Outcomes
	 * decided later by the reader use the values saved in mPairSensorParam.
	 */
	public interface IPairSensorCallBack{
		//配对失败
		void PairSensorFailure(int type ,int host_id ,String name);
		//配对成功
		void PairSensorSuccess(int type ,int host_id ,String name);
		//配对超时
		void PairSensorTimeout(int type ,int host_id ,String name);
		//删除传感器成功
		void DeleteSensorsSuccess(int type ,int host_id);
		//删除传感器失败
		void DeleteSensorFailure(int type ,int host_id);
		
	}

	/**
	 * SyncW240Sensors gets the host_sensors text of the first query entry and is always called
	 * before SyncModule for the same reply.
	 */
	public interface iSyncModuleCallBack {
		void SyncModule(String mac, int module);

		void SyncW240Sensors(String mac, String sensor);
	}

	/**
	 * For an author answer, onDone comes before the AuthorResult calls. A query_device reply calls
	 * onGetNickname and then onQuery with the online value.
	 */
	public interface IAuthorUiCallBack {
		void onDone();

		void onQuery(String mac, int type);

		void onGetNickname(String mac, String name);
	}

	/**
	 * Snapshot of a pairing request, held in mPairSensorParam until the pairing ends.
	 */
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

	/**
	 * One queued frame: the exact bytes SendThread writes. No length or delimiter is added, so
	 * nothing separates one frame from the next except what the command string itself contains.
	 */
	class SendBuf
	{
		byte pSendbuf[] = null;
		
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

	/**
	 * onSetTimeZoneSuccess is called as soon as the frame is queued, not when the server replies.
	 */
	public interface iTimezoneCb{
		void onSetTimeZoneFail();
		void onSetTimeZoneSuccess(String tz);
	}

	/**
	 * Created lazily by getInstance and never replaced.
	 */
	private static HomeServerSocket instance = null;

	/**
	 * Null is ignored. There is no duplicate check, so the same listener added twice is called
	 * twice.
	 */
	public void addClearCb(ClearDataCallback mCb) {
		if (mCb != null) {
			mClearCb.add(mCb);
		}
	}
	/**
	 * The reader calls this callback at most once per connection and then clears it.
	 */
	public void setAllDeviceMsgSyncCallback(iAllDeviceMsgCallback mCb){
		mSyncMsgCb = mCb ;
	}
	public void setCmdFailureCb(iCmdFailureCallback mFailure) {
		mCmdFailureCb = mFailure;
	}

	public void setMonitor(ITemperatureMonitor monitorCb) {
		mMonitor = monitorCb;
	}

	/**
	 * Removes one occurrence of the listener; null is ignored.
	 */
	public void removeClearCb(ClearDataCallback mCb) {
		if (mCb != null) {
			mClearCb.remove(mCb);
		}
	}

	/**
	 * Creates the instance on the first call and returns the same object afterwards. The implicit
	 * constructor only initializes fields and does no I/O.
	 */
	public static HomeServerSocket getInstance() {
		if (instance == null) {
			instance = new HomeServerSocket();
		}
		return instance;
	}

	/**
	 * Local rename only; no command goes to the server (changeServerDeviceName does that). The mac
	 * is compared ignoring case, only the first match is renamed, and mDeviceCb fires only when a
	 * match was found.
	 */
	public void changeDeviceName(String strSwitch, String strName) {
		for (int i = 0; i < devices.size(); i++) {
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

	/**
	 * Only tears down: Logout(false) empties devices and slaveDevices and closes the connection in
	 * the background. A new connection needs setServer or setTempLogin after mThread has been
	 * cleared.
	 */
	public void Restart() {
		Logout(false);
	}

	public void setSensorChangedCallback(ISensorChangeCallBack sensorChangedcb) {
		mSensorChangedCb = sensorChangedcb;
	}

	/**
	 * Probe that runs on a new thread. With a live connection it queues a one-byte frame;
	 * otherwise it sends message 261 to mHandler, with empty text when there is no connection or
	 * the exception text when queuing fails. The outcome of the probe write itself is not
	 * reported.
	 */
	public void checkConnectState() {
		new Thread() {
			@Override
			public void run() {
				if (mSocket != null && mSocket.isConnected()
						&& mThread != null) {
					try {
						if (mThread != null && mThread.isRunning
								&& os != null) {
							SendBuf hBuf = new SendBuf();
							hBuf.pSendbuf = new byte[1];
							// '\1' is the octal escape for the value 1, the same byte
							// HeartBeatThread writes every two minutes.
							hBuf.pSendbuf[0] = '\1';
							// addSend drops this frame if an identical one-byte frame is still the
							// newest entry in the queue, so repeated quick checks queue it only
							// once.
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

	/**
	 * True from a successful connect until the connection thread's cleanup.
	 */
	public boolean HasStart() {
		return (mThread != null && mThread.isRunning);
	}

	public boolean setServer(String serverAddr, int port) {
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
		// Same start path for a temporary account. serverAddr is not checked, the port must be
		// above 1000 and the e-mail must pass Utils.isEmail. The temporary account then replaces
		// the stored account in the login line.
		if (port > 1000 && mThread == null && tempAccountEmail != null
				&& tempAccountEmail.length() > 0
				&& Utils.isEmail(tempAccountEmail)) {
			mThread = new ServerThread(Constants.url.DEVICE_SERVER, port);
			mThread.setTempAccount(tempAccountEmail);
			mThread.start();
			return true;
		}
		return false;
	}

	/**
	 * Receives status codes such as 261, 1537, 1539 and 1540, and runs posted callback work on its
	 * own thread.
	 */
	Handler mHandler = null;
	/**
	 * Passed with mHandler to HomeUtils.autoLogin when a sensor event arrives and no sensor
	 * listener is set.
	 */
	Activity mActivity = null;

	/**
	 * Both values are kept until replaced. Passing null stops the status messages, because the
	 * senders check mHandler for null before using it.
	 */
	public void setHandler(Activity activity, Handler h) {
		mHandler = h;
		mActivity = activity;
	}

	/**
	 * Null is ignored and duplicates are allowed.
	 */
	public void addCallback(IDeviceInfoCallBack cb) {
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
		// Only a disconnect is acted on: each listener's updateOffline runs on the calling thread.
		// Passing true does nothing.
		if (!connect) {
			for (int i = 0; i < mCallbacks.size(); i++) {
				mCallbacks.get(i).updateOffline();
			}
		}
	}

	/**
	 * Each field is cleared only when it holds the very object passed in, so an older caller does
	 * not remove a newer ApplyToUse registration. Two nulls also count as a match, which leaves
	 * mUiCb null.
	 */
	public void removeAuthorCb(IAuthorCallBack callback, IAuthorUiCallBack uiCb) {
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
		// The mac must be exactly 12 or 15 characters and the name non-empty, otherwise nothing is
		// stored or sent. Both callbacks are stored even if the send later fails, replacing any
		// earlier ones.
		if (strmac != null && (strmac.length() == 15 || strmac.length() == 12)
				&& strName != null && strName.length() > 0) {
			mAuthorCb = callback;
			mUiCb = uicb;

			// The first request for a mac wins: a repeat with a new name keeps the old name and
			// type, and AuthorResult reports those.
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
						// A single 200 ms grace period when the connection thread is not yet
						// running. There is no retry; if the socket is still not connected, the
						// request is dropped without any callback.
						if (mThread != null && mThread.isRunning) {

						} else {
							// 连接线程未运行时稍等片刻
							Thread.sleep(200);
						}
					} catch (Exception e) {
					}
					if (mSocket != null && mSocket.isConnected()
							&& mThread != null) {
						// For example, mac "AABBCCDDEEFF" and name "Kitchen" give
						// "AABBCCDDEEFF#9#Kitchen". String.getBytes uses the platform default
						// charset, so non-ASCII names are sent in that encoding.
						String strCmd = strmac + "#9#" + strName;
						byte[] buf = strCmd.getBytes();
						try {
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
		// Only macs of 12 to 16 characters are looked up, with a case-sensitive comparison, and
		// any other length yields an empty list. The list is new on each call but holds the same
		// ServerResult objects.
		if (strMac != null && strMac.length() >= 12 && strMac.length() <= 16) {
			for (int i = 0; i < cmdResults.size(); i++) {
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
		// Same length rule as getServerCmdResult. Null is a separate case that returns every
		// stored notification, while a non-null mac of another length gives an empty list.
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
		// The argument is upper-cased before an exact comparison, which matches addDevice storing
		// macs upper-cased. The first match is returned, and null means not found.
		if (strMac != null && strMac.length() > 0) {
			for (int i = 0; i < devices.size(); i++) {
				if (devices.get(i).getMac().equals(strMac.toUpperCase())) {
					return devices.get(i);
				}
			}
		}
		return null;
	}

	public void getDeviceUser(final String strMac) {
		// Shorter rate window than the other senders: a second call within 500 ms of the last
		// accepted command is dropped with message 1540. The window is checked before the mac, so
		// a call with an invalid mac still moves last_cmd.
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
						// The reader turns the server's device_user answer into a sticky EventBus
						// post: "device_user:" followed by each account and ';'.
						String strCmd = "#989#" + strMac;
						byte[] buf = strCmd.getBytes();
						try {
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
		// Two-second window shared through last_cmd with the other rate-limited senders, so an
		// addDeviceUser right after, for example, a switch command is dropped.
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
						String strCmd = "#988#" + strMac + "#" + strEmail + "#"
								+ strNickName;
						byte[] buf = strCmd.getBytes();
						try {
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
						String strCmd = "#987#" + strMac + "#" + strEmail;
						byte[] buf = strCmd.getBytes();
						try {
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

	public void W240setSoundOnOrNot(String strMac, boolean soundOff) {
		// Alias: the sound setting travels as field 1 of the "#997#" command built by
		// setSmsPowerAlarmStatus.
		setSmsPowerAlarmStatus(strMac, soundOff);
	}

	public void W240setSendEmailOrNot(String strMac, boolean sendEmail) {
		// Alias for field 2 of the "#997#" command.
		setSmsWirelessAlarmStatus(strMac, sendEmail);
	}

	public void W240setSendMsgWhenPowerModeChanged(String strMac,
			boolean sendEmail) {
		// Alias for field 3 of the "#997#" command.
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
		// Alias: the e-mail goes into the given slot of the "#996#" command, with the slot clamped
		// to 1..5.
		setSmsCallingAlarmNumber(strMac, index, strMail);
	}

	public void setSmsPowerAlarmStatus(final String strMac, final boolean soundOff) {
		// Rate-limited through last_cmd like the other settings; a refused call returns before the
		// mac is checked.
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
						// Field 1 of the "#997#" setting: soundOff true gives
						// "#997#AABBCCDDEEFF#1#1", and false ends in "#1#0".
						// setSmsPowerAlarmStatus, setSmsWirelessAlarmStatus,
						// setSmsTemperatureAlarmStatus and setSmsCallingAlarmStatus differ only in
						// this field number, 1 to 4.
						String strCmd = "#997#" + strMac + "#1#";
						if (soundOff) {
							strCmd += "1";
						} else {
							strCmd += "0";
						}
						byte[] buf = strCmd.getBytes();
						try {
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
						// Field 2 of the same setting, for example "#997#AABBCCDDEEFF#2#0" when
						// wireless is false.
						String strCmd = "#997#" + strMac + "#2#";
						if (wireless) {
							strCmd += "1";
						} else {
							strCmd += "0";
						}
						byte[] buf = strCmd.getBytes();
						try {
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


	public void setSmsTemperatureAlarmStatus(final String strMac, final boolean isOn)
	{
		// Commands sent less than 2 seconds apart are rejected
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long cmd_time = System.currentTimeMillis();
			if(cmd_time - last_cmd < 2000)
			{
				if(mHandler!=null)
					mHandler.sendEmptyMessage(1540);
				return;
			}
			last_cmd = cmd_time;
		}
		// Checked after the rate limit, so an invalid mac still uses up the two-second window.
		if(strMac==null || strMac.length()<12 || strMac.length()>16)
			return;
		new Thread() {
            @Override
            public void run() {
            	try{if(mThread==null || mThread.isRunning==false)
            			Thread.sleep(200);
            	}catch(Exception e){}
            	if(mSocket!=null && mSocket.isConnected() && mThread!=null)
                {
                	String strCmd = "#997#";
			    	strCmd += strMac;
			    	// Field 3, for example "#997#AABBCCDDEEFF#3#1" when isOn is true.
			    	strCmd += "#3#";
			    	if(isOn)
			    		strCmd += "1";
			    	else
			    		strCmd += "0";
			    	
					try {
						byte[] bTmp = strCmd.getBytes();
						SendBuf pSendbuf = new SendBuf();
						pSendbuf.pSendbuf = new byte[bTmp.length];
						System.arraycopy(bTmp, 0, pSendbuf.pSendbuf, 0, bTmp.length);
						mThread.addSend(pSendbuf);	
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }

        }.start();
	}
	
	public void setSmsCallingAlarmStatus(final String strMac, final boolean isOn)
	{
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long cmd_time = System.currentTimeMillis();
			if(cmd_time - last_cmd < 2000)
			{
				if(mHandler!=null)
					mHandler.sendEmptyMessage(1540);
				return;
			}
			last_cmd = cmd_time;
		}
		if(strMac==null || strMac.length()<12 || strMac.length()>16)
			return;
		new Thread() {
            @Override
            public void run() {
            	try{if(mThread==null || mThread.isRunning==false)
            			Thread.sleep(200);
            	}catch(Exception e){}
            	if(mSocket!=null && mSocket.isConnected() && mThread!=null)
                {
                	String strCmd = "#997#";
			    	strCmd += strMac;
			    	// Field 4; W240DisplayTime sends its 24-hour flag through this field.
			    	strCmd += "#4#";
			    	if(isOn)
			    		strCmd += "1";
			    	else
			    		strCmd += "0";
			    	
					try {
						byte[] bTmp = strCmd.getBytes();
						SendBuf pSendbuf = new SendBuf();
						pSendbuf.pSendbuf = new byte[bTmp.length];
						System.arraycopy(bTmp, 0, pSendbuf.pSendbuf, 0, bTmp.length);
						mThread.addSend(pSendbuf);	
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }

        }.start();
	}
	
	public void W230SwitchSendEmail(final String strMac, final boolean bsend, iEmailsEditCallback callback)
	{
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long cmd_time = System.currentTimeMillis();
			if(cmd_time - last_cmd < 2000)
			{
				if(mHandler!=null)
					mHandler.sendEmptyMessage(1540);
				return;
			}
			last_cmd = cmd_time;
		}
		if(strMac==null || strMac.length()<12 || strMac.length()>16)
			return;
		// Stored after both checks and before the send, so it replaces the callback of any earlier
		// W230 call. Success arrives later as command 250 or 249 in a result.
		mEditEmailCb = callback;
		new Thread() {
            @Override
            public void run() {
            	try{if(mThread==null || mThread.isRunning==false)
            			Thread.sleep(200);
            	}catch(Exception e){}
            	if(mSocket!=null && mSocket.isConnected() && mThread!=null)
                {
                	String strCmd = "#994#";
			    	strCmd += strMac;
			    	// Sub-command 01 with a trailing '#', for example "#994#AABBCCDDEEFF#01#1#".
			    	// The three sibling methods use 02, 03 and 04.
			    	strCmd += "#01#";
			    	if(bsend)
			    		strCmd += "1#";
			    	else
			    		strCmd += "0#";
			    	
					try {
						byte[] bTmp = strCmd.getBytes();
						SendBuf pSendbuf = new SendBuf();
						pSendbuf.pSendbuf = new byte[bTmp.length];
						System.arraycopy(bTmp, 0, pSendbuf.pSendbuf, 0, bTmp.length);
						mThread.addSend(pSendbuf);	
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }

        }.start();
	}
	
	public void W230SwitchSendScheduleEmail(final String strMac, final boolean bsend, iEmailsEditCallback callback)
	{
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long cmd_time = System.currentTimeMillis();
			if(cmd_time - last_cmd < 2000)
			{
				if(mHandler!=null)
					mHandler.sendEmptyMessage(1540);
				return;
			}
			last_cmd = cmd_time;
		}
		if(strMac==null || strMac.length()<12 || strMac.length()>16)
			return;
		mEditEmailCb = callback;
		new Thread() {
            @Override
            public void run() {
            	try{if(mThread==null || mThread.isRunning==false)
            			Thread.sleep(200);
            	}catch(Exception e){}
            	if(mSocket!=null && mSocket.isConnected() && mThread!=null)
                {
                	String strCmd = "#994#";
			    	strCmd += strMac;
			    	// Sub-command 02, for example "#994#AABBCCDDEEFF#02#0#" when bsend is false.
			    	strCmd += "#02#";
			    	if(bsend)
			    		strCmd += "1#";
			    	else
			    		strCmd += "0#";
			    	
					try {
						byte[] bTmp = strCmd.getBytes();
						SendBuf pSendbuf = new SendBuf();
						pSendbuf.pSendbuf = new byte[bTmp.length];
						System.arraycopy(bTmp, 0, pSendbuf.pSendbuf, 0, bTmp.length);
						mThread.addSend(pSendbuf);	
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }

        }.start();
	}
	
	public void W230SwitchSendThermostatEmail(final String strMac, final boolean bsend, iEmailsEditCallback callback)
	{
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long cmd_time = System.currentTimeMillis();
			if(cmd_time - last_cmd < 2000)
			{
				if(mHandler!=null)
					mHandler.sendEmptyMessage(1540);
				return;
			}
			last_cmd = cmd_time;
		}
		if(strMac==null || strMac.length()<12 || strMac.length()>16)
			return;
		mEditEmailCb = callback;
		new Thread() {
            @Override
            public void run() {
            	try{if(mThread==null || mThread.isRunning==false)
            			Thread.sleep(200);
            	}catch(Exception e){}
            	if(mSocket!=null && mSocket.isConnected() && mThread!=null)
                {
                	String strCmd = "#994#";
			    	strCmd += strMac;
			    	// Sub-command 03 of the "#994#" switch command, with the same flag and
			    	// trailing '#'.
			    	strCmd += "#03#";
			    	if(bsend)
			    		strCmd += "1#";
			    	else
			    		strCmd += "0#";
			    	
					try {
						byte[] bTmp = strCmd.getBytes();
						SendBuf pSendbuf = new SendBuf();
						pSendbuf.pSendbuf = new byte[bTmp.length];
						System.arraycopy(bTmp, 0, pSendbuf.pSendbuf, 0, bTmp.length);
						mThread.addSend(pSendbuf);	
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }

        }.start();
	}
	
	public void W230SwitchSendAPPPowerEmail(final String strMac, final boolean bsend, iEmailsEditCallback callback)
	{
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long cmd_time = System.currentTimeMillis();
			if(cmd_time - last_cmd < 2000)
			{
				if(mHandler!=null)
					mHandler.sendEmptyMessage(1540);
				return;
			}
			last_cmd = cmd_time;
		}
		if(strMac==null || strMac.length()<12 || strMac.length()>16)
			return;
		mEditEmailCb = callback;
		new Thread() {
            @Override
            public void run() {
            	try{if(mThread==null || mThread.isRunning==false)
            			Thread.sleep(200);
            	}catch(Exception e){}
            	if(mSocket!=null && mSocket.isConnected() && mThread!=null)
                {
                	String strCmd = "#994#";
			    	strCmd += strMac;
			    	// Sub-command 04 of the "#994#" switch command, with the same flag and
			    	// trailing '#'.
			    	strCmd += "#04#";
			    	if(bsend)
			    		strCmd += "1#";
			    	else
			    		strCmd += "0#";
			    	
					try {
						byte[] bTmp = strCmd.getBytes();
						SendBuf pSendbuf = new SendBuf();
						pSendbuf.pSendbuf = new byte[bTmp.length];
						System.arraycopy(bTmp, 0, pSendbuf.pSendbuf, 0, bTmp.length);
						mThread.addSend(pSendbuf);	
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }

        }.start();
	}
	
	public void W230Setmail(final String strMac, final int index, final String strEmail, iEmailsEditCallback callback)
	{
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long cmd_time = System.currentTimeMillis();
			if(cmd_time - last_cmd < 2000)
			{
				if(mHandler!=null)
					mHandler.sendEmptyMessage(1540);
				return;
			}
			last_cmd = cmd_time;
		}
		if(strMac==null || strMac.length()<12 || strMac.length()>16)
			return;
		mEditEmailCb = callback;
		new Thread() {
            @Override
            public void run() {
            	try{if(mThread==null || mThread.isRunning==false)
            			Thread.sleep(200);
            	}catch(Exception e){}
            	if(mSocket!=null && mSocket.isConnected() && mThread!=null)
                {
                	String strCmd = "#993#";
			    	strCmd += strMac;
			    	strCmd += "#";
			    	strCmd += index;
			    	strCmd += "#";
			    	strCmd += strEmail;
			    	strCmd += "#";
			    	
					try {
						byte[] bTmp = strCmd.getBytes();
						SendBuf pSendbuf = new SendBuf();
						pSendbuf.pSendbuf = new byte[bTmp.length];
						System.arraycopy(bTmp, 0, pSendbuf.pSendbuf, 0, bTmp.length);
						mThread.addSend(pSendbuf);	
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }

        }.start();
	}
	
	/**
	 * Drops the pending user_info listener so that a late reply is not delivered.
	 */
	public void removeUserInfoCallback() {
		mUserInfoCb = null;
	}
	
	public void getUserInfo(final String email,iGetUserInfoCallback callback){
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long cmd_time = System.currentTimeMillis();
			if(cmd_time - last_cmd < 2000)
			{
				if(mHandler!=null)
					mHandler.sendEmptyMessage(1540);
				return;
			}
			last_cmd = cmd_time;
		}
		// Only a null or empty e-mail is refused; the format is not checked here.
		if(email==null || email.length()<=0)
			return;
		mUserInfoCb = callback;
		new Thread() {
            @Override
            public void run() {
            	try{if(mThread==null || mThread.isRunning==false)
            			Thread.sleep(200);
            	}catch(Exception e){}
            	if(mSocket!=null && mSocket.isConnected() && mThread!=null)
                {
                	// "#990#" followed only by the e-mail asks for the data. The reader calls
                	// getUserInfoSuccess when the reply contains "user_info":1 and getUserInfoFail
                	// otherwise.
                	String strCmd = "#990#";
			    	strCmd += email;
			    	
					try {
						byte[] bTmp = strCmd.getBytes();
						SendBuf pSendbuf = new SendBuf();
						pSendbuf.pSendbuf = new byte[bTmp.length];
						System.arraycopy(bTmp, 0, pSendbuf.pSendbuf, 0, bTmp.length);
						mThread.addSend(pSendbuf);
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }

        }.start();
	}
	
	public void setUserInfo(final String email, final String strName,
			final String strPhone,iUpdateUserInfoCallback callback){
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long cmd_time = System.currentTimeMillis();
			if(cmd_time - last_cmd < 2000)
			{
				if(mHandler!=null)
					mHandler.sendEmptyMessage(1540);
				return;
			}
			last_cmd = cmd_time;
		}
		// The phone may be null or empty; string concatenation appends a null phone as the text
		// "null".
		if(email==null || email.length()<=0 || strName==null || strName.length()<=0)
			return;
		mUpdateUserInfoCb = callback;
		new Thread() {
            @Override
            public void run() {
            	try{if(mThread==null || mThread.isRunning==false)
            			Thread.sleep(200);
            	}catch(Exception e){}
            	if(mSocket!=null && mSocket.isConnected() && mThread!=null)
                {
                	String strCmd = "#990#";
			    	strCmd += email;
					strCmd += "#";
			    	strCmd += strName;
			    	strCmd += "#";
			    	strCmd += strPhone;
			    	
					try {
						byte[] bTmp = strCmd.getBytes();
						SendBuf pSendbuf = new SendBuf();
						pSendbuf.pSendbuf = new byte[bTmp.length];
						System.arraycopy(bTmp, 0, pSendbuf.pSendbuf, 0, bTmp.length);
						mThread.addSend(pSendbuf);
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }

        }.start();
	}
	
	public void RegAccount(final String email,final String code, final String password,final String strOldPwd,final boolean bPwdChange, iRegAccountCallback callback){
		// Two-second window shared with the other senders; a refused call keeps the previous
		// mRegAccountCb.
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long cmd_time = System.currentTimeMillis();
			if(cmd_time - last_cmd < 2000)
			{
				if(mHandler!=null)
					mHandler.sendEmptyMessage(1540);
				return;
			}
			last_cmd = cmd_time;
		}
		if(email==null || email.length()<=0)
			return;
		// Writes the outer strTempAccount field, not ServerThread's field of the same name.
		strTempAccount = email;
		mRegAccountCb = callback;
		new Thread() {
            @Override
            public void run() {
            	try{if(mThread==null || mThread.isRunning==false)
            			Thread.sleep(200);
            	}catch(Exception e){}
            	if(mSocket!=null && mSocket.isConnected() && mThread!=null)
                {
            		MessageDigest   digest;
            		try {
            			// Every Java platform is required to provide MD5, so this catch only
            			// follows the API contract.
            			digest = MessageDigest.getInstance("MD5");
            		} catch (NoSuchAlgorithmException e1) {
            			e1.printStackTrace();
            			return;
            		}
            		String[] strDigits = {"0", "1", "2", "3", "4", "5","6", "7", "8", "9", 
            				"a", "b", "c", "d", "e", "f"};
            		byte[]  a;
            		String  str = "";
            		try {
            			// Hex-encoded MD5 of the new password
            			a = digest.digest(password.getBytes("utf-8"));
            			// Turns the 16 digest bytes into 32 lower-case hex characters. A byte of
            			// -1 becomes 255, so Left 15 and Right 15 give "ff"; a byte of 10 gives
            			// Left 0 and Right 10, which is "0a".
            			for(int i=0;i<a.length;i++){
            				int iRet;
            				iRet = a[i];
            				if (iRet < 0) {
            					iRet += 256;
            				}
            				int Right = iRet % 16;
            				int Left = iRet / 16;
            				str += strDigits[Left] + strDigits[Right];
            			}
            			String oldpswStr = "";
            			// The old password is hashed only for a password change with a non-empty
            			// old value. Otherwise oldpswStr stays empty, and a change command ends
            			// with a bare '#'.
            			if(bPwdChange && strOldPwd!=null && strOldPwd.length()>0){
            				a = digest.digest(strOldPwd.getBytes("utf-8"));
                			for(int i=0;i<a.length;i++){
                				int iRet;
                				iRet = a[i];
                				if (iRet < 0) {
                					iRet += 256;
                				}
                				int Right = iRet % 16;
                				int Left = iRet / 16;
                				oldpswStr += strDigits[Left] + strDigits[Right];
                			}
            			}
            			// Registration sends "#991#<email>#<code>#<hash>", while a change uses
            			// "#992#" and appends "#<old hash>". Replies are matched by their
            			// register, reg_result, changepwd or change_result text and go to
            			// mRegAccountCb.
            			String strCmd = "#991#";
            			if(bPwdChange)
            				strCmd = "#992#";
    			    	strCmd += email;
    			    	strCmd += "#";
    			    	strCmd += code;
    			    	strCmd += "#";
    			    	strCmd += str;
    			    	if(bPwdChange){
            				strCmd += "#";
            				strCmd += oldpswStr;
            			}
    			    	
    					try {
    						byte[] bTmp = strCmd.getBytes();
    						SendBuf pSendbuf = new SendBuf();
    						pSendbuf.pSendbuf = new byte[bTmp.length];
    						System.arraycopy(bTmp, 0, pSendbuf.pSendbuf, 0, bTmp.length);
    						mThread.addSend(pSendbuf);	
    					} catch (Exception e) {
    						e.printStackTrace();
    					}
            		} catch (UnsupportedEncodingException e) {
            			e.printStackTrace();
            		}
                }
            }

        }.start();
	}
	
	/**
	 * Requests a code with "#991#<email>", or "#992#<email>" for a password change. These share
	 * their prefixes with RegAccount and differ only in having no code or password fields.
	 */
	public void getRegCode(final String email,final boolean bPwdChange, iRegAccountCallback callback){
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long cmd_time = System.currentTimeMillis();
			if(cmd_time - last_cmd < 2000)
			{
				if(mHandler!=null)
					mHandler.sendEmptyMessage(1540);
				return;
			}
			last_cmd = cmd_time;
		}
		if(email==null || email.length()<=0)
			return;
		strTempAccount = email;
		mRegAccountCb = callback;
		new Thread() {
            @Override
            public void run() {
            	try{if(mThread==null || mThread.isRunning==false)
            			Thread.sleep(200);
            	}catch(Exception e){}
            	if(mSocket!=null && mSocket.isConnected() && mThread!=null)
                {
            		String strCmd = "#991#";
        	    	strCmd += email;
        	    	if(bPwdChange)
        	    		strCmd = "#992#"+email;
			    	
					try {
						byte[] bTmp = strCmd.getBytes();
						SendBuf pSendbuf = new SendBuf();
						pSendbuf.pSendbuf = new byte[bTmp.length];
						System.arraycopy(bTmp, 0, pSendbuf.pSendbuf, 0, bTmp.length);
						mThread.addSend(pSendbuf);	
					} catch (Exception e) {
						e.printStackTrace();
					}
            		
                }
            }

        }.start();
	}
	
	/**
	 * Rate-limited like the other senders. value is appended exactly as given after the clamped
	 * slot number.
	 */
	public void setSmsCallingAlarmNumber(final String strMac, final int index,final String value)
	{
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else	{
			long cmd_time = System.currentTimeMillis();
			if(cmd_time - last_cmd < 2000)
			{
				if(mHandler!=null)
					mHandler.sendEmptyMessage(1540);
				return;
			}
			last_cmd = cmd_time;
		}
		if(strMac==null || strMac.length()<12 || strMac.length()>16)
			return;
		new Thread() {
            @Override
            public void run() {
            	try{if(mThread==null || mThread.isRunning==false)
            			Thread.sleep(200);
            	}catch(Exception e){}
            	if(mSocket!=null && mSocket.isConnected() && mThread!=null)
                {
                	String strCmd = "#996#";
			    	strCmd += strMac;
			    	strCmd += "#";
			    	// Slot index is clamped to 1..5
			    	if(index<1)
			    		strCmd += "1#";
			    	else if(index>5)
			    		strCmd += "5#";
			    	else
			    		strCmd += index+"#";
			    	strCmd += value;
			    	
					try {
						byte[] bTmp = strCmd.getBytes();
						SendBuf pSendbuf = new SendBuf();
						pSendbuf.pSendbuf = new byte[bTmp.length];
						System.arraycopy(bTmp, 0, pSendbuf.pSendbuf, 0, bTmp.length);
						mThread.addSend(pSendbuf);	
					} catch (Exception e) {
						e.printStackTrace();
					}
                }
            }

        }.start();
	}

	
	public void set5ClockParams(final String strmac,final boolean isOn,final String strValue)
	{
		// No rate limit. The mac must be exactly 12 or 15 characters rather than anywhere from 12
		// to 16.
		if((strmac==null || (strmac.length()!=12 && strmac.length()!=15)))
		{
			return;
		}
		new Thread()  
        {  
            public void run() 
            {        	
// break sendFrame leaves the labelled if block, which ends run() without sending.
sendFrame:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		try
       		 		{
       		 			// The socket is tested before and after the 200 ms wait, so a connection
       		 			// that drops during the wait sends nothing.
       		 			if(mThread==null || mThread.isRunning==false)
       		 				Thread.sleep(200);
       		 					
       		 			
       		 		}
       		 		catch(Exception e)
       		 		{
       		 			;
       		 		}
       		 		
       		 		if(mSocket==null || mSocket.isConnected()==false)
       		 			break sendFrame;
       		 		if(mThread==null)
   		 				break sendFrame;
   		 			
       		 		// For example, isOn true and strValue "0730" give "<mac>#11#1#0730"; strValue
       		 		// is sent as given.
       		 		String send = strmac+"#11#";
       		 		if(isOn)
       		 			send += "1#"+strValue;	
       		 		else
       		 			send += "0#"+strValue;
       		 	
				try
				{
					SendBuf pSendbuf = new SendBuf();
					
					
					byte[] btmp = send.getBytes();
					pSendbuf.pSendbuf =new byte[btmp.length];
					System.arraycopy(btmp, 0, pSendbuf.pSendbuf, 0, btmp.length);
					
					
					
					
					mThread.addSend(pSendbuf);
	    
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
       		 	}
       		 	
       		 					
            }
            
        }.start();
	}

	public void set5AlarmParams(final String strmac,final boolean isOn,final String strValue)
	{
		if(strmac==null || (strmac.length()!=12 && strmac.length()!=15))
		{
			return;
		}
		Thread th = new Thread()  
        {  
            public void run() 
            {        	
sendFrame:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		try
       		 		{
       		 			if(mThread==null || mThread.isRunning==false)
       		 				Thread.sleep(200);
       		 		}
       		 		catch(Exception e)
       		 		{
       		 			;
       		 		}
       		 		
       		 		if(mSocket==null || mSocket.isConnected()==false)
       		 			break sendFrame;
   		 			if(mThread==null)
   		 				break sendFrame;
   		 			
       		 		// Same layout as set5ClockParams with command number 12.
       		 		String send = strmac+"#12#";
       		 		if(isOn)
       		 			send += "1#"+strValue;	
       		 		else
       		 			send += "0#"+strValue;
       		 	
				try
				{
					SendBuf pSendbuf = new SendBuf();
					
					
					byte[] btmp = send.getBytes();
					pSendbuf.pSendbuf =new byte[btmp.length];
					System.arraycopy(btmp, 0, pSendbuf.pSendbuf, 0, btmp.length);
					
					
					
					
					mThread.addSend(pSendbuf);
	    
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
       		 	}
					
            }
            
        };
        
        th.start();
	}
	
	public void queryClocksAndAlarms(final String strmac,iQueryClockAndAlarmCallback cb)
	{
		// Stored before the mac check, so a call with an invalid mac still replaces the previous
		// listener and sends nothing.
		mQueryClocksCallback = cb;
		if(strmac==null || strmac.length()<12 || strmac.length()>16)
		{
			return;
		}
		Thread th = new Thread()  
        {  
            public void run() 
            {        	
            	try
 		 		{
 		 			if(mThread==null || mThread.isRunning==false)
 		 				Thread.sleep(200);
 		 		}
 		 		catch(Exception e)
 		 		{
 		 			;
 		 		}
 		 		
            	
sendFrame:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break sendFrame;
   		 			
       		 		// "<mac>#13#"; the reader recognises the reply by its "alarms": and "clocks":
       		 		// keys.
       		 		String send = strmac+"#13#";
       		 		
       		 	
				try
				{
					SendBuf pSendbuf = new SendBuf();
					
					
					byte[] btmp = send.getBytes();
					pSendbuf.pSendbuf =new byte[btmp.length];
					System.arraycopy(btmp, 0, pSendbuf.pSendbuf, 0, btmp.length);
					
					
					
					
					mThread.addSend(pSendbuf);
	    
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
       		 	}
					
            }
            
        };
        
        th.start();
	}
	
	/**
	 * No rate limit. The reply is parsed as a SyncModule message, whose queries are applied to the
	 * matching device and then reported through mModuleCb.
	 */
	public void syncModule(final String strMac,final int nModule)
	{
		if(strMac==null || strMac.length()<12 || strMac.length()>16)
		{
			return;
		}
		Thread th = new Thread()  
        {  
            public void run() 
            {        	
            	try
 		 		{
 		 			if(mThread==null || mThread.isRunning==false)
 		 				Thread.sleep(200);
 		 		}
 		 		catch(Exception e)
 		 		{
 		 			;
 		 		}
 		 		
            	
sendFrame:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break sendFrame;
   		 			
       		 		// For example, module SYNC_CLOCK_MODULE gives "<mac>#98#2".
       		 		String send = strMac+"#98#"+nModule;
       		 		
       		 	
				try
				{
					SendBuf pSendbuf = new SendBuf();
					
					
					byte[] btmp = send.getBytes();
					pSendbuf.pSendbuf =new byte[btmp.length];
					System.arraycopy(btmp, 0, pSendbuf.pSendbuf, 0, btmp.length);
					
					
					
					
					mThread.addSend(pSendbuf);
	    
				}
				catch(Exception e)
				{
					e.printStackTrace();
				}
       		 	}
					
            }
            
        };
        
        th.start();
	}
	
	/**
	 * The reader also calls this to resend a stored zone after a query_device reply. The success
	 * callback and ClientPreference.setTimeZoneSuccess run as soon as the frame is queued, on this
	 * worker thread, not when the server answers.
	 */
	public void syncTimeZone(final String strMac,final String tz,final iTimezoneCb cb)
	{
		if(strMac==null || strMac.length()<12 || strMac.length()>16)
		{
			return;
		}
		Thread th = new Thread()  
        {  
            public void run() 
            {        	
            	try
 		 		{
 		 			if(mThread==null || mThread.isRunning==false)
 		 				Thread.sleep(200);
 		 		}
 		 		catch(Exception e)
 		 		{
 		 			;
 		 		}
 		 		
            	
sendFrame:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break sendFrame;
   		 			
       		 		// For example "#998#AABBCCDDEEFF#+8#" for tz "+8".
       		 		String send = "#998"+"#"+strMac+"#"+tz+"#";
       		 		
       		 	
				try
				{
					SendBuf pSendbuf = new SendBuf();
					
					
					byte[] btmp = send.getBytes();
					pSendbuf.pSendbuf =new byte[btmp.length];
					System.arraycopy(btmp, 0, pSendbuf.pSendbuf, 0, btmp.length);
					
					
					
					
					mThread.addSend(pSendbuf);
					ClientPreference.getInstance(null).setTimeZoneSuccess(strMac);
					if(cb!=null)
						cb.onSetTimeZoneSuccess(tz);
	    
				}
				catch(Exception e)
				{
					// Failure is posted through mHandler; with no handler the callback is never
					// called.
					if(mHandler!=null)mHandler.post(new Runnable()
					{

						@Override
						public void run() 
						{
							if(cb!=null)
								cb.onSetTimeZoneFail();
							
						}
						
					});
				}
       		 	}
       		 	else
       		 	{
       		 		// Failure is also reported when the socket is not connected, posted through
       		 		// mHandler like the exception case.
       		 		if(mHandler!=null)mHandler.post(new Runnable()
					{

						@Override
						public void run() 
						{
							if(cb!=null)
								cb.onSetTimeZoneFail();
							
						}
						
					});
       		 		break sendFrame;
       		 	}
					
            }
            
        };
        
        th.start();
	}
	
	/**
	 * Rate-limited. The callback and the command flags are set before the mac is checked.
	 */
	public void removeAllSensor(final String strMac,final int host_id, IPairSensorCallBack mPairSensorCallBack)
	{
		// commands less than 2 s after the previous one are rejected
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long tmp = System.currentTimeMillis();
			if(tmp-last_cmd<2000)
			{
				if(mHandler!=null)mHandler.sendEmptyMessage(1540);
				return;
			}
				
			last_cmd = tmp;
		}
		mPairSensors = mPairSensorCallBack;
		isClockCmd = false;
		isTemperatureCmd = false;
		if(strMac==null || strMac.length()<12 || strMac.length()>16)
		{
			return;
		}
		new Thread()  
        {  
            public void run() 
            {        	
            	try
 		 		{
 		 			if(mThread==null || mThread.isRunning==false)
 		 				Thread.sleep(200);
		 		}
		 		catch(Exception e)
		 		{
		 			;
		 		}
            	
sendFrame:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break sendFrame;
   		 			
       		 		// Deletes with sensor type 1 and index 0: host_id 2 gives "<mac>#6#1#2,0#".
       		 		String send = strMac+"#6#1#"+host_id+","+0+"#";
       		 		
       				try
       				{
       				SendBuf pSendbuf = new SendBuf();
       				
       				
       				byte[] btmp = send.getBytes();
       				pSendbuf.pSendbuf =new byte[btmp.length];
       				System.arraycopy(btmp, 0, pSendbuf.pSendbuf, 0, btmp.length);
       				
       				
       				
       				
       				mThread.addSend(pSendbuf);
       	    
       				}
       				catch(Exception e)
       				{
       					e.printStackTrace();
       					if(mHandler!=null)
    					{
    						String msg = e.getLocalizedMessage();
    						Message currentMsg = mHandler.obtainMessage();  
    						currentMsg.obj = msg;  
    						// 0x105 is 261, the same error code the other senders use.
    						currentMsg.what = 0x105;  
    						mHandler.sendMessage(currentMsg); 
    					}
       				}
       		 	}
					
            }
            
        }.start();
	}
	
	/**
	 * Rate-limited; isTemperatureCmd is set before the mac check.
	 */
	public void setTemperatureConfig(final String strmac,final boolean isOn,final boolean isHeatmode,final int high,final int low)
	{
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long tmp = System.currentTimeMillis();
			if(tmp-last_cmd<2000)
			{
				if(mHandler!=null)mHandler.sendEmptyMessage(1540);
				return;
			}
				
			last_cmd = tmp;
		}
		isClockCmd = false;
		isTemperatureCmd = true;
		if(strmac==null || strmac.length()<12 || strmac.length()>16)
		{
			return;
		}
		new Thread()  
        {  
            public void run() 
            {        	
            	try
 		 		{
 		 			if(mThread==null || mThread.isRunning==false)
 		 				Thread.sleep(200);
		 		}
		 		catch(Exception e)
		 		{
		 			;
		 		}
            	
sendFrame:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break sendFrame;
   		 			
       		 		// Layout: "#2#3#01", then the on flag "01" or "00", then "00" for heat mode
       		 		// and "01" otherwise, then high and low as two hex digits each, then '#'. On,
       		 		// heat, high 30 and low 20 give "<mac>#2#3#0101001e14#".
       		 		String send = strmac+"#2#3#01";
       		 		if(isOn)
       		 		{
       		 			send += "01";
       		 		}
       		 		else
       		 		{
       		 			send += "00";
       		 		}
       		 		if(isHeatmode)
       		 		{
       		 			send += "00";
       		 		}
       		 		else
       		 		{
       		 			send += "01";
       		 		}
       		 		// negative values keep only their low byte
       		 		String tmp = String.format("%02x", high);
       		 		// Java formats -5 as "fffffffb", so only the last two digits "fb" are kept.
       		 		// Values above 255 are not trimmed: 300 gives the three digits "12c".
       		 		if(high<0)tmp = tmp.substring(tmp.length()-2);
       		 		send += tmp;
       		 		tmp = String.format("%02x", low);
       		 		if(low<0)tmp = tmp.substring(tmp.length()-2);
       		 		send += tmp;
					
       		 		
       		 		send += "#";
       		 		
       				try
       				{
	       				SendBuf pSendbuf = new SendBuf();
	       				
	       				
	       				byte[] btmp = send.getBytes();
	       				pSendbuf.pSendbuf =new byte[btmp.length];
	       				System.arraycopy(btmp, 0, pSendbuf.pSendbuf, 0, btmp.length);
	       				
	       				
	       				
	       				
	       				mThread.addSend(pSendbuf);
	       	    
       				}
       				catch(Exception e)
       				{
       					e.printStackTrace();
       					if(mHandler!=null)
    					{
    						String msg = e.getLocalizedMessage();
    						Message currentMsg = mHandler.obtainMessage();  
    						currentMsg.obj = msg;  
    						currentMsg.what = 0x105;  
    						mHandler.sendMessage(currentMsg); 
    					}
       				}
       		 	}
					
            }
            
        }.start();
	}
	
	public void setTemperatureWarning(final String strMac,final boolean isOn,final int high,final int low)
	{
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long tmp = System.currentTimeMillis();
			if(tmp-last_cmd<2000)
			{
				if(mHandler!=null)mHandler.sendEmptyMessage(1540);
				return;
			}
				
			last_cmd = tmp;
		}
		isClockCmd = false;
		isTemperatureCmd = false;
		if(strMac==null || strMac.length()<12 || strMac.length()>16)
		{
			return;
		}
		new Thread()  
        {  
            public void run() 
            {        	
            	try
 		 		{
 		 			if(mThread==null || mThread.isRunning==false)
 		 				Thread.sleep(200);
 		 		}
 		 		catch(Exception e)
 		 		{
 		 			;
 		 		}
            	
sendFrame:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break sendFrame;
   		 			
       		 		// Sub-command 02 for the temperature warning: on, high 35 and low 5 give
       		 		// "<mac>#2#3#02012305#". Negative limits keep their low byte in the same way.
       		 		String send = strMac+"#2#3#02";
       		 		if(isOn)
       		 		{
       		 			send += "01";
       		 		}
       		 		else
       		 		{
       		 			send += "00";
       		 		}
       		 		
       		 		String tmp = String.format("%02x", high);
       		 		if(high<0)tmp = tmp.substring(tmp.length()-2);
       		 		send += tmp;
       		 		tmp = String.format("%02x", low);
       		 		if(low<0)tmp = tmp.substring(tmp.length()-2);
       		 		send += tmp;
					
       		 		
       		 		send += "#";
       		 		
       				try
       				{
	       				SendBuf pSendbuf = new SendBuf();
	       				
	       				
	       				byte[] btmp = send.getBytes();
	       				pSendbuf.pSendbuf =new byte[btmp.length];
	       				System.arraycopy(btmp, 0, pSendbuf.pSendbuf, 0, btmp.length);
	       				
	       				
	       				
	       				
	       				mThread.addSend(pSendbuf);
	       	    
       				}
       				catch(Exception e)
       				{
       					e.printStackTrace();
       					if(mHandler!=null)
    					{
    						String msg = e.getLocalizedMessage();
    						Message currentMsg = mHandler.obtainMessage();  
    						currentMsg.obj = msg;  
    						currentMsg.what = 0x105;  
    						mHandler.sendMessage(currentMsg); 
    					}
       				}
       		 	}
					
            }
            
        }.start();
	}

	
	/**
	 * Sets both isClockCmd and isTemperatureCmd before the mac check.
	 */
	public void setClock(final String strmac,final boolean isOn,final int type,final int startH,final int startM,final int endH,final int endM)
	{
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long tmp = System.currentTimeMillis();
			if(tmp-last_cmd<2000)
			{
				if(mHandler!=null)mHandler.sendEmptyMessage(1540);
				return;
			}
				
			last_cmd = tmp;
		}
		isClockCmd = true;
		isTemperatureCmd = true;
		if(strmac==null || strmac.length()<12 || strmac.length()>16)
		{
			return;
		}
		new Thread()  
        {  
            public void run() 
            {        	
            	try
 		 		{
 		 			if(mThread==null || mThread.isRunning==false)
 		 				Thread.sleep(200);
		 		}
		 		catch(Exception e)
		 		{
		 			;
		 		}
            	
sendFrame:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break sendFrame;
   		 			
       		 		String send = strmac+"#2#3#03";
       		 		if(isOn)
       		 		{
       		 			send += "01";
       		 		}
       		 		else
       		 		{
       		 			send += "00";
       		 		}

       		 		// Each time field goes out as at least two hex digits: on, type 1, 07:30 to
       		 		// 22:05 give "<mac>#2#3#030101071e1605#". Negative values are not trimmed
       		 		// here, unlike the temperature limits.
       		 		send += String.format("%02x", type);
       		 		send += String.format("%02x", startH);
       		 		send += String.format("%02x", startM);
       		 		send += String.format("%02x", endH);
       		 		send += String.format("%02x", endM);
					
       		 		
       		 		send += "#";
       		 		
       				try
       				{
	       				SendBuf pSendbuf = new SendBuf();
	       				
	       				
	       				byte[] btmp = send.getBytes();
	       				pSendbuf.pSendbuf =new byte[btmp.length];
	       				System.arraycopy(btmp, 0, pSendbuf.pSendbuf, 0, btmp.length);
	       				
	       				
	       				
	       				
	       				mThread.addSend(pSendbuf);
	       	    
       				}
       				catch(Exception e)
       				{
       					e.printStackTrace();
       					if(mHandler!=null)
    					{
    						String msg = e.getLocalizedMessage();
    						Message currentMsg = mHandler.obtainMessage();  
    						currentMsg.obj = msg;  
    						currentMsg.what = 0x105;  
    						mHandler.sendMessage(currentMsg); 
    					}
       				}
       		 	}
					
            }
            
        }.start();
	}

	public void setMonitorClock(final String strmac,final boolean isOn,final int type,final int startH,final int startM,final int endH,final int endM)
	{
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long tmp = System.currentTimeMillis();
			if(tmp-last_cmd<2000)
			{
				if(mHandler!=null)mHandler.sendEmptyMessage(1540);
				return;
			}
				
			last_cmd = tmp;
		}
		isClockCmd = false;
		isTemperatureCmd = false;
		if(strmac==null || strmac.length()<12 || strmac.length()>16)
		{
			return;
		}
		new Thread()  
        {  
            public void run() 
            {        	
            	try
 		 		{
 		 			if(mThread==null || mThread.isRunning==false)
 		 				Thread.sleep(200);
		 		}
		 		catch(Exception e)
		 		{
		 			;
		 		}
            	
sendFrame:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break sendFrame;
   		 			
       		 		// Same field layout as setClock, with sub-command 04.
       		 		String send = strmac+"#2#3#04";
       		 		if(isOn)
       		 		{
       		 			send += "01";
       		 		}
       		 		else
       		 		{
       		 			send += "00";
       		 		}

       		 		send += String.format("%02x", type);
       		 		send += String.format("%02x", startH);
       		 		send += String.format("%02x", startM);
       		 		send += String.format("%02x", endH);
       		 		send += String.format("%02x", endM);
					
       		 		
       		 		send += "#";
       		 		
       				try
       				{
	       				SendBuf pSendbuf = new SendBuf();
	       				
	       				
	       				byte[] btmp = send.getBytes();
	       				pSendbuf.pSendbuf =new byte[btmp.length];
	       				System.arraycopy(btmp, 0, pSendbuf.pSendbuf, 0, btmp.length);
	       				
	       				
	       				
	       				
	       				mThread.addSend(pSendbuf);
	       	    
       				}
       				catch(Exception e)
       				{
       					e.printStackTrace();
       					if(mHandler!=null)
    					{
    						String msg = e.getLocalizedMessage();
    						Message currentMsg = mHandler.obtainMessage();  
    						currentMsg.obj = msg;  
    						currentMsg.what = 0x105;  
    						mHandler.sendMessage(currentMsg); 
    					}
       				}
       		 	}
					
            }
            
        }.start();
	}

	public void setMonitorWarning(final String strmac,final boolean isOn)
	{
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long tmp = System.currentTimeMillis();
			if(tmp-last_cmd<2000)
			{
				if(mHandler!=null)mHandler.sendEmptyMessage(1540);
				return;
			}
				
			last_cmd = tmp;
		}
		isClockCmd = false;
		isTemperatureCmd = false;
		if(strmac==null || strmac.length()<12 || strmac.length()>16)
		{
			return;
		}
		new Thread()  
        {  
            public void run() 
            {        	
            	try
 		 		{
 		 			if(mThread==null || mThread.isRunning==false)
 		 				Thread.sleep(200);
		 		}
		 		catch(Exception e)
		 		{
		 			;
		 		}
            	
sendFrame:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break sendFrame;
   		 			
       		 		// Sub-command 05 carries only the on flag: "<mac>#2#3#0501#" or
       		 		// "<mac>#2#3#0500#".
       		 		String send = strmac+"#2#3#05";
       		 		if(isOn)
       		 		{
       		 			send += "01#";
       		 		}
       		 		else
       		 		{
       		 			send += "00#";
       		 		}

       		 		
					
       		 		
       		 		
       				try
       				{
	       				SendBuf pSendbuf = new SendBuf();
	       				
	       				
	       				byte[] btmp = send.getBytes();
	       				pSendbuf.pSendbuf =new byte[btmp.length];
	       				System.arraycopy(btmp, 0, pSendbuf.pSendbuf, 0, btmp.length);
	       				
	       				
	       				
	       				
	       				mThread.addSend(pSendbuf);
	       	    
       				}
       				catch(Exception e)
       				{
       					e.printStackTrace();
       					if(mHandler!=null)
    					{
    						String msg = e.getLocalizedMessage();
    						Message currentMsg = mHandler.obtainMessage();  
    						currentMsg.obj = msg;  
    						currentMsg.what = 0x105;  
    						mHandler.sendMessage(currentMsg); 
    					}
       				}
       		 	}
				
            }
            
        }.start();
	}

	public void setLightWarning(final String strmac,final boolean isOn)
	{
		if(last_cmd==0)
			last_cmd = System.currentTimeMillis();
		else
		{
			long tmp = System.currentTimeMillis();
			if(tmp-last_cmd<2000)
			{
				if(mHandler!=null)mHandler.sendEmptyMessage(1540);
				return;
			}
				
			last_cmd = tmp;
		}
		isClockCmd = false;
		isTemperatureCmd = false;
		if(strmac==null || strmac.length()<12 || strmac.length()>16)
		{
			return;
		}
		new Thread()  
        {  
            public void run() 
            {        	
            	try
 		 		{
 		 			if(mThread==null || mThread.isRunning==false)
 		 				Thread.sleep(200);
		 		}
		 		catch(Exception e)
		 		{
		 			;
		 		}
            	
sendFrame:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break sendFrame;
   		 			
       		 		// Sub-command 06 uses the same one-flag layout as setMonitorWarning.
       		 		String send = strmac+"#2#3#06";
       		 		if(isOn)
       		 		{
       		 			send += "01#";
       		 		}
       		 		else
       		 		{
       		 			send += "00#";
       		 		}

       		 		
					
       		 		
       		 		
		       		try
		       		{
			       		SendBuf pSendbuf = new SendBuf();
			       		
			       		
			       		byte[] btmp = send.getBytes();
			       		pSendbuf.pSendbuf =new byte[btmp.length];
			       		System.arraycopy(btmp, 0, pSendbuf.pSendbuf, 0, btmp.length);
			       		
			       		
			       		
			       		
			       		mThread.addSend(pSendbuf);
			       	
		       		}
		       		catch(Exception e)
		       		{
		       			e.printStackTrace();
		       			if(mHandler!=null)
						{
							String msg = e.getLocalizedMessage();
							Message currentMsg = mHandler.obtainMessage();  
							currentMsg.obj = msg;  
							currentMsg.what = 0x105;  
							mHandler.sendMessage(currentMsg); 
						}
		       		}
       		 	}
					
            }
            
        }.start();
	}

	/**
	 * Upper-cases the mac on the passed object itself before the duplicate check. A mac already
	 * present is ignored without any callback.
	 */
	public void addDevice(DeviceInfo dev){
		if(dev!=null){
			dev.setMac(dev.getMac().toUpperCase());
			String mac = dev.getMac();
			int size = devices.size();

			for(int i=0; i<size; i++){
				if(devices.get(i).getMac().equals(mac)){
					return;
				}
			}
			devices.add(dev);
			if(mDeviceCb!=null){
				mDeviceCb.onUpdate();
			}
		}
	};

	public void setRegCb(iRegDeviceCb cb){
		mRegCb = cb;
	};

	public void setHardwareLoginCb(iHardwareLoginCallback cb){
		mHardware_loginCb = cb;
	};

	/**
	 * Only records the registration; nothing is sent. A repeat for a mac that is already pending
	 * keeps the first type.
	 */
	public void regDevice(String strMac, int type)
	{
		if(!mRegs.containsKey(strMac))
		{
			AddDeviceParameters param = new AddDeviceParameters();
			param.strMac = strMac;
			param.type = type;
			param.strName = "";
			mRegs.put(strMac, param);
		}
	}
	
	/**
	 * Case-sensitive comparison; every matching entry is updated and no callback fires.
	 */
	public void setDeviceUnreadMsgCount(String strMac, int nUnreadMsgCount)
	{
		int size = devices.size();
		for(int i=0; i<size; i++)
		{
			if(devices.get(i).getMac().equals(strMac))
			{
				devices.get(i).setUnreadCount(nUnreadMsgCount);
			}
		}
	}
	
	
	public void deleteDevice(String strMac)//设备mac
	{
		if(strMac==null || strMac.length() < 12 || strMac.length() > 16)
		{
			return;
		}
		
		for(int i=0; i<devices.size(); i++)
		{
			// The argument is upper-cased to match how addDevice stores macs. Only the first match
			// is removed, locally only, and mDeviceCb is told.
			if(devices.get(i).getMac().equals(strMac.toUpperCase()))
			{
				devices.remove(i);
				if(mDeviceCb != null){
					mDeviceCb.onUpdate();
				}
				break;
			}
		}
	}
	

	public void W240DisplayTime(String mac, boolean is24)
	{
		// Alias: the 24-hour flag is sent as field 4 of the "#997#" command.
		setSmsCallingAlarmStatus(mac, is24);
	}

	public void pairSensor(String mac, final int type, final int host_id, final int id, final String name, IPairSensorCallBack pairSensorCb)
	{
	final String strMac = mac;
	long current = System.currentTimeMillis();
		// Rate-limited before any other check, so a refused call leaves the earlier pairing
		// callback in place.
		if(last_cmd==0){
			last_cmd = current;
		}else{
			if(current-last_cmd < 2000){
				if(mHandler!=null){
					mHandler.sendEmptyMessage(1540);
				}
				return;
			}else{
				last_cmd = current;
			}
		}
		isClockCmd = false;
		isTemperatureCmd = false;


		
		// The callback is replaced at once, even before the mac check below. A pending timeout
		// thread from an earlier pairing then sees a different object and stays silent.
		mPairSensors = pairSensorCb;
		if(mPairSensorParam == null)
		{
			mPairSensorParam = new PairSensorParam();
			mPairSensorParam.mac = strMac;
			mPairSensorParam.type = type;
			mPairSensorParam.id = id;
			mPairSensorParam.name = name;
		}

		// In debug mode, success is reported with the given values after 500 ms and the callback
		// is cleared, without touching the network or mPairSensorParam.
		if(DEBUG_SERVER)
		{
			new Thread()
			{
				public void run()
				{
					try {
						sleep(500);
					} catch (InterruptedException e) {
					}
					

					if(mPairSensors != null)
					{
						mPairSensors.PairSensorSuccess(type, id, name);
						mPairSensors = null;
					}
				};
				
			}.start();
			
			
		}else{
			if(strMac==null || strMac.length() < 12 || strMac.length() > 16)
			{
				return;
			}
			
			new Thread()
			{
				public void run()
				{
					try {
						if(mThread == null || !mThread.isRunning)
						{
							sleep(200);
						}
					} catch (Exception e) {}
					
					if(mSocket != null && mSocket.isConnected() && mThread != null)
					{
						// For example, type 1, host_id 2, id 3 and name "Door" give
						// "<mac>#5#1#2,3#Door#".
						String strCommand = strMac + "#5#" + type + "#" 
								+ host_id+","+id+ "#" + name+ "#";
						
						try {
							byte[] pCommand = strCommand.getBytes();
							
							SendBuf sendbuf = new SendBuf();
							sendbuf.pSendbuf = new byte[pCommand.length];
							System.arraycopy(pCommand, 0, sendbuf.pSendbuf, 0, pCommand.length);
							
							mThread.addSend(sendbuf);
							
						} catch (Exception e) {
							
							e.printStackTrace();
							// A queuing failure reports failure at once and clears the callback,
							// so the timeout check below finds nothing to report.
							if(mPairSensors != null)
							{
								mPairSensors.PairSensorFailure(type, id, name);
								mPairSensors = null;
							}
							
							if(mHandler != null)//为了在失败的时候提示出错信息
							{
								String strError = e.getLocalizedMessage();
								Message msg = mHandler.obtainMessage();
								msg.obj = strError;
								msg.what = 261;
								mHandler.sendMessage(msg);
							}
							
						}
						
						try {
							// The pairing thread sleeps 120 s after queuing. If its own callback
							// is still waiting then, it clears mPairSensorParam, reports a timeout
							// and clears mPairSensors. A later pairing call within those 120 s
							// replaces mPairSensors, and this thread then reports nothing.
							sleep(120 * 1000);
						} catch (Exception e) {}
						
						if(mPairSensors != null && mPairSensors == pairSensorCb)//超时
						{

							mPairSensorParam = null;
							mPairSensors.PairSensorTimeout(type, id, name);
							mPairSensors = null;
						}
						
					}//end if(mSocket != null && mSocket.isConnected() && mThread != null)

				};
				
			}.start();
		
		}//end if
		
	}

	/**
	 * Same flow as pairSensor with one more field: sound_type is appended after the name.
	 */
	public void W240pairSensor(String  mac, int type, int host_id, int sound_type, int index, String name, IPairSensorCallBack pairSensorCb) {

		final String strMac = mac;
		final int sensorType = sound_type;
		final int satisfyType = type;
		final int nId = index;
		final String strName = name;
		long current = System.currentTimeMillis();
		if(last_cmd==0){
			last_cmd = current;
		}else{
			if(current-last_cmd < 2000){
				if(mHandler!=null){
					mHandler.sendEmptyMessage(1540);
				}
				return;
			}else{
				last_cmd = current;
			}
		}
		isClockCmd = false;
		isTemperatureCmd = false;



		mPairSensors = pairSensorCb;
		if(mPairSensorParam == null)
		{
			mPairSensorParam = new PairSensorParam();
			mPairSensorParam.mac = strMac;
			mPairSensorParam.type = satisfyType;
			mPairSensorParam.id = nId;
			mPairSensorParam.name = strName;
		}

		if(DEBUG_SERVER)
		{
			new Thread()
			{
				public void run()
				{
					try {
						sleep(500);
					} catch (InterruptedException e) {
					}


					if(mPairSensors != null)
					{
						mPairSensors.PairSensorSuccess(satisfyType, nId, strName);
						mPairSensors = null;
					}
				};

			}.start();


		}else{
			if(strMac==null || strMac.length() < 12 || strMac.length() > 16)
			{
				return;
			}

			new Thread()
			{
				public void run()
				{
					try {
						if(mThread == null || !mThread.isRunning)
						{
							sleep(200);
						}
					} catch (Exception e) {}

					if(mSocket != null && mSocket.isConnected() && mThread != null)
					{
						// type 2, host_id 1, index 4, name "Hall" and sound_type 0 give
						// "<mac>#5#2#1,4#Hall#0#".
						String strCommand = strMac + "#5#" + satisfyType + "#"
								+ host_id+","+nId+ "#" + strName+ "#" + sensorType+ "#";

						try {
							byte[] pCommand = strCommand.getBytes();

							SendBuf sendbuf = new SendBuf();
							sendbuf.pSendbuf = new byte[pCommand.length];
							System.arraycopy(pCommand, 0, sendbuf.pSendbuf, 0, pCommand.length);

							mThread.addSend(sendbuf);

						} catch (Exception e) {

							e.printStackTrace();
							if(mPairSensors != null)
							{
								mPairSensors.PairSensorFailure(satisfyType, nId, strName);
								mPairSensors = null;
							}

							if(mHandler != null)//为了在失败的时候提示出错信息
							{
								String strError = e.getLocalizedMessage();
								Message msg = mHandler.obtainMessage();
								msg.obj = strError;
								msg.what = 261;
								mHandler.sendMessage(msg);
							}

						}

						try {
							// Same 120-second timeout rule as pairSensor: only a callback still
							// identical to pairSensorCb is told.
							sleep(120 * 1000);
						} catch (Exception e) {}

						if(mPairSensors != null && mPairSensors == pairSensorCb)//超时
						{

							mPairSensorParam = null;
							mPairSensors.PairSensorTimeout(satisfyType, nId, strName);
							mPairSensors = null;
						}

					}//end if(mSocket != null && mSocket.isConnected() && mThread != null)

				};

			}.start();

		}//end if

	}

	/**
	 * Rate-limited. The outcome arrives as command 253 or host command 12 through mModifySensorcb;
	 * in debug mode only a 500 ms sleep runs and no callback is made.
	 */
	public void W240ModifySensor(String  mac, int type, int sound_type, int index, IModifySensorCallback modifySensorCb)
	{
		final String strMac = mac;
		final int nType = type;
		final int sensorType = sound_type;
		final int nSn = index;
		long current = System.currentTimeMillis();
		if(last_cmd==0){
			last_cmd = current;
		}else{
			if(current-last_cmd < 2000){
				if(mHandler!=null){
					mHandler.sendEmptyMessage(1540);
				}
				return;
			}else{
				last_cmd = current;
			}
		}
		isClockCmd = false;
		isTemperatureCmd = false;
		mModifySensorcb = modifySensorCb;

		if(DEBUG_SERVER)
		{
			new Thread()
			{
				public void run()
				{
					try {
						sleep(500);
					} catch (InterruptedException e) {
					}
					
				};
				
			}.start();
			
			
		}
		else{
			if(strMac==null || strMac.length() < 12 || strMac.length() > 16)
			{
				return;
			}
			
			new Thread()
			{
				public void run()
				{
					try {
						if(mThread == null || !mThread.isRunning)
						{
							sleep(200);
						}
					} catch (Exception e) {}
					
					if(mSocket != null && mSocket.isConnected() && mThread != null)
					{
						

						String strIndex = String.format("%02d", nSn);
						// The index is zero-padded to two digits and the two numbers are appended
						// as written: index 3, sound_type 1 and type 2 give "<mac>#2#3#080312#".
						String strCommand = strMac + "#2#3#08" + strIndex+sensorType + nType+"#";
						try {
							byte[] pCommand = strCommand.getBytes();
							
							SendBuf sendbuf = new SendBuf();
							sendbuf.pSendbuf = new byte[pCommand.length];
							System.arraycopy(pCommand, 0, sendbuf.pSendbuf, 0, pCommand.length);
							
							mThread.addSend(sendbuf);
							
						} catch (Exception e) {
								if(mHandler != null)//为了在失败的时候提示出错信息
							{
								String strError = e.getLocalizedMessage();
								Message msg = mHandler.obtainMessage();
								msg.obj = strError;
								msg.what = 261;
								mHandler.sendMessage(msg);
							}
							
						}
						
				
						
					}//end if(mSocket != null && mSocket.isConnected() && mThread != null)

				};
				
			}.start();
		
		}//end if
		
	}

	public void W240ChangeSensorName(String  mac, int index, String name, IModifySensorCallback modifySensorCb)
	{
		final String strMac = mac;
		final String sensorName = name;
		final int nSn = index;
		long current = System.currentTimeMillis();
		if(last_cmd==0){
			last_cmd = current;
		}else{
			if(current-last_cmd < 2000){
				if(mHandler!=null){
					mHandler.sendEmptyMessage(1540);
				}
				return;
			}else{
				last_cmd = current;
			}
		}
		isClockCmd = false;
		isTemperatureCmd = false;
		mModifySensorcb = modifySensorCb;

		if(DEBUG_SERVER)
		{
			new Thread()
			{
				public void run()
				{
					try {
						sleep(500);
					} catch (InterruptedException e) {
					}

				};

			}.start();


		}
		else{
			if(strMac==null || strMac.length() < 12 || strMac.length() > 16)
			{
				return;
			}

			new Thread()
			{
				public void run()
				{
					try {
						if(mThread == null || !mThread.isRunning)
						{
							sleep(200);
						}
					} catch (Exception e) {}

					if(mSocket != null && mSocket.isConnected() && mThread != null)
					{


						String strIndex = String.format("%02d", nSn);
						// Index 5 and name "Hall" give "<mac>#2#3#0905Hall#".
						String strCommand = strMac + "#2#3#09" + strIndex+sensorName+"#";
						try {
							byte[] pCommand = strCommand.getBytes();

							SendBuf sendbuf = new SendBuf();
							sendbuf.pSendbuf = new byte[pCommand.length];
							System.arraycopy(pCommand, 0, sendbuf.pSendbuf, 0, pCommand.length);

							mThread.addSend(sendbuf);

						} catch (Exception e) {
							if(mHandler != null)//为了在失败的时候提示出错信息
							{
								String strError = e.getLocalizedMessage();
								Message msg = mHandler.obtainMessage();
								msg.obj = strError;
								msg.what = 261;
								mHandler.sendMessage(msg);
							}

						}



					}//end if(mSocket != null && mSocket.isConnected() && mThread != null)

				};

			}.start();

		}//end if

	}

	/**
	 * Rate-limited; the callback is stored before validation. Results come back as host command 4,
	 * 6 or 9.
	 */
	public void DelSensor(final String  strMac,final int nSensorType ,final int host_id, final int nSn ,IPairSensorCallBack pairSensorCb)
	{
		long current = System.currentTimeMillis();
		if(last_cmd==0){
			last_cmd = current;
		}else{
			if(current-last_cmd < 2000){
				if(mHandler!=null){
					mHandler.sendEmptyMessage(1540);
				}
				return;
			}else{
				last_cmd = current;
			}
		}
		isClockCmd = false;
		mPairSensors = pairSensorCb;
		isTemperatureCmd = false;

		if(DEBUG_SERVER)
		{
			new Thread()
			{
				public void run()
				{
					try {
						sleep(500);
					} catch (InterruptedException e) {
					}

					if(mPairSensors != null)
					{
						mPairSensors.DeleteSensorsSuccess(nSensorType,nSn);
						mPairSensors = null;
					}
		     	
				};
				
			}.start();
			
			
		}
		else{
			if(strMac==null || strMac.length() < 12 || strMac.length() > 16)
			{
				return;
			}

			final DeviceInfo info = getDeviceInfo(strMac);
			// First check: for devices whose type is not 3 and sensor types below 4, an index
			// outside 0..10 is refused before any thread starts. The device is looked up by
			// upper-cased mac.
			if(info.getType()!=3 && nSensorType<4 && (nSn < 0 || nSn > 10)){
				return;
			}

			new Thread()
			{
				public void run()
				{
					try {
						if(mThread == null || !mThread.isRunning)
						{
							sleep(200);
						}
					} catch (Exception e) {}
					
					if(mSocket != null && mSocket.isConnected() && mThread != null)
					{
						
						String strCommand = strMac + "#6#" + nSensorType+"#";
						// Types 1 to 3 name one sensor, whose index must be 1..10, or 1..20 on a
						// type-3 device; any other index ends the thread without sending. Other
						// types send index 0. Type 2, host 1 and index 4 give "<mac>#6#2#1,4#",
						// while type 5 gives "<mac>#6#5#0#".
						if(nSensorType >=1 && nSensorType<4)
						{
							if(nSn >= 1 && nSn <= 10 && info.getType()!=3)
							{
								strCommand += host_id+","+nSn+"#";
							}else if(nSn >= 1 && nSn <= 20 && info.getType()==3){
								strCommand += host_id+","+nSn+"#";
							}else{
								return;
							}
						}
						else
						{
							strCommand += "0#";
						}
						try {
							byte[] pCommand = strCommand.getBytes();
							
							SendBuf sendbuf = new SendBuf();
							sendbuf.pSendbuf = new byte[pCommand.length];
							System.arraycopy(pCommand, 0, sendbuf.pSendbuf, 0, pCommand.length);
							
							mThread.addSend(sendbuf);
							
						} catch (Exception e) {
							
							e.printStackTrace();
							
							
							if(mHandler != null)//为了在失败的时候提示出错信息
							{
								String strError = e.getLocalizedMessage();
								Message msg = mHandler.obtainMessage();
								msg.obj = strError;
								msg.what = 261;
								mHandler.sendMessage(msg);
							}
							
						}
						
					}//end if(mSocket != null && mSocket.isConnected() && mThread != null)

				};
				
			}.start();
		
		}//end if
		
	}

	public void delayToTurnOnOrTurnOff(String mac, final int nMinute, final boolean is_turn_on, final boolean isOn)
	{
		final String strMac = mac;
		long current = System.currentTimeMillis();
		if(last_cmd==0){
			last_cmd = current;
		}else{
			if(current-last_cmd < 2000){
				if(mHandler!=null){
					mHandler.sendEmptyMessage(1540);
				}
				return;
			}else{
				last_cmd = current;
			}
		}
		isClockCmd = false;
		isTemperatureCmd = false;

		if(strMac==null || strMac.length() < 12 || strMac.length() > 16)
		{
			return;
		}

		new Thread()
		{
			public void run()
			{
				try {
					if(mThread == null || !mThread.isRunning)
					{
						sleep(200);
					}
				} catch (Exception e) {}

				if(mSocket != null && mSocket.isConnected() && mThread != null)
				{

					// Two one-digit flags, then the minutes padded to three digits: turn-on true,
					// isOn false and 15 minutes give "<mac>#7#10015#". 1200 minutes gives four
					// digits.
					String strCommand = String.format("%s#7#%d%d%03d#", strMac, is_turn_on?1:0, isOn?1:0, nMinute);

					try {
						byte[] pCommand = strCommand.getBytes();

						SendBuf sendbuf = new SendBuf();
						sendbuf.pSendbuf = new byte[pCommand.length];
						System.arraycopy(pCommand, 0, sendbuf.pSendbuf, 0, pCommand.length);

						mThread.addSend(sendbuf);

					} catch (Exception e) {

						e.printStackTrace();


						if(mHandler != null)//为了在失败的时候提示出错信息
						{
							String strError = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = strError;
							msg.what = 261;
							mHandler.sendMessage(msg);
						}

					}

				}//end if(mSocket != null && mSocket.isConnected() && mThread != null)

			};

		}.start();

	}



	public void setBeepWarning(String mac, boolean isStart, int time)
	{
		final String strMac = mac;
		final boolean isOn = isStart;
		final int value = time;
		long current = System.currentTimeMillis();
		if(last_cmd==0){
			last_cmd = current;
		}else{
			if(current-last_cmd < 2000){
				if(mHandler!=null){
					mHandler.sendEmptyMessage(1540);
				}
				return;
			}else{
				last_cmd = current;
			}
		}
		isClockCmd = false;
		isTemperatureCmd = false;

		if(strMac==null || strMac.length() < 12 || strMac.length() > 16)
		{
			return;
		}

		new Thread()
		{
			public void run()
			{
				try {
					if(mThread == null || !mThread.isRunning)
					{
						sleep(200);
					}
				} catch (Exception e) {}

				// The duration goes out as at least two hex digits: isStart true and 30 give
				// "<mac>#2#3#07011e#".
				String strValue = String.format("%02x",value);
				if(mSocket != null && mSocket.isConnected() && mThread != null)
				{
					String strCommand = strMac + "#2#3#07";
					if(isOn)
						strCommand+="01"+strValue+"#";
					else
						strCommand+="00"+strValue+"#";

					try {
						byte[] pCommand = strCommand.getBytes();

						SendBuf sendbuf = new SendBuf();
						sendbuf.pSendbuf = new byte[pCommand.length];
						System.arraycopy(pCommand, 0, sendbuf.pSendbuf, 0, pCommand.length);

						mThread.addSend(sendbuf);
					} catch (Exception e) {

						e.printStackTrace();


						if(mHandler != null)//为了在失败的时候提示出错信息
						{
							String strError = e.getLocalizedMessage();
							Message msg = mHandler.obtainMessage();
							msg.obj = strError;
							msg.what = 261;
							mHandler.sendMessage(msg);
						}

					}

				}//end if(mSocket != null && mSocket.isConnected() && mThread != null)

			};

		}.start();

	}

    /**
     * Writes one byte of value 1 straight to os every two minutes, outside the send queue. An
     * interrupt only cuts the sleep short; the loop ends when mSocket is null, closed or
     * disconnected, or when a write throws. Logout closes and clears mSocket before closeHeartBeat
     * joins this thread, so the loop condition fails after the interrupted sleep.
     */
    class HeartBeatThread extends Thread
    {
        public void run(){
            boolean running = true;
            while(mSocket!=null && !mSocket.isClosed() && mSocket.isConnected() && running)
            {
                try{
                    sleep(2*60*1000); //2 min.
                }catch (Exception ex){

                }
                try{
                    if(os!=null)
                    {
                        byte bb[] = new byte[1];
                        bb[0] = 1;
                        os.write(bb);
                        os.flush();
                    }
                }catch (Exception ex){
                    running = false;
                }

            }
        }
    }

    /**
     * Owns one connection: it connects, logs in, starts the sender and heartbeat, reads and
     * dispatches until the loop gives up, then closes the streams and sends 1539 to mHandler.
     */
    class ServerThread extends Thread
    {
        String strIp = null;
        /**
         * Replaced by the constructor's port, which is the port used for the first connect and
         * every reconnect.
         */
        int port = 18080;
        boolean isRunning = false;
        HeartBeatThread mHeartThread = null;
        SendThread mSendThread = null;
        /**
         * Separate from the outer strTempAccount. It is set only through setTempAccount before
         * start, and when non-blank it replaces the stored account in the login line.
         */
        String strTempAccount = null;
        /**
         * Ensures mSyncMsgCb is called for at most one message per connection thread.
         */
        boolean has_sync_msg = false;
        /**
         * Clears isLogout so that the SendThread this connection starts will run. The thread is a
         * daemon, so it never keeps the process alive on its own.
         */
        public ServerThread(String strip ,int nport){
            isLogout = false;
            strIp = strip;
            port = nport;
            setDaemon(true);
        }
        public void setTempAccount(String account)
        {
            strTempAccount = account;
        }
        /**
         * Stops the heartbeat and then the sender, joining each. The sender's loop ignores
         * interrupts and ends only once isLogout is true; Logout sets that flag before calling
         * this method.
         */
        public void closeHeartBeat()
        {
            if(mHeartThread!=null)
            {
                try{
                    mHeartThread.interrupt();
                    mHeartThread.join();
                }catch (Exception ex)
                {}
            }
            mHeartThread = null;

            if(mSendThread!=null)
            {
                mSendThread.interrupt();
                try{
                    mSendThread.join();
                }catch (Exception ex)
                {}
                mSendThread = null;
            }
        }
        /**
         * Queues a frame unless it equals, byte for byte, the newest frame still waiting. Two
         * quick "AABBCCDDEEFF#1#" frames become one, while A, B, A are all queued because only the
         * last entry is compared. Frames are dropped without notice before the sender exists.
         */
        public void addSend(SendBuf buf)
        {
            if(mSendThread!=null)
            {
                SendBuf lastbuf = mSendThread.getLastBuf();
                boolean isSame = false;
                if(lastbuf!=null&&lastbuf.pSendbuf!=null)
                {
                    if(buf.pSendbuf!=null&&buf.pSendbuf.length==lastbuf.pSendbuf.length){
                        isSame = true;
                        for (int i=0;i<buf.pSendbuf.length&&isSame;i++)
                        {
                            if(buf.pSendbuf[i]!=lastbuf.pSendbuf[i])
                            {
                                isSame = false;
                            }
                        }
                    }

                }
                if(!isSame)
                    mSendThread.addBuf(buf);
            }
        }

        public void run() {
            // without a full login account a temporary account is required
            String strCurrentAccount = ClientPreference.getInstance(null).getCurrentAccount();
            // A stored account must be non-blank and contain '@'; without one, a non-blank
            // temporary account is required. Otherwise the thread clears mThread and ends at once,
            // which lets a later setServer start again.
            if (strCurrentAccount == null || strCurrentAccount.trim().length() == 0 || strCurrentAccount.contains("@") == false) {
                if (strTempAccount == null || strTempAccount.trim().length() == 0) {
                    isRunning = false;
                    mThread = null;
                    return;
                }
            }

            // Retries every 3 seconds until connected, posting "sever disconnect" on EventBus
            // after each failed attempt. There is no limit on the number of attempts.
            while (!isRunning) {
                try {
                    String strIpAddr = Constants.url.DEVICE_SERVER;
                    if (ClientPreference.getInstance(null) != null) {
                        strIpAddr = ClientPreference.getInstance(null).getHostServer();
                    }
                    if (strIpAddr.length() == 0) {
                        strIpAddr = Constants.url.DEVICE_SERVER;
                    }
                    // If an earlier socket and both streams are still set, run returns here
                    // without logging in or starting its threads.
                    if (mSocket != null && is != null && os != null) {
                        return;
                    }
                    // The Socket constructor blocks until it is connected or throws, so a
                    // connected socket is the normal outcome of this line.
                    mSocket = new Socket(strIpAddr, port);

                    if (mSocket != null && mSocket.isConnected()) {
                        os = mSocket.getOutputStream();
                        is = mSocket.getInputStream();
                        isRunning = true;
                    }

                } catch (Exception e) {
                    isRunning = false;
                    EventBus.getDefault().post("sever disconnect");
                }
                if (mSocket == null || !mSocket.isConnected()) {
                    isRunning = false;
                }
                try {
                    Thread.sleep(3000);
                } catch (Exception e) {

                }
            }
            if (mHardware_loginCb != null) {
                mHardware_loginCb.onHardwareLogin();
            }
            String  command = "";
            // Falls back to the device token when no account is stored; a temporary account always
            // takes precedence.
            if (strCurrentAccount == null || strCurrentAccount.length() == 0) {
                strCurrentAccount = ClientPreference.getInstance(null).getDeviceToken();
            }
            if (strTempAccount != null && strTempAccount.trim().length() > 0) {
                strCurrentAccount = strTempAccount;
            }
            command = strCurrentAccount + "\t" + strCurrentAccount + "\t\t" ;
            for (int i = 0;i < devices.size();i ++) {
                if (i > 0) {
                    command += ";";
                }
                command += devices.get(i).getMac() + "#1#";
            }
            byte[] bytes = command.getBytes();
            try {
                os.write(bytes);
                os.flush();
            } catch (Exception e) {
                e.printStackTrace();
            }
            //发送线程
            if (mSendThread == null) {
                mSendThread = new SendThread();
                mSendThread.start();
            }

            // Subscribers match this exact text to learn that the first login line has been
            // written.
            EventBus.getDefault().post("sever has connect");
            isRunning = true;

            mHeartThread = new HeartBeatThread();
            mHeartThread.start();


            // A 20 KB read buffer; a reply longer than one read is completed by the closing-brace
            // loop below.
            byte[] receive = new byte[20 * 1024];
            // The first command or query result of a connection is applied to devices but not
            // stored in cmdResults.
            boolean isFirst = true;
            // flips on every delay warning so that only every other one triggers a sync
            boolean bDelaySync = false;
            // Counts consecutive reads that returned nothing, and any successful read resets it.
            // Each empty read while the count is at most 5 reconnects and adds one, so starting
            // from 0 there are six reconnects, and the seventh empty read (count 6) ends the loop.
            // A reconnect that throws ends the loop at once, and so does mSocket becoming null.
            int nFailedTimes = 0;
            while (mSocket != null && (mSocket.isConnected() ||
                    (mSocket != null && !mSocket.isConnected() && nFailedTimes < 5))) {
                int length;
                try {
                    // Blocks until data arrives. End of stream gives -1, and an IOException is
                    // treated the same way.
                    length = is.read(receive);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    length = -1;
                }
                if (length > 0) {
                    try {
                        String strReceive = new String(receive, 0, length,"UTF-8");
                        //判断json包是否完整
                        if (strReceive.endsWith("}") == false) {

                            // Keeps reading and appending until the text ends with '}' or a read
                            // returns nothing. A buffer that ends in anything else, such as a
                            // newline after the brace, also waits here for another read.
                            int nLength = is.read(receive);
                            if (nLength > 0) {
                                String strFragment = new String(receive,0,nLength,"UTF-8");
                                if (strFragment.length() > 0) {
                                    while (strReceive.endsWith("}") == false) {
                                        strReceive += strFragment;
                                        if (strReceive.endsWith("}")) {
                                            break;
                                        }
                                        nLength = is.read(receive);
                                        if (nLength <= 0) {
                                            break;
                                        }
                                        strFragment = new String(receive,0,nLength,"UTF-8");
                                    }
                                }
                            }


                        }
                        // Cleared when a switch command (id 1) is found, which skips the general
                        // updateDevices post and the host command 7 post. It is declared per
                        // buffer, so once cleared it stays off for the later messages of the same
                        // read.
                        boolean updateUi = true;
                        ArrayList<String> messages = parseJsons(strReceive);

                        if (messages != null && messages.size() >= 0) {
                            for (int i = 0;i < messages.size();i ++) {
                                String data = messages.get(i);
                                Gson gson = new Gson();
                                Log.d("ddd",data);
                                // Messages containing "operator" anywhere go to the AppCmdFailure
                                // check at the end. Every other message is tried in turn as
                                // ServerResult, SyncModule, QueryDevice, NotifyResult and
                                // RecentMsg, and each parse that fits changes state.
                                if (data.contains("operator") == false) {
                                    ServerResult result = null;
                                    try {
                                        // A parse error leaves result null. Gson ignores fields
                                        // the class lacks, so most JSON objects produce a non-null
                                        // result even when they are unrelated.
                                        result = gson.fromJson(data, ServerResult.class);
                                    } catch (Exception e) {
                                    }
                                    if (result != null) {
                                        if (result.getMac() != null) {
                                            // Only one of device_user, add_user and delete_user is
                                            // posted, checked in that order. Sticky posts stay
                                            // available to subscribers that register later;
                                            // ["a@x","b@y"] becomes "device_user:a@x;b@y;".
                                            if (result.getDevice_user() != null && result.getDevice_user().length >= 0) {
                                                String strAccount = "";
                                                for (int j = 0;j < result.getDevice_user().length;j ++) {
                                                    strAccount += result.getDevice_user()[j] + ";";
                                                }
                                                EventBus.getDefault().postSticky("device_user:" + strAccount);
                                            } else if (result.getAdd_user() != null && result.getAdd_user().length() > 0) {
                                                EventBus.getDefault().postSticky("add_user:" + result.getAdd_user());
                                            } else if (result.getDelete_user() != null && result.getDelete_user().length() > 0) {
                                                EventBus.getDefault().postSticky("delete_user:" + result.getDelete_user());
                                            }
                                        } else if (data.contains("\"update_user_info\":")) {
                                            if (mUpdateUserInfoCb != null) {
                                                mUpdateUserInfoCb.updateSuccess();
                                            }
                                            mUpdateUserInfoCb = null;
                                        } else if (data.contains("\"user_info\":")) {
                                            if (mUserInfoCb != null) {
                                                if (data.contains("\"user_info\":1")) {
                                                    mUserInfoCb.getUserInfoSuccess(result.getName(), result.getPhone());
                                                } else {
                                                    mUserInfoCb.getUserInfoFail();
                                                }
                                            }
                                            mUserInfoCb = null;
                                        } else if (data.contains("\"register\":1")) {
                                            if (mRegAccountCb != null) {
                                                mRegAccountCb.onSuccess();
                                            }
                                            continue;
                                        } else if (data.contains("\"register\":0") ) {
                                            if (mRegAccountCb != null) {
                                                mRegAccountCb.onFailure(0);
                                            }
                                            continue;
                                        } else if (data.contains("\"reg_result\":1") ) {
                                            if (mRegAccountCb != null) {
                                                mRegAccountCb.onSuccess();
                                            }
                                            continue;
                                        } else if (data.contains("\"reg_result\":0") ) {
                                            if (mRegAccountCb != null) {
                                                mRegAccountCb.onFailure(0);
                                            }
                                            continue;
                                        } else if (data.contains("\"reg_result\":-1") ) {
                                            if (mRegAccountCb != null) {
                                                mRegAccountCb.onFailure(-1);
                                            }
                                            continue;
                                        } else if (data.contains("\"changepwd\":1")) {
                                            if (mRegAccountCb != null) {
                                                mRegAccountCb.onSuccess();
                                            }
                                            continue;
                                        } else if (data.contains("\"changepwd\":0") ) {
                                            if (mRegAccountCb != null) {
                                                mRegAccountCb.onFailure(0);
                                            }
                                            continue;
                                        } else if (data.contains("\"change_result\":1") ) {
                                            if (mRegAccountCb != null) {
                                                mRegAccountCb.onSuccess();
                                            }
                                            continue;
                                        } else if (data.contains("\"change_result\":0") ) {
                                            if (mRegAccountCb != null) {
                                                mRegAccountCb.onFailure(0);
                                            }
                                            continue;
                                        } else if (data.contains("\"change_result\":-1") ) {
                                            if (mRegAccountCb != null) {
                                                mRegAccountCb.onFailure(-1);
                                            }
                                            continue;
                                        }

                                        // The callback runs on a new thread, which clears the
                                        // field after calling it.
                                        if (mSyncMsgCb != null && result  != null) {
                                            if (result.getMac() != null && has_sync_msg == false) {
                                                has_sync_msg = true;
                                                final String tempMac = result.getMac();
                                                new Thread(){
                                                    @Override
                                                    public void run() {
                                                        mSyncMsgCb.onSyncMsg(tempMac);
                                                        mSyncMsgCb = null;
                                                    }
                                                }.start();
                                            }
                                        }
                                        // getInstance returns this same object, so this reads the
                                        // same devices list. When the server reports a different
                                        // type, the stored type is updated and mDeviceCb fires.
                                        DeviceInfo deviceInfo = HomeServerSocket.getInstance().getDeviceInfo(result.getMac());
                                        if (deviceInfo != null && deviceInfo.getType() != result.getType()) {
                                            for (int j = 0;j < devices.size();j ++) {
                                                if (devices.get(j).getMac().equals(result.getMac())) {
                                                    devices.get(j).setType(result.getType());
                                                    if (mDeviceCb != null) {
                                                        mDeviceCb.onUpdate();
                                                    }
                                                    break;
                                                }
                                            }
                                        }
                                    }

                                    // Each message is also tried as a SyncModule, which is used
                                    // only when syncmodule is at least 0 and queries is present.
                                    SyncModule module = null;
                                    try {
                                        module = gson.fromJson(data, SyncModule.class);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (module != null && module.getSyncmodule() >= 0 && module.getQueries() != null) {
                                        try {
                                            QueryResult[] querys = module.getQueries();
                                            // Exact mac comparison. When no device matches,
                                            // nothing is applied, but mModuleCb is still called
                                            // below.
                                            int nFindIndex = -1;
                                            for(int j = 0; j < devices.size(); j ++){
                                                if(devices.get(j).getMac().equals(module.getMac())){
                                                    nFindIndex = j;
                                                    break;
                                                }
                                            }

                                            // For each query entry, only the first non-null field
                                            // in the order listed is applied, even if the entry
                                            // carries several.
                                            for(int j = 0; j < module.getQueries().length;j ++){
                                                int clock_Mode = -1;
                                                boolean clock_IsOn = false;
                                                if(nFindIndex >= 0 && querys[j].getTemperature() != null){
                                                    if(mMonitor != null){
                                                        mMonitor.updateTempMonitorStatus(module.getMac(),TEMPERATURE_MONITOR_OPEN);
                                                    }
                                                    devices.get(nFindIndex).setTemperatureWarningParam(querys[j].getTemperature().getIs_on() == 1, querys[j].getTemperature().getHigh(), querys[j].getTemperature().getLow());
                                                    if(mDeviceCb != null){
                                                        mDeviceCb.onUpdate();
                                                    }
                                                }else if(nFindIndex >= 0 && querys[j].getTemperature_config() != null){
                                                    // Mode 0 is passed as true for the first argument of
                                                    // setTemperatureCfgParam.
                                                    clock_Mode = querys[j].getTemperature_config().getMode();
                                                    clock_IsOn = querys[j].getTemperature_config().getIs_on() == 1;
                                                    devices.get(nFindIndex).setTemperatureCfgParam((clock_Mode == 0),clock_IsOn, querys[j].getTemperature_config().getHigh(), querys[j].getTemperature_config().getLow());
                                                    if(mDeviceCb != null){
                                                        mDeviceCb.onUpdate();
                                                    }
                                                }else if(nFindIndex >= 0 && querys[j].getClock() != null){
                                                    if(mMonitor != null){
                                                        mMonitor.updateTempMonitorStatus(module.getMac(),TEMPERATURE_MONITOR_CLOCK);
                                                    }
                                                    devices.get(nFindIndex).setClockParam(querys[j].getClock().getIs_on() == 1, querys[j].getClock().getType(), querys[j].getClock().getStart_hour(), querys[j].getClock().getStart_minute(), querys[j].getClock().getEnd_hour(), querys[j].getClock().getEnd_minute());
                                                    if(mDeviceCb != null){
                                                        mDeviceCb.onUpdate();
                                                    }
                                                }else if(nFindIndex >= 0 && querys[j].getPublish() != null){
                                                    devices.get(nFindIndex).setMonitoring((querys[j].getPublish().getIs_on() == 1));
                                                    if(mDeviceCb != null){
                                                        mDeviceCb.onUpdate();
                                                    }
                                                }else if(nFindIndex >= 0 && querys[j].getLight() != null){
                                                    devices.get(nFindIndex).setLightWarning((querys[j].getLight().getIs_on() == 1));
                                                    if(mDeviceCb != null){
                                                        mDeviceCb.onUpdate();
                                                    }
                                                }else if(nFindIndex >= 0 && querys[j].getBeep() != null){
                                                    devices.get(nFindIndex).setBeepWarning((querys[j].getBeep().getIs_on() == 1), querys[j].getBeep().getDuration());
                                                    if(mDeviceCb != null){
                                                        mDeviceCb.onUpdate();
                                                    }
                                                }else if(nFindIndex >= 0 && querys[j].getPublish_timer() != null){
                                                    devices.get(nFindIndex).setMonitorparam(querys[j].getPublish_timer().getIs_on() == 1, querys[j].getPublish_timer().getType(), querys[j].getPublish_timer().getStart_hour(), querys[j].getPublish_timer().getStart_minute(), querys[j].getPublish_timer().getEnd_hour(), querys[j].getPublish_timer().getEnd_minute());
                                                    if(mDeviceCb != null){
                                                        mDeviceCb.onUpdate();
                                                    }
                                                }else if(nFindIndex >= 0 && querys[j].getDelay() != null){
                                                    devices.get(nFindIndex).setDelay(querys[j].getDelay().is_use, querys[j].getDelay().status, querys[j].getDelay().on_delay, querys[j].getDelay().off_delay);
                                                    if(mDeviceCb != null){
                                                        mDeviceCb.onUpdate();
                                                    }

                                                }else if(nFindIndex >= 0 && querys[j].getManual_notify() != null){
                                                    devices.get(nFindIndex).setMonitoring((querys[j].getManual_notify().getIs_on() == 1));
                                                    if(mDeviceCb != null){
                                                        mDeviceCb.onUpdate();
                                                    }
                                                }else if(nFindIndex >= 0 && querys[j].getSmsAlarm() != null){
                                                    devices.get(nFindIndex).setSmsAlarm(querys[j].getSmsAlarm());
                                                    if(mDeviceCb != null){
                                                        mDeviceCb.onUpdate();
                                                    }
                                                }else if(nFindIndex >= 0 && querys[j].getHostParam() != null){
                                                    // Host parameters go into the device's temperature
                                                    // config object and are also packed into the
                                                    // smsAlarm text below.
                                                    devices.get(nFindIndex).getTemperatureCfg().W240setDisplayTime(querys[j].getHostParam().display_time == 1);
                                                    devices.get(nFindIndex).getTemperatureCfg().W240setAlarmSoundDuration(querys[j].getHostParam().alarm_sound_duration);
                                                    devices.get(nFindIndex).getTemperatureCfg().W240setDoorRingDuration(querys[j].getHostParam().door_ring_duration);

                                                    // Four flags, then five e-mail slots, each followed
                                                    // by ';': flags 1,0,1,1 with emails "a@x;b@y" give
                                                    // "1;0;1;1;a@x;b@y;;;;". Emails beyond the fifth are
                                                    // dropped. A null list gives five empty slots, and
                                                    // an empty string gives the same, because splitting
                                                    // it yields one empty element.
                                                    StringBuilder sb = new StringBuilder();
                                                    if(querys[j].getHostParam().sound_on == 1){
                                                        sb.append("1;");
                                                    }else {
                                                        sb.append("0;");
                                                    }
                                                    if(querys[j].getHostParam().send_mail_on == 1){
                                                        sb.append("1;");
                                                    }else {
                                                        sb.append("0;");
                                                    }
                                                    if(querys[j].getHostParam().power_change_send_msg == 1){
                                                        sb.append("1;");
                                                    }else {
                                                        sb.append("0;");
                                                    }
                                                    if(querys[j].getHostParam().display_time == 1){
                                                        sb.append("1;");
                                                    }else {
                                                        sb.append("0;");
                                                    }
                                                    if(querys[j].getHostParam().emails != null){
                                                        String emailArr[] = querys[j].getHostParam().emails.split(";");
                                                        if(emailArr != null && emailArr.length > 0){
                                                            for(int k = 0;k < 5;k ++){
                                                                if(k >=emailArr.length){
                                                                    sb.append(";");
                                                                }else{
                                                                    sb.append(emailArr[k]);
                                                                    sb.append(";");
                                                                }
                                                            }
                                                        }else{
                                                            sb.append(";;;;;");
                                                        }
                                                    }else{
                                                        sb.append(";;;;;");
                                                    }
                                                    devices.get(nFindIndex).setSmsAlarm(sb.toString());
                                                    if(mDeviceCb != null){
                                                        mDeviceCb.onUpdate();
                                                    }

                                                }else if(nFindIndex >= 0 && querys[j].getEmails() != null){
                                                    devices.get(nFindIndex).setEmail(querys[j].getEmails());
                                                }

                                            }

                                            // host_sensors is taken from the first query entry
                                            // only and is reported before SyncModule.
                                            if (mModuleCb != null) {
                                                if (module.getQueries() != null && module.getQueries().length > 0 && module.getQueries()[0].getHost_sensors() != null) {
                                                    mModuleCb.SyncW240Sensors(module.getMac(), module.getQueries()[0].getHost_sensors());
                                                }
                                                mModuleCb.SyncModule(module.getMac(), module.getSyncmodule());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        // Clearing result keeps the command-result branch below
                                        // from handling this message again.
                                        result = null;
                                    }

                                    // The query_device reply goes to mUiCb as the nickname and
                                    // then the online value. The same text is also read as a
                                    // DeviceOfflineNotify.
                                    if (data.contains("query_device")) {
                                        try {
                                            QueryDevice queryDevice = gson.fromJson(data, QueryDevice.class);
                                            if (queryDevice != null && mUiCb != null) {
                                                mUiCb.onGetNickname(queryDevice.getQuery_device(),queryDevice.getDevice_name());
                                                mUiCb.onQuery(queryDevice.getQuery_device(),queryDevice.getOnline());
                                            }
                                        } catch (Exception e) {
                                        }

                                        try {
                                            DeviceOfflineNotify msg = gson.fromJson(data, DeviceOfflineNotify.class);
                                            if(msg != null){
                                                // The time-zone resync and the listeners'
                                                // updateDeviceOnline calls sit inside the device
                                                // loop, so they run once for each stored device.
                                                // Only the matching devices get setOnLine.
                                                for(int j = 0;j < devices.size();j ++){
                                                    if(devices.get(j).getMac().equals(msg.getMac())){
                                                        devices.get(j).setOnLine(msg.getOnline() == 1);
                                                    }
                                                    // A stored zone is sent again through syncTimeZone
                                                    // with no callback, from a thread that itself starts
                                                    // another thread.
                                                    String strTimeZone = ClientPreference.getInstance(null).getTimezone(msg.getMac());
                                                    if(strTimeZone != null && strTimeZone.length() > 0){
                                                        final String dev_mac = msg.getMac();
                                                        final String strTz = strTimeZone;
                                                        new Thread(){
                                                            public void run() {
                                                                HomeServerSocket.getInstance().syncTimeZone(dev_mac,strTz,null);
                                                            }
                                                        }.start();
                                                    }
                                                    for(int k = 0;k < mCallbacks.size();k ++){
                                                        mCallbacks.get(k).updateDeviceOnline(msg.getMac(),msg.getOnline() == 1);
                                                    }
                                                }
                                                if(mDeviceCb != null){
                                                    mDeviceCb.onUpdate();
                                                }
                                            }
                                        } catch (Exception e) {
                                        }
                                        result = null;

                                    } else if (data.contains("\"alarms\":") && data.contains("\"clocks\":")) {
                                        // Handled only when a listener is waiting; that listener
                                        // is called once and then cleared.
                                        ClockAndAlarmQuery queryResult = gson.fromJson(data, ClockAndAlarmQuery.class);
                                        if (queryResult != null && mQueryClocksCallback != null) {
                                            mQueryClocksCallback.QuerySuccess(queryResult.getMac(),queryResult.getClocks(), queryResult.getAlarms());
                                            mQueryClocksCallback = null;
                                        }

                                    } else if (data.contains("\"change_name\":1")) {
                                        // Only the success text is matched; the listener receives
                                        // the reply's mac and is then cleared.
                                        ChangeNickName changeNickName = gson.fromJson(data, ChangeNickName.class);
                                        if (changeNickName != null && mChangeNamecb != null) {
                                            mChangeNamecb.onChangeSuccess(changeNickName.getMac());
                                            mChangeNamecb = null;
                                        }
                                    }

                                    // Any message that still has a result with command, query or
                                    // hostCmd ends in this branch with continue, so it is never
                                    // read as a notification.
                                    if (result != null && (result.getCommand() != null || result.getQuery() != null || result.getHostCmd() != null)) {
                                        if (result.getMac() != null) {
                                            // The first result of any kind for a registered mac
                                            // completes the registration; the entry is removed
                                            // even when mRegCb is null.
                                            if (mRegs.size() > 0 && mRegs.containsKey(result.getMac())) {
                                                AddDeviceParameters params = mRegs.remove(result.getMac());
                                                if (mRegCb != null) {
                                                    if (params != null) {
                                                        mRegCb.regDevice(result.getMac(), params.type);
                                                    }
                                                }
                                            }

                                            for (int j = 0; j < devices.size(); j++) {
                                                // The stored mac is upper-cased but the reply's mac
                                                // is not, so a reply must carry an upper-case mac to
                                                // match.
                                                if (devices.get(j).getMac() != null && devices.get(j).getMac().toUpperCase().
                                                        equals(result.getMac())) {
                                                    QueryResult[] querys = result.getQuery();
                                                    if (querys != null && querys.length > 0) {
                                                        if (querys[0].getHost() != null) {
                                                            devices.get(j).setTemperature("" + querys[0].getHost().temperature);
                                                            devices.get(j).setOn(querys[0].getHost().is_on == 1 ? true : false);
                                                            // online is applied only when the raw text has an
                                                            // "online": key, so a reply without that key does
                                                            // not mark the device offline through the default 0.
                                                            if(data.contains("\"online\":")){
                                                                Log.d("devlog","json=" + data);
                                                                devices.get(j).setOnLine(querys[0].getHost().online == 1? true : false);
                                                            }
                                                        }
                                                        if(querys[0].getDelay() != null){
                                                            devices.get(j).setDelay(querys[0].getDelay().is_use, querys[0].getDelay().status, querys[0].getDelay().on_delay, querys[0].getDelay().off_delay);
                                                        }
                                                    }
                                                    if (result.getCommand() != null) {
                                                        if (result.getCommand().length > 0) {
                                                            CommandResult[] commands = result.getCommand();
                                                            for (int k = 0; k < commands.length; k++) {
                                                                // Command 1 is the switch result: with result 1,
                                                                // param 1 means on and 0 means off. When mHandler is
                                                                // set, the result is posted to the listeners and the
                                                                // message history since the stored last time is
                                                                // requested. Any command 1, even a failed one,
                                                                // clears updateUi.
                                                                if (commands[k].getId() == 1) {
                                                                    if (commands[k].getResult() == 1) {
                                                                        if (commands[k].getParam() == 1) {
                                                                            HomeServerSocket.getInstance().getDevices().get(j).setOn(true);
                                                                        } else {
                                                                            HomeServerSocket.getInstance().getDevices().get(j).setOn(false);
                                                                        }
                                                                        if (mDeviceCb != null) {
                                                                            mDeviceCb.onUpdate();
                                                                        }
                                                                        if (mHandler != null) {
                                                                            final ServerResult finalResult = result;
                                                                            mHandler.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (devices != null && devices.size() > 0) {
                                                                                        for (int k = 0; k < mCallbacks.size(); k++) {
                                                                                            mCallbacks.get(k).updateDevices(finalResult);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            });
                                                                            String tempMac = result.getMac();
                                                                            if(ClientPreference.getInstance(null) != null){
                                                                                long lastTime = ClientPreference.getInstance(null).getLastMsgTime(tempMac);
                                                                                HomeServerSocket.getInstance().getAllMsg(tempMac, lastTime);
                                                                            }
                                                                        }
                                                                    }
                                                                    updateUi = false;
                                                                } else if (commands[k].getId() == 2) {
                                                                    if(mMonitor != null){
                                                                        mMonitor.updateTempMonitorStatus(result.getMac(),TEMPERATURE_MONITOR_OPEN);
                                                                    }
                                                                    devices.get(j).setTemperatureWarningParam(commands[k].getParam() == 1, commands[k].getParam1(), commands[k].getParam2());
                                                                } else if (commands[k].getId() == 3) {
                                                                    devices.get(j).setClockParam(commands[k].getParam() == 1, commands[k].getParam1(),commands[k].getParam2(),commands[k].getParam3(),commands[k].getParam4(),commands[k].getParam5());
                                                                } else if (commands[k].getId() == 5) {
                                                                    int nStartHour = 0;
                                                                    int nEndHour = 0;
                                                                    int nRetry = 0;
                                                                    boolean bOpen = commands[k].getParam() == 1? true: false;
                                                                    try {
                                                                        nStartHour = commands[k].getParam1();
                                                                        nEndHour = commands[k].getParam2();
                                                                        nRetry = commands[k].getParam3();
                                                                    } catch (Exception e) {
                                                                        nStartHour = 0;
                                                                        nEndHour = 0;
                                                                    }
                                                                    devices.get(j).setTemperatureCfgParam(nStartHour == 0 ? true:false, bOpen,nEndHour,nRetry);
                                                                }else if(commands[k].getId() == 3){
                                                                    if(mMonitor != null){
                                                                        mMonitor.updateTempMonitorStatus(result.getMac(),TEMPERATURE_MONITOR_CLOCK);
                                                                    }
                                                                    devices.get(j).setClockParam(commands[k].getParam() == 1, commands[k].getParam1(),commands[k].getParam2(),commands[k].getParam3(),commands[k].getParam4(),commands[k].getParam5());

                                                                } else if(commands[k].getId() == 11){
                                                                    // Command 11 sets monitoring from param and reports
                                                                    // TEMPERATURE_MONITOR_CLOCK.
                                                                    if(mMonitor != null){
                                                                        mMonitor.updateTempMonitorStatus(result.getMac(),TEMPERATURE_MONITOR_CLOCK);
                                                                    }
                                                                    devices.get(j).setMonitoring(commands[k].getParam() == 1);

                                                                } else if(commands[k].getId() == 13){
                                                                    // Command 13 passes param1 to param5, in that order,
                                                                    // to setMonitorparam, with the on flag taken from
                                                                    // param.
                                                                    int nStartHour = 0;
                                                                    int nEndHour = 0;
                                                                    int nStartMinute = 0;
                                                                    int nEndMinute = 0;
                                                                    int nRetry = 0;
                                                                    try {
                                                                        nStartHour = commands[k].getParam1();
                                                                        nEndHour = commands[k].getParam2();
                                                                        nStartMinute = commands[k].getParam3();
                                                                        nEndMinute = commands[k].getParam4();
                                                                        nRetry = commands[k].getParam5();
                                                                    } catch (Exception e) {
                                                                        nStartHour = 0;
                                                                        nEndHour = 0;
                                                                        nStartMinute = 0;
                                                                        nEndMinute = 0;
                                                                    }
                                                                    devices.get(j).setMonitorparam(commands[k].getParam() == 1, nStartHour, nEndHour, nStartMinute, nEndMinute, nRetry);
                                                                } else if(commands[k].getId() == 32){
                                                                    // Commands 32, 254 and 255 update the alarm mode
                                                                    // only for devices of type 3, then post the result
                                                                    // to the listeners.
                                                                    if(devices.get(j).getType() == 3){
                                                                        devices.get(j).getTemperatureCfg().W240setAlarmMode(commands[k].getParam());
                                                                        if (mHandler != null) {
                                                                            final ServerResult finalResult = result;
                                                                            mHandler.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (devices != null && devices.size() > 0) {
                                                                                        for (int k = 0; k < mCallbacks.size(); k++) {
                                                                                            mCallbacks.get(k).updateDevices(finalResult);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                }else if(commands[k].getId() == 255 || commands[k].getId() == 254){
                                                                    if(devices.get(j).getType() == 3){
                                                                        devices.get(j).getTemperatureCfg().W240setAlarmMode(commands[k].getParam());
                                                                        if (mHandler != null) {
                                                                            final ServerResult finalResult = result;
                                                                            mHandler.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (devices != null && devices.size() > 0) {
                                                                                        for (int k = 0; k < mCallbacks.size(); k++) {
                                                                                            mCallbacks.get(k).updateDevices(finalResult);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                }else if(commands[k].getId() == 253){
                                                                    // Command 253 is a sensor modify success, and
                                                                    // commands 250 and 249 report e-mail edits. Neither
                                                                    // clears its callback.
                                                                    if(mModifySensorcb != null){
                                                                        mModifySensorcb.modifySuccess(result.getMac());
                                                                    }
                                                                }else if(commands[k].getId() == 250 || commands[k].getId() == 249){
                                                                    if(mEditEmailCb != null){
                                                                        mEditEmailCb.onEditEmailSuccess(result.getMac());
                                                                    }
                                                                }

                                                            }
                                                        }
                                                    } else if (result.getHostCmd() != null) {
                                                        // Host commands: 12 is a modify result, 7 posts the
                                                        // result unless updateUi is off, 4, 6 and 9 are
                                                        // delete results, 8 drops the pairing snapshot, 3 is
                                                        // a pairing failure and 10 is the delay status.
                                                        HostCmd[] cmdResults = result.getHostCmd();
                                                        for (int k = 0; k < cmdResults.length; k++) {

                                                            if(cmdResults[k].id == 12){
                                                                if(mModifySensorcb != null){
                                                                    if(cmdResults[k].result == 1){
                                                                        mModifySensorcb.modifySuccess(result.getMac());
                                                                    }else{
                                                                        mModifySensorcb.modifyFail(result.getMac());
                                                                    }
                                                                }
                                                            }else if(cmdResults[k].id == 7){
                                                                if (mHandler != null  && updateUi) {
                                                                    final ServerResult finalResult = result;
                                                                    mHandler.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if(devices != null && devices.size() > 0){
                                                                                for (int k = 0; k < mCallbacks.size(); k++) {
                                                                                    mCallbacks.get(k).updateDevices(finalResult);
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }else if(cmdResults[k].id == 4){
                                                                if(mPairSensors != null){
                                                                    int nType = 0;
                                                                    // Parameter 1 to 5 is reported as SENSOR_NORMAL_TYPE
                                                                    // and anything else as SENSOR_EMERGENCY_TYPE;
                                                                    // parameter 7, for example, gives
                                                                    // SENSOR_EMERGENCY_TYPE.
                                                                    if(cmdResults[k].getParam() >= 1 && cmdResults[k].getParam() <= 5){
                                                                        nType = SENSOR_NORMAL_TYPE;
                                                                    }else{
                                                                        nType = SENSOR_EMERGENCY_TYPE;
                                                                    }
                                                                    if(cmdResults[k].result == 1){
                                                                        mPairSensors.DeleteSensorsSuccess(nType, cmdResults[k].param);
                                                                    }else{
                                                                        mPairSensors.DeleteSensorFailure(nType,cmdResults[k].param);
                                                                    }
                                                                    mPairSensorParam = null;
                                                                }else if(mSensorChangedCb != null){
                                                                    mSensorChangedCb.onSensorChanged(result.getMac());
                                                                }else{
                                                                    // With no pairing or sensor listener, the app logs
                                                                    // in again through HomeUtils.autoLogin.
                                                                    HomeUtils.autoLogin(mActivity,true,mHandler);
                                                                }
                                                            }else if(cmdResults[k].id == 6){
                                                                if(mPairSensors != null){
                                                                    if(cmdResults[k].result == 1){
                                                                        mPairSensors.DeleteSensorsSuccess(SENSOR_REMOTE_CTRL_TYPE, cmdResults[k].param);
                                                                    }else{
                                                                        mPairSensors.DeleteSensorFailure(SENSOR_REMOTE_CTRL_TYPE,cmdResults[k].param);
                                                                    }
                                                                }else if(mSensorChangedCb != null){
                                                                    mSensorChangedCb.onSensorChanged(result.getMac());
                                                                }else{
                                                                    HomeUtils.autoLogin(mActivity,true,mHandler);
                                                                }
                                                            }else if(cmdResults[k].id == 8){
                                                                if(mPairSensors != null){
                                                                    mPairSensorParam = null;
                                                                }
                                                            }else if(cmdResults[k].id == 9){
                                                                if(mPairSensors != null){
                                                                    if(cmdResults[k].result == 1){
                                                                        mPairSensors.DeleteSensorsSuccess(SENSOR_UNION_TYPE, cmdResults[k].param);
                                                                    }else{
                                                                        mPairSensors.DeleteSensorFailure(SENSOR_UNION_TYPE,cmdResults[k].param);
                                                                    }
                                                                    mPairSensorParam = null;
                                                                }else if(mSensorChangedCb != null){
                                                                    mSensorChangedCb.onSensorChanged(result.getMac());
                                                                }else{
                                                                    HomeUtils.autoLogin(mActivity,true,mHandler);
                                                                }
                                                            }else if(cmdResults[k].id == 3){
                                                                if(mPairSensors != null){
                                                                    // Only failures are decided here; a successful
                                                                    // pairing waits for the sensor notification.
                                                                    if(cmdResults[k].result != 1){
                                                                        if(mPairSensorParam != null){
                                                                            mPairSensors.PairSensorFailure(mPairSensorParam.type, mPairSensorParam.id, mPairSensorParam.name);
                                                                        }
                                                                        mPairSensorParam = null;
                                                                    }
                                                                }
                                                            }else if(cmdResults[k].id == 10){
                                                                // On success the delay state is stored, and mHandler
                                                                // gets message 23 with a DelayMessageObject carrying
                                                                // param2 as seconds and the mac.
                                                                if(cmdResults[k].result == 1){
                                                                    int nIsUse = cmdResults[k].getParam();
                                                                    int nStatus = cmdResults[k].getParam1();
                                                                    int nDelay = cmdResults[k].getParam2();
                                                                    devices.get(j).setDelayStatus(nIsUse,nStatus,nDelay);
                                                                    if (mHandler != null) {
                                                                        Message msg = new Message();
                                                                        msg.what = 23;
                                                                        DelayMessageObject obj = new DelayMessageObject();
                                                                        obj.seconds = nDelay;
                                                                        obj.strSn = result.getMac();
                                                                        msg.obj = obj;
                                                                        mHandler.sendMessage(msg);
                                                                    }
                                                                }
                                                            }
                                                        }
                                                    }
                                                    // The query list is applied again through a fixed
                                                    // order of checks, one field per entry. Apart from
                                                    // ITemperatureMonitor, no callbacks are made here.
                                                    QueryResult[] resultsQuery = result.getQuery();
                                                    if (resultsQuery != null) {
                                                        for (int k = 0; k < resultsQuery.length; k++) {
                                                            if (resultsQuery[k].getTemperature() != null) {
                                                                if(mMonitor != null){
                                                                    mMonitor.updateTempMonitorStatus(result.getMac(),TEMPERATURE_MONITOR_OPEN);
                                                                }
                                                                devices.get(j).setTemperatureWarningParam(resultsQuery[k].getTemperature().getIs_on() == 1, resultsQuery[k].getTemperature().getHigh(), resultsQuery[k].getTemperature().getLow());
                                                            } else if (resultsQuery[k].getTemperature_config() != null) {
                                                                devices.get(j).setTemperatureCfgParam((resultsQuery[k].getTemperature_config().getMode() == 0), resultsQuery[k].getTemperature_config().getIs_on() == 1, resultsQuery[k].getTemperature_config().getHigh(), resultsQuery[k].getTemperature_config().getLow());
                                                            } else if (resultsQuery[k].getClock() != null) {
                                                                if(mMonitor != null){
                                                                    mMonitor.updateTempMonitorStatus(result.getMac(),TEMPERATURE_MONITOR_CLOCK);
                                                                }
                                                                devices.get(j).setClockParam(resultsQuery[k].getClock().getIs_on() == 1, resultsQuery[k].getClock().getType(),resultsQuery[k].getClock().getStart_hour(),resultsQuery[k].getClock().getStart_minute(),resultsQuery[k].getClock().getEnd_hour(),resultsQuery[k].getClock().getEnd_minute());
                                                            } else if (resultsQuery[k].getPublish() != null) {
                                                                devices.get(j).setMonitoring(resultsQuery[k].getPublish().getIs_on() == 1);
                                                            } else if (resultsQuery[k].getLight() != null) {
                                                                devices.get(j).setLightWarning((resultsQuery[k].getLight().getIs_on() == 1));
                                                            } else if (resultsQuery[k].getBeep() != null) {
                                                                devices.get(j).setBeepWarning((resultsQuery[k].getBeep().getIs_on() == 1), resultsQuery[k].getBeep().getDuration());
                                                            } else if(resultsQuery[k].getPublish_timer() != null){
                                                                devices.get(j).setMonitorparam(resultsQuery[k].getPublish_timer().getIs_on() == 1, resultsQuery[k].getPublish_timer().getType(), resultsQuery[k].getPublish_timer().getStart_hour(), resultsQuery[k].getPublish_timer().getStart_minute(), resultsQuery[k].getPublish_timer().getEnd_hour(), resultsQuery[k].getPublish_timer().getEnd_minute());
                                                            }
                                                        }
                                                    }
                                                }
                                            }
                                            if (mDeviceCb != null) {
                                                mDeviceCb.onUpdate();
                                            }
                                        }
                                        if (isFirst) {
                                            isFirst = false;
                                        } else {
                                            cmdResults.add(result);
                                        }
                                        // Posted for every result unless a switch command cleared
                                        // updateUi earlier in this buffer.
                                        if (mHandler != null && updateUi) {
                                            final ServerResult finalResult = result;
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (devices != null && devices.size() > 0) {
                                                        for (int k = 0; k < mCallbacks.size(); k++) {
                                                            mCallbacks.get(k).updateDevices(finalResult);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                        continue;
                                    }

                                    // Messages that are not command results are read as
                                    // NotifyResult. A parse error leaves it null, and then only
                                    // the RecentMsg and online checks below apply.
                                    NotifyResult notifyResult = null;
                                    try {
                                        notifyResult = gson.fromJson(data, NotifyResult.class);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // clear_user: the device's type is updated, the device is
                                    // removed, and each clear listener gets its mac and old name.
                                    // Processing of the message ends here.
                                    if (notifyResult != null && notifyResult.getClear_user() == 1) {
                                        for (int j = 0; j < devices.size(); j++) {
                                            if (devices.get(j).getMac().equals(notifyResult.getMac())) {
                                                devices.get(j).setType(notifyResult.getType());
                                                String strName = devices.get(j).getName();
                                                devices.remove(j);
                                                for (int k = 0; k < mClearCb.size(); k++) {
                                                    mClearCb.get(k).clearDevice(notifyResult.getMac(), strName);
                                                }
                                                break;
                                            }
                                        }
                                        continue;
                                    }
                                    if (notifyResult != null && notifyResult.getNotify() != null) {
                                        notifyResult.setJsons(data);
                                        // Author answers call onDone once, then AuthorResult for
                                        // each entry with the type and name saved by ApplyToUse,
                                        // whose entry is then removed. Both listeners are cleared
                                        // even when the list is empty, and the message is not
                                        // stored in notifies.
                                        if (notifyResult.getNotify().getAuthor() != null && mAuthorCb != null) {
                                            Author[] authors = notifyResult.getNotify().getAuthor();
                                            if (authors != null && authors.length > 0) {
                                                if (mUiCb != null) {
                                                    mUiCb.onDone();
                                                }
                                                AddDeviceParameters params = mAuthormaps.get(notifyResult.getMac());
                                                for (int k = 0; k < authors.length; k++) {
                                                    mAuthorCb.AuthorResult(notifyResult.getMac(), params.type, params.strName, authors[k].getResult() == 1);
                                                }
                                                mAuthormaps.remove(notifyResult.getMac());
                                            }
                                            mUiCb = null;
                                            mAuthorCb = null;
                                            continue;
                                        }
                                        // The first heartbeat entry marks the device online and
                                        // updates its power, power status and alarm mode.
                                        // Listeners get the notify on the handler thread, followed
                                        // 100 ms later by empty message 17.
                                        if (notifyResult.getNotify().getW240_heartbeat() != null && notifyResult.getNotify().getW240_heartbeat().length > 0) {
                                            W240HeartBeat[] w240Beats = notifyResult.getNotify().getW240_heartbeat();
                                            for (int j = 0; j < devices.size(); j++) {
                                                if (devices.get(j).getMac().equals(notifyResult.getMac())) {
                                                    devices.get(j).setOnLine(true);
                                                    devices.get(j).getTemperatureCfg().W240setPower(w240Beats[0].power);
                                                    devices.get(j).getTemperatureCfg().W240setPowerStatus(w240Beats[0].power_status == 1);
                                                    devices.get(j).getTemperatureCfg().W240setAlarmMode(w240Beats[0].alarm_mode);
                                                }
                                            }
                                            if (mDeviceCb != null) {
                                                mDeviceCb.onUpdate();
                                            }
                                            if (mHandler != null) {
                                                final NotifyResult noti = notifyResult;
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        for (int k = 0; k < mCallbacks.size(); k++) {
                                                            mCallbacks.get(k).notifyDevices(noti.getMac(), noti.getNotify());
                                                        }
                                                        mHandler.sendEmptyMessageDelayed(17, 100);
                                                    }
                                                });
                                            }
                                        }
                                        // Every notify that reaches this point requests the
                                        // message history since the last stored time for its mac.
                                        String strNotifyMac = notifyResult.getMac();
                                        if (ClientPreference.getInstance(null) != null) {
                                            long lastTime = ClientPreference.getInstance(null).getLastMsgTime(strNotifyMac);
                                            HomeServerSocket.getInstance().getAllMsg(strNotifyMac, lastTime);
                                        }
                                        // A sensor notify completes a pairing: a sensor_id of 0 or
                                        // more is a success and a negative one a failure. Both
                                        // pairing fields are cleared either way.
                                        if (notifyResult.getNotify().getSensor() != null && notifyResult.getNotify().getSensor().length > 0) {
                                            if (mPairSensors != null) {
                                                Sensor[] sensors = notifyResult.getNotify().getSensor();
                                                if (sensors.length > 0) {
                                                    if (sensors[0].getSensor_id() >= 0) {
                                                        if (mPairSensorParam != null) {
                                                            mPairSensors.PairSensorSuccess(mPairSensorParam.type, mPairSensorParam.id, mPairSensorParam.name);
                                                        }
                                                    } else if (mPairSensorParam != null) {
                                                        mPairSensors.PairSensorFailure(mPairSensorParam.type, mPairSensorParam.id, mPairSensorParam.name);
                                                    }
                                                    mPairSensorParam = null;
                                                    mPairSensors = null;
                                                }
                                            } else if (mSensorChangedCb != null) {
                                                mSensorChangedCb.onSensorChanged(result.getMac());
                                            } else {
                                                HomeUtils.autoLogin(mActivity, true, mHandler);
                                            }
                                        } else if (notifyResult.getNotify().getHeartbeat() != null && notifyResult.getNotify().getHeartbeat().length > 0) {
                                            // Only the first heartbeat entry is used: its
                                            // temperature and on state are stored, and the device
                                            // is marked online.
                                            HeartBeat[] heartbeats = notifyResult.getNotify().getHeartbeat();
                                            if (heartbeats != null && heartbeats.length > 0) {
                                                for (int j = 0; j < devices.size(); j++) {
                                                    if (devices.get(j).getMac().equals(notifyResult.getMac())) {
                                                        devices.get(j).setOnLine(true);
                                                        devices.get(j).setTemperature("" + heartbeats[0].getTemperature());
                                                        devices.get(j).setOn(heartbeats[0].getIsOn() == 1);
                                                    }
                                                }
                                                if (mDeviceCb != null) {
                                                    mDeviceCb.onUpdate();
                                                }
                                            }
                                        } else if (notifyResult.getNotify().getWarning() == null || notifyResult.getNotify().getWarning().length <= 0) {
                                            // With no warnings, the notify is read as alarms,
                                            // switch events or a powerless alarm, in that order.
                                            if (notifyResult.getNotify().getAlarams() != null && notifyResult.getNotify().getAlarams().length > 0) {
                                                Alarm[] alarms = notifyResult.getNotify().getAlarams();
                                                if (alarms != null && alarms.length > 0) {
                                                    for (int j = 0; j < devices.size(); j++) {
                                                        if (devices.get(j).getMac().equals(notifyResult.getMac())) {
                                                            // Alarm types 4 and 7 set monitoring from the alarm
                                                            // status. Types 4, 6 and 7 also report
                                                            // SYNC_WARN_MODULE and fetch new history, once per
                                                            // matching device.
                                                            if (alarms[0].getType() == 4 || alarms[0].getType() == 7) {
                                                                devices.get(j).setMonitoring(alarms[0].getAlarm_status() == 1);
                                                            }
                                                            if (alarms[0].getType() == 4 || alarms[0].getType() == 6 || alarms[0].getType() == 7) {
                                                                if (mModuleCb != null) {
                                                                    mModuleCb.SyncModule(notifyResult.getMac(), SYNC_WARN_MODULE);
                                                                }
                                                                String strAlarmMac = notifyResult.getMac();
                                                                if (ClientPreference.getInstance(null) != null) {
                                                                    long lastTime = ClientPreference.getInstance(null).getLastMsgTime(strAlarmMac);
                                                                    HomeServerSocket.getInstance().getAllMsg(strAlarmMac, lastTime);
                                                                }
                                                            }
                                                        }
                                                    }
                                                }
                                                if (mDeviceCb != null) {
                                                    mDeviceCb.onUpdate();
                                                }
                                            } else if (notifyResult.getNotify().getSwitchor() != null && notifyResult.getNotify().getSwitchor().length > 0) {
                                                Switch[] switchors = notifyResult.getNotify().getSwitchor();
                                                for (int j = 0; j < switchors.length; j++) {
                                                    for (int k = 0; k < devices.size(); k++) {
                                                        // Switch events are applied only when the notify
                                                        // carries exactly one. Events 1, 3 and 7 switch off
                                                        // the clock and the temperature config and fetch new
                                                        // history.
                                                        if (switchors.length == 1 && devices.get(k).getMac().equals(notifyResult.getMac())) {
                                                            if (switchors[0].getEvent_id() == 1) {
                                                                devices.get(k).closeClock();
                                                                devices.get(k).closeTemperatureCfg();
                                                                String strSwitchMac = notifyResult.getMac();
                                                                if (ClientPreference.getInstance(null) != null) {
                                                                    long lastTime = ClientPreference.getInstance(null).getLastMsgTime(strSwitchMac);
                                                                    HomeServerSocket.getInstance().getAllMsg(strSwitchMac, lastTime);
                                                                }
                                                            } else if (switchors[0].getEvent_id() == 3 || switchors[0].getEvent_id() == 7) {
                                                                String strSwitchMac = notifyResult.getMac();
                                                                if (ClientPreference.getInstance(null) != null) {
                                                                    long lastTime = ClientPreference.getInstance(null).getLastMsgTime(strSwitchMac);
                                                                    HomeServerSocket.getInstance().getAllMsg(strSwitchMac, lastTime);
                                                                }
                                                                devices.get(k).closeClock();
                                                                devices.get(k).closeTemperatureCfg();
                                                            }
                                                        }
                                                    }
                                                }
                                                if (mDeviceCb != null) {
                                                    mDeviceCb.onUpdate();
                                                }
                                            } else if (notifyResult.getNotify().getPowerless_alarm() != null && notifyResult.getNotify().getPowerless_alarm().length > 0) {
                                                PowerLess[] powerLess = notifyResult.getNotify().getPowerless_alarm();
                                                if (powerLess != null && powerLess.length > 0) {
                                                    for (int j = 0; j < devices.size(); j++) {
                                                        devices.get(j).getMac().equals(notifyResult.getMac());
                                                    }
                                                }
                                            }
                                        } else if (notifyResult.getNotify().getWarning()[0].getType() != 6) {
                                            // Warnings other than type 6 matter only for type-3
                                            // notifies. Warning 1 sets the power status off and
                                            // warning 2 sets it on, and the listeners are called
                                            // directly on this thread.
                                            if (notifyResult.getType() == 3) {
                                                Warning warning = notifyResult.getNotify().getWarning()[0];
                                                if (warning != null && warning.getType() == 1) {
                                                    for (int j = 0; j < devices.size(); j++) {
                                                        if (devices.get(j).getMac().equals(notifyResult.getMac())) {
                                                            devices.get(j).getTemperatureCfg().W240setPowerStatus(false);
                                                            for (int k = 0; k < mCallbacks.size(); k++) {
                                                                mCallbacks.get(k).notifyDevices(notifyResult.getMac(), notifyResult.getNotify());
                                                            }
                                                            break;
                                                        }
                                                    }
                                                } else if (warning != null && warning.getType() == 2) {
                                                    for (int j = 0; j < devices.size(); j++) {
                                                        if (devices.get(j).getMac().equals(notifyResult.getMac())) {
                                                            devices.get(j).getTemperatureCfg().W240setPowerStatus(true);
                                                            for (int k = 0; k < mCallbacks.size(); k++) {
                                                                mCallbacks.get(k).notifyDevices(notifyResult.getMac(), notifyResult.getNotify());
                                                            }
                                                            break;
                                                        }
                                                    }
                                                }
                                            }
                                        } else {
                                            final String strTempMac = notifyResult.getMac();
                                            // Warning type 6 toggles bDelaySync, so the first,
                                            // third and fifth such warnings request a
                                            // SYNC_POWER_MODULE sync and send message 23 with the
                                            // delay. The delay is on_delay when positive,
                                            // otherwise off_delay, so on_delay 0 and off_delay 120
                                            // give 120 seconds.
                                            bDelaySync = !bDelaySync;
                                            if (bDelaySync) {
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        HomeServerSocket.this.syncModule(strTempMac, SYNC_POWER_MODULE);
                                                        Message message = new Message();
                                                        message.what = 23;
                                                        DelayMessageObject object = new DelayMessageObject();
                                                        DeviceInfo info = HomeServerSocket.this.getDeviceInfo(strTempMac);
                                                        int nOnDelay = info.getDelay().on_delay;
                                                        object.seconds = nOnDelay <= 0 ? info.getDelay().off_delay : nOnDelay;
                                                        object.strSn = strTempMac;
                                                        message.obj = object;
                                                        mHandler.sendMessage(message);
                                                    }
                                                }.start();
                                            }
                                        }
                                        // Stored after being applied. Listeners get it on the
                                        // handler thread, followed 100 ms later by empty message
                                        // 17.
                                        notifies.add(notifyResult);
                                        if (mHandler != null) {
                                            final NotifyResult noti = notifyResult;
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (devices != null && devices.size() > 0) {
                                                        for (int k = 0; k < mCallbacks.size(); k++) {
                                                            mCallbacks.get(k).notifyDevices(noti.getMac(), noti.getNotify());
                                                        }
                                                    }
                                                    mHandler.sendEmptyMessageDelayed(17, 100);
                                                }
                                            });
                                        }
                                    }

                                    RecentMsg recentMsg = null;
                                    try {
                                        recentMsg = gson.fromJson(data, RecentMsg.class);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    // A RecentMsg with a mac and history goes to mMsgCb and is
                                    // saved through ClientPreference with the fixed extra
                                    // arguments 0L, false and "".
                                    if (recentMsg != null && recentMsg.getMac() != null && recentMsg.getHistory() != null) {
                                        if (mMsgCb != null) {
                                            mMsgCb.UpdateRecentMsg(recentMsg.getMac(), recentMsg.getHistory());
                                        }
                                        ClientPreference.getInstance(null).saveRecentMsg(recentMsg.getMac(), recentMsg.getHistory(), 0L, false, "");
                                    } else if (notifyResult == null || notifyResult.getNotify() == null) {
                                        DeviceOfflineNotify offlineNotify = null;
                                        try {
                                            if (data.contains("\"online\"")) {
                                                offlineNotify = gson.fromJson(data, DeviceOfflineNotify.class);
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        if (offlineNotify != null) {
                                            final boolean bOnline = offlineNotify.getOnline() == 1;
                                            final String strMac = offlineNotify.getMac();
                                            for (int j = 0; j < devices.size(); j++) {
                                                if (devices.get(j).getMac().equals(strMac)) {
                                                    devices.get(j).setOnLine(bOnline);
                                                }
                                            }
                                            if (mHandler != null) {
                                                mHandler.post(new Runnable() {
                                                    @Override
                                                    public void run() {
                                                        if (devices != null && devices.size() > 0) {
                                                            for (int k = 0; k < mCallbacks.size(); k++) {
                                                                mCallbacks.get(k).updateDeviceOnline(strMac, bOnline);
                                                            }
                                                        }
                                                    }
                                                });
                                            }
                                        }
                                        if (mDeviceCb != null) {
                                            mDeviceCb.onUpdate();
                                        }
                                    }
                                } else {
                                    try {
                                        AppCmdFailure failure = gson.fromJson(data, AppCmdFailure.class);
                                        // Only operator 0 is reported.
                                        if (failure != null && failure.getOperator() == 0 && mCmdFailureCb != null) {
                                            mCmdFailureCb.onCmdFailure();
                                        }
                                    } catch (Exception e) {
                                    }
                                }
                            }
                        }
                    } catch (IOException e) {
                        e.printStackTrace();
                    }
                    // Any data resets the failure count, even if no message in it was understood.
                    nFailedTimes = 0;
                } else if (nFailedTimes <= 5) {
                    // nothing was read: reopen the connection and log in again
                    try {
                        // After a one-second pause the socket is closed and reopened, using the
                        // same host choice as the first connect, and the login line is written
                        // directly. The hardware-login callback and the EventBus connect post are
                        // not repeated.
                        Thread.sleep(1000);
                        if (mSocket != null) {
                            try {
                                mSocket.close();
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                            mSocket = null;
                        }
                        try {
                            String strIpAddr = Constants.url.DEVICE_SERVER;
                            if (ClientPreference.getInstance(null) != null) {
                                strIpAddr = ClientPreference.getInstance(null).getHostServer();
                            }
                            if (strIpAddr.length() == 0) {
                                strIpAddr = Constants.url.DEVICE_SERVER;
                            }
                            mSocket = new Socket(strIpAddr, port);
                            if (mSocket != null && mSocket.isConnected()) {
                                os = mSocket.getOutputStream();
                                is = mSocket.getInputStream();
                                String strLogin = strCurrentAccount + "\t" + strCurrentAccount + "\t\t";
                                for (int i = 0; i < devices.size(); i++) {
                                    if (i > 0) {
                                        strLogin += ";";
                                    }
                                    strLogin += devices.get(i).getMac() + "#1#";
                                }
                                byte[] loginBytes = strLogin.getBytes();
                                try {
                                    os.write(loginBytes);
                                    os.flush();
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                            // If reconnecting throws, the loop is left at once.
                            isRunning = false;
                            break;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    nFailedTimes ++;
                } else {
                    break;
                }
            }
            // Cleanup closes and clears the streams, stops the heartbeat and sends 1539 to
            // mHandler. The sender keeps running until isLogout is set, and mThread still points
            // at this thread, so setServer refuses a restart until Logout or offLine clears it.
            isRunning = false;
            if(os != null){
                try {
                    os.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                os = null;
            }
            if(is != null){
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
                is = null;
            }

            if (mHeartThread != null) {
                try {
                    mHeartThread.interrupt();
                    mHeartThread.join();
                } catch (Exception e) {

                }
                mHeartThread = null;
            }

            if (mHandler != null) {
                mHandler.sendEmptyMessage(1539);
            }
        }

        public boolean isRunning() {
            return isRunning;
        }
    }

    /**
     * The duration is clamped to 0..600 before sending: -5 becomes 0 and 900 becomes 600.
     * door_ring true with 30 gives "<mac>#W240#002#1#30". There is no rate limit, and without a
     * connection mHandler gets 261 with empty text.
     */
    public void W240SetSound(final String strMac, final boolean door_ring, final int duration)
    {
        new Thread(){
            public void run(){
                int nDuration = duration;
                try{
                    if(mThread==null || !mThread.isRunning)
                    {
                        sleep(200);
                    }
                }catch (Exception e){
                }
                if(nDuration<0)
                {
                    nDuration = 0;
                }
                else if(nDuration>=600)
                {
                    nDuration = 600;
                }
                if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                {
                    String strcmd = strMac + "#W240#002#0#" + nDuration;
                    strcmd = door_ring?strMac + "#W240#002#1#" + nDuration:strcmd;
                    byte bytes[] = strcmd.getBytes();
                    try{

                        SendBuf buf = new SendBuf();
                        buf.pSendbuf = new byte[bytes.length];
                        System.arraycopy(bytes, 0, buf.pSendbuf, 0, bytes.length);
                        mThread.addSend(buf);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        if(mHandler!=null)
                        {
                            String msg = e.getLocalizedMessage();
                            Message message = mHandler.obtainMessage();
                            message.obj = msg;
                            message.what =  261;
                            mHandler.sendMessage(message);
                        }
                    }
                }else{
                    if(mHandler!=null)
                    {

                        Message message = mHandler.obtainMessage();
                        message.obj = "";
                        message.what =  261;
                        mHandler.sendMessage(message);
                    }
                }

            }
        }.start();
    }
    public void W240SwitchAlarmMode(final String strMac, final int mode)
    {
        new Thread(){
            public void run(){
                try{
                    if(mThread==null || !mThread.isRunning)
                    {
                        sleep(200);
                    }
                }catch (Exception e){
                }
                if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                {
                    // For example, mode 2 gives "<mac>#W240#001#2".
                    String strcmd = strMac + "#W240#001#" + mode;
                    byte bytes[] = strcmd.getBytes();
                    try{

                        SendBuf buf = new SendBuf();
                        buf.pSendbuf = new byte[bytes.length];
                        System.arraycopy(bytes, 0, buf.pSendbuf, 0, bytes.length);
                        mThread.addSend(buf);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        if(mHandler!=null)
                         {
                             String msg = e.getLocalizedMessage();
                             Message message = mHandler.obtainMessage();
                             message.obj = msg;
                             message.what =  261;
                             mHandler.sendMessage(message);
                         }
                    }
                }else{
                    if(mHandler!=null)
                    {

                        Message message = mHandler.obtainMessage();
                        message.obj = "";
                        message.what =  261;
                        mHandler.sendMessage(message);
                    }
                }

            }
        }.start();
    }

    /**
     * Queues the same "<mac>#1#" entry that the login line carries for each device. It always
     * returns true; failures reach mHandler only as message 261.
     */
    public boolean Login(final String strMac)
    {
        new Thread(){
            public void run(){
                try{
                    if(mThread==null || !mThread.isRunning)
                    {
                        sleep(200);
                    }
                }catch (Exception e){
                }
                if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                {
                    String strcmd = strMac + "#1#";

                    byte bytes[] = strcmd.getBytes();
                    try{

                        SendBuf buf = new SendBuf();
                        buf.pSendbuf = new byte[bytes.length];
                        System.arraycopy(bytes, 0, buf.pSendbuf, 0, bytes.length);
                        mThread.addSend(buf);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        if(mHandler!=null)
                        {
                            String msg = e.getLocalizedMessage();
                            Message message = mHandler.obtainMessage();
                            message.obj = msg;
                            message.what =  261;
                            mHandler.sendMessage(message);
                        }
                    }
                }else{
                    if(mHandler!=null)
                    {

                        Message message = mHandler.obtainMessage();
                        message.obj = "";
                        message.what =  261;
                        mHandler.sendMessage(message);
                    }
                }

            }
        }.start();

        return true;
    }

    /**
     * Listeners hear updateOffline at once on the caller's thread. The socket is closed and the
     * connection thread interrupted on a new thread, without waiting for it to end. isLogout is
     * left unchanged, so a running SendThread keeps polling.
     */
    public void offLine()
    {
        for(int i=0;i<mCallbacks.size();i++)
        {
            mCallbacks.get(i).updateOffline();
        }
        new Thread(){
            public void run(){
                if(mSocket!=null&& mSocket.isConnected())
                {
                    try{
                        // Closing makes ServerThread's blocked read fail with an error.
                        mSocket.close();
                    }catch (IOException e){
                    }
                    mSocket = null;
                }
                if(mThread!=null)
                {
                    mThread.interrupt();
                    mThread = null;
                }

                exit = true;
            }
        }.start();
    }

    /**
     * Returns true at once; the teardown runs on a new thread.
     */
    public boolean Logout(boolean bCloseSocket)
    {
        // Set first so that the sender loop stops, which lets closeHeartBeat's join on the sender
        // return.
        isLogout = true;
        // With bCloseSocket false the device lists are emptied. With true they are kept and every
        // device is marked offline below. The device callback fires after that marking.
        if(!bCloseSocket) {
            devices.clear();
            slaveDevices.clear();
        }
        for(int i=0;i<devices.size();i++)
        {
            devices.get(i).setOnLine(false);
        }
        if(mDeviceCb!=null)
            mDeviceCb.onUpdate();
        new Thread(){
            public void run(){
                if(mSocket!=null&& mSocket.isConnected())
                {
                    try{
                        // The socket is closed and cleared before the connection thread is
                        // interrupted and joined, so its blocked read returns with an error
                        // instead of waiting for data.
                        mSocket.close();
                    }catch (IOException e){
                    }
                    mSocket = null;
                }
                if(mThread!=null)
                {
                    mThread.closeHeartBeat();
                    if(mThread!=null)
                    mThread.interrupt();
                    try{
                        mThread.join();
                    }catch (Exception e)
                    {}
                    mThread = null;
                }
                exit = true;
            }
        }.start();


        return true;
    }



    /**
     * Toggles a switch based on the locally stored state: if the device is on, "<mac>#2#0#" is
     * sent, otherwise "<mac>#2#1#". It is rate-limited, status text goes to mHandler as message
     * 1537, and it returns true when the device is found, before the send happens.
     */
    public boolean switchDeviceStatus(final String strMac)
    {
        boolean bRet = false;

        long cur_time = 0;
        if(last_cmd==0)
        {
            last_cmd = System.currentTimeMillis();
        }
        else {
            cur_time = System.currentTimeMillis();
            if(cur_time - last_cmd<2000)
            {
                if(mHandler!=null)
                {
                    mHandler.sendEmptyMessage(1540);
                }
                return false;
            }
            else {
                last_cmd = cur_time;
            }
        }
        isClockCmd = false;
        isTemperatureCmd = false;
        if(strMac!=null&&strMac.length()>0)
        {
            boolean bfound = false;
            boolean bOn = false;
            for(int i=0;i<devices.size();i++)
            {
                // Exact comparison, and the loop does not stop at the first match, so the last
                // entry with this mac decides the state.
                if(devices.get(i).getMac().equals(strMac))
                {
                    bfound = true;
                    if(devices.get(i).isOn())
                    {
                        bOn =true;
                    }
                    else {
                        bOn = false;
                    }
                }
            }


            if(!bfound)
            {
                if(mHandler!=null)
                {
                    Message message = new Message();
                    message.what = 1537;
                    message.obj = "没有该设备";
                    mHandler.sendMessage(message);
                }

                return bRet;
            }
            else
            {
                bRet = true;
                final boolean bstate = bOn;
                new Thread(){
                    public void run(){
                        try{
                            if(mThread==null || !mThread.isRunning)
                            {
                                sleep(200);
                            }
                        }catch (Exception e){
                        }
                        if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                        {
                            String strcmd = bstate?strMac + "#2#0#" : strMac + "#2#1#";
                            byte bytes[] = strcmd.getBytes();
                            try{

                                SendBuf buf = new SendBuf();
                                buf.pSendbuf = new byte[bytes.length];
                                System.arraycopy(bytes, 0, buf.pSendbuf, 0, bytes.length);
                                mThread.addSend(buf);
                                // The message reports whether the thread is running after queuing;
                                // it says nothing about delivery.
                                if(mHandler!=null&& mThread!=null && mThread.isRunning()){
                                    Message message = new Message();
                                    message.what = 1537;
                                    message.obj = "网络通讯正常";
                                    mHandler.sendMessage(message);
                                }
                                else if(mHandler!=null&&(mThread==null||!mThread.isRunning()))
                                {
                                    Message message = new Message();
                                    message.what = 1537;
                                    message.obj = "server没有运行";
                                    mHandler.sendMessage(message);
                                }

                            }catch (Exception e)
                            {
                                e.printStackTrace();
                                if(mHandler!=null)
                                {
                                    Message message = new Message();
                                    message.what = 1537;
                                    message.obj = "网络通讯异常";
                                    mHandler.sendMessage(message);
                                }
                            }
                        }else{
                            if(mHandler!=null)
                            {
                                Message message = new Message();
                                message.what = 1537;
                                message.obj = "网络状态异常";
                                mHandler.sendMessage(message);
                            }
                        }

                    }
                }.start();
                return bRet;
            }
        }
        else if(mHandler!=null){
            Message message = new Message();
            message.what = 1537;
            message.obj = "mac为空";
            mHandler.sendMessage(message);
        }



        return  bRet;
    }
    public void setMsgCb(RecentMsgCallBack msgcb)
    {
        mMsgCb = msgcb;
    }

    /**
     * No rate limit. Callers pass a device mac and the time from ClientPreference.getLastMsgTime,
     * giving for example "AABBCCDDEEFF#99#1500#". It returns true when a name was given, before
     * anything is sent.
     */
    public boolean getAllMsg(final String strUserName,final long last_msgid)
    {
        boolean bRet = false;
        if(strUserName!=null&&strUserName.length()>0)
        {
            bRet = true;
            new Thread()
            {
                public void run() {
                    try{
                        if(mThread==null || !mThread.isRunning)
                        {
                            sleep(200);
                        }
                    }catch (Exception e){
                    }
                    if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                    {
                        String strcmd = strUserName + "#99#" + last_msgid + "#";

                        byte bytes[] = strcmd.getBytes();
                        try{

                            SendBuf buf = new SendBuf();
                            buf.pSendbuf = new byte[bytes.length];
                            System.arraycopy(bytes, 0, buf.pSendbuf, 0, bytes.length);
                            mThread.addSend(buf);
                        }catch (Exception e)
                        {
                            e.printStackTrace();

                        }
                    }

                }
                   }.start();

        }
        return bRet;
    }

    /**
     * Queues a switch-on frame for a fixed device identifier and reports through 1537 messages in
     * the same way as switchDeviceStatus.
     */
    public void sendRUTest()
    {
        new Thread(){
            public void run(){
                try{
                    if(mThread==null || !mThread.isRunning)
                    {
                        sleep(200);
                    }
                }catch (Exception e){
                }
                if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                {
                    String strcmd = "ECFABC01B16F" + "#2#1#";
                    byte bytes[] = strcmd.getBytes();
                    try{

                        SendBuf buf = new SendBuf();
                        buf.pSendbuf = new byte[bytes.length];
                        System.arraycopy(bytes, 0, buf.pSendbuf, 0, bytes.length);
                        mThread.addSend(buf);
                        if(mHandler!=null&& mThread!=null && mThread.isRunning()){
                            Message message = new Message();
                            message.what = 1537;
                            message.obj = "网络通讯正常";
                            mHandler.sendMessage(message);
                        }
                        else if(mHandler!=null&&(mThread==null||!mThread.isRunning()))
                        {
                            Message message = new Message();
                            message.what = 1537;
                            message.obj = "server没有运行";
                            mHandler.sendMessage(message);
                        }

                    }catch (Exception e)
                    {
                        e.printStackTrace();
                        if(mHandler!=null)
                        {
                            Message message = new Message();
                            message.what = 1537;
                            message.obj = "网络通讯异常";
                            mHandler.sendMessage(message);
                        }
                    }
                }else{
                    if(mHandler!=null)
                    {
                        Message message = new Message();
                        message.what = 1537;
                        message.obj = "网络状态异常";
                        mHandler.sendMessage(message);
                    }
                }

            }
        }.start();
    }

    /**
     * Stores the listener and queues "#999#<mac>"; the reply goes through the query_device branch.
     * It always returns true.
     */
    public boolean queryDevice(final String strDevMac,IAuthorUiCallBack callback)
    {
        mUiCb = callback;
        new Thread(){
            public void run(){
                try{
                    if(mThread==null || !mThread.isRunning)
                    {
                        sleep(200);
                    }
                }catch (Exception e){
                }
                if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                {
                    String strcmd = "#" +"999" +"#" + strDevMac;

                    byte bytes[] = strcmd.getBytes();
                    try{

                        SendBuf buf = new SendBuf();
                        buf.pSendbuf = new byte[bytes.length];
                        System.arraycopy(bytes, 0, buf.pSendbuf, 0, bytes.length);
                        mThread.addSend(buf);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
        return true;
    }

    /**
     * Queues "<mac>#14#<name>"; the listener is called on a change_name:1 reply. It always returns
     * true.
     */
    public boolean changeServerDeviceName(final String strDevMac,final String newName,iModifyNickNameCallback callback)
    {
        mChangeNamecb=callback;
        new Thread(){
            public void run(){
                try{
                    if(mThread==null || !mThread.isRunning)
                    {
                        sleep(200);
                    }
                }catch (Exception e){
                }
                if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                {
                    String strcmd = strDevMac +"#14#" + newName;
                    byte bytes[] = strcmd.getBytes();
                    try{

                        SendBuf buf = new SendBuf();
                        buf.pSendbuf = new byte[bytes.length];
                        System.arraycopy(bytes, 0, buf.pSendbuf, 0, bytes.length);
                        mThread.addSend(buf);
                    }catch (Exception e)
                    {
                        e.printStackTrace();
                    }
                }

            }
        }.start();
        return true;
    }

    /**
     * Sends strMac followed by strCmd as one frame, then a "<mac>#1#" frame 400 ms later. It
     * returns true when both arguments are non-empty, and it is not rate-limited.
     */
    public boolean sendCmd(final String strMac,final String strCmd)
    {
        boolean bRet = false;
        isClockCmd = false;
        isTemperatureCmd = false;
        if(strMac!=null&&strMac.length()!=0&&strCmd!=null&&strCmd.length()!=0)
        {
            bRet = true;
            new Thread(){
                public void run(){
                    try{
                        if(mThread==null || !mThread.isRunning)
                        {
                            sleep(200);
                        }
                    }catch (Exception e){
                    }
                    if(mSocket!=null&&mSocket.isConnected()&& mThread!=null)
                    {
                        String strcmd = strMac + strCmd;
                        byte bytes[] = strcmd.getBytes();
                        try{

                            SendBuf buf = new SendBuf();
                            buf.pSendbuf = new byte[bytes.length];
                            System.arraycopy(bytes, 0, buf.pSendbuf, 0, bytes.length);
                            mThread.addSend(buf);
                            sleep(400);
                            String strLoginCmd = strMac + "#1#";
                            byte bb[] = strLoginCmd.getBytes();
                            SendBuf bbuf = new SendBuf();
                            bbuf.pSendbuf = new byte[bb.length];
                            System.arraycopy(bb, 0, bbuf.pSendbuf, 0, bb.length);
                            mThread.addSend(bbuf);
                        }catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }

                }
            }.start();
        }

        return  bRet;
    }


    /**
     * Returns the live list, not a copy; changes made by the caller are seen by the reader and by
     * the login line.
     */
    public ArrayList<DeviceInfo> getDevices()
    {
        return devices;
    }




   // Splits a received buffer into its separate JSON messages.
   ArrayList<String> parseJsons(String jsons)
   {
       ArrayList<String> subjsons = new ArrayList<String>();
       boolean bNeedCompare = true;
       // Buffers of 22 characters or fewer skip the account scan and go straight to the mac split.
       if(jsons.length()<=22)
           bNeedCompare = false;

       if(bNeedCompare)
       {
           int npos = -1;
           int pos = 0;

           // Each piece runs from one "{\"account\":" to the next, and any text before the first
           // marker becomes a piece of its own. "{\"account\":1}{\"account\":2}" gives the two
           // objects, and a buffer with a single marker at 0 gives the whole buffer.
           do{
               pos = jsons.indexOf("{\"account\":",pos);
               if(pos>=0){
                   if(pos!=0)
                   {
                       if(npos==-1) npos = 0;
                       subjsons.add(jsons.substring(npos,pos));
                   }
                   int oldpos = pos+11;
                   if(oldpos>jsons.length())
                       break;
                   npos = pos;
                   pos = oldpos;
               }
               else{
                   if(npos>=0)
                   {
                       subjsons.add(jsons.substring(npos));
                   }
               }

           }while(pos>=0);
       }
       // No account pieces: the first piece runs from the start of the buffer through the first
       // '}' after {"mac":". A second mac piece is looked for only when more than 13 characters
       // follow that brace, and is taken only once its own '}' is there. At most two pieces are
       // taken.
       if(subjsons.size()==0)
       {
           if(jsons.contains("{\"mac\":\""))
           {
              // For example, "{\"mac\":\"AB\",\"x\":1}" gives one piece ending at its brace. An
              // object nested inside a mac message ends the piece at the nested brace.
              int nstart =  jsons.indexOf("{\"mac\":\"");
              int nend = jsons.indexOf("}",nstart+"{\"mac\":\"".length());
               if(nstart>=0&&nend>=0&&nend>nstart)
               {
                   subjsons.add(jsons.substring(0,nend+1));

                   if(nend<jsons.length()-13)
                   {
                       int nNextStart = jsons.indexOf("{\"mac\":\"",nend);
                       if(nNextStart>0) {

                           int nNextEnd = jsons.indexOf("}", nNextStart + "{\"mac\":\"".length());
                           if(nNextEnd>0)
                               subjsons.add(jsons.substring(nNextStart, nNextEnd + 1));

                       }
                   }
               }
           }
       }
       else{
           // With account pieces, any piece that contains "{\"mac\":\"" followed later by '}' is
           // cut back to the text before that marker, so a piece that starts with the marker
           // becomes empty.
           for(int i=0;i<subjsons.size();i++)
           {
               String str = subjsons.get(i);
               if(str != null&&str.length()>0&&str.contains("{\"mac\":\""))
               {
                   int nstart = str.indexOf("{\"mac\":\"");
                   int nend = str.indexOf("}",nstart+8);
                   if(nstart>=0&&nend>=0&&nend>nstart)
                   {
                       subjsons.set(i,str.substring(0,nstart));
                   }
               }
           }
       }

    return subjsons;
   }

    /**
     * Static form of HasStart.
     */
    public static boolean isRunning()
    {
       if(mThread!=null&&mThread.isRunning) return true;

       return false;
    }
    public void showGcmMessage(String msg)
    {

    }
    /**
     * Also requires that the socket is not closed, which the senders' own checks do not test.
     */
    public boolean isConnected(){
        return mSocket!=null&&mSocket.isConnected()&&!mSocket.isClosed();
    }

	/**
	 * Waits 1.2 s, then every 50 ms writes the oldest queued frame to os while the socket is
	 * connected. A frame is removed only after its write succeeds, so a failing write is retried
	 * on the next tick. The loop ends only when isLogout becomes true.
	 */
	class SendThread extends Thread
	{
		/**
		 * Stack extends Vector, so add appends at the end and remove(0) takes the oldest entry.
		 * addBuf and getLastBuf lock on this object.
		 */
		Stack<SendBuf>	mSends = new Stack<HomeServerSocket.SendBuf>();
		
		@Override
		public void run() {
			try {
				sleep(1200);
			} catch (Exception e) {
			}
			Log.d("ddd", "isLogout="+isLogout);
			while(!isLogout){
				if(mSends.size()>0){
					// oldest queued buffer goes out first
					SendBuf sendbuf=mSends.firstElement();
					if(sendbuf!=null && mSocket!=null && mSocket.isConnected()){
						try {
							if(os!=null && sendbuf.pSendbuf!=null && sendbuf.pSendbuf.length>0){
								os.write(sendbuf.pSendbuf);
								os.flush();
								mSends.remove(0);
							}
						} catch (Exception e) {
							Log.d("xxx", "exception :="+e.getLocalizedMessage());
						}
					}
				}
				try {
					sleep(50);
				} catch (Exception e) {
				}
			}
			Log.d("ddd","123isLogout="+isLogout);
		}
		
		
		void addBuf(SendBuf buf)
		{
			synchronized (mSends) {
				mSends.add(buf);
			}
		}
		
		/**
		 * Returns the newest queued frame, or null when the queue is empty; addSend uses it to
		 * drop an immediate repeat.
		 */
		SendBuf getLastBuf()
		{
			synchronized (mSends) {
				if(mSends.size()>0)
				{
					SendBuf buf = mSends.lastElement();
					if(buf!=null)
						return buf;
				}else
				{
					return null;
				}
				return null;
			}
		}
		
	}
	
	
	/**
	 * Holder pairing a command result or a notification with a time value.
	 */
	static public class MsgInfo
	{
		public ServerResult		result = null;
		public NotifyResult		notify = null;
		public long				time;
	}
}
