// Stand-in for the tracking agent's API (the host that loads the connectors): the calls the
// connectors make on the agent. TracebackAgent is the one implementation.
package com.dralatec.traceback;

import android.view.View;

import java.lang.reflect.Field;
import java.util.List;

import org.json.JSONObject;

public interface IAgent {

    /** Whether ad classes are referenced directly (true) or loaded by name. */
    boolean isProde();

    /** First field of {@code type} (or a subtype) in the class or its superclasses, made accessible; null if none. */
    Field getFirstFieldOfType(Class<?> cls, Class<?> type);

    Field getFirstFieldOfType(Object obj, Class<?> type);

    Field getFirstFieldOfType(Class<?> cls, Class<?> type, boolean exactType);

    /** The {@code index}-th matching field. */
    Field getFirstFieldOfType(Class<?> cls, Class<?> type, int index);

    /** The {@code index}-th matching field that has all the {@code modifiers} bits. */
    Field getFirstFieldOfType(Class<?> cls, Class<?> type, int modifiers, int index);

    /** First field whose type's name starts with the prefix. */
    Field getFirstFieldWithPrefix(Class<?> cls, String typeNamePrefix);

    FieldDefinition.Builder createFieldDefBuilder();

    Field getField(Class<?> cls, FieldDefinition definition);

    List<Field> getFields(Class<?> cls, FieldDefinition definition);

    /** The object's fields of reference type, with its superclasses' if asked. */
    Field[] getFields(Object obj, boolean withSuperclasses);

    /**
     * Walks the object graph from {@code root}, breadth first, up to {@code depth} levels, into values
     * whose class name starts with one of {@code classPrefixes}; returns the first field the checker takes.
     */
    ObjectField getObjectField(Object root, ObjectFieldChecker checker, FieldGetter getter,
                               List<String> classPrefixes, int depth);

    View.OnClickListener getOnClickListener(View view);

    /** Copies every entry of {@code source} (may be null) into {@code target}. */
    void copyJSONEntries(JSONObject target, JSONObject source);

    void copyJSONEntries(JSONObject target, JSONObject source, boolean deep);

    JSONObject copyJSONObject(JSONObject source);

    JSONObject copyJSONObject(JSONObject source, boolean deep);

    String getQueryParameter(String url, String name);

    /** The package name of an app-store URL, or null. */
    String extractPackageNameFromString(String storeUrl);

    long currentTimeInMilis();

    void setupActivityListener(JSONObject config);

    void removeActivityListener(JSONObject config);

    void setupViewListeners(JSONObject config);

    void setupViewListeners(JSONObject config, ViewFilter filter);

    void removeViewListeners(JSONObject config);

    void addFrameListener(FrameListener listener);

    void removeFrameListener(FrameListener listener);

    void sendEvent(String eventName, JSONObject data);

    void sendErrorForIntegration(String tag, String message, String integration, Throwable error);

    void sendErrorForIntegration(String tag, String message, String integration, Throwable error, JSONObject data);

    /** Shows or hides the agent's ad-testing display over an ad view. */
    void setAdTestingDisplay(View adView, boolean visible);
}
