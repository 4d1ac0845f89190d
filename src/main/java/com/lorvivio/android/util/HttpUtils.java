/*
 * Builds OkHttp clients with the app's timeouts and redirect rules. Every call returns a new
 * client configured the same way.
 */
package com.lorvivio.android.util;

import com.squareup.okhttp.OkHttpClient;

import java.util.concurrent.TimeUnit;

public class HttpUtils {
	public static final int CONNECT_TIMEOUT_SECONDS = 30;
	/**
	 * The read timeout applies to each wait for data, not to the whole download.
	 */
	public static final int READ_TIMEOUT_SECONDS = 60;

	/**
	 * A client with connect/read timeouts, following redirects (also between http and https).
	 */
	public static OkHttpClient createOkHttpClient() {
		OkHttpClient client = new OkHttpClient();
		client.setConnectTimeout(CONNECT_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		client.setReadTimeout(READ_TIMEOUT_SECONDS, TimeUnit.SECONDS);
		client.setFollowRedirects(true);
		client.setFollowSslRedirects(true);
		return client;
	}
}
