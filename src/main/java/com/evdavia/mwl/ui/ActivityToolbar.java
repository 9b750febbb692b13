/*
 * Toolbar that can show any view behind its contents, override the insets around its title area,
 * and tint its navigation icon. The background lives in a private frame at child index 0. During
 * the base toolbar's own measure and layout, the frame reports GONE so the base pass leaves it
 * out; afterwards it is measured and laid out to cover the whole toolbar. Title margins save the
 * original padding and insets when a side first becomes automatic, and restore them when that side
 * stops being automatic. The tint color and the untinted icon are stored separately, so either can
 * change first.
 */
package com.evdavia.mwl.ui;

import android.content.Context;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;

import androidx.appcompat.widget.Toolbar;

public class ActivityToolbar extends Toolbar
{
	private BackgroundFrameView mBackgroundFrameView;
	
	/**
	 * Padding and inset values captured when a side's automatic margin is first applied, and put
	 * back when that side is turned off.
	 */
	private int mOriginPaddingLeft;
	private int mOriginPaddingRight;
	private int mOriginContentInsetStart;
	private int mOriginContentInsetEnd;
	private int mOriginContentInsetStartWithNavigation;
	private int mOriginContentInsetLeft;
	private int mOriginContentInsetRight;
	private int mOriginPaddingStart;
	private int mOriginPaddingEnd;
	
	/**
	 * True while that side's automatic margin is in effect; decides whether originals are saved or
	 * restored.
	 */
	private boolean mCustomMarginLeftSet = false;
	private boolean mCustomMarginRightSet = false;
	/**
	 * Zero means no tint.
	 */
	private int mNavigationIconTintColor = 0;
	/**
	 * The icon as last passed to setNavigationIcon, before any tint.
	 */
	private Drawable mOriginalDrawable = null;
	
	public ActivityToolbar(Context context)
	{
		super(context);
	}
	
	public ActivityToolbar(Context context, AttributeSet attrs)
	{
		super(context, attrs);
	}
	
	public ActivityToolbar(Context context, AttributeSet attrs, int defStyleAttr)
	{
		super(context, attrs, defStyleAttr);
	}

	/**
	 * A non-null background creates the frame on first use at index 0, so it draws beneath the
	 * other children, and later swaps reuse it. A null one removes the frame entirely.
	 */
	void setBackgroundView(View background)
	{
		if(background != null)
		{
			if(mBackgroundFrameView == null)
			{
				mBackgroundFrameView = new BackgroundFrameView(getContext());
				addView(mBackgroundFrameView, 0, new Toolbar.LayoutParams(
					Toolbar.LayoutParams.MATCH_PARENT,
					Toolbar.LayoutParams.MATCH_PARENT
				));
			}
			mBackgroundFrameView.setContentView(background);
		}
		else
		{
			if(mBackgroundFrameView != null)
			{
				mBackgroundFrameView.setContentView(null);
				BackgroundFrameView backgroundFrameView = mBackgroundFrameView;
				mBackgroundFrameView = null;
				removeView(backgroundFrameView);
			}
		}
	}

	/**
	 * Nothing changes unless a side is or was automatic. An automatic left side zeroes padding and
	 * start inset and uses marginLeft for both the absolute left inset and the
	 * start-with-navigation inset. An automatic right side zeroes padding and end inset and uses
	 * marginRight as the absolute right inset. For example, autoLeft with 48 on a toolbar with
	 * padding 16 gives padding 0 and left inset 48.
	 */
	void setTitleViewMargins(int marginLeft, boolean autoLeft, int marginRight, boolean autoRight)
	{
		if(autoLeft || mCustomMarginLeftSet || autoRight || mCustomMarginRightSet)
		{
			int paddingLeft = 0;
			int contentInsetStart = 0;
			int contentInsetStartWithNavigation = 0;
			int contentInsetLeft = 0;
			if(autoLeft)
			{
				// Originals are saved only on entering automatic mode, so later calls don't
				// overwrite them with values that are already zeroed.
				if(!mCustomMarginLeftSet)
				{
					mOriginPaddingLeft = getPaddingLeft();
					mOriginContentInsetStart = getContentInsetStart();
					mOriginContentInsetStartWithNavigation = getContentInsetStartWithNavigation();
					mOriginContentInsetLeft = getContentInsetLeft();
				}
				mCustomMarginLeftSet = true;
				paddingLeft = 0;
				contentInsetStart = 0;
				contentInsetStartWithNavigation = marginLeft;
				contentInsetLeft = marginLeft;
			}
			else if(mCustomMarginLeftSet)
			{
				paddingLeft = mOriginPaddingLeft;
				contentInsetStart = mOriginContentInsetStart;
				contentInsetStartWithNavigation = mOriginContentInsetStartWithNavigation;
				contentInsetLeft = mOriginContentInsetLeft;
				mCustomMarginLeftSet = false;
			}
			else
			{
				// A side never made automatic keeps its current values, so it is written back
				// unchanged.
				paddingLeft = getPaddingLeft();
				contentInsetStart = getContentInsetStart();
				contentInsetStartWithNavigation = getContentInsetStartWithNavigation();
				contentInsetLeft = getContentInsetLeft();
			}

			int paddingRight = 0;
			int contentInsetEnd = 0;
			int contentInsetRight = 0;
			if(autoRight)
			{
				if(!mCustomMarginRightSet)
				{
					mOriginPaddingRight = getPaddingRight();
					mOriginContentInsetEnd = getContentInsetEnd();
					mOriginContentInsetRight = getContentInsetRight();
				}
				mCustomMarginRightSet = true;
				paddingRight = 0;
				contentInsetEnd = 0;
				contentInsetRight = marginRight;
			}
			else if(mCustomMarginRightSet)
			{
				paddingRight = mOriginPaddingRight;
				contentInsetEnd = mOriginContentInsetEnd;
				contentInsetRight = mOriginContentInsetRight;
				mCustomMarginRightSet = false;
			}
			else
			{
				paddingRight = getPaddingRight();
				contentInsetEnd = getContentInsetEnd();
				contentInsetRight = getContentInsetRight();
			}

			// Top and bottom padding are kept as they are.
			setPadding(paddingLeft, getPaddingTop(), paddingRight, getPaddingBottom());
			setContentInsetsRelative(contentInsetStart, contentInsetEnd);
			setContentInsetsAbsolute(contentInsetLeft, contentInsetRight);
            setContentInsetStartWithNavigation(contentInsetStartWithNavigation);
		}
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
	{
		// The frame is hidden for the base pass, then measured at the toolbar's final size. The
		// raw sizes carry no mode bits, and the frame reads only their size part.
		if(mBackgroundFrameView == null)
		{
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		}
		else
		{
			mBackgroundFrameView.mMaskVisibility = true;
			super.onMeasure(widthMeasureSpec, heightMeasureSpec);
			mBackgroundFrameView.mMaskVisibility = false;
			mBackgroundFrameView.measure(getMeasuredWidth(), getMeasuredHeight());
		}
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b)
	{
		if(mBackgroundFrameView == null)
		{
			super.onLayout(changed, l, t, r, b);
		}
		else
		{
			mBackgroundFrameView.mMaskVisibility = true;
			super.onLayout(changed, l, t, r, b);
			mBackgroundFrameView.mMaskVisibility = false;
			// The frame covers the toolbar in its own coordinates.
			mBackgroundFrameView.layout(0, 0, r - l, b - t);
		}
	}
	
	/**
	 * Color 0 means no tint and restores the untinted original. mutate() keeps the color filter
	 * off the drawable's shared state, but the filter lands on the original itself, so no tint
	 * clears it.
	 */
	public void setNavigationIconTintColor(int color)
	{
		// An unchanged color returns at once. A color set before any icon is only stored, and
		// setNavigationIcon applies it later.
		if(color == mNavigationIconTintColor)
			return;
		mNavigationIconTintColor = color;
		if(mOriginalDrawable != null)
		{
			if(color == 0)
			{
				mOriginalDrawable.clearColorFilter();
				super.setNavigationIcon(mOriginalDrawable);
			}
			else
			{
				Drawable tintableDrawable = mOriginalDrawable.mutate();
				tintableDrawable.setColorFilter(color, PorterDuff.Mode.SRC_ATOP);
				super.setNavigationIcon(tintableDrawable);
			}
		}
	}
	
	@Override
	public void setNavigationIcon(Drawable icon)
	{
		// Only a new icon is recorded and tinted. Passing the stored original again hands it
		// through without applying the tint again.
		if(icon != mOriginalDrawable)
		{
			mOriginalDrawable = icon;
			if(mOriginalDrawable != null && mNavigationIconTintColor != 0)
			{
				icon = icon.mutate();
				icon.setColorFilter(mNavigationIconTintColor, PorterDuff.Mode.SRC_ATOP);
			}
		}
		super.setNavigationIcon(icon);
	}
	
	/**
	 * Holds at most one content view, which fills the frame.
	 */
	private static class BackgroundFrameView extends ViewGroup
	{
		private View mContentView;
		/**
		 * While true, getVisibility reports GONE whatever the real visibility is. The toolbar sets
		 * it only around the base measure and layout.
		 */
		public boolean mMaskVisibility = false;

		public BackgroundFrameView(Context context)
		{
			super(context);
		}

		/**
		 * Setting the same view does nothing; otherwise the old content is removed before the new
		 * one is added.
		 */
		final void setContentView(View contentView)
		{
			if(contentView == mContentView) return;

			if(mContentView != null) removeView(mContentView);
			mContentView = contentView;
			if(mContentView != null) addView(mContentView, 0, new ViewGroup.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT
			));
		}

		@Override
		protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec)
		{
			int w = MeasureSpec.getSize(widthMeasureSpec);
			int h = MeasureSpec.getSize(heightMeasureSpec);

			// The content gets the sizes as specs without mode bits, which means unspecified.
			if(mContentView != null) mContentView.measure(w, h);

			setMeasuredDimension(w, h);
		}

		@Override
		protected void onLayout(boolean changed, int l, int t, int r, int b)
		{
			if(mContentView != null) mContentView.layout(0, 0, r - l, b - t);
		}

		@Override
		public int getVisibility()
		{
			return mMaskVisibility ? GONE : super.getVisibility();
		}
	}
}
