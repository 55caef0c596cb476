// Stand-in for the MoPub ad SDK: the interstitial ad class, whose presence tells that interstitials are in the app.
package com.mopub.mobileads;

public class MoPubInterstitial {
}
