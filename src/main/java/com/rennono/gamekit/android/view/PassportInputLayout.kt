package com.rennono.gamekit.android.view

import android.content.Context
import android.util.AttributeSet
import com.google.android.material.R
import com.google.android.material.textfield.TextInputLayout

/** The input box of a password, with the show/hide toggle. */
class PassportInputLayout @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = R.attr.textInputStyle
) : TextInputLayout(context, attrs, defStyleAttr) {

    init {
        endIconMode = END_ICON_PASSWORD_TOGGLE
    }
}
