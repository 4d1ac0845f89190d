/*
 * Fetches one URL with GET through a freshly configured client from HttpUtils and returns the body
 * text, blocking until the body has been read.
 */
package com.lorvivio.android.util;

import com.squareup.okhttp.Request;
import com.squareup.okhttp.Response;

import java.io.IOException;

/**
 * One HTTP GET of a URL.
 */
public class Http {
	private final String url;

	public Http(String url) {
		this.url = url;
	}

	/**
	 * The response body as text. A response other than 2xx throws IOException.
	 */
	public String getHtml() throws IOException {
		Request request = new Request.Builder().url(url).build();
		Response response = HttpUtils.createOkHttpClient().newCall(request).execute();
		if (!response.isSuccessful()) {
			// Closed before throwing, so the failed response does not keep its connection.
			response.body().close();
			throw new IOException("HTTP " + response.code() + " " + response.message() + ": " + url);
		}
		return response.body().string();
	}
}
