/*
 * Runs YDUnityActivity directly under Robolectric against a game server started once for the
 * class, and calls its Unity-facing methods. It checks that a kit player-switch event reaches
 * Unity as onLoginResult. It checks that two purchases started from another thread each fail for
 * their own product. It also checks the clipboard, event tracking, resource lookup and hashing
 * helpers. game() sets a signature on the package before the activity is built, and settle() after
 * each test lets the kit's pending requests answer.
 */
package com.yd.android.torsavex

import android.content.ClipboardManager
import android.content.pm.Signature
import com.rennono.gamekit.android.OasisGameKitJava
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.events.PlayerSwitchedEvent
import com.rennono.gamekit.printed
import com.rennono.gamekit.settle
import com.rennono.gamekit.startGameServer
import com.yd.android.libs.YDHelper
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

@RunWith(RobolectricTestRunner::class)
class UnityBridgeActivityTest {
    companion object {
        @JvmStatic @BeforeClass
        fun server() = startGameServer()
    }

    /** The kit's requests answer before the next test, whose settle() counts them. */
    @After
    fun answered() = settle()

    private fun game(): YDUnityActivity {
        val app = RuntimeEnvironment.getApplication()
        // A fixed signature on the package makes the hash in the MYKEYHASH: log the same on every
        // run.
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures =
            arrayOf(Signature("Torsavex stand-in signing certificate".toByteArray()))
        return Robolectric.buildActivity(YDUnityActivity::class.java).setup().get()
    }

    @Test
    fun playerSwitchedInTheKitReachesUnityAsLogin() {
        val game = game()
        val out = printed {
            game.YDSDKInit("GameRoot", "en")
            // Unity gets the id and token of the second player in the event, not the first.
            OasisGameKitJava.getBackgroundEvents()!!.playerSwitched.notify(PlayerSwitchedEvent(Player("1", "t1"), Player("2", "t2")))
        }
        assertEquals("UnitySendMessage GameRoot onLoginResult " +
                "{\"userId\":\"2\",\"loginToken\":\"t2\",\"ptName\":\"oasgame\",\"loginPtName\":\"oasgame\",\"email\":\"\"}",
            out.lines()[1])
    }

    @Test
    fun purchasesCalledTogetherFromTheGameThreadKeepTheirOwnOrders() {
        val game = game()
        val out = printed {
            game.YDSDKInit("GameRoot", "en")
            // Unity calls from its own thread; both calls come before the UI thread runs either task
            Thread { listOf("none1", "none2").forEach { game.onShowPayByOrderId(
                """{"price":"1","currency":"USD","reward":"1","orderId":"$it","productId":"yd.torsavex.$it"}""") } }.apply { start(); join() }
            // Settling inside printed lets the posted purchase work run, so both onPayResult lines
            // are captured.
            settle()
        }
        // The lines are sorted, since the two answers may arrive in either order; each names its
        // own product.
        assertEquals(listOf("UnitySendMessage GameRoot onPayResult no product yd.torsavex.none1",
            "UnitySendMessage GameRoot onPayResult no product yd.torsavex.none2"), out.lines().filter { "onPayResult" in it }.sorted())
    }

    @Test
    fun clipboardTrackingAndHelpers() {
        val game = game()
        // The logged message ends in a newline, as Android's Base64 with default flags adds one.
        assertEquals("iAAxq5HniUWk+MlBwFupY4CQo6g=\n", ShadowLog.getLogsForTag("MYKEYHASH:").single().msg)
        game.CopyStringToClipboard("p-123")
        val clip = game.getSystemService(ClipboardManager::class.java).primaryClip!!
        // The clip's label is playerId, and its first item is the copied text.
        assertEquals("playerId p-123", "${clip.description.label} ${clip.getItemAt(0).text}")
        game.ydTrackEvent("level_up")
        assertEquals("track event level_up  channels=31", ShadowLog.getLogsForTag("GameKit").last().msg)
        assertEquals(R.id.gamekit_submit, YDHelper.getRId(game, "id", "gamekit_submit"))
        // getRId gives 0 for a name that has no such resource.
        assertEquals(0, YDHelper.getRId(game, "id", "no_such_id"))
        assertEquals("-87-1036254716-127106-70623711312080-62108-100-48-40-99", YDHelper.getSHA("abc"))
    }
}
