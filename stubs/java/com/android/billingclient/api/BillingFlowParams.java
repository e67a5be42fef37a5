// Stand-in for Google Play Billing's BillingFlowParams: what a purchase flow buys (product details) and the obfuscated profile id.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class BillingFlowParams {

    private final List<ProductDetailsParams> productDetailsParamsList;
    private final String obfuscatedProfileId;

    private BillingFlowParams(Builder b) {
        // A list never set throws NullPointerException here, and an empty list builds; the real
        // builder rejects a missing or empty list with IllegalArgumentException.
        this.productDetailsParamsList = Collections.unmodifiableList(new ArrayList<>(b.productDetailsParamsList));
        this.obfuscatedProfileId = b.obfuscatedProfileId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<ProductDetailsParams> getProductDetailsParamsList() {
        return productDetailsParamsList;
    }

    String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    public static final class Builder {
        private List<ProductDetailsParams> productDetailsParamsList;
        private String obfuscatedProfileId;

        private Builder() {
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            this.productDetailsParamsList = list;
            return this;
        }

        /** The store stand-in keeps no account ids. */
        public Builder setObfuscatedAccountId(String id) {
            return this;
        }

        public Builder setObfuscatedProfileId(String id) {
            this.obfuscatedProfileId = id;
            return this;
        }

        public BillingFlowParams build() {
            return new BillingFlowParams(this);
        }
    }

    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;

        private ProductDetailsParams(ProductDetails productDetails) {
            this.productDetails = productDetails;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        ProductDetails getProductDetails() {
            return productDetails;
        }

        public static final class Builder {
            private ProductDetails productDetails;

            private Builder() {
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            /** The store stand-in sells each product by one offer, so the token is not needed. */
            public Builder setOfferToken(String offerToken) {
                // The real builder throws when a subscription product is built without an offer
                // token; here any product builds without one.
                return this;
            }

            public ProductDetailsParams build() {
                return new ProductDetailsParams(productDetails);
            }
        }
    }
}
