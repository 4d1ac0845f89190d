/*
 * Shows a dialog of every activity that accepts a plain-text share, loading the entries on a
 * background task while a loading view is visible; a tap sends the share straight to the chosen
 * activity. createShareIntent builds the same intent for the query and for the launch, so the
 * listed apps are exactly those that can take what is sent. After the launch, the listener hears
 * of the pick along with the checkbox state at that moment, and then the dialog closes.
 */
package com.lorvivio.android.view;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AppCompatDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.R;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * "Send to" chooser: lists the apps that take a shared text (ACTION_SEND, text/plain), sends the
 * title and text to the one picked, and tells the ReadyListener which activity was picked and
 * whether "set default" was checked.
 */
public class IntentChooserDialog extends AppCompatDialog {

	public interface ReadyListener {
		/**
		 * @param componentName class name of the picked activity
		 * @param setDefault whether the pick should be remembered
		 */
		void ready(Context context, String componentName, boolean setDefault);
	}

	/**
	 * Starts the chosen app and supplies the package manager and the inflater for the rows.
	 */
	private final Activity mActivity;
	private final String mTitle;
	private final String mText;
	private final ReadyListener mReadyListener;

	private ListView mListView;
	private View mLoading;
	private CheckBox mDefaultCheck;

	public IntentChooserDialog(Activity activity, String title, String text, ReadyListener readyListener) {
		super(activity);
		mActivity = activity;
		mTitle = title;
		mText = text;
		mReadyListener = readyListener;
	}

	/**
	 * The intent the listed apps answer, with the title as subject and the text.
	 */
	private Intent createShareIntent() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		intent.setType("text/plain");
		intent.putExtra(Intent.EXTRA_SUBJECT, mTitle);
		intent.putExtra(Intent.EXTRA_TEXT, mText);
		return intent;
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.dialog_intent_chooser);
		setTitle(R.string.txt_send_to);

		// The layout must provide these three ids; otherwise findViewById returns null and the
		// calls that follow fail.
		mListView = (ListView) findViewById(android.R.id.list);
		mLoading = findViewById(R.id.loading);
		mDefaultCheck = (CheckBox) findViewById(R.id.default_check);

		mListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				AppEntry entry = (AppEntry) parent.getItemAtPosition(position);
				Intent intent = createShareIntent();
				// Naming both package and class sends the intent to that one activity, without the
				// system chooser.
				intent.setClassName(entry.packageName, entry.activityName);
				mActivity.startActivity(intent);
				if (mReadyListener != null) {
					// Reports only the class name, not the package, and reads the checkbox at the
					// moment of the tap.
					mReadyListener.ready(mActivity, entry.activityName, mDefaultCheck.isChecked());
				}
				// Dismissed after the listener, so the listener runs while the dialog is still
				// showing.
				dismiss();
			}
		});

		// Started after the click listener is set; the list gets its adapter only in
		// onPostExecute.
		new LoadAppsTask().execute();
	}

	private static class AppEntry implements Comparable<AppEntry> {
		String packageName;
		String activityName;
		CharSequence label;
		Drawable icon;

		@Override
		public int compareTo(AppEntry another) {
			// Case-insensitive, so "alpha" sorts before "Beta". Labels are never null here,
			// because the loader falls back to the class name.
			return label.toString().compareToIgnoreCase(another.label.toString());
		}
	}

	/**
	 * Labels and icons are loaded away from the UI thread; the loading view shows meanwhile.
	 */
	private class LoadAppsTask extends AsyncTask<Void, Void, List<AppEntry>> {
		@Override
		protected List<AppEntry> doInBackground(Void... params) {
			PackageManager pm = mActivity.getPackageManager();
			// The same intent as the launch, so exactly the activities able to receive it are
			// listed.
			List<ResolveInfo> resInfo = pm.queryIntentActivities(createShareIntent(), 0);
			List<AppEntry> apps = new ArrayList<AppEntry>();
			for (ResolveInfo info : resInfo) {
				AppEntry entry = new AppEntry();
				entry.packageName = info.activityInfo.packageName;
				entry.activityName = info.activityInfo.name;
				entry.label = info.loadLabel(pm);
				// Keeps compareTo from meeting a null label.
				if (entry.label == null) entry.label = entry.activityName;
				entry.icon = info.loadIcon(pm);
				apps.add(entry);
			}
			// Sorted in the background, so the UI thread receives a ready list.
			Collections.sort(apps);
			return apps;
		}

		@Override
		protected void onPostExecute(List<AppEntry> apps) {
			// Runs on the UI thread. An empty result still hides the loading view and leaves an
			// empty list.
			mLoading.setVisibility(View.GONE);
			mListView.setAdapter(new AppsAdapter(apps));
		}
	}

	private class AppsAdapter extends ArrayAdapter<AppEntry> {
		AppsAdapter(List<AppEntry> apps) {
			super(mActivity, R.layout.dialog_intent_chooser_row, apps);
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			View v = convertView;
			// A row is inflated only when no recycled view is offered; attachToRoot false lets the
			// list add the row itself.
			if (v == null) {
				v = LayoutInflater.from(mActivity).inflate(R.layout.dialog_intent_chooser_row, parent, false);
			}
			AppEntry entry = getItem(position);
			((TextView) v.findViewById(R.id.name)).setText(entry.label);
			((ImageView) v.findViewById(R.id.icon)).setImageDrawable(entry.icon);
			return v;
		}
	}
}
