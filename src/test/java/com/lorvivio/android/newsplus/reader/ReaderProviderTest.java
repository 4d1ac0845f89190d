/*
 * Checks that each ContentResolverEx name opens its own database: a row written through "a.ext.db"
 * is not seen through "b.ext.db". It also checks that a transaction ended without success leaves
 * no rows, and that the transaction URIs sent through the system resolver return null when no
 * reader extension is set. Unlike the other tests here it needs no synced data and uses the
 * Robolectric application directly.
 */
package com.lorvivio.android.newsplus.reader;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.content.Context;
import android.database.Cursor;

import org.robolectric.RuntimeEnvironment;

import com.lorvivio.android.newsplus.reader.provider.ContentResolverEx;
import com.lorvivio.android.newsplus.reader.provider.ReaderProvider;
import com.lorvivio.android.newsplus.reader.provider.Subscription;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderProviderTest {

	/**
	 * Counts every subscription row in that resolver's database.
	 */
	private static int count(ContentResolverEx cr) {
		Cursor c = cr.query(Subscription.CONTENT_URI, null, null, null, null);
		try {
			return c.getCount();
		} finally {
			c.close();
		}
	}

	@Test
	public void eachExtensionHasItsOwnDatabaseAndTransactionsCommitOnSuccessOnly() {
		Context c = RuntimeEnvironment.getApplication();
		ContentResolverEx a = new ContentResolverEx(c, "a.ext.db");
		ContentResolverEx b = new ContentResolverEx(c, "b.ext.db");
		Subscription sub = new Subscription();
		sub.uid = "feed/http://feeds.example/a";
		sub.title = "A";

		a.insert(Subscription.CONTENT_URI, Subscription.toContentValues(sub));
		assertEquals(1, count(a));
		assertEquals(0, count(b));
		// The database file is created under the application's database path.
		assertEquals(true, c.getDatabasePath("a.ext.db").exists());

		// a transaction ended without success leaves nothing behind
		b.beginTransaction();
		b.insert(Subscription.CONTENT_URI, Subscription.toContentValues(sub));
		// No success was marked, so ending the transaction drops the insert.
		b.endTransaction();
		assertEquals(0, count(b));

		// without any reader extension the transaction URIs do nothing
		assertNull(c.getContentResolver().query(ReaderProvider.URI_TXN_BEGIN, null, null, null, null));
	}
}
