/*
 * Starts a JDK HttpServer on loopback for each test and checks HttpUtils against it: a page
 * download with line endings, a binary file copy, an echoed form post, and null results after
 * retries or a malformed URL. The handler serves three fixed paths, answers 404 to any other and
 * counts those misses; it also keeps the latest request's User-Agent.
 */
package com.dalsanex.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilsTest {
	private HttpServer server;
	private String base;
	private String agent;
	private final AtomicInteger misses = new AtomicInteger();

	@Before
	public void startServer() throws Exception {
		// Port 0 lets the system pick a free port; base is built from the actual port after start.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws java.io.IOException {
				String path = ex.getRequestURI().getPath();
				// Overwritten on each request, so it holds the latest request's header.
				agent = ex.getRequestHeaders().getFirst("User-Agent");
				byte[] body;
				if (path.equals("/page")) {
					body = "hello\nworld".getBytes("UTF-8");
				} else if (path.equals("/file")) {
					body = new byte[] { 0, 1, 2, (byte) 255, 10, 13 };
				} else if (path.equals("/form")) {
					// Echoes the request body back through HttpUtils.copy, so the test sees the
					// form exactly as it was encoded.
					body = readAll(ex.getRequestBody());
				} else {
					misses.incrementAndGet();
					// Length -1 sends the 404 with no body.
					ex.sendResponseHeaders(404, -1);
					ex.close();
					return;
				}
				ex.sendResponseHeaders(200, body.length);
				OutputStream out = ex.getResponseBody();
				out.write(body);
				out.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort();
	}

	@After
	public void stopServer() {
		server.stop(0);
	}

	private static byte[] readAll(InputStream in) throws java.io.IOException {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		new HttpUtils().copy(in, out);
		return out.toByteArray();
	}

	@Test
	public void pageDownloadAndUserAgent() throws Exception {
		// getPage ends every line with a newline, so "hello\nworld" comes back as
		// "hello\nworld\n".
		assertEquals("hello\nworld\n", new HttpUtils().getPage(base + "/page"));
		new HttpUtils(true).getPage(base + "/page");
		assertEquals(HttpUtils.USER_AGENT, agent);

		// The sub folder does not exist yet, so copy must create it before writing.
		File f = new File(Files.createTempDirectory("http").toFile(), "sub/file.bin");
		new HttpUtils().copy(base + "/file", f);
		assertArrayEquals(new byte[] { 0, 1, 2, (byte) 255, 10, 13 }, Files.readAllBytes(f.toPath()));
	}

	@Test
	public void formPostIsEchoed() {
		HashMap<String, String> values = new HashMap<String, String>();
		values.put("name", "a b&c");
		// Space becomes "+" and "&" becomes "%26".
		assertEquals("name=a+b%26c", new HttpUtils().postData(base + "/form", values));
	}

	@Test
	public void missingPageGivesNullAfterSixTries() {
		HttpUtils http = new HttpUtils();
		assertNull(http.getPage(base + "/missing"));
		// Six requests reach the server before getPage gives up and returns null.
		assertEquals(6, misses.get());
		assertNull(http.getBitmap(base + "/missing"));
	}

	@Test
	public void malformedUrlGivesNull() {
		assertNull(new HttpUtils().getPage("no url"));
		// Not the page of the connection before.
		HttpUtils http = new HttpUtils();
		assertEquals("hello\nworld\n", http.getPage(base + "/page"));
		assertNull(http.getPage("no url"));
	}
}
