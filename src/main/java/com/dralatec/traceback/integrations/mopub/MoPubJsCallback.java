package com.dralatec.traceback.integrations.mopub;

import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.JsonResultListener;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

final class MoPubJsCallback implements JsCallback {
    private BaseMoPubAdListener receiver;
    private String jsName;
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
            JSONObject res = new JSONObject(result);
            if (res.has(decodeString(null, null, 127, "").intern())) {
                String error = (String)res.remove(decodeString(null, null, 127, "").intern());
                receiver.getAgent().sendErrorForIntegration(
                        decodeString(null, null, 127, "").intern(), error, decodeString(null, null, 127, "").intern(), null, res);
            } else {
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

        resultListener.onResult(eventTemplate);
    }

    @Override
    public void onError(String error) throws UnsupportedEncodingException {
        receiver.getAgent().sendErrorForIntegration(
                decodeString(null, null, 127, "").intern(), error, decodeString(null, null, 127, "").intern(), null);

        resultListener.onResult(eventTemplate);
    }

    private static boolean useReverseTable = true;
    private static int decodeShift = 276;
    private static boolean useLookupDecode = true;
    private static char[] decodeTable = {};

    // Decodes an obfuscated string from the table, reading the input backwards.
    private static String decodeString(int[] mapping, String asRead, int buffer, String bytes_read) throws UnsupportedEncodingException {
        int reversed;

        Object encoded = bytes_read;
        if (bytes_read != null) {
            encoded = bytes_read.getBytes("ISO-8859-1");
        }
        byte[] checked = (byte[]) encoded;

        char[] idx = asRead != null ? asRead.toCharArray() : null;

        char[] backup = decodeTable;
        int ptr = decodeShift;
        char[] result;

        if (useLookupDecode) {
            reversed = checked.length;
            result = new char[reversed];
            for (int offs = 0; offs < reversed; offs++) {
                result[offs] = (char) ((int) backup[checked[(reversed - 1 - offs)] + buffer] - ptr);
            }

            return new String(result);
        }


        if (useReverseTable) {
            reversed = idx.length;
            result = new char[reversed];
            for (int offs = 0; ((offs < reversed) ? 13 : 98) == 13; offs++) {
                result[offs] = (char) ((int) backup[idx[(reversed - 1 - offs)] - buffer] - ptr);
            }

            return new String(result);
        }
        reversed = mapping.length;
        result = new char[reversed];
        for (int offs = 0; ((offs < reversed) ? 88 : 7) == 88; offs++) {
            result[offs] = (char) ((int) backup[mapping[(reversed - 1 - offs)] - buffer] - ptr);
        }

        return new String(result);
    }
}
