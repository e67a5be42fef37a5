package com.rennono.gamekit.android.utils

import com.rennono.gamekit.entities.RevealedPlatform

/**
 * Which platforms the screens show: true when the remote config lists the platform (the screens
 * hide a platform when this is false). Without a remote config every platform is shown.
 */
object PlatformFilter {

    fun filter(platform: RevealedPlatform): Boolean {
        val config = GameKitBridge.remoteConfig ?: return true
        return config.platforms.contains(platform)
    }
}
