/*
 * Base of the kit's screens. Each input check shows a toast for the first rule a value breaks and
 * returns false, so a screen can stop with if (!checkEmail(email)) return. showReason first
 * unwraps a UdpApiError, then maps the failure to one of the kit's messages. onActivityResult
 * forwards every result to CallbackManager, which is how a sign-in started from any of these
 * screens completes.
 */
package com.rennono.gamekit.android.activity

import android.content.Intent
import android.view.View
import androidx.appcompat.app.AppCompatActivity
import androidx.appcompat.widget.Toolbar
import com.oasis.sdk.R
import com.rennono.gamekit.android.utils.CallbackManager
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.entities.PasswordLevel
import com.rennono.gamekit.reasons.PasswordInvalidReason
import com.rennono.gamekit.reasons.PlayerAlreadyExistReason
import com.rennono.gamekit.reasons.PlayerNotFoundReason
import com.rennono.gamekit.reasons.UserCancelReason
import com.rennono.gamekit.reasons.VerificationCodeInvalidReason
import com.rennono.gamekit.udp.UdpApiError

/**
 * The kit's screens: the toolbar, the checks of what the player typed (each failed check shows
 * its reason in a toast) and the toast for a failed request.
 */
open class GameKitBaseActivity : AppCompatActivity() {

    /**
     * Call after setContentView, with a layout that has gamekit_common_action_toolbar; the
     * navigation icon runs onBack.
     */
    fun initializeToolBar(title: String, onBack: () -> Unit) {
        val toolbar = findViewById<Toolbar>(R.id.gamekit_common_action_toolbar)
        toolbar.title = title
        toolbar.setNavigationOnClickListener { onBack() }
    }

    /** Shows or hides the loading overlay of the layouts that have one. */
    fun isShowLoadingOverlay(show: Boolean) {
        // The ?. makes this do nothing on layouts without the overlay.
        findViewById<View>(R.id.gamekit_loading_overlay)?.visibility = if (show) View.VISIBLE else View.GONE
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // A third-party sign-in started from a kit screen answers here.
        CallbackManager.onActivityResult(requestCode, resultCode, data)
    }

    fun checkEmail(email: String): Boolean = when {
        email.isBlank() -> fail(R.string.gamekit_email_empty)
        !EMAIL.matches(email.trim()) -> fail(R.string.gamekit_email_invalid)
        else -> true
    }

    /** A password to log in with: 6 to 20 characters. */
    fun checkPassword(password: String): Boolean = checkPassword(password, PasswordLevel.LOW)

    /** A new password, as strong as the level asks. */
    fun checkPassword(password: String, level: PasswordLevel): Boolean {
        // Empty input gets its own message; otherwise only the level's rule decides.
        if (password.isEmpty()) return fail(R.string.gamekit_password_empty)
        val ok = when (level) {
            PasswordLevel.LOW -> password.length in 6..20
            // Example: "abcdefg1" passes MEDIUM (8 characters, a letter, a digit), but "abcdefgh"
            // fails it for lack of a digit. HIGH also needs an upper-case and a lower-case letter,
            // as in "Abcdefg1".
            PasswordLevel.MEDIUM -> password.length in 8..20 && password.any { it.isLetter() } &&
                password.any { it.isDigit() }
            PasswordLevel.HIGH -> password.length in 8..20 && password.any { it.isLowerCase() } &&
                password.any { it.isUpperCase() } && password.any { it.isDigit() }
        }
        if (ok) return true
        return fail(
            when (level) {
                PasswordLevel.LOW -> R.string.gamekit_password_low
                PasswordLevel.MEDIUM -> R.string.gamekit_password_medium
                PasswordLevel.HIGH -> R.string.gamekit_password_high
            }
        )
    }

    /**
     * Only presence is checked here, not length or format.
     */
    fun checkCode(code: String): Boolean =
        if (code.isBlank()) fail(R.string.gamekit_code_empty) else true

    /**
     * The checks run in this order, so the first broken rule picks the message. The country code
     * must be 1 to 4 ASCII digits with no plus sign, and the number 5 to 15 ASCII digits. Example:
     * "1" with "12345" passes, while "+1" fails as an invalid country code before the number is
     * looked at.
     */
    fun checkPhone(phoneNumber: String, countryCode: String): Boolean = when {
        countryCode.isBlank() -> fail(R.string.gamekit_country_code_empty)
        !DIGITS.matches(countryCode) || countryCode.length > 4 -> fail(R.string.gamekit_country_code_invalid)
        phoneNumber.isBlank() -> fail(R.string.gamekit_phone_empty)
        !DIGITS.matches(phoneNumber) || phoneNumber.length !in 5..15 -> fail(R.string.gamekit_phone_invalid)
        else -> true
    }

    /** A toast for why a request failed. */
    fun showReason(error: Throwable) {
        // A UdpApiError whose getProperReason is null is matched as itself, and any reason not
        // listed gets the generic failure message.
        val reason = (error as? UdpApiError)?.getProperReason() ?: error
        ToastUtil.showL(
            when (reason) {
                is PlayerNotFoundReason -> R.string.gamekit_account_not_found
                is PasswordInvalidReason -> R.string.gamekit_password_error
                is PlayerAlreadyExistReason -> R.string.gamekit_account_exists
                is VerificationCodeInvalidReason -> R.string.gamekit_code_error
                is UserCancelReason -> R.string.gamekit_user_cancel
                else -> R.string.gamekit_request_failed
            }
        )
    }

    /**
     * Returns false, so each check can use fail(...) directly as a Boolean branch.
     */
    private fun fail(message: Int): Boolean {
        ToastUtil.showL(message)
        return false
    }

    private companion object {
        val EMAIL = Regex("[^@\\s]+@[^@\\s]+\\.[^@\\s]+")
        /**
         * [0-9] matches only ASCII digits, so digits from other scripts are rejected.
         */
        val DIGITS = Regex("[0-9]+")
    }
}
