/*
 * Robolectric tests for separate kit pieces: RemoteConfig theme parsing, how UdpResponsePromise
 * turns an HTTP answer or error into a resolved JSON value or an API error reason, DisplayUtil
 * rounding and screen size, the clearing input layout, and the backup agent. The promise tests
 * share outcome(), which registers a ReasonListener before the promise exists and then runs the
 * block on a promise that already has both callbacks. This lets a single call report the settled
 * value and every reason posted.
 */
package com.rennono.gamekit

import android.app.Activity
import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.hardware.display.DisplayManager
import android.view.Display
import android.view.View
import android.widget.EditText
import com.oasis.sdk.R
import com.rennono.gamekit.android.utils.GameKitBackupAgent
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.view.ClearInputLayout
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.entities.RemoteConfig
import com.rennono.gamekit.android.utils.DisplayUtil
import com.rennono.gamekit.http.RestfulHttpResponse
import com.rennono.gamekit.manager.ReasonListener
import com.rennono.gamekit.manager.UdpResponsePromise
import com.rennono.gamekit.reasons.PlayerAlreadyExistReason
import com.rennono.gamekit.udp.UdpApiError
import com.rennono.gamekit.udp.badResponseError
import com.rennono.gamekit.udp.networkError
import com.rennono.gamekit.udp.noResponseError
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class LibraryPartsTest {

    @Test
    fun remoteConfigThemeTakesColorOfButtonAndKeepsDefaultsForMissingBlankOrNullColours() {
        // Wraps the given raw JSON as the theme of a config and reports the text button's text
        // colour as "light dark".
        fun colours(theme: String) = RemoteConfig.fromJson(Json.parseToJsonElement("""{"theme":$theme}""")).gameTheme.textButton.textColor.let { "${it.light} ${it.dark}" }
        // Colours are trimmed, so " #00FF00 " gives #00FF00.
        assertEquals("#FF0000 #00FF00", colours("""{"light":{"color_of_button":"#FF0000"},"dark":{"color_of_button":" #00FF00 "}}"""))
        // A blank light colour falls back to #177DDC, and a null dark colour falls back to
        // #1765AD.
        assertEquals("#177DDC #1765AD", colours("""{"light":{"color_of_button":"  "},"dark":{"color_of_button":null}}"""))
        // without its key, the dark reading keeps the light palette
        assertEquals("#177DDC #177DDC", colours("{}"))
    }

    /**
     * The pair holds whatever then or otherwise last wrote, which is a JsonElement or a Throwable,
     * together with the reasons posted on ReasonListener.event while the block ran.
     */
    private fun outcome(block: UdpResponsePromise.() -> Unit): Pair<Any?, List<Throwable>> {
        val posted = ArrayList<Throwable>()
        ReasonListener.event.addListener { posted.add(it.reason) }
        var result: Any? = null
        // The assertions read result right after apply returns, so they expect handleResponse and
        // handleError to settle the promise before returning.
        UdpResponsePromise().apply {
            then { result = it }
            otherwise { result = it }
            block()
        }
        return result to posted
    }

    @Test
    fun okAnswerResolvesWithItsJson() {
        val (value, posted) = outcome { handleResponse(RestfulHttpResponse(200, """{"a":"b"}""")) }
        assertEquals("b", (value as kotlinx.serialization.json.JsonElement).jsonObject["a"]!!.jsonPrimitive.content)
        assertTrue(posted.isEmpty())
    }

    @Test
    fun exceptionAnswerRejectsWithTheReasonOfItsCodeAndPostsIt() {
        // Code "1003" maps to PlayerAlreadyExistReason. The message keeps the exception text and
        // appends the extra fields except exp_token, giving "taken [extra-who=x]".
        val body = """{"exception":{"code":"1003","message":"taken"},"extra":{"exp_token":"t1","who":"x"}}"""
        val (reason, posted) = outcome { handleResponse(RestfulHttpResponse(400, body)) }
        assertTrue(reason is PlayerAlreadyExistReason)
        assertEquals("taken [extra-who=x]", (reason as Throwable).message)
        // The posted reason is the very instance the promise rejected with, and it is posted
        // exactly once.
        assertSame(reason, posted.single())
    }

    @Test
    fun emptyBrokenAndFailedAnswersRejectWithTheirErrors() {
        // An empty body gives noResponseError even at status 500. Unparsable JSON, an empty code
        // and a non-numeric code all give badResponseError. A thrown error gives networkError.
        assertSame(noResponseError, outcome { handleResponse(RestfulHttpResponse(500, "")) }.first)
        assertSame(badResponseError, outcome { handleResponse(RestfulHttpResponse(200, "{")) }.first)
        assertSame(badResponseError, outcome { handleResponse(RestfulHttpResponse(400, """{"exception":{"code":""}}""")) }.first)
        assertSame(badResponseError, outcome { handleResponse(RestfulHttpResponse(400, """{"exception":{"code":"x1"}}""")) }.first)
        assertSame(networkError, outcome { handleError(Throwable(" ")) }.first)
    }

    /**
     * reject accepts UdpApiError reasons; passing any other Throwable makes the call itself throw.
     */
    @Test(expected = Throwable::class)
    fun onlyApiErrorsMayReject() {
        UdpResponsePromise().reject(IllegalStateException("other"))
    }

    @Test
    fun unknownCodeStaysTheApiError() {
        // Code "77" has no reason class of its own, so the rejection is the UdpApiError with the
        // string parsed to the number 77.
        val (reason, _) = outcome { handleResponse(RestfulHttpResponse(400, """{"exception":{"code":"77","message":"m"}}""")) }
        assertEquals(77, (reason as UdpApiError).code)
    }

    @Test
    fun displayConversionsRoundToNearest() {
        // Results round to nearest: 1×2.5=2.5 gives 3, 5/2.5=2 gives 2, 2×1.8=3.6 gives 4, and
        // 3/1.8≈1.67 gives 2.
        assertEquals(3, DisplayUtil.dip2px(1f, 2.5f))
        assertEquals(2, DisplayUtil.px2dip(5f, 2.5f))
        assertEquals(4, DisplayUtil.sp2px(2f, 1.8f))
        assertEquals(2, DisplayUtil.px2sp(3f, 1.8f))
    }

    /**
     * At xhdpi one dp is two pixels, so a 640×360 dp landscape screen measures 1280×720 px through
     * a context made for the default display.
     */
    @Test
    @Config(qualifiers = "w640dp-h360dp-land-xhdpi")
    fun screenSizesAreTheDisplaysPixels() {
        val app = RuntimeEnvironment.getApplication()
        val context = app.createDisplayContext(app.getSystemService(DisplayManager::class.java).getDisplay(Display.DEFAULT_DISPLAY))
        assertEquals(1280, DisplayUtil.getScreenWidth(context))
        assertEquals(720, DisplayUtil.getScreenHeight(context))
    }

    @Test
    fun clearInputShowsItsIconWithTextClearsOnTapAndTakesTheTextButtonColour() {
        // The config is set on the shared kit before the layout is inflated, so the layout can
        // pick up #123456 as its end icon tint.
        GameKitBridge.baseGameKit!!.remoteConfig =
            RemoteConfig.fromJson(Json.parseToJsonElement("""{"theme":{"light":{"color_of_button":"#123456"}}}"""))
        val activity = Robolectric.buildActivity(Activity::class.java).setup().get()
        activity.setContentView(R.layout.gamekit_login_fragment_email)
        val input = activity.findViewById<EditText>(R.id.gamekit_input_email)
        // The EditText sits two levels below its ClearInputLayout.
        val layout = input.parent.parent as ClearInputLayout
        // Visibility is read from the end icon's parent view, which is what shows or hides.
        val icon = layout.findViewById<View>(com.google.android.material.R.id.text_input_end_icon).parent as View
        assertEquals(View.GONE, icon.visibility)
        input.requestFocus()
        input.setText("a@b.c")
        assertEquals(View.VISIBLE, icon.visibility)
        icon.performClick()
        assertEquals("", input.text.toString())
        assertEquals(View.GONE, icon.visibility)
        // The tint is read through reflection from the layout's endIconTintList field.
        assertEquals(Color.parseColor("#123456"), ReflectionHelpers.getField<ColorStateList>(layout, "endIconTintList").defaultColor)
    }

    @Test
    fun backupAgentCoversTheFileWhereTheKitKeepsItsPlayer() {
        // The agent's dispatcher keeps its helpers in a map keyed by helper name; the prefs
        // helper's mPrefGroups field lists the preference files it backs up.
        val agent = Robolectric.setupBackupAgent(GameKitBackupAgent::class.java)
        val helpers = ReflectionHelpers.getField<Map<String, Any>>(agent.dispatcher, "mHelpers")
        val files = ReflectionHelpers.getField<Array<String>>(helpers["com.yd.android.torsavex.gamekit_backup_prefs"], "mPrefGroups")
        assertEquals(listOf("gamekit_backup_prefs"), files.toList())
        // a restored file gives the next start its player
        agent.getSharedPreferences("gamekit_backup_prefs", Context.MODE_PRIVATE).edit().putString("player", Player("p9", "t9").serialized).commit()
        assertEquals("t9", BaseGameKit(agent, "").currentPlayer!!.playerToken)
    }
}
