package com.lorvivio.android.newsplus.reader.provider;

import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.database.ContentObserver;
import android.database.Cursor;
import android.net.Uri;
import android.support.v4.content.CursorLoader;

import com.lorvivio.android.newsplus.Prefs;
import com.lorvivio.android.newsplus.extension.ExtensionManager;

/**
 * Accesses the reader provider, mapping each URI to the database of the current reader extension
 * or to the database given in the constructor.
 * @see ContentResolver
 */
public class ContentResolverEx {

	private ContentResolver cr = null;
	private String db = null;

	/**
	 * The database comes from the reader extension component stored in Prefs. Every call on this
	 * instance goes to that extension's database.
	 */
	public ContentResolverEx(Context context) {
		cr = context.getContentResolver();
		String extensionComponent = Prefs.getReaderComponentName(context);
		ComponentName cn = ComponentName.unflattenFromString(extensionComponent);
		db = ExtensionManager.generateDbName(cn);
	}

	public ContentResolverEx(Context context, String db) {
		cr = context.getContentResolver();
		this.db = db;
	}

	/**
	 * Static variant for loaders. The caller passes the database name, because no instance is
	 * involved.
	 */
	public static CursorLoader getLoader(Context context, String db, Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Uri targetUri = ReaderProvider.getUri(uri.toString(), db);
		return new CursorLoader(context, targetUri, projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Queries the given URI. Maps the given URI to the database chosen in the constructor.
	 * @see ContentResolver#query(Uri, String[], String, String[], String)
	 */
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		Uri targetUri = ReaderProvider.getUri(uri.toString(), db);
		return cr.query(targetUri, projection, selection, selectionArgs, sortOrder);
	}

	/**
	 * Inserts a row into the given URI. Maps the given URI to the database chosen in the constructor.
	 * @see ContentResolver#insert(Uri, ContentValues)
	 */
	public Uri insert(Uri uri, ContentValues values) {
		Uri targetUri = ReaderProvider.getUri(uri.toString(), db);
		return cr.insert(targetUri, values);
	}

	/**
	 * Inserts a set of rows into the given URI. Maps the given URI to the database chosen in the
	 * constructor.
	 * @see ContentResolver#bulkInsert(Uri, ContentValues[])
	 */
	public int bulkInsert(Uri uri, ContentValues[] values) {
		Uri targetUri = ReaderProvider.getUri(uri.toString(), db);
		return cr.bulkInsert(targetUri, values);
	}

	/**
	 * Deletes rows from the given URI . Maps the given URI to the database chosen in the constructor.
	 * @see ContentResolver#delete(Uri, String, String[])
	 */
	public int delete(Uri uri, String where, String[] selectionArgs) {
		Uri targetUri = ReaderProvider.getUri(uri.toString(), db);
		return cr.delete(targetUri, where, selectionArgs);
	}

	/**
	 * Updates rows in the given URI . Maps the given URI to the database chosen in the constructor.
	 * @see ContentResolver#update(Uri, ContentValues, String, String[])
	 */
	public int update(Uri uri, ContentValues values, String where, String[] selectionArgs) {
		Uri targetUri = ReaderProvider.getUri(uri.toString(), db);
		return cr.update(targetUri, values, where, selectionArgs);
	}

	/**
	 * Notify that content has changed
	 */
	public void notifyChange(Uri uri, ContentObserver observer) {
		// The change is sent for the mapped URI. Observers must therefore register on the mapped
		// URI, not on the plain one.
		Uri targetUri = ReaderProvider.getUri(uri.toString(), db);
		cr.notifyChange(targetUri, observer);
	}

	/**
	 * Transactions are driven by queries on special URIs, so they go to this instance's database.
	 * Call begin, then success, then end, through the same database.
	 */
	public void beginTransaction() {
		query(ReaderProvider.URI_TXN_BEGIN, null, null, null, null);
	}

	public void successTransaction() {
		query(ReaderProvider.URI_TXN_SUCCESS, null, null, null, null);
	}

	public void endTransaction() {
		query(ReaderProvider.URI_TXN_END, null, null, null, null);
	}
}
