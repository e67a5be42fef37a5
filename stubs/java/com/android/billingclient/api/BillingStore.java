// The stand-in store behind the Google Play Billing stand-in (not part of the real library): its catalogue and the purchases it holds, one static state.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class BillingStore {

    /** Answers a purchase flow in the user's place. */
    public interface PurchaseFlowAnswerer {
        /** The purchase that the user made and the store now holds, or null when the user does not pay. */
        Purchase answer(BillingFlowParams params);
    }

    /** Null: every purchase flow ends USER_CANCELED. Only tests hand one in. */
    public static volatile PurchaseFlowAnswerer purchaseFlowAnswerer;

    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    static final List<Purchase> purchases = new ArrayList<>();

    private BillingStore() {
    }

    /** Adds a product to the catalogue (or replaces the one with that id and type). */
    public static synchronized void addProduct(String productId, String productType, String title, String formattedPrice) {
        catalogue.put(key(productId, productType), new ProductDetails(productId, productType, title, formattedPrice));
    }

    /** The purchases the store holds (not consumed), oldest first. */
    public static synchronized List<Purchase> getPurchases() {
        return new ArrayList<>(purchases);
    }

    /** Empties the catalogue and the purchases and drops the purchase-flow answerer. */
    public static synchronized void reset() {
        purchaseFlowAnswerer = null;
        catalogue.clear();
        purchases.clear();
    }

    static synchronized ProductDetails findProduct(String productId, String productType) {
        return catalogue.get(key(productId, productType));
    }

    static synchronized List<Purchase> purchasesOfType(String productType) {
        List<Purchase> list = new ArrayList<>();
        for (Purchase p : purchases) {
            if (p.getProductType().equals(productType)) {
                list.add(p);
            }
        }
        return list;
    }

    /** Removes the purchase with that token; false if the store holds none. */
    static synchronized boolean consume(String purchaseToken) {
        for (Iterator<Purchase> it = purchases.iterator(); it.hasNext(); ) {
            if (it.next().getPurchaseToken().equals(purchaseToken)) {
                it.remove();
                return true;
            }
        }
        return false;
    }

    /** Marks the purchase with that token acknowledged; false if the store holds none. */
    static synchronized boolean acknowledge(String purchaseToken) {
        for (Purchase p : purchases) {
            if (p.getPurchaseToken().equals(purchaseToken)) {
                p.setAcknowledged();
                return true;
            }
        }
        return false;
    }

    private static String key(String productId, String productType) {
        return productType + ":" + productId;
    }
}
