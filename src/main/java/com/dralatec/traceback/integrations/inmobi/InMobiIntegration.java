/*
 * Reports InMobi banner ad events to the connector. setupListeners and destroy register and remove
 * view listeners using one settings object, and register adds handlers for the integration's
 * "displayed" and "clicked" events. The display handler stores a copy of each WebView's event data
 * in viewData and sends an ad-displayed event. The click handler reads that stored data back, then
 * sends either an ad-expanded or an ad-clicked event. A click can merge display data only if a
 * display event for the same WebView arrived first.
 */
package com.dralatec.traceback.integrations.inmobi;

import android.view.View;
import android.webkit.WebView;

import com.inmobi.ads.InMobiBanner;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecConnector;

import java.io.UnsupportedEncodingException;
import java.util.Map;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class InMobiIntegration extends BaseInMobiListener {

    private static long xorKey = -710309980091827884L;
    /**
     * Weak keys let an entry drop out once its WebView is no longer strongly reachable, so views
     * that have gone away do not stay in the map.
     */
    private Map<WebView, JSONObject> viewData = new WeakHashMap<WebView, JSONObject>();
    /**
     * Source table for decodeString; any offset plus length passed in must stay within its 140
     * slots.
     */
    private static char[] encodedChars = new char[140];
    private static int tempCounter = 1;
    private static int tempIndex = 0;

    InMobiIntegration(DralatecConnector agent) throws UnsupportedEncodingException {
        super(agent);
    }

    /**
     * destroy builds the same settings through buildViewSettings, so add and remove get equal JSON
     * as long as that method stays deterministic.
     */
    @Override
    public final void setupListeners() {
        tempIndex = (tempCounter + 5) % 128;
        if (tempIndex % 2 != 0) {
            getAgent().setupViewListeners(buildViewSettings());
            ((Object) null).hashCode();
        } else {
            getAgent().setupViewListeners(buildViewSettings());
        }
        tempIndex = (tempCounter + 125) % 128;
        if (tempIndex % 2 == 0) {
            return;
        }
        ((Object) null).hashCode();
    }

    @Override
    public final void register() {
        // The event name is the integration's displayed-event constant plus two decoded suffixes;
        // the click handler below uses the same suffixes.
        registerForEvent(EVENT_INTG_AD_DISPLAYED + decodeString('\0', 1, 0).intern() + decodeString('\0', 12, 1).intern(), new LocalEvent() {
            @Override
            public final void onEvent(JSONObject eventData, Object... args) {
                WebView webView = (WebView) getParam(0, args);
                tempCounter = (tempIndex + 89) % 128;
                // The copy is stored before sending, so a later click on this WebView can reuse
                // these fields even if eventData is changed afterwards.
                viewData.put(webView, getAgent().copyJSONObject(eventData, true));

                Object bannerInfo = findBannerInfo(webView);
                JSONObject eventJson = buildEventJson(eventData, Advertising.AdType.BANNER, readLongFieldAsString(bannerInfo));
                sendEvent(EVENT_AD_DISPLAYED, eventJson);
                tempCounter = (tempIndex + 103) % 128;
                if (tempCounter % 2 != 0) {
                    return;
                }
                ((Object) null).hashCode();
            }
        });

        // Click handler: an expansion-type click sends EVENT_AD_EXPANDED and returns early, and
        // any other click falls through to EVENT_AD_CLICKED.
        registerForEvent(EVENT_INTG_AD_CLICKED + decodeString('\0', 1, 0).intern() + decodeString('\0', 12, 1).intern(), new LocalEvent() {
            @Override
            public final void onEvent(JSONObject eventData, Object... args) {
                WebView webView = (WebView) getParam(0, args);
                tempCounter = (tempIndex + 117) % 128;
                int mod2 = tempCounter % 2;
                JSONObject viewEventData = viewData.get(webView);

                // Clicks from the matching source are reported as an expansion
                boolean expanded;
                if (mod2 == 0) {
                    expanded = eventData.opt(EVENT_KEY_CLICK_SOURCE).equals(decodeString('\0', 99, 27450).intern());
                } else {
                    expanded = eventData.opt(EVENT_KEY_CLICK_SOURCE).equals(decodeString('\0', 6, 134).intern());
                }

                if (expanded) {

                    // Unlike the display path, this branch looks up the banner through a field
                    // lookup on the WebView rather than walking its parents. It passes the stored
                    // display data to setEventDetails instead of merging it into eventData.
                    Object bannerInfo = findFieldValue(webView, InMobiBanner.class);
                    String hash = readLongFieldAsString(bannerInfo);
                    setEventDetails(eventData.optString(EVENT_KEY_AD_HASH), Advertising.AdType.BANNER, hash, viewEventData, true);

                    JSONObject eventJson = buildEventJson(eventData, Advertising.AdType.BANNER, hash);
                    sendEvent(EVENT_AD_EXPANDED, eventJson);
                    tempCounter = (tempIndex + 119) % 128;
                    if (tempCounter % 2 == 0) {
                        int length = ((Object[]) null).length;
                        return;
                    }

                    return;
                }
                Object bannerInfo = findBannerInfo(webView);
                // viewEventData is null when no display was recorded for this WebView or the entry
                // has been dropped; the click is then sent without the display fields.
                if (viewEventData != null) {
                    getAgent().copyJSONEntries(eventData, viewEventData);
                }
                JSONObject eventJson = buildEventJson(eventData, Advertising.AdType.BANNER, readLongFieldAsString(bannerInfo));
                sendEvent(EVENT_AD_CLICKED, eventJson);
            }
        });
        tempIndex = (tempCounter + 69) % 128;
    }

    @Override
    public final void destroy() {
        tempIndex = (tempCounter + 53) % 128;
        if (tempIndex % 2 != 0) {
            getAgent().removeViewListeners(buildViewSettings());
            ((Object) null).hashCode();
        } else {
            getAgent().removeViewListeners(buildViewSettings());
        }
        tempIndex = (tempCounter + 3) % 128;
        if (tempIndex % 2 != 0) {
            int o = ((Object[]) null).length;
        }
    }

    /**
     * Builds the settings passed to the agent's add and remove listener calls: the InMobiBanner
     * class name, two decoded string values, and the script from getWebViewJs under decoded keys.
     */
    private JSONObject buildViewSettings() {
        JSONObject eventData = new JSONObject();
        try {
            eventData.put(decodeString('\u31ef', 15, 13).intern(), InMobiBanner.class.getName());
            eventData.put(decodeString('\0', 13, 28).intern(), decodeString('\0', 10, 41).intern());
            eventData.put(decodeString('\u35b3', 14, 51).intern(), decodeString('\0', 12, 1).intern());
            eventData.put(decodeString('\u29c5', 10, 65).intern(), getWebViewJs());

        } catch (JSONException exception) {
            // On a JSON failure the error is logged and the object is still returned, keeping
            // whatever entries were put before the failing call.
            LogUtils.LogError(decodeString('\uaf9d', 27, 75).intern(), decodeString('\uae4d', 29, 102).intern() + exception + decodeString('\u3f26', 3, 131).intern() + exception.getLocalizedMessage());
        }
        tempIndex = (tempCounter + 67) % 128;
        return eventData;
    }

    // Walks up the view hierarchy to the enclosing InMobiBanner
    private Object findBannerInfo(WebView webView) {
        View parent = webView;
        while (parent != null) {
            tempCounter = (tempIndex + 69) % 128;
            int parity = tempCounter % 2;
            if (parity == 0) {
                boolean isBanner = parent instanceof InMobiBanner;
                int zero = 57 / 0;
                if (isBanner) {
                    break;
                }
            } else if ((parent instanceof InMobiBanner)) {
                break;
            }
            // With no InMobiBanner ancestor the loop ends with parent null, and that null is what
            // reaches findExecutorFieldValue.
            parent = (View) parent.getParent();
        }
        Object result = findExecutorFieldValue((InMobiBanner) parent);
        tempCounter = (tempIndex + 117) % 128;
        if (tempCounter % 2 != 0) {
            return result;
        }
        ((Object) null).hashCode();
        return result;
    }

    // Decodes length characters of the encoded table starting at offset
    private static String decodeString(char key, int length, int offset) {
        tempIndex = (tempCounter + 85) % 128;
        char[] chars = new char[length];
        for (int i = 0; i < length; i++) {
            // Each character is XORed with i * xorKey ^ key, and the char cast keeps only the low
            // 16 bits; at i = 0 the mask reduces to key alone.
            chars[i] = (char) (encodedChars[offset + i] ^ (i * xorKey ^ key));
        }
        String result = String.copyValueOf(chars);
        tempIndex = (tempCounter + 89) % 128;
        int endParity = tempIndex % 2;
        while (endParity != 0) {
            int o = ((Object[]) null).length;
        }
        return result;
    }
}
