/*
 * Tracks MoPub rewarded video ads, reported as AdType.REWARDED_VIDEO, through two activity
 * classes: RewardedMraidActivity and MraidVideoPlayerActivity. setupListeners and destroy add and
 * remove activity listeners for both, and register maps the displayed, clicked and closed events
 * to sendAdDisplayed, handleClick and closeAd. showAd picks a path by activity type and registers
 * a local broadcast receiver for that path. closeAd unregisters whichever receivers are set and
 * clears their fields.
 */
package com.dralatec.traceback.integrations.mopub;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.IntentFilter;
import android.support.v4.content.LocalBroadcastManager;
import android.webkit.WebView;

import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.RewardedMraidActivity;
import com.mopub.mobileads.VastVideoConfig;
import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.WebViewClientWrapper;

import java.io.UnsupportedEncodingException;

import org.json.JSONObject;

/**
 * Agent event integration for MoPub's Rewarded Video.
 */
final class MoPubRewardedVideoIntegration extends MoPubAdIntegration {

    /**
     * Key used by decodeString. Each call hands BlockCipher.cryptBlock a clone, so this array never
     * changes between calls.
     */
    private static int[] cipherKey = {-1756025294, 1104416401, -1096709721, -266181427, -474948826, 126919841, 990699009,
            -1358595688, -389441223, -1706763920, 593088858, 1733454509, -1438459211, -1519780301, -808910457,
            -1324293408, 1261174492, -854663515};

    /**
     * Set by registerRewardedReceiver and cleared by closeAd; it is null while no
     * RewardedMraidActivity receiver is registered.
     */
    private BroadcastReceiver rewardedReceiver;
    /**
     * Set by showAd for a MraidVideoPlayerActivity with a rewarded VAST config, and cleared by
     * closeAd.
     */
    private BroadcastReceiver videoPlayerReceiver;
    
    /**
     * Constructor.
     * 
     * @param connector {@link DralatecConnector} that we are integrating for.
     */
    MoPubRewardedVideoIntegration(DralatecConnector connector)
            throws UnsupportedEncodingException {
        super(connector);
    }

    @Override
    public void setupListeners() {
        // Any Throwable is caught here, for example a NoClassDefFoundError when
        // RewardedMraidActivity is absent, so the MraidVideoPlayerActivity listener below is still
        // set up.
        try {
            getAgent().setupActivityListener(
                    createEventWithSuccess(RewardedMraidActivity.class.getName(),
                    decodeString(new int[]{1593400983, 1181880859, 1707329776, -1043462615, 209528953, 80735115,
                    1579002402, -1088595755, 1459908530, -1920724704}, 18).intern()));
        } catch (Throwable t) {
            // Failures here are ignored.
        }
            
        // Uses createEventObject rather than createEventWithSuccess, and shares the 18-char
        // decoded string with the listener above.
        getAgent().setupActivityListener(
                createEventObject(MraidVideoPlayerActivity.class.getName(), 
                decodeString(new int[]{1593400983, 1181880859, 1707329776, -1043462615, 209528953, 80735115,
                1579002402, -1088595755, 1459908530, -1920724704}, 18).intern()));
    }

    @Override
    public void register() {
        // All three keys share the same 1-char and 18-char decoded suffixes and differ only in the
        // event prefix.
        registerForEvent(EVENT_INTG_AD_DISPLAYED + 
                decodeString(new int[]{-961026375, 1026854888}, 1).intern() +
                decodeString(new int[]{1593400983, 1181880859, 1707329776, -1043462615, 209528953, 80735115,
                1579002402, -1088595755, 1459908530, -1920724704}, 18).intern(), new LocalEvent() {
            
            @Override
            public void onEvent(JSONObject eventJSON, Object... args) {
                // Here and in the closed handler, args index 1 carries the Activity; the clicked
                // handler instead reads a WebView at index 0 and a WebViewClientWrapper at index
                // 1.
                sendAdDisplayed(eventJSON, (Activity) getParam(1, args));
            }
        });

        registerForEvent(EVENT_INTG_AD_CLICKED + 
                decodeString(new int[]{-961026375, 1026854888}, 1).intern() +
                decodeString(new int[]{1593400983, 1181880859, 1707329776, -1043462615, 209528953, 80735115,
                1579002402, -1088595755, 1459908530, -1920724704}, 18).intern(), new LocalEvent() {
            
            @Override
            public void onEvent(JSONObject eventJSON, Object... args) {
                handleClick(eventJSON, (WebView) getParam(0, args), (WebViewClientWrapper) getParam(1, args));
            }
        });

        registerForEvent(EVENT_INTG_AD_CLOSED + 
                decodeString(new int[]{-961026375, 1026854888}, 1).intern() +
                decodeString(new int[]{1593400983, 1181880859, 1707329776, -1043462615, 209528953, 80735115,
                1579002402, -1088595755, 1459908530, -1920724704}, 18).intern(), new LocalEvent() {
            
            @Override
            public void onEvent(JSONObject eventJSON, Object... args) {
                closeAd(eventJSON, (Activity) getParam(1, args));
            }
        });
    }

    @Override
    public void destroy() {
        // Mirrors setupListeners with the same guard, so a failure for RewardedMraidActivity does
        // not stop removal of the MraidVideoPlayerActivity listener.
        try {
            getAgent().removeActivityListener(createEventWithSuccess(
                    RewardedMraidActivity.class.getName(),
                    decodeString(new int[]{1593400983, 1181880859, 1707329776, -1043462615, 209528953, 80735115,
                    1579002402, -1088595755, 1459908530, -1920724704}, 18).intern()));
        } catch (Throwable t) {
            // Failures here are ignored.
        }
        
        getAgent().removeActivityListener(createEventObject(MraidVideoPlayerActivity.class.getName(),
                decodeString(new int[]{1593400983, 1181880859, 1707329776, -1043462615, 209528953, 80735115,
                1579002402, -1088595755, 1459908530, -1920724704}, 18).intern()));
    }
    
    @Override
    final Advertising.AdType getAdType() {
        return Advertising.AdType.REWARDED_VIDEO;
    }
    
    @Override
    final void showAd(Activity activity, Runnable dismissRunnable) {
        // A RewardedMraidActivity is fully handled there. A false result means the activity is of
        // another type or the class is missing, and the code falls through to the checks below.
        if (registerRewardedReceiver(activity, dismissRunnable)) {
            return;
        }

        if (activity instanceof MraidVideoPlayerActivity) {
            VastVideoConfig vastVideoConfig = getVastConfig(activity);
            // A missing or non-rewarded VAST config returns without running dismissRunnable or
            // registering any receiver.
            if (vastVideoConfig == null || !vastVideoConfig.isRewardedVideo()) {
                return;
            }
            setupVideoAd((MraidVideoPlayerActivity) activity, vastVideoConfig, dismissRunnable);

            registerClickReceiver(activity);

            IntentFilter intentFilter = new IntentFilter();
            // This action array shares its first twelve ints with the one in
            // registerRewardedReceiver, but it is longer there and keeps 42 chars against 39 here.
            intentFilter.addAction(decodeString(new int[]{1715582709, 1222039722, 1957496133, 1051208482,
                    -1939383440, 1088371343, 142334670, -318188281, -2034522093, -645560350, 209528953, 80735115,
                    -473974812, -649865942, -538747440, -1990116784, -1120028795, -1510155461, -689491045,
                    -1905890553}, 39).intern());
            // The receiver is handed this integration and is unregistered later by closeAd.
            videoPlayerReceiver = new RewardedEventReceiver(this);

            LocalBroadcastManager.getInstance(activity).registerReceiver(videoPlayerReceiver, intentFilter);
        } else {
            // Any activity of another type is dismissed at once.
            dismissRunnable.run();
        }
    }
    
    /**
     * Hands a RewardedMraidActivity to handleMraidActivity with dismissRunnable, then registers
     * rewardedReceiver for a 42-char decoded action on that activity's LocalBroadcastManager and
     * returns true. It returns false for any other activity.
     */
    private boolean registerRewardedReceiver(Activity activity, final Runnable dismissRunnable) {
        try {
            // The instanceof check needs RewardedMraidActivity to be loaded, so when the class is
            // absent it throws NoClassDefFoundError, which the catch turns into false.
            if (activity instanceof RewardedMraidActivity) {
                handleMraidActivity((RewardedMraidActivity) activity, dismissRunnable);
                
                IntentFilter intentFilter = new IntentFilter();
                intentFilter.addAction(decodeString(new int[]{1715582709, 1222039722, 1957496133, 1051208482,
                        -1939383440, 1088371343, 142334670, -318188281, -2034522093, -645560350, 209528953, 80735115,
                        -1685333500, 877822300, -785313838, -244276844, -929596566, 1285092208, -1536762648,
                        -1443446671, 720586693, 285239210}, 42).intern());
                rewardedReceiver = new RewardedEventReceiver(this);
                
                LocalBroadcastManager
                .getInstance(activity).registerReceiver(rewardedReceiver, intentFilter);
                return true;
            }
        } catch (NoClassDefFoundError e) {
            // If RewardedMraidActivity isn't on the classpath, we ignore this. 
            return false;
        }
        return false;
    }
    
    @Override
    final boolean isShowing(Activity activity) {
        if (activity instanceof MraidVideoPlayerActivity) {
            VastVideoConfig vastVideoConfig = getVastConfig(activity);
            if (vastVideoConfig == null || !vastVideoConfig.isRewardedVideo()) {
                return true;
            }
        }
        return false;
    }
    
    @Override
    final void closeAd(JSONObject eventJSON, Activity activity) {
        // The parent's close runs first. Each receiver is then unregistered through the given
        // activity's LocalBroadcastManager and its field is nulled, so a repeated close skips it
        // instead of unregistering it twice.
        super.closeAd(eventJSON, activity);
        
        if (videoPlayerReceiver != null) {
            LocalBroadcastManager
                .getInstance(activity).unregisterReceiver(videoPlayerReceiver);
            videoPlayerReceiver = null;
        }
        
        if (rewardedReceiver != null) {
            LocalBroadcastManager
                .getInstance(activity).unregisterReceiver(rewardedReceiver);
            rewardedReceiver = null;
        }
    }

    /**
     * Decrypts an obfuscated string, two chars per int, and returns its first {@code size} chars.
     */
    private static String decodeString(int[] encoded, int size) {
        char[] block = new char[4];
        char[] decoded = new char[encoded.length << 1];
        int[] key = cipherKey.clone();
        for (int i = 0; i < encoded.length; i += 2) {
            block[0] = (char) (encoded[i] >> 16);
            block[1] = (char) encoded[i];
            block[2] = (char) (encoded[i + 1] >> 16);
            block[3] = (char) encoded[i + 1];
            BlockCipher.cryptBlock(block, key, false);
            int offset = i << 1;
            decoded[offset] = block[0];
            decoded[offset + 1] = block[1];
            decoded[offset + 2] = block[2];
            decoded[offset + 3] = block[3];
        }
        return new String(decoded, 0, size);
    }
}
