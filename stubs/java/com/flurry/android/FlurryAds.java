// Stand-in for the Flurry SDK's FlurryAds: records ad settings and spaces and calls the listener back as the service does when it has no ad to serve.
package com.flurry.android;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.ViewGroup;

import java.util.LinkedHashMap;
import java.util.Map;

public final class FlurryAds {

    private static final String TAG = "FlurryAds";

    private static boolean testAds;
    private static FlurryAdListener listener;
    private static final Map<String, String> userCookies = new LinkedHashMap<>();
    private static final Map<String, String> targetingKeywords = new LinkedHashMap<>();
    private static final Map<String, FlurryAdSize> fetchedSpaces = new LinkedHashMap<>();

    private FlurryAds() {
    }

    public static void initializeAds(Activity from) {
        // Only logs. Nothing is set up and the Activity is not used, so calling the other methods
        // first makes no difference here.
        Log.i(TAG, "initializeAds " + from);
    }

    public static synchronized void enableTestAds(boolean enabled) {
        // Only recorded for tests. No ad is served whether this is on or off.
        testAds = enabled;
        Log.i(TAG, "enableTestAds " + enabled);
    }

    public static synchronized void setAdListener(FlurryAdListener adListener) {
        listener = adListener;
        Log.i(TAG, "setAdListener " + adListener);
    }

    public static synchronized void setUserCookies(Map<String, String> cookies) {
        userCookies.clear();
        if (cookies != null) {
            userCookies.putAll(cookies);
        }
        Log.i(TAG, "setUserCookies " + userCookies);
    }

    public static synchronized void clearUserCookies() {
        userCookies.clear();
        Log.i(TAG, "clearUserCookies");
    }

    public static synchronized void setTargetingKeywords(Map<String, String> keywords) {
        targetingKeywords.clear();
        if (keywords != null) {
            targetingKeywords.putAll(keywords);
        }
        Log.i(TAG, "setTargetingKeywords " + targetingKeywords);
    }

    public static synchronized void clearTargetingKeywords() {
        targetingKeywords.clear();
        Log.i(TAG, "clearTargetingKeywords");
    }

    /** Records the space as fetched; no ad is served, so the listener hears spaceDidFailToReceiveAd. */
    public static synchronized void fetchAd(Activity from, String space, ViewGroup container, FlurryAdSize size) {
        // The Activity and container are not used, and no view is added. The failure callback is
        // posted to the main looper, so it runs after this returns, to the listener set at the
        // time of the call.
        fetchedSpaces.put(space, size);
        Log.i(TAG, "fetchAd " + space + " " + size + ": no ad to serve");
        final FlurryAdListener l = listener;
        if (l != null) {
            post(() -> l.spaceDidFailToReceiveAd(space));
        }
    }

    /** No ad is ever served, so no space is ready. */
    public static boolean isAdReady(String space) {
        return false;
    }

    /** No ad is ready, so the listener hears onRenderFailed. */
    public static synchronized void displayAd(Activity from, String space, ViewGroup container) {
        Log.i(TAG, "displayAd " + space + ": no ad is ready");
        final FlurryAdListener l = listener;
        if (l != null) {
            post(() -> l.onRenderFailed(space));
        }
    }

    public static synchronized void removeAd(Activity from, String space, ViewGroup container) {
        // Only drops the space from the record. The container is not touched.
        fetchedSpaces.remove(space);
        Log.i(TAG, "removeAd " + space);
    }

    private static void post(Runnable r) {
        new Handler(Looper.getMainLooper()).post(r);
    }

    // Read by tests.

    public static synchronized boolean isTestAdsEnabled() {
        return testAds;
    }

    public static synchronized FlurryAdListener getAdListener() {
        return listener;
    }

    public static synchronized Map<String, String> getUserCookies() {
        return new LinkedHashMap<>(userCookies);
    }

    public static synchronized Map<String, String> getTargetingKeywords() {
        return new LinkedHashMap<>(targetingKeywords);
    }

    /** Fetched spaces (not yet removed) and the size each was fetched for. */
    public static synchronized Map<String, FlurryAdSize> getFetchedSpaces() {
        return new LinkedHashMap<>(fetchedSpaces);
    }

    public static synchronized void reset() {
        testAds = false;
        listener = null;
        userCookies.clear();
        targetingKeywords.clear();
        fetchedSpaces.clear();
    }
}
