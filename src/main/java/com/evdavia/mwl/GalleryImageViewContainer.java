/*
 * A view group that holds a GalleryImageView as its child at index 0 and reports clicks on it to
 * native code through a native pointer. The Proxy type shifts insertion indexes past that image
 * view and sets its bitmap.
 */
package com.evdavia.mwl;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;

public class GalleryImageViewContainer extends ViewGroup implements View.OnClickListener {

    public static class Proxy extends ViewGroupProxy<GalleryImageViewContainer> {

        public Proxy(GalleryImageViewContainer view, boolean needsDelayedTouch, long nativePtr) {
            super(view, needsDelayedTouch, nativePtr);
        }

        @Override
        public void addView(ViewProxy<?> view, int index) {
            // Index 0 belongs to the image view, so a requested index 0 becomes 1 and added views
            // stay after it.
            super.addView(view, index + 1);
        }

        public void setImage(Bitmap image) {
            mView.mGalleryImageView.setImageBitmap(image);
        }

    }

    public GalleryImageView mGalleryImageView;

    public GalleryImageViewContainer(long nativePtr, Context context) {
        initialize(new Proxy(this, false, nativePtr));
        // With a null context, Activity.mMainActivity is used to create the image view.
        if (context == null) context = Activity.mMainActivity;
        mGalleryImageView = new GalleryImageView(context);
        mGalleryImageView.setOnClickListener(this);
        addView(mGalleryImageView);
    }

    @Override
    public void onClick(View v) {
        // Passes the native pointer held by mStub, so the native side identifies this container.
        native_onClick(mStub._nativePtr);
    }

    public static native void native_onClick(long nativePtr);

}
