package com.calretec.smarthome.bean;
import android.util.Log;
import com.calretec.smarthome.utils.NotifyResult;
import com.calretec.smarthome.utils.ServerResult;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Stack;

public class HomeServerSocket {
	/**
	 * Static, so every HomeServerSocket instance and its sender thread share this one socket.
	 */
	static Socket mSocket;
	private boolean isLogout = false;
	OutputStream os = null;

	class SendBuf
	{
		byte[]			pSendbuf = null;
	}
	

	class PairSensorParam
	{
		int id;
		int type;
		String mac;
		String name;
	}
	
	/**
	 * Background writer: buffers queued with addBuf are written to os in the order they were
	 * added, until isLogout becomes true.
	 */
	class SendThread extends Thread
	{
		/**
		 * Used as a FIFO despite the Stack type: add appends at the end and the sender takes
		 * firstElement, index 0.
		 */
		Stack<SendBuf>	mSends = new Stack<HomeServerSocket.SendBuf>();
		
		@Override
		public void run() {
			try {
				// The first write is attempted only after about 1.2 s; an interrupt just cuts the
				// wait short.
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
								// The buffer leaves the queue only after write and flush succeed,
								// so after an exception it stays at the head and is retried on a
								// later pass.
								mSends.remove(0);
							}
						} catch (Exception e) {
							Log.d("xxx", "exception :="+e.getLocalizedMessage());
						}
					}
				}
				try {
					// The queue is polled every 50 ms, so a newly added buffer waits up to about
					// that long before it is sent.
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
		 * Returns the most recently added buffer, which is the last one to be sent, or null when
		 * the queue is empty.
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
	
	
	
	
	class ServerThread extends Thread
	{
		boolean isRunning=false;

		public boolean isRunning() {
			return isRunning;
		}

		
	}

	public interface RecentMsgCallBack{
		void UpdateRecentMsg(String sensor,String value);
	}

	public interface  ITemperatureMonitor{
		void updateTempMonitorStatus(String strSensorId, int value);
	}
	
	static public class MsgInfo
	{
		public ServerResult		result = null;
		public NotifyResult		notify = null;
		public long				time;
	}

	public static interface iUpdateUserInfoCallback{
		void updateSuccess();
		void updateFail();
	}

	public static interface iModifyNickNameCallback{
		void onChangeSuccess(String nickname);
		void onChangeFail(String errorJson);
	}

	public static interface iGetUserInfoCallback{
		void getUserInfoSuccess(String email, String nickname);
		void getUserInfoFail();
	}

	public interface iEmailsEditCallback 
	{
		void onEditEmailSuccess(String email);
		void onEditEmailFailure(String errorJson);
	}

	public interface iSyncModuleCallBack{
		void SyncModule(String strModuleMac,int type);
		void SyncW240Sensors(String strSensorList,String strMac);
	}

	public interface iRegAccountCallback{
		void onSuccess();
		void onFailure(int code);
	}

	public interface IAuthorUiCallBack{
		void onQuery(String server,int state);
		void onGetNickname(String servier, String nickname);
		void onDone();
	}

	public interface iAllDeviceMsgCallback{
		public void onSyncMsg(String msg);
	}

	public interface iHardwareLoginCallback{
		public void onHardwareLogin();
	}

	public interface  iTimezoneCb{
		void onSetTimeZoneSuccess(String msg);
		void onSetTimeZoneFail();
	}

	public interface  ISensorChangeCallBack{
		void onSensorChanged(String msg);
	}

	public static class AddDeviceParameters{
		public int type;
		public String strMac;
		public String strName;
	}

	public interface  iDeviceUpdateCb{
		void  onUpdate();
	}

	public interface iCmdFailureCallback{
		void onCmdFailure();
	}

	public interface IPairSensorCallBack{
		void PairSensorTimeout(int id, int type, String name);
		
		void PairSensorFailure(int id, int type, String name);

		void PairSensorSuccess(int id , int type,String name);

		void DeleteSensorsSuccess(int id,int type);
		
		void DeleteSensorFailure(int id,int type);
	}

	public interface iQueryClockAndAlarmCallback{
		void QuerySuccess(String clock,String alarm,String ratio);
	}

	public interface IAuthorCallBack{
		void AuthorResult(String server,int state,String localcode,boolean isPrivate);
	}


	public interface ClearDataCallback{
		void clearDevice(String strMac, String strServer);
	}

	public interface IModifySensorCallback{
		void modifySuccess(String strJson);
		void modifyFail(String strReason);
	}

	public interface iRegDeviceCb{
		void regDevice(String strCallbackId,int nResult);
	}
	
}
