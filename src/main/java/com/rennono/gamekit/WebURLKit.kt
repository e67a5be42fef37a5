package com.rennono.gamekit

import com.rennono.gamekit.android.utils.GameKitBridge
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** The kit's web pages, on the game's server. */
object WebURLKit {
    private val server: String
        get() = GameKitBridge.baseGameKit?.serverUrl ?: ""

    val termsServiceUrl: String get() = "$server/pages/terms"
    val privacyPolicyUrl: String get() = "$server/pages/privacy"
    val accountInfoUrl: String get() = "$server/pages/account"
    val customerServiceUrl: String get() = "$server/pages/support"
    val repaymentUrl: String get() = "$server/pages/repayment"
    val forgotPasswordUrl: String get() = "$server/pages/forgot-password"

    /** The terms pages, as the web pages' getAgreement asks for them. */
    val dynamicTerms: String
        get() = buildJsonObject {
            put("terms", termsServiceUrl)
            put("privacy", privacyPolicyUrl)
        }.toString()
}
