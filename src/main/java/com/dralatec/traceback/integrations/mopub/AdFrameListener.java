/*
 * On each frame change, looks up the native ad bound to a weakly held view group and installs an
 * event listener on it, or unregisters itself from the agent once the view is gone.
 */
package com.dralatec.traceback.integrations.mopub;

import android.view.ViewGroup;

import com.mopub.nativeads.BaseNativeAd;
import com.dralatec.traceback.FrameListener;

import java.lang.ref.WeakReference;

final class AdFrameListener implements FrameListener {

    private MoPubNativeViewIntegration.TrackedViewMap owner;
    /**
     * Weak so this listener does not keep the view alive; a cleared reference signals removal.
     */
    private WeakReference reference;

    AdFrameListener(MoPubNativeViewIntegration.TrackedViewMap viewMap, WeakReference rawView) {
        owner = viewMap;
        reference = rawView;
    }

    @Override
    public final void onFrameChanged() {
        ViewGroup vg = ((ViewGroup) reference.get());
        if (vg != null) {

            BaseNativeAd baseNativeAd = MoPubNativeViewIntegration.findNativeAd(owner.integration, vg);

            if ((baseNativeAd != null)) {
                owner.integration.installEventListener(baseNativeAd);
            }
        } else {
            // The view was collected, so later frames can do nothing; dropping the listener stops
            // further callbacks.
            owner.integration.getAgent().removeFrameListener(this);
        }
    }
}
