/*
 * Hands a promise from a static call to a new screen. showDialog stores the promise in
 * activityPromise and starts the activity, and onCreate takes it over. Agree resolves the promise
 * and closes the screen; finishing in any way rejects it with UserCancelReason in onDestroy.
 */
package com.rennono.gamekit.android.activity

import android.content.Intent
import android.os.Bundle
import androidx.appcompat.widget.AppCompatButton
import com.oasis.sdk.R
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.view.PolicyTextView
import com.rennono.gamekit.reasons.UserCancelReason
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface

/** The kit's small question screens. Type 2: agree to the terms and the privacy policy. */
class GameKitDialogUtilsActivity : GameKitBaseActivity() {

    companion object {
        /**
         * Holds only the latest promise; each screen takes whatever is stored when its onCreate
         * runs.
         */
        private var activityPromise: Promise<Unit>? = null

        /** Resolves when the player agrees; rejects with UserCancelReason when not. */
        fun showDialog(type: Int): PromiseInterface<Unit> {
            // Without a current activity, the promise is rejected at once and no screen opens.
            val activity = ActivityUtil.currentActivity
                ?: return Promise.rejectedPromise(IllegalStateException("no activity to show the dialog on"))
            val p = Promise<Unit>()
            activityPromise = p
            activity.startActivity(Intent(activity, GameKitDialogUtilsActivity::class.java))
            return p
        }
    }

    private var promise: Promise<Unit>? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        promise = activityPromise
        setContentView(R.layout.gamekit_dialog_agreement)
        findViewById<PolicyTextView>(R.id.gamekit_policy_content).setContent(getString(R.string.gamekit_agree_read_policy))
        findViewById<AppCompatButton>(R.id.gamekit_agree).setOnClickListener {
            promise?.resolve(Unit)
            finish()
        }
        findViewById<AppCompatButton>(R.id.gamekit_disagree).setOnClickListener { finish() }
    }

    /**
     * isFinishing is false when the screen is recreated for a configuration change. The new
     * instance's onCreate then takes the same stored promise, so it stays open.
     */
    override fun onDestroy() {
        super.onDestroy()
        // Disagree, back, or any other way out.
        if (isFinishing) promise?.reject(UserCancelReason())
    }
}
