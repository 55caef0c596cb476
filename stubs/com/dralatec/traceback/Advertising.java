// Stand-in for the tracking agent's advertising constants.
package com.dralatec.traceback;

public final class Advertising {

    public enum AdType {
        BANNER(1), INTERSTITIAL(2), REWARDED_VIDEO(3), NATIVE(4);

        private final int value;

        AdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }

    public enum AdvertiserIdType {
        DOMAIN(1);

        private final int value;

        AdvertiserIdType(int value) {
            this.value = value;
        }

        public int getValue() {
            return value;
        }
    }
}
