/*
 * Both routes read the form body and check the username and password pair against accounts;
 * start() empties accounts and pages, so a test adds its accounts after starting.
 */
package com.lorvivio.stubs.article;

import com.lorvivio.stubs.web.StubWeb;

import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stands for: www.instapaper.com, its simple API. POST /api/authenticate answers 200 for a known
 * username and password, 403 otherwise; POST /api/add keeps url, title and selection per account
 * (201), 403 for wrong credentials, 400 without url.
 */
public final class InstapaperStub {
	/** passwords by username */
	public static final Map<String, String> accounts = new ConcurrentHashMap<String, String>();
	/** saved pages, as "username url title selection" */
	public static final List<String> pages = new CopyOnWriteArrayList<String>();

	private InstapaperStub() {
	}

	private static boolean known(Map<String, String> form) {
		String user = form.get("username");
		String password = accounts.get(user == null ? "" : user);
		return password != null && password.equals(form.get("password"));
	}

	public static void start() {
		accounts.clear();
		pages.clear();
		StubWeb.start();
		StubWeb.route("www.instapaper.com", "/api/authenticate", ex -> {
			int status = known(Forms.body(ex)) ? 200 : 403;
			StubWeb.send(ex, status, String.valueOf(status));
		});
		StubWeb.route("www.instapaper.com", "/api/add", ex -> {
			Map<String, String> form = Forms.body(ex);
			if (!known(form)) {
				StubWeb.send(ex, 403, "403");
			} else if (form.get("url") == null || form.get("url").isEmpty()) {
				StubWeb.send(ex, 400, "400");
			} else {
				pages.add(form.get("username") + " " + form.get("url") + " " + form.get("title") + " " + form.get("selection"));
				StubWeb.send(ex, 201, "201");
			}
		});
	}
}
