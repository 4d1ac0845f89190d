package com.lorvivio.stubs.media;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.RandomAccessFile;
import java.net.URLConnection;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stands in for the web hosts of podcast episodes, videos, article pages and their images: serves
 * the files under a root folder by request path (GET and HEAD), with the content type guessed from
 * the file name, and honours "Range: bytes=N-" / "bytes=N-M" with 206 Partial Content, as media
 * servers do. Register it on the shared StubWeb with StubWeb.route(host, prefix, handler); the
 * path after the prefix names the file under root. throttle() slows the body down so that a
 * client can pause a transfer half way; ignoreRanges() answers every request with 200 and the whole
 * file, as servers without Range support do.
 */
public class MediaFiles implements HttpHandler {

	private static final Pattern	RANGE	= Pattern.compile("bytes=(\\d+)-(\\d*)");

	private final File			root;
	private final String		prefix;
	private volatile int		bytesPerChunk	= 0;
	private volatile long		chunkDelayMs	= 0;
	private volatile boolean	ignoreRanges;
	/** requests served, and the last Range header seen (null when none) */
	public final AtomicInteger	requests		= new AtomicInteger();
	public volatile String		lastRange;

	public MediaFiles(File root, String prefix) {
		this.root = root;
		this.prefix = prefix;
	}

	/** sends the body in chunks of the given size with a pause after each */
	public MediaFiles throttle(int bytesPerChunk, long chunkDelayMs) {
		this.bytesPerChunk = bytesPerChunk;
		this.chunkDelayMs = chunkDelayMs;
		return this;
	}

	/** serves the whole file with 200 even when a Range is asked for */
	public MediaFiles ignoreRanges() {
		ignoreRanges = true;
		return this;
	}

	@Override
	public void handle(HttpExchange ex) throws IOException {
		requests.incrementAndGet();
		try {
			String path = ex.getRequestURI().getPath();
			if (path.startsWith(prefix)) path = path.substring(prefix.length());
			File file = new File(root, path).getCanonicalFile();
			if (!file.getPath().startsWith(root.getCanonicalPath()) || !file.isFile()) {
				ex.sendResponseHeaders(404, -1);
				return;
			}
			long length = file.length();
			long start = 0, end = length - 1;
			int status = 200;
			String range = ex.getRequestHeaders().getFirst("Range");
			lastRange = range;
			if (range != null && !ignoreRanges) {
				Matcher m = RANGE.matcher(range.trim());
				// Only bytes=N- and bytes=N-M match, so a suffix range such as bytes=-500 or a
				// list of ranges gets 416 here, though RFC 7233 lets a server answer both.
				if (!m.matches() || Long.parseLong(m.group(1)) >= length) {
					ex.getResponseHeaders().set("Content-Range", "bytes */" + length);
					ex.sendResponseHeaders(416, -1);
					return;
				}
				start = Long.parseLong(m.group(1));
				if (m.group(2).length() > 0) end = Math.min(end, Long.parseLong(m.group(2)));
				status = 206;
				ex.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + length);
			}
			String type = URLConnection.guessContentTypeFromName(file.getName());
			ex.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
			ex.getResponseHeaders().set("Accept-Ranges", "bytes");
			long count = end - start + 1;
			if ("HEAD".equals(ex.getRequestMethod())) {
				ex.getResponseHeaders().set("Content-Length", String.valueOf(count));
				ex.sendResponseHeaders(status, -1);
				return;
			}
			// For an empty file count is 0, which HttpServer takes as a chunked body of unknown
			// length, so no Content-Length: 0 is sent.
			ex.sendResponseHeaders(status, count);
			try (RandomAccessFile in = new RandomAccessFile(file, "r"); OutputStream out = ex.getResponseBody()) {
				in.seek(start);
				byte[] buffer = new byte[bytesPerChunk > 0 ? bytesPerChunk : 8192];
				long left = count;
				while (left > 0) {
					int read = in.read(buffer, 0, (int) Math.min(buffer.length, left));
					if (read < 0) break;
					out.write(buffer, 0, read);
					out.flush();
					left -= read;
					if (chunkDelayMs > 0) Thread.sleep(chunkDelayMs);
				}
			}
		} catch (InterruptedException e) {
			Thread.currentThread().interrupt();
		} catch (IOException e) {
			// the client went away, e.g. a paused download
		} finally {
			ex.close();
		}
	}
}
