package com.evdavia.mwl;

import android.content.Context;
import android.graphics.Matrix;
import android.graphics.RectF;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * The image of a gallery page: fitted to the view, zoomed by pinching or a double tap (up to 4
 * times), panned by dragging while zoomed; a single tap clicks it.
 */
public class GalleryImageView extends android.widget.ImageView {

    private static final float MAX_ZOOM = 4f;
    private static final float DOUBLE_TAP_ZOOM = 2f;

    private final Matrix mMatrix = new Matrix();
    private final RectF mRect = new RectF();
    private float mZoom = 1f;
    private float mPanX = 0f;
    private float mPanY = 0f;

    private final ScaleGestureDetector mScaleDetector;
    private final android.view.GestureDetector mGestureDetector;

    public GalleryImageView(Context context) {
        super(context);
        setScaleType(ScaleType.MATRIX);
        mScaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                zoomTo(mZoom * detector.getScaleFactor(), detector.getFocusX(), detector.getFocusY());
                return true;
            }
        });
        mGestureDetector = new android.view.GestureDetector(context, new android.view.GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onDown(MotionEvent e) {
                return true;
            }

            @Override
            public boolean onScroll(MotionEvent e1, MotionEvent e2, float distanceX, float distanceY) {
                panBy(-distanceX, -distanceY);
                return true;
            }

            @Override
            public boolean onSingleTapConfirmed(MotionEvent e) {
                return performClick();
            }

            @Override
            public boolean onDoubleTap(MotionEvent e) {
                zoomTo(mZoom > 1f ? 1f : DOUBLE_TAP_ZOOM, e.getX(), e.getY());
                return true;
            }
        });
    }

    @Override
    public void setImageDrawable(Drawable drawable) {
        super.setImageDrawable(drawable);
        mZoom = 1f;
        mPanX = mPanY = 0f;
        updateMatrix();
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        updateMatrix();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        mScaleDetector.onTouchEvent(event);
        if (!mScaleDetector.isInProgress())
            mGestureDetector.onTouchEvent(event);
        return true;
    }

    /**
     * Whether the zoomed image can still pan in the direction: negative shows more of its left
     * side, positive more of its right side.
     */
    public boolean canScrollHorizontallyFroyo(int direction) {
        if (!imageRect()) return false;
        if (direction < 0) return mRect.left < -0.5f;
        if (direction > 0) return mRect.right > getWidth() + 0.5f;
        return false;
    }

    private void zoomTo(float zoom, float focusX, float focusY) {
        zoom = Math.max(1f, Math.min(MAX_ZOOM, zoom));
        final float factor = zoom / mZoom;
        // The point under the focus stays where it is.
        final float centerX = getWidth() / 2f, centerY = getHeight() / 2f;
        mPanX = (mPanX + centerX - focusX) * factor + focusX - centerX;
        mPanY = (mPanY + centerY - focusY) * factor + focusY - centerY;
        mZoom = zoom;
        updateMatrix();
    }

    private void panBy(float dx, float dy) {
        mPanX += dx;
        mPanY += dy;
        updateMatrix();
    }

    /** The image's rectangle on the view at the current zoom and pan; false without an image. */
    private boolean imageRect() {
        final Drawable drawable = getDrawable();
        final int width = getWidth(), height = getHeight();
        if (drawable == null || width <= 0 || height <= 0
                || drawable.getIntrinsicWidth() <= 0 || drawable.getIntrinsicHeight() <= 0)
            return false;
        final float iw = drawable.getIntrinsicWidth(), ih = drawable.getIntrinsicHeight();
        final float scale = Math.min(width / iw, height / ih) * mZoom;
        final float w = iw * scale, h = ih * scale;
        // An image larger than the view pans no further than its edges; a smaller one stays centred.
        final float maxX = Math.max(0f, (w - width) / 2f), maxY = Math.max(0f, (h - height) / 2f);
        mPanX = Math.max(-maxX, Math.min(maxX, mPanX));
        mPanY = Math.max(-maxY, Math.min(maxY, mPanY));
        final float left = (width - w) / 2f + mPanX, top = (height - h) / 2f + mPanY;
        mRect.set(left, top, left + w, top + h);
        return true;
    }

    private void updateMatrix() {
        if (!imageRect()) return;
        final Drawable drawable = getDrawable();
        mMatrix.setScale(mRect.width() / drawable.getIntrinsicWidth(), mRect.height() / drawable.getIntrinsicHeight());
        mMatrix.postTranslate(mRect.left, mRect.top);
        setImageMatrix(mMatrix);
    }
}
