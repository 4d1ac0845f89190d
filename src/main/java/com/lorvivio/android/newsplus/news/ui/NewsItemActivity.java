/*
 * Opens a single news item under a toolbar whose info action view holds three buttons, for the
 * cached, web and feed views of the article. The fragment comes from the overridable
 * createFragment, is tagged, and is found again by that tag after recreation. The menu is kept in
 * mMenu so that menu_more and the hardware menu key can refresh and open it. Public methods let
 * other code set the title, the position subtitle, the highlighted view button and the fullscreen
 * state.
 */
package com.lorvivio.android.newsplus.news.ui;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.MenuItemCompat;
import android.support.v7.widget.Toolbar;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.news.ui.fragment.NewsItemFragment;
import com.lorvivio.android.newsplus.ui.fragment.BaseItemFragment;
import com.lorvivio.android.reader.ReaderConst;
import com.lorvivio.android.reader.ThemeManager;
import com.lorvivio.android.reader.ui.BaseActivity;

/**
 * Hosts a single item fragment (BaseItemFragment) and forwards menu, button and key events to it. Most forwarding
 * calls are skipped while mFragment is null.
 */
public class NewsItemActivity extends BaseActivity implements View.OnClickListener {
    /**
     * Used both when adding the fragment and when finding it after recreation, so the two uses
     * must match.
     */
    private static final String TAG_FRAGMENT_ITEM = "fragment_item";

    protected Fragment mFragment;
    private TextView mCacheView;
    Menu mMenu;

    private TextView mWwwView;
    private TextView mFeedView;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.item_activity);
        // The toolbar becomes the support action bar before the menu is built, and in fullscreen
        // mode it starts hidden.
        init();

        FragmentManager fm = getSupportFragmentManager();
        if (savedInstanceState == null) {
            FragmentTransaction ft = fm.beginTransaction();
            mFragment = createFragment();
            // The launching intent is converted into the fragment's arguments.
            mFragment.setArguments(intentToFragmentArguments(getIntent()));
            ft.add(R.id.fragment, mFragment, TAG_FRAGMENT_ITEM);
            ft.commit();
        } else {
            if (mFragment == null) {
                // On recreation the fragment manager restores the fragment itself, so here it is
                // only looked up by tag.
                mFragment = fm.findFragmentByTag(TAG_FRAGMENT_ITEM);
            }
        }
    }

    /**
     * The pane this screen hosts; the reader's ItemActivity hosts its ItemFragment.
     */
    protected Fragment createFragment() {
        return new NewsItemFragment();
    }

    private void init() {
        Context c = getApplicationContext();

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        if (toolbar != null) {
            setSupportActionBar(toolbar);
            getSupportActionBar().setDisplayHomeAsUpEnabled(true);
            if (ReaderVar.getReaderOptions(c).fullscreen) 
                getSupportActionBar().hide();
        }
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Applied after super.onBackPressed so that the slide animation replaces the default exit
        // transition.
        overridePendingTransition(R.anim.left_slide_in, R.anim.right_slide_out);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.item, menu);
        mMenu = menu;

        MenuItem item = menu.findItem(R.id.menu_item_info);
        View actionView = MenuItemCompat.getActionView(item);

        // These views exist only after the menu is inflated; until then bindViewButton returns
        // without doing anything.
        mCacheView = (TextView) actionView.findViewById(R.id.cache_view);
        mCacheView.setOnClickListener(this);
        mWwwView = (TextView) actionView.findViewById(R.id.web_view);
        mWwwView.setOnClickListener(this);
        mFeedView = (TextView) actionView.findViewById(R.id.feed_view);
        mFeedView.setOnClickListener(this);

        item = menu.findItem(R.id.menu_tag);
        // Hidden for news items; ItemActivity shows the tag action for reader items.
        item.setVisible(false);
        return true;
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (menu != null) {
            Context c = getApplicationContext();
            MenuItem item;

            item = menu.findItem(R.id.menu_download);
            // The title follows fragment state: it offers unsave when a cached page exists and
            // save otherwise.
            item.setTitle(((BaseItemFragment<?>) mFragment).hasCache() ? R.string.menu_unsave_page : R.string.menu_save_page);

            item = menu.findItem(R.id.menu_image_fit);
            boolean imageFit = mFragment != null && ((BaseItemFragment<?>) mFragment).isImageFit();
            item.setTitle(imageFit ? R.string.menu_image_normal_width : R.string.menu_image_screen_fit);

            item = menu.findItem(R.id.menu_inverse_page);
            item.setChecked(ReaderVar.getReadingOptions(c).inversePage);

            item = menu.findItem(R.id.menu_load_images);
            // With no fragment, load images shows as checked.
            item.setChecked(mFragment == null || ((BaseItemFragment<?>) mFragment).shouldLoadImages());
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Goes through onBackPressed so that Up uses the same slide animation as Back.
                onBackPressed();
                break;
            case R.id.menu_download:
                ((BaseItemFragment<?>) mFragment).savePage();
                return true;
            case R.id.menu_inverse_page:
                if (mFragment != null) ((BaseItemFragment<?>) mFragment).toggleInverse();
                // The check mark is flipped here instead of being read back from the fragment.
                item.setChecked(!item.isChecked());
                return true;
            case R.id.menu_load_images:
                if (mFragment != null) ((BaseItemFragment<?>) mFragment).toggleLoadImages();
                item.setChecked(!item.isChecked() ? true : false);
                return true;
            case R.id.menu_image_fit:
                if (mFragment != null) ((BaseItemFragment<?>) mFragment).toggleImageFit();
                return true;
            case R.id.menu_fonts:
                if (mFragment != null) ((BaseItemFragment<?>) mFragment).showFontDialog();
                return true;
            case R.id.menu_more:
                // Refreshes titles and check marks before the overflow opens; breaking out to
                // return false lets the system open it.
                onPrepareOptionsMenu(mMenu);
                break;
        }
        return false;
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.cache_view:
                if (mFragment != null) ((BaseItemFragment<?>) mFragment).loadArticleCache();
                break;
            case R.id.web_view:
                if (mFragment != null) ((BaseItemFragment<?>) mFragment).loadArticleLink();
                break;
            case R.id.feed_view:
                if (mFragment != null) ((BaseItemFragment<?>) mFragment).loadArticleSummary();
                break;
        }
    }

    public void setActionBarTitle(String text) {
        getSupportActionBar().setTitle(text);
    }

    public void setItemPosition(String text) {
        getSupportActionBar().setSubtitle(text);
    }

    public void bindViewButton(int view, boolean hasCache) {
        if (mCacheView == null || mFeedView == null || mWwwView == null)
            return;

        // Unselected buttons are white, and the selected one uses the theme's
        // actionbarTextHighlight colour.
        int colorDefault = Color.WHITE;
        int colorSelected = getResources().getColor(ThemeManager.getAttributeResourceId(this, R.attr.actionbarTextHighlight));

        switch (view) {
            case ReaderConst.MODE_VIEW_WEB:
                mCacheView.setTextColor(colorDefault);
                mWwwView.setTextColor(colorSelected);
                mFeedView.setTextColor(colorDefault);
                break;
            case ReaderConst.MODE_VIEW_CACHE:
                mCacheView.setTextColor(colorSelected);
                mWwwView.setTextColor(colorDefault);
                mFeedView.setTextColor(colorDefault);
                break;
            // Any mode other than web or cache highlights the feed button.
            default:
                mCacheView.setTextColor(colorDefault);
                mWwwView.setTextColor(colorDefault);
                mFeedView.setTextColor(colorSelected);
                break;
        }

        // The cache button is hidden only when there is no cache and the mode is not cache. For
        // example, MODE_VIEW_WEB with hasCache false highlights the web button and hides the cache
        // button.
        if (!hasCache && view != ReaderConst.MODE_VIEW_CACHE) {
            mCacheView.setVisibility(View.GONE);
        } else {
            mCacheView.setVisibility(View.VISIBLE);
        }
    }

    public void toggleFullscreen(ImageView view) {
        Context c = getApplicationContext();
        // The action bar and icon follow the old flag, and then the flag is inverted. For example,
        // fullscreen true shows the bar, sets ic_expand and stores false before
        // AppHelper.toggleFullscreen runs.
        if (ReaderVar.getReaderOptions(c).fullscreen) {
            getSupportActionBar().show();
            view.setImageResource(R.drawable.ic_expand);
        } else {
            getSupportActionBar().hide();
            view.setImageResource(R.drawable.ic_contract);
        }
        ReaderVar.getReaderOptions(c).fullscreen = !ReaderVar.getReaderOptions(c).fullscreen;
        AppHelper.toggleFullscreen(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The fragment gets the key first, and a true result consumes it; the instanceof check
        // also keeps null and other fragment types out.
        if (mFragment != null && (mFragment instanceof BaseItemFragment)) {
            if (((BaseItemFragment<?>) mFragment).onKeyDown(keyCode))
                return true;
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
	public boolean onKeyUp(int keyCode, KeyEvent event) {
	    if (mFragment != null && (mFragment instanceof BaseItemFragment)) {
	        if (((BaseItemFragment<?>) mFragment).onKeyUp(keyCode))
	            return true;
	    }
	    // The menu key is always consumed, even before the menu exists. Once mMenu is set, the key
	    // opens menu_more, whose handler refreshes the menu.
	    if (keyCode == KeyEvent.KEYCODE_MENU) {
	        if (mMenu != null)
	            mMenu.performIdentifierAction(R.id.menu_more, 0);
	        return true;
	    }
	    return super.onKeyUp(keyCode, event);
	}

	@Override
	public boolean onKeyLongPress(int keyCode, KeyEvent event) {
		// A long press on Back calls AppHelper.goHome and consumes the event; other keys go to the
		// default handling.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			AppHelper.goHome(this);
			return true;
		}
		return super.onKeyLongPress(keyCode, event);
	}
}
