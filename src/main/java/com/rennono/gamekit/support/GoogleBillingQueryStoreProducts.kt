package com.rennono.gamekit.support

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.rennono.gamekit.entities.StoreProductInfo
import com.rennono.gamekit.utils.Promise

/**
 * Once the billing client is connected: asks GoogleBilling.getProduct for the details of the ids,
 * once as in-app products and once as subscriptions (one query takes one product type), and hands
 * both answers on to result, joined.
 */
class GoogleBillingQueryStoreProducts(
    private val productIds: List<String>,
    private val billing: GoogleBilling,
    private val result: Promise<List<StoreProductInfo>>
) : (Unit) -> Unit {

    override fun invoke(unit: Unit) {
        val query = { type: String ->
            billing.getProduct(productIds.map { id ->
                QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(type).build()
            })
        }
        query(BillingClient.ProductType.INAPP)
            .then { inApp ->
                query(BillingClient.ProductType.SUBS)
                    .then { subs -> result.resolve(inApp + subs) }
                    .otherwise { reason -> result.reject(reason) }
            }
            .otherwise { reason -> result.reject(reason) }
    }
}
