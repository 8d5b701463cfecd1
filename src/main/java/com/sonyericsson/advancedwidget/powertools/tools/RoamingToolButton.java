/*
 * Data roaming tool that reads and writes the global DATA_ROAMING setting. It adds no broadcast
 * action, so it never registers a receiver, and the icon changes only on activate and after its
 * own clicks.
 */
package com.sonyericsson.advancedwidget.powertools.tools;

import android.content.Context;
import android.graphics.Bitmap;
import android.provider.Settings;

import com.sonyericsson.advancedwidget.onoff.R;

/**
 * Switches data roaming.
 */
public class RoamingToolButton extends ToolButton {

    public RoamingToolButton(Bitmap normal, Bitmap pressed, int touchslop, Context context) {
        super(normal, pressed, touchslop, context);
    }

    private boolean isOn() {
        return Settings.Global.getInt(mContext.getContentResolver(),
                Settings.Global.DATA_ROAMING, 0) != 0;
    }

    @Override
    protected int getImageId() {
        return isOn() ? R.drawable.minimised_roaming_on : R.drawable.minimised_roaming_off;
    }

    @Override
    protected void toggle() {
        // A missing setting reads as off, so the first click writes 1.
        Settings.Global.putInt(mContext.getContentResolver(), Settings.Global.DATA_ROAMING,
                isOn() ? 0 : 1);
    }
}
