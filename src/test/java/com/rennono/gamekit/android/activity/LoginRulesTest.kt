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
    private val a = Robolectric.buildActivity(GameKitDialogUtilsActivity::class.java).setup().get()

    /** The toast of a failed check, "" for a passed one. */
    private fun t(passed: Boolean) = (if (passed) "" else "${ShadowToast.getTextOfLatestToast()}").also { ShadowToast.reset() }

    @Test
    fun checksOfWhatThePlayerTyped() {
        val expected = listOf(
            "", R.string.gamekit_email_empty, R.string.gamekit_email_invalid,
            R.string.gamekit_password_empty, R.string.gamekit_password_low, "", R.string.gamekit_password_low,
            R.string.gamekit_password_medium, "", R.string.gamekit_password_high, "",
            R.string.gamekit_code_empty, R.string.gamekit_country_code_empty, R.string.gamekit_country_code_invalid,
            R.string.gamekit_phone_empty, R.string.gamekit_phone_invalid, R.string.gamekit_phone_invalid, ""
        ).map { if (it is Int) a.getString(it) else it }
        val actual = listOf(
            t(a.checkEmail(" a@b.co ")), t(a.checkEmail(" ")), t(a.checkEmail("a@b")),
            t(a.checkPassword("")), t(a.checkPassword("12345")), t(a.checkPassword("123456")), t(a.checkPassword("x".repeat(21))),
            t(a.checkPassword("abcd123", MEDIUM)), t(a.checkPassword("abcd1234", MEDIUM)), t(a.checkPassword("abcd1234", HIGH)),
            t(a.checkPassword("Abcd1234", HIGH)),
            t(a.checkCode(" ")), t(a.checkPhone("12345", "")), t(a.checkPhone("12345", "12345")),
            t(a.checkPhone("", "44")), t(a.checkPhone("1234", "44")), t(a.checkPhone("12a45", "44")), t(a.checkPhone("123456789012345", "1"))
        )
        assertEquals(expected, actual)
    }

    @Test
    fun policyPartsOpenTheirPages() {
        val text = a.findViewById<PolicyTextView>(R.id.gamekit_policy_content).text as Spanned
        val urls = text.getSpans(0, text.length, ClickableSpan::class.java).map {
            it.onClick(a.findViewById(R.id.gamekit_policy_content))
            shadowOf(a).nextStartedActivity.getStringExtra(GameKitWebActivity.URL)
        }
        assertEquals(listOf(WebURLKit.termsServiceUrl, WebURLKit.privacyPolicyUrl), urls)
    }
}
