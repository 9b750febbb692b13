/*
 * Lays out list items in a grid whose span widths come from the native list, and keeps its own
 * scroll offsets instead of RecyclerView's. Each layout pass commits native changes first. After a
 * real, non pre-layout pass, it rebuilds the offset along its orientation from the first child
 * that has an adapter position. It then reports any change through
 * ScrollView.onContentOffsetChanged. The vertical scrollbar is driven by these offsets plus the
 * top and bottom content insets.
 */
package com.evdavia.mwl.ui;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdavia.mwl.ScrollView;

public class ListViewLayoutManagerGrid extends GridLayoutManager implements ListViewLayoutManager<ListViewLayoutManagerGrid> {

    private final ListView mListView;
    private final long mListViewRawPtr;
    private int mContentInsetTop = 0;
    private int mContentInsetBottom = 0;
    private int mScrollX = 0;
    private int mScrollY = 0;
    /**
     * Offsets last reported; a new report goes out only when the current offsets differ from
     * these.
     */
    private int mLastScrollX = 0;
    private int mLastScrollY = 0;

    public ListViewLayoutManagerGrid(Context context, ListView listView, long listViewRawPtr, int orientation, int spanSize) {
        super(context, spanSize, orientation, false);
        mListView = listView;
        mListViewRawPtr = listViewRawPtr;
        GridLayoutManager.SpanSizeLookup spanSizeLookup = new GridLayoutManager.SpanSizeLookup() {
            @Override
            public int getSpanSize(int position) {
                int spans = ListView.native_getItemSpanSize(mListViewRawPtr, position);
                // A span size of zero or less makes the item fill the whole row; with 3 spans and
                // a result of 0, the item takes 3.
                return spans > 0 ? spans : getSpanCount();
            }
        };
        // Span indices are cached, and GridLayoutManager clears that cache on adapter change
        // notifications, so a new span size shows after one.
        spanSizeLookup.setSpanIndexCacheEnabled(true);
        setSpanSizeLookup(spanSizeLookup);
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        // Adding the top inset means an empty list, whose mScrollY is minus the inset, reports
        // offset 0.
        return mScrollY + mContentInsetTop;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        // Range is the native content height plus both insets, matching the padding the proxy puts
        // on the view.
        return ListView.native_getContentHeight(mListViewRawPtr) + mContentInsetTop + mContentInsetBottom;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        boolean isPreLayout = state.isPreLayout();
        // Runs on both the pre-layout and the real pass, before any child is laid out.
        ListView.native_commitChanges(mListViewRawPtr, isPreLayout);
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (!state.isPreLayout()) {

            ListView.native_postCommitChanges(mListViewRawPtr);

            int n = getChildCount();
            // Rows that are being removed have no adapter position and are passed over; with no other
            // row, the offset stays.
            int first = 0;
            while (first < n && mListView.getChildAdapterPosition(getChildAt(first)) == RecyclerView.NO_POSITION) first++;
            if (n == 0) {
                // An empty list rests at its left edge and the top of the inset.
                mScrollX = 0;
                mScrollY = -mContentInsetTop;
            }
            else if (first < n) {
                View firstChild = getChildAt(first);
                int position = mListView.getChildAdapterPosition(firstChild);
                if (getOrientation() == HORIZONTAL) {
                    mScrollX = ListView.native_getItemX(mListViewRawPtr, position) - firstChild.getLeft();
                }
                else {
                    // If the native Y for the first item is 400 and its view's top is -30, the
                    // offset becomes 430. Only the orientation's axis is rebuilt; the other keeps
                    // what addScroll left.
                    mScrollY = ListView.native_getItemY(mListViewRawPtr, position) - firstChild.getTop();
                }
            }

            int height = mListView.getHeight();
            // With zero height nothing is reported and the last values stay as they were, so the
            // change is still reported on the first layout that has a height.
            if (height > 0 && ((mScrollX != mLastScrollX) || (mScrollY != mLastScrollY))) {
                mLastScrollX = mScrollX;
                mLastScrollY = mScrollY;
                ScrollView.onContentOffsetChanged(mListViewRawPtr);
            }
        }
    }

    @Override
    public ListViewLayoutManagerGrid self() {
        return this;
    }

    @Override
    public int getScrollX() {
        return mScrollX;
    }

    @Override
    public void addScrollX(int x) {
        mScrollX += x;
    }

    @Override
    public int getScrollY() {
        return mScrollY;
    }

    @Override
    public void addScrollY(int y) {
        mScrollY += y;
    }

    @Override
    public void setContentInsets(int top, int bottom) {
        mContentInsetTop = top;
        mContentInsetBottom = bottom;
    }

    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
        // Returning true stops RecyclerView from scrolling a child into view when it takes focus.
        return true;
    }
}
