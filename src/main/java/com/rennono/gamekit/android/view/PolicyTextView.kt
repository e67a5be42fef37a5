package com.rennono.gamekit.android.view

import android.content.Context
import android.text.SpannableStringBuilder
import android.text.Spanned
import android.text.method.LinkMovementMethod
import android.text.style.ClickableSpan
import android.util.AttributeSet
import android.view.View
import androidx.appcompat.widget.AppCompatTextView
import com.oasis.sdk.R
import com.rennono.gamekit.WebURLKit
import com.rennono.gamekit.android.activity.GameKitWebActivity

/**
 * A sentence about the terms of service and the privacy policy. In the text given to setContent,
 * %1$s stands for the terms and %2$s for the privacy policy; each becomes a link that opens its
 * page in GameKitWebActivity.
 */
class PolicyTextView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null,
    defStyleAttr: Int = android.R.attr.textViewStyle
) : AppCompatTextView(context, attrs, defStyleAttr) {

    fun setContent(content: String) {
        val text = SpannableStringBuilder(content)
        link(text, TERMS, context.getString(R.string.gamekit_terms_service)) { WebURLKit.termsServiceUrl }
        link(text, PRIVACY, context.getString(R.string.gamekit_privacy_policy)) { WebURLKit.privacyPolicyUrl }
        movementMethod = LinkMovementMethod.getInstance()
        setText(text)
    }

    private fun link(text: SpannableStringBuilder, mark: String, title: String, url: () -> String) {
        val start = text.indexOf(mark)
        if (start < 0) return
        text.replace(start, start + mark.length, title)
        text.setSpan(object : ClickableSpan() {
            override fun onClick(widget: View) {
                GameKitWebActivity.startSelf(widget.context, url())
            }
        }, start, start + title.length, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE)
    }

    companion object {
        private const val TERMS = "%1\$s"
        private const val PRIVACY = "%2\$s"
    }
}
