/* Replacement for the outside UI component library: a line of text. */
package com.sonyericsson.uicomponents;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class Label extends Component {

    private String mText = "";
    private float mAnchorPointX;
    private float mAnchorPointY;
    private float mAnchorX = 0.5f;
    private float mAnchorY = 0.5f;

    public Label() {
        mPaint.setColor(0xff202020);
    }

    public void setTextTypeface(Typeface typeface) {
        mPaint.setTypeface(typeface);
        place();
    }

    public void setTextSize(float size) {
        mPaint.setTextSize(size);
        place();
    }

    public void setText(String text) {
        mText = text;
        place();
    }

    /** Puts the point (anchorX, anchorY) of the label, in fractions of its size, at (x, y). */
    public void setPosition(float x, float y, float anchorX, float anchorY) {
        mAnchorPointX = x;
        mAnchorPointY = y;
        mAnchorX = anchorX;
        mAnchorY = anchorY;
        place();
    }

    private void place() {
        Paint.FontMetrics metrics = mPaint.getFontMetrics();
        mWidth = mPaint.measureText(mText);
        mHeight = metrics.descent - metrics.ascent;
        setPosition(mAnchorPointX + (0.5f - mAnchorX) * mWidth,
                mAnchorPointY + (0.5f - mAnchorY) * mHeight);
    }

    @Override
    protected void onDraw(Canvas canvas, float centerX, float centerY) {
        canvas.drawText(mText, centerX - mWidth / 2,
                centerY - mHeight / 2 - mPaint.getFontMetrics().ascent, mPaint);
    }
}
