package com.rennono.gamekit.tracking

import com.rennono.gamekit.logging.minfo

/** The kit's features, as exceptions are filed under them. */
enum class GameKitFeatureName { GOOGLE_PAYMENT }

/** The kit's analytics: the events are written to the log; no analytics service is reached. */
open class TrackingKit {
    fun logEvent(name: String, params: Map<String, String>?, channels: Int) {
        minfo("track event $name ${params ?: ""} channels=$channels")
    }

    fun logException(feature: GameKitFeatureName, detail: String) {
        minfo("track exception $feature: $detail")
    }
}

/** The screens' analytics events; logged like the tracking kit's. */
enum class GAAnalytics {
    INSTANCE;

    fun logEvent(name: String) = logEvent(name, emptyMap())

    fun logEvent(name: String, params: Map<String, String>) {
        minfo("GA event $name $params")
    }
}
