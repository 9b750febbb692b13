/*
 * Alpha-only animation used for showing or hiding a view: it fades from a given starting alpha to
 * 1 when making the view visible, or to 0 when hiding it. When a hiding fade finishes, the view is
 * set to INVISIBLE. applyTransformation and computeAlpha use the same linear blend, and
 * computeAlpha gets its progress from elapsed time over duration, clamped to 0..1 and passed
 * through the interpolator. The animation reports that it changes neither bounds nor the
 * transformation matrix, only alpha.
 */
package com.evdavia.mwl;

import android.view.View;
import android.view.animation.Transformation;

import com.evdavia.mwl.animation.Animation;

/** Animation used by setVisibility(). */
public class VisibilityAnimation extends Animation
{
    public final float _fromAlpha, _toAlpha;
    public final boolean mMakesVisible;
    public final View _view;
    public boolean _finished = false;
    
    VisibilityAnimation(View view, float fromAlpha, boolean makesVisible)
    {
        this._view = view;
        this.mMakesVisible = makesVisible;
        this._fromAlpha = fromAlpha;
        this._toAlpha = makesVisible? 1f : 0f;
    }
    
    @Override
    protected void applyTransformation(float interpolatedTime, Transformation t)
    {
        // Linear blend: from 0.2 toward 1 at an interpolated time of 0.5 gives 0.2 + 0.8 × 0.5 =
        // 0.6.
        t.setAlpha(
            _fromAlpha +
            ((_toAlpha - _fromAlpha) * interpolatedTime));
    }
    
    @Override
    public void onFinished()
    {
        // Only a hide changes visibility at the end; INVISIBLE keeps the view's space in layout.
        if(!mMakesVisible)
            this._view.setVisibility(View.INVISIBLE);
    }
    
    /** Computes the real alpha for the current elapsed time. */
    public final float computeAlpha(long time)
    {
        // Progress is clamped to 0..1; for example, 150 ms elapsed of a 100 ms duration gives 1.5,
        // which is clamped to 1, so the result is exactly the target alpha.
        float progress = Math.min(
            Math.max( ((float)this.getElapsedTime() / this.getDuration()), 0f),
            1f);
        progress = this.getInterpolator().getInterpolation(progress);
        return _fromAlpha +
                ((_toAlpha - _fromAlpha) * progress);
    }
    
    //===============================================
    //============ TYPE AND PROPERTIES ==============
    //===============================================
    
    @Override public int getType()
    {
        return TYPE_VISIBILITY;
    }
    
    @Override public boolean willChangeBounds()
    {
        return false;
    }
    
    @Override public boolean willChangeTransformationMatrix()
    {
        return false;
    }
    
    @Override public boolean hasAlpha()
    {
        return true;
    }
}
