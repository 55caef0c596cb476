// Stand-in for the MoPub ad SDK: the base of native ads, holding their impression trackers and the listener
// the SDK tells of impressions and clicks.
package com.mopub.nativeads;

import java.util.HashSet;
import java.util.Set;

public abstract class BaseNativeAd {

    public interface NativeEventListener {
        void onAdImpressed();

        void onAdClicked();
    }

    private final Set<String> mImpressionTrackers = new HashSet<String>();
    private NativeEventListener mNativeEventListener;

    public void setNativeEventListener(NativeEventListener nativeEventListener) {
        mNativeEventListener = nativeEventListener;
    }

    public void addImpressionTracker(String url) {
        mImpressionTrackers.add(url);
    }

    protected void notifyAdImpressed() {
        if (mNativeEventListener != null) {
            mNativeEventListener.onAdImpressed();
        }
    }

    protected void notifyAdClicked() {
        if (mNativeEventListener != null) {
            mNativeEventListener.onAdClicked();
        }
    }
}
