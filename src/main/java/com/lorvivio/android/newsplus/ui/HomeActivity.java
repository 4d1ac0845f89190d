/*
 * Runs the main screen: a MenuDrawer whose menu pane holds a subscription list fragment (topics
 * for Google News, tags for a reader extension) and whose content pane holds the matching item
 * list fragment. Which pair is shown follows ReaderVar.mCurrentApp, which init sets from launch
 * extras, saved state or Prefs, together with the static item filters in NewsHelper and
 * ReaderHelper. Toolbar controls, the GlowPadView FAB, an options popup and bottom-sheet dialogs
 * change those filters or the shared ReaderOptions, then ask the fragments to refresh. Sync state
 * arrives as local broadcasts and drives the sync and cancel buttons. Results from login, settings
 * and cache clearing switch apps, rebuild the lists or restart the activity.
 */
package com.lorvivio.android.newsplus.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.SearchView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.Toolbar;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cocosw.bottomsheet.BottomSheet;
import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.extension.ExtensionManager;
import com.lorvivio.android.newsplus.extension.ExtensionsActivity;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.provider.NewsManager;
import com.lorvivio.android.newsplus.news.provider.Region;
import com.lorvivio.android.newsplus.news.provider.Topic;
import com.lorvivio.android.newsplus.news.ui.NewsItemActivity;
import com.lorvivio.android.newsplus.news.ui.fragment.NewsItemListFragment;
import com.lorvivio.android.newsplus.news.ui.fragment.TopicListFragment;
import com.lorvivio.android.newsplus.premium.LicenseUtils;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.provider.Tag;
import com.lorvivio.android.newsplus.reader.ui.ItemActivity;
import com.lorvivio.android.newsplus.reader.ui.dialog.SearchFilterDialog;
import com.lorvivio.android.newsplus.reader.ui.fragment.ItemListFragment;
import com.lorvivio.android.newsplus.reader.ui.fragment.TagListFragment;
import com.lorvivio.android.newsplus.ui.fragment.ClearCacheDialog;
import com.lorvivio.android.reader.ReaderConst;
import com.lorvivio.android.reader.ReaderOptions;
import com.lorvivio.android.reader.ThemeManager;
import com.lorvivio.android.reader.ui.BaseActivity;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.compat.AsyncTaskExecutionHelper;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.frakbot.glowpadbackport.GlowPadView;
import net.frakbot.glowpadbackport.SimpleTriggerListener;
import net.simonvt.menudrawer.MenuDrawer;

/**
 * Implements both click and long-click listeners itself; onClick and onLongClick dispatch on view
 * id for the toolbar custom view, the sync, cancel and mark-read action buttons and the popup's
 * list-view choices. Fragment references live in fields and are found again by tag after
 * recreation, so any code that swaps fragments must update the fields as well as the
 * FragmentManager.
 */
public class HomeActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Tags for the two fragment slots; onCreate uses them to find the fragments after a restore,
     * and initLists reuses them on replace so that lookup keeps working.
     */
    private static final String TAG_FRAGMENT_SUB_LIST = "fragment_sub_list";
    private static final String TAG_FRAGMENT_ITEM_LIST = "fragment_item_list";

    private MenuDrawer mMenuDrawer;
    private TextView mActionBarTitle;
    private TextView mActionBarSubTitle;
    private View mSyncButton;
    private View mSyncCancelButton;
    /**
     * Progress dialog shared by autoLocation, getRegionFromCountry and LogoutTask; each dismisses
     * it only if it is still showing, and onDestroy drops the reference.
     */
    protected ProgressDialog mBusy;
    private LicenseUtils mBilling;
    /**
     * False between onPause and onResume; the sync broadcast handler cancels the sync notification
     * only while this is true, and onResume cancels it itself on return.
     */
    private boolean mIsInFront = true;

    private SearchView mSearchView;
    private Fragment mFragmentSubList;
    private Fragment mFragmentItemList;
    /**
     * Recreated by each popupInit call; onClick and onDestroy dismiss it only when it is showing.
     */
    PopupWindow mPopupOptions;
    private ExtensionManager mExtensionManager;
    /**
     * Built once by popupInit and reused for every later popup: Google News first, then the
     * extensions allowed by premium status at that moment, then the manage entry.
     */
    private List<ExtensionManager.ExtensionListing> mAvailableExtensions;
    /**
     * Extension whose login activity was launched from the popup; the REQUEST_LOGIN result reads
     * it to record the new reader's component, title and login activity.
     */
    private ExtensionManager.ExtensionListing mExtensionListing;

    /**
     * Order matters here: the layout and mMenuDrawer must exist before init, because a
     * force_recreate extra makes init close the drawer, and init must have set
     * ReaderVar.mCurrentApp before the fragment pair is chosen. Fragments are only created on a
     * fresh start; on restore the FragmentManager has re-added them and they are looked up by tag.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Context c = this.getApplicationContext();

        // service
        AppHelper.schedule(this);

        // broadcast receiver
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("com.lorvivio.android.newsplus.action.START_SYNC_RESULT");
        intentFilter.addAction("com.lorvivio.android.newsplus.action.STOP_SYNC_ERROR");
        intentFilter.addAction("com.lorvivio.android.newsplus.action.STOP_SYNC_ERROR_LOGIN");
        intentFilter.addAction("com.lorvivio.android.newsplus.action.STOP_SYNC");
        intentFilter.addAction("com.lorvivio.android.newsplus.action.SYNC_FINISHED");
        intentFilter.addAction("com.lorvivio.android.newsplus.action.SYNC_SUBS_FINISHED");
        intentFilter.addAction("com.lorvivio.android.newsplus.action.FORCE_REFRESH_UI");
        intentFilter.addAction("com.lorvivio.android.newsplus.action.FULLSCREEN");
        // Registered for the activity's whole life and removed in onDestroy, so sync results still
        // update the buttons while the activity is paused.
        LocalBroadcastManager.getInstance(this).registerReceiver(mReceiver, intentFilter);

        // ui
        ReaderOptions options = ReaderVar.getReaderOptions(c);
        // Landscape dual-pane gives the drawer a fixed menu one third of the screen wide, e.g. a
        // 1920 px wide screen gives a 640 px menu.
        if (!AndroidUtils.isOrientationPortrait(c) && options.landscapeDualPane) {
            setContentView(R.layout.home_land);
            mMenuDrawer = (MenuDrawer) findViewById(R.id.drawer);
            mMenuDrawer.setMenuSize(AndroidUtils.getScreenWidth(c) / 3);
            mMenuDrawer.setDropShadow(ThemeManager.getMenuDrawerShadow());
            mMenuDrawer.setDropShadowSize(10);
        } else {
            setContentView(R.layout.home);
            mMenuDrawer = (MenuDrawer) findViewById(R.id.drawer);
            // A positive left swipe action on items claims horizontal swipes inside the list, so
            // the drawer then only opens from the screen edge; otherwise a swipe anywhere opens
            // it.
            mMenuDrawer.setTouchMode(options.itemListSwipeActionLeft > 0 ? MenuDrawer.TOUCH_MODE_BEZEL : MenuDrawer.TOUCH_MODE_FULLSCREEN);
            // With the item pane hidden the menu covers the full width and needs no shadow;
            // otherwise it stops 50 dp short of the edge so a strip of the item list stays visible
            // beside it.
            if (options.hideItemListPane) {
                mMenuDrawer.setMenuSize(AndroidUtils.getScreenWidth(c));
                mMenuDrawer.setDropShadowEnabled(false);
            } else {
                mMenuDrawer.setMenuSize(AndroidUtils.getScreenWidth(c) - AndroidUtils.dipToPixel(c, 50));
                mMenuDrawer.setDropShadow(ThemeManager.getMenuDrawerShadow());
                mMenuDrawer.setDropShadowSize(10);
            }
            // Portrait starts with the drawer open and without animation, so the subscription list
            // is shown first.
            mMenuDrawer.openMenu(false);
        }

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            toolbar.setNavigationIcon(ThemeManager.getMenuHomeResource());
        }

        // filters
        ReaderHelper.itemFilter.unread = ReaderVar.getReaderOptions(c).unreadOnly;
        // Both static filters start from the stored unread-only option; init may later force the
        // reader filter back to false for podcast views.
        NewsHelper.itemFilter.unread = ReaderVar.getReaderOptions(c).unreadOnly;

        // params
        Bundle extras = getIntent().getExtras();
        if (extras == null) {
            extras = new Bundle();
        }

        // savedInstanceState
        if (savedInstanceState != null) {
            // Saved state is merged over the launch extras, so a key present in both takes its
            // saved value; init then reads a single bundle either way.
            extras.putAll(savedInstanceState);
        }

        init(extras);

        // fragment
        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            FragmentTransaction ft = fm.beginTransaction();

            // The pair must match, topic list with news item list or tag list with reader item
            // list, because refreshSubList, refreshItemList and the toggle helpers dispatch by
            // instanceof and skip any other type.
            if (ReaderVar.mCurrentApp == AppHelper.APP_NEWS) {
                mFragmentSubList = new TopicListFragment();
                mFragmentSubList.setArguments(intentToFragmentArguments(getIntent()));
                ft.add(R.id.mdMenu, mFragmentSubList, TAG_FRAGMENT_SUB_LIST);

                mFragmentItemList = new NewsItemListFragment();
                mFragmentItemList.setArguments(intentToFragmentArguments(getIntent()));
                ft.add(R.id.mdContent, mFragmentItemList, TAG_FRAGMENT_ITEM_LIST);
            } else {
                mFragmentSubList = new TagListFragment();
                mFragmentSubList.setArguments(intentToFragmentArguments(getIntent()));
                ft.add(R.id.mdMenu, mFragmentSubList, TAG_FRAGMENT_SUB_LIST);

                mFragmentItemList = new ItemListFragment();
                mFragmentItemList.setArguments(intentToFragmentArguments(getIntent()));
                ft.add(R.id.mdContent, mFragmentItemList, TAG_FRAGMENT_ITEM_LIST);
            }
            ft.commit();
        } else {
            // The fields are null in a freshly created instance; findFragmentByTag recovers the
            // fragments the system restored into the two panes.
            if (mFragmentSubList == null) mFragmentSubList = fm.findFragmentByTag(TAG_FRAGMENT_SUB_LIST);
            if (mFragmentItemList == null) mFragmentItemList = fm.findFragmentByTag(TAG_FRAGMENT_ITEM_LIST);
        }

        initViews();

        // provoke syncing (the widgets ask with startup_sync)
        boolean provokeSync = getIntent().getBooleanExtra("provokeSyncing", false) || getIntent().getBooleanExtra("startup_sync", false);
        // Only on a fresh start, so recreating the activity with saved state does not start
        // another sync.
        if (provokeSync && savedInstanceState == null) {
            AppHelper.startSync(this);
        }

        // welcome
        if (Prefs.isOnUpgrade(this)) {
            Intent i = new Intent(this, WelcomeActivity.class);
            i.putExtra("startChangeLog", true);
            startActivity(i);
        }

        // check premium
        mBilling = new LicenseUtils(this);
        // checkPremium runs on each creation; the REQUEST_PREFS result calls checkPremium(true)
        // again, and onDestroy releases mBilling.
        mBilling.checkPremium();
    }

    /**
     * List actions stay in this activity: the title is refreshed, the content fragment
     * re-initialised against the filter the caller has already set, and the drawer closed to
     * reveal it. View actions are redirected to the matching item activity by setting its class;
     * any other action goes to the base class unchanged. getAction() must be non-null, since
     * equals is called on it.
     */
    @Override
    public void openActivityOrFragment(Intent intent) {
        if (intent.getAction().equals("com.lorvivio.android.newsplus.action.NEWS_ITEM_LIST")) {
            updateActionBarTitle();
            initTopicItemList();
            mMenuDrawer.closeMenu();
        } else if (intent.getAction().equals("com.lorvivio.android.newsplus.action.NEWS_ITEM_VIEW")) {
            intent.setClass(this, NewsItemActivity.class);
            super.openActivityOrFragment(intent);
        } else if (intent.getAction().equals("com.lorvivio.android.newsplus.action.READER_ITEM_LIST")) {
            updateActionBarTitle();
            initReaderItemList();
            mMenuDrawer.closeMenu();
        } else if (intent.getAction().equals("com.lorvivio.android.newsplus.action.READER_ITEM_VIEW")) {
            intent.setClass(this, ItemActivity.class);
            super.openActivityOrFragment(intent);
        } else {
            super.openActivityOrFragment(intent);
        }
    }

    /**
     * Sets the global app, region and static item filters from one bundle of launch extras and
     * saved state. With force_recreate it drops the current subscription, tag and topic and
     * switches app: an extension extra selects that reader, its absence selects Google News.
     * Without it, app and region come from Prefs. Ids take precedence over uids, zero ids and
     * empty uids count as absent, and a filter that is already set is kept.
     */
    private void init(Bundle extras) {
        Context c = this.getApplicationContext();

        if (extras != null) {
            boolean clearFilter = extras.getBoolean("force_recreate", false);

            if (clearFilter) {
                // Needs mMenuDrawer, which onCreate creates before calling init.
                mMenuDrawer.closeMenu(false);
                ReaderHelper.itemFilter.clearSubTag();
                NewsHelper.itemFilter.clearTopic();

                String extension = extras.getString("extension");
                if (extension != null) {
                    // switching to extension
                    ReaderVar.mCurrentApp = AppHelper.APP_READER;
                    Prefs.setCurrentApp(c, ReaderVar.mCurrentApp);
                    // The extension string becomes the stored reader component name and is passed
                    // to resetReaderManager, so later getSharedReaderManager calls work on that
                    // extension.
                    Prefs.setReaderComponentName(c, extension);

                    if (mExtensionManager == null) mExtensionManager = ExtensionManager.getInstance(this);
                    Prefs.setReaderTitle(c, mExtensionManager.getExtensionTitle(extension));
                    ReaderVar.resetReaderManager(extension);
                } else {
                    // switching to google news
                    ReaderVar.mCurrentApp = AppHelper.APP_NEWS;
                    Prefs.setCurrentApp(c, ReaderVar.mCurrentApp);
                    ReaderVar.mCurrentRegion = Prefs.getCurrentRegion(c);
                }
            } else {
                // restore app and region from prefs
                ReaderVar.mCurrentApp = Prefs.getCurrentApp(c);
                ReaderVar.mCurrentRegion = Prefs.getCurrentRegion(c);
            }

            // Cached and podcast views are exclusive filters: when either is set, the topic,
            // subscription and tag lookups below are skipped.
            ReaderHelper.itemFilter.cached = extras.getBoolean("cachedItems", false);
            ReaderHelper.itemFilter.podcast = extras.getBoolean("podcastItems", false);

            // item
            ReaderHelper.itemFilter.page = extras.getInt("page", 0);

            // normal filtering
            if (!ReaderHelper.itemFilter.cached && !ReaderHelper.itemFilter.podcast) {
                long topicId = extras.getLong("topicId", 0);
                String topicUid = extras.getString("topicUid");

                long subId = extras.getLong("subId", 0);
                String subUid = extras.getString("subUid");

                // Checked in the order topic, subscription, tag: an existing topic filter or any
                // topic extra makes this a Google News launch even when subscription extras are
                // present too.
                if (NewsHelper.itemFilter.topic != null || topicId > 0 || !TextUtils.isEmpty(topicUid)) {
                    // google news
                    if (NewsHelper.itemFilter.topic == null) {
                        if (topicId > 0) {
                            NewsHelper.itemFilter.topic = Topic.getTopicById(c, topicId, true);
                        } else {
                            NewsHelper.itemFilter.topic = Topic.getTopicByUid(c, topicUid, true);
                        }
                        // The region follows the topic found, so a topic from another region
                        // switches ReaderVar.mCurrentRegion and the stored region to it; when no
                        // topic matches, the region stays as it was.
                        if (NewsHelper.itemFilter.topic != null) {
                            ReaderVar.mCurrentRegion = NewsHelper.itemFilter.topic.getRegion();
                            Prefs.setCurrentRegion(c, ReaderVar.mCurrentRegion);
                        }
                    }
                } else if (ReaderHelper.itemFilter.sub != null || subId > 0 || !TextUtils.isEmpty(subUid)) {
                    // external extensions
                    if (ReaderHelper.itemFilter.sub == null) {
                        if (subId > 0) {
                            ReaderHelper.itemFilter.sub = ReaderVar.getSharedReaderManager(c).getSubById(subId, true);
                        } else {
                            ReaderHelper.itemFilter.sub = ReaderVar.getSharedReaderManager(c).getSubByUid(subUid, true);
                        }
                    }
                } else if (ReaderHelper.itemFilter.tag != null && ReaderHelper.itemFilter.tag.type == Tag.TYPE_TAG_FILTER) {
                    ReaderHelper.initSearchFilter(c, ReaderHelper.itemFilter.tag);
                } else {
                    String tagUid = extras.getString("tagUid");
                    if (ReaderHelper.itemFilter.tag == null && tagUid != null) {
                        ReaderManager rman = ReaderVar.getSharedReaderManager(c);
                        Tag tag = rman.getTagByUid(tagUid, false);
                        // A uid unknown to the reader database gets a new Tag, synced with the
                        // current time and followed by an unread recount, so the list can filter
                        // by it at once.
                        if (tag == null) {
                            tag = new Tag();
                            tag.uid = tagUid;
                            rman.syncTag(tag, System.currentTimeMillis());
                            rman.updateUnreads();
                            ReaderHelper.itemFilter.tag = tag;
                        } else if (tag.type == Tag.TYPE_TAG_FILTER) {
                            ReaderHelper.initSearchFilter(c, tag);
                        } else {
                            ReaderHelper.itemFilter.tag = tag;
                        }
                    }
                }
            }
        }

        // podcast
        if (ReaderHelper.itemFilter.podcast || (ReaderHelper.itemFilter.tag != null && ReaderHelper.itemFilter.tag.type == 1)) {
            ReaderHelper.itemFilter.unread = false;
        }
    }

    /**
     * Replaces the toolbar title with a custom view holding a title and a subtitle; both fields
     * stay null without an action bar, which setActionBarTitle checks for. Clicks and long clicks
     * on the custom view go to onClick and onLongClick.
     */
    private void initViews() {
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayShowCustomEnabled(true);
            actionBar.setDisplayShowTitleEnabled(false);

            View v = getLayoutInflater().inflate(R.layout.actionbar_home_title, null);
            mActionBarTitle = (TextView) v.findViewById(R.id.title);
            mActionBarSubTitle = (TextView) v.findViewById(R.id.sub_title);
            actionBar.setCustomView(v);
            v.setOnClickListener(this);
            v.setOnLongClickListener(this);
        }

        // fab
        initFab();
    }

    /**
     * Configures the GlowPadView from three preferences: position (none, left or right), handle
     * style and opacity. It runs from onCreate and again after settings change, so each branch
     * sets enabled state and visibility explicitly instead of relying on the layout defaults.
     */
    private void initFab() {
        Context c = this.getApplicationContext();

        GlowPadView fab = (GlowPadView) findViewById(R.id.fab);
        if (fab != null) {
            int pos = Prefs.getFabPosition(c);
            if (pos == ReaderConst.PREF_FAB_POSITION_NONE) {
                fab.setEnabled(false);
                fab.setVisibility(View.GONE);
            } else {
                if (!fab.isEnabled()) {
                    fab.setEnabled(true);
                }
                fab.setVisibility(View.VISIBLE);

                // metrics
                int fabStyle = Prefs.getFabStyle(c);
                int fabOpacity = Prefs.getFabOpacity(c);

                // The simple style maps to handle style 0 and every other value to 1; the opacity
                // is passed through unchanged.
                fab.setHandleStyle(fabStyle == ReaderConst.PREF_FAB_STYLE_SIMPLE ? 0 : 1, fabOpacity);
                if (pos == ReaderConst.PREF_FAB_POSITION_LEFT) {
                    fab.setTargetResources(R.array.fab_targets_left);
                    fab.setGravity(Gravity.TOP | Gravity.RIGHT);
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) fab.getLayoutParams();
                    // addRule(rule, 0) clears the opposite alignment left by an earlier call,
                    // since the same LayoutParams object is reused when initFab runs again after a
                    // position change.
                    p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    p.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    fab.setLayoutParams(p);
                } else if (pos == ReaderConst.PREF_FAB_POSITION_RIGHT) {
                    fab.setTargetResources(R.array.fab_targets_right);
                    fab.setGravity(Gravity.TOP | Gravity.LEFT);
                    RelativeLayout.LayoutParams p = (RelativeLayout.LayoutParams) fab.getLayoutParams();
                    p.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    p.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    fab.setLayoutParams(p);
                }

                // trigger listener
                fab.setOnTriggerListener(new SimpleTriggerListener() {
                    @Override
                    public void onTrigger(View v, int target) {
                        switch (target) {
                            case 0:
                                markAllRead();
                                break;
                            case 1:
                                onShowDialog(DIALOG_MARK_AS_READ_FILTER);
                                break;
                            case 2:
                                markAllRead();
                                break;
                        }
                        ((GlowPadView) v).reset(true);
                    }
                });

                // reset
                fab.reset(false);
            }
        }
    }

    /**
     * Used after the menu is rebuilt, so a sync that began earlier shows the cancel button again.
     */
    private void updateSyncButtonIfSyncing() {
        if (ReaderVar.isSyncing) {
            updateSyncButton(true);
        }
    }

    /**
     * Shows sync progress in two places, the sub-list fragment's refresh indicator and the
     * toolbar's sync/cancel pair. The buttons exist only after onCreateOptionsMenu, so before that
     * only the fragment is updated.
     */
    private void updateSyncButton(boolean isSyncing) {
        if (mFragmentSubList instanceof TopicListFragment) {
            ((TopicListFragment) mFragmentSubList).setRefreshing(isSyncing);
        } else if (mFragmentSubList instanceof TagListFragment) {
            ((TagListFragment) mFragmentSubList).setRefreshing(isSyncing);
        }

        if (mSyncCancelButton != null && mSyncButton != null) {
            if (isSyncing) {
                mSyncCancelButton.setVisibility(View.VISIBLE);
                mSyncButton.setVisibility(View.GONE);
            } else {
                // The global syncing flag is reset here only when both buttons exist.
                ReaderVar.isSyncing = false;
                mSyncCancelButton.setVisibility(View.GONE);
                mSyncButton.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Reads mSearchView, which onCreateOptionsMenu assigns before calling this, so the menu must
     * already be built. The query is set without submitting, and an empty query collapses the
     * search view to its icon.
     */
    public void updateActionBarTitle() {
        Context c = this.getApplicationContext();

        if (ReaderVar.getCurrentApp(c) == AppHelper.APP_NEWS) {
            setActionBarTitle(NewsHelper.itemFilter.getLabel(c));
            setActionBarSubTitle();

            mSearchView.setQuery(NewsHelper.itemFilter.query, false);
            if (TextUtils.isEmpty(NewsHelper.itemFilter.query)) mSearchView.onActionViewCollapsed();
        } else {
            setActionBarTitle(ReaderHelper.itemFilter.getLabel(c));
            setActionBarSubTitle();

            mSearchView.setQuery(ReaderHelper.itemFilter.query, false);
            if (TextUtils.isEmpty(ReaderHelper.itemFilter.query)) mSearchView.onActionViewCollapsed();
        }
    }

    public void setActionBarTitle(String title) {
        if (mActionBarTitle != null) mActionBarTitle.setText(title);
    }

    /**
     * The subtitle names the source: the Google News string in news mode, the stored reader title
     * in reader mode; if the app is neither, null is set and the subtitle shows empty.
     */
    public void setActionBarSubTitle() {
        String title = null;
        Context c = this.getApplicationContext();
        if (ReaderVar.getCurrentApp(c) == AppHelper.APP_NEWS) {
            title = getString(R.string.app_google_news);
        } else if (ReaderVar.getCurrentApp(c) == AppHelper.APP_READER) {
            title = Prefs.getReaderTitle(c);
        }
        mActionBarSubTitle.setText(title);
    }

    public void openMenu() {
        if (mMenuDrawer != null) mMenuDrawer.openMenu();
    }

    /**
     * Lets other code open the drawer given any Activity; for null or any activity other than a
     * HomeActivity it does nothing.
     */
    public static void openMenu(Activity a) {
        if (a != null && a instanceof HomeActivity) {
            ((HomeActivity) a).openMenu();
        }
    }


    /**
     * Back first reveals a hidden drawer; with the drawer showing, TagListFragment may consume it
     * through handleManageList; only then does the default handling run.
     */
    @Override
    public void onBackPressed() {
        if (!mMenuDrawer.isMenuVisible()) {
            openMenu();
        } else if (mFragmentSubList instanceof TagListFragment && ((TagListFragment) mFragmentSubList).handleManageList()) {
            // handled
        } else {
            super.onBackPressed();
        }
    }

    /**
     * Wires the action view of menu_action: unread switch, search view, sync and cancel buttons
     * and an optional mark-read button. The region item applies only to Google News and is hidden
     * for a reader. Ends with updateActionBarTitle, which needs mSearchView set above.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        final Context c = this.getApplicationContext();

        getMenuInflater().inflate(R.menu.home, menu);

        MenuItem item = menu.findItem(R.id.menu_region);
        if (ReaderVar.getCurrentApp(c) == AppHelper.APP_READER) {
            item.setVisible(false);
        }

        item = menu.findItem(R.id.menu_action);
        if (item != null) {
            View v = MenuItemCompat.getActionView(item);
            SwitchCompat switchView = (SwitchCompat) v.findViewById(R.id.switch_unread);
            // Checked means show all items, the inverse of unreadOnly. The listener ignores
            // isChecked and flips the stored option, so switch and option stay in step because
            // they start in step here.
            switchView.setChecked(!ReaderVar.getReaderOptions(c).unreadOnly);
            switchView.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    toggleUnreadOnly();
                }
            });

            mSearchView = (SearchView) v.findViewById(R.id.search_view);
            if (mSearchView != null) {
                EditText searchText = (EditText) mSearchView.findViewById(R.id.search_src_text);
                if (null != searchText) {
                    searchText.setTextColor(Color.WHITE);
                }

                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        submitSearch();
                        // Returning false leaves the SearchView's own submit handling in place.
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newString) {
                        if (ReaderVar.getCurrentApp(c) == AppHelper.APP_NEWS) {
                            // A null query counts as empty, so the first empty-text callback does
                            // not refresh; any real change updates the current app's filter and
                            // refreshes the item list without forcing.
                            String oldString = NewsHelper.itemFilter.query == null ? "" : NewsHelper.itemFilter.query;
                            if (!oldString.equals(newString)) {
                                NewsHelper.itemFilter.query = newString;
                                refreshItemList(false);
                            }
                        } else if (ReaderVar.getCurrentApp(c) == AppHelper.APP_READER) {
                            String oldString = ReaderHelper.itemFilter.query == null ? "" : ReaderHelper.itemFilter.query;
                            if (!oldString.equals(newString)) {
                                ReaderHelper.itemFilter.query = newString;
                                refreshItemList(false);
                            }
                        }
                        return false;
                    }
                });
            }

            mSyncButton = v.findViewById(R.id.sync_button);
            if (mSyncButton != null) {
                mSyncButton.setOnClickListener(this);
                mSyncButton.setOnLongClickListener(this);
            }

            mSyncCancelButton = v.findViewById(R.id.sync_cancel_button);
            if (mSyncCancelButton != null) {
                mSyncCancelButton.setOnClickListener(this);
            }

            View button = v.findViewById(R.id.mark_read_button);
            if (button != null) {
                // The toolbar mark-read button stands in for the FAB and is shown only when the
                // FAB position is none.
                if (Prefs.getFabPosition(c) == ReaderConst.PREF_FAB_POSITION_NONE) {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(this);
                    button.setOnLongClickListener(this);
                } else {
                    button.setVisibility(View.GONE);
                }
            }

            updateSyncButtonIfSyncing();
        }

        updateActionBarTitle();

        return true;
    }

    /**
     * Runs before each menu display: the premium entry shows only without premium access, the
     * overflow sync entry is hidden once the action view's own sync button exists, and logout is
     * offered only in reader mode.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        Context c = this.getApplicationContext();

        MenuItem item = menu.findItem(R.id.menu_premium);
        item.setVisible(!Prefs.hasPremiumAccess(c));

        if (mSyncButton != null) {
            item = menu.findItem(R.id.menu_sync);
            item.setVisible(false);
        }

        item = menu.findItem(R.id.menu_logout);
        item.setVisible(ReaderVar.getCurrentApp(this) == AppHelper.APP_READER);

        return true;
    }

    /**
     * Returns true for each id handled here and false otherwise, leaving other items to the
     * default handling.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean r = false;

        switch (item.getItemId()) {
            case android.R.id.home:
                mMenuDrawer.toggleMenu();
                r = true;
                break;
            case R.id.menu_sync:
                // News syncs at once; a reader first gets the sync choices sheet.
                if (ReaderVar.getCurrentApp(HomeActivity.this) == AppHelper.APP_NEWS) {
                    NewsHelper.startSync(HomeActivity.this, false, mMenuDrawer.isMenuVisible());
                } else {
                    onShowDialog(DIALOG_SYNCHRONIZE);
                }
                r = true;
                break;
            case R.id.menu_select_region:
                onShowDialog(DIALOG_SELECT_REGION);
                r = true;
                break;
            case R.id.menu_auto_region:
                autoLocation();
                r = true;
                break;
            case R.id.menu_feedback:
                startActivityForResult(new Intent(this, WelcomeActivity.class), ReaderConst.REQUEST_WELCOME);
                r = true;
                break;
            case R.id.menu_prefs:
                // A running sync is stopped and the current prefs saved before settings open; the
                // REQUEST_PREFS branch of onActivityResult later compares ReaderVar's current
                // values against Prefs to decide what to reset.
                ReaderHelper.stopSync(HomeActivity.this);
                ReaderVar.saveCurrentPrefs(HomeActivity.this);
                startActivityForResult(new Intent(this, PrefActivity.class), ReaderConst.REQUEST_PREFS);
                r = true;
                break;
            case R.id.menu_theme:
                onShowDialog(DIALOG_THEME);
                r = true;
                break;
            case R.id.menu_clear_cache:
                ReaderHelper.stopSync(HomeActivity.this);
                // Google News passes a null component name, a reader its current component.
                ClearCacheDialog.start(getSupportFragmentManager(),
                        ReaderVar.mCurrentApp == AppHelper.APP_NEWS ? null : ReaderVar.getComponentName(this.getApplicationContext()));
                r = true;
                break;
            case R.id.menu_logout:
                if (ReaderVar.getCurrentApp(HomeActivity.this) != AppHelper.APP_NEWS) {
                    ReaderHelper.stopSync(HomeActivity.this);
                    onShowDialog(DIALOG_LOGOUT);
                }
                r = true;
                break;
            case R.id.menu_premium:
                // Uses REQUEST_PREFS, so returning from UpgradeActivity runs the same
                // settings-result branch, including the premium recheck.
                startActivityForResult(new Intent(HomeActivity.this, UpgradeActivity.class), ReaderConst.REQUEST_PREFS);
                r = true;
                break;
        }

        return r;
    }

    /**
     * Finds the region from the device position: shows a cancelable busy dialog, asks the network
     * provider for updates with zero minimum time and distance, and handles the first fix in the
     * listener. The dialog closes when registration throws, after geocoding, or inside
     * getRegionFromCountry.
     */
    private void autoLocation() {
        mBusy = ProgressDialog.show(this, null, getText(R.string.msg_running), true, true);

        // acquire a reference to the system Location Manager
        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Define a listener that responds to location updates
        LocationListener locationListener = new LocationListener() {
            @Override
            public void onLocationChanged(Location location) {
                final Context c = HomeActivity.this.getApplicationContext();
                // The first fix settles the region, so the listener takes no further updates.
                locationManager.removeUpdates(this);

                Geocoder geo = new Geocoder(c);
                try {
                    // Asks for at most one address; an empty list skips the loop and leaves the
                    // region unchanged, and the first address whose country code matches a region
                    // ends the loop.
                    List<Address> list = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    for (Address a : list) {
                        String code = a.getCountryCode();

                        boolean ok = code != null && getRegionFromCountry(code);
                        if (ok) {
                            break;
                        }
                    }
                } catch (IOException e) {
                    e.printStackTrace();
                }

                if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();
            }

            @Override
            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            @Override
            public void onProviderEnabled(String provider) {
            }

            @Override
            public void onProviderDisabled(String provider) {
            }
        };

        // Register the listener with the Location Manager to receive location updates
        try {
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        } catch (Exception ex) {
            ex.printStackTrace();
            if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();
        }
    }

    /**
     * Matches a country code against the ned column of Region: an exact match on the lower-cased
     * code first, then codes ending in it. On a match it stores the region, refreshes both lists,
     * calls NewsHelper.startItemActivity and returns true; with no match or an exception it
     * returns false. The busy dialog is dismissed in every case.
     */
    private boolean getRegionFromCountry(String code) {
        boolean result = false;
        final Context c = this.getApplicationContext();

        String w = "ned = ?";
        // The selection uses a placeholder, so the code is passed as an argument and not spliced
        // into the SQL text.
        Cursor csr = getContentResolver().query(Region.CONTENT_URI, null, w, new String[]{code.toLowerCase()}, null);
        try {
            Region region = null;
            if (csr != null && csr.moveToNext()) {
                region = new Region(csr);
            } else {
                // The first cursor is closed before the variable is reused; finally closes only
                // the cursor held at the end.
                if (csr != null) csr.close();
                // match region codes ending with the country code, e.g. "de_at" for "AT"
                w = "ned LIKE ?";
                csr = getContentResolver().query(Region.CONTENT_URI, null, w, new String[]{"%" + code.toLowerCase()}, null);
                if (csr != null && csr.moveToNext()) {
                    region = new Region(csr);
                }
            }

            if (region != null) {
                result = true;

                ReaderVar.mCurrentRegion = region.ned;
                Prefs.setCurrentRegion(c, ReaderVar.mCurrentRegion);
                refreshActivity();
                NewsHelper.startItemActivity(this);
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        } finally {
            if (csr != null && !csr.isClosed()) csr.close();
            if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();
        }

        return result;
    }

    /**
     * Discards the current fragment pair and filter for the active app and puts fresh fragments
     * into both drawer panes under the same tags. The fields are assigned before the transactions
     * so the dispatch helpers target the new fragments; commitAllowingStateLoss lets this run from
     * onResume or callbacks after state was saved, and a finishing activity skips the
     * transactions. The options menu is rebuilt afterwards because its items depend on the current
     * app.
     */
    private void initLists() {
        final Context c = this.getApplicationContext();

        if (ReaderVar.getCurrentApp(c) == AppHelper.APP_NEWS) {
            NewsHelper.itemFilter.clear();

            mFragmentSubList = new TopicListFragment();
            if (!isFinishing()) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mdMenu, mFragmentSubList, TAG_FRAGMENT_SUB_LIST)
                        .commitAllowingStateLoss();
            }

            mFragmentItemList = new NewsItemListFragment();
            if (!isFinishing()) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mdContent, mFragmentItemList, TAG_FRAGMENT_ITEM_LIST)
                        .commitAllowingStateLoss();
            }
        } else {
            ReaderHelper.itemFilter.clear();

            mFragmentSubList = new TagListFragment();
            if (!isFinishing()) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mdMenu, mFragmentSubList, TAG_FRAGMENT_SUB_LIST)
                        .commitAllowingStateLoss();
            }

            mFragmentItemList = new ItemListFragment();
            if (!isFinishing()) {
                getSupportFragmentManager().beginTransaction()
                        .replace(R.id.mdContent, mFragmentItemList, TAG_FRAGMENT_ITEM_LIST)
                        .commitAllowingStateLoss();
            }
        }

        supportInvalidateOptionsMenu();
    }

    /**
     * Forced refresh of both lists, used after region, filter, cache or unread-mode changes.
     */
    private void refreshActivity() {
        refreshSubList(true);
        refreshItemList(true);
    }

    private void refreshSubList(boolean force) {
        if (mFragmentSubList instanceof TopicListFragment) {
            ((TopicListFragment) mFragmentSubList).refresh(force);
        } else if (mFragmentSubList instanceof TagListFragment) {
            ((TagListFragment) mFragmentSubList).refresh(force);
        }
    }

    /**
     * Each refresh helper casts to the fragment types it knows and does nothing for others,
     * including null.
     */
    private void refreshItemList(boolean force) {
        if (mFragmentItemList instanceof NewsItemListFragment) {
            ((NewsItemListFragment) mFragmentItemList).refresh(force);
        }
        if (mFragmentItemList instanceof ItemListFragment) {
            ((ItemListFragment) mFragmentItemList).refresh(force);
        }
    }

    /**
     * The uiChanged flag carries layout-only changes, such as the rich-list switch, to the
     * fragment.
     */
    private void refreshItemList(boolean force, boolean uiChanged) {
        if (mFragmentItemList instanceof ItemListFragment) {
            ((ItemListFragment) mFragmentItemList).refresh(force, uiChanged);
        }
        if (mFragmentItemList instanceof NewsItemListFragment) {
            ((NewsItemListFragment) mFragmentItemList).refresh(force, uiChanged);
        }
    }

    /**
     * With an item fragment present it re-initialises it and recomputes unread filtering: on only
     * when the option is set and the view is neither podcasts nor a type-1 tag, e.g. unreadOnly
     * true in a podcast view gives false. Without a fragment it falls back to toggleItemList with
     * the stored view type.
     */
    private void initReaderItemList() {
        final Context c = this.getApplicationContext();

        if (mFragmentItemList != null) {
            if (mFragmentItemList instanceof ItemListFragment) {
                ((ItemListFragment) mFragmentItemList).initFragment(true);
            }
            ReaderHelper.itemFilter.unread = !ReaderHelper.itemFilter.podcast && (ReaderHelper.itemFilter.tag == null || ReaderHelper.itemFilter.tag.type != 1) && ReaderVar.getReaderOptions(c).unreadOnly;
            refreshItemList(true);
        } else {
            toggleItemList(ReaderVar.getReaderOptions(c).itemListView);
        }
    }

    /**
     * News counterpart of initReaderItemList; the unread flag is left as toggleUnreadOnly last set
     * it.
     */
    private void initTopicItemList() {
        if (mFragmentItemList != null) {
            if (mFragmentItemList instanceof NewsItemListFragment) {
                ((NewsItemListFragment) mFragmentItemList).initFragment(true);
            }
            refreshItemList(true);
        } else {
            final Context c = this.getApplicationContext();
            toggleItemList(ReaderVar.getReaderOptions(c).itemListView);
        }
    }


    /**
     * Updates the in-memory option and Prefs together, then refreshes without forcing but with
     * uiChanged set.
     */
    private void toggleRichList(boolean isChecked) {
        final Context c = HomeActivity.this.getApplicationContext();
        ReaderVar.getReaderOptions(c).itemRichList = isChecked;
        Prefs.setRichArticleList(c, isChecked);
        refreshItemList(false, true);
    }

    /**
     * Stored in Prefs and pushed to whichever item fragment is showing; the shared options object
     * is not touched here.
     */
    private void toggleMarkScroll(boolean isChecked) {
        Context c = this.getApplicationContext();

        Prefs.setItemListMarkReadOnScroll(c, isChecked);

        if (mFragmentItemList instanceof ItemListFragment) {
            ((ItemListFragment) mFragmentItemList).setMarkReadOnScroll(isChecked);
        } else if (mFragmentItemList instanceof NewsItemListFragment) {
            ((NewsItemListFragment) mFragmentItemList).setMarkReadOnScroll(isChecked);
        }
    }

    private void toggleItemList(int view) {
        if (mFragmentItemList instanceof ItemListFragment) {
            ((ItemListFragment) mFragmentItemList).toggleListView(view);
        }
        if (mFragmentItemList instanceof NewsItemListFragment) {
            ((NewsItemListFragment) mFragmentItemList).toggleListView(view);
        }
    }

    /**
     * setItemOrder and setItemGroupByFeed change the shared options object; each is followed by a
     * forced refresh so the list reloads in the new order or grouping.
     */
    private void toggleItemSort(int type) {
        final Context c = HomeActivity.this.getApplicationContext();
        ReaderVar.getReaderOptions(c).setItemOrder(type);
        refreshItemList(true);
    }

    private void toggleItemGroupByFeed(boolean value) {
        final Context c = HomeActivity.this.getApplicationContext();
        ReaderVar.getReaderOptions(c).setItemGroupByFeed(value);
        refreshItemList(true);
    }

    /**
     * Flips unread-only for both apps at once. The toast names the new mode, so when unreadOnly
     * was true it announces showing all. Both static filters take the new value, e.g. going from
     * false to true sets unread true in both, and both panes are refreshed.
     */
    private void toggleUnreadOnly() {
        final Context c = this.getApplicationContext();

        ReaderOptions options = ReaderVar.getReaderOptions(c);
        boolean unreadOnly = options.unreadOnly;
        if (unreadOnly) {
            AndroidUtils.showToast(this, getText(R.string.view_show_all));
        } else {
            AndroidUtils.showToast(this, getText(R.string.view_unread_only));
        }
        options.setUnreadOnly(!unreadOnly);

        ReaderHelper.itemFilter.unread = !unreadOnly;
        NewsHelper.itemFilter.unread = !unreadOnly;

        refreshActivity();
    }

    /**
     * Dialog ids for onShowDialog; only their distinctness matters, not their order.
     */
    private static final int DIALOG_LOGOUT = 1;
    private static final int DIALOG_SYNCHRONIZE = 2;
    private static final int DIALOG_MARK_AS_READ_ALL = 3;
    private static final int DIALOG_MARK_AS_READ_FILTER = 4;

    private static final int DIALOG_SELECT_REGION = 10;

    private static final int DIALOG_THEME = 9;

    /**
     * Builds and shows a new dialog on each call. The sync sheet and the mark-read-by-time sheet
     * appear only in reader mode; in news mode those cases do nothing.
     */
    private void onShowDialog(int dialog) {
        final Dialog d;
        switch (dialog) {
            case DIALOG_LOGOUT:
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.txt_logout)
                        .setMessage(R.string.msg_confirm_logout)
                        .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                HomeActivity.this.progressLogout();
                            }
                        })
                        .setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                d.show();
                break;
            case DIALOG_SYNCHRONIZE:
                if (ReaderVar.mCurrentApp == AppHelper.APP_READER) {
                    String title = ReaderHelper.itemFilter.getLabel(this);
                    // Long labels are cut to 10 characters plus an ellipsis, e.g. "International"
                    // (13 characters) becomes "Internatio…".
                    if (title.length() > 10) title = title.substring(0, 10) + "\u2026";

                    BottomSheet.Builder builder = new BottomSheet.Builder(this);
                    builder.title(getText(R.string.title_synchronization));
                    builder.sheet(R.id.sync_all, getText(R.string.array_sync_all) + ": " + title);
                    builder.sheet(R.id.sync_all_offline, getText(R.string.array_sync_all_offline));
                    builder.sheet(R.menu.dialog_sync_offline);
                    builder.listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) {
                                case R.id.sync_all:
                                    // The buttons switch to the syncing state before the sync
                                    // starts, without waiting for the START_SYNC_RESULT broadcast.
                                    updateSyncButton(true);
                                    ReaderHelper.startSync(HomeActivity.this, null, false, mMenuDrawer.isMenuVisible());
                                    break;
                                case R.id.sync_all_offline:
                                    updateSyncButton(true);
                                    ReaderHelper.startSync(HomeActivity.this, null, true, mMenuDrawer.isMenuVisible());
                                    break;
                                // The last-synced download needs a positive stored sync time,
                                // otherwise nothing happens; the unread download passes 0 instead.
                                case R.id.sync_offline_last_synced:
                                    long syncTime = Prefs.getLastSyncTime(HomeActivity.this);
                                    if (syncTime > 0)
                                        new ReaderHelper.DownloadOfflineTask(HomeActivity.this.getApplicationContext(), syncTime).execute();
                                    break;
                                case R.id.sync_offline_unread:
                                    new ReaderHelper.DownloadOfflineTask(HomeActivity.this.getApplicationContext(), 0).execute();
                                    break;
                            }
                        }
                    });
                    builder.show();
                }
                break;
            case DIALOG_MARK_AS_READ_ALL:
                d = new AlertDialog.Builder(this)
                        .setTitle(R.string.label_all)
                        .setMessage(R.string.msg_confirm_mark_as_read_all)
                        .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                markRead();
                            }
                        })
                        .setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                d.show();
                break;
            case DIALOG_MARK_AS_READ_FILTER:
                if (ReaderVar.mCurrentApp == AppHelper.APP_READER) {
                    // Cached and podcast views have no mark-read-by-time; the user gets a toast
                    // instead.
                    if (ReaderHelper.itemFilter.cached || ReaderHelper.itemFilter.podcast) {
                        AndroidUtils.showToast(this, getText(R.string.msg_not_supported));
                    } else {
                        String title = ReaderHelper.itemFilter.getLabel(this);
                        if (title.length() > 25) title = title.substring(0, 25) + "\u2026";

                        BottomSheet.Builder builder = new BottomSheet.Builder(this);
                        builder.title(getText(R.string.sync_mark_all_read) + ": " + title);
                        builder.sheet(R.menu.dialog_mark_read).listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // Each option subtracts a span from now: 24*60*60*1000L is
                                // 86,400,000 ms per day, and the two-week case multiplies the int
                                // 1,209,600 by 1000L to get 1,209,600,000 ms, the L keeping the
                                // product in long. Any other id leaves time at 0, which marks
                                // everything read.
                                long time = 0;
                                switch (which) {
                                    case R.id.mark_read_1_day:
                                        time = System.currentTimeMillis() - 24 * 60 * 60 * 1000L;
                                        break;
                                    case R.id.mark_read_2_days:
                                        time = System.currentTimeMillis() - 2 * 24 * 60 * 60 * 1000L;
                                        break;
                                    case R.id.mark_read_3_days:
                                        time = System.currentTimeMillis() - 3 * 24 * 60 * 60 * 1000L;
                                        break;
                                    case R.id.mark_read_1_week:
                                        time = System.currentTimeMillis() - 7 * 24 * 60 * 60 * 1000L;
                                        break;
                                    case R.id.mark_read_2_weeks:
                                        time = System.currentTimeMillis() - 2 * 7 * 24 * 60 * 60 * 1000L;
                                        break;
                                }
                                if (time > 0) {
                                    markRead(time);
                                } else {
                                    markRead();
                                }
                            }
                        });
                        builder.show();
                    }
                }
                break;
            case DIALOG_THEME:
                BottomSheet.Builder builder = new BottomSheet.Builder(this);
                builder.title(getText(R.string.menu_theme));
                builder.sheet(R.menu.dialog_theme).listener(new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Unknown ids fall back to THEME_DEFAULT; the choice is stored and
                        // changeToTheme applies it.
                        int theme = ThemeManager.THEME_DEFAULT;
                        switch (which) {
                            case R.id.theme_default:
                                theme = ThemeManager.THEME_DEFAULT;
                                break;
                            case R.id.theme_green:
                                theme = ThemeManager.THEME_GREEN;
                                break;
                            case R.id.theme_sepia:
                                theme = ThemeManager.THEME_SEPIA;
                                break;
                            case R.id.theme_dark:
                                theme = ThemeManager.THEME_DARK;
                                break;
                            case R.id.theme_black:
                                theme = ThemeManager.THEME_BLACK;
                                break;
                        }
                        Prefs.setApplicationTheme(HomeActivity.this, theme);
                        ThemeManager.changeToTheme(HomeActivity.this);
                    }
                });
                builder.show();
                break;
            case DIALOG_SELECT_REGION:
                final Context c = this.getApplicationContext();
                final List<Region> regionList = NewsManager.getRegions(c);
                // The preselected row is the current region's id minus one, so ids are expected to
                // match list positions starting from 1, e.g. id 3 preselects the third title.
                Region region = Region.getRegionByNed(this.getApplicationContext(), ReaderVar.mCurrentRegion);

                CharSequence[] items = new CharSequence[regionList.size()];
                for (int i = 0; i < regionList.size(); i++) {
                    items[i] = regionList.get(i).title;
                }

                new AlertDialog.Builder(this)
                        .setTitle(R.string.menu_select_region)
                        .setSingleChoiceItems(items, (int) region.id - 1, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                Region r = regionList.get(whichButton);

                                // Choosing a region stores it, drops the topic filter because
                                // topics carry their own region, refreshes both lists, closes the
                                // dialog and starts a news sync.
                                ReaderVar.mCurrentRegion = r.ned;
                                Prefs.setCurrentRegion(HomeActivity.this.getApplicationContext(), ReaderVar.mCurrentRegion);

                                NewsHelper.itemFilter.clearTopic();

                                refreshActivity();

                                dialog.cancel();

                                NewsHelper.startSync(HomeActivity.this, false, true);
                            }
                        })
                        .create().show();
                break;
        }
    }

    /**
     * News searches become topics: the uid is the current region, "/#" and the query with spaces
     * as plus signs, e.g. region "us" and "solar power" give "us/#solar+power". An existing topic
     * with that uid is reused, otherwise one is inserted; the filter is reset to that topic, the
     * list refreshed and a sync started for it. Reader searches open SearchFilterDialog instead.
     */
    private void submitSearch() {
        final Context c = this.getApplicationContext();

        if (ReaderVar.getCurrentApp(c) == AppHelper.APP_NEWS) {
            String query = NewsHelper.itemFilter.query;
            if (!TextUtils.isEmpty(query)) {
                String uid = ReaderVar.getCurrentRegion(c) + "/#" + query.replace(" ", "+");
                Topic topic = Topic.getTopicBy(c, "uid", uid, true);
                if (topic == null) {
                    topic = new Topic();
                    topic.uid = uid;
                    topic.title = query;
                    topic.id = Topic.insert(c, topic);
                }
                NewsHelper.itemFilter.clear();
                NewsHelper.itemFilter.topic = topic;
                refreshItemList(true);
                NewsHelper.startSyncByTopicId(this, topic.id);

                // Hides the keyboard once the query has been turned into a topic.
                AndroidUtils.showKeyboard(c, mSearchView, false);
            }
        } else if (ReaderVar.getCurrentApp(c) == AppHelper.APP_READER) {
            FragmentManager fm = getSupportFragmentManager();
            new SearchFilterDialog().show(fm, "fragment_search_save");
        }
    }

    /**
     * Keys go to the item fragment only while the drawer is hidden; if the drawer is open or the
     * fragment does not handle the key, the default handling runs.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        return (!mMenuDrawer.isMenuVisible() &&
                ((mFragmentItemList instanceof ItemListFragment && ((ItemListFragment) mFragmentItemList).onKeyDown(keyCode)) ||
                        (mFragmentItemList instanceof NewsItemListFragment && ((NewsItemListFragment) mFragmentItemList).onKeyDown(keyCode))))
                || super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, @NonNull KeyEvent event) {
        // The search key expands the toolbar search view instead of reaching the fragments.
        if (keyCode == KeyEvent.KEYCODE_SEARCH) {
            mSearchView.onActionViewExpanded();
            return true;
        } else {
            return (!mMenuDrawer.isMenuVisible() &&
                    ((mFragmentItemList instanceof ItemListFragment && ((ItemListFragment) mFragmentItemList).onKeyUp(keyCode)) ||
                            (mFragmentItemList instanceof NewsItemListFragment && ((NewsItemListFragment) mFragmentItemList).onKeyUp(keyCode))))
                    || super.onKeyUp(keyCode, event);
        }
    }

    /**
     * Creates a new options popup on every call: a grid of sources to switch to, list-view
     * choices, sort order and three switches. Only the source list is cached between calls.
     */
    public void popupInit() {
        final Context c = this.getApplicationContext();

        View root = getLayoutInflater().inflate(R.layout.popup_options, null);
        mPopupOptions = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupOptions.setContentView(root);
        // A non-null background is what lets outside touches dismiss the popup.
        mPopupOptions.setBackgroundDrawable(new BitmapDrawable());
        mPopupOptions.setOutsideTouchable(true);
        mPopupOptions.setFocusable(true);

        // extensions
        if (mExtensionManager == null) {
            mExtensionManager = ExtensionManager.getInstance(this);
        }
        if (mAvailableExtensions == null) {
            mAvailableExtensions = new ArrayList<>();

            ExtensionManager.ExtensionListing l = new ExtensionManager.ExtensionListing();
            l.id = "extension_google_news";
            l.title = getString(R.string.app_google_news);
            l.icon = getResources().getDrawable(R.drawable.ic_google_news);
            mAvailableExtensions.add(l);

            List<ExtensionManager.ExtensionListing> extensions = mExtensionManager.getAvailableExtensions();
            // Without premium access only the first available extension is offered.
            if (!Prefs.hasPremiumAccess(c)) {
                // limit free version
                if (extensions.size() > 0)
                    mAvailableExtensions.add(extensions.get(0));
            } else {
                mAvailableExtensions.addAll(extensions);
            }

            l = new ExtensionManager.ExtensionListing();
            l.id = "extension_manage";
            l.title = getString(R.string.extension_manage_extensions);
            l.icon = getResources().getDrawable(R.drawable.ic_extensions);
            mAvailableExtensions.add(l);
        }

        GridView gridView = (GridView) root.findViewById(R.id.extensions);
        ArrayAdapter<ExtensionManager.ExtensionListing> adapter = new ArrayAdapter<ExtensionManager.ExtensionListing>(this,
                R.layout.popup_extension_row, mAvailableExtensions) {
            // Reuses convertView when one is given and fills icon and label from the listing at
            // that position.
            public View getView(int position, View convertView, ViewGroup parent) {
                if (convertView == null) {
                    convertView = LayoutInflater.from(getContext()).inflate(R.layout.popup_extension_row, parent, false);
                }

                ExtensionManager.ExtensionListing listing = getItem(position);

                ImageView icon = (ImageView) convertView.findViewById(R.id.icon);
                icon.setImageDrawable(listing.icon);

                TextView label = (TextView) convertView.findViewById(R.id.label);
                label.setText(listing.title);

                return convertView;
            }
        };
        gridView.setAdapter(adapter);
        gridView.setNumColumns(4);
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Positions index the same list the adapter shows, with Google News at 0 and the
                // manage entry last.
                ExtensionManager.ExtensionListing listing = mAvailableExtensions.get(position);
                if (listing != null) {
                    if ("extension_google_news".equals(listing.id)) {
                        ReaderVar.mCurrentApp = AppHelper.APP_NEWS;
                        Prefs.setCurrentApp(c, ReaderVar.mCurrentApp);

                        // clear reader
                        Prefs.setReaderComponentName(c, null);
                        // Rebuilds both panes for news immediately.
                        initLists();
                    } else if ("extension_manage".equals(listing.id)) {
                        startActivity(new Intent(HomeActivity.this, ExtensionsActivity.class));
                    } else {
                        // login
                        try {
                            // Stored before launching so onActivityResult knows which extension
                            // logged in; if the launch throws, the value stays set but no result
                            // comes back.
                            mExtensionListing = listing;
                            startActivityForResult(new Intent().setComponent(listing.loginActivity), ReaderConst.REQUEST_LOGIN);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                    // Any choice, including a failed login launch, closes the popup.
                    mPopupOptions.dismiss();
                }
            }
        });

        // itemListViews
        ReaderOptions options = ReaderVar.getReaderOptions(c);
        View v = root.findViewById(R.id.item_list);
        v.setOnClickListener(this);
        // Only the current list view is marked selected; clicks go to onClick, which switches the
        // view and closes the popup.
        if (options.itemListView == ReaderConst.LIST_VIEW_LINEAR) v.setSelected(true);
        root.findViewById(R.id.item_grid).setOnClickListener(this);
        v = root.findViewById(R.id.item_grid);
        v.setOnClickListener(this);
        if (options.itemListView == ReaderConst.LIST_VIEW_GRID) v.setSelected(true);
        v = root.findViewById(R.id.item_card);
        v.setOnClickListener(this);
        if (options.itemListView == ReaderConst.LIST_VIEW_CARD) v.setSelected(true);

        // sorting: 1 = newest first, 2 = oldest first
        RadioGroup itemSorting = (RadioGroup) root.findViewById(R.id.item_sorting);
        itemSorting.check((options.getItemOrder() == ReaderConst.ORDER_ITEM_BY_OLDEST) ? R.id.sorting_oldest : R.id.sorting_newest);
        itemSorting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                if (checkedId == R.id.sorting_newest) {
                    toggleItemSort(ReaderConst.ORDER_ITEM_BY_NEWER);
                } else if (checkedId == R.id.sorting_oldest) {
                    toggleItemSort(ReaderConst.ORDER_ITEM_BY_OLDEST);
                }
            }
        });

        SwitchCompat sw = (SwitchCompat) root.findViewById(R.id.group_by_feed);
        sw.setChecked(options.itemGroupByFeed);
        sw.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleItemGroupByFeed(isChecked);
            }
        });

        sw = (SwitchCompat) root.findViewById(R.id.rich_list);
        sw.setChecked(Prefs.isShowRichArticleList(c));
        sw.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleRichList(isChecked);
            }
        });

        sw = (SwitchCompat) root.findViewById(R.id.mark_scroll);
        sw.setChecked(Prefs.isItemListMarkReadOnScroll(c));
        sw.setOnCheckedChangeListener(new SwitchCompat.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleMarkScroll(isChecked);
            }
        });
    }

    /**
     * One handler for the toolbar and popup views, dispatched by id; ids not listed are ignored.
     */
    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.mark_read_button:
                markAllRead();
                break;
            case R.id.sync_button:
                updateSyncButton(true);
                if (ReaderVar.getCurrentApp(this) == AppHelper.APP_NEWS) {
                    NewsHelper.startSync(this, false, mMenuDrawer.isMenuVisible());
                } else {
                    ReaderHelper.startSync(this, null, false, mMenuDrawer.isMenuVisible());
                }
                break;
            case R.id.actionbar_title:
                popupInit();
                // The popup is rebuilt and anchored below the toolbar.
                mPopupOptions.showAsDropDown(findViewById(R.id.toolbar));
                break;
            case R.id.sync_cancel_button:
                // The buttons return to idle before the stop is requested.
                updateSyncButton(false);
                AppHelper.stopSync(this);
                break;
            case R.id.item_list:
                toggleItemList(ReaderConst.LIST_VIEW_LINEAR);
                if (mPopupOptions != null && mPopupOptions.isShowing()) {
                    mPopupOptions.dismiss();
                }
                break;
            case R.id.item_grid:
                toggleItemList(ReaderConst.LIST_VIEW_GRID);
                if (mPopupOptions != null && mPopupOptions.isShowing()) {
                    mPopupOptions.dismiss();
                }
                break;
            case R.id.item_card:
                toggleItemList(ReaderConst.LIST_VIEW_CARD);
                if (mPopupOptions != null && mPopupOptions.isShowing()) {
                    mPopupOptions.dismiss();
                }
                break;
        }
    }

    /**
     * Long clicks open the sync sheet, toggle fullscreen, or open the mark-read-by-time sheet;
     * returning true marks them consumed so no click follows.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean r = false;
        switch (v.getId()) {
            case R.id.sync_button:
                onShowDialog(DIALOG_SYNCHRONIZE);
                r = true;
                break;
            case R.id.actionbar_title:
                AppHelper.toggleFullscreen(this);
                r = true;
                break;
            case R.id.mark_read_button:
                onShowDialog(DIALOG_MARK_AS_READ_FILTER);
                r = true;
                break;
        }
        return r;
    }

    /**
     * Decides whether marking read needs confirmation. News: a topic filter asks when
     * per-subscription confirmation is on; no topic asks through DIALOG_MARK_AS_READ_ALL when
     * confirm-all is on. Reader: cached or podcast views are refused, a search query marks without
     * asking, no subscription or tag follows the confirm-all rule, and a subscription or tag
     * follows the per-subscription rule.
     */
    public void markAllRead() {
        final Context c = this.getApplicationContext();

        if (ReaderVar.getCurrentApp(c) == AppHelper.APP_NEWS) {
            if (NewsHelper.itemFilter.topic != null) {
                if (Prefs.isConfirmMarkAsReadSub(c)) {
                    String title = NewsHelper.itemFilter.topic.title;
                    // Titles over 25 characters are cut to 25 plus " ...", so a 30-character title
                    // becomes 29 characters.
                    if (title.length() > 25) title = title.substring(0, 25) + " ...";
                    Dialog d = new AlertDialog.Builder(this)
                            .setTitle(title)
                            .setMessage(R.string.msg_confirm_mark_as_read)
                            .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    markRead();
                                }
                            })
                            .setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            })
                            .create();
                    d.show();
                } else {
                    markRead();
                }
            } else if (Prefs.isConfirmMarkAsReadAll(c)) {
                onShowDialog(DIALOG_MARK_AS_READ_ALL);
            } else {
                markRead();
            }
        } else if (ReaderVar.getCurrentApp(c) == AppHelper.APP_READER) {
            if (ReaderHelper.itemFilter.cached || ReaderHelper.itemFilter.podcast) {
                AndroidUtils.showToast(this, getText(R.string.msg_not_supported));
            } else if (!TextUtils.isEmpty(ReaderHelper.itemFilter.query)) {
                markRead();
            } else if (ReaderHelper.itemFilter.sub == null && ReaderHelper.itemFilter.tag == null) {
                if (Prefs.isConfirmMarkAsReadAll(c)) {
                    onShowDialog(DIALOG_MARK_AS_READ_ALL);
                } else {
                    markRead();
                }
            } else if (Prefs.isConfirmMarkAsReadSub(c)) {
                String title;
                if (ReaderHelper.itemFilter.sub != null)
                    title = ReaderHelper.itemFilter.sub.title;
                else if (ReaderHelper.itemFilter.tag != null)
                    title = ReaderHelper.itemFilter.tag.toLabel(this).toString();
                else
                    title = getString(R.string.label_all);

                if (title.length() > 25) title = title.substring(0, 25) + " ...";
                Dialog d = new AlertDialog.Builder(this)
                        .setTitle(title)
                        .setMessage(R.string.msg_confirm_mark_as_read)
                        .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                                markRead();
                            }
                        })
                        .setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int whichButton) {
                            }
                        })
                        .create();
                d.show();
            } else {
                markRead();
            }
        }
    }

    /**
     * Runs the current app's MarkReadTask on the parallel executor, then opens the drawer when
     * showFeedListAfterMarkAll is set, without waiting for the task to finish.
     */
    private void markRead() {
        final Context c = this.getApplicationContext();

        if (ReaderVar.mCurrentApp == AppHelper.APP_NEWS) {
            AsyncTaskExecutionHelper.executeParallel(new NewsHelper.MarkReadTask(this));
        } else {
            AsyncTaskExecutionHelper.executeParallel(new ReaderHelper.MarkReadTask(this));
        }

        // modify ui
        if (ReaderVar.getReaderOptions(c).showFeedListAfterMarkAll) {
            mMenuDrawer.openMenu();
        }
    }

    /**
     * Time-limited marking exists only for readers; in news mode this does nothing, and its only
     * caller offers it in reader mode.
     */
    private void markRead(long time) {
        if (ReaderVar.mCurrentApp != AppHelper.APP_NEWS) {
            AsyncTaskExecutionHelper.executeParallel(new ReaderHelper.MarkReadTask(this, time));
        }
    }

    /**
     * Removes a reader's local data off the main thread: the sync schedule, the manager's state,
     * its database, the image cache and its offline cache, then clears the stored component name.
     * Takes the flattened component name as its single argument; the busy dialog cannot be
     * cancelled and closes in onPostExecute.
     */
    private class LogoutTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            mBusy = ProgressDialog.show(HomeActivity.this, null, getText(R.string.msg_logout_running), true, false);
        }

        @Override
        protected Void doInBackground(String... args) {
            final Context c = HomeActivity.this.getApplicationContext();

            AppHelper.removeSchedule(c);

            String cn = args[0];
            // The database name comes from generateDbName on the component string, and the offline
            // cache is chosen by the package name of the unflattened component.
            String db = ExtensionManager.generateDbName(cn);
            ComponentName componentName = ComponentName.unflattenFromString(cn);

            ReaderManager rman = ReaderVar.getSharedReaderManager(c, componentName);
            rman.reset();
            AppHelper.deleteDatabase(c, db);
            AppHelper.deleteImageCache(c);
            ReaderHelper.deleteOfflineCache(c, componentName.getPackageName());

            Prefs.setReaderComponentName(c, null);
            ReaderVar.componentName = null;

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();
        }
    }

    /**
     * Switches the UI to Google News first, then launches the reader's stored login component with
     * the LOGOUT action for a REQUEST_LOGIN result; a result code of 3 then starts LogoutTask for
     * the stored component name.
     */
    private void progressLogout() {
        final Context c = this.getApplicationContext();

        ReaderVar.mCurrentApp = AppHelper.APP_NEWS;
        Prefs.setCurrentApp(c, ReaderVar.mCurrentApp);

        initLists();

        // remote
        String cnString = Prefs.getReaderLogin(c);
        ComponentName cn = ComponentName.unflattenFromString(cnString);
        startActivityForResult(new Intent().setComponent(cn).setAction("com.lorvivio.android.reader.api.action.LOGOUT"), ReaderConst.REQUEST_LOGIN);
    }

    /**
     * Handles REQUEST_LOGIN (logout cleanup or a finished login), REQUEST_PREFS,
     * REQUEST_CLEAR_CACHE and request code 9; the last two only reload and refresh.
     */
    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        final Context c = this.getApplicationContext();

        if (requestCode == ReaderConst.REQUEST_LOGIN && resultCode == 3) {
            // delete schedule, db, cache and reset rman etc
            String cn = Prefs.getReaderComponentName(c);
            new LogoutTask().execute(cn);
        } else if (requestCode == ReaderConst.REQUEST_LOGIN && (resultCode == Activity.RESULT_OK || resultCode == 2)) {
            // ui
            ReaderVar.clearCachedSubs();
            ReaderVar.mCurrentApp = AppHelper.APP_READER;
            Prefs.setCurrentApp(c, ReaderVar.mCurrentApp);

            String cnString = null;
            if (mExtensionListing != null) {
                cnString = mExtensionListing.componentName.flattenToShortString();

                Prefs.setReaderTitle(c, mExtensionListing.title);
                Prefs.setReaderTitle(c, cnString, mExtensionListing.title);
                Prefs.setReaderDeletableItem(c, mExtensionListing.deletableItem);
                ReaderVar.componentName = cnString;
                Prefs.setReaderComponentName(c, cnString);
                ReaderVar.resetReaderManager(cnString);
                Prefs.setReaderLogin(c, mExtensionListing.loginActivity.flattenToShortString());
                ReaderVar.getSharedReaderManager(c).reconnectDb();
            }

            // Deferred to onResume, which runs after this callback, so both panes are rebuilt once
            // the activity is in front again.
            initLists = true;

            // logged in, start syncing right away
            if (resultCode == 2) {
                ReaderHelper.startSync(this, cnString, false, true);
            }

            openMenu();
        } else if (requestCode == ReaderConst.REQUEST_PREFS) {
            // fields
            ReaderVar.initReadingOptions(c);

            // db
            if (!Prefs.getDbCacheLocation(c).equals(ReaderVar.currentCacheLocation)) {
                Prefs.clearLastSyncTime(c);
                ReaderVar.getSharedReaderManager(c).reconnectDb();
                ReaderVar.getSharedNewsManager(c).reconnectDb();
            }

            // syncing scheduling
            if (ReaderVar.currentSyncInterval != Prefs.getSyncInterval(c)) {
                // Reschedules only when the interval changed.
                AppHelper.schedule(this);
            }
            if (ReaderVar.currentItemLimit != Prefs.getSyncItemLimit(c)) {
                // sync times invalid now
                Prefs.clearLastSyncTime(c);
            }

            // theme
            ThemeManager.changeToTheme(this);

            // language
            ReaderVar.changeToLanguage(this);

            // refresh
            boolean hasFinished = false;
            // Read before initReaderOptions at the end of this branch, so it still holds the
            // pre-settings values compared below.
            ReaderOptions oldOptions = ReaderVar.getReaderOptions(c);

            // Layout-level changes cannot be applied in place: a changed phone-UI option moves to
            // HomeTabletActivity, and dual-pane (only in landscape), hidden item list or
            // swipe-action changes restart HomeActivity. hasFinished then skips the in-place
            // updates below.
            if (oldOptions.usePhoneUi != Prefs.usePhoneUI(c)) {
                hasFinished = true;

                finish();
                startActivity(new Intent(this, HomeTabletActivity.class));
            }

            if ((!AndroidUtils.isOrientationPortrait(c) && oldOptions.landscapeDualPane != Prefs.isHomeLandscapeDualPane(c))
                    || oldOptions.hideItemListPane != Prefs.isHomeHideArticleList(c)) {
                hasFinished = true;

                finish();
                startActivity(new Intent(this, HomeActivity.class));
            }

            if (oldOptions.itemListSwipeActionLeft != Prefs.getItemListSwipeActionLtr(c)
                    || oldOptions.itemListSwipeActionRight != Prefs.getItemListSwipeActionRtl(c)) {
                hasFinished = true;

                finish();
                startActivity(new Intent(this, HomeActivity.class));
            }

            ReaderVar.initReaderOptions(c);

            if (!hasFinished) {
                mBilling.checkPremium(true);

                // FAB changes are applied in place; the menu is invalidated too because the
                // mark-read button's visibility depends on the FAB position.
                if (ReaderVar.currentFabPosition != Prefs.getFabPosition(c)
                        || ReaderVar.currentFabStyle != Prefs.getFabStyle(c)
                        || ReaderVar.currentFabOpacity != Prefs.getFabOpacity(c)) {
                    initFab();
                    invalidateOptionsMenu();
                }
            }
        } else if (requestCode == ReaderConst.REQUEST_CLEAR_CACHE && resultCode == Activity.RESULT_OK) {
            // reload reader manager and refresh
            ReaderVar.resetReaderManager(Prefs.getReaderComponentName(c));
            refreshActivity();
        } else if (requestCode == 9) {
            refreshActivity();
        }
    }

    /**
     * Cancels the sync notification on return and runs a list rebuild left pending by a login
     * result; the flag is cleared first so the rebuild happens once.
     */
    @Override
    public void onResume() {
        super.onResume();
        mIsInFront = true;

        // cancel sync notification
        AppHelper.cancelNotification(this.getApplicationContext(), R.id.notification_sync_notify);

        if (initLists) {
            initLists = false;
            initLists();
        }
    }

    @Override
    public void onPause() {
        mIsInFront = false;
        super.onPause();
    }

    /**
     * Billing teardown is wrapped so a failure there does not skip unregistering the receiver; the
     * receiver and busy dialog references are dropped and an open popup dismissed before the web
     * view cache is cleared.
     */
    @Override
    public void onDestroy() {
        try {
            mBilling.destroy();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        LocalBroadcastManager.getInstance(this).unregisterReceiver(mReceiver);
        mReceiver = null;
        mBusy = null;

        if (mPopupOptions != null && mPopupOptions.isShowing()) {
            mPopupOptions.dismiss();
        }

        AppHelper.clearWebViewCache(this.getApplicationContext(), true);

        super.onDestroy();
    }

    /**
     * Set by a successful login result and consumed once by onResume.
     */
    private boolean initLists;
    /**
     * LocalBroadcastManager delivers on the main thread, so the handler updates views and fields
     * directly.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context c, Intent intent) {
            String action = intent.getAction();

            if (action.equals("com.lorvivio.android.newsplus.action.START_SYNC_RESULT")) {
                boolean started = intent.getBooleanExtra("syncStarted", false);
                boolean finished = intent.getBooleanExtra("syncFinished", false);
                // syncFinished wins over syncStarted when both are set; the notification is
                // cancelled only while the activity is in front.
                if (finished) {
                    updateSyncButton(false);
                    if (mIsInFront) {
                        AppHelper.cancelNotification(c, R.id.notification_sync_notify);
                    }
                } else if (started) {
                    updateSyncButton(true);
                }
            } else if (action.equals("com.lorvivio.android.newsplus.action.STOP_SYNC_ERROR")
                    || action.equals("com.lorvivio.android.newsplus.action.STOP_SYNC_ERROR_LOGIN")
                    || action.equals("com.lorvivio.android.newsplus.action.STOP_SYNC")
                    || action.equals("com.lorvivio.android.newsplus.action.SYNC_FINISHED")
                    || action.equals("com.lorvivio.android.newsplus.action.SYNC_SUBS_FINISHED")) {
                // Every stop, error or finish resets the buttons; a login error additionally
                // starts the login flow.
                updateSyncButton(false);

                if (action.equals("com.lorvivio.android.newsplus.action.STOP_SYNC_ERROR_LOGIN"))
                    AppHelper.startLogin(HomeActivity.this);
            } else if (action.equals("com.lorvivio.android.newsplus.action.FORCE_REFRESH_UI")) {
                refreshActivity();
            } else if (action.equals("com.lorvivio.android.newsplus.action.FULLSCREEN")) {
                boolean fullscreen = intent.getBooleanExtra("fullscreen", false);
                AppHelper.updateFullscreenStatus(HomeActivity.this, fullscreen);
            }
        }
    };

}
