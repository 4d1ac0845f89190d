/*
 * Holds the selection that ReaderManager.getItemLoader turns into SQL and that getLabel names. sub
 * comes before tag, tag before cached, and cached before podcast, both here and in the loader, so
 * only the first one set has any effect. The page grows through nextPage, and the loader loads
 * (page + 1) * PAGE_SIZE rows.
 */
package com.lorvivio.android.newsplus.reader.provider;

import android.content.Context;
import android.os.Bundle;

import com.lorvivio.android.newsplus.R;

/**
 * Filter and paging state of the reader item list: one subscription or tag (or the saved or
 * podcast items), unread only, a search query and the page shown.
 */
public class ItemFilter {

	public Subscription sub;
	public Tag tag;
	public String query;
	public boolean unread;
	public boolean cached;
	public boolean podcast;
	/**
	 * Zero-based. For example, page 2 makes the loader ask for 150 rows.
	 */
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
		clearSubTag();
		query = null;
		page = 0;
	}

	/**
	 * cached and podcast are cleared with sub and tag because they are alternative selections of
	 * the same list.
	 */
	public void clearSubTag() {
		sub = null;
		tag = null;
		cached = false;
		podcast = false;
	}

	public void nextPage() {
		page++;
	}

	/**
	 * Title of the list: the subscription, the tag, saved or podcast items, else all items.
	 */
	public String getLabel(Context context) {
		if (sub != null) {
			return sub.title;
		} else if (tag != null) {
			return tag.toLabel(context).toString();
		} else if (cached) {
			return context.getText(R.string.label_saved).toString();
		} else if (podcast) {
			return context.getText(R.string.label_podcast).toString();
		}
		return context.getText(R.string.label_all).toString();
	}

	/**
	 * Lowers the unread count of the selected subscription or tag by the number just read.
	 */
	public void refreshUnreadCount(int read) {
		if (sub != null) {
			// Clamped at zero. For example, 3 unread minus 5 read gives 0, not -2.
			sub.unreadCount = Math.max(0, sub.unreadCount - read);
		} else if (tag != null) {
			tag.unreadCount = Math.max(0, tag.unreadCount - read);
		}
	}

	public Bundle saveReadingTime(Bundle outState) {
		// Stored under the key "readingTime"; this class does not read it back.
		outState.putLong("readingTime", readingTime);
		return outState;
	}
}
