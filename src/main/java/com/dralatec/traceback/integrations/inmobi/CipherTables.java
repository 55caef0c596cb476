package com.dralatec.traceback.integrations.inmobi;

/**
 * The four substitution tables {@link BlockCipher} reads. Their values are not part of this source:
 * they are zeros.
 */
final class CipherTables {
    static final CipherTables instance = new CipherTables();

    final int[][] tables = new int[4][256];
}
