package com.lorvivio.android.newsplus.reader.media;

/**
 * Binder interface of MusicService. Times are in milliseconds; the status is one of
 * MusicService's STATUS_ values (3 = playing).
 */
interface MSInterface {
	String getTitle();
	int getDuration();
	int getCurrentPosition();
	int getStatus();
	void progressChange(int position);
}
