/*
 * Stand-in for the app store's in-app billing library (com.android.billingclient, version 1 API),
 * which no registry reachable here serves. StoreStandIn is the store's record of what each app's user
 * owns. It starts empty and nothing in the app or the stand-in adds to it: only a test's own call
 * of grant() makes a product owned; clear() empties it again.
 */
package com.android.billingclient.api;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public final class StoreStandIn {
    private static final Set<String> sOwned = new HashSet<String>();

    private StoreStandIn() {
    }

    public static synchronized void grant(String packageName, String skuType, String sku) {
        sOwned.add(packageName + "/" + skuType + "/" + sku);
    }

    public static synchronized void clear() {
        sOwned.clear();
    }

    static synchronized List<String> owned(String packageName, String skuType) {
        List<String> skus = new ArrayList<String>();
        String prefix = packageName + "/" + skuType + "/";
        for (String key : sOwned) {
            if (key.startsWith(prefix)) skus.add(key.substring(prefix.length()));
        }
        return skus;
    }
}
