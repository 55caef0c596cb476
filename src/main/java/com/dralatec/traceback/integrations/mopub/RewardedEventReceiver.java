package com.dralatec.traceback.integrations.mopub;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Receives a rewarded video's completion broadcast and sends the integration's video-completed event.
 */
final class RewardedEventReceiver extends BroadcastReceiver {
    private final MoPubAdIntegration integration;

    RewardedEventReceiver(MoPubAdIntegration integration) {
        this.integration = integration;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        integration.sendVideoCompleted();
    }
}
