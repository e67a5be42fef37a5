package com.rennono.gamekit.android.utils

import android.widget.Toast
import androidx.annotation.StringRes
import com.rennono.gamekit.logging.merror

/** Long toasts on the current activity, or on the kit's context when no activity is shown. */
object ToastUtil {

    fun showL(text: String) {
        val context = ActivityUtil.currentActivity ?: GameKitBridge.baseGameKit?.context
        context ?: return merror("toast without a context: $text")
        Toast.makeText(context, text, Toast.LENGTH_LONG).show()
    }

    fun showL(@StringRes id: Int) {
        val context = ActivityUtil.currentActivity ?: GameKitBridge.baseGameKit?.context
        context ?: return merror("toast without a context: $id")
        showL(context.getString(id))
    }
}
