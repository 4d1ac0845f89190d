/*
 * Turns form text, request bodies and OAuth headers into maps in arrival order; a pair without '='
 * gets an empty value, a repeated key keeps its last value, and text that fails URL decoding is
 * kept as it stands.
 */
package com.lorvivio.stubs.article;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

/** Helper of the stand-ins (bookmark services, news RSS, feed directory): reads form bodies, query strings and OAuth headers. */
public final class Forms {
	private Forms() {
	}

	/** Parameters of an application/x-www-form-urlencoded text (query or body). */
	public static Map<String, String> parse(String text) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		if (text == null || text.isEmpty())
			return map;
		for (String pair : text.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			map.put(decode(k), decode(v));
		}
		return map;
	}

	static Map<String, String> body(HttpExchange ex) throws IOException {
		InputStream in = ex.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		byte[] buf = new byte[4096];
		int n;
		while ((n = in.read(buf)) > 0)
			out.write(buf, 0, n);
		return parse(new String(out.toByteArray(), StandardCharsets.UTF_8));
	}

	/** Parameters of an "Authorization: OAuth k="v", ..." header; empty when there is none. */
	static Map<String, String> oauth(HttpExchange ex) {
		Map<String, String> map = new LinkedHashMap<String, String>();
		String h = ex.getRequestHeaders().getFirst("Authorization");
		if (h == null || !h.startsWith("OAuth "))
			return map;
		for (String part : h.substring(6).split(",")) {
			int eq = part.indexOf('=');
			if (eq < 0)
				continue;
			String v = part.substring(eq + 1).trim();
			if (v.startsWith("\"") && v.endsWith("\"") && v.length() >= 2)
				v = v.substring(1, v.length() - 1);
			map.put(part.substring(0, eq).trim(), decode(v));
		}
		return map;
	}

	public static String decode(String s) {
		try {
			return URLDecoder.decode(s, "UTF-8");
		} catch (Exception e) {
			return s;
		}
	}
}
