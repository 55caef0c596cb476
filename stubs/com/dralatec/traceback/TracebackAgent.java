// Stand-in for the tracking agent, the host program that loads the connectors: a plain agent that
// creates and starts connectors, keeps the listener configs they hand it, fires events at their
// listeners by base name, and records (and logs) every event and error they send, in order.
// It watches no real activities or views and runs no JavaScript.
package com.dralatec.traceback;

import android.content.Context;
import android.net.Uri;
import android.view.View;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class TracebackAgent implements IAgent {
    private static final String TAG = "TracebackAgent";
    /** Name under which errors are recorded. */
    public static final String ERROR = "error";
    /** Name under which the ad-testing display's changes are recorded. */
    public static final String AD_TESTING_DISPLAY = "adTestingDisplay";

    /** One event or error the connectors sent. */
    public static final class Record {
        public final String name;
        public final JSONObject data;

        Record(String name, JSONObject data) {
            this.name = name;
            this.data = data;
        }

        /** Name and JSON, every char outside printable ASCII written as a Java unicode escape. */
        @Override
        public String toString() {
            StringBuilder text = new StringBuilder();
            for (char c : (name + " " + data).toCharArray()) {
                text.append(c >= ' ' && c < 127 ? String.valueOf(c) : String.format("\\u%04x", (int) c));
            }
            return text.toString();
        }
    }

    private final Context context;
    private boolean prode = true;
    private final List<Record> records = new ArrayList<Record>();
    private final List<JSONObject> activityListeners = new ArrayList<JSONObject>();
    private final List<JSONObject> viewListeners = new ArrayList<JSONObject>();
    private final List<FrameListener> frameListeners = new ArrayList<FrameListener>();

    public TracebackAgent(Context context) {
        this.context = context;
    }

    /**
     * Creates the connector of that class as the agent does, with (Context, IAgent), initializes it,
     * then sets up and registers each of its listeners.
     */
    public DralatecConnector loadConnector(String className) throws Exception {
        Constructor<?> constructor = Class.forName(className).getDeclaredConstructor(Context.class, IAgent.class);
        constructor.setAccessible(true);
        DralatecConnector connector = (DralatecConnector) constructor.newInstance(context, this);
        connector.initialize();
        for (ConnectorAdListener listener : connector.getAdListeners()) {
            listener.setupListeners();
            listener.register();
        }
        LogUtils.LogDebug(TAG, "loaded " + className + " (" + connector.getConnectorVersion() + "), SDK "
                + connector.getSdkVersion() + ", " + connector.getAdListeners().size() + " listeners");
        return connector;
    }

    /** The connector's listener whose class has that simple name, or null. */
    public ConnectorAdListener findListener(DralatecConnector connector, String simpleName) {
        for (ConnectorAdListener listener : connector.getAdListeners()) {
            if (listener.getClass().getSimpleName().equals(simpleName)) {
                return listener;
            }
        }
        return null;
    }

    /**
     * Fires an event at a listener by its base name: runs every event the listener registered under
     * a name that starts with {@code baseName}. Returns how many ran.
     */
    public int fire(ConnectorAdListener listener, String baseName, JSONObject data, Object... args) {
        int fired = 0;
        for (Map.Entry<String, LocalEvent> entry : new ArrayList<Map.Entry<String, LocalEvent>>(
                listener.getRegisteredEvents().entrySet())) {
            if (entry.getKey().startsWith(baseName)) {
                entry.getValue().onEvent(data, args);
                fired++;
            }
        }
        return fired;
    }

    /** Tells every frame listener that a frame was drawn. */
    public void onFrame() {
        for (FrameListener listener : new ArrayList<FrameListener>(frameListeners)) {
            listener.onFrameChanged();
        }
    }

    public List<Record> getRecords() {
        return records;
    }

    public List<JSONObject> getActivityListeners() {
        return activityListeners;
    }

    public List<JSONObject> getViewListeners() {
        return viewListeners;
    }

    public void setProde(boolean prode) {
        this.prode = prode;
    }

    @Override
    public boolean isProde() {
        return prode;
    }

    /** The fields of the class (and its superclasses, if asked) that match, made accessible. */
    private static List<Field> fields(Class<?> cls, boolean withSuperclasses, Predicate<Field> matches) {
        List<Field> found = new ArrayList<Field>();
        for (Class<?> c = cls; c != null; c = withSuperclasses ? c.getSuperclass() : null) {
            for (Field field : c.getDeclaredFields()) {
                if (matches.test(field)) {
                    found.add(accessible(field));
                }
            }
        }
        return found;
    }

    private static List<Field> findFields(Class<?> cls, boolean withSuperclasses, Class<?> type, boolean exactType,
                                          int modifiers) {
        return fields(cls, withSuperclasses, field -> (exactType ? field.getType() == type
                : type.isAssignableFrom(field.getType())) && (field.getModifiers() & modifiers) == modifiers);
    }

    private static Field accessible(Field field) {
        try {
            field.setAccessible(true);
        } catch (RuntimeException e) {
            // a platform field that stays closed; reading it fails later
        }
        return field;
    }

    private static Field nth(List<Field> fields, int index) {
        return index < fields.size() ? fields.get(index) : null;
    }

    @Override
    public Field getFirstFieldOfType(Class<?> cls, Class<?> type) {
        return getFirstFieldOfType(cls, type, 0, 0);
    }

    @Override
    public Field getFirstFieldOfType(Object obj, Class<?> type) {
        return getFirstFieldOfType(obj.getClass(), type);
    }

    @Override
    public Field getFirstFieldOfType(Class<?> cls, Class<?> type, boolean exactType) {
        return nth(findFields(cls, true, type, exactType, 0), 0);
    }

    @Override
    public Field getFirstFieldOfType(Class<?> cls, Class<?> type, int index) {
        return getFirstFieldOfType(cls, type, 0, index);
    }

    @Override
    public Field getFirstFieldOfType(Class<?> cls, Class<?> type, int modifiers, int index) {
        return nth(findFields(cls, true, type, false, modifiers), index);
    }

    @Override
    public Field getFirstFieldWithPrefix(Class<?> cls, String typeNamePrefix) {
        return nth(fields(cls, true, field -> field.getType().getName().startsWith(typeNamePrefix)), 0);
    }

    @Override
    public FieldDefinition.Builder createFieldDefBuilder() {
        return new FieldDefinition.Builder();
    }

    @Override
    public Field getField(Class<?> cls, FieldDefinition definition) {
        return nth(getFields(cls, definition), 0);
    }

    @Override
    public List<Field> getFields(Class<?> cls, FieldDefinition definition) {
        return fields(cls, definition.searchesSuperclasses(), definition::matches);
    }

    @Override
    public Field[] getFields(Object obj, boolean withSuperclasses) {
        return findFields(obj.getClass(), withSuperclasses, Object.class, false, 0).toArray(new Field[0]);
    }

    @Override
    public ObjectField getObjectField(Object root, ObjectFieldChecker checker, FieldGetter getter,
                                      List<String> classPrefixes, int depth) {
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<Object, Boolean>());
        List<Object> level = Collections.singletonList(root);
        for (int d = 0; d < depth && !level.isEmpty(); d++) {
            List<Object> next = new ArrayList<Object>();
            for (Object obj : level) {
                if (!seen.add(obj)) {
                    continue;
                }
                for (Field field : getter.get(obj)) {
                    if (Modifier.isStatic(field.getModifiers())) {
                        continue;
                    }
                    ObjectField candidate;
                    try {
                        candidate = new ObjectField(field, field.get(obj));
                    } catch (IllegalAccessException e) {
                        continue;
                    }
                    if (checker.check(candidate)) {
                        return candidate;
                    }
                    Object value = candidate.getValue();
                    if (value != null && hasPrefix(value.getClass().getName(), classPrefixes)) {
                        next.add(value);
                    }
                }
            }
            level = next;
        }
        return null;
    }

    private static boolean hasPrefix(String name, List<String> prefixes) {
        for (String prefix : prefixes) {
            if (name.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }

    @Override
    public View.OnClickListener getOnClickListener(View view) {
        try {
            Object listenerInfo = accessible(View.class.getDeclaredField("mListenerInfo")).get(view);
            return listenerInfo == null ? null : (View.OnClickListener)
                    accessible(listenerInfo.getClass().getDeclaredField("mOnClickListener")).get(listenerInfo);
        } catch (ReflectiveOperationException e) {
            return null;
        }
    }

    @Override
    public void copyJSONEntries(JSONObject target, JSONObject source) {
        copyJSONEntries(target, source, false);
    }

    @Override
    public void copyJSONEntries(JSONObject target, JSONObject source, boolean deep) {
        if (source == null) {
            return;
        }
        try {
            for (Iterator<String> keys = source.keys(); keys.hasNext(); ) {
                String key = keys.next();
                Object value = source.get(key);
                if (deep && value instanceof JSONObject) {
                    value = copyJSONObject((JSONObject) value, true);
                } else if (deep && value instanceof JSONArray) {
                    value = new JSONArray(value.toString());
                }
                target.put(key, value);
            }
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "JSON copy failed", e);
        }
    }

    @Override
    public JSONObject copyJSONObject(JSONObject source) {
        return copyJSONObject(source, false);
    }

    @Override
    public JSONObject copyJSONObject(JSONObject source, boolean deep) {
        JSONObject copy = new JSONObject();
        copyJSONEntries(copy, source, deep);
        return copy;
    }

    @Override
    public String getQueryParameter(String url, String name) {
        try {
            return url == null ? null : Uri.parse(url).getQueryParameter(name);
        } catch (RuntimeException e) {
            return null;
        }
    }

    @Override
    public String extractPackageNameFromString(String storeUrl) {
        if (storeUrl == null || !(storeUrl.startsWith("market://") || storeUrl.contains("play.google.com/store/apps"))) {
            return null;
        }
        return getQueryParameter(storeUrl, "id");
    }

    @Override
    public long currentTimeInMilis() {
        return System.currentTimeMillis();
    }

    @Override
    public void setupActivityListener(JSONObject config) {
        activityListeners.add(config);
    }

    @Override
    public void removeActivityListener(JSONObject config) {
        remove(activityListeners, config);
    }

    @Override
    public void setupViewListeners(JSONObject config) {
        viewListeners.add(config);
    }

    @Override
    public void setupViewListeners(JSONObject config, ViewFilter filter) {
        viewListeners.add(config);
    }

    @Override
    public void removeViewListeners(JSONObject config) {
        remove(viewListeners, config);
    }

    /** A config is removed by an equal one, as a listener builds it anew to remove it. */
    private static void remove(List<JSONObject> configs, JSONObject config) {
        for (Iterator<JSONObject> i = configs.iterator(); i.hasNext(); ) {
            if (i.next().toString().equals(config.toString())) {
                i.remove();
                return;
            }
        }
    }

    @Override
    public void addFrameListener(FrameListener listener) {
        frameListeners.add(listener);
    }

    @Override
    public void removeFrameListener(FrameListener listener) {
        frameListeners.remove(listener);
    }

    @Override
    public void sendEvent(String eventName, JSONObject data) {
        record(eventName, data);
    }

    @Override
    public void sendErrorForIntegration(String tag, String message, String integration, Throwable error) {
        sendErrorForIntegration(tag, message, integration, error, null);
    }

    @Override
    public void sendErrorForIntegration(String tag, String message, String integration, Throwable error,
                                        JSONObject data) {
        JSONObject json = new JSONObject();
        try {
            json.put("tag", tag).put("message", message).put("integration", integration)
                    .put("exception", error == null ? null : error.toString()).put("data", data);
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "error record failed", e);
        }
        record(ERROR, json);
    }

    @Override
    public void setAdTestingDisplay(View adView, boolean visible) {
        JSONObject json = new JSONObject();
        try {
            json.put("view", adView.getClass().getName()).put("visible", visible);
        } catch (JSONException e) {
            LogUtils.LogError(TAG, "display record failed", e);
        }
        record(AD_TESTING_DISPLAY, json);
    }

    private void record(String name, JSONObject data) {
        Record record = new Record(name, data);
        records.add(record);
        LogUtils.LogDebug(TAG, record.toString());
    }
}
