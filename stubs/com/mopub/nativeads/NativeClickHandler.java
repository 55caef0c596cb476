// Stand-in for the MoPub ad SDK: sets the click listener that hands a native ad's view clicks to the ad.
package com.mopub.nativeads;

import android.view.View;

public class NativeClickHandler {

    public static void setOnClickListener(View view, ClickInterface clickInterface) {
        view.setOnClickListener(new ClickListener(clickInterface));
    }

    static final class ClickListener implements View.OnClickListener {
        private final ClickInterface mClickInterface;

        ClickListener(ClickInterface clickInterface) {
            mClickInterface = clickInterface;
        }

        @Override
        public void onClick(View view) {
            mClickInterface.handleClick(view);
        }
    }
}
