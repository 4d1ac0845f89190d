/*
 * Shows a dialog for choosing a widget's news source. It holds a fixed Google News header row and
 * then one row per extension returned by ExtensionManager. The row matching the current extension
 * shows its check view. A tap passes that row's tag to the ReadyListener and then dismisses the
 * dialog; the tag is the extension's flattened component name, or null for the header row. Callers
 * open the dialog through start, passing the current extension and the listener.
 */
package com.lorvivio.android.newsplus.widget;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.Toolbar;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.extension.ExtensionManager;
import com.lorvivio.android.newsplus.extension.ExtensionManager.ExtensionListing;

import java.util.ArrayList;
import java.util.List;

public class WidgetManageExtensionDialog extends DialogFragment implements AdapterView.OnItemClickListener {

	public interface ReadyListener {
		void ready(String extension);
	}
	
	private ExtensionsAdapter					mAdapter;
	private ListView							mListView;
	private ExtensionManager					mExtensionManager;
	private String mCurrExtension = null;
	private List<ExtensionListing> mAvailableExtensions = new ArrayList<ExtensionManager.ExtensionListing>();
	private ReadyListener mReadyListener;
	private ImageView allSelectionView;
	
	/**
	 * The framework needs this empty constructor to re-create the fragment. A re-created dialog
	 * has no listener and no current extension, so choosing a row then only dismisses it.
	 */
	public WidgetManageExtensionDialog() {
		
	}

	public WidgetManageExtensionDialog(String currExtension, ReadyListener l) {
		super();
		this.mCurrExtension = currExtension;
		this.mReadyListener = l;
	}

	/**
	 * commitAllowingStateLoss lets the dialog be added even after the activity has saved its
	 * state. Any exception while adding it is swallowed, and the dialog then simply does not
	 * appear.
	 */
	public static void start(FragmentManager fm, String currExtension, ReadyListener l) {
		try {
			DialogFragment dialog = new WidgetManageExtensionDialog(currExtension, l);
			FragmentTransaction ft = fm.beginTransaction();
			ft.add(dialog, "fragment_extension_list");
			ft.commitAllowingStateLoss();
		} catch (Exception e) {
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = inflater.inflate(R.layout.widget_manage_extension_dialog, container);

		// The title feature is requested here because requestFeature must run before the dialog's
		// content is shown.
		getDialog().getWindow().requestFeature(Window.FEATURE_NO_TITLE);

		// new v7 ActionBar
		Toolbar toolbar = (Toolbar) view.findViewById(R.id.toolbar);
		if (toolbar != null) {
			toolbar.setTitle(R.string.widget_select_extension);
			toolbar.setNavigationIcon(R.drawable.abc_ic_ab_back_mtrl_am_alpha);

			toolbar.setNavigationOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					dismissAllowingStateLoss();
				}
			});
		}

		mListView = (ListView) view.findViewById(android.R.id.list);
		mListView.setOnItemClickListener(this);

		return view;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		
		// A null current extension is treated as "google_news".
		if (mCurrExtension == null) mCurrExtension = "google_news";
		
		// The header is added before setAdapter is called, which older ListView versions require.
		initHeaderList();

		if (mExtensionManager == null) mExtensionManager = ExtensionManager.getInstance(getActivity());
		
		mAvailableExtensions = mExtensionManager.getAvailableExtensions();
		mAdapter = new ExtensionsAdapter(getActivity(), mAvailableExtensions);
		mListView.setAdapter(mAdapter);
	}

	private void initHeaderList() {
		if (getActivity() == null) return;
		
		LayoutInflater inflater = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		// The header row's check view is always hidden and its tag is null, so onItemClick reports
		// a null extension for it.
		View row = inflater.inflate(R.layout.widget_manage_list_row, null);
		((TextView) row.findViewById(R.id.label)).setText(getString(R.string.app_google_news));
		((ImageView) row.findViewById(R.id.icon)).setImageResource(R.drawable.ic_google_news);
		allSelectionView = (ImageView)row.findViewById(R.id.selected);
		if (allSelectionView != null) {
			allSelectionView.setVisibility(View.GONE);
		}
		row.setTag(null);
		mListView.addHeaderView(row);
		
	}

	public class ExtensionsAdapter extends ArrayAdapter<ExtensionListing> {

		public List<ExtensionListing>	items;

		public ExtensionsAdapter(Context c, List<ExtensionListing> data) {

			super(c, R.layout.widget_manage_list_row, data);
			items = data;
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent) {

			View v = convertView;

			// Recycled rows are reused, so the tag and the check view are set again on every call
			// and no state is kept from a previous row.
			if (v == null) {
				LayoutInflater vi = (LayoutInflater) getActivity().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
				v = vi.inflate(R.layout.widget_manage_list_row, null);
			}

			final ExtensionListing f = items.get(position);
			if (f != null) {
				TextView label = ((TextView) v.findViewById(R.id.label));
				label.setText(f.title);
				ImageView icon = ((ImageView) v.findViewById(R.id.icon));
				icon.setImageDrawable(f.icon);
				
				// The tag is the extension's flattened component name. The row is marked as
				// selected only when this string equals mCurrExtension.
				String uid = f.componentName.flattenToShortString();
				v.setTag(uid);
				
				ImageView selectionView = (ImageView)v.findViewById(R.id.selected); 
				selectionView.setVisibility(View.GONE);
				if (mCurrExtension != null && mCurrExtension.equals(uid)) {
					selectionView.setVisibility(View.VISIBLE);
				}
			}

			return v;
		}
	}

	@Override
	public void onItemClick(AdapterView<?> l, View v, int position, long id) {
		// The choice is read from the row's tag rather than its position, so the header row
		// shifting the positions does not matter.
		Object extension = v.getTag();
		String resultExtension = null;
		if (extension != null && extension instanceof String) {
			resultExtension = (String)extension;
		}
		if (mReadyListener != null) {
			mReadyListener.ready(resultExtension);
		}
		
		dismiss();
	}

}
