// Stand-in for the MoPub ad SDK: the rewarded MRAID activity.
package com.mopub.mobileads;

public class RewardedMraidActivity extends MraidActivity {
}
