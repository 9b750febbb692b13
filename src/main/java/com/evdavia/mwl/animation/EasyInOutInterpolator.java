/*
 * Piecewise quadratic ease-in-out: t=0.25 gives v=0.5 and 0.125; t=0.75 gives v=0.5 after shifting
 * and -0.5*(0.5*-1.5-1) = 0.875.
 */
package com.evdavia.mwl.animation;

import android.view.animation.Interpolator;

public class EasyInOutInterpolator implements Interpolator
{
    public EasyInOutInterpolator()
    {
    }

    @Override
    public float getInterpolation(float input)
    {
        float v = input*2;
        if (v < 1)
        	return 0.5f*v*v;
        v = v-1;   
        return -0.5f * ((v)*(v-2) - 1);
    }
}
