package com.calretec.smarthome.bean;

import android.os.Handler;
import java.io.UnsupportedEncodingException;
import java.net.Socket;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class HomeServerSocket {

	private static HomeServerSocket instance;
	// Socket对象
	static Socket mSocket = null;
	// socket通信线程
	static ServerThread mThread = null;
	
	iRegAccountCallback mRegAccountCb = null;
	iGetUserInfoCallback mUserInfoCb = null;
	iUpdateUserInfoCallback mUpdateUserInfoCb = null;

	Handler mHandler = null;

	// Raw command bytes queued on the server thread
	class SendBuf {
		byte[] pSendbuf = null;
	}

	public interface iRegAccountCallback {
		void onSuccess();
		void onFailure(int error);
	}

	public interface iGetUserInfoCallback {
		void getUserInfoSuccess(String name,String contactNumber);
		void getUserInfoFail();
	}
	
	public interface iUpdateUserInfoCallback {
		void updateSuccess();
		void updateFail();
	}
	
	String strTempAccount = "";
	
	long last_cmd = 0;
	
	public interface iEmailsEditCallback {
		void onEditEmailSuccess(String status);
		void onEditEmailFailure(String error);
	}

	iEmailsEditCallback mEditEmailCb = null;
	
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
			    	strCmd += "#3#";
			    	if(isOn)
			    		strCmd += "1";
			    	else
			    		strCmd += "0";
			    	strCmd.getBytes();
			    	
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
			    	strCmd += "#4#";
			    	if(isOn)
			    		strCmd += "1";
			    	else
			    		strCmd += "0";
			    	strCmd.getBytes();
			    	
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
			    	strCmd += "#01#";
			    	if(bsend)
			    		strCmd += "1#";
			    	else
			    		strCmd += "0#";
			    	strCmd.getBytes();
			    	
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
			    	strCmd += "#02#";
			    	if(bsend)
			    		strCmd += "1#";
			    	else
			    		strCmd += "0#";
			    	strCmd.getBytes();
			    	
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
			    	strCmd += "#03#";
			    	if(bsend)
			    		strCmd += "1#";
			    	else
			    		strCmd += "0#";
			    	strCmd.getBytes();
			    	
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
			    	strCmd += "#04#";
			    	if(bsend)
			    		strCmd += "1#";
			    	else
			    		strCmd += "0#";
			    	strCmd.getBytes();
			    	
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
			    	strCmd.getBytes();
			    	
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
		if(email==null || email.length()<0)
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
                	String strCmd = "#990#";
			    	strCmd += email;
					strCmd.getBytes();
			    	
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
		if(email==null || email.length()<0 || strName==null || strName.length()<=0)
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
					strCmd.getBytes();
			    	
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
		if(email==null || email.length()<0)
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
            		MessageDigest   digest;
            		try {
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
    			    	strCmd.getBytes();
    			    	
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
		if(email==null || email.length()<0)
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
			    	strCmd.getBytes();
			    	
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
			    	strCmd.getBytes();
			    	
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

}
