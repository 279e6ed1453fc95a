/*
 * Drives the start screen through its own views: the tests type into the MAC, name and email
 * fields, click buttons, list rows and settings entries, and then check the device list adapter,
 * toasts, spinner contents and the frames the server receives. The helpers build on each other:
 * type fills a field, addThroughScreen and loginThroughScreen type and then click, and row renders
 * one device row from the list adapter. Most tests call start() first. A test that needs a live
 * connection signs in and waits for socket.HasStart(), and waits for a device to show online
 * before sending it commands.
 */
package com.calretec.smarthome.bean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.database.DataSetObserver;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;

import com.calretec.smarthome.adapter.DeviceListAdapter;
import com.calretec.wifi.no.R;

import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Jobs 1-5, 15 and 16: the start screen, driven through its own views. */
public class AppStartTest extends AppFixture {

    private void type(int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private ListView devices() {
        return activity.findViewById(R.id.devices);
    }

    /**
     * Passes a null convertView, so each call builds a new row from the adapter's current data;
     * callers render it again after every change instead of keeping an old view.
     */
    private View row(int position) {
        return devices().getAdapter().getView(position, null, devices());
    }

    /**
     * Sets both fields before the click. The MAC may be given in lower case, as
     * addedDeviceShowsStateFromServer does.
     */
    private void addThroughScreen(String mac, String name) {
        type(R.id.mac, mac);
        type(R.id.name, name);
        activity.findViewById(R.id.add).performClick();
    }

    private void loginThroughScreen(String email) {
        type(R.id.email, email);
        activity.findViewById(R.id.login).performClick();
    }

    @Test
    public void deviceListAdapterShowsAddedDeviceAndRedrawsOnRename() {
        // The adapter posts on the main looper, so its redraws run only when idle(0) drains that
        // looper. The observer counts each data-set change notice.
        DeviceListAdapter adapter = new DeviceListAdapter(RuntimeEnvironment.getApplication(), new Handler(Looper.getMainLooper()));
        AtomicInteger redraws = new AtomicInteger();
        adapter.registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                redraws.incrementAndGet();
            }
        });
        DeviceInfo device = new DeviceInfo(A, "Kitchen", 1, true);
        device.setTemperature("23.7");
        socket.addDevice(device);
        idle(0);
        // Each socket update gives one change notice: adding the device makes the count 1, and the
        // rename below makes it 2.
        assertEquals(1, redraws.get());
        ListView list = new ListView(RuntimeEnvironment.getApplication());
        View row = adapter.getView(0, null, list);
        assertEquals("Kitchen", text(row, R.id.item_tv_name));
        // The temperature 23.7 is shown as 23°C, so the row truncates the fraction instead of
        // rounding it to 24.
        assertEquals("23°C", text(row, R.id.item_tv_temperature));

        socket.changeDeviceName(A, "Hall");
        idle(0);
        assertEquals(2, redraws.get());
        assertEquals("Hall", text(adapter.getView(0, null, list), R.id.item_tv_name));
    }

    @Test
    public void startOpensWithDeviceListSpinnersAndSettings() {
        start();
        assertEquals(0, devices().getAdapter().getCount());
        // The five settings rows and the ten day choices exist before any sign-in.
        assertEquals(5, ((ListView) activity.findViewById(R.id.settings)).getAdapter().getCount());
        assertEquals(10, ((Spinner) activity.findViewById(R.id.day)).getAdapter().getCount());
    }

    @Test
    public void signInSendsAccountAndListedDevicesAndRefusesBadEmail() {
        start();
        // An address that is not shaped like an email is refused on the screen. A toast appears
        // and no connection starts.
        loginThroughScreen("not-an-email");
        assertEquals(activity.getString(R.string.login_refused), ShadowToast.getTextOfLatestToast());
        assertFalse(socket.HasStart());

        socket.addDevice(new DeviceInfo(A, "Kitchen", 1, true));
        socket.addDevice(new DeviceInfo(W, "Alarm", 3, true));
        loginThroughScreen(EMAIL);
        // The login frame as checked here: the email, a tab, the email again, two tabs, then each
        // listed device as MAC#1# joined by ';'. Devices added before sign-in are carried in it.
        awaitFrame(EMAIL + "\t" + EMAIL + "\t\t" + A + "#1#;" + W + "#1#");
        // Sign-in counts as done only when the socket reports it has started and its connection
        // thread has both a send thread and a heartbeat thread.
        await(() -> socket.HasStart() && HomeServerSocket.mThread.mSendThread != null
                && HomeServerSocket.mThread.mHeartThread != null);
    }

    @Test
    public void addedDeviceShowsStateFromServer() {
        start();
        loginThroughScreen(EMAIL);
        await(socket::HasStart);
        addThroughScreen("aabbccddeeff", "Kitchen");
        // The row shows Online only after the server's reply is applied, so the test waits on both
        // the row count and the state text.
        await(() -> devices().getAdapter().getCount() == 1 && text(row(0), R.id.online_state).equals("Online"));
        View row = row(0);
        assertEquals("Kitchen", text(row, R.id.item_tv_name));
        assertEquals("23°C", text(row, R.id.item_tv_temperature));
        assertEquals("Off", text(row, R.id.item_power_status_or_alarm_status));
    }

    @Test
    public void rowClickSwitchesDeviceAndRefusesUnknownOrTooSoon() {
        start();
        loginThroughScreen(EMAIL);
        await(socket::HasStart);
        addThroughScreen(A, "Kitchen");
        await(() -> dev(A).isOnLine());

        // The first click switches the device. The frame A#2#1# goes out, and the status text
        // becomes On once the reply is applied.
        devices().performItemClick(row(0), 0, 0);
        awaitFrame(A + "#2#1#");
        await(() -> text(row(0), R.id.item_power_status_or_alarm_status).equals("On"));

        // A second click right after the first falls inside the throttle window and is refused
        // with the cmd_too_soon toast.
        devices().performItemClick(row(0), 0, 0);
        idle(0);
        assertEquals(activity.getString(R.string.cmd_too_soon), ShadowToast.getTextOfLatestToast());

        ready();
        // A MAC that was never added is not in the device list, so switchDeviceStatus answers with
        // its unknown-device toast.
        socket.switchDeviceStatus("000000000000");
        idle(0);
        assertEquals("没有该设备", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void deleteIconRemovesRow() {
        start();
        // No sign-in is needed here: the row and dev(A) exist locally, and the delete icon removes
        // both of them.
        addThroughScreen(A, "Kitchen");
        idle(0);
        row(0).findViewById(R.id.delete).performClick();
        idle(0);
        assertEquals(0, devices().getAdapter().getCount());
        assertEquals(null, dev(A));
    }

    @Test
    public void settingsRowsShowAndSwitchAccountOrExit() {
        start();
        ListView settings = activity.findViewById(R.id.settings);
        String[] titles = {"License", "Messages", "About", "Switch account", "Exit"};
        for (int i = 0; i < titles.length; i++) {
            View row = settings.getAdapter().getView(i, null, settings);
            assertEquals(titles[i], text(row, R.id.tv_setting));
            assertNotNull(((ImageView) row.findViewById(R.id.img_setting_icon)).getDrawable());
            // Only the first three rows (License, Messages, About) show the forward arrow. Switch
            // account and Exit hide it with GONE.
            assertEquals(i < 3 ? View.VISIBLE : View.GONE, row.findViewById(R.id.img_setting_futher).getVisibility());
        }

        loginThroughScreen(EMAIL);
        addThroughScreen(A, "Kitchen");
        await(() -> dev(A) != null && dev(A).isOnLine());
        // Switch account, at position 3, ends the connection thread and empties the device list.
        settings.performItemClick(null, 3, 0);
        await(() -> HomeServerSocket.mThread == null);
        assertEquals(0, socket.getDevices().size());

        loginThroughScreen(EMAIL);
        addThroughScreen(A, "Kitchen");
        await(() -> dev(A) != null && dev(A).isOnLine());
        // Exit, at position 4, finishes the activity and stops the thread. Unlike switch account,
        // it keeps the device in the list and marks it offline.
        settings.performItemClick(null, 4, 0);
        assertTrue(activity.isFinishing());
        await(() -> HomeServerSocket.mThread == null);
        assertFalse(dev(A).isOnLine());
    }

    @Test
    public void clockSpinnersFeedSetClock() {
        start();
        Spinner[] spinners = {activity.findViewById(R.id.day), activity.findViewById(R.id.start_hour),
                activity.findViewById(R.id.start_minute), activity.findViewById(R.id.end_hour),
                activity.findViewById(R.id.end_minute)};
        // The counts are 10 days, 24 hours, 60 minutes, 24 hours and 60 minutes. The picks are
        // indexes into those lists.
        int[] counts = {10, 24, 60, 24, 60};
        int[] picks = {2, 8, 30, 17, 45};
        for (int i = 0; i < spinners.length; i++) {
            assertEquals(counts[i], spinners[i].getAdapter().getCount());
            spinners[i].setSelection(picks[i]);
        }
        // The minute item at index 30 reads 30, so a minute index equals its minute value.
        assertEquals("30", text(spinners[2].getAdapter().getView(30, null, spinners[2]), R.id.tv_content));

        loginThroughScreen(EMAIL);
        addThroughScreen(A, "Kitchen");
        await(() -> dev(A).isOnLine());
        activity.findViewById(R.id.set).performClick();
        // The last four hex pairs in the frame, 08, 1e, 11 and 2d, equal the picked 8, 30, 17 and
        // 45.
        awaitFrame(A + "#2#3#030102081e112d#");
        // Waiting for clockIsOn and endMinute 45 shows that the setting was stored on the device,
        // not just sent.
        await(() -> dev(A).getClockParam().clockIsOn && dev(A).getClockParam().endMinute == 45);
    }
}
