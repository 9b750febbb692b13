// Stand-in for the ad service (Play services ads), which is not rebuilt here. No ad server can be
// reached: a request without an ad unit or a size fails (ERROR_CODE_INVALID_REQUEST); any other
// shows a plain placeholder of the banner's size and reports it loaded. Impressions are counted.
package com.google.android.gms.ads.doubleclick;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdSize;

public class PublisherAdView extends ViewGroup {
    public static final int ERROR_CODE_INVALID_REQUEST = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private String mAdUnitId;
    private AdSize[] mAdSizes;
    private AdListener mAdListener;
    private PublisherAdRequest mRequest;
    private int mManualImpressionCount;
    private boolean mLoaded;

    public PublisherAdView(Context context) {
        super(context);
    }

    public void setAdUnitId(String adUnitId) { mAdUnitId = adUnitId; }
    public void setAdSizes(AdSize... adSizes) { mAdSizes = adSizes; requestLayout(); }
    public void setAdListener(AdListener listener) { mAdListener = listener; }
    public int getManualImpressionCount() { return mManualImpressionCount; }

    /** The listener hears the result on the main thread, as with the real service. */
    public void loadAd(final PublisherAdRequest request) {
        mRequest = request;
        final boolean valid = mAdUnitId != null && !mAdUnitId.isEmpty() && mAdSizes != null && mAdSizes.length > 0;
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                mLoaded = valid;
                if (valid) setBackgroundColor(Color.rgb(0xFF, 0xE0, 0x82));
                if (mAdListener == null) return;
                if (valid) mAdListener.onAdLoaded();
                else mAdListener.onAdFailedToLoad(ERROR_CODE_INVALID_REQUEST);
            }
        });
    }

    /** Counts only for an ad loaded with manual impressions on. */
    public void recordManualImpression() {
        if (mLoaded && mRequest.isManualImpressionsEnabled()) mManualImpressionCount++;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        final float density = getResources().getDisplayMetrics().density;
        int width = 0, height = 0;
        if (mAdSizes != null && mAdSizes.length > 0) {
            final AdSize size = mAdSizes[0];
            width = size.getWidth() == AdSize.FULL_WIDTH ? getResources().getDisplayMetrics().widthPixels
                    : Math.round(size.getWidth() * density);
            height = Math.round(size.getHeight() * density);
        }
        setMeasuredDimension(resolveSize(width, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    @Override
    protected void onLayout(boolean changed, int l, int t, int r, int b) { }
}
