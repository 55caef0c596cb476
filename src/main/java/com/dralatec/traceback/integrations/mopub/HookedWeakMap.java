package com.dralatec.traceback.integrations.mopub;

import com.mopub.nativeads.NativeAd;

import java.util.WeakHashMap;

/**
 * Takes the place of the native view helper's static view-to-ad map: it keeps the original's
 * entries, and every native ad put into it gets the tracker's event listener.
 */
final class HookedWeakMap extends WeakHashMap {
    private final WeakMapHookTask hookTask;

    HookedWeakMap(WeakMapHookTask hookTask, WeakHashMap original) {
        this.hookTask = hookTask;
        if (original != null) {
            putAll(original);
        }
    }

    @Override
    public Object put(Object key, Object value) {
        if (value instanceof NativeAd) {
            hookTask.nativeIntegration.installEventListener(((NativeAd) value).getBaseNativeAd());
        }
        return super.put(key, value);
    }
}
