/* Replacement for the outside UI component library: a bitmap drawn over the component's size. */
package com.sonyericsson.uicomponents;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public class Image extends Component {

    private Bitmap mBitmap;

    public Image(Bitmap bitmap) {
        setBitmap(bitmap);
    }

    public Image(Resources res, int id) {
        this(BitmapFactory.decodeResource(res, id));
    }

    public void setBitmap(Bitmap bitmap) {
        mBitmap = bitmap;
        if (bitmap != null) {
            mWidth = bitmap.getWidth();
            mHeight = bitmap.getHeight();
        }
    }

    public Paint getPaint() {
        return mPaint;
    }

    @Override
    protected void onDraw(Canvas canvas, float centerX, float centerY) {
        if (mBitmap != null) {
            canvas.drawBitmap(mBitmap, null, new RectF(centerX - mWidth / 2, centerY - mHeight / 2,
                    centerX + mWidth / 2, centerY + mHeight / 2), mPaint);
        }
    }
}
