package com.lorvivio.android.reader.api.internal;

import com.lorvivio.android.reader.api.provider.IItem;
import com.lorvivio.android.reader.api.provider.ISubscription;
import com.lorvivio.android.reader.api.provider.ITag;

/**
 * Interface of a reader extension service, as the reader manager calls it. Times are in
 * milliseconds except olderThan (seconds, like IItem.updatedTime). Subscription uids start with
 * "feed/"; a subscription's tags are the uids of its folders, an item's tags the uids of its labels.
 */
interface IReaderExtension {

    List<ISubscription> getSubscriptionList(long syncTime);

    List<ITag> getTagList(long syncTime);

    /** Items of one subscription or tag (uid), or of all when uid is null; newest first. */
    List<IItem> getItemList(String uid, int max, long newerThan, boolean unreadOnly);

    /** Uids of all unread items. */
    List<String> getUnreadItemUids(int max);

    boolean markAsRead(in String[] itemUids, in String[] subUids);

    boolean markAsUnread(in String[] itemUids, in String[] subUids, boolean keepUnread);

    /** Marks read the items of a subscription or tag (or all when both are null) updated before olderThan. */
    boolean markAllAsRead(String subUid, String tagUid, long olderThan);

    /** Adds and removes labels (tag uids) on items. */
    boolean editItemTag(in String[] itemUids, in String[] subUids, in String[] addTags, in String[] removeTags);

    /** action: 0 edit (title, folders), 1 subscribe, 2 unsubscribe. */
    boolean editSubscription(String uid, String title, String url, in String[] addTags, in String[] removeTags, int action);

    boolean renameTag(String tagUid, String oldLabel, String newLabel);

    boolean disableTag(String tagUid, String label);

    /** Drops the item from the account for good (extensions with the deletableItem feature). */
    boolean deleteItem(String itemUid);
}
