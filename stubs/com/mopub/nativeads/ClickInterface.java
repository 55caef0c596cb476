// Stand-in for the MoPub ad SDK: an ad that handles a click on its view.
package com.mopub.nativeads;

import android.view.View;

public interface ClickInterface {
    void handleClick(View view);
}
