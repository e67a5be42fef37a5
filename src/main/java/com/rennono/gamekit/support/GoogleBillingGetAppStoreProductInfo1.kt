package com.rennono.gamekit.support

import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.QueryProductDetailsParams
import com.rennono.gamekit.entities.StoreProductInfo
import com.rennono.gamekit.utils.Promise

/**
 * Once the billing client is connected: asks GoogleBilling.getProduct for the details of the ids
 * as in-app products (one query takes one product type), and hands the answer on to result.
 */
class GoogleBillingGetAppStoreProductInfo1(
    private val productIds: List<String>,
    private val billing: GoogleBilling,
    private val result: Promise<List<StoreProductInfo>>
) : (Unit) -> Unit {

    override fun invoke(unit: Unit) {
        val products = productIds.map { id ->
            QueryProductDetailsParams.Product.newBuilder().setProductId(id).setProductType(BillingClient.ProductType.INAPP).build()
        }
        billing.getProduct(products)
            .then { list -> result.resolve(list) }
            .otherwise { reason -> result.reject(reason) }
    }
}
