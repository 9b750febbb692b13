/*
 * Lets rows be reordered by dragging while editing, by adapting RecyclerView's ItemTouchHelper to
 * a small Callback. A long press starts a drag only when isEditing is true. Vertical movement is
 * allowed or refused row by row. Each accepted move, drop check and drag start or end goes to the
 * callback. Swiping is off. The mDragging flag pairs each onDragBegin with one onDragEnd, and the
 * dragged row stays at half opacity until it is cleared.
 */
package com.evdavia.mwl.ui;

import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.RecyclerView;

public class ListViewItemTouchHelperAdapter extends ItemTouchHelper.Callback {

    /**
     * Implemented by the list's owner; every position it receives is an adapter position.
     */
    interface Callback {

        boolean isEditing();
        boolean canMoveRow(int position);
        boolean onRowMoved(int from, int to);
        boolean canDropOver(int from, int to);
        void onDragBegin();
        void onDragEnd();
    }

    private final Callback mCallback;
    /**
     * True between a drag start and the next idle state, so repeated selection changes never fire
     * onDragBegin or onDragEnd twice.
     */
    private boolean mDragging = false;

    ListViewItemTouchHelperAdapter(Callback callback) {
        mCallback = callback;
    }

    @Override
    public boolean isLongPressDragEnabled() {
        return mCallback.isEditing();
    }

    @Override
    public boolean isItemViewSwipeEnabled() {
        return false;
    }

    @Override
    public int getMovementFlags(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        // A row without an adapter position, such as one being removed, gets no drag directions at
        // all.
        int position = viewHolder.getAdapterPosition();
        return makeMovementFlags(
                (
                position != RecyclerView.NO_POSITION && mCallback.canMoveRow(position) ?
                ItemTouchHelper.UP | ItemTouchHelper.DOWN : 0
                ),
                0
        );
    }

    @Override
    public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder source, RecyclerView.ViewHolder target) {
        int from = source.getAdapterPosition();
        int to = target.getAdapterPosition();
        if (from == RecyclerView.NO_POSITION || to == RecyclerView.NO_POSITION) {
            return false;
        }
        // The callback's return value tells ItemTouchHelper whether the move happened.
        return mCallback.onRowMoved(from, to);
    }

    @Override
    public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
    }

    @Override
    public boolean canDropOver(RecyclerView recyclerView, RecyclerView.ViewHolder current, RecyclerView.ViewHolder target) {
        return mCallback.canDropOver(current.getAdapterPosition(), target.getAdapterPosition());
    }

    @Override
    public void onSelectedChanged(RecyclerView.ViewHolder viewHolder, int actionState) {
        super.onSelectedChanged(viewHolder, actionState);
        if (actionState == ItemTouchHelper.ACTION_STATE_DRAG) {
            if (!mDragging) {
                mDragging = true;
                if (viewHolder != null && viewHolder.itemView != null) {
                    viewHolder.itemView.setAlpha(0.5f);
                }
                mCallback.onDragBegin();
            }
        }
        else
        if (actionState == ItemTouchHelper.ACTION_STATE_IDLE) {
            if (mDragging) {
                mDragging = false;
                if (viewHolder != null && viewHolder.itemView != null) {
                    viewHolder.itemView.setAlpha(1.0f);
                }
                mCallback.onDragEnd();
            }
        }
    }

    @Override
    public void clearView(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder) {
        super.clearView(recyclerView, viewHolder);
        // ItemTouchHelper reports the idle state with a null holder, so the alpha reset above is
        // normally skipped and full opacity comes back here.
        if (viewHolder != null && viewHolder.itemView != null) {
            viewHolder.itemView.setAlpha(1.0f);
        }
    }
}
