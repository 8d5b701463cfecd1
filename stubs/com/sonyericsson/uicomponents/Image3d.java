/* Replacement for the outside UI component library: an image turned about its own axes. */
package com.sonyericsson.uicomponents;

import android.graphics.Bitmap;
import android.graphics.Camera;
import android.graphics.Canvas;
import android.graphics.Matrix;

public class Image3d extends Image {

    private final Camera mCamera = new Camera();
    private final Matrix mMatrix = new Matrix();
    private float mRotationX;
    private float mRotationY;
    private float mRotationZ;

    public Image3d(Bitmap bitmap) {
        super(bitmap);
    }

    public void setRotation(float x, float y, float z) {
        mRotationX = x;
        mRotationY = y;
        mRotationZ = z;
    }

    public float getRotationY() {
        return mRotationY;
    }

    @Override
    public void draw(Canvas canvas, float offsetX, float offsetY) {
        float x = offsetX + getX();
        float y = offsetY + getY();
        mCamera.save();
        mCamera.rotateX(mRotationX);
        mCamera.rotateY(mRotationY);
        mCamera.rotateZ(mRotationZ);
        mCamera.getMatrix(mMatrix);
        mCamera.restore();
        mMatrix.preTranslate(-x, -y);
        mMatrix.postTranslate(x, y);
        int save = canvas.save();
        canvas.concat(mMatrix);
        super.draw(canvas, offsetX, offsetY);
        canvas.restoreToCount(save);
    }
}
