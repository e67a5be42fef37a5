/*
 * Opens the KTPlay community screen for the current player and connects its events to the game
 * kit. show() starts the SDK with keys from package settings and sets the language. It then
 * forwards KTPlay sound start and stop to the background playback events. Finally it checks that
 * the KTPlay account matches a game user id built from game_code and the player id, logging out
 * and back in when it differs, and opens the UI. Dispatched rewards go to the game kit for
 * verification, and the public listener setters only wrap KTPlay's own.
 */
package com.rennono.gamekit.support

import android.app.Activity
import com.ktplay.open.KTAccountManager
import com.ktplay.open.KTPlay
import com.rennono.gamekit.android.entity.PackageSettings
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.events.PlaybackFinishedEvent
import com.rennono.gamekit.events.PlaybackStartedEvent
import com.rennono.gamekit.globals.Language
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.logging.merror

class KTPlayUtil {
    companion object {
        private fun startWithAppKey(activity: Activity) {
            // If either key is empty, the SDK start and reward listener are skipped, but show()
            // still goes on to set the language and log in.
            val appID = PackageSettings["ktplay_app_key"]
            val secret = PackageSettings["ktplay_app_secret"]

            if (appID.isEmpty() || secret.isEmpty()) {
                // A present secret is written to the log as "***" and an absent one as empty,
                // while appID is logged as it is.
                merror("Ktplay init fail. appID=$appID, secret=" + (if (secret.isEmpty()) "" else "***"))
                return
            }

            KTPlay.startWithAppKey(activity, appID, secret)
            // The reward listener is only registered after the SDK start call has been made.
            setRewardListener()
        }

        private fun updateLanguage() {
            // Traditional Chinese maps to "zh-TW", and other languages use their lang value. With
            // no game kit or language the result is null, and setLanguage is skipped.
            val lang = if (GameKitBridge.baseGameKit?.currentLanguage == Language.CHINESE_TRADITIONAL) "zh-TW" else GameKitBridge.baseGameKit?.currentLanguage?.lang
            merror("Ktplay updateLanguage $lang")
            if (lang != null) {
                KTPlay.setLanguage(lang, "")
            }
        }

        fun show() {
            val activity = ActivityUtil.currentActivity
            if (activity == null) {
                merror("current activity is null")
                return
            }
            // This runs on every show() call, so the SDK start and reward listener registration
            // repeat each time.
            startWithAppKey(activity)
            updateLanguage()

            // Background event listeners are told when KTPlay audio starts and stops.
            KTPlay.setOnSoundStartListener {
                GameKitBridge.backgroundEvents?.playbackStarted?.notify(PlaybackStartedEvent(true))
            }

            KTPlay.setOnSoundStopListener {
             GameKitBridge.backgroundEvents?.playbackFinished?.notify(PlaybackFinishedEvent())
            }

            // For example, game_code "abc" and playerId "42" give "abc_42", and with no current
            // player the result is "abc_".
            val gameUserId = "" + PackageSettings["game_code"] + "_" + (GameKitBridge.baseGameKit?.currentPlayer?.playerId ?: "")

            // There are three paths. Logged in as the same user shows the UI at once. Logged in as
            // another user logs out and then in. Not logged in just logs in. The UI only opens on
            // login success, and a failure is logged only when an error object is present.
            if (KTAccountManager.isLoggedIn()) {
                if (KTAccountManager.currentAccount().gameUserId != gameUserId) {
                    KTAccountManager.logout()

                    KTAccountManager.loginWithGameUser(gameUserId) { success, authResult, ktAccount, ktError ->
                        if (success) {
                            mdebug("ktplay login success $authResult")
                            KTPlay.show()
                        } else {
                            if (ktError != null) {
                                mdebug("ktplay login fail " + ktError.description)
                            }
                        }
                    }
                } else {
                    KTPlay.show()
                }
            } else {
                KTAccountManager.loginWithGameUser(gameUserId) { success, authResult, ktAccount, ktError ->
                    if (success) {
                        mdebug("ktplay login success $authResult")
                        KTPlay.show()
                    } else {
                        if (ktError != null) {
                            mdebug("ktplay login fail " + ktError.description)
                        }
                    }
                }
            }
        }

        fun setOnActivityStatusChangedListener(callback: (isOpen: Boolean) -> Unit) {
            KTPlay.setOnActivityStatusChangedListener(callback)
        }

        fun onShow(callback: () -> Unit) {
            KTPlay.setOnAppearListener {
                mdebug("KTPlay.setOnAppearListener -> ")
                callback()
            }
        }

        fun onDismiss(callback: () -> Unit) {
            KTPlay.setOnDisappearListener {
                mdebug("KTPlay.setOnDisappearListener -> ")
                callback()
            }
        }

        private fun setRewardListener() {
            // Only gameUserId and messageId are passed on for verification; the reward items are
            // only logged.
            KTPlay.setOnDispatchRewardsListener { reward ->
                mdebug("KTPlay.OnDispatchRewardsListener -> " + reward.gameUserId + " -> " + reward.ktUserId + " -> " + reward.messageId + " -> " + reward.items)
                GameKitBridge.baseGameKit?.verifyKtplayReward(reward.gameUserId, reward.messageId)
            }
        }
    }
}
