/*
 * Hosts ManageTopicListFragment, shown as a dialog on large screens, and offers public helpers to
 * change a topic's sort value, delete a tag after confirmation and broadcast ACTION_REFRESH
 * locally. Tag deletion runs in an AsyncTask that keeps its busy dialog in mBusy and calls refresh
 * when it finishes.
 */
package com.lorvivio.android.newsplus.news.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.BaseColumns;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.news.provider.Topic;
import com.lorvivio.android.newsplus.news.ui.fragment.ManageTopicListFragment;
import com.lorvivio.android.newsplus.reader.provider.ContentResolverEx;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.newsplus.reader.provider.Tag;
import com.lorvivio.android.reader.ui.AbstractDialogActivity;
import com.lorvivio.android.reader.ui.BaseActivity;

public class ManageTopicsActivity extends AbstractDialogActivity {
    public static final String ACTION_REFRESH = "com.lorvivio.android.newsplus.action.REFRESH";

    protected ProgressDialog mBusy;

    private Fragment mFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, DIALOG_WHEN_LARGE);
        setContentView(R.layout.manage_sources);

        getSupportActionBar().setTitle(R.string.menu_manage_sources);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        // The fragment is added only on first creation. After recreation the fragment manager
        // restores it, and mFragment stays null.
        if (savedInstanceState == null) {
            mFragment = new ManageTopicListFragment();
            mFragment.setArguments(BaseActivity.intentToFragmentArguments(getIntent()));
            getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, mFragment).commit();
        }
    }

    public void updateTopicSort(Topic topic, int sort) {
        if (topic != null) {
            Context c = getApplicationContext();
            ContentResolverEx cr = new ContentResolverEx(c);
            // Updates the sort column on the Subscription row whose _ID equals topic.id. For a
            // topic with id 42 the selection is "_id = ?" with argument "42". A null topic is
            // ignored.
            String w = BaseColumns._ID + " = ?";
            String[] wa = new String[] { String.valueOf(topic.id) };
            ContentValues values = new ContentValues();
            values.put("sort", sort);
            cr.update(Subscription.CONTENT_URI, values, w, wa);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    public void deleteTag(String uid) {
        Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.tag_delete).setMessage(R.string.msg_confirm_delete).setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // The listener captures uid, so it must stay effectively final. Deletion starts
                // only on OK; Cancel just dismisses the dialog.
                new DeleteTagTask().execute(uid);
            }
        }).setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {}
        }).create();
        dialog.show();
    }

    public void refresh() {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_REFRESH));
    }

    // options
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;

        // Up navigation closes the activity. Other items return false so that default handling
        // continues.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                handled = false;
                break;

        }
        return handled;
    }

    private class DeleteTagTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            // The dialog is indeterminate and cancelable, so the user can dismiss it before the
            // task ends.
            mBusy = ProgressDialog.show(ManageTopicsActivity.this, null, getText(R.string.msg_confirm_delete), true, true);
        }

        @Override
        protected Void doInBackground(String... params) {
            Context c = getApplicationContext();
            try {
                String tagUid = params[0];
                // The tag is looked up by uid with false as the second argument and then passed to
                // disableTag. Any exception in either step is caught and dropped, so onPostExecute
                // still runs.
                Tag tag = ReaderVar.getSharedReaderManager(c).getTagByUid(tagUid, false);
                ReaderManager rman = ReaderVar.getSharedReaderManager(c);
                rman.disableTag(tag);
            } catch (Exception e) {}
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Runs on the UI thread: listeners are told to refresh, and the dialog is dismissed
            // only if it is still showing, since the user may have cancelled it.
            refresh();
            if (mBusy != null && mBusy.isShowing())
                mBusy.dismiss();
        }
    }
}
