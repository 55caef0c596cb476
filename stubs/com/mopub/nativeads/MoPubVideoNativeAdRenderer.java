// Stand-in for the MoPub ad SDK: the renderer of native video ads.
package com.mopub.nativeads;

public class MoPubVideoNativeAdRenderer implements MoPubAdRenderer {
}
