package com.yd.android.torsavex

import org.junit.Assert.assertEquals
import org.junit.Test

class PurchaseTest {
    @Test
    fun unpaidPurchasesAnswerUnityNothingAndAnUnknownProductFails() {
        ScriptedSession().use { s ->
            listOf("YDSDKInit GameRoot en", "loginRequest", "click gamekit_login_style_selector_google", "click 2").forEach { s.send(it) }
            fun pay(keys: String) = s.send("""onShowPayByOrderId {"price":"4.99","currency":"USD","reward":"60",$keys}""")
            // the store stand-in answers unpaid: the code only logs the status
            assertEquals(listOf<String>(), pay(""""orderId":"A1","productId":"yd.torsavex.gem60.x""""))
            assertEquals(listOf<String>(), pay(""""orderId":"A2","productId":"yd.torsavex.monthly""""))
            assertEquals(listOf<String>(), pay(""""orderId":"A3""""))
            assertEquals(listOf("UnitySendMessage GameRoot onPayResult no product yd.torsavex.none"), pay(""""orderId":"A4","productId":"yd.torsavex.none""""))
            // a price that is not a number is logged, and no purchase starts
            assertEquals(listOf<String>(), s.send("""onShowPayByOrderId {"price":"","currency":"USD","reward":"60","orderId":"A5","productId":"yd.torsavex.gem60"}"""))
        }
    }
}
