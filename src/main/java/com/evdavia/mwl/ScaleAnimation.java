/*
 * Scales its target uniformly about its center, either linearly between two factors or along a
 * keyframe curve. applyTransformation and getCurrentScale map interpolated progress to a scale in
 * the same way, so the matrix and the queried value agree. The pivot is set in initialize and is
 * the origin before that.
 */
package com.evdavia.mwl;

import android.view.animation.Transformation;

import com.evdavia.mwl.animation.KeyFramesInterpolator;

public class ScaleAnimation extends com.evdavia.mwl.animation.Animation {
    public final float mStartScale;
    public final float mEndScale;
    private float mPivotX = 0.0f;
    private float mPivotY = 0.0f;
    private final KeyFramesInterpolator mKeyFramesInterpolator;

    public ScaleAnimation(float startScale, float endScale) {
        mStartScale = startScale;
        mEndScale = endScale;
        mKeyFramesInterpolator = null;
    }

    /**
     * In the keyframe form the scale comes only from the keyframes. The 0 and 1 stored here are
     * not used.
     */
    public ScaleAnimation(float [] keyTimes, float [] keyValues) {
        mStartScale = 0.0f;
        mEndScale = 1.0f;
        mKeyFramesInterpolator = new KeyFramesInterpolator(keyTimes, keyValues);
    }

    @Override
    public void initialize(int width, int height, int parentWidth, int parentHeight) {
        super.initialize(width, height, parentWidth, parentHeight);
        // Puts the pivot at half the target's width and height, resolved relative to itself.
        mPivotX = resolveSize(RELATIVE_TO_SELF, 0.5f, width, parentWidth);
        mPivotY = resolveSize(RELATIVE_TO_SELF, 0.5f, height, parentHeight);
    }

    @Override
    protected void applyTransformation(float interpolatedTime, Transformation outTransformation) {
        float scale;
        if (mKeyFramesInterpolator == null) {
            // Linear form: start 1, end 2 and progress 0.25 give a scale of 1.25.
            scale = mStartScale + (mEndScale - mStartScale) * interpolatedTime;
        }
        else {
            // Keyframe form: the progress is the input to the keyframe curve, and its output is
            // the scale itself.
            scale = mKeyFramesInterpolator.getInterpolation(interpolatedTime);
        }
        // Applies the same factor to both axes around the pivot. setScale replaces any matrix set
        // before rather than composing with it.
        outTransformation.getMatrix().setScale(scale, scale, mPivotX, mPivotY);
    }

    /**
     * The scale applied now: the base interpolator's progress, read through the keyframes when
     * they are set.
     */
    public final float getCurrentScale() {
        float normalizedTime = Math.min(Math.max(((float) getElapsedTime() / getDuration()), 0.0f), 1.0f);
        float interpolation = getInterpolator().getInterpolation(normalizedTime);
        if (mKeyFramesInterpolator != null) {
            return mKeyFramesInterpolator.getInterpolation(interpolation);
        }
        return mStartScale + (mEndScale - mStartScale) * interpolation;
    }

    @Override
    public final int getType() { return TYPE_SCALE; }

    @Override
    public boolean willChangeBounds() {
        return true;
    }

    @Override
    public boolean willChangeTransformationMatrix() {
        return true;
    }
}
