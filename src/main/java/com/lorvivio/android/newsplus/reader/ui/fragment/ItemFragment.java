/*
 * Supplies BaseItemFragment with reader items and the item actions, all through one ReaderManager.
 * onCreate picks that manager from the "extension" argument before the base class starts. The
 * other overrides then fetch items, cache paths and content through it, and they mark items read,
 * uncache them or save pages.
 */
package com.lorvivio.android.newsplus.reader.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.lorvivio.android.newsplus.ReaderVar;
import com.lorvivio.android.newsplus.reader.ReaderHelper;
import com.lorvivio.android.newsplus.reader.provider.Item;
import com.lorvivio.android.newsplus.reader.provider.ReaderManager;
import com.lorvivio.android.newsplus.reader.ui.dialog.EditTagFragment;
import com.lorvivio.android.newsplus.ui.fragment.BaseItemFragment;
import com.lorvivio.android.reader.ReaderConst;

import org.json.JSONException;

/**
 * Article pane of a reader item (BaseItemFragment). Arguments: itemId, cursorPosition and, from
 * widgets, extension, subUid or tagUid and unreadOnly.
 */
public class ItemFragment extends BaseItemFragment<Item> {

    /**
     * Chosen in onCreate before super.onCreate runs; every override below uses it.
     */
    private ReaderManager mReaderManager;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // On recreation the saved state is read in place of the original arguments.
        Bundle args = savedInstanceState != null ? savedInstanceState : getArguments();
        String extension = args != null ? args.getString("extension") : null;
        Context c = getActivity().getApplicationContext();
        // Without an extension the default shared manager is used.
        mReaderManager = extension != null ? ReaderVar.getSharedReaderManager(c, extension) : ReaderVar.getSharedReaderManager(c);
        super.onCreate(savedInstanceState);
    }

    @Override
    protected long[] getWidgetItemIds(Context c, Bundle args) {
        String extension = args != null ? args.getString("extension") : null;
        // Only widget launches carry an extension; without one no widget id list is built.
        if (extension == null) return null;
        // Opened from a widget: its own list of the feed, the tag or all items.
        String uid = "all";
        // A feed wins over a tag: subUid "x" gives "_feed/x", tagUid "y" alone gives "_tag/y",
        // neither gives "all"; at most 1000 ids are returned.
        if (args.getString("subUid") != null) uid = "_feed/" + args.getString("subUid");
        else if (args.getString("tagUid") != null) uid = "_tag/" + args.getString("tagUid");
        return mReaderManager.getItemIdsBy(uid, 1000, args.getBoolean("unreadOnly", false));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // The loader follows the global ReaderHelper.itemFilter that the item list also uses.
        return mReaderManager.getItemLoader(ReaderHelper.itemFilter);
    }

    @Override
    protected Item getItem(Context c, long itemId) {
        return mReaderManager.getItemById(itemId, true);
    }

    @Override
    protected String getSource(Item item) {
        return item.subTitle;
    }

    @Override
    protected long getTime(Item item) {
        return item.updatedTime;
    }

    /**
     * Opening an article reads it, unless it is kept unread.
     */
    @Override
    protected void markOpened(Context c, Item item) {
        if (!item.read && !item.keep_unread) {
            // The feed id is passed only when positive; the local flag is set too, so a second
            // call does not mark the item again.
            mReaderManager.markAsReadTask(new long[] { item.id }, null, item.subId > 0 ? new long[] { item.subId } : null, false, false);
            item.read = true;
        }
    }

    @Override
    protected String getTemplateHead() {
        return ReaderConst.READER_TEMPLATE_HEAD;
    }

    @Override
    protected boolean isCached(Item item) {
        return item.cached;
    }

    @Override
    protected String getCachePath(String location, Item item) {
        return ReaderHelper.getCachePath(location, mReaderManager.getPackageName(), item.uid);
    }

    @Override
    protected String getCacheContent(String location, Item item) {
        return ReaderHelper.getCacheContent(location, mReaderManager.getPackageName(), item.uid);
    }

    @Override
    protected void uncache(Context c, Item item) {
        // Clears the cache in the store with 0, then clears the item's own flag to match.
        mReaderManager.editItemCache(item.id, 0);
        item.cached = false;
    }

    @Override
    protected void startSavePage(Context c, Item item) {
        // The item id is passed as a string.
        ReaderHelper.savePage(c, ReaderVar.getComponentName(c), String.valueOf(item.id));
    }

    @Override
    protected Item parseReadability(String json) throws JSONException {
        return ReaderHelper.parseReadability(json);
    }

    /**
     * Opens the label editor for the item.
     */
    public void addLabel() {
        // Does nothing until an item has loaded.
        if (mItem == null) return;
        EditTagFragment.show(getFragmentManager(), mItem.id);
    }
}
