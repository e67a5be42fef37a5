// Stand-in for Google Play Billing's PurchasesUpdatedListener: the listener for purchase updates (purchases is null when there are none).
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases);
}
