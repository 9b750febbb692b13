/*
 * Proxy for ImageView that wraps a bitmap in a ViewBitmapLayer, or clears the layer on null.
 */
package com.evdavia.mwl;

import android.graphics.Bitmap;

public class ImageViewProxy extends ViewGroupProxy<ImageView> {

	public ImageViewProxy(ImageView view, boolean needsDelayedTouch, long nativePtr) {
		super(view, needsDelayedTouch, nativePtr);
	}
	
	void setBitmap(Bitmap bitmap) {
		setLayer(bitmap != null ? new ViewBitmapLayer(bitmap) : null);
	}
}
