/*
 * Stand-in for the minisite server, which can't be had here: a small working HTTP server over a
 * folder of minisites, one subfolder each (stubs/sites/NAME/...).
 *   GET <BaseURL>?uuid=ID          the config that LSConfig reads: each folder and its url
 *   GET /sites/NAME/manifest.json  the Manifest: each file's path -> a version from its content
 *   GET /sites/NAME/PATH           the file; anything else is a 404
 * Run on its own: java stubs/MinisiteServer.java [port] [folder]
 */
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

public class MinisiteServer {

	public static void main(String[] args) throws IOException {
		HttpServer server = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
				new File(args.length > 1 ? args[1] : "stubs/sites"));
		System.out.println("minisites.url=" + baseUrl(server));
	}

	/** The address that MinisiteManager.BaseURL takes to reach this server. */
	public static String baseUrl(HttpServer server) {
		return "http://127.0.0.1:" + server.getAddress().getPort() + "/events/";
	}

	public static HttpServer start(int port, File sites) throws IOException {
		Path root = sites.toPath().toAbsolutePath().normalize();
		HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
		server.createContext("/", exchange -> answer(exchange, root));
		server.start();
		return server;
	}

	static void answer(HttpExchange exchange, Path root) throws IOException {
		String path = exchange.getRequestURI().getPath();
		String query = exchange.getRequestURI().getQuery();
		byte[] body = null;
		if (path.startsWith("/sites/")) {
			String[] parts = path.substring(7).split("/", 2);
			Path site = root.resolve(parts[0]).normalize();
			if (parts.length == 2 && site.startsWith(root) && Files.isDirectory(site)) {
				Path file = site.resolve(parts[1]).normalize();
				if (parts[1].equals("manifest.json")) {
					body = manifest(site).getBytes(StandardCharsets.UTF_8);
				} else if (file.startsWith(site) && Files.isRegularFile(file)) {
					body = Files.readAllBytes(file);
				}
			}
		} else if (query != null && query.startsWith("uuid=")) {
			String host = "http://" + exchange.getRequestHeaders().getFirst("Host") + "/sites/";
			try (Stream<Path> folders = Files.list(root)) {
				body = folders.filter(Files::isDirectory).map(d -> quote(d.getFileName().toString())
						+ ":{\"free\":true,\"url\":" + quote(host + d.getFileName() + "/") + "}")
						.collect(Collectors.joining(",", "{\"sites\":{", "}}")).getBytes(StandardCharsets.UTF_8);
			}
		}
		exchange.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
		if (body != null) {
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		}
		exchange.close();
	}

	static String manifest(Path site) throws IOException {
		try (Stream<Path> walk = Files.walk(site)) {
			List<Path> files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
			StringBuilder json = new StringBuilder("{");
			for (Path f : files) {
				if (json.length() > 1) json.append(',');
				json.append(quote(site.relativize(f).toString().replace(File.separatorChar, '/')))
						.append(':').append(Arrays.hashCode(Files.readAllBytes(f)));
			}
			return json.append('}').toString();
		}
	}

	static String quote(String s) {
		return '"' + s.replace("\\", "\\\\").replace("\"", "\\\"") + '"';
	}
}
