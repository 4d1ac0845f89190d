/*
 * Offers four checkboxes and, on OK, runs a background task that deletes what was ticked and then
 * refreshes the lists and widgets. The tick states live in mChecked, whose indexes match the
 * CLEAR_* constants and the order of home_clear_cache_labels. The component name, a flattened
 * ComponentName string or null for news, decides whose offline copies and database are removed.
 * CLEAR_ALL implies the image and offline steps and replaces the per-source database deletion with
 * deletion of every database.
 */
package com.lorvivio.android.newsplus.ui.fragment;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.app.AlertDialog;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.reader.ReaderHelper;

/**
 * Clears caches and data of the current source: Google News when the component name is null,
 * else the extension it names. The choices are the image cache, the offline articles, the
 * source's articles (its database) and all data of every source.
 */
public class ClearCacheDialog extends DialogFragment {

	/**
	 * These values are indexes into mChecked and into the label array.
	 */
	public static final int CLEAR_IMAGES = 0;
	public static final int CLEAR_OFFLINE = 1;
	public static final int CLEAR_DATABASE = 2;
	public static final int CLEAR_ALL = 3;

	private String mComponentName;
	/**
	 * One entry per constant, all false when the dialog opens.
	 */
	private final boolean[] mChecked = new boolean[4];

	public static void start(FragmentManager fm, String componentName) {
		ClearCacheDialog dialog = new ClearCacheDialog();
		Bundle args = new Bundle();
		args.putString("componentName", componentName);
		dialog.setArguments(args);
		dialog.show(fm, "fragment_clear_cache");
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		mComponentName = getArguments() != null ? getArguments().getString("componentName") : null;

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.home_clear_cache_title)
				.setMultiChoiceItems(R.array.home_clear_cache_labels, mChecked, new DialogInterface.OnMultiChoiceClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which, boolean isChecked) {
						mChecked[which] = isChecked;
					}
				})
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// A copy is passed so the task works on the choices as they were when OK
						// was tapped.
						new ClearTask(getActivity(), mComponentName, mChecked.clone()).execute();
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	private static class ClearTask extends AsyncTask<Void, Void, Void> {
		private final Context mContext;
		private final String mComponentName;
		private final boolean[] mChoices;
		private ProgressDialog mBusy;

		ClearTask(Context activity, String componentName, boolean[] choices) {
			// The deletions run on the application context; the activity is used only to show the
			// progress dialog.
			mContext = activity.getApplicationContext();
			mComponentName = componentName;
			mChoices = choices;
			// Not cancelable, so it stays up until onPostExecute dismisses it.
			mBusy = ProgressDialog.show(activity, null, activity.getText(R.string.msg_running), true, false);
		}

		@Override
		protected Void doInBackground(Void... params) {
			Context c = mContext;
			// CLEAR_ALL counts as ticking each step.
			if (mChoices[CLEAR_IMAGES] || mChoices[CLEAR_ALL]) {
				AppHelper.deleteImageCache(c);
			}
			if (mChoices[CLEAR_OFFLINE] || mChoices[CLEAR_ALL]) {
				// News offline copies are removed on any offline choice, even when an extension is
				// the current source.
				NewsHelper.deleteOfflineCache(c);
				if (mComponentName != null) {
					// An extension's offline copies are keyed by the package part of its component
					// name.
					ReaderHelper.deleteOfflineCache(c, ComponentName.unflattenFromString(mComponentName).getPackageName());
				}
			}
			// Deleting every database makes the per-source branch unnecessary, so it is skipped.
			if (mChoices[CLEAR_ALL]) {
				AppHelper.deleteAllDatabases(c);
			} else if (mChoices[CLEAR_DATABASE]) {
				if (mComponentName == null) {
					NewsHelper.deleteDatabase(c);
				} else {
					ReaderHelper.deleteDatabase(c, mComponentName);
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			try {
				if (mBusy.isShowing()) mBusy.dismiss();
			} catch (Exception e) {
				// the activity is gone already
			}
			// lists and widgets show what is left
			AppHelper.refreshUI(mContext, true);
		}
	}
}
