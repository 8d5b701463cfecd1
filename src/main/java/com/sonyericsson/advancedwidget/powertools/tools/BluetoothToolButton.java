/*
 * Bluetooth tool built on the default adapter, which is null on a device without Bluetooth. In
 * that case the icon shows off and clicks do nothing. Adapter state broadcasts refresh the icon
 * while the tool is active.
 */
package com.sonyericsson.advancedwidget.powertools.tools;

import android.bluetooth.BluetoothAdapter;
import android.content.Context;
import android.graphics.Bitmap;

import com.sonyericsson.advancedwidget.onoff.R;

/**
 * Switches Bluetooth.
 */
public class BluetoothToolButton extends ToolButton {

    private final BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();

    public BluetoothToolButton(Bitmap normal, Bitmap pressed, int touchslop, Context context) {
        super(normal, pressed, touchslop, context);
        mFilter.addAction(BluetoothAdapter.ACTION_STATE_CHANGED);
    }

    @Override
    protected int getImageId() {
        return mBluetoothAdapter != null && mBluetoothAdapter.isEnabled()
                ? R.drawable.minimised_bluetooth_on : R.drawable.minimised_bluetooth_off;
    }

    @Override
    protected void toggle() {
        if (mBluetoothAdapter == null) {
            // A device without Bluetooth has nothing to switch.
            return;
        }
        // enable and disable only start the change, so the icon drawn right after a click may
        // still show the old state until the state broadcast refreshes it.
        if (mBluetoothAdapter.isEnabled()) {
            mBluetoothAdapter.disable();
        } else {
            mBluetoothAdapter.enable();
        }
    }
}
