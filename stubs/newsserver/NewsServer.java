/*
 * Stand-in for the news server (http://wireless.paper.example/aphone/), which cannot be had here.
 * It serves a folder of sample issues over HTTP on 127.0.0.1; the app reaches it through the JVM's
 * proxy setting (-Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=PORT), so requests arrive with
 * absolute URIs and only their path is read.
 *
 *   java stubs/newsserver/NewsServer.java PORT [DIR]      (DIR defaults to stubs/data)
 *
 * /aphone/X.json               the file DIR/X.json
 * /aphone/X_update.json        {updateTime: modification time of DIR/X.json}, so editing a list is an update
 * /aphone/ID/data.json         DIR/ID/json/data.json
 * /aphone/ID/ID.zip            a zip built on request from DIR/ID's json/, page/ and html/ folders,
 *                              the layout the app reads after unpacking; "Range: bytes=N-" gives 206 and the rest
 * /aphone/ID/anything/else     the file DIR/ID/anything/else
 * Every answer carries its Content-Length; a missing file is 404. setSlowLine(ms) makes zips arrive
 * one kilobyte per ms milliseconds, like a slow line, so a download can be paused on its way.
 */
package newsserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public class NewsServer {

	private static final String PREFIX = "/aphone/";
	private static final String[] ZIPPED = { "json", "page", "html" };

	private final File dir;
	private final HttpServer http;
	private volatile int millisPerKilobyte;

	public NewsServer(File dir, int port) throws IOException {
		this.dir = dir;
		http = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		http.setExecutor(Executors.newCachedThreadPool(r -> {
			Thread t = new Thread(r, "news-server");
			t.setDaemon(true);
			return t;
		}));
		http.createContext("/", this::handle);
		http.start();
	}

	public int getPort() {
		return http.getAddress().getPort();
	}

	public void setSlowLine(int millisPerKilobyte) {
		this.millisPerKilobyte = millisPerKilobyte;
	}

	private void handle(HttpExchange exchange) throws IOException {
		try {
			String path = exchange.getRequestURI().getPath();
			byte[] body = path.startsWith(PREFIX) ? answer(path.substring(PREFIX.length())) : null;
			if (body == null) {
				send(exchange, 404, new byte[0], 0);
				return;
			}
			int pace = path.endsWith(".zip") ? millisPerKilobyte : 0;
			String range = exchange.getRequestHeaders().getFirst("Range");
			if (range != null && range.startsWith("bytes=") && range.endsWith("-")) {
				int from = Integer.parseInt(range.substring(6, range.length() - 1));
				if (from > 0) {
					send(exchange, 206, Arrays.copyOfRange(body, Math.min(from, body.length), body.length), pace);
					return;
				}
			}
			send(exchange, 200, body, pace);
		} finally {
			exchange.close();
		}
	}

	private byte[] answer(String name) throws IOException {
		if (name.contains("..")) {
			return null;
		}
		if (name.endsWith("_update.json")) {
			File list = new File(dir, name.substring(0, name.length() - "_update.json".length()) + ".json");
			return list.isFile() ? ("\"root\":{\"updateTime\":\"" + list.lastModified() + "\"}").getBytes(StandardCharsets.UTF_8) : null;
		}
		String[] parts = name.split("/");
		if (parts.length == 2 && parts[1].equals("data.json")) {
			name = parts[0] + "/json/data.json";
		} else if (parts.length == 2 && parts[1].equals(parts[0] + ".zip")) {
			return zip(new File(dir, parts[0]));
		}
		File file = new File(dir, name);
		return file.isFile() ? Files.readAllBytes(file.toPath()) : null;
	}

	private static byte[] zip(File issue) throws IOException {
		if (!new File(issue, "json/data.json").isFile()) {
			return null;
		}
		ByteArrayOutputStream bytes = new ByteArrayOutputStream();
		try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
			for (String folder : ZIPPED) {
				add(zip, new File(issue, folder), folder + "/");
			}
		}
		return bytes.toByteArray();
	}

	private static void add(ZipOutputStream zip, File file, String name) throws IOException {
		File[] children = file.listFiles();
		if (children == null) {
			return;
		}
		Arrays.sort(children);
		for (File child : children) {
			if (child.isDirectory()) {
				add(zip, child, name + child.getName() + "/");
			} else {
				ZipEntry entry = new ZipEntry(name + child.getName());
				entry.setTime(child.lastModified());
				zip.putNextEntry(entry);
				zip.write(Files.readAllBytes(child.toPath()));
				zip.closeEntry();
			}
		}
	}

	private static void send(HttpExchange exchange, int status, byte[] body, int pace) throws IOException {
		exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
		if (body.length > 0) {
			try (OutputStream out = exchange.getResponseBody()) {
				for (int at = 0; at < body.length; at += 1024) {
					out.write(body, at, Math.min(1024, body.length - at));
					if (pace > 0) {
						out.flush();
						try {
							Thread.sleep(pace);
						} catch (InterruptedException e) {
							throw new IOException(e);
						}
					}
				}
			}
		}
	}

	public static void main(String[] args) throws IOException {
		int port = args.length > 0 ? Integer.parseInt(args[0]) : 8080;
		File dir = new File(args.length > 1 ? args[1] : "stubs/data");
		NewsServer server = new NewsServer(dir, port);
		System.out.println("news server on 127.0.0.1:" + server.getPort() + " serving " + dir.getAbsolutePath());
	}
}
