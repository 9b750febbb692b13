package com.evdavia.mwl.ui;

import com.evdavia.mwl.SizeF;
import com.evdavia.mwl.ViewGroupProxy;
import com.evdavia.mwl.ViewProxy;

public class TextPickerViewProxy extends ViewGroupProxy<TextPickerView> {
    public TextPickerViewProxy(TextPickerView textPickerView, long nativePtr) {
        super(textPickerView, true, nativePtr);
    }

    // index 0 is taken by the internal picker
    @Override
    public void addView(ViewProxy<?> view, int position) {
        super.addView(view, position + 1);
    }

    public final void setTexts(String[] texts) {
        // Values run from 0 to length - 1, so they map one to one onto the texts, e.g. 3 texts
        // give values 0 to 2. The old texts go first, as the picker reads them for the new range.
        mView.mTextPicker.setDisplayedValues(null);
        mView.mTextPicker.setMaxValue(texts.length - 1);
        mView.mTextPicker.setDisplayedValues(texts);
    }

    public final int getSelectedRowIndex() {
        return mView.mTextPicker.getValue();
    }

    public final void setSelectedRowIndex(int index) {
        // The index is a position in the texts array passed to setTexts.
        mView.mTextPicker.setValue(index);
    }

    public final void setWrapAroundEnabled(boolean enabled) {
        mView.mTextPicker.setWrapSelectorWheel(enabled);
    }

    public final SizeF measureSize() {
        // Zero specs are UNSPECIFIED, so this returns the picker's natural size.
        mView.mTextPicker.measure(0, 0);
        final SizeF result = SizeF.getValue();
        result.width = mView.mTextPicker.getMeasuredWidth();
        result.height = mView.mTextPicker.getMeasuredHeight();
        return result;
    }
}
