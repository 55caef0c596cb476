/*
 * Finds MoPub native ad views and attaches the tracker's event listener to their ads. The agent
 * watches ViewGroups that pass isKeepableView, and the displayed event posts
 * installClickForNativeAd to the main thread. That step reads the ad out of the view's click
 * listener by reflection, installs the listener, and swaps the renderer's view map for a
 * TrackedViewMap. Every instance shares the static counters and the cached Field objects.
 */
package com.dralatec.traceback.integrations.mopub;

import android.view.View;
import android.view.ViewGroup;

import com.mopub.nativeads.BaseNativeAd;
import com.mopub.nativeads.ClickInterface;
import com.mopub.nativeads.MediaLayout;
import com.mopub.nativeads.MoPubAdRenderer;
import com.mopub.nativeads.MoPubCustomEventVideoNative;
import com.mopub.nativeads.MoPubStaticNativeAdRenderer;
import com.mopub.nativeads.MoPubVideoNativeAdRenderer;
import com.mopub.nativeads.NativeAd;
import com.mopub.nativeads.NativeClickHandler;
import com.dralatec.traceback.LocalEvent;
import com.dralatec.traceback.LogUtils;
import com.dralatec.traceback.ViewFilter;

import java.io.UnsupportedEncodingException;
import java.lang.ref.WeakReference;
import java.lang.reflect.Field;
import java.util.WeakHashMap;

import org.json.JSONException;
import org.json.JSONObject;

final class MoPubNativeViewIntegration extends MoPubNativeTracker {

    /**
     * decodeString mixes this key into each char, multiplied by the char's position.
     */
    private static long sKey = -1609005417551424316L;
    /**
     * The slices read by this class span indexes 0 to 216; the last one starts at 180 and runs 36
     * chars.
     */
    private static char[] sEncoded = new char[216];

    // Decodes a slice of the encoded string table.
    static String decodeString(char letter, int startIndex, int length) {
        int i = sCursor + 39;
        sTick = i % 128;

        char[] decoded = new char[length];
        for (int j = 0; j < length; j++) {
            // Only the low 16 bits of the long result survive the char cast; at j = 0 the key term
            // is zero, so the first char depends only on the table and letter.
            decoded[j] = (char) (sEncoded[startIndex + j] ^ (sKey * j) ^ letter);
        }

        int k = sCursor + 29;
        sTick = k % 128;
        if (k % 2 == 0) {
            int l = 13 / 0;
        }
        return new String(decoded);
    }

    // Counters whose parity selects branches throughout this class.
    static int sTick = 1;
    static int sCursor = 0;
    /**
     * When true, MediaLayout views are never kept.
     */
    private boolean skipMediaLayout;
    /**
     * Looked up from the first native click listener seen and reused for later ones; it stays
     * null, and is looked up again, while no ClickInterface field is found.
     */
    private static Field clickListenerField;
    private static Field videoAdField;

    MoPubNativeViewIntegration(MoPubConnector adapter, boolean skipMediaLayout) throws UnsupportedEncodingException {
        super(adapter);
        this.skipMediaLayout = skipMediaLayout;
    }

    @Override
    public final void setupListeners() {
        // The agent keeps only the views isKeepableView accepts.
        getAgent().setupViewListeners(buildConfig(), new ViewFilter() {
            @Override
            public final boolean shouldKeep(View view) {
                return MoPubNativeViewIntegration.this.isKeepableView(view);
            }
        });
        int i = sTick + 73;
        sCursor = i % 128;
    }

    @Override
    public final void register() {
        // The event name ends with the same eleven-char slice that buildConfig stores as a value,
        // so the watch and this event share it.
        registerForEvent(EVENT_INTG_AD_DISPLAYED + decodeString('\ue40b', 0, 1).intern() + decodeString('\u4b24', 1, 11).intern(), new LocalEvent() {
            @Override
            public final void onEvent(JSONObject eventJson, Object... args) {
                // args[0] must be the ad's ViewGroup, or the cast throws.
                MoPubNativeViewIntegration.this.onAdDisplayed((ViewGroup)getParam(0, args));
            }
        });
        int i = sCursor + 23;
        sTick = i % 128;
    }

    @Override
    public final void destroy() {
        // buildConfig rebuilds the same entries setupListeners passed, which is what the agent
        // removes by.
        int i = sCursor + 65;
        sTick = i % 128;
        if (i % 2 == 0) {

            getAgent().removeViewListeners(buildConfig());
            int j = 18 / 0;
        } else
            getAgent().removeViewListeners(buildConfig());
    }

    /**
     * Holds six entries under decoded keys: ViewGroup's class name, the slice shared with
     * register, two true flags, the connector class name and a one-char value. A JSONException is
     * logged, and the entries put before it are still returned.
     */
    private static JSONObject buildConfig() {
        JSONObject ret = new JSONObject();
        try {
            ret.put(decodeString('\u2f60', 12, 15).intern(), ViewGroup.class.getName());
            ret.put(decodeString('\0', 27, 14).intern(), decodeString('\u4b24', 1, 11).intern());
            ret.put(decodeString('\0', 41, 10).intern(), true);
            ret.put(decodeString('\u829c', 51, 9).intern(), true);
            ret.put(decodeString('\0', 60, 11).intern(), MoPubConnector.class.getName());
            ret.put(decodeString('\0', 71, 12).intern(), decodeString('\u50f0', 83, 1).intern());
        } catch (JSONException e) {
            LogUtils.LogError(decodeString('\0', 84, 26).intern(), decodeString('\uf4cd', 110, 29).intern() + e + decodeString('\0', 139, 3).intern() + e.getLocalizedMessage());
        }
        int j = sTick + 17;
        sCursor = j % 128;
        return ret;
    }

    private static boolean isNativeClickListener(View.OnClickListener listener) {
        // Inner and anonymous classes have an enclosing class; a null listener or a top-level
        // listener class yields false.
        if (listener != null && listener.getClass().getEnclosingClass() != null) {
            int i = sTick + 29;
            sCursor = i % 128;
            if (i % 2 != 0) {
                boolean isNative = listener.getClass().getEnclosingClass().equals(NativeClickHandler.class);
                int length = ((Object[]) null).length;
                if (isNative) {
                    int j = sTick + 17;
                    sCursor = j % 128;
                    return true;
                }
            } else if (listener.getClass().getEnclosingClass().equals(NativeClickHandler.class)) {
                int j = sTick + 17;
                sCursor = j % 128;
                return true;
            }
        }
        int k = sTick + 47;
        sCursor = k % 128;
        if (k % 2 != 0) {
            int l = 38 / 0;
        }
        return false;
    }

    private static boolean isVideoClickListener(View.OnClickListener listener) {
        int i = sTick + 99;
        sCursor = i % 128;
        if (listener != null) {
            int j = sCursor + 113;
            sTick = j % 128;
            if (j % 2 == 0) {
                Class enclosingClass = listener.getClass().getEnclosingClass();
                ((MoPubNativeViewIntegration) null).superHashCode();
                if (enclosingClass == null) {
                    int k = sCursor + 47;
                    sTick = k % 128;
                    return false;
                }
            } else if (listener.getClass().getEnclosingClass() == null) {
                int k = sCursor + 47;
                sTick = k % 128;
                return false;
            }
            // Only listeners declared inside MoPubVideoNativeAd count.
            if (listener.getClass().getEnclosingClass().equals(MoPubCustomEventVideoNative.MoPubVideoNativeAd.class)) {
                return true;
            }
        }
        int l = sCursor + 47;
        sTick = l % 128;
        return false;
    }

    private BaseNativeAd getNativeAd(ViewGroup rawView) {
        int i = sTick + 113;
        sCursor = i % 128;
        try {
            View.OnClickListener onClickListener = getAgent().getOnClickListener(rawView);

            // A null listener fails both checks and yields null.
            if (isNativeClickListener(onClickListener)) {
                if (clickListenerField == null) {
                    int j = sTick + 43;
                    sCursor = j % 128;
                    if ((clickListenerField = getAgent().getFirstFieldOfType(onClickListener, ClickInterface.class)) == null) {
                        return null;
                    }
                    clickListenerField.setAccessible(true);
                }
                // A field value that is not a BaseNativeAd throws, lands in the catch and is
                // reported.
                BaseNativeAd baseNativeAd = (BaseNativeAd) clickListenerField.get(onClickListener);
                int k = sTick + 67;
                sCursor = k % 128;
                return baseNativeAd;
            }

            if (!isVideoClickListener(onClickListener)) {
                return null;
            }
            // The lookup runs only while the cache is empty; a failed lookup returns null and is
            // tried again next time.
            if (videoAdField == null && (videoAdField = getAgent()
                    .getFirstFieldOfType(onClickListener, MoPubCustomEventVideoNative.MoPubVideoNativeAd.class)) == null) {
                return null;
            }
            BaseNativeAd baseNativeAd = (BaseNativeAd) videoAdField.get(onClickListener);
            int k = sTick + 35;
            sCursor = k % 128;
            return baseNativeAd;
        } catch (Exception e) {
            // A failure is reported to the agent and no ad is returned, so installClickForNativeAd
            // leaves this view alone.
            getAgent().sendErrorForIntegration(decodeString('\0', 84, 26).intern(), decodeString('\0', 142, 33).intern(), decodeString('\u18ca', 175, 5).intern(), e);
            return null;
        }
    }

    static BaseNativeAd findNativeAd(MoPubNativeViewIntegration integration, ViewGroup rawView) {
        int i = sCursor + 9;
        sTick = i % 128;
        BaseNativeAd baseNativeAd = integration.getNativeAd(rawView);
        if (i % 2 == 0) {
            int length = ((Object[]) null).length;
        }
        int j = sTick + 53;
        sCursor = j % 128;
        return baseNativeAd;
    }

    /**
     * Keeps a ViewGroup whose click listener is a native or video one; views that are not
     * ViewGroups are never kept.
     */
    boolean isKeepableView(View view) {
        if (view instanceof ViewGroup) {
            int i = sCursor + 63;
            sTick = i % 128;
            if (!skipMediaLayout || !(view instanceof MediaLayout)) {
                ViewGroup vg = (ViewGroup) view;
                View.OnClickListener onClickListener = getAgent().getOnClickListener(vg);

                if (!isNativeClickListener(onClickListener) && !isVideoClickListener(onClickListener)) {
                    int k = sCursor + 123;
                    sTick = k % 128;
                    if (k % 2 == 0) {
                        int l = 62 / 0;
                    }
                    return false;
                }
                return true;
            }
        }
        int j = sTick + 69;
        sCursor = j % 128;
        return false;
    }

    void onAdDisplayed(final ViewGroup rawView) {
        // The install runs later on the main thread, not inside the event callback.
        postOnMainThread(new Runnable() {
            @Override
            public void run() {
                installClickForNativeAd(rawView, 0);
            }
        });
        int i = sTick + 81;
        sCursor = i % 128;
    }

    // Installs the event listener on the view's native ad and tracks the views its renderer binds later.
    void installClickForNativeAd(ViewGroup rawView, int attempt) {
        BaseNativeAd baseNativeAd = findNativeAd(this, rawView);
        if (baseNativeAd != null) {
            installEventListener(baseNativeAd);
            // Views the renderer binds from now on get frame listeners through TrackedViewMap.
            wrapRendererViewMap(unwrapNativeAd(baseNativeAd));
        }
    }

    // Replaces the renderer's view map so that views it binds are tracked.
    void wrapRendererViewMap(NativeAd nativeAd) {
        try {
            MoPubAdRenderer renderer = nativeAd.getMoPubAdRenderer();
            Field field = null;
            if (renderer instanceof MoPubStaticNativeAdRenderer) {
                // The first WeakHashMap field declared on the renderer class is taken as its view
                // map; other renderer types return with the map unchanged.
                field = getAgent().getFirstFieldOfType(MoPubStaticNativeAdRenderer.class, WeakHashMap.class);
                int i = sTick + 65;
                sCursor = i % 128;
            } else if (renderer instanceof MoPubVideoNativeAdRenderer) {
                int i = sCursor + 121;
                sTick = i % 128;
                field = getAgent().getFirstFieldOfType(MoPubVideoNativeAdRenderer.class, WeakHashMap.class);
            } else {
                return;
            }
            // With no such field, field is null and this get throws into the catch, where it is
            // reported.
            WeakHashMap viewMap = (WeakHashMap) field.get(renderer);
            // Existing entries are copied in, so views bound before the swap stay; each display
            // replaces the current map with a fresh copy.
            field.set(renderer, new TrackedViewMap(this, viewMap));
        } catch (Exception e) {
            getAgent().sendErrorForIntegration(decodeString('\0', 84, 26).intern(), decodeString('\u0b00', 180, 36).intern(), decodeString('\u18ca', 175, 5).intern(), e);
        }
    }

    private int superHashCode() {
        return super.hashCode();
    }

    // View map that registers a frame listener for every view put into it.
    static final class TrackedViewMap extends WeakHashMap {

        final MoPubNativeViewIntegration integration;

        TrackedViewMap(MoPubNativeViewIntegration integration, WeakHashMap original) {
            // integration is set before putAll because WeakHashMap.putAll goes through the
            // overridden put, which reads it, so copied ViewGroup keys get frame listeners too.
            this.integration = integration;
            if (original != null) {
                putAll(original);
            }
        }

        @Override
        public Object put(Object key, Object value) {
            // Every put of a ViewGroup adds a new listener, even for a view put again; the
            // listener reaches the view only through a WeakReference.
            if (key instanceof ViewGroup) {
                integration.getAgent().addFrameListener(new AdFrameListener(this, new WeakReference(key)));
            }
            return super.put(key, value);
        }
    }
}
