// Stand-in for the tracking agent's wrapper around a web view's own client.
package com.dralatec.traceback;

import android.webkit.WebViewClient;

public class WebViewClientWrapper extends WebViewClient {
    private final WebViewClient wrapped;

    public WebViewClientWrapper(WebViewClient wrapped) {
        this.wrapped = wrapped;
    }

    public WebViewClient getWrappedWebViewClient() {
        return wrapped;
    }
}
