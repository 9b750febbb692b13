/*
 * Places children at absolute positions instead of flowing them. The layout takes the full size
 * offered to it and measures each child with those same specs. A ViewAbstract child goes at the
 * frame origin and size held by its proxy, and any other child is stretched over the whole layout.
 */
package com.evdavia.mwl.ui;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;

import com.evdavia.mwl.ViewAbstract;
import com.evdavia.mwl.ViewProxy;

public class RootLayout extends ViewGroup {

    public RootLayout(Context context) {
        super(context);
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int measuredWidth = MeasureSpec.getSize(widthMeasureSpec);
        int measuredHeight = MeasureSpec.getSize(heightMeasureSpec);

        for (int i = 0, count = getChildCount(); i < count; i++)
            getChildAt(i).measure(widthMeasureSpec, heightMeasureSpec);

        setMeasuredDimension(measuredWidth, measuredHeight);
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        ViewProxy viewProxy;

        for (int i = 0, count = getChildCount(); i < count; i++) {
            View child = getChildAt(i);
            if (child instanceof ViewAbstract) {
                viewProxy = ((ViewAbstract) child).getStub();
                int x = viewProxy.mFrameX;
                int y = viewProxy.mFrameY;
                // Bounds right and bottom serve as width and height: frame (10, 20) with right 100
                // and bottom 50 gives the box (10, 20) to (110, 70).
                child.layout(x, y, x + viewProxy.mBounds.right, y + viewProxy.mBounds.bottom);
            }
            else child.layout(0, 0, right - left, bottom - top);
        }
    }
}
