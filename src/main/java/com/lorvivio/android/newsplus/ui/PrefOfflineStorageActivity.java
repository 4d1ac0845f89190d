/*
 * Lets the user choose where offline article and image caches are stored: either the default
 * external storage directory or one writable storage root picked from a spinner. onCreate reads
 * the saved location from Prefs, fills the spinner and sets the radio buttons, and
 * onRadioButtonClicked shows or hides the spinner. OK passes the old and new locations to
 * MoveDataTask. That task copies the NewsPlus cache directories off the UI thread behind a
 * progress dialog. Only when the move succeeds does it save the new location and close the screen;
 * otherwise it shows the exception message as a toast.
 */
package com.lorvivio.android.newsplus.ui;

import android.app.ProgressDialog;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.text.TextUtils;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.RadioButton;
import android.widget.Spinner;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.reader.ui.AbstractDialogActivity;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.IOUtilities;
import com.lorvivio.android.util.StorageUtils;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;

public class PrefOfflineStorageActivity extends AbstractDialogActivity implements View.OnClickListener {

	/**
	 * Location saved when the screen opened; null means the automatic default. It is later passed
	 * as the source of the move.
	 */
	private String			currentStorage;
	private Spinner			storageSpinner;
	/**
	 * Use the default external storage directory as cache location
	 */
	private RadioButton		autoRadio;
	private RadioButton		manualRadio;
	/**
	 * Set in onPreExecute and dismissed in onPostExecute, so it exists only while a move runs.
	 */
	protected ProgressDialog	mBusy;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		setTitle(R.string.preference_cache_offline_location_title);
		setContentView(R.layout.pref_offline_storage);

		findViewById(R.id.ok).setOnClickListener(this);
		findViewById(R.id.cancel).setOnClickListener(this);
		autoRadio = (RadioButton) findViewById(R.id.radio_auto);
		manualRadio = (RadioButton) findViewById(R.id.radio_manual);
		storageSpinner = (Spinner) findViewById(R.id.storages);

		// restore saved location
		currentStorage = Prefs.getOfflineCacheLocation(this);
		autoRadio.setChecked(currentStorage == null);
		// A null saved value selects automatic mode with the spinner hidden; any other value
		// selects manual mode with the spinner shown.
		if (currentStorage == null) {
			autoRadio.setChecked(true);
			manualRadio.setChecked(false);
			storageSpinner.setVisibility(View.GONE);
		} else {
			autoRadio.setChecked(false);
			manualRadio.setChecked(true);
			storageSpinner.setVisibility(View.VISIBLE);
		}

		// prepare spinner, only offer writable storage roots
		Set<String> mounts = StorageUtils.getStorageDirectories(this);
		List<String> dirs = new ArrayList<String>();
		for (String mnt : mounts) {
			// ignore usb drives and emulated storage
			if (mnt.contains("usbdisk"))
				continue;
			if (mnt.contains("emulated"))
				continue;

			File dir = new File(mnt);
			// Only roots that exist and are writable are listed, so the list can be empty and the
			// spinner then has no items.
			if (dir.exists() && dir.canWrite()) {
				dirs.add(mnt);
			}
		}

		ArrayAdapter<String> adapter = new ArrayAdapter<String>(this, android.R.layout.simple_spinner_item, dirs.toArray(new String[0]));
		adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
		storageSpinner.setAdapter(adapter);

		// restore selection
		if (currentStorage != null && dirs.size() > 0) {
			boolean found = false;
			int index = 0;
			for (String path : dirs) {
				if (path.equals(currentStorage)) {
					found = true;
					break;
				}
				index++;
			}

			// If the saved path is no longer listed, the first root is selected instead, and
			// pressing OK in manual mode would move the data there.
			storageSpinner.setSelection(found ? index : 0);
		}
	}

	/**
	 * Acts only when a button becomes checked, because the newly checked button's own event sets
	 * the spinner visibility.
	 */
	public void onRadioButtonClicked(View view) {
		boolean checked = ((RadioButton) view).isChecked();

		// Check which radio button was clicked
		switch (view.getId()) {
		case R.id.radio_auto:
			if (checked)
				storageSpinner.setVisibility(View.GONE);
			break;
		case R.id.radio_manual:
			if (checked)
				storageSpinner.setVisibility(View.VISIBLE);
			break;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel:
			finish();
			break;

		case R.id.ok:
			// Null stands for the automatic default location.
			String storage = null;
			if (autoRadio.isChecked()) {
				// Automatic was chosen and was already in use, so there is nothing to move and the
				// preference is left unchanged.
				if (TextUtils.isEmpty(currentStorage)) {
					finish();
					break;
				}
			} else {
				Object selected = storageSpinner.getSelectedItem();
				storage = selected != null ? selected.toString() : null;
				// An empty spinner yields no selection, and the target falls back to the default
				// location.
				if (TextUtils.isEmpty(storage)) {
					storage = null;
				}
			}

			// Argument order is source first, then target; doInBackground reads them by position.
			new MoveDataTask().execute(currentStorage, storage);
			break;
		}
	}

	private class MoveDataTask extends AsyncTask<String, Void, Boolean> {
		String	storage	= null;
		String	error	= null;

		@Override
		protected void onPreExecute() {
			// The dialog is indeterminate and not cancelable, so it stays up until onPostExecute.
			mBusy = ProgressDialog.show(PrefOfflineStorageActivity.this, null, getText(R.string.msg_move_offline_contents), true, false);

		}

		@Override
		protected Boolean doInBackground(String... args) {
			String from = args[0];
			String to = args[1];
			// The unresolved target is kept, so automatic mode is saved as null rather than as the
			// resolved path.
			storage = to;

			if (from == null)
				from = Environment.getExternalStorageDirectory().getAbsolutePath();
			if (to == null)
				to = Environment.getExternalStorageDirectory().getAbsolutePath();

			// When both paths resolve to the same directory, for example a manual pick of the
			// default root, nothing is copied and the task still reports success.
			if (!from.equals(to)) {
				try {
					File cacheSource = new File(from + "/NewsPlus/.cache/");
					if (cacheSource.exists()) {
						// Copy runs before delete, and the delete waits until the image cache has
						// moved too, so a failed copy leaves the source trees in place.
						IOUtilities.copyDirectory(cacheSource, new File(to + "/NewsPlus/.cache/"));
					}

					// Not reached if the first copy throws, leaving the image cache where it was.
					File fromSource = new File(from + "/NewsPlus/.image-cache/");
					if (fromSource.exists()) {
						IOUtilities.copyDirectory(fromSource, new File(to + "/NewsPlus/.image-cache/"));
						IOUtilities.deleteDirectory(fromSource);
					}
					// Reached only after both copies have succeeded.
					IOUtilities.deleteDirectory(cacheSource);
				} catch (IOException e) {
					e.printStackTrace();

					error = e.getLocalizedMessage();
					return false;
				}
			}

			return true;
		}

		@Override
		protected void onPostExecute(Boolean result) {
			if (mBusy != null && mBusy.isShowing())
				mBusy.dismiss();

			// On failure the preference keeps the old location and the screen stays open.
			if (result) {
				Prefs.setOfflineCacheLocation(PrefOfflineStorageActivity.this, storage);
				finish();
			} else {
				AndroidUtils.showToast(PrefOfflineStorageActivity.this, error);
			}
		}

	}

}
