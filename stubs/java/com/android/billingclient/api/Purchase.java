// Stand-in for Google Play Billing's Purchase: one purchase the stand-in store holds (products, state, order id, token, time, acknowledgement).
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class Purchase {

    public static final class PurchaseState {
        public static final int UNSPECIFIED_STATE = 0;
        public static final int PURCHASED = 1;
        public static final int PENDING = 2;

        private PurchaseState() {
        }
    }

    private final String productType;
    private final List<String> products;
    private final int purchaseState;
    private final String orderId;
    private final String purchaseToken;
    private final String signature;
    private final long purchaseTime;
    private final AccountIdentifiers accountIdentifiers;
    private final String originalJson;
    /**
     * The store's acknowledge flips this flag on the very object it holds, so a Purchase a caller
     * already has turns acknowledged. A real Purchase is a fixed snapshot of its JSON and shows
     * the change only in a newly queried one.
     */
    private volatile boolean acknowledged;

    Purchase(String productType, List<String> products, int purchaseState, String orderId, String purchaseToken,
             String signature, long purchaseTime, AccountIdentifiers accountIdentifiers, String originalJson) {
        this.productType = productType;
        this.products = Collections.unmodifiableList(products);
        this.purchaseState = purchaseState;
        this.orderId = orderId;
        this.purchaseToken = purchaseToken;
        this.signature = signature;
        this.purchaseTime = purchaseTime;
        this.accountIdentifiers = accountIdentifiers;
        this.originalJson = originalJson;
    }

    String getProductType() {
        return productType;
    }

    void setAcknowledged() {
        acknowledged = true;
    }

    public List<String> getProducts() {
        return products;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getOrderId() {
        return orderId;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public String getSignature() {
        return signature;
    }

    public long getPurchaseTime() {
        return purchaseTime;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    /** The purchase as JSON, as it was when made. */
    public String getOriginalJson() {
        return originalJson;
    }

    /** Null when the purchase was launched with neither obfuscated id. */
    public AccountIdentifiers getAccountIdentifiers() {
        return accountIdentifiers;
    }
}
