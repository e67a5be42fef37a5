/*
 * Connects the GameKit payment flow to Google Play Billing and also opens the app's Play Store
 * page and the in-app review dialog. startStorePurchase saves the order and a new promise, then
 * init builds a fresh BillingClient and connects it. Once connected, queryPurchase looks for an
 * owned purchase of the same product. If there is none, getProductInfoByProductId fetches the
 * product details and launches the billing flow, whose result arrives in the purchases listener
 * set up in init. That listener and queryPurchase both write store data into the shared
 * startPurchasePayOrder and settle startPurchasePromise, which acknowledgeChannelOrder and
 * consumeChannelOrder later rely on through channelToken.
 */
package com.rennono.gamekit.support

import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.util.Log
import com.android.billingclient.api.AcknowledgePurchaseParams
import com.android.billingclient.api.AcknowledgePurchaseResponseListener
import com.android.billingclient.api.BillingClient
import com.android.billingclient.api.BillingFlowParams
import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.ConsumeParams
import com.android.billingclient.api.ConsumeResponseListener
import com.android.billingclient.api.ProductDetails
import com.android.billingclient.api.Purchase
import com.android.billingclient.api.QueryProductDetailsParams
import com.android.billingclient.api.QueryPurchasesParams
import com.games.googlebilling.R
import com.google.android.play.core.review.ReviewManagerFactory
import com.rennono.gamekit.android.payment.GameKitBilling
import com.rennono.gamekit.android.utils.ActivityUtil
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.android.utils.ToastUtil
import com.rennono.gamekit.entities.StoreProductInfo
import com.rennono.gamekit.logging.merror
import com.rennono.gamekit.logging.mdebug
import com.rennono.gamekit.logging.minfo
import com.rennono.gamekit.payment.entities.PackageType
import com.rennono.gamekit.payment.entities.PayOrder
import com.rennono.gamekit.payment.entities.PaymentEvent
import com.rennono.gamekit.payment.entities.PurchaseStatus
import com.rennono.gamekit.payment.exceptions.CheckDeliveryResultFailReason
import com.rennono.gamekit.payment.exceptions.VerifyOrderFailReason
import com.rennono.gamekit.tracking.GameKitFeatureName
import com.rennono.gamekit.utils.Promise
import com.rennono.gamekit.utils.PromiseInterface
import java.util.Locale

class GoogleBilling : GameKitBilling() {

    private val tag = "GoogleBilling"

    /**
     * Replaced by a new client on every init call; it stays null until init has run with a current
     * activity, and every billing call below is skipped while it is null.
     */
    private var billingClient: BillingClient? = null
    /**
     * The order currently being bought. The listener, queryPurchase and getProductInfoByProductId
     * all change this one object in place and resolve startPurchasePromise with it.
     */
    private var startPurchasePayOrder: PayOrder? = null

    /**
     * The returned promise is settled only through the listener given to startConnection; if
     * billingClient is null, no connection is attempted and nothing here settles it.
     */
    private fun startConnect(): Promise<Unit> {
        val p = Promise<Unit>()
        billingClient?.startConnection(GoogleBillingStartConnectListener(p))
        return p
    }

    /**
     * Builds a new client from the current activity on each call. When there is no activity,
     * billingClient keeps its earlier value, which may be null, and startConnect still runs. The
     * purchases listener set here receives the result of the flow launched in
     * getProductInfoByProductId, and it reads startPurchasePayOrder at callback time, not at build
     * time.
     */
    private fun init(): Promise<Unit> {
        ActivityUtil.currentActivity?.let {
            billingClient = BillingClient.newBuilder(it)
                .enablePendingPurchases()
                .setListener { billingResult, purchases ->
                    startPurchasePayOrder?.let { payOrder ->
                        try {
                            mdebug("$tag -> PurchasesUpdatedListener() -> ${billingResult.debugMessage}(${billingResult.responseCode}) ${purchases?.size} ")

                            // Stops early if the inherited startPurchasePromise has not been set
                            // up yet.
                            if (!isStartPurchasePromiseInitialized()) {
                                mdebug("$tag -> StartPurchasePromise is not initialized ")
                                return@setListener
                            }
                            // A promise that is already settled is left as it is, for example when
                            // queryPurchase has already resolved it with an old owned order, so a
                            // late callback cannot overwrite that result.
                            if (startPurchasePromise?.state == PromiseInterface.PromiseState.FULFILLED) {
                                return@setListener
                            } else if (startPurchasePromise?.state == PromiseInterface.PromiseState.REJECTED) {
                                return@setListener
                            }

                            // Matches on the order's productId inside each purchase's product
                            // list; a null purchases list gives a null result here, which the next
                            // check treats as empty.
                            val matchPurchaseList = purchases?.filter {
                                it.products.contains(payOrder.productId)
                            }

                            mdebug("$tag -> PurchasesUpdatedListener() -> startPurchasePromise?.state=${startPurchasePromise?.state}")

                            // With no matching purchase, the order is resolved rather than
                            // rejected, with status FAILED and the old-order flags cleared, so the
                            // caller still gets the order object back; this happens only while the
                            // promise is pending.
                            if (matchPurchaseList.isNullOrEmpty()) {
                                mdebug("isNullOrEmpty")
                                payOrder.oldOrderId = ""
                                payOrder.channelIsOldOrder = false
                                payOrder.channelPurchaseStatus = PurchaseStatus.FAILED
                                if (startPurchasePromise?.state == PromiseInterface.PromiseState.PENDING) {
                                    startPurchasePromise?.resolve(payOrder)
                                }
                                return@setListener
                            }

                            // Only the first matching purchase is used, even if several purchases
                            // contain the product.
                            val purchase = matchPurchaseList.first()
                            mdebug("$tag -> PurchasesUpdatedListener() -> matchPurchaseList.first() -> $purchase")

                            payOrder.oldOrderId = ""
                            payOrder.channelIsOldOrder = false
                            // Play state to GameKit status: PURCHASED stays PURCHASED, PENDING
                            // stays PENDING, UNSPECIFIED_STATE becomes FAILED, and any other value
                            // becomes CANCELLED.
                            payOrder.channelPurchaseStatus = when (purchase.purchaseState) {
                                Purchase.PurchaseState.PURCHASED -> PurchaseStatus.PURCHASED
                                Purchase.PurchaseState.PENDING -> PurchaseStatus.PENDING
                                Purchase.PurchaseState.UNSPECIFIED_STATE -> PurchaseStatus.FAILED
                                else -> PurchaseStatus.CANCELLED
                            }
                            mdebug("$tag -> PurchasesUpdatedListener() -> purchase.purchaseState -> ${purchase.purchaseState}")

                            // Store identifiers are copied only for purchased or pending results,
                            // because the later acknowledge and consume calls need channelToken;
                            // for other states these fields keep whatever values they held before.
                            if (purchase.purchaseState == Purchase.PurchaseState.PURCHASED || purchase.purchaseState == Purchase.PurchaseState.PENDING) {
                                payOrder.channelOrderId = purchase.orderId
                                payOrder.channelToken = purchase.purchaseToken
                                payOrder.channelSignature = purchase.signature
                                payOrder.channelPurchaseTime = purchase.purchaseTime.toString()
                                payOrder.channelIsAcknowledged = purchase.isAcknowledged
                                payOrder.originalJson = purchase.originalJson
                            }
                            startPurchasePromise?.resolve(payOrder)
                        } catch (e: Exception) {
                            // Exceptions are logged and sent to tracking, but startPurchasePromise
                            // is not settled here.
                            merror("Google BillingClient.newBuilder.enablePendingPurchases() setListener exception: ${e.message}")
                            e.printStackTrace()
                            GameKitBridge.trackingKit?.logException(GameKitFeatureName.GOOGLE_PAYMENT, Log.getStackTraceString(e))
                        }

                    } ?: merror("pay order is null")
                }.build()

        } ?: merror("current activity is null")

        return startConnect()
    }

    override fun onProcessEvent(event: PaymentEvent, order: PayOrder) {
        mdebug("$tag -> onProcessEvent() -> ${event.name} -> ${order.orderId}")
    }

    /**
     * Chooses the follow-up by the type of failure. Verify and delivery failures go to the
     * inherited verifyOrder and checkDelivery, and any other reason resolves at once through
     * showLoading.
     */
    override fun promoteUserInteraction(reason: Throwable, order: PayOrder): PromiseInterface<Unit> {
        mdebug("$tag -> promoteUserInteraction() -> ${order.orderId}")

        val promise = Promise<Unit>()

        when (reason) {
            is VerifyOrderFailReason -> verifyOrder(promise)
            is CheckDeliveryResultFailReason -> checkDelivery(promise)
            else -> showLoading(promise)
        }

        return promise
    }

    /**
     * Acknowledges using the channelToken filled in by the listener or by queryPurchase. An OK
     * response resolves the promise; any other code rejects it with the billing debug message.
     * With a null client the promise stays pending.
     */
    override fun acknowledgeChannelOrder(order: PayOrder): PromiseInterface<Unit> {
        mdebug("$tag -> acknowledgeChannelOrder() -> ${order.orderId}  ${order.channelToken}")
        val promise = Promise<Unit>()

        val acknowledgePurchaseResponseListener = AcknowledgePurchaseResponseListener { billingResult ->
            if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                promise.resolve(Unit)
            } else {
                promise.reject(Throwable(billingResult.debugMessage))
            }
        }

        val acknowledgePurchaseParamsBuilder = AcknowledgePurchaseParams.newBuilder()
            .setPurchaseToken(order.channelToken)

        billingClient?.acknowledgePurchase(acknowledgePurchaseParamsBuilder.build(), acknowledgePurchaseResponseListener)

        return promise
    }

    /**
     * Starts the purchase sequence: init, then connection, then queryPurchase. A failed connection
     * resolves the order with status FAILED instead of rejecting it, which matches how the
     * listener reports a missing purchase.
     */
    override fun startStorePurchase(order: PayOrder): PromiseInterface<PayOrder> {
        startPurchasePromise = Promise<PayOrder>()
        startPurchasePayOrder = order
        mdebug("GoogleBilling -> startStorePurchase() -> ${order.productId} - ${order.orderId}")
        // Each purchase builds and connects a new client, so calling finishChannelPurchase after
        // an earlier purchase does not block this one.
        val initBilling = this.init()
        initBilling.then { _, _ ->
            queryPurchase()
        }
        initBilling.otherwise { _, _ ->
            startPurchasePromise?.apply {
                order.channelPurchaseStatus = PurchaseStatus.FAILED
                resolve(order)
            }
        }
        // The field was assigned just above, so the rejected fallback applies only if it has
        // become null before this line runs.
        return (startPurchasePromise ?: Promise.rejectedPromise(Throwable("startPurchasePromise is null")))
    }

    /**
     * Consumes the purchase by its channelToken so the in-app product can be bought again. OK
     * resolves; other codes are logged and reject with the debug message.
     */
    override fun consumeChannelOrder(order: PayOrder): PromiseInterface<Unit> {
        mdebug("$tag -> consumeChannelOrder() -> ${order.orderId}")
        val promise = Promise<Unit>()

        // RSS packages are queried as subscriptions (see queryPurchase), and these are resolved
        // without any consume request.
        if (order.paymentPackage.type == PackageType.RSS) {
            promise.resolve(Unit)
            return promise
        }

        // 检查购买的消耗
        val consumeParams = ConsumeParams.newBuilder()
            .setPurchaseToken(order.channelToken)
            .build()

        // 消耗消息回调
        val consumeListener = ConsumeResponseListener { billingResult, _ ->
            when (billingResult.responseCode) {
                BillingClient.BillingResponseCode.OK -> promise.resolve(Unit)
                else -> {
                    mdebug("$tag -> consumeChannelOrder() -> error -> ${billingResult.debugMessage}(${billingResult.responseCode})")
                    promise.reject(Throwable(billingResult.debugMessage))
                }
            }
        }

        // 进行消耗
        billingClient?.consumeAsync(consumeParams, consumeListener)

        return promise
    }

    /**
     * Only closes the connection. The next purchase or product query calls init again and gets a
     * new client.
     */
    override fun finishChannelPurchase() {
        mdebug("$tag -> endConnection() ")
        billingClient?.endConnection()
    }

    /**
     * RSS packages are queried as SUBS and all others as INAPP. An owned purchase of the same
     * product is treated as an unfinished earlier order: a toast is shown, the order is marked as
     * old, and it is resolved with that purchase's data. A non-OK response or no match moves on to
     * getProductInfoByProductId to start a new purchase.
     */
    private fun queryPurchase() {
        this.startPurchasePayOrder?.let { payOrder: PayOrder ->
            mdebug("$tag -> queryPurchase() -> ${payOrder.orderId}")
            val productType = if (payOrder.paymentPackage.type == PackageType.RSS) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP

            billingClient?.queryPurchasesAsync(
                QueryPurchasesParams.newBuilder().setProductType(productType).build()
            ) { billingResult, purchases ->

                mdebug("$tag -> queryPurchase() -> billingResult -》 $billingResult")
                try {
                    if (billingResult.responseCode == BillingClient.BillingResponseCode.OK) {
                        val matchPurchaseList = purchases.filter { payOrder.productId in it.products }
                        if (matchPurchaseList.isEmpty()) {
                            getProductInfoByProductId()
                        } else {
                            val purchase = matchPurchaseList.first()
                            mdebug("$tag -> queryPurchase() -> matchPurchaseList.first() -》 ${matchPurchaseList[0]}")
                            ToastUtil.showL(R.string.gamekit_detail_uncomplete_order)
                            // Copies the profile identifier that was attached when the purchase
                            // flow was launched, but only if the Play purchase carries one;
                            // otherwise oldOrderId is left unchanged.
                            purchase.accountIdentifiers?.obfuscatedProfileId?.let { payOrder.oldOrderId = it }
                            payOrder.channelIsOldOrder = true
                            payOrder.channelOrderId = purchase.orderId
                            payOrder.channelToken = purchase.purchaseToken
                            payOrder.channelSignature = purchase.signature
                            payOrder.channelPurchaseTime = purchase.purchaseTime.toString()
                            payOrder.channelIsAcknowledged = purchase.isAcknowledged
                            payOrder.channelPurchaseStatus = when (purchase.purchaseState) {
                                Purchase.PurchaseState.PURCHASED -> PurchaseStatus.PURCHASED
                                Purchase.PurchaseState.PENDING -> PurchaseStatus.PENDING
                                Purchase.PurchaseState.UNSPECIFIED_STATE -> PurchaseStatus.FAILED
                                else -> PurchaseStatus.CANCELLED
                            }
                            payOrder.originalJson = purchase.originalJson

                            mdebug("$tag -> queryPurchase() -> matchPurchaseList.first().purchaseState -》 ${matchPurchaseList[0].purchaseState}")
                            mdebug("$tag -> queryPurchase() -> ${payOrder.orderId} -> oldOrderId:${payOrder.oldOrderId} -> IsAcknowledged : ${payOrder.channelIsAcknowledged}-- channelToken----${payOrder.channelToken}")
                            // Resolves only while the promise is pending, so a result already
                            // delivered by the listener is kept.
                            if (startPurchasePromise?.state == PromiseInterface.PromiseState.PENDING) {
                                startPurchasePromise?.resolve(payOrder)
                            }
                        }
                    } else {
                        getProductInfoByProductId()
                    }
                } catch (e: Exception) {
                    // As in the listener, failures are logged and tracked, and
                    // startPurchasePromise is left unsettled.
                    merror("Google billingClient.queryPurchasesAsync exception: ${e.message}")
                    e.printStackTrace()
                    GameKitBridge.trackingKit?.logException(GameKitFeatureName.GOOGLE_PAYMENT, Log.getStackTraceString(e))
                }
            }
        } ?: startPurchasePromise?.reject(Throwable("pay order is null"))
    }

    /**
     * Asks for the details of the single product and, if at least one result comes back, launches
     * the billing flow for the first one. The outcome of that flow is not read here; it reaches
     * the purchases listener built in init. A failed lookup rejects only a pending promise.
     */
    private fun getProductInfoByProductId() {
        this.startPurchasePayOrder?.let { payOrder: PayOrder ->
            mdebug("$tag -> getProductInfoByProductId() -> ${payOrder.orderId} -> ${payOrder.productId} ${payOrder.paymentPackage.type}")
            val productType = if (payOrder.paymentPackage.type == PackageType.RSS) BillingClient.ProductType.SUBS else BillingClient.ProductType.INAPP
            mdebug("startPurchasePayOrder.productType -> $productType")

            val queryProductDetailsParams = QueryProductDetailsParams.newBuilder()
                .setProductList(
                    listOf(
                        QueryProductDetailsParams.Product.newBuilder()
                            .setProductId(payOrder.productId)
                            .setProductType(productType)
                            .build()
                    )
                )

            billingClient?.queryProductDetailsAsync(
                queryProductDetailsParams.build()
            ) { billingResult: BillingResult, skuDetails: MutableList<ProductDetails> ->

                mdebug("queryProductDetailsAsync -> ${billingResult.responseCode} -> ${skuDetails.size}")

                if (billingResult.responseCode == BillingClient.BillingResponseCode.OK && skuDetails.size > 0) {
                    payOrder.channelIsOldOrder = false
                    val googleSkuItem = skuDetails.first()
                    mdebug("queryProductDetailsAsync -> only one  -> $googleSkuItem")
                    // The local price and currency are reset to 0.0 and empty, and the country is
                    // taken from the device default locale, not from the store.
                    payOrder.localPrice = 0.0
                    payOrder.localCurrency = ""
                    payOrder.localCountryCode = Locale.getDefault().country
                    // The first subscription offer supplies the offer token. In-app products have
                    // no subscription offers, so an empty token is passed for them.
                    val offerToken = googleSkuItem.subscriptionOfferDetails?.get(0)?.offerToken ?: ""

                    // The account id carries the GameKit orderId. The profile id joins price,
                    // currency and orderId with '|'; for example, payPrice 0.99, payCurrency USD
                    // and orderId A1 give "0.99|USD|A1".
                    val billingBuilder = BillingFlowParams.newBuilder()
                        .setProductDetailsParamsList(
                            listOf(
                                BillingFlowParams.ProductDetailsParams.newBuilder()
                                    .setProductDetails(googleSkuItem)
                                    .setOfferToken(offerToken)
                                    .build()
                            )
                        )
                        .setObfuscatedAccountId(payOrder.orderId)
                        .setObfuscatedProfileId("${payOrder.paymentPackage.payPrice}|${payOrder.paymentPackage.payCurrency}|${payOrder.orderId}")

                    // The flow needs a foreground activity; without one the purchase is rejected
                    // instead of being launched.
                    ActivityUtil.currentActivity?.let {
                        billingClient?.launchBillingFlow(it, billingBuilder.build())
                    } ?: startPurchasePromise?.reject(Throwable("current activity is null"))
                } else {
                    // Covers both a non-OK response and an empty details list; the response code
                    // is included in the rejection message.
                    if (startPurchasePromise?.state == PromiseInterface.PromiseState.PENDING) {
                        startPurchasePromise?.reject(Throwable("Failed to find product information(${billingResult.responseCode})"))
                    }
                }
            }
        } ?: startPurchasePromise?.reject(Throwable("pay order is null"))
    }

    /**
     * Does nothing visible; it resolves at once so that promoteUserInteraction can finish for
     * reasons that have no specific handler.
     */
    private fun showLoading(p: Promise<Unit>) {
        mdebug("$tag -> showLoading() ")
        p.resolve(Unit)
    }

    /**
     * Builds a new client with init and, once it connects, passes the product ids and this
     * instance to GoogleBillingQueryStoreProducts, which settles result; if the connection fails,
     * GoogleBillingRejectStoreProducts receives result instead.
     */
    override fun getAppStoreProductInfo(productIdList: List<String>): PromiseInterface<List<StoreProductInfo>> {
        val result = Promise<List<StoreProductInfo>>()
        val p = this.init()

        p.then(GoogleBillingQueryStoreProducts(productIdList, this, result))
        p.otherwise(GoogleBillingRejectStoreProducts(result))

        return result
    }

    /**
     * An empty list resolves with an empty list and sends no query. Otherwise the response code is
     * ignored and whatever details come back are mapped. Subscriptions use the formatted price of
     * the first pricing phase of the first offer, and one-time products use the one-time offer
     * price; a missing price becomes "".
     */
    fun getProduct(productIds: List<QueryProductDetailsParams.Product>): PromiseInterface<List<StoreProductInfo>> {
        val p = Promise<List<StoreProductInfo>>()
        if (productIds.isEmpty()) {
            p.resolve(arrayListOf())
            return p
        }

        val queryProductDetailsParams: QueryProductDetailsParams.Builder = QueryProductDetailsParams.newBuilder()
        queryProductDetailsParams.setProductList(productIds)

        billingClient?.queryProductDetailsAsync(
            queryProductDetailsParams.build()
        ) { _, skuDetails: MutableList<ProductDetails> ->
            val storeProductInfoList = arrayListOf<StoreProductInfo>()
            skuDetails.forEach {
                val rawPrice = if (it.productType == BillingClient.ProductType.SUBS) {
                    it.subscriptionOfferDetails?.get(0)?.pricingPhases?.pricingPhaseList?.get(0)?.formattedPrice ?: ""
                } else {
                    it.oneTimePurchaseOfferDetails?.formattedPrice ?: ""
                }
                val spi = StoreProductInfo(it.productId, rawPrice, it.title)
                storeProductInfoList.add(spi)
            }
            p.resolve(storeProductInfoList)
        }
        return p
    }

    /**
     * Tries the Play Store app first with a market URI limited to the Play Store package. If no
     * activity can handle it, it falls back to the web details page, and if that cannot be handled
     * either, it only logs. An ActivityNotFoundException thrown while starting either intent is
     * also only logged.
     */
    override fun showAppDetail() {
        try {
            (ActivityUtil.currentActivity?.run {
                val packageName: String? = GameKitBridge.baseGameKit?.clientInfo?.packageName
                val uri = Uri.parse("market://details?id=$packageName")
                val goToMarket = Intent(Intent.ACTION_VIEW, uri)
                goToMarket.setPackage("com.android.vending")
                val canLaunchMarket = goToMarket.resolveActivity(this.packageManager) != null
                if (canLaunchMarket) {
                    this.startActivity(goToMarket)
                } else {
                    val uri2 = Uri.parse("https://play.google.com/store/apps/details?id=$packageName")
                    val goToMarket2 = Intent(Intent.ACTION_VIEW, uri2)
                    val canLaunchMarket2 = goToMarket2.resolveActivity(this.packageManager) != null
                    if (canLaunchMarket2) {
                        this.startActivity(goToMarket2)
                    } else {
                        minfo("GoogleMarket Intent not found")
                    }
                }
            } ?: merror("current activity is null"))
        } catch (e: ActivityNotFoundException) {
            minfo("GoogleMarket Intent not found")
        }

    }

    /**
     * Requests review info and then launches the review flow on the current activity. The
     * completion of the flow is only logged, and a failed request logs the exception message, or
     * an empty string if there is none.
     */
    override fun showAppReview(inApp: Boolean) {
        ActivityUtil.currentActivity?.run {
            val manager = ReviewManagerFactory.create(this)
            manager.requestReviewFlow().addOnCompleteListener { task ->
                if (task.isSuccessful) {
                    val reviewInfo = task.result
                    val flow = manager.launchReviewFlow(this, reviewInfo)
                    flow.addOnCompleteListener {
                        // The flow has finished. The API does not indicate whether the user
                        // reviewed or not, or even whether the review dialog was shown. Thus, no
                        // matter the result, we continue our app flow.
                        minfo("GoogleMarket review finished. $it")
                    }
                } else {
                    val message = task.exception?.message ?: ""
                    merror(message)
                }
            }
        } ?: merror("current activity is null")

    }
    
}
