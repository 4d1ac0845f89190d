/*
 * Mutable row model for a selectable list; its public fields are read and set directly by whoever
 * builds and renders the list.
 */
package com.lorvivio.android.util;

/**
 * A row of a selectable list: a title, a url (or uid), an image url, the selection state and the
 * object the row stands for.
 */
public class ListItem {
	public String title;
	public String url;
	public String image;
	public boolean selected;
	public Object item;

	public ListItem() {
	}

	public ListItem(String title, String url) {
		this.title = title;
		this.url = url;
	}
}
