/*
 * Stand-in for the home-screen host's API: an activity opened from a widget, which hides and
 * shows that widget through the host.
 */
package com.sonyericsson.expandablewidget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;

public class ExpandedActivity extends Activity {

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    public Bitmap getWidgetSnapshot() {
        return getIntent().getParcelableExtra(CollapsedWidget.EXTRA_SNAPSHOT);
    }

    public Rect getWidgetScreenBounds() {
        Rect bounds = getIntent().getParcelableExtra(CollapsedWidget.EXTRA_SCREEN_BOUNDS);
        return bounds == null ? new Rect() : new Rect(bounds);
    }

    public int getStatusBarHeight() {
        Rect frame = new Rect();
        getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);
        return frame.top;
    }

    public void requestHideWidget(RequestCallback callback) {
        request(false, callback, 0);
    }

    public void requestShowWidget(RequestCallback callback) {
        request(true, callback, 0);
    }

    public void requestShowWidget(RequestCallback callback, int delayMs) {
        request(true, callback, delayMs);
    }

    private void request(final boolean visible, final RequestCallback callback, int delayMs) {
        mHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if (CollapsedWidget.sExpanded != null) {
                    CollapsedWidget.sExpanded.setWidgetVisible(visible);
                }
                if (callback != null) {
                    callback.onCallback(null);
                }
            }
        }, delayMs);
    }
}
