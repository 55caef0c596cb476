/*
 * Checks under Robolectric that the Chartboost connector, once handed an ad view, records exactly
 * one testing-display event with visible set to true when that view is laid out.
 */
package com.dralatec.traceback.integrations.chartboost;

import static org.junit.Assert.assertEquals;

import android.view.View;

import com.dralatec.traceback.TracebackAgent;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class ChartboostConnectorTest {

    @Test
    public void layoutChangeOfTheAdViewTurnsTheTestingDisplayOn() throws Exception {
        TracebackAgent agent = new TracebackAgent(RuntimeEnvironment.getApplication());
        ChartboostConnector connector = (ChartboostConnector) agent.loadConnector(ChartboostConnector.class.getName());
        View adView = new View(RuntimeEnvironment.getApplication());
        connector.setAdView(adView);

        // Laying the view out at 320 by 50 is the only trigger in this test, and no event is fired
        // through the agent directly.
        adView.layout(0, 0, 320, 50);

        assertEquals(1, agent.getRecords().size());
        TracebackAgent.Record record = agent.getRecords().get(0);
        assertEquals(TracebackAgent.AD_TESTING_DISPLAY, record.name);
        assertEquals(true, record.data.getBoolean("visible"));
    }
}
