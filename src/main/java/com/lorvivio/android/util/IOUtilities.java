/*
 * File and stream helpers: byte copying, recursive directory copy and delete, deleting a list of
 * paths, and reading or writing whole files as UTF-8 text. copyFile and copyDirectory build on
 * copy, deleteDirectory recurses the same way copyDirectory does, and readFile relies on Utils to
 * close its stream.
 */
package com.lorvivio.android.util;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Writer;

public class IOUtilities {
	private static final int IO_BUFFER_SIZE = 8 * 1024;

	public static void copy(InputStream in, OutputStream out) throws IOException {
		byte[] b = new byte[IO_BUFFER_SIZE];
		int read;
		// Copies until the end of the stream in 8 KiB chunks. Neither stream is closed or flushed
		// here; the caller owns both.
		while ((read = in.read(b)) != -1) {
			out.write(b, 0, read);
		}
	}

	/**
	 * Copies the file's bytes to dst (replacing it), creating dst's parent directories.
	 */
	public static void copyFile(File src, File dst) throws IOException {
		File parent = dst.getParentFile();
		if (parent != null && !parent.exists()) parent.mkdirs();
		InputStream in = new FileInputStream(src);
		try {
			// Opened inside the outer try, so the input is closed even when the output cannot be
			// created.
			OutputStream out = new FileOutputStream(dst);
			try {
				copy(in, out);
			} finally {
				out.close();
			}
		} finally {
			in.close();
		}
	}

	/**
	 * Copies the tree below src into dst (created when missing); files already in dst are
	 * replaced, others stay.
	 */
	public static void copyDirectory(File src, File dst) throws IOException {
		// A src that is not a directory, including one that does not exist, is copied as a file,
		// so a missing source fails with FileNotFoundException.
		if (src.isDirectory()) {
			if (!dst.exists() && !dst.mkdirs()) {
				throw new IOException("Cannot create directory " + dst.getAbsolutePath());
			}
			String[] children = src.list();
			if (children == null) {
				throw new IOException("Cannot list directory " + src.getAbsolutePath());
			}
			for (String child : children) {
				// Recurses once per child. A failure stops the copy and leaves in place whatever
				// was already copied.
				copyDirectory(new File(src, child), new File(dst, child));
			}
		} else {
			copyFile(src, dst);
		}
	}

	/**
	 * Deletes the file or the whole tree below the directory, and the directory itself. What
	 * cannot be deleted is left in place.
	 */
	public static void deleteDirectory(File dir) {
		File[] files = dir.listFiles();
		// listFiles gives null for a plain file, so the recursion ends there and the file itself
		// is deleted.
		if (files != null) {
			for (File f : files) {
				deleteDirectory(f);
			}
		}
		// The result is ignored, so a directory that still holds undeletable entries remains.
		dir.delete();
	}

	/**
	 * Deletes each file of the list of paths (the name is spelled as its callers spell it).
	 */
	public static void deteteFiles(String[] paths) {
		if (paths == null) return;
		for (String path : paths) {
			// Null entries are skipped, and a failed delete is silent.
			if (path != null) new File(path).delete();
		}
	}

	public static String readFile(File file) throws IOException {
		// convertStreamToString closes the stream, also when reading fails.
		return Utils.convertStreamToString(new FileInputStream(file));
	}

	/**
	 * Writes the content as UTF-8 to the file name in the directory (created when missing),
	 * replacing the file.
	 */
	public static void writeContent(String dirPath, String fileName, String content) throws IOException {
		File dir = new File(dirPath);
		if (!dir.exists()) dir.mkdirs();
		// FileOutputStream truncates an existing file. The charset is explicit, so the output does
		// not depend on the platform default.
		Writer out = new OutputStreamWriter(new FileOutputStream(new File(dir, fileName)), "UTF-8");
		try {
			out.write(content);
		} finally {
			out.close();
		}
	}
}
