package com.lorvivio.android.newsplus.article;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.webkit.WebView;

import com.lorvivio.android.newsplus.R;
import com.lorvivio.android.newsplus.news.provider.Item;
import com.lorvivio.android.newsplus.news.ui.NewsItemActivity;
import com.lorvivio.android.newsplus.offline.ReaderRows;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowWebView;

/** Job 25: a news item in NewsItemActivity; "web" loads its link. */
@RunWith(RobolectricTestRunner.class)
public class NewsItemTest {

	@Test
	public void newsItemShowsItsSummaryAndWebLoadsTheLink() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		ContentValues v = new ContentValues();
		v.put(Item._UID, "cluster1");
		v.put(Item._TAG_UID, "us/h");
		v.put(Item._TITLE, "Storm hits coast");
		v.put(Item._CONTENT, "<p>Heavy rain.</p>");
		v.put(Item._LINK, "http://news.example/storm");
		v.put(Item._SHARER, "Daily");
		final long id = ContentUris.parseId(app.getContentResolver().insert(Item.CONTENT_URI, v));

		NewsItemActivity a = Robolectric.buildActivity(NewsItemActivity.class, new Intent().putExtra("itemId", id)).setup().get();
		ShadowWebView web = shadowOf((WebView) a.findViewById(R.id.article));
		assertTrue(web.getLastLoadDataWithBaseURL().data.contains("<p>Heavy rain.</p>"));
		assertEquals("Daily", a.getSupportActionBar().getTitle());
		ReaderRows.await(() -> Item.getItemById(app, id, false).read);

		a.findViewById(R.id.web_view).performClick();
		assertEquals("http://news.example/storm", web.getLastLoadedUrl());
	}
}
