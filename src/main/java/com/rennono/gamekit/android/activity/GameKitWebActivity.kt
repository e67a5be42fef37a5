/*
 * Shows a web page in a bridge-enabled WebView, choosing the page from the "url" extra, and lets
 * the page's JavaScript pull native data through named bridge handlers. startSelf launches the
 * activity with its extras and returns a Promise kept in a shared companion field. Back navigation
 * or the page's closeWebView call resolves that Promise, but only while it is still pending. File
 * inputs on the page go through one of two activity-result launchers, each keeping its pending
 * WebView callback in a field until the picker returns. On customer service pages, a screenshot
 * listener pushes each captured image into the page as a base64 data URI.
 */
package com.rennono.gamekit.android.activity

import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.provider.MediaStore
import android.util.Base64
import android.view.View
import android.webkit.ValueCallback
import android.webkit.WebChromeClient
import android.webkit.WebView
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.Toolbar
import com.github.lzyzsd.jsbridge.BridgeHandler
import com.github.lzyzsd.jsbridge.BridgeWebView
import com.github.lzyzsd.jsbridge.BridgeWebViewClient
import com.github.lzyzsd.jsbridge.CallBackFunction
import com.rennono.gamekit.WebURLKit
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.KeyBoardListener
import com.rennono.gamekit.android.utils.ScreenShotListenManager
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R
import java.io.File
import java.io.FileInputStream
import kotlin.system.exitProcess

class GameKitWebActivity : GameKitBaseActivity() {

    /**
     * Pending callback for the single-Uri file chooser form; openFileChooserImpl sets it and
     * fileLauncher clears it once a result arrives.
     */
    private var mUploadMessage: ValueCallback<Uri>? = null
    /**
     * Pending callback for the array form used by onShowFileChooser;
     * openFileChooserImplForAndroid5 sets it and fileLauncherForAndroid5 clears it.
     */
    private var mUploadMessageForAndroid5: ValueCallback<Array<Uri>>? = null

    /**
     * Turns the picked content Uri into a file path through the MediaStore DATA column, then hands
     * the callback a Uri parsed from that path; a cancelled pick or missing data gives the
     * callback null.
     */
    private val fileLauncher: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val intent = result.data

        // A result that arrives with no pending callback is dropped without touching any state.
        if (null == mUploadMessage) {
            return@registerForActivityResult
        }

        var uri: Uri? = null
        if (result.resultCode == RESULT_OK) {
            uri = intent?.data
        }

        if (uri == null) {
            mUploadMessage?.onReceiveValue(null)
        } else {
            val filePathColumn = arrayOf(MediaStore.MediaColumns.DATA)
            val cursor = contentResolver.query(uri, filePathColumn, null, null, null)
            // Only a non-null cursor leads to a value being delivered; the first row's DATA column
            // is read as the path.
            if (cursor != null) {
                cursor.moveToFirst()
                val columnIndex = cursor.getColumnIndex(filePathColumn.first())
                val picturePath = cursor.getString(columnIndex)
                cursor.close()
                mUploadMessage?.onReceiveValue(Uri.parse(picturePath))
            }
        }

        // Clearing the field lets the next chooser request register its own callback.
        this.mUploadMessage = null
    }

    /**
     * Gives the array callback a one-element array built from the result's dataString, or null
     * when the pick was cancelled or returned no data.
     */
    private val fileLauncherForAndroid5: ActivityResultLauncher<Intent> = registerForActivityResult(ActivityResultContracts.StartActivityForResult()) { result ->
        val intent = result.data

        if (null == mUploadMessageForAndroid5) {
            return@registerForActivityResult
        }

        var results: Array<Uri>? = null
        val string = intent?.dataString
        // For example, RESULT_OK with a non-null dataString yields arrayOf(Uri.parse(dataString));
        // RESULT_CANCELED leaves results null.
        if (result.resultCode == RESULT_OK && string != null) {
            results = arrayOf(Uri.parse(string))
        }

        // Passing null tells the WebView that nothing was selected, so the page's file input is
        // released.
        mUploadMessageForAndroid5?.onReceiveValue(results)
        this.mUploadMessageForAndroid5 = null
    }

    companion object {

        /**
         * Shared by every instance. Each startSelf call replaces it, so only the Promise from the
         * latest launch can be resolved.
         */
        private var activityPromise: Promise<Unit>? = null

        fun isActivityPromiseInitialized(): Boolean = activityPromise != null

        const val TAG = "GameKitWebActivity"
        const val IS_EXIT = "isExit"
        const val IS_SHOW_HEAD = "isShowHead"
        const val IS_PAY_WEB = "isPayWeb"
        const val URL = "url"
        const val EXT_PARAMETER = "extparameter"

        /**
         * Set once in initWeb to the starting URL; later loads such as showRepayPage do not update
         * it.
         */
        var currentURL = ""

        /**
         * With the default arguments, the page opens with no toolbar, no process exit on close,
         * and an empty extra parameter; the returned Promise resolves when the page is closed.
         */
        fun startSelf(activity: Context, url: String, isExit: Boolean = false, isShowHead: Boolean = false, isPayWeb: Boolean = false, extparameter: String = ""): Promise<Unit> {

            val p = Promise<Unit>()
            activityPromise = p
            activity.startActivity(
                Intent(
                    activity,
                    GameKitWebActivity::class.java
                ).putExtra(URL, url)
                    .putExtra(IS_EXIT, isExit)
                    .putExtra(IS_SHOW_HEAD, isShowHead)
                    .putExtra(IS_PAY_WEB, isPayWeb)
                    .putExtra(EXT_PARAMETER, extparameter)
            )
            return p
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gamekit_webview_layout)
        KeyBoardListener().init(this)

        // Terms and privacy pages always get a titled toolbar. Other pages show a toolbar with an
        // empty title only when IS_SHOW_HEAD is true, and hide it otherwise.
        when (intent.getStringExtra(URL)) {
            WebURLKit.termsServiceUrl -> initializeToolBar(getString(R.string.gamekit_terms_service), { onBackPressed() })
            WebURLKit.privacyPolicyUrl -> initializeToolBar(getString(R.string.gamekit_privacy_policy), { onBackPressed() })
            else -> {
                if (intent.getBooleanExtra(IS_SHOW_HEAD, false)) {
                    findViewById<Toolbar>(R.id.gamekit_common_action_toolbar).visibility = View.VISIBLE
                    initializeToolBar("", { onBackPressed() })
                } else {
                    findViewById<Toolbar>(R.id.gamekit_common_action_toolbar).visibility = View.GONE
                }
            }
        }

        // Matches the URL exactly to log the opening event; the customer service page also creates
        // a ScreenShotListenManager for this activity.
        when (intent.getStringExtra(URL)) {

            WebURLKit.accountInfoUrl -> {
                GAAnalytics.INSTANCE.logEvent("user_center_accountinfo_open")
            }
            WebURLKit.customerServiceUrl -> {

                ScreenShotListenManager.newInstance(this)
                GAAnalytics.INSTANCE.logEvent("user_center_support_open")
            }
        }

        // The listener is attached only when GameKitBridge reports screenshot support. The check
        // here uses a substring test, so a customer service URL with extra query text still
        // qualifies.
        if (GameKitBridge.isInitializedScreenShot()) {

            if (intent.getStringExtra(URL)?.contains(WebURLKit.customerServiceUrl) == true) {
                GameKitBridge.screenShotListenManager?.setListener(object :
                        ScreenShotListenManager.OnScreenShotListener {
                    override fun onShot(imagePath: String?) {
                        mdebug("webview onShot $imagePath")
                        // Reads the whole screenshot file and encodes it with NO_WRAP, so no line
                        // breaks end up inside the JavaScript string literal passed to
                        // setAlbumImage.
                        imagePath?.let { path ->
                            val file = File(path)
                            if (file.exists()) {

                                try {
                                    val input = FileInputStream(file)
                                    // The buffer is sized from the file length converted to Int,
                                    // and a single read call fills it.
                                    val bytes = ByteArray(file.length().toInt())
                                    input.read(bytes)
                                    input.close()
                                    findViewById<BridgeWebView>(R.id.webView).loadUrl(
                                            "javascript:setAlbumImage(\"data:image/jpeg;base64," + Base64.encodeToString(
                                                    bytes,
                                                    Base64.NO_WRAP
                                            ) + "\")"
                                    )

                                } catch (e: Exception) {
                                    // Any read or load failure is only printed; the page receives
                                    // nothing for that shot.
                                    e.printStackTrace()
                                }

                            } else {
                                mdebug("setAlbumImage file does not exist")

                            }
                        }
                    }
                })
            }

        }
        initWeb()
    }

    /**
     * Resolves the launch Promise only if it is still pending, so a close that already happened
     * through closeWebView is not resolved a second time.
     */
    override fun onBackPressed() {
        super.onBackPressed()
        if (isActivityPromiseInitialized()) {
            if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                activityPromise?.resolve(Unit)
            }

        }
        finish()
    }

    override fun onStop() {
        super.onStop()

        // Each time the activity leaves the screen, baseGameKit is asked to fetch news, if it
        // exists.
        GameKitBridge.baseGameKit?.fetchNews()
    }

    /**
     * Keeps the bridge client's page handling and adds debug logging at the start and end of each
     * load.
     */
    inner class WebViewClient(webView: BridgeWebView) : BridgeWebViewClient(webView) {

        override fun onPageStarted(view: WebView?, url: String?, favicon: Bitmap?) {
            super.onPageStarted(view, url, favicon)
            mdebug("WebViewClient -> onPageStarted")
        }

        override fun onPageFinished(view: WebView?, url: String?) {
            super.onPageFinished(view, url)
            mdebug("WebViewClient -> onPageFinished")
        }
    }


    /**
     * Every openFileChooser overload ignores acceptType and capture and sends its callback to
     * openFileChooserImpl; onShowFileChooser uses the array path instead.
     */
    inner class ChromeClient : WebChromeClient() {
        override fun onProgressChanged(view: WebView?, newProgress: Int) {
            super.onProgressChanged(view, newProgress)
            mdebug("ChromeClient -> onProgressChanged")
        }

        fun openFileChooser(uploadFile: ValueCallback<Uri>, acceptType: String) {
            openFileChooserImpl(uploadFile)
        }

        fun openFileChooser(uploadFile: ValueCallback<Uri>) {
            openFileChooserImpl(uploadFile)
        }

        override fun openFileChooser(
            uploadFile: ValueCallback<Uri>,
            acceptType: String,
            capture: String
        ) {
            openFileChooserImpl(uploadFile)
        }

        override fun onShowFileChooser(
            webView: WebView, uploadFile: ValueCallback<Array<Uri>>,
            fileChooserParams: FileChooserParams
        ): Boolean {
            openFileChooserImplForAndroid5(uploadFile)
            // Returning true means this code takes responsibility for invoking uploadFile later,
            // which the launcher result does.
            return true
        }
    }

    /**
     * Answers any bridge message that names no registered handler with the fixed text "response
     * data".
     */
    inner class DefaultHandler : BridgeHandler {
        override fun handler(data: String?, function: CallBackFunction?) {
            function?.onCallBack("response data")
        }
    }

    private fun initWeb() {
        findViewById<BridgeWebView>(R.id.webView).apply {

            // JavaScript must be on for the page to reach the bridge handlers registered below.
            settings.javaScriptEnabled = true
            //支持使用window.open()
            settings.javaScriptCanOpenWindowsAutomatically = true
            setDefaultHandler(DefaultHandler())
            setWebViewClient(WebViewClient(this))
            setWebChromeClient(ChromeClient())

            mdebug("GameKitWebActivity ${intent.getStringExtra(URL)}")
            // The URL is recorded before loading so other code can read which page this activity
            // opened.
            currentURL = intent.getStringExtra(URL).toString()
            loadUrl(intent.getStringExtra(URL).toString())

            // Returns the current player's token, or an empty string when no player is present.
            registerHandler(
                    "getPlayerToken"
            ) { data, function ->

                mdebug("GameKitWebActivity getPlayerToken $data")
                val player = GameKitBridge.baseGameKit?.currentPlayer
                player?.let { function.onCallBack(player.playerToken) }
                    ?: function.onCallBack("")
            }
            registerHandler(
                    "closeWebView"
            ) { data, function ->

                mdebug("GameKitWebActivity closeWebView $data")
                // When IS_EXIT was set, SDK activities are closed and the process ends, so the
                // Promise and finish below are never reached.
                if (intent.getBooleanExtra(IS_EXIT, false)) {

                    GameKitBridge.exitSdkActivity()
                    exitProcess(0)
                }

                if (isActivityPromiseInitialized()) {
                    if (activityPromise?.state == PromiseInterface.PromiseState.PENDING) {
                        activityPromise?.resolve(Unit)
                    }

                }
                finish()
            }
            // Sends the serialized client info; the value is null if baseGameKit or its clientInfo
            // is null.
            registerHandler(
                    "getClientInfo"
            ) { data, function ->


                function.onCallBack(GameKitBridge.baseGameKit?.clientInfo?.serialized)
            }
            // Navigates this same WebView to the repayment page and sends no reply through the
            // callback.
            registerHandler(
                    "showRepayPage"
            ) { data, function ->

                mdebug("GameKitWebActivity showRepayPage ${WebURLKit.repaymentUrl}")
                loadUrl(WebURLKit.repaymentUrl)
            }
            // Returns the dynamic terms value from WebURLKit unchanged.
            registerHandler(
                    "getAgreement"
            ) { _, function ->
                mdebug("GameKitWebActivity getAgreement ${WebURLKit.dynamicTerms}")
                function.onCallBack(WebURLKit.dynamicTerms)
            }
            // Returns the serialized current game role, or an empty string when there is none.
            registerHandler(
                    "getGameRole"
            ) { data, function ->
                mdebug("GameKitWebActivity getGameRole $data")
                val gameRole = GameKitBridge.baseGameKit?.currentGameRole
                gameRole?.let { function.onCallBack(gameRole.serialized) }
                    ?: function.onCallBack("")
            }
            // Returns the serialized current player, or an empty string when there is none.
            registerHandler(
                    "getPlayerInfo"
            ) { data, function ->
                mdebug("GameKitWebActivity getPlayerInfo $data")
                val player = GameKitBridge.baseGameKit?.currentPlayer
                player?.let { function.onCallBack(player.serialized) }
                    ?: function.onCallBack("")
            }

            // Replies with a JPEG data URI of the file whose path came in the EXT_PARAMETER extra.
            // With no player, an empty path, a missing file, or a read error, the reply is an
            // empty string, so every branch answers exactly once.
            registerHandler(
                    "getAlbumImage"
            ) { data, function ->

                val extparameter = intent.getStringExtra(EXT_PARAMETER)


                mdebug("GameKitWebActivity getAlbumImage $data $extparameter")
                val player = GameKitBridge.baseGameKit?.currentPlayer
                if (player != null) {

                    if (extparameter.isNullOrEmpty()) {
                        function.onCallBack("")
                    } else {
                        val file = File(extparameter)
                        if (file.exists()) {

                            try {
                                val input = FileInputStream(file)
                                val bytes = ByteArray(file.length().toInt())
                                input.read(bytes)
                                input.close()
                                function.onCallBack(
                                        "data:image/jpeg;base64," + Base64.encodeToString(
                                                bytes,
                                                Base64.NO_WRAP
                                        )
                                )
                            } catch (e: Exception) {
                                e.printStackTrace()
                                function.onCallBack("")
                            }
                        } else {
                            function.onCallBack("")
                        }

                    }

                } else {
                    function.onCallBack("")
                }
            }
        }
    }

    /**
     * Remembers the callback first, because fileLauncher's result handler reads it, then asks for
     * openable image content.
     */
    private fun openFileChooserImpl(uploadFile: ValueCallback<Uri>) {
        this.mUploadMessage = uploadFile

        val i = Intent(Intent.ACTION_GET_CONTENT)
        i.addCategory(Intent.CATEGORY_OPENABLE)
        i.type = "image/*"

        fileLauncher.launch(i)
    }

    /**
     * Remembers the array callback before launching, so fileLauncherForAndroid5 has somewhere to
     * deliver the result.
     */
    private fun openFileChooserImplForAndroid5(uploadFile: ValueCallback<Array<Uri>>) {
        this.mUploadMessageForAndroid5 = uploadFile

        val contentSelectionIntent = Intent(Intent.ACTION_GET_CONTENT)
        contentSelectionIntent.addCategory(Intent.CATEGORY_OPENABLE)
        contentSelectionIntent.type = "image/*"

        // Wrapping the request in ACTION_CHOOSER lets the user choose which app supplies the
        // image.
        val chooserIntent = Intent(Intent.ACTION_CHOOSER)
        chooserIntent.putExtra(Intent.EXTRA_INTENT, contentSelectionIntent)
        fileLauncherForAndroid5.launch(chooserIntent)
    }

}
