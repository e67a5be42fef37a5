/*
 * Sets a password for an account after a code-based link and reports success to its launcher as
 * RESULT_OK. startSelf passes the code type by enum name, along with the code and the account, as
 * extras. submit reads them back together with the typed password. It checks the password against
 * the remote config's level, or LOW when there is no config, before calling setPassword.
 */
package com.rennono.gamekit.android.activity

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.activity.result.ActivityResultLauncher
import androidx.appcompat.widget.AppCompatButton
import androidx.appcompat.widget.AppCompatEditText
import com.oasis.sdk.R
import com.rennono.gamekit.BaseGameKit
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.entities.PasswordLevel

/**
 * Sets the password of an account just linked by a code; finishes with RESULT_OK once the server
 * took it.
 */
class GameKitSetPasswordActivity : GameKitBaseActivity() {

    companion object {
        private const val TYPE = "type"
        private const val CODE = "code"
        private const val ACCOUNT = "account"

        fun startSelf(
            launcher: ActivityResultLauncher<Intent>,
            activity: Activity,
            type: BaseGameKit.VerificationCodeType,
            code: String,
            account: String
        ) {
            // The type goes in by name so that valueOf in submit can rebuild the enum value.
            launcher.launch(
                Intent(activity, GameKitSetPasswordActivity::class.java)
                    .putExtra(TYPE, type.name)
                    .putExtra(CODE, code)
                    .putExtra(ACCOUNT, account)
            )
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.gamekit_set_password_activity)
        initializeToolBar(getString(R.string.gamekit_set_password), { onBackPressed() })
        findViewById<AppCompatButton>(R.id.gamekit_submit).setOnClickListener { submit() }
    }

    private fun submit() {
        val kit = GameKitBridge.baseGameKit ?: return
        val password = findViewById<AppCompatEditText>(R.id.gamekit_input_password).text.toString()
        // A password that fails the check stops here, and no request is sent.
        if (!checkPassword(password, GameKitBridge.remoteConfig?.passwordLevel ?: PasswordLevel.LOW)) return
        // This needs the TYPE extra that startSelf sets, because valueOf throws for any string
        // that is not a constant of VerificationCodeType.
        val type = BaseGameKit.VerificationCodeType.valueOf(intent.getStringExtra(TYPE).toString())
        isShowLoadingOverlay(true)
        kit.setPassword(type, intent.getStringExtra(CODE).toString(), intent.getStringExtra(ACCOUNT).toString(), password)
            .then { _ ->
                setResult(RESULT_OK)
                finish()
            }.otherwise { err ->
                showReason(err)
            }.eventually {
                isShowLoadingOverlay(false)
            }
    }
}
