package com.dralatec.traceback.integrations.mopub;

import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.JsonResultListener;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecConnector;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base MoPub ad listener that provides helper methods for construction of the JSON events.
 */
abstract class BaseMoPubAdListener extends ConnectorAdListener {

    private static long decodeKey = -5513788023684931581L;
    private static char[] decodeTable = new char[422];

    // Events caching.
    Map<String, JSONObject> eventCache = new HashMap<String, JSONObject>();

    BaseMoPubAdListener(DralatecConnector connector) throws UnsupportedEncodingException {
        super(connector);
    }

    /**
     * Creates a basic mopub event JSON object.
     * @param adRequestUUID the ad request UUID.
     * @param integrationEvent Integration identifier.
     * @return Basic mopub event JSON object including any relevant parameters.
     */
    final JSONObject createEventObject(final String adRequestUUID, final String integrationEvent) {
        JSONObject eventObject = new JSONObject();

        try {
            eventObject.put(decode('\0', 14, 0).intern(), adRequestUUID);
            eventObject.put(decode('\uae03', 14, 14).intern(), integrationEvent);
            eventObject.put(decode('\0', 16, 28).intern(), true);
            eventObject.put(decode('\0', 9, 44).intern(), "");
            eventObject.put(decode('\0', 10, 53).intern(), getWebViewJs());
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 22, 63).intern(), decode('\0', 29, 85).intern() + e + decode('\0', 3, 114).intern() + e.getLocalizedMessage());
        }

        return eventObject;
    }

    final JSONObject createEventWithSuccess(final String adRequestUUID, final String integrationEvent) {
        JSONObject eventObject = createEventObject(adRequestUUID, integrationEvent);

        try {
            eventObject.put(decode('\ub075', 17, 117).intern(), true);
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 22, 63).intern(), decode('\0', 29, 85).intern() + e + decode('\0', 3, 114).intern() + e.getLocalizedMessage());
        }
        return eventObject;
    }

    final JSONObject fillEventData(JSONObject eventObject, Advertising.AdType adType, String adIdentifier,
                                            JSONObject mopubJsResult) {
        if (mopubJsResult != null) {
            getAgent().copyJSONEntries(eventObject, mopubJsResult);
        }

        if (eventObject.has(EVENT_KEY_CLICK_URL)) {
            try {
                eventObject.put(EVENT_KEY_AD_PACKAGE,
                        getAgent().extractPackageNameFromString(eventObject.optString(EVENT_KEY_CLICK_URL)));
            } catch (JSONException e) {
                LogUtils.LogError(decode('\0', 22, 63).intern(),
                        decode('\u0786', 35, 134).intern() + e.getLocalizedMessage());
            }
        }

        try {
            eventObject.put(decode('\u60b5', 6, 169).intern(), adIdentifier);
            eventObject.put(EVENT_KEY_AD_TYPE,
                    adType != null ? adType.getValue() : null);

            eventObject.put(EVENT_KEY_INTEGRATION, getConnector().getConnectorName());
            eventObject.put(EVENT_KEY_IV, MoPubConnector.CONNECTOR_VERSION);
            eventObject.put(EVENT_KEY_SIV, getConnector().getSdkVersion());

            // Unless the network type is one of two excluded values, it becomes the integration,
            // without its suffix.
            String integration = eventObject.optString(decode('\u2864', 9, 175).intern());
            if (integration.equals(decode('\ucc61', 11, 184).intern())
                    || integration.equals(decode('\0', 4, 195).intern())) {
                return eventObject;
            }
            if (integration.endsWith(decode('\0', 4, 199).intern())) {
                integration = integration.substring(0, integration.lastIndexOf(decode('\0', 4, 199).intern()));
            }

            eventObject.put(EVENT_KEY_INTEGRATION, integration);
            eventObject.put(EVENT_KEY_PLGN, getConnector().getConnectorName());
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 22, 63).intern(),
                    decode('\u5653', 27, 203).intern() + e.getLocalizedMessage());
        }
        return eventObject;
    }

    final JSONObject buildImpressionData(AdResponse mopubJsResult) {
        JSONObject impressionData = new JSONObject();
        try {
            List<String> urls = getImpressionUrls(mopubJsResult);
            String mainUrl = findFirstUrl(urls);
            impressionData.put(decode('\0', 8, 230).intern(), mainUrl);
            // The url list is sent when no url matched or when there are more than 1.
            if (mainUrl == null || urls.size() > 1) {
                impressionData.put(decode('\ua36e', 9, 238).intern(), urls);
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 22, 63).intern(),
                    decode('\0', 48, 247).intern() + e.getLocalizedMessage());
        }
        return impressionData;
    }

    final List<String> getImpressionUrls(AdResponse mopubJsResult) {
        List<String> urls = new ArrayList<String>();

        try {
            urls.add(mopubJsResult.getImpressionTrackingUrl());
        } catch (NoSuchMethodError e) {
            List<String> impressionUrls = (List<String>) getObject(
                    AdResponse.class, mopubJsResult, getAgent().createFieldDefBuilder()
                            .setTypeToFind(List.class).build());
            if (impressionUrls != null) {
                urls.addAll(impressionUrls);
            }
            return urls;
        }
        return urls;
    }
    private static String findFirstUrl(List<String> urls) {

        for (String url: urls) {
            if (url.contains(decode('\0', 17, 295).intern())) {
                return url;
            }
        }

        return null;
    }

    /**
     * Fills the basic event data (network type, creative id and ad type) from the {@link AdResponse}.
     * Unless the network type is excluded, the utils JS function adds its result to the event before
     * the listener gets it.
     */
    final void fetchJsDataForResponse(AdResponse mopubJsResult, final JsonResultListener resultListener) throws UnsupportedEncodingException {
        JSONObject eventObject = new JSONObject();
        try {
            String networkType = mopubJsResult.getNetworkType();
            eventObject.put(decode('\u2864', 9, 175).intern(), networkType);
            eventObject.put(decode('\u5930', 15, 312).intern(), mopubJsResult.getDspCreativeId());
            eventObject.put(decode('\0', 8, 327).intern(), mopubJsResult.getAdType());

            if (!decode('\ucc61', 11, 184).intern().equals(networkType)) {
                String callbackName = decode('\ued81', 20, 335).intern();

                if (networkType == null) {
                    networkType = "";
                }
                String stringBody = mopubJsResult.getStringBody();

                callUtilsJsFunction(new MoPubJsCallback(this, eventObject, callbackName, resultListener), callbackName, networkType, stringBody);
                return;
            }
        } catch (JSONException e) {
            LogUtils.LogError(decode('\0', 22, 63).intern(), decode('\0', 45, 355).intern() + e.getLocalizedMessage());
        }
        resultListener.onResult(eventObject);
    }

    /**
     * Extracts the text that follows a marker, up to a separator, and URL-decodes it.
     * @param callText Raw param text.
     * @return The decoded value, or null if the marker is missing or decoding fails.
     */
    static String extractDecodedParam(String callText) {

        try {
            if (callText.contains(decode('\0', 7, 400).intern())) {
                callText = callText.substring(callText.indexOf(decode('\0', 7, 400).intern()) + 8);

                if (callText.contains(decode('\0', 1, 407).intern())) {
                    callText = callText.substring(0, callText.indexOf(decode('\0', 1, 407).intern()));
                }

                return URLDecoder.decode(callText, decode('\0', 5, 408).intern());
            }

        } catch (Exception e) {
            // do nothing
        }
        return null;
    }

    /**
     * Creates advertiser info object.
     * @param url The url whose query parameter holds the advertiser's domain.
     * @param destinationUrl The click destination url.
     * @return advertiser information as a {@link JSONObject} or null if the query parameter is missing.
     */
    final JSONObject createAdvertiserInfo(String url, String destinationUrl) {

        String advertiserDomain = getAgent().getQueryParameter(url, decode('\0', 9, 413).intern());
        if (advertiserDomain != null) {
            JSONObject advertiser = new JSONObject();
            try {
                advertiser.put(EVENT_KEY_ADVERTISER_ID, advertiserDomain);
                advertiser.put(EVENT_KEY_ADVERTISER_ID_TYPE, Advertising.AdvertiserIdType.DOMAIN.getValue());
                advertiser.put(EVENT_KEY_DESTINATION_URL, destinationUrl);
            } catch (JSONException e) {
                // do nothing
            }
            return advertiser;
        }
        return null;
    }

    /**
     * Moves the destination, final and source url fields and the advertiser fields of the click event
     * into a new {@link JSONObject}.
     *
     * @param clickEventObject The JSON of the clickEventArgs.
     *
     * @return The moved data as a new {@link JSONObject}.
     */
    final JSONObject extractTrackingFields(JSONObject clickEventObject) {
        JSONObject adTrackingData = new JSONObject();
        try {
            adTrackingData.put(EVENT_KEY_DESTINATION_URL,
                    clickEventObject.optString(EVENT_KEY_DESTINATION_URL, null));
        } catch (JSONException e) {} // do nothing

        try {
            adTrackingData.put(EVENT_KEY_FINAL_URL,
                    clickEventObject.optString(EVENT_KEY_FINAL_URL, null));
        } catch (JSONException e) {} // do nothing
        try {
            adTrackingData.put(EVENT_KEY_SOURCE_URL,
                    clickEventObject.optString(EVENT_KEY_SOURCE_URL, null));
        } catch (JSONException e) {} // do nothing
        try {
            adTrackingData.put(EVENT_KEY_ADVERTISER_ID,
                    clickEventObject.optString(EVENT_KEY_ADVERTISER_ID, null));
        } catch (JSONException e) {} // do nothing
        try {
            adTrackingData.put(EVENT_KEY_ADVERTISER_ID_TYPE,
                    clickEventObject.optString(EVENT_KEY_ADVERTISER_ID_TYPE, null));
        } catch (JSONException e) {} // do nothing
        try {
            adTrackingData.put(EVENT_KEY_ADVERTISER_ID_SOURCE,
                    clickEventObject.optString(EVENT_KEY_ADVERTISER_ID_SOURCE, null));
        } catch (JSONException e) {} // do nothing

        clickEventObject.remove(EVENT_KEY_DESTINATION_URL);
        clickEventObject.remove(EVENT_KEY_FINAL_URL);
        clickEventObject.remove(EVENT_KEY_SOURCE_URL);
        clickEventObject.remove(EVENT_KEY_ADVERTISER_ID);
        clickEventObject.remove(EVENT_KEY_ADVERTISER_ID_TYPE);
        clickEventObject.remove(EVENT_KEY_ADVERTISER_ID_SOURCE);

        return adTrackingData;
    }

    // Decodes an obfuscated string from the table.
    private static String decode(char mask, int length, int offset) {
        char[] chars = new char[length];
        for (int index = 0; index < length; index++) {
            chars[index] = (char) (decodeTable[offset + index] ^ index * decodeKey ^ mask);
        }
        return new String(chars);
    }
}
