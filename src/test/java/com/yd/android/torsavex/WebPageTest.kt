/*
 * Opens the forgot-password page and calls its JavaScript bridge with js commands, first while
 * signed out, then after a Google sign-in and a role from ydServerLoginSuccess. Signed out, the
 * player and role handlers answer empty strings, an unknown handler answers response data, and
 * getAgreement builds its links from the server URL property. Signed in, the same handlers return
 * the login token, the player info and the role as JSON.
 */
package com.yd.android.torsavex

import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test

class WebPageTest {
    @Test
    fun forgotPasswordPageAndItsBridge() = ScriptedSession().use { s ->
        fun run(vararg c: String) = c.flatMap { s.send(it) }
        // Keeps the text after " answered: ", or the whole line when it has none.
        fun js(vararg h: String) = run(*h.map { "js $it" }.toTypedArray()).map { it.substringAfter(" answered: ", it) }
        assertEquals(listOf("activity GameKitWebActivity started", "screen GameKitWebActivity", "  webView BridgeWebView"),
            run("YDSDKInit GameRoot en", "loginRequest", "click gamekit_login_with_email", "click gamekit_forgot_password", "screen").takeLast(3))
        val server = System.getProperty("gamekit.server_url")
        assertEquals(listOf("", "", "", "", "response data", "{\"terms\":\"$server/pages/terms\",\"privacy\":\"$server/pages/privacy\"}"),
            js("getPlayerToken", "getPlayerInfo", "getGameRole", "getAlbumImage", "other x", "getAgreement"))
        assertTrue(js("getClientInfo")[0].startsWith("{\"package_name\":\"com.yd.android.torsavex\",\"version_name\":\"3.5.2\",\"version_code\":56,\"channel\":\"google\""))
        assertEquals(listOf("activity GameKitWebActivity finished"), run("back"))
        val login = run("back", "click gamekit_login_style_selector_google", "click 2").first { "onLoginResult" in it }
        // The token is read from between loginToken":" and the next quote, for the checks below.
        val token = login.substringAfter("loginToken\":\"").substringBefore('"')
        run("ydServerLoginSuccess {\"UserId\":\"u1\",\"UserName\":\"Hero\",\"ServerId\":\"s1\",\"ServerName\":\"One\",\"Level\":\"5\",\"Vip\":\"1\",\"Crystal\":\"30\"}",
            "ydSwitchUser", "click gamekit_login_with_email", "click gamekit_forgot_password")
        // The role's level, vip and crystal turn from strings into numbers, server_type is ALL,
        // and closeWebView closes the page.
        assertEquals(listOf(token, "{\"player_id\":\"100001\",\"token\":\"$token\",\"nickname\":\"google_player1\",\"should_set_password\":false}",
            "{\"role_id\":\"u1\",\"role_name\":\"Hero\",\"server_id\":\"s1\",\"server_name\":\"One\",\"server_type\":\"ALL\",\"level\":5,\"vip\":1,\"crystal\":30}",
            "activity GameKitWebActivity finished"), js("getPlayerToken", "getPlayerInfo", "getGameRole", "closeWebView"))
    }
}
