/*
 * Mutable filter state for the news item list that callers set field by field and read back. The
 * topic, or else the saved or podcast flags, pick the source, with the topic winning in getLabel,
 * while query, unread and page narrow and page the result. No method checks the fields, so topic,
 * cached and podcast can be set together; clearTopic always resets all three at once.
 */
package com.lorvivio.android.newsplus.news.provider;

import android.content.Context;
import android.os.Bundle;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.ReaderVar;

/**
 * Filter and paging state of the news item list: one topic (or the saved or podcast items),
 * unread only, a search query and the page shown.
 */
public class ItemFilter {

	public Topic topic;
	public String query;
	public boolean unread;
	public boolean cached;
	public boolean podcast;
	public int page;
	/**
	 * Items read after this time (ms) still pass the unread filter, so they do not vanish from an
	 * open list; -1 shows only unread ones.
	 */
	public long readingTime = -1;

	public ItemFilter() {}

	/**
	 * Clears selection, query and page; the unread setting stays.
	 */
	public void clear() {
		clearTopic();
		query = null;
		page = 0;
	}

	public void clearTopic() {
		topic = null;
		cached = false;
		podcast = false;
	}

	public void nextPage() {
		page++;
	}

	/**
	 * Title of the list: the topic, saved or podcast items, else all items.
	 */
	public String getLabel(Context context) {
		if (topic != null) {
			return topic.title;
		} else if (cached) {
			return context.getText(R.string.label_saved).toString();
		} else if (podcast) {
			return context.getText(R.string.label_podcast).toString();
		}
		return context.getText(R.string.label_all).toString();
	}

	public String getSortOrder(Context context) {
		return ReaderVar.getItemOrderBy(context);
	}

	public long getReadingTime() {
		return readingTime;
	}

	/**
	 * Lowers the unread count of the selected topic by the number just read.
	 */
	public void refreshUnreadCount(int read) {
		if (topic != null) {
			// Math.max keeps the count at zero or above, e.g. 3 unread minus 5 just read gives 0,
			// not -2.
			topic.unreadCount = Math.max(0, topic.unreadCount - read);
		}
	}

	/**
	 * Only readingTime goes into the bundle, under the key readingTime; the other fields are not
	 * saved here. The same bundle is returned, so calls can chain.
	 */
	public Bundle saveReadingTime(Bundle outState) {
		outState.putLong("readingTime", readingTime);
		return outState;
	}
}
