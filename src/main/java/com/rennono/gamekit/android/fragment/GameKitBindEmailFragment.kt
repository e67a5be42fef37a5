/*
 * Links an email to the current player using a verification code, inside
 * GameKitFragmentBindActivity. submit has the host validate the email and the code, then calls
 * connect with the verification-code platform. On success it sends the player-connected event and
 * fetches news. A player who must set a password goes to GameKitSetPasswordActivity first.
 * Otherwise the bind activity's promise is resolved and the host closes. Each failure reason maps
 * to its own toast.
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
import com.google.android.material.textfield.TextInputEditText
import com.oasis.sdk.R
import com.rennono.gamekit.BaseGameKit
import com.rennono.gamekit.android.OasisGameKit
import com.rennono.gamekit.android.activity.GameKitFragmentBindActivity
import com.rennono.gamekit.android.activity.GameKitSetPasswordActivity
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.android.view.VerificationCodeView
import com.rennono.gamekit.entities.EmailCodeCredentials
import com.rennono.gamekit.entities.Platform
import com.rennono.gamekit.entities.Player
import com.rennono.gamekit.events.PlayerConnectedEvent
import com.rennono.gamekit.reasons.PlayerAlreadyExistReason
import com.rennono.gamekit.reasons.VerificationCodeInvalidReason

/**
 * Links an email to the player with a code, as GameKitBindPhoneFragment links a phone; hosted only
 * by GameKitFragmentBindActivity.
 */
class GameKitBindEmailFragment : GameKitBaseFragment() {

    // After the set-password screen the account screen closes with the player.
    private val launcher: ActivityResultLauncher<Intent> =
        registerForActivityResult(ActivityResultContracts.StartActivityForResult()) {
            // Runs for any result code, OK or cancelled. Either way the promise is resolved with
            // the kit's current player, if there is one, and the host closes. Registering as a
            // property initializer satisfies registerForActivityResult's need to be called before
            // the fragment is started.
            GameKitBridge.baseGameKit?.currentPlayer?.let { settle(it) }
            activity?.finish()
        }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View =
        inflater.inflate(R.layout.gamekit_bind_fragment_email, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // Gives the code view the email field it works with.
        codeView().setEmailView(emailView())
        view.findViewById<AppCompatButton>(R.id.gamekit_submit).setOnClickListener { submit() }
    }

    private fun emailView() = requireView().findViewById<TextInputEditText>(R.id.gamekit_input_email)

    private fun codeView() = requireView().findViewById<VerificationCodeView>(R.id.gamekit_verificationcode)

    private fun submit() {
        // If the host is not the bind activity, or there is no kit, the tap does nothing.
        val host = activity as? GameKitFragmentBindActivity ?: return
        val kit = GameKitBridge.baseGameKit ?: return
        val email = emailView().text?.trim().toString()
        val code = codeView().getVerificationCode()
        // Short-circuits, so the code is checked only once the email passes.
        if (!host.checkEmail(email) || !host.checkCode(code)) return
        host.isShowLoadingOverlay(true)
        kit.connect(Platform.VERIFICATION_CODE, EmailCodeCredentials(email, code)).then { player ->
            kit.currentPlayer?.let { OasisGameKit.backgroundEvents?.playerConnected?.notify(PlayerConnectedEvent(it)) }
            kit.fetchNews()
            if (player.shouldSetPassword) {
                // The code and the email go on so the set-password screen can call setPassword for
                // this same link. The launcher callback then settles the promise.
                GameKitSetPasswordActivity.startSelf(launcher, host, BaseGameKit.VerificationCodeType.EMAIL_CONNECT, code, email)
            } else {
                settle(player)
                host.finish()
            }
        }.otherwise { err ->
            when (err) {
                is PlayerAlreadyExistReason -> ToastUtil.showL(R.string.gamekit_connect_error_detail_exited)
                is VerificationCodeInvalidReason -> ToastUtil.showL(R.string.gamekit_code_error)
                else -> ToastUtil.showL(R.string.gamekit_connect_failed)
            }
        }.eventually {
            host.isShowLoadingOverlay(false)
        }
    }

    /**
     * Resolves the bind activity's promise, if it has one. The activity itself is closed by the
     * callers.
     */
    private fun settle(player: Player) {
        GameKitFragmentBindActivity.getActivityPromise()?.resolve(player)
    }
}
