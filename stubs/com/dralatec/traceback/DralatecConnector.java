// Stand-in for the tracking agent's connector base class: what a connector plug-in extends.
package com.dralatec.traceback;

import android.content.Context;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;

public abstract class DralatecConnector {
    private final IAgent agent;
    private final List<ConnectorAdListener> adListeners = new ArrayList<ConnectorAdListener>();
    private String webViewJs;

    /** The agent creates every connector with the app's context and itself. */
    public DralatecConnector(Context context, IAgent agent) {
        this.agent = agent;
    }

    public IAgent getAgent() {
        return agent;
    }

    public abstract void initialize() throws UnsupportedEncodingException;

    public abstract String getConnectorName();

    public abstract String getConnectorDisplayName();

    public abstract String getConnectorVersion();

    public abstract String getSdkVersion();

    public abstract String getMinAgentVersion();

    public abstract String getMinSdkVersion();

    public abstract String getMaxSdkVersion();

    public void addAdListener(ConnectorAdListener listener) {
        adListeners.add(listener);
    }

    public List<ConnectorAdListener> getAdListeners() {
        return adListeners;
    }

    /** Script the agent's utils functions run; this host runs no JavaScript, so it is not kept. */
    public void loadUtilsJs(String script, String objectName, String methodName) {
    }

    /** Script the agent injects into watched web views. */
    public void loadWebViewJs(String script, String objectName, String methodName) {
        webViewJs = script;
    }

    public String getWebViewJs() {
        return webViewJs;
    }
}
