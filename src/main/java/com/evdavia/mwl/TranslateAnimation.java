/*
 * An Animation that translates a view's matrix, either in a straight line between two points or
 * along separate key-frame tracks for x and y. Both tracks are built from the same time array.
 * willChangeTransformationMatrix and willChangeBounds both report true.
 */
package com.evdavia.mwl;

import android.view.animation.Transformation;

import com.evdavia.mwl.animation.Animation;
import com.evdavia.mwl.animation.KeyFramesInterpolator;

public class TranslateAnimation extends Animation {
  public boolean _finished = false;
  private final KeyFramesInterpolator mKeyFramesXInterpolator;
  private final KeyFramesInterpolator mKeyFramesYInterpolator;
  
  public final float mStartX;
  public final float mStartY;
  public final float mEndX;
  public final float mEndY;

  public TranslateAnimation(float x0, float y0, float x1, float y1) {
    mStartX = x0;
    mStartY = y0;
    mEndX = x1;
    mEndY = y1;

    mKeyFramesXInterpolator = null;
    mKeyFramesYInterpolator = null;
  }

  public TranslateAnimation(float[] t, float[] x, float[] y) {
    // In key-frame mode the start and end fields are set to zero and are never read.
    mStartX = mStartY = mEndX = mEndY = 0;
    mKeyFramesXInterpolator = new KeyFramesInterpolator(t, x);
    mKeyFramesYInterpolator = new KeyFramesInterpolator(t, y);
  }

  @Override
  protected void applyTransformation(float interpolatedTime, Transformation t) {
    // A null x interpolator means the two-point constructor was used.
    if (mKeyFramesXInterpolator == null) {
      // Linear interpolation: with x0 0, x1 100 and an interpolated time of 0.25, tx is 25.
      float tx = mStartX + (mEndX - mStartX) * interpolatedTime;
      float ty = mStartY + (mEndY - mStartY) * interpolatedTime;
      t.getMatrix().setTranslate(tx, ty);
    } else {
      // Each axis reads its own key-frame track at the same interpolated time.
      float tx = mKeyFramesXInterpolator.getInterpolation(interpolatedTime);
      float ty = mKeyFramesYInterpolator.getInterpolation(interpolatedTime);
      t.getMatrix().setTranslate(tx, ty);
    }
  }

  @Override
  public final int getType() {
    return TYPE_TRANSLATE;
  }

  @Override
  public boolean willChangeTransformationMatrix() {
    return true;
  }

  @Override
  public boolean willChangeBounds() {
    return true;
  }
}
