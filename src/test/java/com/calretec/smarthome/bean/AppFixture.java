package com.calretec.smarthome.bean;

import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.TextView;

import com.calretec.smarthome.activity.MainActivity;
import com.calretec.wifi.ClientPreference;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import stubs.DeviceServer;

/**
 * The app as it starts, with the stand-in device server on 127.0.0.1:18080 (the host-server
 * setting points there) holding a plain device A and a W240 alarm host W.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppFixture {
    static final String A = "AABBCCDDEEFF";
    static final String W = "A1B2C3D4E5F6";
    static final String EMAIL = "me@example.com";

    DeviceServer server;
    HomeServerSocket socket;
    MainActivity activity;
    /** What reached the handler: "what" or "what:obj". */
    final List<String> messages = Collections.synchronizedList(new ArrayList<>());

    @Before
    public void startStandIn() throws Exception {
        socket = HomeServerSocket.getInstance();
        server = new DeviceServer(18080, A + ":1:23.5", W + ":3:21");
        RuntimeEnvironment.getApplication().getSharedPreferences(ClientPreference.PREFS, 0).edit()
                .putString(ClientPreference.HOST_SERVER, "127.0.0.1").commit();
    }

    @After
    public void stopAll() throws Exception {
        socket.Logout(false);
        await(() -> HomeServerSocket.mThread == null);
        server.close();
        // the next test starts with a new HomeServerSocket, as a new process would
        Field instance = HomeServerSocket.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    MainActivity start() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        return activity;
    }

    /** Starts the app with these devices listed, hears the handler and signs in. */
    void signIn(String... macs) {
        start();
        socket.setHandler(activity, new Handler(Looper.getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                messages.add(msg.what + (msg.obj == null ? "" : ":" + msg.obj));
            }
        });
        for (String mac : macs) {
            socket.addDevice(new DeviceInfo(mac, "dev", 0, true));
        }
        assertTrue(socket.setTempLogin("127.0.0.1", 18080, EMAIL));
        for (String mac : macs) {
            await(() -> socket.getDeviceInfo(mac).isOnLine());
        }
    }

    DeviceInfo dev(String mac) {
        return socket.getDeviceInfo(mac);
    }

    /** The next throttled command may go at once. */
    void ready() {
        socket.last_cmd = 0;
    }

    void awaitFrame(String frame) {
        await(() -> server.frames.contains(frame));
    }

    /** Runs the main looper until the condition holds, for 6 s at most. */
    static void await(BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 6000;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            idle(20);
        }
    }

    static void idle(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }
}
