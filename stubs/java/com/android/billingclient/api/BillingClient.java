// Stand-in for Google Play Billing's BillingClient: a client of the in-memory BillingStore, which answers unpaid (user cancelled) unless a test hands BillingStore a purchase-flow answerer.
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    private static final String TAG = "BillingStore";

    /**
     * Only four of the library's response codes are here, with the library's values.
     */
    public static final class BillingResponseCode {
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponseCode() {
        }
    }

    public static final class ProductType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private ProductType() {
        }
    }

    private final PurchasesUpdatedListener purchasesUpdatedListener;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    private volatile boolean connected;

    private BillingClient(PurchasesUpdatedListener purchasesUpdatedListener) {
        this.purchasesUpdatedListener = purchasesUpdatedListener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    /**
     * Always connects with OK on the main looper, where the library binds to the Play Store
     * service and can fail.
     */
    public void startConnection(BillingClientStateListener listener) {
        post(() -> {
            connected = true;
            listener.onBillingSetupFinished(result(BillingResponseCode.OK, ""));
        });
    }

    public void endConnection() {
        connected = false;
    }

    public void queryPurchasesAsync(QueryPurchasesParams params, PurchasesResponseListener listener) {
        BillingResult notConnected = checkConnected();
        List<Purchase> purchases = notConnected == null ? BillingStore.purchasesOfType(params.getProductType()) : new ArrayList<>();
        BillingResult answer = notConnected == null ? result(BillingResponseCode.OK, "") : notConnected;
        post(() -> listener.onQueryPurchasesResponse(answer, purchases));
    }

    public void queryProductDetailsAsync(QueryProductDetailsParams params, ProductDetailsResponseListener listener) {
        BillingResult notConnected = checkConnected();
        List<ProductDetails> found = new ArrayList<>();
        if (notConnected == null) {
            for (QueryProductDetailsParams.Product p : params.getProductList()) {
                ProductDetails d = BillingStore.findProduct(p.getProductId(), p.getProductType());
                if (d != null) {
                    found.add(d);
                }
            }
        }
        BillingResult answer = notConnected == null ? result(BillingResponseCode.OK, "") : notConnected;
        post(() -> listener.onProductDetailsResponse(answer, found));
    }

    /**
     * Returns OK once the flow is shown; the outcome goes to the PurchasesUpdatedListener: USER_CANCELED
     * with no purchases, or, when a test has handed BillingStore an answerer that pays, OK with its purchase.
     */
    public BillingResult launchBillingFlow(Activity activity, BillingFlowParams params) {
        BillingResult notConnected = checkConnected();
        if (notConnected != null) {
            return notConnected;
        }
        BillingStore.PurchaseFlowAnswerer answerer = BillingStore.purchaseFlowAnswerer;
        Purchase purchase = answerer == null ? null : answerer.answer(params);
        if (purchase == null) {
            Log.i(TAG, "launchBillingFlow: the user does not pay (USER_CANCELED)");
            notifyPurchases(result(BillingResponseCode.USER_CANCELED, "User canceled"), null);
        } else {
            notifyPurchases(result(BillingResponseCode.OK, ""), Collections.singletonList(purchase));
        }
        return result(BillingResponseCode.OK, "");
    }

    public void consumeAsync(ConsumeParams params, ConsumeResponseListener listener) {
        String token = params.getPurchaseToken();
        BillingResult answer = tokenAnswer(token, BillingStore::consume);
        post(() -> listener.onConsumeResponse(answer, token));
    }

    public void acknowledgePurchase(AcknowledgePurchaseParams params, AcknowledgePurchaseResponseListener listener) {
        BillingResult answer = tokenAnswer(params.getPurchaseToken(), BillingStore::acknowledge);
        post(() -> listener.onAcknowledgePurchaseResponse(answer));
    }

    /** What a call on the purchase with this token answers: not connected, done, or not owned. */
    private BillingResult tokenAnswer(String token, java.util.function.Predicate<String> done) {
        BillingResult notConnected = checkConnected();
        if (notConnected != null) {
            return notConnected;
        }
        return done.test(token)
                ? result(BillingResponseCode.OK, "")
                : result(BillingResponseCode.ITEM_NOT_OWNED, "No purchase with token " + token);
    }

    private void notifyPurchases(BillingResult result, List<Purchase> purchases) {
        post(() -> purchasesUpdatedListener.onPurchasesUpdated(result, purchases));
    }

    /** Null when connected; otherwise the answer a call gets. */
    private BillingResult checkConnected() {
        // The library answers a client that is not ready with SERVICE_DISCONNECTED, not
        // SERVICE_UNAVAILABLE as here.
        return connected ? null : result(BillingResponseCode.SERVICE_UNAVAILABLE, "Billing client is not connected");
    }

    private static BillingResult result(int code, String message) {
        return BillingResult.newBuilder().setResponseCode(code).setDebugMessage(message).build();
    }

    private void post(Runnable r) {
        mainHandler.post(r);
    }

    public static final class Builder {
        private PurchasesUpdatedListener listener;

        private Builder(Context context) {
        }

        /**
         * Does nothing here; the library records that pending purchases are supported.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * Builds without a listener check; the library's build throws IllegalArgumentException
         * when no purchases listener was set.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
