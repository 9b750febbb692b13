package com.evdavia.mwl;

import android.graphics.Bitmap;
import android.graphics.Rect;

/**
 * The bitmap that a view shows in place of drawing itself. mBounds is the part of the bitmap that
 * holds the content, from (0, 0).
 */
public abstract class ViewLayer
{
    public final Rect mBounds = new Rect();

    public abstract void recycle();

    public abstract Bitmap getBitmap();

    public abstract Bitmap rebuildBitmap(int width, int height, int backgroundColor, boolean isOpaque);

    /**
     * True when the layer draws its own content into a cached bitmap, false when it only wraps one.
     */
    public abstract boolean isCanvasCache();
}
