/*
 * Shows, after a 500 ms pause, a non-cancelable alert with a localized message and settles p
 * according to the button pressed. The close button runs the optional negative callback and
 * rejects p. The positive button, when present, resolves p, opens the web activity with the given
 * url and exitGame flag, and then runs the optional positive callback. If no activity is current,
 * p is rejected at once.
 */
package com.rennono.gamekit.android.utils

import androidx.appcompat.app.AlertDialog
import com.rennono.gamekit.android.activity.GameKitWebActivity
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R
import kotlinx.coroutines.delay

private suspend fun showBlockedDialogAfterDelay(
    p: Promise<Unit>,
    messageId: Int,
    positiveMessage: Int,
    onNegativeClick: (() -> Unit)?,
    url: String,
    exitGame: Boolean,
    onPositiveClick: (() -> Unit)?,
) {
    delay(500)
    val currentActivity = ActivityUtil.getCurrentActivity()
    if (currentActivity != null) {
        val context = LanguageUtil.attachBaseContext(currentActivity.baseContext)
        val builder = AlertDialog.Builder(currentActivity)
        builder
            .setMessage(context.getString(messageId))
            .setNegativeButton(context.getString(R.string.gamekit_close)) { dialog, which ->
                dialog.dismiss()
                onNegativeClick?.invoke()
                if (p.state == PromiseInterface.PromiseState.PENDING) {
                    // Rejects with an empty Throwable after the callback has run, and the PENDING
                    // check leaves an already-settled promise untouched.
                    p.reject(Throwable())
                }
            }
            .setCancelable(false)
        // A positiveMessage of 0 means there is no custom label. In that case the contact-service
        // button is added only when the remote config allows support; otherwise the alert offers
        // just the close button and p can only be rejected.
        if (positiveMessage == 0) {
            if (GameKitBridge.getRemoteConfig()?.supportAllowed == true) {
                builder
                    .setPositiveButton(context
                        .getString(R.string.gamekit_contact_service)) { dialog, which ->
                        dialog.dismiss()
                        if (p.state == PromiseInterface.PromiseState.PENDING) {
                            p.resolve(Unit)
                        }
                        // p is resolved before the web activity starts, so the promise is settled
                        // by the time the url opens.
                        GameKitWebActivity.startSelf(currentActivity, url, exitGame)
                        onPositiveClick?.invoke()
                    }
            }
        } else {
            builder
                .setPositiveButton(positiveMessage) { dialog, which ->
                    dialog.dismiss()
                    if (p.state == PromiseInterface.PromiseState.PENDING) {
                        p.resolve(Unit)
                    }
                    GameKitWebActivity.startSelf(currentActivity, url, exitGame)
                    onPositiveClick?.invoke()
                }
        }
        builder.setCancelable(false)
        // setCanceledOnTouchOutside is applied to the dialog instance returned by show().
        builder.show().setCanceledOnTouchOutside(false)
    } else {
        p.reject(Throwable("current activity is null"))
    }
}
