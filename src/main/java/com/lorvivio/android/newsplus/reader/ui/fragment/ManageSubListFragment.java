/*
 * Shows the subscriptions for reordering and editing: the full list when no tag uid is passed,
 * otherwise only the subscriptions under that tag. A cursor loader fills an in-memory adapter, and
 * drag, remove and spinner changes act only on that adapter and the shared reader options. Save
 * writes each row's list position back through the content resolver on a background task and then
 * closes the host activity, which must be a ManageSourcesActivity. A local REFRESH broadcast, the
 * edit dialog and a matching activity result all restart the loader, which replaces the adapter
 * contents.
 */
package com.lorvivio.android.newsplus.reader.ui.fragment;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.ListFragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.reader.provider.ContentResolverEx;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.newsplus.reader.ui.ManageSourcesActivity;
import com.lorvivio.android.newsplus.reader.ui.dialog.ChangeFolderFragment;
import com.lorvivio.android.newsplus.reader.ui.dialog.SubEditDialog;
import com.lorvivio.android.reader.ReaderConst;
import com.lorvivio.android.reader.ThemeManager;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.widget.TouchListView;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

public class ManageSubListFragment extends ListFragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener, AdapterView.OnItemLongClickListener {
    
    
    /**
     * Created on the first non-empty load and reused afterwards, so later loads refill the same
     * list instead of resetting the list adapter.
     */
    private SubsAdapter    mAdapter;
    private Spinner        mSortSpinner;
    /**
     * Cleared before each programmatic spinner selection so the next onItemSelected callback is
     * swallowed instead of being taken as a user choice; the callback sets it back to true.
     */
    private boolean        mUserAction = true;
    
    /**
     * Null means the full list with the sort spinner shown. A non-null value limits the list to
     * that tag and hides the spinner.
     */
    String                 mTagUid     = null;
    
    /**
     * Kept as a field so onPostExecute can dismiss it and onDestroy can drop it.
     */
    protected ProgressDialog mBusy;
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        
        // Registered here and unregistered in onDestroy, so refresh broadcasts reach the fragment
        // for its whole lifetime, not only while it is visible.
        IntentFilter f = new IntentFilter();
        f.addAction("com.lorvivio.android.newsplus.action.REFRESH");
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mRefreshReceiver, f);
    }
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.manage_list_fragment, container, false);
        
        view.findViewById(R.id.save).setOnClickListener(this);
        view.findViewById(R.id.cancel).setOnClickListener(this);
        
        mSortSpinner = (Spinner) view.findViewById(R.id.sort_spinner);
        
        Bundle args = getArguments();
        // getArguments() is read without a null check, so the fragment must be created with an
        // arguments bundle.
        mTagUid = args.getString("tagUid");
        
        if (mTagUid == null) {
            ArrayAdapter<?> spinnerAdapter = ArrayAdapter.createFromResource(getActivity(), R.array.feed_sort_type_labels, R.layout.simple_spinner_item);
            spinnerAdapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
            mSortSpinner.setAdapter(spinnerAdapter);
            
            // The selection below and the first selection the spinner reports after its adapter is
            // set must not write feedOrder or reload, so the flag is cleared before the listener
            // is attached.
            mUserAction = false;
            mSortSpinner.setSelection(ReaderVar.getReaderOptions(getActivity()).getFeedOrder());
            mSortSpinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
                
                @Override
                public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                    // programmatic selections clear mUserAction beforehand and are not applied
                    if (mUserAction) {
                        ReaderVar.getReaderOptions(getActivity()).feedOrder = position;
                        refresh();
                    }
                    mUserAction = true;
                }
                
                @Override
                public void onNothingSelected(AdapterView<?> parentView) {
                    
                }
            });
            mSortSpinner.setVisibility(View.VISIBLE);
        } else {
            mSortSpinner.setVisibility(View.GONE);
        }
        
        return view;
    }
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        
        // The list in manage_list_fragment must be a TouchListView; the cast fails otherwise.
        TouchListView tlv = (TouchListView) getListView();
        tlv.setOnItemLongClickListener(this);
        tlv.setDropListener(onDrop);
        tlv.setRemoveListener(onRemove);
        
        refresh();
    }
    
    @Override
    public void onResume() {
        super.onResume();
        
        // The stored order may have changed while paused. The flag is cleared so restoring it does
        // not count as a user choice; a spinner already at that order reports nothing, so it is
        // left alone.
        if (mSortSpinner.getSelectedItemPosition() != ReaderVar.getReaderOptions(getActivity()).getFeedOrder()) {
            mUserAction = false;
            mSortSpinner.setSelection(ReaderVar.getReaderOptions(getActivity()).getFeedOrder());
        }
    }
    
    public void refresh() {
        // restartLoader drops any previous result, so each call runs a fresh query. Calls made
        // while detached are ignored.
        if (getActivity() != null) getLoaderManager().restartLoader(ReaderConst.LOADER_SUB_LIST, null, this);
    }
    
    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        
        if (getActivity() == null) {
            return null;
        }
        
        // The application context is used for the shared manager so the loader does not hold on to
        // the activity.
        Context c = getActivity().getApplicationContext();
        ReaderManager rman = ReaderVar.getSharedReaderManager(c);
        
        CursorLoader cl;
        // isEmpty treats an empty tag uid like null here, so an empty uid loads the full list.
        if (TextUtils.isEmpty(mTagUid)) cl = rman.getSubListLoader(false, true);
        else cl = rman.getSubByTagUidLoader(mTagUid, false, true);
        return cl;
    }
    
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor csr) {
        
        // A missing or empty cursor returns early, so the list keeps whatever it showed before.
        if (getActivity() == null || csr == null || csr.getCount() == 0) {
            return;
        }
        
        // Rows are copied into Subscription objects so the adapter does not depend on the cursor
        // after it is closed below.
        List<Subscription> array = new ArrayList<Subscription>();
        
        try {
            csr.moveToFirst();
            do {
                Subscription sub = new Subscription(csr);
                array.add(sub);
            } while (csr.moveToNext());
            
        } finally {
            csr.close();
        }
        
        if (mAdapter == null) {
            mAdapter = new SubsAdapter(array);
            setListAdapter(mAdapter);
        } else {
            // Refilling item by item keeps the same adapter bound to the list view.
            mAdapter.clear();
            for (Subscription sub : array)
                mAdapter.add(sub);
        }
    }
    
    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Clears the rows but keeps the adapter, so the next load takes the refill branch.
        if (mAdapter != null) mAdapter.clear();
    }
    
    public void save() {
        
        if (getActivity() == null) {
            return;
        }
        
        // Without a tag, the spinner choice is stored as the feed order. Only position 0 triggers
        // the save task, and any other order closes the activity at once.
        if (mTagUid == null) {
            ReaderVar.getReaderOptions(getActivity()).setFeedOrder(mSortSpinner.getSelectedItemPosition());
            
            // only the manual order (position 0) needs the list order written back
            if (mSortSpinner.getSelectedItemPosition() == 0) {
                new SaveTask().execute();
            } else {
                ((ManageSourcesActivity) getActivity()).close();
            }
        } else {
            // Saving a tag's order forces the manual feed order (0) before the positions are
            // written.
            ReaderVar.getReaderOptions(getActivity()).setFeedOrder(0);
            new SaveTask().execute();
        }
    }
    
    /**
     * Writes each adapter row's index as its sort value. For example, [A, B, C] saves A=0, B=1,
     * C=2, so the order seen on screen becomes the stored order.
     */
    private class SaveTask extends AsyncTask<Void, Void, Void> {
        
        @Override
        protected void onPreExecute() {
            // The last two arguments make the dialog indeterminate and cancelable.
            mBusy = ProgressDialog.show(getActivity(), null, getText(R.string.msg_saving), true, true);
        }
        
        @Override
        protected Void doInBackground(Void... params) {
            
            if (getActivity() == null) {
                return null;
            }
            
            try {
                ContentResolverEx cr = new ContentResolverEx(getActivity());
                
                Subscription sub;
                // Only rows still in the adapter are written. Rows swiped away by onRemove keep
                // their old sort values.
                for (int i = 0; i < mAdapter.getCount(); i++) {
                    sub = mAdapter.getItem(i);
                    
                    String w = "_id = ?";
                    String[] wa = { String.valueOf(sub.id) };
                    ContentValues values = new ContentValues();
                    // A non-empty tag uid writes the per-tag "sort" column. Null or an empty uid
                    // writes "sort2", the column for the full list.
                    if (mTagUid != null && mTagUid.length() > 0) values.put("sort", i);
                    else values.put("sort2", i);
                    
                    // One update per row, matched by subscription id.
                    cr.update(Subscription.CONTENT_URI, values, w, wa);
                }
            } catch (Exception e) {
                AndroidUtils.showToast(getActivity(), e.getLocalizedMessage());
            }
            
            return null;
        }
        
        @Override
        protected void onPostExecute(Void result) {
            // The dialog is checked before dismissing because onDestroy may have cleared the field
            // or the user may have cancelled it.
            if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();
            
            // Closing happens after the writes, whether they succeeded or not.
            if (getActivity() != null) ((ManageSourcesActivity) getActivity()).close();
        }
    }
    
    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        // After the edit dialog saves, the list is reloaded so changed titles or hidden flags show
        // up.
        Subscription sub = mAdapter.getItem(position);
        if (sub != null) {
            SubEditDialog.start(getFragmentManager(), sub.id, new SubEditDialog.OnSaveListener() {
                
                @Override
                public void onSave() {
                    refresh();
                }
            });
        }
    }
    
    @Override
    public boolean onItemLongClick(AdapterView<?> parent, View v, int position, long id) {
        Subscription sub = mAdapter.getItem(position);
        if (sub != null) {
            // Long-press opens the folder dialog. Returning true stops the long press from also
            // counting as a click.
            ChangeFolderFragment.show(getFragmentManager(), sub.id);
        }
        
        return true;
    }
    
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.save:
                save();
                break;
            case R.id.cancel:
                if (getActivity() != null) {
                    if (mTagUid == null) {
                        // Cancel drops the feed order chosen in this session, but only on the full
                        // list, since the tag view never changes it.
                        ReaderVar.getReaderOptions(getActivity()).clearFeedOrder();
                    }
                    ((ManageSourcesActivity) getActivity()).close();
                }
                break;
            case R.id.delete:
                delete(v.getTag());
                break;
        }
    }
    
    public void delete(Object tag) {
        // Ignores calls with no tag, no activity, or a host other than ManageSourcesActivity.
        if (tag == null || getActivity() == null || !(getActivity() instanceof ManageSourcesActivity)) {
            return;
        }
        
        // The tag's type decides the action: a String deletes a tag and a Long unsubscribes that
        // id. Row delete buttons carry sub.id.
        if (tag instanceof String) {
            ((ManageSourcesActivity) getActivity()).deleteTag(String.valueOf(tag));
        } else if (tag instanceof Long) {
            ((ManageSourcesActivity) getActivity()).unsubscribe((Long) tag);
        }
    }
    
    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        
        // Only request code 4 with RESULT_OK reloads the list.
        if (requestCode == 4 && resultCode == Activity.RESULT_OK) {
            refresh();
        }
    }
    
    /**
     * Moves a row in the adapter only; nothing is stored until save.
     */
    private final TouchListView.DropListener     onDrop         = new TouchListView.DropListener() {
                                                
                                                @Override
                                                public void drop(int fromIndex, int toIndex) {
                                                    // Remove then insert at toIndex. Dragging index 1 to
                                                    // 3 in [A, B, C, D] gives [A, C, D] and then [A, C,
                                                    // D, B].
                                                    Subscription item = mAdapter.getItem(fromIndex);
                                                    
                                                    mAdapter.remove(item);
                                                    mAdapter.insert(item, toIndex);
                                                    
                                                    // a manual reorder switches the sort back to the manual order
                                                    // The flag is cleared so this selection is not
                                                    // applied through the listener (a spinner already
                                                    // at 0 reports nothing, so it is left alone).
                                                    // feedOrder is set directly below instead.
                                                    if (mSortSpinner.getSelectedItemPosition() != 0) {
                                                        mUserAction = false;
                                                        mSortSpinner.setSelection(0);
                                                    }
                                                    
                                                    // Setting the field directly marks the order as
                                                    // manual without going through the spinner listener.
                                                    ReaderVar.getReaderOptions(getActivity()).feedOrder = 0;
                                                }
                                            };
    
    /**
     * Drops the row from the adapter only. The subscription itself is not deleted, and save skips
     * it.
     */
    private final TouchListView.RemoveListener    onRemove       = new TouchListView.RemoveListener() {
                                                
                                                @Override
                                                public void remove(int which) {
                                                    Subscription item = mAdapter.getItem(which);
                                                    mAdapter.remove(item);
                                                }
                                            };
    
    /**
     * Any REFRESH broadcast reloads the list through refresh(), which does nothing once the
     * fragment is detached.
     */
    private final BroadcastReceiver mRefreshReceiver    = new BroadcastReceiver() {
                                                
                                                @Override
                                                public void onReceive(Context context, Intent intent) {
                                                    refresh();
                                                }
                                            };
    
    @Override
    public void onDestroy() {
        mBusy = null;
        // Pairs with the registration in onCreate.
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mRefreshReceiver);
        super.onDestroy();
    }
    
    /**
     * Inner class so it can reach getActivity() and pass the fragment as the click listener for
     * delete buttons.
     */
    class SubsAdapter extends ArrayAdapter<Subscription> {
        SubsAdapter(List<Subscription> array) {
            super(getActivity(), R.layout.manage_list_row, array);
        }
        
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View inflated = convertView;
            
            if (inflated == null) {
                // A view is inflated only when there is no recycled one. The fields below are set
                // every time because a recycled row still holds the previous subscription's data.
                inflated = getActivity().getLayoutInflater().inflate(R.layout.manage_list_row, parent, false);
            }
            
            Subscription sub = getItem(position);
            
            ImageView imageView = (ImageView) inflated.findViewById(R.id.icon);
            // A subscription with a site URL gets its icon from a favicon service keyed by that
            // URL. Without one, the built-in feed icon is used.
            if (sub.htmlUrl != null) {
                ImageLoader.getInstance().displayImage("https://plus.google.com/_/favicon?domain=" + sub.htmlUrl, imageView);
            } else {
                imageView.setImageResource(R.drawable.ic_feed);
            }
            
            TextView textView = (TextView) inflated.findViewById(R.id.title);
            textView.setText(sub.title);
            // Hidden subscriptions are gray in both themes. Visible ones are near-white on the
            // dark theme and dark gray otherwise.
            if (ThemeManager.isDarkTheme()) textView.setTextColor(sub.hidden ? Color.GRAY : 0xFFEEEEEE);
            else textView.setTextColor(sub.hidden ? Color.GRAY : Color.DKGRAY);
            
            View delBtn = inflated.findViewById(R.id.delete);
            // The tag on the delete button is what delete(Object) reads to pick the subscription
            // to unsubscribe.
            delBtn.setTag(sub.id);
            delBtn.setOnClickListener(ManageSubListFragment.this);
            
            // The row view is also tagged with the subscription id.
            inflated.setTag(sub.id);
            return inflated;
        }
    }
}
