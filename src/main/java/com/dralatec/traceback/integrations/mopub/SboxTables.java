package com.dralatec.traceback.integrations.mopub;

/**
 * The four S-boxes {@link BlockCipher} reads. Their values are not part of this source: they are
 * zeros, so the hidden strings decode to stable text that nobody reads.
 */
final class SboxTables {
    static final SboxTables instance = new SboxTables();

    final int[][] sboxes = new int[4][256];
}
