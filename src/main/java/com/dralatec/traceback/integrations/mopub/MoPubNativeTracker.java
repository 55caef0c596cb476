/*
 * Hooks into MoPub native ads so that impressions and clicks can be reported through the
 * connector. installEventListener reads the ad's NativeEventListener by reflection and replaces it
 * with a NativeEventForwarder that keeps the old listener and a weak reference to the NativeAd.
 * When MoPub fires an impression or click, the forwarder hands a CallbackSafeRunnable to
 * onCallbackReceived and then passes the call on to the old listener. The runnable checks that the
 * ad still exists and has tracking URLs, builds the ad JSON, merges entries from fillTrackingJson
 * and calls sendEvent. Reflected Field objects are looked up once and cached in static fields
 * shared by all instances, and the reflective helpers report failures with sendErrorForIntegration
 * and return null or false instead of throwing.
 */
package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.ImpressionInterface;
import com.mopub.nativeads.NativeAd;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.CallbackSafeRunnable;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.DralatecConnector;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.Iterator;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Tracker for MoPub native ads.
 */
abstract class MoPubNativeTracker extends BaseMoPubAdListener {
    /**
     * Mixed into every character that decodeString produces, after being multiplied by that
     * character's index.
     */
    private static long decodeKey = 1045036570989358240L;
    // Counters stepped by most methods; their parity selects between alternate code paths.
	private static int counter = 0;
	/**
	 * Second counter of the pair. Methods set each counter from the other plus a positive
	 * constant, modulo 128, so both always stay in 0..127.
	 */
	private static int callCounter = 1;

    /**
     * Cached handle on the listener's NativeAd field. It is found on the first unwrapNativeAd call
     * and reused by every later call and every instance.
     */
    private static Field nativeAdField = null;
    /**
     * Cached handle on BaseNativeAd's NativeEventListener field. It is used to read the current
     * listener and to detect a forwarder that is already installed.
     */
    private static Field listenerField = null;
    /**
     * Cached handle on a Set field of NativeAd, looked up with index 0 and read by
     * getTrackingUrls.
     */
    private static Field urlSetField = null;
    /**
     * Cached handle on a Set field of NativeAd looked up with index 1. It is only resolved when
     * getTrackingUrls does not return the index-0 set.
     */
    private static Field alternateUrlSetField = null;
    /**
     * Cached handle on BaseNativeAd's Set field. Its size decides in hasTrackingUrls whether any
     * event is sent at all.
     */
    private static Field baseAdSetField = null;

    /**
     * Only hands the connector to BaseMoPubAdListener. The checked exception is declared because
     * the super constructor declares it.
     */
    MoPubNativeTracker(DralatecConnector agent) throws UnsupportedEncodingException {
        super(agent);
    }
    
    /**
     * Installs a listener on a native ad.
     * @param ad The ad to install the listener on.
     */
    final void installEventListener(BaseNativeAd ad) {
        int step = counter + 13;
        callCounter = step % 128;
        // unwrapNativeAd sees through an existing forwarder, so repeated installs still find the
        // ad. A null result makes the next line throw, and the catch below reports that.
        NativeAd nativeAd = unwrapNativeAd(ad);
        try {
            // The listener is read from the BaseNativeAd held by the unwrapped NativeAd, not from
            // the ad argument directly.
            final BaseNativeAd.NativeEventListener listener = getNativeEventListener(nativeAd.getBaseNativeAd());
            boolean wrapped = listener instanceof NativeEventForwarder;
            if (step % 2 == 0) {
                int length = ((Object[]) null).length;
            }
            // Skipping an existing forwarder keeps installs idempotent. A second wrapper would
            // send each impression and click event twice.
            if (!wrapped) {
                // The forwarder keeps the previous listener so that MoPub's own handling still
                // runs after tracking.
                nativeAd.getBaseNativeAd().setNativeEventListener(
                        new NativeEventForwarder(listener, nativeAd));
            }
        }
        catch (Exception e) {
            getAgent().sendErrorForIntegration(
                    decodeString('\ud8ee', 0, 30).intern(),
                    decodeString('\0', 58, 34).intern(),
                    decodeString('\u665e', 53, 5).intern(),
                    e);
            return;
        }

        step = counter + 45;
        callCounter = step % 128;
        if (step % 2 == 0) {
            ((MoPubNativeTracker) null).hashCode();
        }
    }
    
    /**
     * Unwraps a {@code NativeAd} from a {@code BaseNativeAd}.
     */
    final NativeAd unwrapNativeAd(BaseNativeAd ad) {
        try {
            // A listener holding a NativeAd is needed here. The forwarder keeps its ad only in a
            // WeakReference, so it is unwrapped first.
            BaseNativeAd.NativeEventListener listener = getNativeEventListener(ad);
            if (listener instanceof NativeEventForwarder) {
                listener = ((NativeEventForwarder)listener).getWrappedListener();
                int step = counter + 117;
                callCounter = step % 128;
            }
            
            if (nativeAdField == null) {
                int step = counter + 17;
                callCounter = step % 128;
                // The field is searched on the runtime listener object, unlike
                // getNativeEventListener, which searches the BaseNativeAd class.
                nativeAdField = getAgent().getFirstFieldOfType(listener, NativeAd.class);
                nativeAdField.setAccessible(true);
            }
            
            return (NativeAd)nativeAdField.get(listener);
        }
        catch (Exception e) {
            getAgent().sendErrorForIntegration(
                    decodeString('\ud8ee', 0, 30).intern(),
                    decodeString('\0', 30, 23).intern(),
                    decodeString('\u665e', 53, 5).intern(),
                    e);
            // null tells installEventListener the ad could not be resolved. Its own try then fails
            // and reports a second error.
            return null;
        }
    }

    /**
     * Gets the native event listener out of a native ad.
     * @param ad The native ad.
     * @return The native event listener, or {@code null} on error.
     */
    private BaseNativeAd.NativeEventListener getNativeEventListener(BaseNativeAd ad) {
        int step = counter + 53;
        callCounter = step % 128;
        try {
            if (listenerField == null) {
                step = counter + 55;
                callCounter = step % 128;
                // The search runs on BaseNativeAd.class itself, so one cached Field serves every
                // subclass instance.
                listenerField = getAgent().getFirstFieldOfType(BaseNativeAd.class,
                                                               BaseNativeAd.NativeEventListener.class);
                listenerField.setAccessible(true);
                step = counter + 107;
                callCounter = step % 128;
            }

            // A null ad makes Field.get throw, and the catch turns that into a null result.
            return (BaseNativeAd.NativeEventListener)listenerField.get(ad);
        }
        catch (Exception e) {
            getAgent().sendErrorForIntegration(
                    decodeString('\ud8ee', 0, 30).intern(),
                    decodeString('\0', 92, 51).intern(),
                    decodeString('\u665e', 53, 5).intern(),
                    e);
            return null;
        }
    }
    
    /**
     * Checks if an ad has tracking URLs defined for it.
     * @param ad The ad to check.
     * @return {@code true} if the base ad's URL set is not empty.
     */
    private boolean hasTrackingUrls(NativeAd ad) {
        int step = counter + 63;
        callCounter = step % 128;
        try {
            if (baseAdSetField == null) {
                step = callCounter + 115;
                counter = step % 128;
                baseAdSetField = getAgent().getFirstFieldOfType(BaseNativeAd.class, Set.class);
                baseAdSetField.setAccessible(step % 2 == 0);
            }
            
            // An empty set ends the check with false. A null set or null ad throws, is reported,
            // and also yields false.
            if (((Set<String>)baseAdSetField.get(ad.getBaseNativeAd())).size() <= 0) {
                return false;
            }
        }
        catch (Exception e) {
            getAgent().sendErrorForIntegration(
                decodeString('\ud8ee', 0, 30).intern(),
                decodeString('\u6029', 177, 23).intern(),
                decodeString('\u665e', 53, 5).intern(),
                e);
            return false;
        }

        step = counter + 13;
        callCounter = step % 128;
        if (step % 2 == 0) {
            ((MoPubNativeTracker) null).hashCode();
        }
        return true;
    }
    
    /**
     * Fills the tracking JSON entries of an ad.
     * @param ad The ad to get URLs from.
     * @param impressionJson Receives the array of tracking URLs.
     * @param quantumJson Receives query parameters of matching URLs.
     * @param advertiserJson Receives the advertiser info of matching URLs.
     */
    private void fillTrackingJson(NativeAd ad, JSONObject impressionJson, JSONObject quantumJson,
            JSONObject advertiserJson) {
        try {
            // With true, getTrackingUrls returns the index-0 set when it holds a URL of its marked
            // type, and the index-1 set otherwise. A null result leaves the array empty.
            final Set<String> impressionUrls = getTrackingUrls(ad, true);
            final JSONArray array = new JSONArray();
            
            if (impressionUrls != null) {
                    int step = counter + 81;
                    callCounter = step % 128;
                    Iterator i = impressionUrls.iterator();
                    if (step % 2 == 0) {
                        int fault = 15 / 0;
                    }
                    while (i.hasNext()) {
                        step = callCounter + 73;
                        counter = step % 128;
                        String url = (String) i.next();
                        // Every URL goes into the array, whether or not it matches one of the
                        // prefixes below.
                        array.put(url);

                        // the first prefix checked depends on the counter's parity
                        boolean matches;
                        if (step % 2 != 0) {
                            matches = url.startsWith(decodeString('\0', 23658, 61).intern());
                        }
                        else {
                            matches = url.startsWith(decodeString('\0', 200, 20).intern());
                        }
                        // Only URLs with a recognised prefix feed the advertiser and
                        // query-parameter entries. When several URLs match, later ones overwrite
                        // the quantumJson keys put by earlier ones.
                        if (matches || url.startsWith(decodeString('\0', 220, 21).intern())) {
                            getAgent().copyJSONEntries(advertiserJson,
                                    createAdvertiserInfo(url, findTrackingUrl(ad)));
                            quantumJson.put(decodeString('\0', 241, 9).intern(), getAgent().getQueryParameter(
                                    url, decodeString('\0', 250, 12).intern()));
                            quantumJson.put(decodeString('\0', 262, 15).intern(), getAgent().getQueryParameter(
                                    url, decodeString('\ua6b6', 277, 11).intern()));
                        }
                    }
            } 
            // The array is stored even when empty, so a successful run always adds this key.
            impressionJson.put(decodeString('\0', 288, 9).intern(), array);
            int step = counter + 91;
            callCounter = step % 128;
		} catch (Exception e) {
			// The error is only reported. The caller still sends its event with whatever entries
			// were filled before the failure.
			getAgent()
			.sendErrorForIntegration(
					decodeString('\ud8ee', 0, 30).intern(),
					decodeString('\u01fe', 297, 33).intern(),
					decodeString('\u665e', 53, 5).intern(),
					e);
		}
    }
    
    /**
     * Finds the tracking URL for a certain {@code NativeAd}.
     */
    private String findTrackingUrl(NativeAd ad) {
        // false selects the set that fillTrackingJson's loop did not use.
        Set<String> trackingUrls = getTrackingUrls(ad, false);
        if (trackingUrls != null) {
            int step = counter + 29;
            callCounter = step % 128;
            Iterator i = trackingUrls.iterator();
            if (step % 2 == 0) {
                ((MoPubNativeTracker) null).hashCode();
            }
            
            while (i.hasNext()) {
                step = callCounter + 87;
                counter = step % 128;
                String url = (String) i.next();
                // The counter's parity chooses which type string is tested. The first URL matching
                // it is returned, and the rest are not examined.
                if (step % 2 != 0) {
                    if (matchesTrackerType(url, decodeString('\ud8b4', 6426, 2).intern())) {
                        return url;
                    }
                }
                else {
                    if (matchesTrackerType(url, decodeString('\ud8b4', 385, 3).intern())) {
                        return url;
                    }
                }
                step = counter + 77;
                callCounter = step % 128;
            }
        }
        
        // null when the set could not be read or no URL matches. createAdvertiserInfo receives
        // that null unchanged.
        return null;
    }
    
    /**
     * Retrieves one of the ad's tracking URL sets.
     * @param clicks Selects which of the two URL sets is returned.
     * @return The requested set of URLs, or {@code null} on error.
     */
    private Set<String> getTrackingUrls(NativeAd ad, boolean clicks) {
        try {
            if (urlSetField == null) {
                // The Field is resolved once with index 0 and cached for all later calls.
                urlSetField = getAgent().getFirstFieldOfType(NativeAd.class, Set.class, 0);
                urlSetField.setAccessible(true);
            }
            
            final Set<String> set = (Set<String>)urlSetField.get(ad);
            boolean dissection = false;
            // Looks for any URL of the marked type in the index-0 set and stops at the first one.
            // A null set throws and ends in the catch.
            for (String url : set) {
                if (matchesTrackerType(url, decodeString('\u482b', 382, 3).intern())) {
                    int step = counter + 19;
                    callCounter = step % 128;
                    dissection = true;
                    break;
                }
            }
            
            // Worked cases: if the index-0 set holds a marked URL, clicks=true returns it and
            // clicks=false falls through to the index-1 set. If it holds none, clicks=false
            // returns it and clicks=true falls through.
            if (dissection) {
                int step = counter + 73;
                callCounter = step % 128;
                if (step % 2 == 0) {
                    int fault = 96 / 0;
                }
                if (clicks) {
                    return set;
                }
            }
            else if (!clicks) {
                int step = callCounter + 9;
                counter = step % 128;
                return set;
            }
            
            if (alternateUrlSetField == null) {
                int step = callCounter + 43;
                counter = step % 128;
                alternateUrlSetField = getAgent().getFirstFieldOfType(NativeAd.class, Set.class,
                                                                            1);
                alternateUrlSetField.setAccessible(true);
                step = callCounter + 17;
                counter = step % 128;
            }
            
            // Read only when the index-0 set was not chosen above. The Field is cached like the
            // first.
            return (Set<String>)alternateUrlSetField.get(ad);
        }
        catch (Exception e) {
            getAgent().sendErrorForIntegration(
                    decodeString('\ud8ee', 0, 30).intern(),
                    decodeString('\0', 330, 52).intern(),
                    decodeString('\u665e', 53, 5).intern(),
                    e);
            // null on any reflection failure, which callers treat as having no URLs.
            return null;
        }
    }

    /**
     * Tells whether a URL contains a marker and the text starting three characters
     * before the marker begins with the given type followed by the marker.
     * @param url The URL to check.
     * @param type The expected type prefix.
     * @return {@code true} if the type matches the URL.
     */
    private static boolean matchesTrackerType(String url, String type) {
        int step = counter + 79;
        callCounter = step % 128;
        boolean hasMarker = step % 2 == 0
                ? url.contains(decodeString('\0', 27960, 0).intern())
                : url.contains(decodeString('\0', 388, 1).intern());
        // indexOf finds the first marker only. Worked example: with the marker at index 10, the
        // substring starts at index 7, so the URL matches when the text from index 7 begins with
        // type followed by the marker.
        if (hasMarker &&
                url.substring(url.indexOf(decodeString('\0', 388, 1).intern()) - 3)
                        .startsWith(type + decodeString('\0', 388, 1).intern())) {
            step = counter + 53;
            callCounter = step % 128;
            if (step % 2 == 0) {
                ((MoPubNativeTracker) null).hashCode();
            }
            return true;
        }
        return false;
    }
    
    /**
     * Constructs the base for a JSON object describing the ad.
     * @param ad The base native ad.
     * @return A new ad JSON object.
     */
    private JSONObject buildAdJson(BaseNativeAd ad) {
        final JSONObject json = new JSONObject();
        try {
            // The identity hash is written in hex, so events about the same ad object carry the
            // same value. The class name records which BaseNativeAd subclass produced the ad.
            json.put(EVENT_KEY_AD_HASH, Integer.toHexString(ad.hashCode()));
            json.put(decodeString('\ubc47', 389, 9).intern(), ad.getClass().getName());
        }
        catch (Exception e) {
            // On failure the partly filled object is still returned, never null.
            getAgent().sendErrorForIntegration(
                    decodeString('\ud8ee', 0, 30).intern(),
                    decodeString('\0', 398, 40).intern(),
                    decodeString('\u665e', 53, 5).intern(),
                    e);
        }

        int step = counter + 19;
        callCounter = step % 128;
        return json;
    }

    /**
     * Builds a string of length characters from decodeTable, beginning at start. Each char is the
     * table entry XOR (i * decodeKey) XOR secret, cut to 16 bits, so at i = 0 only the secret is
     * applied. start + length must not exceed the table size, or array access throws.
     */
    private static String decodeString(char secret, int start, int length) {
		int step = callCounter + 113;
		counter = step % 128;
		char[] out = new char[length];
		
		for (int i = 0; i < length; i++) {
			out[i] = (char)(decodeTable[start + i] ^ i * decodeKey ^ secret);
		}
		String result = new String(out);
		step = counter + 107;
		callCounter = step % 128;
		return result;
	}

	/**
	 * Source characters for decodeString, 438 entries indexed from each call's start offset.
	 */
	private static char[] decodeTable = new char[438];

	
	/**
	 * Listener wrapper to receive native events.
	 */
	final class NativeEventForwarder implements BaseNativeAd.NativeEventListener {
        
        /**
         * The listener that was on the ad before this forwarder. It may be null, which both
         * callbacks check before forwarding.
         */
        private BaseNativeAd.NativeEventListener wrappedListener;
        /**
         * Weak, so the base ad that holds this forwarder does not keep the NativeAd reachable.
         * Events for a collected ad are dropped.
         */
        private WeakReference<NativeAd> adRef;
        
        /**
         * Constructs a new native event forwarder.
         * @param wrappedListener The listener to forward events to.
         * @param ad The native ad object to send with events.
         */
        NativeEventForwarder(BaseNativeAd.NativeEventListener wrappedListener, NativeAd ad) {
            this.wrappedListener = wrappedListener;
            adRef = new WeakReference<NativeAd>(ad);
        }
        
        /**
         * {@inheritDoc}
         */
        @Override
        public final void onAdImpressed() {
            // Tracking is handed to onCallbackReceived as a runnable. The wrapped listener is
            // called afterwards, outside that runnable.
            onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    final NativeAd ad = adRef.get();
                    // The ad may have been garbage collected since the install, and then nothing
                    // is sent.
                    if (ad == null) {
                        return;
                    }
                    
                    int step = counter + 107;
                    callCounter = step % 128;
                    // Ads without tracking URLs produce no event at all.
                    if (hasTrackingUrls(ad)) {
                        JSONObject adJson;
                        step = counter + 11;
                        callCounter = step % 128;
                        adJson = buildAdJson(ad.getBaseNativeAd());
                        final BaseNativeAd base = ad.getBaseNativeAd();
                        // Only bases implementing ImpressionInterface get a timestamp, computed
                        // from the current time and their minimum viewed time.
                        boolean impressionAware = base instanceof ImpressionInterface;
                        if (step % 2 == 0) {
                            int fault = 55 / 0;
                        }
                        if (impressionAware) {
                            step = callCounter + 97;
                            counter = step % 128;
                            try {
                                if (step % 2 == 0) {
                                    // Worked example: a current time of 10,000 ms with a minimum
                                    // of 1,000 ms stores 9,000.
                                    adJson.put(EVENT_KEY_TIMESTAMP, getAgent().currentTimeInMilis() -
                                               ((ImpressionInterface)base).getImpressionMinTimeViewed());
                                }
                                else {
                                    adJson.put(EVENT_KEY_TIMESTAMP, getAgent().currentTimeInMilis() ^
                                               ((ImpressionInterface)base).getImpressionMinTimeViewed());
                                }
                            }
                            catch (JSONException e) {
                                // A failed put is only logged, and the event is still sent without
                                // the timestamp.
                                LogUtils.LogError(decodeString('\ud8ee', 0, 30).intern(),
                                                  decodeString('\0', 143, 34).intern(),
                                                  e);
                            }
                        }
                        
                        final JSONObject impressionUrls = new JSONObject();
                        final JSONObject quantumInfo = new JSONObject();
                        final JSONObject advertiserInfo = new JSONObject();
                        
                        fillTrackingJson(ad, impressionUrls, quantumInfo, advertiserInfo);
                        // Impressions merge both the URL array and the advertiser entries into the
                        // ad JSON. quantumInfo is passed separately as the last fillEventData
                        // argument.
                        getAgent().copyJSONEntries(adJson, impressionUrls);
                        getAgent().copyJSONEntries(adJson, advertiserInfo);
                        
                        sendEvent(EVENT_AD_DISPLAYED, fillEventData(
                                adJson,
                                Advertising.AdType.NATIVE,
                                ad.getAdUnitId(),
                                quantumInfo));
                    }
                }
            });

            if (wrappedListener != null) {
                wrappedListener.onAdImpressed();
            }
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public final void onAdClicked() {
            onCallbackReceived(new CallbackSafeRunnable() {
                @Override
                public final void safeRun() {
                    final NativeAd ad = adRef.get();
                    int step = counter + 23;
                    callCounter = step % 128;
                    if (ad == null) {
                        return;
                    }
                    
                    step = counter + 27;
                    callCounter = step % 128;
                    if (hasTrackingUrls(ad)) {
                        JSONObject adJson;
                        adJson = buildAdJson(ad.getBaseNativeAd());

                        final JSONObject impressionUrls = new JSONObject();
                        final JSONObject quantumInfo = new JSONObject();
                        final JSONObject advertiserInfo = new JSONObject();
                        // impressionUrls is filled here too, but only the advertiser entries are
                        // merged, so click events carry no URL array.
                        fillTrackingJson(ad, impressionUrls, quantumInfo, advertiserInfo);
                        getAgent().copyJSONEntries(adJson, advertiserInfo);
                        
                        sendEvent(EVENT_AD_CLICKED, fillEventData(
                                adJson,
                                Advertising.AdType.NATIVE,
                                ad.getAdUnitId(),
                                quantumInfo));
                        step = counter + 71;
                        callCounter = step % 128;
                    }
                }
            });
            
            // Forwarded after the tracking runnable is handed off, in the same order as
            // onAdImpressed.
            if (wrappedListener != null) {
                wrappedListener.onAdClicked();
            }
        }
        
        /**
         * Lets unwrapNativeAd reach the original listener, which holds the NativeAd field that the
         * forwarder itself lacks.
         */
        final BaseNativeAd.NativeEventListener getWrappedListener() {
            return wrappedListener;
        }
        
    }
    
}
