package com.calretec.smarthome.activity;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.calretec.wifi.ClientPreference;
import com.calretec.wifi.no.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts the app the way a user does (README): Android's part runs under Robolectric, the device
 * server is the stand-in that the start command runs on 127.0.0.1. Signs in with -Demail, adds
 * each MAC:name of -Ddevices through the screen's own views, and prints what the screen shows.
 */
@RunWith(RobolectricTestRunner.class)
public class AppLauncher {

    @Test
    public void start() throws Exception {
        // commit() writes at once, so the host is saved before the activity and its login click
        // read it.
        RuntimeEnvironment.getApplication().getSharedPreferences(ClientPreference.PREFS, 0).edit()
                .putString(ClientPreference.HOST_SERVER, "127.0.0.1").commit();
        // setup() runs create, start and resume, so onResume's foreground switch has already
        // happened.
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        String email = System.getProperty("email", "");
        if (!email.isEmpty()) {
            ((EditText) activity.findViewById(R.id.email)).setText(email);
            activity.findViewById(R.id.login).performClick();
            // Gives the sign-in reply time to arrive before any devices are added.
            run(2000);
        }
        // An empty property splits to one "" entry, which the check skips. Each other entry must
        // contain a colon: the MAC is the text before the first colon and the name the text after
        // it.
        for (String device : System.getProperty("devices", "").split(",")) {
            if (!device.isEmpty()) {
                ((EditText) activity.findViewById(R.id.mac)).setText(device.split(":")[0]);
                ((EditText) activity.findViewById(R.id.name)).setText(device.split(":")[1]);
                activity.findViewById(R.id.add).performClick();
            }
        }
        run(3000);

        ListView devices = activity.findViewById(R.id.devices);
        System.out.println("Devices:");
        // getView with a null convertView builds a fresh row for each position.
        for (int i = 0; i < devices.getAdapter().getCount(); i++) {
            System.out.println("  " + texts(devices.getAdapter().getView(i, null, devices)));
        }
        ListView settings = activity.findViewById(R.id.settings);
        System.out.println("Settings:");
        for (int i = 0; i < settings.getAdapter().getCount(); i++) {
            View row = settings.getAdapter().getView(i, null, settings);
            // A visible further-arrow image in a row is shown as a trailing " >".
            System.out.println("  " + texts(row) + (row.findViewById(R.id.img_setting_futher).getVisibility() == View.VISIBLE ? " >" : ""));
        }
        int[] spinners = {R.id.day, R.id.start_hour, R.id.start_minute, R.id.end_hour, R.id.end_minute};
        StringBuilder counts = new StringBuilder("Clock spinners (rows):");
        for (int id : spinners) {
            counts.append(' ').append(((Spinner) activity.findViewById(id)).getAdapter().getCount());
        }
        System.out.println(counts);
        // Prints null when no toast has been shown.
        System.out.println("Last message: " + ShadowToast.getTextOfLatestToast());
    }

    /** Lets the app's threads work while the main looper runs what they post. */
    private static void run(long millis) throws InterruptedException {
        // Main-looper tasks posted by the app's threads run only when the looper is idled, so each
        // 50 ms sleep is followed by an idle.
        for (long end = System.currentTimeMillis() + millis; System.currentTimeMillis() < end; ) {
            Thread.sleep(50);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private static String texts(View view) {
        // A TextView, which also covers EditText and Button, contributes its text only when
        // visible; a hidden one gives "".
        if (view instanceof TextView) {
            return view.getVisibility() == View.VISIBLE ? ((TextView) view).getText().toString() : "";
        }
        StringBuilder sb = new StringBuilder();
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                String text = texts(((ViewGroup) view).getChildAt(i));
                // Skips empty children so that " | " appears only between non-empty texts.
                if (!text.isEmpty()) {
                    sb.append(sb.length() > 0 ? " | " : "").append(text);
                }
            }
        }
        return sb.toString();
    }
}
