/*
 * Adapts the shared article pane to news items by answering each BaseItemFragment hook from Item,
 * NewsManager and NewsHelper. The pane's item list comes from the same loader as the item list,
 * built from the global NewsHelper.itemFilter, unless a widget passed its own topic. Opening an
 * unread item marks it read in the store and on the object itself. Saved copies are found under
 * the item's uid in the offline cache.
 */
package com.lorvivio.android.newsplus.news.ui.fragment;

import android.content.Context;
import android.database.Cursor;
import android.os.Bundle;
import android.support.v4.content.Loader;

import com.lorvivio.android.newsplus.news.NewsHelper;
import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.newsplus.news.provider.NewsManager;
import com.lorvivio.android.newsplus.ui.fragment.BaseItemFragment;
import com.lorvivio.android.reader.ReaderConst;

import org.json.JSONException;

/**
 * Article pane of a news item (BaseItemFragment). Arguments: itemId, cursorPosition and, from
 * widgets, topicUid and unreadOnly.
 */
public class NewsItemFragment extends BaseItemFragment<Item> {

    @Override
    protected long[] getWidgetItemIds(Context c, Bundle args) {
        // With no arguments or no topicUid this returns null and the list comes from the loader;
        // with one, at most 1000 ids of that topic are fetched, unread only if the widget asked
        // for it.
        String topicUid = args != null ? args.getString("topicUid") : null;
        // Opened from a widget: its own list of the topic.
        return topicUid == null ? null : NewsManager.getItemIdsBy(c, topicUid, 1000, args.getBoolean("unreadOnly", false));
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        return NewsManager.getItemLoader(getActivity().getApplicationContext(), NewsHelper.itemFilter);
    }

    @Override
    protected Item getItem(Context c, long itemId) {
        return Item.getItemById(c, itemId, true);
    }

    @Override
    protected String getSource(Item item) {
        return item.sharer;
    }

    @Override
    protected long getTime(Item item) {
        return item.publishedTime;
    }

    @Override
    protected void markOpened(Context c, Item item) {
        if (!item.read) {
            // The item's tagUid goes along with its id; setting item.read right after makes a
            // second call for the same object do nothing.
            NewsManager.newInstance(c).markAsReadTask(new long[] { item.id }, null, new String[] { item.tagUid });
            item.read = true;
        }
    }

    @Override
    protected String getTemplateHead() {
        return ReaderConst.NEWS_TEMPLATE_HEAD;
    }

    @Override
    protected boolean isCached(Item item) {
        return item.cached;
    }

    @Override
    protected String getCachePath(String location, Item item) {
        return NewsHelper.getCachePath(location, item.uid);
    }

    @Override
    protected String getCacheContent(String location, Item item) {
        return NewsHelper.getCacheContent(location, item.uid);
    }

    @Override
    protected void uncache(Context c, Item item) {
        // A format of 0 clears the saved state in the store, and the object's flag is cleared to
        // match without a reload.
        NewsManager.newInstance(c).editItemCache(item.id, 0);
        item.cached = false;
    }

    @Override
    protected void startSavePage(Context c, Item item) {
        // The single id is handed over as a string.
        NewsHelper.savePage(c, String.valueOf(item.id));
    }

    @Override
    protected Item parseReadability(String json) throws JSONException {
        return NewsHelper.parseReadability(json);
    }
}
