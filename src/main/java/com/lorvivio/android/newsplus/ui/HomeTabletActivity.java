/*
 * Runs a tablet home screen with three side-by-side panes: a topic or tag list, an item list and
 * an item view. It serves either a news mode or an extension-backed reader mode, chosen by
 * ReaderVar.mCurrentApp. onCreate loads the static filters in NewsHelper.itemFilter and
 * ReaderHelper.itemFilter from the extras through init, then adds list fragments that read those
 * filters. openActivityOrFragment routes list and item intents into the panes; opening an item
 * slides the left panes off by a third of the screen and swaps menu groups through initActionBar,
 * which dereferences mMenu. Local sync broadcasts drive the sync buttons, and results from login,
 * preference and cache screens reset the reader manager, layout and lists, with list rebuilding
 * deferred to onResume through the initLists flag.
 */
package com.lorvivio.android.newsplus.ui;

import android.annotation.TargetApi;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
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
import android.text.format.DateUtils;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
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
import com.nineoldandroids.animation.Animator;
import com.nineoldandroids.animation.AnimatorListenerAdapter;
import com.nineoldandroids.animation.AnimatorSet;
import com.nineoldandroids.animation.ObjectAnimator;
import com.nineoldandroids.animation.ValueAnimator;
import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.extension.ExtensionManager;
import com.lorvivio.android.newsplus.extension.ExtensionManager.ExtensionListing;
import com.lorvivio.android.newsplus.extension.ExtensionsActivity;
import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.provider.NewsManager;
import com.lorvivio.android.newsplus.news.provider.Region;
import com.lorvivio.android.newsplus.news.provider.Topic;
import com.lorvivio.android.newsplus.news.ui.fragment.NewsItemFragment;
import com.lorvivio.android.newsplus.news.ui.fragment.NewsItemListFragment;
import com.lorvivio.android.newsplus.news.ui.fragment.TopicListFragment;
import com.lorvivio.android.newsplus.premium.LicenseUtils;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.provider.Tag;
import com.lorvivio.android.newsplus.reader.ui.dialog.SearchFilterDialog;
import com.lorvivio.android.newsplus.reader.ui.fragment.ItemFragment;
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

/**
 * The HONEYCOMB target covers the View.setTranslationX calls in initLayout. The activity is its
 * own click and long-click listener, so onClick and onLongClick dispatch each button it registers
 * by view id.
 */
@TargetApi(Build.VERSION_CODES.HONEYCOMB)
public class HomeTabletActivity extends BaseActivity implements View.OnClickListener, View.OnLongClickListener {

    /**
     * Values of mCurrentView: the home view shows the sub list beside a wide item list, and the
     * item view shows an article with the panes slid to the left.
     */
    private static final int VIEW_HOME            = 0;
    private static final int VIEW_ITEM            = 1;

    /**
     * Fragment tags let onCreate find the restored fragments again after recreation; openItem and
     * initLists use the same tags when they replace a pane.
     */
    private static final String TAG_FRAGMENT_SUB_LIST = "fragment_sub";
    private static final String TAG_FRAGMENT_ITEM_LIST = "fragment_itemlist";
    private static final String TAG_FRAGMENT_ITEM = "fragment_item";


    /**
     * Custom title views inflated by initViews; they stay null when no support action bar exists
     * at that point.
     */
    private TextView   mActionBarTitle;
    private TextView   mActionBarSubTitle;

    private Toolbar mToolbar;

    /**
     * Container views of the three panes; their widths go through layout params and their
     * positions through translationX, both set in code by initLayout and the animations.
     */
    private View       mSubFrame;
    private View       mItemListFrame;
    private View       mItemFrame;

    /**
     * Current fragment in each pane. mFragmentItem is null while no article is shown, and the
     * handlers test it with instanceof, which is false for null, so they do nothing then.
     */
    private Fragment   mFragmentSubList;
    private Fragment   mFragmentItemList;
    private Fragment   mFragmentItem;

    /**
     * Item-view controls that live in the menu_item_info action view; they are null until
     * onCreateOptionsMenu runs, which is why setItemPosition and bindViewButton check for null.
     */
    private TextView   mPositionView, mCacheView, mWwwView, mFeedView;
    private ImageView  mSaveButton;

    /**
     * Whether an open article keeps a narrow item list beside it in landscape; read from Prefs in
     * initLayout and written by toggleItemList in landscape only.
     */
    private boolean    mShowItemList;

    /**
     * Glow-pad control whose targets trigger mark-read actions; hidden in the item view and when
     * its position preference is none.
     */
    private GlowPadView mFab;

    /**
     * Set in onCreateOptionsMenu; initHomeActionBar and initItemActionBar call findItem on it
     * whenever the current view changes.
     */
    private Menu       mMenu;
    private SearchView mSearchView;

    /**
     * Sync and cancel buttons in the home actions view; updateSyncButton shows exactly one of the
     * two.
     */
    private View       mSyncCancelButton;
    private View       mSyncButton;

    /**
     * Changed only through initActionBar, which compares the old value to decide whether the
     * menus, FAB and up arrow need rebuilding.
     */
    private int        mCurrentView       = VIEW_HOME;
    /**
     * Which side gets the item navigation bar; initLayout turns it into a 50 dp offset on that
     * side.
     */
    private int        mItemNavBar         = ReaderConst.PREF_ITEM_NAV_BAR_LEFT;
    private View       mNavBarLeft;
    private View       mNavBarRight;
    private View       mShadowLeft;
    private View       mShadowRight;
    /**
     * Screen width in pixels and one third of it, e.g. 1200 and 400; the sub list is mPanelWidth
     * wide and every slide distance is derived from it.
     */
    private int        mLayoutWidth, mPanelWidth;
    /**
     * Slide animations built lazily on first use and nulled by initLayout, because their target
     * values capture mPanelWidth and mOffsetLeft at build time.
     */
    private AnimatorSet mAnimSetOpen;
    private AnimatorSet mAnimSetClose;

    /**
     * Duration in milliseconds shared by the slide animations and the item-list width animation.
     */
    private final long mAnimationDuration = 350;

    /**
     * Pixel width of the navigation bar on the left or on the right; initLayout sets at most one
     * of them to a non-zero value.
     */
    private int        mOffsetLeft = 0, mOffsetRight = 0;

    /**
     * True between onResume and onPause; the receiver cancels the sync notification only while the
     * screen is in front, and onResume cancels it on return.
     */
    private boolean    mIsInFront = true;
    /**
     * Premium check helper: checkPremium in onCreate, checkPremium(true) after the preference or
     * upgrade screen returns, destroy in onDestroy.
     */
    private LicenseUtils mBilling;

    /**
     * Receives the sync broadcasts registered in onCreate and keeps the sync buttons and the list
     * refresh state in step with the running sync.
     */
    private BroadcastReceiver mReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            // finished is tested before started, so a broadcast carrying both flags ends the
            // refresh state rather than starting it.
            if (action.equals("com.lorvivio.android.newsplus.action.START_SYNC_RESULT")) {
                boolean started = intent.getBooleanExtra("syncStarted", false);
                boolean finished = intent.getBooleanExtra("syncFinished", false);
                if (finished) {
                    updateSyncButton(false);
                    // When the screen is not in front the notification is left in place; onResume
                    // cancels it once the user returns.
                    if ( mIsInFront ) {
                        AppHelper.cancelNotification(context, R.id.notification_sync_notify);
                    }
                } else if (started) {
                    updateSyncButton(true);
                }
            } else if (action.equals("com.lorvivio.android.newsplus.action.STOP_SYNC_ERROR") || action.equals("com.lorvivio.android.newsplus.action.STOP_SYNC_ERROR_LOGIN") || action.equals("com.lorvivio.android.newsplus.action.STOP_SYNC") || action.equals("com.lorvivio.android.newsplus.action.SYNC_FINISHED") || action.equals("com.lorvivio.android.newsplus.action.SYNC_SUBS_FINISHED")) {
                // Each stop, error and finish action clears the sync buttons; the login error
                // additionally opens the login screen.
                updateSyncButton(false);
                if (action.equals("com.lorvivio.android.newsplus.action.STOP_SYNC_ERROR_LOGIN")) {
                    AppHelper.startLogin(HomeTabletActivity.this);
                }
            } else if (action.equals("com.lorvivio.android.newsplus.action.FORCE_REFRESH_UI")) {
                // Reloads the content of both the sub list and the item list.
                refreshActivity();
            }
        }
    };

    /**
     * Progress dialog shared by autoLocation, getRegionFromCountry and LogoutTask; each dismiss
     * first checks for null and isShowing.
     */
    protected ProgressDialog mBusy;
    /**
     * Set by a successful login result and consumed by onResume, so the list fragments are
     * replaced once the activity is resumed rather than inside onActivityResult.
     */
    private boolean initLists = false;

    /**
     * Restores app, region and filter state before the content view and fragments exist, because
     * the fragments created afterwards read that static state. The order is: state, receiver,
     * filters, init, layout inflation, fragments, frame views, geometry, action bar views, an
     * optional sync, the welcome screen and the premium check.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Context c = getApplicationContext();

        // ReaderVar.mCurrentApp and mCurrentRegion are static and read by the fragments; init may
        // still overwrite both from the extras.
        ReaderVar.mCurrentApp = Prefs.getCurrentApp(c);
        ReaderVar.mCurrentRegion = Prefs.getCurrentRegion(c);

        // AppHelper.schedule is called again from onActivityResult when the sync interval
        // preference changes.
        AppHelper.schedule(HomeTabletActivity.this);

        // sync result
        IntentFilter iF = new IntentFilter();
        // Registered with the local broadcast manager, so only broadcasts sent through it inside
        // this process arrive; the receiver stays registered while paused and is removed in
        // onDestroy.
        iF.addAction("com.lorvivio.android.newsplus.action.START_SYNC_RESULT");
        iF.addAction("com.lorvivio.android.newsplus.action.STOP_SYNC_ERROR");
        iF.addAction("com.lorvivio.android.newsplus.action.STOP_SYNC_ERROR_LOGIN");
        iF.addAction("com.lorvivio.android.newsplus.action.STOP_SYNC");
        iF.addAction("com.lorvivio.android.newsplus.action.SYNC_FINISHED");
        iF.addAction("com.lorvivio.android.newsplus.action.SYNC_SUBS_FINISHED");
        iF.addAction("com.lorvivio.android.newsplus.action.FORCE_REFRESH_UI");
        // The receiver is registered before init and the fragments so a sync result arriving
        // during setup still updates the buttons once they exist.
        LocalBroadcastManager.getInstance(HomeTabletActivity.this).registerReceiver(mReceiver, iF);

        // item filter

        ReaderOptions ro = ReaderVar.getReaderOptions(c);
        // Both filters start from the stored unread-only option; init then clears the reader one
        // for podcasts and tags of type 1.
        ReaderHelper.itemFilter.unread = ro.unreadOnly;
        NewsHelper.itemFilter.unread = ro.unreadOnly;

        // intent

        Bundle bundle = getIntent().getExtras();
        // Intent extras are merged with the saved state, so a saved key overrides the intent value
        // of the same key, and init always receives a non-null bundle.
        if (bundle == null) {
            bundle = new Bundle();
        }
        if (savedInstanceState != null) {
            bundle.putAll(savedInstanceState);
        }
        init(bundle);

        // View

        setContentView(R.layout.home_tablet);

        // The toolbar is optional in the layout; when it is missing, setSupportActionBar and the
        // navigation icon are skipped.
        mToolbar = (Toolbar) findViewById(R.id.toolbar);
        if (mToolbar != null) {
            setSupportActionBar(mToolbar);
            mToolbar.setNavigationIcon(ThemeManager.getMenuHomeResource());
        }

        // fragments
        FragmentManager fm = getSupportFragmentManager();

        // On a fresh start both list fragments are created for the current app, each with the
        // launching intent's extras as arguments; after recreation the fragment manager has
        // already restored them.
        if (savedInstanceState == null) {
            FragmentTransaction ft = fm.beginTransaction();
            // News mode pairs a topic list with a news item list, reader mode a tag list with a
            // reader item list.
            if (ReaderVar.mCurrentApp == AppHelper.APP_NEWS) {
                mFragmentSubList = new TopicListFragment();
                mFragmentSubList.setArguments(intentToFragmentArguments(getIntent()));
                ft.add(R.id.fragment_sub_list, mFragmentSubList, TAG_FRAGMENT_SUB_LIST);

                mFragmentItemList = new NewsItemListFragment();
                mFragmentItemList.setArguments(intentToFragmentArguments(getIntent()));
                ft.add(R.id.fragment_item_list, mFragmentItemList, TAG_FRAGMENT_ITEM_LIST);
            } else {
                mFragmentSubList = new TagListFragment();
                mFragmentSubList.setArguments(intentToFragmentArguments(getIntent()));
                ft.add(R.id.fragment_sub_list, mFragmentSubList, TAG_FRAGMENT_SUB_LIST);

                mFragmentItemList = new ItemListFragment();
                mFragmentItemList.setArguments(intentToFragmentArguments(getIntent()));
                ft.add(R.id.fragment_item_list, mFragmentItemList, TAG_FRAGMENT_ITEM_LIST);
            }
            ft.commit();
        } else {
            // The fields are null after recreation, so each fragment is looked up by its tag;
            // mFragmentItem stays null when no article was open.
            if (mFragmentSubList == null) {
                mFragmentSubList = fm.findFragmentByTag(TAG_FRAGMENT_SUB_LIST);
            }
            if (mFragmentItemList == null) {
                mFragmentItemList = fm.findFragmentByTag(TAG_FRAGMENT_ITEM_LIST);
            }
            if (mFragmentItem == null) {
                mFragmentItem = fm.findFragmentByTag(TAG_FRAGMENT_ITEM);
            }
        }

        mSubFrame = findViewById(R.id.fragment_sub_list);
        mItemListFrame = findViewById(R.id.fragment_item_list);
        mItemFrame = findViewById(R.id.fragment_item);

        mSubFrame.setDrawingCacheEnabled(true);
        mItemListFrame.setDrawingCacheEnabled(true);
        mItemFrame.setDrawingCacheEnabled(true);

        mNavBarLeft = findViewById(R.id.nav_bar_left);
        mNavBarRight = findViewById(R.id.nav_bar_right);
        mShadowLeft = findViewById(R.id.shadow_left);
        mShadowRight = findViewById(R.id.shadow_right);

        // initLayout needs the frame views found above, and initViews needs the action bar
        // installed by setSupportActionBar.
        initLayout();
        initViews();

        boolean provokeSync = getIntent().getBooleanExtra("provokeSyncing", false) || getIntent().getBooleanExtra("startup_sync", false);
        // Checking savedInstanceState keeps a rotation or recreation from starting a second sync
        // from the same launching intent.
        if (provokeSync && savedInstanceState == null) {
            // Sync
            AppHelper.startSync(this);
        }

        // After an upgrade the welcome screen opens with its change log on top of this activity.
        if (Prefs.isOnUpgrade(c)) {
            Intent welcomeIntent = new Intent(this, WelcomeActivity.class);
            welcomeIntent.putExtra("startChangeLog", true);
            startActivity(welcomeIntent);
        }
        
        mBilling = new LicenseUtils(this);
        mBilling.checkPremium();
    }

    /**
     * Handles list and item intents inside the panes instead of starting new screens; actions not
     * matched here fall through to BaseActivity.
     */
    @Override
    public void openActivityOrFragment(Intent intent) {
        String action = intent.getAction();
        // A news list intent updates the title and reinitialises the news list scrolled to the
        // top; a reader list intent does the same through initReaderItemList.
        if (action.equals("com.lorvivio.android.newsplus.action.NEWS_ITEM_LIST")) {
            updateActionBarTitle();
            initTopicItemList(true);
        } else if (action.equals("com.lorvivio.android.newsplus.action.READER_ITEM_LIST")) {
            updateActionBarTitle();
            initReaderItemList();
        } else if (action.equals("com.lorvivio.android.newsplus.action.READER_ITEM_VIEW")
        || intent.getAction().equals("com.lorvivio.android.newsplus.action.NEWS_ITEM_VIEW")) {
            // With an article already open and the data set unchanged, the open fragment is told
            // by broadcast to move to the given item instead of being replaced; both the itemId
            // and cursorPosition keys must be present for this path.
            Bundle args = intentToFragmentArguments(intent);
            if (mCurrentView == VIEW_ITEM && !ReaderVar.dataSetChanged && args.containsKey("itemId") && args.containsKey("cursorPosition")) {
                Intent i = new Intent("com.lorvivio.android.newsplus.action.REFRESH_ITEM_POSITION");
                i.putExtra("itemId", args.getLong("itemId"));
                i.putExtra("cursorPosition", args.getInt("cursorPosition"));
                LocalBroadcastManager.getInstance(HomeTabletActivity.this).sendBroadcast(i);
            } else {
                // The flag is cleared so later item intents can use the broadcast path; from the
                // home view the panes slide first and the fragment is added only when the slide
                // ends.
                ReaderVar.dataSetChanged = false;
                if (mCurrentView == VIEW_ITEM) {
                    openItem(args);
                } else {
                    openItemWithAnimation(args);
                }
                // Switches the menus to the item view; initActionBar does nothing more when the
                // item view is already current.
                initActionBar(VIEW_ITEM);
            }
        } else {
            super.openActivityOrFragment(intent);
        }
    }

    /**
     * Slides the sub list, item list and both shadows by -mPanelWidth + mOffsetLeft, then opens
     * the item. With a 400 px panel and a 100 px left offset they move 300 px left, leaving 100 px
     * of the sub list, the width of the left bar; with the bar on the right they move the full 400
     * px.
     */
    private void openItemWithAnimation(final Bundle args) {
        if (mAnimSetOpen == null) {
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(mSubFrame, "translationX", -mPanelWidth + mOffsetLeft);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(mItemListFrame, "translationX", -mPanelWidth + mOffsetLeft);
            ObjectAnimator anim3 = ObjectAnimator.ofFloat(mShadowLeft, "translationX", -mPanelWidth + mOffsetLeft);
            ObjectAnimator anim4 = ObjectAnimator.ofFloat(mShadowRight, "translationX", -mPanelWidth + mOffsetLeft);

            final AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(anim1, anim2, anim3, anim4);
            animSet.setDuration(mAnimationDuration);
            mAnimSetOpen = animSet;
        }
        // the animation set is reused, so drop the listener of an earlier opening
        mAnimSetOpen.removeAllListeners();
        // A new listener is attached on each call because it captures this call's args for
        // openItem.
        mAnimSetOpen.addListener(new AnimatorListenerAdapter() {
            public void onAnimationStart(Animator animation) {
                boolean isPortrait = AndroidUtils.isOrientationPortrait(getApplicationContext());
                // At most one offset is non-zero, so at most one navigation bar becomes visible.
                if (mOffsetLeft > 0) {
                    mNavBarLeft.setVisibility(View.VISIBLE);
                } else if (mOffsetRight > 0) {
                    mNavBarRight.setVisibility(View.VISIBLE);
                }
                mShadowLeft.setVisibility(View.GONE);
                int toWidth = 0;
                // Landscape with the list kept narrows the list to mPanelWidth minus both offsets,
                // e.g. 400 - 100 - 0 = 300. Portrait hides the list and gives the item frame the
                // screen width less the left offset; landscape without the list also hides it.
                if (!isPortrait && mShowItemList) {
                    toWidth = mPanelWidth - mOffsetLeft - mOffsetRight;
                } else if (isPortrait) {
                    mItemFrame.getLayoutParams().width = mLayoutWidth - mOffsetLeft;
                }
                mItemListFrame.getLayoutParams().width = toWidth;
            }
            public void onAnimationEnd(Animator animation) {
                // The item fragment is created only once the panes have finished moving.
                openItem(args);
            }
        });
        mAnimSetOpen.start();
    }

    /**
     * Creates a NewsItemFragment or an ItemFragment for the current app and replaces whatever sits
     * in the item frame. An exception from the commit, such as one thrown after the state was
     * saved, is swallowed.
     */
    private void openItem(final Bundle args) {
        Context c = getApplicationContext();
        mFragmentItem = (ReaderVar.getCurrentApp(c) == AppHelper.APP_NEWS) ? new NewsItemFragment() : new ItemFragment();
        mFragmentItem.setArguments(args);
        try {
            getSupportFragmentManager().beginTransaction().replace(R.id.fragment_item, mFragmentItem, TAG_FRAGMENT_ITEM).commit();
        } catch (Exception e) {
        }
    }

    /**
     * Reverses openItemWithAnimation: the navigation bars hide at once, all four views animate
     * back to translation 0, and the item fragment is removed when the animation ends.
     */
    private void closeItemWithAnimation() {
        mNavBarLeft.setVisibility(View.GONE);
        mNavBarRight.setVisibility(View.GONE);

        if (mAnimSetClose == null) {
            ObjectAnimator anim1 = ObjectAnimator.ofFloat(mSubFrame, "translationX", 0);
            ObjectAnimator anim2 = ObjectAnimator.ofFloat(mItemListFrame, "translationX", 0);
            ObjectAnimator anim3 = ObjectAnimator.ofFloat(mShadowLeft, "translationX", 0);
            ObjectAnimator anim4 = ObjectAnimator.ofFloat(mShadowRight, "translationX", 0);

            final AnimatorSet animSet = new AnimatorSet();
            animSet.playTogether(anim1, anim2, anim3, anim4);
            animSet.setDuration(mAnimationDuration);
            // The close set's listener is built once together with the set, since it captures no
            // per-call data.
            animSet.addListener(new AnimatorListenerAdapter() {
                public void onAnimationStart(Animator animation) {
                    mShadowLeft.setVisibility(View.VISIBLE);
                    // Restores the item list to its home width as the panes start moving back,
                    // e.g. 1200 - 400 = 800.
                    mItemListFrame.getLayoutParams().width = mLayoutWidth - mPanelWidth;
                }
                public void onAnimationEnd(Animator animation) {
                    closeItem();
                }
            });
            mAnimSetClose = animSet;
        }
        mAnimSetClose.start();
    }

    /**
     * Removes the item fragment if one is shown and clears the field even when the commit throws,
     * so later instanceof checks see no article.
     */
    private void closeItem() {
        if (mFragmentItem != null) {
            try {
                getSupportFragmentManager().beginTransaction().remove(mFragmentItem).commit();
                mFragmentItem = null;
            } catch (Exception e) {
            }
            mFragmentItem = null;
        }
    }

    /**
     * Recomputes pane geometry from the screen width and preferences and applies, without
     * animation, the positions matching mCurrentView. It runs from onCreate,
     * onConfigurationChanged and the preferences result.
     */
    private void initLayout() {
        Context c = getApplicationContext();

        // Dropped so the next open or close builds animators with the new widths and offsets.
        mAnimSetOpen = null;
        mAnimSetClose = null;
        mLayoutWidth = AndroidUtils.getScreenWidth(c);
        // Integer division, so a 1201 px screen still gives a 400 px panel.
        mPanelWidth = mLayoutWidth/3;
        mItemNavBar = Prefs.getItemNavBar(c);

        // The 50 dp offset, converted to pixels by AndroidUtils.dipToPixel, goes to the chosen
        // side; any other setting leaves both offsets at 0 and no navigation bar.
        if (mItemNavBar == ReaderConst.PREF_ITEM_NAV_BAR_LEFT) {
            mOffsetLeft = AndroidUtils.dipToPixel(c, 50);
            mOffsetRight = 0;
        } else if (mItemNavBar == ReaderConst.PREF_ITEM_NAV_BAR_RIGHT) {
            mOffsetLeft = 0;
            mOffsetRight = AndroidUtils.dipToPixel(c, 50);
        } else {
            mOffsetLeft = 0;
            mOffsetRight = 0;
        }

        mShowItemList = Prefs.isShowItemList(c);

        // adjust content view and position
        mSubFrame.getLayoutParams().width = mPanelWidth;

        // The same translation that openItemWithAnimation ends with, so a rotation with an open
        // article keeps the panes slid.
        if (mCurrentView == VIEW_ITEM) {
            mSubFrame.setTranslationX(-mPanelWidth + mOffsetLeft);
            mItemListFrame.setTranslationX(-mPanelWidth + mOffsetLeft);
            mShadowLeft.setTranslationX(-mPanelWidth + mOffsetLeft);
            mShadowRight.setTranslationX(-mPanelWidth + mOffsetLeft);
        } else {
            mSubFrame.setTranslationX(0);
            mItemListFrame.setTranslationX(0);
            mShadowLeft.setTranslationX(0);
            mShadowRight.setTranslationX(0);
        }

        if (AndroidUtils.isOrientationPortrait(c)) {
            // item frame
            if (mCurrentView == VIEW_ITEM) {
                // Portrait item view: no list beside the article, and the item frame takes the
                // screen width less the left offset.
                mItemListFrame.getLayoutParams().width = 0;
            } else {
                // Home view: the list fills the two thirds beside the sub list and the up arrow is
                // turned off.
                mItemListFrame.getLayoutParams().width = mLayoutWidth - mPanelWidth;
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            mItemFrame.getLayoutParams().width = mLayoutWidth - mOffsetLeft;
        } else {
            // item frame
            if (mCurrentView == VIEW_ITEM) {
                // Landscape item view keeps the narrow list only if mShowItemList; the item frame
                // is then layout minus panel, e.g. 800, otherwise layout minus left offset, e.g.
                // 1100.
                mItemListFrame.getLayoutParams().width = mShowItemList ? (mPanelWidth - mOffsetLeft - mOffsetRight) : 0;
            } else {
                mItemListFrame.getLayoutParams().width = mLayoutWidth - mPanelWidth;
                getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            }
            mItemFrame.getLayoutParams().width = mShowItemList ? (mLayoutWidth - mPanelWidth) : (mLayoutWidth - mOffsetLeft);
        }

    }

    /**
     * Returns to the lists: from the item view it animates back and resets the menus to home; from
     * the home view it only removes any leftover item fragment.
     */
    public void showSubList() {
        if (mCurrentView == VIEW_ITEM) {
            closeItemWithAnimation();
            initActionBar(VIEW_HOME);
        } else {
            closeItem();
        }
    }

    /**
     * Hides or shows the item list beside an open article by animating both frame widths together,
     * choosing by the list's measured width. With the list at 300 and the item at 800, hiding
     * takes the list to 0 and the item to 1100; showing takes the list to mPanelWidth minus both
     * offsets and the item to mLayoutWidth minus mPanelWidth.
     */
    public void toggleItemList() {
        ValueAnimator anim1;
        ValueAnimator anim2;
        final int orientation = getResources().getConfiguration().orientation;

        if (mItemListFrame.getWidth() > 0) {
            // hide item list
            anim1 = ValueAnimator.ofInt(mItemListFrame.getWidth(), 0);
            // Each animation step writes the width into the layout params and calls requestLayout,
            // since changing the params alone does not re-measure the view.
            anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    mItemListFrame.getLayoutParams().width = value;
                    mItemListFrame.requestLayout();
                }
            });

            anim2 = ValueAnimator.ofInt(mItemFrame.getWidth(), mItemListFrame.getWidth() + mItemFrame.getWidth());
            anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    mItemFrame.getLayoutParams().width = value;
                    mItemFrame.requestLayout();
                }
            });
            ((ImageView) findViewById(R.id.item_dual_pane_1)).setImageResource(R.drawable.ic_nav_item_list_on);
            ((ImageView) findViewById(R.id.item_dual_pane_2)).setImageResource(R.drawable.ic_nav_item_list_on);

            // remembered in landscape mode only

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                // Only a landscape change is persisted; in portrait the list is hidden or shown
                // for the current screen only, and the next initLayout works from the stored value
                // again.
                mShowItemList = false;
                Prefs.setShowItemList(HomeTabletActivity.this, false);
            }
        } else {
            // show item list
            anim1 = ValueAnimator.ofInt(mItemListFrame.getWidth(), mPanelWidth - mOffsetLeft - mOffsetRight);
            anim1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    mItemListFrame.getLayoutParams().width = value;
                    mItemListFrame.requestLayout();
                }
            });

            anim2 = ValueAnimator.ofInt(mItemFrame.getWidth(), mLayoutWidth - mPanelWidth);
            anim2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    Integer value = (Integer) animation.getAnimatedValue();
                    mItemFrame.getLayoutParams().width = value;
                    mItemFrame.requestLayout();
                }
            });
            ((ImageView) findViewById(R.id.item_dual_pane_1)).setImageResource(R.drawable.ic_nav_item_list_off);
            ((ImageView) findViewById(R.id.item_dual_pane_2)).setImageResource(R.drawable.ic_nav_item_list_off);

            // remembered in landscape mode only

            if (orientation == Configuration.ORIENTATION_LANDSCAPE) {
                mShowItemList = true;
                Prefs.setShowItemList(HomeTabletActivity.this, true);
            }
        }

        // A new set is made per toggle, playing both width animations together for
        // mAnimationDuration.
        AnimatorSet animSet = new AnimatorSet();
        animSet.playTogether(anim1, anim2);
        animSet.setDuration(mAnimationDuration);
        animSet.start();
    }

    /**
     * Sets the title from the current filter label and the subtitle, and syncs the search view
     * with the filter's query. mSearchView is assigned in onCreateOptionsMenu, which itself calls
     * this method last.
     */
    public void updateActionBarTitle() {
        Context c = getApplicationContext();
        if (ReaderVar.getCurrentApp(c) == AppHelper.APP_NEWS) {
            setActionBarTitle(NewsHelper.itemFilter.getLabel(c));
            setActionBarSubTitle();

            // setQuery with submit false does not call submitSearch, and the change listener sees
            // text equal to the filter query and skips the refresh; an empty query also collapses
            // the search view.
            mSearchView.setQuery(NewsHelper.itemFilter.query, false);
            if (TextUtils.isEmpty(NewsHelper.itemFilter.query)) {
                mSearchView.onActionViewCollapsed();
            }
        } else {
            setActionBarTitle(ReaderHelper.itemFilter.getLabel(c));
            setActionBarSubTitle();

            mSearchView.setQuery(ReaderHelper.itemFilter.query, false);
            if (TextUtils.isEmpty(ReaderHelper.itemFilter.query)) {
                mSearchView.onActionViewCollapsed();
            }
        }
    }

    /**
     * Null-guarded because the custom title exists only when initViews found an action bar.
     */
    public void setActionBarTitle(String title) {
        if (mActionBarTitle != null) mActionBarTitle.setText(title);
    }

    /**
     * The news app uses a fixed string resource, the reader app the stored reader title; any other
     * app value passes null, which shows empty text.
     */
    public void setActionBarSubTitle() {
        String subTitle = null;
        Context c = getApplicationContext();
        if (ReaderVar.getCurrentApp(c) == AppHelper.APP_NEWS) {
            subTitle = getString(R.string.app_google_news);
        }
        else if (ReaderVar.getCurrentApp(c) == AppHelper.APP_READER) {
            subTitle = Prefs.getReaderTitle(c);
        }
        mActionBarSubTitle.setText(subTitle);
    }

    /**
     * Passes the refresh state to the sub list fragment of either type, then, once the menu is
     * inflated, swaps the sync and cancel buttons.
     */
    private void updateSyncButton(boolean sync) {
        if (mFragmentSubList instanceof TopicListFragment) {
            ((TopicListFragment) mFragmentSubList).setRefreshing(sync);
        } else if (mFragmentSubList instanceof TagListFragment) {
            ((TagListFragment) mFragmentSubList).setRefreshing(sync);
        }

        // Before onCreateOptionsMenu the buttons are null; updateSyncButtonIfSyncing sets them
        // when the menu is built.
        if (mSyncCancelButton == null || mSyncButton == null) return;
        // else update in menu item
        if (sync) {
            mSyncCancelButton.setVisibility(View.VISIBLE);
            mSyncButton.setVisibility(View.GONE);
        } else {
            mSyncCancelButton.setVisibility(View.GONE);
            mSyncButton.setVisibility(View.VISIBLE);
        }
    }

    // --- initialize ---

    private void init(Bundle extras) {
        // Applies launch extras to the static app, region and filter state. force_recreate clears
        // the selected sub, tag and topic, then switches to the reader with the given extension or
        // to the news app; without it the stored app and region are reloaded. The extras then fill
        // the cached, podcast and page flags and, for ordinary lists, restore one selection: a
        // topic first, else a sub, else a tag.
        Context c = getApplicationContext();

        if (extras != null) {
            boolean forceRecreate = extras.getBoolean("force_recreate", false);
            if (forceRecreate) {
                ReaderHelper.itemFilter.clearSubTag();
                NewsHelper.itemFilter.clearTopic();
                String extension = extras.getString("extension");
                if (extension != null) {
                    ReaderVar.mCurrentApp = AppHelper.APP_READER;
                    Prefs.setCurrentApp(c, AppHelper.APP_READER);
                    Prefs.setReaderComponentName(c, extension);
                    // The extension manager is created here on demand, since init runs before
                    // popupInit would create it.
                    if (mExtensionManager == null) mExtensionManager = ExtensionManager.getInstance(this);
                    String label = mExtensionManager.getExtensionTitle(extension);
                    Prefs.setReaderTitle(c, label);
                    ReaderVar.resetReaderManager(extension);
                }
                else {
                    ReaderVar.mCurrentApp = AppHelper.APP_NEWS;
                    Prefs.setCurrentApp(c, AppHelper.APP_NEWS);
                    ReaderVar.mCurrentRegion = Prefs.getCurrentRegion(c);
                }
            } else {
                ReaderVar.mCurrentApp = Prefs.getCurrentApp(c);
                ReaderVar.mCurrentRegion = Prefs.getCurrentRegion(c);
            }

            // Missing keys give false, false and 0.
            ReaderHelper.itemFilter.cached = extras.getBoolean("cachedItems", false);
            ReaderHelper.itemFilter.podcast = extras.getBoolean("podcastItems", false);
            ReaderHelper.itemFilter.page = extras.getInt("page", 0);

            // Cached and podcast lists have no topic, sub or tag selection to restore.
            if (!ReaderHelper.itemFilter.cached && !ReaderHelper.itemFilter.podcast) {
                long topicId = extras.getLong("topicId", 0L);
                String topicUid = extras.getString("topicUid");
                long subId = extras.getLong("subId", 0L);
                String subUid = extras.getString("subUid");
                // A topic already in the filter wins; the id and uid in the extras only fill an
                // empty filter, an id above 0 taking precedence over the uid.
                if (NewsHelper.itemFilter.topic != null || topicId > 0 || !TextUtils.isEmpty(topicUid)) {
                    if (NewsHelper.itemFilter.topic == null) {
                        if (topicId > 0) {
                            NewsHelper.itemFilter.topic = Topic.getTopicById(c, topicId, true);
                        } else {
                            NewsHelper.itemFilter.topic = Topic.getTopicByUid(c, topicUid, true);
                        }
                        // Opening a topic also switches the current region to the topic's region
                        // and stores it in Prefs.
                        if (NewsHelper.itemFilter.topic != null) {
                            ReaderVar.mCurrentRegion = NewsHelper.itemFilter.topic.getRegion();
                            Prefs.setCurrentRegion(c, ReaderVar.mCurrentRegion);
                        }
                    }
                } else {
                    // Subs follow the same rule as topics, looked up through the shared reader
                    // manager.
                    if (ReaderHelper.itemFilter.sub != null || subId > 0 || !TextUtils.isEmpty(subUid)) {
                        if (ReaderHelper.itemFilter.sub == null) {
                            if (subId > 0) {
                                ReaderHelper.itemFilter.sub = ReaderVar.getSharedReaderManager(c).getSubById(subId, true);
                            } else {
                                ReaderHelper.itemFilter.sub = ReaderVar.getSharedReaderManager(c).getSubByUid(subUid, true);
                            }
                        }
                    } else {
                        // A selected tag of filter type re-initialises the search filter instead
                        // of taking a tag uid from the extras.
                        if (ReaderHelper.itemFilter.tag != null && ReaderHelper.itemFilter.tag.type == Tag.TYPE_TAG_FILTER) {
                            ReaderHelper.initSearchFilter(c, ReaderHelper.itemFilter.tag);
                        } else {
                            String tagUid = extras.getString("tagUid");
                            if (ReaderHelper.itemFilter.tag == null && tagUid != null) {
                                // An unknown tag uid becomes a placeholder Tag holding only the
                                // uid; it is synced with the current time and the unread counts
                                // updated before it is selected.
                                Tag tag = ReaderVar.getSharedReaderManager(c).getTagByUid(tagUid, false);
                                if (tag == null) {
                                    tag = new Tag();
                                    tag.uid = tagUid;
                                    ReaderManager man = ReaderVar.getSharedReaderManager(c);
                                    man.syncTag(tag, System.currentTimeMillis());
                                    man.updateUnreads();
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
            }
        }

        // Podcasts and tags of type 1 list all items, overriding the unread-only option copied
        // into the filter by onCreate.
        if (ReaderHelper.itemFilter.podcast || (ReaderHelper.itemFilter.tag != null && ReaderHelper.itemFilter.tag.type == 1)) {
            ReaderHelper.itemFilter.unread = false;
        }
    }

    /**
     * Installs the custom title in the action bar, sets up the FAB and wires the item-view
     * buttons, each present as a _1 and a _2 view sharing one onClick case.
     */
    private void initViews() {
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            View bar = getLayoutInflater().inflate(R.layout.actionbar_home_title, null);
            mActionBarTitle = (TextView) bar.findViewById(R.id.title);
            mActionBarSubTitle = (TextView) bar.findViewById(R.id.sub_title);
            ab.setCustomView(bar);
            ab.setDisplayShowCustomEnabled(true);
            ab.setDisplayShowTitleEnabled(false);

            // Clicks and long clicks on the title view go to onClick and onLongClick, which act on
            // the actionbar_title id.
            bar.setOnClickListener(this);
            bar.setOnLongClickListener(this);
        }

        initFab();

        findViewById(R.id.back_button_1).setOnClickListener(this);
        findViewById(R.id.back_button_2).setOnClickListener(this);
        findViewById(R.id.previous_item_1).setOnClickListener(this);
        findViewById(R.id.previous_item_2).setOnClickListener(this);
        findViewById(R.id.next_item_1).setOnClickListener(this);
        findViewById(R.id.next_item_2).setOnClickListener(this);
        findViewById(R.id.mark_all_button_1).setOnClickListener(this);
        findViewById(R.id.mark_all_button_2).setOnClickListener(this);
        ImageView iv = (ImageView) findViewById(R.id.item_dual_pane_1);
        // Shows the "off" icon while the list is kept visible and "on" while it is hidden;
        // toggleItemList switches the icons the same way.
        iv.setImageResource(mShowItemList ? R.drawable.ic_nav_item_list_off : R.drawable.ic_nav_item_list_on);
        iv.setOnClickListener(this);
        iv = (ImageView) findViewById(R.id.item_dual_pane_2);
        iv.setImageResource(mShowItemList ? R.drawable.ic_nav_item_list_off : R.drawable.ic_nav_item_list_on);
        iv.setOnClickListener(this);
    }

    /**
     * Configures the FAB from the position, style and opacity preferences; onActivityResult calls
     * it again when any of the three change.
     */
    private void initFab() {
        Context c = getApplicationContext();

        mFab = (GlowPadView) findViewById(R.id.fab);
        if (mFab != null) {
            int fabPos = Prefs.getFabPosition(c);
            // Position none disables and hides the control; onCreateOptionsMenu then shows the
            // mark read button instead.
            if (fabPos == ReaderConst.PREF_FAB_POSITION_NONE) {
                mFab.setEnabled(false);
                mFab.setVisibility(View.GONE);
            } else {
                if (!mFab.isEnabled()) {
                    mFab.setEnabled(true);
                }
                mFab.setVisibility(View.VISIBLE);

                int fabStyle = Prefs.getFabStyle(c);
                int fabOpacity = Prefs.getFabOpacity(c);
                // The simple style passes 0, any other style 1, together with the stored opacity.
                mFab.setHandleStyle(fabStyle == ReaderConst.PREF_FAB_STYLE_SIMPLE ? 0 : 1, fabOpacity);

                // The left position uses the left target set, aligns the view to the parent's left
                // edge after clearing the right rule, and sets top-right gravity; the right
                // position mirrors this. Other positions keep the existing rules.
                if (fabPos == ReaderConst.PREF_FAB_POSITION_LEFT) {
                    mFab.setTargetResources(R.array.fab_targets_left);
                    mFab.setGravity(Gravity.TOP | Gravity.RIGHT);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mFab.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT);
                    mFab.setLayoutParams(layoutParams);
                } else if (fabPos == ReaderConst.PREF_FAB_POSITION_RIGHT) {
                    mFab.setTargetResources(R.array.fab_targets_right);
                    mFab.setGravity(Gravity.TOP | Gravity.LEFT);
                    RelativeLayout.LayoutParams layoutParams = (RelativeLayout.LayoutParams) mFab.getLayoutParams();
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, 0);
                    layoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                    mFab.setLayoutParams(layoutParams);
                }
                mFab.setOnTriggerListener(new SimpleTriggerListener() {
                    @Override
                    public void onTrigger(View v, final int target) {
                        // Targets 0 and 2 mark all read with the usual confirmation rules, target
                        // 1 opens the mark-read-by-age sheet; the handle is reset after each
                        // trigger.
                        switch (target) {
                            case 0:
                            case 2:
                                markAllRead();
                                break;
                            case 1:
                                onShowDialog(ReaderConst.DIALOG_MARK_ALL_AS_READ_OPTIONS);
                                break;
                        }
                        ((GlowPadView) v).reset(true);
                    };
                });
                // Puts the handle in its rest state without animation after setup.
                mFab.reset(false);
            }
        }
    }

    /**
     * When the menu is built during a sync, restores the cancel button and the list refresh state.
     */
    private void updateSyncButtonIfSyncing() {
        if (ReaderVar.isSyncing) {
            updateSyncButton(true);
        }
    }

    /**
     * invalidate is true only when the view changes, so repeated calls for the same view leave
     * menus, FAB and up arrow alone; mCurrentView is updated before the helpers run.
     */
    private void initActionBar(int view) {
        boolean invalidate = (view != mCurrentView);
        mCurrentView = view;

        switch (view) {
            case VIEW_HOME:
                initHomeActionBar(invalidate);
                break;

            case VIEW_ITEM:
                initItemActionBar(invalidate);
                break;
        }
    }

    /**
     * Home: up arrow off, menu icon restored, FAB shown if its position option is above 0, item
     * menu groups hidden and home groups shown.
     */
    private void initHomeActionBar(boolean invalidate) {
        if (invalidate) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(false);
            mToolbar.setNavigationIcon(ThemeManager.getMenuHomeResource());

            if (ReaderVar.getReaderOptions(this).fabPosition > 0) {
                mFab.setVisibility(View.VISIBLE);
            }

            mMenu.findItem(R.id.menu_item_more).setVisible(false);
            mMenu.findItem(R.id.menu_item_info).setVisible(false);
            mMenu.findItem(R.id.menu_home_more).setVisible(true);
            mMenu.findItem(R.id.menu_home_actions).setVisible(true);
        }
    }

    /**
     * Item view: up arrow on, FAB hidden, and the item menu groups replace the home ones.
     */
    private void initItemActionBar(boolean invalidate) {
        if (invalidate) {
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            mFab.setVisibility(View.GONE);

            mMenu.findItem(R.id.menu_item_more).setVisible(true);
            mMenu.findItem(R.id.menu_item_info).setVisible(true);
            mMenu.findItem(R.id.menu_home_more).setVisible(false);
            mMenu.findItem(R.id.menu_home_actions).setVisible(false);
        }
    }

    /**
     * Null-guarded because the position text exists only after onCreateOptionsMenu.
     */
    public void setItemPosition(String pos) {
        if (mPositionView != null) mPositionView.setText(pos);
    }

    /**
     * Colours the active view mode: web highlights the web button, cache the cache button, any
     * other type the feed button. With no offline cache and cache mode inactive, the cache button
     * is hidden and the save button shows save; otherwise it shows unsave.
     */
    public void bindViewButton(int type, boolean hasOfflineCache) {
        if (mCacheView == null || mFeedView == null || mWwwView == null || mSaveButton == null) return;

        int colorDefault = Color.WHITE;
        int colorSelected = getResources().getColor(ThemeManager.getAttributeResourceId(HomeTabletActivity.this, R.attr.actionbarTextHighlight));

        switch (type) {
            case ReaderConst.MODE_VIEW_WEB:
                mCacheView.setTextColor(colorDefault);
                mFeedView.setTextColor(colorDefault);
                mWwwView.setTextColor(colorSelected);
                break;
            case ReaderConst.MODE_VIEW_CACHE:
                mCacheView.setTextColor(colorSelected);
                mFeedView.setTextColor(colorDefault);
                mWwwView.setTextColor(colorDefault);
                break;
            default:
                mCacheView.setTextColor(colorDefault);
                mFeedView.setTextColor(colorSelected);
                mWwwView.setTextColor(colorDefault);
                break;
        }

        if (!hasOfflineCache && type != ReaderConst.MODE_VIEW_CACHE) {
            mCacheView.setVisibility(View.GONE);
            mSaveButton.setImageResource(R.drawable.ic_menu_save);
        } else {
            mCacheView.setVisibility(View.VISIBLE);
            mSaveButton.setImageResource(R.drawable.ic_menu_unsave);
        }
    }

    // --- CallBacks ---

    private void toggleRichList(boolean checked) {
        // Stores the rich-list option in memory and in Prefs, then refreshes the item list with
        // justContent false.
        Context c = getApplicationContext();
        ReaderVar.getReaderOptions(c).itemRichList = checked;
        Prefs.setRichArticleList(c, checked);
        refreshItemList(false);
    }

    /**
     * Stores mark-read-on-scroll in Prefs and passes it to the item list fragment of either type.
     */
    private void toggleMarkScroll(boolean checked) {
        Context c = getApplicationContext();
        Prefs.setItemListMarkReadOnScroll(c, checked);

        if (mFragmentItemList instanceof ItemListFragment) {
            ((ItemListFragment) mFragmentItemList).setMarkReadOnScroll(checked);
        } else if (mFragmentItemList instanceof NewsItemListFragment) {
            ((NewsItemListFragment) mFragmentItemList).setMarkReadOnScroll(checked);
        }
    }

    /**
     * Passes a list style to the item list fragment; other fragment types and null are ignored.
     */
    private void toggleItemList(int listView) {
        if (mFragmentItemList instanceof ItemListFragment) {
            ((ItemListFragment) mFragmentItemList).toggleListView(listView);
        }
        if (mFragmentItemList instanceof NewsItemListFragment) {
            ((NewsItemListFragment) mFragmentItemList).toggleListView(listView);
        }
    }

    /**
     * Sort order and group-by-feed change the shared reader options and reload the list contents.
     */
    private void toggleItemSort(int sort) {
        Context c = getApplicationContext();
        ReaderVar.getReaderOptions(c).setItemOrder(sort);
        refreshItemList(true);
    }

    private void toggleItemGroupByFeed(boolean groupByFeed) {
        Context c = getApplicationContext();
        ReaderVar.getReaderOptions(c).setItemGroupByFeed(groupByFeed);
        refreshItemList(true);
    }

    /**
     * The toast names the mode being switched to: show all when unread-only was on, unread only
     * when it was off. The option and both filters flip together, then both lists reload.
     */
    private void toggleUnreadOnly() {
        Context c = getApplicationContext();
        ReaderOptions ro = ReaderVar.getReaderOptions(c);
        boolean unreadOnly = ro.unreadOnly;
        if (unreadOnly) {
            AndroidUtils.showToast(HomeTabletActivity.this, getText(R.string.view_show_all));
        } else {
            AndroidUtils.showToast(HomeTabletActivity.this, getText(R.string.view_unread_only));
        }
        ro.setUnreadOnly(!unreadOnly);
        NewsHelper.itemFilter.unread = !unreadOnly;
        ReaderHelper.itemFilter.unread = !unreadOnly;

        refreshActivity();
    }

    /**
     * Reloads the content of both lists; used by the refresh broadcast, the unread toggle, region
     * changes and cache results.
     */
    private void refreshActivity() {
        refreshSubList(true);
        refreshItemList(true);
    }

    private void refreshSubList(boolean justContent) {
        if (mFragmentSubList instanceof TopicListFragment) {
            ((TopicListFragment) mFragmentSubList).refresh(justContent);
        } else if (mFragmentSubList instanceof TagListFragment) {
            ((TagListFragment) mFragmentSubList).refresh(justContent);
        }
    }

    /**
     * Shorthand with recreate false.
     */
    private void refreshItemList(boolean justContent) {
        refreshItemList(justContent, false);
    }

    /**
     * Forwards both flags to whichever item list fragment type is present.
     */
    private void refreshItemList(boolean justContent, boolean recreate) {
        if (mFragmentItemList instanceof NewsItemListFragment) {
            ((NewsItemListFragment) mFragmentItemList).refresh(justContent, recreate);
        }
        if (mFragmentItemList instanceof ItemListFragment) {
            ((ItemListFragment) mFragmentItemList).refresh(justContent, recreate);
        }
    }

    /**
     * After a reader list selection, reinitialises the ItemListFragment scrolled to the top and
     * recomputes the unread flag, true only when the list is not podcasts, the tag is absent or
     * not type 1, and unread-only is on; then the contents reload.
     */
    private void initReaderItemList() {
        Context c = getApplicationContext();
        if (mFragmentItemList != null) {
            if (mFragmentItemList instanceof ItemListFragment) {
                ((ItemListFragment) mFragmentItemList).initFragment(true);
            }
            // set unreadonly
            ReaderHelper.itemFilter.unread = !ReaderHelper.itemFilter.podcast && (ReaderHelper.itemFilter.tag == null || ReaderHelper.itemFilter.tag.type != 1)
                    && ReaderVar.getReaderOptions(c).unreadOnly;
            refreshItemList(true);
        }
        else {
            ReaderOptions ro = ReaderVar.getReaderOptions(c);
            toggleItemList(ro.itemListView);
        }
    }

    /**
     * News counterpart of initReaderItemList without the unread rule; scrollToTop is passed to
     * initFragment.
     */
    private void initTopicItemList(boolean scrollToTop) {
        if (mFragmentItemList != null) {
            if (mFragmentItemList instanceof NewsItemListFragment) {
                ((NewsItemListFragment) mFragmentItemList).initFragment(scrollToTop);
            }
            refreshItemList(true);
        }
        else {
            Context c = getApplicationContext();
            ReaderOptions ro = ReaderVar.getReaderOptions(c);
            toggleItemList(ro.itemListView);
        }
    }

    // --- Active Menu ---

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflates the tablet menu, stores it and wires the action views: the item-view controls,
        // then the home actions with the unread switch, search, sync and mark read buttons,
        // app-dependent visibility, the sync state and finally the title.
        Context c = getApplicationContext();

        MenuInflater mi = getMenuInflater();
        mi.inflate(R.menu.home_tablet, menu);

        mMenu = menu;

        // item view
        MenuItem item = menu.findItem(R.id.menu_item_info);
        View v = MenuItemCompat.getActionView(item);
        mCacheView = (TextView) v.findViewById(R.id.cache_view);
        mCacheView.setOnClickListener(this);
        mWwwView = (TextView) v.findViewById(R.id.web_view);
        mWwwView.setOnClickListener(this);
        mFeedView = (TextView) v.findViewById(R.id.feed_view);
        mFeedView.setOnClickListener(this);

        mPositionView = (TextView) v.findViewById(R.id.position_text);

        mSaveButton = (ImageView) v.findViewById(R.id.save_button);
        mSaveButton.setOnClickListener(this);

        View addLabel = v.findViewById(R.id.add_label_button);
        if (addLabel != null) {
            addLabel.setOnClickListener(this);
            // The add-label button is hidden in news mode; in onClick it acts only on an
            // ItemFragment.
            if (ReaderVar.getCurrentApp(c) == AppHelper.APP_NEWS && addLabel != null) {
                addLabel.setVisibility(View.GONE);
            }
        }

        // Region choice applies to news only, so it is hidden in reader mode.
        item = menu.findItem(R.id.menu_region);
        if (ReaderVar.getCurrentApp(c) == AppHelper.APP_READER) {
            item.setVisible(false);
        }

        // filter
        item = menu.findItem(R.id.menu_home_actions);
        if (item != null) {
            v = MenuItemCompat.getActionView(item);
            SwitchCompat switchCompat = (SwitchCompat) v.findViewById(R.id.switch_unread);
            // Checked means show all, the inverse of unreadOnly. The state is set before the
            // listener is attached so setup does not toggle; the listener ignores isChecked and
            // flips the stored option.
            switchCompat.setChecked(!ReaderVar.getReaderOptions(c).unreadOnly);
            switchCompat.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    toggleUnreadOnly();
                }
            });

            // searchview

            mSearchView = (SearchView) v.findViewById(R.id.search_view);
            if (mSearchView != null) {
                // The query text is drawn white inside the search field.
                EditText et = (EditText) mSearchView.findViewById(R.id.search_src_text);
                if (et != null) {
                    et.setTextColor(Color.WHITE);
                }

                mSearchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                    @Override
                    public boolean onQueryTextSubmit(String query) {
                        // Returning false lets SearchView also carry out its default action after
                        // submitSearch.
                        submitSearch();
                        return false;
                    }

                    @Override
                    public boolean onQueryTextChange(String newText) {
                        // Filters live as the text changes; a null query counts as "", so empty
                        // text against a null query does not refresh, and only a real change
                        // updates the filter and reloads the list.
                        if (ReaderVar.getCurrentApp(c) == AppHelper.APP_NEWS) {
                            String s = (NewsHelper.itemFilter.query == null) ? "" : NewsHelper.itemFilter.query;
                            if (!s.equals(newText)) {
                                NewsHelper.itemFilter.query = newText;
                                refreshItemList(false);
                            }
                        }
                        else if (ReaderVar.getCurrentApp(c) == AppHelper.APP_READER) {
                            String s = (ReaderHelper.itemFilter.query == null) ? "" : ReaderHelper.itemFilter.query;
                            if (!s.equals(newText)) {
                                ReaderHelper.itemFilter.query = newText;
                                refreshItemList(false);
                            }
                        }
                        return false;
                    }
                });
            }

            // SYNC

            mSyncButton = v.findViewById(R.id.sync_button);
            // A click starts a sync for the current app, a long click opens the sync sheet.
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
                // The mark read button is shown only with FAB position none, so one mark-read
                // control is visible; its long click opens the mark-read-by-age sheet.
                int fabPos = Prefs.getFabPosition(c);
                if (fabPos == ReaderConst.PREF_FAB_POSITION_NONE) {
                    button.setVisibility(View.VISIBLE);
                    button.setOnClickListener(this);
                    button.setOnLongClickListener(this);
                } else {
                    button.setVisibility(View.GONE);
                }
            }

            // A sync started before the menu existed is reflected now that the buttons are found.
            updateSyncButtonIfSyncing();
        }

        // Title and search view are filled last, once mSearchView has been assigned.
        updateActionBarTitle();
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem mi = menu.findItem(R.id.menu_image_fit);
        if (mFragmentItem != null) {
            boolean isImageFit = false;
            if (mFragmentItem instanceof ItemFragment) {
                isImageFit = ((ItemFragment) mFragmentItem).isImageFit();
            } else if (mFragmentItem instanceof NewsItemFragment) {
                isImageFit = ((NewsItemFragment) mFragmentItem).isImageFit();
            }
            mi.setTitle(isImageFit ? R.string.menu_image_normal_width : R.string.menu_image_screen_fit);
        }

        mi = menu.findItem(R.id.menu_inverse_page);
        mi.setChecked(ReaderVar.getReadingOptions(HomeTabletActivity.this).inversePage);

        mi = menu.findItem(R.id.menu_load_images);
        if (mFragmentItem != null) {
            boolean loadImages = false;
            if (mFragmentItem instanceof ItemFragment) {
                loadImages = ((ItemFragment) mFragmentItem).shouldLoadImages();
            } else if (mFragmentItem instanceof NewsItemFragment) {
                loadImages = ((NewsItemFragment) mFragmentItem).shouldLoadImages();
            }
            mi.setChecked(loadImages);
        }

        Context c = getApplicationContext();
        // The premium entry is hidden once premium access exists; logout is shown only in reader
        // mode.
        mi = menu.findItem(R.id.menu_premium);
        mi.setVisible(!Prefs.hasPremiumAccess(c));

        mi = menu.findItem(R.id.menu_logout);
        mi.setVisible(ReaderVar.getCurrentApp(HomeTabletActivity.this) == AppHelper.APP_READER);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = false;
        switch (item.getItemId()) {
            // The up arrow closes the article; in the home view it is consumed without action.
            case android.R.id.home:
                if (mCurrentView != VIEW_HOME) {
                    showSubList();
                }
                handled = true;
                break;

                // view settings

            case R.id.menu_select_region:
                onShowDialog(ReaderConst.DIALOG_SELECT_REGION);
                handled = true;
                break;
            case R.id.menu_auto_region:
                autoLocation();
                handled = true;
                break;
            case R.id.menu_feedback:
                Intent whatsNew = new Intent(HomeTabletActivity.this, WelcomeActivity.class);
                startActivityForResult(whatsNew, ReaderConst.REQUEST_WELCOME);
                handled = true;
                break;
            case R.id.menu_prefs:
                // Sync is stopped and ReaderVar.saveCurrentPrefs runs before the preference screen
                // opens; the REQUEST_PREFS branch of onActivityResult later compares ReaderVar's
                // current fields with the preferences.
                ReaderHelper.stopSync(HomeTabletActivity.this);
                ReaderVar.saveCurrentPrefs(HomeTabletActivity.this);
                Intent prefs = new Intent(HomeTabletActivity.this, PrefActivity.class);
                startActivityForResult(prefs, ReaderConst.REQUEST_PREFS);
                handled = true;
                break;
            case R.id.menu_theme:
                onShowDialog(ReaderConst.DIALOG_THEME);
                handled = true;
                break;

                // other

            case R.id.menu_clear_cache:
                ReaderHelper.stopSync(HomeTabletActivity.this);
                // News mode passes no component to the cache dialog; reader mode passes the
                // current component name.
                ClearCacheDialog.start(getSupportFragmentManager(), (ReaderVar.mCurrentApp == AppHelper.APP_NEWS) ? null
                        : ReaderVar.getComponentName(getApplicationContext()));
                handled = true;
                break;
            case R.id.menu_logout:
                ReaderHelper.stopSync(HomeTabletActivity.this);
                onShowDialog(ReaderConst.DIALOG_LOGOUT);
                handled = true;
                break;
            case R.id.menu_premium:
                Intent upgradeIntent = new Intent(this, UpgradeActivity.class);
                // Uses REQUEST_PREFS, so returning from the upgrade screen runs the preferences
                // branch, including checkPremium(true).
                startActivityForResult(upgradeIntent, ReaderConst.REQUEST_PREFS);
                handled = true;
                break;

                // item view

            case R.id.menu_item_more:
                // Calls onPrepareOptionsMenu directly so the item submenu shows current checks and
                // titles.
                onPrepareOptionsMenu(mMenu);
                handled = true;
                break;
            case R.id.menu_image_fit:
                if (mFragmentItem != null && mFragmentItem instanceof ItemFragment) {
                    ((ItemFragment) mFragmentItem).toggleImageFit();
                } else if (mFragmentItem != null && mFragmentItem instanceof NewsItemFragment) {
                    ((NewsItemFragment) mFragmentItem).toggleImageFit();
                }
                handled = true;
                break;
            case R.id.menu_inverse_page:
                if (mFragmentItem != null && mFragmentItem instanceof ItemFragment) {
                    ((ItemFragment) mFragmentItem).toggleInverse();
                } else if (mFragmentItem != null && mFragmentItem instanceof NewsItemFragment) {
                    ((NewsItemFragment) mFragmentItem).toggleInverse();
                }
                // The stored inverse option becomes the negation of the old check state, then the
                // check itself is flipped to match.
                ReaderVar.getReadingOptions(HomeTabletActivity.this).inversePage = !item.isChecked();
                item.setChecked(!item.isChecked());
                handled = true;
                break;
            case R.id.menu_load_images:
                if (mFragmentItem != null && mFragmentItem instanceof ItemFragment) {
                    ((ItemFragment) mFragmentItem).toggleLoadImages();
                } else if (mFragmentItem != null && mFragmentItem instanceof NewsItemFragment) {
                    ((NewsItemFragment) mFragmentItem).toggleLoadImages();
                }
                item.setChecked(!item.isChecked());
                handled = true;
                break;
            case R.id.menu_fonts:
                if (mFragmentItem != null && mFragmentItem instanceof ItemFragment) {
                    ((ItemFragment) mFragmentItem).showFontDialog();
                } else if (mFragmentItem != null && mFragmentItem instanceof NewsItemFragment) {
                    ((NewsItemFragment) mFragmentItem).showFontDialog();
                }
                handled = true;
                break;
            case R.id.menu_tag:
                if (mFragmentItem instanceof ItemFragment) {
                    ((ItemFragment) mFragmentItem).addLabel();
                }
                handled = true;
                break;
        }

        return handled;
    }

    /**
     * News: a non-empty query becomes a topic uid of region, "/#" and the query with spaces as
     * "+", e.g. region r and "solar power" give "r/#solar+power". A topic with that uid is reused
     * or else inserted; the filter is cleared down to that topic, the list reloaded, a sync
     * started for it and the keyboard hidden. Reader: opens the search filter dialog.
     */
    private void submitSearch() {
        Context c = getApplicationContext();

        if (ReaderVar.getCurrentApp(c) == AppHelper.APP_NEWS) {
            String query = NewsHelper.itemFilter.query;
            if (!TextUtils.isEmpty(query)) {
                String newUid = ReaderVar.getCurrentRegion(c) + "/#" + query.replace(" ", "+");
                Topic topic = Topic.getTopicBy(c, "uid", newUid, true);
                if (topic == null) {
                    topic = new Topic();
                    topic.uid = newUid;
                    topic.title = query;
                    topic.id = Topic.insert(c, topic);
                }

                NewsHelper.itemFilter.clear();
                NewsHelper.itemFilter.topic = topic;
                refreshItemList(true);
                NewsHelper.startSyncByTopicId(HomeTabletActivity.this, topic.id);
                AndroidUtils.showKeyboard(c, mSearchView, false);
            }
        } else if (ReaderVar.getCurrentApp(c) == AppHelper.APP_READER) {
            FragmentManager fm = getSupportFragmentManager();
            SearchFilterDialog search = new SearchFilterDialog();
            search.show(fm, "fragment_search_filter");
        }
    }

    private void autoLocation() {
        // Cancelable progress dialog shown while waiting for a network location fix; it is
        // dismissed after geocoding or in getRegionFromCountry.
        mBusy = ProgressDialog.show(this, null, getText(R.string.msg_running), true, true);

        final LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);

        // Define a listener that responds to location updates
        LocationListener locationListener = new LocationListener() {
            public void onLocationChanged(Location location) {
                Context c = getApplicationContext();
                // The first fix settles the region, so the listener takes no further updates.
                locationManager.removeUpdates(this);
                Geocoder geo = new Geocoder(c);
                try {
                    // Asks the geocoder for one address; the loop stops at the first country code
                    // that matches a stored region.
                    List<Address> list = geo.getFromLocation(location.getLatitude(), location.getLongitude(), 1);
                    for (Address address : list) {
                        String countryCode = address.getCountryCode();
                        if (countryCode != null && getRegionFromCountry(countryCode)) break;
                    }
                } catch (IOException e) {
                    // A geocoder failure leaves the region unchanged, and the dialog is still
                    // dismissed below.
                    e.printStackTrace();
                }
                if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();
            }

            public void onStatusChanged(String provider, int status, Bundle extras) {
            }

            public void onProviderEnabled(String provider) {
            }

            public void onProviderDisabled(String provider) {
            }
        };

        try {
            // Requests updates from the network provider with no minimum time or distance; an
            // exception from the request is swallowed, and the cancelable dialog can then be
            // dismissed by the user.
            locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener);
        } catch (Exception e) {

        }
    }

    /**
     * Maps a country code to a stored region by its ned column: an exact match on the lower-cased
     * code first, else a suffix match. The region from the first row becomes current and is
     * stored, both lists reload and the news item screen starts. Returns true only when a region
     * was found; the finally block closes any open cursor and dismisses the busy dialog.
     */
    private boolean getRegionFromCountry(String code) {
        boolean ret = false;
        Context c = getApplicationContext();

        Region region = null;
        Cursor csr = null;

        String where = "ned = ?";
        csr = getContentResolver().query(Region.CONTENT_URI, null, where, new String[] { code.toLowerCase() }, null);

        try {
            // Only the first row of each query is used.
            if (csr != null && csr.moveToNext()) {
                region = new Region(csr);
            }
            else {
                // The first cursor is closed before the variable is reused for the second query.
                if (csr != null) csr.close();
                // match region codes ending with the country code, e.g. "de_at" for "AT"
                where = "ned LIKE ?";
                csr = getContentResolver().query(Region.CONTENT_URI, null, where, new String[] { "%" + code.toLowerCase() }, null);
                if (csr != null && csr.moveToNext()) {
                    region = new Region(csr);
                }
            }
            // ret is set before the refresh, so an exception thrown later still reports the match.
            if (region != null) {
                ReaderVar.mCurrentRegion = region.ned;
                Prefs.setCurrentRegion(c, ReaderVar.mCurrentRegion);
                ret = true;

                refreshActivity();

                NewsHelper.startItemActivity(HomeTabletActivity.this);
            }
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            // Closes whichever cursor either query path left open.
            if (csr != null && !csr.isClosed()) {
                csr.close();
            }
            if (mBusy != null && mBusy.isShowing()) mBusy.dismiss();
        }

        return ret;
    }

    /**
     * Dialog ids (ReaderConst.DIALOG_*): logout, sync sheet, confirm mark all read, mark read by age
     * (the options), theme, region. The sync and mark-read-by-age sheets show nothing unless the
     * reader app is current.
     */
    private void onShowDialog(int id) {

        // Builds and shows one dialog or bottom sheet for the given id; ids not listed here show
        // nothing.
        AlertDialog dialog = null;

        switch (id) {
            case ReaderConst.DIALOG_LOGOUT:
                // Confirming runs progressLogout; cancel does nothing.
                dialog = new AlertDialog.Builder(HomeTabletActivity.this).setTitle(R.string.txt_logout)
                .setMessage(R.string.msg_confirm_logout)
                .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        progressLogout();
                    }
                })
                .setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // nothing
                    }
                }).create();

                dialog.show();
                break;

            case ReaderConst.DIALOG_SYNC:
                if (ReaderVar.mCurrentApp == AppHelper.APP_READER) {
                    String selected = ReaderHelper.itemFilter.getLabel(HomeTabletActivity.this);
                    // Labels longer than 25 characters are cut to 25 plus an ellipsis character,
                    // so a 30-character label shows its first 25.
                    if (selected.length() > 25) selected = selected.substring(0, 25) + "\u2026";

                    BottomSheet.Builder builder = new BottomSheet.Builder(HomeTabletActivity.this);
                    builder.title(getText(R.string.title_synchronization));
                    builder.sheet(R.id.sync_all, getText(R.string.array_sync_all) + ": " + getText(R.string.label_all));
                    builder.sheet(R.id.sync_all_offline, getText(R.string.array_sync_all_offline));
                    // Entries for the selection appear only while a sub or tag is selected.
                    if (ReaderHelper.itemFilter.sub != null || ReaderHelper.itemFilter.tag != null) {
                        builder.sheet(R.id.sync_selection, getText(R.string.array_sync_all) + ": " + selected);
                        builder.sheet(R.id.sync_selection_offline, getText(R.string.array_sync_all_offline));
                    }
                    // The offline entries from the menu resource follow the entries built above.
                    builder.sheet(R.menu.dialog_sync_offline);
                    builder.listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            switch (which) { 
                                case R.id.sync_all: 
                                    // Each sync choice switches the buttons to busy before
                                    // starting, without waiting for the start broadcast.
                                    updateSyncButton(true);
                                    ReaderHelper.startSyncAll(HomeTabletActivity.this, null, false);
                                    break;
                                case R.id.sync_all_offline:
                                    updateSyncButton(true);
                                    ReaderHelper.startSyncAll(HomeTabletActivity.this, null, true);
                                    break;
                                case R.id.sync_selection: 
                                    updateSyncButton(true);
                                    ReaderHelper.startSyncSelected(HomeTabletActivity.this, null, false);
                                    break;
                                case R.id.sync_selection_offline:  
                                    updateSyncButton(true);
                                    ReaderHelper.startSyncSelected(HomeTabletActivity.this, null, true);
                                    break;
                                case R.id.sync_offline_last_synced:  
                                    // Downloads offline content since the last sync only when a
                                    // sync time is recorded; the unread entry passes 0 instead.
                                    long lastSyncedTime = Prefs.getLastSyncTime(HomeTabletActivity.this);
                                    if (lastSyncedTime > 0) {
                                    new ReaderHelper.DownloadOfflineTask(getApplicationContext(), lastSyncedTime).execute();
                                    }
                                    break;
                                case R.id.sync_offline_unread:	
                                    new ReaderHelper.DownloadOfflineTask(getApplicationContext(), 0L).execute();
                                    break;
                            }
                        }
                    }).show(); 
                }
                break;

            case ReaderConst.DIALOG_MARK_ALL_AS_READ:
                // Confirms marking everything read; OK runs markRead().
                dialog = new AlertDialog.Builder(HomeTabletActivity.this).setTitle(R.string.label_all).setMessage(R.string.msg_confirm_mark_as_read_all)
                .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        markRead();
                    }
                }).setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                        // nothing
                    }
                }).create();
                dialog.show();
                break;

            case ReaderConst.DIALOG_MARK_ALL_AS_READ_OPTIONS:
                if (ReaderVar.mCurrentApp == AppHelper.APP_READER) {
                    // Cached and podcast lists cannot be marked read and only get a toast.
                    if (ReaderHelper.itemFilter.cached || ReaderHelper.itemFilter.podcast) {
                        AndroidUtils.showToast(HomeTabletActivity.this, getText(R.string.msg_not_supported));
                    } else { 
                        String selected = ReaderHelper.itemFilter.getLabel(HomeTabletActivity.this);
                        // Same 25-character limit, with " ..." as the suffix here.
                        if (selected.length() > 25) selected = selected.substring(0, 25) + " ...";

                        BottomSheet.Builder builder = new BottomSheet.Builder(HomeTabletActivity.this);
                        builder.title(getText(R.string.sync_mark_all_read) + ": " + selected);
                        builder.sheet(R.menu.dialog_mark_read);
                        builder.listener(new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                // time is a cutoff of now minus the chosen age, e.g. 2 days is now
                                // minus 172,800,000 ms. An id not listed leaves 0, which falls
                                // back to markRead() with no cutoff.
                                long time = 0; 
                                switch (which) { 
                                    case R.id.mark_read_1_day: 
                                        time = System.currentTimeMillis() - DateUtils.DAY_IN_MILLIS;
                                        break;
                                    case R.id.mark_read_2_days: 
                                        time = System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS * 2L);
                                        break;
                                    case R.id.mark_read_3_days: 
                                        time = System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS * 3L);
                                        break;
                                    case R.id.mark_read_1_week: 
                                        time = System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS * 7L);
                                        break;
                                    case R.id.mark_read_2_weeks: 
                                        time = System.currentTimeMillis() - (DateUtils.DAY_IN_MILLIS * 14L);
                                        break;
                                }

                                if (time > 0) {
                                    markRead(time);
                                } else {
                                    markRead();
                                }
                            }
                        }).show();
                    }
                }
                break;

            case ReaderConst.DIALOG_THEME:
                {
                    BottomSheet.Builder builder = new BottomSheet.Builder(HomeTabletActivity.this);
                    builder.title(getText(R.string.menu_theme));
                    builder.sheet(R.menu.dialog_theme);
                    builder.listener(new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Unlisted ids fall back to the default theme; the choice is saved and
                            // applied at once.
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
                            Prefs.setApplicationTheme(HomeTabletActivity.this, theme);
                            ThemeManager.changeToTheme(HomeTabletActivity.this);
                        }}).show(); 
                }
                break;

            case ReaderConst.DIALOG_SELECT_REGION: 
                {
                    Context c = getApplicationContext();
                    // Lists every region title; the preselected index is the current region's id
                    // minus 1, so a region with id 3 is shown checked at position 2.
                    final List<Region> regionList = NewsManager.getRegions(c);
                    final Region region = Region.getRegionByNed(getApplicationContext(), ReaderVar.mCurrentRegion);
                    CharSequence[] items = new CharSequence[regionList.size()];
                    for (int i=0; i<regionList.size(); i++) {
                        items[i] = regionList.get(i).title;
                    }

                    dialog = new AlertDialog.Builder(HomeTabletActivity.this).setTitle(R.string.menu_select_region).setSingleChoiceItems(items, (int) region.id-1, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // A pick stores the region, clears the topic, reloads both lists,
                            // closes the dialog and starts a news sync.
                            Region r = regionList.get(whichButton);
                            ReaderVar.mCurrentRegion = r.ned;
                            Prefs.setCurrentRegion(getApplicationContext(), ReaderVar.mCurrentRegion);
                            NewsHelper.itemFilter.clearTopic();
                            refreshActivity();
                            dialog.cancel();
                            NewsHelper.startSync(HomeTabletActivity.this, false, true);
                        }
                    }).create();
                    dialog.show();
                }

                break;
        }
    }

    // --- Popup Menu ---

    PopupWindow         mPopupOptions;
    /**
     * Grid entries, built once and kept for later popups; mExtensionListing remembers the entry
     * whose login was started so onActivityResult can install it.
     */
    private List<ExtensionListing> mAvailableExtensions;
    private ExtensionListing mExtensionListing;
    private ExtensionManager mExtensionManager;

    /**
     * Builds a fresh options popup each time the title is clicked in the home view: an extension
     * grid for switching sources, plus list style, sort, grouping, rich list and mark-on-scroll
     * controls bound to the current options.
     */
    public void popupInit() {

        final Context c = getApplicationContext();

        final View root = getLayoutInflater().inflate(R.layout.popup_options, null);
        // Full width and content height; focusable and outside-touchable so a touch elsewhere
        // dismisses it, which older platforms only do with a background drawable set.
        mPopupOptions = new PopupWindow(root, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        mPopupOptions.setContentView(root);
        mPopupOptions.setBackgroundDrawable(new BitmapDrawable());
        mPopupOptions.setOutsideTouchable(true);
        mPopupOptions.setFocusable(true);

        if (mExtensionManager == null) mExtensionManager = ExtensionManager.getInstance(HomeTabletActivity.this);

        // Order: the news entry, then extensions (only the first without premium access, all with
        // it), then the manage entry; 3 installed extensions give 3 cells without premium and 5
        // with it.
        if (mAvailableExtensions == null) {
            mAvailableExtensions = new ArrayList<ExtensionListing>();

            ExtensionListing googleNews = new ExtensionListing();
            googleNews.id = "extension_google_news";
            googleNews.title = getString(R.string.app_google_news);
            googleNews.icon = getResources().getDrawable(R.drawable.ic_google_news);
            mAvailableExtensions.add(googleNews);

            List<ExtensionListing> extensions = mExtensionManager.getAvailableExtensions();
            if (!Prefs.hasPremiumAccess(c)) {
                if (extensions.size() > 0) {
                    mAvailableExtensions.add(extensions.get(0));
                }
            } else {
                mAvailableExtensions.addAll(extensions);
            }

            ExtensionListing manage = new ExtensionListing();
            manage.id = "extension_manage";
            manage.title = getString(R.string.extension_manage_extensions);
            manage.icon = getResources().getDrawable(R.drawable.ic_extensions);
            mAvailableExtensions.add(manage);
        }

        GridView grid = (GridView) root.findViewById(R.id.extensions);

        // Rows reuse convertView and show the listing's icon and title.
        ArrayAdapter<ExtensionListing> adapter = new ArrayAdapter<ExtensionListing>(this, R.layout.popup_extension_row, mAvailableExtensions) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View row = convertView;
                if(row == null) {
                    LayoutInflater inflater = LayoutInflater.from(getContext());
                    row = inflater.inflate(R.layout.popup_extension_row, parent, false);
                }

                ExtensionListing listing = getItem(position);

                ImageView icon = (ImageView) row.findViewById(R.id.icon);
                icon.setImageDrawable(listing.icon);
                TextView title = (TextView) row.findViewById(R.id.label);
                title.setText(listing.title);

                return row;
            };
        };

        grid.setAdapter(adapter);
        grid.setNumColumns(4);
        grid.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // News switches the app and clears the reader component, then rebuilds the lists
                // at once; manage opens the extensions screen; any other entry starts its login
                // activity for REQUEST_LOGIN. Launch failures are printed and the popup still
                // closes.
                ExtensionListing listing = mAvailableExtensions.get(position);
                if (listing != null) {
                    if ("extension_google_news".equals(listing.id)) {
                        ReaderVar.mCurrentApp = AppHelper.APP_NEWS;
                        Prefs.setCurrentApp(c, AppHelper.APP_NEWS);
                        Prefs.setReaderComponentName(c, null);
                        initLists();
                    } else if ("extension_manage".equals(listing.id)) {
                        startActivity(new Intent(HomeTabletActivity.this, ExtensionsActivity.class));
                    } else {
                        try {
                            // Stored before the launch so the login result can install this
                            // extension.
                            mExtensionListing = listing;
                            startActivityForResult(new Intent().setComponent(listing.loginActivity), ReaderConst.REQUEST_LOGIN);
                        } catch (ActivityNotFoundException e) {
                            e.printStackTrace();
                        } catch (SecurityException e) {
                            e.printStackTrace();
                        }
                    }
                    mPopupOptions.dismiss();
                }
            }
        });

        ReaderOptions ro = ReaderVar.getReaderOptions(c);

        // The button matching the current list style is marked selected; a click is handled in
        // onClick, which switches the style and dismisses the popup.
        View item = root.findViewById(R.id.item_list);
        item.setOnClickListener(this);
        if (ro.itemListView == ReaderConst.LIST_VIEW_LINEAR) {
            item.setSelected(true);
        }
        root.findViewById(R.id.item_grid).setOnClickListener(this);
        item = root.findViewById(R.id.item_grid);
        item.setOnClickListener(this);
        if (ro.itemListView == ReaderConst.LIST_VIEW_GRID) {
            item.setSelected(true);
        }
        item = root.findViewById(R.id.item_card);
        item.setOnClickListener(this);
        if (ro.itemListView == ReaderConst.LIST_VIEW_CARD) {
            item.setSelected(true);
        }

        RadioGroup rgSorting = (RadioGroup) root.findViewById(R.id.item_sorting);
        // Each initial state is set before its listener is attached, so opening the popup triggers
        // no refresh.
        rgSorting.check((ro.getItemOrder() == ReaderConst.ORDER_ITEM_BY_OLDEST) ? R.id.sorting_oldest : R.id.sorting_newest);
        rgSorting.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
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
        sw.setChecked(ro.itemGroupByFeed);
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleItemGroupByFeed(isChecked);
            }
        });

        sw = (SwitchCompat) root.findViewById(R.id.rich_list);
        sw.setChecked(Prefs.isShowRichArticleList(c));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleRichList(isChecked);
            }
        });

        sw = (SwitchCompat) root.findViewById(R.id.mark_scroll);
        sw.setChecked(Prefs.isItemListMarkReadOnScroll(c));
        sw.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                toggleMarkScroll(isChecked);
            }
        });
    }

    // --- onClick ---

    @Override
    public void onClick(View v) {
        // Dispatches clicks by view id; item-view controls forward to the open fragment of either
        // type and do nothing without one.
        switch (v.getId()) {
            case R.id.mark_read_button:
                markAllRead();
                break;

            case R.id.sync_button:
            {
                // News sync uses fixed flags; in reader mode the last flag is false for a starred
                // tag and true otherwise.
                if (ReaderVar.getCurrentApp(HomeTabletActivity.this) == AppHelper.APP_NEWS) {
                    NewsHelper.startSync(HomeTabletActivity.this, false, true);
                } else {
                    if (ReaderHelper.itemFilter.tag != null && ReaderHelper.itemFilter.tag.isStarred()) {
                        ReaderHelper.startSync(HomeTabletActivity.this, null, false, false);
                    } else {

                        ReaderHelper.startSync(HomeTabletActivity.this, null, false, true);
                    }
                }
            }
            break;
            case R.id.sync_cancel_button:
                AppHelper.stopSync(HomeTabletActivity.this);
                break;

            case R.id.actionbar_title:
                // The popup opens only from the home view, anchored below the toolbar.
                if (mCurrentView == VIEW_HOME) {
                    popupInit();
                    mPopupOptions.showAsDropDown(findViewById(R.id.toolbar));
                }
                break;

            case R.id.cache_view:
                // Cache, web and feed buttons switch the article between cached page, linked page
                // and feed summary.
                if (mFragmentItem instanceof ItemFragment) {
                    ((ItemFragment) mFragmentItem).loadArticleCache();
                } else if (mFragmentItem instanceof NewsItemFragment) {
                    ((NewsItemFragment) mFragmentItem).loadArticleCache();
                }
                break;
            case R.id.web_view:
                if (mFragmentItem instanceof ItemFragment) {
                    ((ItemFragment) mFragmentItem).loadArticleLink();
                } else if (mFragmentItem instanceof NewsItemFragment) {
                    ((NewsItemFragment) mFragmentItem).loadArticleLink();
                }
                break;
            case R.id.feed_view:
                if (mFragmentItem instanceof ItemFragment) {
                    ((ItemFragment) mFragmentItem).loadArticleSummary();
                } else if (mFragmentItem instanceof NewsItemFragment) {
                    ((NewsItemFragment) mFragmentItem).loadArticleSummary();
                }
                break;

            case R.id.add_label_button:
                if (mFragmentItem instanceof ItemFragment) {
                    ((ItemFragment) mFragmentItem).addLabel();
                }
                break;
            case R.id.save_button:
                if (mFragmentItem instanceof ItemFragment) {
                    ((ItemFragment) mFragmentItem).savePage();
                } else if (mFragmentItem instanceof NewsItemFragment) {
                    ((NewsItemFragment) mFragmentItem).savePage();
                }
                break;

            case R.id.item_dual_pane_1:
            case R.id.item_dual_pane_2:
                toggleItemList();
                break;

            case R.id.mark_all_button_1:
            // Closes the article first, then marks the current selection read with the usual
            // confirmation rules.
            case R.id.mark_all_button_2:
                showSubList();
                markAllRead();
                break;

            case R.id.previous_item_1:
            case R.id.previous_item_2:
                if (mFragmentItem instanceof ItemFragment) {
                    ((ItemFragment) mFragmentItem).previousItem();
                } else if (mFragmentItem instanceof NewsItemFragment) {
                    ((NewsItemFragment) mFragmentItem).previousItem();
                }
                break;

            case R.id.next_item_1:
            case R.id.next_item_2:
                if (mFragmentItem instanceof ItemFragment) {
                    ((ItemFragment) mFragmentItem).nextItem();
                } else if (mFragmentItem instanceof NewsItemFragment) {
                    ((NewsItemFragment) mFragmentItem).nextItem();
                }
                break;

            case R.id.back_button_1:
            case R.id.back_button_2:
                showSubList();
                break;

            // The style buttons live in the popup, which closes after a choice.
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
     * Mark read opens the age sheet, sync opens the sync sheet and the title toggles fullscreen;
     * other views stay unhandled.
     */
    @Override
    public boolean onLongClick(View v) {
        boolean handled = false;
        switch (v.getId()) {
            case R.id.mark_read_button:
                onShowDialog(ReaderConst.DIALOG_MARK_ALL_AS_READ_OPTIONS);
                handled = true;
                break;
            case R.id.sync_button:
                onShowDialog(ReaderConst.DIALOG_SYNC);
                handled = true;
                break;

            case R.id.actionbar_title:
                AppHelper.toggleFullscreen(HomeTabletActivity.this);
                handled = true;
                break;
        }
        return handled;
    }

    // --- mark items as read ---

    public void markAllRead() {
        // Chooses whether to confirm before marking read. News: with a topic the per-subscription
        // preference decides, titled with the topic; without one the all-items preference decides.
        // Reader: cached and podcast lists get a toast, an active search query is marked without
        // asking, a sub or tag uses the per-subscription preference, and no selection uses the
        // all-items preference.
        Context c = getApplicationContext();

        if (ReaderVar.getCurrentApp(c) == AppHelper.APP_NEWS) {
            if (NewsHelper.itemFilter.topic != null) {
                if (Prefs.isConfirmMarkAsReadSub(c)) {
                    String selected = NewsHelper.itemFilter.topic.title;
                    if (selected.length() > 25) selected = selected.substring(0, 25) + " ...";

                    AlertDialog dialog = new AlertDialog.Builder(HomeTabletActivity.this)
                    .setTitle(selected)
                    .setMessage(R.string.msg_confirm_mark_as_read)
                    .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    markRead();
                                }
                            }).setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                    // nothing
                                }
                            }).create();
                    dialog.show();
                }
                else {
                    markRead();
                }
            }
            else {
                if (Prefs.isConfirmMarkAsReadAll(c)) {
                    onShowDialog(ReaderConst.DIALOG_MARK_ALL_AS_READ);
                } else {
                    markRead();
                }
            }
        } else if (ReaderVar.getCurrentApp(c) == AppHelper.APP_READER) {
            if (ReaderHelper.itemFilter.cached || ReaderHelper.itemFilter.podcast) {
                AndroidUtils.showToast(HomeTabletActivity.this, getText(R.string.msg_not_supported));
            } else {
                if (!TextUtils.isEmpty(ReaderHelper.itemFilter.query)) {
                    markRead();

                } else if (ReaderHelper.itemFilter.sub != null || ReaderHelper.itemFilter.tag != null) {
                    if (Prefs.isConfirmMarkAsReadSub(c)) {
                        String selected;
                        // The sub title is preferred over the tag label for the dialog title.
                        if (ReaderHelper.itemFilter.sub != null) {
                            selected = ReaderHelper.itemFilter.sub.title;
                        }
                        else if (ReaderHelper.itemFilter.tag != null) {
                            selected = ReaderHelper.itemFilter.tag.toLabel(HomeTabletActivity.this).toString();
                        }
                        else {
                            selected = getString(R.string.label_all);
                        }
                        if (selected.length() > 25) selected = selected.substring(0, 25) + " ...";

                        AlertDialog dialog = new AlertDialog.Builder(HomeTabletActivity.this)
                        .setTitle(selected)
                        .setMessage(R.string.msg_confirm_mark_as_read)
                        .setPositiveButton(getText(android.R.string.ok), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        markRead();
                                    }
                                }).setNegativeButton(getText(android.R.string.cancel), new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        // nothing
                                    }
                                }).create();
                        dialog.show();

                    } else {
                        markRead();
                    }

                } else {
                    if (Prefs.isConfirmMarkAsReadAll(c)) {
                        onShowDialog(ReaderConst.DIALOG_MARK_ALL_AS_READ);
                    } else {
                        markRead();
                    }
                }
            }
        }
    }

    /**
     * Runs the current app's mark-read task on the parallel executor.
     */
    private void markRead() {
        if (ReaderVar.mCurrentApp == AppHelper.APP_NEWS) {
            AsyncTaskExecutionHelper.executeParallel(new NewsHelper.MarkReadTask( HomeTabletActivity.this));
        } else {
            AsyncTaskExecutionHelper.executeParallel(new ReaderHelper.MarkReadTask(HomeTabletActivity.this));
        }
    }

    /**
     * Age-based marking exists only for the reader; in news mode the call does nothing.
     */
    private void markRead(long time) {
        if (ReaderVar.mCurrentApp != AppHelper.APP_NEWS) {
            AsyncTaskExecutionHelper.executeParallel(new ReaderHelper.MarkReadTask(HomeTabletActivity.this, time));
        }
    }

    // --- Logout ---

    private void progressLogout() {
        // Switches to news mode and rebuilds the lists before the reader's logout screen opens;
        // the stored login component receives the LOGOUT action, and result code 3 from it starts
        // LogoutTask in onActivityResult.
        final Context c = getApplicationContext();

        ReaderVar.mCurrentApp = AppHelper.APP_NEWS;
        Prefs.setCurrentApp(c, AppHelper.APP_NEWS);
        initLists();

        String component = Prefs.getReaderLogin(c);
        ComponentName cn = ComponentName.unflattenFromString(component);
        startActivityForResult(new Intent().setComponent(cn).setAction("com.lorvivio.android.reader.api.action.LOGOUT"), ReaderConst.REQUEST_LOGIN);
    }

    // -- Input ---

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The home view gives the item list fragment the first chance at keys. In the item view
        // BACK is consumed on key down and acted on in onKeyUp, so one press closes the article
        // once; other keys go to the item fragment before super.
        if (mCurrentView == VIEW_HOME) {
            if (mFragmentItemList instanceof ItemListFragment) {
                if (((ItemListFragment) mFragmentItemList).onKeyDown(keyCode)) return true;
            }
            else if (mFragmentItemList instanceof NewsItemListFragment) {
                if (((NewsItemListFragment) mFragmentItemList).onKeyDown(keyCode)) return true;
            }

        } else if(mCurrentView == VIEW_ITEM) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                return true;
            }

            if (mFragmentItem instanceof ItemFragment) {
                if (((ItemFragment) mFragmentItem).onKeyDown(keyCode)) return true;
            }
            else if (mFragmentItem instanceof NewsItemFragment) {
                if (((NewsItemFragment) mFragmentItem).onKeyDown(keyCode)) return true;
            }
        }

        return super.onKeyDown(keyCode, event);
    }

    /**
     * BACK in the item view slides back to the lists; unhandled keys fall through to super.
     */
    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        if (mCurrentView == VIEW_HOME) {
            if (mFragmentItemList instanceof ItemListFragment) {
                if (((ItemListFragment) mFragmentItemList).onKeyUp(keyCode)) return true;
            }
            else if (mFragmentItemList instanceof NewsItemListFragment) {
                if (((NewsItemListFragment) mFragmentItemList).onKeyUp(keyCode)) return true;
            }

        } else if(mCurrentView == VIEW_ITEM) {
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                showSubList();
                return true;
            }

            if (mFragmentItem instanceof ItemFragment) {
                if (((ItemFragment) mFragmentItem).onKeyUp(keyCode)) return true;
            }
            else if (mFragmentItem instanceof NewsItemFragment) {
                if (((NewsItemFragment) mFragmentItem).onKeyUp(keyCode)) return true;
            }
        }

        return super.onKeyUp(keyCode, event);
    }

    // --- Configuration ---

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        // Recomputes geometry for the new screen width and tells the list fragment whether an
        // article is open.
        super.onConfigurationChanged(newConfig);

        // Checks the orientation of the screen
        initLayout();

        if (mFragmentItemList instanceof ItemListFragment) {
            ((ItemListFragment) mFragmentItemList).onConfigurationChanged(mCurrentView == VIEW_ITEM);
        }
        else if (mFragmentItemList instanceof NewsItemListFragment) {
            ((NewsItemListFragment) mFragmentItemList).onConfigurationChanged(mCurrentView == VIEW_ITEM);
        }
    }

    /**
     * Login result 3 deletes the current reader's data through LogoutTask; OK or 2 installs the
     * reader chosen in the popup, if any, and marks the lists for rebuild, and 2 also starts a
     * sync. The preferences request reapplies changed settings, cache clearing resets the reader
     * manager, and request 9 reloads the lists.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {

        Context c = getApplicationContext();

        if ( requestCode == ReaderConst.REQUEST_LOGIN && resultCode == 3) {
            String component = Prefs.getReaderComponentName(c);
            new LogoutTask().execute(component);
        }
        else if ( requestCode == ReaderConst.REQUEST_LOGIN && (resultCode == RESULT_OK || resultCode == 2) ) {
            ReaderVar.clearCachedSubs();

            // Moving from news to the reader resets the action bar to the home view.
            if (ReaderVar.mCurrentApp != AppHelper.APP_READER) {
                initActionBar(VIEW_HOME);
            }

            ReaderVar.mCurrentApp = AppHelper.APP_READER;
            Prefs.setCurrentApp(c, AppHelper.APP_READER);

            String component = null;
            // Without mExtensionListing only the app switch and the list rebuild happen, and a
            // sync for result 2 receives a null component.
            if (mExtensionListing != null) {
                component = mExtensionListing.componentName.flattenToShortString();
                Prefs.setReaderTitle(c, mExtensionListing.title);
                Prefs.setReaderTitle(c, component, mExtensionListing.title);
                Prefs.setReaderDeletableItem(c, mExtensionListing.deletableItem);
                ReaderVar.componentName = component;
                Prefs.setReaderComponentName(c, component);
                ReaderVar.resetReaderManager(component);
                Prefs.setReaderLogin(c, mExtensionListing.loginActivity.flattenToShortString());
                // Stores title, per-component title, deletable flag, component and login activity,
                // resets the shared reader manager to the component and reconnects its database.
                ReaderVar.getSharedReaderManager(c).reconnectDb();
            }

            // onActivityResult runs before onResume, so the flag makes onResume rebuild the
            // fragments.
            initLists = true;
            if (resultCode == 2) {
                ReaderHelper.startSync(HomeTabletActivity.this, component, false, true);
            }
        }
        else if (requestCode == ReaderConst.REQUEST_PREFS) {
            // Reading options reload first; the steps below compare ReaderVar's remembered values
            // with the new preferences.
            ReaderVar.initReadingOptions(c);

            // A new cache location clears the last sync time and reconnects both databases.
            if (!Prefs.getDbCacheLocation(c).equals(ReaderVar.currentCacheLocation)) {
                Prefs.clearLastSyncTime(c);
                ReaderVar.getSharedReaderManager(c).reconnectDb();
                ReaderVar.getSharedNewsManager(c).reconnectDb();
            }

            mItemNavBar = Prefs.getItemNavBar(c);
            initLayout();		

            if (ReaderVar.currentSyncInterval != Prefs.getSyncInterval(c)) {
                AppHelper.schedule(HomeTabletActivity.this);
            }
            // A changed item limit also clears the last sync time.
            if (ReaderVar.currentItemLimit != Prefs.getSyncItemLimit(c)) {
                Prefs.clearLastSyncTime(c);
            }
            ThemeManager.changeToTheme(HomeTabletActivity.this);
            ReaderVar.changeToLanguage(HomeTabletActivity.this);

            boolean finished = false;
            // Reader options are captured before initReaderOptions re-reads them, so old and new
            // can be compared. A UI mode change swaps to the phone activity and a swipe action
            // change restarts this one; either sets finished.
            final ReaderOptions oldReaderOptions = ReaderVar.getReaderOptions(c);
            if (oldReaderOptions.usePhoneUi != Prefs.usePhoneUI(c)) {
                finished = true;
                finish();
                startActivity(new Intent(HomeTabletActivity.this, HomeActivity.class));
            }
            if (oldReaderOptions.itemListSwipeActionLeft != Prefs.getItemListSwipeActionLtr(c)
            || oldReaderOptions.itemListSwipeActionRight != Prefs.getItemListSwipeActionRtl(c)){
                finished = true;
                finish();
                startActivity(new Intent(HomeTabletActivity.this, HomeTabletActivity.class));
            }

            /* re-read options after preferences have changed */
            ReaderVar.initReaderOptions(c);
            ReaderVar.initReadingOptions(c);

            // Only while this activity stays open is premium rechecked and the FAB and menu
            // rebuilt when any FAB preference changed.
            if (!finished) {
                mBilling.checkPremium(true);

                if (ReaderVar.currentFabPosition != Prefs.getFabPosition(c)
                || ReaderVar.currentFabStyle != Prefs.getFabStyle(c)
                || ReaderVar.currentFabOpacity != Prefs.getFabOpacity(c)) {
                    initFab();
                    invalidateOptionsMenu();
                }
            }
        } else if (requestCode == ReaderConst.REQUEST_CLEAR_CACHE && resultCode == RESULT_OK) {
            ReaderVar.resetReaderManager(Prefs.getReaderComponentName(c));
            refreshActivity();
        } else if (requestCode == 9) {
            refreshActivity();
        }
    }

    /**
     * Clears the current app's filter and replaces both list fragments with fresh ones for that
     * app, then invalidates the menu so app-dependent items are rebuilt. commitAllowingStateLoss
     * lets this run from the popup and onResume without failing on saved state; nothing is
     * committed while finishing.
     */
    private void initLists() {
        Context c = getApplicationContext();

        if (ReaderVar.getCurrentApp(c) == AppHelper.APP_NEWS) {
            NewsHelper.itemFilter.clear();

            mFragmentSubList = new TopicListFragment();
            if (!isFinishing()) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_sub_list, mFragmentSubList, TAG_FRAGMENT_SUB_LIST).commitAllowingStateLoss();
            }

            mFragmentItemList = new NewsItemListFragment();
            if (!isFinishing()) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_item_list, mFragmentItemList, TAG_FRAGMENT_ITEM_LIST).commitAllowingStateLoss();
            }
        }
        else {
            ReaderHelper.itemFilter.clear();

            mFragmentSubList = new TagListFragment();
            if (!isFinishing()) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_sub_list, mFragmentSubList, TAG_FRAGMENT_SUB_LIST).commitAllowingStateLoss();
            }

            mFragmentItemList = new ItemListFragment();
            if (!isFinishing()) {
                getSupportFragmentManager().beginTransaction().replace(R.id.fragment_item_list, mFragmentItemList, TAG_FRAGMENT_ITEM_LIST).commitAllowingStateLoss();
            }
        }

        invalidateOptionsMenu();
    }

    @Override
    public void onResume() {
        super.onResume();
        mIsInFront = true;
        AppHelper.cancelNotification(getApplicationContext(), R.id.notification_sync_notify);

        // Consumes the flag set by a login result, rebuilding the lists once.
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

    @Override
    public void onDestroy() {
        mBusy = null;
        // Removes the receiver registered in onCreate; billing release errors are printed, and the
        // web view cache is cleared before super.
        LocalBroadcastManager.getInstance(HomeTabletActivity.this).unregisterReceiver(mReceiver);
        mReceiver = null;

        try {
            mBilling.destroy();
        } catch (Exception e) {
            e.printStackTrace();
        }

        AppHelper.clearWebViewCache(getApplicationContext(), true);
        super.onDestroy();
    }

    /**
     * Deletes a reader's local data off the main thread: removes the schedule, resets its reader
     * manager, deletes its database, the image cache and its offline cache, and forgets the stored
     * component. args[0] is the flattened component name.
     */
    private class LogoutTask extends AsyncTask<String, Void, Void> {
        @Override
        protected void onPreExecute() {
            // Non-cancelable dialog while the data is deleted.
            mBusy = ProgressDialog.show(HomeTabletActivity.this, null, getText(R.string.msg_logout_running), true, false);
        }

        @Override
        protected Void doInBackground(String... args) {
            Context c = getApplicationContext();

            AppHelper.removeSchedule(c);

            String component = args[0];
            // Database name derived from the component by ExtensionManager.
            String dbName = ExtensionManager.generateDbName(component);
            ComponentName cn = ComponentName.unflattenFromString(component);

            ReaderManager rman = ReaderVar.getSharedReaderManager(c, cn);
            rman.reset();
            AppHelper.deleteDatabase(c, dbName);

            AppHelper.deleteImageCache(c);
            ReaderHelper.deleteOfflineCache(c, cn.getPackageName());
            Prefs.setReaderComponentName(c, null);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            // Back on the main thread, the action bar returns to the home view and the dialog is
            // dismissed.
            initActionBar(VIEW_HOME);
            if (mBusy != null && mBusy.isShowing()) {
                mBusy.dismiss();
            }
        }
    }
}
