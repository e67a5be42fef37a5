/*
 * Answers every purchase flow in the tests as a completed payment: it builds a PURCHASED Purchase
 * for the first product in the flow's params, under the flow's profile id, and adds it to
 * BillingStore.purchases so later store queries find it.
 */
package com.android.billingclient.api

import org.json.JSONObject
import java.util.UUID

/** The tests' purchase-flow answerer: the user pays, and the store holds the new purchase. */
object PayingUser : BillingStore.PurchaseFlowAnswerer {
    private var orders = 0

    override fun answer(params: BillingFlowParams): Purchase {
        val product = params.productDetailsParamsList[0].productDetails
        // The counter lives with the object and counts up per answer, so ids run GPA.1, GPA.2 and
        // so on.
        val orderId = "GPA." + ++orders
        val token = UUID.randomUUID().toString()
        val json = JSONObject().put("orderId", orderId).put("productId", product.productId)
            .put("purchaseToken", token).put("purchaseState", Purchase.PurchaseState.PURCHASED)
        return Purchase(product.productType, listOf(product.productId), Purchase.PurchaseState.PURCHASED, orderId, token, "",
            System.currentTimeMillis(), AccountIdentifiers(params.obfuscatedProfileId), json.toString())
            .also { BillingStore.purchases.add(it) }
    }
}
