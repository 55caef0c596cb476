// Stand-in for the tracking agent's event callback, which a listener registers under an event name.
package com.dralatec.traceback;

import org.json.JSONObject;

public interface LocalEvent {
    void onEvent(JSONObject eventJSON, Object... args);
}
