/*
 * Wraps an ImageViewProxy around the view and, when a bitmap is given, installs it as a layer laid
 * out to fit the bitmap.
 */
package com.evdavia.mwl;

import android.content.Context;
import android.graphics.Bitmap;

/**
 * Class used to display an image.
 */
public class ImageView extends ViewGroup {

	public ImageView(Context ctx, long nativePtr) {
		this(ctx, null, nativePtr);
	}

	public ImageView(Context ctx, Bitmap bitmap, long nativePtr) {
		super(ctx);
		initialize(new ImageViewProxy(this, false, nativePtr));
		if(bitmap != null) {
			ViewBitmapLayer layer = new ViewBitmapLayer(bitmap);
			mStub.setLayer(layer);
			// Spans from the origin to the bitmap's right and bottom bounds.
			mStub.setLayout(0, 0, layer.mBounds.right, layer.mBounds.bottom, 0);
		}
	}
}
