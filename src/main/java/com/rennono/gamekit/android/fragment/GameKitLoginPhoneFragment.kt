/*
 * Shows the phone-number and password login form, pre-filled from fragment arguments, and hands
 * its work to the host GameKitFragmentLoginActivity. onCreate captures the host, onViewCreated
 * fills and wires the views, and login() reads the same PhoneNumberView and password field.
 * login() then asks the host to validate them and passes the built credentials to its
 * loginHandler. Each step logs an analytics event first.
 */
package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView

import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.android.view.IconFontTextView
import com.rennono.gamekit.android.view.PhoneNumberView
import com.rennono.gamekit.entities.PhonePasswordCredentials
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.R

/**
 * 手机和密码登录
 */
class GameKitLoginPhoneFragment: GameKitBaseFragment() {
    /**
     * Set in onCreate and used by both click handlers, which reach the host only through this
     * reference.
     */
    private  var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The cast throws unless the host is a GameKitFragmentLoginActivity, so this fragment must
        // only be shown from that activity.
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.gamekit_login_fragment_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        GAAnalytics.INSTANCE.logEvent("Dialog_login_by_mobile_pwd")

        // The close icon is kept only when the host reports isBack() as true.
        if(!GameKitFragmentLoginActivity.isBack()){
            requireView().findViewById<IconFontTextView>(R.id.gamekit_close).visibility = View.GONE
        }

        // The country code and number come from the "countrycode" and "phonenumber" arguments
        // supplied when the fragment is created.
        requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).countryCode = arguments?.getString("countrycode").toString()
        requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).phoneNumber = arguments?.getString("phonenumber").toString()

        requireView().findViewById<AppCompatTextView>(R.id.gamekit_login_code).setOnClickListener {
            GAAnalytics.INSTANCE.logEvent("Dialog_login_by_mobile_pwd_switchtocode")
            // Whatever the user typed is passed on, so the code-login screen opens with the same
            // number.
            gameKitFragmentLoginActivity?.toRegisterPhone(requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).phoneNumber, requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).countryCode)
        }

        //提交按钮
        requireView().findViewById<AppCompatButton>(R.id.gamekit_submit).setOnClickListener {
            login()
        }
    }

    private fun login() {
        GAAnalytics.INSTANCE.logEvent("Dialog_login_by_mobile_pwd_confirm")
        gameKitFragmentLoginActivity ?.let{
            // Both checks must pass, and && skips the password check when the phone check fails.
            if(it.checkPhone(requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).phoneNumber,
                    requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).countryCode) &&
                it.checkPassword(requireView().findViewById<AppCompatEditText>(R.id.gamekit_input_password).text.toString())){
                // The account string joins the country code and number with no separator, so "44"
                // and "7700900123" become "447700900123". The password is trimmed here, although
                // checkPassword received the untrimmed text.
                it.loginHandler(PhonePasswordCredentials(
                    requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).countryCode+
                            requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).phoneNumber,
                    requireView().findViewById<AppCompatEditText>(R.id.gamekit_input_password).text?.trim().toString()))
            }
        }?: merror("gameKitFragmentLoginActivity is null")
    }

}
