/*
 * Draws section headers over a RecyclerView, keeping a window of header views that matches the
 * headers covering the visible rows. mHeaders holds consecutive header indices starting at
 * mFirstVisibleHeaderIndex. Each draw trims headers that left the range at either end and hands
 * them back with native_queueHeader. It then fetches the missing ones at either end from native
 * code, measures and lays them out, and draws each at the top native code gives for it. A width
 * change, or native code refusing to draw headers, returns every held header.
 */
package com.evdavia.mwl.ui;

import android.graphics.Canvas;
import android.view.View;

import androidx.recyclerview.widget.RecyclerView;

import com.evdavia.mwl.ViewProxy;

import java.util.LinkedList;

public class ListViewHeaderDecoration
{
	private final long mNativeListViewPtr;

	/**
	 * May hold null entries when native code has no header for an index; they keep positions
	 * aligned with indices and are skipped when drawing or queueing.
	 */
	private LinkedList<ViewProxy<?>> mHeaders;
	/**
	 * Header index of the first entry in mHeaders.
	 */
	private int mFirstVisibleHeaderIndex;

	private int mLastDrawingWidth;

	public ListViewHeaderDecoration(long nativeListViewPtr)
	{
		mHeaders = new LinkedList<ViewProxy<?>>();
		mFirstVisibleHeaderIndex = 0;
		mLastDrawingWidth = 0;
		mNativeListViewPtr = nativeListViewPtr;
	}

	/**
	 * Returns every held header to native code and empties the window, so the next draw fetches
	 * from scratch.
	 */
	public void reloadData()
	{
		for(ViewProxy<?> proxy : mHeaders)
		{
			if(proxy != null)
				ListView.native_queueHeader(mNativeListViewPtr, proxy._nativePtr);
		}

		mHeaders.clear();
	}

	public void drawOver(Canvas canvas, RecyclerView lv)
	{
		final int totalChildren = lv.getChildCount();

		if(totalChildren == 0)
			return;


		final int drawingWidth = lv.getWidth();

		// Headers measured at the old width are discarded when the width changes.
		if(drawingWidth != mLastDrawingWidth)
		{
			reloadData();
			mLastDrawingWidth = drawingWidth;
		}

		final long ptr = mNativeListViewPtr;

		if(!ListView.native_canDrawHeaders(ptr))
		{
			if(!mHeaders.isEmpty())
				reloadData();

			return;
		}

		int lastRow = 0;
		int firstRow = 0;
		{
			View child = lv.getChildAt(0);
			firstRow = lv.getChildPosition(child);
		}

		// A child without an adapter position (-1) ends the draw for this frame.
		if(firstRow < 0)
			return;

		if(totalChildren == 1)
		{
			lastRow = firstRow;
		}
		else
		{
			View child = lv.getChildAt(totalChildren - 1);
			lastRow = lv.getChildPosition(child);
		}

		if(lastRow < 0)
			return;

		// The header indices of the first and last visible rows give the inclusive range to show.
		int firstHeaderIndex = ListView.native_getHeaderIndex(ptr, firstRow);
		int lastHeaderIndex = ListView.native_getHeaderIndex(ptr, lastRow);

		int firstDrawnHeaderIndex = mFirstVisibleHeaderIndex;
		int totalDrawnHeaders = mHeaders.size();

		// Example: window 2..5 (four held) and range 4..6 drop two from the front, leaving 4..5.
		if(firstHeaderIndex > firstDrawnHeaderIndex) // headers recycled
		{
			int recycledCount = Math.min(totalDrawnHeaders, firstHeaderIndex - firstDrawnHeaderIndex);

			for(int i = 0; i < recycledCount; ++i)
			{
				ViewProxy<?> stub = mHeaders.removeFirst();

				if(stub != null)
					ListView.native_queueHeader(ptr, stub._nativePtr);

				--totalDrawnHeaders;
			}

			firstDrawnHeaderIndex = firstHeaderIndex;
		}

		// Drops headers past lastHeaderIndex; with window 4..5 and range 4..6 nothing is dropped.
		if(firstDrawnHeaderIndex + totalDrawnHeaders - 1> lastHeaderIndex) // headers recycled
		{
			int recycledCount = Math.min(totalDrawnHeaders, firstDrawnHeaderIndex + totalDrawnHeaders - lastHeaderIndex - 1);

			for(int i = 0; i < recycledCount; ++i)
			{
				ViewProxy<?> stub = mHeaders.removeLast();

				if(stub != null)
					ListView.native_queueHeader(ptr, stub._nativePtr);

				--totalDrawnHeaders;
			}
		}


		if(firstDrawnHeaderIndex > firstHeaderIndex) // headers to be drawn on the left
		{
			// Indices are fetched from the highest down so addFirst leaves them ascending; for
			// example, window 10..12 emptied for range 2..4 fetches 4, 3 and 2.
			int leftHeaders = Math.min(lastHeaderIndex - firstHeaderIndex + 1, firstDrawnHeaderIndex - firstHeaderIndex);

			for(int i = 0; i < leftHeaders; ++i)
			{
				ViewProxy<?> stub = ListView.native_getHeader(ptr, (leftHeaders-1) - i + firstHeaderIndex);

				if(stub != null)
				{
					stub.mView.measure(lv.getWidth(), 0);
					stub.mView.layout(0, 0, stub.mBounds.right, stub.mBounds.bottom);
				}

				mHeaders.addFirst(stub);

				++totalDrawnHeaders;
			}

			firstDrawnHeaderIndex = firstHeaderIndex;
		}

		// Continuing the example, window 4..5 and range 4..6 give rightHeaders = min(3, 6 - 5) =
		// 1, so header 6 is appended.
		if(firstHeaderIndex + totalDrawnHeaders - 1< lastHeaderIndex) // headers to be drawn on the right
		{
			int rightHeaders = Math.min(lastHeaderIndex - firstHeaderIndex + 1, lastHeaderIndex - (firstHeaderIndex + totalDrawnHeaders - 1));

			for(int i = 0; i < rightHeaders; ++i)
			{
				ViewProxy<?> stub = ListView.native_getHeader(ptr, i + lastHeaderIndex - (rightHeaders-1));

				if(stub != null)
				{
					stub.mView.measure(lv.getWidth(), 0);
					stub.mView.layout(0, 0, stub.mBounds.right, stub.mBounds.bottom);
				}

				mHeaders.addLast(stub);

				++totalDrawnHeaders;
			}
		}

		mFirstVisibleHeaderIndex = firstDrawnHeaderIndex;

		// The scroll offset comes from the layout manager, which accumulates the deltas.
		int offsetY = ((ListViewLayoutManager)lv.getLayoutManager()).getScrollY();

		for(ViewProxy<?> stub : mHeaders)
		{
			if(stub != null)
			{
				canvas.save();
				// The native value minus offsetY is the translation, e.g. 500 with offsetY 450
				// draws at 50.
				canvas.translate(0, ListView.native_getHeaderTop(ptr, firstHeaderIndex, offsetY) - offsetY);
				stub.mView.draw(canvas);
				canvas.restore();
			}

			// Advances for null entries too, so each entry is drawn with its own header index.
			++firstHeaderIndex;
		}
	}
}
