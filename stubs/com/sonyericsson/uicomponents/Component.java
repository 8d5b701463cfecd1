/*
 * Replacement for the outside UI component library: a small working scene graph written from its
 * callers in this project. A position is the component's centre in its parent's coordinates.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.view.MotionEvent;

import java.util.ArrayList;

public class Component {

    protected final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    protected String mName;
    protected float mWidth;
    protected float mHeight;
    private float mX;
    private float mY;
    private int mAlpha = 255;
    private boolean mVisible = true;
    private Component mParent;
    private final ArrayList<Component> mChildren = new ArrayList<Component>();

    /** The button that the current gesture went down on, when this is the root of a dispatch. */
    private ButtonRectangle mTouched;
    private float mDownX;
    private float mDownY;

    public int getWidth() {
        return Math.round(mWidth);
    }

    public int getHeight() {
        return Math.round(mHeight);
    }

    public float getX() {
        return mX;
    }

    public float getY() {
        return mY;
    }

    public float getLeft() {
        return mX - mWidth / 2;
    }

    public float getTop() {
        return mY - mHeight / 2;
    }

    public void setPosition(float x, float y) {
        mX = x;
        mY = y;
    }

    public void setAlpha(int alpha) {
        mAlpha = alpha;
    }

    public void setVisible(boolean visible) {
        mVisible = visible;
    }

    public void setFiltering(boolean filtering) {
        mPaint.setFilterBitmap(filtering);
    }

    /** A component may stand in several children lists; its parent is the last that took it. */
    public void addChild(Component child) {
        mChildren.add(child);
        child.mParent = this;
    }

    public void removeChild(Component child) {
        mChildren.remove(child);
        if (child.mParent == this) {
            child.mParent = null;
        }
    }

    public Component getChild(int index) {
        return index >= 0 && index < mChildren.size() ? mChildren.get(index) : null;
    }

    public Component findChild(String name) {
        for (Component child : mChildren) {
            if (name.equals(child.mName)) {
                return child;
            }
        }
        return null;
    }

    float getScreenX() {
        return mParent == null ? mX : mParent.getScreenX() + mX;
    }

    float getScreenY() {
        return mParent == null ? mY : mParent.getScreenY() + mY;
    }

    public void draw(Canvas canvas) {
        draw(canvas, 0, 0);
    }

    /** Draws this component and its children around offset + position; alpha applies to both. */
    public void draw(Canvas canvas, float offsetX, float offsetY) {
        if (!mVisible) {
            return;
        }
        float x = offsetX + mX;
        float y = offsetY + mY;
        int save = mAlpha < 255 ? canvas.saveLayerAlpha(null, mAlpha) : canvas.save();
        onDraw(canvas, x, y);
        for (Component child : mChildren) {
            child.draw(canvas, x, y);
        }
        canvas.restoreToCount(save);
    }

    protected void onDraw(Canvas canvas, float centerX, float centerY) {
    }

    /** Renders this component with its children into a bitmap of its size. */
    public Bitmap createBitmap() {
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, getWidth()), Math.max(1, getHeight()),
                Bitmap.Config.ARGB_8888);
        draw(new Canvas(bitmap), mWidth / 2 - mX, mHeight / 2 - mY);
        return bitmap;
    }

    /**
     * Hands a touch to the topmost visible button drawn under it: down presses, up clicks (unless
     * the touch moved past the slop) and releases, cancel releases.
     *
     * @return whether a button took the touch.
     */
    public boolean dispatchTouchEvent(MotionEvent event) {
        float x = event.getX();
        float y = event.getY();
        ButtonRectangle touched = mTouched;
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                mTouched = findButton(x, y);
                mDownX = x;
                mDownY = y;
                if (mTouched != null) {
                    mTouched.onPress(x, y);
                }
                return mTouched != null;
            case MotionEvent.ACTION_MOVE:
                if (touched != null && Math.max(Math.abs(x - mDownX), Math.abs(y - mDownY))
                        > touched.mTouchSlop) {
                    mTouched = null;
                    touched.onRelease(x, y);
                }
                return touched != null;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                mTouched = null;
                if (touched != null) {
                    if (event.getActionMasked() == MotionEvent.ACTION_UP) {
                        touched.onClick(x, y);
                    }
                    touched.onRelease(x, y);
                }
                return touched != null;
            default:
                return touched != null;
        }
    }

    private ButtonRectangle findButton(float x, float y) {
        ButtonRectangle found = null;
        if (mVisible) {
            if (this instanceof ButtonRectangle && ((ButtonRectangle)this).contains(x, y)) {
                found = (ButtonRectangle)this;
            }
            for (Component child : mChildren) {
                ButtonRectangle button = child.findButton(x, y);
                if (button != null) {
                    found = button;
                }
            }
        }
        return found;
    }
}
