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
import com.calretec.smarthome.utils.Warning;
import com.calretec.wifi.ClientPreference;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import org.greenrobot.eventbus.EventBus;

public class HomeServerSocket {
    private static HomeServerSocket instance;
    static Socket mSocket;
    static ServerThread mThread;
    ArrayList<IDeviceInfoCallBack> mCallbacks = new ArrayList<IDeviceInfoCallBack>();
    Map<String,AddDeviceParameters> mAuthormaps = new HashMap<String,AddDeviceParameters>();
    ArrayList<ClearDataCallback> mClearCb = new ArrayList<ClearDataCallback>();
    IAuthorCallBack mAuthorCb = null;
    IAuthorUiCallBack mUiCb = null;
    ISensorChangeCallBack mSensorChangedCb = null;
    ArrayList<DeviceInfo> devices = new ArrayList<DeviceInfo>();
    ArrayList<ServerResult> cmdResults = new ArrayList<ServerResult>();
    ArrayList<NotifyResult> notifies = new ArrayList<NotifyResult>();
    Map<String,AddDeviceParameters> mRegs = new HashMap<String,AddDeviceParameters>();
    iSyncModuleCallBack mModuleCb = null;
    iModifyNickNameCallback mChangeNamecb = null;
    iRegAccountCallback mRegAccountCb = null;
    iUpdateUserInfoCallback mUpdateUserInfoCb = null;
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
    PairSensorParam mPairSensorParam = null;
    iEmailsEditCallback mEditEmailCb = null;
    iAllDeviceMsgCallback mSyncMsgCb = null;


    OutputStream os = null;
    InputStream is = null;
    Handler mHandler = null;
    Activity mActivity = null;


    public static interface IPairSensorCallBack {
        public void PairSensorTimeout(int type,int id,String name);
        public void PairSensorSuccess(int type,int id,String name);
        public void DeleteSensorsSuccess(int type,int id);
        public void DeleteSensorFailure(int type,int id);
        public void PairSensorFailure(int type,int id,String name);
    }




    public static class AddDeviceParameters {
        public int type;
        public String strName;
        public String strMac;
    }

    public static interface ITemperatureMonitor {
        public void updateTempMonitorStatus(String strMac,int nType);
    }

    public static interface iUpdateUserInfoCallback {
        public void updateSuccess();
        public void updateFail();
    }

    class HeartBeatThread extends Thread {
        public void run() {
            byte[] cmd = new byte[1];
            cmd[0] = 1;
            boolean bResult = true;
            while (mSocket != null && !mSocket.isClosed() && mSocket.isConnected() && bResult) {
                try {
                    Thread.sleep(120 * 1000);
                } catch (Exception e) {

                }

                try {
                    if (os != null) {
                        os.write(cmd);
                        os.flush();
                    }
                } catch (Exception e) {
                    bResult = false;
                }
            }
        }
    }

    class ServerThread extends Thread {
        String strTempAccount;
        boolean isRunning = false;
        boolean has_sync_msg = false;
        HeartBeatThread mHeartThread = null;
        SendThread mSendThread = null;

        public void run() {
            // without a full login account a temporary account is required
            String strCurrentAccount = ClientPreference.getInstance(null).getCurrentAccount();
            if (strCurrentAccount == null || strCurrentAccount.trim().length() == 0 || strCurrentAccount.contains("@") == false) {
                if (strTempAccount == null || strTempAccount.trim().length() == 0) {
                    isRunning = false;
                    mThread = null;
                    return;
                }
            }

            while (!isRunning) {
                try {
                    String strIpAddr = Constants.url.DEVICE_SERVER;
                    if (ClientPreference.getInstance(null) != null) {
                        strIpAddr = ClientPreference.getInstance(null).getHostServer();
                    }
                    if (strIpAddr.length() == 0) {
                        strIpAddr = Constants.url.DEVICE_SERVER;
                    }
                    if (mSocket != null && is != null && os != null) {
                        return;
                    }
                    mSocket = new Socket(strIpAddr, 18080);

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

            EventBus.getDefault().post("sever has connect");
            isRunning = true;

            mHeartThread = new HeartBeatThread();
            mHeartThread.start();


            byte[] receive = new byte[20 * 1024];
            boolean isFirst = true;
            // flips on every delay warning so that only every other one triggers a sync
            boolean bDelaySync = false;
            int nFailedTimes = 0;
            while (mSocket != null && (mSocket.isConnected() ||
                    (mSocket != null && !mSocket.isConnected() && nFailedTimes < 5))) {
                int length;
                try {
                    length = is.read(receive);
                } catch (IOException e1) {
                    e1.printStackTrace();
                    continue;
                }
                if (length > 0) {
                    try {
                        String strReceive = new String(receive, 0, length,"UTF-8");
                        //判断json包是否完整
                        if (strReceive.endsWith("}") == false) {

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
                        boolean updateUi = true;
                        ArrayList<String> xx = parseJsons(strReceive);

                        if (xx != null && xx.size() >= 0) {
                            for (int i = 0;i < xx.size();i ++) {
                                String data = xx.get(i);
                                Gson gson = new Gson();
                                Log.d("ddd",data);
                                if (data.contains("operator") == false) {
                                    ServerResult result = null;
                                    try {
                                        result = gson.fromJson(data, ServerResult.class);
                                    } catch (Exception e) {
                                    }
                                    if (result != null) {
                                        if (result.getMac() != null) {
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

                                    SyncModule module = null;
                                    try {
                                        module = gson.fromJson(data, SyncModule.class);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (module != null && module.getSyncmodule() >= 0 && module.getQueries() != null) {
                                        try {
                                            QueryResult[] querys = module.getQueries();
                                            int nFindIndex = -1;
                                            for(int j = 0; j < devices.size(); j ++){
                                                if(devices.get(j).getMac().equals(module.getMac())){
                                                    nFindIndex = j;
                                                    break;
                                                }
                                            }

                                            for(int j = 0; j < module.getQueries().length;j ++){
                                                int clock_Mode = -1;
                                                boolean clock_IsOn = false;
                                                if(nFindIndex >= 0 && querys[j].getTemperature() != null){
                                                    if(mMonitor != null){
                                                        mMonitor.updateTempMonitorStatus(module.getMac(),1);
                                                    }
                                                    devices.get(nFindIndex).setTemperatureWarningParam(querys[j].getTemperature().getIs_on() == 1, querys[j].getTemperature().getHigh(), querys[j].getTemperature().getLow());
                                                    if(mDeviceCb != null){
                                                        mDeviceCb.onUpdate();
                                                    }
                                                }else if(nFindIndex >= 0 && querys[j].getTemperature_config() != null){
                                                    clock_Mode = querys[j].getTemperature_config().getMode();
                                                    clock_IsOn = querys[j].getTemperature_config().getIs_on() == 1;
                                                    devices.get(nFindIndex).setTemperatureCfgParam((clock_Mode == 0),clock_IsOn, querys[j].getTemperature_config().getHigh(), querys[j].getTemperature_config().getLow());
                                                    if(mDeviceCb != null){
                                                        mDeviceCb.onUpdate();
                                                    }
                                                }else if(nFindIndex >= 0 && querys[j].getClock() != null){
                                                    if(mMonitor != null){
                                                        mMonitor.updateTempMonitorStatus(module.getMac(),2);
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
                                                    devices.get(nFindIndex).getTemperatureCfg().W240setDisplayTime(querys[j].getHostParam().display_time == 1);
                                                    devices.get(nFindIndex).getTemperatureCfg().W240setAlarmSoundDuration(querys[j].getHostParam().alarm_sound_duration);
                                                    devices.get(nFindIndex).getTemperatureCfg().W240setDoorRingDuration(querys[j].getHostParam().door_ring_duration);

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

                                            if (mModuleCb != null) {
                                                if (module.getQueries() != null && module.getQueries().length > 0 && module.getQueries()[0].getHost_sensors() != null) {
                                                    mModuleCb.SyncW240Sensors(module.getMac(), module.getQueries()[0].getHost_sensors());
                                                }
                                                mModuleCb.SyncModule(module.getMac(), module.getSyncmodule());
                                            }
                                        } catch (Exception e) {
                                            e.printStackTrace();
                                        }
                                        result = null;
                                    }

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
                                                for(int j = 0;j < devices.size();j ++){
                                                    if(devices.get(j).getMac().equals(msg.getMac())){
                                                        devices.get(j).setOnLine(msg.getOnline() == 1);
                                                    }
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
                                        ClockAndAlarmQuery queryResult = gson.fromJson(data, ClockAndAlarmQuery.class);
                                        if (queryResult != null && mQueryClocksCallback != null) {
                                            mQueryClocksCallback.QuerySuccess(queryResult.getMac(),queryResult.getClocks(), queryResult.getAlarms());
                                            mQueryClocksCallback = null;
                                        }

                                    } else if (data.contains("\"change_name\":1")) {
                                        ChangeNickName changeNickName = gson.fromJson(data, ChangeNickName.class);
                                        if (changeNickName != null && mChangeNamecb != null) {
                                            mChangeNamecb.onChangeSuccess(changeNickName.getMac());
                                            mChangeNamecb = null;
                                        }
                                    }

                                    if (result != null && (result.getCommand() != null || result.getQuery() != null || result.getHostCmd() != null)) {
                                        if (result.getMac() != null) {
                                            if (mRegs.size() > 0 && mRegs.containsKey(result.getMac())) {
                                                AddDeviceParameters params = mRegs.remove(result.getMac());
                                                if (mRegCb != null) {
                                                    if (params != null) {
                                                        mRegCb.regDevice(result.getMac(), params.type);
                                                    }
                                                }
                                            }

                                            for (int j = 0; j < devices.size(); j++) {
                                                if (devices.get(j).getMac() != null && devices.get(j).getMac().toUpperCase().
                                                        equals(result.getMac())) {
                                                    QueryResult[] querys = result.getQuery();
                                                    if (querys != null && querys.length > 0) {
                                                        if (querys[0].getHost() != null) {
                                                            devices.get(j).setTemperature("" + querys[0].getHost().temperature);
                                                            devices.get(j).setOn(querys[0].getHost().is_on == 1 ? true : false);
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
                                                                            final ServerResult finalAddResult1 = result;
                                                                            mHandler.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (devices != null && devices.size() > 0) {
                                                                                        for (int k = 0; k < mCallbacks.size(); k++) {
                                                                                            mCallbacks.get(k).updateDevices(finalAddResult1);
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
                                                                        mMonitor.updateTempMonitorStatus(result.getMac(),1);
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
                                                                        mMonitor.updateTempMonitorStatus(result.getMac(),2);
                                                                    }
                                                                    devices.get(j).setClockParam(commands[k].getParam() == 1, commands[k].getParam1(),commands[k].getParam2(),commands[k].getParam3(),commands[k].getParam4(),commands[k].getParam5());

                                                                } else if(commands[k].getId() == 11){
                                                                    if(mMonitor != null){
                                                                        mMonitor.updateTempMonitorStatus(result.getMac(),2);
                                                                    }
                                                                    devices.get(j).setMonitoring(commands[k].getParam() == 1);

                                                                } else if(commands[k].getId() == 13){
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
                                                                    if(devices.get(j).getType() == 3){
                                                                        devices.get(j).getTemperatureCfg().W240setAlarmMode(commands[k].getParam());
                                                                        if (mHandler != null) {
                                                                            final ServerResult finalAddResult1 = result;
                                                                            mHandler.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (devices != null && devices.size() > 0) {
                                                                                        for (int k = 0; k < mCallbacks.size(); k++) {
                                                                                            mCallbacks.get(k).updateDevices(finalAddResult1);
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
                                                                            final ServerResult finalAddResult1 = result;
                                                                            mHandler.post(new Runnable() {
                                                                                @Override
                                                                                public void run() {
                                                                                    if (devices != null && devices.size() > 0) {
                                                                                        for (int k = 0; k < mCallbacks.size(); k++) {
                                                                                            mCallbacks.get(k).updateDevices(finalAddResult1);
                                                                                        }
                                                                                    }
                                                                                }
                                                                            });
                                                                        }
                                                                    }
                                                                }else if(commands[k].getId() == 253){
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
                                                                    final ServerResult finalAddResult1 = result;
                                                                    mHandler.post(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            if(devices != null && devices.size() > 0){
                                                                                for (int k = 0; k < mCallbacks.size(); k++) {
                                                                                    mCallbacks.get(k).updateDevices(finalAddResult1);
                                                                                }
                                                                            }
                                                                        }
                                                                    });
                                                                }
                                                            }else if(cmdResults[k].id == 4){
                                                                if(mPairSensors != null){
                                                                    int nType = 0;
                                                                    if(cmdResults[k].getParam() >= 1 && cmdResults[k].getParam() <= 5){
                                                                        nType = 1;
                                                                    }else{
                                                                        nType = 2;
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
                                                                    HomeUtils.autoLogin(mActivity,true,mHandler);
                                                                }
                                                            }else if(cmdResults[k].id == 6){
                                                                if(mPairSensors != null){
                                                                    if(cmdResults[k].result == 1){
                                                                        mPairSensors.DeleteSensorsSuccess(8, cmdResults[k].param);
                                                                    }else{
                                                                        mPairSensors.DeleteSensorFailure(8,cmdResults[k].param);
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
                                                                        mPairSensors.DeleteSensorsSuccess(4, cmdResults[k].param);
                                                                    }else{
                                                                        mPairSensors.DeleteSensorFailure(4,cmdResults[k].param);
                                                                    }
                                                                    mPairSensorParam = null;
                                                                }else if(mSensorChangedCb != null){
                                                                    mSensorChangedCb.onSensorChanged(result.getMac());
                                                                }else{
                                                                    HomeUtils.autoLogin(mActivity,true,mHandler);
                                                                }
                                                            }else if(cmdResults[k].id == 3){
                                                                if(mPairSensors != null){
                                                                    if(cmdResults[k].result != 1){
                                                                        if(mPairSensorParam != null){
                                                                            mPairSensors.PairSensorFailure(mPairSensorParam.type, mPairSensorParam.id, mPairSensorParam.name);
                                                                        }
                                                                        mPairSensorParam = null;
                                                                    }
                                                                }
                                                            }else if(cmdResults[k].id == 10){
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
                                                    QueryResult[] resultsQuery = result.getQuery();
                                                    if (resultsQuery != null) {
                                                        for (int k = 0; k < resultsQuery.length; k++) {
                                                            if (resultsQuery[k].getTemperature() != null) {
                                                                if(mMonitor != null){
                                                                    mMonitor.updateTempMonitorStatus(result.getMac(),1);
                                                                }
                                                                devices.get(j).setTemperatureWarningParam(resultsQuery[k].getTemperature().getIs_on() == 1, resultsQuery[k].getTemperature().getHigh(), resultsQuery[k].getTemperature().getLow());
                                                            } else if (resultsQuery[k].getTemperature_config() != null) {
                                                                devices.get(j).setTemperatureCfgParam((resultsQuery[k].getTemperature_config().getMode() == 0), resultsQuery[k].getTemperature_config().getIs_on() == 1, resultsQuery[k].getTemperature_config().getHigh(), resultsQuery[k].getTemperature_config().getLow());
                                                            } else if (resultsQuery[k].getClock() != null) {
                                                                if(mMonitor != null){
                                                                    mMonitor.updateTempMonitorStatus(result.getMac(),2);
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
                                        if (mHandler != null && updateUi) {
                                            final ServerResult finalAddResult1 = result;
                                            mHandler.post(new Runnable() {
                                                @Override
                                                public void run() {
                                                    if (devices != null && devices.size() > 0) {
                                                        for (int k = 0; k < mCallbacks.size(); k++) {
                                                            mCallbacks.get(k).updateDevices(finalAddResult1);
                                                        }
                                                    }
                                                }
                                            });
                                        }
                                        continue;
                                    }

                                    NotifyResult notifyResult = null;
                                    try {
                                        notifyResult = gson.fromJson(data, NotifyResult.class);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    if (notifyResult != null && notifyResult.getClear_user() == 1) {
                                        for (int j = 0; j < devices.size(); j++) {
                                            if (devices.get(j).getMac().equals(notifyResult.getMac())) {
                                                devices.get(j).setType(notifyResult.getType());
                                                String strName = devices.get(j).getName();
                                                devices.remove(j);
                                                for (int k = 0; k < mClearCb.size(); k++) {
                                                    mClearCb.get(k).clearDevice(notifyResult.getMac(), strName);
                                                }
                                                return;
                                            }
                                        }
                                        return;
                                    }
                                    if (notifyResult != null && notifyResult.getNotify() != null) {
                                        notifyResult.setJsons(data);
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
                                        String strNotifyMac = notifyResult.getMac();
                                        if (ClientPreference.getInstance(null) != null) {
                                            long lastTime = ClientPreference.getInstance(null).getLastMsgTime(strNotifyMac);
                                            HomeServerSocket.getInstance().getAllMsg(strNotifyMac, lastTime);
                                        }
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
                                            if (notifyResult.getNotify().getAlarams() != null && notifyResult.getNotify().getAlarams().length > 0) {
                                                Alarm[] alarms = notifyResult.getNotify().getAlarams();
                                                if (alarms != null && alarms.length > 0) {
                                                    for (int j = 0; j < devices.size(); j++) {
                                                        if (devices.get(j).getMac().equals(notifyResult.getMac())) {
                                                            if (alarms[0].getType() == 4 || alarms[0].getType() == 7) {
                                                                devices.get(j).setMonitoring(alarms[0].getAlarm_status() == 1);
                                                            }
                                                            if (alarms[0].getType() == 4 || alarms[0].getType() == 6 || alarms[0].getType() == 7) {
                                                                if (mModuleCb != null) {
                                                                    mModuleCb.SyncModule(notifyResult.getMac(), 3);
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
                                            bDelaySync = !bDelaySync;
                                            if (bDelaySync) {
                                                new Thread() {
                                                    @Override
                                                    public void run() {
                                                        HomeServerSocket.this.syncModule(strTempMac, 0);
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
                    nFailedTimes = 0;
                } else if (nFailedTimes <= 5) {
                    // nothing was read: reopen the connection and log in again
                    try {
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
                            mSocket = new Socket(strIpAddr, 18080);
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
                            isRunning = false;
                            return;
                        }
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                    nFailedTimes ++;
                }
            }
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
    }

}
