/*
 * Rotates its target about its center from one angle to another over the course of the animation.
 * Angles are given in radians and stored in degrees, which both the matrix and getCurrentAngle
 * use. The pivot is resolved in initialize, so it stays at the origin until that runs.
 */
package com.evdavia.mwl;

import android.view.animation.Transformation;

public class RotateAnimation extends com.evdavia.mwl.animation.Animation {
    public final float mStartAngle;
    public final float mEndAngle;
    private float mPivotX = 0.0f;
    private float mPivotY = 0.0f;



    public RotateAnimation(float fromAngle, float toAngle) {
        mStartAngle = (float)Math.toDegrees(fromAngle);
        mEndAngle = (float)Math.toDegrees(toAngle);
    }

     @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Puts the pivot at half the target's own width and height, resolved relative to itself.
        mPivotX = resolveSize(RELATIVE_TO_SELF, 0.5f, width, parentWidth);
        mPivotY = resolveSize(RELATIVE_TO_SELF, 0.5f, height, parentHeight);
    }

    @Override
    public void start() {
        super.start();
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation outTransformation) {
        float degrees = mStartAngle + (mEndAngle - mStartAngle) * interpolatedTime;
        outTransformation.getMatrix().setRotate(degrees, mPivotX, mPivotY);
    }

    public final float getCurrentAngle() {
        // Divides elapsed time by duration, clamps it to 0..1 and passes it through the
        // interpolator to give the current angle without building a transformation. With 0 to 90
        // degrees and a linear interpolator, half the duration gives 45.
        float normalizedTime = Math.min(Math.max(((float) getElapsedTime() / getDuration()), 0.0f), 1.0f);
        float interpolation = getInterpolator().getInterpolation(normalizedTime);
        return mStartAngle + (mEndAngle - mStartAngle) * interpolation;
    }

    @Override
    public final int getType() { return TYPE_ROTATE; }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return true;
    }
}
