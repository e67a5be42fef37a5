/*
 * Builds the first login screen, where the user picks a sign-in method. onCreateView chooses one
 * of three layouts from the remote config's recommendLoginPlatform, and onViewCreated branches on
 * that same value, so the two must stay in step. The PHONE and EMAIL layouts get a next button
 * that sends the typed number or address to the host activity, while the default layout only has
 * unused sections hidden. Social buttons are hidden wherever PlatformFilter.filter returns false
 * for their platform.
 */
package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.LinearLayout

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText

import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.PlatformFilter
import com.rennono.gamekit.android.view.IconFontTextView
import com.rennono.gamekit.android.view.PhoneNumberView
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.R

/**
 * 选择登录类型
 */
class GameKitLoginSelectFragment: GameKitBaseFragment() {
    /**
     * Set in onCreate and used by the next-button handlers and the phone-section lookups.
     */
    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Throws unless the fragment is hosted by GameKitFragmentLoginActivity.
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // The default layout is used when there is no remote config, or when its
        // recommendLoginPlatform is neither EMAIL nor PHONE.
        return if(GameKitBridge.getRemoteConfig() == null)
            inflater.inflate(R.layout.gamekit_login_fragment_select, container, false)
        else {
            when(GameKitBridge.getRemoteConfig()?.recommendLoginPlatform){
                RevealedPlatform.EMAIL -> inflater.inflate(R.layout.gamekit_login_fragment_select_email, container, false)
                RevealedPlatform.PHONE -> inflater.inflate(R.layout.gamekit_login_fragment_select_phone, container, false)
                else -> inflater.inflate(R.layout.gamekit_login_fragment_select, container, false)
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        GAAnalytics.INSTANCE.logEvent("Dialog_new_account")

        if(!GameKitFragmentLoginActivity.isBack()){
            requireView().findViewById<IconFontTextView>(R.id.gamekit_close).visibility = View.GONE
        }

        // These lookups go through requireView() without a null check, so each of the three
        // layouts needs all six social button ids whenever the filter hides that platform.
        if(!PlatformFilter.filter(RevealedPlatform.GOOGLE)){
            requireView().findViewById<Button>(R.id.gamekit_login_style_selector_google).visibility = View.GONE
        }

        if(!PlatformFilter.filter(RevealedPlatform.FACEBOOK)){
            requireView().findViewById<Button>(R.id.gamekit_login_style_selector_facebook).visibility = View.GONE
        }

        if(!PlatformFilter.filter(RevealedPlatform.VK)){
            requireView().findViewById<Button>(R.id.gamekit_login_style_selector_vk).visibility = View.GONE
        }

        if(!PlatformFilter.filter(RevealedPlatform.LINE)){
            requireView().findViewById<Button>(R.id.gamekit_login_style_selector_line).visibility = View.GONE
        }

        if(!PlatformFilter.filter(RevealedPlatform.QOOAPP)){
            requireView().findViewById<Button>(R.id.gamekit_login_style_selector_qooapp).visibility = View.GONE
        }

        if(!PlatformFilter.filter(RevealedPlatform.TWITTER)){
            requireView().findViewById<Button>(R.id.gamekit_login_style_selector_twitter).visibility = View.GONE
        }

        // A null config and a null recommendLoginPlatform both land in the null branch. That
        // branch does the same hiding as the else branch, and both match the default layout chosen
        // in onCreateView.
        when(GameKitBridge.getRemoteConfig()?.recommendLoginPlatform){

            null -> {
                if(!PlatformFilter.filter(RevealedPlatform.PHONE)) {
                    gameKitFragmentLoginActivity?.let {
                        // The phone section is searched in the activity's hierarchy rather than
                        // this fragment's view, and the safe calls quietly skip either id if it is
                        // absent.
                        it.findViewById<View>(R.id.gamekit_login_with_phone)?.let { phoneView ->
                           phoneView.visibility = View.GONE
                        }

                        it.findViewById<View>(R.id.gamekit_login_with_phone_layout)?.let { phoneView ->
                            phoneView.visibility = View.GONE
                        }
                    }
                }

                if(!PlatformFilter.filter(RevealedPlatform.EMAIL)){
                    requireView().findViewById<LinearLayout>(R.id.gamekit_login_with_email).visibility = View.GONE
                }
            }

            // The recommended phone section stays visible whatever PlatformFilter says about
            // PHONE, and only the email section is filtered.
            RevealedPlatform.PHONE -> {
                if(!PlatformFilter.filter(RevealedPlatform.EMAIL)){
                    requireView().findViewById<LinearLayout>(R.id.gamekit_login_with_email).visibility = View.GONE
                }

                // The next button in the phone layout reads the typed number and country code and
                // opens the phone-password screen via toLoginPhone.
                requireView().findViewById<AppCompatButton>(R.id.gamekit_next).setOnClickListener {
                    GAAnalytics.INSTANCE.logEvent("Dialog_new_account_next")
                    gameKitFragmentLoginActivity?.let {
                        it.toLoginPhone(requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).phoneNumber,
                            requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).countryCode)
                    }
                }
            }

            // This mirrors the PHONE branch: the email section is always shown and only the phone
            // section is filtered.
            RevealedPlatform.EMAIL -> {
                if(!PlatformFilter.filter(RevealedPlatform.PHONE)) {
                    gameKitFragmentLoginActivity?.let {
                        it.findViewById<View>(R.id.gamekit_login_with_phone)?.let { phoneView ->
                            phoneView.visibility = View.GONE
                        }

                        it.findViewById<View>(R.id.gamekit_login_with_phone_layout)?.let { phoneView ->
                            phoneView.visibility = View.GONE
                        }
                    }
                }


                requireView().findViewById<AppCompatButton>(R.id.gamekit_next).setOnClickListener {
                    GAAnalytics.INSTANCE.logEvent("Dialog_new_account_next")
                    // Passes the email text as typed, without trimming, to the host's
                    // toLoginEmail.
                    gameKitFragmentLoginActivity?.toLoginEmail(requireView().findViewById<AppCompatEditText>(R.id.gamekit_input_email).text.toString())
                }
            }

            else -> {
                // Any other recommended platform uses the default layout, so both the phone and
                // email sections are filtered, as in the null branch.
                if(!PlatformFilter.filter(RevealedPlatform.PHONE)) {
                    gameKitFragmentLoginActivity?.let {
                        it.findViewById<View>(R.id.gamekit_login_with_phone)?.let { phoneView ->
                            phoneView.visibility = View.GONE
                        }

                        it.findViewById<View>(R.id.gamekit_login_with_phone_layout)?.let { phoneView ->
                            phoneView.visibility = View.GONE
                        }
                    }
                }

                if(!PlatformFilter.filter(RevealedPlatform.EMAIL)){
                    requireView().findViewById<LinearLayout>(R.id.gamekit_login_with_email).visibility = View.GONE
                }
            }
        }
    }

}
