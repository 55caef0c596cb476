// Stand-in for the InMobi ad SDK: the SDK's entry class, telling its version.
package com.inmobi.sdk;

public final class InMobiSdk {
    private static final String VERSION = "7.2.1";

    public static String getVersion() {
        return VERSION;
    }
}
