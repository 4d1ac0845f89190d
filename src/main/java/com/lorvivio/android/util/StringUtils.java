/*
 * Joins arrays and lists into one string. Every overload ends in the Object[] version except the
 * long[] one, which needs its own loop because a primitive array is not an Object[].
 */
package com.lorvivio.android.util;

import java.util.List;

public class StringUtils {
	/**
	 * The elements' toString() values joined by the separator, e.g. {a, b} and "&" give "a&b".
	 */
	public static String implode(Object[] items, String separator) {
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) buff.append(separator);
			// A null element is appended as "null", and an empty array gives "".
			buff.append(items[i]);
		}
		return buff.toString();
	}

	public static String implode(List<String> items, String separator) {
		return implode(items.toArray(), separator);
	}

	public static String join(String[] items, String separator) {
		return implode(items, separator);
	}

	public static String join(long[] items, String separator) {
		StringBuilder buff = new StringBuilder();
		for (int i = 0; i < items.length; i++) {
			if (i > 0) buff.append(separator);
			buff.append(items[i]);
		}
		return buff.toString();
	}
}
