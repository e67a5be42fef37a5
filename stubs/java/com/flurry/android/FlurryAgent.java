// Stand-in for the Flurry SDK's FlurryAgent: records the session key, version, events and gender in memory and logs each call; nothing is sent.
package com.flurry.android;

import android.app.Activity;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FlurryAgent {

    private static final String TAG = "FlurryAgent";

    /** One logged event. {@code ended} and {@code endParams} are set by endTimedEvent. */
    public static final class Event {
        public final String name;
        public final Map<String, String> params;
        public final boolean timed;
        public volatile boolean ended;
        public volatile Map<String, String> endParams;

        Event(String name, Map<String, String> params, boolean timed) {
            this.name = name;
            this.params = Collections.unmodifiableMap(copy(params));
            this.timed = timed;
        }
    }

    private static final List<Event> events = new ArrayList<>();
    private static String apiKey;
    private static String versionName;
    private static Byte gender;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Activity activity, String key) {
        // Only records the key. No session is started and nothing is ever sent.
        apiKey = key;
        Log.i(TAG, "onStartSession " + key + " " + activity);
    }

    public static synchronized void setVersionName(String name) {
        versionName = name;
        Log.i(TAG, "setVersionName " + name);
    }

    public static void logEvent(String name) {
        record(name, null, false);
    }

    public static void logEvent(String name, boolean timed) {
        record(name, null, timed);
    }

    public static void logEvent(String name, Map<String, String> params) {
        record(name, params, false);
    }

    public static void logEvent(String name, Map<String, String> params, boolean timed) {
        record(name, params, timed);
    }

    /** Ends the latest timed event of that name that has not ended yet. */
    public static synchronized void endTimedEvent(String name, Map<String, String> params) {
        for (int i = events.size() - 1; i >= 0; i--) {
            Event e = events.get(i);
            if (e.timed && !e.ended && e.name.equals(name)) {
                // A null params map is stored as an empty map. When no running timed event has the
                // name, nothing changes and only a warning is logged.
                e.endParams = Collections.unmodifiableMap(copy(params));
                e.ended = true;
                Log.i(TAG, "endTimedEvent " + name + " " + e.endParams);
                return;
            }
        }
        Log.w(TAG, "endTimedEvent " + name + ": no timed event of that name is running");
    }

    public static void setAge(int value) {
        // Only logged and not kept, unlike the gender, so tests cannot read it back.
        Log.i(TAG, "setAge " + value);
    }

    public static synchronized void setGender(byte value) {
        gender = value;
        Log.i(TAG, "setGender " + value);
    }

    public static void setUserId(String value) {
        // Only logged and not kept, so tests cannot read it back.
        Log.i(TAG, "setUserId " + value);
    }

    private static synchronized void record(String name, Map<String, String> params, boolean timed) {
        Event e = new Event(name, params, timed);
        events.add(e);
        Log.i(TAG, "logEvent " + name + " " + e.params + (timed ? " timed" : ""));
    }

    private static Map<String, String> copy(Map<String, String> params) {
        return params == null ? new LinkedHashMap<>() : new LinkedHashMap<>(params);
    }

    // Read by tests.

    public static synchronized List<Event> getEvents() {
        return new ArrayList<>(events);
    }

    public static synchronized String getApiKey() {
        return apiKey;
    }

    public static synchronized String getVersionName() {
        return versionName;
    }

    /** Null until setGender is called. */
    public static synchronized Byte getGender() {
        return gender;
    }

    public static synchronized void reset() {
        events.clear();
        apiKey = null;
        versionName = null;
        gender = null;
    }
}
