/*
 * Serves every stubbed site from one in-process loopback server, so a test must call start before
 * any request and register its handlers with route, which both HTTP and HTTPS read. Calls made
 * from a sandbox's copy of the class are passed by reflection to the copy held by the system class
 * loader, so every sandbox uses that copy's single server and route table.
 */
package com.lorvivio.stubs.web;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.lang.reflect.InvocationTargetException;
import java.net.BindException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.Security;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stands for: every web server the app's URLs name (news service, bookmark services, feed and podcast
 * directories, article pages...). One loopback server per JVM: HTTP on port 80 and HTTPS on port 443 (certificate
 * stubs/services/stub-keystore.p12, trusted by the tests' JVM through stub-truststore.p12). The hosts file
 * (stubs/services/hosts, read through jdk.net.hosts.file) points the hosts at it. A request goes to the handler
 * routed for its Host header with the longest matching path prefix; HTTP and HTTPS share the routes.
 *
 * The server lives in the copy of this class that the JVM's application class loader holds, so that every
 * Robolectric sandbox (each has its own copy of the test classes) reaches the same server and routes.
 * When 127.0.0.1:80/443 are taken (another test JVM on this machine), another loopback address is used and
 * the JVM's hosts file copy in target/ (one per surefire fork) is rewritten to it.
 */
public final class StubWeb {

	public static final String	KEYSTORE_PASSWORD	= "changeit";

	private static final Map<String, HttpHandler>	routes	= new ConcurrentHashMap<String, HttpHandler>();
	private static InetAddress						address;
	private static HttpServer						http;
	private static HttpsServer						https;

	private StubWeb() {
	}

	/** Starts the server once per JVM; later calls do nothing. */
	public static void start() {
		Class<?> home = home();
		if (home != StubWeb.class) {
			call(home, "start", new Class<?>[0]);
			return;
		}
		synchronized (StubWeb.class) {
			if (http != null)
				return;
			try {
				bind();
				writeHostsFile();
			} catch (Exception e) {
				throw new IllegalStateException("StubWeb cannot start", e);
			}
		}
	}

	/**
	 * Routes the requests for host (Host header, without port) whose path starts with pathPrefix to handler.
	 * A later route for the same host and prefix replaces the earlier one.
	 */
	public static void route(String host, String pathPrefix, HttpHandler handler) {
		Class<?> home = home();
		if (home != StubWeb.class) {
			call(home, "route", new Class<?>[] { String.class, String.class, HttpHandler.class }, host, pathPrefix, handler);
			return;
		}
		routes.put(host.toLowerCase() + " " + pathPrefix, handler);
	}

	private static Class<?> home() {
		try {
			return Class.forName(StubWeb.class.getName(), true, ClassLoader.getSystemClassLoader());
		} catch (ClassNotFoundException e) {
			return StubWeb.class;
		}
	}

	private static void call(Class<?> home, String name, Class<?>[] types, Object... args) {
		try {
			home.getMethod(name, types).invoke(null, args);
		} catch (InvocationTargetException e) {
			Throwable cause = e.getCause();
			throw cause instanceof RuntimeException ? (RuntimeException) cause : new IllegalStateException(cause);
		} catch (ReflectiveOperationException e) {
			throw new IllegalStateException(e);
		}
	}

	private static void bind() throws Exception {
		// Under Robolectric, Conscrypt is the first security provider and the JDK's own TLS cannot initialise
		// beside it; the server then uses Conscrypt too.
		SSLContext ssl = Security.getProvider("Conscrypt") != null ? SSLContext.getInstance("TLS", "Conscrypt")
				: SSLContext.getInstance("TLS");
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keystore())) {
			ks.load(in, KEYSTORE_PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509");
		kmf.init(ks, KEYSTORE_PASSWORD.toCharArray());
		ssl.init(kmf.getKeyManagers(), null, null);

		ExecutorService executor = Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "StubWeb");
			t.setDaemon(true);
			return t;
		});
		BindException last = null;
		for (int i = 1; i < 64; i++) {
			InetAddress a = InetAddress.getByAddress(new byte[] { 127, 0, 0, (byte) i });
			HttpServer h = null;
			try {
				h = HttpServer.create(new InetSocketAddress(a, 80), 64);
				HttpsServer s = HttpsServer.create(new InetSocketAddress(a, 443), 64);
				s.setHttpsConfigurator(new HttpsConfigurator(ssl));
				for (HttpServer server : new HttpServer[] { h, s }) {
					server.createContext("/", StubWeb::dispatch);
					server.setExecutor(executor);
					server.start();
				}
				http = h;
				https = s;
				address = a;
				return;
			} catch (BindException e) {
				if (h != null) {
					try {
						h.stop(0);
					} catch (RuntimeException ignored) {
						// never started
					}
				}
				last = e;
			}
		}
		throw last;
	}

	private static File keystore() {
		String path = System.getProperty("stubweb.keystore");
		if (path != null)
			return new File(path);
		for (String p : new String[] { "stubs/services/stub-keystore.p12", "../stubs/services/stub-keystore.p12" }) {
			if (new File(p).exists())
				return new File(p);
		}
		throw new IllegalStateException("stub-keystore.p12 not found (set -Dstubweb.keystore)");
	}

	/** Points the hosts of the JVM's hosts file (a copy under target/) at the address bound. */
	private static void writeHostsFile() throws IOException {
		String path = System.getProperty("jdk.net.hosts.file");
		if (path == null || !path.contains("target"))
			return;
		File file = new File(path);
		// a test JVM of its own (surefire fork) writes its own copy, made from the shared one
		File source = file.exists() ? file : new File(file.getParentFile(), "hosts");
		List<String> out = new ArrayList<String>();
		for (String line : Files.readAllLines(source.toPath(), StandardCharsets.UTF_8)) {
			if (line.startsWith("127."))
				line = line.replaceFirst("^\\S+", line.endsWith(" localhost") ? "127.0.0.1" : address.getHostAddress());
			out.add(line);
		}
		Files.write(file.toPath(), out, StandardCharsets.UTF_8);
	}

	private static void dispatch(HttpExchange ex) throws IOException {
		try {
			String host = ex.getRequestHeaders().getFirst("Host");
			host = host == null ? "" : host.toLowerCase();
			int colon = host.lastIndexOf(':');
			if (colon > 0 && host.indexOf(']') < colon)
				host = host.substring(0, colon);
			String path = ex.getRequestURI().getRawPath();
			HttpHandler best = null;
			int bestLength = -1;
			for (Map.Entry<String, HttpHandler> e : routes.entrySet()) {
				String key = e.getKey();
				int sp = key.indexOf(' ');
				String prefix = key.substring(sp + 1);
				if (key.substring(0, sp).equals(host) && path.startsWith(prefix) && prefix.length() > bestLength) {
					best = e.getValue();
					bestLength = prefix.length();
				}
			}
			// Any host or path with no route gets a plain-text 404 whose body names that host and
			// path, and a handler that throws gets a 500 whose body is the exception text. These
			// are not the pages the real sites would send.
			if (best == null) {
				send(ex, 404, "no route for " + host + path);
				return;
			}
			best.handle(ex);
		} catch (RuntimeException | IOException e) {
			e.printStackTrace();
			try {
				send(ex, 500, String.valueOf(e));
			} catch (IOException | RuntimeException ignored) {
				// headers already sent
			}
		} finally {
			ex.close();
		}
	}

	/** Sends status and text (UTF-8) as the whole response; a helper for handlers. */
	public static void send(HttpExchange ex, int status, String text) throws IOException {
		send(ex, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	/** Sends status, content type and body as the whole response; a helper for handlers. */
	public static void send(HttpExchange ex, int status, String contentType, byte[] body) throws IOException {
		ex.getResponseHeaders().set("Content-Type", contentType);
		ex.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = ex.getResponseBody()) {
				out.write(body);
			}
		}
	}
}
