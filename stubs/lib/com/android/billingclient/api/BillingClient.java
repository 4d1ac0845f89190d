/*
 * Stand-in for the app store's in-app billing library (com.android.billingclient, version 1 API),
 * which no registry reachable here serves. The store on this machine sells nothing: every purchase
 * flow ends as BILLING_UNAVAILABLE and queries list only what StoreStandIn holds, which is
 * nothing unless a test's own call put it there.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public abstract class BillingClient {

    public static final class BillingResponse {
        public static final int FEATURE_NOT_SUPPORTED = -2;
        public static final int SERVICE_DISCONNECTED = -1;
        public static final int OK = 0;
        public static final int USER_CANCELED = 1;
        public static final int SERVICE_UNAVAILABLE = 2;
        public static final int BILLING_UNAVAILABLE = 3;
        public static final int ITEM_UNAVAILABLE = 4;
        public static final int DEVELOPER_ERROR = 5;
        public static final int ERROR = 6;
        public static final int ITEM_ALREADY_OWNED = 7;
        public static final int ITEM_NOT_OWNED = 8;

        private BillingResponse() {
        }
    }

    public static final class SkuType {
        public static final String INAPP = "inapp";
        public static final String SUBS = "subs";

        private SkuType() {
        }
    }

    public static Builder newBuilder(Context context) {
        return new Builder(context);
    }

    public static final class Builder {
        private final Context mContext;
        private PurchasesUpdatedListener mListener;

        private Builder(Context context) {
            mContext = context;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            mListener = listener;
            return this;
        }

        public BillingClient build() {
            if (mContext == null) throw new IllegalArgumentException("Please provide a valid Context.");
            if (mListener == null) throw new IllegalArgumentException("Please provide a valid listener for purchases updates.");
            return new StandInClient(mContext.getPackageName(), mListener);
        }
    }

    public abstract boolean isReady();

    public abstract void startConnection(BillingClientStateListener listener);

    public abstract void endConnection();

    public abstract Purchase.PurchasesResult queryPurchases(String skuType);

    public abstract int launchBillingFlow(Activity activity, BillingFlowParams params);

    private static final class StandInClient extends BillingClient {
        private final String mPackageName;
        private final PurchasesUpdatedListener mListener;
        private boolean mReady;

        StandInClient(String packageName, PurchasesUpdatedListener listener) {
            mPackageName = packageName;
            mListener = listener;
        }

        @Override
        public boolean isReady() {
            return mReady;
        }

        @Override
        public void startConnection(final BillingClientStateListener listener) {
            // the store answers on the main thread, as the store's service connection does
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    // Setup always succeeds here after one main-looper post; the real library
                    // reports BILLING_UNAVAILABLE when the store's billing service cannot be
                    // bound.
                    mReady = true;
                    listener.onBillingSetupFinished(BillingResponse.OK);
                }
            });
        }

        @Override
        public void endConnection() {
            mReady = false;
        }

        @Override
        public Purchase.PurchasesResult queryPurchases(String skuType) {
            if (!mReady) return new Purchase.PurchasesResult(BillingResponse.SERVICE_DISCONNECTED, null);
            List<Purchase> list = new ArrayList<Purchase>();
            for (String sku : StoreStandIn.owned(mPackageName, skuType)) {
                list.add(new Purchase(mPackageName, sku));
            }
            return new Purchase.PurchasesResult(BillingResponse.OK, list);
        }

        @Override
        public int launchBillingFlow(Activity activity, BillingFlowParams params) {
            if (!mReady) return BillingResponse.SERVICE_DISCONNECTED;
            final int code = StoreStandIn.owned(mPackageName, params.getSkuType()).contains(params.getSku())
                    ? BillingResponse.ITEM_ALREADY_OWNED : BillingResponse.BILLING_UNAVAILABLE;
            new Handler(Looper.getMainLooper()).post(new Runnable() {
                @Override
                public void run() {
                    mListener.onPurchasesUpdated(code, null);
                }
            });
            return code;
        }
    }
}
