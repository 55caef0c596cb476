// Stand-in for the MoPub ad SDK: the native video custom event and its ad.
package com.mopub.nativeads;

public class MoPubCustomEventVideoNative {

    public static class MoPubVideoNativeAd extends BaseNativeAd {
    }
}
