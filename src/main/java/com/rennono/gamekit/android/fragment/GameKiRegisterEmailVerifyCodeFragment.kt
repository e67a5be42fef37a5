/*
 * Second step of email registration: shows the email passed in the "register_email" argument, lets
 * the user enter a verification code, and sends the email, the "password" argument and the code to
 * the host's registerEmailVerifyCodeHandler. The caller must supply both arguments, because this
 * screen has no password field of its own.
 */
package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import com.google.android.material.textfield.TextInputEditText
import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.android.view.IconFontTextView
import com.rennono.gamekit.android.view.VerificationCodeView
import com.rennono.gamekit.entities.EmailPasswordAndCodeCredentials
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.R

class GameKiRegisterEmailVerifyCodeFragment : GameKitBaseFragment() {

    /**
     * Set by the cast in onCreate; check() logs an error when it is null.
     */
    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.gamekit_regist_fragment_email_verify_code, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        if (!GameKitFragmentLoginActivity.isBack()) {
            requireView().findViewById<IconFontTextView>(R.id.gamekit_close).visibility = View.GONE
        }
        GAAnalytics.INSTANCE.logEvent("show_reg_challenge")
        // A missing argument becomes the text "null", since toString() is called on the nullable
        // result.
        requireView().findViewById<TextInputEditText>(R.id.gamekit_verify_email)
            .setText(arguments?.getString("register_email").toString())
        // Links the code view to the email field filled above.
        requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode).setEmailView(requireView().findViewById(R.id.gamekit_verify_email))
        requireView().findViewById<AppCompatButton>(R.id.gamekit_verify_now).setOnClickListener { check() }
    }

    /**
     * Checks the email first and then the code; either failure returns before the handler is
     * called.
     */
    private fun check() {
        gameKitFragmentLoginActivity?.run {
            val email = requireView().findViewById<TextInputEditText>(R.id.gamekit_verify_email).text?.trim()
                .toString()
            if (!checkEmail(email)) return
            if (!checkCode(requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode).verificationCode)) return
            registerEmailVerifyCodeHandler(
                EmailPasswordAndCodeCredentials(
                    email,
                    arguments?.getString("password").toString(),
                    requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode).verificationCode
                )
            )
        } ?: merror("gameKitFragmentLoginActivity is null")
    }

}
