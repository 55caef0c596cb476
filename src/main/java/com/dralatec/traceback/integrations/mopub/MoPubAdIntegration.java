package com.dralatec.traceback.integrations.mopub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.IntentFilter;
import android.net.Uri;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.mopub.common.AdReport;
import com.mopub.mobileads.BaseHtmlWebView;
import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.VastTracker;
import com.mopub.mobileads.VastVideoConfig;
import com.mopub.mraid.MraidBridge;
import com.mopub.mraid.MraidController;
import com.mopub.mraid.TBMraidBridge;
import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.JsCallback;
import com.dralatec.traceback.SafeRunnable;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.WebViewClientWrapper;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Base integration for MoPub ad types. Subclasses show the ad and tell whether it is still showing;
 * this class reports the displayed, impression, click, video-completed and closed events.
 */
abstract class MoPubAdIntegration extends BaseMoPubAdListener {
    String eventId;
    String clickThroughUrl;
    JSONObject adData;
    JSONObject clickData;
    JSONObject intentData;
    JSONObject urlData;
    JSONObject trackerData;
    private Context context;
    private BroadcastReceiver receiver;
    private boolean impressionSent;
    private boolean impressionFired;
    MoPubAdIntegration(DralatecConnector connector) throws UnsupportedEncodingException {
        super(connector);
    }
    /**
     * Shows the ad through {@link #showAd(Activity, Runnable)} and, once shown, sends the ad-displayed event.
     * @param data ad-details.
     * @param activity the activity the ad is shown in.
     */
    final void sendAdDisplayed(final JSONObject data, Activity activity) {
        impressionSent = impressionFired = false;
        clickData = intentData = urlData = null;
        showAd(activity, new SafeRunnable() {
            @Override
            public void safeRun() {
                if (clickData != null) {
                    getAgent().copyJSONEntries(clickData, data, true);
                }
                adData = getAgent().copyJSONObject(data, true);
                getAgent().copyJSONEntries(data, trackerData);
                sendEvent(EVENT_AD_DISPLAYED, fillEventData(data, getAdType(), eventId, intentData));
                impressionFired = true;
                if (clickData != null && !impressionSent) {
                    impressionSent = true;
                    sendEvent(EVENT_IMP_EXTRA, fillEventData(getAgent().copyJSONObject(clickData), getAdType(), eventId, intentData));
                }
            }
        });
    }
    /**
     * When the data is not handled as an impression, loads a script built from the stored URL data
     * within the given Web View.
     * @param data Data of the URL to load.
     * @param webview View to load URL in.
     */
    final void loadUrlInView(JSONObject data, final WebView webview) {
        if (!handleImpression(data) && urlData != null) {
            final String impressionUrl = urlData.optString(decodeString('\uf898', 9, 0).intern());
            if (!TextUtils.isEmpty(impressionUrl)) {
                this.postOnMainThread(new SafeRunnable() {
                    @Override
                    public void safeRun() {
                        webview.loadUrl(decodeUrl("", 275, 13, 38, true).intern() + escapeForScriptString(impressionUrl) + decodeUrl("", 222, 2, 3, false).intern());
                    }
                });
            }
        }
    }
    // Writes every char other than letters, digits and common URL chars as a \\uXXXX escape,
    // so the value stays a single string literal inside the script.
    private static String escapeForScriptString(String value) {
        StringBuilder sb = new StringBuilder(value.length());
        for (int i = 0; i < value.length(); i++) {
            char c = value.charAt(i);
            if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9')
                    || c == ':' || c == '/' || c == '.' || c == '?' || c == '&' || c == '='
                    || c == '_' || c == '-') {
                sb.append(c);
            } else {
                sb.append(String.format("\\u%04x", (int) c));
            }
        }
        return sb.toString();
    }
    /**
     * Handles the impression event.
     * @param data impression data.
     * @return whether the impression was handled.
     */
    final boolean handleImpression(JSONObject data) {
        if (!(data.has(EVENT_KEY_SOURCE_URL) || data.has(EVENT_KEY_FINAL_URL) ||
                data.has(EVENT_KEY_DESTINATION_URL))
                && !(data.has(EVENT_KEY_ADVERTISER_ID) || data.has(EVENT_KEY_EMPTY))) {
            return false;
        }
        clickData = getAgent().copyJSONObject(data, true);
        if (!impressionSent && impressionFired) {
            impressionSent = true;
            sendEvent(EVENT_IMP_EXTRA, fillEventData(data, getAdType(), eventId, intentData));
        }
        return true;
    }
    final void registerClickReceiver(Context context) {
        this.context = context;
        IntentFilter filter = new IntentFilter();
        filter.addAction(decodeString('\ue1f1', 35, 9).intern());
        receiver = new ClickReceiver(this);
        LocalBroadcastManager.getInstance(this.context).
                registerReceiver(receiver, filter);
    }
    /**
     * Handles the click event.
     * @param data click data.
     * @param webview view for which we check if a click was registered.
     */
    final void handleClick(JSONObject data, WebView webview, WebViewClientWrapper webclient) {
        if (wasClicked(webview, webclient)) {
            String url = data.optString(EVENT_KEY_CLICK_URL);
            if (!TextUtils.isEmpty(url)) {
                if (url.startsWith(decodeString('\0', 13, 44).intern()) ||
                        url.startsWith(decodeString('\0', 22, 57).intern()) ||
                        url.startsWith(decodeString('\u3889', 32, 79).intern()) ||
                        url.startsWith(decodeString('\u71f2', 18, 111).intern()) ||
                        url.startsWith(decodeString('\u264e', 16, 129).intern())) {
                    return;
                }
            }
            sendAdClicked(data);
        }
    }
    void sendAdClicked(JSONObject data) {
        if (clickData != null) {
            getAgent().copyJSONEntries(data, clickData);
        }
        sendEvent(EVENT_AD_CLICKED, fillEventData(data, getAdType(), eventId, intentData));
    }
    private boolean wasClicked(WebView webview, WebViewClientWrapper webclient) {
        boolean wasClicked = false;
        try {
            if (webview.getClass().getName().contains(decodeString('\uee30', 5, 145).intern())) {
                WebViewClient webViewClient = webclient.getWrappedWebViewClient();
                Field mraidBridgeField = getAgent().getFirstFieldOfType(webViewClient, MraidBridge.class);
                wasClicked = TBMraidBridge.wasClicked((MraidBridge) mraidBridgeField.get(webViewClient));
            } else if (webview instanceof BaseHtmlWebView) {
                wasClicked = ((BaseHtmlWebView) webview).wasClicked();
            }
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\u3cf1', 36, 150).intern(), decodeString('\u8edb', 40, 186).intern() + e.getLocalizedMessage(), decodeString('\0', 5, 226).intern(), e);
        }
        return wasClicked;
    }
    final void sendVideoCompleted() {
        try {
            JSONObject data = getAgent().copyJSONObject(adData);
            if (clickData != null) {
                getAgent().copyJSONEntries(data, clickData);
            }
            sendEvent(EVENT_VIDEO_COMPLETED, fillEventData(data, getAdType(), eventId, intentData));
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\u3cf1', 36, 150).intern(), decodeString('\0', 35, 231).intern(), decodeString('\0', 5, 226).intern(), e);
        }
    }
    void closeAd(JSONObject data, Activity activity) {
        if (!isShowing(activity)) {
            if (clickData != null) {
                getAgent().copyJSONEntries(data, clickData);
            }
            sendEvent(EVENT_AD_CLOSED, fillEventData(data, getAdType(), eventId, intentData));
            eventId = null;
            clickThroughUrl = null;
            adData = null;
            if (receiver != null) {
                LocalBroadcastManager.getInstance(this.context).
                        unregisterReceiver(receiver);
                this.context = null;
                this.receiver = null;
            }
        }
    }
    final void handleMraidActivity(MraidActivity activity, final Runnable completion) {
        try {
            Field mraidControllerField = getAgent().getFirstFieldOfType(activity.getClass(), MraidController.class, false);
            mraidControllerField.setAccessible(true);
            MraidController controller = (MraidController) mraidControllerField.get(activity);
            Field creativeAdReportField = getAgent().getFirstFieldOfType(MraidController.class, AdReport.class);
            creativeAdReportField.setAccessible(true);
            AdReport creativeAdReport = (AdReport) creativeAdReportField.get(controller);
            Field adResponseField = getAgent().getFirstFieldOfType(creativeAdReport, AdResponse.class);
            adResponseField.setAccessible(true);
            final AdResponse adResponse = (AdResponse) adResponseField.get(creativeAdReport);
            fetchJsDataForResponse(adResponse, new MraidResponseCallback(this, adResponse, completion));
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\u3cf1', 36, 150).intern(), decodeString('\ue037', 43, 266).intern() + e.getLocalizedMessage(), decodeString('\0', 5, 226).intern(), e);
            completion.run();
        }
    }
    final void setupVideoAd(final MraidVideoPlayerActivity videoPlayer, VastVideoConfig vastConfig, final Runnable completion) {
        try {
            intentData = new JSONObject();
            intentData.put(decodeString('\0', 8, 309).intern(), videoPlayer.getIntent().getExtras().getString(decodeString('\0', 21, 317).intern()));
            if (vastConfig == null) {
                intentData.put(decodeString('\0', 10, 451).intern(), videoPlayer.getIntent().getExtras().getString(decodeString('\0', 9, 470).intern()));
            } else {
                trackerData = new JSONObject();
                JSONArray vastUrls = new JSONArray();
                for (VastTracker vastTracker : vastConfig.getImpressionTrackers()) {
                    String beaconUrl = null;
                    try {
                        beaconUrl = (String) getAgent().getFirstFieldOfType(VastTracker.class, String.class).get(vastTracker);
                    } catch (Exception e) {
                        getAgent().sendErrorForIntegration(decodeString('\u3cf1', 36, 150).intern(), decodeString('\0', 36, 338).intern() + e.getLocalizedMessage(), decodeString('\0', 5, 226).intern(), e);
                    }
                    if (beaconUrl == null) {
                        continue;
                    }
                    if (eventId == null) {
                        Uri uri = Uri.parse(beaconUrl);
                        String event = uri.getQueryParameter(decodeString('\0', 9, 374).intern());
                        if (event != null) {
                            eventId = event;
                        }
                        intentData.put(decodeString('\uf898', 9, 0).intern(), uri.getQueryParameter(decodeString('\uf904', 12, 383).intern()));
                    }
                    vastUrls.put(beaconUrl);
                    if (beaconUrl.startsWith(decodeString('\0', 20, 395).intern()) ||
                            beaconUrl.startsWith(decodeString('\0', 21, 415).intern())) {
                        if (clickData == null) {
                            clickData = createAdvertiserInfo(beaconUrl, vastConfig.getClickThroughUrl());
                        }
                    }
                }
                intentData.put(decodeString('\uaa99', 15, 436).intern(), vastConfig.getDspCreativeId());
                intentData.put(decodeString('\0', 10, 451).intern(), vastConfig.getNetworkMediaFileUrl());
                trackerData.put(decodeString('\ufd04', 9, 461).intern(), vastUrls);
                clickThroughUrl = vastConfig.getClickThroughUrl();
                if (intentData.has(decodeString('\uf898', 9, 0).intern())) {
                    completion.run();
                    return;
                }
                String destinationUrl = vastConfig.getClickThroughUrl();
                if (clickData == null && !TextUtils.isEmpty(destinationUrl)) {
                    JSONObject destination = new JSONObject();
                    try {
                        destination.put(EVENT_KEY_DESTINATION_URL, destinationUrl);
                    } catch (JSONException e) {
                        // the object is stored even when the value could not be set
                    }
                    clickData = destination;
                }
                vastUrls.put(vastConfig.getClickThroughUrl());
                callUtilsJsFunction(new JsCallback() {
                    @Override
                    public void onResult(String result) throws UnsupportedEncodingException {
                        try {
                            JSONObject jsResults = new JSONObject(result);
                            if (jsResults.has(decodeSegment("", new int[]{}, false).intern())) {
                                String errorMessage = (String) jsResults.remove(decodeSegment("", new int[]{}, false).intern());
                                getAgent().sendErrorForIntegration(decodeSegment("", new int[]{}, true).intern(), errorMessage, decodeSegment("", new int[]{}, true).intern(), null, jsResults);
                            } else {
                                getAgent().copyJSONEntries(intentData, jsResults);
                                // set eventId.
                                if (eventId == null) {
                                    if (intentData.has(decodeSegment("\u0001\u0001\u0001\u0001\u0001\u0001", new int[]{}, false).intern())) {
                                        eventId = intentData.optString(decodeSegment("\u0001\u0001\u0001\u0001\u0001\u0001", new int[]{}, false).intern(), null);
                                    }
                                }
                            }
                        } catch (Exception e) {
                            getAgent().sendErrorForIntegration(decodeSegment("", new int[]{}, true).intern(), decodeSegment("", new int[]{}, false).intern(), decodeSegment("", new int[]{}, true).intern(), e);
                        }
                        completion.run();
                    }
                    @Override
                    public void onError(String error) throws UnsupportedEncodingException {
                        getAgent().sendErrorForIntegration(decodeSegment("", new int[4], true).intern(), error, decodeSegment("", new int[4], true).intern(), null);
                        completion.run();
                    }
                }, decodeString('\u7236', 20, 533).intern(), vastUrls.toString());
                return;
            }
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\u3cf1', 36, 150).intern(), decodeString('\u5bf6', 54, 479).intern() + e.getLocalizedMessage(), decodeString('\0', 5, 226).intern(), e);
        }
        completion.run();
    }
    static VastVideoConfig getVastConfig(Activity activity) {
        Serializable vastConfigObject =
                activity.getIntent().getExtras().getSerializable(decodeString('\0', 17, 553).intern());
        if (vastConfigObject == null) {
            vastConfigObject = activity.getIntent().getExtras().getSerializable(decodeString('\0', 24, 570).intern());
        }
        return (vastConfigObject != null && vastConfigObject instanceof VastVideoConfig) ? (VastVideoConfig)vastConfigObject : null;
    }
    // Returns the first group of the pattern matched against the text around the marker, or null.
    static String extractMarkedValue(String content) {
        String marker = decodeString('\0', 13, 594).intern();
        if (content.contains(marker)) {
            int markerIndex = content.indexOf(marker);
            String excerpt = content.substring(Math.max(0, markerIndex - 10), Math.min(content.length(), markerIndex + 1000));
            Matcher matcher = Pattern.compile(decodeString('\ue0d0', 36, 607).intern()).matcher(excerpt);
            if (matcher.matches()) {
                return matcher.group(1);
            }
        }
        return null;
    }
    void setClickDataIfMissing(String beaconUrl, String clickUrl) {
        if (clickData == null) {
            clickData = createAdvertiserInfo(beaconUrl, clickUrl);
        }
    }
    abstract Advertising.AdType getAdType();
    abstract boolean isShowing(Activity activity);
    abstract void showAd(Activity activity, Runnable showAd);
    static int opIndex;
    static int stepCounter = 1;
    private static long cipherKey = 205432701139724614L;
    private static char[] charTable;
    private static int offset = 176;
    private static char[] segmentTable = {};
    // Decodes a string from the shared character table.
    private static String decodeString(char key, int length, int start) {
        int i = opIndex + 59;
        stepCounter = i % 128;
        char[] decoded = new char[length];
        int i3 = stepCounter + 29;
        opIndex = i3 % 128;
        int index = 0;
        while (index < length) {
            int i6 = stepCounter + 111;
            opIndex = i6 % 128;
            if (i6 % 2 == 0) {
                decoded[index] = (char) ((charTable[start + index] ^ (index * cipherKey)) ^ key);
                index++;
            } else {
                decoded[index] = (char) ((charTable[start % index] - (index | cipherKey)) + key);
                index += 108;
            }
        }
        return new String(decoded);
    }
    static {
        try {
            char[] convertedChars = new char[643];
            ByteBuffer.wrap(new String(new char[2 * 643]).getBytes("ISO-8859-1")).asCharBuffer().get(convertedChars, 0, convertedChars.length);
            charTable = convertedChars;
        } catch (Throwable th) {
            throw rethrow(th);
        }
    }
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable th) throws T {
        throw (T) th;
    }
    // Shifts every char, rotates the result left by the given parts and optionally reverses it.
    private static String decodeUrl(String str, int startingChar, int parts, int length, boolean reverse) {
        char[] cn = str != null ? str.toCharArray() : null;
        char[] charArray = new char[length];
        int i2 = 0;
        while (i2 < length) {
            charArray[i2] = (char) (cn[i2] + startingChar);
            charArray[i2] = (char) (charArray[i2] - offset);
            i2++;
        }
        if (parts > 0) {
            char[] charArray2 = new char[length];
            System.arraycopy(charArray, 0, charArray2, 0, length);
            System.arraycopy(charArray2, 0, charArray, length - parts, parts);
            System.arraycopy(charArray2, parts, charArray, 0, length - parts);
        }
        if (reverse) {
            cn = new char[length];
            for (i2 = 0; i2 < length; i2++) {
                cn[i2] = charArray[(length - i2) - 1];
            }
        } else {
            cn = charArray;
        }
        return new String(cn);
    }
    // Decodes a segment of the segment table described by start, length, shift and rotation.
    private static String decodeSegment(String str, int[] spec, boolean reverse) throws UnsupportedEncodingException {
        byte[] bits = str != null ? str.getBytes("ISO-8859-1") : null;
        int start = spec[0];
        int length = spec[1];
        int shift = spec[2];
        int rotation = spec[3];
        char[] chars = new char[length];
        System.arraycopy(segmentTable, start, chars, 0, length);
        char[] decoded;
        if (bits != null) {
            decoded = new char[length];
            char previous = '\0';
            for (int i = 0; i < length; i++) {
                if (bits[i] == 1) {
                    decoded[i] = (char) ((chars[i] << 1) + 1 - previous);
                } else {
                    decoded[i] = (char) ((chars[i] << 1) - previous);
                }
                previous = decoded[i];
            }
        } else {
            decoded = chars;
        }
        if (rotation > 0) {
            char[] copy = new char[length];
            System.arraycopy(decoded, 0, copy, 0, length);
            System.arraycopy(copy, 0, decoded, length - rotation, rotation);
            System.arraycopy(copy, rotation, decoded, 0, length - rotation);
        }
        char[] result;
        if (reverse) {
            result = new char[length];
            for (int i = 0; i < length; i++) {
                result[i] = decoded[length - i - 1];
            }
        } else {
            result = decoded;
        }
        if (shift > 0) {
            for (int i = 0; i < length; i++) {
                result[i] -= spec[2];
            }
        }
        return new String(result);
    }
}
