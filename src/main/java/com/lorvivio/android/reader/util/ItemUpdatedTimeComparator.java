/*
 * Pairs an item id with its updated time so that an array of them sorts by time, reversed when
 * descending is set. Each element prints as its bare id, so the sorted array can be joined
 * straight into an id list.
 */
package com.lorvivio.android.reader.util;

/**
 * An item id with its updated time, so that an array of them sorts by time (newest first when
 * descending) and then joins into the ids, each printing as its id.
 */
public class ItemUpdatedTimeComparator implements Comparable<ItemUpdatedTimeComparator> {

	private int		id;
	private int		updatedTime;
	private boolean	descending;

	public ItemUpdatedTimeComparator(int id, int updatedTime, boolean descending) {
		this.id = id;
		this.updatedTime = updatedTime;
		this.descending = descending;
	}

	@Override
	public int compareTo(ItemUpdatedTimeComparator another) {
		// e.g. times 5 and 9 with descending set: 5 < 9 gives -1, which is negated to 1, so the
		// item at 9 sorts first. Equal times give 0, and a stable sort keeps their order.
		int order = updatedTime < another.updatedTime ? -1 : (updatedTime > another.updatedTime ? 1 : 0);
		return descending ? -order : order;
	}

	@Override
	public String toString() {
		return String.valueOf(id);
	}
}
