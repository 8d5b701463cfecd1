/*
 * Robolectric tests for the hotspot widget on the host's home screen. A shadow WifiManager answers
 * getWifiApState from a static field that the tests set. broadcastApState sends the access-point
 * state broadcast and runs the looper so that the widget receives it. The icon is checked by
 * comparing drawn pixels with drawables, and animation by whether the button has a second child.
 */
package com.sonyericsson.advancedwidget.onoff;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.wifi.WifiManager;
import android.provider.Settings;

import com.sonyericsson.advancedwidget.Host;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiManager;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = WifiHotspotTest.ShadowHotspotWifiManager.class)
public class WifiHotspotTest {

    /** The device's hotspot state, which this SDK's WifiManager does not keep. */
    @Implements(WifiManager.class)
    public static class ShadowHotspotWifiManager extends ShadowWifiManager {
        /**
         * Static, so it keeps its value between tests unless a test sets it; set it before start
         * when the first reading matters.
         */
        static int sApState;

        @Implementation
        protected int getWifiApState() {
            return sApState;
        }
    }

    private final Host host = new Host();

    private void broadcastApState(int state) {
        host.home.sendBroadcast(
                new Intent("android.net.wifi.WIFI_AP_STATE_CHANGED").putExtra("wifi_state", state));
        // Delivery happens on the main looper, so the looper is run before the caller asserts.
        Host.idle(0);
    }

    private boolean isAnimating(WifiHotspot hotspot) {
        // A second child on the button counts as the running animation.
        return hotspot.mButton.getChild(1) != null;
    }

    @Test
    public void showsStateAndFollowsApBroadcasts() {
        ShadowHotspotWifiManager.sApState = 11;
        WifiHotspot hotspot = host.start().hotspot;
        assertTrue(Host.shows(hotspot.mIcon, R.drawable.hotspot_off));

        broadcastApState(12);
        // The broadcast alone starts the animation and changes the icon, while the shadow still
        // reports the earlier state.
        assertTrue(isAnimating(hotspot));
        assertFalse(Host.shows(hotspot.mIcon, R.drawable.hotspot_off));
        // The shadow is updated before the broadcast, so any read of the state made on receipt
        // sees the new value.
        ShadowHotspotWifiManager.sApState = 13;
        broadcastApState(13);
        assertFalse(isAnimating(hotspot));
        assertTrue(Host.shows(hotspot.mIcon, R.drawable.hotspot_on));

        // Once the widget is paused, a further broadcast starts no animation.
        hotspot.onPause();
        broadcastApState(10);
        assertFalse(isAnimating(hotspot));
    }

    @Test
    public void clickOpensTetherSettingsButNotInAirplaneMode() {
        WifiHotspot hotspot = host.start().hotspot;
        // With airplane mode on, the tap shows the toast but neither opens settings nor starts the
        // animation.
        Settings.System.putInt(host.home.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 1);
        Host.tap(hotspot, 50, 50);
        assertEquals(host.home.getString(R.string.toast_message_not_allow_turn_on_hotspot),
                ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(host.home).getNextStartedActivity());
        assertFalse(isAnimating(hotspot));

        // Without a hotspot configuration the tethering settings open.
        Settings.System.putInt(host.home.getContentResolver(), Settings.System.AIRPLANE_MODE_ON, 0);
        Host.tap(hotspot, 50, 50);
        Intent settings = shadowOf(host.home).getNextStartedActivity();
        assertNotNull(settings);
        assertEquals("com.android.settings.TetherSettings", settings.getComponent().getClassName());
        assertTrue(isAnimating(hotspot));
    }
}
