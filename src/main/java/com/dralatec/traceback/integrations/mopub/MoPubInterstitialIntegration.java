/*
 * Hooks an interstitial ad integration into three ad-display activities so that the agent can
 * watch them, react to their display, click and close events, and read ad data while the ad is
 * shown. setupListeners adds one activity listener per activity class, destroy removes the same
 * three, and register wires named local events to handlers inherited from the base integration.
 * showAd picks a path by activity type: it reads the ad response through reflection, hands off to
 * the MRAID or video handling, or runs the dispatcher straight away. Two static counters are
 * stepped modulo 128 across all methods, and decode turns int arrays into the string constants
 * used as listener and event suffixes.
 */
package com.dralatec.traceback.integrations.mopub;

import android.app.Activity;
import android.webkit.WebView;

import com.mopub.common.AdReport;
import com.mopub.mobileads.MoPubActivity;
import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.VastVideoConfig;
import com.mopub.network.AdResponse;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.WebViewClientWrapper;

import java.io.UnsupportedEncodingException;
import java.lang.reflect.Field;

import org.json.JSONObject;

/**
 * Interstitial form of the base ad integration; all of its agent access goes through getAgent().
 */
final class MoPubInterstitialIntegration extends MoPubAdIntegration {
    /**
     * The agent is passed to the base class, and any UnsupportedEncodingException from there
     * reaches the caller.
     */
    MoPubInterstitialIntegration(DralatecConnector agent)
            throws UnsupportedEncodingException {
        super(agent);
    }

    /**
     * Each listener is keyed by an activity class name and the same decoded suffix. MraidActivity
     * is built with createEventWithSuccess and the other two with createEventObject, so destroy
     * must use the same pairing to match them.
     */
    @Override
    public final void setupListeners() {
        opIndex2 = (opCounter + 65) % 128;

        getAgent().setupActivityListener(createEventObject(
                MoPubActivity.class.getName(),
                decode(new int[]{2000326152, 433810281, 383254784, -1279053061, 1965591251, -1474738619, 725691390,
                        -822512058, 1958426815, 2050422284}, 17).intern()
        ));

        getAgent().setupActivityListener(createEventWithSuccess(
                MraidActivity.class.getName(),
                decode(new int[]{2000326152, 433810281, 383254784, -1279053061, 1965591251, -1474738619, 725691390,
                        -822512058, 1958426815, 2050422284}, 17).intern()
        ));

        getAgent().setupActivityListener(createEventObject(
                MraidVideoPlayerActivity.class.getName(),
                decode(new int[]{2000326152, 433810281, 383254784, -1279053061, 1965591251, -1474738619, 725691390,
                        -822512058, 1958426815, 2050422284}, 17).intern()
        ));

        // With opCounter at 0 this gives 9, which is odd, so the method returns here.
        int counter = opCounter + 9;
        opIndex2 = counter % 128;
        if (counter % 2 != 0) {
            return;
        }
        // integrity trap: throws on this counter state
        int length = ((Object[]) null).length;
    }

    @Override
    public final void register() {
        String separator = decode(new int[]{-2040602172, 260640044}, 1).intern();
        String suffix = decode(new int[]{2000326152, 433810281, 383254784, -1279053061, 1965591251, -1474738619,
                725691390, -822512058, 1958426815, 2050422284}, 17).intern();

        // Event names are the base name plus separator and suffix. Displayed and closed read an
        // Activity from args[1], while extra and clicked read a WebView from args[0]. A different
        // type there throws ClassCastException.
        registerForEvent(EVENT_INTG_AD_DISPLAYED + separator + suffix, new LocalEvent() {
            @Override
            public final void onEvent(final JSONObject eventJSON, Object... args) {
                sendAdDisplayed(eventJSON, (Activity) getParam(1, args));
            }
        });

        registerForEvent(EVENT_INTG_AD_DISPLAYED_EXTRA + separator + suffix, new LocalEvent() {
            @Override
            public final void onEvent(final JSONObject eventJSON, Object... args) {
                loadUrlInView(eventJSON, (WebView)getParam(0, args));
            }
        });

        registerForEvent(EVENT_INTG_AD_CLICKED + separator + suffix, new LocalEvent() {
            @Override
            public final void onEvent(final JSONObject eventJSON, Object... args) {
                handleClick(eventJSON, (WebView)getParam(0, args),
                    (WebViewClientWrapper)getParam(1, args));
            }
        });

        registerForEvent(EVENT_INTG_AD_CLOSED + separator + suffix, new LocalEvent() {
            @Override
            public final void onEvent(final JSONObject eventJSON, Object... args) {
                closeAd(eventJSON, (Activity)getParam(1, args));
            }
        });

        // The custom event passes only the JSON to handleImpression and ignores args.
        registerForEvent(EVENT_CUSTOM + separator + suffix, new LocalEvent() {
            @Override
            public final void onEvent(final JSONObject eventJSON, Object... args) {
                handleImpression(eventJSON);
            }
        });

        opIndex2 = (opCounter + 37) % 128;
    }

    /**
     * Mirrors setupListeners with the same class names, factory methods and suffix, so that the
     * agent can find and remove the listeners added there.
     */
    @Override
    public final void destroy() {
        opIndex2 = (opCounter + 61) % 128;

        getAgent().removeActivityListener(createEventObject(
                MoPubActivity.class.getName(),
                decode(new int[]{2000326152, 433810281, 383254784, -1279053061, 1965591251, -1474738619, 725691390,
                        -822512058, 1958426815, 2050422284}, 17).intern()
        ));

        getAgent().removeActivityListener(createEventWithSuccess(
                MraidActivity.class.getName(),
                decode(new int[]{2000326152, 433810281, 383254784, -1279053061, 1965591251, -1474738619, 725691390,
                        -822512058, 1958426815, 2050422284}, 17).intern()
        ));

        getAgent().removeActivityListener(createEventObject(
                MraidVideoPlayerActivity.class.getName(),
                decode(new int[]{2000326152, 433810281, 383254784, -1279053061, 1965591251, -1474738619, 725691390,
                        -822512058, 1958426815, 2050422284}, 17).intern()
        ));

        opIndex2 = (opCounter + 99) % 128;
    }

    /**
     * Always reports INTERSTITIAL; the counter steps around that do not change the result.
     */
    @Override
    final Advertising.AdType getAdType() {
        opCounter = (opIndex2 + 19) % 128;
        Advertising.AdType type = Advertising.AdType.INTERSTITIAL;
        opCounter = (opIndex2 + 57) % 128;
        return type;
    }

    /**
     * The dispatcher shows the ad. Each path either runs it itself, hands it to another handler,
     * or, for a rewarded video, returns without using it.
     */
    @Override
    final void showAd(final Activity activity, final Runnable showAdDispatcher) {
        opCounter = (opIndex2 + 107) % 128;

        if (activity instanceof MoPubActivity) {
            MoPubActivity mopubActivity = (MoPubActivity)activity;
            try {
                // Looks in the superclass of the activity's runtime class for the first field
                // matching the AdReport class name. The result is read from the activity itself,
                // so a subclass's own fields are not searched.
                Field adReportField = getAgent().getFirstFieldWithPrefix(mopubActivity.getClass()
                        .getSuperclass(), AdReport.class.getName());
                adReportField.setAccessible(true);
                AdReport adReport = (AdReport)adReportField.get(mopubActivity);
                // The AdResponse is found as the first field of that type on the report, so the
                // report must hold one.
                Field adResponseField = getAgent().getFirstFieldOfType(adReport, AdResponse.class);
                adResponseField.setAccessible(true);
                AdResponse adResponse = (AdResponse)adResponseField.get(adReport);
                // The dispatcher goes into the callback instead of running here, and the early
                // return keeps the later type checks from running it a second time.
                fetchJsDataForResponse(adResponse, new MraidResponseCallback(
                        this, adResponse, showAdDispatcher));
                return;
            }
            catch (Exception e) {
                // The error report joins a decoded message with the exception's localized message
                // and passes the exception itself along.
                getAgent().sendErrorForIntegration(
                        decode(new int[]{879500181, -1455673026, 1550763877, 54270571, -1850892495, 682516021,
                                1947795536, 1909340427, -1731377285, -1891290131, -1700288511, 1642001322,
                                1854931646, 1856845372, 1924265238, -2025600187}, 32).intern(),
                        decode(new int[]{1168976500, -696694721, 460084230, -311049382, 472068852, -112594642,
                                542980249, -988646107, 393046003, 1598341628, 1897916067, 808268423, -899397543,
                                1976692716, 2000326152, 433810281, -1640396130, -1423838927, 1615002707,
                                -1058908910, -1549568281, -65795840}, 43).intern() + e.getLocalizedMessage(),
                        decode(new int[]{2000326152, 433810281, 386146383, 629795661}, 5).intern(), e);
                // The dispatcher still runs after the error, so failing to read the ad data does
                // not stop the ad from showing.
                showAdDispatcher.run();
                return;
            }
        }

        if (activity instanceof MraidActivity) {
            // MRAID activities get the dispatcher through handleMraidActivity, which decides when
            // the ad is shown.
            handleMraidActivity((MraidActivity)activity, showAdDispatcher);
            return;
        }

        // Any activity that is not one of the three known types is shown at once without extra
        // handling.
        if (!(activity instanceof MraidVideoPlayerActivity)) {
            showAdDispatcher.run();
            int counter = opIndex2 + 107;
            opCounter = counter % 128;
            if (counter % 2 == 0) {
                return;
            }
            // integrity trap: throws on this counter state
            int trap = 41 / 0;
            return;
        }

        opIndex2 = (opCounter + 95) % 128;
        // getVastConfig may give null, and both the null check below and setupVideoAd have to
        // allow for it.
        VastVideoConfig vastConfig = getVastConfig(activity);

        boolean rewarded = false;
        // A video counts as rewarded only when the config exists, reports rewarded video, and the
        // stepped counter is even. For example, opIndex2 at 1 gives 58, which is even.
        if (vastConfig != null && vastConfig.isRewardedVideo()) {
            int counter = opIndex2 + 57;
            opCounter = counter % 128;
            if (counter % 2 == 0) {
                rewarded = true;
            }
        }

        // For a rewarded video the method returns before the dispatcher or the video setup are
        // used.
        if (rewarded) {
            return;
        }

        // A non-rewarded or config-less video is set up with the dispatcher, and then a click
        // receiver is registered on the same activity.
        setupVideoAd((MraidVideoPlayerActivity) activity, vastConfig, showAdDispatcher);
        registerClickReceiver(activity);
    }

    /**
     * Only video player activities can report as showing. They need a VAST config marked as
     * rewarded video and an odd counter value at the check below.
     */
    @Override
    final boolean isShowing(Activity activity) {
        int counter = opIndex2 + 107;
        opCounter = counter % 128;
        if (counter % 2 == 0) {
            if (!(activity instanceof MraidVideoPlayerActivity)) {
                return false;
            }
        } else {
            boolean isVideoPlayer = activity instanceof MraidVideoPlayerActivity;
            // integrity trap: throws on this counter state
            int trap = 2 / 0;
            if (!isVideoPlayer) {
                return false;
            }
        }

        counter = opCounter + 75;
        opIndex2 = counter % 128;

        VastVideoConfig vastConfig;
        if (counter % 2 != 0) {
            vastConfig = getVastConfig(activity);
        } else {
            vastConfig = getVastConfig(activity);
            // integrity trap: throws on this counter state
            int trap = 6 / 0;
        }

        boolean showing = false;
        // The counter step picks the result: with opCounter at 0 it gives 7, which is odd, so
        // showing is true.
        if (vastConfig != null && vastConfig.isRewardedVideo()) {
            counter = opCounter + 7;
            opIndex2 = counter % 128;
            showing = counter % 2 != 0;
        } else {
            opIndex2 = (opCounter + 67) % 128;
        }

        if (showing) {
            opCounter = (opIndex2 + 97) % 128;
            return true;
        }
        return false;
    }

    /**
     * opIndex2 and opCounter are static, so every instance and every thread steps the same pair.
     * Each update keeps them in the range 0 to 127.
     */
    private static int opIndex2 = 1;
    private static int opCounter;
    /**
     * Key material for decode, which works on a fresh clone each call so the cipher is never given
     * this array itself.
     */
    private static int[] keyTable = new int[]{1889201738, -231231957, -1125934157, -1701152002, -982715829,
            1127611956, -412987800, 1312640618, -688441829, -1030725878, 1488785984, -1314643683, 482602445,
            987396678, 1079892828, 911059651, -1561115927, -835777130};

    // Decodes an obfuscated string constant, two ints (four chars) per block
    private static String decode(int[] data, int length) {
        char[] block = new char[4];
        char[] out = new char[data.length << 1];
        int[] key = keyTable.clone();

        for (int i = 0; i < data.length; i += 2) {
            opIndex2 = (opCounter + 35) % 128;

            block[0] = (char)(data[i] >> 16);
            block[1] = (char)data[i];
            block[2] = (char)(data[i + 1] >> 16);
            block[3] = (char)data[i + 1];

            // The four chars are decrypted in place. Because the key array is shared across all
            // blocks of one call, any state the cipher keeps in it carries over from block to
            // block.
            BlockCipher.cryptBlock(block, key, false);

            int pos = i << 1;
            out[pos] = block[0];
            out[pos + 1] = block[1];
            out[pos + 2] = block[2];
            out[pos + 3] = block[3];
        }

        // length must not be more than twice data.length, or the String constructor throws.
        String result = new String(out, 0, length);
        int counter = opCounter + 103;
        opIndex2 = counter % 128;
        if (counter % 2 == 0) {
            // integrity trap: throws on this counter state
            int trap = 43 / 0;
        }
        return result;
    }

}
