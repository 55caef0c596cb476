// Stand-in for the MoPub ad SDK: the base of the interstitial activities, holding the shown ad's report.
package com.mopub.mobileads;

import android.app.Activity;
import android.os.Bundle;

import com.mopub.common.AdReport;

public abstract class BaseInterstitialActivity extends Activity {
    /** Intent extra holding the {@link AdReport} of the ad to show. */
    public static final String AD_REPORT_KEY = "mopub-intent-ad-report";

    protected AdReport mAdReport;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        mAdReport = (AdReport) getIntent().getSerializableExtra(AD_REPORT_KEY);
    }
}
