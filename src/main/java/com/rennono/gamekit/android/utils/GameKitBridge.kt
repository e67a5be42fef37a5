package com.rennono.gamekit.android.utils

import com.rennono.gamekit.BaseGameKit
import com.rennono.gamekit.entities.RemoteConfig
import com.rennono.gamekit.tracking.TrackingKit

/** What the kit's screens reach statically: the one kit, its remote config and its helpers. */
object GameKitBridge {

    @JvmField
    var baseGameKit: BaseGameKit? = null

    fun getBaseGameKit(): BaseGameKit? = baseGameKit

    val remoteConfig: RemoteConfig?
        @JvmName("remoteConfigValue") get() = baseGameKit?.remoteConfig

    fun getRemoteConfig(): RemoteConfig? = remoteConfig

    /** Set by ScreenShotListenManager.newInstance. */
    var screenShotListenManager: ScreenShotListenManager? = null

    fun isInitializedScreenShot(): Boolean = screenShotListenManager != null

    val trackingKit: TrackingKit?
        get() = baseGameKit?.trackingKit

    /** Finishes every open kit activity. */
    fun exitSdkActivity() {
        ActivityUtil.openActivities()
            .filter { it.javaClass.name.startsWith("com.rennono.gamekit.") }
            .forEach { it.finish() }
    }
}
