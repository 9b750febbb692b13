/*
 * Forwards native calls for a two-thumb range slider to the widget in the wrapped view's
 * mSliderView. The calls cover the range, the two current values, the thumb image and the track
 * colours. The widget reports floating-point positions, and each getter turns them into whole
 * numbers by adding 0.5 and truncating.
 */
package com.evdavia.mwl.ui;

import android.graphics.Bitmap;

import com.evdavia.mwl.ViewGroupProxy;
import com.evdavia.mwl.ViewProxy;

public class RangeSliderProxy extends ViewGroupProxy<RangeSlider> {

    public RangeSliderProxy(RangeSlider view, long nativePtr)
    {
        super(view, true, nativePtr);
    }

    // index 0 is taken by the internal slider view
    @Override
    public void addView(ViewProxy<?> view, int position) {
        // Native position 0 becomes child index 1, so added views go after the slider.
        super.addView(view, position + 1);
    }

    ////
    /// accessor/mutator
    //

    public final int getRangeMin() {
        // Adding 0.5 before the cast rounds a positive position to the nearest whole number: 4.6
        // gives 5 and 4.4 gives 4.
        return (int) (mView.mSliderView.getMinProgress() + 0.5);
    }

    public final int getRangeMax() {
        return (int) (mView.mSliderView.getMaxProgress() + 0.5);
    }

    public final void setRange(int min, int max) {
        mView.mSliderView.setRange(min, max);
        // The span is passed as the step count, so a range of 0 to 10 is given 10 steps.
        mView.mSliderView.setSteps(max - min);
    }

    public final int getMinValue() {
        double value = mView.mSliderView.getRangeSeekBarState()[0].value;
        return (int) (value + 0.5);
    }

    public final int getMaxValue() {
        double value = mView.mSliderView.getRangeSeekBarState()[1].value;
        return (int) (value + 0.5);
    }

    public final void setValues(int min, int max) {
        mView.mSliderView.setProgress(min, max);
    }

    public final void setThumbImage(Bitmap bitmap) {
        mView.mSliderView.getLeftSeekBar().setThumbBitmap(bitmap);
        mView.mSliderView.getRightSeekBar().setThumbBitmap(bitmap);
    }

    public final void setOuterTrackColor(int color)
    {
        mView.mSliderView.setProgressDefaultColor(color);
    }

    public final void setInnerTrackColor(int color)
    {
        mView.mSliderView.setProgressColor(color);
    }
}
