/*
 * Lets native code drive a Slider whose SeekBar progress stores an integer value as (value -
 * mMinValue) * 1000. The value setters convert to progress and either jump there or run a 200 ms
 * ObjectAnimator on the bar's progress property. mProgressAnimator is non-null only while such an
 * animation is running, so getValue reports its target instead of the passing frames. The limits,
 * thumb and track images, insets and measurement all act on the same inner bar.
 */
package com.evdavia.mwl.ui;

import android.animation.Animator;
import android.animation.ObjectAnimator;
import android.graphics.Bitmap;
import android.graphics.NinePatch;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.NinePatchDrawable;
import android.os.Build;
import android.view.View;
import android.view.animation.AccelerateDecelerateInterpolator;

import com.evdavia.mwl.SizeF;
import com.evdavia.mwl.ViewGroupProxy;
import com.evdavia.mwl.ViewProxy;

public class SliderProxy extends ViewGroupProxy<Slider> {
    /**
     * Each whole value spans 1000 progress units, which lets animations move smoothly between
     * values; value 3 with minimum 1 is progress 2000.
     */
    public final static int mValueMultiplier = 1000;
    private ObjectAnimator mProgressAnimator = null;
    /**
     * Target of the running animation, in progress units.
     */
    private int mProgressAnimatorEndValue = 0;
    /**
     * The value that progress 0 stands for.
     */
    int mMinValue = 0;
    int mTrackHorizontalInset = 0;

    public SliderProxy(Slider view, long nativePtr) {
        super(view, true, nativePtr);
    }

    // index 0 is taken by the internal slider view
    @Override
    public void addView(ViewProxy<?> view, int position) {
        super.addView(view, position + 1);
    }

    ////
    /// value/limits methods
    //

    // value to non-animated update
    public final int getValue() {
        // While animating, the target is used: during an animation toward 3000 the result is 3
        // plus the minimum, wherever the bar is.
        int progress = mProgressAnimator != null ? mProgressAnimatorEndValue : mView.mSliderView.getProgress();
        // Rounds half up: progress 1499 gives 1 and 1500 gives 2, before adding the minimum.
        return (progress + (mValueMultiplier >> 1)) / mValueMultiplier + mMinValue;
    }

    public final void setValue(int value, boolean animated) {
        // Value to progress: minimum 2 and value 5 give 3000.
        value = (value - mMinValue) * mValueMultiplier;
        // ObjectAnimator exists from Honeycomb on; older systems jump straight to the value.
        if(animated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            // Cancelling first keeps two animators from driving the progress at once.
            if(mProgressAnimator != null) {
                mProgressAnimator.cancel();
                mProgressAnimator = null;
            }
            mProgressAnimatorEndValue = value;
            // With one value, ObjectAnimator starts from the bar's current progress and calls
            // setProgress each frame.
            mProgressAnimator = ObjectAnimator.ofInt(mView.mSliderView, "progress", value);
            mProgressAnimator.setDuration(200);
            mProgressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mProgressAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    // The identity check keeps an older animator's end callback from clearing a
                    // newer one.
                    if(animation == mProgressAnimator)
                        mProgressAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            mProgressAnimator.start();
        }
        else
            mView.mSliderView.setProgress(value);
    }

    // value to animated range update
    public final void setValue(int startValue, int endingValue, boolean animated)
    {
        startValue = (startValue - mMinValue) * mValueMultiplier;
        endingValue = (endingValue - mMinValue) * mValueMultiplier;
        if(animated && Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
            if(mProgressAnimator != null) {
                mProgressAnimator.cancel();
                mProgressAnimator = null;
            }
            mProgressAnimatorEndValue = endingValue;
            // Starting explicitly at startValue makes the bar jump back there, for example to
            // where a touch began, before moving to the end.
            mProgressAnimator = ObjectAnimator.ofInt(mView.mSliderView, "progress", startValue, endingValue);
            mProgressAnimator.setDuration(200);
            mProgressAnimator.setInterpolator(new AccelerateDecelerateInterpolator());
            mProgressAnimator.addListener(new Animator.AnimatorListener() {
                @Override
                public void onAnimationStart(Animator animation) {
                }

                @Override
                public void onAnimationEnd(Animator animation) {
                    if(animation == mProgressAnimator)
                        mProgressAnimator = null;
                }

                @Override
                public void onAnimationCancel(Animator animation) {
                }

                @Override
                public void onAnimationRepeat(Animator animation) {
                }
            });
            mProgressAnimator.start();
        }
        else
            mView.mSliderView.setProgress(endingValue);
    }

    public final void stopProgressAnimation()
    {
        // Once cleared, getValue reads the bar's live progress again.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB)
        {
            if(mProgressAnimator != null) {
                mProgressAnimator.cancel();
                mProgressAnimator = null;
            }
        }
    }

    public final int getMinValue() {
        return mMinValue;
    }

    public final void setMinValue(int minValue) {
        if (minValue == mMinValue)
            return;
        // Keeps the maximum value fixed: with minimum 0 and progress max 10000, setting minimum 2
        // gives max (10 - 2) * 1000 = 8000, still value 10.
        int maxValue = mView.mSliderView.getMax() / mValueMultiplier + mMinValue;
        mMinValue = minValue;
        mView.mSliderView.setMax((maxValue - mMinValue) * mValueMultiplier);
    }

    public final int getMaxValue() {
        return mView.mSliderView.getMax() / mValueMultiplier + mMinValue;
    }

    public final void setMaxValue(int maxValue) {
        // Stored relative to the current minimum; setMinValue keeps the resulting maximum value.
        mView.mSliderView.setMax((maxValue - mMinValue) * mValueMultiplier);
    }

    public final void setValueToggleByClickEnabled(boolean enabled)
    {
        // Read by the slider when a touch ends.
        mView.mValueToggleByClickEnabled = enabled;
    }

    ////
    /// UI customization
    //

    public final void setThumbImage(Bitmap image) {
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
            mView.mSliderView.setSplitTrack(false);
        byte[] chunk = image.getNinePatchChunk();
        Drawable drawable;
        // A bitmap that carries a valid nine-patch chunk stretches by its patches; any other
        // bitmap is drawn plainly.
        if (chunk != null && NinePatch.isNinePatchChunk(chunk))
            drawable = new NinePatchDrawable(mView.getResources(), image, chunk, new Rect(), null);
        else
            drawable = new BitmapDrawable(mView.getResources(), image);
        mView.mSliderView.setThumb(drawable);
        // Half the thumb width goes on each side so the thumb stays inside at both ends: a 40 px
        // thumb gives 20 px padding and offset.
        int padding = image != null ? (image.getWidth() / 2) : 0;
        mView.mSliderView.setPadding(padding, 0, padding, 0); // force vertical padding to 0
        mView.mSliderView.setThumbOffset(padding);
    }

    public final void setTrackImage(Bitmap image) {
        byte[] chunk = image.getNinePatchChunk();
        Drawable drawable;
        if (chunk != null && NinePatch.isNinePatchChunk(chunk))
            drawable = new NinePatchDrawable(mView.getResources(), image, chunk, new Rect(), null);
        else
            drawable = new BitmapDrawable(mView.getResources(), image);
        // The track image becomes the bar's progress drawable.
        mView.mSliderView.setProgressDrawable(drawable);
    }

    void setTrackHorizontalInset(int inset)
    {
        mTrackHorizontalInset = inset;
        // Sets the same padding and offset as setThumbImage, so whichever of the two runs last
        // decides them.
        mView.mSliderView.setPadding(mTrackHorizontalInset, 0, mTrackHorizontalInset, 0); // force vertical padding to 0
        mView.mSliderView.setThumbOffset(mTrackHorizontalInset);
    }

    public final SizeF measureSize(float width, float height) {
        // UNSPECIFIED is zero, so the width spec is the width in unspecified mode and height spec
        // 0 is unspecified, giving the bar's preferred size.
        mView.mSliderView.measure((int) width | View.MeasureSpec.UNSPECIFIED, 0);
        final SizeF result = SizeF.getValue();
        result.width = mView.mSliderView.getMeasuredWidth();
        result.height = mView.mSliderView.getMeasuredHeight();
        return result;
    }
}
