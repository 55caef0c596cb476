// Stand-in for the InMobi ad SDK: the banner view, holding its ad unit and showing the ad in a web view child.
package com.inmobi.ads;

import android.content.Context;
import android.widget.RelativeLayout;

import com.inmobi.rendering.RenderView;

public class InMobiBanner extends RelativeLayout {
    private AdUnit mAdUnit;

    public InMobiBanner(Context context, long placementId) {
        super(context);
        mAdUnit = new AdUnit(this, placementId);
        addView(new RenderView(context, mAdUnit));
    }
}
