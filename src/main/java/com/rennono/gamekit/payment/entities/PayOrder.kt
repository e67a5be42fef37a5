package com.rennono.gamekit.payment.entities

/** How a product is sold: once (ITEM) or as a subscription (RSS). */
enum class PackageType { ITEM, RSS }

/** What a purchase came to at the store. */
enum class PurchaseStatus { PURCHASED, PENDING, FAILED, CANCELLED }

/** Whether the server has given the player what was bought. */
enum class DeliveryStatus { DELIVERED, NOT_DELIVERED }

/** The steps of a purchase, as GameKitBilling reports them to its channel. */
enum class PaymentEvent { ORDER_CREATED, STORE_PURCHASED, ORDER_VERIFIED, ORDER_DELIVERED, CHANNEL_FINISHED }

/** The server's package of a product: how it is sold and its price. */
class PaymentPackage(val productId: String, val type: PackageType, val payPrice: String, val payCurrency: String)

/** One purchase of a product, from the server's package to the store's answer. */
class PayOrder(val orderId: String, val productId: String, val paymentPackage: PaymentPackage) {
    var oldOrderId: String = ""
    var channelIsOldOrder: Boolean = false
    var channelPurchaseStatus: PurchaseStatus = PurchaseStatus.FAILED
    var channelOrderId: String? = null
    var channelToken: String = ""
    var channelSignature: String? = null
    var channelPurchaseTime: String = ""
    var channelIsAcknowledged: Boolean = false
    var originalJson: String? = null
    var message: String? = null
    var localPrice: Double = 0.0
    var localCurrency: String = ""
    var localCountryCode: String = ""
}

/** What a purchase ended with: the store's status and the server's delivery. */
class PurchaseResult(val productId: String, val orderId: String, val purchaseStatus: PurchaseStatus, val deliveryStatus: DeliveryStatus) {
    override fun toString(): String = "PurchaseResult($productId, $orderId)"
}
