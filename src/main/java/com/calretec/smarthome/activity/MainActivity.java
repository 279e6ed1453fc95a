/*
 * Builds the start screen and connects its views to the shared HomeServerSocket singleton.
 * onCreate registers a main-looper handler, this activity as the device callback and a clear
 * callback, then wires the sign-in, add, device list, clock and settings views to socket calls.
 * Each device callback and the clear callback redraws the list through runOnUiThread, so the
 * adapter is touched only on the main thread. Handler messages become toasts. onResume and onPause
 * tell the socket whether the app is in the foreground. ClientPreference.getInstance(this) must
 * run before the login click, which reads the instance with getInstance(null).
 */
package com.calretec.smarthome.activity;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.Toast;

import com.calretec.smarthome.adapter.DeviceListAdapter;
import com.calretec.smarthome.adapter.SettingAdapter;
import com.calretec.smarthome.adapter.SpinnerDayAdapter;
import com.calretec.smarthome.adapter.SpinnerHourAdapter;
import com.calretec.smarthome.adapter.SpinnerMinAdapter;
import com.calretec.smarthome.bean.DeviceInfo;
import com.calretec.smarthome.bean.HomeServerSocket;
import com.calretec.smarthome.bean.IDeviceInfoCallBack;
import com.calretec.smarthome.utils.NotifyResult;
import com.calretec.smarthome.utils.ServerResult;
import com.calretec.wifi.ClientPreference;
import com.calretec.wifi.no.R;

/**
 * The start screen: sign in, add devices, the device list, the clock and the settings.
 */
public class MainActivity extends Activity implements IDeviceInfoCallBack {

	private static final int[] SETTING_ICONS = {R.drawable.ic_license, R.drawable.ic_msg, R.drawable.ic_about,
			R.drawable.ic_switch_account, R.drawable.ic_exit};
	private static final int[] SETTING_TITLES = {R.string.license_setting, R.string.msg_setting, R.string.about,
			R.string.switch_account, R.string.exit};

	private DeviceListAdapter mDeviceAdapter;

	private final Handler mHandler = new Handler(Looper.getMainLooper()) {
		@Override
		public void handleMessage(Message msg) {
			// Maps four message codes to toasts. Only 1537 shows the message's own obj as text;
			// the other three show fixed strings, and any other code is ignored.
			if (msg.what == 1537) {
				show(String.valueOf(msg.obj));
			} else if (msg.what == 1540) {
				show(getString(R.string.cmd_too_soon));
			} else if (msg.what == 261) {
				show(getString(R.string.network_error));
			} else if (msg.what == 1539) {
				show(getString(R.string.connection_ended));
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Creates the preference instance on this context; without it the login click's
		// getInstance(null) would return null.
		ClientPreference.getInstance(this);
		setContentView(R.layout.activity_main);
		// The socket is a process-wide singleton, so the handler and callbacks registered below go
		// to the same object every time onCreate runs.
		final HomeServerSocket server = HomeServerSocket.getInstance();
		server.setHandler(this, mHandler);
		server.addCallback(this);
		server.addClearCb(new HomeServerSocket.ClearDataCallback() {
			@Override
			public void clearDevice(String strMac, String strDeviceName) {
				redraw();
			}
		});

		final EditText email = (EditText) findViewById(R.id.email);
		final EditText mac = (EditText) findViewById(R.id.mac);
		final EditText name = (EditText) findViewById(R.id.name);
		findViewById(R.id.login).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The host comes from the saved host-server setting, which is "" when unset; a
				// false return from setTempLogin is reported as a refused login.
				if (!server.setTempLogin(ClientPreference.getInstance(null).getHostServer(), 18080,
						email.getText().toString())) {
					show(getString(R.string.login_refused));
				}
			}
		});
		findViewById(R.id.add).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Builds the device from the two text fields with type 0 and the master flag set,
				// lists it with addDevice, then calls Login for its MAC.
				DeviceInfo device = new DeviceInfo(mac.getText().toString(), name.getText().toString(), 0, true);
				server.addDevice(device);
				server.Login(device.getMac());
			}
		});

		ListView devices = (ListView) findViewById(R.id.devices);
		// The adapter gets the same handler as the socket; its delete callback only forwards the
		// MAC to deleteDevice.
		mDeviceAdapter = new DeviceListAdapter(this, mHandler);
		mDeviceAdapter.setDeleteCallback(new DeviceListAdapter.DeleteCallback() {
			@Override
			public void onDelete(String strMac) {
				server.deleteDevice(strMac);
			}
		});
		devices.setAdapter(mDeviceAdapter);
		devices.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// A tap on a row switches the device whose MAC is at that position in the adapter.
				server.switchDeviceStatus(((DeviceInfo) mDeviceAdapter.getItem(position)).getMac());
			}
		});

		final Spinner day = (Spinner) findViewById(R.id.day);
		final Spinner startHour = (Spinner) findViewById(R.id.start_hour);
		final Spinner startMinute = (Spinner) findViewById(R.id.start_minute);
		final Spinner endHour = (Spinner) findViewById(R.id.end_hour);
		final Spinner endMinute = (Spinner) findViewById(R.id.end_minute);
		day.setAdapter(new SpinnerDayAdapter(this));
		startHour.setAdapter(new SpinnerHourAdapter(this));
		startMinute.setAdapter(new SpinnerMinAdapter(this));
		endHour.setAdapter(new SpinnerHourAdapter(this));
		endMinute.setAdapter(new SpinnerMinAdapter(this));
		findViewById(R.id.set).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// The adapters' items are null: the selected position is the day, hour or minute.
				server.setClock(mac.getText().toString(), true, day.getSelectedItemPosition(),
						startHour.getSelectedItemPosition(), startMinute.getSelectedItemPosition(),
						endHour.getSelectedItemPosition(), endMinute.getSelectedItemPosition());
			}
		});

		// Row i has function i: LICENSE_SETTING is 0 and EXIT is 4.
		SettingAdapter.SettingData[] rows = new SettingAdapter.SettingData[SETTING_TITLES.length];
		// SETTING_ICONS and SETTING_TITLES are read in parallel by index, so both must keep the
		// same length and order; row i's function is simply i.
		for (int i = 0; i < rows.length; i++) {
			rows[i] = new SettingAdapter.SettingData();
			rows[i].resid = SETTING_ICONS[i];
			rows[i].strTitle = getString(SETTING_TITLES[i]);
			rows[i].function = i;
		}
		ListView settings = (ListView) findViewById(R.id.settings);
		settings.setAdapter(new SettingAdapter(this, rows));
		settings.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				// Only the switch-account and exit rows act here. Switch account calls
				// Logout(false), while exit calls Logout(true) and then closes the activity.
				if (position == SettingAdapter.SWITCH_ACCOUNT) {
					server.Logout(false);
				} else if (position == SettingAdapter.EXIT) {
					server.Logout(true);
					finish();
				}
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Paired with onPause so the socket always knows whether the screen is visible.
		HomeServerSocket.getInstance().switchApp2Foreground();
	}

	@Override
	protected void onPause() {
		super.onPause();
		HomeServerSocket.getInstance().switchApp2Background();
	}

	private void show(String text) {
		Toast.makeText(this, text, Toast.LENGTH_SHORT).show();
	}

	/**
	 * Callers may run on any thread; the adapter refresh is posted to the UI thread.
	 */
	private void redraw() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				mDeviceAdapter.updateDevices();
			}
		});
	}

	@Override
	public void updateOffline() {
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				show(getString(R.string.connection_lost));
			}
		});
	}

	@Override
	public void updateDevices(ServerResult result) {
		redraw();
	}

	@Override
	public void notifyDevices(String mac, NotifyResult.Notify notify) {
		redraw();
	}

	@Override
	public void updateDeviceOnline(String mac, boolean online) {
		redraw();
	}
}
