/*
 * Robolectric tests of the collapsed Power Tools widget. Each test sets system states through the
 * Android services and their shadows, then starts the Host. It then compares pixels of the drawn
 * widget with one pixel of the expected icon drawable. The icons sit in two rows of four, so a
 * tool index picks its column with index % 4 and its row with index / 4. Other tests check that
 * the widget follows broadcasts only while focused, and that a tap or DPAD centre starts
 * PowerToolsActivity with the widget's snapshot and the airplane next-click time.
 */
package com.sonyericsson.advancedwidget.powertools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.os.Process;
import android.provider.Settings;
import android.telephony.ServiceState;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.MotionEvent;

import com.sonyericsson.advancedwidget.Host;
import com.sonyericsson.advancedwidget.onoff.AirplaneMode;
import com.sonyericsson.advancedwidget.onoff.R;
import com.sonyericsson.advancedwidget.powertools.tools.ToolButton;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowBluetoothAdapter;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PowerToolsCollapsedViewTest {

    /** Where the 8 icons sit on the 300 x 120 widget. */
    private static final int[] ICON_X = {48, 116, 184, 252};
    private static final int[] ICON_Y = {34, 86};

    /**
     * JUnit makes a new instance for each test, so every test gets its own Host, and the resolver
     * and managers below belong to that Host's home context.
     */
    private final Host host = new Host();
    private final ContentResolver resolver = host.home.getContentResolver();
    private final WifiManager wifi = host.home.getSystemService(WifiManager.class);
    private final TelephonyManager phone = host.home.getSystemService(TelephonyManager.class);

    /**
     * Checks drawables in order from index 0, so it may be given fewer than eight, and the first
     * one goes to tool 0.
     */
    private void assertIcons(int... drawables) {
        for (int i = 0; i < drawables.length; i++) {
            assertIcon(i, drawables[i]);
        }
    }

    /**
     * Compares a single pixel: pixel (20, 20) of the decoded drawable against the widget's pixel
     * at the icon's slot. For index 5 that is column 5 % 4 = 1 and row 5 / 4 = 1, the point (116,
     * 86).
     */
    private void assertIcon(int index, int drawable) {
        Bitmap icon = BitmapFactory.decodeResource(host.home.getResources(), drawable);
        assertEquals("icon " + index, icon.getPixel(20, 20),
                Host.draw(host.powerTools).getPixel(ICON_X[index % 4], ICON_Y[index / 4]));
    }

    @Test
    public void showsTheStatesOfTheTools() {
        wifi.setWifiEnabled(false);
        BluetoothAdapter.getDefaultAdapter().enable();
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
        phone.setDataEnabled(true);
        host.home.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        host.home.getSystemService(LocationManager.class)
                .setLocationEnabledForUser(false, Process.myUserHandle());
        ContentResolver.setMasterSyncAutomatically(true);
        shadowOf(host.home.getSystemService(ConnectivityManager.class)).setBackgroundDataSetting(true);
        Settings.System.putInt(resolver, Settings.System.AIRPLANE_MODE_ON, 1);
        // All states are set before start, so the icons show what the widget reads when it starts,
        // with no broadcast involved.
        host.start();
        assertIcons(R.drawable.minimised_wifi_off, R.drawable.minimised_bluetooth_on,
                R.drawable.minimised_brightness_on, R.drawable.minimised_data_on,
                R.drawable.minimised_sound_vibrate, R.drawable.minimised_gps_off,
                R.drawable.minimised_autosync_on, R.drawable.minimised_flight_on);
    }

    @Test
    public void showsBluetoothOffOnADeviceWithoutIt() throws Exception {
        // With Bluetooth unsupported, Robolectric's BluetoothAdapter.getDefaultAdapter() gives
        // null, so tool 1 has no adapter to read or switch.
        ShadowBluetoothAdapter.setIsBluetoothSupported(false);
        host.start();
        assertIcon(1, R.drawable.minimised_bluetooth_off);
        // The Power Tools show it off too, and a click on it changes nothing.
        ToolButton tool = Host.tool(host.open(), 1);
        // The click is handed straight to the button, without touch dispatch.
        tool.onClick(0, 0);
        assertTrue(Host.shows(tool.getChild(0).getChild(0), R.drawable.minimised_bluetooth_off));
    }

    @Test
    public void followsChangesWhileFocused() {
        wifi.setWifiEnabled(true);
        phone.setDataEnabled(false);
        host.start();
        Host.idle(2000);

        wifi.setWifiEnabled(false);
        // Wi-Fi is changed first and then announced, because the widget is expected to update from
        // the broadcast.
        host.home.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_DISABLED));
        Host.idle(0);
        assertIcon(0, R.drawable.minimised_wifi_off);

        // Both the airplane setting and a powered-off service state are set before idling, and
        // tool 7 must show flight on afterwards.
        Settings.System.putInt(resolver, Settings.System.AIRPLANE_MODE_ON, 1);
        ServiceState powerOff = new ServiceState();
        powerOff.setState(ServiceState.STATE_POWER_OFF);
        shadowOf(phone).setServiceState(powerOff);
        Host.idle(0);
        assertIcon(7, R.drawable.minimised_flight_on);

        // A data change is polled for 1.5 s after the broadcast.
        host.home.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        // Timeline from the broadcast: data turns on at 700 ms and is seen by 1100 ms, inside the
        // 1.5 s window. It turns off at 2100 ms, after the window, so at 3100 ms the icon still
        // shows data on.
        Host.idle(700);
        phone.setDataEnabled(true);
        Host.idle(400);
        assertIcon(3, R.drawable.minimised_data_on);
        Host.idle(1000);
        phone.setDataEnabled(false);
        Host.idle(1000);
        assertIcon(3, R.drawable.minimised_data_on);

        // Paused, it stops listening; focus reads the states again.
        host.powerTools.onPause();
        wifi.setWifiEnabled(true);
        host.home.sendBroadcast(new Intent(WifiManager.WIFI_STATE_CHANGED_ACTION)
                .putExtra(WifiManager.EXTRA_WIFI_STATE, WifiManager.WIFI_STATE_ENABLED));
        Host.idle(0);
        // The broadcast sent after onPause must not reach the widget, so the icon keeps showing
        // Wi-Fi off although Wi-Fi is on.
        assertIcon(0, R.drawable.minimised_wifi_off);
        host.powerTools.onFocus();
        // onFocus alone, with no further broadcast, must bring the icon to Wi-Fi on.
        assertIcon(0, R.drawable.minimised_wifi_on);
    }

    @Test
    public void tapAndDpadCentreOpenThePowerTools() {
        host.start();
        // The pixel at the plate's centre (150, 60) before any touch; a press must change it and a
        // release must restore it.
        int plate = Host.draw(host.powerTools).getPixel(150, 60);
        Host.touch(host.powerTools, MotionEvent.ACTION_DOWN, 150, 60);
        assertNotEquals(plate, Host.draw(host.powerTools).getPixel(150, 60));
        Host.touch(host.powerTools, MotionEvent.ACTION_UP, 150, 60);
        assertEquals(plate, Host.draw(host.powerTools).getPixel(150, 60));

        Intent intent = shadowOf(host.home).getNextStartedActivity();
        assertEquals(PowerToolsActivity.class.getName(), intent.getComponent().getClassName());
        // The default -1 makes the check fail when the extra is missing, unless the next click
        // time is itself -1.
        assertEquals(AirplaneMode.getNextClickTime(), intent.getLongExtra("NEXT_CLICK_TIME", -1));
        PowerToolsActivity activity =
                Robolectric.buildActivity(PowerToolsActivity.class, intent).get();
        // The snapshot must show the plate unpressed, the same as before the press.
        assertEquals(plate, activity.getWidgetSnapshot().getPixel(150, 60));

        Host.key(host.powerTools, KeyEvent.KEYCODE_DPAD_CENTER);
        intent = shadowOf(host.home).getNextStartedActivity();
        // getNextStartedActivity gives null when nothing more was started, so this proves the key
        // started a second activity.
        assertNotNull(intent);
        assertEquals(PowerToolsActivity.class.getName(), intent.getComponent().getClassName());
    }
}
