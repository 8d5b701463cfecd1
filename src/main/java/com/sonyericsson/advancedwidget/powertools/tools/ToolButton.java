/*
 * Base of the expanded tools: a ButtonRectangle sized to the normal plate bitmap, holding the
 * plate and the state icon. Subclasses supply getImageId and toggle and add broadcast actions to
 * mFilter in their constructors. activate registers a receiver for those actions and refreshes,
 * and deactivate removes the registration. Press and release swap the plate bitmap, a click
 * toggles and then refreshes, and each step is reported to the optional Listener.
 */
package com.sonyericsson.advancedwidget.powertools.tools;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.Bitmap;

import com.sonyericsson.uicomponents.ButtonRectangle;
import com.sonyericsson.uicomponents.Image;
import com.sonyericsson.uicomponents.util.BitmapCache;

/**
 * A tool of the expanded Power Tools: a plate showing the state of one setting, which a click
 * switches. Its one child is the plate, which holds the state icon.
 */
public abstract class ToolButton extends ButtonRectangle {

    /**
     * Callbacks for whoever owns the tools; each call is skipped while no listener is set.
     */
    public interface Listener {
        void onToolPress(ToolButton button);

        void onToolRelease(ToolButton button);

        void onToolClick(ToolButton button);

        void onToolImageUpdated(ToolButton button);

        void onToolDataUpdated(ToolButton button);
    }

    protected final Context mContext;
    /** The broadcasts that tell of outside changes to the setting, followed while active. */
    protected final IntentFilter mFilter = new IntentFilter();
    private final Bitmap mNormal;
    private final Bitmap mPressed;
    private final Image mPlate;
    private final Image mIcon = new Image((Bitmap)null);
    private Listener mListener;
    /**
     * Guards against registering twice, so the single unregisterReceiver in deactivate matches the
     * one registration.
     */
    private boolean mIsRegistered;

    private final BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            refresh();
        }
    };

    public ToolButton(Bitmap normal, Bitmap pressed, int touchslop, Context context) {
        // The button takes the normal bitmap's width and height, so normal must not be null.
        super(normal.getWidth(), normal.getHeight(), touchslop);
        mNormal = normal;
        mPressed = pressed;
        mContext = context;
        mPlate = new Image(normal);
        mPlate.addChild(mIcon);
        addChild(mPlate);
    }

    /** @return the drawable that shows the current state of the setting. */
    protected abstract int getImageId();

    /** Switches the setting. */
    protected abstract void toggle();

    public void setListener(Listener listener) {
        mListener = listener;
    }

    /** Starts following the setting. */
    public void activate() {
        // Actions are read at registration, so subclasses must add them before the first activate.
        // A tool with no actions stays unregistered but still refreshes.
        if (!mIsRegistered && mFilter.countActions() > 0) {
            mContext.registerReceiver(mReceiver, mFilter);
            mIsRegistered = true;
        }
        refresh();
    }

    public void deactivate() {
        if (mIsRegistered) {
            mContext.unregisterReceiver(mReceiver);
            mIsRegistered = false;
        }
    }

    /** Reads the setting again and shows it. */
    public void refresh() {
        // The drawable is looked up again on each call, so getImageId must reflect the setting at
        // the moment it is called.
        mIcon.setBitmap(BitmapCache.load(mContext.getResources(), getImageId()));
        if (mListener != null) {
            mListener.onToolImageUpdated(this);
        }
    }

    @Override
    public void onPress(float x, float y) {
        mPlate.setBitmap(mPressed);
        if (mListener != null) {
            mListener.onToolPress(this);
        }
    }

    @Override
    public void onRelease(float x, float y) {
        mPlate.setBitmap(mNormal);
        if (mListener != null) {
            mListener.onToolRelease(this);
        }
    }

    @Override
    public void onClick(float x, float y) {
        // The listener hears of the data change and the click before refresh reports the new
        // image.
        toggle();
        if (mListener != null) {
            mListener.onToolDataUpdated(this);
            mListener.onToolClick(this);
        }
        refresh();
    }
}
