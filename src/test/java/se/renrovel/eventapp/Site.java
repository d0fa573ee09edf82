/*
 * Site.start() creates the server once per JVM on a free port and points the http proxy properties
 * at it, then clears pages and requests on every call. serve() and redirect() put a canned answer
 * under a url, and handle() rebuilds the url of each incoming request, records it with its query
 * and answers from pages or with a 404. A request through the proxy carries an absolute URI, while
 * one sent to local() carries only a path and a Host header; both are turned into the same scheme,
 * host and path form used as the key.
 */
package se.renrovel.eventapp;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.ContentHandler;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * The site's pages, JSON, images and services for the tests and the start: a local HTTP server
 * that the app's http reaches as the JVM's proxy. A page is keyed by its url without the query.
 */
public class Site {

	/**
	 * Null until the first start(); later calls reuse it, so the proxy port stays the same for the
	 * whole JVM.
	 */
	static HttpServer server;
	/** Per url: status, body bytes, Location and Content-Type (or null). */
	static final Map<String, Object[]> pages = new ConcurrentHashMap<>();
	/** Every url requested, with its query. */
	static final List<String> requests = new CopyOnWriteArrayList<>();

	static void start() throws IOException {
		if (server == null) {
			// Port 0 lets the system pick a free port; backlog 0 takes the system default.
			server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			server.createContext("/", Site::handle);
			server.start();
			System.setProperty("http.proxyHost", "127.0.0.1");
			System.setProperty("http.proxyPort", String.valueOf(server.getAddress().getPort()));
			// As on Android, URL.getContent() gives an image's stream; the JVM's own handlers give an AWT image.
			URLConnection.setContentHandlerFactory(type -> !type.startsWith("image/") ? null : new ContentHandler() {
				@Override
				public Object getContent(URLConnection connection) throws IOException {
					return connection.getInputStream();
				}
			});
		}
		// Cleared on every call, so pages served and requests recorded by one test are gone for
		// the next.
		pages.clear();
		requests.clear();
	}

	/** A url on the server itself, for what bypasses the proxy. */
	static String local(String path) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + path;
	}

	static void serve(String url, String body) {
		// Encodes the body as UTF-8 and sends no Content-Type.
		serve(url, null, body.getBytes(StandardCharsets.UTF_8));
	}

	static void serve(String url, String contentType, byte[] body) {
		// The array follows the pages layout: status 200, body, no Location, and the given type,
		// which may be null.
		pages.put(url, new Object[] {200, body, null, contentType});
	}

	static void redirect(String url, String location) {
		// A 301 with an empty body and the target in Location.
		pages.put(url, new Object[] {301, new byte[0], location, null});
	}

	private static void handle(HttpExchange exchange) throws IOException {
		URI uri = exchange.getRequestURI();
		// For a proxied request the absolute URI gives scheme, authority and path; for a direct
		// request the scheme is taken as http and the host from the Host header. The query is left
		// out of the key but kept in the recorded request.
		String url = uri.isAbsolute() ? uri.getScheme() + "://" + uri.getRawAuthority() + uri.getRawPath()
				: "http://" + exchange.getRequestHeaders().getFirst("Host") + uri.getRawPath();
		requests.add(uri.getRawQuery() == null ? url : url + "?" + uri.getRawQuery());
		// A url with no page answers 404 with a short text body.
		Object[] page = pages.getOrDefault(url, new Object[] {404, "not found".getBytes(StandardCharsets.UTF_8), null, null});
		byte[] body = (byte[]) page[1];
		if (page[2] != null) {
			exchange.getResponseHeaders().add("Location", (String) page[2]);
		}
		if (page[3] != null) {
			exchange.getResponseHeaders().add("Content-Type", (String) page[3]);
		}
		// A length of -1 tells HttpServer there is no body, as for a redirect; writing the empty
		// array after it sends nothing.
		exchange.sendResponseHeaders((Integer) page[0], body.length == 0 ? -1 : body.length);
		// Closing the body stream ends the exchange.
		try (OutputStream out = exchange.getResponseBody()) {
			out.write(body);
		}
	}
}
