/*
 * Gives Java callers static methods. Each @JvmStatic function forwards unchanged to OasisGameKit,
 * so Java can write OasisGameKitJava.login(activity, callback) without INSTANCE. The same call
 * order holds: preInitialize comes first, since calls that reach the kit throw
 * IllegalStateException before it. getBackgroundEvents answers null instead, and the floating
 * entry calls do not read the kit.
 */
package com.rennono.gamekit.android

import android.app.Activity
import android.app.Application
import android.content.Context
import com.rennono.gamekit.android.converjava.OasisCallback
import com.rennono.gamekit.entities.Friend
import com.rennono.gamekit.entities.GameRole
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.entities.ShareContent
import com.rennono.gamekit.entities.SocialPlatform
import com.rennono.gamekit.events.BackgroundEvents
import com.rennono.gamekit.globals.Language
import com.rennono.gamekit.payment.entities.PurchaseResult
import com.rennono.gamekit.tracking.TrackingKit

/** OasisGameKit as static calls, for the game's Java code. */
object OasisGameKitJava {

    @JvmStatic
    fun preInitialize(context: Context, debug: Boolean, language: Language) = OasisGameKit.preInitialize(context, debug, language)

    @JvmStatic
    fun initialize(application: Application, debug: Boolean, language: Language) = OasisGameKit.initialize(application, debug, language)

    /**
     * Nullable, unlike the other getters, so Java must check the result when preInitialize may not
     * have run yet.
     */
    @JvmStatic
    fun getBackgroundEvents(): BackgroundEvents? = OasisGameKit.backgroundEvents

    @JvmStatic
    fun getCurrentPlayer(): Player? = OasisGameKit.getCurrentPlayer()

    @JvmStatic
    fun login(activity: Activity, callback: OasisCallback<Player>) = OasisGameKit.login(activity, callback)

    @JvmStatic
    fun relogin(activity: Activity, callback: OasisCallback<Player>) = OasisGameKit.relogin(activity, callback)

    @JvmStatic
    fun purchase(productId: String, orderId: String, callback: OasisCallback<PurchaseResult>) =
        OasisGameKit.purchase(productId, orderId, callback)

    @JvmStatic
    fun showFloatingEntry(activity: Activity) = OasisGameKit.showFloatingEntry(activity)

    @JvmStatic
    fun hideFloatingEntry() = OasisGameKit.hideFloatingEntry()

    @JvmStatic
    fun getTrackingKit(): TrackingKit = OasisGameKit.getTrackingKit()

    @JvmStatic
    fun setCurrentLanguage(language: Language) = OasisGameKit.setCurrentLanguage(language)

    @JvmStatic
    fun share(activity: Activity, contents: Array<ShareContent>, callback: OasisCallback<Unit>) =
        OasisGameKit.share(activity, contents, callback)

    @JvmStatic
    fun fetchFriends(platform: SocialPlatform, callback: OasisCallback<List<Friend>>) =
        OasisGameKit.fetchFriends(platform, callback)

    /**
     * Takes the role's fields one by one and builds the GameRole in this order, so Java needs no
     * Kotlin constructor. Arguments of the same type, such as roleId and serverId or level and
     * vip, must stay in this order, since swapping them still compiles.
     */
    @JvmStatic
    fun setGameRole(
        roleId: String, roleName: String, serverId: String, serverName: String,
        serverType: GameRole.ServerType, level: Int, vip: Int, crystal: Int
    ) = OasisGameKit.setGameRole(GameRole(roleId, roleName, serverId, serverName, serverType, level, vip, crystal))
}
