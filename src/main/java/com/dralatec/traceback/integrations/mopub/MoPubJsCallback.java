/*
 * Receives the outcome of the JavaScript utility call started by
 * BaseMoPubAdListener.fetchJsDataForResponse and then passes the event template on to the
 * JsonResultListener. A successful result has its entries merged into the template. If the result
 * carries an error entry, cannot be parsed, or onError fires, an integration error is reported
 * through the receiver's agent instead. In every case the listener is called afterwards, so the
 * event chain goes on even when the JavaScript side fails.
 */
package com.dralatec.traceback.integrations.mopub;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.JsonResultListener;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

final class MoPubJsCallback implements JsCallback {
    /**
     * Listener whose agent does both the JSON merging and the error reporting.
     */
    private BaseMoPubAdListener receiver;
    private String jsName;
    /**
     * Event holding the network type, creative id and ad type; onResult changes it in place before
     * handing it on.
     */
    private JSONObject eventTemplate;

    private JsonResultListener resultListener;

    MoPubJsCallback(BaseMoPubAdListener receiver, JSONObject customEvent,
                           String jsName, JsonResultListener resultListener) {
        this.receiver = receiver;
        this.eventTemplate = customEvent;
        this.jsName = jsName;
        this.resultListener = resultListener;
    }

    @Override
    public void onResult(String result) throws UnsupportedEncodingException {
        try {
            // A malformed result makes the constructor throw; the catch below reports it and the
            // template still goes out unmerged.
            JSONObject res = new JSONObject(result);
            if (res.has(decodeString(null, null, 127, "").intern())) {
                // remove returns the value it takes out, so the error text is reported separately
                // and the remaining fields go along as extra data rather than into the event.
                String error = (String)res.remove(decodeString(null, null, 127, "").intern());
                receiver.getAgent().sendErrorForIntegration(
                        decodeString(null, null, 127, "").intern(), error, decodeString(null, null, 127, "").intern(), null, res);
            } else {
                // This key is dropped before merging so it never lands in the event.
                res.remove(receiver.EVENT_KEY_EMPTY);
                receiver.getAgent().copyJSONEntries(eventTemplate, res);
            }
        } catch (Exception e) {
            receiver.getAgent().sendErrorForIntegration(
                    decodeString(null, null, 127, "").intern(),
                    decodeString(null, null, 127, "").intern() + jsName,
                    decodeString(null, null, 127, "").intern(),
                    e);
        }

        // Reached after success, after an error entry and after an exception, so the caller always
        // gets an event back.
        resultListener.onResult(eventTemplate);
    }

    @Override
    public void onError(String error) throws UnsupportedEncodingException {
        receiver.getAgent().sendErrorForIntegration(
                decodeString(null, null, 127, "").intern(), error, decodeString(null, null, 127, "").intern(), null);

        // On a script error the listener still receives the template, holding only the fields set
        // before the call.
        resultListener.onResult(eventTemplate);
    }

    private static boolean useReverseTable = true;
    private static int decodeShift = 276;
    private static boolean useLookupDecode = true;
    private static char[] decodeTable = {};

    // Decodes an obfuscated string from the table, reading the input backwards.
    private static String decodeString(int[] indices, String indexString, int tableOffset, String byteString) throws UnsupportedEncodingException {
        int length;

        byte[] byteIndices = byteString != null ? byteString.getBytes("ISO-8859-1") : null;

        char[] indexChars = indexString != null ? indexString.toCharArray() : null;

        char[] table = decodeTable;
        int shift = decodeShift;
        char[] result;

        // With the flags as set here, only this branch runs; the other two read positions from
        // indexString or the int array instead.
        if (useLookupDecode) {
            length = byteIndices.length;
            result = new char[length];
            for (int i = 0; i < length; i++) {
                // Walks the input from its last byte to its first, looks up the table at byte plus
                // tableOffset, and subtracts shift.
                result[i] = (char) ((int) table[byteIndices[(length - 1 - i)] + tableOffset] - shift);
            }

            return new String(result);
        }


        if (useReverseTable) {
            length = indexChars.length;
            result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = (char) ((int) table[indexChars[(length - 1 - i)] - tableOffset] - shift);
            }

            return new String(result);
        }
        length = indices.length;
        result = new char[length];
        for (int i = 0; i < length; i++) {
            result[i] = (char) ((int) table[indices[(length - 1 - i)] - tableOffset] - shift);
        }

        return new String(result);
    }
}
