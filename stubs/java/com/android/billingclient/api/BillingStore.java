// The stand-in store behind the Google Play Billing stand-in (not part of the real library): its catalogue and the purchases it holds, one static state.
package com.android.billingclient.api;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

public final class BillingStore {

    /** False: every purchase flow ends USER_CANCELED. Only tests set it to true, to make purchases paid. */
    public static volatile boolean paid = false;

    private static final Map<String, ProductDetails> catalogue = new LinkedHashMap<>();
    private static final List<Purchase> purchases = new ArrayList<>();
    private static int orderCounter;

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

    /** Empties the catalogue and the purchases and sets paid back to false. */
    public static synchronized void reset() {
        paid = false;
        catalogue.clear();
        purchases.clear();
        orderCounter = 0;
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

    /** A held purchase of any of these products, or null. */
    static synchronized Purchase ownedPurchase(List<String> productIds) {
        for (Purchase p : purchases) {
            for (String id : productIds) {
                if (p.getProducts().contains(id)) {
                    return p;
                }
            }
        }
        return null;
    }

    static synchronized Purchase recordPurchase(String packageName, String productType, List<String> productIds,
                                                String obfuscatedAccountId, String obfuscatedProfileId) {
        String orderId = "GPA." + (++orderCounter);
        String token = UUID.randomUUID().toString();
        long time = System.currentTimeMillis();
        String json;
        try {
            JSONObject o = new JSONObject()
                    .put("orderId", orderId)
                    .put("packageName", packageName)
                    .put("productId", productIds.get(0))
                    .put("productIds", new JSONArray(productIds))
                    .put("productType", productType)
                    .put("purchaseTime", time)
                    .put("purchaseState", Purchase.PurchaseState.PURCHASED)
                    .put("purchaseToken", token)
                    .put("quantity", 1)
                    .put("acknowledged", false);
            if (obfuscatedAccountId != null) {
                o.put("obfuscatedAccountId", obfuscatedAccountId);
            }
            if (obfuscatedProfileId != null) {
                o.put("obfuscatedProfileId", obfuscatedProfileId);
            }
            json = o.toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
        AccountIdentifiers ids = obfuscatedProfileId == null ? null : new AccountIdentifiers(obfuscatedProfileId);
        Purchase purchase = new Purchase(productType, new ArrayList<>(productIds), Purchase.PurchaseState.PURCHASED,
                orderId, token, "", time, ids, json);
        purchases.add(purchase);
        return purchase;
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
