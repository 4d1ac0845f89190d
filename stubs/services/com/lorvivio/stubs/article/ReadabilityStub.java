/*
 * Tokens issued by the access-token route map to a username, which the bookmarks route looks up
 * from the OAuth header; start() clears all three stores, and the parser reads ArticleSite pages
 * directly rather than over HTTP.
 */
package com.lorvivio.stubs.article;

import com.lorvivio.stubs.web.StubWeb;

import org.json.JSONObject;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for: readability.com. xAuth sign-in (POST /api/rest/v1/oauth/access_token/ with
 * x_auth_username/x_auth_password, OAuth-signed by the consumer key) hands out a token pair for a
 * known account; bookmarks (POST /api/rest/v1/bookmarks) are kept per account when the request carries
 * an issued token; the content parser (GET /api/content/v1/parser?token=&url=) extracts title,
 * author and body of an ArticleSite page.
 */
public final class ReadabilityStub {
	/** passwords by username */
	public static final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	/** username by issued oauth_token */
	private static final Map<String, String> tokens = new ConcurrentHashMap<String, String>();
	/** saved urls, as "username url favorite" */
	public static final List<String> bookmarks = new CopyOnWriteArrayList<String>();

	private ReadabilityStub() {
	}

	public static void start() {
		accounts.clear();
		tokens.clear();
		bookmarks.clear();
		StubWeb.start();
		StubWeb.route("www.readability.com", "/api/rest/v1/oauth/access_token", ex -> {
			Map<String, String> form = Forms.body(ex);
			String user = form.get("x_auth_username");
			String password = accounts.get(user == null ? "" : user);
			// Only the presence of a consumer key and a signature is checked; the signature itself
			// is never verified, as a real OAuth service would do.
			boolean signed = Forms.oauth(ex).containsKey("oauth_consumer_key") && Forms.oauth(ex).containsKey("oauth_signature");
			if (!signed || !"client_auth".equals(form.get("x_auth_mode")) || password == null || !password.equals(form.get("x_auth_password"))) {
				StubWeb.send(ex, 401, "Authorization Required");
				return;
			}
			String token = UUID.randomUUID().toString().replace("-", "");
			tokens.put(token, user);
			StubWeb.send(ex, 200, "oauth_token_secret=s" + token + "&oauth_token=" + token);
		});
		StubWeb.route("www.readability.com", "/api/rest/v1/bookmarks", ex -> {
			String user = tokens.get(String.valueOf(Forms.oauth(ex).get("oauth_token")));
			Map<String, String> form = Forms.body(ex);
			if (user == null) {
				StubWeb.send(ex, 401, "Authorization Required");
			} else if (form.get("url") == null || form.get("url").isEmpty()) {
				StubWeb.send(ex, 400, "Bad Request");
			} else {
				bookmarks.add(user + " " + form.get("url") + " " + form.get("favorite"));
				ex.getResponseHeaders().set("Location", "/api/rest/v1/bookmarks/" + bookmarks.size());
				StubWeb.send(ex, 202, "Accepted");
			}
		});
		StubWeb.route("readability.com", "/api/content/v1/parser", ex -> {
			String query = URI.create(ex.getRequestURI().toString()).getRawQuery();
			Map<String, String> q = Forms.parse(query);
			ArticleSite.Page page = ArticleSite.page(q.get("url"));
			JSONObject json = new JSONObject();
			try {
				// Any non-empty token is accepted here, whether issued or not.
				if (q.get("token") == null || q.get("token").isEmpty() || page == null) {
					json.put("error", true);
					json.put("messages", page == null ? "Not Found" : "Unauthorized");
					StubWeb.send(ex, page == null ? 404 : 401, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
					return;
				}
				json.put("title", page.title);
				json.put("author", page.author);
				json.put("content", "<div>" + page.body + "</div>");
				json.put("url", q.get("url"));
				json.put("domain", ArticleSite.HOST);
			} catch (org.json.JSONException e) {
				throw new IllegalStateException(e);
			}
			StubWeb.send(ex, 200, "application/json", json.toString().getBytes(StandardCharsets.UTF_8));
		});
	}
}
