/*
 * NFC tool that uses two NfcController objects: one reads and switches the adapter, and the
 * other's state listener refreshes the icon. It adds nothing to mFilter, so the base class
 * registers no receiver and the listener is the only source of outside updates.
 */
package com.sonyericsson.advancedwidget.powertools.tools;

import android.content.Context;
import android.graphics.Bitmap;

import com.sonyericsson.advancedwidget.nfc.NfcController;
import com.sonyericsson.advancedwidget.onoff.R;

/**
 * Switches NFC.
 */
public class NfcToolButton extends ToolButton {

    private final NfcController mNfcSwitch;
    private final NfcController mStateNotifier;

    /**
     * @param nfcSwitch reads and switches NFC.
     * @param stateNotifier tells of adapter state changes while the tool is active.
     */
    public NfcToolButton(Bitmap normal, Bitmap pressed, int touchslop, Context context,
            NfcController nfcSwitch, NfcController stateNotifier) {
        super(normal, pressed, touchslop, context);
        mNfcSwitch = nfcSwitch;
        mStateNotifier = stateNotifier;
    }

    @Override
    public void activate() {
        // Set before super.activate so the listener is in place before the first refresh. On a
        // repeated activate the controller only replaces the listener.
        mStateNotifier.setStateListener(new Runnable() {
            @Override
            public void run() {
                refresh();
            }
        });
        super.activate();
    }

    @Override
    public void deactivate() {
        mStateNotifier.setStateListener(null);
        super.deactivate();
    }

    @Override
    protected int getImageId() {
        return mNfcSwitch.isEnabled() ? R.drawable.minimised_nfc_on : R.drawable.minimised_nfc_off;
    }

    @Override
    protected void toggle() {
        mNfcSwitch.setEnabled(!mNfcSwitch.isEnabled());
    }
}
