/*
 * Keeps the premium flag in the preferences in line with the store, using one BillingClient that
 * is built when first needed and ended by destroy. A check or a purchase request only sets a
 * pending flag and calls connect, which runs the pending work at once if the client is ready or
 * later when onBillingSetupFinished reports success. A completed or already-owned purchase loops
 * back into a check with a menu refresh. updatePremium rewrites the flag and invalidates the
 * options menu when the value changed or a refresh was asked for.
 */
package com.lorvivio.android.newsplus.premium;

import android.app.Activity;
import android.content.Context;
import android.support.v7.app.AppCompatActivity;
import android.widget.Toast;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;

import java.util.List;

/**
 * Premium licence check. It asks the app store's billing which in-app products the user owns
 * and keeps the answer in the premium flag of the preferences: premium is on only while the store
 * reports the premium product as owned.
 */
public class LicenseUtils implements PurchasesUpdatedListener, BillingClientStateListener {

	public static final String SKU_PREMIUM = "premium";

	/**
	 * The activity is needed for the purchase flow, toasts and menu invalidation; its application
	 * context builds the client and reaches the preferences.
	 */
	private final Activity mActivity;
	private BillingClient mBillingClient;
	/**
	 * Work waiting for the store connection: a check (true = refresh the menu afterwards) and/or
	 * a purchase flow.
	 */
	private boolean mCheckPending;
	/**
	 * Stays true from the first refreshing request until updatePremium performs a refresh, so a
	 * later plain check still refreshes.
	 */
	private boolean mRefreshMenu;
	private boolean mPurchasePending;

	public LicenseUtils(Activity activity) {
		mActivity = activity;
	}

	public void checkPremium() {
		checkPremium(false);
	}

	/**
	 * Asks the store again. With refreshMenu the activity's menu is rebuilt once the answer is in,
	 * so entries that depend on premium follow it.
	 */
	public void checkPremium(boolean refreshMenu) {
		mCheckPending = true;
		// The OR keeps an earlier refresh request when a later call passes false.
		mRefreshMenu |= refreshMenu;
		connect();
	}

	/**
	 * Starts the store's purchase flow for the premium product; its outcome arrives in
	 * onPurchasesUpdated.
	 */
	public void purchase() {
		mPurchasePending = true;
		connect();
	}

	public void destroy() {
		if (mBillingClient != null) {
			// Set to null so that a later check or purchase builds a new client in connect.
			mBillingClient.endConnection();
			mBillingClient = null;
		}
	}

	private void connect() {
		if (mBillingClient == null) {
			mBillingClient = BillingClient.newBuilder(mActivity.getApplicationContext()).setListener(this).build();
		}
		// If setup fails, nothing runs and the pending flags stay set, so they run on the next
		// successful connect.
		if (mBillingClient.isReady()) {
			runPending();
		} else {
			mBillingClient.startConnection(this);
		}
	}

	private void runPending() {
		if (mCheckPending) {
			// Cleared before the query so each request runs once, even when runPending is reached
			// again through a callback.
			mCheckPending = false;
			Purchase.PurchasesResult result = mBillingClient.queryPurchases(BillingClient.SkuType.INAPP);
			// Only a definite answer of the store changes the flag; without one it stays as it was.
			if (result.getResponseCode() == BillingClient.BillingResponse.OK) {
				updatePremium(result.getPurchasesList());
			}
		}
		if (mPurchasePending) {
			mPurchasePending = false;
			BillingFlowParams params = BillingFlowParams.newBuilder().setSku(SKU_PREMIUM).setType(BillingClient.SkuType.INAPP).build();
			mBillingClient.launchBillingFlow(mActivity, params);
		}
	}

	private void updatePremium(List<Purchase> purchases) {
		boolean premium = false;
		// A null list counts as no purchases and turns premium off, as does a list that holds no
		// item with the premium sku.
		if (purchases != null) {
			for (Purchase p : purchases) {
				if (SKU_PREMIUM.equals(p.getSku())) {
					premium = true;
					break;
				}
			}
		}

		Context c = mActivity.getApplicationContext();
		// Compared before writing, so the menu is rebuilt only on a real change unless a refresh
		// was asked for.
		boolean changed = Prefs.hasPremiumAccess(c) != premium;
		Prefs.setPremiumAccess(c, premium);

		// A finishing activity is left alone; mRefreshMenu then stays set and is honoured by a
		// later answer.
		if ((changed || mRefreshMenu) && !mActivity.isFinishing()) {
			mRefreshMenu = false;
			if (mActivity instanceof AppCompatActivity) {
				((AppCompatActivity) mActivity).supportInvalidateOptionsMenu();
			} else {
				mActivity.invalidateOptionsMenu();
			}
		}
	}

	@Override
	public void onBillingSetupFinished(int responseCode) {
		// mBillingClient is null after destroy, so a setup result that arrives late does nothing.
		if (responseCode == BillingClient.BillingResponse.OK && mBillingClient != null) {
			runPending();
		}
	}

	@Override
	public void onBillingServiceDisconnected() {
	}

	@Override
	public void onPurchasesUpdated(int responseCode, List<Purchase> purchases) {
		// A new purchase, or one the store says is owned already, is confirmed by asking the store
		// for what is owned.
		if (responseCode == BillingClient.BillingResponse.OK || responseCode == BillingClient.BillingResponse.ITEM_ALREADY_OWNED) {
			checkPremium(true);
		} else if (responseCode != BillingClient.BillingResponse.USER_CANCELED && !mActivity.isFinishing()) {
			Toast.makeText(mActivity, R.string.home_msg_purchase_unavailable, Toast.LENGTH_LONG).show();
		}
	}
}
