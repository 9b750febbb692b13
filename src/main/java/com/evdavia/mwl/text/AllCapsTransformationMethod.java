/*
 * Upper-cases displayed text using the locale read from the context's configuration when the
 * object is built, so a later locale change is not picked up.
 */
package com.evdavia.mwl.text;

import android.content.Context;
import android.graphics.Rect;
import android.view.View;

import java.util.Locale;

public class AllCapsTransformationMethod implements TransformationMethod {
    private Locale mLocale;
    private boolean mEnabled = true;

    public AllCapsTransformationMethod(Context context) {
        mLocale = context.getResources().getConfiguration().locale;
    }

    @Override
    public CharSequence getTransformation(CharSequence source, View view) {
        // A null source stays null. When disabled, the source comes back unchanged with its spans;
        // when enabled, the result is a plain String.
        return mEnabled ? (source != null ? source.toString().toUpperCase(mLocale) : null) : source;
    }

    @Override
    public void onFocusChanged(View view, CharSequence sourceText, boolean focused, int direction, Rect previouslyFocusedRect) {}

    @Override
    public void setLengthChangesAllowed(boolean allowLengthChanges) {
        mEnabled = allowLengthChanges;
    }
}
