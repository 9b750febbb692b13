/*
 * Root ViewGroup for native content that tells a resize apart from a bottom inset. When the height
 * shrinks by at least 50 density pixels at the same width, onMeasure keeps the previous content
 * height and treats the lost part as a bottom inset. Changes in that inset are sent through
 * processGlobalLayoutChanged to static listeners and Native.application_onGlobalLayoutChanged.
 * Touch events also go to the proxy as gesture events until a child disallows interception for the
 * current gesture.
 */
package com.evdavia.mwl;

import android.util.Log;
import android.view.MotionEvent;

import java.util.ArrayList;
import java.util.List;

public class Window extends ViewGroup {
	public interface OnGlobalLayoutChangeListener {
		public void onGlobalLayoutChanged(int bottomInset);
	}
	
	/**
	 * Static, so listeners and the last inset are shared by every Window instance.
	 */
	private static List<OnGlobalLayoutChangeListener> mOnGlobalLayoutChangeListeners =
			new ArrayList<OnGlobalLayoutChangeListener>();
	public static int mLastGlobalLayoutBottomInset;
	
	public static final void addOnGlobalLayoutChangeListener(OnGlobalLayoutChangeListener listener) {
		mOnGlobalLayoutChangeListeners.add(listener);
	}
	
	public static final void removeOnGlobalLayoutChangeListener(OnGlobalLayoutChangeListener listener) {
		mOnGlobalLayoutChangeListeners.remove(listener);
	}
	
	private int mContentWidth = 0;
	private int mContentHeight = 0;
	private int mBottomInset = 0;
	private boolean mInterceptDisallowed = false;
	
	// Height changes smaller than this many pixels are accepted as a resize;
	// larger shrinks keep the previous content height and become a bottom inset.
	private final int mContentDiff;
	
	private final WindowProxy mProxy;
	
	public Window(long nativePtr) {
		mProxy = new WindowProxy(this, false, nativePtr);
		
		initialize(mProxy);
		
		// 50 density-independent pixels, e.g. 100 pixels at density 2.
		mContentDiff = (int) (50 * getResources().getDisplayMetrics().density);
		
		setFocusable(true);
		setFocusableInTouchMode(true);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// Get the new dimensions from the parent.
		int newWidth = MeasureSpec.getSize(widthMeasureSpec);
		int newHeight = MeasureSpec.getSize(heightMeasureSpec);
		
		// Accept the incoming dimensions.
		if (mContentWidth == 0 || mContentHeight == 0 || Math.abs(mContentHeight - newHeight) < mContentDiff || newHeight > mContentHeight || newWidth != mContentWidth) {
			mContentWidth = newWidth;
			mContentHeight = newHeight;
		}
		
		// Run the layout phase.
		mStub.onMeasure(mContentWidth, mContentHeight);

        // Set the dimensions accordingly.
        setMeasuredDimension(mContentWidth, mContentHeight);

        // Fake a global layout pass for the layout window events.
        if (mContentHeight - newHeight != mBottomInset) {
        	// Notification is posted, so listeners run after measuring rather than inside it.
        	mBottomInset = mContentHeight - newHeight;
        	Native.thread_mainHandler.post(new Runnable() {
				@Override
				public void run() {
		        	processGlobalLayoutChanged(mBottomInset);
				}
        	});
        }
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Reports the gap between the kept content height and the laid-out height.
		processGlobalLayoutChanged(mContentHeight - h);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		return mProxy.mIntercepting;
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		return true;
	}
	
	private final void processGlobalLayoutChanged(int bottomInset) {
		// Repeated values are dropped; a positive inset sends the visible area (top 0, height
		// content minus inset, full width) and the inset, while zero or less sends all zeros.
		if (bottomInset != mLastGlobalLayoutBottomInset) {
			Log.d("Window", "Global layout changed: " + bottomInset);
			mLastGlobalLayoutBottomInset = bottomInset;
			for (OnGlobalLayoutChangeListener listener : mOnGlobalLayoutChangeListeners) {
				listener.onGlobalLayoutChanged(bottomInset);
			}
			if (bottomInset > 0) {
				Native.application_onGlobalLayoutChanged(0,
						mContentHeight - bottomInset,
						mContentWidth, bottomInset);
			} else {
				Native.application_onGlobalLayoutChanged(0, 0, 0, 0);
			}
		}
	}

    @Override
    public void requestDisallowInterceptTouchEvent(boolean disallowIntercept) {
    	mInterceptDisallowed = disallowIntercept;
    	// Disallowing cancels gestures the proxy is tracking, so the child alone handles the rest
    	// of the gesture.
    	if (disallowIntercept) {
    		mProxy.cancelAllGesturesBut(0L, System.currentTimeMillis(), true);
    	}
		super.requestDisallowInterceptTouchEvent(disallowIntercept);
    }
	
	@Override
    public boolean dispatchTouchEvent(MotionEvent ev) {
		// Each new gesture starts with interception allowed again, so a child's earlier disallow
		// does not carry over.
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			mInterceptDisallowed = false;
		}
		if (!mInterceptDisallowed) {
			mProxy.dispatchGestureEvent(ev);
		}
    	return super.dispatchTouchEvent(ev);
    }
}
