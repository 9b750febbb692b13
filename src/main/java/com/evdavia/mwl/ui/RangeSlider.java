/*
 * Wraps a RangeSeekBar in this ViewGroup and sends changes to native that come from the user. The
 * constructor attaches a RangeSliderProxy, starts the bar at range 0 to 1 with a single step and
 * both thumbs spanning it, then measures the bar at its natural size and gives the proxy a layout
 * of that size. Values reported to native are rounded to integers.
 */
package com.evdavia.mwl.ui;

import android.content.Context;

import com.jaygoo.widget.OnRangeChangedListener;
import com.jaygoo.widget.RangeSeekBar;
import com.evdavia.mwl.Application;
import com.evdavia.mwl.ViewGroup;

@SuppressWarnings("unused")
public class RangeSlider extends ViewGroup {
    public static native void native_onStateChange(long nativePtr, int start, int end);

    public static class SliderView extends RangeSeekBar {
        final RangeSliderProxy mProxy;
        public boolean mPreventOnCheckedNotification = false;

        public SliderView(Context context, RangeSliderProxy proxy) {
            super(context);
            mProxy = proxy;
            this.setOnRangeChangedListener(new OnRangeChangedListener() {
                public void onRangeChanged(RangeSeekBar view, float min, float max, boolean isFromUser) {
                    // Changes made from code are not reported back to native.
                    if (!isFromUser) {
                        return;
                    }

                    // Values are rounded half up before they are sent, so 2.6 becomes 3 and 2.4
                    // becomes 2.
                    native_onStateChange(mProxy._nativePtr, (int)(min + 0.5), (int)(max + 0.5));
                }
                public void onStartTrackingTouch(RangeSeekBar view, boolean isLeft) {}
                public void onStopTrackingTouch(RangeSeekBar view, boolean isLeft) {}
            });
        }
    }

    final SliderView mSliderView;
    private boolean mIsStartDraggingValueValid = false;
    private int mStartDraggingValue;
    private int mLastNotifyValue;
    public boolean mValueToggleByClickEnabled  = false;

    public RangeSlider(Context context, long nativePtr) {
        super(context);

        // Initialize the basic info and attach to proxy
        RangeSliderProxy proxy = new RangeSliderProxy(this, nativePtr);
        this.initialize(proxy);

        mSliderView = new SliderView(context, proxy);
        mSliderView.setStepsAutoBonding(true);
        // The bar is 4 scaled units high and its radius is half that, which rounds the ends.
        // Example: a scale of 2 gives 8 px with a radius of 4.
        int progressHeight = (int)(4.0f * Application.mScale);
        mSliderView.setProgressHeight(progressHeight);
        mSliderView.setProgressRadius(progressHeight / 2.0f);
        mSliderView.setRange(0, 1);
        mSliderView.setSteps(1);
        mSliderView.setProgress(0,1);
        this.addView(mSliderView);

        // Reset the padding set by the slider's defaults.
        mSliderView.setPadding(0,0,0,0);
        // Measuring with two zero specs means UNSPECIFIED, so the bar reports its natural size,
        // which becomes the proxy's initial width and height.
        mSliderView.measure(0,0);
        proxy.setLayout(0,0, mSliderView.getMeasuredWidth(), mSliderView.getMeasuredHeight(),0);
    }
}
