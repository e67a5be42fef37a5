/*
 * Drives GoogleBilling against BillingStore and the game server. It covers purchases through the
 * Unity activity's pay entry, refused server verification, cancelled and pending purchases,
 * product info queries and the store page. Before each test the store is reset with one in-app
 * product and one subscription, the Unity activity is built, and a new Google player logs in.
 * outcome() renders a promise's settled value after settle(), or "pending" if it has not settled.
 */
package com.rennono.gamekit.support

import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.android.billingclient.api.BillingClient.ProductType
import com.android.billingclient.api.BillingStore
import com.android.billingclient.api.PayingUser
import com.android.billingclient.api.Purchase
import com.rennono.gamekit.android.utils.GameKitBridge
import com.rennono.gamekit.entities.RevealedPlatform
import com.rennono.gamekit.entities.ThirdPartyCredentials
import com.rennono.gamekit.printed
import com.rennono.gamekit.settle
import com.rennono.gamekit.startGameServer
import com.rennono.gamekit.payment.exceptions.VerifyOrderFailReason
import com.rennono.gamekit.utils.PromiseInterface
import com.yd.android.torsavex.YDUnityActivity
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowToast
import org.robolectric.util.ReflectionHelpers

@RunWith(RobolectricTestRunner::class)
class GoogleBillingTest {
    companion object {
        @BeforeClass @JvmStatic
        fun server() = startGameServer()
    }

    private lateinit var activity: YDUnityActivity
    private val kit get() = GameKitBridge.baseGameKit!!

    /** "status delivery" of the purchase, or the reason's class and message. */
    private fun <T> outcome(p: PromiseInterface<T>, show: (T) -> String): String {
        // Stays "pending" when the promise has not settled by the time settle returns.
        var s = "pending"
        p.then { s = show(it) }.otherwise { s = "${it.javaClass.simpleName}: ${it.message}" }
        settle()
        return s
    }

    /**
     * Renders a purchase as its purchase status and delivery status, e.g. "PURCHASED DELIVERED".
     */
    private fun buy(product: String, order: String) = outcome(GoogleBilling().purchase(kit, product, order)) { "${it.purchaseStatus} ${it.deliveryStatus}" }

    @Before
    fun start() {
        BillingStore.reset()
        BillingStore.addProduct("yd.torsavex.gem60", ProductType.INAPP, "60 Gems", "4.99 USD")
        BillingStore.addProduct("yd.torsavex.monthly", ProductType.SUBS, "Monthly Card", "9.99 USD")
        activity = Robolectric.buildActivity(YDUnityActivity::class.java).setup().get()
        settle()
        // The nanoTime suffix gives every test a player the server has not seen.
        kit.login(ThirdPartyCredentials(RevealedPlatform.GOOGLE, "buyer-" + System.nanoTime(), "t"))
        settle()
    }

    @Test
    fun paidPurchaseReachesUnityAndItemIsConsumedSubscriptionAcknowledged() {
        BillingStore.purchaseFlowAnswerer = PayingUser
        val out = printed {
            activity.YDSDKInit("GameRoot", "en")
            // The in-app order leaves no purchase in the store, so the item was consumed; the
            // subscription stays and is acknowledged.
            activity.onShowPayByOrderId("""{"price":"4.99","orderId":"P1","productId":"yd.torsavex.gem60.x","currency":"USD","reward":"60"}""")
            settle()
            assertEquals(0, BillingStore.getPurchases().size)
            activity.onShowPayByOrderId("""{"price":"9.99","orderId":"P2","productId":"yd.torsavex.monthly","currency":"USD","reward":"0"}""")
            settle()
        }
        // Both orders report ui_pay_success to GameRoot through the printed UnitySendMessage line.
        assertEquals(List(2) { "UnitySendMessage GameRoot onPayResult ui_pay_success" }, out.lines().filter { "onPayResult" in it })
        assertEquals(listOf(true), BillingStore.getPurchases().map { it.isAcknowledged })
    }

    @Test
    fun refusedVerificationKeepsThePurchaseWhichTheNextOrderFinishesAsOldOrder() {
        BillingStore.purchaseFlowAnswerer = PayingUser
        assertEquals("PURCHASED DELIVERED", buy("yd.torsavex.gem60", "V1"))
        // the server already holds order V1 with another purchase
        assertEquals("VerifyOrderFailReason: the store purchase does not match order V1", buy("yd.torsavex.gem60", "V1"))
        assertEquals("The purchase could not be verified. Please contact customer service.", ShadowToast.getTextOfLatestToast())
        assertEquals(1, BillingStore.getPurchases().size)
        // The next order first completes the kept purchase, showing the unfinished-order toast,
        // and the store is then empty.
        assertEquals("PURCHASED DELIVERED", buy("yd.torsavex.gem60", "V2"))
        assertEquals("You have an unfinished order. It is being completed first.", ShadowToast.getTextOfLatestToast())
        assertEquals(0, BillingStore.getPurchases().size)
    }

    @Test
    fun cancelledAndPendingPurchasesAreNotDelivered() {
        // PayingUser is not set here, so the flow does not pay and the order ends FAILED
        // NOT_DELIVERED.
        assertEquals("FAILED NOT_DELIVERED", buy("yd.torsavex.gem60", "C1"))
        // A PENDING subscription purchase is built through the private constructor and placed
        // straight into the store's private list.
        val pending = Purchase::class.java.declaredConstructors[0].apply { isAccessible = true }
            .newInstance(ProductType.SUBS, listOf("yd.torsavex.monthly"), Purchase.PurchaseState.PENDING, "GPA.9", "tok9", "", 0L, null, "{}") as Purchase
        ReflectionHelpers.getStaticField<MutableList<Purchase>>(BillingStore::class.java, "purchases").add(pending)
        // The buy meets the pending purchase as an unfinished order, shows the toast and returns
        // PENDING without delivery.
        assertEquals("PENDING NOT_DELIVERED", buy("yd.torsavex.monthly", "C2"))
        assertEquals("You have an unfinished order. It is being completed first.", ShadowToast.getTextOfLatestToast())
    }

    @Test
    fun storeInfoAndStorePage() {
        val billing = GoogleBilling()
        val show = { l: List<com.rennono.gamekit.entities.StoreProductInfo> -> l.joinToString { "${it.productId} ${it.price} ${it.title}" } }
        // Products come back in the order asked for, and an empty id list settles with an empty
        // list.
        assertEquals("yd.torsavex.gem60 4.99 USD 60 Gems, yd.torsavex.monthly 9.99 USD Monthly Card", outcome(billing.getAppStoreProductInfo(listOf("yd.torsavex.gem60", "yd.torsavex.monthly")), show))
        assertEquals("", outcome(billing.getAppStoreProductInfo(listOf()), show))
        val web = "https://play.google.com/store/apps/details?id=com.yd.android.torsavex"
        // An activity is registered for the Play Store web URL, so showAppDetail's view intent
        // resolves and starts with that URL as its data.
        shadowOf(activity.packageManager).addResolveInfoForIntent(Intent(Intent.ACTION_VIEW, android.net.Uri.parse(web)), ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = "b"; name = "b.B" } })
        billing.showAppDetail()
        assertEquals(web, shadowOf(activity).nextStartedActivity.dataString)
    }
}
