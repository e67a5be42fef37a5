/*
 * Shows a notice about the current account's deletion request after a short pause, then settles
 * the given promise based on the user's choice. When deregister.status is true, the text shows the
 * formatted request time and offers two buttons: revoke the deletion or quit the game. Otherwise
 * the text lists why deletion failed and offers a single confirm button. The promise resolves only
 * after a successful revoke or a confirm tap, and it is rejected when no activity is current.
 */
package com.rennono.gamekit.android.utils

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.rennono.gamekit.android.view.PolicyTextView
import com.rennono.gamekit.entities.Deregister
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R
import java.text.SimpleDateFormat
import java.util.Locale
import kotlin.system.exitProcess
import kotlinx.coroutines.delay

private suspend fun showAccountDeletionDialogAfterDelay(
    p: Promise<Unit>,
    deregister: Deregister,
) {
    // Waits 500 ms before looking up the activity, so the dialog attaches to whichever activity is
    // current after the pause.
    delay(500)
    val currentActivity = ActivityUtil.getCurrentActivity()
    if (currentActivity != null) {
        // The localized context supplies strings and inflation, while the dialog itself is built
        // on the activity, since a dialog needs an activity window.
        val context = LanguageUtil.attachBaseContext(currentActivity.baseContext)
        val contentView =
            LayoutInflater.from(context)
                .inflate(R.layout.gamekit_account_deletion_dialog_notice, null, false)
        var description = context.getString(R.string.gamekit_account_deletion_description)
        val descriptionText: String =
            if (deregister.status) {
                val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
                // applyDeregisterTime is treated as seconds and scaled to milliseconds for the
                // formatter; for example, 60 becomes 60000 ms, one minute past the epoch.
                val date = format.format(deregister.applyDeregisterTime.toLong() * 1000)
                // Every occurrence of the $mark$ placeholder is replaced with the formatted date,
                // matching in any letter case.
                description.replace("\$mark\$", date, true)
            } else {
                // The failure text starts from the title string and appends one reason per set
                // flag, so with both flags set it joins three strings in that order.
                description = context.getString(R.string.gamekit_account_deletion_fail_title)
                if (deregister.shouldRepay) {
                    description += context.getString(R.string.gamekit_account_deletion_fail_repay)
                }
                if (deregister.shouldUnsubscribe) {
                    description += context.getString(R.string.gamekit_account_deletion_fail_subscribe)
                }
                description
            }
        contentView.findViewById<PolicyTextView>(R.id.gamekit_account_deletion_description)
            .setContent(descriptionText)
        val dialog = AlertDialog.Builder(currentActivity).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setView(contentView, 0, 0, 0, 0)
        dialog.setCanceledOnTouchOutside(false)
        // Back presses and outside taps cannot close the dialog, so only the buttons below leave
        // it.
        dialog.setCancelable(false)
        dialog.show()
        ThemeUtil.refreshAllView(contentView)
        GAAnalytics.INSTANCE.logEvent("Dialog_deregister")
        // Guards against repeated taps while the revocation request is in flight
        var isRunning = false
        if (deregister.status) {
            contentView.findViewById<AppCompatButton>(R.id.gamekit_account_deletion_continue)
                .setOnClickListener {
                    // A second tap while a revoke is in flight is ignored, and both the success
                    // and failure callbacks clear the flag.
                    if (isRunning) {
                        return@setOnClickListener
                    }
                    isRunning = true
                    GAAnalytics.INSTANCE.logEvent("Dialog_deregister_cancel")
                    // If getBaseGameKit() returns null, the chain yields null and no callback
                    // runs, so the dialog stays open, p stays pending and isRunning stays true.
                    GameKitBridge.getBaseGameKit()
                        ?.revokeAccountDeletion()
                        ?.then { _ ->
                            isRunning = false
                            dialog.dismiss()
                            // Resolving only while PENDING leaves a promise that is already
                            // settled untouched.
                            if (p.state == PromiseInterface.PromiseState.PENDING) {
                                p.resolve(Unit)
                            }
                        }
                        ?.otherwise { _ ->
                            isRunning = false
                            dialog.dismiss()
                            // A failed revoke leaves p unsettled and hands off to DialogUtil's
                            // failure dialog.
                            DialogUtil.showAccountDeletionFailedDialog()
                        }
                }
            contentView.findViewById<AppCompatButton>(R.id.gamekit_account_deletion_quit)
                .setOnClickListener {
                    GAAnalytics.INSTANCE.logEvent("Dialog_exit_game")
                    dialog.dismiss()
                    // The SDK activity is closed before exitProcess(0) ends the whole process, and
                    // p is never settled on this path.
                    GameKitBridge.exitSdkActivity()
                    exitProcess(0)
                }
        } else {
            // In the failure case, the continue button is relabeled as a confirm button, and
            // tapping it dismisses the dialog and resolves p.
            contentView.findViewById<AppCompatButton>(R.id.gamekit_account_deletion_continue)
                .text =
                context.getString(R.string.gamekit_permission_confirm)
            contentView.findViewById<AppCompatButton>(R.id.gamekit_account_deletion_continue)
                .setOnClickListener {
                    dialog.dismiss()
                    if (p.state == PromiseInterface.PromiseState.PENDING) {
                        p.resolve(Unit)
                    }
                }
            // INVISIBLE hides the quit button but keeps its space in the layout.
            contentView.findViewById<AppCompatButton>(R.id.gamekit_account_deletion_quit)
                .setVisibility(View.INVISIBLE)
        }
    } else {
        // Without a current activity, no dialog is shown and the caller sees a rejection instead.
        p.reject(Throwable("current activity is null"))
    }
}
