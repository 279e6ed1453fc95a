package com.calretec.smarthome.bean;
import android.os.Handler;
import android.os.Message;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

//操作服务器
public class HomeServerSocket {
	boolean DEBUG_SERVER = false;
	
	/**
	 * Static, so the socket and worker thread are shared by every HomeServerSocket instance.
	 */
	static Socket mSocket;
	static ServerThread mThread;
	ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
	Map<String, AddDeviceParameters> mRegs = new HashMap<String, AddDeviceParameters>();//等配对注册的设备
	public static class AddDeviceParameters{
		public String strMac;
		public String strName;
		public int type;
	}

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

	public interface iHardwareLoginCallback{
		//硬件上线
		void onHardwareLogin();
	};

	public interface iDeviceUpdateCb{
		void onUpdate();
	};
	iDeviceUpdateCb mDeviceCb = null;
	
	public interface iRegDeviceCb{
		void regDevice(String strMac, int type);
	};
	iRegDeviceCb mRegCb = null;
	iHardwareLoginCallback mHardware_loginCb = null;

	class SendBuf//发送给服务器的数据
	{
		byte[] pSendbuf = null;
	}
	
	IPairSensorCallBack mPairSensors = null;

	public interface IModifySensorCallback
	{
		void modifySuccess(String strDeviceMac);
		void modifyFail(String strDeviceMac);
	}
	
	IModifySensorCallback mModifySensorcb = null;
	
	boolean isClockCmd = false;
	boolean isTemperatureCmd = false;
	long last_cmd = 0;//在2秒内不允许发送两次命令
	PairSensorParam mPairSensorParam = null;
	Handler mHandler = null;


	/**
	 * A device whose MAC is already in the list is ignored, and onUpdate fires only when a new one
	 * is added.
	 */
	public void addDevice(DeviceInfo dev){
		if(dev!=null){
			dev.getMac().toUpperCase();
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

	public void regDevice(String strMac, int type)
	{
		// The first registration for a MAC wins, and later calls with the same MAC change nothing.
		// The name starts empty.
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
	 * Every entry with exactly this MAC, case included, gets the count. An unknown MAC does
	 * nothing.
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
		// Only MACs of 12 to 16 characters are accepted. The argument is uppercased for the
		// comparison, but stored MACs are compared as they are.
		if(strMac==null || strMac.length() < 12 || strMac.length() > 16)
		{
			return;
		}
		
		// Only the first entry with this MAC is removed. onUpdate fires only when one was found.
		for(int i=0; i<devices.size(); i++)
		{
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
	
	class PairSensorParam//配对传感器参数
	{
		String mac;
		int type;
		int id;
		String name;
	}

	/**
	 * This delegates to setSmsCallingAlarmStatus with is24 as the flag.
	 */
	public void W240DisplayTime(String mac, boolean is24)
	{
		setSmsCallingAlarmStatus(mac, is24);
	}

	public void pairSensor(String mac, final int type, final int host_id, final int id, final String name, IPairSensorCallBack PairSensoecb)
	{
	final String strMac = mac;
	long current = System.currentTimeMillis();
		// One throttle shared by every command method: the first call only records the time. A
		// call within 2000 ms of the last accepted one posts message 1540 and returns without
		// moving last_cmd, so the window counts from the last command that went through. It runs
		// before the MAC check, so a call with a bad MAC still uses up the window.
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


		
		mPairSensors = PairSensoecb;
		// The parameters are stored only when none are pending. They are cleared only on timeout,
		// so a second pairing before then keeps the first call's mac, type, id and name.
		if(mPairSensorParam == null)
		{
			mPairSensorParam = new PairSensorParam();
			mPairSensorParam.mac = strMac;
			mPairSensorParam.type = type;
			mPairSensorParam.id = id;
			mPairSensorParam.name = name;
		}

		// With DEBUG_SERVER on, no socket is used and success is reported after 500 ms with id as
		// the host_id argument.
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
						// If the worker is not running, it waits 200 ms once and does not retry.
						// If the socket is still not connected, nothing is sent and no callback or
						// handler message follows.
						if(mThread == null || !mThread.isRunning)
						{
							sleep(200);
						}
					} catch (Exception e) {}
					
					if(mSocket != null && mSocket.isConnected() && mThread != null)
					{
						int nSatisfyType = type;
						// The pairing command is mac#5#type#host_id,id#name#, for example
						// "AABBCCDDEEFF#5#2#1,4#door#".
						String strCommand = strMac + "#5#" + nSatisfyType + "#" 
								+ host_id+","+id+ "#" + name+ "#";
						
						strCommand.getBytes();
						try {
							byte[] pCommand = strCommand.getBytes();
							
							SendBuf sendbuf = new SendBuf();
							// SendBuf gets its own copy of the command bytes.
							sendbuf.pSendbuf = new byte[pCommand.length];
							System.arraycopy(pCommand, 0, sendbuf.pSendbuf, 0, pCommand.length);
							
							mThread.addSend(sendbuf);
							
						} catch (Exception e) {
							
							e.printStackTrace();
							// Failure is reported only when building or queuing the buffer throws.
							// The handler then gets message 261 with the exception text in obj.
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
							// The pairing thread sleeps 120 s after queuing. If mPairSensors is
							// still non-null then, it clears mPairSensorParam and reports a
							// timeout but leaves mPairSensors set. A later pairing call within
							// those 120 s replaces mPairSensors, so this thread reports to the
							// newer callback.
							sleep(120 * 1000);
						} catch (Exception e) {}
						
						if(mPairSensors != null)//超时
						{

							mPairSensorParam = null;
							mPairSensors.PairSensorTimeout(type, id, name);
						}
						
					}//end if(mSocket != null && mSocket.isConnected() && mThread != null)

				};
				
			}.start();
		
		}//end if
		
	}

	public void W240pairSensor(String  mac, int type, int host_id, int sound_type, int index, String name, IPairSensorCallBack PairSensoecb) {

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



		mPairSensors = PairSensoecb;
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
						// Same layout as pairSensor plus a trailing sound type field:
						// "AABBCCDDEEFF#5#2#1,4#door#3#".
						String strCommand = strMac + "#5#" + satisfyType + "#"
								+ host_id+","+nId+ "#" + strName+ "#" + sensorType+ "#";

						strCommand.getBytes();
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
							sleep(120 * 1000);
						} catch (Exception e) {}

						if(mPairSensors != null)//超时
						{

							mPairSensorParam = null;
							mPairSensors.PairSensorTimeout(satisfyType, nId, strName);
						}

					}//end if(mSocket != null && mSocket.isConnected() && mThread != null)

				};

			}.start();

		}//end if

	}

	public void W240ModifySensor(String  mac, int type, int sound_type, int index, IModifySensorCallback mModifySensorcb1)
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
		mModifySensorcb = mModifySensorcb1;

		// The debug branch here only sleeps, so neither modify callback is ever called.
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
						

						// The index is padded to two digits (3 gives "03"). sensorType and nType
						// follow with no separator, so sound_type 1 and type 2 give
						// "AABBCCDDEEFF#2#3#080312#".
						String strIndex = String.format("%02d", nSn);
						String strCommand = strMac + "#2#3#08" + strIndex+sensorType + nType+"#";
						strCommand.getBytes();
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

	public void W240ChangeSensorName(String  mac, int index, String name, IModifySensorCallback mModifySensorcb1)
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
		mModifySensorcb = mModifySensorcb1;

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
						// The name goes right after the two-digit index: index 3 and "door" give
						// "AABBCCDDEEFF#2#3#0903door#".
						String strCommand = strMac + "#2#3#09" + strIndex+sensorName+"#";
						strCommand.getBytes();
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

	public void DelSensor(final String  strMac,final int nSensorType ,final int host_id, final int nSn ,IPairSensorCallBack mPairSensors1)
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
		mPairSensors = mPairSensors1;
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
			// This check rejects only nSn outside 0..10 for non-type-3 devices with nSensorType
			// below 4. A value that passes here can still be dropped inside the thread.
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
						// Sensor types 1..3 need host_id,nSn. nSn must be 1..10, or 1..20 when the
						// device type is 3, otherwise the thread returns without sending. Any
						// other type sends "0#", as in "AABBCCDDEEFF#6#5#0#".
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
						strCommand.getBytes();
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

					// %03d pads minutes to three digits. is_turn_on true, isOn false, 5 minutes
					// give "AABBCCDDEEFF#7#10005#". Values above 999 add more digits.
					String strCommand = String.format("%s#7#%d%d%03d#", strMac, is_turn_on?1:0, isOn?1:0, nMinute);

					strCommand.getBytes();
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

				// Time goes out as lowercase hex with at least two digits: 30 becomes "1e", so
				// starting gives "…#2#3#07011e#". Values above 255 add more digits.
				String strValue = String.format("%02x",value);
				if(mSocket != null && mSocket.isConnected() && mThread != null)
				{
					String strCommand = strMac + "#2#3#07";
					if(isOn)
						strCommand+="01"+strValue+"#";
					else
						strCommand+="00"+strValue+"#";
					strCommand.getBytes();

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
	}
