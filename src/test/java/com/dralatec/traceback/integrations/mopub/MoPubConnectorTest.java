/*
 * Exercises the MoPub connector under Robolectric by loading it into a TracebackAgent and then
 * comparing the event names and data it records. Tests either fire raw integration events at its
 * listeners, found by class simple name, or drive real SDK objects such as interstitial
 * activities, local broadcasts and native ad renderers. Every fire drains the main looper until
 * idle, so work posted there has recorded its events before the assertions run. Strings the
 * connector compares against are fetched by reflection from its own decoders rather than written
 * out. Coverage runs from start-up and teardown through browser, interstitial, MRAID,
 * rewarded-video, HTML banner and native ads.
 */
package com.dralatec.traceback.integrations.mopub;

import static com.dralatec.traceback.ConnectorAdListener.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.widget.FrameLayout;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.TracebackAgent;
import com.mopub.common.AdReport;
import com.mopub.common.MoPub;
import com.mopub.mobileads.BaseHtmlWebView;
import com.mopub.mobileads.BaseInterstitialActivity;
import com.mopub.mobileads.HtmlBannerWebView;
import com.mopub.mobileads.MoPubActivity;
import com.mopub.mobileads.MraidActivity;
import com.mopub.mobileads.MraidVideoPlayerActivity;
import com.mopub.mobileads.VastTracker;
import com.mopub.mobileads.VastVideoConfig;
import com.mopub.nativeads.MediaLayout;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeAdViewHelper;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.network.AdResponse;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class MoPubConnectorTest {
    /**
     * A store link whose id query parameter the tests expect back as the ad package, for example
     * "com.example.game".
     */
    private static final String CLICK_URL = "market://details?id=com.example.game";

    private Context context;
    private TracebackAgent agent;
    private DralatecConnector connector;

    @Before
    public void loadConnector() throws Exception {
        context = RuntimeEnvironment.getApplication();
        agent = new TracebackAgent(context);
        connector = agent.loadConnector(MoPubConnector.class.getName());
    }

    /**
     * Listeners are matched by simple class name, so renaming a listener class breaks this lookup.
     */
    private ConnectorAdListener listener(Class<?> type) {
        return agent.findListener(connector, type.getSimpleName());
    }

    /**
     * Fails the test unless agent.fire returns a positive count. It then drains the main looper so
     * that events posted by the handlers are recorded before the caller asserts.
     */
    private void fire(Class<?> listenerType, String baseName, JSONObject data, Object... args) {
        assertTrue(agent.fire(listener(listenerType), baseName, data, args) > 0);
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The events the connector sent, errors left out. */
    private List<String> events() {
        // Error records are skipped because the host can add them on its own, as the interstitial
        // test shows with its missing JavaScript error.
        List<String> names = new ArrayList<String>();
        for (TracebackAgent.Record record : agent.getRecords()) {
            if (!record.name.equals(TracebackAgent.ERROR)) {
                names.add(record.name);
            }
        }
        return names;
    }

    /**
     * Searches from the end, so the latest record of that name wins. If there is none, the test
     * fails with the full record list in the message.
     */
    private JSONObject last(String name) {
        List<TracebackAgent.Record> records = agent.getRecords();
        for (int i = records.size() - 1; i >= 0; i--) {
            if (records.get(i).name.equals(name)) {
                return records.get(i).data;
            }
        }
        throw new AssertionError(name + " not recorded: " + records);
    }

    /**
     * Takes alternate arguments as key and value. An odd count throws
     * ArrayIndexOutOfBoundsException, and a non-String key throws ClassCastException.
     */
    private static JSONObject json(Object... keysAndValues) throws Exception {
        JSONObject json = new JSONObject();
        for (int i = 0; i < keysAndValues.length; i += 2) {
            json.put((String) keysAndValues[i], keysAndValues[i + 1]);
        }
        return json;
    }

    /** A hidden value, got from the very decode call the connector compares against. */
    private static Object hidden(Class<?> owner, Class<?>[] types, Object... args) throws Exception {
        return hidden(owner, "decodeString", types, args);
    }

    /**
     * Calls the named decoder statically, since the target passed to invoke is null. setAccessible
     * lets the call reach it even when the decoder is not public.
     */
    private static Object hidden(Class<?> owner, String decoder, Class<?>[] types, Object... args) throws Exception {
        Method decode = owner.getDeclaredMethod(decoder, types);
        decode.setAccessible(true);
        return decode.invoke(null, args);
    }

    /**
     * Creates an interstitial activity whose intent holds an AdReport built from an HTML ad
     * response. The response carries the given creative id, an impression URL and a click URL, and
     * the connector reads the report on display.
     */
    private <T extends Activity> T interstitial(Class<T> type, String creativeId) {
        AdResponse response = new AdResponse("html", creativeId, "interstitial", "<html></html>",
                "https://imp.example.com/i?ad=1", "https://click.example.com/c");
        Intent intent = new Intent(context, type).putExtra(BaseInterstitialActivity.AD_REPORT_KEY, new AdReport(response));
        return Robolectric.buildActivity(type, intent).create().get();
    }

    @Test
    public void startAddsAListenerPerAdClassAndReportsVersions() {
        List<String> listeners = new ArrayList<String>();
        for (ConnectorAdListener listener : connector.getAdListeners()) {
            listeners.add(listener.getClass().getSimpleName());
        }
        // The listener order is part of this check. So are the six activity listeners and two view
        // listeners that loading must register.
        assertEquals(Arrays.asList("MoPubBrowserIntegration", "MoPubInterstitialIntegration", "MoPubRewardedVideoIntegration",
                "MoPubIntegration", "MoPubNativeIntegration", "MoPubNativeViewIntegration"), listeners);
        assertEquals(MoPub.SDK_VERSION, connector.getSdkVersion());
        assertEquals(MoPubConnector.CONNECTOR_VERSION, connector.getConnectorVersion());
        assertTrue(connector.getConnectorName() != null && connector.getMinAgentVersion() != null);
        assertEquals(6, agent.getActivityListeners().size());
        assertEquals(2, agent.getViewListeners().size());
    }

    @Test
    public void destroyRemovesEveryConfigThatSetupAdded() {
        // Destroying each ad listener in turn must unregister every activity and view listener
        // that setup added, leaving both counts at zero.
        for (ConnectorAdListener listener : connector.getAdListeners()) {
            listener.destroy();
        }
        assertEquals(0, agent.getActivityListeners().size());
        assertEquals(0, agent.getViewListeners().size());
    }

    @Test
    public void browserEventsCarryTheStorePackageOfTheClickUrl() throws Exception {
        // Display, click and close are fired in sequence. Only the display gets a click URL, yet
        // the store package parsed from it must show up on the displayed record.
        fire(MoPubBrowserIntegration.class, EVENT_INTG_AD_DISPLAYED, json(EVENT_KEY_CLICK_URL, CLICK_URL));
        fire(MoPubBrowserIntegration.class, EVENT_INTG_AD_CLICKED, json());
        fire(MoPubBrowserIntegration.class, EVENT_INTG_AD_CLOSED, json());
        assertEquals(Arrays.asList(EVENT_BROWSER_DISPLAYED, EVENT_BROWSER_CLICKED, EVENT_BROWSER_CLOSED), events());
        JSONObject displayed = last(EVENT_BROWSER_DISPLAYED);
        assertEquals("com.example.game", displayed.getString(EVENT_KEY_AD_PACKAGE));
        assertEquals(connector.getConnectorName(), displayed.getString(EVENT_KEY_PLGN));
        assertEquals(MoPub.SDK_VERSION, displayed.getString(EVENT_KEY_SIV));
    }

    @Test
    public void interstitialDisplayedCarriesItsAdResponse() throws Exception {
        MoPubActivity activity = interstitial(MoPubActivity.class, "creative-7");
        // The null and the activity are the extra arguments the integration receives. The
        // activity's AdReport supplies both the creative id "creative-7" and the "html"
        // integration type checked below.
        fire(MoPubInterstitialIntegration.class, EVENT_INTG_AD_DISPLAYED, json(), null, activity);
        JSONObject displayed = last(EVENT_AD_DISPLAYED);
        assertTrue(displayed.toString(), displayed.toString().contains("creative-7"));
        assertEquals("html", displayed.getString(EVENT_KEY_INTEGRATION));
        assertEquals(connector.getConnectorName(), displayed.getString(EVENT_KEY_PLGN));
        assertEquals(Advertising.AdType.INTERSTITIAL.getValue(), displayed.getInt(EVENT_KEY_AD_TYPE));
        // no JavaScript runs in this host, and the agent is told so
        assertEquals(TracebackAgent.ERROR, agent.getRecords().get(0).name);
    }

    @Test
    public void mraidInterstitialReadsTheResponseThroughItsController() throws Exception {
        // An MraidActivity must yield its creative id in the displayed record just as a
        // MoPubActivity does.
        MraidActivity activity = interstitial(MraidActivity.class, "creative-9");
        fire(MoPubInterstitialIntegration.class, EVENT_INTG_AD_DISPLAYED, json(), null, activity);
        assertTrue(last(EVENT_AD_DISPLAYED).toString().contains("creative-9"));
    }

    @Test
    public void interstitialClickImpressionAndClose() throws Exception {
        MoPubActivity activity = interstitial(MoPubActivity.class, "creative-7");
        fire(MoPubInterstitialIntegration.class, EVENT_INTG_AD_DISPLAYED, json(), null, activity);
        BaseHtmlWebView webView = new BaseHtmlWebView(activity);
        // This first click comes before performClick touches the web view, so it must be dropped.
        // The second click, after the touch, is reported with the package taken from the store
        // URL.
        fire(MoPubInterstitialIntegration.class, EVENT_INTG_AD_CLICKED, json(EVENT_KEY_CLICK_URL, CLICK_URL), webView, null);
        webView.performClick();
        fire(MoPubInterstitialIntegration.class, EVENT_INTG_AD_CLICKED, json(EVENT_KEY_CLICK_URL, CLICK_URL), webView, null);
        // Two custom events with the same destination must produce only one impression-extra
        // record. That destination must also reappear on the close record.
        fire(MoPubInterstitialIntegration.class, EVENT_CUSTOM, json(EVENT_KEY_DESTINATION_URL, "https://advertiser.example.com/"));
        fire(MoPubInterstitialIntegration.class, EVENT_CUSTOM, json(EVENT_KEY_DESTINATION_URL, "https://advertiser.example.com/"));
        fire(MoPubInterstitialIntegration.class, EVENT_INTG_AD_CLOSED, json(), null, activity);
        // the click before the user touched the ad is not reported, the impression only once
        assertEquals(Arrays.asList(EVENT_AD_DISPLAYED, EVENT_AD_CLICKED, EVENT_IMP_EXTRA, EVENT_AD_CLOSED), events());
        assertEquals("com.example.game", last(EVENT_AD_CLICKED).getString(EVENT_KEY_AD_PACKAGE));
        assertEquals("https://advertiser.example.com/", last(EVENT_AD_CLOSED).getString(EVENT_KEY_DESTINATION_URL));
    }

    private MraidVideoPlayerActivity videoPlayer(String impressionTracker) throws Exception {
        // A VAST config with a click-through URL, the creative id "vast-3", a media URL and one
        // impression tracker. It is stored in the intent under the key the connector itself
        // decodes.
        VastVideoConfig config = new VastVideoConfig(true, "https://advertiser.example.com/app", "vast-3",
                "https://cdn.example.com/v.mp4", Collections.singletonList(new VastTracker(impressionTracker)));
        String configKey = (String) hidden(MoPubAdIntegration.class, new Class<?>[]{char.class, int.class, int.class},
                '\0', 17, 553);
        Intent intent = new Intent(context, MraidVideoPlayerActivity.class).putExtra(configKey, config);
        return Robolectric.buildActivity(MraidVideoPlayerActivity.class, intent).create().get();
    }

    @Test
    public void rewardedVideoDisplayClickCompletionAndClose() throws Exception {
        MraidVideoPlayerActivity activity = videoPlayer("https://imp.example.com/v");
        // Action names for the click and completion broadcasts, taken from the connector's
        // decoders so they match what it listens for.
        String clickAction = (String) hidden(MoPubAdIntegration.class, new Class<?>[]{char.class, int.class, int.class},
                '\ue1f1', 35, 9);
        String completedAction = (String) hidden(MoPubRewardedVideoIntegration.class, new Class<?>[]{int[].class, int.class},
                new int[]{1715582709, 1222039722, 1957496133, 1051208482, -1939383440, 1088371343, 142334670, -318188281,
                        -2034522093, -645560350, 209528953, 80735115, -473974812, -649865942, -538747440, -1990116784,
                        -1120028795, -1510155461, -689491045, -1905890553}, 39);
        LocalBroadcastManager broadcasts = LocalBroadcastManager.getInstance(context);

        // Order matters here: display, then a click and a completion broadcast, then close, then a
        // second completion. That last one must produce no record because the ad is already
        // closed.
        fire(MoPubRewardedVideoIntegration.class, EVENT_INTG_AD_DISPLAYED, json(), null, activity);
        broadcasts.sendBroadcast(new Intent(clickAction));
        broadcasts.sendBroadcast(new Intent(completedAction));
        // LocalBroadcastManager delivers sendBroadcast through the main looper, so the looper is
        // drained before the close is fired.
        shadowOf(Looper.getMainLooper()).idle();
        fire(MoPubRewardedVideoIntegration.class, EVENT_INTG_AD_CLOSED, json(), null, activity);
        broadcasts.sendBroadcast(new Intent(completedAction));
        shadowOf(Looper.getMainLooper()).idle();

        // the video's click-through is its destination, reported as its impression once displayed
        assertEquals(Arrays.asList(EVENT_AD_DISPLAYED, EVENT_IMP_EXTRA, EVENT_AD_CLICKED, EVENT_VIDEO_COMPLETED,
                EVENT_AD_CLOSED), events());
        // The displayed record must carry the config's creative id and the rewarded-video type.
        // The click and completion records carry the click-through, as click URL and as
        // destination respectively.
        assertTrue(last(EVENT_AD_DISPLAYED).toString().contains("vast-3"));
        assertEquals(Advertising.AdType.REWARDED_VIDEO.getValue(), last(EVENT_AD_DISPLAYED).getInt(EVENT_KEY_AD_TYPE));
        assertEquals("https://advertiser.example.com/app", last(EVENT_AD_CLICKED).getString(EVENT_KEY_CLICK_URL));
        assertEquals("https://advertiser.example.com/app", last(EVENT_VIDEO_COMPLETED).getString(EVENT_KEY_DESTINATION_URL));
    }

    @Test
    public void videoTrackerAdvertiserIsKeptBesideTheClickThrough() throws Exception {
        // a tracker under the SDK's hidden prefix, naming the advertiser in its hidden query parameter
        String prefix = (String) hidden(MoPubAdIntegration.class, new Class<?>[]{char.class, int.class, int.class},
                '\0', 20, 395);
        // The tracker URL is the decoded prefix plus a query parameter whose decoded name is
        // URI-encoded and whose value is the advertiser host.
        String advertiserParameter = (String) hidden(BaseMoPubAdListener.class, "decode",
                new Class<?>[]{char.class, int.class, int.class}, '\0', 9, 413);
        fire(MoPubRewardedVideoIntegration.class, EVENT_INTG_AD_DISPLAYED, json(), null,
                videoPlayer(prefix + "?" + Uri.encode(advertiserParameter) + "=advertiser.example.com"));
        // The impression-extra record must hold both the advertiser read from the tracker and the
        // click-through as its destination.
        JSONObject impression = last(EVENT_IMP_EXTRA);
        assertEquals("advertiser.example.com", impression.getString(EVENT_KEY_ADVERTISER_ID));
        assertEquals("https://advertiser.example.com/app", impression.getString(EVENT_KEY_DESTINATION_URL));
    }

    @Test
    public void htmlBannerDisplayedAndClicked() throws Exception {
        // The banner is touched before the click event is fired, so the click is reported with the
        // banner ad type. The display event needs no extra arguments.
        HtmlBannerWebView banner = new HtmlBannerWebView(context);
        fire(MoPubIntegration.class, EVENT_INTG_AD_DISPLAYED, json());
        banner.performClick();
        fire(MoPubIntegration.class, EVENT_INTG_AD_CLICKED, json(EVENT_KEY_CLICK_URL, CLICK_URL), banner, null);
        assertEquals(Arrays.asList(EVENT_AD_DISPLAYED, EVENT_AD_CLICKED), events());
        assertEquals(Advertising.AdType.BANNER.getValue(), last(EVENT_AD_CLICKED).getInt(EVENT_KEY_AD_TYPE));
    }

    /**
     * Wraps a base ad in a NativeAd that has one impression URL and one click URL set on the
     * NativeAd itself.
     */
    private static NativeAd nativeAd(String adUnitId, MoPubStaticNativeAdRenderer renderer, StaticNativeAd baseAd) {
        return new NativeAd(adUnitId, renderer, baseAd, new HashSet<String>(Arrays.asList("https://imp.example.com/n")),
                new HashSet<String>(Arrays.asList("https://click.example.com/n")));
    }

    @Test
    public void nativeImpressionAndClickThroughTheViewHelperHook() throws Exception {
        // Binding the view through NativeAdViewHelper.getAdView lets the connector find this ad
        // for the view. Then the base ad's own impression and click produce the display and click
        // records.
        StaticNativeAd baseAd = new StaticNativeAd();
        baseAd.addImpressionTracker("https://imp.example.com/n");
        FrameLayout view = new FrameLayout(context);
        NativeAdViewHelper.getAdView(view, nativeAd("unit-1", new MoPubStaticNativeAdRenderer(), baseAd));
        baseAd.recordImpression(view);
        baseAd.handleClick(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(EVENT_AD_DISPLAYED, EVENT_AD_CLICKED), events());
        JSONObject displayed = last(EVENT_AD_DISPLAYED);
        assertEquals(Advertising.AdType.NATIVE.getValue(), displayed.getInt(EVENT_KEY_AD_TYPE));
        assertTrue(displayed.toString().contains("unit-1"));
        // The ad hash is the base ad's hashCode in hexadecimal.
        assertEquals(Integer.toHexString(baseAd.hashCode()), displayed.getString(EVENT_KEY_AD_HASH));
    }

    @Test
    public void nativeAdWithoutImpressionTrackersIsNotReported() {
        // The base ad has no impression tracker, so its impression must produce no events, even
        // though the NativeAd holds its own tracker set.
        StaticNativeAd baseAd = new StaticNativeAd();
        FrameLayout view = new FrameLayout(context);
        NativeAdViewHelper.getAdView(view, nativeAd("unit-2", new MoPubStaticNativeAdRenderer(), baseAd));
        baseAd.recordImpression(view);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Collections.emptyList(), events());
    }

    @Test
    public void nativeTrackedThroughTheViewListenerAndViewsBoundLater() throws Exception {
        // No view helper is used here; the view listener gets the rendered view with a display
        // event instead. That fired display produces no display record, and only the click after
        // performClick is recorded.
        MoPubStaticNativeAdRenderer renderer = new MoPubStaticNativeAdRenderer();
        StaticNativeAd firstAd = new StaticNativeAd();
        firstAd.addImpressionTracker("https://imp.example.com/1");
        nativeAd("unit-3", renderer, firstAd);
        FrameLayout firstView = new FrameLayout(context);
        renderer.renderAdView(firstView, firstAd);
        fire(MoPubNativeViewIntegration.class, EVENT_INTG_AD_DISPLAYED, json(), firstView);
        firstView.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(Arrays.asList(EVENT_AD_CLICKED), events());

        // a view the renderer binds later is tracked from the next frame on
        StaticNativeAd laterAd = new StaticNativeAd();
        laterAd.addImpressionTracker("https://imp.example.com/2");
        nativeAd("unit-4", renderer, laterAd);
        FrameLayout laterView = new FrameLayout(context);
        renderer.renderAdView(laterView, laterAd);
        // A frame tick lets the view listener pick up laterView before its impression, and that
        // impression must be reported with unit-4.
        agent.onFrame();
        laterAd.recordImpression(laterView);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(last(EVENT_AD_DISPLAYED).toString().contains("unit-4"));
    }

    @Test
    public void nativeViewFilterKeepsOnlyViewsWithANativeClickListener() {
        // A view the renderer bound must pass this filter. A plain layout must be rejected, and so
        // must a MediaLayout, even one the renderer rendered into.
        MoPubNativeViewIntegration integration = (MoPubNativeViewIntegration) listener(MoPubNativeViewIntegration.class);
        FrameLayout adView = new FrameLayout(context);
        new MoPubStaticNativeAdRenderer().renderAdView(adView, new StaticNativeAd());
        MediaLayout mediaLayout = new MediaLayout(context);
        new MoPubStaticNativeAdRenderer().renderAdView(mediaLayout, new StaticNativeAd());
        assertTrue(integration.isKeepableView(adView));
        assertEquals(false, integration.isKeepableView(new FrameLayout(context)));
        assertEquals(false, integration.isKeepableView(mediaLayout));
    }
}
