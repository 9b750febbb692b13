// Stand-in for the ad service (Play services ads), which is not rebuilt here: an ad request with
// the one option that com.evdavia.lib.GoogleAds.BannerViewProxy sets.
package com.google.android.gms.ads.doubleclick;

public final class PublisherAdRequest {
    private final boolean mManualImpressionsEnabled;

    private PublisherAdRequest(boolean manualImpressionsEnabled) {
        mManualImpressionsEnabled = manualImpressionsEnabled;
    }

    public boolean isManualImpressionsEnabled() {
        return mManualImpressionsEnabled;
    }

    public static final class Builder {
        private boolean mManualImpressionsEnabled;

        public Builder setManualImpressionsEnabled(boolean enabled) {
            mManualImpressionsEnabled = enabled;
            return this;
        }

        public PublisherAdRequest build() {
            return new PublisherAdRequest(mManualImpressionsEnabled);
        }
    }
}
