package com.lorvivio.android.newsplus;

import android.os.Environment;

/**
 * Constants shared with the reader API.
 */
public class ReaderAPI {

	/**
	 * Folder of downloaded podcasts and videos, ending in "/", on the external storage.
	 */
	public static final String MEDIA_DOWNLOAD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath() + "/NewsPlus/media/";
}
