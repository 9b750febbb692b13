/*
 * Keeps the arrow's vertical-mirror state in a field that getVerticalMirror can return, and sets
 * it automatically when progress reaches either end.
 */
package com.evdavia.mwl.ui;

import android.content.Context;

public abstract class DrawerArrowDrawable extends androidx.appcompat.graphics.drawable.DrawerArrowDrawable {

    private boolean mVerticalMirror = false;

    public DrawerArrowDrawable(Context context) {
        super(context);
    }

    @Override
    public final void setVerticalMirror(boolean verticalMirror) {
        mVerticalMirror = verticalMirror;
        super.setVerticalMirror(verticalMirror);
    }

    public boolean getVerticalMirror() {
        return mVerticalMirror;
    }

    @Override
    public final void setProgress(float progress) {
        // Only the exact end values change the flag: 1 mirrors the arrow, 0 unmirrors it, and
        // values in between leave it as it was.
        if (progress == 1F) {
            setVerticalMirror(true);
        } else if (progress == 0F) {
            setVerticalMirror(false);
        }
        super.setProgress(progress);
    }
}
