package com.evdavia.mwl.animation;

import android.view.animation.Interpolator;

/**
* A time interpolator defined by sample times and values.
* Times must go from 0 to 1, values can take any value.
* The provided data arrays are NOT copied, so they SHOULD NOT be modified.
* This class is NOT thread-safe.
*/
public class KeyFramesInterpolator implements Interpolator {

//--- variables

/** Input times in [0, 1] range. */
private final float[] mTimes;

/** Output values, paired with times. */
private final float[] mValues;

/** Cached number of times defined. */
private final int mCount;

//--- interpolation
/** Index of the next key frame not yet passed. */
private int mCurrentIndex = 0;
private float mStartTime;
private float mStartValue;
private float mEndTime;
private float mEndValue;
private float mSlope;

//--- methods

/**
* Creates a new interpolator given a pair of time and value arrays.
* @param times times from 0 to 1.
* @param values values for each time given.
*/
public KeyFramesInterpolator (float[] times, float[] values) {
	// Before the first key frame, the curve starts from time 0 with value 0.
	mCount = times.length;
	mTimes = times;
	mValues = values;
	mCurrentIndex = 0;
	mStartTime = 0;
	mStartValue = 0;
	iterateNext(0);
}

@Override
public float getInterpolation (float t) {

	// The active interval is only recomputed once t reaches its end.
	if (t >= mEndTime)
		iterateNext(t);

	return mStartValue + (t - mStartTime) * mSlope;
}

/**
* Iterates until the active interval contains the given time
* upto the limit of both arrays.
* @param t time.
*/
private final void iterateNext (float t) {

	// Passes every key frame at or before t; the last one passed becomes the interval start.
	while (mCurrentIndex < mCount && t >= mTimes[mCurrentIndex]) {
		mStartTime = mTimes[mCurrentIndex];
		mStartValue = mValues[mCurrentIndex];
		++mCurrentIndex;
	}

	if (mCurrentIndex < mCount) {
		mEndTime = mTimes[mCurrentIndex];
		mEndValue = mValues[mCurrentIndex];
		// Times {0, 0.5, 1} with values {0, 1, 0} give slope 2 on [0, 0.5], so t = 0.25 yields
		// 0.5.
		mSlope = (mEndValue - mStartValue) / (mEndTime - mStartTime);
	} else {
		// past the last key frame: hold the last value
		mEndTime = 1;
		mEndValue = 1;
		mSlope = 0;
	}
}
}
