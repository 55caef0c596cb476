// Stand-in for the InMobi ad SDK: its internal SDK info class (names as the SDK ships them); both calls
// tell the SDK's version.
package com.inmobi.commons.a;

import com.inmobi.sdk.InMobiSdk;

public final class a {

    public static String d() {
        return InMobiSdk.getVersion();
    }

    public static String e() {
        return InMobiSdk.getVersion();
    }
}
