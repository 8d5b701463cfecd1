/*
 * Airplane mode tool that reads and writes AIRPLANE_MODE_ON and announces each switch with the
 * airplane-mode broadcast, which its own filter also follows. A click is dropped until both the
 * time passed in the launching intent and the shared AirplaneMode time have gone by.
 */
package com.sonyericsson.advancedwidget.powertools.tools;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.SystemClock;
import android.provider.Settings;

import com.sonyericsson.advancedwidget.onoff.AirplaneMode;
import com.sonyericsson.advancedwidget.onoff.R;
import com.sonyericsson.expandablewidget.ExpandedActivity;

/**
 * Switches airplane mode, but not again before the next click time.
 */
public class AirplaneModeToolButton extends ToolButton {

    private final long mNextClickTime;

    public AirplaneModeToolButton(Bitmap normal, Bitmap pressed, int touchslop,
            ExpandedActivity activity) {
        super(normal, pressed, touchslop, activity);
        // A missing extra reads as 0, which sets no limit.
        mNextClickTime = activity.getIntent().getLongExtra("NEXT_CLICK_TIME", 0);
        mFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED);
    }

    private boolean isOn() {
        return Settings.System.getInt(mContext.getContentResolver(),
                Settings.System.AIRPLANE_MODE_ON, 0) != 0;
    }

    @Override
    protected int getImageId() {
        return isOn() ? R.drawable.minimised_flight_on : R.drawable.minimised_flight_off;
    }

    @Override
    protected void toggle() {
        // For example, with intent time 5000, shared time 8000 and now 7000, the click is dropped.
        // onClick still notifies the listener and refreshes the unchanged icon.
        if (SystemClock.elapsedRealtime()
                < Math.max(mNextClickTime, AirplaneMode.getNextClickTime())) {
            return;
        }
        boolean on = !isOn();
        Settings.System.putInt(mContext.getContentResolver(), Settings.System.AIRPLANE_MODE_ON,
                on ? 1 : 0);
        Intent intent = new Intent(Intent.ACTION_AIRPLANE_MODE_CHANGED);
        intent.putExtra("state", on);
        mContext.sendBroadcast(intent);
        AirplaneMode.onSwitched();
    }
}
