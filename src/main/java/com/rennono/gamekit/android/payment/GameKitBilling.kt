package com.rennono.gamekit.android.payment

import com.oasis.sdk.R
import com.rennono.gamekit.BaseGameKit
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.entities.StoreProductInfo
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.payment.entities.DeliveryStatus
import com.rennono.gamekit.payment.entities.PackageType
import com.rennono.gamekit.payment.entities.PayOrder
import com.rennono.gamekit.payment.entities.PaymentEvent
import com.rennono.gamekit.payment.entities.PurchaseResult
import com.rennono.gamekit.payment.entities.PurchaseStatus
import com.rennono.gamekit.payment.exceptions.CheckDeliveryResultFailReason
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface

/**
 * A purchase through a store channel: the server's package, the store purchase, then for a
 * purchased order the server's verification and delivery, consume (or acknowledge) and finish.
 * The channel (GoogleBilling) does the store's part.
 */
abstract class GameKitBilling {

    /** The store purchase in progress; startStorePurchase sets a new one for each purchase. */
    var startPurchasePromise: Promise<PayOrder>? = null

    fun isStartPurchasePromiseInitialized(): Boolean = startPurchasePromise != null

    abstract fun onProcessEvent(event: PaymentEvent, order: PayOrder)

    abstract fun promoteUserInteraction(reason: Throwable, order: PayOrder): PromiseInterface<Unit>

    abstract fun acknowledgeChannelOrder(order: PayOrder): PromiseInterface<Unit>

    abstract fun startStorePurchase(order: PayOrder): PromiseInterface<PayOrder>

    abstract fun consumeChannelOrder(order: PayOrder): PromiseInterface<Unit>

    abstract fun finishChannelPurchase()

    abstract fun getAppStoreProductInfo(productIdList: List<String>): PromiseInterface<List<StoreProductInfo>>

    abstract fun showAppDetail()

    abstract fun showAppReview(inApp: Boolean)

    /** Tells the player that the server did not accept the purchase. */
    fun verifyOrder(p: Promise<Unit>) {
        ToastUtil.showL(R.string.gamekit_payment_verify_failed)
        p.resolve(Unit)
    }

    /** Tells the player that the purchase was not delivered yet. */
    fun checkDelivery(p: Promise<Unit>) {
        ToastUtil.showL(R.string.gamekit_payment_delivery_failed)
        p.resolve(Unit)
    }

    fun purchase(kit: BaseGameKit, productId: String, orderId: String): PromiseInterface<PurchaseResult> {
        val result = Promise<PurchaseResult>()
        kit.fetchPaymentPackage(productId).then { paymentPackage ->
            val order = PayOrder(orderId, productId, paymentPackage)
            onProcessEvent(PaymentEvent.ORDER_CREATED, order)
            startStorePurchase(order).then { storeOrder ->
                if (storeOrder.channelPurchaseStatus == PurchaseStatus.PURCHASED) {
                    onProcessEvent(PaymentEvent.STORE_PURCHASED, storeOrder)
                    verifyAndDeliver(kit, storeOrder, result)
                } else {
                    finishChannelPurchase()
                    result.resolve(PurchaseResult(productId, orderId, storeOrder.channelPurchaseStatus, DeliveryStatus.NOT_DELIVERED))
                }
            }.otherwise { reason ->
                finishChannelPurchase()
                result.reject(reason)
            }
        }.otherwise { reason ->
            result.reject(reason)
        }
        return result
    }

    private fun verifyAndDeliver(kit: BaseGameKit, order: PayOrder, result: Promise<PurchaseResult>) {
        val fail = { reason: Throwable ->
            finishChannelPurchase()
            promoteUserInteraction(reason, order).eventually { result.reject(reason) }
            Unit
        }
        kit.verifyOrder(order).then { _ ->
            onProcessEvent(PaymentEvent.ORDER_VERIFIED, order)
            kit.deliverOrder(order).then { status ->
                if (status != DeliveryStatus.DELIVERED) {
                    fail(CheckDeliveryResultFailReason("order ${order.orderId} not delivered"))
                    return@then
                }
                onProcessEvent(PaymentEvent.ORDER_DELIVERED, order)
                // A subscription is acknowledged; an item is consumed (consuming acknowledges it too).
                val settle = if (order.paymentPackage.type == PackageType.RSS && !order.channelIsAcknowledged) {
                    acknowledgeChannelOrder(order)
                } else {
                    consumeChannelOrder(order)
                }
                // The player has the goods either way, so a failed consume is only logged.
                settle.otherwise { reason ->
                    merror("GameKitBilling -> consume ${order.orderId} failed: ${reason.message}")
                }.eventually {
                    finishChannelPurchase()
                    onProcessEvent(PaymentEvent.CHANNEL_FINISHED, order)
                    result.resolve(PurchaseResult(order.productId, order.orderId, PurchaseStatus.PURCHASED, DeliveryStatus.DELIVERED))
                }
            }.otherwise(fail)
        }.otherwise(fail)
    }
}
