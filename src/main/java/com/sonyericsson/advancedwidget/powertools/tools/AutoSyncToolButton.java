/*
 * Auto-sync tool: the icon shows on only when master sync and the background data setting are both
 * on, while a click flips master sync alone.
 */
package com.sonyericsson.advancedwidget.powertools.tools;

import android.content.ContentResolver;
import android.content.Context;
import android.graphics.Bitmap;
import android.net.ConnectivityManager;

import com.sonyericsson.advancedwidget.onoff.R;

/**
 * Switches automatic sync; it shows as on when background data is allowed too, as in the
 * collapsed view.
 */
public class AutoSyncToolButton extends ToolButton {

    private final ConnectivityManager mConnectivityManager;

    public AutoSyncToolButton(Bitmap normal, Bitmap pressed, int touchslop, Context context) {
        super(normal, pressed, touchslop, context);
        mConnectivityManager =
            (ConnectivityManager)context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A sync connection status broadcast refreshes the icon while the tool is active.
        mFilter.addAction("com.android.sync.SYNC_CONN_STATUS_CHANGED");
    }

    @Override
    protected int getImageId() {
        // With background data off, the icon stays off whichever way a click sets master sync.
        return ContentResolver.getMasterSyncAutomatically()
                && mConnectivityManager.getBackgroundDataSetting()
                ? R.drawable.minimised_autosync_on : R.drawable.minimised_autosync_off;
    }

    @Override
    protected void toggle() {
        ContentResolver.setMasterSyncAutomatically(!ContentResolver.getMasterSyncAutomatically());
    }
}
