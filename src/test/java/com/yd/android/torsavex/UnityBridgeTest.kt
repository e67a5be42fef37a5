/*
 * Drives the Facebook-facing calls and other Unity calls through ScriptedSession and checks their
 * printed answers. The first test shows that the Facebook state, UID and friends follow the latest
 * Facebook sign-in. Before any sign-in they are empty. They then reflect a platform linked on the
 * account screen, and after that a sign-in on the login select screen, whose friends include the
 * linked player. The second test covers language switching, message codes and small helpers that
 * answer Unity directly.
 */
package com.yd.android.torsavex

import org.junit.Assert.assertEquals
import org.junit.Test

class UnityBridgeTest {
    private val none = emptyList<String>()

    /**
     * Types the account name into field 1, clicks 2, and returns what the click printed.
     */
    private fun ScriptedSession.signIn(account: String): List<String> {
        send("type 1 $account")
        return send("click 2")
    }

    @Test
    fun facebookStateShareAndFriendsFollowTheFacebookSignIn() {
        ScriptedSession().use { s ->
            s.send("YDSDKInit GameRoot en")
            assertEquals(listOf("-> false"), s.send("ydIsLoginFB"))
            assertEquals(listOf("-> "), s.send("ydFBUID"))
            assertEquals(none, s.send("getFriends"))
            // no Facebook user: the share signs in first, its cancel comes back through
            // YDUnityActivity.onActivityResult -> CallbackManager
            s.send("ydFBShare http://x.example/a a.png d c")
            // Click 3 cancels the sign-in, so Unity gets sdkShareRespond with an empty result
            // before the sign-in activity closes.
            assertEquals(listOf("UnitySendMessage GameRoot sdkShareRespond ", "activity SignInActivity finished"), s.send("click 3"))
            // linked on the account screen
            s.send("loginRequest")
            s.send("click gamekit_login_style_selector_google")
            s.signIn("gina")
            // Code 1000 shows the floating entry, which opens the linking screen.
            s.send("sendMsgHandle x 1000")
            s.send("click gamekit_float_entry")
            s.send("click gamekit_platfrom_button")
            s.signIn("fiona")
            assertEquals(listOf("-> true"), s.send("ydIsLoginFB"))
            // The UID is the platform name joined to the typed account: fiona gives
            // facebook_fiona.
            assertEquals(listOf("-> facebook_fiona"), s.send("ydFBUID"))
            s.send("back")
            // signed in on the select screen
            s.send("ydSwitchUser")
            s.send("click gamekit_login_style_selector_facebook")
            s.signIn("bob")
            // Signing in as bob replaces fiona as the Facebook user.
            assertEquals(listOf("-> facebook_bob"), s.send("ydFBUID"))
            // bob's friends list holds fiona, marked as installed.
            assertEquals(listOf("UnitySendMessage GameRoot ydFBGetFriendRespond {\"result\":true,\"user\":{\"guid\":\"facebook_bob\",\"name\":\"bob\"}," +
                    "\"friends\":[{\"guid\":\"facebook_fiona\",\"name\":\"fiona\",\"installed\":true}]}"), s.send("getFriends"))
            // The quoted words form one argument; with a user signed in, the share succeeds
            // without a sign-in step.
            assertEquals(listOf("UnitySendMessage GameRoot sdkShareRespond success"), s.send("ydFBShare http://x.example/b b.png d 'c two'"))
        }
    }

    @Test
    fun roleLanguageMessagesAndHelpers() {
        ScriptedSession().use { s ->
            s.send("YDSDKInit GameRoot jp")
            s.send("loginRequest")
            s.send("click gamekit_login_with_email")
            s.send("click gamekit_forgot_password")
            val language = { s.send("js getClientInfo").single().substringAfter("\"language\":") }
            // jp becomes ja in getClientInfo, and an unknown code such as zz falls back to en.
            assertEquals("\"ja\"}", language())
            s.send("ydSwitchSDKLang zz")
            assertEquals("\"en\"}", language())
            // An empty role string gives the invalid-login toast.
            assertEquals(listOf("toast: invalid login information."), s.send("ydServerLoginSuccess ''"))
            assertEquals(listOf("toast: hello there"), s.send("sendMsgHandle 'hello there' 101"))
            assertEquals(listOf("toast: FB请求操作成功"), s.send("sendMsgHandle x 100"))
            assertEquals(listOf("toast: Firebase Crash上报操作成功"), s.send("sendMsgHandle x 103"))
            // Codes 100 and 103 toast fixed messages, while 55 prints nothing.
            assertEquals(none, s.send("sendMsgHandle x 55"))
            assertEquals(listOf("UnitySendMessage GameRoot ExternalStorageSuccess "), s.send("requestExternalStorage"))
            // The arguments reach Unity unchanged.
            assertEquals(listOf("UnitySendMessage GameRoot sdkReuqestSelfPay a=1 b"), s.send("onsdkReuqestSelfPay a=1 b"))
            assertEquals(none, s.send("debugLog hi"))
        }
    }
}
