/*
 * Wraps a platform date picker that shows spinners and no calendar inside a library view group
 * with a native-linked proxy. A style resource given by name can theme it. The picker's natural
 * size becomes the proxy's first layout.
 */
package com.evdavia.mwl.ui;

import android.content.Context;
import android.view.ContextThemeWrapper;

import com.evdavia.mwl.Application;
import com.evdavia.mwl.ViewGroup;

public class DatePicker extends ViewGroup
{
	final DatePickerView mDatePickerView;

	DatePicker(Context context, long nativePtr, String styleName)
	{
		super(context);

		DatePickerProxy proxy = new DatePickerProxy(this, nativePtr);
		initialize(proxy);

		Context styleWrappedContext = context;
		if(styleName != null)
		{
			Application app = Application.sharedInstance;
			String packageName = app.getPackageName();
			// The style is looked up by name among the application package's style resources at
			// run time, and the picker is built with a context themed by it.
			int styleResourceId = app.getResources().getIdentifier(styleName, "style", packageName);
			styleWrappedContext = new ContextThemeWrapper(context, styleResourceId);
		}

		mDatePickerView = new DatePickerView(styleWrappedContext, proxy);
		mDatePickerView.setSpinnersShown(true);
		mDatePickerView.setCalendarViewShown(false);

		addView(mDatePickerView, new android.view.ViewGroup.LayoutParams(
			android.view.ViewGroup.LayoutParams.MATCH_PARENT,
			android.view.ViewGroup.LayoutParams.MATCH_PARENT
		));
		// Zero specs measure it as unspecified, giving its natural size in spinner-only mode.
		mDatePickerView.measure(0, 0);
		proxy.setLayout(0, 0, mDatePickerView.getMeasuredWidth(), mDatePickerView.getMeasuredHeight(), 0);
	}

	public static class DatePickerView extends android.widget.DatePicker
	{
		final DatePickerProxy mProxy;
		public boolean mPreventOnCheckedNotification = false;

		public DatePickerView(Context context, DatePickerProxy proxy)
		{
			super(context);

			mProxy = proxy;
		}
	}
	
	public static final void setLocale(Context context, String locale)
	{
	}
}
