/*
 * Holds the reader's list-screen settings as public fields, filled either from a Builder or from
 * ReaderPrefs: ordering, filters, layout and item-list actions. createFromPreferences builds a
 * fresh instance from stored preferences, and init reloads the same values into an existing one.
 * The sort orders and the text-to-speech value use -1 to mean "not loaded yet", and their getters
 * read them from ReaderPrefs on first access. A few setters also persist the new value, while
 * assigning a public field directly changes only this instance.
 */
package com.lorvivio.android.reader;

import android.content.Context;

public class ReaderOptions {
    /**
     * Kept from construction and used for every ReaderPrefs call made by the lazy getters and the
     * persisting setters; init does not replace it.
     */
    private Context context;

    public boolean feedOnly;
    public int itemListView;
    public boolean itemRichList;
    public boolean unreadOnly;
    public int feedOrder;
    public int itemOrder;
    public boolean itemGroupByFeed;
    public boolean usePhoneUi;
    public boolean landscapeDualPane;
    public boolean hideItemListPane;
    public boolean showFeedListAfterMarkAll;
    public boolean fullscreen;
    public int fabPosition;
    public int textToSpeech;
    public int itemListVolumeKey;
    public int itemListLeftAction;
    public int itemListRightAction;
    public int itemListSwipeActionLeft;
    public int itemListSwipeActionRight;
    public boolean savePageOnStar;

    /**
     * Public fields carry the defaults, and callers overwrite the ones they need before calling
     * build. feedOrder, itemOrder and textToSpeech default to -1, so a built instance loads them
     * from preferences on first use.
     */
    public static class Builder {
        public boolean feedOnly = false;
        public int itemListView = ReaderConst.LIST_VIEW_LINEAR;
        public boolean itemRichList = true;
        public boolean unreadOnly = false;
        public int feedOrder = -1;
        public int itemOrder = -1;
        public boolean itemGroupByFeed = false;
        public boolean usePhoneUi = false;
        public boolean landscapeDualPane = true;
        public boolean hideItemListPane = false;
        public boolean showFeedListAfterMarkAll = false;
        public boolean fullscreen = false;
        public int fabPosition = ReaderConst.PREF_FAB_POSITION_NONE;
        public int textToSpeech = -1;
        /**
         * Named differently from the target field; the constructor copies it into
         * itemListVolumeKey.
         */
        public int volumeKeyItemList = ReaderConst.PREF_ITEM_LIST_VOLUME_NONE;
        public int itemListLeftAction = ReaderConst.PREF_ACTION_NONE;
        public int itemListRightAction = ReaderConst.PREF_ACTION_NONE;
        public int itemListSwipeActionLeft = ReaderConst.PREF_ACTION_NONE;
        public int itemListSwipeActionRight = ReaderConst.PREF_ACTION_NONE;
        public boolean savePageOnStar = false;

        public ReaderOptions build(Context c) {
            return new ReaderOptions(c, this);
        }
    }

    /**
     * Copies each Builder field one to one; they are all primitives, so later changes to the
     * Builder do not reach this instance.
     */
    private ReaderOptions(Context c, Builder builder) {
        context = c;

        feedOnly = builder.feedOnly;
        itemListView = builder.itemListView;
        itemRichList = builder.itemRichList;
        unreadOnly = builder.unreadOnly;
        feedOrder = builder.feedOrder;
        itemOrder = builder.itemOrder;
        itemGroupByFeed = builder.itemGroupByFeed;
        usePhoneUi = builder.usePhoneUi;
        landscapeDualPane = builder.landscapeDualPane;
        hideItemListPane = builder.hideItemListPane;
        showFeedListAfterMarkAll = builder.showFeedListAfterMarkAll;
        fullscreen = builder.fullscreen;
        fabPosition = builder.fabPosition;
        textToSpeech = builder.textToSpeech;
        itemListVolumeKey = builder.volumeKeyItemList;
        itemListLeftAction = builder.itemListLeftAction;
        itemListRightAction = builder.itemListRightAction;
        itemListSwipeActionLeft = builder.itemListSwipeActionLeft;
        itemListSwipeActionRight = builder.itemListSwipeActionRight;
        savePageOnStar = builder.savePageOnStar;
    }

    /**
     * Reads the feed sort type from preferences only while the cached value is -1 and returns the
     * cache after that; after clearFeedOrder the next call reads the preference once more.
     */
    public int getFeedOrder() {
        if (feedOrder == -1)
            feedOrder = ReaderPrefs.getFeedSortType(context);
        return feedOrder;
    }

    /**
     * Caches the order for getFeedOrder and also writes it to ReaderPrefs.
     */
    public void setFeedOrder(int order) {
        feedOrder = order;
        // update pref value
        ReaderPrefs.setFeedSortType(context, order);
    }

    /**
     * Resets to the -1 sentinel without touching the stored preference, so the next getFeedOrder
     * reads it again.
     */
    public void clearFeedOrder() {
        feedOrder = -1;
    }

    /**
     * Same lazy -1 scheme as getFeedOrder, applied to the item sort type.
     */
    public int getItemOrder() {
        if (itemOrder == -1)
            itemOrder = ReaderPrefs.getItemSortType(context);
        return itemOrder;
    }

    public void setItemOrder(int order) {
        itemOrder = order;
        // update pref value
        ReaderPrefs.setItemSortType(context, order);
    }

    public void clearItemOrder() {
        itemOrder = -1;
    }

    /**
     * Unlike plain field assignment, this setter and the two below also write the value to
     * ReaderPrefs.
     */
    public void setItemGroupByFeed(boolean value) {
        itemGroupByFeed = value;
        ReaderPrefs.setItemGroupByFeed(context, value);
    }

    public void setUnreadOnly(boolean value) {
        unreadOnly = value;
        ReaderPrefs.setViewUnreadOnly(context, value);
    }

    public void setFeedOnly(boolean value) {
        feedOnly = value;
        ReaderPrefs.setFeedOnly(context, value);
    }

    /**
     * The first call reads the TTS preference while the cache is -1, and later calls reuse it; any
     * value above zero counts as enabled, so 0 gives false and 1 or 2 give true.
     */
    public boolean isTtsEabled() {
        if (textToSpeech == -1)
            textToSpeech = ReaderPrefs.getTTS(context);

        return textToSpeech > 0;
    }

    /**
     * True when either swipe direction holds a value above zero; for example, left 0 and right 3
     * gives true.
     */
    public boolean hasSwipeAction() {
        return itemListSwipeActionLeft > 0 || itemListSwipeActionRight > 0;
    }

    /**
     * Sets every Builder field from ReaderPrefs, so no Builder default survives and feedOrder,
     * itemOrder and textToSpeech start with preference values instead of -1.
     */
    public static ReaderOptions createFromPreferences(Context c) {
        Builder builder = new Builder();
        builder.feedOnly = ReaderPrefs.isFeedOnly(c);
        builder.itemListView = ReaderPrefs.getItemListView(c);
        builder.itemRichList = ReaderPrefs.isShowRichArticleList(c);
        builder.unreadOnly = ReaderPrefs.isViewUnreadOnly(c);
        builder.feedOrder = ReaderPrefs.getFeedSortType(c);
        builder.itemOrder = ReaderPrefs.getItemSortType(c);
        builder.itemGroupByFeed = ReaderPrefs.isItemGroupByFeed(c);
        builder.usePhoneUi = ReaderPrefs.usePhoneUI(c);
        builder.landscapeDualPane = ReaderPrefs.isHomeLandscapeDualPane(c);
        builder.hideItemListPane = ReaderPrefs.isHomeHideArticleList(c);
        builder.showFeedListAfterMarkAll = ReaderPrefs.isShowFeedListAfterMarkAll(c);
        builder.fullscreen = ReaderPrefs.isFullscreen(c);
        builder.fabPosition = ReaderPrefs.getFabPosition(c);
        builder.textToSpeech = ReaderPrefs.getTTS(c);
        builder.volumeKeyItemList = ReaderPrefs.getItemListVolumeKeyAction(c);
        builder.itemListLeftAction = ReaderPrefs.getItemListLeftAction(c);
        builder.itemListRightAction = ReaderPrefs.getItemListRightAction(c);

        // The left-to-right swipe preference feeds the left action, and the right-to-left one
        // feeds the right action.
        builder.itemListSwipeActionLeft = ReaderPrefs.getItemListSwipeActionLtr(c);
        builder.itemListSwipeActionRight = ReaderPrefs.getItemListSwipeActionRtl(c);

        builder.savePageOnStar = ReaderPrefs.isSavePageOnStar(c);

        return builder.build(c);
    }

    /**
     * Reloads the same preferences as createFromPreferences into this instance, using the passed
     * context only for these reads; the stored context used by the getters and setters stays as it
     * was.
     */
    public void init(Context c) {
        feedOnly = ReaderPrefs.isFeedOnly(c);
        itemListView = ReaderPrefs.getItemListView(c);
        itemRichList = ReaderPrefs.isShowRichArticleList(c);
        unreadOnly = ReaderPrefs.isViewUnreadOnly(c);
        feedOrder = ReaderPrefs.getFeedSortType(c);
        itemOrder = ReaderPrefs.getItemSortType(c);
        itemGroupByFeed = ReaderPrefs.isItemGroupByFeed(c);
        usePhoneUi = ReaderPrefs.usePhoneUI(c);
        landscapeDualPane = ReaderPrefs.isHomeLandscapeDualPane(c);
        hideItemListPane = ReaderPrefs.isHomeHideArticleList(c);
        showFeedListAfterMarkAll = ReaderPrefs.isShowFeedListAfterMarkAll(c);
        fullscreen = ReaderPrefs.isFullscreen(c);
        fabPosition = ReaderPrefs.getFabPosition(c);
        textToSpeech = ReaderPrefs.getTTS(c);
        itemListVolumeKey = ReaderPrefs.getItemListVolumeKeyAction(c);
        itemListLeftAction = ReaderPrefs.getItemListLeftAction(c);
        itemListRightAction = ReaderPrefs.getItemListRightAction(c);

        itemListSwipeActionLeft = ReaderPrefs.getItemListSwipeActionLtr(c);
        itemListSwipeActionRight = ReaderPrefs.getItemListSwipeActionRtl(c);

        savePageOnStar = ReaderPrefs.isSavePageOnStar(c);
    }
}
