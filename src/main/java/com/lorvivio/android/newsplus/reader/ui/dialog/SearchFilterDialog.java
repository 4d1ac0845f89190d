/*
 * Shows a dialog that saves the current search as a filter tag. The OK button passes the query,
 * captured when the dialog opened, and the entered label to saveFilter. That method stores the tag
 * and updates unread counts.
 */
package com.lorvivio.android.newsplus.reader.ui.dialog;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.widget.EditText;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.provider.ItemFilter;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.provider.Tag;

/**
 * Saves the current search of the reader list as a search filter: a tag of type 9 whose uid is
 * "scope@query" (the scope being the selected feed's or tag's uid, "cached", "podcast" or "all"),
 * which ReaderHelper.initSearchFilter turns back into the same search.
 */
public class SearchFilterDialog extends DialogFragment {

	/**
	 * Label field; it starts with the query text and is read on OK.
	 */
	private EditText mLabelView;

	public SearchFilterDialog() {
		super();
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		// Captured once, so OK saves this query even if the global filter changes while the dialog
		// is open.
		final String query = ReaderHelper.itemFilter.query;

		mLabelView = new EditText(getActivity());
		mLabelView.setSingleLine(true);
		mLabelView.setText(query);

		return new AlertDialog.Builder(getActivity())
				.setTitle(R.string.home_search_filter_title)
				.setMessage(R.string.home_search_filter_message)
				.setView(mLabelView)
				.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						saveFilter(query, mLabelView.getText().toString());
					}
				})
				.setNegativeButton(android.R.string.cancel, null)
				.create();
	}

	private void saveFilter(String query, String label) {
		// With no query, or when detached, nothing is saved.
		if (getActivity() == null || TextUtils.isEmpty(query))
			return;

		Context c = getActivity().getApplicationContext();
		Tag tag = new Tag();
		// For example, a filter on a tag with uid "abc" and query "android" gives "abc@android";
		// with nothing but cached set it gives "cached@android".
		tag.uid = getScope(ReaderHelper.itemFilter) + "@" + query;
		tag.type = Tag.TYPE_TAG_FILTER;
		// An empty label falls back to the query text.
		tag.label = TextUtils.isEmpty(label) ? query : label;

		ReaderManager rman = ReaderVar.getSharedReaderManager(c);
		// The new tag is stored with the current time, and then the unread counts are updated.
		rman.syncTag(tag, System.currentTimeMillis());
		rman.updateUnreads();

		// the drawer list shows the new filter
		AppHelper.refreshUI(c, true);
	}

	/**
	 * Order of precedence: feed, then tag, then cached, then podcast, otherwise "all".
	 */
	static String getScope(ItemFilter filter) {
		if (filter.sub != null) return filter.sub.uid;
		if (filter.tag != null) return filter.tag.uid;
		if (filter.cached) return "cached";
		if (filter.podcast) return "podcast";
		return "all";
	}
}
