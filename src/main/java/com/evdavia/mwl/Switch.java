/*
 * Wraps an AppCompat switch in a ViewGroup that is tied to a native object through a pointer. The
 * proxy is created and registered before the inner switch, because the switch reports each checked
 * change to native code through the proxy's pointer unless mPreventOnChecked is set. The
 * constructor measures the switch at a height of 44 times the app scale and sizes the proxy to the
 * result.
 */
package com.evdavia.mwl;

import android.content.Context;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CompoundButton;

import androidx.appcompat.widget.SwitchCompat;

public class Switch extends ViewGroup {

    static public class SwitchView extends SwitchCompat {
        private final SwitchViewProxy mProxy;
        /**
         * SwitchViewProxy.setChecked sets this around programmatic changes, so only user toggles
         * reach native code.
         */
        public boolean mPreventOnChecked = false;

        public SwitchView(Context context, final SwitchViewProxy proxy) {
            super(context);
            mProxy = proxy;
            setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    if (!mPreventOnChecked) {
                        native_onChecked(mProxy._nativePtr, isChecked);
                    }
                }
            });
        }

        @Override
        public boolean onTouchEvent(MotionEvent event) {
            if ((event.getAction() & MotionEvent.ACTION_MASK) == MotionEvent.ACTION_UP) {
                if (mProxy.mView != null) {
                    //avoid scrollView interfering in slide
                    mProxy.mView.requestDisallowInterceptTouchEvent(true);
                    // Setting the flag and then clearing it right away leaves the parent chain's
                    // flag off for later gestures.
                    mProxy.mView.requestDisallowInterceptTouchEvent(false);
                }
            }
            return super.onTouchEvent(event);
        }
    }

    public final SwitchView mSwitchView;

    public Switch(Context context, long ptr) {
        super(context);
        SwitchViewProxy proxy = new SwitchViewProxy(this, false, ptr);
        initialize(proxy);
        mSwitchView = new SwitchView(context, proxy);
        addView(mSwitchView, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        // A width spec of 0 means unspecified, so the switch takes its natural width. The height
        // is exactly 44 times the app scale.
        mSwitchView.measure(0, View.MeasureSpec.makeMeasureSpec((int) (44 * Application.mScale), View.MeasureSpec.EXACTLY));
        proxy.setLayout(0, 0, mSwitchView.getMeasuredWidth(), mSwitchView.getMeasuredHeight(), 0);
    }

    static public native void native_onChecked(long ptr, boolean checked);
}
