/*
 * Hosts one page fragment at a time in welcome_content: the intent picks the first page, and the
 * about and change-log buttons swap it afterwards. showPage replaces the fragment under a single
 * tag and marks the matching button selected, so the buttons follow the page shown. The feedback
 * button opens a list dialog and passes the tapped row to AppHelper.doFeedback.
 */
package com.lorvivio.android.newsplus.ui;

import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ui.fragment.AboutFragment;
import com.lorvivio.android.newsplus.ui.fragment.ChangeLogFragment;

/**
 * About, change log and feedback. It opens on the about page, or on the change log when started
 * with startChangeLog (after an app upgrade). The feedback button lists the feedback channels of
 * AppHelper.doFeedback.
 */
public class WelcomeActivity extends AppCompatActivity implements View.OnClickListener {

	/**
	 * One tag for both pages, so each replace leaves exactly one page fragment in the container.
	 */
	private static final String TAG_PAGE = "fragment_welcome_page";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.welcome);

		findViewById(R.id.about_button).setOnClickListener(this);
		findViewById(R.id.changelog_button).setOnClickListener(this);
		findViewById(R.id.feedback_button).setOnClickListener(this);

		// after a recreation the fragment manager restores the page shown before
		if (savedInstanceState == null) {
			// A missing or false extra opens the about page.
			showPage(getIntent().getBooleanExtra("startChangeLog", false) ? new ChangeLogFragment() : new AboutFragment());
		}
	}

	private void showPage(Fragment page) {
		// replace removes whatever page the container held. commit is asynchronous, so the new
		// page appears after this method returns, while the selection states below change at once.
		getSupportFragmentManager().beginTransaction().replace(R.id.welcome_content, page, TAG_PAGE).commit();
		// The page is one of the two types, so exactly one of the two buttons ends up selected.
		findViewById(R.id.about_button).setSelected(page instanceof AboutFragment);
		findViewById(R.id.changelog_button).setSelected(page instanceof ChangeLogFragment);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
			case R.id.about_button:
				showPage(new AboutFragment());
				break;
			case R.id.changelog_button:
				showPage(new ChangeLogFragment());
				break;
			case R.id.feedback_button:
				// the list positions are the indexes AppHelper.doFeedback takes
				new AlertDialog.Builder(this)
						.setTitle(R.string.home_feedback_title)
						.setItems(R.array.home_feedback_labels, new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								// which is the zero-based row of home_feedback_labels.
								AppHelper.doFeedback(WelcomeActivity.this, which);
							}
						})
						.show();
				break;
		}
	}
}
