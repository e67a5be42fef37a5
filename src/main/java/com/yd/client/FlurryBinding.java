/*
 * Static entry points that wrap FlurryAgent analytics and FlurryAds calls, each acting on
 * UnityPlayer.currentActivity. Event parameters, user cookies and targeting keywords arrive as
 * JSON object strings and are flattened into String maps before being handed to the SDK. The ad
 * calls share adContainer, which only flurryAdsInitialize creates, so initialization has to run
 * before fetch, display or remove. Ad events then come back to Unity through the AdListener
 * singleton.
 */
package com.yd.client;

import android.widget.RelativeLayout;

import com.flurry.android.FlurryAdSize;
import com.flurry.android.FlurryAds;
import com.flurry.android.FlurryAgent;
import com.unity3d.player.UnityPlayer;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class FlurryBinding
{
    /**
     * Shared by the fetch, display and remove calls, and replaced by a new layout each time
     * flurryAdsInitialize runs.
     */
    public static RelativeLayout adContainer = null;

    public static void flurryStartSession(String apiKey)
    {
        System.out.println("flurryStartSession");
        // The session is tied to whichever activity Unity currently reports, and the version name
        // comes from AppControl right after the session starts.
        FlurryAgent.onStartSession(UnityPlayer.currentActivity, apiKey);
        FlurryAgent.setVersionName(AppControl.GetVersionName());
    }

    public static void flurryLogEvent(String eventId, boolean timed)
    {
        // The overload that takes a timed flag is used only when timed is true; false uses the
        // plain overload.
        if (timed)
        {
            FlurryAgent.logEvent(eventId, timed);
        }
        else
        {
            FlurryAgent.logEvent(eventId);
        }
    }

    public static void flurryLogEventWithParameters(String eventId, String parameters, boolean timed)
    {
        Map<String, String> mapParameters = new HashMap<>();

        // Null or blank parameters skip parsing, so the event is still logged, with an empty map.
        if (parameters != null && !parameters.trim().isEmpty())
        {
            try
            {
                JSONObject json = new JSONObject(parameters);
                Iterator<String> keys = json.keys();

                while (keys.hasNext())
                {
                    String key = keys.next();
                    // Each value is stored as a string, so numbers and booleans reach Flurry in
                    // text form.
                    mapParameters.put(key, json.getString(key));
                }
            }
            catch (JSONException e)
            {
                // The exception is only printed, and the event is still logged below with whatever
                // entries were collected before the failure, possibly none.
                e.printStackTrace();
            }
        }

        System.out.println("flurryLogEventWithParameters:" + eventId + ":" + mapParameters.toString());

        if (timed)
        {
            FlurryAgent.logEvent(eventId, mapParameters, timed);
        }
        else
        {
            FlurryAgent.logEvent(eventId, mapParameters);
        }
    }

    public static void flurryEndTimedEvent(String eventId, String parameters)
    {
        Map<String, String> mapParameters = new HashMap<>();

        if (parameters != null && !parameters.trim().isEmpty())
        {
            try
            {
                JSONObject json = new JSONObject(parameters);
                Iterator<String> keys = json.keys();

                while (keys.hasNext())
                {
                    String key = keys.next();
                    mapParameters.put(key, json.getString(key));
                }
            }
            catch (JSONException e)
            {
                e.printStackTrace();
            }
        }

        // Parameters follow the same rules as flurryLogEventWithParameters: blank or unparsable
        // input ends the event with an empty or partial map.
        FlurryAgent.endTimedEvent(eventId, mapParameters);
    }

    public static void flurrySetAge(int age)
    {
        FlurryAgent.setAge(age);
    }

    public static void flurrySetGender(String gender)
    {
        // -1 unknown, 1 male, 0 female
        byte g = -1;
        // Only the exact lowercase "m" or "f" change the code: "m" gives 1, "f" gives 0, anything
        // else such as "M" stays -1. A null gender throws NullPointerException from equals.
        if (gender.equals("m"))
        {
            g = 1;
        }
        else if (gender.equals("f"))
        {
            g = 0;
        }
        FlurryAgent.setGender(g);
    }

    public static void flurrySetUserId(String userId)
    {
        FlurryAgent.setUserId(userId);
    }

    public static void flurryAdsInitialize(boolean isTestAds)
    {
        adContainer = new RelativeLayout(UnityPlayer.currentActivity);
        FlurryAds.initializeAds(UnityPlayer.currentActivity);
        // With false, enableTestAds is not called at all.
        if (isTestAds)
        {
            FlurryAds.enableTestAds(isTestAds);
        }
        // Registering the singleton here routes all later ad events to Unity's FlurryManager.
        FlurryAds.setAdListener(AdListener.getInstance());
    }
    public static void flurryAdsSetUserCookies(String value)
    {
        // Null or blank input returns without touching cookies already set.
        if (value == null || value.trim().equals(""))
        { return; }
        try {
            JSONObject json = new JSONObject(value);
            Map<String, String> cookies = new HashMap<String, String>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                cookies.put(key, json.getString(key));
            }
            // Reached only if every key parsed. A JSONException skips setUserCookies entirely,
            // unlike event logging, which still sends a partial map.
            FlurryAds.setUserCookies(cookies);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static void flurryAdsClearUserCookies()
    {
        FlurryAds.clearUserCookies();
    }
    public static void flurryAdsSetKeywords(String keywords) {
        if (keywords == null || keywords.trim().equals(""))
            return;
        try {
            JSONObject json = new JSONObject(keywords);
            Map<String, String> map = new HashMap<String, String>();
            Iterator<String> keys = json.keys();
            while (keys.hasNext()) {
                String key = keys.next();
                map.put(key, json.getString(key));
            }
            // As with cookies, keywords are applied only when the whole JSON parses; on failure
            // the previous keywords remain.
            FlurryAds.setTargetingKeywords(map);
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
    public static void flurryAdsClearKeywords() {
        FlurryAds.clearTargetingKeywords();
    }

    public static void flurryFetchAdForSpace(String space, int adSize)
    {
        // The Unity side passes the size as an int, for example 2, which becomes BANNER_BOTTOM.
        FlurryAds.fetchAd(UnityPlayer.currentActivity, space, adContainer, convertIntToAdSize(adSize));
    }

    public static boolean flurryIsAdAvailableForSpace(String space)
    {
        return FlurryAds.isAdReady(space);
    }

    public static void flurryDisplayAdForSpace(String space)
    {
        FlurryAds.displayAd(UnityPlayer.currentActivity, space, adContainer);
    }

    public static void flurryRemoveAdFromSpace(String space)
    {
        // Takes the same activity and container that were used to fetch and display the ad.
        FlurryAds.removeAd(UnityPlayer.currentActivity, space, adContainer);
    }

    private static FlurryAdSize convertIntToAdSize(int adSizeValue)
    {
        FlurryAdSize adSize;
        // 1 gives BANNER_TOP, 2 gives BANNER_BOTTOM and 3 gives FULLSCREEN. Any other value,
        // including 0 or a negative number, falls back to BANNER_TOP.
        switch(adSizeValue)
        {
            case 1:
                adSize = FlurryAdSize.BANNER_TOP;
                break;
            case 2:
                adSize = FlurryAdSize.BANNER_BOTTOM;
                break;
            case 3:
                adSize = FlurryAdSize.FULLSCREEN;
                break;
            default:
                adSize = FlurryAdSize.BANNER_TOP;
                break;
        }

        return adSize;
    }
}
