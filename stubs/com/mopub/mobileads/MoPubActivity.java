// Stand-in for the MoPub ad SDK: the HTML interstitial activity.
package com.mopub.mobileads;

public class MoPubActivity extends BaseInterstitialActivity {
}
