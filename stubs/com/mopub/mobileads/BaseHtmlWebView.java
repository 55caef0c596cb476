// Stand-in for the MoPub ad SDK: the web view of HTML ads, which notes whether the user clicked it.
package com.mopub.mobileads;

import android.content.Context;
import android.webkit.WebView;

public class BaseHtmlWebView extends WebView {
    private boolean mClicked;

    public BaseHtmlWebView(Context context) {
        super(context);
    }

    @Override
    public boolean performClick() {
        mClicked = true;
        return super.performClick();
    }

    public boolean wasClicked() {
        return mClicked;
    }
}
