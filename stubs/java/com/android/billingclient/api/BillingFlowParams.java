// Stand-in for Google Play Billing's BillingFlowParams: what a purchase flow buys (product details and offer token) and the obfuscated account/profile ids.
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Objects;

public final class BillingFlowParams {

    private final List<ProductDetailsParams> productDetailsParamsList;
    private final String obfuscatedAccountId;
    private final String obfuscatedProfileId;

    private BillingFlowParams(Builder b) {
        this.productDetailsParamsList = Collections.unmodifiableList(new ArrayList<>(b.productDetailsParamsList));
        this.obfuscatedAccountId = b.obfuscatedAccountId;
        this.obfuscatedProfileId = b.obfuscatedProfileId;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    List<ProductDetailsParams> getProductDetailsParamsList() {
        return productDetailsParamsList;
    }

    String getObfuscatedAccountId() {
        return obfuscatedAccountId;
    }

    String getObfuscatedProfileId() {
        return obfuscatedProfileId;
    }

    public static final class Builder {
        private List<ProductDetailsParams> productDetailsParamsList;
        private String obfuscatedAccountId;
        private String obfuscatedProfileId;

        private Builder() {
        }

        public Builder setProductDetailsParamsList(List<ProductDetailsParams> list) {
            this.productDetailsParamsList = list;
            return this;
        }

        public Builder setObfuscatedAccountId(String id) {
            this.obfuscatedAccountId = id;
            return this;
        }

        public Builder setObfuscatedProfileId(String id) {
            this.obfuscatedProfileId = id;
            return this;
        }

        public BillingFlowParams build() {
            if (productDetailsParamsList == null || productDetailsParamsList.isEmpty()) {
                throw new IllegalArgumentException("Details of the products must be provided");
            }
            return new BillingFlowParams(this);
        }
    }

    public static final class ProductDetailsParams {
        private final ProductDetails productDetails;
        private final String offerToken;

        private ProductDetailsParams(ProductDetails productDetails, String offerToken) {
            this.productDetails = productDetails;
            this.offerToken = offerToken;
        }

        public static Builder newBuilder() {
            return new Builder();
        }

        ProductDetails getProductDetails() {
            return productDetails;
        }

        public static final class Builder {
            private ProductDetails productDetails;
            private String offerToken;

            private Builder() {
            }

            public Builder setProductDetails(ProductDetails productDetails) {
                this.productDetails = productDetails;
                return this;
            }

            public Builder setOfferToken(String offerToken) {
                this.offerToken = offerToken;
                return this;
            }

            public ProductDetailsParams build() {
                Objects.requireNonNull(productDetails, "ProductDetails is required");
                return new ProductDetailsParams(productDetails, offerToken);
            }
        }
    }
}
