package com.yd.client;

import android.app.Activity;
import android.content.pm.PackageManager;

import com.unity3d.player.UnityPlayer;

public class AppControl
{
    /**
     * The app's version name from its package info, or an empty string when no game activity
     * runs yet.
     */
    public static String GetVersionName()
    {
        Activity activity = UnityPlayer.currentActivity;
        if (activity == null)
        {
            return "";
        }
        try
        {
            return activity.getPackageManager().getPackageInfo(activity.getPackageName(), 0).versionName;
        }
        catch (PackageManager.NameNotFoundException e)
        {
            return "";
        }
    }
}
