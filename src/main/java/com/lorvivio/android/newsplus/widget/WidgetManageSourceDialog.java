/*
 * Presents the reader's tags, folders and feeds for one extension as an expandable list, marks the
 * current choice, and returns the picked source with a display label through ReadyListener. After
 * start commits the fragment, onActivityCreated settles the default choice, adds the header rows,
 * attaches TagsAdapter and restarts the loader. Group and child rows carry a prefixed uid as their
 * view tag ("_tag/", "_folder/" or "_feed/"). The "all" header carries "all" and the app header
 * carries null. Every tap path reads that tag and calls updateWidget, which resolves a label,
 * reports it and dismisses. mCurrUid drives the check mark in the headers and in each bound row.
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
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.ResourceCursorTreeAdapter;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.newsplus.reader.provider.Tag;
import com.lorvivio.android.newsplus.reader.provider.Tag2Sub;
import com.nostra13.universalimageloader.core.ImageLoader;

public class WidgetManageSourceDialog extends DialogFragment implements LoaderManager.LoaderCallbacks<Cursor>, AdapterView.OnItemClickListener, ExpandableListView.OnGroupClickListener, ExpandableListView.OnChildClickListener {

	private int    mAppWidgetType    = WidgetService.WIDGET_TYPE_INVALID;

	/**
	 * Passed to every reader-manager call, so the list, the children and the label lookups all use
	 * this extension.
	 */
	private String mCurrExtension    = null;
	private String mCurrType         = null;
	private String mCurrUid          = null;

	// -------------------------------------------------------------------------
	// ---- view
	// -------------------------------------------------------------------------

	private ExpandableListView mListView;
	private TagsAdapter       mAdapter;

	private ReadyListener     mReadyListener;
	/**
	 * Check marks of the header rows. appSelectionView stays null unless the widget type is
	 * WIDGET_TYPE_ICON, so each use checks for null.
	 */
	private ImageView appSelectionView;
	private ImageView allSelectionView;

	/**
	 * The fragment framework uses this constructor when it recreates the dialog. On that path the
	 * listener is null, so a tap is not reported; WidgetConfigure starts the choice again.
	 */
	public WidgetManageSourceDialog() {
		super();
	}

	/**
	 * Works the same way as the news dialog: the fragment is added by tag "fragment_tag_list" with
	 * commitAllowingStateLoss, and any exception is dropped, so nothing is shown.
	 */
	public static void start(FragmentManager fm, int appWidgetType, String extension, String selected, ReadyListener readyListener) {
		try {
			DialogFragment fragDialog = new WidgetManageSourceDialog(appWidgetType, extension, selected, readyListener);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(fragDialog, "fragment_tag_list");
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
		}
	}

	public WidgetManageSourceDialog(int appWidgetType, String extension, String selected, ReadyListener readyListener) {
		super();

		mAppWidgetType = appWidgetType;

		mCurrExtension = extension;
		// The prefix is stripped so mCurrUid matches raw uids, e.g. "_feed/xyz" gives "xyz". Tag,
		// folder and feed uids are compared against the same field.
		if (selected != null && selected.startsWith("_tag/")) {
			mCurrType = "_tag/";
			mCurrUid = selected.replaceFirst("_tag/", "");
		} else if (selected != null && selected.startsWith("_feed/")) {
			mCurrType = "_feed/";
			mCurrUid = selected.replaceFirst("_feed/", "");
		} else if (selected != null && selected.startsWith("_folder/")) {
			mCurrType = "_folder/";
			mCurrUid = selected.replaceFirst("_folder/", "");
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
		View v = inflater.inflate(R.layout.widget_manage_source_dialog, container);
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

		mListView = (ExpandableListView) v.findViewById(android.R.id.list);
		// Removes the default expand arrow; folders draw their own arrow icon in bindGroupView.
		mListView.setGroupIndicator(null);

		// Header rows are not groups, so their taps arrive through onItemClick, while group and
		// child rows use the two listeners below.
		mListView.setOnItemClickListener(this);
		mListView.setOnGroupClickListener(this);
		mListView.setOnChildClickListener(this);

		return v;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

		// only the app widget type offers the app row; others default to "all"
		if (mAppWidgetType != WidgetService.WIDGET_TYPE_ICON && mCurrUid == null) {
			mCurrUid = "all";
		}
		// Runs before setAdapter because older platform versions accept header views only before
		// an adapter is set. The app row also reads mCurrUid, so the default above must already be
		// in place.
		initHeaderList();
		
		mAdapter = new TagsAdapter(getActivity(), null);
		mListView.setAdapter(mAdapter);

		refresh();
	}

	private void refresh() {
		// refresh list
		if (getActivity() != null) {
			getLoaderManager().restartLoader(2, null, this);
		}
	}

	@Override
	public Loader<Cursor> onCreateLoader(int id, Bundle args) {
		Loader<Cursor> ld = null;
		if (getActivity() == null)
			return ld;

		Context c = getActivity().getApplicationContext();

		// Loads the tag list from the reader manager of mCurrExtension.
		ld = ReaderVar.getSharedReaderManager(c, mCurrExtension).getTagListLoader(false, false, true, true);
		return ld;
	}

	@Override
	public void onLoadFinished(Loader<Cursor> loader, Cursor csr) {
		if ( csr == null )
			return;
		
		mAdapter.changeCursor(csr);
		// Only the header check marks are set here; list rows get theirs in bindGroupView and
		// bindChildView. A null uid (app widget, nothing chosen) checks the app row, "all" checks
		// the all row, and any other uid clears both, so only the matching list row shows a mark.
		if (mCurrUid == null) {
			if (appSelectionView != null) appSelectionView.setVisibility(View.VISIBLE);
			if (allSelectionView != null) allSelectionView.setVisibility(View.GONE);
		} else if (mCurrUid.equals("all")) {
			if (appSelectionView != null) appSelectionView.setVisibility(View.GONE);
			if (allSelectionView != null) allSelectionView.setVisibility(View.VISIBLE);
		} else {
			if (appSelectionView != null) appSelectionView.setVisibility(View.GONE);
			if (allSelectionView != null) allSelectionView.setVisibility(View.GONE);
		}
	}

	@Override
	public void onLoaderReset(Loader<Cursor> loader) {
		mAdapter.changeCursor(null);
	}

	private void initHeaderList() {
		// When detached nothing is added, so the list has no header rows.
		if (getActivity() == null)
			return;

		// app
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		if (mAppWidgetType == WidgetService.WIDGET_TYPE_ICON) {
			View cellView = inflater.inflate(R.layout.widget_manage_list_row, null);

			TextView tv = (TextView) cellView.findViewById(R.id.label);
			tv.setText(R.string.app_name);

			ImageView imv = (ImageView) cellView.findViewById(R.id.icon);
			imv.setImageResource(R.drawable.icon);

			appSelectionView = (ImageView) cellView.findViewById(R.id.selected);
			appSelectionView.setVisibility(View.GONE);
			if (mCurrUid == null) {
				appSelectionView.setVisibility(View.VISIBLE);
			}

			// A null tag makes onItemClick call updateWidget(null), and the listener then receives
			// null with the app name as its label.
			cellView.setTag(null);
			mListView.addHeaderView(cellView);
		}

		// all
		View cellView = inflater.inflate(R.layout.widget_manage_list_row, null);

		TextView tv = (TextView) cellView.findViewById(R.id.label);
		tv.setText(getString(R.string.label_all).toUpperCase());

		ImageView imv = (ImageView) cellView.findViewById(R.id.icon);
		imv.setImageResource(R.drawable.ic_tag_all);

		allSelectionView = (ImageView) cellView.findViewById(R.id.selected);
		if (allSelectionView != null) {
			allSelectionView.setVisibility(View.GONE);
		}

		// This tag reaches updateWidget as "all", the same value onActivityCreated uses as the
		// default.
		cellView.setTag("all");
		mListView.addHeaderView(cellView);
	}

	public void updateWidget(String selection) {
		if (getActivity() == null)
			return;

		Context c = getActivity().getApplicationContext();
		// The app name is the default label. It stays when the selection is null or empty, when a
		// lookup finds nothing, and for any prefix other than "_tag/" and "_feed/". E.g.
		// "_feed/xyz" looks up the subscription with uid "xyz" and uses its title.
		String label = (String) c.getText(R.string.app_name);

		if (selection != null && selection.length() > 0) {
			if (selection.startsWith("_tag/")) {
				Tag tag = ReaderVar.getSharedReaderManager(c, mCurrExtension).getTagBy("uid", selection.replaceFirst("_tag/", ""), false);
				if (tag != null) {
					label = tag.toLabel(c).toString();
				}
			} else if (selection.startsWith("_feed/")) {
				Subscription sub = ReaderVar.getSharedReaderManager(c, mCurrExtension).getSubBy("uid", selection.replaceFirst("_feed/", ""), false);
				if (sub != null) {
					label = sub.title;
				}
			} else if (selection.equals("all")) {
				label = (String) c.getText(R.string.label_all);
			}
		}

		if (mReadyListener != null) {
			// Gets the raw selection, prefix included, together with the resolved label. The
			// listener is skipped if it is null, but the dialog closes either way.
			mReadyListener.ready(selection, label);
		}
		dismiss();
	}

	public interface ReadyListener {
		void ready(String selection, String label);
	}

	// ----------------------------------------------------------------------------------------------

	private class TagsAdapter extends ResourceCursorTreeAdapter {

		private TagsAdapter(Context context, Cursor cursor) {
			// Groups and children share one row layout, so both bind the same icon, label and
			// check-mark views.
			super(context, cursor, R.layout.widget_manage_list_row, R.layout.widget_manage_list_row);
		}

		@Override
		public void bindGroupView(View view, Context context, Cursor grpCursor, boolean isExpanded) {
			// Wraps the group row so its type, uid, label and htmlUrl fields can be read.
			Tag2Sub.FilterCursor tag = new Tag2Sub.FilterCursor(grpCursor);

			ImageView imv = (ImageView) view.findViewById(R.id.icon);
			// Recycled views may still carry a folder's click listener or a favicon load started
			// for another row. Both are cleared before binding so neither lands on this row.
			imv.setOnClickListener(null);
			
			ImageLoader imageLoader = ImageLoader.getInstance();
			imageLoader.cancelDisplayTask(imv);

			// types below 100 are tags, the rest are feeds
			if ( tag.type < Tag.TYPE_OTHER ) {
				TextView tv = (TextView) view.findViewById(R.id.label);
				tv.setText(tag.toLabel(context).toString().toUpperCase());

				switch (tag.type) {
				case 1:
					imv.setImageResource(R.drawable.ic_tag_star);
					view.setTag("_tag/" + tag.uid);
					break;

				case Tag.TYPE_TAG_FILTER:
					imv.setImageResource(R.drawable.ic_tag_search);
					view.setTag("_tag/" + tag.uid);
					break;

				case 10:
					imv.setImageResource(R.drawable.ic_tag_label);
					view.setTag("_tag/" + tag.uid);
					break;

				case 11:
					// folder: the icon toggles the group
					imv.setImageResource(isExpanded ? R.drawable.ic_arrow_down_default : R.drawable.ic_arrow_right_default);
					// The group position is stored on the icon so the click listener can find
					// which group to toggle. The arrow shows the expanded state at bind time.
					imv.setTag(Integer.valueOf(grpCursor.getPosition()));
					imv.setOnClickListener(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							int pos = (Integer) v.getTag();
							if (mListView.isGroupExpanded(pos)) {
								mListView.collapseGroup(pos);
							} else {
								mListView.expandGroup(pos);
							}
						}
					});
					// Tapping the folder row itself selects "_folder/" plus its uid; only the
					// arrow icon toggles expansion.
					view.setTag("_folder/" + tag.uid);
					break;

				default:
					view.setTag("_tag/" + tag.uid);
					break;
				}

			} else {
				// Feed groups load a favicon for htmlUrl through ImageLoader, or show the generic
				// feed icon when there is no htmlUrl.
				if (tag.htmlUrl != null) {
					imageLoader.displayImage("https://plus.google.com/_/favicon?domain=" + tag.htmlUrl, imv);
				} else {
					imv.setImageResource(R.drawable.ic_feed);
				}

				TextView tv = (TextView) view.findViewById(R.id.label);
				tv.setText(tag.label);

				view.setTag("_feed/" + tag.uid);
			}

			ImageView selectedIcon = (ImageView) view.findViewById(R.id.selected);
			selectedIcon.setVisibility(View.GONE);

			// The mark is reset for the recycled view, then tag, folder and feed groups alike are
			// compared on their raw uid against mCurrUid.
			if (mCurrUid != null && mCurrUid.equals(tag.uid)) {
				selectedIcon.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public void bindChildView(View view, Context context, Cursor childCursor, boolean isLastChild) {
			// Children come from the cursor that getChildrenCursor returns for a folder, and each
			// one is bound as a feed.
			Subscription sub = new Subscription(childCursor);

			ImageView imv = (ImageView) view.findViewById(R.id.icon);
			ImageLoader.getInstance().cancelDisplayTask(imv);
			if (sub.htmlUrl != null) {
				ImageLoader imageLoader = ImageLoader.getInstance();
				imageLoader.displayImage("https://plus.google.com/_/favicon?domain=" + sub.htmlUrl, imv);
			} else {
				imv.setImageResource(R.drawable.ic_feed);
			}

			TextView tv = (TextView) view.findViewById(R.id.label);
			tv.setText(sub.title);

			// Padding is in pixels; the larger left value indents children under their folder.
			view.setPadding(30, 5, 10, 5);
			view.setTag("_feed/" + sub.uid);

			ImageView selectedIcon = (ImageView) view.findViewById(R.id.selected);
			selectedIcon.setVisibility(View.GONE);

			if (mCurrUid != null && mCurrUid.equals(sub.uid)) {
				selectedIcon.setVisibility(View.VISIBLE);
			}
		}

		@Override
		public Cursor getChildrenCursor(Cursor cursor) {
			// Returning null means the group has no children.
			if (getActivity() == null)
				return null;

			Context c = getActivity().getApplicationContext();
			Tag2Sub.FilterCursor tag = new Tag2Sub.FilterCursor(cursor);
			Cursor subCursor = null;
			switch (tag.type) {
			case 11:
				// only folders have children
				String tagUid = tag.uid;
				// loadInBackground is called directly, so this folder's feed query runs on the
				// thread asking for children instead of through LoaderManager.
				subCursor = ReaderVar.getSharedReaderManager(c, mCurrExtension).getSubByTagUidLoader(tagUid, false, true).loadInBackground();
				break;

			default:
				break;
			}
			return subCursor;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		Object tag = v.getTag();
		// Only header rows reach this method: the app row (null tag) selects the app, and the all
		// row selects "all".
		if (tag == null) {
			updateWidget(null);

		} else {
			if (tag instanceof String) {
				updateWidget((String) tag);
			}
		}
	}

	@Override
	public boolean onGroupClick(ExpandableListView parent, View v, int groupPosition, long id) {
		String selection = null;
		Object tag = v.getTag();
		if (tag != null) {
			if (tag instanceof String) {
				selection = String.valueOf(tag);
			}
		}

		updateWidget(selection);
		// Returning true marks the click as handled, so tapping a folder row selects it instead of
		// expanding it. Expansion happens only through the arrow icon.
		return true;
	}

	@Override
	public boolean onChildClick(ExpandableListView parent, View v, int groupPosition, int childPosition, long id) {
		String selection = null;
		// Works like a group tap: the child's "_feed/" tag is the selection, and a missing or
		// non-String tag is reported as null.
		Object tag = v.getTag();
		if (tag != null) {
			if (tag instanceof String) {
				selection = String.valueOf(tag);
			}
		}

		updateWidget(selection);
		return true;
	}
}
