// Stand-in for the tracking agent's filter of the views a view listener watches.
package com.dralatec.traceback;

import android.view.View;

public interface ViewFilter {
    boolean shouldKeep(View view);
}
