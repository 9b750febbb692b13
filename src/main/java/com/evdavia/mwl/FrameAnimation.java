/*
 * An animation that moves and resizes a view from a start frame to an end frame.
 * applyTransformation expresses the change relative to the end frame: the translation offset
 * starts at start minus end and falls to zero, and the scale starts at the start/end size ratio
 * and rises to 1. computeFrame works separately from the Transformation, interpolating the actual
 * rectangle from the elapsed time and the interpolator.
 */
package com.evdavia.mwl;

import android.graphics.Matrix;
import android.graphics.Rect;
import android.view.animation.Transformation;

import com.evdavia.mwl.animation.Animation;

public class FrameAnimation extends Animation {
    
    private final int mStartX;
    private final int mStartY;
    private final int mStartWidth;
    private final int mStartHeight;
    private final int mEndX;
    private final int mEndY;
    private final int mEndWidth;
    private final int mEndHeight;
    
    private final boolean mAnimatePosition;
    private final boolean mAnimateSize;
    private final float mStartSx;
    private final float mStartSy;
    
    FrameAnimation(ViewProxy<?> view, int startX, int startY, int startW, int startH, int endX, int endY, int endW, int endH) {
        mStartX = startX;
        mStartY = startY;
        mStartWidth = startW;
        mStartHeight = startH;
        
        mEndX = endX;
        mEndY = endY;
        mEndWidth = endW;
        mEndHeight = endH;
        
        // Each flag is set only when that part differs, so an unchanged frame leaves the matrix
        // untouched.
        mAnimatePosition = (startX != endX || startY != endY);
        
        final boolean sizeChanged = (startW != endW || startH != endH);
        mAnimateSize = sizeChanged;
        // Starting scale is the ratio of start size to end size. For example, startW 50 and endW
        // 100 give 0.5.
        mStartSx = sizeChanged ? ((float)startW / endW) : 1;
        mStartSy = sizeChanged ? ((float)startH / endH) : 1;
    }
    
    @Override
    public boolean willChangeBounds() {
        return (mAnimatePosition | mAnimateSize);
    }
    
    @Override
    public boolean willChangeTransformationMatrix() {
        return (mAnimatePosition | mAnimateSize);
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t) {
        final Matrix m = t.getMatrix();
        if (mAnimatePosition) {
            // The offset falls toward zero as the animation runs. With startX 0 and endX 100, tx
            // is -100 at t=0, -50 at t=0.5 and 0 at t=1.
            final int tx = (int)((mStartX - mEndX) * (1 - interpolatedTime));
            final int ty = (int)((mStartY - mEndY) * (1 - interpolatedTime));
            m.setTranslate(tx, ty);
        }
        if (mAnimateSize) {
            // Rises linearly from the start ratio to 1. A ratio of 0.5 becomes 0.75 at t=0.5.
            final float sx = mStartSx + (1 - mStartSx) * interpolatedTime;
            final float sy = mStartSy + (1 - mStartSy) * interpolatedTime;
            // setScale replaces the matrix when there is no translation. Otherwise preScale
            // applies the scale before the translation that was already set.
            if (!mAnimatePosition) {
                m.setScale(sx, sy);
            } else {
                m.preScale(sx, sy);
            }
        }
    }
    
    public final Rect computeFrame(long currentTime) {
        long elapsedTime = getElapsedTime();
        long duration = getDuration();
        // Elapsed time over duration is clamped to [0, 1] before the interpolator is applied.
        float trans = Math.min(Math.max((float)elapsedTime / duration, 0), 1);
        float interpolatedTime = getInterpolator().getInterpolation(trans);
        Rect rect = SizeF.getRect();
        // Each edge is interpolated and truncated to an int. Start (0,0,50,50) and end
        // (100,0,100,50) at 0.5 give left 50 and right 50 + 75 = 125.
        rect.left = (int)(mStartX + (mEndX - mStartX) * interpolatedTime);
        rect.top = (int)(mStartY + (mEndY - mStartY) * interpolatedTime);
        rect.right = rect.left + (int)(mStartWidth + (mEndWidth - mStartWidth) * interpolatedTime);
        rect.bottom = rect.top + (int)(mStartHeight + (mEndHeight - mStartHeight) * interpolatedTime);
        return rect;
    }
    
    @Override
    public int getType() {
        return TYPE_FRAME;
    }
    
}
