// Stand-in for Google Play Billing's ProductDetails: a catalogue product (id, type, title) with its one-time price or subscription offer.
package com.android.billingclient.api;

import java.util.Collections;
import java.util.List;

public final class ProductDetails {

    private final String productId;
    private final String productType;
    private final String title;
    private final OneTimePurchaseOfferDetails oneTimePurchaseOfferDetails;
    private final List<SubscriptionOfferDetails> subscriptionOfferDetails;

    /** An in-app product has a one-time price; a subscription has one offer with one pricing phase. */
    ProductDetails(String productId, String productType, String title, String formattedPrice) {
        this.productId = productId;
        this.productType = productType;
        this.title = title;
        if (BillingClient.ProductType.SUBS.equals(productType)) {
            this.oneTimePurchaseOfferDetails = null;
            // Each subscription gets exactly one offer, whose token is "offer-" plus the product
            // id, with one pricing phase that holds only the formatted price. The real library
            // reads its offers, opaque tokens and phase periods and amounts from the store's
            // answer.
            this.subscriptionOfferDetails = Collections.singletonList(new SubscriptionOfferDetails(
                    "offer-" + productId, new PricingPhases(Collections.singletonList(new PricingPhase(formattedPrice)))));
        } else {
            this.oneTimePurchaseOfferDetails = new OneTimePurchaseOfferDetails(formattedPrice);
            this.subscriptionOfferDetails = null;
        }
    }

    public String getProductId() {
        return productId;
    }

    public String getProductType() {
        return productType;
    }

    public String getTitle() {
        return title;
    }

    /** Null for a subscription. */
    public OneTimePurchaseOfferDetails getOneTimePurchaseOfferDetails() {
        return oneTimePurchaseOfferDetails;
    }

    /** Null for an in-app product. */
    public List<SubscriptionOfferDetails> getSubscriptionOfferDetails() {
        return subscriptionOfferDetails;
    }

    public static final class OneTimePurchaseOfferDetails {
        private final String formattedPrice;

        OneTimePurchaseOfferDetails(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }

    public static final class SubscriptionOfferDetails {
        private final String offerToken;
        private final PricingPhases pricingPhases;

        SubscriptionOfferDetails(String offerToken, PricingPhases pricingPhases) {
            this.offerToken = offerToken;
            this.pricingPhases = pricingPhases;
        }

        public String getOfferToken() {
            return offerToken;
        }

        public PricingPhases getPricingPhases() {
            return pricingPhases;
        }
    }

    public static final class PricingPhases {
        private final List<PricingPhase> pricingPhaseList;

        PricingPhases(List<PricingPhase> pricingPhaseList) {
            this.pricingPhaseList = pricingPhaseList;
        }

        public List<PricingPhase> getPricingPhaseList() {
            return pricingPhaseList;
        }
    }

    public static final class PricingPhase {
        private final String formattedPrice;

        PricingPhase(String formattedPrice) {
            this.formattedPrice = formattedPrice;
        }

        public String getFormattedPrice() {
            return formattedPrice;
        }
    }
}
