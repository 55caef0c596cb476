// Stand-in for the MoPub ad SDK: the video player activity; its intent extras hold the video's VastVideoConfig.
package com.mopub.mobileads;

import android.app.Activity;

public class MraidVideoPlayerActivity extends Activity {
}
