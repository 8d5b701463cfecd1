/* Replacement for the outside UI component library: a task that runs over a fixed duration. */
package com.sonyericsson.uicomponents.util;

import android.view.animation.Interpolator;

public abstract class Animation implements Scheduler.Task {

    private final int mDuration;
    private long mStart = -1;
    private Interpolator mInterpolator;

    public Animation(int durationMs) {
        mDuration = durationMs;
    }

    public void setInterpolator(Interpolator interpolator) {
        mInterpolator = interpolator;
    }

    @Override
    public boolean onUpdate(long t) {
        if (mStart < 0) {
            mStart = t;
        }
        float f = Math.min(1f, (t - mStart) / (float)mDuration);
        onUpdate(mInterpolator == null ? f : mInterpolator.getInterpolation(f), f);
        if (f < 1f) {
            return true;
        }
        onFinish();
        return false;
    }

    /**
     * @param k the interpolated fraction.
     * @param f the linear fraction of the duration.
     */
    public abstract void onUpdate(float k, float f);

    public void onFinish() {
    }
}
