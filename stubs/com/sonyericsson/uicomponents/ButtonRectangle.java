/*
 * Replacement for the outside UI component library: an invisible rectangle that takes touches
 * where it was last drawn on screen.
 */
package com.sonyericsson.uicomponents;

import android.graphics.Canvas;

public class ButtonRectangle extends Component {

    /** The top left corner of the rectangle as last drawn on screen. */
    protected int mScreenX;
    protected int mScreenY;
    final int mTouchSlop;
    private boolean mDrawn;
    private int mPaddingLeft;
    private int mPaddingTop;
    private int mPaddingRight;
    private int mPaddingBottom;

    public ButtonRectangle() {
        this(0, 0, 0);
    }

    public ButtonRectangle(float width, float height, int touchslop) {
        setSize(width, height);
        mTouchSlop = touchslop;
    }

    public void setSize(float width, float height) {
        mWidth = width;
        mHeight = height;
    }

    public void setTouchPadding(int left, int top, int right, int bottom) {
        mPaddingLeft = left;
        mPaddingTop = top;
        mPaddingRight = right;
        mPaddingBottom = bottom;
    }

    boolean contains(float x, float y) {
        return mDrawn && x >= mScreenX - mPaddingLeft && x < mScreenX + mWidth + mPaddingRight
                && y >= mScreenY - mPaddingTop && y < mScreenY + mHeight + mPaddingBottom;
    }

    @Override
    public void draw(Canvas canvas, float offsetX, float offsetY) {
        mScreenX = (int)(offsetX + getLeft());
        mScreenY = (int)(offsetY + getTop());
        mDrawn = true;
        super.draw(canvas, offsetX, offsetY);
    }

    public void onPress(float x, float y) {
    }

    public void onRelease(float x, float y) {
    }

    public void onClick(float x, float y) {
    }
}
