/*
 * Quadratic ease-out, t*(2-t): 0.5 maps to 0.75 and 1 maps to 1.
 */
package com.evdavia.mwl.animation;

import android.view.animation.Interpolator;

public class EasyOutInterpolator implements Interpolator
{
    public EasyOutInterpolator()
    {
    }

    @Override
    public float getInterpolation(float input)
    {
        return -1.0f * input * (input - 2.0f);
    }
}
