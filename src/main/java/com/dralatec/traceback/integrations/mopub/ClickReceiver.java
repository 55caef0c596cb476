package com.dralatec.traceback.integrations.mopub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives the video's click broadcast and sends the integration's clicked event.
 */
final class ClickReceiver extends BroadcastReceiver {
    final MoPubAdIntegration integration;

    ClickReceiver(MoPubAdIntegration integration) {
        this.integration = integration;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        integration.onCallbackReceived(new ClickSendRunnable(this));
    }
}
