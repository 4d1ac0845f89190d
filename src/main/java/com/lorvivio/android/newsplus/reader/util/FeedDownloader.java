/*
 * Adapts the base downloader to one feed item: the constructor starts it on the item's link, and
 * simplified content combines the raw text with the item's stored fields.
 */
package com.lorvivio.android.newsplus.reader.util;

import com.lorvivio.android.newsplus.reader.provider.Item;
import com.lorvivio.android.reader.util.FeedDownloaderImpl;

import java.io.IOException;

public class FeedDownloader extends FeedDownloaderImpl {

	private Item	mItem;

	public FeedDownloader(Item item, int format, boolean uaDesktop, Options options) throws IOException {
		if (item == null) throw new IOException("no item");

		this.mItem = item;

		init(item.link, format, uaDesktop, options);
	}

	/**
	 * create simplified html of this item
	 */
	@Override
	public String createSimplifiedContent(String raw) {
		// mItem is never null here, because the constructor throws before storing a null item.
		return createSimplifiedContent(mItem.uid, mItem.title, mItem.link, raw, mItem.author, "", mItem.updatedTime);
	}

}
