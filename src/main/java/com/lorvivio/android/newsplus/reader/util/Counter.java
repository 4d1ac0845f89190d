package com.lorvivio.android.newsplus.reader.util;

import android.util.SparseIntArray;

public class Counter {

	public int			count		= 0;
	public SparseIntArray	feedCount	= null;

	/** increment the total count and, if tracked, the count of the given feed */
	public void increment(int feedId) {
		count++;

		if (feedId > 0 && feedCount != null) {
			// Only feeds already keyed in feedCount are counted; other feed ids, and ids of 0 or
			// below, only raise the total.
			if (feedCount.indexOfKey(feedId) > -1) feedCount.put(feedId, feedCount.get(feedId, 0) + 1);
		}
	}

	@Override
	public String toString() {
		return count + " : " + feedCount;
	}

}
