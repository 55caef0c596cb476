// Stand-in for the MoPub ad SDK: one VAST tracking URL.
package com.mopub.mobileads;

import java.io.Serializable;

public class VastTracker implements Serializable {
    private final String mContent;

    public VastTracker(String content) {
        mContent = content;
    }
}
