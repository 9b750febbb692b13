// Stand-in for the app's native core: the natives of com.evdavia.lib.GoogleAds.BannerView.
package nativecore;

import com.evdavia.lib.GoogleAds.BannerView;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Journals ad load success or failure with the pointer.
 */
@Implements(value = BannerView.class, isInAndroidSdk = false)
public class ShadowBannerView extends ShadowMwlViewGroup {

    @Implementation
    protected static void native_onAdLoaded(long nativePtr) {
        NativeCore.record("BannerView.native_onAdLoaded", nativePtr);
    }

    @Implementation
    protected static void native_onAdFailedToLoad(long nativePtr) {
        NativeCore.record("BannerView.native_onAdFailedToLoad", nativePtr);
    }
}
