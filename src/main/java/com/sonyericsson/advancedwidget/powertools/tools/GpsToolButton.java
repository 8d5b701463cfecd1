/*
 * Location tool: the icon follows whether the GPS provider is enabled. A click sets location for
 * the current user to the opposite of that. Provider change broadcasts refresh the icon while the
 * tool is active.
 */
package com.sonyericsson.advancedwidget.powertools.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.location.LocationManager;
import android.os.Process;

import com.sonyericsson.advancedwidget.onoff.R;

/**
 * Switches location, which the GPS provider follows.
 */
public class GpsToolButton extends ToolButton {

    private final LocationManager mLocationManager;

    public GpsToolButton(Bitmap normal, Bitmap pressed, int touchslop, Context context) {
        super(normal, pressed, touchslop, context);
        mLocationManager = (LocationManager)context.getSystemService(Context.LOCATION_SERVICE);
        mFilter.addAction(LocationManager.PROVIDERS_CHANGED_ACTION);
    }

    private boolean isEnabled() {
        return mLocationManager.isProviderEnabled(LocationManager.GPS_PROVIDER);
    }

    @Override
    protected int getImageId() {
        return isEnabled() ? R.drawable.minimised_gps_on : R.drawable.minimised_gps_off;
    }

    @Override
    protected void toggle() {
        // The new state comes from the GPS provider alone, so with GPS off and location on, a
        // click writes location on again.
        mLocationManager.setLocationEnabledForUser(!isEnabled(), Process.myUserHandle());
    }
}
