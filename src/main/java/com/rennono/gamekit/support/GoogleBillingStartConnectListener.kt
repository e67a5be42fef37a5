/*
 * Turns the billing client's connection callbacks into one promise: a successful setup fulfils it,
 * and a failed setup or a disconnect rejects it.
 */
package com.rennono.gamekit.support

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingClientStateListener
import com.android.billingclient.api.BillingResult
import com.rennono.gamekit.utils.Promise

/** Settles p with the outcome of BillingClient.startConnection. */
class GoogleBillingStartConnectListener(private val p: Promise<Unit>) : BillingClientStateListener {

    override fun onBillingSetupFinished(billingResult: BillingResult) {
        if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
            p.resolve(Unit)
        } else {
            p.reject(Throwable(billingResult.debugMessage))
        }
    }

    /**
     * A disconnect after a successful setup changes nothing, because the promise settles only
     * once.
     */
    override fun onBillingServiceDisconnected() {
        p.reject(Throwable("billing service disconnected"))
    }
}
