/*
 * Shows the email and password login screen inside GameKitFragmentLoginActivity, which it casts
 * and stores in onCreate and relies on for validation, navigation and the login itself. The email
 * field is prefilled from the "email" argument, and the close icon is hidden unless the activity's
 * isBack flag is set. Each button logs an analytics event before acting. Register first goes
 * through a terms dialog when the remote licence show type is SINGLE, and forgot-password opens a
 * web page. Login validates the email, then the password, and hands trimmed credentials to the
 * activity.
 */
package com.rennono.gamekit.android.fragment

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import androidx.appcompat.widget.AppCompatTextView
import com.rennono.gamekit.WebURLKit
import com.rennono.gamekit.android.activity.GameKitDialogUtilsActivity
import com.rennono.gamekit.android.activity.GameKitFragmentLoginActivity
import com.rennono.gamekit.android.activity.GameKitWebActivity
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.view.IconFontTextView
import com.rennono.gamekit.entities.EmailPasswordCredentials
import com.rennono.gamekit.entities.LicenceShowType
import com.rennono.gamekit.tracking.GAAnalytics
import com.oasis.sdk.R

public class GameKitLoginEmailFragment : GameKitBaseFragment() {

    private var gameKitFragmentLoginActivity: GameKitFragmentLoginActivity? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unchecked cast: any other host activity throws here.
        gameKitFragmentLoginActivity = activity as GameKitFragmentLoginActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.gamekit_login_fragment_email,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        GAAnalytics.INSTANCE.logEvent("Dialog_login_by_email")
        // The close icon is shown only when the activity's isBack flag is true.
        if (!GameKitFragmentLoginActivity.isBack) {
            requireView().findViewById<IconFontTextView>(R.id.gamekit_close).visibility = View.GONE
        }
        // A missing argument leaves the field empty.
        requireView().findViewById<AppCompatEditText>(R.id.gamekit_input_email).setText(
            arguments?.getString("email") ?: ""
        )
        requireView().findViewById<AppCompatTextView>(R.id.gamekit_register).setOnClickListener {
            GAAnalytics.INSTANCE.logEvent("Dialog_login_by_email_Go_to_register")
            // With no remote config loaded, tapping register only logs the event.
            GameKitBridge.remoteConfig?.also { config ->
                if (config.licenceShowConfig.licenceShowType === LicenceShowType.SINGLE) {
                    // Terms must be accepted in a dialog before registering
                    GameKitDialogUtilsActivity
                        .showDialog(2).then {
                            // Navigation happens only when the dialog promise resolves; if it
                            // never resolves, registration does not open.
                            gameKitFragmentLoginActivity?.toRegisterEmail()
                        };
                } else {
                    gameKitFragmentLoginActivity?.toRegisterEmail()
                }
            }
        }
        requireView().findViewById<AppCompatButton>(R.id.gamekit_submit).setOnClickListener {
            GAAnalytics.INSTANCE.logEvent("Dialog_login_by_email_confirm")
            login()
        }
        requireView().findViewById<AppCompatTextView>(R.id.gamekit_forgot_password)
            .setOnClickListener {
                GAAnalytics.INSTANCE.logEvent("Dialog_login_by_email_forget_password")
                gameKitFragmentLoginActivity?.also { activity ->
                    GameKitWebActivity.startSelf(
                        activity,
                        WebURLKit.forgotPasswordUrl
                    )
                }
            }
    }

    private fun login() {
        gameKitFragmentLoginActivity?.also { activity ->
            val checkEmail =
                activity.checkEmail(
                    requireView().findViewById<AppCompatEditText>(R.id.gamekit_input_email).text.toString()
                )
            // The password is checked only after the email passes.
            if (checkEmail) {
                val checkPassword = activity.checkPassword(
                    requireView().findViewById<AppCompatEditText>(
                        R.id.gamekit_input_password
                    ).text.toString()
                )
                // loginHandler is called only when both checks pass; the activity performs the
                // actual login.
                if (checkPassword) {
                    activity.loginHandler(
                        EmailPasswordCredentials(
                            requireView().findViewById<AppCompatEditText>(
                                R.id.gamekit_input_email
                            ).text?.trim().toString(),
                            requireView().findViewById<AppCompatEditText>(
                                R.id.gamekit_input_password
                            ).text?.trim().toString()
                        )
                    )
                }
            }
        }
    }
}
