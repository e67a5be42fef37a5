/*
 * Drives one scripted session through the floating account entry and its linking screen. After a
 * Google sign-in, showOGMenu shows the entry, and sendMsgHandle hides it and brings it back. A
 * phone is then linked, after the toasts for empty input and a wrong code, and given a password. A
 * second player, signed in by Facebook, finds that number taken, links an email instead, adds VK,
 * and is refused a platform account that another player holds. Each run joins the printed lines of
 * its commands in order.
 */
package com.yd.android.torsavex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class AccountScreenTest {
    /**
     * Screen dumps print each view indented, as id, class and quoted text, so the entry is matched
     * as a whole line.
     */
    private val entry = "  gamekit_float_entry FloatingEntryView \"Account (1)\""
    private val setPasswordScreen = "activity GameKitSetPasswordActivity"

    @Test
    fun floatingEntryAccountScreenAndLinking() = ScriptedSession().use { s ->
        fun run(vararg c: String) = c.flatMap { s.send(it) }
        run("YDSDKInit GameRoot en", "loginRequest", "click gamekit_login_style_selector_google", "click 2")
        // the entry, and the news count that fetchNews gave it
        assertEquals(listOf("screen YDUnityActivity", entry), run("showOGMenu true", "screen"))
        // After disable 102, only the activity line remains, so the entry is no longer shown.
        assertEquals(listOf("screen YDUnityActivity"), run("sendMsgHandle disable 102", "screen"))
        assertTrue(entry in run("sendMsgHandle x 1000", "screen"))
        val list = run("click gamekit_float_entry", "screen")
        // The filter keeps the phone link, the platform buttons, the divider and the Google
        // button, whose id the dump writes with a /6 suffix.
        assertEquals(listOf("  gamekit_bind_phone AppCompatTextView \"Link a phone number\"",
            "  gamekit_platfrom_button AppCompatButton \"Facebook\"", "  gamekit_bind_divider View",
            "  gamekit_platfrom_button/6 AppCompatButton \"Google\""),
            list.filter { "bind_phone" in it || "button AppCompatButton" in it || "divider" in it || "/6" in it })
        // a phone: an empty number and code, a wrong code, then a password for the linked number
        val phone = run("click gamekit_login_with_phone_layout", "type gamekit_country_code 86", "click gamekit_submit",
            "type gamekit_phone_input 13800000001", "click gamekit_submit", "click gamekit_send_code", "type gamekit_code_input x1", "click gamekit_submit")
        // The three submits fail in turn: first with only a country code, then with no code, then
        // with the code x1.
        assertEquals(listOf("toast: Please enter your phone number.", "toast: Please enter the verification code.", "toast: The verification code is wrong or has expired."),
            phone.filter { "toast: P" in it || "wrong" in it })
        // code() takes the last code printed for the joined account, 86 followed by 13800000001,
        // so the code typed is the one just sent.
        assertEquals(listOf("$setPasswordScreen started"),
            run("type gamekit_code_input ${s.code(phone, "8613800000001")}", "click gamekit_submit"))
        assertEquals(listOf("$setPasswordScreen finished", "activity GameKitFragmentBindActivity finished"),
            run("type gamekit_input_password abcdef1", "click gamekit_submit"))
        // a second player: reloadGame hides the entry; the number is taken; an email links
        assertFalse(entry in run("ydSwitchUser", "click gamekit_login_style_selector_facebook", "type 1 p2", "click 2", "screen"))
        val taken = run("showOGMenu true", "click gamekit_float_entry", "click gamekit_login_with_phone_layout",
            "type gamekit_country_code 86", "type gamekit_phone_input 13800000001", "click gamekit_send_code")
        assertEquals(listOf("toast: This account is already used by another player."),
            run("type gamekit_code_input ${s.code(taken, "8613800000001")}", "click gamekit_submit"))
        val email = run("back", "click gamekit_login_with_email", "type gamekit_input_email p2@x.co", "click gamekit_send_code")
        assertEquals(listOf("$setPasswordScreen started", "$setPasswordScreen finished",
            "activity GameKitFragmentBindActivity finished"), run("type gamekit_code_input ${s.code(email, "p2@x.co")}",
            "click gamekit_submit", "type gamekit_input_password abcdef2", "click gamekit_submit"))
        // another platform: VK signs in and shows among the linked ones
        assertEquals(listOf("  gamekit_platfrom_button/5 AppCompatButton \"Facebook\"", "  gamekit_platfrom_button/6 AppCompatButton \"VK\""),
            run("click gamekit_float_entry", "click gamekit_platfrom_button/2", "click 2", "screen").takeLast(2))
        // a platform account that another player holds
        assertEquals(listOf("toast: This account is already used by another player."),
            run("click gamekit_platfrom_button", "click 2").filter { "toast" in it })
    }
}
