/*
 * Stand-in for the app store's in-app billing library (com.android.billingclient, version 1 API),
 * which no registry reachable here serves. One owned product, and the answer of a purchases query.
 */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {
    private final String mPackageName;
    private final String mSku;

    /**
     * Built here from package name and SKU; the library builds a Purchase from its purchase JSON
     * and signature.
     */
    Purchase(String packageName, String sku) {
        mPackageName = packageName;
        mSku = sku;
    }

    public String getPackageName() {
        return mPackageName;
    }

    public String getSku() {
        return mSku;
    }

    public static class PurchasesResult {
        private final int mResponseCode;
        private final List<Purchase> mPurchaseList;

        PurchasesResult(int responseCode, List<Purchase> purchaseList) {
            mResponseCode = responseCode;
            mPurchaseList = purchaseList;
        }

        public int getResponseCode() {
            return mResponseCode;
        }

        public List<Purchase> getPurchasesList() {
            return mPurchaseList;
        }
    }
}
