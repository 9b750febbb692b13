/*
 * Draws a native view into a cached ARGB_8888 bitmap through a canvas kept with it. rebuildBitmap
 * reuses the bitmap when it is large enough and has the same opacity; otherwise it allocates one
 * and registers it in the native image cache under the view pointer, then redraws through
 * ViewGroup.onDraw.
 */
package com.evdavia.mwl;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.PorterDuff;
import android.util.Log;

import java.lang.reflect.Method;

public class ViewDrawingLayer extends ViewLayer
{
    /**
     * Looked up once per class by reflection; null when the lookup fails, in which case bitmaps
     * are never marked opaque.
     */
    public final static Method mGlobalSetHasAlphaMethod;
    static
    {
        Method m;
        try
        {
            m = Bitmap.class.getDeclaredMethod("setHasAlpha", boolean.class);
        }
        catch (Throwable t)
        {
            m = null;
            Log.w("MWL", "Bitmap doesn't support opaque flag - drawing will not be optimized for opaque bitmaps.");
        }
        mGlobalSetHasAlphaMethod = m;
    }

    public final Path mDrawingPath;
    public final Paint mDrawingPaint;
    private final long mViewNativePtr;
    private Canvas mCanvas;
    private boolean mOpaque;
    private Bitmap mBitmap;
    /**
     * Per-instance copy, set to null after the first failed invoke so later bitmaps skip the
     * attempt.
     */
    private Method mSetHasAlphaMethod;

    public ViewDrawingLayer(long viewNativePtr)
    {
        mCanvas = null;
        mOpaque = true;
        mBitmap = null;
        mSetHasAlphaMethod = mGlobalSetHasAlphaMethod;

        mViewNativePtr = viewNativePtr;
        mDrawingPath = new Path();
        mDrawingPaint = new Paint();
    }

    public final void recycle()
    {
        mCanvas = null;
        mDrawingPath.reset();
        mDrawingPaint.reset();
        if (mBitmap != null)
        {
            Native.imageCache_removeViewLayer(mViewNativePtr);
            mBitmap = null;
        }
    }

    /**
     * A bitmap recycled elsewhere counts as absent, which makes rebuildBitmap allocate a new one.
     */
    public final Bitmap getBitmap()
    {
        Bitmap b = mBitmap;
        if (b != null && !b.isRecycled())
            return b;
        return null;
    }

    public final Bitmap rebuildBitmap(
        int width, int height, int backgroundColor, boolean isOpaque)
    {
        mBounds.right = width;
        mBounds.bottom = height;

        // The bounds are updated even when the size is empty and nothing is drawn.
        if (width <= 0 || height <= 0)
            return null;

        Bitmap b = getBitmap();
        Canvas c = mCanvas;
        // A 200x100 bitmap with the same opacity is reused for a 150x100 request, drawing into its
        // top-left part, while 200x120 forces a new one.
        if (b != null &&
            (isOpaque != mOpaque || b.getWidth() < width || b.getHeight() < height))
        {
            Native.imageCache_removeViewLayer(mViewNativePtr);
            b = null;
            c = null;
        }

        if (b == null)
        {
            b = Native.bitmap_create(width, height, Bitmap.Config.ARGB_8888);
            if (isOpaque && mSetHasAlphaMethod != null)
            {
                try
                {
                    mSetHasAlphaMethod.invoke(b, false);
                }
                catch (Throwable t)
                {
                    mSetHasAlphaMethod = null;
                    Log.w("MWL", "Opaque flag could not be changed on bitmap - drawing will not be optimized.");
                }
            }

            Native.imageCache_insertViewLayer(mViewNativePtr, b, b.getRowBytes() * b.getHeight());
            mOpaque = isOpaque;
            c = new Canvas();
            c.setBitmap(b);

            mBitmap = b;
            mCanvas = c;
        }

        // Saving and restoring keeps transforms and clips set during onDraw from carrying over to
        // the next rebuild on the reused canvas.
        int canvasSave = c.save();

        // SRC replaces pixels including alpha; it is skipped only for an opaque layer with
        // background 0, where the old pixels stay under the new drawing.
        if (!isOpaque || backgroundColor != 0)
            c.drawColor(backgroundColor, PorterDuff.Mode.SRC);

        mDrawingPath.rewind();
        mDrawingPaint.reset();
        ViewGroup.onDraw(mViewNativePtr, c, 0f, 0f, width, height, mDrawingPath, mDrawingPaint);

        c.restoreToCount(canvasSave);

        return b;
    }

    public final boolean isCanvasCache()
    {
        return true;
    }
}
