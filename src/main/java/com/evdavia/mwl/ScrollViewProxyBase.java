/*
 * Abstract contract for proxies whose view is a ViewGroup that also implements ViewAbstract. It
 * declares the scroll offset, content size, inset and scrolling-behavior operations that
 * subclasses implement. It turns on child clipping in its constructor and sets scroll bar
 * visibility for every such view through the platform setters.
 */
package com.evdavia.mwl;

public abstract class ScrollViewProxyBase<T extends android.view.ViewGroup & ViewAbstract> extends ViewGroupProxy<T> {
    public ScrollViewProxyBase(T scrollView, boolean needsDelayedTouch, long nativePtr) {
        super(scrollView, needsDelayedTouch, nativePtr);
        // This is set after the superclass constructor runs, so it overrides any default assigned
        // there.
        mClipsChildrenToBounds = true;
    }

    public final void setHorizontalScrollBarVisible(boolean visible) {
        mView.setHorizontalScrollBarEnabled(visible);
    }

    public final void setVerticalScrollBarVisible(boolean visible) {
        mView.setVerticalScrollBarEnabled(visible);
    }

    public abstract int getScrollX();
    public abstract int getScrollY();
    public abstract int getContentWidth();
    public abstract int getContentHeight();
    public abstract void setContentOffset(int x, int y, boolean animated);
    public abstract void setContentSize(int width, int height);
    public abstract void setContentInset(int left, int top, int right, int bottom);
    public abstract void setScrollContentInset(final int left, final int top, final int right, final int bottom);
    public abstract void enableDirectionLock(boolean enable);
    public abstract void enableScrolling(boolean enable);
    public abstract void enablePaging(boolean enable);
    public abstract void enableHorizontalBouncing(boolean enable);
    public abstract void enableVerticalBouncing(boolean enable);
}
