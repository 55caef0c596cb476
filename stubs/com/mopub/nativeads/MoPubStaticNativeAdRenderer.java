// Stand-in for the MoPub ad SDK: the renderer of static native ads, which keeps the views it bound and
// makes them clickable.
package com.mopub.nativeads;

import android.view.View;

import java.util.WeakHashMap;

public class MoPubStaticNativeAdRenderer implements MoPubAdRenderer {
    private WeakHashMap<View, StaticNativeAd> mViewHolderMap = new WeakHashMap<View, StaticNativeAd>();

    public void renderAdView(View view, StaticNativeAd ad) {
        mViewHolderMap.put(view, ad);
        NativeClickHandler.setOnClickListener(view, ad);
    }
}
