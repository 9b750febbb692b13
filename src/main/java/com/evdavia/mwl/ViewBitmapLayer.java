/*
 * View layer backed by a fixed Bitmap whose size sets the layer bounds; recycle does nothing, and
 * rebuildBitmap ignores its arguments and returns that same bitmap, never acting as a canvas
 * cache.
 */
package com.evdavia.mwl;

import android.graphics.Bitmap;

public class ViewBitmapLayer extends ViewLayer
{
    private final Bitmap mBitmap;

    public ViewBitmapLayer(Bitmap b)
    {
        mBitmap = b;
        mBounds.right = b.getWidth();
        mBounds.bottom = b.getHeight();
    }

    public final void recycle() { }

    public final Bitmap getBitmap()
    {
        return mBitmap;
    }

    public final Bitmap rebuildBitmap(int width, int height,
        int backgroundColor, boolean isOpaque)
    {
        return mBitmap;
    }

    public final boolean isCanvasCache()
    {
        return false;
    }
}
