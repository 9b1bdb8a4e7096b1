package com.zalnevia;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A local HTTP server for a test, standing in for Kannel or another service: it answers every
 * request with the given status and body, and records each request as "raw URI" plus, when there
 * is one, " " and the request body.
 */
public class FakeHttpServer implements AutoCloseable {

	public final List<String> requests = Collections.synchronizedList(new ArrayList<String>());
	private final HttpServer server;

	public FakeHttpServer(final int status, final String body) throws Exception {
		server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
		server.createContext("/", exchange -> {
			ByteArrayOutputStream in = new ByteArrayOutputStream();
			try (InputStream is = exchange.getRequestBody()) {
				byte[] buf = new byte[4096];
				for (int n; (n = is.read(buf)) > 0;) {
					in.write(buf, 0, n);
				}
			}
			String posted = in.toString("UTF-8");
			requests.add(exchange.getRequestURI().toString() + (posted.isEmpty() ? "" : " " + posted));
			byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
			exchange.sendResponseHeaders(status, bytes.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(bytes);
			}
		});
		server.start();
	}

	/** http://127.0.0.1:port */
	public String url() {
		return "http://127.0.0.1:" + server.getAddress().getPort();
	}

	public void close() {
		server.stop(0);
	}
}
