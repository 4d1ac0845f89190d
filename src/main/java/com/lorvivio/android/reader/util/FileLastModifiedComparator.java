/*
 * Holds a file together with its modification time, taken once at construction, and orders such
 * holders from oldest to newest so that sorting an array of them sorts the files.
 */
package com.lorvivio.android.reader.util;

import java.io.File;

/**
 * Wraps a file so that an array of them sorts by last-modified time, oldest first.
 */
public class FileLastModifiedComparator implements Comparable<FileLastModifiedComparator> {

	public File	file;

	private long	lastModified;

	public FileLastModifiedComparator(File file) {
		this.file = file;
		// read once, so the order stays stable while the array is sorted
		this.lastModified = file.lastModified();
	}

	@Override
	public int compareTo(FileLastModifiedComparator another) {
		// A file that does not exist reports 0, so it sorts before every existing file.
		if (lastModified < another.lastModified) return -1;
		if (lastModified > another.lastModified) return 1;
		return 0;
	}

}
