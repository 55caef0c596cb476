// Stand-in for the MoPub ad SDK: a renderer of native ads into views.
package com.mopub.nativeads;

public interface MoPubAdRenderer {
}
