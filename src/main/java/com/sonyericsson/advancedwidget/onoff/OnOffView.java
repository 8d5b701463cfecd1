/*
 * Base view for one-button widgets: a Container at the centre of the view holds a ButtonRectangle
 * sized to the whole view, which carries the icon. Touches go to the container. A click on the
 * button calls performClick, which runs the click listener and so onOnOffClick, the same path that
 * DPAD centre and ENTER take. Before each draw, a child found by HIGHLIGHT_IMAGE is shown only
 * while the view has focus. The lifecycle hooks do nothing here and are left for subclasses.
 */
package com.sonyericsson.advancedwidget.onoff;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.view.View;

import com.sonyericsson.uicomponents.ButtonRectangle;
import com.sonyericsson.uicomponents.Component;
import com.sonyericsson.uicomponents.Container;
import com.sonyericsson.uicomponents.Image;

/**
 * A widget view with one button: a tap on it, or a click while the view has focus, calls
 * onOnOffClick().
 */
public abstract class OnOffView extends View {

    private static final String HIGHLIGHT_IMAGE = "OnOffHighLightImage";

    protected final Context mContext;
    /** Drawn at the centre of the view; it takes the touches. */
    protected final Container mContainer = new Container();
    protected final ButtonRectangle mButton;
    protected final Image mIcon = new Image((Bitmap)null);

    public OnOffView(Context context) {
        super(context);
        mContext = context;
        // Routing the button's click through performClick gives touch clicks and key clicks one
        // path to onOnOffClick.
        mButton = new ButtonRectangle() {
            @Override
            public void onClick(float x, float y) {
                performClick();
            }
        };
        mButton.addChild(mIcon);
        mContainer.addChild(mButton);
        setFocusable(true);
        // The view shows its own highlight instead of the system's.
        setDefaultFocusHighlightEnabled(false);
        // DPAD centre and ENTER click a clickable view, so they end here too.
        setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                onOnOffClick();
            }
        });
    }

    protected abstract void onOnOffClick();

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The container sits at the view's centre, for example (150, 60) for a 300×120 view, while
        // the button takes the full width and height.
        mContainer.setPosition(w * 0.5f, h * 0.5f);
        mButton.setSize(w, h);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        mContainer.draw(canvas);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The container's answer is returned as it is, so touches that it does not take are not
        // consumed.
        return mContainer.dispatchTouchEvent(event);
    }

    @Override
    public void draw(Canvas canvas) {
        // The highlight, which a subclass may add at any time, shows while the view has focus.
        Component highlight = mContainer.findChild(HIGHLIGHT_IMAGE);
        if (highlight != null) {
            // Set before super.draw so that the frame drawn now already matches the current focus.
            highlight.setVisible(isFocused());
        }
        super.draw(canvas);
    }

    public void onDestroy() {
    }

    /** The host shows the widget. */
    public void onFocus() {
    }

    public void onDefocus() {
    }

    public void onResume() {
    }

    public void onPause() {
    }
}
