/*
 * Collects a phone number and verification code, validates them through the hosting bind activity,
 * and links the player with phone-code credentials. The host must be GameKitFragmentBindActivity:
 * it is captured in onCreate and used for validation, for the loading overlay and for finishing.
 * After a successful connect the code either resolves the activity's shared pending promise with
 * the player and finishes, or first opens the set-password screen through the launcher, whose
 * callback then resolves the promise and finishes. Failures map to specific toasts, and the
 * overlay is hidden once the connect settles.
 */
package com.rennono.gamekit.android.fragment

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.activity.result.ActivityResultLauncher
import androidx.activity.result.contract.ActivityResultContracts
import androidx.appcompat.widget.AppCompatButton
import com.rennono.gamekit.BaseGameKit
import com.rennono.gamekit.android.OasisGameKit
import com.rennono.gamekit.android.activity.GameKitFragmentBindActivity
import com.rennono.gamekit.android.activity.GameKitSetPasswordActivity
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.view.LoginView
import com.rennono.gamekit.android.view.PhoneNumberView
import com.rennono.gamekit.android.view.VerificationCodeView
import com.rennono.gamekit.entities.PhoneCodeCredentials
import com.rennono.gamekit.entities.Platform
import com.rennono.gamekit.entities.PlatformCredentials
import com.rennono.gamekit.events.PlayerConnectedEvent
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.reasons.PlayerAlreadyExistReason
import com.rennono.gamekit.reasons.VerificationCodeInvalidReason
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.tracking.GAAnalytics
import com.rennono.gamekit.utils.PromiseInterface
import com.oasis.sdk.R

public class GameKitBindPhoneFragment : GameKitBaseFragment() {

    /**
     * Assigned in onCreate and null before that, so every use goes through a safe call.
     */
    private var gameKitFragmentBindActivity: GameKitFragmentBindActivity? = null

    // Returning from the set-password screen resolves the pending bind promise with the current player
    private val launcher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            val baseGameKit = GameKitBridge.baseGameKit
            baseGameKit?.let { kit ->
                kit.currentPlayer?.also { player ->
                    val activityPromise = GameKitFragmentBindActivity.getActivityPromise()
                    // Resolves only when the promise is initialized and still pending, so a
                    // promise that has already settled is left alone.
                    if (GameKitFragmentBindActivity.isActivityPromiseInitialized() && activityPromise?.getState() === PromiseInterface.PromiseState.PENDING) {
                        activityPromise?.resolve(player)
                    }
                }
            }
            // Runs whatever the result code and whether or not a player exists, so leaving the
            // password screen in any way closes the bind flow.
            gameKitFragmentBindActivity?.finish()
        }


    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Unchecked cast: hosting this fragment in any other activity throws here, which makes the
        // bind activity a precondition.
        gameKitFragmentBindActivity = activity as GameKitFragmentBindActivity
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View {
        return inflater.inflate(
            R.layout.gamekit_bind_fragment_phone,
            container, false
        )
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        GAAnalytics.INSTANCE.logEvent("Dialog_link_mobile")
        val verificationCodeView =
            requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode)
        val phoneNumberView = requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber)
        verificationCodeView.setPhoneNumberView(phoneNumberView)

        requireView().findViewById<AppCompatButton>(R.id.gamekit_submit).setOnClickListener {
            submit()
        }
    }

    private fun submit() {
        GAAnalytics.INSTANCE.logEvent("Dialog_link_mobile_LinkNow")
        gameKitFragmentBindActivity?.also { activity ->
            val phoneNumberView =
                requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber)
            // Checks run in order: the code is validated only when the phone passes, and
            // bindHandler runs only when both pass.
            val checkPhone =
                activity.checkPhone(phoneNumberView.getPhoneNumber(), phoneNumberView.getCountryCode())
            if (checkPhone) {
                val verificationCodeView =
                    requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode)
                activity.checkCode(verificationCodeView.getVerificationCode()).also { checkCode ->
                    if (checkCode) {
                        // The identifier joins country code and number with no separator, so views
                        // returning "1" and "5550100" give "15550100".
                        bindHandler(
                            PhoneCodeCredentials(
                                requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).getCountryCode() +
                                        requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber).getPhoneNumber(),
                                requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode).getVerificationCode()
                            )
                        )
                    }
                }
            }
        }
    }

    private fun bindHandler(platformCredentials: PlatformCredentials) {
        val baseGameKit = GameKitBridge.baseGameKit
        baseGameKit?.let { kit ->
            requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode)
                .clearFocus()
            // Shown before the request and hidden in eventually, so it clears on both success and
            // failure.
            gameKitFragmentBindActivity?.isShowLoadingOverlay(true)
            // The connect result is a promise; the success, failure and completion handlers are
            // attached to it below.
            val pi = kit.connect(Platform.VERIFICATION_CODE, platformCredentials)
            pi.then { player ->
                    kit.currentPlayer?.also { currentPlayer ->
                        val backgroundEvents =
                            OasisGameKit.backgroundEvents
                        // Notifies listeners with kit.currentPlayer rather than the promise's
                        // player, and does nothing if either is null.
                        backgroundEvents?.playerConnected?.notify(PlayerConnectedEvent(currentPlayer))
                    }
                    kit.fetchNews()
                    // On this branch the activity is not finished here; the launcher callback
                    // finishes it when the password screen returns. The same code and joined phone
                    // string are passed on. If the fragment has no activity, nothing opens and the
                    // bind screen stays open.
                    if (player.shouldSetPassword) {
                        activity?.also { safeActivity ->
                            GameKitSetPasswordActivity.startSelf(
                                launcher,
                                safeActivity,
                                BaseGameKit.VerificationCodeType.PHONE_CONNECT,
                                requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode)
                                    .getVerificationCode(),
                                requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber)
                                    .getCountryCode() +
                                        requireView().findViewById<PhoneNumberView>(R.id.gamekit_phonenumber)
                                            .getPhoneNumber()
                            )
                        }
                    } else {
                        val activityPromise = GameKitFragmentBindActivity.getActivityPromise()
                        // Same pending-state guard as the launcher callback, so a promise that is
                        // already settled is left alone.
                        if (GameKitFragmentBindActivity.isActivityPromiseInitialized() && activityPromise?.getState() === PromiseInterface.PromiseState.PENDING) {
                            activityPromise.resolve(player)
                        }
                        gameKitFragmentBindActivity?.finish()
                    }
                    mdebug(LoginView.TAG + " ->bindHandlerResult then " + player)
                }
            pi.otherwise { err ->
                    mdebug(LoginView.TAG + " ->bindHandlerResult otherwise " + err)
                    // An existing player and an invalid code get their own messages; any other
                    // error gets the generic connect-failed toast.
                    when (err) {
                        is PlayerAlreadyExistReason -> {
                            ToastUtil.showL(R.string.gamekit_connect_error_detail_exited)
                        }
                        is VerificationCodeInvalidReason -> {
                            ToastUtil.showL(R.string.gamekit_code_error)
                        }
                        else -> {
                            ToastUtil.showL(R.string.gamekit_connect_failed)
                        }
                    }
                }
            // Runs after either the success or the failure handler, so the overlay never stays up
            // after the request ends.
            pi.eventually {
                    gameKitFragmentBindActivity?.isShowLoadingOverlay(false)
                    mdebug(LoginView.TAG + " ->bindHandlerResult eventually")
                }
        }

    }

}
