// Stand-in for the MoPub ad SDK: the parsed VAST video. No networking: it holds what it is given.
package com.mopub.mobileads;

import java.io.Serializable;
import java.util.List;

public class VastVideoConfig implements Serializable {
    private final boolean mIsRewardedVideo;
    private final String mClickThroughUrl;
    private final String mDspCreativeId;
    private final String mNetworkMediaFileUrl;
    private final List<VastTracker> mImpressionTrackers;

    /**
     * This stub takes every value through one constructor and keeps the tracker list as passed,
     * even null; MoPub's class starts empty, filled by setters.
     */
    public VastVideoConfig(boolean isRewardedVideo, String clickThroughUrl, String dspCreativeId,
                           String networkMediaFileUrl, List<VastTracker> impressionTrackers) {
        mIsRewardedVideo = isRewardedVideo;
        mClickThroughUrl = clickThroughUrl;
        mDspCreativeId = dspCreativeId;
        mNetworkMediaFileUrl = networkMediaFileUrl;
        mImpressionTrackers = impressionTrackers;
    }

    public boolean isRewardedVideo() {
        return mIsRewardedVideo;
    }

    public String getClickThroughUrl() {
        return mClickThroughUrl;
    }

    public String getDspCreativeId() {
        return mDspCreativeId;
    }

    public String getNetworkMediaFileUrl() {
        return mNetworkMediaFileUrl;
    }

    public List<VastTracker> getImpressionTrackers() {
        return mImpressionTrackers;
    }
}
