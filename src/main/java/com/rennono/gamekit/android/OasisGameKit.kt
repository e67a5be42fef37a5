/*
 * Forwards the game's calls to the single BaseGameKit held by GameKitBridge, and adapts its
 * promises to OasisCallback through into. preInitialize must run first because it creates that
 * kit. Until then, every member that reads kit throws IllegalStateException, while
 * backgroundEvents answers null. login skips the screens when a player was restored from
 * preferences; otherwise it and relogin both open GameKitFragmentLoginActivity, whose promise
 * decides the callback.
 */
package com.rennono.gamekit.android

import android.app.Activity
import android.app.Application
import android.content.Context
import com.oasis.sdk.R
import com.rennono.gamekit.BaseGameKit
import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.android.converjava.OasisCallback
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.view.FloatingEntryView
import com.rennono.gamekit.entities.Friend
import com.rennono.gamekit.entities.GameRole
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.entities.ShareContent
import com.rennono.gamekit.entities.SocialPlatform
import com.rennono.gamekit.events.BackgroundEvents
import com.rennono.gamekit.globals.Language
import com.rennono.gamekit.logging.minfo
import com.rennono.gamekit.payment.entities.PurchaseResult
import com.rennono.gamekit.support.GoogleBilling
import com.rennono.gamekit.tracking.TrackingKit
import com.rennono.gamekit.utils.PromiseInterface

/** The game's entry to the kit: owns the one BaseGameKit (GameKitBridge.baseGameKit). */
object OasisGameKit {

    val backgroundEvents: BackgroundEvents?
        get() = GameKitBridge.baseGameKit?.backgroundEvents

    /**
     * Read on each use, so a second preInitialize moves all later calls to the new kit.
     */
    private val kit: BaseGameKit
        get() = GameKitBridge.baseGameKit ?: throw IllegalStateException("OasisGameKit.preInitialize was not called")

    /** At application start: follows the activities, creates the kit, restores the last player. */
    fun preInitialize(context: Context, debug: Boolean, language: Language) {
        // Keeps the application context, so the kit holds no activity.
        val application = context.applicationContext as Application
        // Registered before the kit exists, so ActivityUtil.currentActivity is tracked for
        // applyLocale and the kit's dialogs.
        ActivityUtil.register(application)
        // A gamekit.server_url system property takes precedence over the string resource.
        val serverUrl = System.getProperty("gamekit.server_url") ?: application.getString(R.string.gamekit_server_url)
        // Setting currentLanguage inside also runs its setter and applies the locale at creation;
        // the constructor restores the player from preferences.
        GameKitBridge.baseGameKit = BaseGameKit(application, serverUrl).also { it.currentLanguage = language }
        minfo("preInitialize server=$serverUrl debug=$debug player=${kit.currentPlayer?.playerId}")
    }

    /** At the game activity's start: sets the language and fetches the remote config. */
    fun initialize(application: Application, debug: Boolean, language: Language) {
        // Set again here, when an activity may be current, so that activity's resources get the
        // locale too. The remote config is fetched without waiting for it.
        kit.currentLanguage = language
        kit.fetchRemoteConfig()
    }

    fun onFirstActivityCreated() {
        // minfo returns Unit, so the log call doubles as the early return when no player was
        // restored.
        val player = kit.currentPlayer ?: return minfo("onFirstActivityCreated: no player yet")
        minfo("onFirstActivityCreated: player ${player.playerId} restored")
        kit.fetchNews()
    }

    fun getCurrentPlayer(): Player? = kit.currentPlayer

    fun getTrackingKit(): TrackingKit = kit.trackingKit

    fun setCurrentLanguage(language: Language) {
        kit.currentLanguage = language
    }

    /** The current player at once, else the login screens' player. */
    fun login(activity: Activity, callback: OasisCallback<Player>) {
        val player = kit.currentPlayer
        if (player != null) {
            // A restored player answers without any screen. eventually is then called by hand,
            // keeping the onSuccess-then-eventually order that into gives.
            callback.onSuccess(player)
            callback.eventually()
            return
        }
        // The login screens start with false here and true in relogin.
        GameKitFragmentLoginActivity.startSelf(activity, false).into(callback)
    }

    /** The login screens, with a way back; answers the new player. */
    fun relogin(activity: Activity, callback: OasisCallback<Player>) {
        GameKitFragmentLoginActivity.startSelf(activity, true).into(callback)
    }

    fun purchase(productId: String, orderId: String, callback: OasisCallback<PurchaseResult>) {
        // Each purchase gets a new GoogleBilling, which is given the kit for its server calls.
        GoogleBilling().purchase(kit, productId, orderId).into(callback)
    }

    fun showFloatingEntry(activity: Activity) {
        FloatingEntryView.show(activity)
    }

    fun hideFloatingEntry() {
        FloatingEntryView.hide()
    }

    fun share(activity: Activity, contents: Array<ShareContent>, callback: OasisCallback<Unit>) {
        kit.share(activity, contents).into(callback)
    }

    fun fetchFriends(platform: SocialPlatform, callback: OasisCallback<List<Friend>>) {
        kit.fetchFriends(platform).into(callback)
    }

    fun setGameRole(role: GameRole) {
        kit.setGameRole(role)
    }

    /**
     * Calls onSuccess or onFailure, then eventually in both cases, as the promise settles.
     */
    private fun <T> PromiseInterface<T>.into(callback: OasisCallback<T>) {
        then { value: T -> callback.onSuccess(value) }
            .otherwise { reason: Throwable -> callback.onFailure(reason) }
            .eventually { callback.eventually() }
    }
}
