/*
 * Drives the InMobi connector's two ad listeners through a TracebackAgent under Robolectric and
 * checks the events it records. Setup loads the connector, looks up its integration and ad-event
 * listeners by name, and builds a banner whose first child web view is passed along with
 * integration events. Each test fires raw integration events in a set order, then compares the
 * recorded event names and data. The tests cover start-up, a banner display, a plain click, and a
 * click that expands the ad so that the ad-event listener reports a second display, click and
 * close.
 */
package com.dralatec.traceback.integrations.inmobi;

import static com.dralatec.traceback.ConnectorAdListener.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.webkit.WebView;

import com.dralatec.traceback.Advertising;
import com.dralatec.traceback.ConnectorAdListener;
import com.dralatec.traceback.DralatecConnector;
import com.dralatec.traceback.TracebackAgent;
import com.inmobi.ads.InMobiBanner;
import com.inmobi.sdk.InMobiSdk;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class InMobiConnectorTest {
    private TracebackAgent agent;
    private DralatecConnector connector;
    private ConnectorAdListener integration;
    private ConnectorAdListener adEvents;
    private WebView bannerView;

    @Before
    public void loadConnector() throws Exception {
        agent = new TracebackAgent(RuntimeEnvironment.getApplication());
        connector = agent.loadConnector(InMobiConnector.class.getName());
        integration = agent.findListener(connector, "InMobiIntegration");
        adEvents = agent.findListener(connector, "AdEventListener");
        // The placement id 4028 given here is what later tests look for as a quoted string in the
        // recorded data. The cast holds only if the banner's first child is a WebView.
        bannerView = (WebView) new InMobiBanner(RuntimeEnvironment.getApplication(), 4028L).getChildAt(0);
    }

    /**
     * Names of every recorded event in order, errors included, so a test can compare the whole
     * sequence in one assertion.
     */
    private List<String> events() {
        List<String> names = new ArrayList<String>();
        for (TracebackAgent.Record record : agent.getRecords()) {
            names.add(record.name);
        }
        return names;
    }

    /**
     * Data of the most recent record; this throws if nothing has been recorded yet.
     */
    private JSONObject last() {
        return agent.getRecords().get(agent.getRecords().size() - 1).data;
    }

    /**
     * Event data with the fixed ad hash "a1b2" and the given click source. The expanding test
     * varies the click source to turn a plain click into an expanding one.
     */
    private static JSONObject event(String clickSource) throws Exception {
        return new JSONObject().put(EVENT_KEY_AD_HASH, "a1b2").put(EVENT_KEY_CLICK_SOURCE, clickSource);
    }

    @Test
    public void startAddsBothListenersAndReportsVersions() {
        // Loading must register two ad listeners and one view listener, and the reported SDK
        // version must match InMobiSdk's own.
        assertEquals(2, connector.getAdListeners().size());
        assertTrue(integration != null && adEvents != null);
        assertEquals(InMobiSdk.getVersion(), connector.getSdkVersion());
        assertTrue(connector.getConnectorName() != null && connector.getConnectorVersion() != null);
        assertEquals(1, agent.getViewListeners().size());
    }

    @Test
    public void bannerDisplayedCarriesTheBannersId() throws Exception {
        agent.fire(integration, EVENT_INTG_AD_DISPLAYED, event("tap"), bannerView);
        assertEquals(Arrays.asList(EVENT_AD_DISPLAYED), events());
        // The banner's placement id from setup must appear quoted, and the ad type must be banner.
        assertTrue(last().toString(), last().toString().contains("\"4028\""));
        assertEquals(Advertising.AdType.BANNER.getValue(), last().getInt(EVENT_KEY_AD_TYPE));
    }

    @Test
    public void plainClickIsReportedWithTheDisplayedData() throws Exception {
        agent.fire(integration, EVENT_INTG_AD_DISPLAYED, new JSONObject().put("creative", "c-5"), bannerView);
        agent.fire(integration, EVENT_INTG_AD_CLICKED, event("tap"), bannerView);
        assertEquals(Arrays.asList(EVENT_AD_DISPLAYED, EVENT_AD_CLICKED), events());
        // The click record carries the data sent with the earlier display, which is why the
        // creative field "c-5" shows up here.
        assertEquals("c-5", last().getString("creative"));
        assertTrue(last().toString().contains("\"4028\""));
    }

    @Test
    public void expandingClickHandsTheExpandedAdToAdEventListener() throws Exception {
        // The expanding click source comes from the integration's own decoder, called by
        // reflection. That way the test matches the text the integration compares against without
        // spelling it out.
        Method decode = InMobiIntegration.class.getDeclaredMethod("decodeString", char.class, int.class, int.class);
        decode.setAccessible(true);
        String expandingSource = (String) decode.invoke(null, '\0', 6, 134);

        agent.fire(integration, EVENT_INTG_AD_DISPLAYED, new JSONObject().put("creative", "c-5"), bannerView);
        // This ad-event click comes before any expansion, so it must produce no record.
        agent.fire(adEvents, EVENT_INTG_AD_CLICKED, event("tap"));
        agent.fire(integration, EVENT_INTG_AD_CLICKED, event(expandingSource), bannerView);
        agent.fire(adEvents, EVENT_INTG_AD_DISPLAYED, new JSONObject());
        JSONObject expandedDisplay = last();
        // After the expansion the ad-event listener's click and close are reported, but the click
        // fired after the close must not be.
        agent.fire(adEvents, EVENT_INTG_AD_CLICKED, new JSONObject());
        agent.fire(adEvents, EVENT_INTG_AD_CLOSED, new JSONObject());
        agent.fire(adEvents, EVENT_INTG_AD_CLICKED, new JSONObject());

        // nothing before the expansion, nothing after the expanded ad closed
        assertEquals(Arrays.asList(EVENT_AD_DISPLAYED, EVENT_AD_EXPANDED, EVENT_AD_DISPLAYED, EVENT_AD_CLICKED,
                EVENT_AD_CLOSED), events());
        // Record 1 is the expanded event, and it must also carry the banner's id.
        assertTrue(agent.getRecords().get(1).data.toString().contains("\"4028\""));
        // The expanded display takes its hash from the expanding click and its creative and banner
        // id from the original display.
        assertEquals("a1b2", expandedDisplay.getString(EVENT_KEY_AD_HASH));
        assertEquals("c-5", expandedDisplay.getString("creative"));
        assertTrue(expandedDisplay.toString().contains("\"4028\""));
    }
}
