/*
 * Shows one item of a list at a time in a WebView and steps through that list. onCreate takes the
 * item id and list position from the saved state or the arguments. onActivityCreated gets the list
 * ids from the subclass (widget) or from a cursor loader, and openItem fetches the item through
 * getItem, marks it opened and picks the saved copy, the web page or a generated summary page from
 * the reading options. Every view method records mViewMode and reports it to the host through
 * bindViewButton, and page options rebuild only the summary view. Stepping broadcasts the new
 * position to the list, and a receiver lets the list move the pane.
 */
package com.lorvivio.android.newsplus.ui.fragment;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.Html;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.news.ui.NewsItemActivity;
import com.lorvivio.android.newsplus.ui.HomeTabletActivity;
import com.lorvivio.android.reader.ReaderConst;
import com.lorvivio.android.reader.ReaderUtils;
import com.lorvivio.android.reader.ReadingOptions;
import com.lorvivio.android.reader.ThemeManager;
import com.lorvivio.android.reader.api.provider.IItem;
import com.lorvivio.android.reader.ui.dialog.FontsDialog;
import com.lorvivio.android.reader.ui.dialog.TranslateDialog;
import com.lorvivio.android.util.AndroidUtils;
import com.lorvivio.android.util.IOUtilities;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.text.DateFormat;
import java.util.Date;

import org.json.JSONException;

/**
 * Article pane of an item: shows the summary, the web page or the saved copy in a WebView and
 * moves through the items of the list it was opened from (arguments itemId and cursorPosition).
 * NewsItemFragment and the reader's ItemFragment supply the items of their source; NewsItemActivity
 * (and the reader's ItemActivity, a NewsItemActivity) or the tablet home hosts it.
 */
public abstract class BaseItemFragment<T extends IItem> extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, View.OnClickListener {
    /**
     * Token of the reading-mode parser; the real one is set for a release build.
     */
    public static final String READABILITY_PARSER_KEY = "YOUR_READABILITY_PARSER_KEY";

    /**
     * Created in onCreateView and destroyed in onDestroy. openItem, first called from
     * onActivityCreated, needs it to exist.
     */
    private WebView mWebView;
    private View mItemBar;
    private ImageView mFullscreenButton;

    /**
     * Null until openItem runs, or when getItem finds nothing. The load and page methods return
     * early on null.
     */
    protected T mItem;
    /**
     * 0 when neither the arguments nor the saved state gave an id.
     */
    private long mItemId;
    /**
     * Zero-based index into mItemIds, or -1 when unknown. updatePosition reconciles it with
     * mItemId.
     */
    private int mPosition = -1;
    /**
     * Ids of the list the item was opened from, in list order; null until loaded.
     */
    private long[] mItemIds;

    /**
     * 0 = feed summary, 1 = web page, 2 = saved page (ReaderConst.MODE_VIEW_*).
     */
    private int mViewMode = ReaderConst.MODE_VIEW_FEED;
    /**
     * Adds the "if" class to the summary page's body. It is kept only in this pane's memory, not
     * in the reading options.
     */
    private boolean mImageFit = true;
    /**
     * Starts from the reading options in onCreate. toggleLoadImages changes it for this pane only.
     */
    private boolean mLoadImages = true;

    private BroadcastReceiver mPositionReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The tablet home screen moves an open pane to the item tapped in its list.
            long itemId = intent.getLongExtra("itemId", 0);
            // An intent without itemId yields 0 and is ignored.
            if (itemId > 0) {
                // A missing cursorPosition keeps the current index. updatePosition, called inside
                // openItem, corrects the index if it no longer points at the item.
                mPosition = intent.getIntExtra("cursorPosition", mPosition);
                openItem(itemId);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Saved state wins over the arguments, so after a recreation the pane reopens the item it
        // was showing, not the one it was started with.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        if (args != null) {
            mItemId = args.getLong("itemId", 0);
            mPosition = args.getInt("cursorPosition", -1);
        }

        Context c = getActivity().getApplicationContext();
        // Any nonzero loadImages value counts as on.
        mLoadImages = ReaderVar.getReadingOptions(c).loadImages != 0;

        // Paired with the unregister in onDestroy, so the receiver stays live for the whole
        // fragment life.
        LocalBroadcastManager.getInstance(getActivity()).registerReceiver(mPositionReceiver,
                new IntentFilter("com.lorvivio.android.newsplus.action.REFRESH_ITEM_POSITION"));
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.item_fragment, container, false);
        Context c = getActivity().getApplicationContext();
        ReadingOptions options = ReaderVar.getReadingOptions(c);

        mWebView = (WebView) view.findViewById(R.id.article);
        // A plain WebViewClient keeps links opening inside this WebView instead of handing them to
        // another app.
        mWebView.setWebViewClient(new WebViewClient());
        WebSettings settings = mWebView.getSettings();
        settings.setDefaultFontSize(options.fontSize);
        // Blocks only network images. Images the saved copy loads from file URLs still show.
        settings.setBlockNetworkImage(!mLoadImages);

        mItemBar = view.findViewById(R.id.item_bar);
        mItemBar.setVisibility(options.showItemBar ? View.VISIBLE : View.GONE);
        view.findViewById(R.id.previous_button).setOnClickListener(this);
        view.findViewById(R.id.next_button).setOnClickListener(this);
        view.findViewById(R.id.translate_button).setOnClickListener(this);
        view.findViewById(R.id.reading_mode_button).setOnClickListener(this);
        mFullscreenButton = (ImageView) view.findViewById(R.id.fullscreen_button);
        mFullscreenButton.setOnClickListener(this);
        // Only the item screen can leave fullscreen; the tablet home keeps its bars.
        mFullscreenButton.setVisibility(getActivity() instanceof NewsItemActivity ? View.VISIBLE : View.GONE);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        Context c = getActivity().getApplicationContext();

        // Null means the item list opened the pane, which selects the loader branch below.
        mItemIds = getWidgetItemIds(c, getArguments());
        if (mItemIds != null) {
            // The widget's list is known at once, so the counter can be shown before the item
            // opens.
            updatePosition();
        } else {
            // Opened from the item list: the same list through the shared filter.
            getLoaderManager().initLoader(ReaderConst.LOADER_ITEM_LIST, null, this);
        }

        // In the loader case this runs before the list arrives, so the "n/total" text appears only
        // when onLoadFinished calls updatePosition.
        openItem(mItemId);
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // onCreate reads these back, preferring the saved state over the arguments.
        outState.putLong("itemId", mItemId);
        outState.putInt("cursorPosition", mPosition);
    }

    @Override
    public void onDestroy() {
        LocalBroadcastManager.getInstance(getActivity()).unregisterReceiver(mPositionReceiver);
        // The WebView object outlives onDestroyView, so it is released here.
        if (mWebView != null) mWebView.destroy();
        super.onDestroy();
    }

    // the source's items

    /**
     * Ids of the list a widget opened the item from (its arguments), or null when the item list
     * opened it.
     */
    protected abstract long[] getWidgetItemIds(Context c, Bundle args);

    /**
     * Returns null when the item no longer exists; openItem then shows a blank page.
     */
    protected abstract T getItem(Context c, long itemId);

    /**
     * The feed or source the item came from, as the page and the title show it.
     */
    protected abstract String getSource(T item);

    /**
     * Seconds since the epoch: showContent multiplies the value by 1000 to build a Date.
     */
    protected abstract long getTime(T item);

    /**
     * Opening an article reads it.
     */
    protected abstract void markOpened(Context c, T item);

    protected abstract String getTemplateHead();

    protected abstract boolean isCached(T item);

    /**
     * The saved copy's folder under location. It is both the base URL of the saved page and the
     * directory savePage deletes.
     */
    protected abstract String getCachePath(String location, T item);

    /**
     * Null when there is no readable saved copy; loadArticleCache then falls back to the summary.
     */
    protected abstract String getCacheContent(String location, T item);

    /**
     * Marks the item as no longer saved (its folder is already deleted).
     */
    protected abstract void uncache(Context c, T item);

    /**
     * Called by savePage only when isCached reports no copy.
     */
    protected abstract void startSavePage(Context c, T item);

    /**
     * Turns the parser's JSON reply into an item whose title, author and content go to
     * showContent.
     */
    protected abstract T parseReadability(String json) throws JSONException;

    // list of the items

    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor csr) {
        // A null cursor leaves the previous list in place.
        if (csr == null) return;
        // The array is sized from getCount and filled in row order, so index i matches cursor
        // position i in the list.
        long[] ids = new long[csr.getCount()];
        int idIndex = csr.getColumnIndex("_id");
        // An empty cursor gives an empty array, and updatePosition then sets the index to -1 and
        // shows an empty position text.
        if (csr.moveToFirst()) {
            int i = 0;
            do {
                ids[i++] = csr.getLong(idIndex);
            } while (csr.moveToNext());
        }
        // Each delivery from the loader replaces the whole list.
        mItemIds = ids;
        updatePosition();
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
    }

    /**
     * Puts mPosition on the open item when the list holds it elsewhere (e.g. rows were added),
     * and shows "n/total".
     */
    private void updatePosition() {
        if (mItemIds == null) return;
        // The stored index is kept only while it still points at the open item; otherwise a linear
        // search finds it. Example: with list 10, 20, 30, item 20 and stored index 0, the search
        // sets index 1 and the text becomes "2/3".
        if (mPosition < 0 || mPosition >= mItemIds.length || mItemIds[mPosition] != mItemId) {
            mPosition = -1;
            for (int i = 0; i < mItemIds.length; i++) {
                if (mItemIds[i] == mItemId) {
                    mPosition = i;
                    break;
                }
            }
        }
        // The position is shown one-based. An item not found in the list shows an empty text.
        String text = mPosition < 0 ? "" : (mPosition + 1) + "/" + mItemIds.length;
        if (getActivity() instanceof NewsItemActivity) ((NewsItemActivity) getActivity()).setItemPosition(text);
        else if (getActivity() instanceof HomeTabletActivity) ((HomeTabletActivity) getActivity()).setItemPosition(text);
    }

    private void openItem(long itemId) {
        // The receiver can call this while the fragment is detached.
        if (getActivity() == null) return;
        Context c = getActivity().getApplicationContext();

        mItemId = itemId;
        mItem = getItem(c, itemId);
        if (mItem == null) {
            // Blanks the page, but mViewMode and the host's buttons keep their previous state.
            mWebView.loadData("", "text/html", "utf-8");
            return;
        }

        if (getActivity() instanceof NewsItemActivity) {
            ((NewsItemActivity) getActivity()).setActionBarTitle(stripped(getSource(mItem)));
        }
        // Runs before any load, so the counter matches the new item even if loading shows nothing.
        updatePosition();

        markOpened(c, mItem);

        // Order of preference: the saved copy (when autoloadCache allows it), then the web page,
        // then the summary.
        if (isCached(mItem) && ReaderVar.getReadingOptions(c).autoloadCache) {
            loadArticleCache();
        } else if (ReaderVar.getReadingOptions(c).autoLoadArticleLink) {
            loadArticleLink();
        } else {
            loadArticleSummary();
        }
    }

    private static String stripped(String s) {
        // Html.fromHtml drops tags and decodes entities, e.g. "A &amp; B" becomes "A & B".
        return s == null ? "" : Html.fromHtml(s).toString();
    }

    // views of the article

    public void loadArticleSummary() {
        if (mItem == null) return;
        showContent(mItem.title, mItem.author, mItem.content);
    }

    private void showContent(String title, String author, String content) {
        Context c = getActivity().getApplicationContext();
        ReadingOptions options = ReaderVar.getReadingOptions(c);

        // The subclass supplies everything before the body; this method appends the body and the
        // closing tags.
        StringBuilder html = new StringBuilder(getTemplateHead());
        html.append("<body class=\"");
        // inverse swaps the light and the dark page
        if (ThemeManager.isDarkTheme() != options.inversePage) html.append("dark ");
        // Options become CSS classes. Example: a dark theme with inversePage false, fontType 2,
        // textAlign 0 and image fit on gives "dark ft2 ta0 if".
        html.append("ft").append(options.fontType).append(" ta").append(options.textAlign);
        if (mImageFit) html.append(" if");
        // tablet10, tablet7, or phone for any other screen size. Only the link is HTML-encoded,
        // because it sits inside an attribute; title, author, source and content go in as HTML as
        // given.
        html.append("\"><div id=\"main\" class=\"")
                .append(options.screenSize == ReaderConst.SCREEN_SIZE_TABLET_10 ? "tablet10" : options.screenSize == ReaderConst.SCREEN_SIZE_TABLET_7 ? "tablet7" : "phone")
                .append("\"><div id=\"item_head\"><h1><a class=\"title\" href=\"").append(TextUtils.htmlEncode(mItem.link == null ? "" : mItem.link))
                .append("\">").append(title == null ? "" : title).append("</a></h1>");
        if (!TextUtils.isEmpty(author)) html.append("<span class=\"author\">").append(author).append("</span>");
        html.append("</div><div id=\"item_sub\"><span class=\"subscription\">").append(getSource(mItem) == null ? "" : getSource(mItem))
                .append("</span><span class=\"time\">")
                .append(DateFormat.getDateTimeInstance().format(new Date(getTime(mItem) * 1000L)))
                .append("</span></div><div id=\"item_content\">").append(content == null ? "" : content)
                .append("</div></div></body></html>");

        // With the item link as base URL, relative links and images in the summary resolve against
        // the article's address.
        mWebView.loadDataWithBaseURL(mItem.link, html.toString(), "text/html", "utf-8", null);
        // Reading mode also renders through here, so its page counts as the feed view too.
        mViewMode = ReaderConst.MODE_VIEW_FEED;
        bindViewButton();
    }

    public void loadArticleLink() {
        if (mItem == null || TextUtils.isEmpty(mItem.link)) return;
        // An empty link returns above, leaving the view and mode unchanged.
        mWebView.loadUrl(mItem.link);
        mViewMode = ReaderConst.MODE_VIEW_WEB;
        bindViewButton();
    }

    public void loadArticleCache() {
        if (mItem == null) return;
        Context c = getActivity().getApplicationContext();
        String location = Prefs.getOfflineCacheLocation(c);
        String content = getCacheContent(location, mItem);
        if (content == null) {
            // not saved (yet): the summary stays
            loadArticleSummary();
            return;
        }
        String base = "file://" + getCachePath(location, mItem) + "/";
        mWebView.loadDataWithBaseURL(base, content, "text/html", "utf-8", null);
        mViewMode = ReaderConst.MODE_VIEW_CACHE;
        bindViewButton();
    }

    private void bindViewButton() {
        // Only these two hosts show the mode and whether a saved copy exists; any other host gets
        // nothing.
        if (getActivity() instanceof NewsItemActivity) ((NewsItemActivity) getActivity()).bindViewButton(mViewMode, hasCache());
        else if (getActivity() instanceof HomeTabletActivity) ((HomeTabletActivity) getActivity()).bindViewButton(mViewMode, hasCache());
    }

    public boolean hasCache() {
        return mItem != null && isCached(mItem);
    }

    /**
     * Saves the page for offline reading, or removes the saved copy when there is one.
     */
    public void savePage() {
        if (mItem == null || getActivity() == null) return;
        Context c = getActivity().getApplicationContext();

        // With a saved copy the action deletes instead of saving, so one button toggles between
        // the two.
        if (isCached(mItem)) {
            try {
                File f = new File(getCachePath(Prefs.getOfflineCacheLocation(c), mItem));
                if (f.exists()) {
                    // A folder that is already missing is skipped, and the item is still marked as
                    // not saved.
                    IOUtilities.deleteDirectory(f);
                }
                uncache(c, mItem);
                // A pane showing the deleted copy falls back to the summary.
                if (mViewMode == ReaderConst.MODE_VIEW_CACHE) loadArticleSummary();
            } catch (Exception e) {
                // A failure in deleting or unmarking shows its message, and the item can then stay
                // marked as saved.
                AndroidUtils.showToast(getActivity(), e.getLocalizedMessage());
            }
        } else {
            startSavePage(c, mItem);
        }
        // Runs in both branches so the host's save button reflects the new state.
        bindViewButton();
    }

    // next, previous

    public void nextItem() {
        // moveTo ignores out-of-range positions, so stepping past either end does nothing. With
        // index -1 (item not in list), next opens the first item and previous does nothing.
        moveTo(mPosition + 1);
    }

    public void previousItem() {
        moveTo(mPosition - 1);
    }

    private void moveTo(int position) {
        // Also a no-op while the list is still loading.
        if (mItemIds == null || position < 0 || position >= mItemIds.length) return;
        mPosition = position;
        openItem(mItemIds[position]);

        // the list follows the pane
        Intent intent = new Intent("com.lorvivio.android.newsplus.action.REFRESH_ITEM_LIST_POSITION");
        // Sent after openItem, so mItemId already holds the new item's id.
        intent.putExtra("cursorPosition", position);
        intent.putExtra("itemId", mItemId);
        // The action differs from the one mPositionReceiver listens to, so the pane does not react
        // to its own broadcast.
        LocalBroadcastManager.getInstance(getActivity()).sendBroadcast(intent);
    }

    // page options

    public boolean isImageFit() {
        return mImageFit;
    }

    public void toggleImageFit() {
        mImageFit = !mImageFit;
        // Only the summary is rebuilt; the web page and the saved copy keep their layout.
        if (mViewMode == ReaderConst.MODE_VIEW_FEED) loadArticleSummary();
    }

    public void toggleInverse() {
        if (getActivity() == null) return;
        ReadingOptions options = ReaderVar.getReadingOptions(getActivity().getApplicationContext());
        // showContent reads inversePage on every render, so the next summary build uses the new
        // value.
        options.inversePage = !options.inversePage;
        if (mViewMode == ReaderConst.MODE_VIEW_FEED) loadArticleSummary();
    }

    public boolean shouldLoadImages() {
        return mLoadImages;
    }

    public void toggleLoadImages() {
        mLoadImages = !mLoadImages;
        // Takes effect on the live WebView without any reload here.
        mWebView.getSettings().setBlockNetworkImage(!mLoadImages);
    }

    public void showFontDialog() {
        if (getActivity() == null) return;
        final ReadingOptions options = ReaderVar.getReadingOptions(getActivity().getApplicationContext());
        FontsDialog.start(getFragmentManager(), options.fontType, options.fontSize, options.textAlign, new FontsDialog.OnChangedListener() {
            @Override
            public void onChanged(int fontType, int fontSize, int textAlign) {
                // The options are written before the view check, so the choice applies even when
                // the pane has no view.
                options.fontType = fontType;
                options.fontSize = fontSize;
                options.textAlign = textAlign;
                if (mWebView == null) return;
                // Font size applies to every view through the WebView setting. Font type and
                // alignment reach only the summary, through its body classes, hence the rebuild.
                mWebView.getSettings().setDefaultFontSize(fontSize);
                if (mViewMode == ReaderConst.MODE_VIEW_FEED) loadArticleSummary();
            }
        });
    }

    public void translate() {
        if (mItem == null) return;
        TranslateDialog.start(getFragmentManager(), new TranslateDialog.ReadyListener() {
            @Override
            public void ready(String translateTo) {
                if (getActivity() == null || mItem == null) return;
                // The translated page replaces whatever was shown, so the mode becomes web.
                ReaderUtils.translate(getActivity().getApplicationContext(), mWebView, mItem.link, translateTo);
                mViewMode = ReaderConst.MODE_VIEW_WEB;
                bindViewButton();
            }
        });
    }

    /**
     * Shows the article text that the reading-mode parser extracts from the page.
     */
    public void loadReadingMode() {
        if (mItem == null || TextUtils.isEmpty(mItem.link)) return;
        // The item id travels with the task so that a result arriving after the user moved on is
        // dropped.
        new ReadingModeTask(mItem.id).execute(ReaderUtils.getReadabilityParserUrl(READABILITY_PARSER_KEY, mItem.link));
    }

    private class ReadingModeTask extends AsyncTask<String, Void, T> {
        private final long itemId;

        ReadingModeTask(long itemId) {
            this.itemId = itemId;
        }

        @Override
        protected T doInBackground(String... urls) {
            try {
                // Any failure, whether a non-200 status, a read error or a JSON error, returns
                // null and ends in the failure toast.
                HttpURLConnection conn = (HttpURLConnection) new URL(urls[0]).openConnection();
                try {
                    if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) return null;
                    InputStream in = conn.getInputStream();
                    ByteArrayOutputStream out = new ByteArrayOutputStream();
                    byte[] buffer = new byte[8192];
                    int n;
                    while ((n = in.read(buffer)) > 0) out.write(buffer, 0, n);
                    // The body is decoded as UTF-8 whatever charset the response declares.
                    return parseReadability(out.toString("UTF-8"));
                } finally {
                    conn.disconnect();
                }
            } catch (Exception e) {
                return null;
            }
        }

        @Override
        protected void onPostExecute(T parsed) {
            // Also drops the result when the fragment is detached.
            if (getActivity() == null || mItem == null || mItem.id != itemId) return;
            if (parsed == null) {
                AndroidUtils.showToast(getActivity(), getText(R.string.msg_reading_mode_failed));
                return;
            }
            // Falls back to the feed title when the parser gives none. Because the page goes
            // through showContent, mViewMode becomes the feed view.
            showContent(TextUtils.isEmpty(parsed.title) ? mItem.title : parsed.title, parsed.author, parsed.content);
        }
    }

    // buttons and keys

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.previous_button:
                previousItem();
                break;
            case R.id.next_button:
                nextItem();
                break;
            case R.id.translate_button:
                translate();
                break;
            case R.id.reading_mode_button:
                loadReadingMode();
                break;
            case R.id.fullscreen_button:
                // The button is hidden outside NewsItemActivity, and a click there does nothing.
                if (getActivity() instanceof NewsItemActivity) ((NewsItemActivity) getActivity()).toggleFullscreen(mFullscreenButton);
                break;
        }
    }

    /**
     * Volume keys are consumed on key down when a volume-key action is set; the action runs on
     * key up.
     */
    public boolean onKeyDown(int keyCode) {
        if (getActivity() == null) return false;
        if (keyCode == KeyEvent.KEYCODE_VOLUME_UP || keyCode == KeyEvent.KEYCODE_VOLUME_DOWN) {
            // Only action values above 0 consume the key; otherwise the system handles volume as
            // usual.
            return ReaderVar.getReadingOptions(getActivity().getApplicationContext()).volumeKeyAction > 0;
        }
        return false;
    }

    /**
     * Action 1 moves to the next (volume down) or previous (volume up) item, action 2 scrolls the
     * page.
     */
    public boolean onKeyUp(int keyCode) {
        if (getActivity() == null) return false;
        if (keyCode != KeyEvent.KEYCODE_VOLUME_UP && keyCode != KeyEvent.KEYCODE_VOLUME_DOWN) return false;

        boolean down = keyCode == KeyEvent.KEYCODE_VOLUME_DOWN;
        switch (ReaderVar.getReadingOptions(getActivity().getApplicationContext()).volumeKeyAction) {
            // Any other action value returns false and leaves the key to the system.
            case ReaderConst.PREF_ITEM_VOLUME_NAVIGATION:
                if (down) nextItem();
                else previousItem();
                return true;
            case ReaderConst.PREF_ITEM_VOLUME_SCROLL:
                // The false argument scrolls one page rather than jumping to the top or bottom.
                if (down) mWebView.pageDown(false);
                else mWebView.pageUp(false);
                return true;
        }
        return false;
    }
}
