/*
 * Tracks the app's open activities so kit code can reach one without holding a reference of its
 * own. register must run first. After that, creation appends to the list and sets the current
 * activity, resume sets it, and destruction removes the activity from the list and picks a
 * fallback if it was current.
 */
package com.rennono.gamekit.android.utils

import android.app.Activity
import android.app.Application
import android.os.Bundle

/** Follows the app's activities: the current one is the last resumed that is still open. */
object ActivityUtil : Application.ActivityLifecycleCallbacks {

    @JvmField
    var currentActivity: Activity? = null

    /**
     * Kept in creation order, which is what lastOrNull relies on in onActivityDestroyed.
     */
    private val activities = ArrayList<Activity>()

    fun openActivities(): List<Activity> = ArrayList(activities)

    /**
     * Unregistering before registering means a second call does not deliver every event twice, and
     * clearing drops activities tracked before the call.
     */
    fun register(application: Application) {
        activities.clear()
        currentActivity = null
        application.unregisterActivityLifecycleCallbacks(this)
        application.registerActivityLifecycleCallbacks(this)
    }

    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) {
        activities.add(activity)
        currentActivity = activity
    }

    override fun onActivityStarted(activity: Activity) {}

    override fun onActivityResumed(activity: Activity) {
        currentActivity = activity
    }

    override fun onActivityPaused(activity: Activity) {}

    override fun onActivityStopped(activity: Activity) {}

    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}

    override fun onActivityDestroyed(activity: Activity) {
        activities.remove(activity)
        // The fallback is the most recently created activity still open, which is not necessarily
        // the one that was last resumed.
        if (currentActivity === activity) currentActivity = activities.lastOrNull()
    }
}
