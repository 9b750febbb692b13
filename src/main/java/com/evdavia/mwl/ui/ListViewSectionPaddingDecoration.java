/*
 * Gives each list item horizontal offsets read from the native list, as a start and an end padding
 * packed into one long.
 */
package com.evdavia.mwl.ui;

import android.graphics.Rect;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evdavia.mwl.ViewAbstract;

public class ListViewSectionPaddingDecoration extends RecyclerView.ItemDecoration {

    private final long mNativeListViewPtr;

    public ListViewSectionPaddingDecoration(long listViewPtr) {
        mNativeListViewPtr = listViewPtr;
    }

    @Override
    public void getItemOffsets(Rect outRect, View view, RecyclerView parent, RecyclerView.State state) {
        int position = parent.getChildAdapterPosition(view);

        // Every item view must be a ViewAbstract; its stub's native pointer is passed along with
        // the adapter position.
        long padding = ListView.native_getItemPadding(mNativeListViewPtr, position, ((ViewAbstract)view).getStub()._nativePtr);

        // low 32 bits hold the start padding, high 32 bits the end padding
        int start = (int)(padding & 0xFFFFFFFFL);
        int end = (int)((padding >> 32) & 0xFFFFFFFFL);

        // Start goes left and end goes right; vertical offsets are zero.
        outRect.set(start, 0, end, 0);
    }
}
