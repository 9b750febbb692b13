// Stand-in for the ad service (Play services ads), which is not rebuilt here: the callbacks that
// com.evdavia.lib.GoogleAds.BannerView listens to.
package com.google.android.gms.ads;

public abstract class AdListener {
    public void onAdLoaded() { }

    public void onAdFailedToLoad(int errorCode) { }
}
