// Stand-in for the MoPub ad SDK: the ad server's answer for one ad. No networking: it holds what it is given.
package com.mopub.network;

import java.io.Serializable;

public class AdResponse implements Serializable {
    private final String mNetworkType;
    private final String mDspCreativeId;
    private final String mAdType;
    private final String mStringBody;
    private final String mImpressionTrackingUrl;
    private final String mClickTrackingUrl;

    /**
     * This stub has a public constructor taking six strings, while MoPub builds AdResponse only
     * through its Builder, behind a private constructor.
     */
    public AdResponse(String networkType, String dspCreativeId, String adType, String stringBody,
                      String impressionTrackingUrl, String clickTrackingUrl) {
        mNetworkType = networkType;
        mDspCreativeId = dspCreativeId;
        mAdType = adType;
        mStringBody = stringBody;
        mImpressionTrackingUrl = impressionTrackingUrl;
        mClickTrackingUrl = clickTrackingUrl;
    }

    public String getNetworkType() {
        return mNetworkType;
    }

    public String getDspCreativeId() {
        return mDspCreativeId;
    }

    public String getAdType() {
        return mAdType;
    }

    public String getStringBody() {
        return mStringBody;
    }

    public String getImpressionTrackingUrl() {
        return mImpressionTrackingUrl;
    }

    public String getClickTrackingUrl() {
        return mClickTrackingUrl;
    }
}
