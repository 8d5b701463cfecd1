/*
 * Hotspot tool that keeps its own WifiHotspot view, never placed on screen, for reading and
 * switching the state. activate wakes that view before the first refresh, and deactivate pauses
 * and destroys it. Access-point state broadcasts refresh the icon while the tool is active.
 */
package com.sonyericsson.advancedwidget.powertools.tools;

import android.content.Context;
import android.graphics.Bitmap;

import com.sonyericsson.advancedwidget.onoff.R;
import com.sonyericsson.advancedwidget.onoff.WifiHotspot;

/**
 * Switches the Wi-Fi hotspot through the hotspot switch view, which is not shown.
 */
public class WifiHotspotToolButton extends ToolButton {

    private final WifiHotspot mHotspot;

    public WifiHotspotToolButton(Bitmap normal, Bitmap pressed, int touchslop, Context context) {
        super(normal, pressed, touchslop, context);
        mHotspot = new WifiHotspot(context);
        mFilter.addAction("android.net.wifi.WIFI_AP_STATE_CHANGED");
    }

    @Override
    public void activate() {
        // The switch reads the hotspot state and follows it from here on.
        mHotspot.onFocus();
        super.activate();
    }

    @Override
    public void deactivate() {
        mHotspot.onPause();
        mHotspot.onDestroy();
        super.deactivate();
    }

    @Override
    protected int getImageId() {
        return mHotspot.isWifiHotspotEnabled() ? R.drawable.hotspot_on : R.drawable.hotspot_off;
    }

    @Override
    protected void toggle() {
        // performClick runs the view's own click handling, as a tap on that view would.
        mHotspot.performClick();
    }
}
