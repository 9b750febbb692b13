/*
 * Lets native code drive a banner view: inserting children after the ad view, switching its size
 * type, requesting ads and recording impressions.
 */
package com.evdavia.lib.GoogleAds;

import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.doubleclick.PublisherAdRequest;
import com.evdavia.mwl.ViewGroupProxy;
import com.evdavia.mwl.ViewProxy;

public class BannerViewProxy extends ViewGroupProxy<BannerView> {
    public BannerViewProxy(BannerView view, long nativePtr) {
        super(view, true, nativePtr);
    }

    @Override
    public void addView(ViewProxy<?> child, int index) {
        // Offsets by one so that native child indices skip the ad view; native index 0 lands at
        // slot 1.
        super.addView(child, index + 1); // PublisherAdView is the index 0
    }

    public final void setType(int type) {
        AdSize adSize = BannerView.convertTypeToAdSize(type);
        mView.mContentBannerView.setAdSizes(adSize);
    }

    public final void loadAd(boolean isManualImpressionsEnabled) {
        PublisherAdRequest.Builder builder = new PublisherAdRequest.Builder();
        builder.setManualImpressionsEnabled(isManualImpressionsEnabled);
        mView.mContentBannerView.loadAd(builder.build());
    }

    public final void recordImpression() {
        // Any throwable is discarded, so a failed impression record never reaches the caller.
        try {
            mView.mContentBannerView.recordManualImpression();
        } catch (Throwable t) {
        }
    }
}
