/*
 * Shows a phone form prefilled from the "countrycode" and "phonenumber" arguments, plus a
 * verification-code input, and logs in through the host's loginHandler with PhoneCodeCredentials.
 * onViewCreated fills the fields, sets the MERGE agreement checkbox visibility and wires submit.
 * Submit goes through the same checkbox gate, and only then does login() validate the phone and
 * code. The phone credential is the country code followed directly by the number.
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
import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.android.view.IconFontTextView
import com.rennono.gamekit.android.view.PhoneNumberView
import com.rennono.gamekit.android.view.PolicyTextView
import com.rennono.gamekit.android.view.VerificationCodeView
import com.rennono.gamekit.entities.LicenceShowType
import com.rennono.gamekit.entities.PhoneCodeCredentials
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.R

class GameKiRegisterPhoneFragment : GameKitBaseFragment() {

    /**
     * Set by the cast in onCreate; login() logs an error when it is null.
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
        return inflater.inflate(R.layout.gamekit_regist_fragment_phone, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Logged every time the view is created, including on return to this fragment.
        GAAnalytics.INSTANCE.logEvent("Dialog_login_by_verification_code")
        if (!GameKitFragmentLoginActivity.isBack()) {
            requireView().findViewById<IconFontTextView>(R.id.gamekit_close).visibility = View.GONE
        }

        // Absent arguments reach the view as the text "null" because of the toString() call.
        requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).setCountryCode(arguments?.getString("countrycode").toString())
        requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).setPhoneNumber(arguments?.getString("phonenumber").toString())

        requireView().findViewById<PolicyTextView>(R.id.gamekit_register_privacy)
            .setContent(resources.getString(R.string.gamekit_agree_read_policy))

        GameKitBridge.remoteConfig?.apply {
            if (licenceShowConfig.licenceShowType == LicenceShowType.MERGE) {
                requireView().findViewById<RelativeLayout>(R.id.gamekit_register_checkbox_parent).visibility =
                    View.VISIBLE
            } else {
                requireView().findViewById<RelativeLayout>(R.id.gamekit_register_checkbox_parent).visibility =
                    View.GONE
            }
        }
        // With a null remoteConfig the listener does nothing, so login() is never reached.
        requireView().findViewById<AppCompatButton>(R.id.gamekit_submit).setOnClickListener {
            GameKitBridge.remoteConfig?.apply {
                // In MERGE mode an unticked checkbox shows a toast and shakes its row instead of
                // logging in.
                if (licenceShowConfig.licenceShowType == LicenceShowType.MERGE) {
                    if (!requireView().findViewById<CheckBox>(R.id.gamekit_register_checkbox).isChecked) {
                        ToastUtil.showL(getString(R.string.gamekit_comfirm_service))
                        val animation: Animation =
                            AnimationUtils.loadAnimation(requireActivity(), R.anim.shake)
                        requireView().findViewById<RelativeLayout>(R.id.gamekit_register_checkbox_parent)
                            .startAnimation(animation)
                    } else {
                        login()
                    }
                } else {
                    login()
                }
            }
        }

        // Links the code view to the phone view so that both read the same country code and
        // number.
        requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode).setPhoneNumberView(requireView().findViewById(R.id.gamekit_phonenumber))

    }

    /**
     * Logs the confirm event before any validation, so failed attempts are counted too.
     */
    private fun login() {
        GAAnalytics.INSTANCE.logEvent("Dialog_login_by_verification_code_confirm")

        gameKitFragmentLoginActivity?.run {
            // && short-circuits, so the code is checked only once the phone number and country
            // code pass checkPhone.
            if (checkPhone(
                    requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).phoneNumber,
                    requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).countryCode)
                && checkCode(requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode).verificationCode)
            ) {
                // The two strings are joined with no separator, e.g. countryCode "1" and
                // phoneNumber "5550100" give "15550100".
                loginHandler(
                    PhoneCodeCredentials(
                        requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).countryCode
                                + requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).phoneNumber,
                        requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode).verificationCode
                    )
                )
            }
        } ?: merror("gameKitFragmentLoginActivity is null")
    }

}
