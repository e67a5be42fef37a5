/*
 * Runs the login and registration screens and turns their outcome into the promise that startSelf
 * returns. startSelf puts the promise in the companion, and onCreate copies it into the instance,
 * so startSelf must run before the activity is created. Each fragment view is wired by the
 * lifecycle callback. The handlers send the collected credentials to the kit. finishWith resolves
 * the promise with the player and closes the screen. A close without a player reaches onDestroy
 * while finishing, and that rejects the promise with UserCancelReason.
 */
package com.rennono.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.View
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.oasis.sdk.R
import com.rennono.gamekit.BaseGameKit
import com.rennono.gamekit.android.fragment.GameKiRegisterEmailFragment
import com.rennono.gamekit.android.fragment.GameKiRegisterEmailVerifyCodeFragment
import com.rennono.gamekit.android.fragment.GameKiRegisterPhoneFragment
import com.rennono.gamekit.android.fragment.GameKitLoginEmailFragment
import com.rennono.gamekit.android.fragment.GameKitLoginPhoneFragment
import com.rennono.gamekit.android.fragment.GameKitLoginSelectFragment
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.entities.EmailCodeCredentials
import com.rennono.gamekit.entities.EmailPasswordAndCodeCredentials
import com.rennono.gamekit.entities.EmailPasswordCredentials
import com.rennono.gamekit.entities.PlatformCredentials
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.reasons.UserCancelReason
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface

/**
 * The login and registration screens: hosts their fragments, sends what they collect to the kit
 * and settles the promise of startSelf with the player that logs in.
 */
class GameKitFragmentLoginActivity : GameKitBaseActivity() {

    companion object {
        /** Whether the screens show their close button (a relogin, which has a way back). */
        @JvmField
        var isBack = false

        fun isBack(): Boolean = isBack

        private var activityPromise: Promise<Player>? = null

        /**
         * Sets the static isBack and activityPromise before the activity starts, so onCreate finds
         * them. A second call replaces activityPromise, but an instance that is already open keeps
         * the promise it copied earlier.
         */
        fun startSelf(activity: Activity, isBack: Boolean): PromiseInterface<Player> {
            this.isBack = isBack
            val p = Promise<Player>()
            activityPromise = p
            activity.startActivity(Intent(activity, GameKitFragmentLoginActivity::class.java))
            return p
        }

        private val PLATFORM_BUTTONS = mapOf(
            R.id.gamekit_login_style_selector_google to RevealedPlatform.GOOGLE,
            R.id.gamekit_login_style_selector_facebook to RevealedPlatform.FACEBOOK,
            R.id.gamekit_login_style_selector_vk to RevealedPlatform.VK,
            R.id.gamekit_login_style_selector_line to RevealedPlatform.LINE,
            R.id.gamekit_login_style_selector_qooapp to RevealedPlatform.QOOAPP,
            R.id.gamekit_login_style_selector_twitter to RevealedPlatform.TWITTER
        )
    }

    /** The promise of the startSelf that opened this screen. */
    private var promise: Promise<Player>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Copying the promise here ties this instance to the startSelf that opened it, even if a
        // later startSelf replaces the companion's field.
        promise = activityPromise
        setContentView(R.layout.gamekit_fragment_activity)
        // The callback fires for every fragment view this manager creates, including views rebuilt
        // when a back-stack entry is popped. Click listeners are therefore attached again each
        // time a view is recreated. The false argument leaves child fragments out.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                wire(f, v)
            }
        }, false)
        // After recreation the fragment manager restores its own fragments, so adding the select
        // screen again would stack a second copy.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.gamekit_fragment_container, GameKitLoginSelectFragment())
                .commit()
        }
    }

    /** The buttons the fragments leave to their host: close, the select screen's entries. */
    private fun wire(fragment: Fragment, view: View) {
        // Close goes back through the back stack. On the bottom screen it finishes the activity,
        // which reaches the cancel path in onDestroy.
        view.findViewById<View>(R.id.gamekit_close)?.setOnClickListener { onBackPressed() }
        // Only the select screen has the email, phone and platform entries.
        if (fragment !is GameKitLoginSelectFragment) return
        // Empty strings open the screen with no prefilled email or phone.
        view.findViewById<View>(R.id.gamekit_login_with_email)?.setOnClickListener { toLoginEmail("") }
        for (id in listOf(R.id.gamekit_login_with_phone_layout, R.id.gamekit_login_with_phone)) {
            view.findViewById<View>(id)?.setOnClickListener { toLoginPhone("", "") }
        }
        for ((id, platform) in PLATFORM_BUTTONS) {
            view.findViewById<View>(id)?.setOnClickListener { platformLogin(platform) }
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // isFinishing is false when the activity is destroyed for a configuration change, so a
        // rotation does not cancel the login.
        if (isFinishing) promise?.reject(UserCancelReason())
    }

    /**
     * Replaces the container and adds to the back stack, so back returns to the screen shown
     * before this one.
     */
    private fun show(fragment: Fragment, arguments: Bundle? = null) {
        fragment.arguments = arguments
        // The terms dialog may resolve while this screen is stopped.
        supportFragmentManager.beginTransaction()
            .replace(R.id.gamekit_fragment_container, fragment)
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    fun toLoginEmail(email: String) {
        show(GameKitLoginEmailFragment(), Bundle().apply { putString("email", email) })
    }

    fun toLoginPhone(phoneNumber: String, countryCode: String) {
        show(GameKitLoginPhoneFragment(), phoneArguments(phoneNumber, countryCode))
    }

    fun toRegisterPhone(phoneNumber: String, countryCode: String) {
        show(GameKiRegisterPhoneFragment(), phoneArguments(phoneNumber, countryCode))
    }

    fun toRegisterEmail() {
        show(GameKiRegisterEmailFragment())
    }

    private fun phoneArguments(phoneNumber: String, countryCode: String) = Bundle().apply {
        putString("phonenumber", phoneNumber)
        putString("countrycode", countryCode)
    }

    fun loginHandler(credentials: PlatformCredentials) {
        // Without a kit every handler returns silently, with no overlay and no toast.
        val kit = GameKitBridge.baseGameKit ?: return
        finishWith(kit.login(credentials))
    }

    /** Email and password: the server sends a code first, the next screen takes it. */
    fun registerHandler(credentials: EmailPasswordCredentials) {
        val kit = GameKitBridge.baseGameKit ?: return
        // The overlay stays up until eventually runs, after success or failure.
        isShowLoadingOverlay(true)
        kit.sendVerificationCode(BaseGameKit.VerificationCodeType.REGISTER, credentials.email)
            .then { _ ->
                show(GameKiRegisterEmailVerifyCodeFragment(), Bundle().apply {
                    // The email and password go on to the code screen, which later comes back
                    // through registerEmailVerifyCodeHandler.
                    putString("register_email", credentials.email)
                    putString("password", credentials.password)
                })
            }
            .otherwise { err -> showReason(err) }
            .eventually { isShowLoadingOverlay(false) }
    }

    fun registerHandler(credentials: EmailCodeCredentials) {
        val kit = GameKitBridge.baseGameKit ?: return
        finishWith(kit.register(credentials))
    }

    fun registerEmailVerifyCodeHandler(credentials: EmailPasswordAndCodeCredentials) {
        val kit = GameKitBridge.baseGameKit ?: return
        finishWith(kit.register(credentials))
    }

    /**
     * The platform sign-in only gets credentials. loginHandler then logs in with them and shows
     * the overlay, so the overlay covers only the kit's login and not the third-party sign-in.
     */
    private fun platformLogin(platform: RevealedPlatform) {
        val kit = GameKitBridge.baseGameKit ?: return
        kit.signIn(this, platform)
            .then { credentials -> loginHandler(credentials) }
            .otherwise { err -> showReason(err) }
    }

    /** A player: the screens close with it. A failure: its toast, and the screen stays. */
    private fun finishWith(request: PromiseInterface<Player>) {
        // On success the promise is resolved before finish(), so the caller has the player by the
        // time onDestroy runs. On failure the screen stays open for another try.
        isShowLoadingOverlay(true)
        request.then { player ->
            promise?.resolve(player)
            finish()
        }.otherwise { err ->
            showReason(err)
        }.eventually {
            isShowLoadingOverlay(false)
        }
    }
}
