/*
 * Builds a NumberPicker that shows a list of texts, themed by a style looked up by name when one
 * is given. The picker starts at minimum 0 with wrapping off, and its children cannot take focus.
 * Every EditText child added to it gets a fixed text size and colour. The view measures the picker
 * at its natural size and sets that as the proxy's starting layout.
 */
package com.evdavia.mwl.ui;

import android.content.Context;
import android.view.ContextThemeWrapper;
import android.view.View;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.evdavia.mwl.Application;
import com.evdavia.mwl.ViewGroup;

public class TextPickerView extends ViewGroup {

    TextPickerView(Context context, long nativePtr, String titleStyle) {
        super(context);

        TextPickerViewProxy stub = new TextPickerViewProxy(this, nativePtr);
        initialize(stub);

        // Apply styling
        if(titleStyle != null) {
            Application application = Application.sharedInstance;
            // The style name is resolved in the application's own package at runtime.
            int styleId = application.getResources().getIdentifier(titleStyle, "style", application.getPackageName());
            // Only the picker is created with the themed context; this view was built with the
            // original one.
            context = new ContextThemeWrapper(context, styleId);
        }
        mTextPicker = new TextPicker(context, stub);

        // Wrapping starts off; the proxy can turn it on later.
        mTextPicker.setWrapSelectorWheel(false);
        // Minimum 0 makes the picker's value equal the index into its texts.
        mTextPicker.setMinValue(0);
        // Blocking descendant focus keeps the inner text field from taking focus, so its text
        // cannot be typed over.
        mTextPicker.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        addView(mTextPicker, new android.view.ViewGroup.LayoutParams(
                android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        // Unspecified specs give the picker's natural size, which becomes the proxy's starting
        // layout.
        mTextPicker.measure(0, 0);
        stub.setLayout(0, 0, mTextPicker.getMeasuredWidth(), mTextPicker.getMeasuredHeight(), 0);
    }

    public static class TextPicker extends NumberPicker
    {
        final TextPickerViewProxy mProxy;

        public TextPicker(Context context, TextPickerViewProxy proxy) {
            super(context);
            mProxy = proxy;
        }

        /**
         * All three addView overloads are covered so the styling applies whichever one
         * NumberPicker uses for its input field.
         */
        @Override
        public void addView(View child) {
            super.addView(child);
            updateView(child);
        }

        @Override
        public void addView(View child, int index, android.view.ViewGroup.LayoutParams params) {
            super.addView(child, index, params);
            updateView(child);
        }

        @Override
        public void addView(View child, android.view.ViewGroup.LayoutParams params) {
            super.addView(child, params);
            updateView(child);
        }

        private void updateView(View view) {
            if(view instanceof EditText){
                EditText selectorWheelItemView = (EditText) view;
                // setTextSize(float) takes scaled pixels, so the size follows the user's font
                // scale.
                selectorWheelItemView.setTextSize(18);
                selectorWheelItemView.setTextColor(0xFF000000);
            }
        }
    }

    final TextPicker mTextPicker;
}
