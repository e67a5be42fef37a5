package com.rennono.gamekit.android.utils

import android.app.Activity
import androidx.appcompat.app.AlertDialog
import com.rennono.gamekit.utils.Promise
import com.oasis.sdk.R
import kotlinx.coroutines.delay

/** The shown verify dialog, its activity, and every caller that waits for its OK. */
private var verifyDialog: AlertDialog? = null
private var verifyActivity: Activity? = null
private val verifyWaiting = mutableListOf<Promise<Unit>>()

/**
 * Shows one verify dialog at a time. A repeat call while it is open only sets the shown dialog's
 * message, and its promise is settled by the same OK.
 */
internal suspend fun DialogUtil.Companion.showVerifyDialog(
    verifyPromise: Promise<Unit>,
    message: String
) {
    delay(500)
    ActivityUtil.getCurrentActivity()?.let {
        verifyWaiting.add(verifyPromise)
        // A dialog whose activity is gone can no longer be answered, so a new one is shown.
        if (DialogUtil.verifyBuilder == null || verifyActivity?.isDestroyed != false) {
            verifyActivity = it
            // The button label is read through LanguageUtil's context so it follows the SDK
            // language.
            val context = LanguageUtil.attachBaseContext(it.baseContext)
            DialogUtil.verifyBuilder = AlertDialog.Builder(it)
            DialogUtil.verifyBuilder?.setMessage(message)?.setPositiveButton(
                context.getString(
                    R.string.gamekit_ok
                )
            ) { dialog, _ ->
                dialog.dismiss()
                // OK clears the builder so a later call shows a new dialog, then resolves the
                // promise of every waiting caller.
                DialogUtil.verifyBuilder = null
                verifyWaiting.forEach { waiting -> waiting.resolve(Unit) }
                verifyWaiting.clear()
                DialogUtil.verifyPromise = null
            }?.setCancelable(false)
            val dialog = DialogUtil.verifyBuilder?.show()
            verifyDialog = dialog
            dialog?.apply {
                setCanceledOnTouchOutside(false)
            }
        } else {
            verifyDialog?.setMessage(message)
            DialogUtil.verifyBuilder?.setMessage(message)
        }
    } ?: verifyPromise.reject(Throwable("current activity is null"))
}
