/*
 * Collects the mount points of the device's storages into an ordered set. It uses the storage
 * manager on newer platform levels and path heuristics on older ones.
 */
package com.lorvivio.android.util;

import android.content.Context;
import android.os.Build;
import android.os.Environment;
import android.os.storage.StorageManager;
import android.os.storage.StorageVolume;
import android.text.TextUtils;

import java.io.File;
import java.util.LinkedHashSet;
import java.util.Set;

public class StorageUtils {
	/**
	 * Root paths of the mounted storages: the primary external storage first, then the other
	 * mounted volumes (from the storage manager on Android 11+, else from the SECONDARY_STORAGE
	 * variable and the app's external files directories, cut back to their storage root).
	 */
	public static Set<String> getStorageDirectories(Context context) {
		// The LinkedHashSet keeps the primary storage first and drops a root found twice, e.g.
		// when a volume reports the primary path again.
		Set<String> dirs = new LinkedHashSet<String>();
		if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
			dirs.add(Environment.getExternalStorageDirectory().getAbsolutePath());
		}
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
			StorageManager sm = (StorageManager) context.getSystemService(Context.STORAGE_SERVICE);
			for (StorageVolume volume : sm.getStorageVolumes()) {
				File dir = volume.getDirectory();
				if (dir != null && Environment.MEDIA_MOUNTED.equals(volume.getState())) {
					dirs.add(dir.getAbsolutePath());
				}
			}
			// Returns here, so the environment variable and files-directory heuristics below run
			// only before Android 11.
			return dirs;
		}
		String secondary = System.getenv("SECONDARY_STORAGE");
		if (!TextUtils.isEmpty(secondary)) {
			// File.pathSeparator is ':' on Android, so "a:b" gives two candidates, and each must
			// exist to be kept.
			for (String path : secondary.split(File.pathSeparator)) {
				if (path.length() > 0 && new File(path).exists()) dirs.add(path);
			}
		}
		File[] filesDirs = context.getExternalFilesDirs(null);
		if (filesDirs != null) {
			for (File f : filesDirs) {
				if (f == null) continue;
				String path = f.getAbsolutePath();
				int pos = path.indexOf("/Android/data/");
				// e.g. "/storage/sdcard1/Android/data/pkg/files" becomes "/storage/sdcard1"; the
				// pos > 0 test keeps a path that starts with the marker whole.
				dirs.add(pos > 0 ? path.substring(0, pos) : path);
			}
		}
		return dirs;
	}
}
