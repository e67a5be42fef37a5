package com.rennono.gamekit.support

import com.rennono.gamekit.entities.StoreProductInfo
import com.rennono.gamekit.utils.Promise

/** The billing client did not connect: result fails with that reason. */
class GoogleBillingRejectStoreProducts(private val result: Promise<List<StoreProductInfo>>) : (Throwable) -> Unit {

    override fun invoke(reason: Throwable) {
        result.reject(reason)
    }
}
