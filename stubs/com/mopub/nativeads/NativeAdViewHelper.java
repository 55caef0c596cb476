// Stand-in for the MoPub ad SDK: binds native ads to the views that show them, in a static view-to-ad map.
package com.mopub.nativeads;

import android.view.View;

import java.util.WeakHashMap;

public class NativeAdViewHelper {
    private static WeakHashMap<View, NativeAd> sNativeAdMap = new WeakHashMap<View, NativeAd>();

    public static View getAdView(View convertView, NativeAd nativeAd) {
        sNativeAdMap.put(convertView, nativeAd);
        return convertView;
    }
}
