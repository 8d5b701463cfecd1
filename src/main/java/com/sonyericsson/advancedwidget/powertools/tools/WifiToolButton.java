/*
 * Wi-Fi tool that reads and switches WifiManager's enabled state. Wi-Fi state broadcasts refresh
 * the icon while the tool is active.
 */
package com.sonyericsson.advancedwidget.powertools.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.wifi.WifiManager;

import com.sonyericsson.advancedwidget.onoff.R;

/**
 * Switches Wi-Fi.
 */
public class WifiToolButton extends ToolButton {

    private final WifiManager mWifiManager;

    public WifiToolButton(Bitmap normal, Bitmap pressed, int touchslop, Context context) {
        super(normal, pressed, touchslop, context);
        mWifiManager = (WifiManager)context.getSystemService(Context.WIFI_SERVICE);
        mFilter.addAction(WifiManager.WIFI_STATE_CHANGED_ACTION);
    }

    @Override
    protected int getImageId() {
        return mWifiManager.isWifiEnabled() ? R.drawable.minimised_wifi_on
                : R.drawable.minimised_wifi_off;
    }

    @Override
    protected void toggle() {
        // The request only starts the change, so if the first refresh still reads the old state,
        // the state broadcast brings the icon up to date.
        mWifiManager.setWifiEnabled(!mWifiManager.isWifiEnabled());
    }
}
