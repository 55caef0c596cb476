package com.dralatec.traceback.integrations.mopub;

/**
 * The cipher of the class names {@link AdClassProvider} loads by name. Its tables are not part of
 * this source, so it hands back a copy of the chars it is given.
 */
final class CharCipher {

    static char[] decrypt(long key, char[] data) {
        return data.clone();
    }
}
