/*
 * Base for news sources. It keeps the context and one OkHttp client per instance. Subclasses open
 * URLs in `doGetInputStream` and parse feeds in `handleItemList`, and the `ItemListHandler`
 * callbacks supply the query values, take item batches and can ask the parse to stop.
 */
package com.lorvivio.android.newsplus.news.client;

import android.content.Context;

import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.reader.api.ReaderException;
import com.lorvivio.android.util.HttpUtils;
import com.squareup.okhttp.OkHttpClient;

import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.List;

abstract public class NewsClient {

	public interface ItemListHandler {

		/**
		 * Polled during parsing; returning true aborts the current fetch.
		 */
		public abstract boolean requestStop();

		/**
		 * Handle items
		 * @param items
		 */
		public abstract void items(List<Item> items) throws ReaderException;

		public abstract String getTopic();

		public abstract String getRegion();

		public abstract String getLanguage();
	}

	protected final Context			context;
	protected OkHttpClient client;

	public NewsClient(Context context) {
		this.context = context;
		client = HttpUtils.createOkHttpClient();
	}

	abstract public InputStream doGetInputStream(String url) throws IOException, ReaderException;

	public Reader doGetReader(String url) throws IOException, ReaderException {
		InputStream in = doGetInputStream(url);
		// Decodes as UTF-8 whatever charset the server reports; a null stream gives a null reader.
		return (in == null) ? null : new InputStreamReader(in, "UTF-8");
	}

	abstract public void handleItemList(NewsClient.ItemListHandler handler, long updateTime) throws IOException, ReaderException;
}
