package com.evdavia.mwl.ui;

import com.evdavia.mwl.ViewGroupProxy;
import com.evdavia.mwl.ViewProxy;

import java.util.Calendar;

public class DatePickerProxy extends ViewGroupProxy<DatePicker> {

    public DatePickerProxy(DatePicker datePicker, long ptr) {
        super(datePicker, true, ptr);
    }

    /**
     * Index 0 is taken by the internal date picker view, so any added
     * views are shifted by one.
     *
     * @param proxy View to be inserted
     * @param index Index of insertion
     */
    @Override
    public void addView(ViewProxy<?> proxy, int index) {
        super.addView(proxy, index + 1);
    }

    /**
     * Calendar.MONTH is zero-based and is passed on unchanged. Day, month and year are read in the
     * default time zone, so the time of day in the value is dropped.
     */
    public final void setDate(long date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(date);
        int month = calendar.get(Calendar.MONTH);
        int day = calendar.get(Calendar.DAY_OF_MONTH);
        int year = calendar.get(Calendar.YEAR);
        mView.mDatePickerView.updateDate(year, month, day);
    }

    public final long getDate() {
        int day = mView.mDatePickerView.getDayOfMonth();
        int month = mView.mDatePickerView.getMonth();
        int year = mView.mDatePickerView.getYear();

        Calendar c = Calendar.getInstance();
        // clear() resets every field first, so none of the current time leaks in. The result is
        // midnight in the default time zone on the picked day.
        c.clear();
        c.set(Calendar.DAY_OF_MONTH, day);
        c.set(Calendar.MONTH, month);
        c.set(Calendar.YEAR, year);
        c.set(Calendar.HOUR, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);

        return c.getTimeInMillis();
    }
}
