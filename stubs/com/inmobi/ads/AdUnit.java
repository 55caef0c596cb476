// Stand-in for the InMobi ad SDK: the ad unit behind a banner: its placement id, its executor and its banner.
// No networking: nothing is ever run on the executor here.
package com.inmobi.ads;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

class AdUnit implements AdContainer {
    final long mPlacementId;
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();
    private final InMobiBanner mBanner;

    AdUnit(InMobiBanner banner, long placementId) {
        mBanner = banner;
        mPlacementId = placementId;
    }
}
