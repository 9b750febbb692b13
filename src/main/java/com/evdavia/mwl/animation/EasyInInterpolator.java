/*
 * Quadratic ease-in: progress squared, so 0.5 maps to 0.25.
 */
package com.evdavia.mwl.animation;

import android.view.animation.Interpolator;

public class EasyInInterpolator implements Interpolator
{
    public EasyInInterpolator()
    {
    }

    @Override
    public float getInterpolation(float input)
    {
        return input*input;
    }
}
