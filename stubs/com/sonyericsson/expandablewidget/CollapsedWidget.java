/*
 * Stand-in for the home-screen host's API: the host's side of a widget on the home screen. The
 * host hands it the widget's view with setView().
 */
package com.sonyericsson.expandablewidget;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.view.View;

public class CollapsedWidget {

    static final String EXTRA_SNAPSHOT = "com.sonyericsson.expandablewidget.SNAPSHOT";
    static final String EXTRA_SCREEN_BOUNDS = "com.sonyericsson.expandablewidget.SCREEN_BOUNDS";
    /** The widget whose expanded activity was started last. */
    static CollapsedWidget sExpanded;

    private final Context mContext;
    private View mView;

    public CollapsedWidget(Context context) {
        mContext = context;
    }

    public void setView(View view) {
        mView = view;
    }

    public Context getContext() {
        return mContext;
    }

    /** Starts the activity with the intent, the snapshot and the widget's bounds on screen. */
    public void startExpandedActivity(Class<?> activity, Intent intent, Bitmap snapshot) {
        int[] location = new int[2];
        mView.getLocationOnScreen(location);
        intent.setClass(mContext, activity);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra(EXTRA_SNAPSHOT, snapshot);
        intent.putExtra(EXTRA_SCREEN_BOUNDS, new Rect(location[0], location[1],
                location[0] + mView.getWidth(), location[1] + mView.getHeight()));
        sExpanded = this;
        mContext.startActivity(intent);
    }

    /** The home screen composes its frame here; this stand-in has nothing to compose. */
    public void notifyDrawFinished() {
    }

    void setWidgetVisible(boolean visible) {
        mView.setVisibility(visible ? View.VISIBLE : View.INVISIBLE);
    }
}
