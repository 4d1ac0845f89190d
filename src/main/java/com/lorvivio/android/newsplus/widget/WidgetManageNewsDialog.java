/*
 * Shows the news topics for the current region in a dialog, marks the one already chosen, and
 * hands the tapped topic back through ReadyListener. start commits the fragment. onActivityCreated
 * attaches an empty TopicsAdapter and restarts the loader, whose cursor arrives in onLoadFinished.
 * Each bound row is tagged "_topic/" plus its uid. A tap reads that tag in onItemClick and passes
 * it to updateWidget, which reports it and closes the dialog. mCurrUid, set once in the
 * constructor, is the state the adapter reads back.
 */
package com.lorvivio.android.newsplus.widget;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.widget.ResourceCursorAdapter;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.news.provider.NewsManager;
import com.lorvivio.android.newsplus.news.provider.Topic;

public class WidgetManageNewsDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener {

	private int    mAppWidgetType    = WidgetService.WIDGET_TYPE_INVALID;

	private String mCurrType         = null;
	private String mCurrUid          = null;

	private ListView mListView;
	private TopicsAdapter mAdapter;

	private ReadyListener mReadyListener;

	/**
	 * The fragment framework uses this constructor when it recreates the dialog. On that path the
	 * listener is null, so a tap is not reported; WidgetConfigure starts the choice again.
	 */
	public WidgetManageNewsDialog() {
		super();
	}

	/**
	 * Adds the dialog under the tag "fragment_tag_list" without a container, so it shows as its
	 * own window. commitAllowingStateLoss lets this run even after the host has saved its state.
	 * Any exception from construction or commit is dropped; in that case no dialog appears and the
	 * listener is never called.
	 */
	public static void start(FragmentManager fm, int appWidgetType, String selected, ReadyListener readyListener) {
		try {
			DialogFragment fragDialog = new WidgetManageNewsDialog(appWidgetType, selected, readyListener);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(fragDialog, "fragment_tag_list");
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
		}
	}

	public WidgetManageNewsDialog(int appWidgetType, String selected, ReadyListener readyListener) {
		super();

		mAppWidgetType = appWidgetType;

		// The prefix is stripped so mCurrUid matches a topic's raw uid: "_topic/abc" gives "abc",
		// which bindView compares against Topic.uid. Any other value, null included, is kept as it
		// is.
		if (selected != null && selected.startsWith("_topic/")) {
			mCurrType = "_tag/";
			mCurrUid = selected.replaceFirst("_topic/", "");
		} else {
			mCurrUid = selected;
		}

		mReadyListener = readyListener;
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.widget_manage_extension_dialog, container);
		// requestFeature must come before the dialog's content is set, which happens after
		// onCreateView returns, so this call belongs here.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		Toolbar toolbar = (Toolbar) v.findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(R.string.widget_select_source);
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);
			toolbar.setNavigationOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					dismissAllowingStateLoss();
				}
			});
		}

		// Taps on every row arrive in onItemClick.
		mListView = (ListView) v.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// The adapter starts with no cursor; rows appear only once onLoadFinished swaps one in.
		mAdapter = new TopicsAdapter(getActivity(), null);
		mListView.setAdapter(mAdapter);

		refresh();
	}

	private void refresh() {
		// refresh list
		if (getActivity() != null) {
			// Loader id 2 is restarted rather than only initialised, so each call runs a fresh
			// query and drops the previous result.
			getLoaderManager().restartLoader(2, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> ld = null;
		// When the fragment is detached, no loader is created.
		if (getActivity() == null)
			return ld;

		Context c = getActivity().getApplicationContext();

		ld = NewsManager.getTopicListLoader(c, ReaderVar.getCurrentRegion(c), false, false);
		return ld;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor csr) {
		if (csr == null)
			return;

		// changeCursor closes the previous cursor, if any, after the swap. A null result is
		// skipped, so the current rows stay.
		mAdapter.changeCursor(csr);
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.changeCursor(null);
	}

	/**
	 * Ignored when detached. The listener gets the raw tag string, e.g. "_topic/abc", or null. The
	 * listener is skipped when it is null, as after recreation, but the dialog still closes.
	 */
	public void updateWidget(String selected) {
		if (getActivity() == null)
			return;

		if (mReadyListener != null) {
			mReadyListener.ready(selected);
		}
		dismiss();
	}

	public interface ReadyListener {
		void ready(String selection);
	}

	// ----------------------------------------------------------------------------------------------

	private class TopicsAdapter extends ResourceCursorAdapter {

		/**
		 * One Topic is reused for every row. bindView re-initialises it from the cursor, so it
		 * only holds the row bound last and must not be kept between calls.
		 */
		private Topic				mTopic		= null;

		private TopicsAdapter(Context context, Cursor c) {
			// FLAG_REGISTER_CONTENT_OBSERVER makes the adapter watch the cursor for content
			// changes.
			super(context, R.layout.widget_manage_list_row, c, FLAG_REGISTER_CONTENT_OBSERVER);
		}

		@Override
		public void bindView(View view, Context context, Cursor cursor) {

			if (mTopic == null) {
				mTopic = new Topic(cursor);
			} else {
				mTopic.init(cursor);
			}

			ImageView imv = (ImageView) view.findViewById(R.id.icon);
			imv.setImageResource(mTopic.getIcon());

			TextView tv = (TextView) view.findViewById(R.id.label);
			tv.setText(mTopic.title);

			view.setTag("_topic/" + mTopic.uid);

			ImageView selectedIcon = (ImageView) view.findViewById(R.id.selected);
			// Rows are recycled, so the check mark is reset first and then shown only for the
			// topic whose uid equals mCurrUid.
			selectedIcon.setVisibility(View.GONE);

			if (mCurrUid != null && mCurrUid.equals(mTopic.uid)) {
				selectedIcon.setVisibility(View.VISIBLE);
			}
		}

	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Object tag = v.getTag();
		// Rows bound by TopicsAdapter always carry a String tag. A null tag is passed on as null,
		// and a tag of another type is ignored.
		if (tag == null) {
			updateWidget(null);

		} else {
			if (tag instanceof String) {
				updateWidget((String) tag);
			}
		}
	}

}
