// Stand-in for the MoPub ad SDK: a static native ad, which records its impression and handles its clicks.
package com.mopub.nativeads;

import android.view.View;

public class StaticNativeAd extends BaseNativeAd implements ImpressionInterface, ClickInterface {
    private static final int IMPRESSION_MIN_TIME_VIEWED_MS = 1000;

    @Override
    public int getImpressionMinTimeViewed() {
        return IMPRESSION_MIN_TIME_VIEWED_MS;
    }

    @Override
    public void recordImpression(View view) {
        notifyAdImpressed();
    }

    @Override
    public void handleClick(View view) {
        notifyAdClicked();
    }
}
