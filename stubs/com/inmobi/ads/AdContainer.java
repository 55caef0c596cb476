// Stand-in for the InMobi ad SDK: what holds a rendered ad.
package com.inmobi.ads;

public interface AdContainer {
}
