package com.dralatec.traceback.integrations.chartboost;

import android.content.Context;
import android.view.View;

import com.dralatec.traceback.IAgent;
import com.dralatec.traceback.DralatecConnector;

/**
 * Chartboost connector: turns on the agent's ad-testing display over the Chartboost ad view when
 * that view is laid out anew.
 */
public class ChartboostConnector extends DralatecConnector {
    private static final String CONNECTOR_VERSION = "1.0.0";
    private static final String MIN_AGENT_VERSION = "1.0.0";
    private View adView;

    public ChartboostConnector(Context context, IAgent agent) {
        super(context, agent);
    }

    @Override
    public void initialize() {
    }

    /**
     * The agent hands the connector the Chartboost ad view it found.
     */
    public void setAdView(View adView) {
        this.adView = adView;
        adView.addOnLayoutChangeListener(new LayoutChangeListener(this));
    }

    final void displayAdForTesting(boolean show) {
        getAgent().setAdTestingDisplay(adView, show);
    }

    @Override
    public String getConnectorName() {
        return "chartboost";
    }

    @Override
    public String getConnectorDisplayName() {
        return "Chartboost";
    }

    @Override
    public String getConnectorVersion() {
        return CONNECTOR_VERSION;
    }

    // No Chartboost SDK is linked with this connector: no version to tell.
    @Override
    public String getSdkVersion() {
        return null;
    }

    @Override
    public String getMinAgentVersion() {
        return MIN_AGENT_VERSION;
    }

    @Override
    public String getMinSdkVersion() {
        return null;
    }

    @Override
    public String getMaxSdkVersion() {
        return null;
    }
}
