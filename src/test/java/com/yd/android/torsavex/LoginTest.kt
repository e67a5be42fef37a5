/*
 * Plays the login flows screen by screen through ScriptedSession, using three server data files:
 * the default one, one that recommends phone and one that recommends email. Each test first
 * registers or signs in a player with a verification code and checks the toasts for wrong input.
 * It then uses ydSwitchUser to sign in again by password, by code or with a platform button.
 * assertLogin checks the JSON sent to Unity and that the login screen closes right after it. ids()
 * condenses the top screen into one string, so the buttons shown and their order can be compared.
 */
package com.yd.android.torsavex

import org.junit.Assert.assertEquals
import org.junit.Test

/** loginRequest and ydSwitchUser through the kit's login and registration screens. */
class LoginTest {
    private val started = listOf("activity GameKitFragmentLoginActivity started")
    private val finished = "activity GameKitFragmentLoginActivity finished"
    private val notFound = listOf("toast: No account was found for this email or phone number.")

    /**
     * Sends each command in turn and joins their printed lines in order.
     */
    private fun ScriptedSession.run(vararg commands: String) = commands.flatMap { send(it) }

    /** The shown ids of the top screen, without the gamekit_ prefixes. */
    private fun ScriptedSession.ids() = send("screen").drop(1)
        .joinToString(" ") { it.trim().substringBefore(' ').removePrefix("gamekit_").removePrefix("login_style_selector_") }

    /** The player's answer to Unity, then the screens close. */
    private fun assertLogin(userId: Int, lines: List<String>) {
        // The token must be 36 characters of lowercase hex digits and dashes, as in a UUID's text
        // form; userId is the only part that varies, and email stays empty.
        val answer = Regex("UnitySendMessage GameRoot onLoginResult \\{\"userId\":\"$userId\",\"loginToken\":\"[-0-9a-f]{36}\"," +
            "\"ptName\":\"oasgame\",\"loginPtName\":\"oasgame\",\"email\":\"\"}")
        assertEquals(lines.toString(), listOf(true, finished), listOf(answer.matches(lines[0]), lines[1]))
    }

    @Test
    fun noRecommendationMergeLicenceLowPassword() = ScriptedSession().use { s ->
        s.send("YDSDKInit GameRoot en")
        assertEquals(started, s.send("loginRequest"))
        // With the default data every login style is offered, in this order.
        assertEquals("fragment_container login_with_email login_with_phone_layout login_with_phone google facebook vk line qooapp twitter", s.ids())
        // email registration by password: the box must be ticked, then the server's code
        s.run("click gamekit_login_with_email", "click gamekit_register", "type gamekit_input_email a@x.com", "type gamekit_input_password abcdef")
        // Submitting before ticking gamekit_register_checkbox gives only the terms toast, and no
        // code is sent.
        assertEquals(listOf("toast: Please agree to the Terms of Service and the Privacy Policy first."), s.send("click gamekit_submit"))
        val code = s.code(s.run("click gamekit_register_checkbox", "click gamekit_submit"), "a@x.com")
        // 12345 is not the printed code, so verification fails until the right one is typed.
        assertEquals(listOf("toast: The verification code is wrong or has expired."), s.run("type gamekit_code_input 12345", "click gamekit_verify_now"))
        val login = s.run("type gamekit_code_input $code", "click gamekit_verify_now")
        assertLogin(100001, login)
        // A loginRequest while signed in repeats the same answer, token included, and starts no
        // screen.
        assertEquals(login.take(1), s.send("loginRequest"))

        // ydSwitchUser: the close button shows; email login errors, then the player
        assertEquals(started, s.send("ydSwitchUser"))
        // Only the start of the ids is compared: after ydSwitchUser, a close button comes before
        // the email login.
        assertEquals("fragment_container close login_with_email", s.ids().substringBefore(" login_with_phone"))
        assertEquals(notFound, s.run("click gamekit_login_with_email", "type gamekit_input_email b@x.com", "type gamekit_input_password abcdef", "click gamekit_submit"))
        assertEquals(listOf("toast: The password is wrong."), s.run("type gamekit_input_email a@x.com", "type gamekit_input_password abcdeg", "click gamekit_submit"))
        assertLogin(100001, s.run("type gamekit_input_password abcdef", "click gamekit_submit"))

        // a platform button signs in through the sign-in stand-in
        s.run("ydSwitchUser", "click gamekit_login_style_selector_facebook", "type 1 alice")
        // The answer is the second line this click prints; the platform player gets the next id,
        // 100002.
        assertLogin(100002, s.send("click 2").drop(1))
        // closing the first screen only fails the callback
        assertEquals(listOf(finished), s.run("ydSwitchUser", "click gamekit_close").drop(1))
    }

    @Test
    fun phoneRecommendedSingleLicenceEmailByCode() = ScriptedSession("stubs/start/server-data-phone-single.json").use { s ->
        s.run("YDSDKInit GameRoot en", "loginRequest")
        // The phone data puts the phone form first and offers only email, Google and Facebook
        // besides it.
        assertEquals("fragment_container phonenumber country_code phone_input next login_with_email google facebook", s.ids())
        // phone: the typed number goes on to the password screen, then to the code screen
        s.run("type gamekit_country_code +44", "type gamekit_phone_input 7700900123", "click gamekit_next")
        // The number has no account, so signing in by password fails with notFound.
        assertEquals(notFound, s.run("type gamekit_input_password secret1", "click gamekit_submit"))
        // The + is dropped and the parts are joined: +44 and 7700900123 give the account
        // 447700900123.
        val code = s.code(s.run("click gamekit_login_code", "click gamekit_send_code"), "447700900123")
        // Submitting with an empty code field gives this toast.
        assertEquals(listOf("toast: Please enter the verification code."), s.send("click gamekit_submit"))
        assertLogin(100001, s.run("type gamekit_code_input $code", "click gamekit_submit"))

        // email registration by code, after agreeing to the terms
        s.run("ydSwitchUser", "click gamekit_login_with_email")
        assertEquals(listOf("activity GameKitWebActivity started"), s.send("click gamekit_forgot_password"))
        s.send("back")
        // Index 1 is the second printed line: disagreeing closes the terms dialog activity.
        assertEquals("activity GameKitDialogUtilsActivity finished", s.run("click gamekit_register", "click gamekit_disagree")[1])
        // Disagreeing leaves the email login screen as it was, with its register button still
        // shown.
        assertEquals("fragment_container close input_email input_password text_input_end_icon forgot_password submit register", s.ids())
        val register = {
            s.run("click gamekit_register", "click gamekit_agree", "type gamekit_input_email d@x.com")
            s.run("type gamekit_code_input " + s.code(s.send("click gamekit_send_code"), "d@x.com"), "click gamekit_submit")
        }
        assertLogin(100002, register())
        s.run("ydSwitchUser", "click gamekit_login_with_email")
        // Registering the same email a second time gives the in-use toast instead of a login.
        assertEquals(listOf("toast: This email or phone number is already in use."), register())
    }

    @Test
    fun emailRecommendedMediumPassword() = ScriptedSession("stubs/start/server-data-email.json").use { s ->
        s.run("YDSDKInit GameRoot en", "loginRequest")
        // The email data shows only the email field with next, plus Google and Line.
        assertEquals("fragment_container input_email next google line", s.ids())
        s.run("type gamekit_input_email e@x.com", "click gamekit_next", "click gamekit_register", "click gamekit_agree", "type gamekit_input_email e@x.com")
        // abcdef passed with the default data, but this data rejects abcdefgh because it has no
        // digit; abcd1234 passes next.
        assertEquals(listOf("toast: The password must be 8 to 20 characters, with a letter and a digit."),
            s.run("type gamekit_input_password abcdefgh", "click gamekit_submit"))
        val code = s.code(s.run("type gamekit_input_password abcd1234", "click gamekit_submit"), "e@x.com")
        assertLogin(100001, s.run("type gamekit_code_input $code", "click gamekit_verify_now"))
        // the email typed on the select screen reaches the email login
        assertLogin(100001, s.run("ydSwitchUser", "type gamekit_input_email e@x.com", "click gamekit_next", "type gamekit_input_password abcd1234", "click gamekit_submit").drop(1))
    }
}
