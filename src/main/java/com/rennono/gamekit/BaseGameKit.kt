/*
 * Wraps the game server's REST API for the kit. Each public call builds a JSON body or query,
 * sends it through http, and turns the JSON answer into an entity with the private map, where a
 * malformed answer becomes badResponseError. Calls that answer with a player go through
 * playerAnswer, which stores that player in currentPlayer. That setter saves the player to
 * preferences, and the http client reads the player's token through a lambda. Sign-in, friends and
 * sharing go to PlatformSignIn and the Facebook SDK instead of the server. The currentLanguage
 * setter pushes its locale into the process and the visible resources.
 */
package com.rennono.gamekit

import android.app.Activity
import android.content.Context
import android.content.res.Configuration
import com.facebook.AccessToken
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.GameKitBackupAgent
import com.rennono.gamekit.android.view.FloatingEntryView
import com.rennono.gamekit.entities.ClientInfo
import com.rennono.gamekit.entities.Friend
import com.rennono.gamekit.entities.GameRole
import com.rennono.gamekit.entities.Platform
import com.rennono.gamekit.entities.PlatformConnectionInfo
import com.rennono.gamekit.entities.PlatformCredentials
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.entities.RemoteConfig
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.entities.ShareContent
import com.rennono.gamekit.entities.SocialPlatform
import com.rennono.gamekit.entities.ThirdPartyCredentials
import com.rennono.gamekit.entities.text
import com.rennono.gamekit.events.BackgroundEvents
import com.rennono.gamekit.events.PlayerSwitchedEvent
import com.rennono.gamekit.globals.Language
import com.rennono.gamekit.http.RestfulHttpClient
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.payment.entities.DeliveryStatus
import com.rennono.gamekit.payment.entities.PackageType
import com.rennono.gamekit.payment.entities.PayOrder
import com.rennono.gamekit.payment.entities.PaymentPackage
import com.rennono.gamekit.reasons.UserCancelReason
import com.rennono.gamekit.tracking.TrackingKit
import com.rennono.gamekit.udp.badResponseError
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.standin.signin.PlatformSignIn
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonObjectBuilder
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.int
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import kotlinx.serialization.json.put
import java.net.URLEncoder
import java.util.Locale

/**
 * The game kit: the player's account on the game's server (login, registration, linked
 * platforms, news), the server's settings for the kit's screens, third-party sign-in, and the
 * server's side of a purchase. Every promise settles on the main thread.
 */
open class BaseGameKit(val context: Context, val serverUrl: String) {

    /**
     * Sent by name (for example "EMAIL_CONNECT") in the type field of sendVerificationCode and
     * setPassword.
     */
    enum class VerificationCodeType { REGISTER, LOGIN, EMAIL_CONNECT, PHONE_CONNECT }

    /** The server's endpoints the kit calls. */
    private object Paths {
        /**
         * Relative paths, each handed to http, which was built with serverUrl; a caller appends
         * any query string itself, as fetchPaymentPackage does.
         */
        const val CONFIG = "/config"
        const val SEND_CODE = "/code/send"
        const val LOGIN = "/player/login"
        const val REGISTER = "/player/register"
        const val CONNECT = "/player/connect"
        const val PASSWORD = "/player/password"
        const val PLATFORMS = "/player/platforms"
        const val NEWS = "/player/news"
        const val PACKAGE = "/payment/package"
        const val VERIFY = "/payment/verify"
        const val DELIVER = "/payment/deliver"
    }

    /**
     * Declared above currentPlayer because that property's initializer reads it, and Kotlin runs
     * property initializers from top to bottom.
     */
    private val prefs = context.getSharedPreferences(GameKitBackupAgent.PREFS_BACKUP_NAME, Context.MODE_PRIVATE)
    /**
     * Gets a lambda rather than a token, so whenever the client calls it, it reads the player who
     * is current at that moment, or null after logout.
     */
    private val http = RestfulHttpClient(serverUrl) { currentPlayer?.playerToken }

    /** The logged-in player, kept in the backed-up preferences so that the next start reuses it. */
    var currentPlayer: Player? = prefs.getString(KEY_PLAYER, null)?.let { Player.fromJson(Json.parseToJsonElement(it)) }
        set(value) {
            // The initializer above writes the backing field directly, so restoring the player at
            // construction neither runs this setter nor rewrites the stored JSON.
            field = value
            val editor = prefs.edit()
            // null (logout) removes the key, so the next start restores no player; apply() writes
            // to disk in the background.
            if (value == null) editor.remove(KEY_PLAYER) else editor.putString(KEY_PLAYER, value.serialized)
            editor.apply()
        }

    /** The kit's language: its screens follow it. */
    var currentLanguage: Language? = null
        set(value) {
            field = value
            // A null language changes nothing, and the locale of the previous language stays in
            // effect.
            value?.let { applyLocale(it.locale) }
        }

    /**
     * Held in memory only, unlike currentPlayer, so it is null after a restart until setGameRole
     * runs again.
     */
    var currentGameRole: GameRole? = null
    /**
     * Filled by fetchRemoteConfig; it stays null until the first answer is parsed and keeps its
     * old value when a fetch fails.
     */
    var remoteConfig: RemoteConfig? = null
    val trackingKit = TrackingKit()
    val backgroundEvents = BackgroundEvents()

    val clientInfo: ClientInfo?
        get() {
            // Built anew from the package manager on each read; a null versionName becomes "", and
            // with no language set the language code is English's.
            val info = context.packageManager.getPackageInfo(context.packageName, 0)
            // versionCode is deprecated; the suppression keeps the plain Int field.
            @Suppress("DEPRECATION")
            return ClientInfo(
                context.packageName, info.versionName ?: "", info.versionCode, "google",
                (currentLanguage ?: Language.ENGLISH).lang
            )
        }

    /**
     * map rejects with badResponseError when the JSON does not parse, so only a parsed config
     * reaches then and is stored.
     */
    fun fetchRemoteConfig(): PromiseInterface<RemoteConfig> =
        http.get(Paths.CONFIG).map { RemoteConfig.fromJson(it) }.then { config: RemoteConfig -> remoteConfig = config }

    /** Logs in; for phone + code a number the server does not know is registered. */
    fun login(credentials: PlatformCredentials): PromiseInterface<Player> =
        playerAnswer(http.post(Paths.LOGIN, credentialsBody(credentials) {}), false)

    /** Registers by email + password + code, or by email + code. */
    fun register(credentials: PlatformCredentials): PromiseInterface<Player> =
        playerAnswer(http.post(Paths.REGISTER, credentialsBody(credentials) {}), false)

    /** account: the email, or the country code followed by the number. */
    fun sendVerificationCode(type: VerificationCodeType, account: String): PromiseInterface<Unit> =
        http.post(Paths.SEND_CODE, buildJsonObject {
            // Example: a REGISTER code for an email sends type "REGISTER" with the email as
            // account. map { } drops the answer's body, so the promise tells only success or
            // failure.
            put("type", type.name)
            put("account", account)
        }).map { }

    /** Links the platform account to the current player. */
    fun connect(platform: Platform, credentials: PlatformCredentials): PromiseInterface<Player> =
        playerAnswer(http.post(Paths.CONNECT, credentialsBody(credentials) { put("method", platform.name) }), true)

    /**
     * The answering player replaces currentPlayer, but connecting is false, so a different player
     * id never fires playerSwitched here.
     */
    fun setPassword(type: VerificationCodeType, code: String, account: String, password: String): PromiseInterface<Player> =
        playerAnswer(http.post(Paths.PASSWORD, buildJsonObject {
            put("type", type.name)
            put("code", code)
            put("account", account)
            put("password", password)
        }), false)

    /** Every platform the player can link, with its id there when it is linked. */
    fun fetchTotalConnectPlatforms(): PromiseInterface<List<PlatformConnectionInfo>> =
        http.get(Paths.PLATFORMS).map { json ->
            json.jsonObject["platforms"]!!.jsonArray.mapNotNull { item ->
                val o = item.jsonObject
                // mapNotNull drops a row whose platform RevealedPlatform.of does not know. A row
                // without a platform field throws at !!, and map turns the whole answer into
                // badResponseError. uuid and nickname may be null.
                RevealedPlatform.of(o.text("platform")!!)?.let { PlatformConnectionInfo(it, o.text("uuid"), o.text("nickname")) }
            }
        }

    /** The current player's unread news; the floating entry shows their count. */
    fun fetchNews(): PromiseInterface<Int> {
        // Without a player, this resolves 0 at once, sends no request and leaves the floating
        // entry's count as it was.
        if (currentPlayer == null) return Promise<Int>().also { it.resolve(0) }
        // A missing or non-integer count makes map reject with badResponseError, so the floating
        // entry is only ever set from a parsed count.
        return http.get(Paths.NEWS).map { it.jsonObject["count"]!!.jsonPrimitive.int }.then { count: Int ->
            FloatingEntryView.setNewsCount(count)
        }
    }

    /** Signs in on a third-party platform; its result reaches PlatformSignIn through CallbackManager. */
    fun signIn(activity: Activity, platform: RevealedPlatform): PromiseInterface<ThirdPartyCredentials> {
        // Settled later, from PlatformSignIn's callback, not before this method returns.
        val promise = Promise<ThirdPartyCredentials>()
        PlatformSignIn.signIn(activity, platform.platform, object : PlatformSignIn.Callback {
            override fun onSignedIn(platformName: String, userId: String, token: String) {
                // When the reported name is not a known RevealedPlatform, the platform that was
                // asked for is kept.
                promise.resolve(ThirdPartyCredentials(RevealedPlatform.of(platformName) ?: platform, userId, token))
            }

            override fun onFailure(reason: Throwable) {
                // Only a message equal to "user cancel" becomes UserCancelReason, which showReason
                // turns into the cancel toast; every other failure passes through unchanged.
                promise.reject(if (reason.message == "user cancel") UserCancelReason() else reason)
            }
        })
        return promise
    }

    /** The signed-in Facebook user's friends. */
    fun fetchFriends(platform: SocialPlatform): PromiseInterface<List<Friend>> {
        val promise = Promise<List<Friend>>()
        mdebug("fetchFriends $platform")
        try {
            // Runs synchronously, so the returned promise is already settled. Each entry's first
            // element becomes Friend's first argument and its second element the second argument,
            // and the platform argument is only logged. Only IllegalStateException becomes a
            // rejection.
            promise.resolve(PlatformSignIn.facebookFriends().map { Friend(it[0], it[1]) })
        } catch (e: IllegalStateException) {
            promise.reject(e)
        }
        return promise
    }

    /** Shares on Facebook; without a Facebook user it signs in first, as the share dialog does. */
    fun share(activity: Activity, contents: Array<ShareContent>): PromiseInterface<Unit> {
        val promise = Promise<Unit>()
        val post = {
            try {
                // Shares the contents in array order. The first IllegalStateException ends the
                // loop, so the remaining contents are not shared, and the promise is rejected.
                contents.forEach { PlatformSignIn.facebookShare(it.url, it.text, it.imagePath) }
                promise.resolve(Unit)
            } catch (e: IllegalStateException) {
                promise.reject(e)
            }
        }
        val token = AccessToken.getCurrentAccessToken()
        // A present, unexpired Facebook token shares at once. Otherwise sign-in runs first, and
        // its failure, a cancel included, rejects the share.
        if (token != null && !token.isExpired) {
            post()
        } else {
            signIn(activity, RevealedPlatform.FACEBOOK)
                .then { _: ThirdPartyCredentials -> post() }
                .otherwise { reason: Throwable -> promise.reject(reason) }
        }
        return promise
    }

    fun setGameRole(role: GameRole) {
        // Replaces any earlier role; nothing is sent to the server here.
        currentGameRole = role
        mdebug("game role ${role.serialized}")
    }

    /** The server's package of the product; an unknown product fails with ProductNotFoundReason. */
    fun fetchPaymentPackage(productId: String): PromiseInterface<PaymentPackage> =
        http.get(Paths.PACKAGE + "?product_id=" + URLEncoder.encode(productId, "UTF-8")).map { json ->
            val o = json.jsonObject
            // Every field is required. A missing one throws at !!, and a type that is no
            // PackageType constant throws in valueOf; map turns either into badResponseError.
            PaymentPackage(o.text("product_id")!!, PackageType.valueOf(o.text("type")!!), o.text("pay_price")!!, o.text("pay_currency")!!)
        }

    /** The server checks the store's purchase; a refusal fails with VerifyOrderFailReason. */
    fun verifyOrder(order: PayOrder): PromiseInterface<Unit> =
        http.post(Paths.VERIFY, buildJsonObject {
            // The order's store fields go under the server's names, with the channel fixed to
            // "google".
            put("order_id", order.orderId)
            put("product_id", order.productId)
            put("channel", "google")
            put("channel_order_id", order.channelOrderId)
            put("purchase_token", order.channelToken)
            put("purchase_time", order.channelPurchaseTime)
            put("signature", order.channelSignature)
            put("original_json", order.originalJson)
            put("is_old_order", order.channelIsOldOrder)
            put("old_order_id", order.oldOrderId)
        }).map { }

    /** The server gives the player what was bought; a failure is CheckDeliveryResultFailReason. */
    fun deliverOrder(order: PayOrder): PromiseInterface<DeliveryStatus> =
        http.post(Paths.DELIVER, buildJsonObject { put("order_id", order.orderId) }).map {
            // A status that is no DeliveryStatus constant throws in valueOf, and map turns that
            // into badResponseError.
            DeliveryStatus.valueOf(it.jsonObject.text("delivery_status")!!)
        }

    /**
     * Puts platform first, then the credential's own fields, then more. A later put with the same
     * key replaces an earlier one, so connect's method wins over a method entry in
     * credentials.fields.
     */
    private fun credentialsBody(credentials: PlatformCredentials, more: JsonObjectBuilder.() -> Unit): JsonObject =
        buildJsonObject {
            put("platform", credentials.platform.platform)
            credentials.fields.forEach { (k, v) -> put(k, v) }
            more()
        }

    /** A player answer becomes the current player; through connect, another player is a switch. */
    private fun playerAnswer(answer: PromiseInterface<JsonElement>, connecting: Boolean): PromiseInterface<Player> =
        answer.map { Player.fromJson(it) }.then { player: Player ->
            val old = currentPlayer
            // Stored before fetchNews, so that request sees a player and carries the new player's
            // token.
            currentPlayer = player
            // Examples. Old null, answer player A: the ids differ, no event fires since old is
            // null, and news is fetched. Old A, answer A: only the stored player is refreshed. Old
            // A, answer B through connect: playerSwitched(A, B) fires, then news is fetched.
            if (old?.playerId != player.playerId) {
                if (connecting && old != null) backgroundEvents.playerSwitched.notify(PlayerSwitchedEvent(old, player))
                fetchNews()
            }
        }

    /**
     * Hangs both handlers on the source promise. A transport failure keeps its own reason. Any
     * Exception from transform is logged with the raw JSON and becomes badResponseError, and
     * return@then skips the resolve.
     */
    private fun <T> PromiseInterface<JsonElement>.map(transform: (JsonElement) -> T): PromiseInterface<T> {
        val result = Promise<T>()
        then { json: JsonElement ->
            val value = try {
                transform(json)
            } catch (e: Exception) {
                merror("unexpected answer $json: $e")
                result.reject(badResponseError)
                return@then
            }
            result.resolve(value)
        }
        otherwise { reason: Throwable -> result.reject(reason) }
        return result
    }

    private fun applyLocale(locale: Locale) {
        Locale.setDefault(locale)
        // The default locale covers code that formats with Locale.getDefault(). listOfNotNull
        // drops the activity's resources when no activity is current, while the application's
        // resources are updated every time.
        listOfNotNull(context.resources, ActivityUtil.currentActivity?.resources).forEach { res ->
            val config = Configuration(res.configuration)
            config.setLocale(locale)
            // updateConfiguration is deprecated; it still updates these existing Resources objects
            // in place.
            @Suppress("DEPRECATION")
            res.updateConfiguration(config, res.displayMetrics)
        }
    }

    private companion object {
        /**
         * The preferences key under which the player's serialized JSON is kept.
         */
        const val KEY_PLAYER = "player"
    }
}
