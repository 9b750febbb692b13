/*
 * Implements the scroll proxy contract for ScrollView. It forwards offsets, insets and behavior
 * switches to the view and reads the view's content size fields directly. Content size is the only
 * state it compares before writing.
 */
package com.evdavia.mwl;

public class ScrollViewProxy extends ScrollViewProxyBase<ScrollView> {
    public ScrollViewProxy(ScrollView scrollView, boolean needsDelayedTouch, long nativePtr) {
        super(scrollView, needsDelayedTouch, nativePtr);
    }

    public final int getScrollX() {
        return mView.getScrollX();
    }

    public final int getScrollY() {
        return mView.getScrollY();
    }

    public int getContentWidth() {
        return mView.mContentWidth;
    }

    public int getContentHeight() {
        return mView.mContentHeight;
    }

    public void setContentOffset(int x, int y, boolean animated) {
        mView.scrollTo(x, y, animated);
    }

    public void setContentSize(final int width, final int height) {
        // If the size is unchanged, the call returns at once, so repeated calls trigger no scroll
        // check or layout pass. A new size is stored first, then validateScroll(false) runs
        // against it, then layout is requested.
        if (mView.mContentWidth != width || mView.mContentHeight != height) {
            mView.mContentWidth = width;
            mView.mContentHeight = height;
            mView.validateScroll(false);
            requestLayout();
        }
    }

    public void setContentInset(final int left, final int top, final int right, final int bottom) {
        // The content inset goes to the view's own handler, while the scroll content inset below
        // becomes plain view padding.
        mView.setContentInset(left, top, right, bottom);
    }

    public void setScrollContentInset(final int left, final int top, final int right, final int bottom) {
        mView.setPadding(left, top, right, bottom);
    }

    public void enableDirectionLock(boolean enable) { mView.enableDirectionLock(enable); }
    public void enableScrolling(boolean enable) { mView.enableScrolling(enable); }
    public void enablePaging(boolean enable) { mView.enablePaging(enable); }
    public void enableHorizontalBouncing(boolean enable) { mView.enableHorizontalBouncing(enable); }
    public void enableVerticalBouncing(boolean enable) { mView.enableVerticalBouncing(enable); }
}
