/*
 * Hooks MoPub HTML banner web views. setupListeners asks the agent to watch HtmlBannerWebView
 * under BANNER_TAG, and register listens for the displayed and clicked events that carry that tag.
 * destroy removes the watch built from the same class name and tag.
 */
package com.dralatec.traceback.integrations.mopub;

import android.app.Activity;
import android.webkit.WebView;

import com.mopub.mobileads.HtmlBannerWebView;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.WebViewClientWrapper;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * {@link HtmlBannerWebView} integration: the banner's displayed and clicked events.
 */
final class MoPubIntegration extends MoPubAdIntegration {
    /**
     * setupListeners, register and destroy all use this value, so changing it changes all three
     * together.
     */
    private static final String BANNER_TAG = "htmlBanner";

    MoPubIntegration(MoPubConnector connector) throws UnsupportedEncodingException {
        super(connector);
    }

    @Override
    public void setupListeners() {
        getAgent().setupViewListeners(createEventObject(HtmlBannerWebView.class.getName(), BANNER_TAG));
    }

    @Override
    public void register() {
        registerForEvent(EVENT_INTG_AD_DISPLAYED + BANNER_TAG, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventJSON, Object... args) {
                // A banner has no activity of its own, so none is passed on.
                sendAdDisplayed(eventJSON, null);
            }
        });

        registerForEvent(EVENT_INTG_AD_CLICKED + BANNER_TAG, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventJSON, Object... args) {
                // args[0] must be a WebView and args[1] a WebViewClientWrapper, or the cast
                // throws.
                handleClick(eventJSON, (WebView) getParam(0, args), (WebViewClientWrapper) getParam(1, args));
            }
        });
    }

    @Override
    public void destroy() {
        getAgent().removeViewListeners(createEventObject(HtmlBannerWebView.class.getName(), BANNER_TAG));
    }

    @Override
    Advertising.AdType getAdType() {
        return Advertising.AdType.BANNER;
    }

    @Override
    boolean isShowing(Activity activity) {
        return false;
    }

    // A banner is in its view already: it is shown at once.
    @Override
    void showAd(Activity activity, Runnable showAd) {
        showAd.run();
    }
}
