/*
 * Wraps a publisher banner ad in a natively backed view group. The constructor registers a proxy
 * bound to a native pointer and creates the ad view, sized by a portrait or landscape type code.
 * It then measures the ad view to report its initial layout to the proxy, and forwards load
 * success or failure back to native code.
 */
package com.evdavia.lib.GoogleAds;

import android.content.Context;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdView;
import com.evdavia.mwl.Application;
import com.evdavia.mwl.ViewGroup;

public class BannerView extends ViewGroup {
    private static final int BANNER_TYPE_PORTRAIT = 0;
    private static final int BANNER_TYPE_LANDSCAPE = 1;

    private static final AdSize AD_SIZE_PORTRAIT = new AdSize(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 50);
    private static final AdSize AD_SIZE_LANDSCAPE = new AdSize(android.view.ViewGroup.LayoutParams.MATCH_PARENT, 32);

    public PublisherAdView mContentBannerView;

    /**
     * Any code other than 1 falls back to the portrait size, so 0, 5 and -1 all give the 50-high
     * size.
     */
    public static AdSize convertTypeToAdSize(int type) {
        switch (type) {
            case BANNER_TYPE_PORTRAIT:
            default:
                return AD_SIZE_PORTRAIT;
            case BANNER_TYPE_LANDSCAPE:
                return AD_SIZE_LANDSCAPE;
        }
    }

    public static int getDefaultHeight(int type) {
        AdSize adSize = convertTypeToAdSize(type);
        // Scales the ad height by the application scale factor; with a scale of 2.0, the landscape
        // height of 32 becomes 64.
        return (int) (adSize.getHeight() * Application.mScale);
    }

    public BannerView(Context context, long nativePtr, int type, String unitId) {
        super(context);

        BannerViewProxy proxy = new BannerViewProxy(this, nativePtr);
        initialize(proxy);

        mContentBannerView = new PublisherAdView(context);
        mContentBannerView.setLayerType(LAYER_TYPE_SOFTWARE, null);

        mContentBannerView.setAdUnitId(unitId);
        mContentBannerView.setAdSizes(convertTypeToAdSize(type));

        addView(mContentBannerView, new android.view.ViewGroup.LayoutParams(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT));
        // Measuring with unspecified specs (0, 0) gives the ad view's own preferred size, which
        // becomes the proxy's initial layout.
        mContentBannerView.measure(0, 0);
        proxy.setLayout(0, 0, mContentBannerView.getMeasuredWidth(), mContentBannerView.getMeasuredHeight(), 0);

        mContentBannerView.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                native_onAdLoaded(BannerView.this.mStub._nativePtr);
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                native_onAdFailedToLoad(BannerView.this.mStub._nativePtr);
            }
        });
    }

    public static native void native_onAdLoaded(long nativePtr);

    public static native void native_onAdFailedToLoad(long nativePtr);
}
