/*
 * Edits one tag's name, sync-exclusion flag and hidden flag in a dialog. onCreate looks the tag up
 * by uid; if it is missing, a toast appears and the dialog closes, and onCreateView then leaves
 * the widgets unset. OK starts SaveTagTask, which calls editTag in the background and updates the
 * shared item filter when that filter shows this tag. Back on the UI thread, the task closes the
 * progress dialog, calls the save listener and closes the dialog.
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
import android.widget.CheckBox;
import android.widget.EditText;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.provider.Tag;
import com.lorvivio.android.util.AndroidUtils;

public class TagEditDialog extends DialogFragment implements View.OnClickListener {

	/**
	 * This is called after every save attempt that reaches onPostExecute, failed ones included,
	 * because errors only produce a toast.
	 */
	public interface OnSaveListener {
		public void onSave();
	}

	/**
	 * Created with the dialog, so its posts run on that thread; SaveTagTask uses it to show
	 * errors.
	 */
	final Handler mHandler = new Handler();

	private String mTagUid;
	private OnSaveListener mOnSaveListener;
	private EditText nameText;
	private CheckBox excludeCheck;
	/**
	 * The tag being edited; it stays null when the lookup fails, and the save path then does
	 * nothing.
	 */
	private Tag mIntentTag;
	private CheckBox hideCheck;
	protected ProgressDialog mBusy;

	public TagEditDialog() {

	}

	/**
	 * The uid is kept in the arguments too, so a dialog recreated through the no-arg constructor
	 * finds the tag again; the listener lives only in its field and is lost then.
	 */
	public TagEditDialog(String tag, OnSaveListener onSaveListener) {
		mTagUid = tag;
		mOnSaveListener = onSaveListener;
		Bundle args = new Bundle();
		args.putString("tagUid", tag);
		setArguments(args);
	}

	/**
	 * The dialog is committed allowing state loss; if anything throws, no dialog opens.
	 */
	public static void start(FragmentManager fm, String tag,
			OnSaveListener onSaveListener) {
		try {
			DialogFragment newFragment = new TagEditDialog(tag, onSaveListener);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(newFragment, "fragment_tag_edit");
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The argument value overrides the field, so a recreated dialog looks up the same tag.
		if (getArguments() != null) mTagUid = getArguments().getString("tagUid");

		if (mTagUid != null) {
			mIntentTag = ReaderVar.getSharedReaderManager(getActivity())
					.getTagBy("uid", mTagUid, false);
		}

		if (mIntentTag == null) {
			AndroidUtils.showToast(getActivity(),
					getText(R.string.tag_not_found));
			dismiss();
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.tag_edit,
				container);

		// the dialog is already being dismissed when the tag was not found
		if (mIntentTag == null)
			return v;
		
		getDialog().setTitle(R.string.menu_preference);
		
		nameText = (EditText) v.findViewById(R.id.name);
		nameText.setText(mIntentTag.toLabel(getActivity()));
		// A system label keeps its text but cannot be edited; the text is still passed to editTag
		// unchanged.
		if (mIntentTag.isSystemLabel())
			nameText.setEnabled(false);

		excludeCheck = (CheckBox) v.findViewById(R.id.sync_excluded);
		excludeCheck.setChecked(mIntentTag.syncExcluded);

		// For a search filter tag the exclusion box is hidden, yet its checked state is still
		// passed to editTag.
		if (mIntentTag.type == Tag.TYPE_TAG_FILTER)
			excludeCheck.setVisibility(View.GONE);

		hideCheck = (CheckBox) v.findViewById(R.id.hide);
		hideCheck.setChecked(mIntentTag.hidden);

		v.findViewById(R.id.cancel_button).setOnClickListener(this);
		v.findViewById(R.id.ok_button).setOnClickListener(this);

		return v;
	}

	private class SaveTagTask extends AsyncTask<Void, Void, Void> {
		protected void onPreExecute() {
			// Without an activity no progress dialog is shown, and doInBackground returns at once.
			if (getActivity() == null)
				return;

			mBusy = ProgressDialog.show(getActivity(), null,
					getText(R.string.msg_saving), true, true);
		}

		@Override
		protected Void doInBackground(Void... args) {
			if (getActivity() == null || mIntentTag == null)
				return null;

			Context c = getActivity().getApplicationContext();

			try {
				ReaderManager rman = ReaderVar.getSharedReaderManager(c);

				// The name and both checkbox states are passed exactly as they are in the widgets.
				rman.editTag(mIntentTag, nameText.getText().toString(),
						excludeCheck.isChecked(), hideCheck.isChecked());

				// Only when the active tag filter is this tag is it replaced by the edited tag object.
				if (ReaderHelper.itemFilter.tag != null && mIntentTag.uid.equals(ReaderHelper.itemFilter.tag.uid))
					ReaderHelper.itemFilter.tag = mIntentTag;
			} catch (final Exception e) {
				// shown on the UI thread
				mHandler.post(new Runnable() {
					@Override
					public void run() {
						AndroidUtils.showToast(c, e.getLocalizedMessage());
					}
				});
			}
			return null;
		}

		protected void onPostExecute(Void result) {
			if (getActivity() == null)
				return;

			// The progress dialog is dismissed only while it is showing and the activity is not
			// finishing.
			if (mBusy != null && mBusy.isShowing()
					&& !getActivity().isFinishing())
				mBusy.dismiss();

			if (mOnSaveListener != null)
				mOnSaveListener.onSave();

			// State loss is allowed because the task may finish after the activity has saved its
			// state.
			dismissAllowingStateLoss();
		};

	}

	private void saveTag() {
		// Without an activity or a loaded tag, no save task is started.
		if (getActivity() == null || mIntentTag == null)
			return;

		new SaveTagTask().execute();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.cancel_button:
			dismiss();
			break;
		case R.id.ok_button:
			saveTag();
			break;
		default:
			break;
		}
	}
}
