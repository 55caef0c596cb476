// Stand-in for the tracking agent's answer to a utils JavaScript call.
package com.dralatec.traceback;

import java.io.UnsupportedEncodingException;

public interface JsCallback {
    void onResult(String result) throws UnsupportedEncodingException;

    void onError(String error) throws UnsupportedEncodingException;
}
