package com.rennono.gamekit.android.utils

import androidx.appcompat.app.AlertDialog
import com.rennono.gamekit.utils.Promise
import com.oasis.sdk.R
import kotlinx.coroutines.delay

/**
 * Shows one verify dialog at a time. A repeat call while it is open only sets the builder's
 * message.
 */
internal suspend fun DialogUtil.Companion.showVerifyDialog(
    verifyPromise: Promise<Unit>,
    message: String
) {
    delay(500)
    ActivityUtil.getCurrentActivity()?.let {
        if (DialogUtil.verifyBuilder == null) {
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
                // promise.
                DialogUtil.verifyBuilder = null
                verifyPromise.resolve(Unit)
                DialogUtil.verifyPromise = null
            }?.setCancelable(false)
            val dialog = DialogUtil.verifyBuilder?.show()
            dialog?.apply {
                setCanceledOnTouchOutside(false)
            }
        } else {
            DialogUtil.verifyBuilder?.setMessage(message)
        }
    } ?: verifyPromise.reject(Throwable("current activity is null"))
}
