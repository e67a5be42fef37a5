/*
 * Forwards Flurry ad callbacks to the Unity object "FlurryManager" by invoking a named method for
 * each event and passing the ad space name as the message argument. One shared instance, created
 * when the class loads, is registered through FlurryAds.setAdListener in
 * FlurryBinding.flurryAdsInitialize. Opened and rendered events send nothing to Unity, and
 * shouldDisplayAd accepts every ad space and type.
 */
package com.yd.client;

import com.flurry.android.FlurryAdListener;
import com.flurry.android.FlurryAdType;
import com.unity3d.player.UnityPlayer;

class AdListener implements FlurryAdListener
{
    /**
     * Created eagerly and never replaced, so every caller of getInstance gets this same listener.
     */
    private static AdListener instance = new AdListener();

    private AdListener()
    {
    }

    public static AdListener getInstance()
    {
        return instance;
    }

    @Override
    public void onAdClicked(String adSpace)
    {
        // The Unity method names here differ from the callback names, so the C# side must match
        // these strings exactly.
        UnityPlayer.UnitySendMessage("FlurryManager", "spaceDidReceiveClick", adSpace);
    }

    @Override
    public void onAdClosed(String adSpace)
    {
        UnityPlayer.UnitySendMessage("FlurryManager", "spaceDidDismiss", adSpace);
    }

    @Override
    public void onAdOpened(String adSpace)
    {
        // Unused.
    }

    @Override
    public void onApplicationExit(String adSpace)
    {
        UnityPlayer.UnitySendMessage("FlurryManager", "spaceWillLeaveApplication", adSpace);
    }

    @Override
    public void onRenderFailed(String adSpace)
    {
        UnityPlayer.UnitySendMessage("FlurryManager", "spaceDidFailToRender", adSpace);
    }

    @Override
    public void onRendered(String adSpace)
    {
        // Unused.
    }

    @Override
    public void onVideoCompleted(String adSpace)
    {
        UnityPlayer.UnitySendMessage("FlurryManager", "videoDidFinish", adSpace);
    }

    @Override
    public boolean shouldDisplayAd(String adSpace, FlurryAdType type)
    {
        // Always display ad.
        return true;
    }

    @Override
    public void spaceDidFailToReceiveAd(String adSpace)
    {
        UnityPlayer.UnitySendMessage("FlurryManager", "spaceDidFailToReceiveAd", adSpace);
    }

    @Override
    public void spaceDidReceiveAd(String adSpace)
    {
        UnityPlayer.UnitySendMessage("FlurryManager", "spaceDidReceiveAd", adSpace);
    }
}
