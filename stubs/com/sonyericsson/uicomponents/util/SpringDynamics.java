/* Replacement for the outside UI component library: a damped spring running from 0 to a target. */
package com.sonyericsson.uicomponents.util;

public class SpringDynamics {

    private static final float MAX_STEP = 0.004f;
    private float mStiffness;
    private float mDamping;
    private float mTarget;
    private float mPosition;
    private float mVelocity;
    private long mTime;

    /** @param damping the damping ratio, 1 being critical. */
    public void setSpring(float stiffness, float damping) {
        mStiffness = stiffness;
        mDamping = damping;
    }

    public void setTargetPosition(float position) {
        mTarget = position;
    }

    public void start(long t) {
        mTime = t;
    }

    /** Integrates the motion up to time t, in milliseconds. */
    public void update(long t) {
        float dt = (t - mTime) / 1000f;
        mTime = t;
        while (dt > 0) {
            float step = Math.min(dt, MAX_STEP);
            float acceleration = mStiffness * (mTarget - mPosition)
                    - 2 * mDamping * (float)Math.sqrt(mStiffness) * mVelocity;
            mVelocity += acceleration * step;
            mPosition += mVelocity * step;
            dt -= step;
        }
    }

    public float getPosition() {
        return mPosition;
    }

    public boolean isAtRest(float velocityTolerance, float positionTolerance) {
        return Math.abs(mVelocity) < velocityTolerance
                && Math.abs(mTarget - mPosition) < positionTolerance;
    }
}
