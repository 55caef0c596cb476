package com.dralatec.traceback.integrations.inmobi;

import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;

import java.io.UnsupportedEncodingException;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Reports the events of an expanded banner ad from the details {@link InMobiIntegration} stored on
 * the connector when the banner's click expanded it; the details stop being used when the ad closes.
 */
final class AdEventListener extends BaseInMobiListener {

    AdEventListener(InMobiConnector connector) throws UnsupportedEncodingException {
        super(connector);
    }

    @Override
    public void setupListeners() {
    }

    @Override
    public void register() {
        registerForEvent(EVENT_INTG_AD_DISPLAYED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventJSON, Object... args) {
                sendExpandedEvent(EVENT_AD_DISPLAYED, eventJSON);
            }
        });
        registerForEvent(EVENT_INTG_AD_CLICKED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventJSON, Object... args) {
                sendExpandedEvent(EVENT_AD_CLICKED, eventJSON);
            }
        });
        registerForEvent(EVENT_INTG_AD_CLOSED, new LocalEvent() {
            @Override
            public void onEvent(JSONObject eventJSON, Object... args) {
                if (sendExpandedEvent(EVENT_AD_CLOSED, eventJSON)) {
                    ((InMobiConnector) getConnector()).setReady(false);
                }
            }
        });
    }

    @Override
    public void destroy() {
    }

    // Sends the event with the stored details while an expanded ad is ready; tells whether it did.
    private boolean sendExpandedEvent(String eventName, JSONObject eventJSON) {
        InMobiConnector connector = (InMobiConnector) getConnector();
        if (!connector.getReady()) {
            return false;
        }
        JSONObject data = getAgent().copyJSONObject(connector.getSettings());
        getAgent().copyJSONEntries(data, eventJSON);
        try {
            data.put(EVENT_KEY_AD_HASH, connector.getAdTitle());
        } catch (JSONException e) {
            LogUtils.LogError(AdEventListener.class.getSimpleName(), "ad hash not set: " + e.getLocalizedMessage());
        }
        sendEvent(eventName, buildEventJson(data, connector.getAdType(), connector.getAdUnit()));
        return true;
    }
}
