package com.evdavia.mwl;

import android.content.Context;
import android.view.MotionEvent;

/**
 * The platform's gesture detector (taps, long press, double tap, scroll, fling) with two more
 * callbacks: onUp when the finger lifts, after any onFling, and onCancelled when the gesture is
 * cancelled, by an ACTION_CANCEL or by cancel(). A cancelled gesture reports nothing more until
 * the next down.
 */
public class GestureDetector
{
    public static class SimpleOnGestureListener extends android.view.GestureDetector.SimpleOnGestureListener
    {
        public void onUp(MotionEvent event) { }

        public void onCancelled(MotionEvent event) { }
    }

    private final android.view.GestureDetector mDetector;
    private final SimpleOnGestureListener mListener;
    private boolean mInTouchEvent = false;
    private boolean mCancelled = false;

    public GestureDetector(Context context, SimpleOnGestureListener listener)
    {
        mDetector = new android.view.GestureDetector(context, listener);
        mListener = listener;
    }

    public void setIsLongpressEnabled(boolean isLongpressEnabled)
    {
        mDetector.setIsLongpressEnabled(isLongpressEnabled);
    }

    public boolean onTouchEvent(MotionEvent event)
    {
        final int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN)
            mCancelled = false;
        else if (mCancelled)
            return false;

        mInTouchEvent = true;
        final boolean handled;
        try {
            handled = mDetector.onTouchEvent(event);
        } finally {
            mInTouchEvent = false;
        }

        if (mCancelled)
            // A listener cancelled the gesture while the detector handled this event.
            resetDetector(event);
        else if (action == MotionEvent.ACTION_UP)
            mListener.onUp(event);
        else if (action == MotionEvent.ACTION_CANCEL)
            mListener.onCancelled(event);
        return handled;
    }

    /**
     * Ends the gesture in progress: pending taps and long presses are dropped and the listener
     * hears onCancelled once.
     */
    public void cancel(MotionEvent event)
    {
        if (mCancelled)
            return;
        mCancelled = true;
        if (!mInTouchEvent)
            resetDetector(event);
        mListener.onCancelled(event);
    }

    private void resetDetector(MotionEvent event)
    {
        final MotionEvent cancel = MotionEvent.obtain(event);
        cancel.setAction(MotionEvent.ACTION_CANCEL);
        mDetector.onTouchEvent(cancel);
        cancel.recycle();
    }
}
