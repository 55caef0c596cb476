/*
 * Hooks MoPubBrowser ad events into the agent. register installs three LocalEvent handlers whose
 * keys join an ad-event prefix with two decoded suffixes, and each handler passes the incoming
 * JSON through fillEventData, with null for the other three arguments, before sending the matching
 * browser event. setupListeners adds, and destroy removes, an activity listener built from
 * MoPubBrowser's class name and the same 12-char decoded string, so destroy undoes setupListeners.
 * Every decoded string comes from decodeString with this class's own key.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.common.MoPubBrowser;
import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.DralatecConnector;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * {@link MoPubBrowser} Integration.
 */
final class MoPubBrowserIntegration extends BaseMoPubAdListener {

    /**
     * Key used by decodeString. Each call hands BlockCipher.cryptBlock a clone, so this array is the
     * same at the start of every call.
     */
    private static int[] cipherKey = {573534527, -407367528, -2033095919, -1075011021, 941323721, -1759675999, 467644223,
            -776713306, -128630431, -494080603, 1681922561, 1237221137, -701485426, -1003631750, -923118775, 1647939670,
            608221852, -1016721610};
    
    /**
     * Constructor.
     * 
     * @param connector MoPub's connector instance.
     */
    MoPubBrowserIntegration(DralatecConnector connector) throws UnsupportedEncodingException {
        super(connector);
    }

    @Override
    public void register() {
        // The 1-char and 12-char suffixes are identical in all three keys, so only the prefix
        // tells displayed, clicked and closed apart. intern returns the pooled instance, so equal
        // keys share one String.
        registerForEvent(EVENT_INTG_AD_DISPLAYED + 
                decodeString(new int[]{1570334136, -1112822414}, 1).intern() +
                decodeString(new int[]{68354416, 1951360939, 1641674084, -998517128, -2026036927, -166148720}, 12)
                .intern(), new LocalEvent() {
            
            @Override
            public void onEvent(JSONObject eventJSON, Object... args) {
                sendEvent(EVENT_BROWSER_DISPLAYED, fillEventData(eventJSON, null, null, null));
            }
        });

        registerForEvent(EVENT_INTG_AD_CLICKED + 
                decodeString(new int[]{1570334136, -1112822414}, 1).intern() +
                decodeString(new int[]{68354416, 1951360939, 1641674084, -998517128, -2026036927, -166148720}, 12)
                .intern(), new LocalEvent() {
            
            @Override
            public void onEvent(JSONObject eventJSON, Object... args) {
                sendEvent(EVENT_BROWSER_CLICKED, fillEventData(eventJSON, null, null, null));
            }
        });

        registerForEvent(EVENT_INTG_AD_CLOSED + 
                decodeString(new int[]{1570334136, -1112822414}, 1).intern() +
                decodeString(new int[]{68354416, 1951360939, 1641674084, -998517128, -2026036927, -166148720}, 12)
                .intern(), new LocalEvent() {
            
            @Override
            public void onEvent(JSONObject eventJSON, Object... args) {
                sendEvent(EVENT_BROWSER_CLOSED, fillEventData(eventJSON, null, null, null));
            }
        });
    }

    @Override
    public void destroy() {
        // Passes the same class name and decoded string as setupListeners, so the object given for
        // removal matches the one given at setup.
        getAgent().removeActivityListener(createEventObject(MoPubBrowser.class.getName(),
                decodeString(new int[]{68354416, 1951360939, 1641674084, -998517128, -2026036927, -166148720}, 12)
                .intern()));
    }

    @Override
    public void setupListeners() {
        IAgent agent = getAgent();
        agent.setupActivityListener(createEventObject(MoPubBrowser.class.getName(),
                decodeString(new int[]{68354416, 1951360939, 1641674084, -998517128, -2026036927, -166148720}, 12)
                .intern()));
    }

    /**
     * Decrypts an obfuscated string, two chars per int, and returns its first {@code size} chars.
     */
    private static String decodeString(int[] encoded, int size) {
        char[] block = new char[4];
        // There are two chars per int. The six-int arrays above give 12 chars and size 12 keeps
        // them all, while the two-int array gives 4 chars, of which size 1 keeps the first.
        char[] decoded = new char[encoded.length << 1];
        int[] key = cipherKey.clone();
        // The step of two reads encoded[i + 1], so an odd-length array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = 0; i < encoded.length; i += 2) {
            // The narrowing cast keeps only the low 16 bits, so the high half comes from the shift
            // and sign extension has no effect.
            block[0] = (char) (encoded[i] >> 16);
            block[1] = (char) encoded[i];
            block[2] = (char) (encoded[i + 1] >> 16);
            block[3] = (char) encoded[i + 1];
            BlockCipher.cryptBlock(block, key, false);
            // Int index i maps to char index 2i; for example, i = 2 fills chars 4 to 7.
            int offset = i << 1;
            decoded[offset] = block[0];
            decoded[offset + 1] = block[1];
            decoded[offset + 2] = block[2];
            decoded[offset + 3] = block[3];
        }
        // A size above twice encoded.length makes the String constructor throw
        // IndexOutOfBoundsException.
        return new String(decoded, 0, size);
    }
}
