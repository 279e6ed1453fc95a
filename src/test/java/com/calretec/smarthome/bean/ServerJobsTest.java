package com.calretec.smarthome.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListView;

import com.calretec.smarthome.utils.NotifyResult;
import com.calretec.smarthome.utils.ServerResult;
import com.calretec.wifi.ClientPreference;
import com.calretec.wifi.no.R;

import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.BindException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceServer;

/** Jobs 6-14: HomeServerSocket against the stand-in, with the callbacks a caller hands in. */
public class ServerJobsTest extends AppFixture {
    /** What the callbacks heard, in order. */
    final List<String> heard = Collections.synchronizedList(new ArrayList<>());

    private void awaitHeard(String event) {
        await(() -> heard.contains(event));
    }

    private final IDeviceInfoCallBack deviceCb = new IDeviceInfoCallBack() {
        public void updateOffline() {
            heard.add("offline");
        }

        public void updateDevices(ServerResult result) {
            heard.add("devices " + result.getMac());
        }

        public void notifyDevices(String mac, NotifyResult.Notify notify) {
            heard.add("notify " + mac);
        }

        public void updateDeviceOnline(String mac, boolean online) {
            heard.add("online " + mac + " " + online);
        }
    };

    private final HomeServerSocket.IPairSensorCallBack pairCb = new HomeServerSocket.IPairSensorCallBack() {
        public void PairSensorFailure(int type, int host_id, String name) {
            heard.add("pair failed " + type + " " + host_id + " " + name);
        }

        public void PairSensorSuccess(int type, int host_id, String name) {
            heard.add("paired " + type + " " + host_id + " " + name);
        }

        public void PairSensorTimeout(int type, int host_id, String name) {
            heard.add("pair timeout");
        }

        public void DeleteSensorsSuccess(int type, int host_id) {
            heard.add("deleted " + type + " " + host_id);
        }

        public void DeleteSensorFailure(int type, int host_id) {
            heard.add("delete failed " + type + " " + host_id);
        }
    };

    private final HomeServerSocket.IModifySensorCallback modifyCb = new HomeServerSocket.IModifySensorCallback() {
        public void modifySuccess(String mac) {
            heard.add("modified " + mac);
        }

        public void modifyFail(String mac) {
            heard.add("modify failed " + mac);
        }
    };

    private final HomeServerSocket.iEmailsEditCallback emailCb = new HomeServerSocket.iEmailsEditCallback() {
        public void onEditEmailSuccess(String mac) {
            heard.add("email " + mac);
        }

        public void onEditEmailFailure(String result) {
            heard.add("email failed");
        }
    };

    private final HomeServerSocket.iRegAccountCallback regCb = new HomeServerSocket.iRegAccountCallback() {
        public void onSuccess() {
            heard.add("account ok");
        }

        public void onFailure(int code) {
            heard.add("account failed " + code);
        }
    };

    private final HomeServerSocket.IAuthorUiCallBack uiCb = new HomeServerSocket.IAuthorUiCallBack() {
        public void onDone() {
            heard.add("done");
        }

        public void onQuery(String mac, int online) {
            heard.add("query " + mac + " " + online);
        }

        public void onGetNickname(String mac, String name) {
            heard.add("nickname " + mac + " " + name);
        }
    };

    @Test
    public void serverPushesUpdateDevicesAndListeners() {
        signIn(A, W);
        socket.addCallback(deviceCb);
        dev(A).setClockParam(true, 1, 8, 0, 9, 0);

        server.play(A + " heartbeat 25.5");
        await(() -> "25.5".equals(dev(A).getTemperature()));
        awaitHeard("notify " + A);
        server.play(A + " online 0");
        awaitHeard("online " + A + " false");
        assertFalse(dev(A).isOnLine());
        server.play(W + " w240 80 0");
        await(() -> dev(W).getTemperatureCfg().W240getPower() == 80);
        server.play(A + " alarm 4 1");
        await(() -> dev(A).monitoring);
        server.play(A + " switch 1");
        await(() -> !dev(A).getClockParam().clockIsOn);
        server.play(A + " type 2");
        await(() -> dev(A).getType() == 2);
        server.play(W + " warning 1");
        await(() -> !dev(W).getTemperatureCfg().powerStatus);
    }

    @Test
    public void clearUserRemovesDeviceAndTheLoopListensOn() {
        signIn(A, W);
        socket.addClearCb((mac, name) -> heard.add("cleared " + mac + " " + name));
        server.play(A + " clear_user");
        awaitHeard("cleared " + A + " dev");
        assertEquals(null, dev(A));
        server.play(W + " heartbeat 30");
        await(() -> "30".equals(dev(W).getTemperature()));
    }

    @Test
    public void thermostatAndClockRepliesUpdateTheDevice() {
        signIn(A);
        ready();
        socket.setTemperatureConfig(A, true, false, 30, -5);
        await(() -> dev(A).getTemperatureCfg().isOn && dev(A).getTemperatureCfg().low == -5);
        assertEquals(30, dev(A).getTemperatureCfg().high);
        assertFalse(dev(A).getTemperatureCfg().isHeatMode);
        ready();
        socket.setTemperatureWarning(A, true, 35, 5);
        await(() -> dev(A).warningIsOn && dev(A).warningHigh == 35 && dev(A).warningLow == 5);
        ready();
        socket.setClock(A, true, 1, 8, 30, 17, 45);
        await(() -> dev(A).getClockParam().clockIsOn && dev(A).getClockParam().startMinute == 30);
        ready();
        socket.setMonitorClock(A, true, 2, 6, 0, 7, 15);
        await(() -> dev(A).monitorParam.clockIsOn && dev(A).monitorParam.endMinute == 15);
        ready();
        socket.setMonitorWarning(A, true);
        await(() -> dev(A).monitoring);
    }

    @Test
    public void keptSettingsComeBackWithSyncModule() {
        signIn(A);
        ready();
        socket.setLightWarning(A, true);
        awaitFrame(A + "#2#3#0601#");
        ready();
        socket.setBeepWarning(A, true, 30);
        awaitFrame(A + "#2#3#07011e#");
        socket.setSyncModuleCallBack(new HomeServerSocket.iSyncModuleCallBack() {
            public void SyncModule(String mac, int module) {
                heard.add("sync " + mac + " " + module);
            }

            public void SyncW240Sensors(String mac, String sensors) {
                heard.add("sensors " + mac + " " + sensors);
            }
        });
        socket.syncModule(A, HomeServerSocket.SYNC_WARN_MODULE);
        awaitHeard("sync " + A + " 3");
        assertTrue(dev(A).lightWarning && dev(A).beepWarning);
        assertEquals(30, dev(A).beepDuration);
    }

    @Test
    public void delayReachesDeviceAndHandler() {
        signIn(A);
        ready();
        socket.delayToTurnOnOrTurnOff(A, 5, true, false);
        awaitFrame(A + "#7#10005#");
        await(() -> dev(A).getDelay().off_delay == 300);
        assertEquals(1, dev(A).getDelay().is_use);
        await(() -> messages.stream().anyMatch(m -> m.startsWith("23:")));
    }

    @Test
    public void fiveClocksAndAlarmsAreQueried() {
        signIn(A);
        socket.set5ClockParams(A, true, "0800");
        awaitFrame(A + "#11#1#0800");
        socket.set5AlarmParams(A, false, "1200");
        awaitFrame(A + "#12#0#1200");
        socket.queryClocksAndAlarms(A, (mac, clocks, alarms) -> heard.add(mac + " " + clocks + " " + alarms));
        awaitHeard(A + " 1#0800 0#1200");
    }

    @Test
    public void timeZoneIsSentAndMarkedDone() {
        signIn(A);
        RuntimeEnvironment.getApplication().getSharedPreferences(ClientPreference.PREFS, 0).edit()
                .putString("timezone_" + A, "+8").commit();
        socket.syncTimeZone(A, "+8", new HomeServerSocket.iTimezoneCb() {
            public void onSetTimeZoneFail() {
                heard.add("tz failed");
            }

            public void onSetTimeZoneSuccess(String tz) {
                heard.add("tz " + tz);
            }
        });
        awaitFrame("#998#" + A + "#+8#");
        awaitHeard("tz +8");
        assertEquals("", ClientPreference.getInstance(null).getTimezone(A));
    }

    @Test
    public void sensorsArePairedDeletedAndModified() {
        signIn(A, W);
        ready();
        socket.pairSensor(A, 1, 1, 4, "door", pairCb);
        awaitHeard("paired 1 4 door");
        ready();
        socket.W240pairSensor(W, 2, 1, 3, 5, "window", pairCb);
        awaitHeard("paired 2 5 window");
        ready();
        socket.DelSensor(A, 1, 1, 4, pairCb);
        awaitHeard("deleted 1 4");
        ready();
        socket.DelSensor(W, 4, 1, 0, pairCb);
        awaitHeard("deleted 4 0");
        ready();
        socket.removeAllSensor(A, 1, pairCb);
        awaitHeard("deleted 2 0");
        ready();
        socket.W240ModifySensor(W, 2, 1, 3, modifyCb);
        awaitFrame(W + "#2#3#080312#");
        awaitHeard("modified " + W);
        heard.clear();
        ready();
        socket.W240ChangeSensorName(W, 3, "hall", modifyCb);
        awaitFrame(W + "#2#3#0903hall#");
        awaitHeard("modified " + W);
    }

    @Test
    public void pairingTimesOutOnlyToItsOwnCallbackAndOnce() throws Exception {
        signIn(A);
        HomeServerSocket.IPairSensorCallBack first = (HomeServerSocket.IPairSensorCallBack) Proxy.newProxyInstance(
                getClass().getClassLoader(), new Class<?>[] {HomeServerSocket.IPairSensorCallBack.class},
                (proxy, method, args) -> heard.add("first " + method.getName()));
        // the stand-in never answers a device it doesn't hold
        String unknown = "001122334455";
        ready();
        socket.pairSensor(unknown, 1, 1, 4, "door", first);
        awaitFrame(unknown + "#5#1#1,4#door#");
        List<Thread> firstWait = pairingWaits();
        ready();
        socket.pairSensor(unknown, 1, 1, 5, "hall", pairCb);
        awaitFrame(unknown + "#5#1#1,5#hall#");
        // an interrupt ends a pairing's 120 s wait at once
        for (Thread wait : firstWait) {
            wait.interrupt();
            wait.join();
        }
        assertTrue(heard.isEmpty());
        for (Thread wait : pairingWaits()) {
            wait.interrupt();
            wait.join();
        }
        assertEquals(Collections.singletonList("pair timeout"), heard);
    }

    private static List<Thread> pairingWaits() {
        List<Thread> waits = new ArrayList<>();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            Method started = thread.getClass().getEnclosingMethod();
            if (started != null && started.getName().equals("pairSensor")) {
                waits.add(thread);
            }
        }
        return waits;
    }

    @Test
    public void w240SettingsGoOutAndShowInRow() {
        signIn(W);
        socket.W240SwitchAlarmMode(W, 2);
        await(() -> dev(W).getTemperatureCfg().W240getAlarmMode() == 2);
        server.play(W + " w240 80 1");
        await(() -> dev(W).getTemperatureCfg().W240getPower() == 80);
        ListView list = activity.findViewById(R.id.devices);
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("80%", text(row, R.id.item_tv_temperature));
        assertEquals("Disarmed", text(row, R.id.item_power_status_or_alarm_status));

        socket.W240SetSound(W, true, 30);
        ready();
        socket.W240setSoundOnOrNot(W, true);
        ready();
        socket.W240setSendEmailOrNot(W, false);
        ready();
        socket.W240setSendMsgWhenPowerModeChanged(W, true);
        ready();
        socket.W240setEmail(W, 1, "a@example.com");
        ready();
        socket.W240DisplayTime(W, true);
        awaitFrame("#997#" + W + "#4#1");
        socket.syncModule(W, HomeServerSocket.SYNC_POWER_MODULE);
        await(() -> "1;0;1;1;a@example.com;;;;;".equals(dev(W).smsAlarm));
        assertEquals(30, dev(W).getTemperatureCfg().doorRingDuration);
        assertTrue(dev(W).getTemperatureCfg().displayTime);
    }

    @Test
    public void alarmSmsAndEmailSettingsAreConfirmed() {
        signIn(A);
        ready();
        socket.setSmsPowerAlarmStatus(A, true);
        awaitFrame("#997#" + A + "#1#1");
        ready();
        socket.setSmsWirelessAlarmStatus(A, false);
        awaitFrame("#997#" + A + "#2#0");
        ready();
        socket.setSmsTemperatureAlarmStatus(A, true);
        awaitFrame("#997#" + A + "#3#1");
        ready();
        socket.setSmsCallingAlarmStatus(A, false);
        awaitFrame("#997#" + A + "#4#0");
        ready();
        socket.setSmsCallingAlarmNumber(A, 2, "5551234");
        awaitFrame("#996#" + A + "#2#5551234");
        ready();
        socket.W230SwitchSendEmail(A, true, emailCb);
        awaitFrame("#994#" + A + "#01#1#");
        ready();
        socket.W230SwitchSendScheduleEmail(A, false, emailCb);
        awaitFrame("#994#" + A + "#02#0#");
        ready();
        socket.W230SwitchSendThermostatEmail(A, true, emailCb);
        awaitFrame("#994#" + A + "#03#1#");
        ready();
        socket.W230SwitchSendAPPPowerEmail(A, true, emailCb);
        awaitFrame("#994#" + A + "#04#1#");
        ready();
        socket.W230Setmail(A, 1, "x@example.com", emailCb);
        awaitFrame("#993#" + A + "#1#x@example.com#");
        await(() -> Collections.frequency(heard, "email " + A) == 5);
    }

    @Test
    public void accountIsRegisteredAndItsInfoKept() {
        signIn(A);
        String email = "new@example.com";
        ready();
        socket.getRegCode(email, false, regCb);
        awaitHeard("account ok");
        ready();
        socket.RegAccount(email, "000000".equals(server.code(email)) ? "111111" : "000000", "secret", null, false, regCb);
        awaitHeard("account failed -1");
        ready();
        socket.RegAccount(email, server.code(email), "secret", null, false, regCb);
        awaitFrame("#991#" + email + "#" + server.code(email) + "#5ebe2294ecd0e0f08eab7690d2a6ee69");
        await(() -> Collections.frequency(heard, "account ok") == 2);

        ready();
        socket.setUserInfo(email, "Ann", "555", new HomeServerSocket.iUpdateUserInfoCallback() {
            public void updateSuccess() {
                heard.add("updated");
            }

            public void updateFail() {
                heard.add("update failed");
            }
        });
        awaitHeard("updated");
        ready();
        socket.getUserInfo(email, new HomeServerSocket.iGetUserInfoCallback() {
            public void getUserInfoSuccess(String name, String phone) {
                heard.add("user " + name + " " + phone);
            }

            public void getUserInfoFail() {
                heard.add("user failed");
            }
        });
        awaitHeard("user Ann 555");
    }

    @Test
    public void deviceIsSharedAndRenamed() {
        signIn(A);
        socket.ApplyToUse(W, 3, "Alarm", (mac, type, name, allow) -> heard.add("author " + mac + " " + type + " " + name + " " + allow), uiCb);
        awaitHeard("author " + W + " 3 Alarm true");
        assertTrue(heard.contains("done"));
        socket.changeServerDeviceName(A, "Hall", new HomeServerSocket.iModifyNickNameCallback() {
            public void onChangeSuccess(String mac) {
                heard.add("renamed " + mac);
            }

            public void onChangeFail(String msg) {
                heard.add("rename failed");
            }
        });
        awaitHeard("renamed " + A);
        socket.queryDevice(A, uiCb);
        awaitHeard("nickname " + A + " Hall");
        awaitHeard("query " + A + " 1");

        ready();
        socket.addDeviceUser(A, "friend@example.com", "Friend");
        await(() -> ("add_user:friend@example.com").equals(EventBus.getDefault().getStickyEvent(String.class)));
        ready();
        socket.getDeviceUser(A);
        await(() -> ("device_user:friend@example.com;").equals(EventBus.getDefault().getStickyEvent(String.class)));
        ready();
        socket.delDeviceUser(A, "friend@example.com");
        await(() -> ("delete_user:friend@example.com").equals(EventBus.getDefault().getStickyEvent(String.class)));
    }

    @Test
    public void recentMessagesArriveAndAreKept() {
        signIn(A, W);
        socket.setMsgCb((mac, msg) -> heard.add("msg " + mac + " " + msg));
        ready();
        socket.switchDeviceStatus(A);
        awaitFrame(A + "#99#0#");
        awaitHeard("msg " + A + " 1:switched on");
        // the callback hears it before it is saved
        await(() -> "1:switched on".equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences(ClientPreference.PREFS, 0).getString("recent_msg_" + A, null)));
        assertEquals(1, socket.getServerCmdResult(A).size());
        assertFalse(socket.getAllMsg("", 0));
        // the account's query brings every signed-in device's messages
        server.play(W + " switch 5");
        heard.clear();
        socket.getAllMsg(EMAIL, 0);
        awaitHeard("msg " + A + " 1:switched on");
        awaitHeard("msg " + W + " 1:switch event 5");
        await(() -> "1:switch event 5".equals(RuntimeEnvironment.getApplication()
                .getSharedPreferences(ClientPreference.PREFS, 0).getString("recent_msg_" + W, null)));

        server.play(A + " heartbeat");
        await(() -> socket.getServerNotify(A).size() == 1);
        assertEquals(2, socket.getServerNotify(null).size());

        socket.setDeviceUnreadMsgCount(A, 12);
        ListView list = activity.findViewById(R.id.devices);
        assertEquals("...", text(list.getAdapter().getView(0, null, list), R.id.unread_count));
        socket.setDeviceUnreadMsgCount(A, 3);
        assertEquals("3", text(list.getAdapter().getView(0, null, list), R.id.unread_count));
    }

    @Test
    public void connectionIsKeptReconnectedAndEnded() throws Exception {
        signIn(A);
        assertTrue(socket.isConnected() && socket.HasStart() && HomeServerSocket.isRunning());
        socket.checkConnectState();
        awaitFrame("\u0001");

        server.close();
        for (int tries = 0; ; tries++) {
            try {
                server = new DeviceServer(18080, A + ":1:23.5");
                break;
            } catch (BindException e) {
                // the old listening socket is still being let go
                if (tries > 25) {
                    throw e;
                }
                Thread.sleep(20);
            }
        }
        awaitFrame(EMAIL + "\t" + EMAIL + "\t\t" + A + "#1#");

        socket.addCallback(deviceCb);
        socket.Logout(true);
        await(() -> HomeServerSocket.mThread == null);
        assertFalse(socket.isConnected() || socket.HasStart() || dev(A).isOnLine());
        socket.checkConnectState();
        await(() -> messages.contains("261:"));
        socket.updateConnectState(false);
        awaitHeard("offline");
    }

    @Test
    public void offLineTellsListenersAndRestartClearsDevices() {
        signIn(A);
        socket.addCallback(deviceCb);
        socket.offLine();
        awaitHeard("offline");
        await(() -> HomeServerSocket.mThread == null && messages.contains("1539"));
        assertFalse(socket.isConnected());

        assertTrue(socket.setTempLogin("127.0.0.1", 18080, EMAIL));
        await(() -> dev(A) != null && socket.HasStart());
        socket.Restart();
        await(() -> HomeServerSocket.mThread == null);
        assertEquals(0, socket.getDevices().size());
    }
}
