/*
 * Registers no events or listeners; its only work is in the constructor, which queues a
 * WeakMapHookTask for this integration on the main thread.
 */
package com.dralatec.traceback.integrations.mopub;

import java.io.UnsupportedEncodingException;

final class MoPubNativeIntegration extends MoPubNativeTracker {
    
    MoPubNativeIntegration(MoPubConnector connector) throws UnsupportedEncodingException {
        super(connector);
        runOnMainThread(new WeakMapHookTask(this));
    }
    
    @Override
    public void register() {
    }

    @Override
    public void destroy() {
        
    }

    @Override
    public void setupListeners() {
    }
}
