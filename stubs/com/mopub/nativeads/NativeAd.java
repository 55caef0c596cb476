// Stand-in for the MoPub ad SDK: a native ad: its base ad, its renderer and its two tracker URL sets.
// No networking: the trackers are kept, never fetched.
package com.mopub.nativeads;

import java.util.Set;

public class NativeAd {
    private final String mAdUnitId;
    private final MoPubAdRenderer mMoPubAdRenderer;
    private final BaseNativeAd mBaseNativeAd;
    private final Set<String> mImpressionTrackers;
    private final Set<String> mClickTrackers;
    private boolean mRecordedImpression;
    private boolean mIsClicked;

    public NativeAd(String adUnitId, MoPubAdRenderer moPubAdRenderer, BaseNativeAd baseNativeAd,
                    Set<String> impressionTrackers, Set<String> clickTrackers) {
        mAdUnitId = adUnitId;
        mMoPubAdRenderer = moPubAdRenderer;
        mBaseNativeAd = baseNativeAd;
        mImpressionTrackers = impressionTrackers;
        mClickTrackers = clickTrackers;
        baseNativeAd.setNativeEventListener(new BaseNativeAd.NativeEventListener() {
            @Override
            public void onAdImpressed() {
                mRecordedImpression = true;
            }

            @Override
            public void onAdClicked() {
                mIsClicked = true;
            }
        });
    }

    public String getAdUnitId() {
        return mAdUnitId;
    }

    public MoPubAdRenderer getMoPubAdRenderer() {
        return mMoPubAdRenderer;
    }

    public BaseNativeAd getBaseNativeAd() {
        return mBaseNativeAd;
    }
}
