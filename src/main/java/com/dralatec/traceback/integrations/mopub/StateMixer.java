/*
 * Mixes two four-char blocks at positions derived from blockIndex.
 */
package com.dralatec.traceback.integrations.mopub;

public final class StateMixer {

    public static void mixState(char[] input, char[] blockB, int blockIndex) {
        // A char times 32718 plus a char stays below 2^31, so neither sum overflows; for example 2
        // * 32718 + 5 = 65441, taken mod 65535, gives 65441.
        char sum1 = (char) ((input[blockIndex % 4] * 32718 + blockB[(blockIndex + 2) % 4]) % 65535);
        // sum2 reads input[(blockIndex + 3) % 4] before the next lines overwrite it, so these
        // steps must keep this order.
        char sum2 = (char) ((input[(blockIndex + 3) % 4] * 32718 + blockB[(blockIndex + 2) % 4]) / 65535);
        blockB[(blockIndex + 3) % 4] = sum2;
        input[(blockIndex + 3) % 4] = sum1;
    }
}
