/*
 * Sends the ad-clicked event for the click receiver's integration: it copies the stored ad data,
 * adds the click-through URL under the click-URL key and calls sendAdClicked. If that put throws a
 * JSONException, it logs the error and still sends the copy without the URL.
 */
package com.dralatec.traceback.integrations.mopub;

import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.LogUtils;

import org.json.JSONException;
import org.json.JSONObject;

final class ClickSendRunnable extends CallbackSafeRunnable {
    private static long seed = -5840211852631582374L;
    private ClickReceiver handler;
    ClickSendRunnable(ClickReceiver handler) {
        this.handler = handler;
    }
    @Override
    public void safeRun() {
        JSONObject data = handler.integration.getAgent().copyJSONObject(handler.integration.adData);
        try {
            data.put(handler.integration.EVENT_KEY_CLICK_URL, handler.integration.clickThroughUrl);
        } catch (JSONException e) {
            // The error path still sends the event, so a failed put never drops the click.
            LogUtils.LogError(decodeText("", "", '\0', "", 0).intern(),
                    decodeText("", "", '\0', "", 1644938365).intern() + e.getLocalizedMessage());
            handler.integration.sendAdClicked(data);
            return;
        }
        handler.integration.sendAdClicked(data);
    }
    // XORs every char with a state that is mixed anew for each position.
    private static String decodeText(String encoded, String keyChars, char stateMask, String stateChars, int keyOffset) {
        char[] state = stateChars != null ? stateChars.toCharArray() : null;
        char[] key = keyChars != null ? keyChars.toCharArray() : null;
        char[] input = encoded != null ? encoded.toCharArray() : null;
        state = state.clone();
        key = key.clone();
        // The state array needs at least four chars and the key at least three, or these indexes
        // and (i + 3) % 4 below throw.
        state[0] = (char) (stateMask ^ state[0]);
        key[2] = (char) (key[2] + keyOffset);
        int length = input.length;
        char[] output = new char[length];
        for (int i = 0; i < length; i++) {
            // The state is mixed again before each char, so every output char depends on all
            // earlier mixing steps, and the loop order matters.
            StateMixer.mixState(state, key, i);
            // The XOR is done in long arithmetic, and the cast keeps only the low 16 bits.
            output[i] = (char) (input[i] ^ state[(i + 3) % 4] ^ seed);
        }
        return new String(output);
    }
}
