package com.mopub.nativeads;

/**
 * The connectors' helper in MoPub's native package: names the class that holds MoPub's static
 * view-to-native-ad map.
 */
public final class TBNativeAdViewHelper {

    public static Class viewHelperClass() {
        return NativeAdViewHelper.class;
    }
}
