package com.calretec.smarthome.bean;

import android.os.Handler;
import android.os.Message;
import com.calretec.wifi.ClientPreference;
import java.net.Socket;

/**
 * Builds text command frames for a home device and hands them to the shared ServerThread queue.
 * Every send runs on its own short-lived thread, so callers never block on the socket.
 */
public class HomeServerSocket 
{
	/**
	 * These are static, so every instance queues through the same thread and socket. The worker
	 * threads read them again after their wait because they can change meanwhile.
	 */
	static ServerThread 						mThread				= null;
	static Socket								mSocket				= null;
	
	/**
	 * Results of sensor pairing and deletion. removeAllSensor stores it; nothing in this class
	 * calls it.
	 */
	public interface IPairSensorCallBack{
		void PairSensorSuccess(int id,int type,String max);
		void PairSensorFailure(int id,int reason,String max);
		void PairSensorTimeout(int retry,int is_done,String max);
		void DeleteSensorsSuccess(int host_id,int paired);
		void DeleteSensorFailure(int paired,int type);
	}
	IPairSensorCallBack mPairSensors = null;
	
	public interface iQueryClockAndAlarmCallback{
		void QuerySuccess(String clocks,String alarms,String cmd);
	}
	iQueryClockAndAlarmCallback mQueryClocksCallback = null;
	
	public interface iTimezoneCb{
		void onSetTimeZoneFail();
		void onSetTimeZoneSuccess(String tz);
	}
	
	/**
	 * Records the kind of the last command that passed the throttle, set before the mac check.
	 * setClock sets both flags; setTemperatureConfig sets only isTemperatureCmd.
	 */
	boolean isClockCmd = false;
	boolean isTemperatureCmd = false;
	/**
	 * Time in ms of the last accepted throttled command. 0 means none yet, so the first call
	 * always passes. It is updated before the mac is checked, so a call with a bad mac still
	 * starts the 2 s window.
	 */
	long last_cmd = 0;
	/**
	 * When this is null, throttle rejections, send errors and timezone failures are reported to
	 * nobody.
	 */
	Handler mHandler = null;
	
	/**
	 * Holds its own copy of the frame bytes handed to addSend.
	 */
	class SendBuf
	{
		byte pSendbuf[] = null;
		
	}
	
	/**
	 * Sends "<mac>#11#<1|0>#<value>" with no trailing '#'. Only a 12- or 15-character mac is
	 * accepted, unlike the 12..16 range of most other methods.
	 */
	public void set5ClockParams(final String strmac,final boolean isOn,final String strValue)
	{
		if((strmac==null || (strmac.length()!=12 && strmac.length()!=15)))
		{
			return;
		}
		new Thread()  
        {  
            public void run() 
            {        	
// break AAA leaves the labelled if block, which ends run() without sending.
AAA:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		try
       		 		{
       		 			// There is a single 200 ms grace period for the send thread to start.
       		 			// There is no retry loop; the checks below decide whether anything is
       		 			// sent.
       		 			if(mThread==null || mThread.isRunning==false)
       		 				Thread.sleep(200);
       		 					
       		 			
       		 		}
       		 		catch(Exception e)
       		 		{
       		 			;
       		 		}
       		 		
       		 		// Checked again because the socket may have dropped during the wait.
       		 		if(mSocket==null || mSocket.isConnected()==false)
       		 			break AAA;
       		 		if(mThread==null)
   		 				break AAA;
   		 			
       		 		String send = strmac+"#11#";
       		 		if(isOn)
       		 			send += "1#"+strValue;	
       		 		else
       		 			send += "0#"+strValue;
       		 	
					byte[] a = send.getBytes();		
				try
				{
					SendBuf pSendbuf = new SendBuf();
					
					
					// Encoded with the platform default charset, so non-ASCII text in the
					// arguments yields more bytes than characters.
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

	/**
	 * Same as set5ClockParams but with command 12.
	 */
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
AAA:
       		 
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
       		 			break AAA;
   		 			if(mThread==null)
   		 				break AAA;
   		 			
       		 		String send = strmac+"#12#";
       		 		if(isOn)
       		 			send += "1#"+strValue;	
       		 		else
       		 			send += "0#"+strValue;
       		 	
					byte[] a = send.getBytes();		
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
	 * Sends "<mac>#13#". cb is stored before the mac check, so even a rejected call replaces the
	 * previous callback. Nothing in this class calls it.
	 */
	public void queryClocksAndAlarms(final String strmac,iQueryClockAndAlarmCallback cb)
	{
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
 		 			// The wait happens before the socket check here, unlike set5ClockParams, so a
 		 			// socket that connects during the 200 ms still gets the frame.
 		 			if(mThread==null || mThread.isRunning==false)
 		 				Thread.sleep(200);
 		 		}
 		 		catch(Exception e)
 		 		{
 		 			;
 		 		}
 		 		
            	
AAA:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break AAA;
   		 			
       		 		String send = strmac+"#13#";
       		 		
       		 	
					byte[] a = send.getBytes();		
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
	 * Sends "<mac>#98#<nModule>"; for example, nModule 2 gives "<mac>#98#2".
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
 		 		
            	
AAA:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break AAA;
   		 			
       		 		String send = strMac+"#98#"+nModule;
       		 		
       		 	
					byte[] a = send.getBytes();		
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
	 * This frame begins with the command and puts the mac after it: "#998#<mac>#<tz>#".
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
 		 		
            	
AAA:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		// If the send thread is missing, neither callback fires.
       		 		if(mThread==null)
   		 				break AAA;
   		 			
       		 		String send = "#998"+"#"+strMac+"#"+tz+"#";
       		 		
       		 	
					byte[] a = send.getBytes();		
				try
				{
					SendBuf pSendbuf = new SendBuf();
					
					
					byte[] btmp = send.getBytes();
					pSendbuf.pSendbuf =new byte[btmp.length];
					System.arraycopy(btmp, 0, pSendbuf.pSendbuf, 0, btmp.length);
					
					
					
					
					mThread.addSend(pSendbuf);
					// Success is recorded and reported on this worker thread as soon as the frame
					// is queued, not when the device answers, so cb is called off the main thread.
					ClientPreference.getInstance(null).setTimeZoneSuccess(strMac);
					if(cb!=null)
						cb.onSetTimeZoneSuccess(tz);
	    
				}
				catch(Exception e)
				{
					// Failures go through mHandler instead, so they arrive on the handler's
					// thread. With no handler, cb hears nothing.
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
       		 		if(mHandler!=null)mHandler.post(new Runnable()
					{

						@Override
						public void run() 
						{
							if(cb!=null)
								cb.onSetTimeZoneFail();
							
						}
						
					});
       		 		break AAA;
       		 	}
					
            }
            
        };
        
        th.start();
	}
	
	/**
	 * Sends "<mac>#6#1#<host_id>,0#"; for example, host_id 3 gives "<mac>#6#1#3,0#". The callback
	 * is stored only when the throttle lets the call through.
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
				// The call is dropped and last_cmd is left unchanged, so the 2 s window keeps
				// running from the last accepted command.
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
            	
AAA:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break AAA;
   		 			
       		 		String send = strMac+"#6#1#"+host_id+","+0+"#";
       		 		
       		 		byte[] a = send.getBytes();		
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
       					// Send errors are posted as what 0x105, with the exception message (which
       					// may be null) in obj.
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
	 * Frame is "<mac>#2#3#01" + on (01/00) + mode (00 heat, 01 otherwise) + high + low + "#". For
	 * example, on, not heat, 30, -5 gives "<mac>#2#3#0101011efb#".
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
            	
AAA:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break AAA;
   		 			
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
       		 		// For example, -5 formats as fffffffb and is cut to fb. Positive values are
       		 		// not cut, so anything above 255 takes three or more digits (300 gives 12c)
       		 		// and shifts every field after it.
       		 		if(high<0)tmp = tmp.substring(tmp.length()-2);
       		 		send += tmp;
       		 		tmp = String.format("%02x", low);
       		 		if(low<0)tmp = tmp.substring(tmp.length()-2);
       		 		send += tmp;
					
       		 		
       		 		send += "#";
       		 		
       		 		byte[] a = send.getBytes();		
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
	 * Same layout with subcommand 02 and no mode byte: "<mac>#2#3#02" + on + high + low + "#".
	 */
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
            	
AAA:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break AAA;
   		 			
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
       		 		
       		 		byte[] a = send.getBytes();		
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
	 * Subcommand 03 is the on flag, then type, start hour, start minute, end hour and end minute
	 * as two hex digits each. For example, type 1 from 08:30 to 17:45 gives "01081e112d".
	 * Negatives are not trimmed here, so each value must stay within 0..255.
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
            	
AAA:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break AAA;
   		 			
       		 		String send = strmac+"#2#3#03";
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
       		 		
       		 		byte[] a = send.getBytes();		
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
	 * Same frame as setClock with subcommand 04, but it clears both command flags.
	 */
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
            	
AAA:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break AAA;
   		 			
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
       		 		
       		 		byte[] a = send.getBytes();		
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
	 * Subcommand 05 carries only the on flag: "<mac>#2#3#0501#" or "<mac>#2#3#0500#".
	 */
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
            	
AAA:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break AAA;
   		 			
       		 		String send = strmac+"#2#3#05";
       		 		if(isOn)
       		 		{
       		 			send += "01#";
       		 		}
       		 		else
       		 		{
       		 			send += "00#";
       		 		}

       		 		
					
       		 		
       		 		
       		 		byte[] a = send.getBytes();		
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
	 * Subcommand 06, same shape as setMonitorWarning.
	 */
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
            	
AAA:
       		 
       		 	if(mSocket!=null && mSocket.isConnected())
       		 	{
       		 		
       		 		if(mThread==null)
   		 				break AAA;
   		 			
       		 		String send = strmac+"#2#3#06";
       		 		if(isOn)
       		 		{
       		 			send += "01#";
       		 		}
       		 		else
       		 		{
       		 			send += "00#";
       		 		}

       		 		
					
       		 		
       		 		
       		 		byte[] a = send.getBytes();		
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

}
