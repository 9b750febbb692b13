/*
 * Wires a ListView to a native list. It picks a linear or grid layout manager and installs the
 * adapter, decorations, item animator and an ItemTouchHelper. It then turns native requests into
 * RecyclerView calls and RecyclerView events back into native calls. Scroll position is read and
 * set through the layout manager's tracked offsets, not RecyclerView's. Row edits become adapter
 * notifications, with the header decoration reloaded before inserts, deletes and full reloads.
 * Drag reordering runs only after setEditing(true), and each move is checked against and reported
 * to the native side.
 */
package com.evdavia.mwl.ui;

import android.content.Context;
import android.view.View;

import androidx.recyclerview.widget.DefaultItemAnimator;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.evdavia.mwl.ScrollViewProxyBase;
import com.evdavia.mwl.ViewProxy;

public class ListViewProxy extends ScrollViewProxyBase<ListView> implements ListViewItemTouchHelperAdapter.Callback {

    public static final int SCROLL_TYPE_NONE    = 0;
    public static final int SCROLL_TYPE_TOP     = 1;
    public static final int SCROLL_TYPE_MIDDLE  = 2;
    public static final int SCROLL_TYPE_BOTTOM  = 3;

    /**
     * Either ListViewLayoutManagerGrid or ListViewLayoutManagerLinear; self() gives the
     * LinearLayoutManager that both extend.
     */
    public final ListViewLayoutManager mLayoutManager;
    public final ListViewHeaderDecoration mHeaderDecoration;
    /**
     * Replaced by reloadData(true), which clears the previous instance's native pointer.
     */
    public ListViewAdapter mAdapter;
    private boolean mEditing = false;

    private final ItemTouchHelper mItemTouchHelper;

    public ListViewProxy(Context context, ListView listView, long nativePtr, int orientation, int columnCount) {
        super(listView, true, nativePtr);
        if (columnCount > 0) {
            // An orientation equal to VERTICAL lays the grid out horizontally and any other value
            // vertically; the linear branch below maps it the same way.
            int gridOrientation = orientation == LinearLayoutManager.VERTICAL ? RecyclerView.HORIZONTAL : RecyclerView.VERTICAL;
            mLayoutManager = new ListViewLayoutManagerGrid(context, listView, nativePtr, gridOrientation, columnCount);
        }
        else {
            ListViewLayoutManagerLinear layoutManager = new ListViewLayoutManagerLinear(context, listView, nativePtr);
            if (orientation == LinearLayoutManager.VERTICAL) {
                layoutManager.setOrientation(LinearLayoutManager.HORIZONTAL);
            }
            mLayoutManager = layoutManager;
        }

        mHeaderDecoration = new ListViewHeaderDecoration(nativePtr);

        mAdapter = new ListViewAdapter(nativePtr);
        listView.setAdapter(mAdapter);
        listView.setLayoutManager(mLayoutManager.self());

        listView.addItemDecoration(new ListViewSectionPaddingDecoration(nativePtr));
        listView.setItemAnimator(new DefaultItemAnimator());
        listView.setVerticalScrollBarEnabled(true);

        ListViewItemTouchHelperAdapter itemTouchHelperAdapter = new ListViewItemTouchHelperAdapter(this);
        mItemTouchHelper = new ItemTouchHelper(itemTouchHelperAdapter);
        mItemTouchHelper.attachToRecyclerView(listView);
    }

    public final int getFirstVisibleItemPosition() {
        // Both managers extend LinearLayoutManager, so the cast holds for either.
        LinearLayoutManager layoutManager = (LinearLayoutManager)mLayoutManager.self();
        int n = layoutManager.getChildCount();
        if (n == 0) {
            return RecyclerView.NO_POSITION;
        }
        // Walks children in layout order and skips views without an adapter position, such as rows
        // being removed; returns NO_POSITION if none has one.
        for (int i = 0; i < n; ++i) {
            final View view = layoutManager.getChildAt(i);
            final int position = mView.getChildAdapterPosition(view);
            if (position != RecyclerView.NO_POSITION) {
                return position;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public final int getLastVisibleItemPosition() {
        LinearLayoutManager layoutManager = (LinearLayoutManager)mLayoutManager.self();
        int n = layoutManager.getChildCount();
        if (n == 0) {
            return RecyclerView.NO_POSITION;
        }
        // Same scan, from the last child backwards.
        for (int i = n - 1; i >= 0; --i) {
            final View view = layoutManager.getChildAt(i);
            final int position = mView.getChildAdapterPosition(view);
            if (position != RecyclerView.NO_POSITION) {
                return position;
            }
        }
        return RecyclerView.NO_POSITION;
    }

    public final void reloadData(boolean replaceAdapter) {
        mHeaderDecoration.reloadData();
        if (replaceAdapter) {
            ListViewAdapter newAdapter = new ListViewAdapter(_nativePtr);
            // The old adapter loses its native pointer before the swap, and passing true to
            // swapAdapter removes and recycles the views it had bound.
            mAdapter.mNativePtr = 0L;
            mAdapter = newAdapter;
            mView.swapAdapter(mAdapter, true);
        }
        else {
            mView.getAdapter().notifyDataSetChanged();
        }
    }

    public final int[] getVisibleAdapterPositions() {
        ListView listView = mView;
        int n = listView.getChildCount();
        if (n == 0) {
            // Null, not an empty array, when no child is attached; entries for rows being removed
            // are NO_POSITION.
            return null;
        }
        int[] positions = new int[n];
        for (int i = 0; i < n; ++i) {
            View view = listView.getChildAt(i);
            positions[i] = listView.getChildAdapterPosition(view);
        }
        return positions;
    }

    public final void insertRows(int offset, int count, int flipType) {
        // Header data is reloaded before the adapter notification; offset and count are adapter
        // positions.
        mHeaderDecoration.reloadData();
        mView.getAdapter().notifyItemRangeInserted(offset, count);
    }

    public final void deleteRows(int offset, int count, int flipType) {
        mHeaderDecoration.reloadData();
        mView.getAdapter().notifyItemRangeRemoved(offset, count);
    }

    public final void updateRows(int offset, int count) {
        mView.getAdapter().notifyItemRangeChanged(offset, count);
    }

    public final void updateRow(int offset) {
        mView.getAdapter().notifyItemChanged(offset);
    }

    // payload 1 marks a partial row update
    public final void updateRowsPartial(int offset, int count) {
        mView.getAdapter().notifyItemRangeChanged(offset, count, Integer.valueOf(1));
    }

    public final void updateRowPartial(int offset) {
        mView.getAdapter().notifyItemChanged(offset, Integer.valueOf(1));
    }

    public final long findVisibleCell(int index) {
        RecyclerView.ViewHolder viewHolder = mView.findViewHolderForAdapterPosition(index);
        if (viewHolder == null) {
            return 0;
        }
        // Only cells with a bound view holder are found, otherwise the result is 0; the cast
        // expects every holder to be a ListViewAdapter.ViewHolder.
        return ((ListViewAdapter.ViewHolder)viewHolder).mViewProxy._nativePtr;
    }

    @Override
    public final int getScrollX() {
        return mLayoutManager.getScrollX();
    }

    @Override
    public final int getScrollY() {
        return mLayoutManager.getScrollY();
    }

    @Override
    public int getContentWidth() {
        return ListView.native_getContentWidth(_nativePtr);
    }

    @Override
    public int getContentHeight() {
        return ListView.native_getContentHeight(_nativePtr);
    }

    @Override
    public void setContentSize(int width, int height) {

    }

    @Override
    public void setContentOffset(int x, int y, boolean animated) {
        // Stopping any fling first keeps it from moving the list after the delta is computed. A
        // target y of 500 with a tracked y of 200 scrolls by 300, and a zero delta on both axes
        // does nothing.
        mView.stopScroll();
        int scrollX = x - mLayoutManager.getScrollX();
        int scrollY = y - mLayoutManager.getScrollY();
        if (scrollX == 0 && scrollY == 0) {
            return;
        }
        if (animated) {
            mView.smoothScrollBy(scrollX, scrollY);
        }
        else {
            mView.scrollBy(scrollX, scrollY);
        }
    }

    @Override
    public void enableDirectionLock(boolean enabled) {

    }

    @Override
    public void enablePaging(boolean enabled) {

    }

    @Override
    public void setContentInset(int left, int top, int right, int bottom) {
        // Top and bottom insets go to the layout manager for scroll offset and range; all four
        // become view padding.
        mLayoutManager.setContentInsets(top, bottom);
        mView.setPadding(left, top, right, bottom);
    }

    @Override
    public void setScrollContentInset(int left, int top, int right, int bottom) {
        // Scrollbars overlay inside the padding when there is any vertical inset, and outside
        // otherwise.
        mView.setScrollBarStyle(top == 0 && bottom == 0 ? View.SCROLLBARS_OUTSIDE_OVERLAY : View.SCROLLBARS_INSIDE_OVERLAY);
    }

    @Override
    public void enableHorizontalBouncing(boolean enabled) {
        mView.setOverScrollMode(enabled ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
    }

    @Override
    public void enableVerticalBouncing(boolean enabled) {
        // Both axes set the same over-scroll mode on the view, so the later call decides for both.
        mView.setOverScrollMode(enabled ? View.OVER_SCROLL_ALWAYS : View.OVER_SCROLL_NEVER);
    }

    @Override
    public void enableScrolling(boolean enabled) {

    }

    public final void setEditing(boolean editing) {
        mEditing = editing;
    }

    @Override
    public boolean isEditing() {
        return mEditing;
    }

    public final void startDrag(ViewProxy<?> viewProxy) {
        // Resolves the cell's view to a layout position and then to its holder; a view that is not
        // a laid-out child is ignored.
        int position = mView.getChildLayoutPosition(viewProxy.mView);
        if (position == RecyclerView.NO_POSITION) {
            return;
        }
        RecyclerView.ViewHolder viewHolder = mView.findViewHolderForLayoutPosition(position);
        if (viewHolder == null) {
            return;
        }

        mItemTouchHelper.startDrag(viewHolder);
    }

    @Override
    public boolean canMoveRow(int position) {
        return ListView.native_canMoveRow(_nativePtr, position);
    }

    @Override
    public boolean onRowMoved(int from, int to) {
        ListView.native_onRowMoved(_nativePtr, from, to);
        // Native data moves first, then the adapter; returning true tells ItemTouchHelper the move
        // took place.
        mAdapter.notifyItemMoved(from, to);
        return true;
    }

    @Override
    public boolean canDropOver(int from, int to) {
        // The native side may redirect the move, and a drop is allowed only where it agrees; from
        // 2 to 5 is refused if it proposes 4.
        int proposedTo = ListView.native_getTargetPositionForMove(_nativePtr, from, to);
        return proposedTo == to;
    }

    @Override
    public void onDragBegin() {
        ListView.native_onDragBegin(_nativePtr);
    }

    @Override
    public void onDragEnd() {
        ListView.native_onDragEnd(_nativePtr);
    }
}
