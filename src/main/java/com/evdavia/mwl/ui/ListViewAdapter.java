/*
 * RecyclerView adapter that gets item count, view types, new cell views and binding from native
 * code through the list's native handle, wrapping each returned ViewProxy in a holder. Detached
 * holders are passed to ListViewHelpers so they are marked for rebinding.
 */
package com.evdavia.mwl.ui;

import android.view.ViewGroup;

import androidx.recyclerview.widget.ListViewHelpers;
import androidx.recyclerview.widget.RecyclerView;

import com.evdavia.mwl.ViewProxy;

public class ListViewAdapter extends RecyclerView.Adapter<ListViewAdapter.ViewHolder>
{
	public long mNativePtr;

	ListViewAdapter(long nativePtr)
	{
		this.mNativePtr = nativePtr;
	}

	@Override
	public int getItemCount()
	{
		return ListView.native_getItemCount(mNativePtr);
	}

	@Override
	public int getItemViewType(int position)
	{
		return ListView.native_getItemType(mNativePtr, position);
	}

	@Override
	public ViewHolder onCreateViewHolder(ViewGroup vg, int viewType)
	{
		// native_createView must return a non-null proxy, because the holder constructor reads its
		// view.
		ViewProxy<?> viewProxy = ListView.native_createView(mNativePtr, viewType);

		return new ViewHolder(viewProxy);
	}

	@Override
	public void onBindViewHolder(ViewHolder holder, int position)
	{
		// Binding identifies the cell by its native pointer, not by the holder, plus the adapter
		// position.
		ListView.native_bindView(mNativePtr, holder.mViewProxy._nativePtr, position);
	}

	@Override
	public void onViewDetachedFromWindow(ViewHolder holder)
	{
		ListViewHelpers.markViewHolderForRebind(holder);
	}

	public static class ViewHolder extends RecyclerView.ViewHolder
	{
		public final ViewProxy<?> mViewProxy;

		public ViewHolder(ViewProxy<?> viewProxy)
		{
			super(viewProxy.mView);
			this.mViewProxy = viewProxy;
		}
	}
}
