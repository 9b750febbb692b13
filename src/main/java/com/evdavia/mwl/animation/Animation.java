/*
 * Base for the library's animations, built on Android's view Animation. Static factories create
 * the scale, translate and rotate subclasses; curve codes map to interpolators; and each instance
 * is its own Android listener, so the end callback funnels into finish. The start time is taken
 * lazily from AnimationTransaction's shared start time, so animations that first draw in the same
 * frame start together. cancel keeps the start time so getElapsedTime still works after it.
 */
package com.evdavia.mwl.animation;

import android.view.animation.AnimationUtils;
import android.view.animation.Interpolator;
import android.view.animation.Transformation;

import com.evdavia.mwl.RotateAnimation;
import com.evdavia.mwl.ScaleAnimation;
import com.evdavia.mwl.TranslateAnimation;

public abstract class Animation extends android.view.animation.Animation implements android.view.animation.Animation.AnimationListener
{
    public static final int	CURVE_LINEAR     = 1;
    public static final int	CURVE_EASY_IN    = 2;
    public static final int	CURVE_EASY_OUT   = 3;
    public static final int	CURVE_EASY_IN_OUT= 4;

    /**
     * Single-bit values that subclasses report through getType and that can be OR-ed together.
     */
    public static final int TYPE_FRAME		 = (1 << 0);
    
    public static final int TYPE_VISIBILITY	 = (1 << 1);
    public static final int TYPE_SCALE		 = (1 << 2);
    public static final int TYPE_TRANSLATE   = (1 << 3);
    public static final int TYPE_ROTATE		 = (1 << 4);

    public static Animation createScaleAnimation(float fromScale, float toScale)
    {
    	return new ScaleAnimation(fromScale, toScale);
    }
    public static Animation createScaleAnimation(float[] keyTimes, float[] keyValues)
    {
    	return new ScaleAnimation(keyTimes, keyValues);
    }
    public static Animation createTranslateAnimation(float fromXValue, float fromYValue, float toXValue, float toYValue)
    {
    	return new TranslateAnimation(fromXValue, fromYValue, toXValue, toYValue);
    }
    public static Animation createTranslateAnimation(float[] keyTimes, float[] xValues, float[] yValues)
    {
    	return new TranslateAnimation(keyTimes, xValues, yValues);
    }
    public static Animation createRotateAnimation(float fromDegrees, float toDegrees)
    {
    	return new RotateAnimation(fromDegrees, toDegrees);
    }
    
    /**
     * Returns a new interpolator on each call; unknown codes fall to ease-in-out, because default
     * shares its branch.
     */
    public static Interpolator getInterpolator(int curve)
    {
		switch (curve)
		{
		case Animation.CURVE_LINEAR:
			return new android.view.animation.LinearInterpolator();
		case Animation.CURVE_EASY_IN:
			return new EasyInInterpolator();
		case Animation.CURVE_EASY_OUT:
			return new EasyOutInterpolator();
		default:
		case Animation.CURVE_EASY_IN_OUT:
			return new EasyInOutInterpolator();
		}
    }
    
    public interface OnAnimationListener
    {
    	public void onAnimationEnded(Animation animation);
    }

    public abstract int getType();

    
    private long mStartTime = Long.MIN_VALUE;
	private AnimationTransaction mTransaction = null;

	public final AnimationTransaction getAnimationTransaction()
	{
		return mTransaction;
	}
	public final void setAnimationTransaction(AnimationTransaction transaction) {
		mTransaction = transaction;
	}
    
    protected Animation()
    {
        // Listening to itself turns Android's end callback into finish, so subclasses must not
        // replace this listener.
        setAnimationListener(this);
    }
    
    public final void setDuration(int durationMillis)
    {
        super.setDuration(durationMillis);
    }
    
    public final void setCurve(int curve)
    {
    	setInterpolator(Animation.getInterpolator(curve));
    }
    
    private OnAnimationListener mOnAnimationListener = null;
    
    public void setOnAnimationListener(OnAnimationListener listener)
    {
    	mOnAnimationListener = listener;
    }
    
    /**
     * An unset (negative) start time is replaced by the transaction's shared time. If that too is
     * negative, the frame is drawn at progress 0 and reported as still running.
     */
    @Override
    public boolean getTransformation(long currentTime, Transformation outTransformation)
    {
    	if (getStartTime() < 0)
    	{
    		final long startTime = AnimationTransaction.getAnimationStartTime();
    		if (startTime < 0) {
    			applyTransformation(0, outTransformation);
    			return true;
    		}
			setStartTime(startTime);
		}
    	return super.getTransformation(currentTime, outTransformation);
    }
    
	@Override
	public final void onAnimationStart(android.view.animation.Animation animation)
	{
	}
	@Override
	public final void onAnimationRepeat(android.view.animation.Animation animation)
	{
	}
	@Override
	public final void onAnimationEnd(android.view.animation.Animation animation)
	{
		finish();
	}

	protected void onFinished() {}

	/**
	 * Guards finish so onFinished and the listener run once, whether the end comes from Android or
	 * from cancel.
	 */
	private boolean _finished = false;

	public final void finish()
	{
		if (_finished) {
			return;
		}
		_finished = true;

		onFinished();
		
		if (mOnAnimationListener != null) {
			mOnAnimationListener.onAnimationEnded(this);
		}
	}

	@Override
	public final void cancel()
	{
		// Snapshot taken before super.cancel resets the start time. If Android's cancel already
		// reported the end, the finish below does nothing.
		mStartTime = this.getStartTime();
		super.cancel();

		finish();
	}

	/**
	 * @return Number of milliseconds elapsed since the animation has started
	 */
    public final long getElapsedTime()
	{
		final long startTime = mStartTime != Long.MIN_VALUE ? mStartTime : getStartTime();
		final long dt = startTime != -1 ? AnimationUtils.currentAnimationTimeMillis() - startTime : 0;
		return dt >= 0 ? dt : 0;
	}
}
