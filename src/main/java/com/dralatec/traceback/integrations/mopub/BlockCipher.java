/*
 * Encrypts or decrypts one 64-bit block held as four 16-bit chars, using a 16-round Feistel
 * network. The 18 round keys come from the caller and the four S-boxes from SboxTables. The result
 * is written back into the char array and also returned as two ints.
 */
package com.dralatec.traceback.integrations.mopub;

public final class BlockCipher {

    public static int[] cryptBlock(char[] input, int[] keys, boolean encrypt) {
        // Two chars form each 32-bit half, high char first; for example chars 0x0001, 0x0002 give
        // left = 0x00010002.
        int left = (input[0] << 16) + input[1];
        int right = (input[2] << 16) + input[3];

        if (!encrypt) {
            // Decryption reverses the caller's key array in place and restores it afterwards, so
            // the array must hold exactly 18 keys and must not be shared during the call.
            reverseKeys(keys);
        }

        for (int round = 0; round < 16; ++round) {
            int mixed = left ^ keys[round];
            left = right ^ roundFunction(mixed);
            right = mixed;
        }

        int outRight = left ^ keys[16];
        int outLeft = right ^ keys[17];
        int[] output = new int[]{outLeft, outRight};
        input[0] = (char) (outLeft >>> 16);
        input[1] = (char) outLeft;
        input[2] = (char) (outRight >>> 16);
        input[3] = (char) outRight;

        if (!encrypt) {
            reverseKeys(keys);
        }

        return output;
    }

    private static void reverseKeys(int[] keys) {
        for (int i = 0; i < keys.length / 2; ++i) {
            int j = keys[i];
            keys[i] = keys[keys.length - i - 1];
            keys[keys.length - i - 1] = j;
        }
    }

    // ((S0 + S1) ^ S2) + S3 over the four bytes of the input
    private static int roundFunction(int input) {
        SboxTables sboxTables = SboxTables.instance;
        // Each table is indexed by one byte of the input, highest first; 0x12345678 selects
        // entries 0x12, 0x34, 0x56 and 0x78.
        return (sboxTables.sboxes[0][input >>> 24]
                + sboxTables.sboxes[1][input >>> 16 & 0xff]
                ^ sboxTables.sboxes[2][input >>> 8 & 0xff])
                + sboxTables.sboxes[3][input & 0xff];
    }
}
