/*
 * Stand-in for the app store's in-app billing library (com.android.billingclient, version 1 API),
 * which no registry reachable here serves. Receives the outcome of a purchase flow.
 */
package com.android.billingclient.api;

import java.util.List;

public interface PurchasesUpdatedListener {
    void onPurchasesUpdated(int responseCode, List<Purchase> purchases);
}
