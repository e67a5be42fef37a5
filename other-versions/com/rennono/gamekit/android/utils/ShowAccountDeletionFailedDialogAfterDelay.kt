/*
 * Shows, after a 500 ms pause, a notice that cancelling the account deletion failed, reusing the
 * deletion notice layout with exit as its only button. The dialog cannot be cancelled by back
 * presses or outside taps, it settles no promise, and when no activity is current it does nothing.
 */
package com.rennono.gamekit.android.utils

import android.view.LayoutInflater
import android.view.View
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import com.rennono.gamekit.android.view.PolicyTextView
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.R
import kotlin.system.exitProcess
import kotlinx.coroutines.delay

private suspend fun showAccountDeletionFailedDialogAfterDelay() {
    delay(500)
    val currentActivity = ActivityUtil.getCurrentActivity()
    // Without an activity, the function returns silently, with no error raised or logged.
    if (currentActivity != null) {
        val context = LanguageUtil.attachBaseContext(currentActivity.baseContext)
        val contentView =
            LayoutInflater.from(context)
                .inflate(R.layout.gamekit_account_deletion_dialog_notice, null, false)
        val description = context.getString(R.string.gamekit_cancel_deregister_failed)
        contentView.findViewById<PolicyTextView>(R.id.gamekit_account_deletion_description)
            .setContent(description)
        val dialog = AlertDialog.Builder(currentActivity).create()
        dialog.window?.setBackgroundDrawableResource(android.R.color.transparent)
        dialog.setView(contentView, 0, 0, 0, 0)
        dialog.setCanceledOnTouchOutside(false)
        dialog.setCancelable(false)
        dialog.show()
        ThemeUtil.refreshAllView(contentView)
        GAAnalytics.INSTANCE.logEvent("Dialog_deregister_failed")
        // The layout's continue button is repurposed as the exit button, and its handler closes
        // the SDK activity before exitProcess(0) ends the process.
        contentView.findViewById<AppCompatButton>(R.id.gamekit_account_deletion_continue)
            .setText(context.getString(R.string.gamekit_exit))
        contentView.findViewById<AppCompatButton>(R.id.gamekit_account_deletion_continue)
            .setOnClickListener {
                dialog.dismiss()
                GameKitBridge.exitSdkActivity()
                exitProcess(0)
            }
        // INVISIBLE keeps the quit button's layout space while hiding it, leaving exit as the only
        // way out of the dialog.
        contentView.findViewById<AppCompatButton>(R.id.gamekit_account_deletion_quit)
            .setVisibility(View.INVISIBLE)
    }
}
