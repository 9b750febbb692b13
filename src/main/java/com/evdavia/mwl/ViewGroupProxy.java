package com.evdavia.mwl;

import android.view.View;

/**
 * ViewGroupProxy
 * <p>
 * A proxy class that unifies MWL ViewGroups.
 */

public class ViewGroupProxy<T extends android.view.ViewGroup & ViewAbstract> extends ViewProxy<T>
{

    /**
     * This is added to every index given to addView, so proxy indexes land after the first
     * mSubviewIndexOffset children. Example: with an offset of 1, index 0 becomes child position
     * 1.
     */
    public int mSubviewIndexOffset = 0;

    public ViewGroupProxy(T view, boolean needsDelayedTouch, long nativePtr) {
        super(view, needsDelayedTouch, nativePtr);
    }

    //============= VIEW HIERARCHY =============

    /**
     * Adds a new subview, whether proxy or native view, to the hierarchy.
     */
    @Override public void addView(ViewProxy<?> view, int index)
    {
        // Give it the current parent size.
        view.setParentSize(mBounds.right, mBounds.bottom);

        mView.addView(view.mView, index + mSubviewIndexOffset);
        // A layout is requested only when no measure pass is running.
        requestLayoutIfNotInOnMeasure();
    }

    @Override public void removeView(ViewProxy<?> view)
    {
        // Animations are cancelled before the view leaves the hierarchy.
        view.cancelAnimations();
        mView.removeView(view.mView);
        requestLayoutIfNotInOnMeasure();
    }

    //  ======================== MEASURE ========================

    @Override protected void measureChildren(int widthMeasureSpec, int heightMeasureSpec)
    {
        int count = mView.getChildCount();
        for(int i = 0; i < count; i++)
        {
            final View child = mView.getChildAt(i);
            child.measure(
                widthMeasureSpec | View.MeasureSpec.EXACTLY,
                heightMeasureSpec | View.MeasureSpec.EXACTLY);
        }
    }

    @Override protected void setParentSizeToChildren(int parentWidth, int parentHeight)
    {
        int count = mView.getChildCount();
        for(int i = 0; i < count; i++)
        {
            View view = mView.getChildAt(i);
            // Only MWL children receive the parent size; other views are skipped.
            if(view instanceof ViewAbstract)
                ((ViewAbstract) view).getStub()
                        .setParentSize(parentWidth, parentHeight);
        }
    }

    //  ======================== LAYOUT ========================

    public void onLayout(int sourceX, int sourceY)
    {

        // Try to set frame before calling children 'onLayout'
        if(mManualSizeMeasurement
            && (mFrameX != sourceX || mFrameY != sourceY))
        {
            // The frame is stored and the native layout runs before the children are laid out, so
            // they see the new frame. This happens only with manual size measurement and only when
            // the position actually changed.
            mFrameX = sourceX;
            mFrameY = sourceY;
            callNativeLayoutSubviews();
        }

        int count = mView.getChildCount();

        for(int i = 0; i < count; i++)
        {
            View child = mView.getChildAt(i);

            if(child instanceof ViewAbstract)
                ((ViewAbstract) child).getStub().layoutView();
            else
            {
                // Non-MWL views fill the parent bounds.
                int measuredWidth = mBounds.right;
                int measuredHeight = mBounds.bottom;

                child.layout(
                        0,
                        0,
                        measuredWidth,
                        measuredHeight);
            }
        }

    }

    //  Variant of onLayout() that lays out only MWL children and skips all other views.
    public final void onLayoutWithoutUnknownViews(int sourceX, int sourceY)
    {

        // Try to set frame before calling children 'onLayout'
        if(mManualSizeMeasurement
            && (mFrameX != sourceX || mFrameY != sourceY))
        {
            mFrameX = sourceX;
            mFrameY = sourceY;
            callNativeLayoutSubviews();
        }

        int count = mView.getChildCount();
        for(int i = 0; i < count; i++)
        {
            View child = mView.getChildAt(i);
            // Non-MWL children are not laid out here and keep their previous layout.
            if ( child instanceof ViewAbstract )
                ((ViewAbstract)child).getStub().layoutView();
        }

    }

}
