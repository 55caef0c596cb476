/*
 * Runs the same Feistel network as BlockCipher, with a caller-chosen round count and
 * caller-supplied S-boxes. The halves come in as ints and the result is written to output.
 */
package com.dralatec.traceback.integrations.mopub;

public final class FeistelRounds {

    public static void processBlock(int left, int right, boolean encrypt, int rounds, int[] keys, int[][] sboxes, int[] output) {
        if (!encrypt) {
            reverseKeys(keys);
        }

        // Only the first `rounds` keys are used in the loop, and the last two whiten the result;
        // with 16 rounds and 18 keys this matches cryptBlock.
        for (int round = 0; round < rounds; round++) {
            int temp = left ^ keys[round];
            int mixed = sboxes[0][temp >>> 24] + sboxes[1][temp >>> 16 & 0xff];
            mixed = (sboxes[2][temp >>> 8 & 0xff] ^ mixed) + sboxes[3][temp & 0xff];
            left = right ^ mixed;
            right = temp;
        }

        int correctedLeft = left ^ keys[keys.length - 2];
        int correctedRight = right ^ keys[keys.length - 1];

        if (!encrypt) {
            reverseKeys(keys);
        }

        // The final halves are swapped when stored, so output[0] holds the right half XORed with
        // the last key.
        output[0] = correctedRight;
        output[1] = correctedLeft;
    }

    private static void reverseKeys(int[] array) {
        for (int i = 0; i < array.length / 2; i++) {
            int temp = array[i];
            array[i] = array[array.length - i - 1];
            array[array.length - i - 1] = temp;
        }
    }
}
