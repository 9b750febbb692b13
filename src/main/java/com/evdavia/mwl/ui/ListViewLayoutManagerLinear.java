/*
 * The linear counterpart of the grid manager: it lays items out in one row or column, keeping
 * scroll offsets computed from native item positions rather than RecyclerView's own. Native
 * changes are committed at the start of every layout pass and finished after each real pass. At
 * that point the offset along the orientation is rebuilt from the first child that still has an
 * adapter position, and reported through ScrollView.onContentOffsetChanged if it moved.
 */
package com.evdavia.mwl.ui;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdavia.mwl.ScrollView;

public class ListViewLayoutManagerLinear extends LinearLayoutManager implements ListViewLayoutManager<ListViewLayoutManagerLinear> {

    private final ListView mListView;
    private final long mListViewRawPtr;
    private int mContentInsetTop = 0;
    private int mContentInsetBottom = 0;
    private int mScrollX = 0;
    private int mScrollY = 0;
    private int mLastScrollX = 0;
    private int mLastScrollY = 0;

    public ListViewLayoutManagerLinear(Context context, ListView listView, long listViewRawPtr) {
        super(context);
        mListView = listView;
        mListViewRawPtr = listViewRawPtr;
    }

    @Override
    public int computeVerticalScrollOffset(RecyclerView.State state) {
        // An empty list sets mScrollY to minus the top inset, so the scrollbar offset starts at 0;
        // with inset 40 and mScrollY 100 it is 140.
        return mScrollY + mContentInsetTop;
    }

    @Override
    public int computeVerticalScrollRange(RecyclerView.State state) {
        return ListView.native_getContentHeight(mListViewRawPtr) + mContentInsetTop + mContentInsetBottom;
    }

    @Override
    public int computeVerticalScrollExtent(RecyclerView.State state) {
        return getHeight();
    }

    @Override
    public void onLayoutChildren(RecyclerView.Recycler recycler, RecyclerView.State state) {
        boolean isPreLayout = state.isPreLayout();
        // Commits before super, so this pass, pre-layout or real, lays children out after the
        // commit.
        ListView.native_commitChanges(mListViewRawPtr, isPreLayout);
        super.onLayoutChildren(recycler, state);
    }

    @Override
    public void onLayoutCompleted(RecyclerView.State state) {
        super.onLayoutCompleted(state);
        if (!state.isPreLayout()) {

            // Only after the real pass, never after the pre-layout one.
            ListView.native_postCommitChanges(mListViewRawPtr);

            int n = getChildCount();
            // Rows that are being removed have no adapter position and are passed over; with no other
            // row, the offset stays.
            int first = 0;
            while (first < n && mListView.getChildAdapterPosition(getChildAt(first)) == RecyclerView.NO_POSITION) first++;
            if (n == 0) {
                // With no children, the list rests at its left edge and the top of the inset.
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
                    // The offset is the native Y of that item minus where its view now sits:
                    // native 250 and top 10 give 240.
                    mScrollY = ListView.native_getItemY(mListViewRawPtr, position) - firstChild.getTop();
                }
            }

            int height = mListView.getHeight();
            // The last values change only when a report goes out, so a move made while the view
            // has zero height is reported once it has one.
            if (height > 0 && ((mScrollX != mLastScrollX) || (mScrollY != mLastScrollY))) {
                mLastScrollX = mScrollX;
                mLastScrollY = mScrollY;
                ScrollView.onContentOffsetChanged(mListViewRawPtr);
            }
        }
    }

    @Override
    public ListViewLayoutManagerLinear self() {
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
        // Deltas add up here between layouts; the next real layout replaces the orientation's axis
        // with a value rebuilt from child positions.
        mScrollY += y;
    }

    @Override
    public void setContentInsets(int top, int bottom) {
        mContentInsetTop = top;
        mContentInsetBottom = bottom;
    }

    @Override
    public boolean onRequestChildFocus(RecyclerView parent, RecyclerView.State state, View child, View focused) {
        return true;
    }
}
