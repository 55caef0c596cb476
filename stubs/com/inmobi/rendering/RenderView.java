// Stand-in for the InMobi ad SDK: the web view an ad is rendered in, holding its container.
package com.inmobi.rendering;

import android.content.Context;
import android.webkit.WebView;

import com.inmobi.ads.AdContainer;

public class RenderView extends WebView {
    private final AdContainer mAdContainer;

    public RenderView(Context context, AdContainer adContainer) {
        super(context);
        mAdContainer = adContainer;
    }
}
