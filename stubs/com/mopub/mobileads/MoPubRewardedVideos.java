// Stand-in for the MoPub ad SDK: the rewarded video class, whose presence tells that rewarded videos are in the app.
package com.mopub.mobileads;

public class MoPubRewardedVideos {
}
