/*
 * Returns each input time unchanged, so animation progress advances at a constant rate.
 */
package com.evdavia.mwl.animation;

import android.view.animation.Interpolator;

/**
* Linear interpolator.
*/
public class LinearInterpolator implements Interpolator {
	
//--- methods

	@Override
	public float getInterpolation (float t) {
		return t;
	}
}
