/*
 * A floating button drawn over the game's activity that opens the account screen and shows the
 * news count. The companion holds at most one button and the count. show, hide and setNewsCount
 * can be called from any thread, and onMain moves their work to the main thread. The count
 * outlives the view, so a button made later starts with the latest count.
 */
package com.rennono.gamekit.android.view

import android.annotation.SuppressLint
import android.app.Activity
import android.os.Handler
import android.os.Looper
import android.view.Gravity
import android.view.ViewGroup
import android.widget.FrameLayout
import androidx.appcompat.widget.AppCompatTextView
import com.oasis.sdk.R
import com.rennono.gamekit.android.activity.GameKitFragmentBindActivity

/**
 * The small floating button over the game: a tap opens the account screen; it shows how many
 * news the player has.
 */
@SuppressLint("ViewConstructor")
class FloatingEntryView(private val host: Activity) : AppCompatTextView(host) {

    init {
        id = R.id.gamekit_float_entry
        gravity = Gravity.CENTER
        setBackgroundResource(R.drawable.gamekit_float_entry_background)
        setTextColor(resources.getColor(R.color.gamekit_button_text, host.theme))
        val padding = resources.getDimensionPixelSize(R.dimen.gamekit_dimen_12dp)
        // Vertical padding is half the horizontal padding; a 12dp dimension gives 6dp above and
        // below.
        setPadding(padding, padding / 2, padding, padding / 2)
        // The tap opens the account screen from the activity the button sits on.
        setOnClickListener { GameKitFragmentBindActivity.startSelf(host) }
        showCount()
    }

    private fun showCount() {
        // A count of zero or less shows the plain label.
        text = if (newsCount > 0) context.getString(R.string.gamekit_float_entry_news, newsCount)
        else context.getString(R.string.gamekit_float_entry)
    }

    companion object {
        private var current: FloatingEntryView? = null
        private var newsCount = 0

        /** Puts the button on the activity's content (once). */
        fun show(activity: Activity) = onMain {
            // Nothing happens if this activity already carries an attached button. A button on
            // another activity, or one that was detached, is replaced.
            if (current?.host === activity && current?.parent != null) return@onMain
            removeCurrent()
            val view = FloatingEntryView(activity)
            val params = FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT,
                Gravity.TOP or Gravity.START
            )
            params.topMargin = activity.resources.getDimensionPixelSize(R.dimen.gamekit_dimen_12dp)
            // Left margin equals top margin, so the button sits the same distance from both edges.
            params.leftMargin = params.topMargin
            // addContentView places the button above the activity's existing content.
            activity.addContentView(view, params)
            current = view
        }

        fun hide() = onMain { removeCurrent() }

        fun setNewsCount(count: Int) = onMain {
            newsCount = count
            current?.showCount()
        }

        private fun removeCurrent() {
            // Removes the button from whatever parent holds it. A button that is not attached is
            // just forgotten.
            current?.let { (it.parent as? ViewGroup)?.removeView(it) }
            current = null
        }

        // Unity calls in from its own thread; views change on the main thread only.
        private fun onMain(block: () -> Unit) {
            // Off the main thread, the block is posted to the main looper, so calls made from the
            // same thread run in the order they were made.
            if (Looper.myLooper() == Looper.getMainLooper()) block()
            else Handler(Looper.getMainLooper()).post(block)
        }
    }
}
