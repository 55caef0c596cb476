/*
 * Swaps a static WeakHashMap field of the class from TBNativeAdViewHelper.viewHelperClass() for a
 * HookedWeakMap that wraps the original map and this task. MoPubNativeIntegration queues it on the
 * main thread from its constructor. Any Throwable during lookup or replacement is reported through
 * the agent's sendErrorForIntegration with three decoded strings and the throwable, and a failure
 * before the set leaves the field unchanged.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.TBNativeAdViewHelper;
import com.dralatec.traceback.SafeRunnable;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.WeakHashMap;

final class WeakMapHookTask extends SafeRunnable {

    /**
     * Key used by decodeString. Each call hands BlockCipher.cryptBlock a clone, so this array stays
     * the same across calls.
     */
    private static int[] cipherKey = {-927530403, 921945811, -968836185, -1789136329, 1788247830, -1206828413,
            -1605033455, 849535240, 1676020128, -1416227338, -990402243, -707431131, -644606995, 1530372394,
            -1712493686, -2065980696, -16374709, -1007292679};
    
    /**
     * Supplies the agent used both for the field lookup and for error reporting.
     */
    final MoPubNativeIntegration nativeIntegration;
    
    WeakMapHookTask(MoPubNativeIntegration nativeIntegration) {
        this.nativeIntegration = nativeIntegration;
    }
    
    @Override
    public void safeRun() {
        try {
            // Takes the first WeakHashMap field found, with Modifier.STATIC and 0 as the last
            // arguments. The get and set below pass null as the target, which works only because
            // the field is static.
            Field weakMapField = nativeIntegration.getAgent()
                    .getFirstFieldOfType(TBNativeAdViewHelper.viewHelperClass(),
                    WeakHashMap.class, Modifier.STATIC, 0);
            // Without this, get and set on a non-public field throw IllegalAccessException, which
            // the catch would report.
            weakMapField.setAccessible(true);
            WeakHashMap originalMap = (WeakHashMap) weakMapField.get(null);
            // Replace the helper's static map with a wrapper around the original one
            weakMapField.set(null, new HookedWeakMap(this, originalMap));
        } catch (Throwable t) {
            nativeIntegration.getAgent().sendErrorForIntegration(
                    decodeString(new int[]{1793359260, 986179058, 2103658795, -835246943, 1328287456,
                    -1216676089, -347882861, -1263543463, -1820234559, 379325436, -1018239105, 1419355682,
                    -1734834435, 1134335855, 1395359791, 264254037, 369926279, 939072656}, 36).intern(),
                    decodeString(new int[]{1051835644, -1000188367, 390461155, 1924025269, -1259038347,
                    1364385226, 1746562411, -175625114, 1324228224, 147469780, -43055150, 1411459049,
                    -1698517547, 565429572}, 27).intern(),
                    decodeString(new int[]{-1373442131, 1008347887, 969944669, -262722569}, 5).intern(), t);
        }
    }

    /**
     * Decrypts an obfuscated string, two chars per int, and returns its first {@code size} chars.
     */
    private static String decodeString(int[] encoded, int size) {
        char[] block = new char[4];
        // Uses the same scheme as the other decodeString copies but with this class's key; for
        // example, the four-int array gives 8 chars and size 5 keeps the first five.
        char[] decoded = new char[encoded.length << 1];
        int[] key = cipherKey.clone();
        for (int i = 0; i < encoded.length; i += 2) {
            block[0] = (char) (encoded[i] >> 16);
            block[1] = (char) encoded[i];
            block[2] = (char) (encoded[i + 1] >> 16);
            block[3] = (char) encoded[i + 1];
            BlockCipher.cryptBlock(block, key, false);
            int offset = i << 1;
            decoded[offset] = block[0];
            decoded[offset + 1] = block[1];
            decoded[offset + 2] = block[2];
            decoded[offset + 3] = block[3];
        }
        return new String(decoded, 0, size);
    }
}
