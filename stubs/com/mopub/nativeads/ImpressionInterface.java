// Stand-in for the MoPub ad SDK: an ad whose impression is recorded once it was seen long enough.
package com.mopub.nativeads;

import android.view.View;

public interface ImpressionInterface {
    int getImpressionMinTimeViewed();

    void recordImpression(View view);
}
