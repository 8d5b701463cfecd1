/*
 * Mobile data tool that reads the state from ConnectivityManager but switches it through
 * TelephonyManager. Both the data-traffic switch broadcast and connectivity changes refresh it
 * while it is active.
 */
package com.sonyericsson.advancedwidget.powertools.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;
import android.telephony.TelephonyManager;

import com.sonyericsson.advancedwidget.onoff.R;

/**
 * Switches mobile data traffic.
 */
public class DataTrafficToolButton extends ToolButton {

    private final ConnectivityManager mConnectivityManager;
    private final TelephonyManager mTelephonyManager;

    public DataTrafficToolButton(Bitmap normal, Bitmap pressed, int touchslop, Context context) {
        super(normal, pressed, touchslop, context);
        mConnectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // Used only by toggle; the state is never read from it.
        mTelephonyManager = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
        mFilter.addAction("com.android.phone.intent.ACTION_DATA_TRAFFIC_SWITCH");
        // Any connectivity change also triggers a refresh.
        mFilter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
    }

    private boolean isEnabled() {
        // Read as the collapsed view reads it; a failing read (no phone) counts as off here.
        try {
            return mConnectivityManager.getMobileDataEnabled();
        } catch (RuntimeException e) {
            e.printStackTrace();
            return false;
        }
    }

    @Override
    protected int getImageId() {
        return isEnabled() ? R.drawable.minimised_data_on : R.drawable.minimised_data_off;
    }

    @Override
    protected void toggle() {
        // Because a failing read gives false, a click on a device where the read throws asks
        // TelephonyManager to enable data.
        mTelephonyManager.setDataEnabled(!isEnabled());
    }
}
