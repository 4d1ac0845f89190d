/*
 * Stand-in for the app store's in-app billing library (com.android.billingclient, version 1 API),
 * which no registry reachable here serves. The product a purchase flow asks for.
 */
package com.android.billingclient.api;

/**
 * Only SKU and type are kept here; the library's builder also takes old SKUs and an account id.
 */
public class BillingFlowParams {
    private String mSku;
    private String mSkuType;

    public String getSku() {
        return mSku;
    }

    public String getSkuType() {
        return mSkuType;
    }

    public static Builder newBuilder() {
        return new Builder();
    }

    public static class Builder {
        private final BillingFlowParams mParams = new BillingFlowParams();

        public Builder setSku(String sku) {
            mParams.mSku = sku;
            return this;
        }

        public Builder setType(String type) {
            mParams.mSkuType = type;
            return this;
        }

        public BillingFlowParams build() {
            return mParams;
        }
    }
}
