/*
 * Tokens handed out by authorize go into a private map from token to user, which /v3/add reads;
 * start() empties accounts, tokens and items, so accounts are added after it and a token lasts
 * only until the next start.
 */
package com.lorvivio.stubs.article;

import com.lorvivio.stubs.web.StubWeb;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for: getpocket.com. Sign-in with credentials (POST /v3/oauth/authorize: consumer_key,
 * username, password, grant_type=credentials) gives an access token for a known account; POST /v3/add
 * keeps url, title and tags per account when consumer key and token are right (401 otherwise).
 */
public final class PocketStub {
	/** passwords by username */
	public static final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** saved items, as "username url title tags" */
	public static final List<String> items = new CopyOnWriteArrayList<String>();

	private PocketStub() {
	}

	private static void json(com.sun.net.httpserver.HttpExchange ex, int status, String body) throws java.io.IOException {
		StubWeb.send(ex, status, "application/json", body.getBytes(StandardCharsets.UTF_8));
	}

	public static void start() {
		accounts.clear();
		tokens.clear();
		items.clear();
		StubWeb.start();
		StubWeb.route("getpocket.com", "/v3/oauth/authorize", ex -> {
			Map<String, String> form = Forms.body(ex);
			String user = form.get("username");
			String password = accounts.get(user == null ? "" : user);
			if (isEmpty(form.get("consumer_key")) || !"credentials".equals(form.get("grant_type")) || password == null || !password.equals(form.get("password"))) {
				ex.getResponseHeaders().set("X-Error", "User rejected code.");
				StubWeb.send(ex, 401, "Unauthorized");
				return;
			}
			String token = UUID.randomUUID().toString();
			tokens.put(token, user);
			json(ex, 200, "{\"access_token\":\"" + token + "\",\"username\":\"" + user + "\"}");
		});
		StubWeb.route("getpocket.com", "/v3/add", ex -> {
			Map<String, String> form = Forms.body(ex);
			String user = tokens.get(String.valueOf(form.get("access_token")));
			if (user == null || isEmpty(form.get("consumer_key"))) {
				ex.getResponseHeaders().set("X-Error", "Invalid access token.");
				StubWeb.send(ex, 401, "Unauthorized");
			} else if (isEmpty(form.get("url"))) {
				StubWeb.send(ex, 400, "Bad Request");
			} else {
				items.add(user + " " + form.get("url") + " " + form.get("title") + " " + form.get("tags"));
				json(ex, 200, "{\"item\":{\"normal_url\":\"" + form.get("url") + "\"},\"status\":1}");
			}
		});
	}

	private static boolean isEmpty(String s) {
		return s == null || s.isEmpty();
	}
}
