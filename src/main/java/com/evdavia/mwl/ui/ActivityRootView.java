/*
 * Root view group that sizes every child to a cached content size and works out how far the bottom
 * of the visible area has been pushed up, for example by a soft keyboard or a system bar.
 * Measurement, size changes and system-window insets all feed processGlobalLayoutChanged, which
 * stores the new inset and posts a task to the main handler. That task informs registered
 * listeners and, on the one instance with global processing on, native code. Form styles cap their
 * size and never post. The static fields hand the global role from one instance to the next.
 */
package com.evdavia.mwl.ui;

import android.content.Context;
import android.graphics.Rect;
import android.view.ViewGroup;

import com.evdavia.mwl.Application;
import com.evdavia.mwl.Native;
import com.evdavia.mwl.R;
import com.evdavia.mwl.ViewProxy;

import java.util.ArrayList;
import java.util.List;

public class ActivityRootView extends ViewGroup
{
	public static int STYLE_FORM = 1;
	public static int STYLE_FORM_TOOLBAR_OVERLAY = 2;
	public static int STYLE_TOOLBAR = 3;
	public static int STYLE_TOOLBAR_FULLSCREEN = 4;
	
	/**
	 * Form styles (1 and 2) get capped measurement and no inset reporting; toolbar styles (3 and
	 * 4) consume system insets and can take global processing.
	 */
	private final int mStyle;

	private int mContentWidth = 0;
	private int mContentHeight = 0;
	private int mSystemBottomInset = 0;

	/**
	 * Set by onLayout. While true, a measure pass with the same width and a height that is
	 * unchanged or shrunk by more than 28 scaled pixels keeps the cached content size.
	 */
	private boolean mLayoutOccured = false;
	
	/**
	 * Shared by all instances: the instance currently reporting natively, and the last inset sent
	 * to native code, used to skip repeated native calls.
	 */
	private static ActivityRootView mGlobalProcessingInstance;
	private static int mGlobalContentBottomInset;
	private boolean mGlobalProcessingEnabled = false;
	
	/**
	 * The inset last given to listeners; mNewContentBottomInset is the latest computed one, read
	 * by the posted task when it runs.
	 */
	private int mOldContentBottomInset = 0;
	public int mNewContentBottomInset = 0;
	
	private List<OnGlobalLayoutChangeListener> mOnGlobalLayoutChangeListeners = new ArrayList<>();

	public ActivityRootView(Context context, int style)
	{
		super(context);
		mStyle = style;
		setId(R.id.activity_root_view);
	}
	
	/**
	 * Does nothing for form styles or when the flag already matches. Enabling first switches off
	 * the previous holder, and posts a report at once if its own inset differs from the last one
	 * sent.
	 */
	public final void setGlobalProcessingEnabled(boolean enabled)
	{
		if(mGlobalProcessingEnabled != enabled && mStyle != STYLE_FORM && mStyle != STYLE_FORM_TOOLBAR_OVERLAY)
		{
			mGlobalProcessingEnabled = enabled;
			if(enabled)
			{
				if(mGlobalProcessingInstance != null)
				{
					mGlobalProcessingInstance.setGlobalProcessingEnabled(false);
				}
				mGlobalProcessingInstance = this;
				if(mGlobalContentBottomInset != mNewContentBottomInset)
				{
					notifyAboutContentInsetChanged();
				}
			}
			else if(mGlobalProcessingInstance == this)
			{
				// Clears the shared slot only if this view still holds it.
				mGlobalProcessingInstance = null;
			}
		}
	}
	
	public final void addOnGlobalLayoutChangeListener(OnGlobalLayoutChangeListener listener)
	{
		mOnGlobalLayoutChangeListeners.add(listener);
	}

	public final void removeOnGlobalLayoutChangeListener(OnGlobalLayoutChangeListener listener)
	{
		mOnGlobalLayoutChangeListeners.remove(listener);
	}

	@Override
	protected void onMeasure(final int widthMeasureSpec, final int heightMeasureSpec)
	{
		int width = MeasureSpec.getSize(widthMeasureSpec);
		int height = MeasureSpec.getSize(heightMeasureSpec);

		// Form styles are limited to 560 scaled units plus the action bar height, unless the spec
		// is EXACTLY. For example, scale 2 and a 112-pixel action bar give 1232.
		if(mStyle == STYLE_FORM || mStyle == STYLE_FORM_TOOLBAR_OVERLAY)
		{
			int actionBarHeight = (int)NativeHelpers.getActionBarHeight();
			switch(MeasureSpec.getMode(widthMeasureSpec))
			{
			case MeasureSpec.AT_MOST:
				width = Math.min(width, (int)(560 * Application.mScale) + actionBarHeight);
				break;
			case MeasureSpec.UNSPECIFIED:
				width = (int)(560 * Application.mScale) + actionBarHeight;
				break;
			}
			switch(MeasureSpec.getMode(heightMeasureSpec))
			{
			case MeasureSpec.AT_MOST:
				height = Math.min(height, (int)(560 * Application.mScale) + actionBarHeight);
				break;
			case MeasureSpec.UNSPECIFIED:
				height = (int)(560 * Application.mScale) + actionBarHeight;
				break;
			}
			mContentWidth = width;
			mContentHeight = height;

		}
		else if(mLayoutOccured && 
				mContentWidth != 0 && mContentHeight != 0 &&
				height <= mContentHeight &&
				width == mContentWidth &&
				(mContentHeight - height <= 0 || mContentHeight - height > 28 * Application.mScale))
		{
			// Do not update content measurement caused to descent of the content caused by software keyboard appearance or keeping communication with embedded software keyboard.
		}
		else
		{
			// Worked case for the check above, with scale 3: cached 2000 and measured 1400 differ
			// by 600, which is over 84, so the cache is kept. Measured 1980 differs by only 20, so
			// the new size lands here and the cache needs another layout before it is held again.
			mContentWidth = width;
			mContentHeight = height;
			mLayoutOccured = false;
		}

		// Children always get the cached size exactly, so content keeps its full height while the
		// root itself shrinks.
		for(int i = 0, count = getChildCount(); i < count; ++i)
		{
			getChildAt(i).measure(
				mContentWidth | MeasureSpec.EXACTLY,
				mContentHeight | MeasureSpec.EXACTLY
			);
		}

		ViewProxy.processPendingLayoutRequests();

		setMeasuredDimension(width, height);

		// The inset is the cached content height minus the measured height, plus the system's
		// bottom inset. For example, 1000 cached and 600 measured give 400 with no system inset.
		if(mContentHeight - height + mSystemBottomInset != mNewContentBottomInset)
		{
			processGlobalLayoutChanged(mContentHeight - height + mSystemBottomInset);
		}
	}

	@Override
	protected boolean fitSystemWindows(Rect insets)
	{
		// Toolbar styles consume the insets themselves and record the bottom one, which onMeasure
		// adds to the inset. Other styles use the default handling.
		if(mStyle == STYLE_TOOLBAR || mStyle == STYLE_TOOLBAR_FULLSCREEN)
		{
			mSystemBottomInset = insets.bottom;
			processGlobalLayoutChanged(mSystemBottomInset);
			return true;
		}
		else
		{
			return super.fitSystemWindows(insets);
		}
	}
	
	/**
	 * Repeated values return early, so only a changed inset posts a task.
	 */
	private final void processGlobalLayoutChanged(int newContentBottomInset)
	{
		if(mNewContentBottomInset == newContentBottomInset)
		{
			return;
		}
		mNewContentBottomInset = newContentBottomInset;
		
		notifyAboutContentInsetChanged();
	}
	
	private final void notifyAboutContentInsetChanged()
	{
		if(mStyle == STYLE_FORM || mStyle == STYLE_FORM_TOOLBAR_OVERLAY)
		{
			// Do not use global layout changed system for form style.
			return;
		}
		
		// The task reads the field when it runs, so several posts made before it runs all see the
		// latest value. Later ones find nothing new for listeners or for native code.
		Native.thread_mainHandler.post
		(
			new Runnable()
			{
				@Override
				public void run()
				{
					int newContentBottomInset = mNewContentBottomInset;
					if(newContentBottomInset != mOldContentBottomInset)
					{
						mOldContentBottomInset = newContentBottomInset;
						for(OnGlobalLayoutChangeListener listener : mOnGlobalLayoutChangeListeners)
						{
							listener.onGlobalLayoutChanged(newContentBottomInset);
						}
					}
					
					if(mGlobalProcessingEnabled)
					{
						if(newContentBottomInset != mGlobalContentBottomInset)
						{
							mGlobalContentBottomInset = newContentBottomInset;
							if(newContentBottomInset > 0)
							{
								// Sends 0, content height minus inset, content width and the
								// inset. For example, content 1000 by 2000 with inset 800 sends 0,
								// 1200, 1000, 800. A zero or negative inset sends all zeros.
								Native.application_onGlobalLayoutChanged(0, mContentHeight - newContentBottomInset, mContentWidth, newContentBottomInset);
							}
							else
							{
								Native.application_onGlobalLayoutChanged(0, 0, 0, 0);
							}
						}
					}
				}
			}
		);
	}
	
	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		// Children are placed at the cached size whatever this view's own bounds are.
		mLayoutOccured = true;

		for(int i = 0, count = getChildCount(); i < count; ++i)
		{
			getChildAt(i).layout(0, 0, mContentWidth, mContentHeight);
		}
	}
	
	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh)
	{
		// This inset leaves out the system bottom inset, unlike the one computed in onMeasure.
		processGlobalLayoutChanged(mContentHeight - h);
	}

	/**
	 * The next measure then adopts the measured size instead of keeping the cached one.
	 */
	public void resetLayout()
	{
		mLayoutOccured = false;
		requestLayout();
	}

    public interface OnGlobalLayoutChangeListener
    {
        void onGlobalLayoutChanged(int inset);
	}
}
