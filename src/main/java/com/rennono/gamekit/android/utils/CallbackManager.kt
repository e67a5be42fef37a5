package com.rennono.gamekit.android.utils

import android.content.Intent
import com.standin.signin.PlatformSignIn

/** Hands activity results to the kit's third-party sign-in that waits for one. */
object CallbackManager {
    fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        PlatformSignIn.onActivityResult(requestCode, resultCode, data)
    }
}
