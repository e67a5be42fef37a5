package com.rennono.gamekit.udp

import com.rennono.gamekit.payment.exceptions.CheckDeliveryResultFailReason
import com.rennono.gamekit.payment.exceptions.ProductNotFoundReason
import com.rennono.gamekit.payment.exceptions.VerifyOrderFailReason
import com.rennono.gamekit.reasons.PasswordInvalidReason
import com.rennono.gamekit.reasons.PlayerAlreadyExistReason
import com.rennono.gamekit.reasons.PlayerNotFoundReason
import com.rennono.gamekit.reasons.VerificationCodeInvalidReason

/** An error answer of the game's server: its message, its numeric code and its extra token. */
class UdpApiError(message: String, val code: Int = 0, val expToken: String = "") : Throwable(message) {

    /** The reason the screens test for this code, or this error itself for any other code. */
    fun getProperReason(): Throwable = when (code) {
        1001 -> PlayerNotFoundReason(message)
        1002 -> PasswordInvalidReason(message)
        1003 -> PlayerAlreadyExistReason(message)
        1004 -> VerificationCodeInvalidReason(message)
        2001 -> VerifyOrderFailReason(message)
        2002 -> CheckDeliveryResultFailReason(message)
        2003 -> ProductNotFoundReason(message)
        else -> this
    }
}

val badResponseError = UdpApiError("bad response", -1)
val noResponseError = UdpApiError("no response", -2)
val networkError = UdpApiError("network error", -3)
