/*
 * Wraps a platform check box as the only initial child of a library view group that is tied to a
 * native object through a proxy. When the user changes the checked state, the new value goes to
 * native code, unless the proxy itself is setting it. Drawing is shifted so that a custom button
 * image sits centered horizontally.
 */
package com.evdavia.mwl.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.view.MotionEvent;
import android.widget.CompoundButton;

import com.evdavia.mwl.ViewGroup;

public class CheckBox extends ViewGroup
{
	final CheckBoxView mCheckBoxView;

	public static native void native_onStateChange(long nativePtr, boolean value);

	CheckBox(Context context, long nativePtr)
	{
		super(context);

		CheckBoxProxy proxy = new CheckBoxProxy(this, nativePtr);
		initialize(proxy);

		mCheckBoxView = new CheckBoxView(context, proxy);
		addView(mCheckBoxView, new android.view.ViewGroup.LayoutParams(
			android.view.ViewGroup.LayoutParams.MATCH_PARENT,
			android.view.ViewGroup.LayoutParams.MATCH_PARENT
		));
		// Zero specs mean unspecified, giving the natural size, which becomes the proxy's first
		// layout.
		mCheckBoxView.measure(0, 0);
		proxy.setLayout(0, 0, mCheckBoxView.getMeasuredWidth(), mCheckBoxView.getMeasuredHeight(), 0);
	}

	public static class CheckBoxView extends android.widget.CheckBox
	{
		final CheckBoxProxy mProxy;
		public boolean mPreventOnCheckedNotification = false;
		/**
		 * -1 means no custom image; otherwise it is the width of the normal-state bitmap.
		 */
		public int mBitmapWidth = -1;

		public CheckBoxView(Context context, CheckBoxProxy proxy)
		{
			super(context);

			mProxy = proxy;

			setOnCheckedChangeListener(
				new android.widget.CompoundButton.OnCheckedChangeListener()
				{
					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean state)
					{
						if(mPreventOnCheckedNotification) return;
						native_onStateChange(mProxy._nativePtr, state);
					}
				}
			);
		}

		@Override
		protected void onDraw(Canvas c)
		{
			if(mBitmapWidth > 0)
			{
				// For example, a 100-wide view and a 40-wide image give an offset of 30; the
				// canvas is shifted back after drawing.
				int offset = (getWidth() - mBitmapWidth) / 2;
				if(offset != 0)
				{
					c.translate(offset, 0.0f);
					super.onDraw(c);
					c.translate(-offset, 0.0f);
					return;
				}
			}

			super.onDraw(c);
		}

		@Override
		public boolean onTouchEvent(MotionEvent e)
		{
			final int action = e.getAction();
			switch(action & MotionEvent.ACTION_MASK)
			{
			case MotionEvent.ACTION_UP:
			{
				// On release, sends a disallow-then-allow pair up through mView's ancestors, which
				// leaves interception allowed, then does the normal handling.
				if(mProxy.mView != null)
				{
					mProxy.mView.requestDisallowInterceptTouchEvent(true);
					mProxy.mView.requestDisallowInterceptTouchEvent(false);
				}
				break;
			}
			}

			return super.onTouchEvent(e);
		}
	}
}
