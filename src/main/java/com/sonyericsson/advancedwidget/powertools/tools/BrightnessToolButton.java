/*
 * Brightness tool that reads SCREEN_BRIGHTNESS and writes one of two fixed levels. It then sends
 * its own broadcast, which its filter follows, so the icon refreshes when the switch is announced.
 */
package com.sonyericsson.advancedwidget.powertools.tools;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.provider.Settings;

import com.sonyericsson.advancedwidget.onoff.R;

/**
 * Switches the screen between bright and dim; above 150 counts as bright, as in the collapsed
 * view.
 */
public class BrightnessToolButton extends ToolButton {

    private static final String ACTION_BRIGHTNESS_SWITCH =
            "com.sonyericsson.advancedwidget.onoff.ACTION_BRIGHTNESS_SWITCH";
    private static final int THRESHOLD = 150;
    private static final int BRIGHT = 255;
    private static final int DIM = 30;

    public BrightnessToolButton(Bitmap normal, Bitmap pressed, int touchslop, Context context) {
        super(normal, pressed, touchslop, context);
        mFilter.addAction(ACTION_BRIGHTNESS_SWITCH);
    }

    /**
     * A missing setting reads as 0 and counts as dim.
     */
    private boolean isBright() {
        return Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.SCREEN_BRIGHTNESS, 0) > THRESHOLD;
    }

    @Override
    protected int getImageId() {
        return isBright() ? R.drawable.minimised_brightness_on
                : R.drawable.minimised_brightness_off;
    }

    @Override
    protected void toggle() {
        // For example, 200 is above 150, so 30 is written; 150 is not above it, so 255 is written.
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.SCREEN_BRIGHTNESS,
                isBright() ? DIM : BRIGHT);
        // Any receiver of ACTION_BRIGHTNESS_SWITCH, this tool included while it is active, learns
        // of the change from this broadcast.
        mContext.sendBroadcast(new Intent(ACTION_BRIGHTNESS_SWITCH));
    }
}
