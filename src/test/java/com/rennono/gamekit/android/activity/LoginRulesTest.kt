/*
 * Checks the input rules of GameKitDialogUtilsActivity and its policy text. Each check returns
 * whether the input passes, and on a failure it shows a toast with the matching string. The policy
 * text's clickable parts open the web screen with the terms and privacy URLs.
 */
package com.rennono.gamekit.android.activity

import android.text.Spanned
import android.text.style.ClickableSpan
import com.oasis.sdk.R
import com.rennono.gamekit.WebURLKit
import com.rennono.gamekit.android.view.PolicyTextView
import com.rennono.gamekit.entities.PasswordLevel.HIGH
import com.rennono.gamekit.entities.PasswordLevel.MEDIUM
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
class LoginRulesTest {
    private val screen = Robolectric.buildActivity(GameKitDialogUtilsActivity::class.java).setup().get()

    /** The toast of a failed check, "" for a passed one. */
    private fun toast(passed: Boolean) = (if (passed) "" else "${ShadowToast.getTextOfLatestToast()}").also { ShadowToast.reset() }

    @Test
    fun checksOfWhatThePlayerTyped() {
        // Entries pair one to one with the calls below; resource ids become their strings, and ""
        // marks a passed check.
        val expected = listOf(
            "", R.string.gamekit_email_empty, R.string.gamekit_email_invalid,
            R.string.gamekit_password_empty, R.string.gamekit_password_low, "", R.string.gamekit_password_low,
            R.string.gamekit_password_medium, "", R.string.gamekit_password_high, "",
            R.string.gamekit_code_empty, R.string.gamekit_country_code_empty, R.string.gamekit_country_code_invalid,
            R.string.gamekit_phone_empty, R.string.gamekit_phone_invalid, R.string.gamekit_phone_invalid, ""
        ).map { if (it is Int) screen.getString(it) else it }
        // Email is trimmed. "12345" and a 21-character password fail as low, while "123456"
        // passes. The 7-character abcd123 fails MEDIUM and abcd1234 passes it. HIGH rejects
        // abcd1234 but accepts Abcd1234. Country code 12345 is invalid, and a 4-digit or lettered
        // number is invalid. A 15-digit number with code 1 passes.
        val actual = listOf(
            toast(screen.checkEmail(" a@b.co ")), toast(screen.checkEmail(" ")), toast(screen.checkEmail("a@b")),
            toast(screen.checkPassword("")), toast(screen.checkPassword("12345")), toast(screen.checkPassword("123456")), toast(screen.checkPassword("x".repeat(21))),
            toast(screen.checkPassword("abcd123", MEDIUM)), toast(screen.checkPassword("abcd1234", MEDIUM)), toast(screen.checkPassword("abcd1234", HIGH)),
            toast(screen.checkPassword("Abcd1234", HIGH)),
            toast(screen.checkCode(" ")), toast(screen.checkPhone("12345", "")), toast(screen.checkPhone("12345", "12345")),
            toast(screen.checkPhone("", "44")), toast(screen.checkPhone("1234", "44")), toast(screen.checkPhone("12a45", "44")), toast(screen.checkPhone("123456789012345", "1"))
        )
        assertEquals(expected, actual)
    }

    @Test
    fun policyPartsOpenTheirPages() {
        val text = screen.findViewById<PolicyTextView>(R.id.gamekit_policy_content).text as Spanned
        // Each span is clicked in turn, and the URL extra of the activity it started is collected,
        // terms first, then privacy.
        val urls = text.getSpans(0, text.length, ClickableSpan::class.java).map {
            it.onClick(screen.findViewById(R.id.gamekit_policy_content))
            shadowOf(screen).nextStartedActivity.getStringExtra(GameKitWebActivity.URL)
        }
        assertEquals(listOf(WebURLKit.termsServiceUrl, WebURLKit.privacyPolicyUrl), urls)
    }
}
