/*
 * Shows an editing dialog for one subscription, looked up by id, and writes the edited settings
 * back through the shared reader manager. onCreate loads the subscription into mIntentSub,
 * onCreateView fills the name field, checkboxes and spinners from it, and the OK button starts
 * SaveSubTask. That task reads the widgets into a new Subscription, hands the old and new ones to
 * editSubscription, and then calls the OnSaveListener and closes the dialog. Each spinner keeps
 * position 0 for the stored value -1 and shifts every other value up by one.
 */
package com.lorvivio.android.newsplus.reader.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.Spinner;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.util.AndroidUtils;

/**
 * Fields are assigned in lifecycle order: mSubId and mIntentSub in onCreate, the widgets in
 * onCreateView. SaveSubTask reads them only after an OK click.
 */
public class SubEditDialog extends DialogFragment implements View.OnClickListener {
	/**
	 * Zero means no subscription. onCreate looks one up only for ids above zero.
	 */
	private long	mSubId		= 0;

	/**
	 * The system recreates the dialog with this constructor: mSubId then comes from the arguments
	 * and no listener is set. Without arguments onCreate finds no subscription and dismisses it.
	 */
	public SubEditDialog() {

	}

	/**
	 * The id is kept in the arguments too, so a dialog recreated by the system finds the
	 * subscription again; the listener lives only in its field and is lost then.
	 */
	public SubEditDialog(long subId, OnSaveListener listener) {
		mSubId = subId;
		mOnSaveListener = listener;
		Bundle args = new Bundle();
		args.putLong("subId", subId);
		setArguments(args);
	}

	/**
	 * The dialog is committed with commitAllowingStateLoss, so it can still be added after the
	 * activity has saved its state. Any exception is swallowed, and the dialog then just does not
	 * appear.
	 */
	public static void start(FragmentManager fm, long subId, OnSaveListener listener) {
		try {
			DialogFragment f = new SubEditDialog(subId, listener);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(f, "fragment_sub_edit");
			ft.commitAllowingStateLoss();
		} catch (Exception e) {}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The argument overrides the field, so a dialog rebuilt through the empty constructor gets
		// back the id it was created with.
		if (getArguments() != null) mSubId = getArguments().getLong("subId");

		Context c = getActivity().getApplicationContext();
		if (mSubId > 0) {
			mIntentSub = ReaderVar.getSharedReaderManager(c).getSubBy("_id", String.valueOf(mSubId), false);
		}

		// This covers both an id of zero or below and a lookup that found nothing. The dialog
		// reports this and closes itself.
		if (mIntentSub == null) {
			AndroidUtils.showToast(getActivity(), getText(R.string.sub_not_found));
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.sub_edit, container);

		getDialog().setTitle(R.string.menu_preference);

		// Without a subscription no widget fields are bound, so they stay null and saving must not
		// be reached.
		if (mIntentSub != null) {
			nameText = (EditText) view.findViewById(R.id.name);
			nameText.setText(mIntentSub.title);

			excludeCheck = (CheckBox) view.findViewById(R.id.sync_excluded);
			excludeCheck.setChecked(mIntentSub.syncExcluded);

			hideCheck = (CheckBox) view.findViewById(R.id.hide);
			hideCheck.setChecked(mIntentSub.hidden);

			notificationCheck = (CheckBox) view.findViewById(R.id.notification);
			notificationCheck.setChecked(mIntentSub.notification);

			imageFitCheck = (CheckBox) view.findViewById(R.id.image_fit);
			imageFitCheck.setChecked(mIntentSub.imageFit);

			javascriptCheck = (CheckBox) view.findViewById(R.id.javascript);
			javascriptCheck.setChecked(mIntentSub.javascript);

			view.findViewById(R.id.cancel_button).setOnClickListener(this);
			view.findViewById(R.id.ok_button).setOnClickListener(this);

			// All five spinners use the same mapping. Label entry 0 stands for -1 and entry k+1
			// for stored value k. For example, offlineContent 2 selects position 3, and -1 selects
			// position 0.
			offlineSpinner = (Spinner) view.findViewById(R.id.offline_spinner);
			ArrayAdapter adapter = ArrayAdapter.createFromResource(getActivity(), R.array.sub_offline_reading_labels, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			offlineSpinner.setAdapter(adapter);
			offlineSpinner.setSelection(mIntentSub.offlineContent == -1 ? 0 : mIntentSub.offlineContent + 1);

			displaySpinner = (Spinner) view.findViewById(R.id.display_spinner);
			adapter = ArrayAdapter.createFromResource(getActivity(), R.array.sub_display_content_labels, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			displaySpinner.setAdapter(adapter);
			displaySpinner.setSelection(mIntentSub.displayContent == -1 ? 0 : mIntentSub.displayContent + 1);

			loadLinkSpinner = (Spinner) view.findViewById(R.id.load_link_spinner);
			adapter = ArrayAdapter.createFromResource(getActivity(), R.array.sub_load_link_labels, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			loadLinkSpinner.setAdapter(adapter);
			loadLinkSpinner.setSelection(mIntentSub.linkFormat == -1 ? 0 : mIntentSub.linkFormat + 1);

			readingModeSpinner = (Spinner) view.findViewById(R.id.reading_mode_spinner);
			adapter = ArrayAdapter.createFromResource(getActivity(), R.array.sub_reading_mode_labels, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			readingModeSpinner.setAdapter(adapter);
			readingModeSpinner.setSelection(mIntentSub.autoReadability == -1 ? 0 : mIntentSub.autoReadability + 1);

			userAgentSpinner = (Spinner) view.findViewById(R.id.user_agent_spinner);
			adapter = ArrayAdapter.createFromResource(getActivity(), R.array.sub_user_agent_labels, android.R.layout.simple_spinner_item);
			adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
			userAgentSpinner.setAdapter(adapter);
			userAgentSpinner.setSelection(mIntentSub.userAgent == -1 ? 0 : mIntentSub.userAgent + 1);
		}

		return view;
	}

	// ****************************************************************************
	// SAVE
	// ****************************************************************************

	protected ProgressDialog	mBusy;

	/**
	 * A new task is started for each OK click.
	 */
	private void saveSub() {
		new SaveSubTask().execute();
	}

	/**
	 * Runs the save off the UI thread. The progress dialog is shown before the work and removed
	 * afterwards, and the edit dialog is closed whether the save succeeded or not.
	 */
	private class SaveSubTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			// The arguments make the progress dialog indeterminate and cancelable. It is skipped
			// when the fragment is no longer attached.
			if (getActivity() != null) mBusy = ProgressDialog.show(getActivity(), null, SubEditDialog.this.getText(R.string.msg_saving), true, true);
		}

		@Override
		protected Void doInBackground(Void... in) {
			// A detached fragment has no activity, so nothing is saved. onPostExecute then also
			// skips its work.
			if (getActivity() != null) {
				Context c = getActivity().getApplicationContext();
				try {
					// clear cached subscription
					ReaderVar.removeCachedSub(Prefs.getReaderComponentName(c), mIntentSub.id);

					// The new Subscription carries only the values this form edits. The existing
					// mIntentSub is passed alongside it to editSubscription.
					Subscription newSub = new Subscription();
					newSub.title = nameText.getText().toString();
					// This reverses the mapping used when the form was filled. Position 0 gives
					// -1, and position 3 gives 2.
					newSub.offlineContent = offlineSpinner.getSelectedItemPosition() == 0 ? -1 : offlineSpinner.getSelectedItemPosition() - 1;
					newSub.displayContent = displaySpinner.getSelectedItemPosition() == 0 ? -1 : displaySpinner.getSelectedItemPosition() - 1;
					newSub.linkFormat = loadLinkSpinner.getSelectedItemPosition() == 0 ? -1 : loadLinkSpinner.getSelectedItemPosition() - 1;
					newSub.autoReadability = readingModeSpinner.getSelectedItemPosition() == 0 ? -1 : readingModeSpinner.getSelectedItemPosition() - 1;
					newSub.userAgent = userAgentSpinner.getSelectedItemPosition() == 0 ? -1 : userAgentSpinner.getSelectedItemPosition() - 1;
					newSub.syncExcluded = excludeCheck.isChecked();
					newSub.hidden = hideCheck.isChecked();
					newSub.notification = notificationCheck.isChecked();
					newSub.imageFit = imageFitCheck.isChecked();
					newSub.javascript = javascriptCheck.isChecked();

					ReaderVar.getSharedReaderManager(c).editSubscription(mIntentSub, newSub);
					// The filter is replaced only when it already holds a subscription. A filter
					// without one is left unchanged.
					if (ReaderHelper.itemFilter.sub != null) {
						ReaderHelper.itemFilter.sub = mIntentSub;
					}
				} catch (final Exception e) {
					// Errors are reported on the UI thread and not rethrown, so onPostExecute still
					// calls the listener and closes the dialog.
					mHandler.post(new Runnable() {
						@Override
						public void run() {
							AndroidUtils.showToast(c, e.getLocalizedMessage());
						}
					});
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void r) {
			if (getActivity() != null) {
				// The progress dialog is dismissed only while it is still showing and the activity
				// is not finishing.
				if (mBusy != null && mBusy.isShowing() && !getActivity().isFinishing()) {
					mBusy.dismiss();
				}
				// The listener is null for a dialog the system recreated, so no callback happens
				// then.
				if (mOnSaveListener != null) mOnSaveListener.onSave();
				// Closes the edit dialog only while it is still attached to an activity, also once
				// the activity has saved its state.
				dismissAllowingStateLoss();
			}
		}
	}

	// ****************************************************************************
	// HANDLER
	// ****************************************************************************

	final Handler					mHandler	= new Handler();
	/**
	 * Stays null when the lookup failed. In that case the form is never bound.
	 */
	private Subscription			mIntentSub;
	private EditText				nameText;
	private CheckBox				excludeCheck;
	private CheckBox				hideCheck;
	private CheckBox				notificationCheck;
	private Spinner					offlineSpinner;
	private Spinner					displaySpinner;
	private Spinner					loadLinkSpinner;
	private Spinner					readingModeSpinner;
	private Spinner					userAgentSpinner;
	private CheckBox				imageFitCheck;
	private CheckBox				javascriptCheck;
	/**
	 * Set only through the two-argument constructor, and never restored after recreation.
	 */
	private OnSaveListener	mOnSaveListener;

	@Override
	public void onClick(View v) {
		// Cancel closes the dialog without saving. OK starts the background save, which closes the
		// dialog when it finishes.
		switch (v.getId()) {
		case R.id.cancel_button:
			dismiss();
			break;

		case R.id.ok_button:
			saveSub();
			break;
		}

	}

	/**
	 * Called on the UI thread after each save attempt, including one whose error was only shown as
	 * a toast.
	 */
	public static interface OnSaveListener {
		public abstract void onSave();
	}

}
