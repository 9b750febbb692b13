// Stand-in for the ad service (Play services ads), which is not rebuilt here: a banner's size in
// dp, as com.evdavia.lib.GoogleAds.BannerView uses it. A width of -1 (MATCH_PARENT) is full width.
package com.google.android.gms.ads;

public final class AdSize {
    public static final int FULL_WIDTH = -1;

    private final int mWidth;
    private final int mHeight;

    public AdSize(int width, int height) {
        mWidth = width;
        mHeight = height;
    }

    public int getWidth() {
        return mWidth;
    }

    public int getHeight() {
        return mHeight;
    }
}
