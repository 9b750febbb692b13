/*
 * Connects native calls to the wrapped platform check box: checked state, plus images for the
 * checked and unchecked states. The images become a state-list drawable only while attached to a
 * window. Changes made before that are marked dirty and applied in didAttachToWindow.
 */
package com.evdavia.mwl.ui;

import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.StateListDrawable;

import com.evdavia.mwl.ViewGroupProxy;
import com.evdavia.mwl.ViewProxy;

public class CheckBoxProxy extends ViewGroupProxy<CheckBox>
{
	private Bitmap mNormalStateBitmap = null;
	private Bitmap mSelectedStateBitmap = null;
	private boolean mBitmapsDirty = false;

	public CheckBoxProxy(CheckBox view, long nativePtr)
	{
		super(view, true, nativePtr);
	}

	@Override
	public void addView(final ViewProxy<?> view, int index)
	{
		super.addView(view, index + 1); // Do not allow insertion of views before the CheckBox
	}

	public final void setImageForNormalState(Bitmap image)
	{
		if(image != mNormalStateBitmap)
		{
			// The width is stored right away, even before attach, so onDraw can center the image.
			mView.mCheckBoxView.mBitmapWidth = image != null ? image.getWidth() : -1;
			mNormalStateBitmap = image;
			mBitmapsDirty = true;
			if(isAttachedToWindow()) setBitmaps();
		}
	}

	public final void setImageForSelectedState(Bitmap image)
	{
		if(image != mSelectedStateBitmap)
		{
			mSelectedStateBitmap = image;
			mBitmapsDirty = true;
			if(isAttachedToWindow()) setBitmaps();
		}
	}

	private final void setBitmaps()
	{
		// The checked entry goes first because a state list picks the first match and the empty
		// state set matches everything. With only a normal image, the box therefore shows that
		// image when checked as well.
		StateListDrawable drawable = new StateListDrawable();
		if(mSelectedStateBitmap != null)
		{
			drawable.addState(
				new int[] {android.R.attr.state_checked},
				new BitmapDrawable(
					mView.getContext().getResources(),
					mSelectedStateBitmap
				)
			);
		}
		if(mNormalStateBitmap != null)
		{
			drawable.addState(
				new int[] {},
				new BitmapDrawable(
					mView.getContext().getResources(),
					mNormalStateBitmap
				)
			);
		}
		mView.mCheckBoxView.setButtonDrawable(drawable);
		// Images are kept once applied, so a later call setting only one image keeps the other.
		mBitmapsDirty = false;
	}

	@Override
	public void didAttachToWindow()
	{
		if(mBitmapsDirty) setBitmaps();
		super.didAttachToWindow();
	}
	
	public final boolean isChecked()
	{
		return mView.mCheckBoxView.isChecked();
	}

	/**
	 * The flag silences the listener, so a change made from native code is not sent back to native
	 * code.
	 */
	public final void setChecked(boolean value)
	{
		CheckBox.CheckBoxView view = mView.mCheckBoxView;
		view.mPreventOnCheckedNotification = true;
		view.setChecked(value);
		view.mPreventOnCheckedNotification = false;
	}
}
