/*
 * Builds SQL selections, loaders and cursors over the news content provider for regions, topics
 * and items, and performs the writes that sync, mark, cache, star and delete items. Regions scope
 * everything through uid prefixes of the form "region/". A sync runs from sync through
 * syncTopicItems to the client's handler, and that handler stores each item list in
 * syncTopicItemList. Most writes wrap their provider calls between TXN_BEGIN and TXN_END marker
 * queries. Many writes then recount unread items through URI_UPDATE_UNREADS, save the total in
 * Prefs and refresh the UI. Static helpers need only a Context, while instance methods use the
 * stored Context and a lazily built client.
 */
package com.lorvivio.android.newsplus.news.provider;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.os.AsyncTask;
import android.os.Environment;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;

import com.lorvivio.android.newsplus.AppHelper;
import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.news.client.GoogleNewsClient;
import com.lorvivio.android.newsplus.news.client.NewsClient;
import com.lorvivio.android.reader.api.ReaderException;
import com.lorvivio.android.reader.util.ItemUpdatedTimeComparator;
import com.lorvivio.android.util.StringUtils;
import com.lorvivio.android.util.Utils;
import com.lorvivio.android.util.compat.AsyncTaskExecutionHelper;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class NewsManager {

    private final Context mContext;
    /**
     * Created on the first getClient call and reused for the rest of this instance's life.
     */
    private NewsClient mClient;

    public static NewsManager newInstance(Context context) {
        return new NewsManager(context);
    }

    /**
     * Reads every region row into a list. A null cursor yields an empty list, and the cursor is
     * closed even if a Region constructor throws.
     */
    public static List<Region> getRegions(Context context) {
        List<Region> regions = new ArrayList<Region>();
        Cursor c = context.getContentResolver().query(Region.CONTENT_URI, null, null, null, null);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    regions.add(new Region(c));
                }
            } finally {
                c.close();
            }
        }
        return regions;
    }

    // //////////////////////////////////////////////////////////////////////
    // == TOPIC ==
    // //////////////////////////////////////////////////////////////////////

    public static List<Topic> getTopics(Context context, String region) {
        // Passes hideEmpty false and getHidden true, so the list holds every topic of the region,
        // including hidden and empty ones.
        ArrayList<Topic> topics = new ArrayList<Topic>();
        Cursor c = getTopicListCursor(context, region, false, true);
        if (c != null) {
            try {
                while (c.moveToNext()) {
                    topics.add(new Topic(c));
                }
            } finally {
                c.close();
            }
        }
        return topics;
    }

    /**
     * sqlEscapeString quotes region plus "/%" as one literal, so the wildcard sits inside the
     * quotes. For region "de" with getHidden false and hideEmpty true, the selection is uid LIKE
     * 'de/%' AND hidden = 0 AND unread_count > 0.
     */
    public static CursorLoader getTopicListLoader(Context context, String region, boolean hideEmpty, boolean getHidden) {
        StringBuilder where = new StringBuilder();
        where.append("uid LIKE ").append(DatabaseUtils.sqlEscapeString(region + "/%"));
        if (!getHidden)
            where.append(" AND hidden = 0");
        if (hideEmpty)
            where.append(" AND unread_count > 0");
        return new CursorLoader(context, Topic.CONTENT_URI, null, where.toString(), null, null);
    }

    /**
     * Uses the same selection as getTopicListLoader but runs it at once on the calling thread. The
     * caller owns the returned cursor and must close it.
     */
    public static Cursor getTopicListCursor(Context context, String region, boolean hideEmpty, boolean getHidden) {
        StringBuilder where = new StringBuilder();
        where.append("uid LIKE ").append(DatabaseUtils.sqlEscapeString(region + "/%"));
        if (!getHidden)
            where.append(" AND hidden = 0");
        if (hideEmpty)
            where.append(" AND unread_count > 0");
        return context.getContentResolver().query(Topic.CONTENT_URI, null, where.toString(), null, null);
    }

    // //////////////////////////////////////////////////////////////////////
    // == ITEM ==
    // //////////////////////////////////////////////////////////////////////

    ///////////////////////////////////////////////////////////////
    // Loading items
    ///////////////////////////////////////////////////////////////

    public static String getItemSelection(String region, boolean selectUnreadOnly, String searchQuery, long startTimestamp) {
        StringBuilder buff = new StringBuilder();

        if (!TextUtils.isEmpty(region)) {
            // As in the topic queries, '/' follows the region, so "en" matches "en/x" but not
            // "enx/y".
            buff.append("tag_uid LIKE ").append(DatabaseUtils.sqlEscapeString(region + "/%"));
        }

        // When startTimestamp is positive, items read after it still count as unread, so entries
        // read during the current session stay listed. Region "en" with startTimestamp 500 gives
        // tag_uid LIKE 'en/%' AND (item.read = 0 OR item.read_time > 500).
        if (selectUnreadOnly) {
            buff.append(buff.length() > 0 ? " AND " : "")
                    .append("(item.read = 0");

            if (startTimestamp > 0) {
                buff.append(" OR item.read_time > ")
                        .append(startTimestamp)
                        .append(")");
            } else {
                buff.append(")");
            }
        }


        // A null or blank query adds nothing. Otherwise the trimmed, escaped text goes through
        // getSearchQuery and is wrapped in parentheses, so its ORs cannot break out of the AND
        // chain.
        if (searchQuery != null && searchQuery.trim().length() > 0) {
            searchQuery = Utils.escapeQuery(searchQuery.trim());

            buff.append(buff.length() > 0 ? " AND (" : "(")
                    .append(getSearchQuery(searchQuery))
                    .append(")");
        }

        return buff.toString();
    }

    /**
     * Turns a small search syntax into a SQL condition. " | " separates alternatives, " & " joins
     * terms inside one alternative, and a leading "!" negates a term. Each term is tested with
     * LIKE against title and content, so "a & !b | c" becomes ((a in title or content) AND (b not
     * in title OR b not in content)) OR ((c in title or content)).
     */
    public static String getSearchQuery(String searchQuery) {
        StringBuilder buff = new StringBuilder();

        // TextUtils.split treats its pattern as a regular expression, so the pipe is escaped to
        // match the literal " | " separator. A bare "|" without the surrounding spaces does not
        // split.
        String[] ors = TextUtils.split(searchQuery, " \\| ");
        boolean firstOr = true;
        for (String or : ors) {
            or = or.trim();
            if (TextUtils.isEmpty(or)) continue;

            if (firstOr)
                firstOr = false;
            else
                buff.append(" OR ");

            String[] ands = TextUtils.split(or, " & ");
            boolean firstAnd = true;
            buff.append("(");
            for (String and : ands) {
                // Separator characters left inside a term are removed before the term goes into
                // the LIKE pattern. Terms that end up empty are skipped.
                and = and.replace("|", "").replace("&", "").trim();
                if (TextUtils.isEmpty(and)) continue;

                if (firstAnd)
                    firstAnd = false;
                else
                    buff.append(" AND ");

                // Every "!" in the term is removed, not only the leading one. Because the two NOT
                // LIKE tests are joined by OR, a negated term excludes an item only when both its
                // title and its content contain it.
                if (and.startsWith("!")) {
                    buff.append("(item.title NOT LIKE '%")
                            .append(and.replace("!", ""))
                            .append("%' OR item.content NOT LIKE '%")
                            .append(and.replace("!", ""))
                            .append("%')");
                } else {
                    buff.append("(item.title LIKE '%")
                            .append(and)
                            .append("%' OR item.content LIKE '%")
                            .append(and)
                            .append("%')");
                }
            }
            buff.append(")");
        }

        return buff.toString();
    }

    /**
     * Chooses one mode in this order: cached, then podcast, then a single topic, then all items of
     * the current region. Modes are not combined, so a cached filter ignores filter.topic.
     */
    public static CursorLoader getItemLoader(Context context, ItemFilter filter) {
        if (filter.cached)
            return getItemLoader(context, filter.unread, filter.query, true, false, filter.getSortOrder(context), filter.getReadingTime());
        else if (filter.podcast)
            return getItemLoader(context, filter.unread, filter.query, false, true, filter.getSortOrder(context), filter.getReadingTime());
        else if (filter.topic != null)
            return getItemLoaderByTopicUid(context, filter.topic.uid, filter.unread, filter.query, filter.getSortOrder(context), filter.getReadingTime());
        else
            // 'normal'
            return getItemLoader(context, filter.unread, filter.query, false, false, filter.getSortOrder(context), filter.getReadingTime());
    }

    public static CursorLoader getItemLoader(
            Context context,
            boolean unread,
            String query,
            boolean cached,
            boolean podcast,
            String order,
            long readingTime) {
        // Here the region comes only from the current preference. A region derived from a topic
        // uid is used only by the topic-based queries.
        String region = Prefs.getCurrentRegion(context);
        StringBuilder buff = new StringBuilder(getItemSelection(region, unread, query, readingTime));

        if (cached) {
            buff.append(buff.length() > 0 ? " AND " : "")
                    .append("item.cached > 0");
        }

        // Podcast items need a non-empty media value and a media_type starting with video or
        // audio, for example video/mp4 or audio/mpeg.
        if (podcast) {
            buff.append(buff.length() > 0 ? " AND " : "")
                    .append("item.media <> ''")
                    .append(" AND ")
                    .append("(")
                    .append("item.media_type LIKE 'video%' OR ")
                    .append("item.media_type LIKE 'audio%'")
                    .append(")");
        }

        return new CursorLoader(context, Item.CONTENT_URI, null, buff.toString(), null, order);
    }

    /**
     * Queries the topic-to-item link table, joining on item_uid and binding the topic uid as the
     * single selection argument. Links with a negative action are left out. If Topic.getRegion
     * yields null, the current preference region is used instead.
     */
    public static CursorLoader getItemLoaderByTopicUid(
            Context context,
            String topicUid,
            boolean unread,
            String query,
            String order,
            long readingTime) {
        String region = Topic.getRegion(topicUid);

        if (region == null) {
            region = Prefs.getCurrentRegion(context);
        }

        StringBuilder buff = new StringBuilder(getItemSelection(region, unread, query, readingTime));

        buff.append(buff.length() > 0 ? " AND " : "")
                .append("topic2item.item_uid = item.uid AND topic2item.topic_uid = ? AND topic2item.action >= 0");

        String[] selectionArgs = new String[]{topicUid};

        return new CursorLoader(context, Topic2Item.CONTENT_URI, null, buff.toString(), selectionArgs, order);
    }

    /**
     * Synchronous twin of getItemLoaderByTopicUid, using the Item.PREFIX_SELECT projection. The
     * caller must close the returned cursor.
     */
    public static Cursor getItemCursorByTopicUid(
            Context context,
            String topicUid,
            boolean unread,
            String query,
            String order,
            long readingTime) {
        String region = Topic.getRegion(topicUid);

        if (region == null) {
            region = Prefs.getCurrentRegion(context);
        }

        StringBuilder buff = new StringBuilder(getItemSelection(region, unread, query, readingTime));

        buff.append(buff.length() > 0 ? " AND " : "")
                .append("topic2item.item_uid = item.uid AND topic2item.topic_uid = ? AND topic2item.action >= 0");


        String[] selectionArgs = new String[]{topicUid};

        return context.getContentResolver().query(Topic2Item.CONTENT_URI, Item.PREFIX_SELECT, buff.toString(), selectionArgs, order);
    }

    /**
     * Returns up to count item IDs for a topic, newest links first. It returns null when the uid
     * is null or nothing matches. A leading "_topic/" is stripped, so "_topic/en/x" and "en/x"
     * query the same topic.
     */
    public static long[] getItemIdsBy(Context context, String topicUid, int count, boolean unread) {
        if (topicUid == null) return null;
        if (topicUid.startsWith("_topic/")) {
            topicUid = topicUid.replaceFirst("_topic/", "");
        }

        long[] ids = null;
        // The LIMIT is appended to the order argument. A readingTime of -1 keeps getItemSelection
        // from adding the read_time branch, so unread here means strictly read = 0.
        Cursor c = getItemCursorByTopicUid(context, topicUid, unread, null, "topic2item.sync_time DESC limit " + count, -1);
        if (c != null) {
            try {
                if (c.moveToFirst()) {
                    // The array is sized from the cursor count once a first row exists, then
                    // filled from the first column of each row.
                    ids = new long[c.getCount()];
                    int index = 0;
                    do {
                        ids[index++] = c.getInt(0);
                    } while (c.moveToNext());
                }
            } finally {
                c.close();
            }
        }

        return ids;
    }

    /**
     * Collects uncached unread items for offline saving in two steps. First it finds the topics
     * that have any such items, then takes up to the per-feed limit from each topic, plus items
     * whose tag_uid is "0". A positive syncTimestamp limits both steps to items from that sync.
     * Returns null when nothing matches, otherwise the sorted elements joined by "&".
     */
    public static String getItemIdsPerTopic(final Context context, long syncTimestamp, boolean savePartial, boolean saveImage, boolean saveAudio, boolean saveVideo, boolean saveTraffic) {
        // The first query lists the uids of topics that own uncached unread items, narrowed to one
        // sync when syncTimestamp is positive.
        StringBuilder buff = new StringBuilder();
        buff.append("SELECT t.uid FROM topic t INNER JOIN item i ON t.uid = i.tag_uid");
        buff.append(" WHERE i.cached = 0 AND i.read = 0" + (syncTimestamp > 0 ? (" AND i.sync_time = " + syncTimestamp) : ""));
        StringBuilder inner_buff = new StringBuilder();
        // With savePartial off and a media type wanted, items must carry that media, and images
        // count only when saveTraffic is also set. Otherwise the topic itself must allow offline
        // content: offline_content > 0, or also -1 when savePartial is on. With saveImage alone
        // and saveTraffic off, merge stays empty and neither restriction applies.
        if (!savePartial && (saveImage || saveAudio || saveVideo)) {
            StringBuilder merge = new StringBuilder();
            if (saveImage && saveTraffic) merge.append("i.image <> ''");
            if (saveAudio) merge.append((merge.length() > 0 ? " OR " : "")).append("i.audio <> ''");
            if (saveVideo) merge.append((merge.length() > 0 ? " OR " : "")).append("i.video <> ''");
            if (merge.length() > 0) {
                buff.append(" AND (").append(merge).append(")");
            }
        } else {
            inner_buff.append("(t.offline_content > 0")
                    .append(savePartial ? " OR t.offline_content = -1" : "")
                    .append(")");
        }
        buff.append(" GROUP BY t.uid HAVING COUNT(*) > 0" + (inner_buff.length() > 0 ? " AND " + inner_buff : ""));
        Cursor c = context.getContentResolver().query(NewsProvider.URI_RAW_QUERY, null, buff.toString(), null, null);
        // The builder is reused for the per-topic item query. It binds the topic uid as its
        // argument and repeats the same media filter as the topic query.
        buff.setLength(0);
        buff.append("SELECT i._id, i.updated_time FROM item i");
        buff.append(" WHERE i.tag_uid = ? AND i.cached = 0 AND i.read = 0" + (syncTimestamp > 0 ? (" AND i.sync_time = " + syncTimestamp) : ""));
        if (!savePartial && (saveImage || saveAudio || saveVideo)) {
            StringBuilder merge = new StringBuilder();
            if (saveImage && saveTraffic) merge.append("i.image <> ''");
            if (saveAudio) merge.append((merge.length() > 0 ? " OR " : "")).append("i.audio <> ''");
            if (saveVideo) merge.append((merge.length() > 0 ? " OR " : "")).append("i.video <> ''");
            if (merge.length() > 0) {
                buff.append(" AND (").append(merge).append(")");
            }
        }
        // Sorts newest first, with _id as tiebreak. A limit of 20 with three topics returns at
        // most 60 items, plus up to 20 from the untagged query. A limit of zero or less adds no
        // LIMIT.
        buff.append(" ORDER BY i.updated_time DESC, i._id");
        int limit = Prefs.getOfflineLimitPerFeed(context);
        if (limit > 0) {
            buff.append(" LIMIT ").append(limit);
        }
        List<ItemUpdatedTimeComparator> itemList = new ArrayList<ItemUpdatedTimeComparator>();
        try {
            // Each topic gets its own query, so the LIMIT applies per topic rather than to the
            // whole result.
            if (c != null && c.moveToFirst()) {
                do {
                    Cursor innerC = context.getContentResolver().query(NewsProvider.URI_RAW_QUERY, null, buff.toString(), new String[] { c.getString(0) }, null);
                    if (innerC != null) {
                        try {
                            if (innerC.moveToFirst()) {
                                do {
                                    itemList.add(new ItemUpdatedTimeComparator(innerC.getInt(0), innerC.getInt(1), true));
                                } while (innerC.moveToNext());
                            }
                        } finally {
                            if (innerC != null) innerC.close();
                        }
                    }
                } while (c.moveToNext());
            }
            // items that belong to no topic
            Cursor innerC = context.getContentResolver().query(NewsProvider.URI_RAW_QUERY, null, buff.toString(), new String[] { String.valueOf(0) }, null);
            // This runs after the topic loop but inside the outer try, so c is closed after it as
            // well.
            if (innerC != null) {
                try {
                    if (innerC.moveToFirst()) {
                        do {
                            itemList.add(new ItemUpdatedTimeComparator(innerC.getInt(0), innerC.getInt(1), true));
                        } while (innerC.moveToNext());
                    }
                } finally {
                    if (innerC != null) innerC.close();
                }
            }
        } finally {
            if (c != null) c.close();
        }
        // Items from all topics are merged and sorted together by ItemUpdatedTimeComparator before
        // joining, so the result does not keep topic order.
        if (itemList.size() == 0)
            return null;
        ItemUpdatedTimeComparator itemArray[] = itemList.toArray(new ItemUpdatedTimeComparator[itemList.size()]);
        Arrays.sort(itemArray);
        return StringUtils.implode(itemArray, "&");
    }

    // //////////////////////////////////////////////////////////////////////

    private NewsManager(Context context) {
        mContext = context;
    }

    /**
     * If constructing the client throws, mClient stays null and the next call tries again.
     */
    public NewsClient getClient() throws IOException, ReaderException {
        if (mClient == null) {
            mClient = new GoogleNewsClient(mContext);
        }
        return mClient;
    }

    ///////////////////////////////////////////////////////////////
    // Syncing
    ///////////////////////////////////////////////////////////////

    public int sync(long syncTimestamp) throws IOException, ReaderException, ReaderException.ReaderParseException {
        // An empty region returns 0 before any query. Topics marked sync_excluded or outside the
        // region are skipped. The result is the sum of new items over every topic synced.
        String region = Prefs.getCurrentRegion(mContext);
        if (TextUtils.isEmpty(region))
            return 0;

        int newCount = 0;
        ContentResolver cr = mContext.getContentResolver();

        String where = "sync_excluded = 0 AND uid LIKE " + DatabaseUtils.sqlEscapeString(region + "/%");
        Cursor c = cr.query(Topic.CONTENT_URI, null, where, null, null);
        try {
            while (c.moveToNext()) {
                Topic topic = new Topic(c);
                newCount += syncTopicItems(topic, syncTimestamp);
            }
        } finally {
            c.close();
        }
        return newCount;
    }

    public int syncTopicItems(final Topic topic, final long syncTimestamp) throws IOException, ReaderException {
        NewsClient client = getClient();

        // A one-element array lets the anonymous handler add to the count. It accumulates across
        // every list the client passes to items.
        final int[] newCount = new int[1];

        client.handleItemList(new NewsClient.ItemListHandler() {

            @Override
            public String getRegion() {
                return topic.getRegion();
            }

            @Override
            public String getLanguage() {
                return topic.getLanguage();
            }

            @Override
            public String getTopic() {
                return topic.getTopic();
            }

            @Override
            public void items(List<Item> items) throws ReaderException {
                syncTopicItemList(items, syncTimestamp, newCount, topic);
            }

            @Override
            public boolean requestStop() {
                return false;
            }
        }, syncTimestamp);

        return newCount[0];
    }

    /**
     * Stores one client list inside one provider transaction. It updates rows that already exist
     * by uid, gathers new ones for a single bulk insert and links each item to the topic. It then
     * recounts the topic's unread items and refreshes the UI before committing.
     */
    private void syncTopicItemList(List<Item> items, long syncTimestamp, int[] newCount, Topic topic) {
        ContentResolver cr = mContext.getContentResolver();
        // The transaction markers are sent as queries. SUCCESS is reached only when every step
        // before it finished, while END in finally runs either way.
        cr.query(NewsProvider.URI_TXN_BEGIN, null, null, null, null);
        try {
            Set<String> existingItems = new HashSet<String>();
            ContentValues[] vv = new ContentValues[items.size()];
            int bulkIdx = 0;
            int idx = 0;
            for (Item item : items) {
                // idx counts every list entry, skipped ones included, so positions stay tied to
                // the order the client sent.
                idx++;
                String uid = item.uid;
                if (TextUtils.isEmpty(uid))
                    continue;

                List<String> sharers = item.getTags();
                if (sharers.size() > 0) item.sharer = StringUtils.implode(sharers, ";");
                item.tagUid = topic.uid;
                ContentValues cv = item.toContentValues();
                // Subtracting the position preserves list order. With syncTimestamp 1000 the first
                // item gets 999 and the second 998, so sorting by updated_time DESC shows them as
                // sent.
                cv.put("updated_time", syncTimestamp - idx);
                cv.put("sync_time", syncTimestamp);
                int row = cr.update(Item.CONTENT_URI, cv, "uid = ?", new String[]{uid});
                // Zero updated rows means the uid is new. New rows are inserted only after the
                // loop, so a uid repeated in the list would again update zero rows. The set limits
                // it to one insert and one count.
                if (row == 0) {
                    if (!existingItems.contains(uid)) {
                        existingItems.add(uid);
                        vv[bulkIdx++] = cv;
                        newCount[0]++;
                    }
                }

                // Link the item to the topic.
                ContentValues cv1 = new ContentValues();
                cv1.put("item_uid", uid);
                cv1.put("topic_uid", topic.uid);
                cv1.put("sync_time", syncTimestamp - idx);
                // Updates first and inserts only when no link existed. Re-syncing a topic
                // therefore refreshes the link's sync_time instead of adding a second link.
                row = cr.update(Topic2Item.CONTENT_URI, cv1, "item_uid = ? AND topic_uid = ?", new String[]{uid, topic.uid});
                if (row == 0) {
                    cr.insert(Topic2Item.CONTENT_URI, cv1);
                }
            }


            // New items are inserted before the unread recount, so the recount includes them.
            cr.bulkInsert(NewsProvider.URI_ITEMS_INSERT, vv);
            updateUnreads(new String[]{topic.uid});
            AppHelper.refreshUI(mContext);
            cr.query(NewsProvider.URI_TXN_SUCCESS, null, null, null, null);
        } finally {
            cr.query(NewsProvider.URI_TXN_END, null, null, null, null);
        }
    }

    ///////////////////////////////////////////////////////////////
    // Item manipulation
    ///////////////////////////////////////////////////////////////

    public long getItemIdByUid(String uid) {
        String where = "uid = ?";
        String[] selectionArgs = new String[]{uid};
        Cursor c = mContext.getContentResolver().query(Item.CONTENT_URI, Item.SELECT_ID, where, selectionArgs, null);
        if (c == null) return 0;
        try {
            if (c.moveToNext())
                return c.getLong(0);
        } finally {
            c.close();
        }
        return 0;
    }

    /**
     * Null or empty uids fall back to a full recount. Otherwise the uids reach the provider as one
     * quoted, comma-separated string, so {en/a, en/b} becomes "en/a","en/b". Either way the total
     * unread count is then saved in Prefs.
     */
    public void updateUnreads(final String[] topicUids) {
        if (topicUids == null || topicUids.length == 0) {
            updateUnreads();
        } else {
            ContentValues cv = new ContentValues();
            cv.put("topicUids", "\"" + StringUtils.join(topicUids, "\",\"") + "\"");
            mContext.getContentResolver().update(NewsProvider.URI_UPDATE_UNREADS, cv, null, null);
            int unreadCount = countUnread();
            Prefs.setUnreadCount(mContext, unreadCount);
        }
    }

    public void updateUnreads() {
        mContext.getContentResolver().update(NewsProvider.URI_UPDATE_UNREADS, null, null, null);
        int unreadCount = countUnread();
        Prefs.setUnreadCount(mContext, unreadCount);
    }

    /**
     * Queries the unread-count projection over rows with read = 0 and returns the first column. No
     * row gives 0.
     */
    public int countUnread() {
        Cursor c = mContext
                .getContentResolver()
                .query(
                        Item.CONTENT_URI,
                        Item.SELECT_UNREAD_COUNT,
                        "read = 0",
                        null,
                        null
                );

        try {
            if (c.moveToNext())
                return c.getInt(0);
        } finally {
            c.close();
        }

        return 0;
    }

    ///////////////////////////////////////////////////////////////
    // Reading/Deleting
    ///////////////////////////////////////////////////////////////

    private class MarkAsReadTask extends AsyncTask<long[], Void, Void> {

        /**
         * Topics whose unread counts markAsRead recalculates after the change.
         */
        String[] topicUids;

        public MarkAsReadTask(String[] tUids) {
            super();
            topicUids = tUids;
        }

        /**
         * Expects exactly two arrays: params[0] holds IDs to mark read and params[1] IDs to mark
         * unread. Exceptions are printed and dropped, so the caller gets no failure signal.
         */
        @Override
        protected Void doInBackground(long[]... params) {
            long[] readItemIds = params[0];
            long[] unreadItemIds = params[1];
            try {
                markAsRead(readItemIds, unreadItemIds, topicUids);
            } catch (Exception e) {
                e.printStackTrace();
            }
            return null;
        }
    }

    /**
     * Marks the given item IDs as read or unread in the background and updates
     * the unread counts of the given topics.
     */
    public void markAsReadTask(long[] readItemIds, long[] unreadItemIds, String[] topicUids) {
        // Both arrays travel as one varargs list, so doInBackground finds them at indexes 0 and 1.
        // Either may be null.
        MarkAsReadTask task = new MarkAsReadTask(topicUids);
        AsyncTaskExecutionHelper.executeParallel(task, new long[][]{readItemIds, unreadItemIds});

    }

    /**
     * Returns at once when both arrays are null or empty. Both updates and the topic recount share
     * one transaction, and the UI is refreshed after it ends.
     */
    public void markAsRead(long[] readItemIds, long[] unreadItemIds, String[] topicUids) {
        boolean toRead = (readItemIds != null && readItemIds.length > 0);
        boolean toUnread = (unreadItemIds != null && unreadItemIds.length > 0);
        if (!toRead && !toUnread) return;

        StringBuilder where = new StringBuilder();
        ContentValues cv = new ContentValues();
        ContentResolver cr = mContext.getContentResolver();
        cr.query(NewsProvider.URI_TXN_BEGIN, null, null, null, null);
        try {
            // The read = 0 guard leaves the read_time of items that are already read untouched.
            // read_time is stored in milliseconds here.
            if (toRead) {
                where.append("read").append(" = 0");
                where.append(" AND ").append("_id").append(" IN (").append(StringUtils.join(readItemIds, ",")).append(")");

                cv.put("read", 1);
                cv.put("read_time", System.currentTimeMillis());
                cr.update(Item.CONTENT_URI, cv, where.toString(), null);
            }

            // Runs after the read branch, so an ID present in both arrays ends up unread with
            // read_time 0.
            if (toUnread) {
                where.setLength(0);
                where.append("_id").append(" IN (").append(StringUtils.join(unreadItemIds, ",")).append(")");

                cv.clear();
                cv.put("read", 0);
                cv.put("read_time", 0);
                cr.update(Item.CONTENT_URI, cv, where.toString(), null);
            }

            // Without topic uids no recount happens, so the stored unread counts keep their
            // previous values.
            if (topicUids != null && topicUids.length > 0) {
                updateUnreads(topicUids);
            }

            cr.query(NewsProvider.URI_TXN_SUCCESS, null, null, null, null);
        } finally {
            cr.query(NewsProvider.URI_TXN_END, null, null, null, null);
        }

        AppHelper.refreshUI(mContext);
    }



    /**
     * Marks all unread items as read with the given timestamp and forces a UI refresh.
     */
    public void syncMarkAllAsRead(long syncTimestamp) {
        ContentResolver cr = mContext.getContentResolver();
        cr.query(NewsProvider.URI_TXN_BEGIN, null, null, null, null);
        try {
            // Both read_time and sync_time take the sync timestamp rather than the current clock.
            // The update reaches every row with read = 0.
            ContentValues cv = new ContentValues();
            cv.put("read", 1);
            cv.put("read_time", syncTimestamp);
            cv.put("sync_time", syncTimestamp);
            StringBuffer buff = new StringBuffer();
            buff.append("read").append(" = 0");
            cr.update(Item.CONTENT_URI, cv, new String(buff), null);
            // Uses a full recount, since rows of every topic may have changed.
            updateUnreads();
            cr.query(NewsProvider.URI_TXN_SUCCESS, null, null, null, null);
        } finally {
            cr.query(NewsProvider.URI_TXN_END, null, null, null, null);
        }
        // Unlike the other writes, this sends a FORCE_REFRESH_UI local broadcast instead of
        // calling AppHelper.refreshUI.
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(new Intent("com.lorvivio.android.newsplus.action.FORCE_REFRESH_UI"));
    }

	/**
	 * Marks one topic's items through a dedicated provider URI that receives the topic uid and
	 * sync time as values. Only that topic's unread count is recalculated afterwards.
	 */
	public void syncMarkAllAsRead(Topic topic, long syncTimestamp) {
		ContentResolver cr = mContext.getContentResolver();
		cr.query(NewsProvider.URI_TXN_BEGIN, null, null, null, null);
		try {
			ContentValues cv = new ContentValues();
			cv.put("topic_uid", topic.uid);
			cv.put("sync_time", syncTimestamp);
			cr.update(NewsProvider.URI_UPDATE_MARK_TOPIC, cv, null, null);
			updateUnreads(new String[] { topic.uid });
			cr.query(NewsProvider.URI_TXN_SUCCESS, null, null, null, null);
		} finally {
			cr.query(NewsProvider.URI_TXN_END, null, null, null, null);
		}
		AppHelper.refreshUI(mContext);
	}
	
    /**
     * Inserts or updates an item with the given caching state. It returns false for a null item or
     * empty uid, and true after the write. A blank title is replaced by the link, and sync,
     * published and updated times are all set to now in seconds.
     */
    public boolean insertAsCached(Item item, int cachingState) throws IOException, ReaderException {
        if (item == null) return false;
        String uid = item.uid;
        if (uid == null || uid.length() == 0) return false;

        ContentResolver cr = mContext.getContentResolver();
        cr.query(NewsProvider.URI_TXN_BEGIN, null, null, null, null);
        try {
            long now = System.currentTimeMillis() / 1000;
            if (item.title == null || item.title.trim().length() == 0) item.title = item.link;

            ContentValues cv = item.toContentValues();
            cv.put("cached", cachingState);
            cv.put("sync_time", now);
            cv.put("published_time", now);
            cv.put("updated_time", now);
            // getItemIdByUid returns 0 when no row has the uid, which selects an insert. Otherwise
            // the existing row is updated by its _id.
            long id = getItemIdByUid(uid);
            if (id == 0) {
                cr.insert(Item.CONTENT_URI, cv);
            } else {
                String where = "_id = ?";
                String[] selectionArgs = new String[]{String.valueOf(id)};
                cr.update(Item.CONTENT_URI, cv, where, selectionArgs);
            }

            AppHelper.refreshUI(mContext);
            cr.query(NewsProvider.URI_TXN_SUCCESS, null, null, null, null);
        } finally {
            cr.query(NewsProvider.URI_TXN_END, null, null, null, null);
        }

        return true;
    }

    /**
     * ID 0 is rejected before reaching the array overload.
     */
    public boolean editItemCache(long itemId, int cachingState) {
        if (itemId == 0) return false;
        return editItemCache(new long[]{itemId}, cachingState);
    }

    /**
     * An empty array returns false before any write. Otherwise every listed row gets the same
     * cached value in one transaction.
     */
    public boolean editItemCache(long[] itemIds, int cachingState) {
        if (itemIds.length == 0) return false;

        StringBuilder where = new StringBuilder();
        where.append("_id").append(" IN (").append(StringUtils.join(itemIds, ",")).append(")");

        ContentValues cv = new ContentValues();
        cv.put("cached", cachingState);

        ContentResolver cr = mContext.getContentResolver();
        cr.query(NewsProvider.URI_TXN_BEGIN, null, null, null, null);
        try {
            cr.update(Item.CONTENT_URI, cv, where.toString(), null);

            cr.query(NewsProvider.URI_TXN_SUCCESS, null, null, null, null);
        } finally {
            cr.query(NewsProvider.URI_TXN_END, null, null, null, null);
        }

        AppHelper.refreshUI(mContext, true, false);
        return true;
    }

    /**
     * Changes only the read flag. Unlike markAsRead, it leaves read_time and the stored unread
     * counts as they are.
     */
    public void editItemRead(Item item, boolean read) {
        if (item == null) return;

        StringBuilder where = new StringBuilder(32);
        where.append("_id = ?");
        String[] selectionArgs = new String[]{String.valueOf(item.id)};

        ContentValues cv = new ContentValues();
        cv.put("read", read ? 1 : 0);

        ContentResolver cr = mContext.getContentResolver();
        cr.query(NewsProvider.URI_TXN_BEGIN, null, null, null, null);
        try {
            cr.update(Item.CONTENT_URI, cv, where.toString(), selectionArgs);

            AppHelper.refreshUI(mContext);

            cr.query(NewsProvider.URI_TXN_SUCCESS, null, null, null, null);
        } finally {
            cr.query(NewsProvider.URI_TXN_END, null, null, null, null);
        }
    }

    /**
     * After changing the starred flag, recalculates the unread count of the item's own topic,
     * taken from item.tagUid.
     */
    public void editItemStar(Item item, boolean star) {
        if (item == null) return;

        StringBuilder where = new StringBuilder(32);
        where.append("_id = ?");
        String[] selectionArgs = new String[]{String.valueOf(item.id)};

        ContentValues cv = new ContentValues();
        cv.put("starred", star ? 1 : 0);

        ContentResolver cr = mContext.getContentResolver();
        cr.query(NewsProvider.URI_TXN_BEGIN, null, null, null, null);
        try {
            cr.update(Item.CONTENT_URI, cv, where.toString(), selectionArgs);

            updateUnreads(new String[] { item.tagUid });
            cr.query(NewsProvider.URI_TXN_SUCCESS, null, null, null, null);
        } finally {
            cr.query(NewsProvider.URI_TXN_END, null, null, null, null);
        }
        AppHelper.refreshUI(mContext);
    }

    /**
     * Asks the provider to reopen its database, then refreshes the UI. Any exception is swallowed.
     */
    public void reconnectDb() {
        try {
            ContentResolver cr = mContext.getContentResolver();
            cr.query(NewsProvider.URI_DB_RECONNECT, null, null, null, null);
            AppHelper.refreshUI(mContext);
        } catch (Exception e) {
        }
    }

    /**
     * Deletes one item and recounts the unread items; a later sync stores it again while its
     * topic still lists it.
     */
    public void deleteItem(long id) {
        // Runs without a transaction, and the recount covers all topics.
        mContext.getContentResolver().delete(Item.CONTENT_URI, "_id = ?", new String[]{String.valueOf(id)});
        updateUnreads();
        AppHelper.refreshUI(mContext);
    }

    /**
     * A null selection deletes every item row. Unread counts are not recalculated here.
     */
    public void deleteItems() {
        ContentResolver cr = mContext.getContentResolver();
        cr.query(NewsProvider.URI_TXN_BEGIN, null, null, null, null);
        try {
            cr.delete(Item.CONTENT_URI, null, null);

            AppHelper.refreshUI(mContext);
            cr.query(NewsProvider.URI_TXN_SUCCESS, null, null, null, null);
        } finally {
            cr.query(NewsProvider.URI_TXN_END, null, null, null, null);
        }
    }

    /**
     * Deletes the database file from the app's database path and, when external storage is
     * mounted, the copy under NewsPlus/db there. It then reconnects so the provider opens a new
     * database.
     */
    public void cleanUp() {
        File dbFile = new File(mContext.getDatabasePath("com.lorvivio.android.newsplus.db").toString());
        if (dbFile.exists()) dbFile.delete();

        if (Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
            dbFile = new File(Environment.getExternalStorageDirectory(), "/NewsPlus/db/com.lorvivio.android.newsplus.db");
            if (dbFile.exists()) dbFile.delete();
        }

        // DB Reset
        reconnectDb();
    }

	/**
	 * Returns the hash codes of cached item uids as strings, not the uids themselves, read newest
	 * sync first. If any page query returns null, the whole result is null, even when earlier
	 * pages were read.
	 */
	public Set<String> getCachedUids() {
		Set<String> uids = new HashSet<String>();
		int size = -1;
		int step = 0;
		// read in pages of 1000 rows until a page comes back short
		while ((size == -1) || (size >= 1000)) {
			// The limit uses the offset, count form, so step 2 reads rows 2000 to 2999. With 2500
			// cached rows the pages hold 1000, 1000 and 500, and the loop ends after the third.
			// With exactly 2000 rows, an empty third page ends it.
			Cursor c = mContext.getContentResolver().query(Item.CONTENT_URI, Item.SELECT_UID, "cached > 0", null, "sync_time DESC limit " + (step * 1000) + ", 1000");
			if (c == null) {
				uids = null;
				break;
			}
			try {
				if (c.moveToFirst()) {
					do {
						// Two uids with the same hashCode collapse into one entry.
						uids.add(String.valueOf(c.getString(0).hashCode()));
					} while (c.moveToNext());
				}
				size = c.getCount();
			} finally {
				c.close();
			}
			step++;
		}
		return uids;
	}

}
