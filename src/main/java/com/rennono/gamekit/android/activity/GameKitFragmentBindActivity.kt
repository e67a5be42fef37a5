/*
 * Opens like the dialog screen: startSelf stores a promise in activityPromise, onCreate takes it,
 * and finishing the screen rejects it with UserCancelReason. toBindEmail and toBindPhone stack a
 * step over the account list. toConnectPage signs in on another platform, links it, fires
 * playerConnected and puts a fresh list in place. A fragment lifecycle callback lets
 * labelPlatformButtons name each platform button as the list adds it.
 */
package com.rennono.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import androidx.appcompat.widget.Toolbar
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentManager
import com.oasis.sdk.R
import com.rennono.gamekit.android.OasisGameKit
import com.rennono.gamekit.android.fragment.GameKitBindEmailFragment
import com.rennono.gamekit.android.fragment.GameKitBindFragment
import com.rennono.gamekit.android.fragment.GameKitBindPhoneFragment
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.entities.Platform
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.events.PlayerConnectedEvent
import com.rennono.gamekit.reasons.PlayerAlreadyExistReason
import com.rennono.gamekit.reasons.UserCancelReason
import com.rennono.gamekit.utils.Promise

/**
 * The account screen: the player's linked and unlinked accounts (GameKitBindFragment), and the
 * steps that link a phone, an email or another platform.
 */
class GameKitFragmentBindActivity : GameKitBaseActivity() {

    companion object {
        private var activityPromise: Promise<Player>? = null

        /**
         * Lets other code reach the promise of the latest startSelf; it is null before any call.
         */
        fun getActivityPromise(): Promise<Player>? = activityPromise

        fun isActivityPromiseInitialized(): Boolean = activityPromise != null

        fun startSelf(activity: Activity): Promise<Player> {
            val p = Promise<Player>()
            activityPromise = p
            activity.startActivity(Intent(activity, GameKitFragmentBindActivity::class.java))
            return p
        }

        private const val ACCOUNTS = "accounts"
    }

    private var promise: Promise<Player>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        promise = activityPromise
        setContentView(R.layout.gamekit_fragment_activity)
        // Made visible before initializeToolBar looks up the same toolbar in this shared layout.
        findViewById<Toolbar>(R.id.gamekit_common_action_toolbar).visibility = View.VISIBLE
        initializeToolBar(getString(R.string.gamekit_account), { onBackPressed() })
        // Registered before the first fragment is added, so the first list's view is labelled too;
        // false leaves child fragments out.
        supportFragmentManager.registerFragmentLifecycleCallbacks(object : FragmentManager.FragmentLifecycleCallbacks() {
            override fun onFragmentViewCreated(fm: FragmentManager, f: Fragment, v: View, savedInstanceState: Bundle?) {
                if (f is GameKitBindFragment) labelPlatformButtons(v)
            }
        }, false)
        // On recreation the fragment manager restores the list itself, so adding one here would
        // put a second list in the container.
        if (savedInstanceState == null) {
            supportFragmentManager.beginTransaction()
                .add(R.id.gamekit_fragment_container, GameKitBindFragment(), ACCOUNTS)
                .commit()
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Leaving by back or the toolbar rejects with UserCancelReason. A recreate keeps the
        // promise open for the new instance's onCreate.
        if (isFinishing) promise?.reject(UserCancelReason())
    }

    private fun show(fragment: Fragment) {
        // replace with addToBackStack lets back return to the list, and commitAllowingStateLoss
        // commits even after the state has been saved.
        supportFragmentManager.beginTransaction()
            .replace(R.id.gamekit_fragment_container, fragment)
            .addToBackStack(null)
            .commitAllowingStateLoss()
    }

    fun toBindEmail() = show(GameKitBindEmailFragment())

    fun toBindPhone() = show(GameKitBindPhoneFragment())

    /** Signs in on the platform and links it to the player; the list then shows it linked. */
    fun toConnectPage(platform: RevealedPlatform) {
        // Does nothing when no kit exists.
        val kit = GameKitBridge.baseGameKit ?: return
        // A failed or cancelled sign-in only shows its reason; the overlay goes up only once
        // sign-in has succeeded.
        kit.signIn(this, platform).then { credentials ->
            isShowLoadingOverlay(true)
            // Links the account as THIRD_PARTY with the sign-in's credentials. playerAnswer stores
            // the answering player, so currentPlayer below is the linked player, and a different
            // player id also fires playerSwitched.
            kit.connect(Platform.THIRD_PARTY, credentials).then { _ ->
                kit.currentPlayer?.let { OasisGameKit.backgroundEvents?.playerConnected?.notify(PlayerConnectedEvent(it)) }
                // A new GameKitBindFragment fetches the list again (getAccountInfo in onStart).
                supportFragmentManager.beginTransaction()
                    .replace(R.id.gamekit_fragment_container, GameKitBindFragment(), ACCOUNTS)
                    .commitAllowingStateLoss()
            }.otherwise { err ->
                if (err is PlayerAlreadyExistReason) ToastUtil.showL(R.string.gamekit_connect_error_detail_exited) else showReason(err)
            }.eventually {
                // Hides the overlay after either outcome of connect.
                isShowLoadingOverlay(false)
            }
        }.otherwise { err ->
            showReason(err)
        }
    }

    // GameKitBindFragment gives a platform's button only the platform's logo; the button gets
    // the platform's name too, found by the logo's colour.
    private fun labelPlatformButtons(view: View) {
        // Maps a logo's colour to its platform's name; when two platforms share a colour, the
        // later one in values() order is kept.
        val names = HashMap<Int, String>()
        for (platform in RevealedPlatform.values()) {
            // DEVICE's logo is gamekit_float_icon; each other platform's logo is
            // gamekit_common_logo_ followed by its platform name.
            val logo = if (platform == RevealedPlatform.DEVICE) "gamekit_float_icon" else "gamekit_common_logo_${platform.platform}"
            val logoId = resources.getIdentifier(logo, "drawable", packageName)
            val nameId = resources.getIdentifier("gamekit_platform_${platform.platform}", "string", packageName)
            // A missing drawable skips the platform. Only a ColorDrawable logo yields a colour,
            // and a platform without a gamekit_platform_ string is left out.
            val color = (ContextCompat.getDrawable(this, logoId.takeIf { it != 0 } ?: continue) as? ColorDrawable)?.color
            if (color != null && nameId != 0) names[color] = getString(nameId)
        }
        val buttonLabeler = object : ViewGroup.OnHierarchyChangeListener {
            override fun onChildViewAdded(parent: View?, child: View?) {
                // Fires for each child a container gains after this runs, so rows already in place
                // are not labelled. A button whose background colour matches no logo keeps its
                // text.
                val button = child?.findViewById<Button>(R.id.gamekit_platfrom_button) ?: return
                (button.background as? ColorDrawable)?.color?.let { names[it] }?.let { button.text = it }
            }

            override fun onChildViewRemoved(parent: View?, child: View?) {}
        }
        // setOnHierarchyChangeListener replaces any listener already on these containers, and a
        // layout without one of them is skipped.
        view.findViewById<ViewGroup>(R.id.gamekit_connected_content)?.setOnHierarchyChangeListener(buttonLabeler)
        view.findViewById<ViewGroup>(R.id.gamekit_unconnected_content)?.setOnHierarchyChangeListener(buttonLabeler)
    }
}
