/*
 * Content provider that maps each URI straight to a file path and opens that file read-only. It
 * keeps no table, so query returns null and every write throws. The MIME type is looked up from
 * the extension in the URI.
 */
package com.lorvivio.android.newsplus.provider;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.webkit.MimeTypeMap;

import java.io.File;
import java.io.FileNotFoundException;

/**
 * Serves local files, e.g. downloaded media and offline pages, read-only to other components.
 * The path of a content URI is the file's absolute path: content://AUTHORITY/sdcard/x.mp3 is
 * /sdcard/x.mp3.
 */
public class LocalFileProvider extends ContentProvider {
	public static final String	AUTHORITY	= "com.lorvivio.android.newsplus.provider.localfile";
	public static final String	URI_PREFIX	= "content://" + AUTHORITY;

	/**
	 * Maps a content URL of this provider to its file. The context is not needed for that and may
	 * be null.
	 */
	public static File getLocalFile(Context context, String url) {
		return new File(Uri.parse(url).getPath());
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	@Override
	public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
		File file = getLocalFile(getContext(), uri.toString());
		// A missing file is reported as FileNotFoundException, the provider contract's error for a
		// failed open.
		if (!file.exists()) throw new FileNotFoundException(uri.toString());
		// The requested mode is ignored; a caller asking for "w" still gets a read-only
		// descriptor.
		return ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
	}

	@Override
	public String getType(Uri uri) {
		// A missing or unknown extension gives null.
		return MimeTypeMap.getSingleton().getMimeTypeFromExtension(MimeTypeMap.getFileExtensionFromUrl(uri.toString()));
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		throw new UnsupportedOperationException("read-only");
	}
}
