// Stand-in for the MoPub ad SDK: the SDK's entry class, holding its version.
package com.mopub.common;

public class MoPub {
    public static final String SDK_VERSION = "5.4.1";
}
