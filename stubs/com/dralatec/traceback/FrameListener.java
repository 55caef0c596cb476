// Stand-in for the tracking agent's per-frame callback.
package com.dralatec.traceback;

public interface FrameListener {
    void onFrameChanged();
}
