/*
 * Miscellaneous helpers: unboxing a collection of longs, reading a stream into UTF-8 text,
 * escaping quotes for SQL literals, and formatting a timestamp relative to now with localized
 * strings.
 */
package com.lorvivio.android.util;

import android.content.Context;
import android.text.format.DateFormat;
import android.text.format.DateUtils;

import com.lorvivio.android.R;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Calendar;
import java.util.Collection;

public class Utils {
	public static long[] convertLongs(Collection<Long> longs) {
		long[] ret = new long[longs.size()];
		int i = 0;
		for (Long l : longs) {
			// A null element throws NullPointerException on unboxing. The array follows the
			// collection's iteration order.
			ret[i++] = l;
		}
		return ret;
	}

	/**
	 * Reads the stream to its end as UTF-8 text and closes it.
	 */
	public static String convertStreamToString(InputStream is) throws IOException {
		try {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			byte[] buffer = new byte[8192];
			int n;
			while ((n = is.read(buffer)) != -1) {
				out.write(buffer, 0, n);
			}
			// Bytes are decoded only after the whole stream has been read, so a multi-byte
			// character split across two reads still decodes correctly.
			return out.toString("UTF-8");
		} finally {
			is.close();
		}
	}

	/**
	 * Makes a term safe inside a quoted SQL string literal: each single quote is doubled, e.g.
	 * "it's" gives "it''s".
	 */
	public static String escapeQuery(String query) {
		if (query == null) return null;
		return query.replace("'", "''");
	}

	/**
	 * time is in milliseconds. Less than an hour ago: relative minutes ("5 minutes ago"); earlier
	 * today or yesterday: "Today"/"Yesterday" and the time of day; older (or in the future): the
	 * date and the time of day.
	 */
	public static String formatTimeAgo(Context context, long time) {
		long now = System.currentTimeMillis();
		long delta = now - time;
		// e.g. at 10:00, a time of 9:30 gives "30 minutes ago", while 8:00 falls through to
		// "Today" below. A future time fails delta >= 0 and goes straight to the full date.
		if (delta >= 0 && delta < DateUtils.HOUR_IN_MILLIS) {
			return DateUtils.getRelativeTimeSpanString(time, now, DateUtils.MINUTE_IN_MILLIS).toString();
		}

		String timeOfDay = DateFormat.getTimeFormat(context).format(time);
		if (delta >= 0) {
			Calendar startOfToday = Calendar.getInstance();
			startOfToday.setTimeInMillis(now);
			startOfToday.set(Calendar.HOUR_OF_DAY, 0);
			startOfToday.set(Calendar.MINUTE, 0);
			startOfToday.set(Calendar.SECOND, 0);
			startOfToday.set(Calendar.MILLISECOND, 0);
			// Midnight is taken in the default time zone, the same zone the formats use.
			if (time >= startOfToday.getTimeInMillis()) {
				return context.getString(R.string.time_today) + " " + timeOfDay;
			}
			Calendar startOfYesterday = (Calendar) startOfToday.clone();
			// add steps back one calendar day, also across the end of a month or year.
			startOfYesterday.add(Calendar.DAY_OF_MONTH, -1);
			if (time >= startOfYesterday.getTimeInMillis()) {
				return context.getString(R.string.time_yesterday) + " " + timeOfDay;
			}
		}
		return DateFormat.getDateFormat(context).format(time) + " " + timeOfDay;
	}
}
