package com.dralatec.traceback.integrations.mopub;

import com.mopub.network.AdResponse;
import com.dralatec.traceback.JsonResultListener;

import org.json.JSONObject;

/**
 * Receives the data of an interstitial's ad response and keeps it for the displayed event, as
 * {@link MoPubAdIntegration#setupVideoAd} keeps a video's, then shows the ad.
 */
final class MraidResponseCallback implements JsonResultListener {
    private final MoPubAdIntegration integration;
    private final AdResponse adResponse;
    private final Runnable completion;

    MraidResponseCallback(MoPubAdIntegration integration, AdResponse adResponse, Runnable completion) {
        this.integration = integration;
        this.adResponse = adResponse;
        this.completion = completion;
    }

    @Override
    public void onResult(JSONObject result) {
        integration.intentData = result;
        integration.trackerData = integration.buildImpressionData(adResponse);
        integration.setClickDataIfMissing(adResponse.getImpressionTrackingUrl(), adResponse.getClickTrackingUrl());
        completion.run();
    }
}
