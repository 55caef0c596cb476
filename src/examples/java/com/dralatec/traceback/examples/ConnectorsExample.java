/*
 * Builds a TracebackAgent on the Robolectric application, loads the MoPub, InMobi and Chartboost
 * connectors into it, and then feeds each connector what a live ad would cause. The interstitial
 * and banner listeners are reached through agent.fire after findListener looks them up by name.
 * The native ad and the Chartboost view are driven through their own objects. idle runs the work
 * posted to the main looper between steps, and the records are printed only after every step.
 */
package com.dralatec.traceback.examples;

import static com.dralatec.traceback.ConnectorAdListener.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;

import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.TracebackAgent;
import com.dralatec.traceback.integrations.chartboost.ChartboostConnector;
import com.dralatec.traceback.integrations.inmobi.InMobiConnector;
import com.inmobi.ads.InMobiBanner;
import com.mopub.common.AdReport;
import com.mopub.mobileads.BaseHtmlWebView;
import com.mopub.mobileads.BaseInterstitialActivity;
import com.mopub.mobileads.MoPubActivity;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeAdViewHelper;
import com.mopub.nativeads.StaticNativeAd;
import com.mopub.network.AdResponse;

import java.util.Collections;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The connectors' start: does the agent's part with the stand-in agent and stand-in ads built from
 * the system properties given (see README), then prints every event and error the agent recorded.
 */
@RunWith(RobolectricTestRunner.class)
public class ConnectorsExample {

    @Test
    public void run() throws Exception {
        // Each input falls back to its default when the property is absent; a placement that is
        // not a decimal long makes Long.parseLong throw before anything is built.
        String creative = System.getProperty("creative", "creative-1");
        String clickUrl = System.getProperty("clickUrl", "market://details?id=com.example.game");
        String adUnit = System.getProperty("adUnit", "native-unit-1");
        long placement = Long.parseLong(System.getProperty("placement", "1234567"));

        Context context = RuntimeEnvironment.getApplication();
        TracebackAgent agent = new TracebackAgent(context);
        // MoPubConnector is named by a string literal, not a class literal, so this file never
        // refers to that class directly.
        DralatecConnector mopub = agent.loadConnector("com.dralatec.traceback.integrations.mopub.MoPubConnector");
        DralatecConnector inmobi = agent.loadConnector(InMobiConnector.class.getName());
        // The cast gives access to setAdView, which only ChartboostConnector declares.
        ChartboostConnector chartboost = (ChartboostConnector) agent.loadConnector(ChartboostConnector.class.getName());

        // MoPub interstitial: display, click, close
        AdResponse response = new AdResponse("html", creative, "interstitial", "<html></html>",
                "https://imp.example.com/i", "https://click.example.com/c");
        // create runs only onCreate, with the AdReport built from the response above as an extra.
        Activity activity = Robolectric.buildActivity(MoPubActivity.class, new Intent(context, MoPubActivity.class)
                .putExtra(BaseInterstitialActivity.AD_REPORT_KEY, new AdReport(response))).create().get();
        BaseHtmlWebView adWebView = new BaseHtmlWebView(activity);
        adWebView.performClick();
        // The trailing arguments follow the order the interstitial listeners read, a WebView first
        // and an Activity second: display and close pass null then the activity, and the click
        // passes the web view.
        agent.fire(agent.findListener(mopub, "MoPubInterstitialIntegration"), EVENT_INTG_AD_DISPLAYED, new JSONObject(), null, activity);
        // Lets whatever the displayed event posted to the main looper run before the click is
        // fired.
        idle();
        agent.fire(agent.findListener(mopub, "MoPubInterstitialIntegration"), EVENT_INTG_AD_CLICKED,
                new JSONObject().put(EVENT_KEY_CLICK_URL, clickUrl), adWebView, null);
        agent.fire(agent.findListener(mopub, "MoPubInterstitialIntegration"), EVENT_INTG_AD_CLOSED, new JSONObject(), null, activity);

        // MoPub native ad: impression and click, tracked through the native view helper
        StaticNativeAd nativeAd = new StaticNativeAd();
        nativeAd.addImpressionTracker("https://imp.example.com/n");
        FrameLayout nativeView = new FrameLayout(context);
        NativeAdViewHelper.getAdView(nativeView, new NativeAd(adUnit, new MoPubStaticNativeAdRenderer(), nativeAd,
                Collections.singleton("https://imp.example.com/n"), Collections.singleton(clickUrl)));
        // Impression and click go straight to the native ad once getAdView has tied nativeView to
        // it; idle then runs any main-looper work they queued.
        nativeAd.recordImpression(nativeView);
        nativeAd.handleClick(nativeView);
        idle();

        // InMobi banner: display and click
        WebView bannerView = (WebView) new InMobiBanner(context, placement).getChildAt(0);
        agent.fire(agent.findListener(inmobi, "InMobiIntegration"), EVENT_INTG_AD_DISPLAYED,
                new JSONObject().put(EVENT_KEY_AD_HASH, creative), bannerView);
        agent.fire(agent.findListener(inmobi, "InMobiIntegration"), EVENT_INTG_AD_CLICKED,
                new JSONObject().put(EVENT_KEY_CLICK_SOURCE, "tap"), bannerView);

        // Chartboost: the ad view is laid out
        View chartboostView = new View(context);
        // The layout listener is added before layout is called, so the bounds change from zero to
        // 320 by 50 reaches it.
        chartboost.setAdView(chartboostView);
        chartboostView.layout(0, 0, 320, 50);

        for (TracebackAgent.Record record : agent.getRecords()) {
            System.out.println(record);
        }
    }

    /**
     * Runs the tasks queued on the main looper so far.
     */
    private static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
