/*
 * Shows whether premium is active and offers the buy button. onCreate wires the views, asks
 * LicenseUtils to check the purchase state and draws the stored state at once. A later answer from
 * the store redraws through supportInvalidateOptionsMenu. onDestroy releases the billing helper.
 */
package com.lorvivio.android.newsplus.ui;

import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.premium.LicenseUtils;

/**
 * Premium upgrade screen: tells what premium unlocks and starts the store's purchase flow. The
 * premium flag itself is only ever set from the store's answer (LicenseUtils).
 */
public class UpgradeActivity extends AppCompatActivity implements View.OnClickListener {

	private LicenseUtils mBilling;
	private TextView mStatusView;
	private Button mBuyButton;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.upgrade);
		setTitle(R.string.home_upgrade_title);

		mStatusView = (TextView) findViewById(R.id.status);
		mBuyButton = (Button) findViewById(R.id.buy_button);
		mBuyButton.setOnClickListener(this);

		mBilling = new LicenseUtils(this);
		// The state drawn just after this may still be the old stored one; updateViews runs again
		// once the check answers.
		mBilling.checkPremium(true);
		updateViews();
	}

	@Override
	public void supportInvalidateOptionsMenu() {
		super.supportInvalidateOptionsMenu();
		// LicenseUtils calls this once the store has answered
		updateViews();
	}

	private void updateViews() {
		Context c = getApplicationContext();
		boolean premium = Prefs.hasPremiumAccess(c);
		mStatusView.setText(premium ? R.string.home_upgrade_status_premium : R.string.home_upgrade_status_free);
		mBuyButton.setVisibility(premium ? View.GONE : View.VISIBLE);
		// The result tells the caller whether premium is active when this screen closes. It is set
		// again on every redraw, so the last state shown wins.
		setResult(premium ? RESULT_OK : RESULT_CANCELED);
	}

	@Override
	public void onClick(View v) {
		if (v.getId() == R.id.buy_button) {
			mBilling.purchase();
		}
	}

	@Override
	protected void onDestroy() {
		// mBilling is always set, because onCreate runs before onDestroy. It is released before
		// the superclass teardown.
		mBilling.destroy();
		super.onDestroy();
	}
}
