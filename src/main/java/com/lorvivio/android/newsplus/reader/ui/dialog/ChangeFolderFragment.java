/*
 * Shows the reader's tags as a checkbox list, each ticked where the subscription is already in
 * that folder, and applies the differences when the user presses done. onActivityCreated looks the
 * subscription up by its id and starts RefreshTask, which loads the linked tag uids into
 * mLinkedTags and builds one ListItem per tag in mTagList. Checkbox changes in TagsAdapter rows
 * write into those same ListItems. Done runs SaveFoldersTask, which compares the selected flags
 * with mLinkedTags and sends removals and additions through the shared ReaderManager. Add opens a
 * NewFolderDialog whose label goes to CreateLabelTask, which creates the folder, syncs and reloads
 * the list.
 */
package com.lorvivio.android.newsplus.reader.ui.dialog;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.newsplus.reader.provider.Tag;
import com.lorvivio.android.reader.api.ReaderException;
import com.lorvivio.android.reader.ui.dialog.NewFolderDialog;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.ListItem;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ChangeFolderFragment extends DialogFragment implements View.OnClickListener {
	private Subscription mSub;
	private long mSubId;

	/**
	 * Uids of the tags the subscription held at the last load; processLabel compares the
	 * checkboxes against this set to decide which calls to make.
	 */
	private Set<String> mLinkedTags = new HashSet<String>();
	/**
	 * One entry per tag, with url holding the tag uid and selected holding the checkbox state; the
	 * adapter is built on this same list object, so ticks land here.
	 */
	private ArrayList<ListItem> mTagList = new ArrayList<ListItem>();
	protected ProgressDialog mBusy;
	/**
	 * Last folder-call failure, written on a background thread and read and cleared in the
	 * onPostExecute of the save or create task.
	 */
	private Exception mSaveError;

	private ListView mListView;
	private TagsAdapter mAdapter;

	/**
	 * Needed so the framework can recreate the fragment; onCreate then takes the id from the
	 * arguments.
	 */
	public ChangeFolderFragment() {}

	/**
	 * Only an id above zero is looked up; any other value closes the dialog with a "not found"
	 * toast. The id is kept in the arguments too, so a recreated dialog finds the subscription again.
	 */
	public ChangeFolderFragment(long id) {
		mSubId = id;
		Bundle args = new Bundle();
		args.putLong("subId", id);
		setArguments(args);
	}

	/**
	 * Any exception thrown while showing is swallowed, so a failed show leaves no dialog and
	 * reports nothing.
	 */
	public static void show(FragmentManager fm, long subId) {
		try {
			new ChangeFolderFragment(subId).show(fm, "fragment_change_folder");
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// On recreation only the arguments survive, so they are the source of the id; on first
		// creation they hold the same value the constructor set.
		if (getArguments() != null) mSubId = getArguments().getLong("subId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.change_folder, container);
		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setItemsCanFocus(true);

		view.findViewById(R.id.done).setOnClickListener(this);
		view.findViewById(R.id.add).setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Context c = getActivity().getApplicationContext();
		if (mSubId > 0) {
			mSub = ReaderVar.getSharedReaderManager(c).getSubBy("_id", String.valueOf(mSubId), false);
		}

		if (mSub == null) {
			AndroidUtils.showToast(c, getText(R.string.sub_not_found));
			// Dismissing here means refresh never runs, and RefreshTask reads mSub.id, so it must
			// not run without a subscription.
			ChangeFolderFragment.this.dismiss();
		} else {
			getDialog().setTitle(mSub.title);
			refresh();
		}
	}

	/**
	 * Saves nothing extra; after recreation the id comes back from the arguments and the list is
	 * reloaded from the reader, so unsaved ticks are not kept.
	 */
	@Override
	public void onSaveInstanceState(Bundle outState) {
	}

	/**
	 * Runs on SaveFoldersTask's background thread. A ticked item not in mLinkedTags becomes an
	 * addition, an unticked item in it becomes a removal, and unchanged items make no call; for
	 * example, linked {a, b} with ticks on b and c gives removals [a] and additions [c].
	 */
	private void processLabel() {
		if (getActivity() == null) {
			return;
		}
		Context c = getActivity().getApplicationContext();
		ReaderManager rman = ReaderVar.getSharedReaderManager(c);

		List<String> addTags = new ArrayList<String>();
		List<String> removeTags = new ArrayList<String>();

		// The clone is shallow, so the loop reads the same ListItems the checkboxes write to.
		ArrayList<ListItem> list = (ArrayList<ListItem>) mTagList.clone();

		for (ListItem item : list) {
			if (item.selected && !mLinkedTags.contains(item.url)) {
				addTags.add(item.url);
			} else if (!item.selected && mLinkedTags.contains(item.url)) {
				removeTags.add(item.url);
			}
		}

		// Removals go first, and each call has its own try, so a failed removal still lets the
		// additions run. The last failure is kept for SaveFoldersTask to show.
		try {
			if (removeTags.size() > 0) {
				rman.removeFolders(mSub, removeTags.toArray(new String[removeTags.size()]));
			}
		} catch (Exception e) {
			e.printStackTrace();
			mSaveError = e;
		}
		try {
			if (addTags.size() > 0) {
				rman.addFolders(mSub, addTags.toArray(new String[addTags.size()]));
			}
		} catch (Exception e) {
			e.printStackTrace();
			mSaveError = e;
		}

		AppHelper.refreshUI(c, true);

	}

	private class RefreshTask extends AsyncTask<Void, Void, ArrayList<ListItem>> {

		@Override
		protected void onPreExecute() {
			mTagList.clear();
			mLinkedTags.clear();
		}

		@Override
		protected ArrayList<ListItem> doInBackground(Void... params) {
			if (getActivity() == null) {
				return null;
			}
			Context c = getActivity().getApplicationContext();

			// Every linked uid goes into the set, even one missing from the tag list below; such a
			// uid never gets a row, so processLabel never removes it.
			List<String> linkedTags = ReaderVar.getSharedReaderManager(c).getTagsBySubId(mSub.id);
			for (String uid : linkedTags) {
				mLinkedTags.add(uid);
			}

			ArrayList<ListItem> tags = new ArrayList<ListItem>();
			// Each returned Tag becomes one row, pre-ticked when its uid is already linked.
			List<Tag> tagList = ReaderVar.getSharedReaderManager(c).getTagList(true, false, false);
			for (Tag tag : tagList) {
				ListItem item = new ListItem(tag.label, tag.uid);
				item.item = tag;
				item.selected = mLinkedTags.contains(tag.uid);
				tags.add(item);
			}
			return tags;
		}

		@Override
		protected void onPostExecute(ArrayList<ListItem> result) {
			// A detached fragment skips the swap; otherwise a new adapter is built over the
			// refilled mTagList each time.
			if (getActivity() != null) {
				mTagList.clear();
				mTagList.addAll(result);

				mAdapter = new TagsAdapter(getActivity(), R.layout.change_folder_row, mTagList);
				mListView.setAdapter(mAdapter);
			}
		}
	}

	private void refresh() {
		RefreshTask task = new RefreshTask();
		task.execute();
	}

	/**
	 * Rows read each ListItem's Tag for the label and icon, and write checkbox changes back into
	 * the ListItem's selected flag.
	 */
	public class TagsAdapter extends ArrayAdapter<ListItem> {

		private ArrayList<ListItem> tags;

		public TagsAdapter(Context context, int textViewResourceId, ArrayList<ListItem> items) {
			super(context, textViewResourceId, items);
			this.tags = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			ListItem listItem = null;
			int pos = position;
			// a fresh row every time, so no stale checkbox listener fires on reuse
			LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = vi.inflate(R.layout.change_folder_row, null);

			// A position past the end leaves listItem null, so the row is returned empty.
			int count = tags.size();
			if (count != 0) {
				if (pos <= count - 1)
					listItem = tags.get(pos);
			}

			if (listItem != null) {
				final Tag tag = (Tag) listItem.item;

				TextView textView = (TextView) v.findViewById(R.id.title);
				textView.setText(tag.label);

				ImageView imageView = (ImageView) v.findViewById(R.id.icon);
				// folder tag type
				if (tag.type == 11) {
					imageView.setImageResource(R.drawable.ic_tag_folder);
				}

				CheckBox checkBox = (CheckBox) v.findViewById(R.id.tag_checkbox);
				// The checked state is set before the listener is attached, so restoring it does
				// not write back into the item.
				if (listItem.selected) {
					checkBox.setChecked(true);
				} else {
					checkBox.setChecked(false);
				}
				checkBox.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

					@Override
					public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
						// The bound check covers the list having shrunk since this row was drawn,
						// as when a refresh clears it.
						if (pos <= tags.size() - 1) {
							tags.get(pos).selected = isChecked;
						}
					}
				});
			}

			return v;
		}
	}

	/**
	 * Runs processLabel off the main thread behind a progress dialog held in mBusy.
	 */
	private class SaveFoldersTask extends AsyncTask<Void, Void, Void> {

		@Override
		protected void onPreExecute() {
			if (getActivity() != null) {
				mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_saving), true, true);
			}
		}

		@Override
		protected Void doInBackground(Void... params) {
			processLabel();
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mBusy != null && mBusy.isShowing()) {
				mBusy.dismiss();
			}
			if (getActivity() != null) {
				AppHelper.refreshUI(getActivity().getApplicationContext(), true);
			}
			// A failed folder call is shown and the dialog stays open with the user's ticks; else it
			// closes, also once the activity has saved its state.
			if (mSaveError != null && getActivity() != null) {
				AndroidUtils.showToast(getActivity(), mSaveError.getLocalizedMessage());
				// Clearing the error means a later save is judged only by its own calls.
				mSaveError = null;
				return;
			}
			ChangeFolderFragment.this.dismissAllowingStateLoss();
		}
	}

	/**
	 * Empty or whitespace-only labels are ignored; any other label goes to CreateLabelTask
	 * untrimmed.
	 */
	private class OnReadyListener implements NewFolderDialog.ReadyListener {
		@Override
		public void ready(String label) {
			if (label != null && label.trim().length() != 0) {
				new CreateLabelTask().execute(label);
			}
		}
	}

	/**
	 * Creates a folder for this subscription, then syncs the lists so the following refresh shows
	 * the new tag.
	 */
	private class CreateLabelTask extends AsyncTask<String, Void, Void> {

		private String label;

		@Override
		protected void onPreExecute() {
			if (getActivity() != null) {
				mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_saving), true, true);
			}
		}

		@Override
		protected Void doInBackground(String... args) {

			if (getActivity() != null) {
				Context c = getActivity().getApplicationContext();
				ReaderManager rman = ReaderVar.getSharedReaderManager(c);
				try {
					label = args[0]; // label
					rman.initExtensionHost();
					rman.newFolder(mSub, label);

					long now = System.currentTimeMillis();
					rman.syncReaderListsEx(now);
				} catch (IOException e) {
					e.printStackTrace();
					mSaveError = e;
				} catch (ReaderException e) {
					e.printStackTrace();
					mSaveError = e;
				} catch (RemoteException e) {
					e.printStackTrace();
					mSaveError = e;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mBusy != null && mBusy.isShowing()) {
				mBusy.dismiss();
			}
			if (mSaveError != null && getActivity() != null) {
				AndroidUtils.showToast(getActivity(), mSaveError.getLocalizedMessage());
			}
			// Cleared even when no toast was shown because the fragment had detached, so the error
			// cannot reappear on a later save.
			mSaveError = null;

			// Reloads whether or not creation failed, and because RefreshTask rebuilds the
			// selected flags from the stored links, any ticks not yet saved are reset.
			refresh();
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.done:
			new SaveFoldersTask().execute();
			break;
		case R.id.add:
			NewFolderDialog dialog = new NewFolderDialog(getActivity(), getText(R.string.folder_create).toString(), new OnReadyListener());
			dialog.show();
			break;
		}

	}
}
