// Stand-in for the tracking agent's ad listener base class: event names and keys, event
// registration, sending events and the main-thread helpers the connectors' listeners use.
package com.dralatec.traceback;

import android.os.Handler;
import android.os.Looper;

import java.io.UnsupportedEncodingException;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONObject;

public abstract class ConnectorAdListener {
    // Events the agent fires at listeners (by base name; no base is a prefix of another).
    public static final String EVENT_INTG_AD_DISPLAYED = "intg.displayed";
    public static final String EVENT_INTG_AD_DISPLAYED_EXTRA = "intg.extra";
    public static final String EVENT_INTG_AD_CLICKED = "intg.clicked";
    public static final String EVENT_INTG_AD_CLOSED = "intg.closed";
    public static final String EVENT_CUSTOM = "intg.custom";
    // Events the listeners send to the agent.
    public static final String EVENT_AD_DISPLAYED = "adDisplayed";
    public static final String EVENT_AD_CLICKED = "adClicked";
    public static final String EVENT_AD_CLOSED = "adClosed";
    public static final String EVENT_AD_EXPANDED = "adExpanded";
    public static final String EVENT_IMP_EXTRA = "impressionExtra";
    public static final String EVENT_VIDEO_COMPLETED = "videoCompleted";
    public static final String EVENT_BROWSER_DISPLAYED = "browserDisplayed";
    public static final String EVENT_BROWSER_CLICKED = "browserClicked";
    public static final String EVENT_BROWSER_CLOSED = "browserClosed";
    // Keys of the events' JSON.
    public static final String EVENT_KEY_AD_TYPE = "adType";
    public static final String EVENT_KEY_AD_HASH = "adHash";
    public static final String EVENT_KEY_AD_PACKAGE = "adPackage";
    public static final String EVENT_KEY_CLICK_URL = "clickUrl";
    public static final String EVENT_KEY_CLICK_SOURCE = "clickSource";
    public static final String EVENT_KEY_DESTINATION_URL = "destinationUrl";
    public static final String EVENT_KEY_FINAL_URL = "finalUrl";
    public static final String EVENT_KEY_SOURCE_URL = "sourceUrl";
    public static final String EVENT_KEY_ADVERTISER_ID = "advertiserId";
    public static final String EVENT_KEY_ADVERTISER_ID_TYPE = "advertiserIdType";
    public static final String EVENT_KEY_ADVERTISER_ID_SOURCE = "advertiserIdSource";
    public static final String EVENT_KEY_EMPTY = "empty";
    public static final String EVENT_KEY_INTEGRATION = "integration";
    public static final String EVENT_KEY_PLGN = "plgn";
    public static final String EVENT_KEY_IV = "iv";
    public static final String EVENT_KEY_SIV = "siv";
    public static final String EVENT_KEY_TIMESTAMP = "timestamp";

    private final DralatecConnector connector;
    private final Map<String, LocalEvent> registeredEvents = new LinkedHashMap<String, LocalEvent>();
    private final Handler mainHandler = new Handler(Looper.getMainLooper());

    public ConnectorAdListener(DralatecConnector connector) {
        this.connector = connector;
    }

    public abstract void setupListeners();

    public abstract void register();

    public abstract void destroy();

    public DralatecConnector getConnector() {
        return connector;
    }

    public IAgent getAgent() {
        return connector.getAgent();
    }

    public String getWebViewJs() {
        return connector.getWebViewJs();
    }

    public void registerForEvent(String eventName, LocalEvent event) {
        registeredEvents.put(eventName, event);
    }

    Map<String, LocalEvent> getRegisteredEvents() {
        return registeredEvents;
    }

    public void sendEvent(String eventName, JSONObject data) {
        getAgent().sendEvent(eventName, data);
    }

    /** The event argument at {@code index}, or null. */
    public static Object getParam(int index, Object[] args) {
        return args != null && index < args.length ? args[index] : null;
    }

    public void postOnMainThread(Runnable runnable) {
        mainHandler.post(runnable);
    }

    public void runOnMainThread(Runnable runnable) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            runnable.run();
        } else {
            mainHandler.post(runnable);
        }
    }

    public void onCallbackReceived(CallbackSafeRunnable runnable) {
        runOnMainThread(runnable);
    }

    /** Runs no JavaScript: this host has no engine, so every call answers through onError. */
    public void callUtilsJsFunction(JsCallback callback, String function, String... args) {
        try {
            callback.onError("no JavaScript engine runs in this host");
        } catch (UnsupportedEncodingException e) {
            getAgent().sendErrorForIntegration(getClass().getName(), e.toString(), connector.getConnectorName(), e);
        }
    }

    /** Value of the field the definition finds in {@code cls}, read from {@code obj}; null if none. */
    public Object getObject(Class<?> cls, Object obj, FieldDefinition definition) {
        try {
            return getAgent().getField(cls, definition).get(obj);
        } catch (Exception e) {
            return null;
        }
    }
}
