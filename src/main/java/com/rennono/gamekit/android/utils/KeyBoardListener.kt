package com.rennono.gamekit.android.utils

import android.app.Activity
import android.graphics.Rect
import android.widget.FrameLayout

/** Keeps an activity's content above the soft keyboard by padding it with the covered height. */
class KeyBoardListener {

    fun init(activity: Activity) {
        val content = activity.findViewById<FrameLayout>(android.R.id.content) ?: return
        val child = content.getChildAt(0) ?: return
        val bottom = child.paddingBottom
        content.viewTreeObserver.addOnGlobalLayoutListener {
            val visible = Rect()
            child.getWindowVisibleDisplayFrame(visible)
            val rootHeight = child.rootView.height
            val covered = rootHeight - visible.bottom
            // Less than a quarter of the screen is a system bar, not a keyboard.
            val padding = if (covered > rootHeight / 4) covered else bottom
            if (child.paddingBottom != padding) {
                child.setPadding(child.paddingLeft, child.paddingTop, child.paddingRight, padding)
            }
        }
    }
}
