/*
 * Shows the reader's tags as a checkbox list, each ticked where the item already carries that tag,
 * and applies the changes when the user presses done. onActivityCreated looks the item up by its
 * id and starts RefreshTask, which fills mLinkedTags with the item's tag uids and mTagList with
 * one ListItem per tag. TagsAdapter rows write checkbox changes into those ListItems. Done runs
 * SaveTagsTask, whose processLabel makes one add or remove call per changed tag and then closes
 * the dialog. Add opens a NewFolderDialog whose label goes to CreateLabelTask, which creates the
 * label, syncs and reloads the list.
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
import com.lorvivio.android.newsplus.reader.provider.Item;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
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

public class EditTagFragment extends DialogFragment implements View.OnClickListener {
	private Item mItem;
	private long mItemId;

	/**
	 * Uids of the tags the item carried at the last load; processLabel compares the checkboxes
	 * against a copy of this set.
	 */
	private Set<String> mLinkedTags = new HashSet<String>();
	/**
	 * Shared with the adapter, so checkbox ticks change these ListItems directly.
	 */
	private List<ListItem> mTagList = new ArrayList<ListItem>();

	private ListView mListView;
	private TagsAdapter mAdapter;

	protected ProgressDialog mBusy;

	/**
	 * Needed so the framework can recreate the fragment; onCreate then takes the id from the
	 * arguments.
	 */
	public EditTagFragment() {}

	/**
	 * Only an id above zero is looked up; otherwise the dialog closes with an "item not found"
	 * toast. The id is kept in the arguments too, so a recreated dialog finds the item again.
	 */
	public EditTagFragment(long id) {
		mItemId = id;
		Bundle args = new Bundle();
		args.putLong("itemId", id);
		setArguments(args);
	}

	/**
	 * Any exception thrown while showing is swallowed, so a failed show leaves no dialog and
	 * reports nothing.
	 */
	public static void show(FragmentManager fm, long itemId) {
		try {
			new EditTagFragment(itemId).show(fm, "fragment_edit_tag");
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The arguments are the only source of the id that survives recreation, so they override
		// the field.
		if (getArguments() != null) mItemId = getArguments().getLong("itemId");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.change_folder, container);
		mListView = (ListView) view.findViewById(android.R.id.list);

		view.findViewById(R.id.done).setOnClickListener(this);
		view.findViewById(R.id.add).setOnClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		Context c = getActivity().getApplicationContext();
		if (mItemId > 0) {
			mItem = ReaderVar.getSharedReaderManager(c).getItemById(mItemId, false);
		}

		if (mItem == null) {
			AndroidUtils.showToast(c, getText(R.string.item_not_found));
			// Returning here skips refresh, which reads mItem.uid and must not run without an
			// item.
			EditTagFragment.this.dismiss();
			return;
		}

		getDialog().setTitle(mItem.title);
		// Set only once the item is found, so the checkboxes inside each row can take focus.
		mListView.setItemsCanFocus(true);

		refresh();
	}

	/**
	 * Runs on SaveTagsTask's background thread and returns with no UI refresh when the fragment is
	 * detached or the list is empty. Each changed tag gets its own call, and a failure is only
	 * printed, so the remaining tags are still processed and the user is not told.
	 */
	private void processLabel() {
		if (getActivity() == null) {
			return;
		}
		if (mTagList == null || mTagList.size() == 0) {
			return;
		}

		Context c = getActivity().getApplicationContext();
		ReaderManager rman = ReaderVar.getSharedReaderManager(c);
		// Walks copies, since a refresh (after a new label) clears and refills both on other
		// threads while this loop runs; the items themselves are still shared.
		Set<String> linkedTags = new HashSet<String>(mLinkedTags);
		for (ListItem item : new ArrayList<ListItem>(mTagList)) {
			if (item.selected && !linkedTags.contains(item.url)) {
				try {
					rman.addTag(mItem, null, item.url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			} else if (!item.selected && linkedTags.contains(item.url)) {
				try {
					rman.removeTag(mItem, item.url);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}

		// Asks the app to refresh its views; only reached when at least the loop ran.
		AppHelper.refreshUI(c, true);
	}

	/**
	 * Clears both collections on the main thread, fills them in the background and hands the rows
	 * to a new adapter on the main thread.
	 */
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
			ReaderManager rman = ReaderVar.getSharedReaderManager(c);

			// Linked tags are looked up by the item's uid, not by the numeric id used to find the
			// item.
			List<String> linkedTags = rman.getTagsByItemUid(mItem.uid);
			for (String uid : linkedTags) {
				mLinkedTags.add(uid);
			}

			ArrayList<ListItem> tags = new ArrayList<ListItem>();
			// Each returned Tag becomes one row, pre-ticked when its uid is already linked.
			List<Tag> tagList = rman.getTagList(false, true, false);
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
			if (getActivity() != null) {
				mTagList.clear();
				mTagList.addAll(result);

				mAdapter = null;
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

		private List<ListItem> tags;

		public TagsAdapter(Context context, int textViewResourceId, List<ListItem> items) {
			super(context, textViewResourceId, items);
			this.tags = items;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			int pos = position;
			// a fresh row every time, so no stale checkbox listener fires on reuse
			LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			View v = vi.inflate(R.layout.change_folder_row, null);

			ListItem listItem = null;

			// An out-of-range position throws inside get; the exception is swallowed and an empty
			// row is returned.
			try {
				listItem = tags.get(pos);
			} catch (Exception ex) {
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
	private class SaveTagsTask extends AsyncTask<Void, Void, Void> {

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
			// Closes whether or not the tag calls succeeded, also once the activity has saved its
			// state; the UI refresh happens inside processLabel, not here.
			EditTagFragment.this.dismissAllowingStateLoss();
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
	 * Creates a label for this item and syncs the lists; failures are only printed, so the user
	 * sees no message and the list simply reloads.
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
					rman.newLabel(mItem, label);

					long now = System.currentTimeMillis();
					// The current time is passed as the sync time.
					rman.syncReaderListsEx(now);
				} catch (IOException e) {
					e.printStackTrace();
				} catch (ReaderException e) {
					e.printStackTrace();
				} catch (RemoteException e) {
					e.printStackTrace();
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			if (mBusy != null && mBusy.isShowing()) {
				mBusy.dismiss();
			}
			// Reloading rebuilds the selected flags from the stored links, so ticks not yet saved
			// are reset.
			refresh();
		}
	}

	@Override
	public void onClick(View v) {
		// Done saves and closes the dialog; add keeps it open and reloads the list after the new
		// label is created.
		switch (v.getId()) {
		case R.id.done:
			new SaveTagsTask().execute();
			break;
		case R.id.add:
			NewFolderDialog dialog = new NewFolderDialog(getActivity(), getText(R.string.folder_create).toString(), new OnReadyListener());
			dialog.show();
			break;
		}

	}
}
