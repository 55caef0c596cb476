// Stand-in for the MoPub ad SDK: the MRAID interstitial activity, holding its MRAID controller.
package com.mopub.mobileads;

import android.os.Bundle;

import com.mopub.mraid.MraidController;

public class MraidActivity extends BaseInterstitialActivity {
    private MraidController mMraidController;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mMraidController = new MraidController(mAdReport);
    }
}
