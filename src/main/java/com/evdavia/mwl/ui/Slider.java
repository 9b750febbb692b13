/*
 * Builds a single-value slider on a SeekBar whose progress holds each whole value as 1000 units.
 * It reports to native code when a drag starts and ends, and when the rounded value changes. The
 * three private fields link the listener methods. The start method records the value at touch
 * start, and the change method notifies only on a new whole value. The stop method animates the
 * bar onto a whole value or, over a one-unit range, flips it to the other end.
 */
package com.evdavia.mwl.ui;

import android.content.Context;
import android.widget.SeekBar;

import com.evdavia.mwl.ViewGroup;

public class Slider extends ViewGroup {

    //////////////////////////native callbacks/////////////////////////////
    public static native void native_onStateChange(long nativePtr, int state);
    public static native void native_onDragging(long nativePtr, boolean isStart);

    public Slider(Context context, long nativePtr)
    {
        super(context);

        final SliderProxy stub = new SliderProxy(this, nativePtr);
        initialize(stub);

        mSliderView = new SliderView(context, stub);
        addView(mSliderView);
        mSliderView.setPadding(0, 0, 0, 0);
        mSliderView.setThumbOffset(0);
        mSliderView.measure(0, 0);
        // measure(0, 0) passes unspecified specs, so the proxy starts laid out at the bar's
        // natural size.
        stub.setLayout(0, 0, mSliderView.getMeasuredWidth(), mSliderView.getMeasuredHeight(), 0);

        mSliderView.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                mLastNotifyValue = mSliderView.mProxy.getValue();
                // The start value is kept only if the bar is not yet pressed; otherwise the
                // release just settles where the thumb stopped.
                if(!mSliderView.isPressed())
                {
                    mStartDraggingValue = mLastNotifyValue;
                    mIsStartDraggingValueValid = true;
                }
                else
                {
                    mIsStartDraggingValueValid = false;
                }
                native_onDragging(stub._nativePtr, true);
            }

            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if(fromUser) {
                    // A user change while pressed drops the start value, so the release will not
                    // animate from it.
                    if(mSliderView.isPressed())
                    {
                        mIsStartDraggingValueValid = false;
                    }

                    // Cancels any running animation so it cannot move the thumb against the
                    // finger.
                    mSliderView.mProxy.stopProgressAnimation();
                    // Rounds half up as getValue does: progress 2499 gives 2 and 2500 gives 3,
                    // plus the minimum.
                    int value = (progress + (SliderProxy.mValueMultiplier >> 1)) / SliderProxy.mValueMultiplier + mSliderView.mProxy.mMinValue;
                    if(value != mLastNotifyValue)
                    {
                        mLastNotifyValue = value;
                        native_onStateChange(stub._nativePtr, value);
                    }
                }
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
                int stoppedValue = mSliderView.mProxy.getValue();
                if(mIsStartDraggingValueValid)
                {
                    // The toggle applies only when toggling is enabled and the range spans exactly
                    // one whole value; otherwise the bar animates from the start value to the
                    // stopped one.
                    if (!mValueToggleByClickEnabled || mSliderView.getMax() / SliderProxy.mValueMultiplier != 1) {
                        mSliderView.mProxy.setValue(mStartDraggingValue, stoppedValue, true);
                    } else {
                        // Flips between the ends: with minimum 0 and maximum 1, a start at 0
                        // yields 1 and a start at 1 yields 0.
                        int newValue = mSliderView.mProxy.getMinValue();
                        if (mStartDraggingValue == newValue)
                            newValue++;
                        mSliderView.mProxy.setValue(mStartDraggingValue, newValue, true);
                        if (newValue != mLastNotifyValue) {
                            mLastNotifyValue = newValue;
                            native_onStateChange(stub._nativePtr, newValue);
                        }
                    }
                }
                else
                {
                    // Snaps onto the nearest whole value, e.g. with minimum 0, progress 2700
                    // animates to 3000.
                    mSliderView.mProxy.setValue(stoppedValue, true);
                }
                native_onDragging(stub._nativePtr, false);
            }
        });
    }

    public static class SliderView extends SeekBar
    {
        final SliderProxy mProxy;
        public boolean mPreventOnCheckedNotification = false;

        public SliderView(Context context, SliderProxy proxy) {
            super(context);
            mProxy = proxy;
        }
    }

    private boolean mIsStartDraggingValueValid = false;
    private int mStartDraggingValue;
    private int mLastNotifyValue;
    public boolean mValueToggleByClickEnabled = false;
    final SliderView mSliderView;

}
