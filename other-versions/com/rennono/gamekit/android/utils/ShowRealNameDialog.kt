/*
 * Shows the real-name verification dialog on the current activity after a half-second pause, or
 * updates the one already built and kept in DialogUtil's realNameBuilder and realNameView.
 * Submitting checks the name and ID locally, then passes them to baseGameKit's
 * authenticationRealName and attaches the verified and failed handlers to its result. Closing
 * dismisses the dialog, clears the builder and rejects the promise. When no current activity is
 * found, the promise is rejected with "current activity is null".
 */
package com.rennono.gamekit.android.utils

import android.view.LayoutInflater
import android.view.View
import android.widget.ImageView
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import com.bumptech.glide.Glide
import com.rennono.gamekit.android.view.IconFontTextView
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.utils.DataValidUtil
import com.rennono.gamekit.utils.Promise
import com.oasis.sdk.R
import kotlinx.coroutines.delay

internal suspend fun DialogUtil.Companion.showRealNameDialog(
    realNamePromise: Promise<Unit>,
    message: String,
    enableClose: Boolean
) {
    // Suspends for 500 ms, so the current activity is looked up only after that pause.
    delay(500)
    ActivityUtil.getCurrentActivity()?.let {
        val closeView: IconFontTextView?
        if (DialogUtil.realNameBuilder == null) {
            // A null builder means no dialog has been built yet, so the layout is inflated and a
            // new dialog is created. Setting the builder here sends later calls to the update
            // branch until close clears it.
            DialogUtil.realNameView = LayoutInflater.from(it).inflate(R.layout.gamekit_realname, null, false)
            DialogUtil.realNameBuilder = AlertDialog.Builder(it)
            DialogUtil.realNameBuilder?.setCancelable(false)
            val dialog = DialogUtil.realNameBuilder?.create()
            dialog?.window?.setBackgroundDrawableResource(android.R.color.transparent)
            // Zero spacing on every side lets the inflated layout fill the transparent window.
            dialog?.setView(DialogUtil.realNameView, 0, 0, 0, 0)
            dialog?.setCanceledOnTouchOutside(false)
            dialog?.show()
            DialogUtil.realNameView?.let { view -> ThemeUtil.refreshAllView(view) }
            // Logged only when a new dialog is built, not when an open one gets a new message.
            GAAnalytics.INSTANCE.logEvent("Dialog_real_name_Verify")
            DialogUtil.realNameView?.findViewById<TextView>(R.id.realname_content)?.let { contentText ->
                contentText.text = message
            }
            DialogUtil.realNameView?.findViewById<ImageView>(R.id.logoImage)?.let { logoImage ->
                GameKitBridge.remoteConfig?.let { remoteConfig ->
                    Glide.with(it).load(remoteConfig.loginPageLogo).into(logoImage)
                }
            }
            val nameEdit = DialogUtil.realNameView?.findViewById<AppCompatEditText>(R.id.input_realname_name)
            // The field gets the error background only when it loses focus while empty; for
            // example, leaving a blank name field shows the error look, and focusing it again
            // restores the normal one.
            nameEdit?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus: Boolean ->
                if (hasFocus || nameEdit.text.toString().isNotEmpty()) {
                    nameEdit.setBackgroundResource(R.drawable.realname_edittext_normal)
                } else {
                    nameEdit.setBackgroundResource(R.drawable.realname_edittext_error)
                }
            }
            val idEdit = DialogUtil.realNameView?.findViewById<AppCompatEditText>(R.id.input_realname_id)
            // Same rule as the name field: error background only when focus leaves an empty ID
            // field.
            idEdit?.onFocusChangeListener = View.OnFocusChangeListener { _, hasFocus ->
                if (hasFocus || idEdit.text.toString().isNotEmpty()) {
                    idEdit.setBackgroundResource(R.drawable.realname_edittext_normal)
                } else {
                    idEdit.setBackgroundResource(R.drawable.realname_edittext_error)
                }
            }
            DialogUtil.realNameView?.findViewById<AppCompatButton>(R.id.gamekit_submit)?.setOnClickListener {
                // Both the ID number and the name must pass DataValidUtil's checks; if either
                // fails, only a toast is shown and no request is made.
                if (!DataValidUtil.checkIdCardValid(idEdit?.text.toString()) ||
                    !DataValidUtil.checkNameOfIdCardValid(nameEdit?.text.toString())
                ) {
                    ToastUtil.showL("请输入正确的实名认证信息")
                } else {
                    val result = GameKitBridge.baseGameKit?.authenticationRealName(
                        nameEdit?.text.toString(),
                        idEdit?.text.toString()
                    )
                    // Both handlers come from the companion and are attached to the same result;
                    // the success handler is given the dialog and the promise of the call that
                    // built it.
                    result?.then(this.showReanNameVerified(dialog, realNamePromise))
                    result?.otherwise(this.showReanNameFailed())
                }
            }
            closeView = DialogUtil.realNameView?.findViewById(R.id.realname_close)
            closeView?.visibility = if (enableClose) View.VISIBLE else View.GONE
            // Closing nulls the builder so the next call builds a fresh dialog, then rejects this
            // call's promise with "user cancel".
            closeView?.setOnClickListener {
                dialog?.dismiss()
                DialogUtil.realNameBuilder = null
                realNamePromise.reject(Throwable("user cancel"))
                DialogUtil.realNamePromise = null
            }
        } else {
            // With a dialog already built, only its message and close-button visibility change. No
            // listeners are set here, so submit and close still act on the dialog and promise
            // captured by the call that built it.
            DialogUtil.realNameView?.findViewById<TextView>(R.id.realname_content)?.let { contentText ->
                contentText.text = message
            }
            closeView = DialogUtil.realNameView?.findViewById(R.id.realname_close)
            closeView?.visibility = if (enableClose) View.VISIBLE else View.GONE
        }
        // Returns only when the close view was found; if it was not, or there was no current
        // activity, control reaches the rejection below.
        if (closeView != null) return
    }
    realNamePromise.reject(Throwable("current activity is null"))
}
