// Stand-in for the MoPub ad SDK: the controller of an MRAID ad, holding the ad's report.
package com.mopub.mraid;

import com.mopub.common.AdReport;

public class MraidController {
    private final AdReport mAdReport;

    public MraidController(AdReport adReport) {
        mAdReport = adReport;
    }
}
