// Stand-in for the tracking agent's callback that receives a JSON result.
package com.dralatec.traceback;

import org.json.JSONObject;

public interface JsonResultListener {
    void onResult(JSONObject result);
}
