// Stand-in for the MoPub ad SDK: the report of a shown ad, holding its ad response.
package com.mopub.common;

import com.mopub.network.AdResponse;

import java.io.Serializable;

public class AdReport implements Serializable {
    private final AdResponse mAdResponse;

    public AdReport(AdResponse adResponse) {
        mAdResponse = adResponse;
    }
}
