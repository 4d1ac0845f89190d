/*
 * Sets up source management in one of two modes, chosen by the tagUid extra in onCreate. With the
 * extra, a single ManageSubListFragment shows one folder's feeds under that folder's label.
 * Without it, a ViewPager shows four pages built by PagesAdapter. Fragments call back into
 * deleteTag, unsubscribe, openTag, refresh and close. Deleting and unsubscribing first ask for
 * confirmation. They then run an AsyncTask that shows mBusy, does the ReaderManager work off the
 * main thread and returns an error message or null. Afterwards the task toasts any error, calls
 * refresh and closes mBusy.
 */
package com.lorvivio.android.newsplus.reader.ui;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.ListFragment;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.ViewPager;
import android.view.MenuItem;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.provider.Subscription;
import com.lorvivio.android.newsplus.reader.provider.Tag;
import com.lorvivio.android.newsplus.reader.ui.fragment.ManageSubListFragment;
import com.lorvivio.android.newsplus.reader.ui.fragment.ManageTagListFragment;
import com.lorvivio.android.newsplus.reader.ui.fragment.SubscribeBrowseFragment;
import com.lorvivio.android.newsplus.reader.ui.fragment.SubscribePodcastBundleFragment;
import com.lorvivio.android.newsplus.reader.ui.fragment.SubscribePodcastFragment;
import com.lorvivio.android.reader.ui.AbstractDialogActivity;
import com.lorvivio.android.reader.util.gpoddernet.GpodnetService;
import com.lorvivio.android.reader.util.gpoddernet.model.GpodnetTag;
import com.lorvivio.android.util.AndroidUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Manages the current extension's sources. Without extras it shows four pages: the folders and
 * feeds (or the feeds alone when the tag list shows feeds only), browsing the feed bundles, the
 * podcast search and the podcast directory. With the extra "tagUid" it shows only that folder's
 * feeds (see openTag).
 */
public class ManageSourcesActivity extends AbstractDialogActivity {
    /**
     * Action of the local broadcast that refresh sends after each change made from this screen.
     */
    public static final String ACTION_REFRESH = "com.lorvivio.android.newsplus.action.REFRESH";
    /**
     * Read in onCreate; the fragment argument uses the same "tagUid" literal.
     */
    public static final String EXTRA_TAG_UID = "tagUid";

    /**
     * Progress dialog of the task now running; replaced by each task's onPreExecute and closed by
     * dismissBusy.
     */
    protected ProgressDialog mBusy;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState, DIALOG_WHEN_LARGE);
        setContentView(R.layout.manage_sources);

        getSupportActionBar().setTitle(R.string.menu_manage_sources);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        String tagUid = getIntent().getStringExtra(EXTRA_TAG_UID);
        if (tagUid != null) {
            // If no tag is found, the generic title set above stays.
            Tag tag = ReaderVar.getSharedReaderManager(this).getTagByUid(tagUid, false);
            if (tag != null) getSupportActionBar().setTitle(tag.toLabel(this));

            // The fragment manager restores the fragment after recreation.
            if (savedInstanceState == null) {
                Fragment fragment = new ManageSubListFragment();
                Bundle args = new Bundle();
                args.putString("tagUid", tagUid);
                fragment.setArguments(args);
                getSupportFragmentManager().beginTransaction().add(R.id.fragment_container, fragment).commit();
            }
        } else {
            // Pager mode: the single-fragment container is hidden and the pager shown in its
            // place.
            findViewById(R.id.fragment_container).setVisibility(View.GONE);
            ViewPager pager = (ViewPager) findViewById(R.id.pager);
            pager.setVisibility(View.VISIBLE);
            pager.setAdapter(new PagesAdapter());
        }
    }

    /**
     * A FragmentPagerAdapter keeps the fragments it made in the fragment manager, so getItem runs
     * only when a page has no fragment there yet.
     */
    private class PagesAdapter extends FragmentPagerAdapter {
        PagesAdapter() {
            super(getSupportFragmentManager());
        }

        @Override
        public int getCount() {
            // Must agree with the cases in getItem and getPageTitle, where position 3 and above
            // fall to default.
            return 4;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case 0:
                    // An empty argument bundle, without tagUid, unlike the one the single-folder
                    // mode passes.
                    if (ReaderVar.getReaderOptions(ManageSourcesActivity.this).feedOnly) {
                        Fragment fragment = new ManageSubListFragment();
                        fragment.setArguments(new Bundle());
                        return fragment;
                    }
                    return new ManageTagListFragment();
                case 1:
                    return new SubscribeBrowseFragment();
                case 2:
                    return new SubscribePodcastFragment();
                default:
                    return new PodcastTagsFragment();
            }
        }

        @Override
        public CharSequence getPageTitle(int position) {
            switch (position) {
                case 0:
                    return getText(R.string.menu_manage_sources);
                case 1:
                    return getText(R.string.subscribe_browse);
                case 2:
                    return getText(R.string.subscribe_podcast);
                default:
                    return getText(R.string.subscribe_podcast_directory);
            }
        }
    }

    /**
     * Leaves the screen once its list was saved or cancelled; the home screen reloads its lists.
     */
    public void close() {
        AppHelper.refreshUI(getApplicationContext(), true);
        finish();
    }

    /**
     * Shows the feeds of one folder on a screen of their own.
     */
    public void openTag(String uid) {
        // Starts a new instance of this activity, which onCreate puts into single-folder mode; the
        // current screen stays underneath.
        Intent intent = new Intent(this, ManageSourcesActivity.class);
        intent.putExtra(EXTRA_TAG_UID, uid);
        startActivity(intent);
    }

    /**
     * Asks for confirmation before DeleteTagTask removes the folder or label with this uid.
     */
    public void deleteTag(final String uid) {
        // The background task starts only from the OK button. Cancel just closes the dialog.
        Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.tag_delete).setMessage(R.string.msg_confirm_delete).setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                new DeleteTagTask().execute(uid);
            }
        }).setNegativeButton(getText(android.R.string.cancel), null).create();
        dialog.show();
    }

    public void unsubscribe(final Long subId) {
        // Same pattern as deleteTag: only OK starts UnsubscribeTask with the feed id.
        Dialog dialog = new AlertDialog.Builder(this).setTitle(R.string.sub_unsubscribe).setMessage(R.string.msg_confirm_unsubscribe).setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                new UnsubscribeTask().execute(subId);
            }
        }).setNegativeButton(getText(android.R.string.cancel), null).create();
        dialog.show();
    }

    /**
     * Reloads the lists of this screen and the home screen's.
     */
    public void refresh() {
        // The local broadcast goes first, for this screen's lists, then the app-wide UI refresh.
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(ACTION_REFRESH));
        AppHelper.refreshUI(getApplicationContext(), true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void dismissBusy() {
        // A task may end after the user has cancelled the dialog, or before one exists; both cases
        // are skipped.
        if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();
    }

    /**
     * Deletes one folder or label through the extension.
     */
    private class DeleteTagTask extends AsyncTask<String, Void, String> {
        @Override
        protected void onPreExecute() {
            // Indeterminate and cancelable: cancelling hides the dialog, but the task goes on.
            mBusy = ProgressDialog.show(ManageSourcesActivity.this, null, getText(R.string.msg_confirm_delete), true, true);
        }

        @Override
        protected String doInBackground(String... params) {
            // Works through the application context, not the activity, while off the main thread.
            Context c = getApplicationContext();
            try {
                ReaderManager rman = ReaderVar.getSharedReaderManager(c);
                // Any exception thrown here becomes the returned message; null means success.
                Tag tag = rman.getTagByUid(params[0], false);
                rman.disableTag(tag);
            } catch (Exception e) {
                return e.getLocalizedMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String error) {
            // Refreshes even after an error, so the lists show whatever state resulted.
            if (error != null) AndroidUtils.showToast(ManageSourcesActivity.this, error);
            refresh();
            dismissBusy();
        }
    }

    /**
     * Unsubscribes one feed through the extension.
     */
    private class UnsubscribeTask extends AsyncTask<Long, Void, String> {
        @Override
        protected void onPreExecute() {
            mBusy = ProgressDialog.show(ManageSourcesActivity.this, null, getText(R.string.msg_confirm_unsubscribe), true, true);
        }

        @Override
        protected String doInBackground(Long... params) {
            Context c = getApplicationContext();
            try {
                ReaderManager rman = ReaderVar.getSharedReaderManager(c);
                Subscription sub = rman.getSubById(params[0], false);
                // Sets up the extension host before the unsubscribe call; DeleteTagTask does not
                // do this step.
                rman.initExtensionHost();
                rman.unsubscribeFeedEx(sub);
            } catch (Exception e) {
                return e.getLocalizedMessage();
            }
            return null;
        }

        @Override
        protected void onPostExecute(String error) {
            if (error != null) AndroidUtils.showToast(ManageSourcesActivity.this, error);
            refresh();
            dismissBusy();
        }
    }

    /**
     * The podcast directory's tags; a tag opens its podcasts to subscribe.
     */
    public static class PodcastTagsFragment extends ListFragment {
        @Override
        public void onActivityCreated(Bundle savedInstanceState) {
            super.onActivityCreated(savedInstanceState);
            // Loads on each creation of the activity, so a recreation fetches the tags again.
            new GetTagsTask().execute();
        }

        @Override
        public void onListItemClick(ListView l, View v, int position, long id) {
            // Rows hold the GpodnetTag objects given to the ArrayAdapter in onPostExecute.
            GpodnetTag tag = (GpodnetTag) l.getItemAtPosition(position);
            SubscribePodcastBundleFragment.start(getFragmentManager(), null, tag);
        }

        private class GetTagsTask extends AsyncTask<Void, Void, List<GpodnetTag>> {
            @Override
            protected List<GpodnetTag> doInBackground(Void... params) {
                try {
                    // Asks for 50 tags; any failure yields an empty list, so the empty text shows.
                    return new GpodnetService().getTopTags(50);
                } catch (Exception e) {
                    e.printStackTrace();
                    return new ArrayList<GpodnetTag>();
                }
            }

            @Override
            protected void onPostExecute(List<GpodnetTag> tags) {
                // The fragment may have been detached while the task ran.
                if (getActivity() == null) return;
                // Set with every result but seen only when the list is empty, which also covers an
                // empty answer from the service.
                setEmptyText(getText(R.string.msg_load_items_failed));
                setListAdapter(new ArrayAdapter<GpodnetTag>(getActivity(), android.R.layout.simple_list_item_1, tags));
            }
        }
    }
}
