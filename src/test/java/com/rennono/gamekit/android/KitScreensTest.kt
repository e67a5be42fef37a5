/*
 * Robolectric tests of the kit's screens against the game server, which starts once per class.
 * They cover account linking, the web page activity with its toolbar, JS bridge handlers, file
 * chooser, screenshot watch and keyboard padding, and the floating entry's news count. Each screen
 * is launched from a plain host activity, and the host's next started intent is then built into
 * the real activity. settle() after each step lets main-looper work and pending kit requests
 * finish before anything is asserted.
 */
package com.rennono.gamekit.android

import android.app.Activity
import android.content.*
import android.database.MatrixCursor
import android.net.Uri
import android.provider.MediaStore
import android.view.*
import android.webkit.*
import android.widget.*
import androidx.appcompat.widget.Toolbar
import androidx.core.view.children
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.oasis.sdk.R
import com.rennono.gamekit.WebURLKit
import com.rennono.gamekit.printed
import com.rennono.gamekit.settle
import com.rennono.gamekit.startGameServer
import com.rennono.gamekit.android.activity.*
import com.rennono.gamekit.android.fragment.GameKitBindFragment
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.view.FloatingEntryView
import com.rennono.gamekit.android.view.PhoneNumberView
import com.rennono.gamekit.entities.*
import com.rennono.gamekit.utils.PromiseInterface.PromiseState.FULFILLED
import kotlinx.serialization.json.Json
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.*
import java.io.*

@RunWith(RobolectricTestRunner::class)
class KitScreensTest {
    // The server is started once for the whole class, so all tests share its data.
    companion object {
        @JvmStatic @BeforeClass
        fun server() = startGameServer()
    }

    // The kit is the single global instance, so a current player or remote config set in one test
    // stays for the following ones.
    private val kit get() = GameKitBridge.baseGameKit!!
    // A getter, not a stored value: every read builds a new host activity.
    private val host get() = Robolectric.buildActivity(Activity::class.java).setup().get()
    // A temp file named like a screenshot holds three bytes; dataUrl is the data URL the kit must
    // produce for that content.
    private val image = File.createTempFile("Screenshot_", ".jpg").apply { writeText("abc"); deleteOnExit() }.path
    private val dataUrl = "data:image/jpeg;base64,YWJj"

    // Settling here lets the login request answer before any screen opens.
    private fun login() = kit.login(ThirdPartyCredentials(RevealedPlatform.GOOGLE, "g", "t")).also { settle() }

    /** A Google player on the account screen, and the screen's promise. */
    private fun accountScreen() = host.let { host ->
        login()
        // startSelf returns the screen's promise, and the activity is built from the intent the
        // host started, giving the pair (promise, screen).
        GameKitFragmentBindActivity.startSelf(host) to
            Robolectric.buildActivity(GameKitFragmentBindActivity::class.java, shadowOf(host).nextStartedActivity).setup().get().also { settle() }
    }

    /** The floating button on a new host, showing no news; its text then shows the news fetched. */
    private fun floatingEntry() = host.also { FloatingEntryView.setNewsCount(0); FloatingEntryView.show(it) }.findViewById<TextView>(R.id.gamekit_float_entry)

    // Returns the promise and the activity controller, so tests can later pause or stop the page.
    private fun open(url: String, head: Boolean = false, ext: String = "") = host.let { host ->
        GameKitWebActivity.startSelf(host, url, false, head, false, ext) to
            Robolectric.buildActivity(GameKitWebActivity::class.java, shadowOf(host).nextStartedActivity).setup()
    }

    // Returns null when the handler has not answered by the time dispatch returns.
    private fun GameKitWebActivity.js(handler: String): String? {
        var answer: String? = null
        findViewById<BridgeWebView>(R.id.webView).dispatch(handler, "") { answer = it }
        return answer
    }

    // Gives five items: the button labels in the connected and unconnected sections, then whether
    // the phone login layout, the connected parent and the divider are visible.
    private fun Activity.state() = listOf(R.id.gamekit_connected_content, R.id.gamekit_unconnected_content).map { id ->
        findViewById<ViewGroup>(id).children.map { it.findViewById<Button>(R.id.gamekit_platfrom_button).text.toString() }.toList()
    } + listOf(R.id.gamekit_login_with_phone_layout, R.id.gamekit_connected_parent, R.id.gamekit_bind_divider).map {
        findViewById<View>(it).visibility == View.VISIBLE
    }

    @Test
    fun accountSectionsDividerAndFilter() {
        // Only these four platforms are configured, so others such as Facebook are left out of the
        // lists.
        kit.remoteConfig = RemoteConfig.fromJson(Json.parseToJsonElement("""{"platforms":["email","google","vk","device"]}"""))
        val screen = accountScreen().second
        val fetched = screen.state()
        val fragment = screen.supportFragmentManager.fragments[0] as GameKitBindFragment
        // Facebook is dropped because it is not configured. The connected section empties, and its
        // parent and divider hide with it.
        fragment.refreshUI(listOf(PlatformConnectionInfo(RevealedPlatform.DEVICE, "", ""), PlatformConnectionInfo(RevealedPlatform.FACEBOOK, "", "")))
        val emptied = screen.state()
        // a later refresh (onStart after a link) shows the linked section again
        fragment.refreshUI(listOf(PlatformConnectionInfo(RevealedPlatform.GOOGLE, "g", "G"), PlatformConnectionInfo(RevealedPlatform.VK, "", "")))
        assertEquals(listOf(listOf("Google"), listOf("VK"), false, true, true), fetched)
        assertEquals(listOf(emptyList<String>(), listOf("Device"), false, false, false), emptied)
        assertEquals(fetched, screen.state())
        // the list left for a linking step before its fetch answers has no view to refresh
        fragment.getAccountInfo()
        screen.run { toBindEmail(); supportFragmentManager.executePendingTransactions() }
        settle()
        assertEquals(emptyList<String>(), ShadowLog.getLogsForTag("GameKit").map { it.msg }.filter { "failed" in it })
    }

    @Test
    fun linkingAPhoneThatMustSetAPassword() {
        val (promise, screen) = accountScreen()
        val player = kit.currentPlayer!!
        val connected = mutableListOf<String>()
        kit.backgroundEvents.addPlayerConnectedListener { connected += it.player.playerId }
        screen.toBindPhone()
        settle()
        // The server prints the code for the joined number 8613800000009, and the regex below
        // picks it out of standard output.
        screen.findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).run { setCountryCode("86"); setPhoneNumber("13800000009") }
        val out = printed { screen.findViewById<View>(R.id.gamekit_send_code).performClick(); settle() }
        screen.findViewById<EditText>(R.id.gamekit_code_input).setText(Regex("for 8613800000009: (\\d+)").find(out)!!.groupValues[1])
        fun submit() = screen.findViewById<View>(R.id.gamekit_submit).performClick().also { settle() }
        // A token the server does not know makes the first submit fail with the linking-failed
        // toast.
        kit.currentPlayer = Player("0", "unknown to the server")
        submit()
        val failed = ShadowToast.getTextOfLatestToast()
        kit.currentPlayer = player
        // The entry is created before the successful submit, so its text shows the news fetched
        // after linking.
        val entry = floatingEntry()
        submit()
        // The successful submit starts an activity for result with type PHONE_CONNECT. Answering
        // RESULT_OK fires the connected listener, resolves the promise with the player and
        // finishes the screen.
        val started = shadowOf(screen).nextStartedActivityForResult.intent
        shadowOf(screen).receiveResult(started, Activity.RESULT_OK, null)
        var linked: Player? = null
        // A then attached after the promise has resolved still receives the player.
        promise.then { linked = it }
        assertEquals(listOf("Linking failed. Please try again.", "PHONE_CONNECT", "Account (1)", listOf(player.playerId), player.playerId, true),
            listOf(failed, started.getStringExtra("type"), entry.text.toString(), connected, linked?.playerId, screen.isFinishing))
    }

    @Test
    fun webToolbarAndWaysToClose() {
        val (terms, page) = open(WebURLKit.termsServiceUrl)
        val toolbar = page.get().findViewById<Toolbar>(R.id.gamekit_common_action_toolbar)
        // The toolbar's first child is its navigation button. Tapping it finishes the page and
        // fulfils the promise.
        toolbar.getChildAt(0).performClick()
        assertEquals(listOf("Terms of Service", true, FULFILLED, true), listOf(toolbar.title, toolbar.isShown, terms.state, page.get().isFinishing))
        val shown = open(WebURLKit.accountInfoUrl, head = true).second.get().findViewById<Toolbar>(R.id.gamekit_common_action_toolbar).isShown
        val (closed, closedPage) = open(WebURLKit.accountInfoUrl)
        // The closeWebView handler also finishes the page and fulfils its promise.
        closedPage.get().js("closeWebView")
        assertEquals(listOf(true, FULFILLED, true), listOf(shown, closed.state, closedPage.get().isFinishing))
    }

    @Test
    fun webAlbumImageIsThePlayersFile() {
        kit.currentPlayer = Player("1", "t")
        // The path passed as ext is read as the album image: the existing file gives its data URL,
        // and a missing file gives "".
        assertEquals(listOf(dataUrl, ""), listOf(image, "$image.gone").map { open(WebURLKit.customerServiceUrl, ext = it).second.get().js("getAlbumImage") })
    }

    // Every query returns one row pointing at the temp file. Its date_added is 9 seconds past the
    // current time in seconds, so it is never older than the moment of the query.
    private val media = object : ContentProvider() {
        override fun onCreate() = true
        override fun query(u: Uri, p: Array<String>?, s: String?, a: Array<String>?, o: String?) =
            MatrixCursor(arrayOf("_data", "_display_name", "date_added")).apply { addRow(arrayOf(image, "s", System.currentTimeMillis() / 1000 + 9)) }
        override fun getType(u: Uri): String? = null
        override fun insert(u: Uri, v: ContentValues?): Uri? = null
        override fun delete(u: Uri, s: String?, a: Array<String>?) = 0
        override fun update(u: Uri, v: ContentValues?, s: String?, a: Array<String>?) = 0
    }

    @Test
    fun webFileChooserHandsThePickBack() {
        ShadowContentResolver.registerProviderInternal("media", media)
        val page = open(WebURLKit.accountInfoUrl).second.get()
        val web = page.findViewById<WebView>(R.id.webView)
        val chrome = shadowOf(web).webChromeClient as GameKitWebActivity.ChromeClient
        val picked = mutableListOf<Any?>()
        fun answer(code: Int, data: Intent?) = shadowOf(page).run { receiveResult(nextStartedActivityForResult.intent, code, data) }
        chrome.onShowFileChooser(web, { picked.add(it?.toList()) }, object : WebChromeClient.FileChooserParams() {
            override fun getMode() = WebChromeClient.FileChooserParams.MODE_OPEN
            override fun getAcceptTypes() = arrayOf<String>()
            override fun isCaptureEnabled() = false
            override fun getTitle() = null
            override fun getFilenameHint() = null
            override fun createIntent() = null
        })
        val chooser = shadowOf(page).peekNextStartedActivityForResult().intent
        val content = Uri.parse("content://media/external/images/media/3")
        answer(Activity.RESULT_OK, Intent().setData(content))
        // The older single-value callback gets null on cancel. On success it gets a file Uri built
        // from the provider's _data column instead of the content Uri.
        chrome.openFileChooser { picked.add(it) }
        answer(Activity.RESULT_CANCELED, null)
        chrome.openFileChooser { picked.add(it) }
        answer(Activity.RESULT_OK, Intent().setData(content))
        // The expected list is the chooser's action and inner type, then the three picks in order:
        // a list holding the content Uri, null, and the image path Uri.
        assertEquals(listOf(Intent.ACTION_CHOOSER, "image/*", listOf(content), null, Uri.parse(image)),
            listOf(chooser.action, chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!.type) + picked)
    }

    @Test
    fun webScreenshotOnTheSupportPageGoesToThePage() {
        ShadowContentResolver.registerProviderInternal("media", media)
        val page = open(WebURLKit.customerServiceUrl).second.get()
        // A change on the external images Uri makes the support page look up the newest image and
        // hand it to the page through javascript:setAlbumImage.
        page.contentResolver.notifyChange(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, null)
        settle()
        assertEquals("javascript:setAlbumImage(\"$dataUrl\")", shadowOf(page.findViewById<WebView>(R.id.webView)).lastLoadedUrl)
    }

    @Test
    fun webLeavingThePageFetchesNews() {
        login()
        val entry = floatingEntry()
        // Pausing and stopping the page makes the kit fetch news, and the entry then shows a count
        // of one.
        open(WebURLKit.accountInfoUrl).second.pause().stop()
        settle()
        assertEquals("Account (1)", entry.text.toString())
    }

    @Test
    fun webKeyboardPushesThePageUp() {
        val content = open(WebURLKit.accountInfoUrl).second.get().findViewById<ViewGroup>(android.R.id.content)
        val display = shadowOf(ShadowDisplay.getDefaultDisplay())
        val height = content.rootView.height
        // Shrinks the display by h pixels, runs a global layout pass and returns the page's bottom
        // padding, so 200 gives 200 and 0 gives 0.
        fun keyboard(h: Int) = display.setHeight(height - h).also { content.viewTreeObserver.dispatchOnGlobalLayout() }.let { content.getChildAt(0).paddingBottom }
        assertEquals(listOf(200, 0), listOf(keyboard(200), keyboard(0)))
    }
}
