/*
 * Proxy through which the caller controls a PageView: it adds child views behind the internal
 * pager, gets and sets the primary page, turns swipe paging on or off, reloads the pages and
 * removes the view when the native object is destroyed.
 */
package com.evdavia.mwl.ui;

import android.view.ViewGroup;
import android.view.ViewParent;

import com.evdavia.mwl.ViewGroupProxy;
import com.evdavia.mwl.ViewProxy;

@SuppressWarnings("unused")
public class PageViewProxy extends ViewGroupProxy<PageView> {
    public PageViewProxy(PageView pagerView, long nativePtr) {
        super(pagerView, true, nativePtr);
    }

    @Override
    public void addView(ViewProxy<?> view, int index) {
        // Child 0 of the PageView is the ViewPager added in its constructor, so the caller's index
        // 0 is placed after it.
        super.addView(view, index + 1);
    }

    public final void setPagingBySwipeEnabled(boolean value) {
        mView.mViewPager.mPagingBySwipeEnabled = value;
    }

    public final int getPrimaryPageIndex() {
        return mView.mViewPager.getCurrentItem();
    }

    public final void setPrimaryPageIndex(int index, boolean smoothScroll) {
        // Before attach there is no adapter, so the index is stored and applied on attach without
        // animation; smoothScroll is ignored in that case.
        if (mView.mAdapter == null) {
            mView.mPageIndexToSelect = index;
        }
        else {
            mView.mViewPager.setCurrentItem(index, smoothScroll);
        }
    }

    @Override
    public void onNativeObjectDestroyed() {
        // The view is removed from its parent before the base cleanup runs.
        ViewParent parent = mView.getParent();
        if (parent != null) {
            ((ViewGroup)parent).removeView(mView);
        }
        super.onNativeObjectDestroyed();
    }

    public final void reloadPages() {
        // If ActionBarActivity is in the destroyed state, do nothing.
        if (mView.getContext() instanceof ActionBarActivity) {
            ActionBarActivity activity = (ActionBarActivity) mView.getContext();
            if (activity.mIsDestroyed) {
                return;
            }
        }

        if (mView.mAdapter != null) {
            // The flag is saved and restored rather than cleared, so a reload nested inside
            // another suspended section keeps the outer state.
            boolean saved = mView.mOnPrimaryPageSelectedSuspended;
            mView.mOnPrimaryPageSelectedSuspended = true;
            mView.mAdapter.notifyDataSetChanged();
            mView.mOnPrimaryPageSelectedSuspended = saved;
        }
    }
}
