package com.lorvivio.android.newsplus.reader.service;

/**
 * Binder interface of DownloadService. Downloads are keyed by the hash code of their URL.
 */
interface DSInterface {
	void add(String url, String local, String type);
	void download(int key);
	void remove(int key);
	void cancel(int key);
	void clearDownloadlist();
	void pause(int key);
	void resume(int key);
	String getDownloadLocal(int key);
	int getDownloadStatus(int key);
	int getDownloadlistSize();
	int getDownloadProgress(int key);
	String getDownloadFilename(int key);
	String getDownloadFileType(int key);
	String getDownloadElapsedTime(int key);
	String getDownloadRemainingTime(int key);
	float getDownloadSpeed(int key);
	long getDownloadLaunchTime(int key);
	String getDownloadUrl(int key);
	List<String> getDownloadlist();
}
