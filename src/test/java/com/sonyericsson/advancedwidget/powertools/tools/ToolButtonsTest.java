/*
 * Robolectric tests of the single Power Tools buttons. Each test sets a system state, clicks the
 * tool through the expanded view, and checks both the button's icon and the state it changed.
 * Tools are reached by index in a fixed order: 0 Wi-Fi, 1 Bluetooth, 2 brightness, 3 data, 4
 * sound, 5 GPS, 6 auto-sync, 7 airplane mode, 8 hotspot, 9 roaming, and 10 NFC when the device has
 * it. click() opens the activity once per test and brings the selection back to tool 0 after each
 * click, so several clicks in one test can be chained.
 */
package com.sonyericsson.advancedwidget.powertools.tools;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.location.LocationManager;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.wifi.WifiManager;
import android.nfc.NfcAdapter;
import android.os.Process;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.view.KeyEvent;
import android.view.View;

import com.sonyericsson.advancedwidget.Host;
import com.sonyericsson.advancedwidget.onoff.AirplaneMode;
import com.sonyericsson.advancedwidget.onoff.R;
import com.sonyericsson.advancedwidget.powertools.PowerToolsActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ToolButtonsTest {

    private final Host host = new Host();
    private final ContentResolver resolver = host.home.getContentResolver();
    /**
     * Null until the first click or an explicit open. Tests that need a state read at open time
     * open it themselves before clicking.
     */
    private PowerToolsActivity activity;

    /** Opens the tools, selects one with DPAD and clicks it with ENTER. */
    private ToolButton click(int id) throws Exception {
        // Opens only once, so later clicks in the same test act on the same activity and its
        // tools.
        if (activity == null) {
            activity = host.start().open();
        }
        View view = Host.expandedView(activity);
        // Worked example: click(3) presses RIGHT three times from tool 0 to tool 3, then ENTER,
        // then LEFT three times back to 0, so the next click counts from 0 again.
        for (int i = 0; i < id; i++) {
            Host.key(view, KeyEvent.KEYCODE_DPAD_RIGHT);
        }
        Host.key(view, KeyEvent.KEYCODE_ENTER);
        for (int i = 0; i < id; i++) {
            Host.key(view, KeyEvent.KEYCODE_DPAD_LEFT);
        }
        return Host.tool(activity, id);
    }

    private static void assertIcon(ToolButton tool, int drawable) {
        // The icon is the first child of the button's first child.
        assertTrue(Host.shows(tool.getChild(0).getChild(0), drawable));
    }

    @Test
    public void wifiSwitchesOnATap() throws Exception {
        WifiManager wifi = host.home.getSystemService(WifiManager.class);
        wifi.setWifiEnabled(true);
        // Wi-Fi is set on before the activity opens, so the screen shows the Wi-Fi-on icon to
        // search for.
        activity = host.start().open();
        // Taps where the screen shows the Wi-Fi icon.
        Bitmap screen = Host.draw(activity.getWindow().getDecorView());
        int on = BitmapFactory.decodeResource(activity.getResources(), R.drawable.minimised_wifi_on)
                .getPixel(20, 20);
        // Scans pixels row by row for the first one with the Wi-Fi-on icon's colour. The index at
        // maps back to x = at % width and y = at / width, so at = 1000 on a 480-wide screen is the
        // point (40, 2).
        int at = 0;
        while (screen.getPixel(at % screen.getWidth(), at / screen.getWidth()) != on) {
            at++;
        }
        // The tap lands 5 px below the first match and goes through touch dispatch rather than the
        // keys.
        Host.tap(Host.expandedView(activity), at % screen.getWidth(), at / screen.getWidth() + 5);
        assertFalse(wifi.isWifiEnabled());
        assertIcon(Host.tool(activity, 0), R.drawable.minimised_wifi_off);
    }

    @Test
    public void bluetooth() throws Exception {
        BluetoothAdapter.getDefaultAdapter().disable();
        assertIcon(click(1), R.drawable.minimised_bluetooth_on);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
    }

    @Test
    public void brightness() throws Exception {
        Settings.System.putInt(resolver, Settings.System.SCREEN_BRIGHTNESS, 200);
        assertIcon(click(2), R.drawable.minimised_brightness_off);
        // The test only bounds the new brightness: any value at or below 150 passes.
        assertTrue(Settings.System.getInt(resolver, Settings.System.SCREEN_BRIGHTNESS) <= 150);
        // Only the last broadcast is checked, so the brightness switch action must be sent after
        // any other broadcast of the click.
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        assertEquals("com.sonyericsson.advancedwidget.onoff.ACTION_BRIGHTNESS_SWITCH",
                sent.get(sent.size() - 1).getAction());
    }

    @Test
    public void dataTraffic() throws Exception {
        host.home.getSystemService(TelephonyManager.class).setDataEnabled(false);
        assertIcon(click(3), R.drawable.minimised_data_on);
        assertTrue(host.home.getSystemService(ConnectivityManager.class).getMobileDataEnabled());
    }

    @Test
    public void soundShowsVibrateAndSwitchesRinger() throws Exception {
        AudioManager audio = host.home.getSystemService(AudioManager.class);
        audio.setRingerMode(AudioManager.RINGER_MODE_VIBRATE);
        // Opened before the first click, so the tool shows the vibrate mode read at open.
        activity = host.start().open();
        assertIcon(Host.tool(activity, 4), R.drawable.minimised_sound_vibrate);
        // Each click moves the ringer on: vibrate, then sound on, then silent.
        assertIcon(click(4), R.drawable.minimised_sound_on);
        assertIcon(click(4), R.drawable.minimised_sound_off);
        assertEquals(AudioManager.RINGER_MODE_SILENT, audio.getRingerMode());
    }

    @Test
    public void gps() throws Exception {
        LocationManager location = host.home.getSystemService(LocationManager.class);
        location.setLocationEnabledForUser(true, Process.myUserHandle());
        assertIcon(click(5), R.drawable.minimised_gps_off);
        assertFalse(location.isProviderEnabled(LocationManager.GPS_PROVIDER));
    }

    @Test
    public void autoSync() throws Exception {
        ContentResolver.setMasterSyncAutomatically(false);
        shadowOf(host.home.getSystemService(ConnectivityManager.class)).setBackgroundDataSetting(true);
        assertIcon(click(6), R.drawable.minimised_autosync_on);
        assertTrue(ContentResolver.getMasterSyncAutomatically());
    }

    @Test
    public void airplaneModeIsNotSwitchedAgainTooSoon() throws Exception {
        Settings.System.putInt(resolver, Settings.System.AIRPLANE_MODE_ON, 0);
        assertIcon(click(7), R.drawable.minimised_flight_on);
        List<Intent> sent = shadowOf(activity.getApplication()).getBroadcastIntents();
        Intent changed = sent.get(sent.size() - 1);
        assertEquals(Intent.ACTION_AIRPLANE_MODE_CHANGED, changed.getAction());
        // The broadcast carries the new mode in the boolean extra "state", true for airplane mode
        // on.
        assertTrue(changed.getBooleanExtra("state", false));

        // A second click right away changes nothing; once the next click time passes it does.
        assertIcon(click(7), R.drawable.minimised_flight_on);
        assertEquals(1, Settings.System.getInt(resolver, Settings.System.AIRPLANE_MODE_ON));
        // Idles exactly the time left until AirplaneMode's next click time, so the third click is
        // the first one allowed to switch.
        Host.idle(AirplaneMode.getNextClickTime() - android.os.SystemClock.elapsedRealtime());
        assertIcon(click(7), R.drawable.minimised_flight_off);
    }

    @Test
    public void wifiHotspotOpensTetherSettingsWithoutConfiguration() throws Exception {
        // The hotspot stays shown off, and the click opens the Settings tethering screen instead.
        assertIcon(click(8), R.drawable.hotspot_off);
        assertEquals("com.android.settings.TetherSettings",
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void roaming() throws Exception {
        Settings.Global.putInt(resolver, Settings.Global.DATA_ROAMING, 0);
        assertIcon(click(9), R.drawable.minimised_roaming_on);
        assertEquals(1, Settings.Global.getInt(resolver, Settings.Global.DATA_ROAMING));
    }

    @Test
    public void nfcSwitchesAndFollowsTheAdapter() throws Exception {
        // The feature is set before click() opens the activity, so the tools include NFC as index
        // 10.
        shadowOf(host.home.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        NfcAdapter nfc = NfcAdapter.getDefaultAdapter(host.home);
        nfc.disable();
        ToolButton tool = click(10);
        assertTrue(nfc.isEnabled());
        assertIcon(tool, R.drawable.minimised_nfc_on);
        // The adapter is turned off outside the tool, and only the state-change broadcast tells
        // the button; after idling, its icon must show off.
        nfc.disable();
        activity.sendBroadcast(new Intent(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        Host.idle(0);
        assertIcon(tool, R.drawable.minimised_nfc_off);
    }
}
