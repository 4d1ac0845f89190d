/*
 * URL text helpers: UTF-8 form encoding and decoding that never throw, and extracting a file name
 * from the last path segment.
 */
package com.lorvivio.android.util;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;

public class UrlUtils {
	/**
	 * Form-encodes the text as UTF-8 (a space becomes '+'). Null gives an empty string.
	 */
	public static String encode(String s) {
		if (s == null) return "";
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			// Java always supports UTF-8, so this fallback is not reached.
			return s;
		}
	}

	/**
	 * Reverses encode. Text that is not validly encoded is returned as given.
	 */
	public static String decode(String s) {
		if (s == null) return null;
		try {
			// '+' decodes to a space, mirroring encode, e.g. "a+b%26c" gives "a b&c".
			return URLDecoder.decode(s, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s;
		} catch (IllegalArgumentException e) {
			// Thrown for a malformed escape such as "100%", which is then returned unchanged.
			return s;
		}
	}

	/**
	 * The last path segment of the URL, e.g. "http://host/a/b.mp3?x=1" gives "b.mp3" when
	 * stripQuery is set ("b.mp3?x=1" otherwise). A fragment is always dropped.
	 */
	public static String getFileName(String url, boolean stripQuery) {
		if (url == null) return null;
		String s = url;
		int pos = s.indexOf('#');
		if (pos >= 0) s = s.substring(0, pos);
		if (stripQuery) {
			pos = s.indexOf('?');
			if (pos >= 0) s = s.substring(0, pos);
		}
		// the query may hold slashes, so the segment is cut from the path part
		int queryPos = s.indexOf('?');
		String path = queryPos >= 0 ? s.substring(0, queryPos) : s;
		while (path.endsWith("/")) path = path.substring(0, path.length() - 1);
		return s.substring(path.lastIndexOf('/') + 1);
	}
}
