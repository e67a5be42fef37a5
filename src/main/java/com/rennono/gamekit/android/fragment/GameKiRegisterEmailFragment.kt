/*
 * Shows an email registration form whose second input is either a password field or a
 * verification-code field, and passes the collected credentials to the hosting
 * GameKitFragmentLoginActivity. onCreate caches the host, and onViewCreated chooses the mode from
 * GameKitBridge.remoteConfig, sets visibilities, logs analytics and wires the submit button.
 * register() then validates the input and dispatches it. The shared `type` field records the
 * chosen mode and is sent with both analytics events. When licences are shown as MERGE, submit is
 * blocked until the agreement checkbox is ticked.
 */
package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.view.animation.Animation
import android.view.animation.AnimationUtils
import android.widget.CheckBox
import android.widget.RelativeLayout
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import com.google.android.material.textfield.TextInputEditText
import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.android.view.IconFontTextView
import com.rennono.gamekit.android.view.PassportInputLayout
import com.rennono.gamekit.android.view.PolicyTextView
import com.rennono.gamekit.android.view.VerificationCodeView
import com.rennono.gamekit.entities.EmailCodeCredentials
import com.rennono.gamekit.entities.EmailPasswordCredentials
import com.rennono.gamekit.entities.LicenceShowType
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.R

class GameKiRegisterEmailFragment : GameKitBaseFragment() {

    /**
     * Holds the host activity cast in onCreate, and is null until then; register() calls its
     * checks and registerHandler through it.
     */
    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null

    /**
     * Analytics label for the form mode; it becomes "verification_code" only in onViewCreated, and
     * stays "password" when remoteConfig is null or disallows verification.
     */
    var type = "password"

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // The unchecked cast requires this fragment to be hosted by GameKitFragmentLoginActivity
        // and throws otherwise.
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.gamekit_regist_fragment_email, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The close icon is hidden whenever the host reports that back navigation is not
        // available.
        if (!GameKitFragmentLoginActivity.isBack()) {
            requireView().findViewById<IconFontTextView>(R.id.gamekit_close).visibility = View.GONE
        }

        // With a null remoteConfig neither branch runs, so both inputs keep the visibility set in
        // the layout.
        GameKitBridge.remoteConfig?.apply {
            if (emailRegistrationVerifyAllowed) {
                requireView().findViewById<PassportInputLayout>(R.id.gamekit_verification_password).visibility = View.GONE
                requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode).visibility = View.VISIBLE
                // Links the code view to the email input on this form.
                requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode).setEmailView(requireView().findViewById(R.id.gamekit_input_email))
                type = "verification_code"
            } else {
                requireView().findViewById<PassportInputLayout>(R.id.gamekit_verification_password).visibility = View.VISIBLE
                requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode).visibility = View.GONE
            }
        }

        // Logged after the mode is decided, so the event carries the final `type`.
        GAAnalytics.INSTANCE.logEvent("Dialog_reg_by_email", mapOf("type" to type))

        requireView().findViewById<PolicyTextView>(R.id.gamekit_register_privacy)
            .setContent(resources.getString(R.string.gamekit_agree_read_policy))

        // The agreement checkbox row is visible only in MERGE mode, which matches the check made
        // on submit.
        GameKitBridge.remoteConfig?.apply {
            if (licenceShowConfig.licenceShowType == LicenceShowType.MERGE) {
                requireView().findViewById<RelativeLayout>(R.id.gamekit_register_checkbox_parent).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<RelativeLayout>(R.id.gamekit_register_checkbox_parent).visibility =
                    View.GONE
            }
        }

        // Every click is logged first, but register() is reached only from inside
        // remoteConfig?.apply, so a null remoteConfig makes the click do nothing further.
        requireView().findViewById<AppCompatButton>(R.id.gamekit_submit).setOnClickListener {
            GAAnalytics.INSTANCE.logEvent("Dialog_reg_by_email_confirm", mapOf("type" to type))
            GameKitBridge.remoteConfig?.apply {
                if (licenceShowConfig.licenceShowType == LicenceShowType.MERGE) {
                    // An unticked box shows a toast and shakes the checkbox row instead of
                    // registering.
                    if (!requireView().findViewById<CheckBox>(R.id.gamekit_register_checkbox).isChecked) {
                        ToastUtil.showL(getString(R.string.gamekit_comfirm_service))
                        val animation: Animation =
                            AnimationUtils.loadAnimation(requireActivity(), R.anim.shake)
                        requireView().findViewById<RelativeLayout>(R.id.gamekit_register_checkbox_parent)
                            .startAnimation(animation)
                    } else {
                        register()
                    }
                } else {
                    register()
                }
            }
        }
    }

    /**
     * Validates the email, then sends password credentials when the config disallows code
     * verification, or code credentials otherwise; each check that fails stops the method before
     * registerHandler.
     */
    private fun register() {
        // Inside run, checkEmail, checkPassword, checkCode and registerHandler are host members,
        // while requireView() still resolves to this fragment; a null host skips everything
        // without logging.
        gameKitFragmentLoginActivity?.run {
            val email =
                requireView().findViewById<TextInputEditText>(R.id.gamekit_input_email).text?.trim()
                    .toString()
            if (!checkEmail(email)) return

            // The password path needs a non-null config whose verification flag is not true;
            // because callers are inside remoteConfig?.apply, the else branch normally means
            // verification mode.
            if (GameKitBridge.remoteConfig != null && GameKitBridge.remoteConfig?.emailRegistrationVerifyAllowed != true) {
                // A missing passwordLevel is logged, and nothing is registered.
                GameKitBridge.remoteConfig?.passwordLevel?.run {
                    // The trimmed password is checked against the configured passwordLevel before
                    // it is read again for the credentials.
                    if (checkPassword(
                            requireView().findViewById<AppCompatEditText>(R.id.gamekit_input_password).text?.trim().toString(),
                            this
                        )
                    ) {
                        registerHandler(
                            EmailPasswordCredentials(
                                email,
                                requireView().findViewById<AppCompatEditText>(R.id.gamekit_input_password).text?.trim()
                                    .toString()
                            )
                        )
                    }
                } ?: merror("passwordLevel is null")
            } else {
                // The code is read from the view once for the check and again for the credentials.
                if (!checkCode(requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode).verificationCode)) return
                registerHandler(
                    EmailCodeCredentials(
                        email,
                        requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode).verificationCode
                    )
                )
            }
        }
    }
}
