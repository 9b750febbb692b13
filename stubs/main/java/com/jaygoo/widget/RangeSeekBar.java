// Stand-in for the RangeSeekBar library (not served by a registry): a small working two-thumb bar
// with the members that com.evdavia.mwl.ui.RangeSlider and RangeSliderProxy call. The thumbs move
// within a range, snap to steps, are dragged by touch and tell the listener of each change.
package com.jaygoo.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public class RangeSeekBar extends View {
    private final SeekBar mLeft = new SeekBar(this);
    private final SeekBar mRight = new SeekBar(this);
    private final Paint mPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF mRect = new RectF();
    private float mMin = 0, mMax = 100;
    private int mSteps = 0;
    private boolean mStepsAutoBonding = false;
    private int mProgressHeight;
    private float mProgressRadius;
    private int mProgressDefaultColor = Color.LTGRAY;
    private int mProgressColor = Color.rgb(0x42, 0x85, 0xF4);
    private final int mThumbSize;
    private OnRangeChangedListener mListener;
    private SeekBar mDragged;

    public RangeSeekBar(Context context) {
        super(context);
        final float density = context.getResources().getDisplayMetrics().density;
        mThumbSize = Math.round(24 * density);
        mProgressHeight = Math.round(2 * density);
        mRight.mValue = mMax;
    }

    public void setOnRangeChangedListener(OnRangeChangedListener listener) { mListener = listener; }
    public void setStepsAutoBonding(boolean stepsAutoBonding) { mStepsAutoBonding = stepsAutoBonding; }
    public void setProgressHeight(int height) { mProgressHeight = height; requestLayout(); }
    public void setProgressRadius(float radius) { mProgressRadius = radius; invalidate(); }
    public void setProgressDefaultColor(int color) { mProgressDefaultColor = color; invalidate(); }
    public void setProgressColor(int color) { mProgressColor = color; invalidate(); }
    public float getMinProgress() { return mMin; }
    public float getMaxProgress() { return mMax; }
    public SeekBar getLeftSeekBar() { return mLeft; }
    public SeekBar getRightSeekBar() { return mRight; }

    /** The range's ends; the thumbs are kept inside it. */
    public void setRange(float min, float max) {
        // This stub accepts a max at or below min without a check; snap then pins every value to
        // min. The library's setRange instead throws IllegalArgumentException when max is not
        // greater than min.
        mMin = min;
        mMax = max;
        setProgress(mLeft.mValue, mRight.mValue);
    }

    /** The range is split into this many equal steps; 0 lets the thumbs stop anywhere. */
    public void setSteps(int steps) {
        mSteps = steps;
        setProgress(mLeft.mValue, mRight.mValue);
    }

    public void setProgress(float leftValue, float rightValue) {
        mLeft.mValue = snap(Math.min(leftValue, rightValue));
        mRight.mValue = snap(Math.max(leftValue, rightValue));
        invalidate();
        if (mListener != null) mListener.onRangeChanged(this, mLeft.mValue, mRight.mValue, false);
    }

    public SeekBarState[] getRangeSeekBarState() {
        final SeekBarState left = new SeekBarState(), right = new SeekBarState();
        left.value = mLeft.mValue;
        right.value = mRight.mValue;
        return new SeekBarState[] { left, right };
    }

    private float snap(float value) {
        value = Math.max(mMin, Math.min(mMax, value));
        if (mStepsAutoBonding && mSteps > 0 && mMax > mMin) {
            final float step = (mMax - mMin) / mSteps;
            value = mMin + Math.round((value - mMin) / step) * step;
        }
        return value;
    }

    private float trackLeft() { return getPaddingLeft() + mThumbSize / 2f; }
    private float trackWidth() { return Math.max(1, getWidth() - getPaddingLeft() - getPaddingRight() - mThumbSize); }

    private float xOf(float value) {
        return trackLeft() + (mMax > mMin ? (value - mMin) / (mMax - mMin) : 0) * trackWidth();
    }

    private float valueAt(float x) {
        return mMin + (x - trackLeft()) / trackWidth() * (mMax - mMin);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int thumb = mThumbSize;
        if (mLeft.mThumbBitmap != null) thumb = Math.max(thumb, mLeft.mThumbBitmap.getHeight());
        final int height = Math.max(thumb, mProgressHeight) + getPaddingTop() + getPaddingBottom();
        setMeasuredDimension(resolveSize(mThumbSize * 4, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        final float cy = getPaddingTop() + (getHeight() - getPaddingTop() - getPaddingBottom()) / 2f;
        final float half = mProgressHeight / 2f;
        mPaint.setColor(mProgressDefaultColor);
        mRect.set(trackLeft(), cy - half, trackLeft() + trackWidth(), cy + half);
        canvas.drawRoundRect(mRect, mProgressRadius, mProgressRadius, mPaint);
        mPaint.setColor(mProgressColor);
        mRect.set(xOf(mLeft.mValue), cy - half, xOf(mRight.mValue), cy + half);
        canvas.drawRoundRect(mRect, mProgressRadius, mProgressRadius, mPaint);
        drawThumb(canvas, mLeft, cy);
        drawThumb(canvas, mRight, cy);
    }

    private void drawThumb(Canvas canvas, SeekBar thumb, float cy) {
        final float x = xOf(thumb.mValue);
        if (thumb.mThumbBitmap != null) {
            canvas.drawBitmap(thumb.mThumbBitmap, x - thumb.mThumbBitmap.getWidth() / 2f, cy - thumb.mThumbBitmap.getHeight() / 2f, null);
        } else {
            mPaint.setColor(Color.WHITE);
            canvas.drawCircle(x, cy, mThumbSize / 2f, mPaint);
            mPaint.setColor(mProgressColor);
            canvas.drawCircle(x, cy, mThumbSize / 4f, mPaint);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        final float x = event.getX();
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // The nearer thumb is taken; where both stand at one point, the one on the
                // finger's side.
                final float left = Math.abs(x - xOf(mLeft.mValue)), right = Math.abs(x - xOf(mRight.mValue));
                mDragged = left < right || (left == right && x < xOf(mLeft.mValue)) ? mLeft : mRight;
                if (getParent() != null) getParent().requestDisallowInterceptTouchEvent(true);
                if (mListener != null) mListener.onStartTrackingTouch(this, mDragged == mLeft);
                moveDragged(x);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (mDragged != null) moveDragged(x);
                return true;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mDragged != null) {
                    if (mListener != null) mListener.onStopTrackingTouch(this, mDragged == mLeft);
                    mDragged = null;
                }
                return true;
        }
        return false;
    }

    private void moveDragged(float x) {
        float value = snap(valueAt(x));
        // A thumb does not pass the other one.
        value = mDragged == mLeft ? Math.min(value, mRight.mValue) : Math.max(value, mLeft.mValue);
        if (value == mDragged.mValue) return;
        mDragged.mValue = value;
        invalidate();
        if (mListener != null) mListener.onRangeChanged(this, mLeft.mValue, mRight.mValue, true);
    }
}
