/*
 * Adds a clear button to a Material text field, shown only while the field holds text. The
 * constructor finds the frame around the end icon and makes a click on it empty the edit text.
 * When remote config is present, it also tints the icon from the theme. onFinishInflate attaches a
 * text watcher that shows or hides that frame as the text length changes.
 */
package com.rennono.gamekit.android.view

import android.content.Context
import android.content.res.ColorStateList
import android.graphics.Color
import android.text.Editable
import android.text.TextWatcher
import android.util.AttributeSet
import android.view.View
import android.widget.FrameLayout
import com.google.android.material.R
import com.google.android.material.textfield.TextInputLayout
import com.rennono.gamekit.android.utils.GameKitBridge

public class ClearInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.textInputStyle
) : TextInputLayout(context, attrs, defStyleAttr) {

    /**
     * If the end icon is missing or its parent is not a FrameLayout, this stays null and the safe
     * calls skip the click and visibility steps.
     */
    private var endIconFrame = findViewById<View>(R.id.text_input_end_icon)?.parent as? FrameLayout

    init {
        endIconFrame?.setOnClickListener {
            // Setting "" fires the watcher below with a length of 0, which hides the frame.
            this.editText?.setText("")
        }

        // Without remote config, the default end icon tint is kept.
        GameKitBridge.remoteConfig?.let {
            // A ColorStateList uses the first state set that matches, and the empty set matches
            // every state, so it must stay last; colors must keep the same order.
            val states = arrayOf(
                intArrayOf(android.R.attr.selectableItemBackground),
                intArrayOf()                        // Default state
            )

// Corresponding colors for each state
            val colors = intArrayOf(
                Color.TRANSPARENT,
                Color.parseColor(it.gameTheme.textButton.textColor.light)   // Color for the default state
            )

// Create the ColorStateList
            val colorStateList = ColorStateList(states, colors)
            this.setEndIconTintList(colorStateList)

        }

    }

    override fun onFinishInflate() {
        super.onFinishInflate()

        // If no edit text exists, no watcher is attached and the frame keeps its current
        // visibility.
        this.editText?.addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(
                s: CharSequence?,
                start: Int,
                count: Int,
                after: Int
            ) {
            }

            override fun onTextChanged(
                s: CharSequence?,
                start: Int,
                before: Int,
                count: Int
            ) {
                // A null sequence counts as length 0, so the frame is visible only while at least
                // one character is present.
                if(s?.length?:0 > 0){
                    endIconFrame?.visibility = View.VISIBLE
                } else{
                    endIconFrame?.visibility = View.GONE
                }
            }

            override fun afterTextChanged(s: Editable?) {
            }
        })
    }

}
