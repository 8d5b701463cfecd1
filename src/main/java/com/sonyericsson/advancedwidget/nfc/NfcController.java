/*
 * Wraps the default NFC adapter for reading and switching its state, and passes adapter state
 * broadcasts on to one Runnable. The receiver is registered on the activity only while a listener
 * is set. Clearing the listener with null is therefore what drops the registration.
 */
package com.sonyericsson.advancedwidget.nfc;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.nfc.NfcAdapter;

/**
 * Reads and switches NFC, and tells its listener when the adapter state changes.
 */
public class NfcController {

    private final NfcAdapter mAdapter;
    private final Activity mActivity;
    private Runnable mStateListener;

    /**
     * Registered only while mStateListener is non-null, so run() here has a listener to call.
     */
    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            mStateListener.run();
        }
    };

    /**
     * @param context gives the NFC adapter.
     * @param activity listens for adapter state changes while a listener is set.
     */
    public NfcController(Context context, Activity activity) {
        mAdapter = NfcAdapter.getDefaultAdapter(context);
        mActivity = activity;
    }

    public boolean isEnabled() {
        return mAdapter.isEnabled();
    }

    public void setEnabled(boolean enabled) {
        if (enabled) {
            mAdapter.enable();
        } else {
            mAdapter.disable();
        }
    }

    /** @param listener run on each adapter state change; null stops listening. */
    public void setStateListener(Runnable listener) {
        // Only a change between null and non-null touches the registration. Null to a listener
        // registers, and a listener to null unregisters. Swapping one listener for another only
        // replaces the field and keeps the single registration.
        if (listener != null && mStateListener == null) {
            mActivity.registerReceiver(mReceiver,
                    new IntentFilter(NfcAdapter.ACTION_ADAPTER_STATE_CHANGED));
        } else if (listener == null && mStateListener != null) {
            mActivity.unregisterReceiver(mReceiver);
        }
        mStateListener = listener;
    }
}
