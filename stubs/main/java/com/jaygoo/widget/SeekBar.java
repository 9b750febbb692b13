// Stand-in for the RangeSeekBar library (not served by a registry): one thumb of a RangeSeekBar.
package com.jaygoo.widget;

import android.graphics.Bitmap;

public class SeekBar {
    final RangeSeekBar mBar;
    Bitmap mThumbBitmap;
    float mValue;

    SeekBar(RangeSeekBar bar) {
        mBar = bar;
    }

    /** A null bitmap goes back to the plain round thumb. */
    public void setThumbBitmap(Bitmap bitmap) {
        mThumbBitmap = bitmap;
        mBar.requestLayout();
        mBar.invalidate();
    }
}
