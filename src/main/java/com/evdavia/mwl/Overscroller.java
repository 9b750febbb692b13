/*
 * Drives one integer scroll coordinate over time in one of two modes: a scroll that moves from
 * mStart by mDelta along an interpolator curve over a fixed duration, or a fling that starts at a
 * computed speed and slows at a constant rate. A caller starts motion with startScroll, then on
 * each frame calls computeScrollOffset and reads getCurr until it returns false. All timing is
 * measured from mStartTime on the animation clock. When motion ends outside [mMinScroll,
 * mMaxScroll], computeScrollOffset itself starts a short scroll back to the nearest bound, so one
 * motion can chain into a second.
 */
package com.evdavia.mwl;

import android.content.Context;
import android.view.ViewConfiguration;
import android.view.animation.AnimationUtils;
import android.view.animation.DecelerateInterpolator;
import android.view.animation.Interpolator;

public class Overscroller {
    private float mViscousFluidScale;
    private float mViscousFluidNormalize;
    /**
     * Deceleration in pixels per second squared. Fling position, fling velocity and the fling
     * delta and duration helpers all share it.
     */
    private final float mDecelerationConst;
    private final Interpolator mInterpolator;
    public static final int DEFAULT_DURATION = 250;
    public static final int MODE_SCROLL = 0;
    public static final int MODE_FLING = 1;
    private int mDuration;
    private long mStartTime;
    private int mDelta;
    private int mFinal;
    private float mCoeff = 1.0f;
    private float mVelocity;
    private int mMaxScroll;
    private int mMinScroll;
    private int mMode;
    private int mStart;
    private int mCurr;
    private boolean mFinished = true;
    private final int mMaxOverscroll;
    private float mDurationReciprocal;
    private int mOverscroll;


    public Overscroller(Context context, Interpolator interpolator) {
        // A null interpolator is replaced here, so mInterpolator is never null after construction.
        mInterpolator = interpolator != null ? interpolator : new DecelerateInterpolator();
        final float density = context.getResources().getDisplayMetrics().density;
        // Allows at most 100 density-independent pixels of overshoot, which is 200 px at density
        // 2.
        mMaxOverscroll = (int)(100 * density);
        // Pixels per inch, from density times 160, converts the gravity constant below into pixels
        // per second squared.
        float ppi = density * 160.0f;
        // gravity in inches per second squared
        mDecelerationConst = ppi * 386.0878f * ViewConfiguration.getScrollFriction();
    }

    public Overscroller(Context context) {
        this(context, null);
    }

    public final boolean isFinished() {
        return mFinished;
    }

    public final void forceFinished(boolean finished) {
        mFinished = finished;
    }

    public final int getDuration() {
        return mDuration;
    }

    public final int getCurr() {
        return mCurr;
    }

    public float getCurrVelocity() {
        // In fling mode mVelocity holds a speed (never negative, since startScroll uses
        // abs(delta)). The direction is kept in mCoeff. v = v0 − a·t, with t in seconds.
        return mVelocity - mDecelerationConst * timePassed() / 1000.0f;
    }

    public final int getStart() {
        return mStart;
    }

    public final int getFinal() {
        return mFinal;
    }

    public boolean computeScrollOffset() {
        if (mFinished) {
            return false;
        }
        // Elapsed milliseconds since the last startScroll, cast to int.
        int timePassed = (int)(AnimationUtils.currentAnimationTimeMillis() - mStartTime);
        if (timePassed < mDuration) {
            switch (mMode) {
                case MODE_FLING:
                    // The fling position follows s = v·t − a·t²/2, with t in seconds, and mCoeff
                    // gives it the sign of the original delta.
                    final float t = timePassed / 1000.0f;
                    final float v = mVelocity;
                    float s = v * t - (mDecelerationConst * t * t / 2.0f);
                    mCurr = mStart + Math.round(s * mCoeff);
                    // Reaching either bound, widened by mOverscroll, stops the fling at that edge
                    // even if mDuration has not yet run out.
                    if (mCurr <= mMinScroll - mOverscroll) {
                        mCurr = mMinScroll - mOverscroll;
                        mFinished = true;
                        break;
                    }
                    else if (mCurr >= mMaxScroll + mOverscroll) {
                        mCurr = mMaxScroll + mOverscroll;
                        mFinished = true;
                        break;
                    }
                    break;
                case MODE_SCROLL:
                    // The duration fraction is mapped through the curve. Because timePassed <
                    // mDuration here, the ratio stays below 1.
                    float timePassedRatio = timePassed * mDurationReciprocal;
                    float distanceRatio = mInterpolator == null ? viscousFluid(timePassedRatio) :
                            mInterpolator.getInterpolation(timePassedRatio);
                    mCurr = mStart + Math.round(distanceRatio * mDelta);
                    break;
            }
        } else {
            // Once the duration is over, the position snaps exactly to mFinal, whatever value the
            // curve or the fling formula last gave.
            mCurr = mFinal;
            mFinished = true;
        }
        // If the motion finished outside the bounds, a 250 ms scroll back starts and sets
        // mFinished false again. Example: mCurr −30 with mMinScroll 0 calls startScroll(−30, 30),
        // whose bounds are −60..0, so the scroll ends at 0 and stops.
        if (mFinished) {
            if (mCurr < mMinScroll) {
                startScroll(mCurr, mMinScroll - mCurr);
            } else if (mCurr > mMaxScroll) {
                startScroll(mCurr, mMaxScroll - mCurr);
            }
        }
        // Returns true on every call that found the motion running, including the frame on which
        // it finished, so the caller draws the last position. Only the next call returns false.
        return true;
    }

    public void startScroll(int start, int delta) {
        startScroll(start, delta, DEFAULT_DURATION);
    }

    public void startScroll(int start, int delta, int duration) {
        // A plain scroll gets bounds of start ± |delta|, which always contain its target, and no
        // overscroll.
        startScroll(MODE_SCROLL, start, delta, duration, start - Math.abs(delta), start + Math.abs(delta), false);
    }

    public final int computeFlingDelta(float velocity) {
        // The distance needed to stop from velocity v under deceleration a is v²/(2a), signed like
        // v. Example: v = 2000 and a = 4000 give 500, and v = −2000 gives −500.
        int d = (int) (velocity * velocity / (2 * mDecelerationConst));
        if (velocity < 0.0f) {
            d = -d;
        }
        return d;
    }

    public final int computeFlingDuration(float velocity) {
        // Time to stop is v/a seconds, returned in milliseconds: v = 2000 and a = 4000 give 500
        // ms. A fling started with this duration and the computeFlingDelta distance ends at rest.
        return Math.abs((int) (velocity * 1000 / mDecelerationConst));
    }

    public void startScroll(int mode, int start, int delta, int duration, int min, int max, boolean allowOverscroll) {

        if (mode == MODE_FLING) {
            float t = duration / 1000.0f;
            // Solves v·t − a·t²/2 = |delta| for the starting speed, so the fling covers exactly
            // |delta| by the end of the duration. Example: a = 4000, delta 500 and 500 ms give v =
            // (500 + 500)/0.5 = 2000.
            mVelocity = (Math.abs(delta) + (mDecelerationConst * t * t / 2.0f)) / t;
            mDuration = duration;
            mStart = start;
            mDelta = delta;
            mCoeff = delta >= 0 ? 1.0f : -1.0f;
            mFinal = start + delta;
        } else {
            mDuration = duration;
            mStart = start;
            mFinal = start + delta;
            mDelta = delta;
            // A duration of 0 gives an infinite reciprocal. In that case timePassed < mDuration is
            // false, so computeScrollOffset snaps straight to mFinal.
            mDurationReciprocal = 1.0f / mDuration;
            mViscousFluidScale = 8.0f;
            // Normalize must be 1 while viscousFluid(1) is measured, so that the next line makes
            // viscousFluid(1) equal exactly 1.
            mViscousFluidNormalize = 1.0f;
            mViscousFluidNormalize = 1.0f / viscousFluid(1.0f);
        }

        mOverscroll = 0;
        if (allowOverscroll) {
            if (mFinal < min) {
                // The overshoot is one twenty-fifth of how far the target lies past the bound,
                // capped at mMaxOverscroll. A target 1000 px below min allows 40 px.
                mOverscroll = Math.min((min - mFinal) / 25, mMaxOverscroll);
            } else if (mFinal > max) {
                mOverscroll = Math.min((mFinal - max) / 25, mMaxOverscroll);
            }
        }

        mMode = mode;

        // The start time and bounds are stored for computeScrollOffset, and clearing mFinished
        // last arms it.
        mStartTime = AnimationUtils.currentAnimationTimeMillis();
        mMinScroll = min;
        mMaxScroll = max;
        mFinished = false;
    }

    private float viscousFluid(float x) {
        // Scaling by 8 compresses the curve. Below 1 it follows x − (1 − e^−x), and above 1 it
        // approaches 1 exponentially.
        x *= mViscousFluidScale;
        if (x < 1.0f) {
            x -= (1.0f - (float) Math.exp(-x));
        } else {
            // This equals the first branch's value at x = 1, so the two pieces meet there.
            float start = 0.36787945f;
            x = start + (1.0f - (float) Math.exp(1.0f - x)) * (1.0f - start);
        }
        x *= mViscousFluidNormalize;
        return x;
    }

    public void abortAnimation() {
        // Jumps to the target with no pull-back to the bounds, since computeScrollOffset then
        // returns false at once.
        mCurr = mFinal;
        mFinished = true;
    }

    public void extendDuration(int extend) {
        // mStartTime is kept, so the new duration still counts from the original start and extend
        // is measured from now.
        int passed = timePassed();
        mDuration = passed + extend;
        mDurationReciprocal = 1.0f / mDuration;
        mFinished = false;
    }

    public int timePassed() {
        return (int) (AnimationUtils.currentAnimationTimeMillis() - mStartTime);
    }

    public void setFinal(int newFinal) {
        mFinal = newFinal;
        // Scroll mode reads mDelta every frame, so the new target takes effect at the current
        // fraction. Fling mode uses mFinal only when the duration ends.
        mDelta = mFinal - mStart;
        mFinished = false;
    }
}
